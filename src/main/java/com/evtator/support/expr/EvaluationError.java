/*
 * Unchecked exception for a failed expression evaluation that collects a list of trace strings and
 * can write itself to a Logger. The message goes out at warning level and the trace at fine level.
 */
package com.evtator.support.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Exception which is throws when a formula or lookup expression evaluation fails.
 * 
 */
public class EvaluationError extends RuntimeException {

    private List<String> trace = new ArrayList<String>();


    public EvaluationError(String message) {
        super(message);
    }


    public void addTraceElement(String element) {
        trace.add(element);
    }


    public List<String> getTrace() {
        return trace;
    }


    public void log(Logger logger) {
        log(logger, null);
    }


    public void log(Logger logger, Expr expr) {
        String exprText = "";
        // The expression text is added to the message only when an expression with non-null text
        // is passed.
        if (expr != null && expr.getText() != null) {
            exprText = " '" + expr.getText() + "'";
        }

        logger.warning("Error while evaluating expression " + exprText + ": " + this);
        if (trace.size() > 0) {
            logger.fine("Function call trace:");
            // Walks the trace backwards, so the element added last is logged first.
            for (int i = trace.size() - 1; i >= 0; i--) {
                logger.fine(trace.get(i));
            }
        }
    }


}
