/*
 * Visitor base whose typed overloads all forward to visit(Expr), which does nothing, so a subclass
 * overrides only the node kinds it needs. The overload is chosen at compile time, which is why
 * nodes such as ConstExpr call visit(this) from their own apply.
 */
package com.evtator.support.expr;

public class ExprVisitor {

    public void visit(Expr expr) {
    }


    public void visit(ConstExpr expr) {
        visit((Expr)expr);
    }


    public void visit(FctAppl expr) {
        visit((Expr)expr);
    }


    public void visit(IfThenElseExpr expr) {
        visit((Expr)expr);
    }


    public void visit(LetExpr expr) {
        visit((Expr)expr);
    }


    public void visit(Reference expr) {
        visit((Expr)expr);
    }


    public void visit(SelectCaseExpr expr) {
        visit((Expr)expr);
    }


    public void visit(XmlExpr expr) {
        visit((Expr)expr);
    }


    public void visit(XmlSlotExpr expr) {
        visit((Expr)expr);
    }


    public void visit(Generator expr) {
        visit((Expr)expr);
    }

}
