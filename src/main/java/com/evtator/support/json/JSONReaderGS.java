/*
 * Parses one JSON object or array by recursive descent over JSONLexer tokens. It reports the
 * structure to an ObjectEventReader as nested start, end and property callbacks, then returns
 * whatever the event reader's get() builds. Member names are rewritten on the way: every '$'
 * becomes ':', and a scalar member named exactly "$t" is reported as "text()". Each parse method
 * expects the lexer to be at its opening token and leaves it just past its closing one. The lexer
 * field belongs to the read in progress and is replaced by every read call.
 */
package com.evtator.support.json;

import java.io.Reader;
import java.io.StringReader;

/**
 * Reads JSON objects and arrays, where '$' in names stands for ':' and "$t" for text content.
 */
@Deprecated
public class JSONReaderGS<T> {

    ObjectEventReader<T> eventReader;
    public JSONLexer lexer;

    public JSONReaderGS(ObjectEventReader<T> eventReader) {
        this.eventReader = eventReader;
    }

    public static <T> JSONReaderGS<T> to(ObjectEventReader<T> eventReader) {
        return new JSONReaderGS<>(eventReader);
    }

    public T read(String s) {
        StringReader sr = new StringReader(s);
        return read(sr);
    }

    public T read(Reader reader) {
        try {
            lexer = new JSONLexer(reader);
            exprText();
            return eventReader.get();
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void exprText() throws Exception {
        JSONLexer.Token token = lexer.peekToken();
        if (token == JSONLexer.Token.BEGIN_OBJECT) {
            exprObject(null, false);
        } else if (token == JSONLexer.Token.BEGIN_ARRAY) {
            exprArray(null);
        } else {
            throw new IllegalArgumentException("object or array expected, got: " + token);
        }
        // Only whitespace may follow the top-level value, so input such as {} [] fails here with
        // BEGIN_ARRAY.
        if (lexer.peekToken() != JSONLexer.Token.END)
            throw new IllegalArgumentException("unexpected text after end, got: " + lexer.peekToken());
        // getToken() on END acknowledges this lexem and clears the lexer for eventual peekToken reuse
        lexer.getToken();
    }

    /**
     * Emits startObject, the events of each member, then endObject with the same name, which is
     * null at top level; {} yields just the start and end pair.
     */
    private void exprObject(String name, boolean inArray) throws Exception {
        // peekToken() was BEGIN_OBJECT
        lexer.getToken();
        eventReader.startObject(name);
        if (lexer.peekToken() != JSONLexer.Token.END_OBJECT) {
            // expect member
            exprMember();
            while (lexer.peekToken() == JSONLexer.Token.VALUE_SEPARATOR) {
                // next member
                lexer.getToken();
                exprMember();
            }
            // peekToken() must be END_OBJECT
            if (lexer.peekToken() != JSONLexer.Token.END_OBJECT)
                throw new IllegalArgumentException("unterminated object, got: " + lexer.peekToken());
        }
        lexer.getToken();
        eventReader.endObject(name);
    }

    private void exprArray(String name) throws Exception {
        // peekToken() was BEGIN_ARRAY
        lexer.getToken();
        eventReader.startArray(name);
        if (lexer.peekToken() != JSONLexer.Token.END_ARRAY) {
            // expect element
            exprValue(name, true);
            while (lexer.peekToken() == JSONLexer.Token.VALUE_SEPARATOR) {
                // next element
                lexer.getToken();
                exprValue(name, true);
            }
            // peekToken() must be END_ARRAY
            if (lexer.peekToken() != JSONLexer.Token.END_ARRAY)
                throw new IllegalArgumentException("unterminated array, got: " + lexer.peekToken());
        }
        lexer.getToken();
        eventReader.endArray(name);
    }

    /**
     * A member is a string name, a colon, then a value; a number in name position fails here.
     */
    private void exprMember() throws Exception {
        JSONLexer.Token token = lexer.peekToken();
        if (token != JSONLexer.Token.STRING)
            throw new IllegalArgumentException("name expected");
        // peekToken() was STRING
        String name = lexer.getToken();
        token = lexer.peekToken();
        if (token != JSONLexer.Token.NAME_SEPARATOR)
            throw new IllegalArgumentException("name separator expected");
        // peekToken() was NAME_SEPARATOR
        lexer.getToken();
        exprValue(name, false);
    }

    private void exprValue(String name, boolean inArray) throws Exception {
        JSONLexer.Token token = lexer.peekToken();
        if (token == JSONLexer.Token.BEGIN_OBJECT) {
            // '$' is mapped for container names too, but "$t" is special only for scalars: an
            // object named $t starts as :t.
            name = (name != null) ? name.replace('$', ':') : null;
            exprObject(name, inArray);
        } else if (token == JSONLexer.Token.BEGIN_ARRAY) {
            name = (name != null) ? name.replace('$', ':') : null;
            if (inArray) {
                // A nested array directly inside an array is started with a null name.
                exprArray(null);
            } else {
                exprArray(name);
            }
        } else {
            // Scalars are consumed here before their kind is switched on; containers were left for
            // exprObject and exprArray to consume.
            String value = lexer.getToken();
            if (name != null) {
                if ("$t".equals(name)) {
                    name = "text()";
                } else {
                    // For example, xml$lang becomes xml:lang.
                    name = name.replace('$', ':');
                }
            }
            switch (token) {
            case NULL:
                eventReader.property(name, null);
                break;
            case FALSE:
                eventReader.property(name, Boolean.FALSE);
                break;
            case TRUE:
                eventReader.property(name, Boolean.TRUE);
                break;
            case STRING:
                eventReader.property(name, value);
                break;
            case LONG:
                eventReader.property(name, Long.parseLong(value));
                break;
            case DOUBLE:
                eventReader.property(name, Double.parseDouble(value));
                break;
            // Punctuation in value position ends up here, such as END_ARRAY after the trailing
            // comma in [1,].
            default:
                throw new IllegalArgumentException("unexpected token: " + token);
            }
        }
    }

}
