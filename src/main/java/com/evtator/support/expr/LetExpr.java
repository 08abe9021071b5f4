/*
 * Binds a name to a value while the body is evaluated, then restores the name's previous value
 * even if the body throws.
 */
package com.evtator.support.expr;

public class LetExpr extends Expr {

    public final Ident ident;
    public final Expr defExpr, bodyExpr;

    public LetExpr(Ident ident, Expr defExpr, Expr bodyExpr) {
        this.ident = ident;
        this.defExpr = defExpr;
        this.bodyExpr = bodyExpr;
    }

    @Override
    public Object eval(ExprEvaluator evaluator) {
        Object savedValue = evaluator.getValue(ident.name);
        // Evaluated before the binding, so a use of the name inside its own definition sees the
        // outer value, not this one.
        Object value = defExpr.eval(evaluator);
        evaluator.setValue(ident.name, value);
        try { 
            return bodyExpr.eval(evaluator);
        } finally { // restore value in evaluator
            evaluator.setValue(ident.name, savedValue);
        }
    }

    @Override
    public void apply(ExprVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void applyToChildren(ExprVisitor visitor) {
        defExpr.apply(visitor);
        bodyExpr.apply(visitor);
    }
}
