/*
 * Reads and writes bytes and big- or little-endian shorts, ints and longs at absolute positions in
 * a file. Each typed call seeks first and then moves bytes through one shared 8-byte scratch
 * buffer, which is why one instance must not be used from several threads. Any byte order other
 * than BIG_ENDIAN, including the unset null, is decoded and encoded as little-endian. I/O errors
 * and short reads surface as an unchecked ArrayIndexOutOfBoundsException with the IOException as
 * its cause.
 */
package com.evtator.support.io;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Allows reading and writing of a file byte wise with random access.
 * 
 * This class is non-thread safe! No synchronization is performed.
 *
 */
public class ByteReaderWriter implements Closeable {

    /**
     * Sized for the largest value handled, a long.
     */
    private byte[] buffer = new byte[8];
    private RandomAccessFile rFile;
    /**
     * Null until order(...) is called, which the typed methods treat as little-endian.
     */
    ByteOrder byteOrder;
    private File file;

    public ByteReaderWriter(File file, String mode) throws FileNotFoundException {
        this.file = file;
        // Mode goes straight to RandomAccessFile, for example "r" or "rw"; a file that can't be
        // opened throws here.
        rFile = new RandomAccessFile(file, mode);
    }

    @Override
    public void close() throws IOException {
        if (rFile != null) {
            rFile.close();
            // Clearing the reference makes a second close a no-op.
            rFile = null;
        }
    }

    @Override
    protected void finalize() {
        try {
            close();
        } catch (IOException e) {
            // Ignore this exception
        }
    }
    
    public File getFile() {
        return file;
    }

    public ByteOrder order() {
        return byteOrder;
    }

    public void order(ByteOrder byteOrder) {
        this.byteOrder = byteOrder;
    }

    /**
     * Positions are ints, so offsets are limited to the int range. Fewer bytes than requested, or
     * -1 at end of file, turns into an exception.
     */
    private void seekAndRead(int pos, int len) {
        try {
            rFile.seek(pos);
            int count = rFile.read(buffer, 0, len);
            if (count != len) {
                throw new IOException("could not read requested amount of bytes");
            }
        } catch (IOException e) {
            ArrayIndexOutOfBoundsException wrapped = new ArrayIndexOutOfBoundsException("could not read " + len + " bytes at position " + pos);
            wrapped.initCause(e);
            throw wrapped;
        }
    }

    /**
     * Writing past the current end extends the file.
     */
    private void seekAndWrite(int pos, int len) {
        try {
            rFile.seek(pos);
            rFile.write(buffer, 0, len);
        } catch (IOException e) {
            ArrayIndexOutOfBoundsException wrapped = new ArrayIndexOutOfBoundsException("could not write " + len + " bytes at position " + pos);
            wrapped.initCause(e);
            throw wrapped;
        }
    }

    public byte get(int pos) {
        seekAndRead(pos, 1);
        return buffer[0];
    }

    public void put(int pos, byte value) {
        buffer[0] = value;
        seekAndWrite(pos, 1);
    }
    
    /**
     * Fills the whole array; an empty array reads nothing and succeeds.
     */
    public void get(int pos, byte[] b) {
        try {
            rFile.seek(pos);
            int count = rFile.read(b, 0, b.length);
            if (count != b.length) {
                throw new IOException("could not read requested amount of bytes");
            }
        } catch (IOException e) {
            ArrayIndexOutOfBoundsException wrapped = new ArrayIndexOutOfBoundsException("could not read " + b.length + " bytes at position " + pos);
            wrapped.initCause(e);
            throw wrapped;
        }
    }

    public short getShort(int pos) {
        seekAndRead(pos, 2);
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            // Masking with 0xff stops negative bytes from sign-extending: bytes 0x12 0x34 give
            // 0x1234 big-endian and 0x3412 little-endian.
            return (short) (((0xff & buffer[0]) << 8) | ((0xff & buffer[1]) << 0));
        } 
        return (short) (((0xff & buffer[1]) << 8) | ((0xff & buffer[0]) << 0));
    }

    public void putShort(int pos, short value) {
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            // Unsigned shift then cast keeps one byte each: 0x1234 stores 0x12 then 0x34 in
            // big-endian order.
            buffer[0] = (byte) (value >>> 8);
            buffer[1] = (byte) (value);
        } else {
            buffer[1] = (byte) (value >>> 8);
            buffer[0] = (byte) (value);
        }
        seekAndWrite(pos, 2);
    }
    
    public int getInt(int pos) {
        seekAndRead(pos, 4);
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            // Bytes 01 02 03 04 give 0x01020304 big-endian and 0x04030201 little-endian.
            return (0xff & buffer[0]) << 24 | (0xff & buffer[1]) << 16 | (0xff & buffer[2]) << 8 | (0xff & buffer[3]) << 0;             
        } 
        return (0xff & buffer[3]) << 24 | (0xff & buffer[2]) << 16 | (0xff & buffer[1]) << 8 | (0xff & buffer[0]) << 0;             
    }

    public void putInt(int pos, int value) {
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            buffer[0] = (byte) (value >>> 24);
            buffer[1] = (byte) (value >>> 16);
            buffer[2] = (byte) (value >>> 8);
            buffer[3] = (byte) (value);
        } else {
            buffer[3] = (byte) (value >>> 24);
            buffer[2] = (byte) (value >>> 16);
            buffer[1] = (byte) (value >>> 8);
            buffer[0] = (byte) (value);
        }
        seekAndWrite(pos, 4);
    }
    
    public long getLong(int pos) {
        seekAndRead(pos, 8);
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            // The 0xffL mask keeps each shift in long arithmetic, because an int shift by 32 or
            // more would wrap to a smaller shift.
            return (0xffL & buffer[0]) << 56 | (0xffL & buffer[1]) << 48 | (0xffL & buffer[2]) << 40 | (0xffL & buffer[3]) << 32 
                    | (0xffL & buffer[4]) << 24 | (0xffL & buffer[5]) << 16 | (0xffL & buffer[6]) << 8 | (0xffL & buffer[7]) << 0;         
        } 
        return (0xffL & buffer[7]) << 56 | (0xffL & buffer[6]) << 48 | (0xffL & buffer[5]) << 40 | (0xffL & buffer[4]) << 32 
                | (0xffL & buffer[3]) << 24 | (0xffL & buffer[2]) << 16 | (0xffL & buffer[1]) << 8 | (0xffL & buffer[0]) << 0;         
    }

    public void putLong(int pos, long value) {
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            buffer[0] = (byte) (value >>> 56);
            buffer[1] = (byte) (value >>> 48);
            buffer[2] = (byte) (value >>> 40);
            buffer[3] = (byte) (value >>> 32);
            buffer[4] = (byte) (value >>> 24);
            buffer[5] = (byte) (value >>> 16);
            buffer[6] = (byte) (value >>> 8);
            buffer[7] = (byte) (value >>> 0);
        } else {
            buffer[7] = (byte) (value >>> 56);
            buffer[6] = (byte) (value >>> 48);
            buffer[5] = (byte) (value >>> 40);
            buffer[4] = (byte) (value >>> 32);
            buffer[3] = (byte) (value >>> 24);
            buffer[2] = (byte) (value >>> 16);
            buffer[1] = (byte) (value >>> 8);
            buffer[0] = (byte) (value >>> 0);
        }
        seekAndWrite(pos, 8);
    }

}
