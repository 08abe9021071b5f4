/*
 * Writes JSON to an Appendable in response to start, end and property events, mapping objects to
 * JSON objects and arrays to JSON arrays. Nesting is tracked by level, with per-level flags for
 * whether anything has been written yet (deciding the comma) and whether the level is an array.
 * Starts push a level and ends pop one, so calls must be balanced. Names have ':' replaced by '$'.
 */
package com.evtator.support.json;

import java.io.IOException;
import java.util.Arrays;

/**
 * JSON writer with GS style XML representation. Every element is written
 * as JSON object with its properties, arrays are written as JSON arrays.
 */
@Deprecated
public class JSONWriterGS <T extends Appendable> implements ObjectEventReader<T> {
  private String indent = "  ";
  private boolean pretty = false;
  private boolean writeNullValues = false;

  private T out;
  private int level;
  /**
   * Indexed by level, and grown by 20 entries in increaseLevel when the level reaches their
   * length.
   */
  private boolean[] isInArray = new boolean[20];
  private boolean isFirst[] = new boolean[20];

  /**
   * isFirst[0] is set so the top-level value gets no leading comma.
   */
  private JSONWriterGS(T out) {
    this.out = out;
    isFirst[0] = true;
  }
  
  public JSONWriterGS<T> setFormatPretty() {
    pretty = true;
    return this;
  }
  
  /**
   * Create JSON writer with GS style XML representation. Every element is written
   * as JSON object with its properties, arrays are written as JSON arrays.
   */
  public static <T extends Appendable> JSONWriterGS<T> write(T out) {
    return new JSONWriterGS<T>(out);
  }
  
  /**
   * Set if null values will be written.
   */
  public JSONWriterGS<T> setWriteNullValues(boolean b) {
    this.writeNullValues = b;
    return this;
  }

  @Override
  public T get() {
    return out;
  }
  
  @Override
  public boolean isDone() {
    return true;
  }

  @Override
  public void startObject(String nsQName) throws IOException {
    // Below the root, an object outside an array needs a name, written as its key. For example,
    // startObject("ns:item") inside an object writes "ns$item": {.
    if (!first()) {
      out.append(", ");
    }
    if (level > 0) {
      indent();
    }
    if (level > 0 && !isInArray()) {
      if (nsQName == null || nsQName.length() == 0) {
        throw new IllegalArgumentException("Attempt to write a JSON object with empty name (only allowed on root node or within array)");
      }
      nsQName = nsQName.replace(':', '$');
      writeString(out, nsQName);
      out.append(": ");
    }
    out.append('{');
    increaseLevel();
  }

  @Override
  public void endObject(String nsQName) throws IOException {
    // The level is popped before indenting so the closing brace sits at its opening line's depth.
    decreaseLevel();
    indent();
    out.append('}');
  }

  @Override
  public void startArray(String nsQName) throws IOException {
    if (!first()) {
      out.append(", ");
    }
    if (level > 0) {
      indent();
    }
    // A non-empty name is always written as a key. An unnamed array is allowed only at the root or
    // as an array item.
    if (nsQName != null && nsQName.length() != 0 || level <= 0 || isInArray()) {
      if (nsQName != null && nsQName.length() > 0) {
        nsQName = nsQName.replace(':', '$');
        writeString(out, nsQName);
        out.append(": ");
      }
      out.append('[');
      increaseLevel();
      setInArray(true);
      return;
    }
    throw new IllegalArgumentException("Attempt to write a JSON array with empty name (only allowed on root node or within array)");
  }

  @Override
  public void endArray(String nsQName) throws IOException {
    decreaseLevel();
    indent();
    out.append(']');
  }

  @Override
  public void property(String attrName, Object value) throws IOException {
    assert(attrName != null);
    // Properties with this name prefix are dropped, as are null values unless
    // setWriteNullValues(true) was called.
    if (attrName.startsWith("evtator:_annotation.")) {
      return; // ignore annotation properties
    }
    if (value == null && !writeNullValues) { // ignore null values
      return;
    }
    if (!first()) {
      out.append(", ");
    }
    // The text() pseudo-attribute is written under the key "$t".
    if (attrName.equals("text()")) {
      writeAttr("$t", value);
    } else {
      attrName = attrName.replace(':', '$');
      writeAttr(attrName, value);
    }
  }
  
  private void writeAttr(String key, Object value) throws IOException {
    indent();
    writeString(out, key);
    out.append(": ");
    if (value == null) {
      out.append("null");
    } else if (value instanceof Boolean) {
      if ((Boolean) value) {
        out.append("true");
      } else {
        out.append("false");
      }
    } else if (value instanceof Number) {
      out.append(value.toString());
    } else {
      writeString(out, value.toString());
    }
  }

  /**
   * In pretty mode, each entry starts on a new line indented one indent string per level;
   * otherwise nothing is written.
   */
  private void indent() throws IOException {
    if (pretty) {
      out.append('\n');
      for (int i = 0; i < level; i++) {
        out.append(indent);
      }
    }
  }
  private void increaseLevel() {
    level++;
    if (level >= isFirst.length) {
      isFirst = Arrays.copyOf(isFirst, isFirst.length + 20);
      isInArray = Arrays.copyOf(isInArray, isInArray.length + 20);
    }
    isFirst[level] = true;
    isInArray[level] = false;
  }
  
  private void decreaseLevel() {
    level--;
    // More end events than start events drive the level below zero.
    if (level < 0) {
      throw new IllegalArgumentException("level < 0");
    }
  }
  
  /**
   * Consumes the flag, so only the first call at a level returns true; this decides whether ", "
   * precedes the next entry.
   */
  private boolean first() {
    boolean first = isFirst[level];
    isFirst[level] = false;
    return first;
  }
  
  private void setInArray(boolean isArray) {
    isInArray[level] = isArray;
  }
  
  private boolean isInArray() {
    return isInArray[level];
  }
  
  private static final char[] HEXCODES = new char[] { '0', '1', '2', '3', '4',
      '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

  /**
   * Characters above 0x1F other than the quote and the backslash, including non-ASCII, pass
   * through unescaped.
   */
  private static void writeString(Appendable out, String str) throws IOException {
    out.append('"');
    int len = str.length();
    for (int i = 0; i < len; i++) {
      char c = str.charAt(i);
      if (c <= 0x001F) {
        // control characters must be escaped, we escape all of them with unicode notation
        out.append("\\u");
        out.append(HEXCODES[(c >> 12) & 0xF]);
        out.append(HEXCODES[(c >> 8) & 0xF]);
        out.append(HEXCODES[(c >> 4) & 0xF]);
        out.append(HEXCODES[(c >> 0) & 0xF]);
      } else if (c == '"') {
        out.append("\\\"");
      } else if (c == '\\') {
        out.append("\\\\");
      } else {
        out.append(c);
      }
    }
    out.append('"');
  }
  
}
