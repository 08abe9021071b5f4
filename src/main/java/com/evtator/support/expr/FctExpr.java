/*
 * Evaluates a function literal to a FunctionDef over the current evaluator, with the parameter
 * names and an unevaluated body; the body runs only when the returned function is called.
 */
package com.evtator.support.expr;

import java.util.List;

public class FctExpr  extends Expr {

    private final String[] parameters;
    private final Expr body;
    public final int line, column;


    public FctExpr(List<Ident> identList, Expr body, int line, int column) {
        parameters = new String[identList.size()];
        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = identList.get(i).name;
        }
        this.body = body;
        this.line = line;
        this.column = column;
    }

    @Override
    public Object eval(ExprEvaluator evaluator) {
        return new FunctionDef(evaluator, "n/a", parameters, body);
    }
}
