/*
 * Leaf expression that returns the value fixed at construction on every eval, ignores the
 * evaluator, and has no children to visit.
 */
package com.evtator.support.expr;

public class ConstExpr extends Expr {

    private final Object constValue;


    public ConstExpr(Object value) {
        this.constValue = value;
    }


    @Override
    public Object eval(ExprEvaluator evaluator) {
        return constValue;
    }


    @Override
    public void apply(ExprVisitor visitor) {
        visitor.visit(this);
    }


    @Override
    public void applyToChildren(ExprVisitor visitor) {
    }

}
