/*
 * Base for functions that receive their argument expressions unevaluated.
 */
package com.evtator.support.expr;

public abstract class LazyFunction implements Function {

    @Override
    public Object call(Object[] args) {
        // The cast holds only when the array's runtime type is Expr[].
        return call((Expr[])args);
    }

    public abstract Object call(Expr[] args);
}
