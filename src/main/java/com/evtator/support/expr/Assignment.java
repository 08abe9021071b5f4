/*
 * Immutable pair that binds an identifier to an expression.
 */
package com.evtator.support.expr;

public class Assignment {
    public final Ident ident;
    public final Expr expr;

    public Assignment(Ident ident, Expr expr) {
        this.ident = ident;
        this.expr = expr;
    }
}
