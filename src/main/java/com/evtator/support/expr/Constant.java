package com.evtator.support.expr;

/**
 * A literal as read by the Lexer (Integer, Double, String, Boolean or null), with the line and
 * column where it starts.
 */
public class Constant {

    public final Object value;
    public final int line;
    public final int column;

    public Constant(Object value, int line, int column) {
        this.value = value;
        this.line = line;
        this.column = column;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
