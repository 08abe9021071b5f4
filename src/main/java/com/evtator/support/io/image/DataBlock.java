/*
 * Maps typed values onto regions of a shared ByteReaderWriter for image-file parsing, and renders
 * the resulting tree as text or XML. Each block finds its data at startOffset + pos and records a
 * byte length, and the nested static subclasses each decode one kind of value: unsigned and signed
 * integers, rationals, 16.16 fixed point, Pascal, C and fixed-length strings, or plain strings
 * held in memory. Each buffer-backed accessor switches the buffer to the block's own byte order,
 * captured when the block was built, and restores the previous order in a finally clause, so
 * blocks of different orders can share one buffer. Blocks nest through subMarkers; dump and toXml
 * walk that tree recursively, and getSubBlock merges same-named children.
 */
package com.evtator.support.io.image;

import com.evtator.support.io.ByteOrder;
import com.evtator.support.io.ByteReaderWriter;
import com.evtator.support.io.image.BlockDef.TagEntry;
import com.evtator.support.util.HexDump;
import com.evtator.support.util.logging.ContextLogger;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.XMLWriter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * base type + implementations for ImageFile parsing
 *
 */
public class DataBlock {
    //must match types in DataBlock.typeNames
    static final int TYPE_UNKNOWN = 0;
    /**
     * The constants run from 0 to 23 without gaps, which is what lets each one serve as an index
     * into typeNames.
     */
    static final int TYPE_RAW = 1;
    static final int TYPE_BYTE = 2;
    static final int TYPE_SBYTE = 3;
    static final int TYPE_SHORT = 4;
    static final int TYPE_SSHORT = 5;
    static final int TYPE_INT = 6;
    static final int TYPE_SINT = 7;
    static final int TYPE_LONG = 8;
    static final int TYPE_SI_SHORT = 9;
    static final int TYPE_SI_INT = 10;
    static final int TYPE_RATIONAL = 11;
    static final int TYPE_SRATIONAL = 12;
    static final int TYPE_FLOAT = 13;
    static final int TYPE_DOUBLE = 14;
    static final int TYPE_PSTRING = 15;
    static final int TYPE_CSTRING = 16;
    static final int TYPE_FSTRING = 17;
    static final int TYPE_FIXED = 18;
    static final int TYPE_JPEG = 19;
    static final int TYPE_TIFF = 20;
    static final int TYPE_TIFF_IFD = 21;
    static final int TYPE_IPTC = 22;
    static final int TYPE_PSIR = 23;

    /**
     * Holds 24 names, one per constant; for example typeNames[TYPE_RATIONAL] is "rational" and
     * typeNames[TYPE_SI_SHORT] is "short (or int)", so a new constant needs its name inserted at
     * the same index.
     */
    static final String[] typeNames = { "unknown", "raw", "byte", "sbyte", "short", "sshort", "int", "sint", "long",
            "short (or int)", "int (or short)", "rational", "srational", "float", "double", "PString", "CString",
            "FString", "fixed", "jpeg", "tiff", "ifd", "iptc", "photoshop image-resources" };

    /**
     * Shared by every block class and keyed to ImageFile rather than DataBlock, so messages from
     * any block appear under the image file's logger.
     */
    protected static final Logger logger = ContextLogger.getLogger(ImageFile.class);
    /**
     * Base offset of the enclosing structure in the buffer; each read and write goes to
     * startOffset + pos + index * elementSize.
     */
    public int startOffset;
    /**
     * Offset relative to startOffset; for blocks built by the in-memory StringBlock constructor it
     * carries a line number instead.
     */
    public int pos;
    /**
     * Bytes per value for the fixed-width types; string blocks store their computed length here,
     * and dump prints it in hex.
     */
    public int len;
    /**
     * Buffer shared between blocks; accessors change its byte order only for the duration of a
     * call, so other readers still see the order they set.
     */
    public ByteReaderWriter bb;
    /**
     * Order captured from bb at construction; it stays null when no buffer is given.
     */
    public ByteOrder byteOrder;
    /**
     * When true, toXml writes no start tag, attributes or end tag for this block but still writes
     * its children into the enclosing element.
     */
    public boolean suppressOutput;
    /**
     * Defaults to 1 and is only printed by dump; toXml uses tagEntry.count instead to decide how
     * many values go into an attribute.
     */
    int count;
    public TagEntry tagEntry;
    public Vector<DataBlock> subMarkers; //vector of sub markers (tag-based)

    /**
     * Unsigned 8-bit value; masking with 0xff turns a stored 0xFF into 255 instead of -1.
     */
    static public class ByteBlock extends DataBlock {

        public ByteBlock(int startOffset, int pos, ByteReaderWriter bb, TagEntry tagEntry) {
            super(startOffset, pos, 1, bb, tagEntry);
        }

        @Override
        public boolean isPrimitiveType() {
            return true;
        }

        @Override
        public int getValueInt(int index) {
            ByteOrder savedOrder = this.bb.order();
            try {
                this.bb.order(this.byteOrder);
                // Each element is one byte wide, so index is added directly without scaling.
                return this.bb.get(this.startOffset + this.pos + index) & 0xff;
            } finally {
                this.bb.order(savedOrder);
            }
        }

