package com.evtator.support.model;

import java.util.Arrays;

/**
 * This Class is a kind of syntactic sugar for combined Expression like
 * <ul>
 * <li>like(A) + equal(B)</li>
 * <li>NOT equal(A) + equal(B)
 * </ul>
 * Both expressions have to be evaluated to {@code true} to create an
 * valid expression.
 * 
 *
 */
public class QExprMulti extends QExpr implements QExpandable {
	
	public Object lhs2;
	/** Default is equals */
	public String op2 = "=";
	public Object rhs2;
	
	/**
	 * Both operators keep their default "=".
	 */
	public QExprMulti(Object lhs, Object rhs, Object lhs2, Object rhs2) {
		super(lhs, rhs);
		this.lhs2 = lhs2;
		this.rhs2 = rhs2;
	}
	
	/**
	 * Creates a combination of two expressions on the same column, like
	 * {@code where taz between 100 and 200}, which is the same as
	 * {@code where taz >= 100 and taz <= 200}
	 * 
	 * @param lhs
	 * @param op
	 * @param rhs
	 * @param op2
	 * @param rhs2
	 */
	public QExprMulti(Object lhs, String op, Object rhs, String op2, Object rhs2) {
		super(lhs, op, rhs);
		// The same left side is used for both parts.
		this.lhs2 = lhs;
		this.op2 = op2;
		this.rhs2 = rhs2;
	}
	
	public QExprMulti(Object lhs, String op, Object rhs, Object lhs2, String op2, Object rhs2) {
		super(lhs, op, rhs);
		this.lhs2 = lhs2;
		this.op2 = op2;
		this.rhs2 = rhs2;
	}
	
	@Override
	public QPart expand(QSelect qSelect, boolean pkeyCopyNecessary) {
		// Expands into an AND of two plain expressions, e.g. col >= 100 and col <= 200;
		// pkeyCopyNecessary is not used here.
		return qSelect.qb.and(qSelect.qb.expr(this.lhs, this.op, this.rhs), qSelect.qb.expr(this.lhs2, this.op2, this.rhs2));
	}
	
	@Override
    public String toString() {
	    return "exprMulti("
                + lhs + " " + op + " " + (rhs instanceof Object[] ? Arrays.toString((Object[]) rhs) : rhs) + " && " 
                + lhs2 + " " + op2 + " " + (rhs2 instanceof Object[] ? Arrays.toString((Object[]) rhs2) : rhs2) + ")";
    }
	
}
