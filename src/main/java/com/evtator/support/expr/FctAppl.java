/*
 * Evaluates a call of a named function: on first evaluation the function is looked up in the
 * evaluator by name and kept, then the arguments are either evaluated left to right or, for a
 * LazyFunction, handed over as unevaluated expressions. Errors from the call become
 * EvaluationError with a trace entry naming the function, except MultiValueException, which passes
 * through unchanged.
 */
package com.evtator.support.expr;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FctAppl extends Expr {

    private static Logger logger = Logger.getLogger(ExprEvaluator.class.getName());

    private final Ident ident;
    private final Expr[] arguments;
    /**
     * Set by the first successful lookup and reused afterwards, even when a later eval receives a
     * different evaluator.
     */
    protected Function function;

    public FctAppl(Ident ident, Expr[] arguments) {
	this.ident = ident;
        this.arguments = arguments;
    }

    @Override
    public Object eval(ExprEvaluator evaluator) {
        if (function == null) {
            function = evaluator.getFunction(ident.name);
            if (function == null) {
                throw new EvaluationError("Function undefined: " + ident.name);
            }
        }
        Object[] values = null;
        if (function instanceof LazyFunction) {
            values = arguments;
        } else {
            values = new Object[arguments.length];
            for (int i = 0; i < arguments.length; i++) {
                values[i] = arguments[i].eval(evaluator);
            }
        }
        try {
            return function.call(values);
        } catch (EvaluationError evalError) {
            evalError.addTraceElement("at call of function '" + ident.name + "'");
            throw evalError;
        } catch (MultiValueException e) {
            throw e;
        } catch (RuntimeException e) {
            // Other runtime failures are wrapped, keeping the original exception text in the
            // message; the warning is logged only when the evaluator is not inside a try context.
            if (!evaluator.insideTry()) {
                logger.log(Level.WARNING, "Error when invoking function '" + ident.name + "'", e);
            }
            throw new EvaluationError("Exception in application of function " + ident.name + ": " + e);
        }
    }

    @Override
    public void apply(ExprVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void applyToChildren(ExprVisitor visitor) {
        for (int i = 0; i < arguments.length; i++) {
            arguments[i].apply(visitor);
        }
    }
}