        @Override
        public void setValue(int index, int value) {
            ByteOrder savedOrder = this.bb.order();
            try {
                this.bb.order(this.byteOrder);
                // Only the low 8 bits are kept, so 300 is stored as 44.
                this.bb.put(this.startOffset + this.pos + index, ((byte) (value & 0xff)));
            } finally {
                this.bb.order(savedOrder);
            }
        }

        @Override
        public String getValueString(int index) {
            return Integer.toString(getValueInt(index));
        }

        /**
         * Like the other typed blocks, toString shows only element 0 even when tagEntry.count is
         * larger.
         */
        @Override
        public String toString() {
            return this.tagEntry.name + "=" + getValueString(0);
        }
    }

    /**
     * Signed 8-bit value; the byte is sign-extended on read, so a stored 0xFF reads as -1.
     */
    static public class SByteBlock extends DataBlock {

        public SByteBlock(int startOffset, int pos, ByteReaderWriter bb, TagEntry tagEntry) {
            super(startOffset, pos, 1, bb, tagEntry);
        }

        @Override
        public boolean isPrimitiveType() {
            return true;
        }

        @Override
        public int getValueInt(int index) {
            ByteOrder savedOrder = this.bb.order();
            try {
                this.bb.order(this.byteOrder);
                return this.bb.get(this.startOffset + this.pos + index);
            } finally {
                this.bb.order(savedOrder);
            }
        }

        @Override
        public void setValue(int index, int value) {
            ByteOrder savedOrder = this.bb.order();
            try {
                this.bb.order(this.byteOrder);
                // The cast keeps the low 8 bits, so 200 is stored as 0xC8 and reads back as -56.
                this.bb.put(this.startOffset + this.pos + index, ((byte) value));
            } finally {
                this.bb.order(savedOrder);
            }
        }

        @Override
        public String getValueString(int index) {
            return Integer.toString(getValueInt(index));
        }

        @Override
        public String toString() {
            return this.tagEntry.name + "=" + getValueString(0);
        }
    }

    /**
     * Unsigned 16-bit value read in the block's byte order; index advances 2 bytes per element.
     */
    static public class ShortBlock extends DataBlock {

        public ShortBlock(int startOffset, int pos, ByteReaderWriter bb, TagEntry tagEntry) {
            super(startOffset, pos, 2, bb, tagEntry);
        }

        @Override
        public boolean isPrimitiveType() {
            return true;
        }

        @Override
        public int getValueInt(int index) {
            ByteOrder savedOrder = this.bb.order();
            try {
                this.bb.order(this.byteOrder);
                // Masking with 0xffff yields 0..65535, so a stored 0xFFFF reads as 65535.
                return this.bb.getShort(this.startOffset + this.pos + index * 2) & 0xffff;
            } finally {
                this.bb.order(savedOrder);
            }
        }

        @Override
        public void setValue(int index, int value) {
            ByteOrder savedOrder = this.bb.order();
            try {
                this.bb.order(this.byteOrder);
                // Values above 65535 lose their high bits; 70000 is stored as 4464.
                this.bb.putShort(this.startOffset + this.pos + index * 2, ((short) (value & 0xffff)));
            } finally {
                this.bb.order(savedOrder);
            }
        }

        @Override
        public String getValueString(int index) {
            return Integer.toString(getValueInt(index));
        }

        @Override
        public String toString() {
            return this.tagEntry.name + "=" + getValueString(0);
        }
    }

    /**
     * Signed 16-bit value; a stored 0xFFFF reads as -1, and writes simply cast the int to short.
     */
    static public class SShortBlock extends DataBlock {

        public SShortBlock(int startOffset, int pos, ByteReaderWriter bb, TagEntry tagEntry) {
            super(startOffset, pos, 2, bb, tagEntry);
        }

        @Override
        public boolean isPrimitiveType() {
            return true;
        }

        @Override
        public int getValueInt(int index) {
            ByteOrder savedOrder = this.bb.order();
            try {
                this.bb.order(this.byteOrder);
                return this.bb.getShort(this.startOffset + this.pos + index * 2);
            } finally {
                this.bb.order(savedOrder);
            }
        }

        @Override
        public void setValue(int index, int value) {
            ByteOrder savedOrder = this.bb.order();
            try {
                this.bb.order(byteOrder);
                this.bb.putShort(this.startOffset + this.pos + index * 2, (short) value);
            } finally {
                this.bb.order(savedOrder);
            }
        }

        @Override
        public String getValueString(int index) {
            return Integer.toString(getValueInt(index));
        }

        @Override
        public String toString() {
            return this.tagEntry.name + "=" + getValueString(0);
        }
    }

    /**
     * Unsigned 32-bit value. getValueLong is the exact reader and getValueString uses it, while
     * getValueInt narrows back to int, so a stored 0xFFFFFFFF appears as 4294967295 in text but as
     * -1 from getValueInt.
     */
    static public class IntBlock extends DataBlock {

        public IntBlock(int startOffset, int pos, ByteReaderWriter bb, TagEntry tagEntry) {
            super(startOffset, pos, 4, bb, tagEntry);
        }

        @Override
        public boolean isPrimitiveType() {
            return true;
        }

