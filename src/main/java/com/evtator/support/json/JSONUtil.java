/*
 * Converts between JSON text and AXml element trees, and also holds static helpers that escape
 * JSON strings and turn arbitrary names into Java-identifier-style property names. JSONParser
 * reads tokens from a JSONLexer by recursive descent. Object members become attributes or child
 * elements of the current element, and each array item becomes its own sibling element flagged
 * with the arrayType attribute. encode walks an AXml tree back to JSON, grouping same-named
 * children and writing a group as an array when it has several members or its first member is
 * flagged.
 */
package com.evtator.support.json;

import com.evtator.support.json.JSONLexer.Token;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.Node;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * JSON utility class.
 */
public class JSONUtil {

  /**
   * Very simple JSON -> AXml parser.
   * <p>
   * Object
   *   {"k0":"x", "k1":2, "k2":null ..
   * is converted into:
   *  <root k0="x" k1="2" k2=null .. />
   * </p>
   * 
   * Arrays
   *   [{"k0":"x", "k1":2} ...
   * is converted into:
   *  <root><_ITEM k0="x", k1=2 ..
   * </p>
   * 
   */
  public static class JSONParser {
    /**
     * Replaced on every parse(Reader) call, so a parser instance holds the state of one parse at a
     * time.
     */
    public JSONLexer lexer;
    
    /** Name of root element */
    public String rootName = "root";
    /** Name for array items if no given name */
    public String itemName = "_ITEM";
    /** Name for value items if no name given */
    public String valueName = "_VALUE";
    /** Value to use to represent JSON "null" */
    public Object nullValue = null;
    /** Name attribute used to indicate elements that belong to arrays, pass null to not write */
    public String arrayType = "_JSONA";


    /**
     * Any failure, including the IllegalArgumentExceptions thrown for malformed input, comes back
     * wrapped in a new IllegalArgumentException.
     */
    public AXml parse(String text) {
      try {
        return parse(new StringReader(text));
      } catch (Exception e) {
        throw new IllegalArgumentException(e);
      }
    }

    public AXml parse(Reader reader) {
      lexer = new JSONLexer(reader);
      return exprText();
    }

    /**
     * Only an object or an array is accepted at top level, and END must follow it. A top-level
     * object's members land directly on the root element. A top-level array's items become
     * children of the root named itemName.
     */
    private AXml exprText() {
      AXml root = AXml.createElement(rootName);
      Token token = lexer.peekToken();
      if (token == Token.BEGIN_OBJECT) {
        exprObject(root);
      } else if (token == Token.BEGIN_ARRAY) {
        exprArray(null, root);
      } else {
        throw new IllegalArgumentException("object or array expected, got: "+token);
      }
      if (lexer.peekToken() != Token.END) {
        throw new IllegalArgumentException("unexpected text after end, got: "+lexer.peekToken());
      }
      lexer.getToken();
      return root;
    }

    /**
     * Members are added to parent itself, so a named nested object gets its fresh element from
     * exprValue before this runs. An empty object consumes '{' and '}' and adds nothing.
     */
    private void exprObject(AXml parent) {
      lexer.getToken(); // '{'
      if (lexer.peekToken() != Token.END_OBJECT) {
        exprMember(parent);
        while (lexer.peekToken() == Token.VALUE_SEPARATOR) {
          lexer.getToken();
          exprMember(parent);
        }
        if (lexer.peekToken() != Token.END_OBJECT) {
          throw new IllegalArgumentException("unterminated object, got: "+lexer.peekToken());
        }
      }
      lexer.getToken();
    }

    /**
     * Each item gets its own element named name, or itemName when name is null, appended to parent
     * as a sibling. For example, "a":[1,2] under root yields two a elements with _VALUE=1 and
     * _VALUE=2. The first element is created before the emptiness check, so [] still leaves one
     * flagged element with no value, which encode turns back into [].
     */
    private void exprArray(String name, AXml parent) {
      lexer.getToken(); // '['
      if (name == null) {
        name = itemName;
      }
      AXml entry = AXml.createElement(name);
      if (arrayType != null) {
        entry.setAttr(arrayType, true);
      }
      parent.appendChild(entry);
      if (lexer.peekToken() != Token.END_ARRAY) {
        exprValue(null, entry);
        while (lexer.peekToken() == Token.VALUE_SEPARATOR) {
          lexer.getToken();
          entry = AXml.createElement(name);
          if (arrayType != null) {
            entry.setAttr(arrayType, true);
          }
          parent.appendChild(entry);
          exprValue(null, entry);
        }
        if (lexer.peekToken() != Token.END_ARRAY) {
          throw new IllegalArgumentException("unterminated array, got: "+lexer.peekToken());
        }
      }
      lexer.getToken();
    }

