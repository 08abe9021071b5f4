package com.evtator.support.util.test;

import com.evtator.support.util.BStore;
import com.evtator.support.util.BitSequence;
import com.evtator.support.util.ByteArray;
import com.evtator.support.util.HexDump;
import com.evtator.support.util.URLEscaper;
import com.evtator.support.xml.XsDateTime;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Assert;
import org.junit.Test;

public class BinaryEncodingTest {

    @Test
    public void testBStoreTypedRoundTrip() {
        Object[] values = { null, Boolean.TRUE, Boolean.FALSE, 42, 123456789012L, 1.5, "text \u00e4" };
        BStore store = new BStore();
        for (Object v : values) {
            store.writeObject(v);
        }
        store.writeInt(-7);
        store.writeBytesWithLen(new byte[] { 1, 2, 3 });

        BStore read = new BStore(store.getBytesTrim());
        int[] pos = { 0 };
        for (Object v : values) {
            Assert.assertEquals(v, read.readObject(pos));
        }
        Assert.assertEquals(-7, read.readInt(pos));
        Assert.assertArrayEquals(new byte[] { 1, 2, 3 }, read.readBytesWithLen(pos));
        Assert.assertEquals(store.getLength(), pos[0]);

        BStore small = new BStore();
        small.writeSortedObject(5L);
        BStore big = new BStore();
        big.writeSortedObject(300L);
        Assert.assertTrue(BStore.compare(small, big) < 0);
    }

    @Test
    public void testBStoreRendersYearAsText() throws Exception {
        BStore store = new BStore();
        store.writeObject(XsDateTime.createYear(2026));
        int[] pos = { 0 };
        StringBuilder out = new StringBuilder();
        store.readObject(store.readInt(pos), out, pos);
        Assert.assertEquals(XsDateTime.createYear(2026).toString(), out.toString());
    }

    @Test
    public void testByteArrayBitsHexAndUrl() throws Exception {
        ByteArray ba = new ByteArray(8);
        ba.setIntAt(0, 0x01020304);
        ba.setShortAt(4, (short) -2);
        Assert.assertEquals("01020304FFFE0000", HexDump.toHex(ba.getBytes()));
        Assert.assertEquals(0x01020304, ba.getIntAt(0));
        Assert.assertEquals(0xFFFE, ba.getUShortAt(4));
        Assert.assertEquals("0000ABCD", HexDump.toHex(0xABCD));
        ba.setSystemIntAt(0, 0x0A0B0C0D);
        Assert.assertEquals(0x0A0B0C0D, ByteBuffer.wrap(ba.getBytes()).order(ByteOrder.nativeOrder()).getInt());

        BitSequence bits = new BitSequence(10);
        bits.setRange(3, 5, true);
        bits.setTrue(70);
        Assert.assertTrue(bits.get(4) && !bits.get(6) && bits.get(70));
        Assert.assertEquals(70, bits.getHighBitIndex());
        bits.setFalse(70);
        Assert.assertEquals("[111000]", bits.toString());
        bits.clone().setTrue(0);
        Assert.assertEquals("[111000]", bits.toString());
        Assert.assertEquals("[11110000]", new BitSequence(new long[] { 0, 0xF0L }, 64, 8).toString());

        URLEscaper escaper = new URLEscaper(URLEscaper.SAFE_CHARS);
        Assert.assertEquals("a%20b%2F%C3%84~", escaper.encode("a b/\u00c4~"));
        Assert.assertEquals("a b/\u00c4~", escaper.decode("a%20b%2F%C3%84~"));
        Assert.assertEquals("a+b", new URLEscaper(URLEscaper.SAFE_CHARS).setPlusForSpace(true).encode("a b"));
    }
}