        /**
         * Our looser typing does not permit super long values.
         *
         * @see #getValueInt(int)
         */
        public long getValueLong(int index) {
            ByteOrder savedOrder = this.bb.order();
            try {
                this.bb.order(this.byteOrder);
                // Masking with 0xffffffffL keeps the result non-negative once widened to long.
                return this.bb.getInt(this.startOffset + this.pos + index * 4) & 0xffffffffL;
            } finally {
                this.bb.order(savedOrder);
            }
        }

        public void setValue(int index, long value) {
            ByteOrder savedOrder = this.bb.order();
            try {
                this.bb.order(byteOrder);
                this.bb.putInt(this.startOffset + this.pos + index * 4, (int) (value & 0xffffffffL));
            } finally {
                this.bb.order(savedOrder);
            }
        }

        @Override
        public int getValueInt(int index) {
            return (int) getValueLong(index);
        }

        @Override
        public void setValue(int index, int value) {
            // Widening with the mask maps -1 to 4294967295, which setValue(int, long) writes as
            // the same four 0xFF bytes.
            setValue(index, value & 0xffffffffL);
        }

        @Override
        public String getValueString(int index) {
            return Long.toString(getValueLong(index));
        }

        @Override
        public String toString() {
            return this.tagEntry.name + "=" + getValueString(0);
        }
    }

    /**
     * Signed 32-bit value read and written as a plain int, with no masking in either direction.
     */
    static public class SIntBlock extends DataBlock {

        public SIntBlock(int startOffset, int pos, ByteReaderWriter bb, TagEntry tagEntry) {
            super(startOffset, pos, 4, bb, tagEntry);
        }

        @Override
        public boolean isPrimitiveType() {
            return true;
        }

        @Override
        public int getValueInt(int index) {
            ByteOrder savedOrder = this.bb.order();
            try {
                this.bb.order(this.byteOrder);
                return this.bb.getInt(this.startOffset + this.pos + index * 4);
            } finally {
                this.bb.order(savedOrder);
            }
        }

        @Override
        public void setValue(int index, int value) {
            ByteOrder savedOrder = this.bb.order();
            try {
                this.bb.order(this.byteOrder);
                this.bb.putInt(this.startOffset + this.pos + index * 4, value);
            } finally {
                this.bb.order(savedOrder);
            }
        }

        @Override
        public String getValueString(int index) {
            return Integer.toString(getValueInt(index));
        }

        @Override
        public String toString() {
            return this.tagEntry.name + "=" + getValueString(0);
        }
    }

    /**
     * Signed 64-bit value; the full width needs no mask, and index advances 8 bytes per element.
     */
    static public class LongBlock extends DataBlock {

        public LongBlock(int startOffset, int pos, ByteReaderWriter bb, TagEntry tagEntry) {
            super(startOffset, pos, 8, bb, tagEntry);
        }

        @Override
        public boolean isPrimitiveType() {
            return true;
        }

        /**
         * Our looser typing does not permit super long values.
         *
         * @see #getValueInt(int)
         */
        public long getValueLong(int index) {
            ByteOrder savedOrder = this.bb.order();
            try {
                this.bb.order(this.byteOrder);
                return this.bb.getLong(this.startOffset + this.pos + index * 8);
            } finally {
                this.bb.order(savedOrder);
            }
        }

        public void setValue(int index, long value) {
            ByteOrder savedOrder = this.bb.order();
            try {
                this.bb.order(byteOrder);
                this.bb.putLong(this.startOffset + this.pos + index * 8, value);
            } finally {
                this.bb.order(savedOrder);
            }
        }

        @Override
        public int getValueInt(int index) {
            // The cast keeps only the low 32 bits, so 4294967296 reads as 0 here while
            // getValueLong and getValueString report it exactly.
            return (int) getValueLong(index);
        }

        @Override
        public void setValue(int index, int value) {
            // The widening cast sign-extends, so -1 is written as eight 0xFF bytes.
            setValue(index, (long) value);
        }

        @Override
        public String getValueString(int index) {
            return Long.toString(getValueLong(index));
        }

        @Override
        public String toString() {
            return this.tagEntry.name + "=" + getValueString(0);
        }
    }

    /**
     * Element width is fixed at construction: TYPE_SHORT gives 2 bytes, any other type gives 4.
     * Reads and writes branch on the stored type and handle only TYPE_SHORT, TYPE_INT and
     * TYPE_SINT; any other type passes the constructor but makes getValueLong and setValue throw
     * IllegalArgumentException.
     */
    static public class ShortOrIntBlock extends DataBlock {

        int type;

        public ShortOrIntBlock(int type, int startOffset, int pos, ByteReaderWriter bb, TagEntry tagEntry) {
            super(startOffset, pos, type == TYPE_SHORT ? 2 : 4, bb, tagEntry);
            this.type = type;
        }

        @Override
        public boolean isPrimitiveType() {
            return true;
        }