    /**
     * A member is a STRING key, a NAME_SEPARATOR, then a value stored under that key.
     */
    private void exprMember(AXml parent) {
      if (lexer.peekToken() == Token.STRING) {
        String name = lexer.getToken();
        if (lexer.peekToken() == Token.NAME_SEPARATOR) {
          lexer.getToken(); // ':'
          exprValue(name, parent);
        } else {
          throw new IllegalArgumentException("name separator expected");
        }
      } else {
        throw new IllegalArgumentException("name expected");
      }
    }

    /**
     * Scalars become attributes of parent under name, or under valueName when name is null, as it
     * is for array items. An unnamed object merges its members into parent, while a named one gets
     * a child element. For STRING, LONG and DOUBLE, the getToken call that yields the text also
     * consumes the token.
     */
    private void exprValue(String name, AXml parent) {
      Token token = lexer.peekToken();
      switch (token) {
      case NULL:
        lexer.getToken();
        if (name == null) {
          name = valueName;
        }
        parent.setAttr(name, nullValue);
        break;
      case FALSE:
        lexer.getToken();
        if (name == null) {
          name = valueName;
        }
        parent.setAttr(name, Boolean.FALSE);
        break;
      case TRUE:
        lexer.getToken();
        if (name == null) {
          name = valueName;
        }
        parent.setAttr(name, Boolean.TRUE);
        break;
      case STRING:
        if (name == null) {
          name = valueName;
        }
        parent.setAttr(name, lexer.getToken());
        break;
      case LONG:
        if (name == null) {
          name = valueName;
        }
        parent.setAttr(name, Long.parseLong(lexer.getToken()));
        break;
      case DOUBLE:
        if (name == null) {
          name = valueName;
        }
        parent.setAttr(name, Double.parseDouble(lexer.getToken()));
        break;
      case BEGIN_OBJECT:
        if (name != null) {
          AXml child = AXml.createElement(name);
          parent.appendChild(child);
          exprObject(child);
        } else {
          exprObject(parent);
        }
        break;
      case BEGIN_ARRAY:
        exprArray(name, parent);
        break;
      default: // error
        throw new IllegalArgumentException("unexpected token: "+token);
      }
    }


    /**
     * An IOException is discarded, and whatever was written before it is returned.
     */
    public String encode(AXml node) {
      StringWriter writer = new StringWriter();
      try {
        encode(writer, node);
      } catch (IOException e) {
        // ignore
      }
      return writer.toString();
    }

