/*
 * Walks an expression tree before evaluation and rejects any reference to a name not in scope,
 * tracking names introduced by let and generator expressions and those supplied through addIdent.
 * Other node types just recurse into their children.
 */
package com.evtator.support.expr;

import java.util.HashSet;
import java.util.Set;

public class ReferencesDefinedChecker extends ExprVisitor {

    private Set<String> definedIdents = new HashSet<String>();

    public void addIdent(String ident) {
        definedIdents.add(ident);
    }

    @Override
    public void visit(Expr expr) {
        expr.applyToChildren(this);
    }

    @Override
    public void visit(LetExpr expr) {
        // The definition is checked before the name is added, matching the evaluation order.
        expr.defExpr.apply(this);
        boolean added = definedIdents.add(expr.ident.name);
        try {
            expr.bodyExpr.apply(this);
        } finally {
            // Removed only if this scope added it, so the same name defined in an outer scope or
            // through addIdent stays defined.
            if (added) {
                definedIdents.remove(expr.ident.name);
            }
        }
    }

    @Override
    public void visit(Generator expr) {
        // The range lies outside the identifier's scope; the body and the conditions lie inside
        // it.
        expr.rangeExpr.apply(this);
        boolean added = definedIdents.add(expr.ident.name);
        try {
            expr.bodyExpr.apply(this);
            for (Expr condition : expr.conditions)
                condition.apply(this);
        } finally {
            if (added) {
                definedIdents.remove(expr.ident.name);
            }
        }
    }

    @Override
    public void visit(Reference expr) {
        if (!definedIdents.contains(expr.ident.name)) {
            throw new RefNotDefinedException(expr.ident);
        }
    }

    public static class RefNotDefinedException extends RuntimeException {

        public RefNotDefinedException(Ident ident) {
            super("Identifier '" + ident.name + "' not defined at line " + ident.line +
                    ", column " + ident.column);
        }
    }
}
