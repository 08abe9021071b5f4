/*
 * Decodes UTF-8 bytes into UTF-16 text, either into a reusable internal char buffer that is read
 * out by toString, write or append, or straight into an Appendable through the static variants.
 * Every decoder walks the same state machine: the lead byte's high bits choose a 1-, 2-, 3- or
 * 4-byte form, each continuation byte must match 10xxxxxx, and 4-byte forms become a surrogate
 * pair; anything else throws IllegalArgumentException. The XML-escaping variants also replace
 * markup characters and tab, newline and carriage return with entities. The instance methods share
 * chars, charPos and resultLen, so each decode call is followed by one read-out, which clears the
 * buffer until the next decode.
 */
package com.evtator.support.util;

import java.io.IOException;
import java.io.Writer;

/**
 * Decodes UTF-8 byte sequences of one to four bytes into strings. Four byte
 * sequences are converted to surrogate pairs.
 */
public final class UTF8StringGetter
{
	/**
	 * Active output buffer: initialBufer or a larger array after a decode, and null after a
	 * read-out.
	 */
	private char[] chars;
	/**
	 * Reused for inputs of up to 1024 bytes, so short decodes allocate nothing but the result.
	 */
	private char[] initialBufer = new char[1024];
	/**
	 * Next write index into chars, which is also the decoded length handed to the read-out
	 * methods.
	 */
	private int charPos;
	/**
	 * Capacity the result is expected to need. It starts at the byte count, which always suffices
	 * for plain decoding because no UTF-8 form yields more chars than bytes (four bytes give two
	 * chars), and it only grows through append.
	 */
	private int resultLen;

	public UTF8StringGetter()
	{
	}

	/**
	 * Grows the buffer by half its length and keeps its content, for example from 1024 to 1536
	 * chars.
	 */
	final void expandSize()
	{
		char[] newChars = new char[chars.length+(chars.length/2)];
		System.arraycopy(chars, 0, newChars, 0, chars.length);
		chars = newChars;
	}

	/**
	 * Writes a multi-character replacement for one input byte, growing the buffer first when the
	 * tracked length no longer fits.
	 */
	final void append(String s)
	{
		int len = s.length();
		// Replacing one byte with len chars adds len - 1. For example, "&amp;" adds 4.
		this.resultLen += (len - 1); // adjust resultLen by encoding difference
		if (this.resultLen > chars.length)
		{
			expandSize();
		}
		s.getChars(0, len, chars, charPos);
		charPos += len;
	}

