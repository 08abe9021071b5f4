/*
 * Percent-encodes strings for URI components and decodes them back. encode turns the string into
 * UTF-8 bytes with a lazily created UTF8StringSetter. It keeps bytes flagged in the instance's
 * safe set as ASCII characters and writes every other byte as '%' plus two uppercase hex digits.
 * decode turns the text back into bytes and hands them to a lazily created UTF8StringGetter. The
 * plusForSpace flag makes both directions map between space and '+', and because both converters
 * live in instance fields, encode and decode are synchronized.
 */
package com.evtator.support.util;

/**
 * Escaper for URI components. This
 * escaper does not create URIs with the reserved characters ':', '/', '?', '#',
 * '[', ']', '@', '!', '$', '&', ''', '(', ')', '*', '+', ',', ';' , '='. If a
 * component is a data value (and not itself a URI) then the reserved characters
 * must also be encoded accordingly.
 * <p>
 * Input strings are encoded in UTF-8.
 */
public class URLEscaper
{
    /**
     * Indexed by a nibble value 0-15, so d >>> 4 and d & 0x0F pick the two digits of a byte.
     */
    private static final char[] HEXCODES = { '0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Maps a character code to its hex digit value, or -1 for any non-hex character; both cases of
     * A-F are filled in, so decode reads "%c3" and "%C3" alike as 0xC3.
     */
    private static final byte[] NIBBLECODES = new byte[256];

    static
    {
        for (int i = 0; i < NIBBLECODES.length; ++i)
        {
            // Everything starts as -1 so that decode can reject a non-hex character after '%' with
            // a single sign test.
            NIBBLECODES[i] = -1;
        }
        NIBBLECODES['0'] = 0;
        NIBBLECODES['1'] = 1;
        NIBBLECODES['2'] = 2;
        NIBBLECODES['3'] = 3;
        NIBBLECODES['4'] = 4;
        NIBBLECODES['5'] = 5;
        NIBBLECODES['6'] = 6;
        NIBBLECODES['7'] = 7;
        NIBBLECODES['8'] = 8;
        NIBBLECODES['9'] = 9;
        NIBBLECODES['A'] = 10;
        NIBBLECODES['B'] = 11;
        NIBBLECODES['C'] = 12;
        NIBBLECODES['D'] = 13;
        NIBBLECODES['E'] = 14;
        NIBBLECODES['F'] = 15;
        NIBBLECODES['a'] = 10;
        NIBBLECODES['b'] = 11;
        NIBBLECODES['c'] = 12;
        NIBBLECODES['d'] = 13;
        NIBBLECODES['e'] = 14;
        NIBBLECODES['f'] = 15;
    }

    public static final String SAFE_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-._~";
    /**
     * Shared instance built from SAFE_CHARS with plusForSpace off; calling setPlusForSpace on it
     * changes the result for every caller that uses it.
     */
    public static final URLEscaper DEFAULT_ESCAPER;
    static
    {
        DEFAULT_ESCAPER = new URLEscaper(SAFE_CHARS);
    }

    /**
     * Marks each character of safeChars in safeMap, whose field initializer runs before this body;
     * codes above 127 are rejected because safeMap has only 128 entries, and duplicates just set
     * the same flag again.
     */
    public URLEscaper(String safeChars)
    {
        int len = safeChars.length();
        for (int i = 0; i < len; ++i)
        {
            int c = safeChars.charAt(i);
            if (c > 127)
            {
                throw new IllegalArgumentException("character code > 0x7F");
            }
            this.safeMap[c] = true;
        }
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public URLEscaper setPlusForSpace(boolean state)
    {
        this.plusForSpace = state;
        return this;
    }

    public synchronized String encode(String str)
    {
        // The setter is created once and reused, so calls on one instance are serialized.
        if (setter == null)
        {
            this.setter = new UTF8StringSetter();
        }
        byte[] data = this.setter.set(str);
        // Only the first getPos() bytes of the array returned by set are treated as the encoded
        // input.
        int dataLen = this.setter.getPos();
        // Sized for the worst case of every byte becoming three characters; for example, the two
        // bytes C3 84 of 'Ä' give "%C3%84".
        char[] encodedData = new char[dataLen * 3];
        int i = 0, e = 0;
        while (i < dataLen)
        {
            int d = data[i++] & 0xFF;
            // The space test comes before the safe test, so with plusForSpace on, a space is
            // always '+'; with it off, a space becomes "%20" unless listed as safe.
            if (plusForSpace && d == ' ')
            {
                encodedData[e++] = '+';
            }
            else if (d < 128 && this.safeMap[d])
            {
                // The d < 128 test keeps the index inside safeMap; every byte of a multi-byte
                // UTF-8 sequence is 0x80 or more and so is always percent-encoded.
                encodedData[e++] = (char)d;
            }
            else
            {
                encodedData[e++] = '%';
                encodedData[e++] = HEXCODES[d >>> 4];
                encodedData[e++] = HEXCODES[d & 0x0F];
            }
        }
        return new String(encodedData, 0, e);
    }

    public synchronized String decode(String str)
    {
        if (this.getter == null)
        {
            this.getter = new UTF8StringGetter();
        }
        int i;
        int e;
        final int len;
        byte[] data;
        len = str.length();
        // Each input char yields at most one byte, so len bytes always suffice, and e ends up as
        // the real byte count.
        data = new byte[len];
        e = 0;
        for (i = 0; i < len; ++i)
        {
            char c = str.charAt(i);
            if (c > 127)
            {
                throw new IllegalArgumentException("character code > 0x7F");
            }
            // '+' becomes a space only with plusForSpace on; otherwise it is kept as a literal '+'
            // byte.
            if (plusForSpace && c == '+')
            {
                data[e++] = ' ';
            }
            else if (c == '%')
            {
                // the two hex digits following the '%'
                if (i + 2 >= len)
                {
                    throw new IllegalArgumentException(
                            "expected two hex digits after '%'");
                }
                byte n1 = NIBBLECODES[str.charAt(++i)];
                byte n2 = NIBBLECODES[str.charAt(++i)];
                if (n1 < 0 || n2 < 0)
                {
                    throw new IllegalArgumentException(
                            "expected two hex digits after '%'");
                }
                // Example: "%41" gives n1 = 4 and n2 = 1, so the byte is (4 << 4) | 1 = 0x41.
                data[e++] = (byte)((n1 << 4) | n2);
            }
            else
            {
                data[e++] = (byte)c;
            }
        }
        // Only the first e bytes are decoded as UTF-8; malformed sequences throw
        // IllegalArgumentException from the getter.
        this.getter.readString(data, 0, e);
        return this.getter.toString();
    }

    public static void main(String[] args)
    {
        URLEscaper escaper = new URLEscaper(SAFE_CHARS);
        String s = "abc-def \u00C4\u00FC\u00F6";
        System.out.println(s);
        s = escaper.encode(s);
        System.out.println(s);
        s = escaper.decode(s);
        System.out.println(s);
        // Repeats the round trip with the same text so the space shows up as '+' instead of "%20".
        escaper.setPlusForSpace(true);

        // unescaped print
        s = "abc-def \u00C4\u00FC\u00F6";
        System.out.println(s);
        s = escaper.encode(s);
        System.out.println(s);
        s = escaper.decode(s);
        System.out.println(s);
    }

    //
    // fields
    //

    boolean[] safeMap = new boolean[128];
    /**
     * Off by default; read by both encode and decode.
     */
    boolean plusForSpace;

    /**
     * Created on the first encode and reused, so its buffer is shared by successive calls.
     */
    UTF8StringSetter setter;
    /**
     * Created on the first decode and reused; its result is read out with toString right after
     * each readString.
     */
    UTF8StringGetter getter;
}
