package com.evtator.support.expr;

/**
 * A name as read by the Lexer: an identifier, a slot name or an operator symbol, with the line and
 * column where it starts.
 */
public class Ident {

    public final String name;
    public final int line;
    public final int column;

    public Ident(String name, int line, int column) {
        this.name = name;
        this.line = line;
        this.column = column;
    }

    @Override
    public String toString() {
        return name;
    }
}