    /**
     * Attributes are written first as object properties, then child elements grouped by name.
     * Meeting the valueName attribute ends the method at once with the bare scalar, ignoring
     * children and later attributes. '{' is written only together with the first key, so an
     * element whose only children are itemName groups encodes as a bare array.
     */
    private void encode(Writer out, AXml node) throws IOException {
      boolean firstProperty = true;
      for (Node attr : node.getAttributes()) {
        String qName = attr.getNodeName();
        Object value = attr.getNodeValueObject();
        // skip internal attribute information
        if (qName.equals(arrayType)) {
          continue;
        }
        // only value? no properties
        if (qName.equals(valueName)) {
          if (value == null || value instanceof Number || value instanceof Boolean) {
            out.write(String.valueOf(value));
          } else {
            writeString(out, value.toString());
          }
          return;
        }
        if (firstProperty) {
          out.write('{');
        } else {
          out.write(", ");
        }
        firstProperty = false;
        writeString(out, qName);
        out.write(": ");
        if (value == null || value instanceof Number || value instanceof Boolean) {
          out.write(String.valueOf(value));
        } else {
          writeString(out, value != null ? value.toString() : "");
        }
      }
      
      // group child elements (to see those that belong together)
      Map<String, List<AXml>> lists = new LinkedHashMap<String, List<AXml>>();
      // The LinkedHashMap keeps groups in the order their first member appears, so siblings
      // interleaved by name come out regrouped.
      for (AXml child = node.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
        List<AXml> list = lists.get(child.getNodeName());
        if (list == null) {
          list = new ArrayList<AXml>();
          lists.put(child.getNodeName(), list);
        }
        list.add(child);
      }
      if (lists.size() > 0) {
        for (Entry<String, List<AXml>> entry : lists.entrySet()) {
          // itemName groups write no key, so array items appear as a plain array value.
          if (!entry.getKey().equals(itemName)) {
            if (firstProperty) {
              out.write('{');
            } else {
              out.write(", ");
            }
            firstProperty = false;
            writeString(out, entry.getKey());
            out.write(": ");
          }
          boolean asArray = false;
          if (entry.getValue().size() > 1) {
            asArray = true;
          }
          // A single flagged child still becomes a one-item array. For example, {"a":[5]} parses
          // to one flagged a element with _VALUE=5 and encodes back as {"a": [5]}.
          if (entry.getValue().get(0).getAttrBoolean(arrayType, false)) {
            asArray = true;
          }
          if (asArray) {
            out.write("[");
          }
          boolean firstNode = true;
          for (AXml n : entry.getValue()) {
            if (!firstNode) {
              out.write(", ");
            }
            firstNode = false;
            encode(out, n);
          }
          if (asArray) {
            out.write("]");
          }
        }
      }
      // A flagged element with nothing else writes nothing here, which is how an empty array's
      // placeholder yields []. Other empty elements become {}.
      if (!firstProperty) {
        out.write('}');
      } else if (lists.isEmpty() && !node.getAttrBoolean(arrayType, false)) {
        out.write("{}");
      }
    }

    /**
     * Escapes only the quote, the backslash and characters up to 0x1F. The latter become a
     * backslash, a u and four hex digits, so a tab (0x09) is written as u0009 after the backslash.
     */
    private void writeString(Writer out, String s) throws IOException {
      out.write('"');
      int len = s.length();
      for (int i = 0; i < len; i++) {
        char c = s.charAt(i);
        if (c <= 0x001F) {
          out.write("\\u");
          out.write(HEXCODES[(c >> 12) & 0xF]);
          out.write(HEXCODES[(c >> 8) & 0xF]);
          out.write(HEXCODES[(c >> 4) & 0xF]);
          out.write(HEXCODES[(c >> 0) & 0xF]);
        } else if (c == '"') {
          out.write("\\\"");
        } else if (c == '\\') {
          out.write("\\\\");
        } else {
          out.write(c);
        }
      }
      out.write('"');
    }
  }
  
  /**
   * Prints the JSON encoding of the document node of an XML file read with CXmlUtil, using default
   * parser settings.
   */
  public static void main(String[] args) throws Exception {
    JSONParser jp = new JSONParser();
    AXml xml = CXmlUtil.parse(new File("/Users/someuser/Desktop/asset.xml"));
    String s = jp.encode(xml.getDocumentNode());
    System.out.println(s);
  }
  
