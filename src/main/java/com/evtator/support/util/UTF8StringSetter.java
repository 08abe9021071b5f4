package com.evtator.support.util;

/**
 * This class encodes strings in UTF-8 format and writes it to an internal byte array.
 */
public final class UTF8StringSetter {
  /**
   * Bounds of the UTF-16 high and low surrogate ranges. A high surrogate followed by a low one
   * encodes a code point above 0xFFFF.
   */
  public static final int UNI_SUR_HIGH_START = 0xD800;
  public static final int UNI_SUR_HIGH_END   = 0xDBFF;
  public static final int UNI_SUR_LOW_START  = 0xDC00;
  public static final int UNI_SUR_LOW_END    = 0xDFFF;

  private byte[] initialBuffer = new byte[1024];
  private int pos;

  /**
   * Encodes s into a reused buffer and returns that buffer. Only the first getPos() bytes are
   * valid, and the next call may overwrite them. A null string yields zero bytes. A string over
   * 256 chars gets a fresh buffer that is not kept.
   */
  public final byte[] set(String s) {
    int l = s != null ? s.length() : 0;
    byte[] bb = initialBuffer;
    // make the buffer large enough in all cases (at most 4 bytes per char)
    if (l*4 > bb.length) bb = new byte[l*4];
    this.pos = 0;
    int high = 0;

    for (int i = 0; i < l; i++) {
      int t = s.charAt(i);
      // The previous char was a high surrogate, so this one must be a low surrogate or the string
      // is rejected.
      if (high > 0) {
        if (t >= UNI_SUR_LOW_START && t <= UNI_SUR_LOW_END) {
          // Example: U+1F600 is 0xD83D 0xDE00, and (0x3D << 10) + 0x200 + 0x10000 = 0x1F600.
          t = ((high - UNI_SUR_HIGH_START) << 10) + (t - UNI_SUR_LOW_START) + 0x10000;
          high = 0;
        }
        else {
          throw new IllegalArgumentException("UTF data format error, expected low surrogate but got: "+HexDump.toHex(t));
        }
      }

      // The branches follow the UTF-8 length classes. For example, 0xE9 becomes 0xC3 0xA9 in the
      // two-byte branch.
      if (t < 128) { // 7 bits
        bb[pos++] = (byte)t;
      } else if (t < (1<<11)) { // 11 bits
        bb[pos++] = (byte)(0xC0 | 0x1f & t>>6); // 5 bits
        bb[pos++] = (byte)(0x80 | 0x3f & t); // 6 bits
      } else if (t >= UNI_SUR_HIGH_START && t <= UNI_SUR_HIGH_END){
        high = t;
      } else if (t < (1<<16)) { // 16 bit
        bb[pos++] = (byte)(0xE0 | 0xf & t>>12); // 4 bits
        bb[pos++] = (byte)(0x80 | 0x3f & t>>6); // 6 bits
        bb[pos++] = (byte)(0x80 | 0x3f & t); // 6 bits
      } else if (t < 0x110000) { // 21 bit
        bb[pos++] = (byte)(0xF0 | 0x7 & t>>18); // 3 bits
        bb[pos++] = (byte)(0x80 | 0x3f & t>>12); // 6 bits
        bb[pos++] = (byte)(0x80 | 0x3f & t>>6); // 6 bits
        bb[pos++] = (byte)(0x80 | 0x3f & t); // 6 bits
      } else {
        throw new IllegalArgumentException("UTF data format error, unexpected: "+HexDump.toHex(t));
      }
    }
    if (high > 0) {
      throw new IllegalArgumentException("UTF data format error, expected low surrogate but got end of string after: "+HexDump.toHex(high));
    }
    return bb;
  }

  /**
   * Number of valid bytes written by the last set(String) call.
   */
  public int getPos() {
    return pos;
  }

