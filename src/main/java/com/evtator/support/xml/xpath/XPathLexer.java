package com.evtator.support.xml.xpath;

import java.util.HashMap;

import com.evtator.support.xml.xpath.XPathException.XPathErrorInfo;
import com.evtator.support.xml.xpath.XPathType.XmlType;

/**
 * Splits an XPath 2.0 expression (or XSLT pattern) into tokens.
 * <p>
 * Keywords depend on their position: where an operand is expected (lastIsOperator) the
 * operator words (div, and, eq...) are plain names, and '*' is a wildcard; after an operand
 * they are operators and '*' is a product. Kind test words (text, node, element...), "if", "id"
 * and "key" count only before '(', for/some/every only before '$', and axis names only before
 * "::". Integers are LONG, numbers with '.' or an exponent DOUBLE.
 */
public class XPathLexer implements XPathErrorInfo {

    /**
     * Token kinds returned by peekToken. ATOMICTYPE, SINGLETON and NAMETEST are never returned by
     * the lexer, the parser uses them in TestInfo and SequenceType.
     */
    public enum Token {
        END,
        QNAME, NAMETEST, WILDCARD("*"), WILDCARD_NAME, WILDCARD_NS, FUNCTION, DOUBLE_COLON("::"),
        STRING_APOS, STRING_QUOT, LONG, DOUBLE, ATOMICTYPE, SINGLETON(""),

        DOLLAR("$"), COMMA(","), LP("("), RP(")"), LB("["), RB("]"), DOT("."), DOUBLE_DOT(".."),
        SLASH("/"), DOUBLE_SLASH("//"), AT("@"), PIPE("|"), PLUS("+"), MINUS("-"), MUL("*"),
        QUESTION("?"),

        FOR("for"), SOME("some"), EVERY("every"), IF("if"), IN("in"), RETURN("return"),
        SATISFIES("satisfies"), THEN("then"), ELSE("else"), OR("or"), AND("and"), TO("to"),
        DIV("div"), IDIV("idiv"), MOD("mod"), UNION("union"), INTERSECT("intersect"),
        EXCEPT("except"), INSTANCE("instance"), OF("of"), TREAT("treat"), CASTABLE("castable"),
        CAST("cast"), AS("as"), IS("is"), LIKE("like"), BEFORE("<<"), AFTER(">>"), ID("id"),
        KEY("key"),

        VC_EQUAL("eq"), VC_NOT_EQUAL("ne"), VC_LESS_THAN("lt"), VC_LESS_OR_EQUAL("le"),
        VC_GREATER_THAN("gt"), VC_GREATER_OR_EQUAL("ge"),
        GC_EQUAL("="), GC_NOT_EQUAL("!="), GC_LESS_THAN("<"), GC_LESS_OR_EQUAL("<="),
        GC_GREATER_THAN(">"), GC_GREATER_OR_EQUAL(">="),

        EMPTY_SEQUENCE("empty-sequence()"), ITEM("item()"), ELEMENT("element()"),
        ATTRIBUTE("attribute()"), SCHEMA_ELEMENT("schema-element()"),
        SCHEMA_ATTRIBUTE("schema-attribute()"), DOCUMENT("document-node()"),
        PI("processing-instruction()"), COMMENT("comment()"), TEXT("text()"), ANY("node()");

        private final String text;

        private Token() {
            this.text = null;
        }

        private Token(String text) {
            this.text = text;
        }

        /**
         * Returns the XPath text of operators, keywords and kind tests, else the constant's name.
         */
        @Override
        public String toString() {
            return text != null ? text : name();
        }
    }

    /**
     * A node or type test: its kind, the name (or null) and, for ATOMICTYPE, the type.
     */
    public static class TestInfo {
        public Token token;
        public String value;
        public XmlType xmlType;

        public TestInfo(Token token) {
            this.token = token;
        }

        public TestInfo(Token token, String value) {
            this.token = token;
            this.value = value;
        }

        public TestInfo(Token token, XmlType xmlType) {
            this.token = token;
            this.xmlType = xmlType;
        }

        @Override
        public String toString() {
            return token + (value != null ? " " + value : "") + (xmlType != null ? " " + xmlType : "");
        }
    }

    /** words that are operators after an operand */
    private static final HashMap<String, Token> OPERATORS = new HashMap<String, Token>();
    /** words that are kind tests or keywords before '(' */
    private static final HashMap<String, Token> BEFORE_LP = new HashMap<String, Token>();
    static {
        Token[] ops = { Token.OR, Token.AND, Token.TO, Token.DIV, Token.IDIV, Token.MOD, Token.UNION,
                Token.INTERSECT, Token.EXCEPT, Token.INSTANCE, Token.TREAT, Token.CASTABLE, Token.CAST,
                Token.IS, Token.LIKE, Token.IN, Token.RETURN, Token.SATISFIES, Token.THEN, Token.ELSE,
                Token.VC_EQUAL, Token.VC_NOT_EQUAL, Token.VC_LESS_THAN, Token.VC_LESS_OR_EQUAL,
                Token.VC_GREATER_THAN, Token.VC_GREATER_OR_EQUAL };
        for (Token t : ops)
            OPERATORS.put(t.toString(), t);

        BEFORE_LP.put("if", Token.IF);
        BEFORE_LP.put("id", Token.ID);
        BEFORE_LP.put("key", Token.KEY);
        Token[] kinds = { Token.EMPTY_SEQUENCE, Token.ITEM, Token.ELEMENT, Token.ATTRIBUTE, Token.SCHEMA_ELEMENT,
                Token.SCHEMA_ATTRIBUTE, Token.DOCUMENT, Token.PI, Token.COMMENT, Token.TEXT, Token.ANY };
        for (Token t : kinds)
            BEFORE_LP.put(t.toString().substring(0, t.toString().length() - 2), t);
    }