        /**
         * Our looser typing does not permit super long values.
         *
         * @see #getValueInt(int)
         */
        public long getValueLong(int index) {
            ByteOrder savedOrder = this.bb.order();
            try {
                this.bb.order(byteOrder);
                if (this.type == TYPE_SHORT) {
                    return this.bb.getShort(this.startOffset + this.pos + index * 2) & 0xffffL;
                } else if (this.type == TYPE_INT) {
                    return this.bb.getInt(this.startOffset + this.pos + index * 4) & 0xffffffffL;
                } else if (this.type == TYPE_SINT) {
                    // TYPE_SINT reads without a mask, so a stored 0xFFFFFFFF reads as -1 here,
                    // while TYPE_INT reads the same bytes as 4294967295.
                    return this.bb.getInt(this.startOffset + this.pos + index * 4);
                } else {
                    throw new IllegalArgumentException("unsupported type " + this.type);
                }
            } finally {
                this.bb.order(savedOrder);
            }
        }

        public void setValue(int index, long value) {
            ByteOrder savedOrder = this.bb.order();
            try {
                this.bb.order(byteOrder);
                if (this.type == TYPE_SHORT) {
                    this.bb.putShort(this.startOffset + this.pos + index * 2, (short) (value & 0xffffL));
                } else if (this.type == TYPE_INT || this.type == TYPE_SINT) {
                    // Signed and unsigned ints share one write path because the low 32 bits stored
                    // are identical either way.
                    this.bb.putInt(this.startOffset + this.pos + index * 4, (int) (value & 0xffffffffL));
                } else {
                    throw new IllegalArgumentException("unsupported type " + this.type);
                }
            } finally {
                this.bb.order(savedOrder);
            }
        }

        @Override
        public int getValueInt(int index) {
            return (int) getValueLong(index);
        }

        @Override
        public void setValue(int index, int value) {
            setValue(index, value & 0xffffffffL);
        }

        @Override
        public String getValueString(int index) {
            return Long.toString(getValueLong(index));
        }

        @Override
        public String toString() {
            return this.tagEntry.name + "=" + getValueString(0);
        }
    }

    /**
     * Unsigned rational stored as two consecutive 32-bit words, numerator then denominator, 8
     * bytes per element.
     */
    static public class RationalBlock extends DataBlock {

        public RationalBlock(int startOffset, int pos, ByteReaderWriter bb, TagEntry tagEntry) {
            super(startOffset, pos, 8, bb, tagEntry);
        }

        @Override
        public boolean isPrimitiveType() {
            return true;
        }

        @Override
        public double getValueDouble(int index) {
            ByteOrder savedOrder = this.bb.order();
            try {
                this.bb.order(byteOrder);
                //must avoid precision problems, e.g. (double)123486377/1000

                double a = this.bb.getInt(this.startOffset + this.pos + index * 8) & 0xffffffffL;
                // Both words are masked before widening to double, so a denominator of 0xFFFFFFFF
                // divides by 4294967295 rather than by -1.
                double b = this.bb.getInt(this.startOffset + this.pos + index * 8 + 4) & 0xffffffffL;
                // A zero denominator yields 0 instead of infinity or NaN.
                if (b != 0) {
                    return a / b;
                } else {
                    return 0;
                }
            } finally {
                this.bb.order(savedOrder);
            }
        }

        @Override
        public int getValueInt(int index) {
            // Rounds to nearest: 3/2 gives 1.5, which becomes 2, and 7/4 gives 1.75, which also
            // becomes 2.
            return (int) Math.round(getValueDouble(index));
        }

        @Override
        public void setValue(int index, int value) {
            ByteOrder savedOrder = this.bb.order();
            try {
                this.bb.order(byteOrder);
                // Writes value over 1, so getValueDouble reads back exactly value for non-negative
                // input.
                this.bb.putInt(this.startOffset + this.pos + index * 8, value);
                this.bb.putInt(this.startOffset + this.pos + index * 8 + 4, 1);
            } finally {
                this.bb.order(savedOrder);
            }
        }

        @Override
        public String getValueString(int index) {
            ByteOrder savedOrder = this.bb.order();
            try {
                this.bb.order(byteOrder);
                // Shows the raw fraction unreduced, for example 72/1 or 300/100, rather than the
                // quotient.
                return (this.bb.getInt(this.startOffset + this.pos + index * 8) & 0xffffffffL)
                        + "/"
                        + (this.bb.getInt(this.startOffset + this.pos + index * 8 + 4) & 0xffffffffL);
            } finally {
                this.bb.order(savedOrder);
            }
        }

        @Override
        public String toString() {
            return this.tagEntry.name + "=" + getValueString(0);
        }
    }

    /**
     * Signed counterpart of RationalBlock; both words are read as signed ints, so 0xFFFFFFFF over
     * 2 is -1/2.
     */
    static public class SRationalBlock extends DataBlock {

        public SRationalBlock(int startOffset, int pos, ByteReaderWriter bb, TagEntry tagEntry) {
            super(startOffset, pos, 8, bb, tagEntry);
        }

        @Override
        public boolean isPrimitiveType() {
            return true;
        }

        @Override
        public double getValueDouble(int index) {
            ByteOrder savedOrder = this.bb.order();
            try {
                this.bb.order(byteOrder);
                //must avoid precision problems, e.g. (double)123486377/1000

                double a = this.bb.getInt(this.startOffset + this.pos + index * 8);
                double b = this.bb.getInt(this.startOffset + this.pos + index * 8 + 4);
                if (b != 0) {
                    return a / b;
                } else {
                    return 0;
                }
            } finally {
                this.bb.order(savedOrder);
            }
        }

