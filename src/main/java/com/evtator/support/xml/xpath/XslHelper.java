/*
 * Support types for handling XSL-related strings and nodes: a hashable key that identifies an
 * instruction by namespace URI and local name, a detached attribute node, two single-pass
 * tokenizers that split a string into literal and expression tokens (one delimited by braces, one
 * by square brackets), and a parser that fills a map from separator-delimited name=value pairs.
 * Both scanners follow the same protocol: peekToken scans one token into a shared char buffer and
 * caches its kind, and getToken returns that text and clears the cache so that the next peekToken
 * scans further. The static parser needs no state and works only through the map it is given.
 */
package com.evtator.support.xml.xpath;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Node;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;

public class XslHelper {
    
    /**
     * Marks classes that implement XSL declarations. Retained at runtime
     * so that annotated classes can be found by reflection.
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface XslDeclaration {
    }
    
    /**
     * Value key for looking up instructions; equals and hashCode dereference both public fields,
     * so both must be non-null wherever a key is hashed or compared, and neither should change
     * while the key sits in a hash map.
     */
    public static class XslInstructionKey {
        
        public XslInstructionKey(String localPart) {
            // Defaults the namespace to the XSL Transform namespace URI, so a key built from a
            // local name alone equals one built with that URI passed explicitly.
            this("http://www.w3.org/1999/XSL/Transform", localPart);
        }

        public XslInstructionKey(String namespaceURI, String localPart) {
            this.namespaceURI = namespaceURI;
            this.localPart = localPart;
        }