	/**
	 * Decodes strLen bytes starting at pos into the instance buffer and returns the index just
	 * past the last byte consumed, so a caller can continue parsing after the string; strLen
	 * counts bytes, not chars.
	 */
	public final int readString(byte[] data, int pos, int strLen)
	{
		this.chars = this.initialBufer;
		// Longer inputs get a fresh array of exactly strLen chars, and initialBufer is left for
		// later calls.
		if (strLen > this.chars.length)
		{
			this.chars = new char[strLen];
		}
		this.charPos = 0;
		this.resultLen = strLen;
		int c, c2, c3, c4;
		int len = strLen;
		while (len > 0)
		{
			// Masking with 0xff turns the signed byte into 0-255, so the bit tests below match the
			// lead-byte patterns.
			c = (((int)data[pos++]) & 0xff);
			if ((c & 0x80) == 0)
			{
				this.chars[this.charPos++] = (char)c;
				--len;
			}
			else if ((c & 0xE0) == 0xc0)
			{
				// Continuation bytes stay sign-extended; the 0xC0 and 0x3F masks still give the
				// right bits.
				c2 = ((int)data[pos++]);
				if ((c2 & 0xC0) != 0x80)
				{
					throw new IllegalArgumentException(
							"UTF data format error, 2 byte format error: "
									+ HexDump.toHex((byte)c) + HexDump.toHex((byte)c2));
				}
				// Example: C3 84 gives (0x03 << 6) | 0x04 = 0xC4, which is 'Ä'.
				this.chars[this.charPos++] = (char)((c & 0x1F) << 6
						| ((c2 & 0x3F) << 0));
				len -= 2;
			}
			else if ((c & 0xF0) == 0xE0)
			{
				c2 = ((int)data[pos++]);
				c3 = ((int)data[pos++]);
				if ((c2 & 0xC0) != 0x80 || (c3 & 0xC0) != 0x80)
				{
					throw new IllegalArgumentException(
							"UTF data format error, 3 byte format error: "
									+ HexDump.toHex((byte)c) + HexDump.toHex((byte)c2)
									+ HexDump.toHex((byte)c3));
				}
				// Example: E2 82 AC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
				this.chars[this.charPos++] = (char)(((c & 0xF) << 12)
						| ((c2 & 0x3F) << 6) | ((c3 & 0x3F) << 0));
				len -= 3;
			}
			else
			{
                if ((c & 0xF8) == 0xF0)
                {
                    c2 = ((int)data[pos++]);
                    c3 = ((int)data[pos++]);
                    c4 = ((int)data[pos++]);
                    if ((c2 & 0xC0) != 0x80 || (c3 & 0xC0) != 0x80 || (c4 & 0xC0) != 0x80)
                    {
                        throw new IllegalArgumentException(
                                "UTF data format error, 4 byte format error: "
                                        + HexDump.toHex((byte)c) + HexDump.toHex((byte)c2)
                                        + HexDump.toHex((byte)c3) + HexDump.toHex((byte)c4));
                    }
                    // Subtracting 0x10000 leaves 20 bits to split. For example, F0 9F 98 80 gives
                    // 0x1F600, then 0xF600, and the pair 0xD83D 0xDE00.
                    int codePoint = (((c & 0x07) << 18) | ((c2 & 0x3F) << 12)
                            | ((c3 & 0x3F) << 6) | ((c4 & 0x3F) << 0)) - 0x10000;
                    // surrogate pair:
                    this.chars[this.charPos++] = (char)(0xd800 | ((codePoint >> 10) & 1023)); // bit 10-19
                    this.chars[this.charPos++] = (char)(0xdc00 | (codePoint & 1023)); // bit 0-9
                    len -= 4;
                }
                else
                {
                    // Reached for a lead byte of the form 10xxxxxx (a stray continuation byte) or
                    // 11111xxx.
                    throw new IllegalArgumentException("UTF data format error: "
                            + HexDump.toHex((byte)c));
                }
			}
		}
		return pos;
	}

	/**
	 * Same decoding as the instance readString, but each char goes straight to out and no instance
	 * state is touched; an IOException from out propagates to the caller.
	 */
	public static final int readString(byte[] data, int pos, int strLen, Appendable out)
	throws IOException
	{
		int c, c2, c3, c4;
		int len = strLen;
		while (len > 0)
		{
			c = (((int)data[pos++]) & 0xff);
			if ((c & 0x80) == 0)
			{
				out.append((char)c);
				--len;
			}
			else if ((c & 0xE0) == 0xc0)
			{
				c2 = ((int)data[pos++]);
				if ((c2 & 0xC0) != 0x80)
				{
					throw new IllegalArgumentException(
							"UTF data format error, 2 byte format error: "
									+ HexDump.toHex((byte)c) + HexDump.toHex((byte)c2));
				}
				out.append((char)((c & 0x1F) << 6 | ((c2 & 0x3F) << 0)));
				len -= 2;
			}
			else if ((c & 0xF0) == 0xE0)
			{
				c2 = ((int)data[pos++]);
				c3 = ((int)data[pos++]);
				if ((c2 & 0xC0) != 0x80 || (c3 & 0xC0) != 0x80)
				{
					throw new IllegalArgumentException(
							"UTF data format error, 3 byte format error: "
									+ HexDump.toHex((byte)c) + HexDump.toHex((byte)c2)
									+ HexDump.toHex((byte)c3));
				}
				char c5 = (char)(((c & 0xF) << 12) | ((c2 & 0x3F) << 6) | ((c3 & 0x3F) << 0));
				out.append(c5);
				len -= 3;
			}
			else
			{
                if ((c & 0xF8) == 0xF0)
                {
                    c2 = ((int)data[pos++]);
                    c3 = ((int)data[pos++]);
                    c4 = ((int)data[pos++]);
                    if ((c2 & 0xC0) != 0x80 || (c3 & 0xC0) != 0x80 || (c4 & 0xC0) != 0x80)
                    {
                        throw new IllegalArgumentException(
                                "UTF data format error, 4 byte format error: "
                                        + HexDump.toHex((byte)c) + HexDump.toHex((byte)c2)
                                        + HexDump.toHex((byte)c3) + HexDump.toHex((byte)c4));
                    }
                    int codePoint = (((c & 0x07) << 18) | ((c2 & 0x3F) << 12)
                            | ((c3 & 0x3F) << 6) | ((c4 & 0x3F) << 0)) - 0x10000;
                    // surrogate pair:
                    out.append((char)(0xd800 | ((codePoint >> 10) & 1023))); // bit 10-19
                    out.append((char)(0xdc00 | (codePoint & 1023))); // bit 0-9
                    len -= 4;
                }
                else
                {
                    throw new IllegalArgumentException("UTF data format error: "
                            + HexDump.toHex((byte)c));
                }
			}
		}
		return pos;
	}