        @Override
        public int getValueInt(int index) {
            // Truncates toward zero instead of rounding: -7/2 gives -3.5, which becomes -3, and
            // 5/2 gives 2.5, which becomes 2.
            return (int) getValueDouble(index);
        }

        @Override
        public String getValueString(int index) {
            ByteOrder savedOrder = this.bb.order();
            try {
                this.bb.order(byteOrder);
                return this.bb.getInt(this.startOffset + this.pos + index * 8)
                        + "/"
                        + this.bb.getInt(this.startOffset + this.pos + index * 8 + 4);
            } finally {
                this.bb.order(savedOrder);
            }
        }

        @Override
        public String toString() {
            return this.tagEntry.name + "=" + getValueString(0);
        }
    }

    /**
     * 16.16 fixed-point value: a signed 16-bit integer part followed by an unsigned 16-bit
     * fraction in units of 1/65536, 4 bytes per element.
     */
    static public class FixedBlock extends DataBlock {

        public FixedBlock(int startOffset, int pos, ByteReaderWriter bb, TagEntry tagEntry) {
            super(startOffset, pos, 4, bb, tagEntry);
        }

        @Override
        public boolean isPrimitiveType() {
            return true;
        }

        @Override
        public double getValueDouble(int index) {
            ByteOrder savedOrder = this.bb.order();
            try {
                this.bb.order(byteOrder);
                //signed major, unsigned minor
                double a = this.bb.getShort(this.startOffset + this.pos + index * 4); //signed
                double b = this.bb.getShort(this.startOffset + this.pos + index * 4 + 2) & 0xffff; //unsigned
                if (b != 0) {
                    // b is a double, so this is not integer division; a=1, b=32768 gives 1.5, and
                    // a=-2, b=16384 gives -1.75.
                    return a + b / 65536;
                } else {
                    return a;
                }
            } finally {
                this.bb.order(savedOrder);
            }
        }

        @Override
        public void setValue(int index, int value) {
            ByteOrder savedOrder = this.bb.order();
            try {
                this.bb.order(byteOrder);
                // Stores only whole numbers: the integer part gets the low 16 bits of value and
                // the fraction is cleared, so setValue(i, 3) reads back as 3.0.
                this.bb.putShort(this.startOffset + this.pos + index * 4, (short) value);
                this.bb.putShort(this.startOffset + this.pos + index * 4 + 2, (short) 0);
            } finally {
                this.bb.order(savedOrder);
            }
        }

        @Override
        public int getValueInt(int index) {
            // Rounds to nearest, so 1.5 becomes 2 and -1.75 becomes -2.
            return (int) Math.round(getValueDouble(index));
        }

        @Override
        public String getValueString(int index) {
            return Double.toString(getValueDouble(index));
        }

        @Override
        public String toString() {
            return this.tagEntry.name + "=" + getValueString(0);
        }
    }

    /**
     * Length-prefixed string: the first byte gives the character count, and len covers that byte
     * plus the text.
     */
    static public class PStringBlock extends DataBlock {

        int minLen;
        int maxLen;

        public PStringBlock(int startOffset, int pos, int len, ByteReaderWriter bb, TagEntry tagEntry) {
            // The len argument is not used; the length comes from the prefix byte, so a prefix of
            // 5 gives len 6, and after masking the prefix ranges over 0..255.
            super(startOffset, pos, (bb.get(startOffset + pos) & 0xff) + 1, bb, tagEntry);
        }

        @Override
        public boolean isPrimitiveType() {
            return true;
        }

        @Override
        public String getValueString(int index) {
            // len - 1 leaves out the prefix byte and the read starts one byte later; a zero prefix
            // gives an empty string.
            byte[] b = new byte[this.len - 1];
            this.bb.get(this.startOffset + this.pos + 1, b);
            try {
                // ISO-8859-1 maps each byte to one char and is a charset every Java platform
                // supports, so the catch branch is not reached.
                return new String(b, "ISO-8859-1");
            } catch (UnsupportedEncodingException ignore) {
                return null;
            }
        }

        @Override
        public String toString() {
            return this.tagEntry.name + "=" + getValueString(0);
        }
    }

    /**
     * Zero-terminated string whose length is found by scanning the buffer at construction; len
     * includes one byte for the terminator.
     */
    static public class CStringBlock extends DataBlock {

        int minLen;
        int maxLen;

        public CStringBlock(int startOffset, int pos, int len, ByteReaderWriter bb, TagEntry tagEntry) {
            super(startOffset, pos, getLen(startOffset + pos, len, bb, tagEntry.maxLen), bb, tagEntry);
        }

        /**
         * Counts non-zero bytes from pos, stopping at a zero byte, after len bytes, or once the
         * count passes maxLen, then adds one for the terminator. For bytes 'A', 'B', 0 with large
         * len and maxLen the loop counts 2 and returns 3.
         */
        public static int getLen(int pos, int len, ByteReaderWriter bb, int maxLen) {
            int strLen = 0;
            int subPos = pos;
            while (strLen + 1 <= len && strLen <= maxLen && bb.get(subPos) != 0) {
                strLen++;
                subPos++;
            }
            return strLen + 1;
        }

