/*
 * Callback that receives the text of an expression that failed to parse, together with the
 * exception raised.
 */
package com.evtator.support.expr;

public interface ExprParseErrorHandler {

    public void handleExprParseError(String expr, Exception e);
    
}
