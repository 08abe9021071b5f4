package com.evtator.support.model;

import java.util.Arrays;

public class QExpr implements QPart {
	
	public Object lhs;
	/** Default is equals. */
	public String op = "=";
	/** Right hand side of the expression. */
	public Object rhs;
	/**  
     * Facet control which maintains the value.
     */
    Object facetControl = null;
	
	public QExpr() {
		this.lhs = null;
		this.rhs = null;
	}
	
	public QExpr(Object lhs, Object rhs) {
		this.lhs = lhs;
		this.rhs = rhs;
	}
	
	public QExpr(Object lhs, String op, Object rhs) {
		this.lhs = lhs;
		this.op = op;
		this.rhs = rhs;
	}

	public boolean normaliseExpression() {
		// Puts the column on the left, mirroring the operator, e.g. "5 <= col" becomes "col >= 5";
		// "=" and "<>" are swapped unchanged.
		if (!(lhs instanceof QColumn) && rhs instanceof QColumn) {
	        if (op.equals("<>")) {
	            // symmetric
	        } else if (op.indexOf('>') >= 0) {
                op = op.replace('>', '<');
            } else if (op.indexOf('<') >= 0) {
                op = op.replace('<', '>');
            } else if (op.indexOf('=') < 0) {
                // operator cannot be swapped
                return false;
            }
			Object temphs = lhs;
			lhs = rhs;
			rhs = temphs;
			return true;
		}
		// True only when the left side is a column after normalising; nothing is swapped when
		// neither side is one.
		return lhs instanceof QColumn;
	}

    public void setFacetControl(Object control) {
        this.facetControl = control;
    }

    public Object getFacetControl() {
        return facetControl;
    }
    
    @Override
    public String toString() {
    	// Array values are printed element by element.
    	return "expr(" + lhs + " " + op + " " + (rhs instanceof Object[] ? Arrays.toString((Object[])rhs) : rhs) + ")"; 
    }
}
