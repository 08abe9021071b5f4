package com.evtator.support.expr;

/**
 * Class which is used to call custom expressions / functions for maps and lookups.
 *
 */
public interface CustomFunction extends Function {
    
    /**
     * Supplies the evaluator the function reads slots and values from.
     */
    void setEvaluatorContext(ExprEvaluator eval);

}