        @Override
        public boolean isPrimitiveType() {
            return true;
        }

        @Override
        public String getValueString(int index) {
            // len - 1 leaves out the terminator byte; unlike PStringBlock the text starts right at
            // the block's position.
            byte[] b = new byte[this.len - 1];
            this.bb.get(this.startOffset + this.pos, b);
            try {
                return new String(b, "ISO-8859-1");
            } catch (UnsupportedEncodingException ignore) {
                logger.log(Level.WARNING, "Unknown encoding for tag " + this.tagEntry.name, ignore);
                return null;
            }
        }

        @Override
        public AXml getValueXML(int index) {
            // Parses only tags marked xml; otherwise, and on any parse failure, a warning is
            // logged and null is returned.
            byte[] b = new byte[this.len - 1];
            this.bb.get(this.startOffset + this.pos, b);
            if (tagEntry.xml) {
                try {
                    return CXmlUtil.parse(b);
                } catch (Exception e) {
                    // The bytes in this message are decoded with the platform default charset, not
                    // ISO-8859-1.
                    logger.log(Level.WARNING, "Cannot parse XML data " + new String(b), e);
                    return null;
                }
            } else {
                logger.warning("Cannot getValueXML() from non XML data input");
                return null;
            }
        }

        @Override
        public String toString() {
            return this.tagEntry.name + "=" + getValueString(0);
        }
    }

    /**
     * Fixed-length string whose length is the smaller of the given len and tagEntry.maxLen; every
     * byte of that span is decoded, including any padding.
     */
    static public class FStringBlock extends DataBlock {

        public FStringBlock(int startOffset, int pos, int len, ByteReaderWriter bb, TagEntry tagEntry) {
            super(startOffset, pos, Math.min(len, tagEntry.maxLen), bb, tagEntry);
        }

        @Override
        public boolean isPrimitiveType() {
            return true;
        }

        @Override
        public String getValueString(int index) {
            byte[] b = new byte[this.len];
            this.bb.get(this.startOffset + this.pos, b);
            try {
                return new String(b, "ISO-8859-1");
            } catch (UnsupportedEncodingException ignore) {
                return null;
            }
        }

        @Override
        public int getValueInt(int index) {
            // Parses the whole decoded text, so padding or non-digit characters make
            // Integer.parseInt throw NumberFormatException; "0220" parses as 220.
            return Integer.parseInt(getValueString(index));
        }

        @Override
        public double getValueDouble(int index) {
            return Double.parseDouble(getValueString(index));
        }

        @Override
        public String toString() {
            return this.tagEntry.name + "=" + getValueString(0);
        }
    }

    /**
     * String held in memory rather than decoded from the buffer; the getters return or parse the
     * stored value, and only setXMP writes to bb.
     */
    static public class StringBlock extends DataBlock {

        private String value;

        /**
         * No buffer is attached, so byteOrder stays null and pos carries a line number; setXMP
         * needs a buffer and so applies only to blocks built by the other constructor.
         */
        public StringBlock(int lineNumber, String value, TagEntry tagEntry) {
            super(0, lineNumber, value.length(), null, tagEntry);
            this.value = value;
        }

        public StringBlock(int startOffset, int pos, String value, TagEntry tagEntry, ByteReaderWriter bb) {
            // len is one more than the string's char count.
            super(startOffset, pos, value.length() + 1, bb, tagEntry);
            this.value = value;
        }

        @Override
        public boolean isPrimitiveType() {
            return true;
        }

        @Override
        public String getValueString(int index) {
            return this.value;
        }

        @Override
        public int getValueInt(int index) {
            return Integer.parseInt(this.value);
        }

        @Override
        public double getValueDouble(int index) {
            return Double.parseDouble(this.value);
        }

        @Override
        public String toString() {
            return this.tagEntry.name + "=" + this.value;
        }

        @Override
        public AXml getValueXML(int index) {
            // Parses only when a value exists and the tag is marked xml; parse failures are logged
            // and yield null.
            if (this.value != null && tagEntry.xml) {
                try {
                    return CXmlUtil.parse(this.value);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Cannot parse XML data: " + this.value, e);
                    return null;
                }
            } else {
                logger.warning("Cannot getValueXML() from non XML data input");
                return null;
            }
        }

