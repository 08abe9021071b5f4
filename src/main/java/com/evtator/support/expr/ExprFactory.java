/*
 * Factory contract with one creation method per expression node kind. An implementation can
 * substitute its own Expr subclasses; DefaultExprFactory maps each method to the matching concrete
 * class.
 */
package com.evtator.support.expr;

import java.util.List;

public interface ExprFactory {

    Expr createLetExpr(Ident ident, Expr expr1, Expr expr2);

    Expr createFctAppl(Ident ident, Expr[] args);

    Expr createIfThenElseExpr(Expr cond, Expr thenExpr, Expr elseExpr, int line, int column);

    Expr createReference(Ident ident);

    Expr createXmlSlotExpr(Ident slot);

    Expr createXmlExpr(Expr e, String name, int line, int column);

    Expr createSelectCaseExpr(Expr e, List<SelectCaseExpr.Case> cl, Expr dflt);

    Expr createConstExpr(Object o);

    Expr createGenerator(Expr body, Ident ident, Expr range, Expr[] conditions, int line, int column);

    Expr createListExpr(Expr[] exprs);

    Expr createFctExpr(List<Ident> identList, Expr body, int line, int column);

}
