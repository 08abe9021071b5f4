package com.evtator.support.expr;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;

/**
 * Scanner of the expression language for the Parser. Every token carries its line and column
 * (both starting at 1) in left and right. Identifiers and operators carry an Ident named as the
 * source text, which is also the name of the function the operator calls; literals carry a
 * Constant; all other tokens carry their own Symbol.
 *
 * <p>Identifiers consist of letters, digits and '_'; a backslash takes the next character into
 * the name ("c\-d" is the name "c-d") and makes the token an IDENT2, which is never a keyword.
 * Strings are single-quoted, with \' and \\ as escapes. "$$" is the slot with the empty name,
 * "(" and ")" are LBRACE and RBRACE, and "->" is IS.</p>
 */
public class Lexer implements Scanner {

    /** A token as produced by the Lexer; prints as its source text. */
    public static class LexerSymbol extends Symbol {

        private final String text;

        public LexerSymbol(int sym, int line, int column, Object value, String text) {
            super(sym, line, column, value);
            this.text = text;
        }

        @Override
        public String toString() {
            return "'" + text + "'";
        }
    }

    private static final Map<String, Integer> keywords = new HashMap<String, Integer>();

    static {
        keywords.put("where", sym.WHERE);
        keywords.put("select", sym.SELECT);
        keywords.put("case", sym.CASE);
        keywords.put("default", sym.DEFAULT);
        keywords.put("end", sym.END);
        keywords.put("if", sym.IF);
        keywords.put("then", sym.THEN);
        keywords.put("else", sym.ELSE);
        keywords.put("in", sym.IN);
        keywords.put("fct", sym.FCT);
        keywords.put("dflt", sym.DFLT);
        keywords.put("and", sym.AND);
        keywords.put("or", sym.OR);
        keywords.put("not", sym.NOT);
        keywords.put("true", sym.BOOL_CONST);
        keywords.put("false", sym.BOOL_CONST);
        keywords.put("null", sym.NULL_CONST);
    }

    /** Two-character operators first, so that the longest one matches. */
    private static final String[] operators = {
        "$$", "->", "<=", ">=", "<>", "==", "!=", "&&", "||", "!!",
        "$", ",", ":", ".", "@", "(", ")", "[", "]", "+", "-", "*", "/", "%", "<", ">", "=", "|", "^" };

    private static final int[] operatorSyms = {
        sym.DOLLAR_DOLLAR, sym.IS, sym.LE, sym.GE, sym.NOTEQU, sym.EQUEQU, sym.NOTEQU, sym.AND, sym.OR, sym.NOT,
        sym.DOLLAR, sym.COMMA, sym.COLON, sym.DOT, sym.AT, sym.LBRACE, sym.RBRACE, sym.LBRACKET, sym.RBRACKET,
        sym.PLUS, sym.MINUS, sym.TIMES, sym.DIV, sym.MOD, sym.LT, sym.GT, sym.EQUEQU, sym.BAR, sym.UP };

    private final Reader reader;
    private String text;
    private int pos;
    private int line = 1;
    private int column = 1;

    public Lexer(Reader reader) {
        this.reader = reader;
    }