    /**
     * Reads plain zero byte terminated UTF-8 string.
     */
    public static final int readString0Terminated(byte[] data, int pos, Appendable out)
    throws IOException
    {
        // Decodes until a zero byte and returns the index just past it. There is no length bound,
        // so the array has to contain the terminator.
        int c, c2, c3, c4;
        while (true)
        {
            c = (((int)data[pos++]) & 0xff);
            if ((c & 0x80) == 0)
            {
                // The terminator test sits in the one-byte branch because a 0x00 byte can only
                // appear as a one-byte form; the zero itself is not appended.
                if (c == 0) break;
                out.append((char)c);
            }
            else if ((c & 0xE0) == 0xc0)
            {
                c2 = ((int)data[pos++]);
                if ((c2 & 0xC0) != 0x80)
                {
                    throw new IllegalArgumentException(
                            "UTF data format error, 2 byte format error: "
                                    + HexDump.toHex((byte)c) + HexDump.toHex((byte)c2));
                }
                out.append((char)((c & 0x1F) << 6 | ((c2 & 0x3F) << 0)));
            }
            else if ((c & 0xF0) == 0xE0)
            {
                c2 = ((int)data[pos++]);
                c3 = ((int)data[pos++]);
                if ((c2 & 0xC0) != 0x80 || (c3 & 0xC0) != 0x80)
                {
                    throw new IllegalArgumentException(
                            "UTF data format error, 3 byte format error: "
                                    + HexDump.toHex((byte)c) + HexDump.toHex((byte)c2)
                                    + HexDump.toHex((byte)c3));
                }
                char c5 = (char)(((c & 0xF) << 12) | ((c2 & 0x3F) << 6) | ((c3 & 0x3F) << 0));
                out.append(c5);
            }
            else
            {
                if ((c & 0xF8) == 0xF0)
                {
                    c2 = ((int)data[pos++]);
                    c3 = ((int)data[pos++]);
                    c4 = ((int)data[pos++]);
                    if ((c2 & 0xC0) != 0x80 || (c3 & 0xC0) != 0x80 || (c4 & 0xC0) != 0x80)
                    {
                        throw new IllegalArgumentException(
                                "UTF data format error, 4 byte format error: "
                                        + HexDump.toHex((byte)c) + HexDump.toHex((byte)c2)
                                        + HexDump.toHex((byte)c3) + HexDump.toHex((byte)c4));
                    }
                    int codePoint = (((c & 0x07) << 18) | ((c2 & 0x3F) << 12)
                            | ((c3 & 0x3F) << 6) | ((c4 & 0x3F) << 0)) - 0x10000;
                    // surrogate pair:
                    out.append((char)(0xd800 | ((codePoint >> 10) & 1023))); // bit 10-19
                    out.append((char)(0xdc00 | (codePoint & 1023))); // bit 0-9
                }
                else
                {
                    throw new IllegalArgumentException("UTF data format error: "
                            + HexDump.toHex((byte)c));
                }
            }
        }
        return pos;
    }

