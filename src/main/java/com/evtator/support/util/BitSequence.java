package com.evtator.support.util;

import java.util.Arrays;

/**
 * Class represents a set of bits. Works similar to java.util.BitSet but the default
 * 64 bits blocks will be used.
 */
public class BitSequence implements Cloneable {
    protected long[] bits;

    public static int longsForBits(int bits) {
        return bits / 64 + (bits % 64 == 0 ? 0 : 1);
    }

    /** For {@link BitSequence#createNoCopy(long[])}. */
    private BitSequence() {
    }

    /**
     * Minimal capacity.
     *
     * @param minCapacity minimum number of bits
     */
    public BitSequence(int minCapacity) {
        bits = new long[longsForBits(minCapacity)];
    }

    /**
     * Initial bits.
     *
     * @param bits source copied
     */
    public BitSequence(long[] bits) {
        // This creates a copy - if we want to avoid this we need a factory method which creates the BitSet
        setBits(bits);
    }

    /**
     * Subinterval of bits.
     *
     * @param bits source copied
     * @param offset  offset in source bits
     * @param length length in bits
     */
    public BitSequence(long[] bits, int offset, int length) {
        this(length);
        for (int i = 0; i < length; ++i) {
            set(i, (bits[(offset + i) / 64] & 1L << ((offset + i) % 64)) != 0);
        }
    }

    /**
     * Direct BitSetWords as BitSet. For use if BitSet is immutable internally.
     *
     * @param bitSetWords source
     * @return we use this instance directly for internal bits
     */
    public static BitSequence createNoCopy(long[] bitSetWords) {
        BitSequence bitSet = new BitSequence();
        bitSet.bits = bitSetWords;
        return bitSet;
    }

    @Override
    public BitSequence clone() {
        try {
            BitSequence clone = (BitSequence) super.clone();
            clone.bits = bits.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    private void ensureCapacityWords(int words) {
        if (bits.length < words) {
            bits = Arrays.copyOf(bits, words);
        }
    }

    public void setTrue(int index) {
        // TODO check negative
        int word = index / 64;
        ensureCapacityWords(word + 1);
        bits[word] |= 1L << (index % 64);
    }

    public void setFalse(int index) {
        // TODO check negative
        int word = index / 64;
        ensureCapacityWords(word + 1);
        bits[word] &= ~(1L << (index % 64));
    }

    public void set(int index, boolean value) {
        if (value)
            setTrue(index);
        else
            setFalse(index);
    }

    public boolean get(int index) {
        // bits beyond the stored words are unset
        if (index / 64 >= bits.length) {
            return false;
        }
        return (bits[index / 64] & 1L << (index % 64)) != 0;
    }

    /** Sets the bits from the specified fromIndex (inclusive) to the specified toIndex (inclusive) to the specified value. */
    public void setRange(int start, int end, boolean value) {
        // TODO check negative
        int word = end / 64;
        ensureCapacityWords(word + 1);
        if (value) {
            for (int i = start; i <= end; ++i) {
                setTrue(i);
            }
        } else {
            for (int i = start; i <= end; ++i) {
                setFalse(i);
            }
        }
    }

    /** Sets all bits. */
    public void setAll(boolean value) {
        setRange(0, getCapacity() - 1, value);
    }

    public long[] getBits() {
        return Arrays.copyOf(bits, bits.length);
    }

    public void setBits(long[] bits) {
        this.bits = Arrays.copyOf(bits, bits.length);
    }

    /** Method used for performance to allow passing bits in/out without copies. */
    public long[] getBitStore() {
        return bits;
    }

    public void setBitStore(long[] bits) {
        this.bits = bits;
    }

    public int getCapacity() {
        return 64 * bits.length;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(bits);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BitSequence other = (BitSequence) obj;
        if (!Arrays.equals(bits, other.bits))
            return false;
        return true;
    }

    /** Returns negative value if no bit is set. */
    public int getHighBitIndex() {
        int wordIndex = bits.length-1;
        while (wordIndex >= 0 && bits[wordIndex] == 0)
            --wordIndex;
        if (wordIndex >= 0) {
            long word = bits[wordIndex];
            for (int i = 63; i >= 0; --i) {
                if ((word & (1L << i)) != 0)
                    return wordIndex * 64 + i;
            }
            assert false;
        }

        return -1;
    }

    @Override
    public String toString() {
        int highBitIndex = getHighBitIndex();
        if (highBitIndex == -1) {
            return "[]";
        }
        StringBuilder buf = new StringBuilder("[");
        for (int i = highBitIndex; i >= 0; --i)
            buf.append(get(i) ? '1' : '0');
        buf.append(']');
        return buf.toString();
    }

  }
