/*
 * Implements ExprFactory by creating the matching concrete Expr node for each call. Arguments go
 * straight to the node constructors without validation, and each call returns a new instance. Line
 * and column numbers reach only the node kinds whose constructors take them.
 */
package com.evtator.support.expr;

import java.util.List;

public class DefaultExprFactory implements ExprFactory {

    @Override
    public Expr createConstExpr(Object o) {
        // Any object is accepted, including null, which that node later returns unchanged from
        // eval.
        return new ConstExpr(o);
    }

    @Override
    public Expr createFctAppl(Ident ident, Expr[] args) {
        return new FctAppl(ident, args);
    }

    @Override
    public Expr createIfThenElseExpr(Expr cond, Expr thenExpr, Expr elseExpr, int line, int column) {
        return new IfThenElseExpr(cond, thenExpr, elseExpr, line, column);
    }

    @Override
    public Expr createLetExpr(Ident ident, Expr expr1, Expr expr2) {
        return new LetExpr(ident, expr1, expr2);
    }

    @Override
    public Expr createReference(Ident ident) {
        return new Reference(ident);
    }

    @Override
    public Expr createSelectCaseExpr(Expr e, List<SelectCaseExpr.Case> cl, Expr dflt) {
        return new SelectCaseExpr(e, cl, dflt);
    }

    @Override
    public Expr createXmlExpr(Expr e, String name, int line, int column) {
        return new XmlExpr(e, name, line, column);
    }

    @Override
    public Expr createXmlSlotExpr(Ident slot) {
        return new XmlSlotExpr(slot);
    }

    @Override
    public Expr createGenerator(Expr body, Ident ident, Expr range, Expr[] conditions, int line, int column) {
        return new Generator(body, ident, range, conditions, line, column);
    }

    @Override
    public Expr createListExpr(Expr[] exprs) {
        return new ListExpr(exprs);
    }

    @Override
    public Expr createFctExpr(List<Ident> identList, Expr body, int line, int column) {
        return new FctExpr(identList, body, line, column);
    }
}