	/**
	 * Like {@link #readString(byte[], int, int)}, but escapes special characters
	 * on the fly.
	 */
	public final int readStringXmlEscape(byte[] data, int pos, int strLen)
	{
		// Starts like readString with room for strLen chars; each entity then raises resultLen
		// through append, so the buffer can grow as replacements lengthen the text.
		this.chars = this.initialBufer;
		if (strLen > this.chars.length)
		{
			this.chars = new char[strLen];
		}
		this.charPos = 0;
		this.resultLen = strLen;
		int c, c2, c3, c4;
		int len = strLen;
		while (len > 0)
		{
			c = (((int)data[pos++]) & 0xff);
			if ((c & 0x80) == 0)
			{
				// Example: the 3 bytes "a<b" become "a&lt;b", 6 chars, and append raises resultLen
				// from 3 to 6.
				if (c == '&') this.append("&amp;");
				else if (c == '<') this.append("&lt;");
				else if (c == '>') this.append("&gt;");
				else if (c == '"') this.append("&quot;");
				else if (c == '\'') this.append("&apos;");
				else if (c < 0x20)
				{
					// Tab, newline and carriage return become numeric references, which XML
					// parsers keep intact inside attribute values; other control characters below
					// 0x20 produce no output.
					if (c == 0xd) this.append("&#13;");
					else if (c == 0xa) this.append("&#10;");
					else if (c == 0x9) this.append("&#9;");
				}
				else this.chars[this.charPos++] = (char)c;
				--len;
			}
			else if ((c & 0xE0) == 0xc0)
			{
				c2 = ((int)data[pos++]);
				if ((c2 & 0xC0) != 0x80)
				{
					throw new IllegalArgumentException(
							"UTF data format error, 2 byte format error: "
									+ HexDump.toHex((byte)c) + HexDump.toHex((byte)c2));
				}
				// Non-ASCII characters are decoded as in readString and are never replaced by
				// entities.
				this.chars[this.charPos++] = (char)((c & 0x1F) << 6
						| ((c2 & 0x3F) << 0));
				len -= 2;
			}
			else if ((c & 0xF0) == 0xE0)
			{
				c2 = ((int)data[pos++]);
				c3 = ((int)data[pos++]);
				if ((c2 & 0xC0) != 0x80 || (c3 & 0xC0) != 0x80)
				{
					throw new IllegalArgumentException(
							"UTF data format error, 3 byte format error: "
									+ HexDump.toHex((byte)c) + HexDump.toHex((byte)c2)
									+ HexDump.toHex((byte)c3));
				}
				this.chars[this.charPos++] = (char)(((c & 0xF) << 12)
						| ((c2 & 0x3F) << 6) | ((c3 & 0x3F) << 0));
				len -= 3;
			}
			else
			{
                if ((c & 0xF8) == 0xF0)
                {
                    c2 = ((int)data[pos++]);
                    c3 = ((int)data[pos++]);
                    c4 = ((int)data[pos++]);
                    if ((c2 & 0xC0) != 0x80 || (c3 & 0xC0) != 0x80 || (c4 & 0xC0) != 0x80)
                    {
                        throw new IllegalArgumentException(
                                "UTF data format error, 4 byte format error: "
                                        + HexDump.toHex((byte)c) + HexDump.toHex((byte)c2)
                                        + HexDump.toHex((byte)c3) + HexDump.toHex((byte)c4));
                    }
                    int codePoint = (((c & 0x07) << 18) | ((c2 & 0x3F) << 12)
                            | ((c3 & 0x3F) << 6) | ((c4 & 0x3F) << 0)) - 0x10000;
                    // surrogate pair:
                    this.chars[this.charPos++] = (char)(0xd800 | ((codePoint >> 10) & 1023)); // bit 10-19
                    this.chars[this.charPos++] = (char)(0xdc00 | (codePoint & 1023)); // bit 0-9
                    len -= 4;
                }
                else
                {
                    throw new IllegalArgumentException("UTF data format error: "
                            + HexDump.toHex((byte)c));
                }
			}
		}
		return pos;
	}

