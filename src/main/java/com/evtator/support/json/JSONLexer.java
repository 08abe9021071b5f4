/*
 * Turns characters from a Reader into JSON tokens through two levels of lookahead. peekChar and
 * getChar work over a refilled character buffer, and peekToken and getToken work over whole
 * tokens. peekToken scans the next token, consumes its characters and caches its kind in
 * currToken, so repeated peeks return the same token without reading further. getToken hands over
 * the text of a string or number literal and clears the cache, so the next peek scans on; callers
 * therefore peek before each get. Read failures and malformed input surface as
 * IllegalArgumentException.
 */
package com.evtator.support.json;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits JSON text from a reader into tokens.
 */
public class JSONLexer {

    /**
     * Kinds that peekToken reports; UNKNOWN means nothing is cached, and BOOLEAN is never produced
     * here, since true and false come back as TRUE and FALSE.
     */
    public enum Token {
        UNKNOWN,
        BOOLEAN,
        LONG,
        DOUBLE,
        STRING,
        BEGIN_ARRAY,
        END_ARRAY,
        BEGIN_OBJECT,
        END_OBJECT,
        NAME_SEPARATOR,
        VALUE_SEPARATOR,
        NULL, FALSE, TRUE,
        END,
    }

    Reader reader;
    /**
     * Window of the input; pos indexes the next unread character and len counts the valid ones,
     * turning negative once the reader reports end of stream.
     */
    char[] buf = new char[1024];

    int pos = 0;
    int len = 0;

    /**
     * Text of the last string literal (with escapes resolved) or number literal; stays null for
     * punctuation and keywords.
     */
    String value;
    StringBuilder sb;
    Token currToken;

    public JSONLexer(Reader reader) {
        this.reader = reader;
        sb = new StringBuilder();
        currToken = Token.UNKNOWN;
    }

    // returns '\0' once the reader is exhausted
    public char peekChar() {
        // After end of stream len stays negative, so every later call returns '\0' without
        // touching the reader again.
        if (len < 0)
            return '\0';
        if (pos >= len) {
            try {
                // Reading repeats while a call yields no characters, and stops at -1, the end of
                // stream.
                do {
                    len = reader.read(buf);
                    if (len < 0)
                        return '\0';
                } while (len <= 0);
                pos = 0;
            } catch (IOException e) {
                // I/O failures are rethrown unchecked, so peekChar and its callers declare no
                // checked exception.
                throw new IllegalArgumentException(e);
            }
        }
        return buf[pos];
    }

    public void getChar() {
        pos ++;
    }

    public void expectChar(char x) {
        char c = peekChar();
        if (c != x) {
            throw new IllegalArgumentException("expected char: " + x);
        }
        getChar();
    }

    public Token peekToken() {
        // A cached token returns at once; its characters were already consumed, so a second scan
        // would skip a token.
        if (currToken != Token.UNKNOWN)
            return currToken;

        char c = peekChar();
        loop:
        for (;;) {
            switch (c) {
                case '{': {
                    // Punctuation is consumed at peek time; only its kind is cached, and getToken
                    // returns null for it.
                    getChar();
                    currToken = Token.BEGIN_OBJECT;
                    return currToken;
                }
                case '}': {
                    getChar();
                    currToken = Token.END_OBJECT;
                    return currToken;
                }
                case '[': {
                    getChar();
                    currToken = Token.BEGIN_ARRAY;
                    return currToken;
                }
                case ']': {
                    getChar();
                    currToken = Token.END_ARRAY;
                    return currToken;
                }
                case ',': {
                    getChar();
                    currToken = Token.VALUE_SEPARATOR;
                    return currToken;
                }
                case ':': {
                    getChar();
                    currToken = Token.NAME_SEPARATOR;
                    return currToken;
                }
                case '"': {
                    return stringLiteral();
                }
                case '-': case '0': case '1': case '2': case '3': case '4': case '5': case '6': case '7': case '8': case '9': {
                    return numericLiteral();
                }
                // END is not cached, so each later peek rechecks the input and, with len negative,
                // reports END again.
                case '\0': {
                    return Token.END;
                }
                // Keywords are consumed at peek time and must be spelled in full; input ending
                // after 'tru' fails in expectChar, since '\0' does not match 'e'.
                case 't': {
                    getChar();
                    expectChar('r');
                    expectChar('u');
                    expectChar('e');
                    currToken = Token.TRUE;
                    return currToken;
                }
                case 'f': {
                    getChar();
                    expectChar('a');
                    expectChar('l');
                    expectChar('s');
                    expectChar('e');
                    currToken = Token.FALSE;
                    return currToken;
                }
                case 'n': {
                    getChar();
                    expectChar('u');
                    expectChar('l');
                    expectChar('l');
                    currToken = Token.NULL;
                    return currToken;
                }
                case ' ': case '\t': case '\n': case '\r': {
                    getChar();
                    c = peekChar();
                    continue loop;
                }
                default: {
                    throw new IllegalArgumentException("cannot parse token: " + c);
                }
            }
        }
    }