  /**
   * Upper-case hex digits indexed by a 4-bit value; the nested JSONParser uses them too.
   */
  private static final char[] HEXCODES = new char[] { '0', '1', '2', '3', '4',
      '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
  
  /**
   * Unlike JSONParser.writeString, this uses two-character escapes for backspace, form feed,
   * newline, carriage return and tab. It also escapes U+2028 and U+2029, which JavaScript source
   * treats as line terminators.
   */
  public static void encodeJsonString(Appendable out, String str) throws IOException {
    out.append('"');
    int len = str.length();
    for (int i = 0; i < len; i++) {
      char c = str.charAt(i);
      if (c <= 0x001F) {
        switch (c) {
        case '\b':
          out.append('\\').append('b');
          break;
        case '\f':
          out.append('\\').append('f');
          break;
        case '\n':
          out.append('\\').append('n');
          break;
        case '\r':
          out.append('\\').append('r');
          break;
        case '\t':
          out.append('\\').append('t');
          break;
        default:
          out.append("\\u");
          out.append(HEXCODES[(c >> 12) & 0xF]);
          out.append(HEXCODES[(c >> 8) & 0xF]);
          out.append(HEXCODES[(c >> 4) & 0xF]);
          out.append(HEXCODES[(c >> 0) & 0xF]);
          break;
        }
      } else {
        switch (c) {
        case '"':
          out.append("\\\"");
          break;
        case '\\':
          out.append("\\\\");
          break;
        case '\u2028':
          out.append("\\u2028");
          break;
        case '\u2029':
          out.append("\\u2029");
          break;
        default:
          out.append(c);
        }
      }
    }
    out.append('"');
  }

  /**
   * StringBuilder appends do not throw IOException, so the catch only satisfies the Appendable
   * signature.
   */
  public static String encodeJsonString(String str) {
    StringBuilder sb = new StringBuilder();
    try {
      encodeJsonString(sb, str);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return sb.toString();
  }

  /**
   * Convert JSON property name to Java Camel case
   */
  public static String toCamelCasePropertyName(String str) {
    // The name is sanitized first. Then every underscore is dropped, and a character following an
    // underscore that is not at index 0 is upper-cased. So "foo_bar" gives "fooBar", "_foo" gives
    // "foo", and "__x" gives "X" because the second underscore sets the flag. If nothing is left,
    // as for "_", the sanitized name is returned.
    str = toPropertyName(str);
    if (str.indexOf('_') == -1) {
      return str;
    }
    char[] chars = str.toCharArray();
    StringBuilder result = new StringBuilder();
    boolean toUpperCase = false;
    for (int i = 0; i < chars.length; i++) {
      char c = chars[i];
      if (c == '_') {
        if (i > 0) {
          toUpperCase = true;
        }
      } else {
        if (toUpperCase) {
          result.append(Character.toUpperCase(c));
          toUpperCase = false;
        } else {
          result.append(c);
        }
      }
    }
    if (result.length() == 0) {
      return str;
    }
    return result.toString();
  }

  /**
   * The first character must be able to start a Java identifier and the rest must be able to
   * continue one. The one exception is a single ':' after at least one character, which makes the
   * next character a first character again. So "ns:name" passes, while "ns:1x", ":a" and "a:b:c"
   * fail.
   */
  private static boolean isValidPropertyName(String name) {
    if (name.isEmpty()) {
      return false;
    }
    boolean isFirstCharacter = true;
    boolean foundNamespace = false;
    for (int index = 0, length = name.length(); index < length; ++index) {
      char c = name.charAt(index);
      if (c == ':' && !foundNamespace) {
        foundNamespace = true;
        if (!isFirstCharacter) {
          isFirstCharacter = true;
          continue;
        }
      }
      if (mustEscape(c, isFirstCharacter)) {
        return false;
      }
      isFirstCharacter = false;
    }
    return true;
  }

  /**
   * True when c cannot appear at this position of a Java identifier.
   */
  private static boolean mustEscape(char c, boolean isFirstCharacter) {
    if (isFirstCharacter) {
      return !Character.isJavaIdentifierStart(c);
    }
    return !Character.isJavaIdentifierPart(c);
  }

  /**
   * Convert attribute name so that it forms a valid JS property name
   */
  public static String toPropertyName(String str) {
    // Valid names are returned unchanged. Otherwise the first ':' after a non-empty prefix is kept
    // and restarts the first-character rule. A first character that may continue but not start an
    // identifier, such as a digit, is kept behind a '_', and every other disallowed character
    // becomes '_'. So "1a-b" gives "_1a_b" and "ns:2" gives "ns:_2".
    if (isValidPropertyName(str)) {
      return str;
    }
    boolean isFirstCharacter = true;
    boolean foundNamespace = false;
    
    char[] chars = str.toCharArray();
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < chars.length; i++) {
      char c = chars[i];
      if (c == ':' && !foundNamespace) {
        foundNamespace = true;
        if (!isFirstCharacter) {
          isFirstCharacter = true;
          result.append(':');
          continue;
        }
      }
      if (isFirstCharacter && mustEscape(c, true) && !mustEscape(c, false)) {
        result.append('_');
        result.append(c);
      } else if (mustEscape(c, isFirstCharacter)) {
        result.append('_');
      } else {
        result.append(c);
      }
      isFirstCharacter = false;
    }
    // Every input character appends something, so only an empty input arrives here empty, and it
    // becomes "_".
    if (result.length() == 0) {
      result.append('_');
    }
    return result.toString();
  }

}
