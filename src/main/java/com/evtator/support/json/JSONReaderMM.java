/*
 * Parses one markup-style element written in JSON and reports it to an ObjectEventReader, whose
 * get() supplies the result. An element is either a bare string, or an array holding a tag name,
 * an optional object of scalar attributes, and then child elements or text strings, each read
 * recursively. Each array becomes a startObject and endObject pair named by its tag. Its
 * attributes arrive as properties and its strings as text() properties in between. Parsing drives
 * JSONLexer with peekToken then getToken pairs, and the lexer of the read in progress is kept in a
 * field.
 */
package com.evtator.support.json;

import com.evtator.support.xml.CXml;

import java.io.Reader;
import java.io.StringReader;

/**
 * Reads elements written as JSON arrays: name, optional attribute object, then child elements or text.
 */
public class JSONReaderMM<T> {

    ObjectEventReader<T> eventReader;
    public JSONLexer lexer;

    public JSONReaderMM(ObjectEventReader<T> eventReader) {
        this.eventReader = eventReader;
    }

    public static <T> JSONReaderMM<T> to(ObjectEventReader<T> eventReader) {
        return new JSONReaderMM<>(eventReader);
    }

    public T read(String s) {
        StringReader sr = new StringReader(s);
        return read(sr);
    }

    public T read(Reader reader) {
        try {
            lexer = new JSONLexer(reader);
            // read one element only, no more
            exprElement();
            // Input after the element's closing bracket is never tokenized, so trailing text
            // raises no error.
            return eventReader.get();
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            // Checked exceptions from the event reader are wrapped; unchecked ones, including
            // NumberFormatException for a number out of long range, propagate as is.
            throw new IllegalArgumentException(e);
        }
    }

    private void exprElement() throws Exception {
        JSONLexer.Token token = lexer.peekToken();
        // A bare string is text content of the enclosing element, reported as a text() property.
        if (token == JSONLexer.Token.STRING) {
            String v = lexer.getToken();
            eventReader.property("text()", v);
            return;
        }
        if (token == JSONLexer.Token.BEGIN_ARRAY) {
            // peekToken() was BEGIN_ARRAY
            lexer.getToken();
            // We require STRING...
            token = lexer.peekToken();
            if (token != JSONLexer.Token.STRING)
                throw new IllegalArgumentException("expected string, got: " + token);
            String v = lexer.getToken();
            // startObject fires before attributes are read, so attribute properties arrive inside
            // the element.
            eventReader.startObject(v);
            // ...optionally followed by ',' attributes
            if (lexer.peekToken() == JSONLexer.Token.VALUE_SEPARATOR) {
                lexer.getToken();
            }
            token = lexer.peekToken();
            if (token == JSONLexer.Token.BEGIN_OBJECT) {
                exprAttributes();
            }
            // ...optionally followed by ',' elements or text
            if (lexer.peekToken() == JSONLexer.Token.VALUE_SEPARATOR) {
                lexer.getToken();
            }
            token = lexer.peekToken();
            // Children and text may mix in any order: ["p", "hi", ["b"]] gives start p, text() hi,
            // start b, end b, end p.
            if (token == JSONLexer.Token.BEGIN_ARRAY || token == JSONLexer.Token.STRING) {
                exprElement();
                while (lexer.peekToken() == JSONLexer.Token.VALUE_SEPARATOR) {
                    // next element
                    lexer.getToken();
                    exprElement();
                }
            }
            // peekToken() must be END_ARRAY
            token = lexer.peekToken();
            // A second attribute object, or any token other than a child, fails here, as in ["a",
            // {}, {}].
            if (token != JSONLexer.Token.END_ARRAY)
                throw new IllegalArgumentException("unterminated array, got: " + token);
            lexer.getToken();
            eventReader.endObject(v);
            return;
        }
        throw new IllegalArgumentException("expected array or string, got: " + token);
    }

    /**
     * Repeats the caller's BEGIN_OBJECT check and turns each member into one property event inside
     * the current element.
     */
    private void exprAttributes() throws Exception {
        // peekToken() was BEGIN_OBJECT
        JSONLexer.Token token = lexer.peekToken();
        if (token == JSONLexer.Token.BEGIN_OBJECT) {
            lexer.getToken();
        } else {
            throw new IllegalArgumentException("object expected, got: " + token);
        }
        if (lexer.peekToken() != JSONLexer.Token.END_OBJECT) {
            // expect attribute
            exprMember();
            while (lexer.peekToken() == JSONLexer.Token.VALUE_SEPARATOR) {
                // next attribute
                lexer.getToken();
                exprMember();
            }
            // peekToken() must be END_OBJECT
            if (lexer.peekToken() != JSONLexer.Token.END_OBJECT)
                throw new IllegalArgumentException("unterminated object, got: " + lexer.peekToken());
        }
        lexer.getToken();
    }

    private void exprMember() throws Exception {
        JSONLexer.Token token = lexer.peekToken();
        if (token != JSONLexer.Token.STRING)
            throw new IllegalArgumentException("name expected, got: " + token);
        // peekToken() was STRING
        String name = lexer.getToken();
        token = lexer.peekToken();
        if (token != JSONLexer.Token.NAME_SEPARATOR)
            throw new IllegalArgumentException("name separator expected, got: " + token);
        // peekToken() was NAME_SEPARATOR
        lexer.getToken();
        // The kind is peeked and the text then taken, so an object or array given as an attribute
        // value is consumed and rejected by the default case.
        token = lexer.peekToken();
        String value = lexer.getToken();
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
            default:
                throw new IllegalArgumentException("unexpected token: " + token);
        }
    }

    /**
     * Feeds a sample through a CXmlWriter and prints the resulting CXml. The sample covers each
     * element form: empty, with text, with attributes, with children, and their combinations.
     */
    public static void main(String[] args) {
        String s =
                "[\"root\", " +
                " [\"empty-element\"] , " +
                " [\"empty-element\", \"with-text\"] , " +
                " [\"element-with-attrs\", {\"name\": \"Peter\"}] , " +
                " [\"element-with-attrs\", {\"name\": \"Peter\"}, \"with-text\"] , " +
                " [\"element-with-children\", [\"child1\"], [\"child2\"]] , " +
                " [\"element-with-children\", [\"child1\"], [\"child2\"], \"with-text\"] , " +
                " [\"element-with-attrs-and-children\", {\"name\": \"Peter\"}, [\"child1\"], [\"child2\"]] , " +
                " [\"element-with-attrs-and-children\", {\"name\": \"Peter\"}, [\"child1\"], [\"child2\"], \"with-text\"] , " +
                " [\"end\"]" +
                "]";
        CXmlWriter cxmlWriter = new CXmlWriter();
        CXml outCXml = JSONReaderMM.to(cxmlWriter).read(s);
        System.out.println(outCXml.toStringPretty());
    }

}