        /**
         * Rewrites this block's buffer region in place as an XMP packet: header, the XML's bytes,
         * padding, then footer, spanning exactly value.length() bytes so the region never changes
         * size. If encoding fails or the XML does not fit, a warning is logged and the buffer is
         * left untouched.
         */
        public void setXMP(AXml xml) {
            String XMP_HEADER = "<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>";
            String XMP_FOOTER = "<?xpacket end=\"w\"?>";
            // The header holds a non-ASCII character, so its UTF-8 byte length is larger than its
            // char length. availableBytes and the size check below both count encoded bytes.
            byte[] bytes = null;
            try {
                bytes = xml.toBytes();
            } catch (UnsupportedEncodingException e) {
                logger.log(Level.WARNING, "cannot encode supplied xml data to UTF-8 bytes, continuing without any change", e);
                return;
            }
            // Space for the XML is the region size minus the encoded header and footer; with a
            // 2000-byte region, XML of up to 2000 minus both encoded lengths fits, and a region
            // smaller than header plus footer leaves a negative figure that rejects any input.
            int availableBytes = this.value.length() - XMP_HEADER.getBytes(StandardCharsets.UTF_8).length
                    - XMP_FOOTER.getBytes(StandardCharsets.UTF_8).length;
            // Passing this check means header plus XML ends no later than where the footer starts,
            // so the footer branch below writes all of xmpFooter and j never runs past its end.
            if (bytes.length > availableBytes) {
                logger.warning("block has not enough space to store new xml content (available: " + availableBytes + ", needed: " + bytes.length
                        + ")");
                return;
            }

            ByteOrder savedOrder = this.bb.order();
            try {
                this.bb.order(byteOrder);
                byte[] xmpHeader = XMP_HEADER.getBytes(StandardCharsets.UTF_8);
                byte[] xmpFooter = XMP_FOOTER.getBytes(StandardCharsets.UTF_8);
                int j = 0;
                int k = 0;
                // i walks every byte position of the region, and the four branches choose header,
                // XML, padding or footer by comparing i against their cumulative lengths.
                for (int i = 0; i < this.value.length(); ++i) {
                    byte b;
                    if (i < xmpHeader.length) {
                        b = xmpHeader[i];
                    } else if (i >= xmpHeader.length && i < xmpHeader.length + bytes.length) {
                        b = bytes[i - xmpHeader.length];
                    } else if (i >= xmpHeader.length + bytes.length && i < this.value.length() - xmpFooter.length) {
                        //pad with spaces, inserting a line break every 80 characters
                        if (k++ % 80 == 0) {
                            // k starts at 0, so the first padding byte is a newline, followed by
                            // 79 spaces, then another newline, and so on until the footer begins.
                            b = 0x0A;
                        } else {
                            b = 0x20;
                        }
                    } else {
                        // The footer fills the last xmpFooter.length positions, with j counting
                        // from 0 as those positions are reached.
                        b = xmpFooter[j++];
                    }
                    this.bb.put(this.startOffset + this.pos + i, b);
                }
            } finally {
                this.bb.order(savedOrder);
            }
        }
    }

    /**
     * Placeholder for an unrecognized tag: it builds its own TagEntry named "unknown" holding the
     * raw tag number, yields null as its string value, and counts as non-primitive, so toXml
     * recurses into it and adds the tag in hex as an attribute.
     */
    static public class UnknownBlock extends DataBlock {

        public UnknownBlock(int startOffset, int pos, int len, ByteReaderWriter bb, int tag) {
            super(startOffset, pos, len, bb, new TagEntry(tag, TYPE_UNKNOWN, "unknown"));
        }

        @Override
        public boolean isPrimitiveType() {
            return false;
        }

        @Override
        public String getValueString(int index) {
            return null;
        }

        @Override
        public String toString() {
            return this.tagEntry.name + "[" + this.tagEntry.tag + "]";
        }
    }

    /**
     * Shorthand for named container blocks: the TagEntry gets tag 0 and TYPE_UNKNOWN.
     */
    public DataBlock(int startOffset, int pos, int len, ByteReaderWriter bb, String name) {
        this(startOffset, pos, len, bb, new TagEntry(0, TYPE_UNKNOWN, name));
    }

