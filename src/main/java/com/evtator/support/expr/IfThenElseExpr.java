/*
 * Evaluates a conditional that requires a strictly Boolean condition and evaluates only the
 * selected branch.
 */
package com.evtator.support.expr;

public class IfThenElseExpr extends Expr {

    private final Expr condition;
    private final Expr thenExpr, elseExpr;
    private final int line, column;


    public IfThenElseExpr(Expr condition, Expr thenExpr, Expr elseExpr, int line, int column) {
        this.condition = condition;
        this.thenExpr = thenExpr;
        this.elseExpr = elseExpr;
        this.line = line;
        this.column = column;
    }

    @Override
    public Object eval(ExprEvaluator evaluator) {
        Object conditionValue = condition.eval(evaluator);
        // Null or any other non-Boolean value is an error, reported with the expression's line and
        // column.
        if (!(conditionValue instanceof Boolean)) {
            throw new RuntimeException("Condition evaluated to non-boolean value ("
                    + conditionValue + ") (" + line + "/" + column + ")");
        }
        if (((Boolean) conditionValue)) {
            return thenExpr.eval(evaluator);
        } else {
            return elseExpr.eval(evaluator);
        }
    }

    @Override
    public void apply(ExprVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void applyToChildren(ExprVisitor visitor) {
        // Visitors see all three parts, unlike eval, which skips the branch not taken.
        condition.apply(visitor);
        thenExpr.apply(visitor);
        elseExpr.apply(visitor);
    }
}
