package com.evtator.support.expr;

/**
 * Abstract super class, expressions are created by the parser.
 */
public abstract class Expr {

    /** Optional expression text, used for error handling */
    private String text;


    /**
     * Evaluates the expression with the data and lookups given
     * in the <code>ExprEvaluator</code> object.
     */
    public abstract Object eval(ExprEvaluator e);


    /**
     * Subclasses override this so the visitor picks the overload for their type; the base falls
     * back to visit(Expr).
     */
    public void apply(ExprVisitor visitor) {
        visitor.visit(this);
    }


    /**
     * Does nothing for leaves; composite nodes override it to visit their children.
     */
    public void applyToChildren(ExprVisitor visitor) {
    }


    public void setText(String text) {
        this.text = text;
    }


    /**
     * Returns the original string the expression has been parsed from
     */
    public String getText() {
        return text;
    }


    /**
     * Same as ExprEvaluator.parseExpr.
     */
    public static Expr parseExpr(String s) throws Exception {
        return ExprEvaluator.parseExpr(s);
    }

}