	/**
	 * Like {@link #readString(byte[], int, int, Appendable)}, but escapes
	 * special characters on the fly.
	 */
	public static final int readStringXmlEscape(byte[] data, int pos, int strLen, Appendable out)
	throws IOException
	{
		// Same branches as the instance variant but writes to out, so the growth bookkeeping
		// through resultLen is not needed here.
		int c, c2, c3, c4;
		int len = strLen;
		while (len > 0)
		{
			c = (((int)data[pos++]) & 0xff);
			if ((c & 0x80) == 0)
			{
				if (c == '&') out.append("&amp;");
				else if (c == '<') out.append("&lt;");
				else if (c == '>') out.append("&gt;");
				else if (c == '"') out.append("&quot;");
				else if (c == '\'') out.append("&apos;");
				else if (c < 0x20)
				{
					if (c == 0xd) out.append("&#13;");
					else if (c == 0xa) out.append("&#10;");
					else if (c == 0x9) out.append("&#9;");
				}
				else out.append((char)c);
				--len;
			}
			else if ((c & 0xE0) == 0xc0)
			{
				c2 = ((int)data[pos++]);
				if ((c2 & 0xC0) != 0x80)
				{
					throw new IllegalArgumentException(
							"UTF data format error, 2 byte format error: "
									+ HexDump.toHex((byte)c) + HexDump.toHex((byte)c2));
				}
				out.append((char)((c & 0x1F) << 6 | ((c2 & 0x3F) << 0)));
				len -= 2;
			}
			else if ((c & 0xF0) == 0xE0)
			{
				c2 = ((int)data[pos++]);
				c3 = ((int)data[pos++]);
				if ((c2 & 0xC0) != 0x80 || (c3 & 0xC0) != 0x80)
				{
					throw new IllegalArgumentException(
							"UTF data format error, 3 byte format error: "
									+ HexDump.toHex((byte)c) + HexDump.toHex((byte)c2)
									+ HexDump.toHex((byte)c3));
				}
				char c5 = (char)(((c & 0xF) << 12) | ((c2 & 0x3F) << 6) | ((c3 & 0x3F) << 0));
				out.append(c5);
				len -= 3;
			}
			else
			{
                if ((c & 0xF8) == 0xF0)
                {
                    c2 = ((int)data[pos++]);
                    c3 = ((int)data[pos++]);
                    c4 = ((int)data[pos++]);
                    if ((c2 & 0xC0) != 0x80 || (c3 & 0xC0) != 0x80 || (c4 & 0xC0) != 0x80)
                    {
                        throw new IllegalArgumentException(
                                "UTF data format error, 4 byte format error: "
                                        + HexDump.toHex((byte)c) + HexDump.toHex((byte)c2)
                                        + HexDump.toHex((byte)c3) + HexDump.toHex((byte)c4));
                    }
                    int codePoint = (((c & 0x07) << 18) | ((c2 & 0x3F) << 12)
                            | ((c3 & 0x3F) << 6) | ((c4 & 0x3F) << 0)) - 0x10000;
                    // surrogate pair:
                    out.append((char)(0xd800 | ((codePoint >> 10) & 1023))); // bit 10-19
                    out.append((char)(0xdc00 | (codePoint & 1023))); // bit 0-9
                    len -= 4;
                }
                else
                {
                    throw new IllegalArgumentException("UTF data format error: "
                            + HexDump.toHex((byte)c));
                }
			}
		}
		return pos;
	}

	/**
	 * Copies the decoded chars into a new String and then drops the buffer reference, so a second
	 * read-out without a new decode fails with NullPointerException; the decode methods reassign
	 * chars before writing.
	 */
	@Override
	public String toString()
	{
		String s = new String(chars, 0, charPos);
		chars = null; // invalidate to trigger error if used afterwards
		return s;
	}

	/**
	 * Writes the decoded chars to w instead of building a String, then clears the buffer like
	 * toString.
	 */
	public void write(Writer w) throws IOException
	{
		w.write(chars, 0, charPos);
		chars = null; // invalidate to trigger error if used afterwards
	}

	/**
	 * Appends the decoded chars to builder, then clears the buffer like toString.
	 */
	public void append(StringBuilder builder)
	{
		builder.append(chars, 0, charPos);
		chars = null; // invalidate to trigger error if used afterwards
	}
}