    public DataBlock(int startOffset, int pos, int len, ByteReaderWriter bb, TagEntry tagEntry) {
        this.startOffset = startOffset;
        this.pos = pos;
        this.len = len;
        this.bb = bb;
        // Blocks built without a buffer keep byteOrder null; the buffer-backed accessors all
        // dereference bb and so need one.
        if (bb != null) {
            this.byteOrder = bb.order();
        }
        this.tagEntry = tagEntry;
        this.subMarkers = new Vector<>();
        // count starts at 1 for a single value; setCount changes it, and dump is where it is
        // shown.
        this.count = 1;
        this.suppressOutput = false;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSuppressOuput() {
        this.suppressOutput = true;
    }

    /**
     * Base blocks act as containers: false sends them through the recursive branch of toXml, while
     * subclasses returning true become attributes or value elements.
     */
    public boolean isPrimitiveType() {
        return false;
    }

    /**
     * Each typed getter and setter here throws UnsupportedOperationException naming the concrete
     * class unless a subclass overrides it; getValueInt on a PStringBlock, for example, throws.
     */
    public int getValueInt(int index) {
        throw new UnsupportedOperationException(getClass().getName());
    }

    public void setValue(int index, int value) {
        throw new UnsupportedOperationException(getClass().getName());
    }

    public double getValueDouble(int index) {
        throw new UnsupportedOperationException(getClass().getName());
    }

    public String getValueString(int index) {
        throw new UnsupportedOperationException(getClass().getName());
    }

    public AXml getValueXML(int index) {
        throw new UnsupportedOperationException(getClass().getName());
    }

    @Override
    public String toString() {
        return this.tagEntry.name;
    }

    /**
     * Finds the children named name and merges them: the first match is returned with its
     * subMarkers replaced by the children of every match, in list order. For matches A with child
     * a1 and B with children b1 and b2, A is returned holding a1, b1, b2. The merge changes the
     * returned block inside the tree, and null comes back when nothing matches.
     */
    public DataBlock getSubBlock(String name) {
        Vector<DataBlock> subBlocks = new Vector<>();
        DataBlock subBlock = null;
        boolean found = false;
        for (int i = 0; i < this.subMarkers.size(); i++) {
            DataBlock searchBlock = this.subMarkers.get(i);
            if (searchBlock.tagEntry.name.equals(name)) {
                found = true;
                if (subBlock == null) {
                    subBlock = searchBlock;
                }
                // Children are collected before the clear below, so the first match's own children
                // survive in the merged list.
                subBlocks.addAll(searchBlock.subMarkers);
            }
        }
        // found and subBlock are always set together, so both tests give the same answer.
        if (!found || subBlock == null) {
            return null;
        } else {
            subBlock.subMarkers.clear();
            subBlock.subMarkers.addAll(subBlocks);
            return subBlock;
        }
    }

    /**
     * Renders the tree rooted here as text, indenting two spaces per nesting level.
     */
    public String dump(boolean withPos) {
        StringBuffer sb = new StringBuffer();
        dump(sb, this, "", withPos);
        return sb.toString();
    }

    public static void dump(StringBuffer sb, DataBlock root, String indent, boolean withPos) {
        if (withPos) {
            // Optional header line per block showing absolute position, length, count and concrete
            // class, with all numbers in hex.
            sb.append("[abspos=" + HexDump.toHexTrimP(root.startOffset + root.pos)
                    + ", size=" + HexDump.toHexTrimP(root.len) + ", count = " + HexDump.toHexTrimP(root.count)
                    + ", type=" + root.getClass().getName() + "]\n");
        }
        sb.append(indent + root.toString() + "\n");

        for (int i = 0; i < root.subMarkers.size(); i++) {
            DataBlock dataBlock = root.subMarkers.get(i);
            dump(sb, dataBlock, indent + "  ", withPos);
        }
    }

    /**
     * Writes this block as one element in two passes: the first loop gathers non-repeatable,
     * non-xml primitive children as attributes, before the second loop opens any child content;
     * the second emits children in order as inserted XML, value elements or nested elements. With
     * suppressOutput set, the start tag, attributes and end tag are skipped, but children are
     * still written into the enclosing element.
     */
    public void toXml(XMLWriter writer) throws IOException {
        if (!this.suppressOutput) {
            writer.startElement(this.tagEntry.name);
            if (this instanceof UnknownBlock) {
                writer.attribute("tag", HexDump.toHexTrimP(this.tagEntry.tag));
            }
            for (int i = 0; i < this.subMarkers.size(); i++) {
                DataBlock subMarker = this.subMarkers.get(i);
                if (subMarker.isPrimitiveType()) {
                    // Repeatable and xml-flagged children are left for the second loop.
                    if (!subMarker.tagEntry.repeatable && !subMarker.tagEntry.xml) {
                        String value = subMarker.getValueString(0);
                        // Joins tagEntry.count values with commas, so a count of 3 gives an
                        // attribute like "1, 2, 3"; a count of 0 or 1 still writes index 0.
                        for (int index = 1; index < subMarker.tagEntry.count; index++) {
                            value += ", " + subMarker.getValueString(index);
                        }
                        writer.attribute(subMarker.tagEntry.name, escapeXml(value));
                    }
                }
            }
        }
        for (int i = 0; i < this.subMarkers.size(); i++) {
            DataBlock subMarker = this.subMarkers.get(i);
            // xml is tested before isPrimitiveType, so an xml-flagged tag is inserted as parsed
            // XML whatever its block type, and a null from getValueXML is passed to insert as is.
            if (subMarker.tagEntry.xml) {
                writer.insert(subMarker.getValueXML(0));
            } else if (subMarker.isPrimitiveType()) {
                // Each repeatable primitive becomes its own element whose value attribute holds
                // only index 0.
                if (subMarker.tagEntry.repeatable) {
                    writer.startElement(subMarker.tagEntry.name);
                    writer.attribute("value", subMarker.getValueString(0));
                    writer.endElement();
                }
            } else {
                // Non-primitive children recurse, so UnknownBlock and container blocks nest as
                // elements.
                subMarker.toXml(writer);
            }
        }
        if (!this.suppressOutput) {
            writer.endElement();
        }
    }

    /**
     * Return a String that has the passed String properly XML escaped.
     * e.g. "<bla&blubb>" is converted to "&lt;bla&amp;blubb&gt;"
     *
     * @param s string to escape
     * @return escaped string
     */
    private static final String escapeXml(String s) {
        int len = s.length();
        StringBuilder out = new StringBuilder();
        // Each char is handled alone, so "x<y" becomes "x&lt;y", a CRLF pair becomes two newlines,
        // and other control chars such as 0x07 vanish.
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            if (ch == '&') {
                out.append("&amp;");
            } else if (ch == '<') {
                out.append("&lt;");
            } else if (ch == '>') {
                out.append("&gt;");
            } else if (ch == '"') {
                out.append("&quot;");
            } else if (ch == '\'') {
                out.append("&apos;");
            } else if (ch < 0x20) {
                //drop ascii control chars (<0x20); CR, LF and tab become a newline
                if (ch == '\r' || ch == '\n' || ch == '\t') {
                    out.append("\n");
                }
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }
}
