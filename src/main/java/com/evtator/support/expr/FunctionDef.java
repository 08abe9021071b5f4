/*
 * Binds parameters by writing the argument values into the shared evaluator while the body runs,
 * then restores each parameter's previous value.
 */
package com.evtator.support.expr;

public class FunctionDef implements Function {

    private final ExprEvaluator evaluator;
    private final String[] parameters;
    private final Expr body;
    private final String name;

    public FunctionDef(ExprEvaluator evaluator, String name, String[] parameters, Expr body) {
        this.evaluator = evaluator;
        this.name = name;
        this.parameters = parameters;
        this.body = body;
    }

    @Override
    public Object call(Object[] args) {
        // The number of arguments must match exactly; a mismatch throws before any binding
        // changes.
        if (args.length != parameters.length) {
            throw new RuntimeException("Illegal number of arguments at call of fct '"
                    + name + "' (" + args.length + ", expected " + parameters.length + ")");
        }
        Object[] savedRefValues = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            savedRefValues[i] = evaluator.getValue(parameters[i]);
        }
        for (int i = 0; i < parameters.length; i++) {
            evaluator.setValue(parameters[i], args[i]);
        }
        Object o;
        try {
            o = body.eval(evaluator);
        } finally {
            for (int i = 0; i < parameters.length; i++) {
                evaluator.setValue(parameters[i], savedRefValues[i]);
            }
        }
        return o;
    }
}