    @Override
    public Symbol next_token() throws Exception {
        if (text == null) {
            text = readAll();
        }
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            advance(1);
        }
        int startLine = line;
        int startColumn = column;
        if (pos >= text.length()) {
            return new LexerSymbol(sym.EOF, startLine, startColumn, null, "EOF");
        }
        char c = text.charAt(pos);
        if (Character.isDigit(c)) {
            return number(startLine, startColumn);
        }
        if (Character.isLetter(c) || c == '_' || c == '\\') {
            return identifier(startLine, startColumn);
        }
        if (c == '\'') {
            return string(startLine, startColumn);
        }
        for (int i = 0; i < operators.length; i++) {
            if (text.startsWith(operators[i], pos)) {
                advance(operators[i].length());
                return operator(operatorSyms[i], operators[i], startLine, startColumn);
            }
        }
        throw new IllegalArgumentException("Illegal character '" + c + "' at line " + startLine + ", column " + startColumn);
    }

    private Symbol operator(int kind, String op, int startLine, int startColumn) {
        switch (kind) {
        case sym.DOLLAR_DOLLAR:
            return new LexerSymbol(kind, startLine, startColumn, new Ident("", startLine, startColumn), op);
        case sym.PLUS: case sym.MINUS: case sym.TIMES: case sym.DIV: case sym.MOD: case sym.LT: case sym.GT:
        case sym.LE: case sym.GE: case sym.EQUEQU: case sym.NOTEQU: case sym.AND: case sym.OR: case sym.NOT:
            return new LexerSymbol(kind, startLine, startColumn, new Ident(op, startLine, startColumn), op);
        default:
            return selfSymbol(kind, startLine, startColumn, op);
        }
    }

    private Symbol selfSymbol(int kind, int startLine, int startColumn, String tokenText) {
        LexerSymbol s = new LexerSymbol(kind, startLine, startColumn, null, tokenText);
        s.value = s;
        return s;
    }

    private Symbol number(int startLine, int startColumn) {
        int start = pos;
        boolean isDouble = false;
        skipDigits();
        if (pos + 1 < text.length() && text.charAt(pos) == '.' && Character.isDigit(text.charAt(pos + 1))) {
            isDouble = true;
            advance(1);
            skipDigits();
        }
        if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
            int exp = pos + 1;
            if (exp < text.length() && (text.charAt(exp) == '+' || text.charAt(exp) == '-')) {
                exp++;
            }
            if (exp < text.length() && Character.isDigit(text.charAt(exp))) {
                isDouble = true;
                advance(exp - pos);
                skipDigits();
            }
        }
        String s = text.substring(start, pos);
        if (isDouble) {
            return new LexerSymbol(sym.DOUBLE_CONST, startLine, startColumn, new Constant(Double.valueOf(s), startLine, startColumn), s);
        }
        try {
            return new LexerSymbol(sym.INTEGER_CONST, startLine, startColumn, new Constant(Integer.valueOf(s), startLine, startColumn), s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Integer constant too large '" + s + "' at line " + startLine + ", column " + startColumn);
        }
    }

    private void skipDigits() {
        while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
            advance(1);
        }
    }

    private Symbol identifier(int startLine, int startColumn) {
        int start = pos;
        StringBuilder name = new StringBuilder();
        boolean escaped = false;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == '\\' && pos + 1 < text.length()) {
                escaped = true;
                name.append(text.charAt(pos + 1));
                advance(2);
            } else if (Character.isLetterOrDigit(c) || c == '_') {
                name.append(c);
                advance(1);
            } else {
                break;
            }
        }
        if (name.length() == 0) {
            throw new IllegalArgumentException("Illegal character '\\' at line " + startLine + ", column " + startColumn);
        }
        String source = text.substring(start, pos);
        String n = name.toString();
        if (escaped) {
            return new LexerSymbol(sym.IDENT2, startLine, startColumn, new Ident(n, startLine, startColumn), source);
        }
        Integer keyword = keywords.get(n);
        if (keyword == null) {
            return new LexerSymbol(sym.IDENT, startLine, startColumn, new Ident(n, startLine, startColumn), source);
        }
        switch (keyword) {
        case sym.BOOL_CONST:
            return new LexerSymbol(keyword, startLine, startColumn, new Constant(Boolean.valueOf(n), startLine, startColumn), source);
        case sym.NULL_CONST:
            return new LexerSymbol(keyword, startLine, startColumn, new Constant(null, startLine, startColumn), source);
        case sym.DFLT: case sym.AND: case sym.OR: case sym.NOT:
            return new LexerSymbol(keyword, startLine, startColumn, new Ident(n, startLine, startColumn), source);
        default:
            return selfSymbol(keyword, startLine, startColumn, source);
        }
    }

    private Symbol string(int startLine, int startColumn) {
        int start = pos;
        advance(1);
        StringBuilder value = new StringBuilder();
        while (pos < text.length() && text.charAt(pos) != '\'') {
            char c = text.charAt(pos);
            if (c == '\\' && pos + 1 < text.length() && (text.charAt(pos + 1) == '\'' || text.charAt(pos + 1) == '\\')) {
                value.append(text.charAt(pos + 1));
                advance(2);
            } else {
                value.append(c);
                advance(1);
            }
        }
        if (pos >= text.length()) {
            throw new IllegalArgumentException("Unterminated string at line " + startLine + ", column " + startColumn);
        }
        advance(1);
        return new LexerSymbol(sym.STRING_CONST, startLine, startColumn, new Constant(value.toString(), startLine, startColumn),
            text.substring(start, pos));
    }

    /** Moves n characters ahead, counting lines and columns. */
    private void advance(int n) {
        for (int i = 0; i < n; i++) {
            if (text.charAt(pos++) == '\n') {
                line++;
                column = 1;
            } else {
                column++;
            }
        }
    }

    private String readAll() throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[1024];
        int n;
        while ((n = reader.read(buf)) > 0) {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }
}
