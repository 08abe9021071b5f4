/*
 * Supplies a Callable that evaluates the implementer against a given evaluator.
 */
package com.evtator.support.expr;

import java.util.concurrent.Callable;

public interface AsyncEvalExpr {

    Callable<Object> createEvalCallable(ExprEvaluator evaluator);

}