  /**
   * Encodes the given String in UTF-8 format into the given byte array at the given position.
   *
   * @param s CharSequence (String) to encode in UTF-8 format
   * @param buf byte array to write the encoded string to
   * @param pos position in the byte array to write to
   * @return bytes written
   */
  public static final int set(String s, byte[] buf, int pos) {
    if (s == null) return 0;
    int startpos = pos;
    int l = s.length();
    int high = 0;
    for (int i = 0; i < l; i++) {
      int t = s.charAt(i);
      if (high > 0) {
        if (t >= UNI_SUR_LOW_START && t <= UNI_SUR_LOW_END) {
          t = ((high - UNI_SUR_HIGH_START) << 10) + (t - UNI_SUR_LOW_START) + 0x10000;
          high = 0;
        }
        else {
          throw new IllegalArgumentException("UTF data format error, expected low surrogate but got: "+HexDump.toHex(t));
        }
      }
      if (t < 128) { //7bit
        buf[pos++] = (byte)t;
      } else if (t < (1<<11)) { //11bit
        buf[pos++] = (byte)(0xC0 | 0x1f & t>>6); // 5 bits
        buf[pos++] = (byte)(0x80 | 0x3f & t); // 6 bits
      } else if (t >= UNI_SUR_HIGH_START && t <= UNI_SUR_HIGH_END){
        high = t;
      } else if (t < (1<<16)) { // 16 bit
        buf[pos++] = (byte)(0xE0 | 0xf & t>>12); // 4 bits
        buf[pos++] = (byte)(0x80 | 0x3f & t>>6); // 6 bits
        buf[pos++] = (byte)(0x80 | 0x3f & t); // 6 bits
      } else if (t < 0x110000) { // 21 bit
        buf[pos++] = (byte)(0xF0 | 0x7 & t>>18); // 3 bits
        buf[pos++] = (byte)(0x80 | 0x3f & t>>12); // 6 bits
        buf[pos++] = (byte)(0x80 | 0x3f & t>>6); // 6 bits
        buf[pos++] = (byte)(0x80 | 0x3f & t); // 6 bits
      } else {
        throw new IllegalArgumentException("UTF data format error, unexpected: "+HexDump.toHex(t));
      }
    }
    return pos - startpos;
  }

  /**
   * Like {@link #set(String, byte[], int)}, but NUL characters are skipped.
   *
   * @param s String to encode in UTF-8 format
   * @param buf byte array to write the encoded string to
   * @param pos position in the byte array to write to
   * @return bytes written
   */
  public static final int setStrip0(String s, byte[] buf, int pos) {
    if (s == null) return 0;
    int startpos = pos;
    int l = s.length();
    int high = 0;
    for (int i = 0; i < l; i++) {
      int t = s.charAt(i);
      if (high > 0) {
        if (t >= UNI_SUR_LOW_START && t <= UNI_SUR_LOW_END) {
          t = ((high - UNI_SUR_HIGH_START) << 10) + (t - UNI_SUR_LOW_START) + 0x10000;
          high = 0;
        }
        else {
          throw new IllegalArgumentException("UTF data format error, expected low surrogate but got: "+HexDump.toHex(t));
        }
      }
      if (t < 128) { //7bit
        if (t != 0) {
          buf[pos++] = (byte)t;
        }
      } else if (t < (1<<11)) { //11bit
        buf[pos++] = (byte)(0xC0 | 0x1f & t>>6); // 5 bits
        buf[pos++] = (byte)(0x80 | 0x3f & t); // 6 bits
      } else if (t >= UNI_SUR_HIGH_START && t <= UNI_SUR_HIGH_END){
        high = t;
      } else if (t < (1<<16)) { // 16 bit
        buf[pos++] = (byte)(0xE0 | 0xf & t>>12); // 4 bits
        buf[pos++] = (byte)(0x80 | 0x3f & t>>6); // 6 bits
        buf[pos++] = (byte)(0x80 | 0x3f & t); // 6 bits
      } else if (t < 0x110000) { // 21 bit
        buf[pos++] = (byte)(0xF0 | 0x7 & t>>18); // 3 bits
        buf[pos++] = (byte)(0x80 | 0x3f & t>>12); // 6 bits
        buf[pos++] = (byte)(0x80 | 0x3f & t>>6); // 6 bits
        buf[pos++] = (byte)(0x80 | 0x3f & t); // 6 bits
      } else {
        throw new IllegalArgumentException("UTF data format error, unexpected: "+HexDump.toHex(t));
      }
    }
    return pos - startpos;
  }

  /**
   * Gets the total length of bytes needed to encode the given String in UTF-8 format without the length header.
   *
   * @param s String to get the length of
   * @return number of bytes
   */
  public static final int getLen(String s) {
    if (s == null) return 0;
    int l = s.length();
    int len = 0;
    int high = 0;

    for (int i = 0; i < l; i++) {
      int t = s.charAt(i);
      if (high > 0) {
        if (t >= UNI_SUR_LOW_START && t <= UNI_SUR_LOW_END) {
          t = ((high - UNI_SUR_HIGH_START) << 10) + (t - UNI_SUR_LOW_START) + 0x10000;
          high = 0;
        }
        else {
          throw new IllegalArgumentException("UTF data format error, expected low surrogate but got: "+HexDump.toHex(t));
        }
      }
      if (t < 128) { // 7 bits
        len++;
      } else if (t < (1<<11)) { // 11 bits
        len += 2;
      } else if (t >= UNI_SUR_HIGH_START && t <= UNI_SUR_HIGH_END){
        high = t;
      } else if (t < (1<<16)) { // 16 bit
        len += 3;
      } else if (t < 0x110000) { // 21 bit
        len += 4;
      } else {
        throw new IllegalArgumentException("UTF data format error, unexpected: "+HexDump.toHex(t));
      }
    }
    return len;
  }
}
