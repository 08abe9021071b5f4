/*
 * Writes JSON in response to object, array and property events, turning each object into a JSON
 * array whose first entry is its non-empty name. An object's ordinary properties are collected
 * into one JSON object. That object opens at an extra level with the first such property and is
 * closed by whatever event comes next, while text() values become plain entries. Per-level flags
 * track whether a comma is due, whether an attribute object is open and whether the level is an
 * array. For example, startObject("a"), property("id", 1), property("text()", "x"), endObject
 * gives ["a", {"id": 1}, "x"].
 */
package com.evtator.support.json;

import java.io.IOException;
import java.util.Arrays;

/**
 * JSON writer with MM style XML representation. Every element is written as JSON array
 * starting with its name, followed by an object with its properties, text content and children.
 */
public class JSONWriterMM <T extends Appendable> implements ObjectEventReader<T> {
  private String indent = "  ";
  private boolean pretty = false;

  private T out;
  private int level;
  private boolean isFirst[] = new boolean[20];
  /**
   * True at the level of an open attribute object. Every other event checks the current level and
   * closes that object first.
   */
  private boolean hasAttrs[] = new boolean[20];
  private boolean[] isInArray = new boolean[20];

  private JSONWriterMM(T out) {
    this.out = out;
    // isFirst[0] is set so the top-level value gets no leading comma.
    isFirst[0] = true;
  }
  
  /**
   * Create JSON writer with MM style XML representation. Every element is written as JSON array
   * starting with its name, followed by an object with its properties, text content and children.
   */
  public static <T extends Appendable> JSONWriterMM<T> write(T out) {
    return new JSONWriterMM<T>(out);
  }
  
  public JSONWriterMM<T> setFormatPretty() {
    pretty = true;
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
    // Closes an attribute object still open for the enclosing element, because child elements
    // follow the properties inside its array.
    if (hasAttrs[level]) {
      decreaseLevel();
      indent();
      out.append('}');
    }
    if (!first()) {
      out.append(", ");
    }
    if (level > 0) {
      indent();
    }
    out.append('[');
    increaseLevel();
    // The name becomes the array's first entry. Calling first() beforehand makes the next entry
    // start with ", ".
    if (!isInArray() && nsQName != null && nsQName.length() > 0) {
      first();
      indent();
      nsQName = nsQName.replace(':', '$');
      writeString(out, nsQName);
    }
  }

  @Override
  public void endObject(String nsQName) throws IOException {
    // If the last event was a property, two levels are popped: the attribute object's and the
    // element's own.
    if (hasAttrs[level]) {
      decreaseLevel();
      indent();
      out.append('}');
    }
    decreaseLevel();
    indent();
    out.append(']');
  }

  @Override
  public void startArray(String nsQName) throws IOException {
    if (hasAttrs[level]) {
      decreaseLevel();
      indent();
      out.append('}');
    }
    if (!first()) {
      out.append(", ");
    }
    if (level > 0) {
      indent();
    }
    out.append('[');
    increaseLevel();
    // Marks the new level as an array level, unlike startObject.
    setInArray(true);
    if (nsQName != null && nsQName.length() > 0) {
      first();
      indent();
      nsQName = nsQName.replace(':', '$');
      writeString(out, nsQName);
    }
  }

  @Override
  public void endArray(String nsQName) throws IOException {
    if (hasAttrs[level]) {
      decreaseLevel();
      indent();
      out.append('}');
    }
    decreaseLevel();
    indent();
    out.append(']');
  }

  @Override
  public void property(String attrNsQName, Object value) throws IOException {
    if (attrNsQName.equals("text()")) {
      // text() closes any open attribute object and is appended as its own string entry, or as
      // null.
      if (hasAttrs[level]) {
        decreaseLevel();
        indent();
        out.append('}');
      }
      if (!first()) {
        out.append(", ");
      }
      indent();
      if (value == null) {
        out.append("null");
      } else {
        writeString(out, value.toString());
      }
    } else {
      // The first ordinary property opens '{' one level deeper and marks that level. Later
      // properties share the object until another event closes it.
      if (!hasAttrs[level]) {
        if (!first()) {
          out.append(", ");
        }
        if (level > 0) {
          indent();
        }
        out.append('{');
        increaseLevel();
        hasAttrs[level] = true;
      }

      if (!first()) {
        out.append(", ");
      }
      attrNsQName = attrNsQName.replace(':', '$');
      writeAttr(attrNsQName, value);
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

  private void indent() throws IOException {
    if (pretty) {
      out.append('\n');
      for (int i = 0; i < level; i++) {
        out.append(indent);
      }
    }
  }
  /**
   * All three flags are reset for the new level, since an earlier sibling at the same depth may
   * have left stale values.
   */
  private void increaseLevel() {
    level++;
    if (level >= isFirst.length) {
      isFirst = Arrays.copyOf(isFirst, isFirst.length + 20);
      hasAttrs = Arrays.copyOf(hasAttrs, hasAttrs.length + 20);
      isInArray = Arrays.copyOf(isInArray, isInArray.length + 20);
    }
    isFirst[level] = true;
    hasAttrs[level] = false;
    isInArray[level] = false;
  }
  
  private void decreaseLevel() {
    level--;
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
