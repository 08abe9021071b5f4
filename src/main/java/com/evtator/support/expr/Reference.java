/*
 * Reads the value currently bound to the identifier's name in the evaluator.
 */
package com.evtator.support.expr;

public class Reference extends Expr {

    public final Ident ident;

    public Reference(Ident ident) {
        this.ident = ident;
    }

    @Override
    public Object eval(ExprEvaluator evaluator) {
        return evaluator.getValue(ident.name);
    }

    @Override
    public void apply(ExprVisitor visitor) {
        visitor.visit(this);
    }
    /**
     * A reference has no child expressions to visit.
     */
    @Override
    public void applyToChildren(ExprVisitor visitor) {
    }
}