    private final String text;
    private int pos;
    /** span of the current token */
    private int beginIndex, endIndex;
    /** the peeked token, null if none */
    private Token currToken;
    private String value;
    private Token lastToken;

    /**
     * True where an operand is expected: '*' is a wildcard and operator words are names.
     */
    boolean lastIsOperator = true;

    public XPathLexer(String text) {
        this.text = text;
    }

    @Override
    public String errorInfoString() {
        return text;
    }

    @Override
    public int errorInfoBeginIndex() {
        return beginIndex;
    }

    @Override
    public int errorInfoEndIndex() {
        return endIndex;
    }

    /**
     * Returns the kind of the next token without consuming it.
     */
    public Token peekToken() {
        if (currToken == null) {
            currToken = scan();
            endIndex = pos;
            lastToken = currToken;
            switch (currToken) {
            case QNAME: case WILDCARD: case WILDCARD_NAME: case WILDCARD_NS: case STRING_APOS:
            case STRING_QUOT: case LONG: case DOUBLE: case RP: case RB: case DOT: case DOUBLE_DOT:
            case QUESTION:
                lastIsOperator = false;
                break;
            default:
                lastIsOperator = true;
                break;
            }
        }
        return currToken;
    }

    /**
     * Consumes the peeked token and returns its text: the name of a QName, function or axis,
     * the content of a string, the digits of a number, null for the wildcard "*", else the
     * symbol. Does nothing if no token is peeked.
     */
    public String getToken() {
        if (currToken != null && currToken != Token.END)
            currToken = null;
        return value;
    }

    /**
     * Consumes the next token, which must be of kind token.
     */
    public void needToken(Token token) {
        Token t = peekToken();
        if (t != token)
            throw new XPathException(this, "expected " + token + ", got: " + t + " '" + value + "'");
        getToken();
    }

    /**
     * Reads the next token as QName even if it is a keyword (the name after '$').
     */
    public void qName() {
        if (currToken != null && currToken != Token.END)
            throw new XPathException(this, "variable name expected");
        skipWhitespace();
        beginIndex = pos;
        if (!readQName(false))
            throw new XPathException(this, "variable name expected");
        currToken = Token.QNAME;
        endIndex = pos;
        lastToken = currToken;
        lastIsOperator = false;
    }

    private char charAt(int i) {
        return i < text.length() ? text.charAt(i) : '\0';
    }