    public String getToken() {
        // Returns the literal text and resets the lookahead; the result is null after punctuation,
        // keywords or END.
        String result = value;
        value = null;
        sb.setLength(0);
        currToken = Token.UNKNOWN;
        return result;
    }

    private Token stringLiteral() {
        // Skips the opening quote that peekToken saw; each later character is consumed before it
        // is examined, so the closing quote is never seen again.
        getChar();
        char c;
        while (true) {
            c = peekChar();
            getChar();
            switch (c) {
                case '\0':
                    throw new IllegalArgumentException("unterminated string");
                case '"':
                    value = sb.toString();
                    currToken = Token.STRING;
                    return currToken;
                case '\\':
                    break;
                default:
                    sb.append(c);
                    continue;
            }
            c = peekChar();
            getChar();
            switch (c) {
                case 'u': {
                    char c1 = peekChar();
                    getChar();
                    char c2 = peekChar();
                    getChar();
                    char c3 = peekChar();
                    getChar();
                    char c4 = peekChar();
                    getChar();
                    // After a backslash and 'u', four hex digits form one UTF-16 unit, high digit
                    // first: digits 0,0,4,1 give 0x0041, the letter A.
                    sb.append((char) (nibble(c1) << 12 | nibble(c2) << 8 | nibble(c3) << 4 | nibble(c4)));
                    continue;
                }
                case 'b': {
                    c = '\b';
                    break;
                }
                case 'f': {
                    c = '\f';
                    break;
                }
                case 'n': {
                    c = '\n';
                    break;
                }
                case 'r': {
                    c = '\r';
                    break;
                }
                case 't': {
                    c = '\t';
                    break;
                }
                case '\"': break;
                case '/': break;
                case '\\': break;
                default:
                    throw new IllegalArgumentException("unknown escaped character: " + c);
            }
            sb.append(c);
        }
    }

    /**
     * Maps one hex digit to 0..15; for example 'c' gives 99 - 97 + 10 = 12, and 'C' gives the same
     * with 67 - 65 + 10.
     */
    private int nibble(char c) {
        if (c >= '0' && c <= '9')
            return c - 48;
        if (c >= 'A' && c <= 'F')
            return c - 65 + 10;
        if (c >= 'a' && c <= 'f')
            return c - 97 + 10;
        throw new IllegalArgumentException("hex nibble expected, got: " + c);
    }

    /**
     * Scans a number from the current character. A minus, a dot and an exponent marker are each
     * accepted at most once. A repeat of one of them, or any other character, ends the literal
     * without being consumed, so it starts the next token.
     */
    public Token numericLiteral() {
        boolean hasSign = false;
        boolean hasE = false;
        boolean hasDot = false;
        for (;;) {
            char c = peekChar();
            switch (c) {
                case 'e':
                case 'E': {
                    if (hasE)
                        break;
                    sb.append(c);
                    getChar();
                    hasE = true;
                    // An exponent may carry its own sign, taken here without touching hasSign, so
                    // -1.5e-3 keeps both minus signs and yields DOUBLE.
                    c = peekChar();
                    switch (c) {
                        case '+':
                        case '-': {
                            sb.append(c);
                            getChar();
                            break;
                        }
                    }
                    continue;
                }
                case '-': {
                    if (hasSign)
                        break;
                    sb.append(c);
                    getChar();
                    hasSign = true;
                    continue;
                }
                case '.': {
                    if (hasDot)
                        break;
                    sb.append(c);
                    getChar();
                    hasDot = true;
                    continue;
                }
                case '0': case '1': case '2': case '3': case '4': case '5': case '6': case '7': case '8': case '9': {
                    sb.append(c);
                    getChar();
                    continue;
                }
                default:
                    break;
            }
            value = sb.toString();
            // Without a dot or exponent the text is LONG, as with 42 or -7; 42.0 and 1e3 are
            // DOUBLE.
            if (!hasDot && !hasE) {
                currToken = Token.LONG;
            } else {
                currToken = Token.DOUBLE;
            }
            return currToken;
        }
    }

}