        @Override
        public int hashCode() {
            // Equal keys hash equally because equals checks exactly these two fields.
            return localPart.hashCode() ^ namespaceURI.hashCode();
        }
        
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof XslInstructionKey)) return false;
            XslInstructionKey key = (XslInstructionKey) obj;
            if (!key.namespaceURI.equals(namespaceURI)) return false;
            if (!key.localPart.equals(localPart)) return false;
            
            return true;
        }
        
        public String namespaceURI;
        public String localPart;
        
        @Override
        public String toString() {
            // Only the local part is printed, so keys that differ only in namespace have the same
            // text form.
            return localPart;
        }
    }
    
    /**
     * Holds just a name and an arbitrary value object; every navigation and attribute lookup
     * returns null, so the node has no parent, siblings, children or attributes of its own.
     */
    public static class AttrNode implements Node {
        
        public AttrNode(String qName, Object value) {
            this.qName = qName;
            this.value = value;
        }

        public Node getAttrNode(String qName) {
            return null;
        }

        public String getAttr(String qName) {
            return null;
        }

        public Object getAttrObject(String qName) {
            return null;
        }

        public Node getFirstAttrNode() {
            return null;
        }

        public Node getFirstChild() {
            return null;
        }

        public Node getLastChild() {
            return null;
        }

        public Node getNextSibling() {
            return null;
        }

        public AttrNode getNodeImpl() {
            return this;
        }

        public String getNodeName() {
            return qName;
        }

        public void setNodeName(String qName) {
            this.qName = qName;
        }

        /**
         * Unlike the navigation methods, which answer null, this throws, so callers must not ask
         * this node for a namespace URI.
         */
        public String getNamespaceURI() {
            throw new UnsupportedOperationException();
        }

        public int getNodeType() {
            return Node.ATTRIBUTE_NODE;
        }

        public final String getProcessingInstructionTarget() {
            throw new IllegalArgumentException("not a processing instruction node");
        }
        
        public Object getNodeValueObject() {
            return value;
        }

        /**
         * Goes through getNodeValueObject rather than the field, so a subclass that overrides that
         * method also changes the string form.
         */
        public final String getNodeValue() {
            Object value = getNodeValueObject();
            if (value == null) return null;
            
            return value.toString();
        }

        public void setNodeValue(Object value) {
            this.value = value;
        }

        public Node getParentNode() {
            return null;
        }

        public Node getPreviousSibling() {
            return null;
        }

        public AXml cloneMutableDeep() {
            return null;
        }

        public AXml cloneMutableFlat() {
            return null;
        }
        
        @Override
        public String toString() {
            // Yields null rather than the text "null" when no value is set.
            if (value != null) {
                return value.toString();
            }
            return null;
        }
        
        public AttrNode getNamespaceNode() {
            return namespaceNode;
        }
        
        public void setNamespaceNode(AttrNode namespaceNode) {
            this.namespaceNode = namespaceNode;
        }
        
        private String qName;
        private Object value;
        private AttrNode namespaceNode;
    }
    
    /**
     * Scanner for 'Attribute Value Templates'. These consist of LITERALs, in
     * which braces are escaped by doubling them, and expressions which start
     * with a single '{' and end with a single '}'. Expressions may contain
     * quoted or apostrophised strings where the quotes may be escaped by
     * doubling them.
     * 
     * CAUTION: no balancing among pairs of braces is done. Thus an
     * expression such as {{a}}{b} is parsed as a LITERAL of "{a}" followed by
     * an EXPRESSION of "b".
     */
    public static class AVTScanner {
        
        public enum Token {END, LITERAL, EXPRESSION};
        
        /**
         * The buffer is sized to the whole input, which suffices because each token writes at most
         * one char for each char it consumes.
         */
        public AVTScanner(String s) {
            this.s = s;
            this.pos = 0;
            this.buf = new char[s.length()];
            this.outPos = 0;
            this.currToken = null;
        }

        /**
         * A 0 char doubles as the end-of-input marker that every scanning loop stops on.
         */
        public char peekChar() {
            if (pos < s.length()) {
                return s.charAt(pos);
            } else {
                return 0;
            }
        }
                
        public char peekChar(int ahead) {
            if (pos+ahead < s.length()) {
                return s.charAt(pos+ahead);
            } else {
                return 0;
            }
        }

        public void getChar() {
            ++pos;
        }

        /**
         * Calling this again before getToken returns the cached kind without scanning. Example:
         * "a{{b}}{x}" gives LITERAL "a{b}", then EXPRESSION "x", then END.
         */
        public Token peekToken() {
            if (currToken != null) return currToken;

            // Each token is written from the start of the buffer, so getToken must be called
            // before the next scan overwrites the text.
            outPos = 0;
            
            char c = peekChar();
            
            if (c == 0) {
                return currToken = Token.END;
            }
            
            // A doubled "{{" goes to literal, which turns it into a single brace; only a lone "{"
            // opens an expression.
            if (c == '{' && peekChar(1) != '{') {
                expression();
                return currToken = Token.EXPRESSION;
            } else {
                literal();
                return currToken = Token.LITERAL;
            }
        }
        
        public String getToken() {
            currToken = null;
            return new String(buf, 0, outPos);
        }
                
        /**
         * Stops at end of input or at a single "{" and leaves that brace unconsumed for the next
         * peekToken. A lone "}" outside an expression throws; for "}}}", the first pair gives "}"
         * and the third brace throws.
         */
        private void literal() {
            char c = 0;
            
            loop:
                while (true) {
                    switch (c = peekChar()) {
                    case 0:
                        break loop;
                    case '{':
                        if (peekChar(1) == '{') {
                            getChar();
                            getChar();
                            buf[outPos++] = c;
                        } else {
                            break loop;
                        }
                        break;
                    case '}':
                        if (peekChar(1) == '}') {
                            getChar();
                            getChar();
                            buf[outPos++] = c;
                        } else {
                            throw new XPathException("expected double '}\u2018");
                        }
                        break;
                    default:
                        getChar();
                        buf[outPos++] = c;
                        break;
                    }
                }
        }
                
        /**
         * The enclosing braces are dropped, but quote characters are copied. A "}" inside a quoted
         * string does not end the expression because the string helpers consume it, so
         * "{concat('a}', b)}" yields "concat('a}', b)". End of input before a closing "}" throws.
         */
        private void expression() {
            char c = 0;
            
            getChar();// skip over {
            
            loop:
                while (true) {
                    switch (c = peekChar()) {
                    case 0:
                        throw new XPathException("unterminated expression");
                    case '}':
                        getChar();
                        break loop;
                    case '"':
                        getChar();
                        buf[outPos++] = c;
                        stringLiteralQuot();
                        break;
                    case '\'':
                        getChar();
                        buf[outPos++] = c;
                        stringLiteralApos();
                        break;
                    default:
                        getChar();
                        buf[outPos++] = c;
                        break;
                    }
                }
        }
                
        /**
         * The caller has already copied the opening apostrophe. On an apostrophe this copies it
         * and stops unless another follows; in that case it falls through to copy the second one
         * too, so doubled apostrophes stay doubled in the token: 'it''s' is copied as is.
         */
        private void stringLiteralApos() {
            char c = 0;
            
            loop:
                while (true) {
                    switch (c = peekChar()) {
                    case 0:
                        throw new XPathException("unterminated apostrophised string");
                    case '\'':
                        getChar();
                        buf[outPos++] = c;
                        
                        if (peekChar() != '\'') break loop;
                        
                    default:
                        getChar();
                        buf[outPos++] = c;
                        break;
                    }
                }
        }
                
        /**
         * Same scheme as stringLiteralApos, with the double quote as the delimiter and as its own
         * escape.
         */
        private void stringLiteralQuot() {
            char c = 0;
            
            loop:
                while (true) {
                    switch (c = peekChar()) {
                    case 0:
                        throw new XPathException("unterminated quoted string");
                    case '"':
                        getChar();
                        buf[outPos++] = c;

                        if (peekChar() != '"') break loop;
                        
                    default:
                        getChar();
                        buf[outPos++] = c;
                        break;
                    }
                }
        }
        
        private String s;
        private int pos;
        private char[] buf;
        private int outPos;
        private Token currToken;
    }
    
    /**
     * Same token protocol and buffer rules as AVTScanner, but with square brackets, where "[[" and
     * "]]" are the escapes. Example: "x[[y]][z]" gives LITERAL "x[y]", then EXPRESSION "z".
     */
    public static class DTFScanner {
        
        public enum Token {END, LITERAL, EXPRESSION};
        
        public DTFScanner(String s) {
            this.s = s;
            this.pos = 0;
            this.buf = new char[s.length()];
            this.outPos = 0;
            this.currToken = null;
        }

        public char peekChar() {
            if (pos < s.length()) {
                return s.charAt(pos);
            } else {
                return 0;
            }
        }
                
        public char peekChar(int ahead) {
            if (pos+ahead < s.length()) {
                return s.charAt(pos+ahead);
            } else {
                return 0;
            }
        }

        public void getChar() {
            ++pos;
        }

        public Token peekToken() {
            if (currToken != null) return currToken;

            outPos = 0;
            
            char c = peekChar();
            
            if (c == 0) {
                return currToken = Token.END;
            }
            
            if (c == '[' && peekChar(1) != '[') {
                expression();
                return currToken = Token.EXPRESSION;
            } else {
                literal();
                return currToken = Token.LITERAL;
            }
        }
        
        public String getToken() {
            currToken = null;
            return new String(buf, 0, outPos);
        }
                
        /**
         * Stops at end of input or at a single "[", and throws on a lone "]".
         */
        private void literal() {
            char c = 0;
            
            loop:
                while (true) {
                    switch (c = peekChar()) {
                    case 0:
                        break loop;
                    case '[':
                        if (peekChar(1) == '[') {
                            getChar();
                            getChar();
                            buf[outPos++] = c;
                        } else {
                            break loop;
                        }
                        break;
                    case ']':
                        if (peekChar(1) == ']') {
                            getChar();
                            getChar();
                            buf[outPos++] = c;
                        } else {
                            throw new XPathException("expected double ']\u2018");
                        }
                        break;
                    default:
                        getChar();
                        buf[outPos++] = c;
                        break;
                    }
                }
        }
                
        /**
         * Expressions here have no quoted-string handling, so the first "]" always ends the
         * expression, even inside quotes.
         */
        private void expression() {
            char c = 0;
            
            getChar();// skip over [
            
            loop:
                while (true) {
                    switch (c = peekChar()) {
                    case 0:
                        throw new XPathException("unterminated expression");
                    case ']':
                        getChar();
                        break loop;
                    default:
                        getChar();
                        buf[outPos++] = c;
                        break;
                    }
                }
        }
        
        private String s;
        private int pos;
        private char[] buf;
        private int outPos;
        private Token currToken;
    }
    
    /**
     * Splits s on literal (non-regex) matches of sep, skips empty segments and passes each
     * remaining piece to the overload below. A null or empty s leaves the map untouched, and a
     * later duplicate name overwrites an earlier one. Example: "a=1;;b;a=x=2" with ";" puts
     * a→"x=2" and b→"".
     */
    public static void getStructuredParams(Map<String, String> result, String s, String sep) {
        if (s == null || s.length() == 0) return;
        
        int start = 0;
        // Each pass takes the text between start and the next separator, then moves start past
        // that separator.
        for (int end; (end = s.indexOf(sep, start)) >= 0; start = end + Math.max(sep.length(), 1)) {
            String token = s.substring(start, end);
            if (token.length() > 0) getStructuredParams(result, token);
        }

        // Handles the text after the last separator, or the whole string when sep never occurs.
        String token = s.substring(start);
        if (token.length() > 0) getStructuredParams(result, token);
    }
    
    /**
     * Splits only at the first '=', so later ones stay in the value. A token with no '=' maps to
     * an empty value, and "=v" gives an empty name.
     */
    private static void getStructuredParams(Map<String, String> result, String token) {
        String name, value;
        
        int index = token.indexOf('=');
        if (index == -1) {
            name = token;
            value = "";
        } else {
            name = token.substring(0, index);
            value = token.substring(index + 1);
        }
        
        result.put(name, value);
    }
}