    private void skipWhitespace() {
        while (true) {
            char c = charAt(pos);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                pos++;
            } else if (c == '(' && charAt(pos + 1) == ':') {
                // comment (: ... :), may be nested
                int depth = 0;
                do {
                    if (pos >= text.length())
                        throw new XPathException(this, "unterminated comment");
                    if (charAt(pos) == '(' && charAt(pos + 1) == ':') {
                        depth++;
                        pos += 2;
                    } else if (charAt(pos) == ':' && charAt(pos + 1) == ')') {
                        depth--;
                        pos += 2;
                    } else {
                        pos++;
                    }
                } while (depth > 0);
            } else {
                return;
            }
        }
    }

    private static boolean isNameStart(char c) {
        return Character.isLetter(c) || c == '_';
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '\u00b7';
    }

    private int readNCName(int i) {
        if (!isNameStart(charAt(i)))
            return i;
        i++;
        while (isNameChar(charAt(i)))
            i++;
        return i;
    }

    /**
     * Reads a QName ("prefix:local" or "local") at pos into value. With wildcard set, "prefix:*"
     * is read as well. Returns false if no name starts at pos.
     */
    private boolean readQName(boolean wildcard) {
        int end = readNCName(pos);
        if (end == pos)
            return false;
        if (charAt(end) == ':' && charAt(end + 1) != ':') {
            int end2 = readNCName(end + 1);
            if (end2 > end + 1) {
                end = end2;
            } else if (wildcard && charAt(end + 1) == '*') {
                end += 2;
            }
        }
        value = text.substring(pos, end);
        pos = end;
        return true;
    }

    private Token symbol(Token token, int length) {
        value = text.substring(pos, pos + length);
        pos += length;
        return token;
    }

    private Token scan() {
        skipWhitespace();
        beginIndex = pos;
        char c = charAt(pos);
        if (pos >= text.length()) {
            value = "";
            return Token.END;
        }
        switch (c) {
        case '(': return symbol(Token.LP, 1);
        case ')': return symbol(Token.RP, 1);
        case '[': return symbol(Token.LB, 1);
        case ']': return symbol(Token.RB, 1);
        case ',': return symbol(Token.COMMA, 1);
        case '@': return symbol(Token.AT, 1);
        case '|': return symbol(Token.PIPE, 1);
        case '+': return symbol(Token.PLUS, 1);
        case '-': return symbol(Token.MINUS, 1);
        case '?': return symbol(Token.QUESTION, 1);
        case '$': return symbol(Token.DOLLAR, 1);
        case '=': return symbol(Token.GC_EQUAL, 1);
        case '/': return charAt(pos + 1) == '/' ? symbol(Token.DOUBLE_SLASH, 2) : symbol(Token.SLASH, 1);
        case '!':
            if (charAt(pos + 1) == '=')
                return symbol(Token.GC_NOT_EQUAL, 2);
            break;
        case '<':
            if (charAt(pos + 1) == '=')
                return symbol(Token.GC_LESS_OR_EQUAL, 2);
            if (charAt(pos + 1) == '<')
                return symbol(Token.BEFORE, 2);
            return symbol(Token.GC_LESS_THAN, 1);
        case '>':
            if (charAt(pos + 1) == '=')
                return symbol(Token.GC_GREATER_OR_EQUAL, 2);
            if (charAt(pos + 1) == '>')
                return symbol(Token.AFTER, 2);
            return symbol(Token.GC_GREATER_THAN, 1);
        case '.':
            if (charAt(pos + 1) == '.')
                return symbol(Token.DOUBLE_DOT, 2);
            if (!Character.isDigit(charAt(pos + 1)))
                return symbol(Token.DOT, 1);
            return number();
        case '*':
            if (!lastIsOperator)
                return symbol(Token.MUL, 1);
            if (charAt(pos + 1) == ':' && isNameStart(charAt(pos + 2))) {
                int end = readNCName(pos + 2);
                value = text.substring(pos, end);
                pos = end;
                return Token.WILDCARD_NAME;
            }
            // a bare wildcard carries no name: a test with a null name matches any name
            pos++;
            value = null;
            return Token.WILDCARD;
        case '\'': case '"':
            return string(c);
        default:
            break;
        }
        if (Character.isDigit(c))
            return number();
        if (readQName(true))
            return name();
        value = String.valueOf(c);
        throw new XPathException(this, "unexpected character: '" + c + "'");
    }

    private Token number() {
        int i = pos;
        boolean isDouble = false;
        while (Character.isDigit(charAt(i)))
            i++;
        if (charAt(i) == '.') {
            isDouble = true;
            i++;
            while (Character.isDigit(charAt(i)))
                i++;
        }
        if (charAt(i) == 'e' || charAt(i) == 'E') {
            int j = i + 1;
            if (charAt(j) == '+' || charAt(j) == '-')
                j++;
            if (Character.isDigit(charAt(j))) {
                isDouble = true;
                i = j;
                while (Character.isDigit(charAt(i)))
                    i++;
            }
        }
        value = text.substring(pos, i);
        pos = i;
        return isDouble ? Token.DOUBLE : Token.LONG;
    }

    private Token string(char quote) {
        StringBuilder sb = new StringBuilder();
        int i = pos + 1;
        while (true) {
            if (i >= text.length()) {
                endIndex = i;
                throw new XPathException(this, "unterminated string");
            }
            char c = text.charAt(i++);
            if (c == quote) {
                // a doubled quote stands for the quote itself
                if (charAt(i) != quote)
                    break;
                i++;
            }
            sb.append(c);
        }
        value = sb.toString();
        pos = i;
        return quote == '\'' ? Token.STRING_APOS : Token.STRING_QUOT;
    }

    /** classifies the name just read into value */
    private Token name() {
        String name = value;
        if (name.endsWith(":*"))
            return Token.WILDCARD_NS;

        if (!lastIsOperator) {
            // after an operand
            Token t = OPERATORS.get(name);
            if (t != null)
                return t;
        } else {
            if (lastToken == Token.INSTANCE && name.equals("of"))
                return Token.OF;
            if ((lastToken == Token.TREAT || lastToken == Token.CAST || lastToken == Token.CASTABLE) && name.equals("as"))
                return Token.AS;
        }

        int next = pos;
        while (Character.isWhitespace(charAt(next)))
            next++;
        char c = charAt(next);
        if (c == ':' && charAt(next + 1) == ':' && name.indexOf(':') < 0) {
            pos = next + 2;
            return Token.DOUBLE_COLON;
        }
        if (c == '(' && charAt(next + 1) != ':') {
            Token t = BEFORE_LP.get(name);
            return t != null ? t : Token.FUNCTION;
        }
        if (c == '$') {
            if (name.equals("for"))
                return Token.FOR;
            if (name.equals("some"))
                return Token.SOME;
            if (name.equals("every"))
                return Token.EVERY;
        }
        return Token.QNAME;
    }
}
