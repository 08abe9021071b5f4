/*
 * Evaluates a select-case: the selector is evaluated once, then the cases are tried in list order
 * and the right-hand side of the first equal case is the result. Without a match the default is
 * evaluated, or null is returned if there is none.
 */
package com.evtator.support.expr;

import java.util.List;

public class SelectCaseExpr extends Expr {

    public final Expr selectExpr;
    public final List<Case> caseList;
    public final Expr defaultExpr;

    public SelectCaseExpr(Expr selectExpr, List<Case> caseList, Expr defaultExpr) {
        this.selectExpr = selectExpr;
        this.caseList = caseList;
        this.defaultExpr = defaultExpr;
    }

    @Override
    public Object eval(ExprEvaluator evaluator) {
        Object selectValue = selectExpr.eval(evaluator);
        for (int i = 0; i < caseList.size(); i++) {
            Case c = caseList.get(i);
            // Case keys are evaluated lazily, so keys after the first match are never evaluated;
            // matching uses equals, so boxed values of different types such as Integer 2 and Long
            // 2 do not match.
            Object lhsValue = c.lhs.eval(evaluator);
            if (selectValue == null ? lhsValue == null : selectValue.equals(lhsValue)) {
                return c.rhs.eval(evaluator);
            }
        }
        if (defaultExpr != null) {
            return defaultExpr.eval(evaluator);
        } else {
            return null;
        }
    }

    public static class Case {

        public final Expr lhs, rhs;

        public Case(Expr lhs, Expr rhs) {
            this.lhs = lhs;
            this.rhs = rhs;
        }
    }

    @Override
    public void apply(ExprVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void applyToChildren(ExprVisitor visitor) {
        selectExpr.apply(visitor);
        for (int i = 0; i < caseList.size(); i++) {
            caseList.get(i).lhs.apply(visitor);
            caseList.get(i).rhs.apply(visitor);
        }
        if (defaultExpr != null) {
            defaultExpr.apply(visitor);
        }
    }
}
