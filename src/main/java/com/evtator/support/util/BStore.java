/*
 * Encodes values into one growable byte array and decodes them again. The formats are
 * variable-length signed and unsigned integers whose first byte sets the width, fixed big-endian
 * 16-, 32- and 64-bit numbers, strings, byte runs, and objects tagged with a type code. A second
 * form is built for keys that are compared byte by byte. Writes append at wpos and grow the array
 * through assureSize, while reads take an int[1] cursor holding an absolute index that each read
 * advances in place, so several cursors can read one store independently. Each writeX must be read
 * back by its matching readX in the same order and with the same counts, because nothing frames a
 * value beyond its head byte. Tagged objects pass a negative type code through writeInt where a
 * plain string passes its non-negative byte length, which is how readObject tells the two apart.
 */
package com.evtator.support.util;

import com.evtator.support.xml.XsDateTime;
import com.evtator.support.xml.XsDuration;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds the array b, the index offset where the data starts, and the write index wpos. No method
 * synchronizes. The copy constructor, readBStoreWithLen and getBytes share the array rather than
 * copying it, so writes through one view show up in the others until one of them grows its array.
 */
public class BStore {
    // --- Value types table.

    /** No object. */
    public static final int TYPE_NULL = -1; // 0xFF
    /** Boolean value false. */
    public static final int TYPE_BOOLEAN_FALSE = -2; // 0xFE
    /** Boolean value true. */
    public static final int TYPE_BOOLEAN_TRUE = -3; // 0xFD
    /** Integer type. */
    public static final int TYPE_INTEGER = -4; // 0xFC
    /** Long type. */
    public static final int TYPE_LONG = -5; // 0xFB
    /**
     * After this tag, writeObject stores four raw float bits, but writeSortedObject stores the
     * order-adjusted bits from writeSortedFloat; readObject and readSortableObject each expect
     * their own form, so the two are not interchangeable.
     */
    public static final int TYPE_FLOAT = -6; // 0xFA
    /**
     * The same split as TYPE_FLOAT, with eight bytes: raw bits from writeObject and sign-adjusted
     * bits from writeSortedDouble in the sorted form.
     */
    public static final int TYPE_DOUBLE = -7; //11111001
    /**
     * Shares the code -8 with TYPE_XS_DATE_TIME. A java.util.Date written by writeObject therefore
     * reads back through readObject as an XsDateTime of type DATE_TIME built from the same
     * millisecond count.
     */
    public static final int TYPE_DATE = -8; //11111000
    /**
     * In the plain form this tag is followed by a varint length and raw bytes; in the sorted form
     * it is followed by the 16-byte block layout of writeTerminatedBytes.
     */
    public static final int TYPE_BYTEA = -9;
    public static final int TYPE_STRING = -10;
    /**
     * Only writeSortedObject writes this tag; in the plain form a string carries no tag, and its
     * byte length stands where a tag would be.
     */
    public static final int TYPE_TERMINATED_STRING = -11;
    /**
     * Followed by exactly two nested tagged objects, first element first; writeObject and
     * writeSortedObject reject Object arrays of any other length before writing the tag.
     */
    public static final int TYPE_PAIR = -12;
    /**
     * Followed by a varint holding the absolute index in b where an earlier copy of the same
     * string had its length prefix, as recorded by writeStringReuse.
     */
    public static final int TYPE_STRING_REF = -13;
    /**
     * Has the same value as TYPE_DATE, so the switches list only TYPE_DATE, and that branch serves
     * both tags.
     */
    public static final int TYPE_XS_DATE_TIME = -8; // same code as TYPE_DATE
    /**
     * TYPE_XS_DATE through TYPE_XS_G_DAY each tag an XsDateTime of the matching kind. The payload
     * is its millisecond count: a fixed eight bytes in the plain form and a writeLong varint in
     * the sorted form.
     */
    public static final int TYPE_XS_DATE = -15;
    public static final int TYPE_XS_TIME = -16;
    public static final int TYPE_XS_G_YEAR = -17;
    public static final int TYPE_XS_G_YEAR_MONTH = -18;
    public static final int TYPE_XS_G_MONTH = -19;
    public static final int TYPE_XS_G_MONTH_DAY = -20;
    public static final int TYPE_XS_G_DAY = -21;
    /**
     * Followed by a writeInt month count and then a writeLong millisecond count, in both the plain
     * and the sorted form.
     */
    public static final int TYPE_XS_DURATION = -22;

    // read/write position is absolute position
    protected byte[] b;
    /**
     * Index in b of the first data byte. getWpos, setWpos, getLength, setRpos and getRpos express
     * positions relative to it, while wpos itself and every read cursor are absolute indices into
     * b.
     */
    protected int offset; // start of data
    /**
     * Absolute index of the next byte to write; the data occupies b[offset..wpos). Every write
     * method advances it by exactly the bytes it put in.
     */
    protected int wpos; // write position

    /**
     * initialize
     */
    public BStore() {
        // Default capacity of 32 bytes; assureSize grows it as writes need.
        this(32);
    }

    /**
     * initialize with an empty work buffer
     * @param size initial buffer size
     */
    public BStore(int size) {
        // offset and wpos stay 0, so the store starts empty, with getLength() returning 0 and the
        // whole array free for writing.
        b = new byte[size];
    }

    /**
     * initialize and set data work buffer
     * @param bytes data to work on
     */
    public BStore(byte[] bytes) {
        // Wraps the whole array as data, so getLength() equals bytes.length; a null array fails
        // here on bytes.length.
        this(bytes, 0, bytes.length);
    }

    public BStore(byte[] bytes, int offset, int len) {
        // The array is kept, not copied, so later changes by the caller show here. wpos is set to
        // the end of the range so that the range counts as written data. Further writes go into
        // the caller's array past the range until assureSize has to replace it.
        this.b = bytes;
        this.offset = offset;
        this.wpos = offset + len;
    }

    /**
     * Shares the other store's array and copies its offset and wpos. After that the two move
     * independently: a write that grows one of them replaces only that store's array, and from
     * then on they no longer see each other's changes.
     */
    @Deprecated
    public BStore(BStore bstore) {
        b = bstore.b;
        offset = bstore.offset;
        wpos = bstore.wpos;
    }

    /**
     * Null unless useStringPooling was called. It maps each pooled string to the absolute wpos at
     * which its length prefix was written, so later occurrences can point back to it.
     */
    private HashMap<String,Integer> mapString2Int;

    public void useStringPooling() {
        // Pooling stays off until this runs, because writeStringReuse checks the map for null.
        // Calling it again starts an empty map, so strings written before are no longer referenced
        // by later writes.
        mapString2Int = new HashMap<String,Integer>();
    }

    public void free() {
        // Drops the pool map, which turns pooling off; the bytes already written, including any
        // references, stay as they are.
        mapString2Int = null;
    }

    @Override
    public BStore clone() {
        // Copies the full array, including any bytes before offset and after wpos, so the clone
        // shares nothing with this store. The string pool is not carried over, so the clone starts
        // with pooling off.
        BStore b2 = new BStore(new byte[b.length]);
        System.arraycopy(b,0, b2.b,0, b.length);
        b2.offset = offset;
        b2.wpos = wpos;
        return b2;
    }

    public int getRpos(int[] pos) {
        // Turns an absolute cursor back into an offset-relative position; for example, offset 10
        // and pos[0] 14 give 4.
        return pos[0] - offset;
    }

    public int[] setRpos(int pos) {
        // Read methods take an int[1] so they can advance the cursor in place. The returned array
        // holds pos plus offset; setRpos(0) on a store with offset 10 gives {10}, which points at
        // the first data byte.
        int[] p = new int[1];
        p[0] = pos + offset;
        return p;
    }

    public int getWpos() {
        // Write position relative to offset, which equals the data length written so far.
        return wpos - offset;
    }

    public void setWpos(int pos) {
        // Moving wpos back truncates the data logically without touching any bytes. Moving it
        // forward is not checked against b.length; the next assureSize then grows the array from
        // the new index.
        wpos = pos + offset;
    }

    /**
     * clear
     */
    public void clear() {
        // Keeps the array and its contents and only resets offset and wpos. The capacity is
        // reused, and later writes overwrite the old bytes from index 0.
        offset = 0;
        wpos = 0;
    }

    /**
     * This method set changes the data work buffer without copying data.
     * @param data data to work on
     */
    public void setData(byte[] data) {
        // The new array is used as given. wpos returns to 0, so its existing bytes count as
        // unwritten, and offset keeps its former value.
        b = data;
        wpos = 0;
    }

