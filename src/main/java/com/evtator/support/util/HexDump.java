package com.evtator.support.util;

/**
 * HexDump formatter and converter utilities. Methods with '...Trim...' suffix return
 * the number without leading '0' (if possible), else always 2, 4, 8 or 16 hexadecimal digits.
 */
public class HexDump
{
    /**
     * Indexed by a 4-bit nibble 0..15, so every index stays in range.
     */
    private static final char[] hexcodes = new char[] {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    // 1 byte to 2 char hexadecimal string
    public static String toHex(byte value) {
        StringBuffer result = new StringBuffer(2);
        // On a negative byte the shift sign-extends, but & 15 keeps only the nibble. Example:
        // (byte)0xA5 gives "A5".
        result.append(hexcodes[(value >> 4) & 15]);
        result.append(hexcodes[(value >> 0) & 15]);
        return result.toString();
    }

    // short to 4 char hexadecimal string
    public static String toHex(short value) {
        StringBuffer result = new StringBuffer(4);
        result.append(hexcodes[(value >> 12) & 15]);
        result.append(hexcodes[(value >> 8) & 15]);
        result.append(hexcodes[(value >> 4) & 15]);
        result.append(hexcodes[(value >> 0) & 15]);
        return result.toString();
    }

    // int to 8 char hexadecimal string
    public static String toHex(int value) {
        StringBuffer result = new StringBuffer(8);
        result.append(hexcodes[(value >> 28) & 15]);
        result.append(hexcodes[(value >> 24) & 15]);
        result.append(hexcodes[(value >> 20) & 15]);
        result.append(hexcodes[(value >> 16) & 15]);
        result.append(hexcodes[(value >> 12) & 15]);
        result.append(hexcodes[(value >> 8) & 15]);
        result.append(hexcodes[(value >> 4) & 15]);
        result.append(hexcodes[(value >> 0) & 15]);
        return result.toString();
    }

    // long to 16 char hexadecimal string
    public static String toHex(long value) {
        StringBuffer result = new StringBuffer(16);
        // The shift is done on the long before the cast, so the high nibbles are not lost.
        result.append(hexcodes[(int) (value >> 60) & 15]);
        result.append(hexcodes[(int) (value >> 56) & 15]);
        result.append(hexcodes[(int) (value >> 52) & 15]);
        result.append(hexcodes[(int) (value >> 48) & 15]);
        result.append(hexcodes[(int) (value >> 44) & 15]);
        result.append(hexcodes[(int) (value >> 40) & 15]);
        result.append(hexcodes[(int) (value >> 36) & 15]);
        result.append(hexcodes[(int) (value >> 32) & 15]);
        result.append(hexcodes[(int) (value >> 28) & 15]);
        result.append(hexcodes[(int) (value >> 24) & 15]);
        result.append(hexcodes[(int) (value >> 20) & 15]);
        result.append(hexcodes[(int) (value >> 16) & 15]);
        result.append(hexcodes[(int) (value >> 12) & 15]);
        result.append(hexcodes[(int) (value >> 8) & 15]);
        result.append(hexcodes[(int) (value >> 4) & 15]);
        result.append(hexcodes[(int) (value >> 0) & 15]);
        return result.toString();
    }

    /** convert int to smaller representation, <value> can be negative */
    public static String toHexTrim(int value) {
        // Only non-negative values are shortened. Example: 0x11 gives "11", 0x2211 gives "2211",
        // -1 gives "FFFFFFFF".
        if (value >= 0 && value <= 0xFF) {
            // Casting 0x80..0xFF to byte makes it negative, but the nibbles stay the same, so 0xC8
            // still gives "C8".
            return toHex((byte)value);
        } else if (value >= 0 && value <= 0xFFFF) {
            return toHex((short)value);
        }
        return toHex(value); // don't trim, just 4 bytes
    }

    /** convert long to smaller representation, <value> can be negative */
    public static String toHexTrim(long value) {
        // Example: 0x44332211L gives "44332211". Any negative long gives all 16 digits.
        if (value >= 0 && value <= 0xFF) {
            return toHex((byte)value);
        } else if (value >= 0 && value <= 0xFFFF) {
            return toHex((short)value);
        } else if (value >= 0 && value <= 0xFFFFFFFFL) {
            return toHex((int)value);
        }
        return toHex(value); // don't trim, just 8 bytes
    }

    // byte to 2 char hexadecimal string
    public static String toHexP(byte value) {
        return "0x" + toHex(value);
    }

    // short to 4 char hexadecimal string
    public static String toHexP(short value) {
        return "0x" + toHex(value);
    }

    // int to 8 char hexadecimal string
    public static String toHexP(int value) {
        return "0x" + toHex(value);
    }

    // long to 16 char hexadecimal string
    public static String toHexP(long value) {
        return "0x" + toHex(value);
    }

    /** Convert int to smaller representation, <value> can be negative */
    public static String toHexTrimP(int value) {
        if (value >= 0 && value <= 0xFF) {
            return toHexP((byte)value);
        } else if (value >= 0 && value <= 0xFFFF) {
            return toHexP((short)value);
        }
        return toHexP(value); // don't trim, just 4 bytes
    }

    /** Convert long to smaller representation, <value> can be negative */
    public static String toHexTrimP(long value) {
        if (value >= 0 && value <= 0xFF) {
            return toHexP((byte)value);
        } else if (value >= 0 && value <= 0xFFFF) {
            return toHexP((short)value);
        } else if (value >= 0 && value <= 0xFFFFFFFFL) {
            return toHexP((int)value);
        }
        return toHexP(value); // don't trim, just 8 bytes
    }

    /** n bytes to n*2 char hexadecimal string */
    public static String toHex(byte[] b) {
        return toHex(b, 0, b.length);
    }

    /** n bytes to n*2 char hexadecimal string */
    public static String toHex(byte[] b, int position, int length) {
        // The capacity is only an initial size. Reads b[position] to b[position+length-1], and
        // length <= 0 gives "".
        StringBuffer result = new StringBuffer(2);
        while (length > 0) {
            byte value = b[position];
            result.append(hexcodes[(value >> 4) & 15]);
            result.append(hexcodes[(value >> 0) & 15]);
            position++;
            length--;
        }
        return result.toString();
    }

    /** n bytes to n*2 char hexadecimal string plus ascii printable chars */
    public static String toHexWithChars(byte[] b, int position, int length) {
        // Output is the hex digits, one space, then one char per byte. Example: bytes 0x41 0x0A
        // give "410A A.".
        StringBuffer result = new StringBuffer(2);
        for (int i = position; i < position+length; i++) {
            byte value = b[i];
            result.append(hexcodes[(value >> 4) & 15]);
            result.append(hexcodes[(value >> 0) & 15]);
        }
        result.append(" ");
        for (int i = position; i < position+length; i++) {
            // Masking maps the byte to 0..255, so bytes at or above 0x80 become '.' rather than
            // negative codes.
            int value = 0xFF & b[i];
            if (value >= 32 && value <= 126) {
                result.append((char) value);
            } else {
                result.append('.');
            }
        }
        return result.toString();
    }

    // console test
    public static void main(String args[]) {
        System.out.println(HexDump.toHex((byte)0x11));
        System.out.println(HexDump.toHex((short)0x2211));
        System.out.println(HexDump.toHex(0x44332211));
        System.out.println(HexDump.toHex(0x8877665544332211L));

        System.out.println(HexDump.toHexP((byte)0x11));
        System.out.println(HexDump.toHexP((short)0x2211));
        System.out.println(HexDump.toHexP(0x44332211));
        System.out.println(HexDump.toHexP(0x8877665544332211L));

        System.out.println(HexDump.toHexTrim(0x11));
        System.out.println(HexDump.toHexTrim(0x2211));
        System.out.println(HexDump.toHexTrim(0x44332211));

        System.out.println(HexDump.toHexTrim(0x11L));
        System.out.println(HexDump.toHexTrim(0x2211L));
        System.out.println(HexDump.toHexTrim(0x44332211L));
        System.out.println(HexDump.toHexTrim(0x8877665544332211L));

        System.out.println(HexDump.toHexTrimP(0x11));
        System.out.println(HexDump.toHexTrimP(0x2211));
        System.out.println(HexDump.toHexTrimP(0x44332211));

        System.out.println(HexDump.toHexTrimP(0x11L));
        System.out.println(HexDump.toHexTrimP(0x2211L));
        System.out.println(HexDump.toHexTrimP(0x44332211L));
        System.out.println(HexDump.toHexTrimP(0x8877665544332211L));
    }
}