    /**
     * get direct access to buffer, use with caution to not corrupt the buffer
     * @return data work buffer
     */
    public byte[] getBytes() {
        // Returns the live array, whose length is the capacity, not the data length. The data is
        // b[getOffset()..getOffset()+getLength()), and the next write that grows the store
        // replaces the array, so a reference held from here may go stale.
        return b;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * get length
     * @return length of data read in work buffer
     */
    public int getLength() {
        // Number of data bytes, wpos - offset; getWpos() returns the same value.
        return wpos - offset;
    }

    public void setLength(int len) {
        // Same effect as setWpos: sets the end of the data relative to offset without changing any
        // bytes.
        wpos = len + offset;
    }

    /**
     * get buffer, but trim size to actually filled length, used if you need a new 'minimal' sized byte[]
     * and want to avoid useless memory allocation by performing a System.arraycopy().
     * If trimming is not needed, the buffer is returned itself and the length of buffer and getLength()
     * should be used to access the underlaying content.
     * Note: As data might be corrupted afterwards (working on the same buffer), this method should be used
     * carefully.
     * @return trimmed buffer.
     */
    public byte[] getBytesTrim() {
        int len = getLength();
        // The array itself is returned only when the data starts at index 0 and fills the array
        // exactly. Otherwise a copy of b[offset..offset+len) is made; for example, offset 0 with
        // 10 bytes written into a 32-byte array gives a new 10-byte array.
        if ( offset == 0 && b.length == len ) { // no trimming needed, returns underlaying buffer
            return b;
        }
        byte[] b2 = new byte[len];
        System.arraycopy( b, offset, b2, 0, len );
        return b2;
    }

    /**
     * assure size of buffer at least size
     * @param size minimum size needed
     */
    public final void assureSize(int size) {
        // size is the number of bytes about to be written at wpos. With a 32-byte array and wpos
        // 30, assureSize(5) grows the array because 35 exceeds 32. The write methods call it once
        // with their worst case and then write through a local copy of b without checking again.
        final int len = b.length;
        if ( wpos+size > len ) {
            increaseSize(size);
        }
    }

    public void trimToSize() {
        // Shrinks the array to exactly wpos bytes and keeps everything from index 0, including the
        // part before offset; the next write grows it again.
        if ( wpos < b.length ) {
            byte[] b2 = new byte[wpos];
            System.arraycopy(b,0, b2,0, wpos);
            b = b2;
        }
    }

    /**
     * increase size of buffer at least size
     * @param size minimum size to increase needed
     */
    public final void increaseSize(int size) {
        final int len = b.length;
        // The array grows by at least half of its old length, so many small requests do not each
        // cause a copy.
        if ( size < len/2 ) {
            size = len/2;
        }
        // The new length is wpos plus the larger of size and half the old length. For example,
        // length 32, wpos 30 and size 5 give 30 + 16 = 46. Only the old content is copied, so
        // every index and wpos keeps its meaning.
        byte[] b2 = new byte[wpos+size];
        System.arraycopy(b,0, b2,0, len);
        b = b2;
    }


    /**
     * write long to output stream
     * @param val long value
     */
    public final void writeLong(long val) {
        // Nine bytes is the widest form: one head byte plus eight payload bytes.
        assureSize(9);
        // Works on local copies of b and wpos and stores wpos back only at the end. b must not be
        // replaced between the assureSize call and these writes.
        byte[] buf_ = b;
        int wpos_ = wpos;
        // Non-negative values get heads from 0x80 upward. 10xxxxxx holds 6 bits. 1100xxxx,
        // 1101xxxx and 1110xxxx carry the top nibble of a 12-, 20- or 28-bit value, followed by 1,
        // 2 or 3 bytes. 0xF0 to 0xF4 announce 4 to 8 full bytes. For example, 1000 (0x3E8) becomes
        // 0xC3 0xE8.
        if ( val >= 0 ) { // >= 0: +-0000...
            // Values 0 to 63 fit in the head alone; 5 becomes 0x85, and readLong gets it back as
            // 0x85 & 0x3F.
            if ( val <= 0x00003F ) { // only 6 bit
                buf_[wpos_++] = (byte)(0x80L|(0x3FL& val)); // 15:   10123456
            } else if ( val <= 0x000FFF ) {
                buf_[wpos_++] = (byte)(0xC0L|(0x0FL&(val>>>8))); // 12:   11001234
                buf_[wpos_++] = (byte)val;
            } else if ( val <= 0x0FFFFF ) {
                buf_[wpos_++] = (byte)(0xD0L|(0x0FL&(val>>>16))); // 20:   11010000
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else if ( val <= 0x00000FFFFFFFL ) { // 28
                // Up to 0x0FFFFFFF, the head's low nibble holds bits 24..27 and three bytes
                // follow; 0x01234567 becomes 0xE1 0x23 0x45 0x67.
                buf_[wpos_++] = (byte)(0xE0L|(0x0FL&(val>>>24))); //       11100000
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else if ( val <= 0x0000FFFFFFFFL ) { // 32
                // From here on the head carries no value bits. Its low nibble counts the payload
                // bytes beyond four: 0xF0 means 4 bytes and 0xF4 means 8.
                buf_[wpos_++] = (byte)(0xF0L); //       11110000
                buf_[wpos_++] = (byte)(val>>>24);
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else if ( val <= 0x000000FFFFFFFFFFL ) { // 40
                buf_[wpos_++] = (byte)(0xF1L); //       11110001
                buf_[wpos_++] = (byte)(val>>>32);
                buf_[wpos_++] = (byte)(val>>>24);
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else if ( val <= 0x0000FFFFFFFFFFFFL ) { // 48
                buf_[wpos_++] = (byte)(0xF2L); //       11110010
                buf_[wpos_++] = (byte)(val>>>40);
                buf_[wpos_++] = (byte)(val>>>32);
                buf_[wpos_++] = (byte)(val>>>24);
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else if ( val <= 0x00FFFFFFFFFFFFFFL ) { // 56
                buf_[wpos_++] = (byte)(0xF3L); //       11110011
                buf_[wpos_++] = (byte)(val>>>48);
                buf_[wpos_++] = (byte)(val>>>40);
                buf_[wpos_++] = (byte)(val>>>32);
                buf_[wpos_++] = (byte)(val>>>24);
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else {
                buf_[wpos_++] = (byte)(0xF4L); //       11110100
                buf_[wpos_++] = (byte)(val>>>56);
                buf_[wpos_++] = (byte)(val>>>48);
                buf_[wpos_++] = (byte)(val>>>40);
                buf_[wpos_++] = (byte)(val>>>32);
                buf_[wpos_++] = (byte)(val>>>24);
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            }
        } else { // < 0: +-1111...
            if ( val >= - 0x000040 ) { // only 6 bit
                // Values from -64 to -1 have bit 6 set, so masking with 0x7F leaves a 01 prefix:
                // -1 gives 0x7F and -64 gives 0x40.
                buf_[wpos_++] = (byte)(0x7FL& val); // 15:   01123456
            } else if ( val >= - 0x001000 ) {
                // In this range bits 12 and up of val are all ones, so masking the shifted value
                // with 0x3F keeps 0011 above the nibble.
                buf_[wpos_++] = (byte)(0x3FL&(val>>>8)); // 12:   00111234
                buf_[wpos_++] = (byte)val;
            } else if ( val >= - 0x100000 ) {
                // For -0x100000..-0x1001, bit 4 of the shifted value (bit 20 of val) is a one that
                // the mask 0x2F drops, which leaves the head 0010nnnn.
                buf_[wpos_++] = (byte)(0x2FL&(val>>>16)); // 20:   00100000
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else if ( val >= - 0x000010000000L ) { // 28
                // Bit 28 of val is a one for this range, and it lands as 0x10 in the head, giving
                // 0001nnnn with bits 24..27 below it.
                buf_[wpos_++] = (byte)(0x1FL&(val>>>24)); //       00010000
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else if ( val >= 0x000000FF00000000L ) { // 40
                buf_[wpos_++] = (byte)(0x0FL); //       00001111
                buf_[wpos_++] = (byte)(val>>>24);
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else if ( val >= 0x0000FF0000000000L ) { // 48
                buf_[wpos_++] = (byte)(0x0EL); //       00001110
                buf_[wpos_++] = (byte)(val>>>32);
                buf_[wpos_++] = (byte)(val>>>24);
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else if ( val >= 0x00FF000000000000L ) { // 56
                buf_[wpos_++] = (byte)(0x0DL); //       00001101
                buf_[wpos_++] = (byte)(val>>>40);
                buf_[wpos_++] = (byte)(val>>>32);
                buf_[wpos_++] = (byte)(val>>>24);
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else if ( val >= 0xFF00000000000000L ) {
                // Head 0x0C is followed by seven bytes; readLong fills the top byte with ones
                // (0xFF00000000000000).
                buf_[wpos_++] = (byte)(0x0C); //       00001100
                buf_[wpos_++] = (byte)(val>>>48);
                buf_[wpos_++] = (byte)(val>>>40);
                buf_[wpos_++] = (byte)(val>>>32);
                buf_[wpos_++] = (byte)(val>>>24);
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else {
                // Head 0x0B carries all eight bytes, so the reader adds no sign bits.
                buf_[wpos_++] = (byte)(0x0B); //       00001011
                buf_[wpos_++] = (byte)(val>>>56);
                buf_[wpos_++] = (byte)(val>>>48);
                buf_[wpos_++] = (byte)(val>>>40);
                buf_[wpos_++] = (byte)(val>>>32);
                buf_[wpos_++] = (byte)(val>>>24);
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            }
        }
        // wpos is published only after every byte of the value is in place.
        wpos = wpos_;
    }

    /**
     * write long array
     * @param vals long values
     * @param len count of values to write
     * @see #writeLong(long)
     */
    public final void writeLong(long[] vals, int len) {
        // Applies the encoding of writeLong(long) to vals[0..len-1], with one assureSize for the
        // worst case of nine bytes per value; len larger than vals.length fails on the array
        // index.
        assureSize(len*9);
        byte[] buf_ = b;
        int wpos_ = wpos;
        for ( int i = 0; i < len; i++ ) {
            long val = vals[i];
            if ( val >= 0 ) { // >= 0: +-0000...
                if ( val <= 0x00003F ) { // only 6 bit
                    buf_[wpos_++] = (byte)(0x80L|(0x3FL& val)); // 15:   10123456
                } else if ( val <= 0x000FFF ) {
                    buf_[wpos_++] = (byte)(0xC0L|(0x0FL&(val>>>8))); // 12:   11001234
                    buf_[wpos_++] = (byte)val;
                } else if ( val <= 0x0FFFFF ) {
                    buf_[wpos_++] = (byte)(0xD0L|(0x0FL&(val>>>16))); // 20:   11010000
                    buf_[wpos_++] = (byte)(val>>>8);
                    buf_[wpos_++] = (byte)val;
                } else if ( val <= 0x00000FFFFFFFL ) { // 28
                    buf_[wpos_++] = (byte)(0xE0L|(0x0FL&(val>>>24))); //       11100000
                    buf_[wpos_++] = (byte)(val>>>16);
                    buf_[wpos_++] = (byte)(val>>>8);
                    buf_[wpos_++] = (byte)val;
                } else if ( val <= 0x0000FFFFFFFFL ) { // 32
                    buf_[wpos_++] = (byte)(0xF0L); //       11110000
                    buf_[wpos_++] = (byte)(val>>>24);
                    buf_[wpos_++] = (byte)(val>>>16);
                    buf_[wpos_++] = (byte)(val>>>8);
                    buf_[wpos_++] = (byte)val;
                } else if ( val <= 0x000000FFFFFFFFFFL ) { // 40
                    buf_[wpos_++] = (byte)(0xF1L); //       11110001
                    buf_[wpos_++] = (byte)(val>>>32);
                    buf_[wpos_++] = (byte)(val>>>24);
                    buf_[wpos_++] = (byte)(val>>>16);
                    buf_[wpos_++] = (byte)(val>>>8);
                    buf_[wpos_++] = (byte)val;
                } else if ( val <= 0x0000FFFFFFFFFFFFL ) { // 48
                    buf_[wpos_++] = (byte)(0xF2L); //       11110010
                    buf_[wpos_++] = (byte)(val>>>40);
                    buf_[wpos_++] = (byte)(val>>>32);
                    buf_[wpos_++] = (byte)(val>>>24);
                    buf_[wpos_++] = (byte)(val>>>16);
                    buf_[wpos_++] = (byte)(val>>>8);
                    buf_[wpos_++] = (byte)val;
                } else if ( val <= 0x00FFFFFFFFFFFFFFL ) { // 56
                    buf_[wpos_++] = (byte)(0xF3L); //       11110011
                    buf_[wpos_++] = (byte)(val>>>48);
                    buf_[wpos_++] = (byte)(val>>>40);
                    buf_[wpos_++] = (byte)(val>>>32);
                    buf_[wpos_++] = (byte)(val>>>24);
                    buf_[wpos_++] = (byte)(val>>>16);
                    buf_[wpos_++] = (byte)(val>>>8);
                    buf_[wpos_++] = (byte)val;
                } else {
                    buf_[wpos_++] = (byte)(0xF4L); //       11110100
                    buf_[wpos_++] = (byte)(val>>>56);
                    buf_[wpos_++] = (byte)(val>>>48);
                    buf_[wpos_++] = (byte)(val>>>40);
                    buf_[wpos_++] = (byte)(val>>>32);
                    buf_[wpos_++] = (byte)(val>>>24);
                    buf_[wpos_++] = (byte)(val>>>16);
                    buf_[wpos_++] = (byte)(val>>>8);
                    buf_[wpos_++] = (byte)val;
                }
            } else { // < 0: +-1111...
                if ( val >= - 0x000040 ) { // only 6 bit
                    buf_[wpos_++] = (byte)(0x7FL& val); // 15:   01123456
                } else if ( val >= - 0x001000 ) {
                    buf_[wpos_++] = (byte)(0x3FL&(val>>>8)); // 12:   00111234
                    buf_[wpos_++] = (byte)val;
                } else if ( val >= - 0x100000 ) {
                    buf_[wpos_++] = (byte)(0x2FL&(val>>>16)); // 20:   00100000
                    buf_[wpos_++] = (byte)(val>>>8);
                    buf_[wpos_++] = (byte)val;
                } else if ( val >= - 0x000010000000L ) { // 28
                    buf_[wpos_++] = (byte)(0x1FL&(val>>>24)); //       00010000
                    buf_[wpos_++] = (byte)(val>>>16);
                    buf_[wpos_++] = (byte)(val>>>8);
                    buf_[wpos_++] = (byte)val;
                } else if ( val >= 0x000000FF00000000L ) { // 40
                    buf_[wpos_++] = (byte)(0x0FL); //       00001111
                    buf_[wpos_++] = (byte)(val>>>24);
                    buf_[wpos_++] = (byte)(val>>>16);
                    buf_[wpos_++] = (byte)(val>>>8);
                    buf_[wpos_++] = (byte)val;
                } else if ( val >= 0x0000FF0000000000L ) { // 48
                    buf_[wpos_++] = (byte)(0x0EL); //       00001110
                    buf_[wpos_++] = (byte)(val>>>32);
                    buf_[wpos_++] = (byte)(val>>>24);
                    buf_[wpos_++] = (byte)(val>>>16);
                    buf_[wpos_++] = (byte)(val>>>8);
                    buf_[wpos_++] = (byte)val;
                } else if ( val >= 0x00FF000000000000L ) { // 56
                    buf_[wpos_++] = (byte)(0x0DL); //       00001101
                    buf_[wpos_++] = (byte)(val>>>40);
                    buf_[wpos_++] = (byte)(val>>>32);
                    buf_[wpos_++] = (byte)(val>>>24);
                    buf_[wpos_++] = (byte)(val>>>16);
                    buf_[wpos_++] = (byte)(val>>>8);
                    buf_[wpos_++] = (byte)val;
                } else if ( val >= 0xFF00000000000000L ) {
                    buf_[wpos_++] = (byte)(0x0C); //       00001100
                    buf_[wpos_++] = (byte)(val>>>48);
                    buf_[wpos_++] = (byte)(val>>>40);
                    buf_[wpos_++] = (byte)(val>>>32);
                    buf_[wpos_++] = (byte)(val>>>24);
                    buf_[wpos_++] = (byte)(val>>>16);
                    buf_[wpos_++] = (byte)(val>>>8);
                    buf_[wpos_++] = (byte)val;
                } else {
                    buf_[wpos_++] = (byte)(0x0B); //       00001011
                    buf_[wpos_++] = (byte)(val>>>56);
                    buf_[wpos_++] = (byte)(val>>>48);
                    buf_[wpos_++] = (byte)(val>>>40);
                    buf_[wpos_++] = (byte)(val>>>32);
                    buf_[wpos_++] = (byte)(val>>>24);
                    buf_[wpos_++] = (byte)(val>>>16);
                    buf_[wpos_++] = (byte)(val>>>8);
                    buf_[wpos_++] = (byte)val;
                }
            }
        }
        // The whole batch becomes visible at once; readLong(long[], int, int[]) reads it back with
        // the same len.
        wpos = wpos_;
    }

    /**
     * write long array, two numbers per long
     * @param vals long values
     * @param len count of values to write
     */
    public final void writeLong2(long[] vals, int len) {
        // Each long becomes two int varints, high half first. Each takes up to 5 bytes, hence 10
        // per entry. For example, 0x0000000500000003 is written as 0x85 0x83.
        assureSize(len*10);
        byte[] buf_ = b;
        int wpos_ = wpos;
        for ( int i = 0; i < len; i++ ) {
            // The top 32 bits are taken as a signed int, so a long with its sign bit set produces
            // a negative first number.
            int val = (int)(vals[i]>>>32);
            if ( val >= 0 ) { // >= 0: +-0000...
                if ( val <= 0x00003F ) { // only 6 bit
                    buf_[wpos_++] = (byte)(0x80|(0x3F& val)); // 15:   10123456
                } else if ( val <= 0x000FFF ) {
                    buf_[wpos_++] = (byte)(0xC0|(0x0F&(val>>>8))); // 12:   11001234
                    buf_[wpos_++] = (byte)val;
                } else if ( val <= 0x0FFFFF ) {
                    buf_[wpos_++] = (byte)(0xD0|(0x0F&(val>>>16))); // 20:   11010000
                    buf_[wpos_++] = (byte)(val>>>8);
                    buf_[wpos_++] = (byte)val;
                } else if ( val <= 0x00000FFFFFFF ) { // 28
                    buf_[wpos_++] = (byte)(0xE0|(0x0F&(val>>>24))); //       11100000
                    buf_[wpos_++] = (byte)(val>>>16);
                    buf_[wpos_++] = (byte)(val>>>8);
                    buf_[wpos_++] = (byte)val;
                } else {
                    // Values above 0x0FFFFFFF need all 32 bits: head 0xF0, then four bytes.
                    buf_[wpos_++] = (byte)(0xF0); //       11110000
                    buf_[wpos_++] = (byte)(val>>>24);
                    buf_[wpos_++] = (byte)(val>>>16);
                    buf_[wpos_++] = (byte)(val>>>8);
                    buf_[wpos_++] = (byte)val;
                }
            } else { // < 0: +-1111...
                if ( val >= - 0x000040 ) { // only 6 bit
                    buf_[wpos_++] = (byte)(0x7F& val); // 15:   01123456
                } else if ( val >= - 0x001000 ) {
                    buf_[wpos_++] = (byte)(0x3F&(val>>>8)); // 12:   00111234
                    buf_[wpos_++] = (byte)val;
                } else if ( val >= - 0x100000 ) {
                    buf_[wpos_++] = (byte)(0x2F&(val>>>16)); // 20:   00100000
                    buf_[wpos_++] = (byte)(val>>>8);
                    buf_[wpos_++] = (byte)val;
                } else if ( val >= - 0x10000000 ) { // 28
                    buf_[wpos_++] = (byte)(0x1F&(val>>>24)); //       00010000
                    buf_[wpos_++] = (byte)(val>>>16);
                    buf_[wpos_++] = (byte)(val>>>8);
                    buf_[wpos_++] = (byte)val;
                } else {
                    // Values below -0x10000000 use head 0x0F, then four raw bytes.
                    buf_[wpos_++] = (byte)(0x0F); //       00001111
                    buf_[wpos_++] = (byte)(val>>>24);
                    buf_[wpos_++] = (byte)(val>>>16);
                    buf_[wpos_++] = (byte)(val>>>8);
                    buf_[wpos_++] = (byte)val;
                }
            }
            // The (int) cast keeps the low 32 bits, again read as a signed value.
            val = (int)vals[i];
            if ( val >= 0 ) { // >= 0: +-0000...
                if ( val <= 0x00003F ) { // only 6 bit
                    buf_[wpos_++] = (byte)(0x80|(0x3F& val)); // 15:   10123456
                } else if ( val <= 0x000FFF ) {
                    buf_[wpos_++] = (byte)(0xC0|(0x0F&(val>>>8))); // 12:   11001234
                    buf_[wpos_++] = (byte)val;
                } else if ( val <= 0x0FFFFF ) {
                    buf_[wpos_++] = (byte)(0xD0|(0x0F&(val>>>16))); // 20:   11010000
                    buf_[wpos_++] = (byte)(val>>>8);
                    buf_[wpos_++] = (byte)val;
                } else if ( val <= 0x00000FFFFFFF ) { // 28
                    buf_[wpos_++] = (byte)(0xE0|(0x0F&(val>>>24))); //       11100000
                    buf_[wpos_++] = (byte)(val>>>16);
                    buf_[wpos_++] = (byte)(val>>>8);
                    buf_[wpos_++] = (byte)val;
                } else {
                    buf_[wpos_++] = (byte)(0xF0); //       11110000
                    buf_[wpos_++] = (byte)(val>>>24);
                    buf_[wpos_++] = (byte)(val>>>16);
                    buf_[wpos_++] = (byte)(val>>>8);
                    buf_[wpos_++] = (byte)val;
                }
            } else { // < 0: +-1111...
                if ( val >= - 0x000040 ) { // only 6 bit
                    buf_[wpos_++] = (byte)(0x7F& val); // 15:   01123456
                } else if ( val >= - 0x001000 ) {
                    buf_[wpos_++] = (byte)(0x3F&(val>>>8)); // 12:   00111234
                    buf_[wpos_++] = (byte)val;
                } else if ( val >= - 0x100000 ) {
                    buf_[wpos_++] = (byte)(0x2F&(val>>>16)); // 20:   00100000
                    buf_[wpos_++] = (byte)(val>>>8);
                    buf_[wpos_++] = (byte)val;
                } else if ( val >= - 0x10000000 ) { // 28
                    buf_[wpos_++] = (byte)(0x1F&(val>>>24)); //       00010000
                    buf_[wpos_++] = (byte)(val>>>16);
                    buf_[wpos_++] = (byte)(val>>>8);
                    buf_[wpos_++] = (byte)val;
                } else {
                    buf_[wpos_++] = (byte)(0x0F); //       00001111
                    buf_[wpos_++] = (byte)(val>>>24);
                    buf_[wpos_++] = (byte)(val>>>16);
                    buf_[wpos_++] = (byte)(val>>>8);
                    buf_[wpos_++] = (byte)val;
                }
            }
        }
        wpos = wpos_;
    }

    /**
     * read longs stored as two numbers each
     * @param vals array with values to be filled
     * @param len count inside array to be filled
     * @param pos position pos[0] read from, pos[0] is updated after reading
     * @see #writeLong2(long[], int)
     */
    public final void readLong2(long[] vals, int len, int[] pos) {
        // Decodes pairs written by writeLong2 with the same head table as readInt and rebuilds
        // each long. pos[0] must sit on the first head byte and ends just past the last pair.
        byte[] buf_ = b;
        int rpos_ = pos[0];
        int val1, val2;
        int head;
        for ( int i = 0; i < len; i++ ) {
            head = buf_[rpos_++]&0xFF;
            // decode head
            switch ( head>>4 ) {
            case 0: // head 00001111
                if ( head != 0x0F ) {
                    throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
                }
                val1 = buf_[rpos_++]&0xFF;
                val1 <<= 8;
                val1 |= buf_[rpos_++]&0xFF;
                val1 <<= 8;
                val1 |= buf_[rpos_++]&0xFF;
                val1 <<= 8;
                val1 |= buf_[rpos_++]&0xFF;
                break;
            case 1: // head 0001nnnn
                val1 = buf_[rpos_++]&0xFF;
                val1 <<= 8;
                val1 |= buf_[rpos_++]&0xFF;
                val1 <<= 8;
                val1 |= buf_[rpos_++]&0xFF;
                // The OR puts back the nibble at bits 24..27 and sets the sign bits 28..31; head
                // 0x1F with three zero bytes gives -0x1000000.
                val1 |= (head&0x0F)<<24|0xF0000000;
                break;
            case 2: // head 0010nnnn
                val1 = buf_[rpos_++]&0xFF;
                val1 <<= 8;
                val1 |= buf_[rpos_++]&0xFF;
                // head<<16 places 0010nnnn at bits 16..23, and OR-ing 0xFFF00000 sets bit 20 and
                // everything above it, so the 0010 prefix disappears under the ones.
                val1 |= head<<16 | 0xFFF00000;
                break;
            case 3: // head 0011nnnn
                val1 = buf_[rpos_++]&0xFF;
                // head<<8 places 0011nnnn at bits 8..15, and 0xFFFFF000 covers the prefix; the
                // bytes 0x3F 0x9C give -100.
                val1 |= head<<8 | 0xFFFFF000;
                break;
            case 4: case 5: case 6: case 7:
                // OR-ing with 0xFFFFFFC0 restores the sign bits above bit 5, so 0x7F gives -1 and
                // 0x40 gives -64.
                val1 = head | 0xFFFFFFC0; // head 01xxxxxx
                break;
            case 8: case 9: case 0xA: case 0xB:
                val1 = head&0x3F; // head 10xxxxxx
                break;
            case 0xC: // head 1100xxxx
                val1 = (head&0x0F)<<8;
                val1 |= buf_[rpos_++]&0xFF;
                break;
            case 0xD: // head 1101xxxx
                val1 = (head&0x0F)<<8;
                val1 |= buf_[rpos_++]&0xFF;
                val1 <<= 8;
                val1 |= buf_[rpos_++]&0xFF;
                break;
            case 0xE: // head 1110xxxx
                val1 = (head&0x0F)<<8;
                val1 |= buf_[rpos_++]&0xFF;
                val1 <<= 8;
                val1 |= buf_[rpos_++]&0xFF;
                val1 <<= 8;
                val1 |= buf_[rpos_++]&0xFF;
                break;
            case 0xF: // head 11110000
                if ( head != 0xF0 ) {
                    throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
                }
                val1 = buf_[rpos_++]&0xFF;
                val1 <<= 8;
                val1 |= buf_[rpos_++]&0xFF;
                val1 <<= 8;
                val1 |= buf_[rpos_++]&0xFF;
                val1 <<= 8;
                val1 |= buf_[rpos_++]&0xFF;
                break;
            default:
                throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
            }
            head = buf_[rpos_++]&0xFF;
            // decode head
            switch ( head>>4 ) {
            case 0: // head 00001111
                if ( head != 0x0F ) {
                    throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
                }
                val2 = buf_[rpos_++]&0xFF;
                val2 <<= 8;
                val2 |= buf_[rpos_++]&0xFF;
                val2 <<= 8;
                val2 |= buf_[rpos_++]&0xFF;
                val2 <<= 8;
                val2 |= buf_[rpos_++]&0xFF;
                break;
            case 1: // head 0001nnnn
                val2 = buf_[rpos_++]&0xFF;
                val2 <<= 8;
                val2 |= buf_[rpos_++]&0xFF;
                val2 <<= 8;
                val2 |= buf_[rpos_++]&0xFF;
                val2 |= (head&0x0F)<<24|0xF0000000;
                break;
            case 2: // head 0010nnnn
                val2 = buf_[rpos_++]&0xFF;
                val2 <<= 8;
                val2 |= buf_[rpos_++]&0xFF;
                val2 |= head<<16 | 0xFFF00000;
                break;
            case 3: // head 0011nnnn
                val2 = buf_[rpos_++]&0xFF;
                val2 |= head<<8 | 0xFFFFF000;
                break;
            case 4: case 5: case 6: case 7:
                val2 = head | 0xFFFFFFC0; // head 01xxxxxx
                break;
            case 8: case 9: case 0xA: case 0xB:
                val2 = head&0x3F; // head 10xxxxxx
                break;
            case 0xC: // head 1100xxxx
                val2 = (head&0x0F)<<8;
                val2 |= buf_[rpos_++]&0xFF;
                break;
            case 0xD: // head 1101xxxx
                val2 = (head&0x0F)<<8;
                val2 |= buf_[rpos_++]&0xFF;
                val2 <<= 8;
                val2 |= buf_[rpos_++]&0xFF;
                break;
            case 0xE: // head 1110xxxx
                val2 = (head&0x0F)<<8;
                val2 |= buf_[rpos_++]&0xFF;
                val2 <<= 8;
                val2 |= buf_[rpos_++]&0xFF;
                val2 <<= 8;
                val2 |= buf_[rpos_++]&0xFF;
                break;
            case 0xF: // head 11110000
                if ( head != 0xF0 ) {
                    throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
                }
                val2 = buf_[rpos_++]&0xFF;
                val2 <<= 8;
                val2 |= buf_[rpos_++]&0xFF;
                val2 <<= 8;
                val2 |= buf_[rpos_++]&0xFF;
                val2 <<= 8;
                val2 |= buf_[rpos_++]&0xFF;
                break;
            default:
                throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
            }
            // val2 is masked to 32 bits so that its sign bits do not spill into the high half. For
            // example, val1 5 and val2 -1 give 0x00000005FFFFFFFF.
            vals[i] = ((long)val1)<<32 | 0x00000000FFFFFFFFL&(long)val2;
        }
        pos[0] = rpos_;
    }

    /**
     * write long array, two unsigned numbers per long
     * @param vals long values
     * @param len count of values to write
     */
    public final void writeLong2b(long[] vals, int len) {
        // Unsigned variant with a 3-bit prefix scale. 0xxxxxxx holds 0..127, 100 and 101 and 110
        // carry 13, 21 and 29 bits, and 0xE0 is followed by four full bytes. For example, 200
        // becomes 0x80 0xC8. Each entry takes at most 10 bytes.
        assureSize(len*10);
        byte[] buf_ = b;
        int wpos_ = wpos;
        for ( int i = 0; i < len; i++ ) {
            int val = (int)(vals[i]>>>32);
            // val == (val & mask) holds only when no bit outside the mask is set, so any negative
            // half, with its sign bit set, falls through to the five-byte 0xE0 form.
            if ( val == (val&0x0000007F )) { // only 7 bit
                buf_[wpos_++] = (byte)val;
            } else if ( val == (val&0x00001FFF )) { // 13 bit
                // val>>>8 is at most 0x1F here, so the OR with 0x80 gives 100xxxxx.
                buf_[wpos_++] = (byte)(0x80|(val>>>8)); // 100...
                buf_[wpos_++] = (byte)val;
            } else if ( val == (val&0x001FFFFF) ) { // 21
                // 0xA0 is the prefix 101, and the top five of the 21 bits sit below it.
                buf_[wpos_++] = (byte)(0xA0|(val>>>16)); // 101.......
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else if ( val == (val&0x1FFFFFFF) ) { // 29
                // 0xC0 is the prefix 110, with bits 24..28 in the low five bits of the head.
                buf_[wpos_++] = (byte)(0xC0|(val>>>24)); //       110...
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else {
                // The head carries no value bits; the value follows as four big-endian bytes.
                buf_[wpos_++] = (byte)(0xE0); //       111 32 bit
                buf_[wpos_++] = (byte)(val>>>24);
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            }
            val = (int)vals[i];
            if ( val == (val&0x0000007F )) { // only 7 bit
                buf_[wpos_++] = (byte)val;
            } else if ( val == (val&0x00001FFF )) { // 13 bit
                buf_[wpos_++] = (byte)(0x80|(val>>>8)); // 100...
                buf_[wpos_++] = (byte)val;
            } else if ( val == (val&0x001FFFFF) ) { // 21
                buf_[wpos_++] = (byte)(0xA0|(val>>>16)); // 101.......
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else if ( val == (val&0x1FFFFFFF) ) { // 29
                buf_[wpos_++] = (byte)(0xC0|(val>>>24)); //       110...
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else {
                buf_[wpos_++] = (byte)(0xE0); //       111 32 bit
                buf_[wpos_++] = (byte)(val>>>24);
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            }
        }
        wpos = wpos_;
    }

    /**
     * read longs stored as two unsigned numbers each
     * @param vals array with values to be filled
     * @param len count inside array to be filled
     * @param pos position pos[0] read from, pos[0] is updated after reading
     * @see #writeLong2b(long[], int)
     */
    public final void readLong2b(long[] vals, int len, int[] pos) {
        // Reads pairs written by writeLong2b; it must be used with that writer, because its heads
        // mean something else in the signed scheme of readLong2.
        byte[] buf_ = b;
        int rpos_ = pos[0];
        int val1, val2;
        int head;
        for ( int i = 0; i < len; i++ ) {
            head = buf_[rpos_++]&0xFF;
            // decode head
            switch ( head>>5 ) {
            case 0: case 1: case 2: case 3: // head 0xxxxxxx
                val1 = head&0x7F;
                break;
            case 4: // head 100xxxxx
                val1 = head&0x1F;
                val1 <<= 8;
                // The bytes 0x80 0xC8 decode to (0 << 8) | 0xC8 = 200.
                val1 |= buf_[rpos_++]&0xFF;
                break;
            case 5: // head 101xxxxx
                val1 = head&0x1F;
                val1 <<= 8;
                val1 |= buf_[rpos_++]&0xFF;
                val1 <<= 8;
                val1 |= buf_[rpos_++]&0xFF;
                break;
            case 6: // head 110xxxxx
                val1 = head&0x1F;
                val1 <<= 8;
                val1 |= buf_[rpos_++]&0xFF;
                val1 <<= 8;
                val1 |= buf_[rpos_++]&0xFF;
                val1 <<= 8;
                val1 |= buf_[rpos_++]&0xFF;
                break;
            case 7: // head 111xxxxx
                // Any 111 head other than 0xE0 throws, since 0xE0 is the only head this scheme
                // writes with that prefix.
                if ( head != 0xE0 ) {
                    throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
                }
                val1 = buf_[rpos_++]&0xFF;
                val1 <<= 8;
                val1 |= buf_[rpos_++]&0xFF;
                val1 <<= 8;
                val1 |= buf_[rpos_++]&0xFF;
                val1 <<= 8;
                val1 |= buf_[rpos_++]&0xFF;
                break;
            default:
                throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
            }

            head = buf_[rpos_++]&0xFF;
            // decode head
            switch ( head>>5 ) {
            case 0: case 1: case 2: case 3: // head 0xxxxxxx
                val2 = head&0x7F;
                break;
            case 4: // head 100xxxxx
                val2 = head&0x1F;
                val2 <<= 8;
                val2 |= buf_[rpos_++]&0xFF;
                break;
            case 5: // head 101xxxxx
                val2 = head&0x1F;
                val2 <<= 8;
                val2 |= buf_[rpos_++]&0xFF;
                val2 <<= 8;
                val2 |= buf_[rpos_++]&0xFF;
                break;
            case 6: // head 110xxxxx
                val2 = head&0x1F;
                val2 <<= 8;
                val2 |= buf_[rpos_++]&0xFF;
                val2 <<= 8;
                val2 |= buf_[rpos_++]&0xFF;
                val2 <<= 8;
                val2 |= buf_[rpos_++]&0xFF;
                break;
            case 7: // head 111xxxxx
                if ( head != 0xE0 ) {
                    throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
                }
                val2 = buf_[rpos_++]&0xFF;
                val2 <<= 8;
                val2 |= buf_[rpos_++]&0xFF;
                val2 <<= 8;
                val2 |= buf_[rpos_++]&0xFF;
                val2 <<= 8;
                val2 |= buf_[rpos_++]&0xFF;
                break;
            default:
                throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
            }
            // Joins the halves exactly as readLong2 does: the first decoded number goes to the
            // upper 32 bits and the second is masked into the lower 32.
            vals[i] = ((long)val1)<<32 | 0x00000000FFFFFFFFL&(long)val2;
        }
        pos[0] = rpos_;
    }

    /**
     * write long with 64 bit just bytes
     * @param vals long values
     * @param len count of values to write
     */
    public final void writeLong64(long[] vals, int len) {
        // A fixed eight big-endian bytes per value with no head, so len values take exactly len*8
        // bytes and any entry can be found by arithmetic.
        assureSize(len*8);
        byte[] buf_ = b;
        int wpos_ = wpos;
        for ( int i = 0; i < len; i++ ) {
            final long val = vals[i];
            buf_[wpos_] = (byte)(val>>>56);
            buf_[wpos_+1] = (byte)(val>>>48);
            buf_[wpos_+2] = (byte)(val>>>40);
            buf_[wpos_+3] = (byte)(val>>>32);
            buf_[wpos_+4] = (byte)(val>>>24);
            buf_[wpos_+5] = (byte)(val>>>16);
            buf_[wpos_+6] = (byte)(val>>>8);
            // The buffer offsets are computed from wpos_, which moves by 8 only after all eight
            // bytes are stored.
            buf_[wpos_+7] = (byte)val;
            wpos_ += 8;
        }
        wpos = wpos_;
    }

    /**
     * read longs stored as 8 raw bytes each
     * @param vals array with values to be filled
     * @param len count inside array to be filled
     * @param pos position pos[0] read from, pos[0] is updated after reading
     * @see #writeLong64(long[], int)
     */
    public final void readLong64(long[] vals, int len, int[] pos) {
        byte[] buf_ = b;
        int rpos_ = pos[0];
        long val;
        for ( int i = 0; i < len; i++ ) {
            // Each byte is masked to 0..255 before shifting, so the sign extension of a negative
            // byte does not fill the upper bits.
            val = (0x00000000000000FFL&(long)buf_[rpos_]) << 56 | (0x00000000000000FFL&(long)buf_[rpos_+1]) << 48 |
                    (0x00000000000000FFL&(long)buf_[rpos_+2]) << 40 | (0x00000000000000FFL&(long)buf_[rpos_+3]) << 32 |
                    (0x00000000000000FFL&(long)buf_[rpos_+4]) << 24 | (0x00000000000000FFL&(long)buf_[rpos_+5]) << 16 |
                    (0x00000000000000FFL&(long)buf_[rpos_+6]) << 8 | (0x00000000000000FFL&(long)buf_[rpos_+7]);
            vals[i] = val;
            rpos_ += 8;
        }
        pos[0] = rpos_;
    }

    /**
     * write positive long array
     * @param vals long values
     * @param len count of values to write
     * @see #writeLong(long)
     */
    public final void writePositiveLong(long[] vals, int len) {
        // Uses only the non-negative half of the writeLong scheme, so readPositiveLong can reject
        // every negative head.
        assureSize(len*9);
        byte[] buf_ = b;
        int wpos_ = wpos;
        for ( int i = 0; i < len; i++ ) {
            final long val = vals[i];
            // A negative value throws before wpos is updated. Bytes already placed for earlier
            // entries are in the array but are not counted as written.
            if ( val < 0 ) {
                throw new IllegalArgumentException("negative long");
            }
            if ( val <= 0x00003F ) { // only 6 bit
                buf_[wpos_++] = (byte)(0x80L|(0x3FL& val)); // 15:   10123456
            } else if ( val <= 0x000FFF ) {
                buf_[wpos_++] = (byte)(0xC0L|(0x0FL&(val>>>8))); // 12:   11001234
                buf_[wpos_++] = (byte)val;
            } else if ( val <= 0x0FFFFF ) {
                buf_[wpos_++] = (byte)(0xD0L|(0x0FL&(val>>>16))); // 20:   11010000
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else if ( val <= 0x00000FFFFFFFL ) { // 28
                buf_[wpos_++] = (byte)(0xE0L|(0x0FL&(val>>>24))); //       11100000
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else if ( val <= 0x0000FFFFFFFFL ) { // 32
                buf_[wpos_++] = (byte)(0xF0L); //       11110000
                buf_[wpos_++] = (byte)(val>>>24);
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else if ( val <= 0x000000FFFFFFFFFFL ) { // 40
                buf_[wpos_++] = (byte)(0xF1L); //       11110001
                buf_[wpos_++] = (byte)(val>>>32);
                buf_[wpos_++] = (byte)(val>>>24);
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else if ( val <= 0x0000FFFFFFFFFFFFL ) { // 48
                buf_[wpos_++] = (byte)(0xF2L); //       11110010
                buf_[wpos_++] = (byte)(val>>>40);
                buf_[wpos_++] = (byte)(val>>>32);
                buf_[wpos_++] = (byte)(val>>>24);
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else if ( val <= 0x00FFFFFFFFFFFFFFL ) { // 56
                buf_[wpos_++] = (byte)(0xF3L); //       11110011
                buf_[wpos_++] = (byte)(val>>>48);
                buf_[wpos_++] = (byte)(val>>>40);
                buf_[wpos_++] = (byte)(val>>>32);
                buf_[wpos_++] = (byte)(val>>>24);
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else {
                buf_[wpos_++] = (byte)(0xF4L); //       11110100
                buf_[wpos_++] = (byte)(val>>>56);
                buf_[wpos_++] = (byte)(val>>>48);
                buf_[wpos_++] = (byte)(val>>>40);
                buf_[wpos_++] = (byte)(val>>>32);
                buf_[wpos_++] = (byte)(val>>>24);
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            }
        }
        wpos = wpos_;
    }

    /**
     * write long delta
     * @param vals long values
     * @param len count of values to write
     * @see #writeLong(long)
     */
    public final void writeLongDelta(long[] vals, int len) {
        // Writes the difference from the previous value, the first value against 0, in the
        // writeLong scheme. For example, 100, 105, 103 give deltas 100, 5, -2 and the bytes 0xC0
        // 0x64, 0x85, 0x7E.
        assureSize(len*9);
        long last = 0L;
        byte[] buf_ = b;
        int wpos_ = wpos;
        for ( int i = 0; i < len; i++ ) {
            final long val = vals[i];
            // The subtraction wraps in two's complement for extreme pairs, and readLongDelta's
            // addition wraps back the same way.
            final long delta = val - last;
            last = val;
            if ( delta >= 0 ) { // >= 0: +-0000...
                if ( delta <= 0x00003F ) { // only 6 bit
                    buf_[wpos_++] = (byte)(0x80L|(0x3FL& delta)); // 15:   10123456
                } else if ( delta <= 0x000FFF ) {
                    buf_[wpos_++] = (byte)(0xC0L|(0x0FL&(delta>>>8))); // 12:   11001234
                    buf_[wpos_++] = (byte)delta;
                } else if ( delta <= 0x0FFFFF ) {
                    buf_[wpos_++] = (byte)(0xD0L|(0x0FL&(delta>>>16))); // 20:   11010000
                    buf_[wpos_++] = (byte)(delta>>>8);
                    buf_[wpos_++] = (byte)delta;
                } else if ( delta <= 0x00000FFFFFFFL ) { // 28
                    buf_[wpos_++] = (byte)(0xE0L|(0x0FL&(delta>>>24))); //       11100000
                    buf_[wpos_++] = (byte)(delta>>>16);
                    buf_[wpos_++] = (byte)(delta>>>8);
                    buf_[wpos_++] = (byte)delta;
                } else if ( delta <= 0x0000FFFFFFFFL ) { // 32
                    buf_[wpos_++] = (byte)(0xF0L); //       11110000
                    buf_[wpos_++] = (byte)(delta>>>24);
                    buf_[wpos_++] = (byte)(delta>>>16);
                    buf_[wpos_++] = (byte)(delta>>>8);
                    buf_[wpos_++] = (byte)delta;
                } else if ( delta <= 0x000000FFFFFFFFFFL ) { // 40
                    buf_[wpos_++] = (byte)(0xF1L); //       11110001
                    buf_[wpos_++] = (byte)(delta>>>32);
                    buf_[wpos_++] = (byte)(delta>>>24);
                    buf_[wpos_++] = (byte)(delta>>>16);
                    buf_[wpos_++] = (byte)(delta>>>8);
                    buf_[wpos_++] = (byte)delta;
                } else if ( delta <= 0x0000FFFFFFFFFFFFL ) { // 48
                    buf_[wpos_++] = (byte)(0xF2L); //       11110010
                    buf_[wpos_++] = (byte)(delta>>>40);
                    buf_[wpos_++] = (byte)(delta>>>32);
                    buf_[wpos_++] = (byte)(delta>>>24);
                    buf_[wpos_++] = (byte)(delta>>>16);
                    buf_[wpos_++] = (byte)(delta>>>8);
                    buf_[wpos_++] = (byte)delta;
                } else if ( delta <= 0x00FFFFFFFFFFFFFFL ) { // 56
                    buf_[wpos_++] = (byte)(0xF3L); //       11110011
                    buf_[wpos_++] = (byte)(delta>>>48);
                    buf_[wpos_++] = (byte)(delta>>>40);
                    buf_[wpos_++] = (byte)(delta>>>32);
                    buf_[wpos_++] = (byte)(delta>>>24);
                    buf_[wpos_++] = (byte)(delta>>>16);
                    buf_[wpos_++] = (byte)(delta>>>8);
                    buf_[wpos_++] = (byte)delta;
                } else {
                    buf_[wpos_++] = (byte)(0xF4L); //       11110100
                    buf_[wpos_++] = (byte)(delta>>>56);
                    buf_[wpos_++] = (byte)(delta>>>48);
                    buf_[wpos_++] = (byte)(delta>>>40);
                    buf_[wpos_++] = (byte)(delta>>>32);
                    buf_[wpos_++] = (byte)(delta>>>24);
                    buf_[wpos_++] = (byte)(delta>>>16);
                    buf_[wpos_++] = (byte)(delta>>>8);
                    buf_[wpos_++] = (byte)delta;
                }
            } else { // < 0: +-1111...
                if ( delta >= - 0x000040 ) { // only 6 bit
                    buf_[wpos_++] = (byte)(0x7FL& delta); // 15:   01123456
                } else if ( delta >= - 0x001000 ) {
                    buf_[wpos_++] = (byte)(0x3FL&(delta>>>8)); // 12:   00111234
                    buf_[wpos_++] = (byte)delta;
                } else if ( delta >= - 0x100000 ) {
                    buf_[wpos_++] = (byte)(0x2FL&(delta>>>16)); // 20:   00100000
                    buf_[wpos_++] = (byte)(delta>>>8);
                    buf_[wpos_++] = (byte)delta;
                } else if ( delta >= - 0x000010000000L ) { // 28
                    buf_[wpos_++] = (byte)(0x1FL&(delta>>>24)); //       00010000
                    buf_[wpos_++] = (byte)(delta>>>16);
                    buf_[wpos_++] = (byte)(delta>>>8);
                    buf_[wpos_++] = (byte)delta;
                } else if ( delta >= 0x000000FF00000000L ) { // 40
                    buf_[wpos_++] = (byte)(0x0FL); //       00001111
                    buf_[wpos_++] = (byte)(delta>>>24);
                    buf_[wpos_++] = (byte)(delta>>>16);
                    buf_[wpos_++] = (byte)(delta>>>8);
                    buf_[wpos_++] = (byte)delta;
                } else if ( delta >= 0x0000FF0000000000L ) { // 48
                    buf_[wpos_++] = (byte)(0x0EL); //       00001110
                    buf_[wpos_++] = (byte)(delta>>>32);
                    buf_[wpos_++] = (byte)(delta>>>24);
                    buf_[wpos_++] = (byte)(delta>>>16);
                    buf_[wpos_++] = (byte)(delta>>>8);
                    buf_[wpos_++] = (byte)delta;
                } else if ( delta >= 0x00FF000000000000L ) { // 56
                    buf_[wpos_++] = (byte)(0x0DL); //       00001101
                    buf_[wpos_++] = (byte)(delta>>>40);
                    buf_[wpos_++] = (byte)(delta>>>32);
                    buf_[wpos_++] = (byte)(delta>>>24);
                    buf_[wpos_++] = (byte)(delta>>>16);
                    buf_[wpos_++] = (byte)(delta>>>8);
                    buf_[wpos_++] = (byte)delta;
                } else if ( delta >= 0xFF00000000000000L ) {
                    buf_[wpos_++] = (byte)(0x0C); //       00001100
                    buf_[wpos_++] = (byte)(delta>>>48);
                    buf_[wpos_++] = (byte)(delta>>>40);
                    buf_[wpos_++] = (byte)(delta>>>32);
                    buf_[wpos_++] = (byte)(delta>>>24);
                    buf_[wpos_++] = (byte)(delta>>>16);
                    buf_[wpos_++] = (byte)(delta>>>8);
                    buf_[wpos_++] = (byte)delta;
                } else {
                    buf_[wpos_++] = (byte)(0x0B); //       00001011
                    buf_[wpos_++] = (byte)(delta>>>56);
                    buf_[wpos_++] = (byte)(delta>>>48);
                    buf_[wpos_++] = (byte)(delta>>>40);
                    buf_[wpos_++] = (byte)(delta>>>32);
                    buf_[wpos_++] = (byte)(delta>>>24);
                    buf_[wpos_++] = (byte)(delta>>>16);
                    buf_[wpos_++] = (byte)(delta>>>8);
                    buf_[wpos_++] = (byte)delta;
                }
            }
        }
        wpos = wpos_;
    }

    /**
     * read long
     * @param pos position pos[0] read from, pos[0] is updated after reading
     * @see #writeLong(long)
     */
    public final long readLong(int[] pos) {
        // Decodes one writeLong value at pos[0]. Each branch stores the advanced cursor in pos[0]
        // before returning. A head outside the table throws IllegalArgumentException and leaves
        // pos[0] unchanged.
        int rpos_ = pos[0];
        byte[] buf_ = b;
        long head = (long)buf_[rpos_++]&0xFF;
        // decode head
        switch ( ((int)head)>>4 ) {
        case 15:
            switch((int)head) {
            // 0xF0 to 0xF4 read 4 to 8 bytes as an unsigned number. The writers use them only for
            // non-negative values, so no sign bits are added.
            case 0xF0:
                {
                    long val = ((long)buf_[rpos_++]&0xFFL);
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    pos[0] = rpos_;
                    return val;
                }
            case 0xF1:
                {
                    long val = ((long)buf_[rpos_++]&0xFFL);
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    pos[0] = rpos_;
                    return val;
                }
            case 0xF2:
                {
                    long val = ((long)buf_[rpos_++]&0xFFL);
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    pos[0] = rpos_;
                    return val;
                }
            case 0xF3:
                {
                    long val = ((long)buf_[rpos_++]&0xFFL);
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    pos[0] = rpos_;
                    return val;
                }
            case 0xF4:
                {
                    long val = ((long)buf_[rpos_++]&0xFFL);
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    pos[0] = rpos_;
                    return val;
                }
            default:
                throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
            }
        // Heads 0x0B to 0x0F are the wide negative forms. Each ORs ones above its payload to
        // restore the sign.
        case 0:
            switch ( ((int)head) ) {
            case 0xB:
                {
                    long val = ((long)buf_[rpos_++]&0xFFL);
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    pos[0] = rpos_;
                    return val;
                }
            case 0xC:
                {
                    long val = ((long)buf_[rpos_++]&0xFFL);
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    pos[0] = rpos_;
                    // Seven payload bytes cover bits 0..55, and the top byte is set to 0xFF.
                    return val | 0xFF00000000000000L;
                }
            case 0xD:
                {
                    long val = ((long)buf_[rpos_++]&0xFFL);
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    pos[0] = rpos_;
                    return val | 0xFFFF000000000000L;
                }
            case 0xE:
                {
                    long val = ((long)buf_[rpos_++]&0xFFL);
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    pos[0] = rpos_;
                    return val | 0xFFFFFF0000000000L;
                }
            case 0xF:
                {
                    long val = ((long)buf_[rpos_++]&0xFFL);
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    val <<= 8;
                    val |= (long)buf_[rpos_++]&0xFFL;
                    pos[0] = rpos_;
                    return val | 0xFFFFFFFF00000000L;
                }
            default:
                throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
            }
        case 1:
            {
                long val = ((long)buf_[rpos_++]&0xFFL);
                val <<= 8;
                val |= (long)buf_[rpos_++]&0xFFL;
                val <<= 8;
                val |= (long)buf_[rpos_++]&0xFFL;
                pos[0] = rpos_;
                // The nibble goes to bits 24..27 and ones fill from bit 28 up; head 0x1F with
                // three zero bytes decodes to -0x1000000.
                return val | ((head&0xFL)<<24)|0xFFFFFFFFF0000000L;
            }
        case 2:
            {
                long val = ((long)buf_[rpos_++]&0xFFL);
                val <<= 8;
                val |= (long)buf_[rpos_++]&0xFFL;
                pos[0] = rpos_;
                // head is the whole byte 0x2n. Its 0x20 bit lands in bit 21, which the mask
                // already sets, so only the nibble adds information.
                return val | (head<<16)|0xFFFFFFFFFFF00000L;
            }
        case 3:
            {
                long val = ((long)buf_[rpos_++]&0xFFL);
                pos[0] = rpos_;
                return val | (head<<8)|0xFFFFFFFFFFFFF000L;
            }
        case 4: case 5: case 6: case 7:
            pos[0] = rpos_;
            // For example, 0x40 gives -64 and 0x7F gives -1.
            return head|0xFFFFFFFFFFFFFFC0L;
        case 8: case 9: case 10: case 11:
            pos[0] = rpos_;
            return head&0x3FL;
        case 12:
            {
                long val = (long)buf_[rpos_++]&0xFFL;
                pos[0] = rpos_;
                // For example, head 0xC3 with the byte 0xE8 gives 0x3E8 = 1000.
                return val | ((head&0xFL)<<8);
            }
        case 13:
            {
                long val = (long)buf_[rpos_++]&0xFFL;
                val <<= 8;
                val |= (long)buf_[rpos_++]&0xFFL;
                pos[0] = rpos_;
                return val | ((head&0xFL)<<16);
            }
        case 14:
            {
                long val = (long)buf_[rpos_++]&0xFFL;
                val <<= 8;
                val |= (long)buf_[rpos_++]&0xFFL;
                val <<= 8;
                val |= (long)buf_[rpos_++]&0xFFL;
                pos[0] = rpos_;
                return val | ((head&0xFL)<<24);
            }
        default:
            throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
        }
    }

    /**
     * read long
     * @param vals array with values to be filled
     * @param len count inside array to be filled
     * @param pos position pos[0] read from, pos[0] is updated after reading
     * @see #writeLong(long)
     */
    public final void readLong(long[] vals, int len, int[] pos) {
        // The array form of readLong(int[]), with the same head table inlined, writing into
        // vals[0..len-1]. Java evaluates the operands of | left to right, so the successive
        // buf_[rpos_++] reads land in the shifts in the order written, most significant byte
        // first.
        byte[] buf_ = b;
        int rpos_ = pos[0];
        long head;
        for ( int i = 0; i < len; i++ ) {
            head = (long)buf_[rpos_++]&0xFFL;
            // decode head
            switch ( ((int)head)>>4 ) {
            case 15:
                switch((int)head) {
                case 0xF0:
                    vals[i] = (((long)buf_[rpos_++]&0xFFL)<<24)|(((long)buf_[rpos_++]&0xFFL)<<16)|
                    (((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL));
                    // continue is needed because the inner switch sits inside case 15. A break
                    // would leave only the inner switch and then fall into case 0 of the outer
                    // switch, decoding the same head a second time.
                    continue;
                case 0xF1:
                    vals[i] = (((long)buf_[rpos_++]&0xFFL)<<32)|(((long)buf_[rpos_++]&0xFFL)<<24)|
                    (((long)buf_[rpos_++]&0xFFL)<<16)|(((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL));
                    continue;
                case 0xF2:
                    vals[i] = (((long)buf_[rpos_++]&0xFFL)<<40)|(((long)buf_[rpos_++]&0xFFL)<<32)|
                    (((long)buf_[rpos_++]&0xFFL)<<24)|(((long)buf_[rpos_++]&0xFFL)<<16)|(((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL));
                    continue;
                case 0xF3:
                    vals[i] = (((long)buf_[rpos_++]&0xFFL)<<48)|(((long)buf_[rpos_++]&0xFFL)<<40)|(((long)buf_[rpos_++]&0xFFL)<<32)|
                    (((long)buf_[rpos_++]&0xFFL)<<24)|(((long)buf_[rpos_++]&0xFFL)<<16)|(((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL));
                    continue;
                case 0xF4:
                    vals[i] = (((long)buf_[rpos_++]&0xFFL)<<56)|(((long)buf_[rpos_++]&0xFFL)<<48)|(((long)buf_[rpos_++]&0xFFL)<<40)|
                    (((long)buf_[rpos_++]&0xFFL)<<32)|(((long)buf_[rpos_++]&0xFFL)<<24)|(((long)buf_[rpos_++]&0xFFL)<<16)|
                    (((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL));
                    continue;
                default:
                    throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
                }
            case 0:
                switch ( ((int)head) ) {
                // The inner switch under case 0 accepts only 0x0B to 0x0F; its branches also leave
                // through continue for the reason given for case 15.
                case 0xB:
                    vals[i] = (((long)buf_[rpos_++]&0xFFL)<<56)|(((long)buf_[rpos_++]&0xFFL)<<48)|(((long)buf_[rpos_++]&0xFFL)<<40)|
                    (((long)buf_[rpos_++]&0xFFL)<<32)|(((long)buf_[rpos_++]&0xFFL)<<24)|(((long)buf_[rpos_++]&0xFFL)<<16)|
                    (((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL));
                    continue;
                case 0xC:
                    vals[i] = (((long)buf_[rpos_++]&0xFFL)<<48)|(((long)buf_[rpos_++]&0xFFL)<<40)|(((long)buf_[rpos_++]&0xFFL)<<32)|
                    (((long)buf_[rpos_++]&0xFFL)<<24)|(((long)buf_[rpos_++]&0xFFL)<<16)|(((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL))
                    | 0xFF00000000000000L;
                    continue;
                case 0xD:
                    vals[i] = (((long)buf_[rpos_++]&0xFFL)<<40)|(((long)buf_[rpos_++]&0xFFL)<<32)|(((long)buf_[rpos_++]&0xFFL)<<24)|
                    (((long)buf_[rpos_++]&0xFFL)<<16)|(((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL))
                    | 0xFFFF000000000000L;
                    continue;
                case 0xE:
                    vals[i] = (((long)buf_[rpos_++]&0xFFL)<<32)|(((long)buf_[rpos_++]&0xFFL)<<24)|(((long)buf_[rpos_++]&0xFFL)<<16)|
                    (((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL))
                    | 0xFFFFFF0000000000L;
                    continue;
                case 0xF:
                    vals[i] = (((long)buf_[rpos_++]&0xFFL)<<24)|(((long)buf_[rpos_++]&0xFFL)<<16)|(((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL))
                    | 0xFFFFFFFF00000000L;
                    continue;
                default:
                    throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
                }
            case 1:
                vals[i] = (((long)buf_[rpos_++]&0xFFL)<<16)|(((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL))
                |((head&0xFL)<<24)| 0xFFFFFFFFF0000000L;
                break;
            case 2:
                vals[i] = (((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL))
                        |(head<<16)|0xFFFFFFFFFFF00000L;
                break;
            case 3:
                vals[i] = (((long)buf_[rpos_++]&0xFFL))
                |(head<<8)|0xFFFFFFFFFFFFF000L;
                break;
            case 4: case 5: case 6: case 7:
                vals[i] = head|0xFFFFFFFFFFFFFFC0L;
                break;
            case 8: case 9: case 10: case 11:
                vals[i] = head&0x3FL;
                break;
            case 12:
                vals[i] = (((long)buf_[rpos_++]&0xFFL))|((head&0xFL)<<8);
                break;
            case 13:
                vals[i] = (((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL))|
                ((head&0xFL)<<16);
                break;
            case 14:
                vals[i] = (((long)buf_[rpos_++]&0xFFL)<<16)|(((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL))
                |((head&0xFL)<<24);
                break;
            default:
                throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
            }
        }
        // pos[0] is updated only after all len values decode. A bad head throws with the cursor
        // unchanged but with vals already filled for the earlier entries.
        pos[0] = rpos_;
    }

    /**
     * read positive long
     * @param vals array with values to be filled
     * @param len count inside array to be filled
     * @param pos position pos[0] read from, pos[0] is updated after reading
     * @see #writePositiveLong(long[], int)
     */
    public final void readPositiveLong(long[] vals, int len, int[] pos) {
        // Accepts only heads 0x80 and above (nibbles 8 to 15), which is what writePositiveLong
        // produces; any head of the negative forms throws.
        byte[] buf_ = b;
        int rpos_ = pos[0];
        long head;
        for ( int i = 0; i < len; i++ ) {
            head = (long)buf_[rpos_++]&0xFFL;
            // decode head
            switch ( ((int)head)>>4 ) {
            case 15:
                switch((int)head) {
                case 0xF0:
                    vals[i] = (((long)buf_[rpos_++]&0xFFL)<<24)|(((long)buf_[rpos_++]&0xFFL)<<16)|
                    (((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL));
                    continue;
                case 0xF1:
                    vals[i] = (((long)buf_[rpos_++]&0xFFL)<<32)|(((long)buf_[rpos_++]&0xFFL)<<24)|
                    (((long)buf_[rpos_++]&0xFFL)<<16)|(((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL));
                    continue;
                case 0xF2:
                    vals[i] = (((long)buf_[rpos_++]&0xFFL)<<40)|(((long)buf_[rpos_++]&0xFFL)<<32)|
                    (((long)buf_[rpos_++]&0xFFL)<<24)|(((long)buf_[rpos_++]&0xFFL)<<16)|(((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL));
                    continue;
                case 0xF3:
                    vals[i] = (((long)buf_[rpos_++]&0xFFL)<<48)|(((long)buf_[rpos_++]&0xFFL)<<40)|(((long)buf_[rpos_++]&0xFFL)<<32)|
                    (((long)buf_[rpos_++]&0xFFL)<<24)|(((long)buf_[rpos_++]&0xFFL)<<16)|(((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL));
                    continue;
                case 0xF4:
                    vals[i] = (((long)buf_[rpos_++]&0xFFL)<<56)|(((long)buf_[rpos_++]&0xFFL)<<48)|(((long)buf_[rpos_++]&0xFFL)<<40)|
                    (((long)buf_[rpos_++]&0xFFL)<<32)|(((long)buf_[rpos_++]&0xFFL)<<24)|(((long)buf_[rpos_++]&0xFFL)<<16)|
                    (((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL));
                    continue;
                default:
                    throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
                }
            case 8: case 9: case 10: case 11:
                vals[i] = head&0x3FL;
                break;
            case 12:
                vals[i] = (((long)buf_[rpos_++]&0xFFL))|((head&0xFL)<<8);
                break;
            case 13:
                vals[i] = (((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL))|
                ((head&0xFL)<<16);
                break;
            case 14:
                vals[i] = (((long)buf_[rpos_++]&0xFFL)<<16)|(((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL))
                |((head&0xFL)<<24);
                break;
            default:
                throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
            }
        }
        pos[0] = rpos_;
    }

    /**
     * read long delta
     * @param vals array with values to be filled
     * @param len count inside array to be filled
     * @param pos position pos[0] read from, pos[0] is updated after reading
     * @see #writeLongDelta(long[], int)
     */
    public final void readLongDelta(long[] vals, int len, int[] pos) {
        // Each decoded delta is added to the running total last, which starts at 0 on every call.
        // The call must therefore start at the first value of a writeLongDelta run; starting in
        // the middle yields values shifted by the skipped sum.
        long last = 0L;
        byte[] buf_ = b;
        int rpos_ = pos[0];
        long head;
        for ( int i = 0; i < len; i++ ) {
            head = (long)buf_[rpos_++]&0xFFL;
            // decode head
            switch ( ((int)head)>>4 ) {
            case 15:
                switch((int)head) {
                case 0xF0:
                    last += (((long)buf_[rpos_++]&0xFFL)<<24)|(((long)buf_[rpos_++]&0xFFL)<<16)|
                    (((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL));
                    // The running total is stored after each step, so 0xC0 0x64, 0x85, 0x7E yield
                    // 100, 105, 103.
                    vals[i] = last;
                    continue;
                case 0xF1:
                    last += (((long)buf_[rpos_++]&0xFFL)<<32)|(((long)buf_[rpos_++]&0xFFL)<<24)|
                    (((long)buf_[rpos_++]&0xFFL)<<16)|(((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL));
                    vals[i] = last;
                    continue;
                case 0xF2:
                    last += (((long)buf_[rpos_++]&0xFFL)<<40)|(((long)buf_[rpos_++]&0xFFL)<<32)|
                    (((long)buf_[rpos_++]&0xFFL)<<24)|(((long)buf_[rpos_++]&0xFFL)<<16)|(((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL));
                    vals[i] = last;
                    continue;
                case 0xF3:
                    last += (((long)buf_[rpos_++]&0xFFL)<<48)|(((long)buf_[rpos_++]&0xFFL)<<40)|(((long)buf_[rpos_++]&0xFFL)<<32)|
                    (((long)buf_[rpos_++]&0xFFL)<<24)|(((long)buf_[rpos_++]&0xFFL)<<16)|(((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL));
                    vals[i] = last;
                    continue;
                case 0xF4:
                    last += (((long)buf_[rpos_++]&0xFFL)<<56)|(((long)buf_[rpos_++]&0xFFL)<<48)|(((long)buf_[rpos_++]&0xFFL)<<40)|
                    (((long)buf_[rpos_++]&0xFFL)<<32)|(((long)buf_[rpos_++]&0xFFL)<<24)|(((long)buf_[rpos_++]&0xFFL)<<16)|
                    (((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL));
                    vals[i] = last;
                    continue;
                default:
                    throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
                }
            case 0:
                switch ( ((int)head) ) {
                case 0xB:
                    last += (((long)buf_[rpos_++]&0xFFL)<<56)|(((long)buf_[rpos_++]&0xFFL)<<48)|(((long)buf_[rpos_++]&0xFFL)<<40)|
                    (((long)buf_[rpos_++]&0xFFL)<<32)|(((long)buf_[rpos_++]&0xFFL)<<24)|(((long)buf_[rpos_++]&0xFFL)<<16)|
                    (((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL));
                    vals[i] = last;
                    continue;
                case 0xC:
                    last += (((long)buf_[rpos_++]&0xFFL)<<48)|(((long)buf_[rpos_++]&0xFFL)<<40)|(((long)buf_[rpos_++]&0xFFL)<<32)|
                    (((long)buf_[rpos_++]&0xFFL)<<24)|(((long)buf_[rpos_++]&0xFFL)<<16)|(((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL))
                    | 0xFF00000000000000L;
                    vals[i] = last;
                    continue;
                case 0xD:
                    last += (((long)buf_[rpos_++]&0xFFL)<<40)|(((long)buf_[rpos_++]&0xFFL)<<32)|(((long)buf_[rpos_++]&0xFFL)<<24)|
                    (((long)buf_[rpos_++]&0xFFL)<<16)|(((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL))
                    | 0xFFFF000000000000L;
                    vals[i] = last;
                    continue;
                case 0xE:
                    last += (((long)buf_[rpos_++]&0xFFL)<<32)|(((long)buf_[rpos_++]&0xFFL)<<24)|(((long)buf_[rpos_++]&0xFFL)<<16)|
                    (((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL))
                    | 0xFFFFFF0000000000L;
                    vals[i] = last;
                    continue;
                case 0xF:
                    last += (((long)buf_[rpos_++]&0xFFL)<<24)|(((long)buf_[rpos_++]&0xFFL)<<16)|(((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL))
                    | 0xFFFFFFFF00000000L;
                    vals[i] = last;
                    continue;
                default:
                    throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
                }
            case 1:
                last += (((long)buf_[rpos_++]&0xFFL)<<16)|(((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL))
                |((head&0xFL)<<24)| 0xFFFFFFFFF0000000L;
                vals[i] = last;
                break;
            case 2:
                last += (((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL))
                |(head<<16)|0xFFFFFFFFFFF00000L;
                vals[i] = last;
                break;
            case 3:
                last += (((long)buf_[rpos_++]&0xFFL))
                |(head<<8)|0xFFFFFFFFFFFFF000L;
                vals[i] = last;
                break;
            case 4: case 5: case 6: case 7:
                last += head|0xFFFFFFFFFFFFFFC0L;
                vals[i] = last;
                break;
            case 8: case 9: case 10: case 11:
                last += head&0x3FL;
                vals[i] = last;
                break;
            case 12:
                last += (((long)buf_[rpos_++]&0xFFL))|((head&0xFL)<<8);
                vals[i] = last;
                break;
            case 13:
                last += (((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL))|
                ((head&0xFL)<<16);
                vals[i] = last;
                break;
            case 14:
                last += (((long)buf_[rpos_++]&0xFFL)<<16)|(((long)buf_[rpos_++]&0xFFL)<<8)|(((long)buf_[rpos_++]&0xFFL))
                |((head&0xFL)<<24);
                vals[i] = last;
                break;
            default:
                throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
            }
        }
        pos[0] = rpos_;
    }

    /**
     * write integer to output stream
     * @param val integer value
     */
    public final void writeInt(int val) {
        // The same heads as writeLong, limited to the int range: at most a head plus four bytes.
        // The heads rise with the value, from 0x0F for the lowest negatives to 0xF0 for the
        // largest positives, so comparing two encodings as unsigned bytes gives the same order as
        // the ints themselves.
        assureSize(5); // max. 5 bytes
        final byte[] buf_ = b;
        int wpos_ = wpos;
        // Each size class returns right after storing wpos, so the chain of ifs needs no else.
        if ( val >= 0 ) { // >= 0: +-0000...
            if ( val <= 0x00003F ) { // only 6 bit
                buf_[wpos_++] = (byte)(0x80|(0x3F& val)); // 15:   10123456
                wpos = wpos_;
                return;
            }
            if ( val <= 0x000FFF ) { // 12 bit
                buf_[wpos_++] = (byte)(0xC0|(0x0F&(val>>>8))); // 12:   11001234
                buf_[wpos_++] = (byte)val;
                wpos = wpos_;
                return;
            }
            if ( val <= 0x0FFFFF ) {
                buf_[wpos_++] = (byte)(0xD0|(0x0F&(val>>>16))); // 20:   11010000
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
                wpos = wpos_;
                return;
            }
            // Up to 0x0FFFFFFF, the head's nibble holds bits 24..27; 0x01234567 becomes 0xE1 0x23
            // 0x45 0x67.
            if ( val <= 0x0FFFFFFF ) { // 28
                buf_[wpos_++] = (byte)(0xE0|(0x0F&(val>>>24))); //       11100000
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
                wpos = wpos_;
                return;
            }
            // Above 0x0FFFFFFF the head has no room for value bits: 0xF0, then the four bytes of
            // the int.
            buf_[wpos_++] = (byte)(0xF0); //       11110000
            buf_[wpos_++] = (byte)(val>>>24);
            buf_[wpos_++] = (byte)(val>>>16);
            buf_[wpos_++] = (byte)(val>>>8);
            buf_[wpos_++] = (byte)val;
            wpos = wpos_;
            return;
        }

        // < 0: +-1111...
        if ( val >= - 0x000040 ) { // only 6 bit
            // -64..-1 give heads 0x40..0x7F, just below the 0x80 of zero, which keeps -1 ordered
            // before 0.
            buf_[wpos_++] = (byte)(0x7F& val); // 15:   01123456
            wpos = wpos_;
            return;
        }
        if ( val >= - 0x001000 ) {
            buf_[wpos_++] = (byte)(0x3F&(val>>>8)); // 12:   00111234
            buf_[wpos_++] = (byte)val;
            wpos = wpos_;
            return;
        }
        if ( val >= - 0x100000 ) {
            buf_[wpos_++] = (byte)(0x2F&(val>>>16)); // 20:   00100000
            buf_[wpos_++] = (byte)(val>>>8);
            buf_[wpos_++] = (byte)val;
            wpos = wpos_;
            return;
        }
        // -0x10000000..-0x100001 give heads 0x10..0x1F with bits 24..27 in the nibble.
        if ( val >= - 0x10000000 ) { // 28
            buf_[wpos_++] = (byte)(0x1F&(val>>>24)); //       00010000
            buf_[wpos_++] = (byte)(val>>>16);
            buf_[wpos_++] = (byte)(val>>>8);
            buf_[wpos_++] = (byte)val;
            wpos = wpos_;
            return;
        }
        // Below -0x10000000 the head is 0x0F, then four raw bytes. Integer.MIN_VALUE becomes 0x0F
        // 0x80 0x00 0x00 0x00.
        buf_[wpos_++] = (byte)(0x0F); //       00001111
        buf_[wpos_++] = (byte)(val>>>24);
        buf_[wpos_++] = (byte)(val>>>16);
        buf_[wpos_++] = (byte)(val>>>8);
        buf_[wpos_++] = (byte)val;
        wpos = wpos_;
    }

    /**
     * read integer
     * @param pos position pos[0] read from, pos[0] is updated after reading
     * @return integer number read
     */
    public final int readInt(int[] pos) {
        // Decodes one writeInt value at pos[0], storing the advanced cursor before each return. A
        // bad head throws with pos[0] unchanged.
        int val;
        int rpos_ = pos[0];
        final byte[] buf_ = b;
        int head;
        head = buf_[rpos_++]&0xFF;
        // decode head
        switch ( head>>4 ) {
        case 0: // head 00001111
            if ( head != 0x0F ) {
                throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
            }
            val = buf_[rpos_++]&0xFF;
            val <<= 8;
            val |= buf_[rpos_++]&0xFF;
            val <<= 8;
            val |= buf_[rpos_++]&0xFF;
            val <<= 8;
            val |= buf_[rpos_++]&0xFF;
            pos[0] = rpos_;
            // All four bytes form the int directly, so values below -0x10000000 come back with
            // their sign bits from the payload itself.
            return val;
        case 1: // head 0001nnnn
            val = buf_[rpos_++]&0xFF;
            val <<= 8;
            val |= buf_[rpos_++]&0xFF;
            val <<= 8;
            val |= buf_[rpos_++]&0xFF;
            pos[0] = rpos_;
            // The nibble goes to bits 24..27 and 0xF0000000 supplies the sign bits.
            return val | (head&0x0F)<<24 | 0xF0000000;
        case 2: // head 0010nnnn
            val = buf_[rpos_++]&0xFF;
            val <<= 8;
            val |= buf_[rpos_++]&0xFF;
            pos[0] = rpos_;
            // The bytes 0x2F 0xEF 0xFF decode to 0xFFFFEFFF = -4097.
            return val | head<<16 | 0xFFF00000;
        case 3: // head 0011nnnn
            val = buf_[rpos_++]&0xFF;
            pos[0] = rpos_;
            return val | head<<8 | 0xFFFFF000;
        case 4: case 5: case 6: case 7:
            pos[0] = rpos_;
            // The head's low six bits plus sign fill give -64..-1.
            return head | 0xFFFFFFC0; // head 01xxxxxx
        case 8: case 9: case 0xA: case 0xB:
            pos[0] = rpos_;
            // The low six bits are the value, 0..63.
            return head & 0x3F; // head 10xxxxxx
        case 0xC: // head 1100xxxx
            val = buf_[rpos_++]&0xFF;
            pos[0] = rpos_;
            return val | (head&0x0F)<<8;
        case 0xD: // head 1101xxxx
            val = buf_[rpos_++]&0xFF;
            val <<= 8;
            val |= buf_[rpos_++]&0xFF;
            pos[0] = rpos_;
            return val | (head&0x0F)<<16;
        case 0xE: // head 1110xxxx
            val = buf_[rpos_++]&0xFF;
            val <<= 8;
            val |= buf_[rpos_++]&0xFF;
            val <<= 8;
            val |= buf_[rpos_++]&0xFF;
            pos[0] = rpos_;
            // The head's nibble becomes bits 24..27 of a non-negative value up to 0x0FFFFFFF.
            return val | (head&0x0F)<<24;
        case 0xF: // head 11110000
            if ( head != 0xF0 ) {
                throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
            }
            val = buf_[rpos_++]&0xFF;
            val <<= 8;
            val |= buf_[rpos_++]&0xFF;
            val <<= 8;
            val |= buf_[rpos_++]&0xFF;
            val <<= 8;
            val |= buf_[rpos_++]&0xFF;
            pos[0] = rpos_;
            return val;
        default:
            throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
        }
    }

    /**
     * read integer
     * @param vals array with values to be filled
     * @param len count inside array to be filled
     * @param pos position pos[0] read from, pos[0] is updated after reading
     * @see #writeInt(int)
     * @see #readInt(int[])
     */
    public final void readInt(int[] vals, int len, int[] pos) {
        // The array form of readInt(int[]) with the same table. A bad head throws part way
        // through, after vals has been filled up to that entry and with pos[0] not advanced.
        int val;
        final byte[] buf_ = b;
        int rpos_ = pos[0];
        int head;
        for ( int i = 0; i < len; i++ ) {
            head = buf_[rpos_++]&0xFF;
            // decode head
            switch ( head>>4 ) {
            case 0: // head 00001111
                if ( head != 0x0F ) {
                    throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
                }
                val = buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                vals[i] = val;
                break;
            case 1: // head 0001nnnn
                val = buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                vals[i] = val|(head&0x0F)<<24|0xF0000000;
                break;
            case 2: // head 0010nnnn
                val = buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                vals[i] = val|head<<16 | 0xFFF00000;
                break;
            case 3: // head 0011nnnn
                val = buf_[rpos_++]&0xFF;
                vals[i] = val|head<<8 | 0xFFFFF000;
                break;
            case 4: case 5: case 6: case 7:
                val = head | 0xFFFFFFC0; // head 01xxxxxx
                vals[i] = val;
                break;
            case 8: case 9: case 0xA: case 0xB:
                val = head & 0x3F; // head 10xxxxxx
                vals[i] = val;
                break;
            case 0xC: // head 1100xxxx
                val = buf_[rpos_++]&0xFF;
                vals[i] = val | (head&0x0F)<<8;
                break;
            case 0xD: // head 1101xxxx
                val = buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                vals[i] = val | (head&0x0F)<<16;
                break;
            case 0xE: // head 1110xxxx
                val = buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                vals[i] = val | (head&0x0F)<<24;
                break;
            case 0xF: // head 11110000
                if ( head != 0xF0 ) {
                    throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
                }
                val = buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                vals[i] = val;
                break;
            default:
                throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
            }
        }
        pos[0] = rpos_;
    }

    /**
     * read positive integer
     * @param vals array with values to be filled
     * @param len count inside array to be filled
     * @param pos position pos[0] read from, pos[0] is updated after reading
     * @see #writePositiveInt(int[], int)
     * @see #readInt(int[])
     */
    public final void readPositiveInt(int[] vals, int len, int[] pos) {
        // Accepts only the non-negative heads that writePositiveInt produces (0x80..0xF0); any
        // head below 0x80 throws.
        int val;
        final byte[] buf_ = b;
        int rpos_ = pos[0];
        int head;
        for ( int i = 0; i < len; i++ ) {
            head = buf_[rpos_++]&0xFF;
            // decode head
            switch ( head>>4 ) {
            case 8: case 9: case 0xA: case 0xB:
                val = head & 0x3F; // head 10xxxxxx
                vals[i] = val;
                break;
            case 0xC: // head 1100xxxx
                val = buf_[rpos_++]&0xFF;
                vals[i] = val | (head&0x0F)<<8;
                break;
            case 0xD: // head 1101xxxx
                val = buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                vals[i] = val | (head&0x0F)<<16;
                break;
            case 0xE: // head 1110xxxx
                val = buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                vals[i] = val | (head&0x0F)<<24;
                break;
            case 0xF: // head 11110000
                if ( head != 0xF0 ) {
                    throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
                }
                val = buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                vals[i] = val;
                break;
            default:
                // The reported position is one past the bad head byte, because the cursor has
                // already moved over it.
                throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head) + " at pos "+rpos_);
            }
        }
        pos[0] = rpos_;
    }

    /**
     * write integer
     * @param vals integer values to write
     * @param len count of integer to write
     */
    public final void writeInt(int[] vals, int len) {
        // Same encoding as writeInt(int), with a single assureSize for five bytes per value; the
        // loop body is not re-indented but belongs to the for loop.
        assureSize(len*5); // max. 5 bytes
        final byte[] buf_ = b;
        int wpos_ = wpos;
        for ( int i = 0; i < len; i++ ) {
        int val = vals[i];
        if ( val >= 0 ) { // >= 0: +-0000...
            if ( val <= 0x00003F ) { // only 6 bit
                buf_[wpos_++] = (byte)(0x80|(0x3F& val)); // 15:   10123456
            } else if ( val <= 0x000FFF ) {
                buf_[wpos_++] = (byte)(0xC0|(0x0F&(val>>>8))); // 12:   11001234
                buf_[wpos_++] = (byte)val;
            } else if ( val <= 0x0FFFFF ) {
                buf_[wpos_++] = (byte)(0xD0|(0x0F&(val>>>16))); // 20:   11010000
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else if ( val <= 0x0FFFFFFF ) { // 28
                buf_[wpos_++] = (byte)(0xE0|(0x0F&(val>>>24))); //       11100000
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else {
                buf_[wpos_++] = (byte)(0xF0); //       11110000
                buf_[wpos_++] = (byte)(val>>>24);
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            }
        } else { // < 0: +-1111...
            if ( val >= - 0x000040 ) { // only 6 bit
                buf_[wpos_++] = (byte)(0x7F& val); // 15:   01123456
            } else if ( val >= - 0x001000 ) {
                buf_[wpos_++] = (byte)(0x3F&(val>>>8)); // 12:   00111234
                buf_[wpos_++] = (byte)val;
            } else if ( val >= - 0x100000 ) {
                buf_[wpos_++] = (byte)(0x2F&(val>>>16)); // 20:   00100000
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else if ( val >= - 0x10000000 ) { // 28
                buf_[wpos_++] = (byte)(0x1F&(val>>>24)); //       00010000
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else {
                buf_[wpos_++] = (byte)(0x0F); //       00001111
                buf_[wpos_++] = (byte)(val>>>24);
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            }
        }
        }
        wpos = wpos_;
    }

    /**
     * write positive integer
     * @param vals integer values to write
     * @param len count of integer to write
     */
    public final void writePositiveInt(int[] vals, int len) {
        // A budget of five bytes per value, then the non-negative forms only.
        assureSize(5*len); // max. 5 bytes
        final byte[] buf_ = b;
        int wpos_ = wpos;
        for ( int i = 0; i < len; i++ ) {
        int val = vals[i];
        // Throws before wpos is updated, so the values already encoded for earlier entries are not
        // counted as written.
        if ( val < 0 ) {
            throw new IllegalArgumentException("negative integer");
        }
        if ( val <= 0x00003F ) { // only 6 bit
            buf_[wpos_++] = (byte)(0x80|(0x3F& val)); // 15:   10123456
        } else if ( val <= 0x000FFF ) {
            buf_[wpos_++] = (byte)(0xC0|(0x0F&(val>>>8))); // 12:   11001234
            buf_[wpos_++] = (byte)val;
        } else if ( val <= 0x0FFFFF ) {
            buf_[wpos_++] = (byte)(0xD0|(0x0F&(val>>>16))); // 20:   11010000
            buf_[wpos_++] = (byte)(val>>>8);
            buf_[wpos_++] = (byte)val;
        } else if ( val <= 0x0FFFFFFF ) { // 28
            buf_[wpos_++] = (byte)(0xE0|(0x0F&(val>>>24))); //       11100000
            buf_[wpos_++] = (byte)(val>>>16);
            buf_[wpos_++] = (byte)(val>>>8);
            buf_[wpos_++] = (byte)val;
        } else {
            buf_[wpos_++] = (byte)(0xF0); //       11110000
            buf_[wpos_++] = (byte)(val>>>24);
            buf_[wpos_++] = (byte)(val>>>16);
            buf_[wpos_++] = (byte)(val>>>8);
            buf_[wpos_++] = (byte)val;
        }
        }
        wpos = wpos_;
    }

    /**
     * Write integers delta, next value is a delta to the previous.
     * @param vals integer array to write
     * @param len count of integer to write
     */
    public final void writeIntDelta(int[] vals, int len) {
        // Each value is written as its difference from the previous one, starting from 0, in the
        // writeInt scheme.
        assureSize(5*len); // max. 5 bytes
        int last = 0;
        final byte[] buf_ = b;
        int wpos_ = wpos;
        for ( int i = 0; i < len; i++ ) {
        // The int subtraction wraps, and readIntDelta's addition wraps back. For example,
        // Integer.MAX_VALUE followed by Integer.MIN_VALUE gives the delta 1, written as 0x81, and
        // decodes as MAX_VALUE + 1 = MIN_VALUE.
        int val = vals[i]-last;
        last = vals[i];
        if ( val >= 0 ) { // >= 0: +-0000...
            if ( val <= 0x00003F ) { // only 6 bit
                buf_[wpos_++] = (byte)(0x80|(0x3F& val)); // 15:   10123456
            } else if ( val <= 0x000FFF ) {
                buf_[wpos_++] = (byte)(0xC0|(0x0F&(val>>>8))); // 12:   11001234
                buf_[wpos_++] = (byte)val;
            } else if ( val <= 0x0FFFFF ) {
                buf_[wpos_++] = (byte)(0xD0|(0x0F&(val>>>16))); // 20:   11010000
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else if ( val <= 0x0FFFFFFF ) { // 28
                buf_[wpos_++] = (byte)(0xE0|(0x0F&(val>>>24))); //       11100000
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else {
                buf_[wpos_++] = (byte)(0xF0); //       11110000
                buf_[wpos_++] = (byte)(val>>>24);
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            }
        } else { // < 0: +-1111...
            if ( val >= - 0x000040 ) { // only 6 bit
                buf_[wpos_++] = (byte)(0x7F& val); // 15:   01123456
            } else if ( val >= - 0x001000 ) {
                buf_[wpos_++] = (byte)(0x3F&(val>>>8)); // 12:   00111234
                buf_[wpos_++] = (byte)val;
            } else if ( val >= - 0x100000 ) {
                buf_[wpos_++] = (byte)(0x2F&(val>>>16)); // 20:   00100000
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else if ( val >= - 0x10000000 ) { // 28
                buf_[wpos_++] = (byte)(0x1F&(val>>>24)); //       00010000
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            } else {
                buf_[wpos_++] = (byte)(0x0F); //       00001111
                buf_[wpos_++] = (byte)(val>>>24);
                buf_[wpos_++] = (byte)(val>>>16);
                buf_[wpos_++] = (byte)(val>>>8);
                buf_[wpos_++] = (byte)val;
            }
        }
        }
        wpos = wpos_;
    }

    /**
     * read integer delta
     * @param vals array with values to be filled
     * @param len count inside array to be filled
     * @param pos position pos[0] read from, pos[0] is updated after reading
     * @see #writeIntDelta(int[], int)
     */
    public final void readIntDelta(int[] vals, int len, int[] pos) {
        int val;
        // The running sum starts at 0 on each call, matching the writer's start, so reading must
        // begin at the first value of the run.
        int value = 0;
        final byte[] buf_ = b;
        int rpos_ = pos[0];
        int head;
        for ( int i = 0; i < len; i++ ) {
            head = buf_[rpos_++]&0xFF;
            switch ( head>>4 ) {
            case 0: // head 00001111
                if ( head != 0x0F ) {
                    throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
                }
                val = buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                // Wrapping addition undoes the writer's wrapping subtraction.
                value += val;
                vals[i] = value;
                break;
            case 1: // head 0001nnnn
                val = buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                value += val|(head&0x0F)<<24|0xF0000000;
                vals[i] = value;
                break;
            case 2: // head 0010nnnn
                val = buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                value += val|head<<16 | 0xFFF00000;
                vals[i] = value;
                break;
            case 3: // head 0011nnnn
                val = buf_[rpos_++]&0xFF;
                value += val|head<<8 | 0xFFFFF000;
                vals[i] = value;
                break;
            case 4: case 5: case 6: case 7:
                value += head | 0xFFFFFFC0; // head 01xxxxxx
                vals[i] = value;
                break;
            case 8: case 9: case 0xA: case 0xB:
                value += head & 0x3F; // head 10xxxxxx
                vals[i] = value;
                break;
            case 0xC: // head 1100xxxx
                val = buf_[rpos_++]&0xFF;
                value += val | (head&0x0F)<<8;
                vals[i] = value;
                break;
            case 0xD: // head 1101xxxx
                val = buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                value += val | (head&0x0F)<<16;
                vals[i] = value;
                break;
            case 0xE: // head 1110xxxx
                val = buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                value += val | (head&0x0F)<<24;
                vals[i] = value;
                break;
            case 0xF: // head 11110000
                if ( head != 0xF0 ) {
                    throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
                }
                val = buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                val <<= 8;
                val |= buf_[rpos_++]&0xFF;
                value += val;
                vals[i] = value;
                break;
            default:
                throw new IllegalArgumentException("error in storage: " + HexDump.toHex(head));
            }
        }
        pos[0] = rpos_;
    }

    public final void writeByte(byte val) {
        assureSize(1);
        // A single raw byte with no head, read back by readByte.
        b[wpos++] = val;
    }

    public final byte readByte(int[] pos) {
        // No check beyond Java's own bounds check; reading past wpos returns stale bytes while the
        // cursor is still inside the array.
        return b[pos[0]++];
    }

    public final void writeShort16(short val) {
        assureSize(2);
        // setShort16 takes an absolute index, so wpos is passed directly, and it moves by 2
        // afterwards.
        setShort16(wpos, val);
        wpos += 2;
    }

    public final short readShort16(int[] pos) {
        final short val = getShort16(pos[0]);
        pos[0] += 2;
        return val;
    }

    /**
     * Unlike writeInt, always four big-endian bytes, which keeps the size fixed for skipping and
     * in-place updates through setInt32.
     */
    public final void writeInt32(int val) {
        assureSize(4);
        setInt32(wpos, val);
        wpos += 4;
    }

    public final int readInt32(int[] pos) {
        final int val = getInt32(pos[0]);
        pos[0] += 4;
        return val;
    }

    /**
     * A fixed eight big-endian bytes; writeObject stores Long, Double and date payloads this way.
     */
    public final void writeLong64(long val) {
        assureSize(8);
        setLong64(wpos, val);
        wpos += 8;
    }

    public final long readLong64(int[] pos) {
        final long val = getLong64(pos[0]);
        pos[0] += 8;
        return val;
    }

    public final void writeSortedFloat(float val) {
        // Remaps float bits so that unsigned byte order matches numeric order. A negative float
        // (sign bit set) has all bits flipped and a non-negative one only its sign bit. For
        // example, 1.0f (0x3F800000) becomes 0xBF800000 and -1.0f (0xBF800000) becomes 0x407FFFFF,
        // which sorts first.
        int value = Float.floatToIntBits(val);
        value ^= value<0 ?0xFFFFFFFF :0x80000000;
        writeInt32(value);
    }

    public final float readSortedFloat(int[] pos) {
        int val = readInt32(pos);
        // The stored sign bit tells the original sign: a set bit means the original was
        // non-negative, so only that bit is flipped back; otherwise all bits are flipped.
        val ^= val<0 ?0x80000000 :0xFFFFFFFF;
        return Float.intBitsToFloat(val);
    }

    public final void writeSortedDouble(double val) {
        long value = Double.doubleToLongBits(val);
        // Same remapping on 64 bits: 1.0 (0x3FF0000000000000) becomes 0xBFF0000000000000, and -1.0
        // becomes 0x400FFFFFFFFFFFFF.
        value ^= value<0 ?0xFFFFFFFFFFFFFFFFL :0x8000000000000000L;
        writeLong64(value);
    }

    public final double readSortedDouble(int[] pos) {
        long val = readLong64(pos);
        // Inverts writeSortedDouble using the sign bit of the stored value, as readSortedFloat
        // does.
        val ^= val<0 ?0x8000000000000000L :0xFFFFFFFFFFFFFFFFL;
        return Double.longBitsToDouble(val);
    }

    public final short getShort16(int offset) {
        // The parameter offset is an absolute index into b and hides the field of the same name;
        // each byte is masked before shifting so that a negative low byte does not set the high
        // bits.
        return (short)((0x00ff&(int)b[offset])<<8 | 0x000000ff&(int)b[offset+1]);
    }

    public final void setShort16(int offset, short val) {
        // Big-endian: high byte first, at the absolute index given.
        b[offset] = (byte)(val>>8);
        b[offset+1] = (byte)val;
    }

    public final int getInt32(int offset) {
        // Big-endian read of four bytes at an absolute index, each masked to 0..255 before
        // shifting.
        return (0x000000ff&(int)b[offset])<<24 | (0x000000ff&(int)b[offset+1])<<16 |
                (0x000000ff&(int)b[offset+2])<<8 | 0x000000ff&(int)b[offset+3];
    }

    public final void setInt32(int offset, int val) {
        // Big-endian write at an absolute index, with no size check; the caller ensures the four
        // bytes fit.
        b[offset] = (byte)(val>>24);
        b[offset+1] = (byte)(val>>16);
        b[offset+2] = (byte)(val>>8);
        b[offset+3] = (byte)val;
    }

    public final long getLong64(int offset) {
        // Big-endian read of eight bytes at an absolute index, widened to long and masked before
        // each shift.
        return (0x00000000000000FFL&(long)b[offset])<<56 | (0x00000000000000FFL&(long)b[offset+1])<<48 |
        (0x00000000000000FFL&(long)b[offset+2])<<40 | (0x00000000000000FFL&(long)b[offset+3])<<32 |
        (0x00000000000000FFL&(long)b[offset+4])<<24 | (0x00000000000000FFL&(long)b[offset+5])<<16 |
        (0x00000000000000FFL&(long)b[offset+6])<<8 | (0x00000000000000FFL&(long)b[offset+7]);
    }

    public final void setLong64(int offset, long val) {
        // Big-endian write at an absolute index with no size check; writeLong64 calls assureSize
        // first.
        b[offset] = (byte)(val>>>56);
        b[offset+1] = (byte)(val>>>48);
        b[offset+2] = (byte)(val>>>40);
        b[offset+3] = (byte)(val>>>32);
        b[offset+4] = (byte)(val>>>24);
        b[offset+5] = (byte)(val>>>16);
        b[offset+6] = (byte)(val>>>8);
        b[offset+7] = (byte)val;
    }

    /**
     * write UTF-8 formated string to output stream, string is prefixed by his length in bytes
     * @param s String to write to the stream
     */
    public final void writeString(String s) {
        // The length from UTF8StringSetter.getLen is written with writeInt as the prefix, then the
        // space is reserved and wpos moves by the count that set returns. Because the prefix is
        // non-negative, a string written this way can stand where writeObject's type tag goes.
        int len = UTF8StringSetter.getLen(s);
        writeInt(len);
        assureSize(len);
        wpos += UTF8StringSetter.set(s, b, wpos);
    }

    public final void writeStringShortPrefix(String s) {
        int len = UTF8StringSetter.getLen(s);
        // The prefix keeps only the low 16 bits of the length, since it is cast to short and
        // written with writeShort16.
        writeShort16((short)len);
        assureSize(len);
        wpos += UTF8StringSetter.set(s, b, wpos);
    }

    public final void writeStringReuse(String s) {
        // Only strings longer than four chars are pooled; a reference takes one tag byte plus a
        // varint position of up to five bytes.
        if ( mapString2Int != null && s.length()>4 ) {
            Integer pos = mapString2Int.get(s);
            if ( pos != null ) {
                // The reference is two writeInt varints: the tag, then the absolute index of the
                // first copy.
                writeInt(TYPE_STRING_REF);
                writeInt(pos);
                return;
            }
            // Records wpos before writeString runs, which is the index of the length prefix; that
            // is the place readObject's TYPE_STRING_REF branch reads from.
            mapString2Int.put(s, wpos);
        }
        writeString(s);
    }

    /**
     * read UTF-8 formated string from input stream, string is prefixed by his length in bytes
     * @return String read from input stream
     */
    public final String readString(int[] pos) {
        // Reads the writeInt length prefix and then that many bytes, leaving pos[0] after the
        // text.
        int len = readInt(pos);
        return readString(len, pos);
    }

    /**
     * read UTF-8 formated string of the given length in bytes from input stream
     * @return String read from input stream
     */
    public final String readString(int len, int[] pos) {
        // The IOException catch only satisfies the Appendable-based signature used below.
        StringBuilder buf = new StringBuilder();
        try {
            readString(len, buf, pos);
        } catch (IOException e) { }
        return buf.toString();
    }

    public final void readString(Appendable buf, int[] pos) throws IOException {
        int len = readInt(pos);
        readString(len, buf, pos);
    }

    public final void readString(int len, Appendable buf, int[] pos) throws IOException {
        // UTF8StringGetter returns the new absolute cursor, which replaces pos[0].
        pos[0] = UTF8StringGetter.readString(b, pos[0], len, buf);
    }

    public final void readStringXmlEscape(int len, Appendable buf, int[] pos) throws IOException {
        // Like readString but through readStringXmlEscape, used when objects are rendered as text.
        pos[0] = UTF8StringGetter.readStringXmlEscape(b, pos[0], len, buf);
    }

    public final void writeTerminatedString(String s) {
        int len = UTF8StringSetter.getLen(s);
        // One extra byte is reserved for the 0 terminator written after the text.
        assureSize(len+1);
        wpos += UTF8StringSetter.setStrip0(s, b, wpos);
        b[wpos++] = 0;
    }

    public final void writeUnterminatedString(String s) {
        int len = UTF8StringSetter.getLen(s);
        assureSize(len);
        // Same as writeTerminatedString without the trailing 0; writeSortedObject uses it for key
        // prefixes.
        wpos += UTF8StringSetter.setStrip0(s, b, wpos);
    }

    /**
     * read UTF-8 formated string from input stream,
     * string must be 0 terminated, a 0 byte in the string is not allowed, not conform with UTF-8
     * @return String read from input stream
     */
    public final String readTerminatedString(int[] pos) {
        StringBuilder buf = new StringBuilder();
        try {
            // The string ends at the first 0 byte, and the returned cursor replaces pos[0].
            pos[0] = UTF8StringGetter.readString0Terminated(b, pos[0], buf);
        } catch (IOException e) { }
        return buf.toString();
    }

    /**
     * write content of a BStore to output stream, prefixed by its length in bytes
     * @param bstore store whose content is written
     */
    public final void writeBytesWithLen(BStore bstore) {
        // Copies only the other store's data range, not its whole array.
        writeBytesWithLen(bstore.b, bstore.offset, bstore.getLength());
    }

    public final void writeBytesWithLen(byte[] bs) {
        writeBytesWithLen(bs, 0, bs.length);
    }

    public final void writeBytesWithLen(byte[] bs, int off, int len) {
        // The varint length comes first, then the raw bytes. bs, off and len are used as given, so
        // off+len must lie inside bs.
        writeInt(len);
        assureSize(len);
        System.arraycopy(bs,off, b,wpos, len);
        wpos += len;
    }

    public final void writeBytesNoLen(BStore bstore) {
        writeBytesNoLen(bstore.b, bstore.offset, bstore.getLength());
    }

    public final void writeBytesNoLen(byte[] bs) {
        writeBytesNoLen(bs, 0, bs.length);
    }

    public final void writeBytesNoLen(byte[] bs, int off, int len) {
        // No length prefix, so the reader must know len, as readBytesNoLen and readBStoreNoLen do.
        assureSize(len);
        System.arraycopy(bs,off, b,wpos, len);
        wpos += len;
    }

    /**
     * read byte array from input stream
     * @return byte array read from input stream
     */
    public final byte[] readBytesWithLen( int[] pos) {
        int len = readInt(pos);
        // The result is a fresh copy, independent of this store's array.
        byte[] bytes = new byte[len];
        System.arraycopy(b,pos[0], bytes,0, len);
        pos[0] += len;
        return bytes;
    }

    public final byte[] readBytesNoLen(int len, int[] pos) {
        // Copies len bytes from the cursor and advances it; the caller supplies the length that
        // writeBytesNoLen did not store.
        byte[] bytes = new byte[len];
        System.arraycopy(b,pos[0], bytes,0, len);
        pos[0] += len;
        return bytes;
    }

    // Data is written in blocks of 16 bytes, each preceded by a 0 marker.
    // The last block is padded with 0 and followed by 16 plus the padding count.
    public final void writeTerminatedBytes(byte[] data) {
      int pos = 0;
      // The worst case is ceil(n/16) blocks of 17 bytes plus the terminator; for example, 20 bytes
      // need 2*17+1 = 35.
      assureSize(data.length==0 ? 1 : ((data.length+15)>>4)*17+1); // bytes needed x 17/16 + 1 byte
      byte[] buffer = b;
      // The strict < leaves a final full block to the padded branch, so 16 bytes produce one
      // marked block with padding 0 and terminator 0x10.
      while ( pos+16 < data.length ) {
          buffer[wpos++] = 0; // block marker
          for ( int i = 0; i < 16; i++ ) {
              buffer[wpos++] = data[pos+i];
          }
          pos += 16;
      }
      // Reached only for empty input, because for any non-empty input the loop stops with fewer
      // than 17 bytes left. The lone 0x10 means zero blocks.
      if ( pos == data.length ) { // empty data
          buffer[wpos++] = (byte)0x10;
      } else {
          buffer[wpos++] = 0; // block marker
          // d is the padding, 0..15. With 20 bytes, 4 are left for the last block, so d = 16+16-20
          // = 12 and the terminator is 0x1C.
          int d = pos+16-data.length; // padding
          for ( int i = 0; i < 16-d; i++ ) {
              buffer[wpos++] = data[pos+i];
          }
          for ( int i = 0; i < d; i++ ) {
              buffer[wpos++] = 0;
          }
          // The terminator is always in 0x10..0x1F and never 0, which is how the reader tells it
          // apart from a block marker.
          buffer[wpos++] = (byte)(0x10|d);
      }
    }

    public final byte[] readTerminatedBytes(int[] pos) {
        // count blocks, each starts with a 0 marker
        int filler = 0;
        int p;
        p = pos[0];
        byte[] buffer = b;
        int readFiller;
        // Block markers sit every 17 bytes from the start, and counting zeros at that stride stops
        // at the terminator. Data bytes are never inspected here, so zeros inside the data do not
        // matter.
        while ((readFiller=buffer[p+filler*17])==0 ) {
            filler++;
        }
        // The length is blocks*16 minus the padding in the terminator's low nibble; two blocks and
        // 0x1C give 32-12 = 20.
        byte[] bytes = new byte[filler*16-(readFiller&0xF)];
        int i = 0;
        // The same strict < as the writer, so the last block, full or not, is handled below.
        while ( i+16 < bytes.length ) {
            p++; // block marker
            for ( int j = 0; j < 16; j++ ) {
                bytes[i + j] = buffer[p++];
            }
            i += 16;
        }
        // Reached only with zero blocks: step over the lone terminator.
        if ( i == bytes.length ) { // no data
            p++;
        } else {
            p++; // block marker
            // n is the padding count, equal to the low nibble read above; the padding and the
            // terminator are skipped so the cursor ends after the whole encoding.
            int n = i+16-bytes.length;
            for ( int j = 0; j < 16-n; j++ ) {
                bytes[i+j] = buffer[p++];
            }
            for ( int j = 0; j < n; j++ ) {
                p++; // skip padding
            }
            p++; // terminator
        }
        pos[0] = p;
        return bytes;
    }

    /**
     * read BStore from input stream
     * @return BStore read from input stream
     */
    public final BStore readBStoreWithLen(int[] pos) {
        int len = readInt(pos);
        // The new store shares this array: its offset is the current cursor and its length the
        // prefix, with no copy. pos[0] is left at the first payload byte, so a caller moving on
        // must add the returned store's getLength().
        return new BStore(b, pos[0], len);
    }

    public final BStore readBStoreNoLen(int len, int[] pos) {
        // Shares the array at the cursor for len bytes without copying and without moving pos[0].
        return new BStore(b, pos[0], len);
    }

    /**
     * write object with type header to output stream
     * @param val object to write (to be converted to a String if object type is unknown)
     */
    public final void writeObject(Object val) {
        // The checks run in order. Anything unmatched falls to toString and is stored as a string,
        // so reading it back yields a String, not the original type.
        if ( val == null ) {
            writeInt(TYPE_NULL);
        } else if ( val instanceof Boolean ) {
            if ( (Boolean)val ) {
                writeInt(TYPE_BOOLEAN_TRUE);
            } else {
                writeInt(TYPE_BOOLEAN_FALSE);
            }
        } else if ( val instanceof Integer ) {
            writeInt(TYPE_INTEGER);
            // The Integer payload is a writeInt varint, while Long below uses a fixed eight bytes.
            writeInt((Integer)val);
        } else if ( val instanceof Long ) {
            writeInt(TYPE_LONG);
            writeLong64((Long)val);
        } else if ( val instanceof Float ) {
            writeInt(TYPE_FLOAT);
            // Raw IEEE bits, four bytes, read back with Float.intBitsToFloat.
            writeInt32(Float.floatToIntBits((Float)val));
        } else if ( val instanceof Double ) {
            writeInt(TYPE_DOUBLE);
            writeLong64(Double.doubleToLongBits((Double)val));
        } else if ( val instanceof XsDateTime ) {
            final XsDateTime dateTime = (XsDateTime)val;
            switch ( dateTime.getType() ) {
            case DATE_TIME: writeInt(TYPE_XS_DATE_TIME); break;
            case DATE: writeInt(TYPE_XS_DATE); break;
            case TIME: writeInt(TYPE_XS_TIME); break;
            case G_YEAR: writeInt(TYPE_XS_G_YEAR); break;
            case G_YEAR_MONTH: writeInt(TYPE_XS_G_YEAR_MONTH); break;
            case G_MONTH: writeInt(TYPE_XS_G_MONTH); break;
            case G_MONTH_DAY: writeInt(TYPE_XS_G_MONTH_DAY); break;
            case G_DAY: writeInt(TYPE_XS_G_DAY); break;
            default: throw new IllegalArgumentException("not supported yet: "+dateTime.getType());
            }
            // The XsDateTime kind goes into the tag and the value is its millisecond count as a
            // fixed eight bytes.
            writeLong64(dateTime.toMilliseconds());
        } else if ( val instanceof XsDuration ) {
            final XsDuration duration = (XsDuration)val;
            writeInt(TYPE_XS_DURATION);
            writeInt(duration.yearMonthToMonths());
            // Two varints: the month count from the year-month part, then the milliseconds from
            // the day-time part.
            writeLong(duration.dayTimeToMilliseconds());
        } else if ( val instanceof Date ) {
            writeInt(TYPE_DATE);
            // Uses the tag shared with TYPE_XS_DATE_TIME, so the value reads back as an
            // XsDateTime.
            writeLong64(((Date)val).getTime());
        } else if ( val instanceof byte[] ) {
            writeInt(TYPE_BYTEA);
            writeBytesWithLen((byte[])val);
        } else if ( val instanceof Object[] ) {
            // A pair must have exactly two elements; anything else throws before the tag is
            // written.
            if ( ((Object[])val).length != 2 ) {
                throw new IllegalArgumentException("Illegal data array length");
            }
            writeInt(TYPE_PAIR);
            writeObject(((Object[])val)[0]);
            writeObject(((Object[])val)[1]);
        } else {
            // toString is stored through writeStringReuse, so long repeated strings become
            // references when pooling is on; a null toString is written as TYPE_NULL.
            String s = val.toString();
            if ( s != null ) {
                writeStringReuse(s);
            } else {
                writeInt(TYPE_NULL);
            }
        }
    }

    /**
     * read object with type header from input stream
     * @return object
     */
    public final Object readObject(int[] pos) {
        // Reads without a reference cache, so each TYPE_STRING_REF decodes its target again.
        return readObject(pos, null);
    }

    /**
     * An inner class tied to one BStore. It keeps its own position-to-string cache across calls,
     * so repeated TYPE_STRING_REF entries decode their text once. The cache stays valid only while
     * the bytes at the cached positions do not change.
     */
    public class StringReuseReader {
        HashMap<Integer,String> mapInt2String = new HashMap<Integer,String>();

        public final Object readObjectX(int[] pos) {
            return BStore.this.readObject(pos, mapInt2String);
        }
    }

    public final Object readObject(int[] pos, HashMap<Integer,String> mapInt2String) {
        final int type = readInt(pos);

        // A non-negative head is a plain string's byte length and never a type tag, because every
        // tag is negative.
        if ( type >= 0 ) {
            return readString(type, pos);
        }

        Object o1;
        Object o2;
        Object[] val;
        switch ( type ) {
        case TYPE_STRING_REF:
            // pos2 is an absolute index into b. With a cache map, the string is looked up first
            // and stored after its first decode.
            int pos2 = readInt(pos);
            if ( mapInt2String != null ) {
                String s = mapInt2String.get(pos2);
                if ( s != null ) {
                    return s;
                }
            }
            // A separate cursor reads the referenced length and bytes, so the main cursor stays
            // just after the reference.
            int[] newPos = new int[1];
            newPos[0] = pos2;
            String s = readString(newPos);
            if ( mapInt2String != null ) {
                mapInt2String.put(pos2, s);
            }
            return s;
        case TYPE_BYTEA:
            return readBytesWithLen(pos);
        case TYPE_PAIR:
            o1 = readObject(pos, mapInt2String);
            o2 = readObject(pos, mapInt2String);
            if ( o1 != null ) {
                // The array's component type comes from the first non-null element's class, so two
                // Strings come back as String[]; if both are null, a plain Object[2] is used.
                val = (Object[])Array.newInstance(o1.getClass(), 2);
            } else if ( o2 != null ) {
                val = (Object[])Array.newInstance(o2.getClass(), 2);
            } else {
                val = new Object[2];
            }
            val[0] = o1;
            val[1] = o2;
            return val;

        case TYPE_DATE:
            // TYPE_DATE also stands for TYPE_XS_DATE_TIME, so both a Date and an XsDateTime of
            // kind DATE_TIME return here as XsDateTime.
            return XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.DATE_TIME, readLong64(pos));
        case TYPE_XS_DATE:
            return XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.DATE, readLong64(pos));
        case TYPE_XS_TIME:
            return XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.TIME, readLong64(pos));
        case TYPE_XS_G_YEAR:
            return XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.G_YEAR, readLong64(pos));
        case TYPE_XS_G_YEAR_MONTH:
            return XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.G_YEAR_MONTH, readLong64(pos));
        case TYPE_XS_G_MONTH:
            return XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.G_MONTH, readLong64(pos));
        case TYPE_XS_G_MONTH_DAY:
            return XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.G_MONTH_DAY, readLong64(pos));
        case TYPE_XS_G_DAY:
            return XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.G_DAY, readLong64(pos));
        case TYPE_XS_DURATION:
            // Arguments are evaluated left to right, so the month int is read before the
            // millisecond long, the order writeObject wrote them.
            return XsDuration.fromMonthsMillis(readInt(pos), readLong(pos));

        case TYPE_DOUBLE:
            return Double.longBitsToDouble(readLong64(pos));
        case TYPE_FLOAT:
            return Float.intBitsToFloat(readInt32(pos));
        case TYPE_LONG:
            return readLong64(pos);
        case TYPE_INTEGER:
            return readInt(pos);

        case TYPE_BOOLEAN_FALSE:
            return false;
        case TYPE_BOOLEAN_TRUE:
            return true;
        case TYPE_NULL:
            return null;
        default:
            throw new IllegalArgumentException("Illegal input stream format, got unknown type "+type);
        }
    }

    /**
     * skip object with type header from input stream
     */
    public final void skipObject(int[] pos) {
        // Advances pos[0] over one object written by writeObject without building it. Fixed-width
        // payloads are skipped by count, varints by decoding them, and a pair by two recursive
        // skips.
        final int type = readInt(pos);

        if ( type >= 0 ) {
            // For a plain string the head is its byte length.
            pos[0] += type;
            return;
        }

        switch ( type ) {
        case TYPE_STRING_REF:
            // Only the position varint is consumed; the text itself lies at the earlier index.
            readInt(pos);
            return;
        case TYPE_BYTEA:
            int len = readInt(pos);
            pos[0] += len;
            return;
        case TYPE_PAIR:
            skipObject(pos);
            skipObject(pos);
            return;

        case TYPE_DATE:
        case TYPE_XS_DATE:
        case TYPE_XS_TIME:
        case TYPE_XS_G_YEAR:
        case TYPE_XS_G_YEAR_MONTH:
        case TYPE_XS_G_MONTH:
        case TYPE_XS_G_MONTH_DAY:
        case TYPE_XS_G_DAY:
            // Every date kind has the fixed eight-byte payload of writeObject.
            pos[0] += 8;
            return;
        case TYPE_XS_DURATION:
            readInt(pos);
            readLong(pos);
            return;
        case TYPE_DOUBLE:
            pos[0] += 8;
            return;
        case TYPE_FLOAT:
            pos[0] += 4;
            return;
        case TYPE_LONG:
            pos[0] += 8;
            return;
        case TYPE_INTEGER:
            readInt(pos);
            return;
        case TYPE_BOOLEAN_FALSE:
            return;
        case TYPE_BOOLEAN_TRUE:
            return;
        case TYPE_NULL:
            return;
        default:
            throw new IllegalArgumentException("Illegal input stream format, got unknown type "+type);
        }
    }

    /**
     * read object of the given type and append its text form to out
     * @param type type header already read
     * @param out target of the text form
     * @param pos position pos[0] read from, pos[0] is updated after reading
     */
    public final void readObject(int type, Appendable out, int[] pos) throws IOException {
        // The caller has already read the tag and passes it in. Strings go out through
        // readStringXmlEscape, numbers, dates and booleans through their toString forms, and a
        // byte array appears as the fixed text _byte_array_.
        if ( type >= 0 ) {
            readStringXmlEscape(type, out, pos);
            return;
        }

        switch ( type ) {
        case TYPE_STRING_REF:
            final int[] newPos = new int[1];
            newPos[0] = readInt(pos);
            // The referenced spot starts with the string's length, which is read here into type.
            type = readInt(newPos);
            if ( type >= 0 ) {
                readStringXmlEscape(type, out, newPos);
            }
            return;
        case TYPE_BYTEA:
            out.append("_byte_array_");
            int len = readInt(pos);
            pos[0] += len;
            return;
        case TYPE_PAIR:
            out.append("[");
            // Pairs are bracketed, and their two elements are written back to back without a
            // separator.
            int t = readInt(pos);
            readObject(t, out, pos);
            t = readInt(pos);
            readObject(t, out, pos);
            out.append("]");
            return;

        case TYPE_DATE:
            // milliseconds
            out.append(XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.DATE_TIME, readLong64(pos)).toString());
            return;
        case TYPE_XS_DATE:
            out.append(XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.DATE, readLong64(pos)).toString());
            return;
        case TYPE_XS_TIME:
            out.append(XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.TIME, readLong64(pos)).toString());
            return;
        case TYPE_XS_G_YEAR:
            out.append(XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.G_YEAR, readLong64(pos)).toString());
            return;
        case TYPE_XS_G_YEAR_MONTH:
            out.append(XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.G_YEAR_MONTH, readLong64(pos)).toString());
            return;
        case TYPE_XS_G_MONTH:
            out.append(XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.G_MONTH, readLong64(pos)).toString());
            return;
        case TYPE_XS_G_MONTH_DAY:
            out.append(XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.G_MONTH_DAY, readLong64(pos)).toString());
            return;
        case TYPE_XS_G_DAY:
            out.append(XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.G_DAY, readLong64(pos)).toString());
            return;
        case TYPE_XS_DURATION:
            out.append(XsDuration.fromMonthsMillis(readInt(pos), readLong(pos)).toString());
            return;
        case TYPE_DOUBLE:
            out.append(Double.toString(Double.longBitsToDouble(readLong64(pos))));
            return;
        case TYPE_FLOAT:
            out.append(Float.toString(Float.intBitsToFloat(readInt32(pos))));
            return;
        case TYPE_LONG:
            out.append(Long.toString(readLong64(pos)));
            return;
        case TYPE_INTEGER:
            out.append(Integer.toString(readInt(pos)));
            return;

        case TYPE_BOOLEAN_FALSE:
            out.append("false");
            return;
        case TYPE_BOOLEAN_TRUE:
            out.append("true");
            return;
        // Nothing is appended, so null and an empty string produce the same text.
        case TYPE_NULL:
            return;
        default:
            throw new IllegalArgumentException("Illegal input stream format, got unknown type "+type);
        }
    }

    // --- Object sorted store (long byte sequences)

    public final void writeSortedObject(Object val) {
        // Writes the full form, which readSortableObject can read back.
        writeSortedObject(val, false);
    }

    /**
     * Writes key bytes for byte-wise comparison. Integers and longs go through the varints whose
     * heads rise with the value, floats and doubles through the sign-adjusted bits, and strings as
     * zero-terminated text right after the tag. With isPrefix set, strings lose their terminator
     * and a pair keeps only its first element, so the bytes form the start of the full encoding.
     */
    public final void writeSortedObject(Object val, boolean isPrefix) {
        if ( val == null ) {
            writeInt(TYPE_NULL);
        } else if ( val instanceof Boolean ) {
            if ( (Boolean)val ) {
                writeInt(TYPE_BOOLEAN_TRUE);
            } else {
                writeInt(TYPE_BOOLEAN_FALSE);
            }
        } else if ( val instanceof Integer ) {
            writeInt(TYPE_INTEGER);
            writeInt((Integer)val);
        } else if ( val instanceof Long ) {
            writeInt(TYPE_LONG);
            // Long goes through the variable writeLong here, where writeObject uses a fixed eight
            // bytes, so only readSortableObject reads this back.
            writeLong((Long)val);
        } else if ( val instanceof Float ) {
            writeInt(TYPE_FLOAT);
            writeSortedFloat((Float)val);
        } else if ( val instanceof Double ) {
            writeInt(TYPE_DOUBLE);
            writeSortedDouble((Double)val);
        } else if ( val instanceof XsDateTime ) {
            final XsDateTime dateTime = (XsDateTime)val;
            switch ( dateTime.getType() ) {
            case DATE_TIME: writeInt(TYPE_XS_DATE_TIME); break;
            case DATE: writeInt(TYPE_XS_DATE); break;
            case TIME: writeInt(TYPE_XS_TIME); break;
            case G_YEAR: writeInt(TYPE_XS_G_YEAR); break;
            case G_YEAR_MONTH: writeInt(TYPE_XS_G_YEAR_MONTH); break;
            case G_MONTH: writeInt(TYPE_XS_G_MONTH); break;
            case G_MONTH_DAY: writeInt(TYPE_XS_G_MONTH_DAY); break;
            case G_DAY: writeInt(TYPE_XS_G_DAY); break;
            default: throw new IllegalArgumentException("not supported yet: "+dateTime.getType());
            }
            // The milliseconds go through writeLong, so readSortableObject reads them with
            // readLong, not readLong64.
            writeLong(dateTime.toMilliseconds());
        } else if ( val instanceof XsDuration ) {
            final XsDuration duration = (XsDuration)val;
            writeInt(TYPE_XS_DURATION);
            writeInt(duration.yearMonthToMonths());
            writeLong(duration.dayTimeToMilliseconds());
        } else if ( val instanceof Date ) {
            writeInt(TYPE_DATE);
            // sign may be negative, but we write long!
            writeLong(((Date)val).getTime());
        } else if ( val instanceof byte[] ) {
            writeInt(TYPE_BYTEA);
            // No length prefix; the block layout's own terminator marks the end, so the data bytes
            // follow the tag directly.
            writeTerminatedBytes((byte[])val);
        } else if ( val instanceof Object[] ) {
            if ( ((Object[])val).length != 2 ) {
                throw new IllegalArgumentException("Illegal data array length");
            }
            writeInt(TYPE_PAIR);
            // In prefix mode only the first element is written, itself in prefix form.
            writeSortedObject(((Object[])val)[0], isPrefix);
            if ( !isPrefix ) {
                writeSortedObject(((Object[])val)[1], isPrefix);
            }
        } else {
            // Every other object, String included, is stored through toString under
            // TYPE_TERMINATED_STRING.
            writeInt(TYPE_TERMINATED_STRING);
            if ( !isPrefix ) {
                writeTerminatedString(val.toString());
            } else {
                // Without the terminator, the bytes are the start of the full encoding of any
                // string that begins with them.
                writeUnterminatedString(val.toString());
            }
        }
    }

    /**
     * read object with type header from input stream
     * @return object
     */
    public final Object readSortableObject(int[] pos) {
        // Reads only the full form of writeSortedObject. A non-negative head, TYPE_STRING_REF and
        // TYPE_STRING fall to the default case and throw.
        final int type = readInt(pos);

        Object o1;
        Object o2;
        Object[] val;
        switch ( type ) {
        case TYPE_TERMINATED_STRING:
            return readTerminatedString(pos);
        case TYPE_BYTEA:
            return readTerminatedBytes(pos);
        case TYPE_PAIR:
            o1 = readSortableObject(pos);
            o2 = readSortableObject(pos);
            if ( o1 != null ) {
                // As in readObject, the first non-null element's class decides the array type.
                val = (Object[])Array.newInstance(o1.getClass(), 2);
            } else if ( o2 != null ) {
                val = (Object[])Array.newInstance(o2.getClass(), 2);
            } else {
                val = new Object[2];
            }
            val[0] = o1;
            val[1] = o2;
            return val;

        case TYPE_DATE:
            // The sorted form wrote these milliseconds with writeLong, hence readLong instead of
            // readLong64.
            return XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.DATE_TIME, readLong(pos));
        case TYPE_XS_DATE:
            return XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.DATE, readLong(pos));
        case TYPE_XS_TIME:
            return XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.TIME, readLong(pos));
        case TYPE_XS_G_YEAR:
            return XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.G_YEAR, readLong(pos));
        case TYPE_XS_G_YEAR_MONTH:
            return XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.G_YEAR_MONTH, readLong(pos));
        case TYPE_XS_G_MONTH:
            return XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.G_MONTH, readLong(pos));
        case TYPE_XS_G_MONTH_DAY:
            return XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.G_MONTH_DAY, readLong(pos));
        case TYPE_XS_G_DAY:
            return XsDateTime.fromMilliseconds(XsDateTime.XsDateTimeType.G_DAY, readLong(pos));
        case TYPE_XS_DURATION:
            return XsDuration.fromMonthsMillis(readInt(pos), readLong(pos));
        case TYPE_DOUBLE:
            return readSortedDouble(pos);
        case TYPE_FLOAT:
            return readSortedFloat(pos);
        case TYPE_LONG:
            return readLong(pos);
        case TYPE_INTEGER:
            return readInt(pos);

        case TYPE_BOOLEAN_FALSE:
            return false;
        case TYPE_BOOLEAN_TRUE:
            return true;
        case TYPE_NULL:
            return null;
        default:
            throw new IllegalArgumentException("Illegal input stream format, got unknown type "+type);
        }
    }

    // --- Comparing byte sequences ---

    /**
     * Compare two byte sequences.
     * @param data1 byte sequence 1
     * @param data2 byte sequence 2
     * @return 0 if both are byte-per-byte equal, 1 if data1 is greater than data2, -1 if data1 is smaller than data2
     */
    public static final int compare(BStore data1, BStore data2) {
        // Only each store's data range offset..offset+getLength() takes part, not the spare
        // capacity.
        return compareBytes(data1.b, data1.offset, data1.getLength(), data2.b, data2.offset, data2.getLength());
    }

    /**
     * Compare two byte sequences.
     * @param data1 byte sequence 1
     * @param data2 byte sequence 2
     * @return 0 if both are byte-per-byte equal, 1 if data1 is greater than data2, -1 if data1 is smaller than data2
     */
    public static final int compareBytes(byte[] data1, byte[] data2) {
        return compareBytes(data1, 0, data1.length, data2, 0, data2.length);
    }

    /**
     * Compare two byte sequences.
     * @param data1 byte sequence 1
     * @param data2 byte sequence 2
     * @return 0 if both are byte-per-byte equal, 1 if data1 is greater than data2, -1 if data1 is smaller than data2
     */
    public static final int compareBytes(byte[] data1, int offset1, int size1, byte[] data2, int offset2, int size2) {
        final int size = Math.min(size1, size2);
        for ( int i = 0; i < size; i++ ) {
            // Bytes are compared as unsigned, so 0x80 sorts after 0x7F although it is negative as
            // a Java byte.
            int value1 = 0xFF&(int)data1[offset1+i];
            int value2 = 0xFF&(int)data2[offset2+i];
            if ( value1<value2 ) {
                return -1;
            } else if ( value1>value2 ) {
                return 1;
            }
        }
        // On a common prefix the shorter sequence is smaller: {1} sorts before {1, 0}.
        if ( size1<size2 ) {
            return -1;
        } else if ( size1>size2 ) {
            return 1;
        }
        return 0;
    }

    /**
     * Check two byte sequences for equality.
     * @param data1 byte sequence 1
     * @param data2 byte sequence 2
     * @return true if both are byte-per-byte equal
     */
    public static final boolean equalBytes(byte[] data1, byte[] data2) {
        return equalBytes(data1, 0, data1.length, data2, 0, data2.length);
    }

    /**
     * Check two byte sequences for equality.
     * @param data1 byte sequence 1
     * @param data2 byte sequence 2
     * @return true if both are byte-per-byte equal
     */
    public static final boolean equalBytes(byte[] data1, int offset1, int size1, byte[] data2, int offset2, int size2) {
        // Different lengths are unequal without looking at the content; otherwise the bytes are
        // compared for identity, where their sign does not matter.
        if ( size1 != size2 ) {
            return false;
        }
        for ( int i = 0; i < size1; i++ ) {
            if ( data1[i+offset1] != data2[i+offset2] ) {
                return false;
            }
        }
        return true;
    }

    public void insert(int idx, BStore bstore) {
        insert(idx, bstore.b, bstore.offset, bstore.getLength());
    }

    public void insert(int idx, byte[] bs) {
        insert(idx, bs, 0, bs.length);
    }

    /**
     * idx is an absolute index in b, not relative to offset. The tail idx..wpos moves right by len
     * first, and then bs fills the gap.
     */
    public void insert(int idx, byte[] bs, int pos, int len) {
        assureSize(len);
        // System.arraycopy treats overlapping ranges of one array as if copying through a
        // temporary array, so the tail keeps its content while it moves right.
        System.arraycopy(b,idx, b,idx+len, wpos-idx);
        System.arraycopy(bs,pos, b,idx, len);
        wpos += len;
    }

    public void remove(int idx, int len) {
        // Moves the tail after the removed range left over it; the bytes past the new wpos stay in
        // the array but are no longer counted.
        System.arraycopy(b,idx+len, b,idx, wpos-idx-len);
        wpos -= len;
    }

    public int replace(int idx, int orgLen, BStore bstore) {
        return replace(idx, orgLen, bstore.b, bstore.offset, bstore.getLength());
    }

    public int replace(int idx, int orgLen, byte[] bs) {
        return replace(idx, orgLen, bs, 0, bs.length);
    }

    /**
     * Returns the change in length, so callers can shift the indices they hold past idx. Replacing
     * 3 bytes at idx 2 with 5 moves the tail from index 5 to 7 and returns 2.
     */
    public int replace(int idx, int orgLen, byte[] bs, int offset, int len) {
        int diff = len-orgLen;
        if ( diff > 0 ) {
            // Room is reserved only when the data grows; shrinking reuses the array.
            assureSize(diff);
            System.arraycopy(b,idx+orgLen, b,idx+orgLen+diff, wpos-idx-orgLen);
        } else if ( diff < 0 ) {
            System.arraycopy(b,idx+orgLen, b,idx+orgLen+diff, wpos-idx-orgLen);
        }
        // The new bytes are copied after the shift, so the moving tail cannot overwrite them.
        System.arraycopy(bs,offset, b,idx, len);
        wpos += diff;
        return diff;
    }

    // increment data, returns true if overflow (all 255 bytes)
    public static boolean increment(byte[] data, int len) {
        // Treats data[0..len-1] as one big-endian unsigned number and adds 1 with carry. For
        // example, {0x01, 0xFF} becomes {0x02, 0x00} and returns false. If every byte was 0xFF,
        // all wrap to 0 and it returns true; len 0 returns true without any change.
        int pos = len-1; // start from end
        byte value;
        while ( pos >= 0 ) {
            // pos is decremented inside the index, so pos+1 on the next line is the byte just
            // read.
            value = (byte)((0xFF&(int)data[pos--])+1);
            data[pos+1] = value; // increment byte
            // A non-zero result means no carry into the next byte to the left.
            if ( value != 0 ) { // no overflow?
                return false;
            }
        }
        return true;
    }

    // decrement data returns true if underflow (all bytes 0)
    public static boolean decrement(byte[] data, int len) {
        // Subtracts 1 with borrow from the last byte. For example, {0x01, 0x00} becomes {0x00,
        // 0xFF} and returns false; all zeros become all 0xFF and it returns true.
        int pos = len-1; // start from end
        byte value;
        while ( pos >= 0 ) {
            value = (byte)((0xFF&(int)data[pos--])-1);
            data[pos+1] = value; // decrement byte
            // Only a byte that wrapped from 0 to 0xFF passes the borrow on to the byte to its
            // left.
            if ( value != (byte)0xFF ) { // no underflow?
                return false;
            }
        }
        return true;
    }

    public String dump() {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        // Dumps from index 0, not from offset, up to wpos: sixteen bytes per line, separated by
        // spaces.
        while( i < wpos ) {
            sb.append(HexDump.toHex(b[i]));
            if ( (i+1)%16 == 0 ) {
                sb.append('\n');
            } else {
                sb.append(' ');
            }
            i++;
        }
        return sb.toString();
    }
}
