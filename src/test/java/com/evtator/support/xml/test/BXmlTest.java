/*
 * Exercises the binary XML store in two ways. Integer, long and string values are written and read
 * back, and their byte encodings are sorted to check that byte order matches value order. Trees
 * built as AXml are converted with BXmlStore.toBXml, and their printed forms, edits, removals,
 * cursor seeks, XPath lookups and attribute reads are checked against the source tree or literal
 * markup. A BXml acts as a cursor over its store, so seek calls change which node later calls act
 * on. Several tests share one BXml between two iterators or two threads; each worker reports true
 * or its Throwable through a SynchronousQueue, and the test thread takes it and rethrows it.
 */
package com.evtator.support.xml.test;

import com.evtator.support.util.BStore;
import com.evtator.support.util.HexDump;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.BXml;
import com.evtator.support.xml.BXmlStore;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.Node;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;

import junit.framework.TestCase;

import org.junit.Test;

public class BXmlTest extends TestCase {
    public BXmlTest() {
    }

    /**
     * Tests writing an reading of integer values
     */
    public void testWriteRead() throws Exception {
        // One store receives every value in sequence, so the read loops below must walk the same
        // values in the same order.
        BXmlStore bxml = new BXmlStore();
        // Halving from Integer.MIN_VALUE visits -2^31, -2^30, ... down to -1, which is 32 values;
        // with the neighbours num-1 and num+1 that makes 96 writes. On the first pass num-1 wraps
        // to Integer.MAX_VALUE.
        for (int num = Integer.MIN_VALUE;;) {
            bxml.writeInt(num - 1);
            bxml.writeInt(num);
            bxml.writeInt(num + 1);
            // In Java -1 / 2 is 0 and 0 / 2 stays 0, so the loop must stop here; the check comes
            // after the writes so that -2, -1 and 0 are still written.
            if (num == -1) {
                break;
            }
            num /= 2;
        }

        // Halving from Integer.MAX_VALUE gives 2^31-1, 2^30-1, ... 1, which is 31 values and 93
        // writes. On the first pass num+1 wraps to Integer.MIN_VALUE.
        for (int num = Integer.MAX_VALUE;;) {
            bxml.writeInt(num - 1);
            bxml.writeInt(num);
            bxml.writeInt(num + 1);
            if (num == 1) {
                break;
            }
            num /= 2;
        }

        int num = Integer.MIN_VALUE;
        // Single-element array used as the read position, starting at 0. The loops never reset it,
        // so the test relies on each readInt moving pos[0] past the value it has just read.
        int[] pos = new int[1];
        for (;;) {
            int x;
            // Expected values are recomputed with the same overflowing arithmetic as the writes,
            // so the wrapped MAX_VALUE at the start matches what was stored.
            if ((x = bxml.readInt(pos)) != num - 1) {
                throw new Exception("failed to read " + HexDump.toHex(num - 1) + ", got " + HexDump.toHex(x));
            }
            if ((x = bxml.readInt(pos)) != num) {
                throw new Exception("failed to read " + HexDump.toHex(num) + ", got " + HexDump.toHex(x));
            }
            if ((x = bxml.readInt(pos)) != num + 1) {
                throw new Exception("failed to read " + HexDump.toHex(num + 1) + ", got " + HexDump.toHex(x));
            }

            if (num == -1) {
                break;
            }
            num /= 2;
        }

        // Reuses the same pos, so this loop passes only if the first loop consumed exactly the 96
        // negative-side values.
        for (num = Integer.MAX_VALUE;;) {
            int x;
            if ((x = bxml.readInt(pos)) != num - 1) {
                throw new Exception("failed to read " + HexDump.toHex(num - 1) + ", got " + HexDump.toHex(x));
            }
            if ((x = bxml.readInt(pos)) != num) {
                throw new Exception("failed to read " + HexDump.toHex(num) + ", got " + HexDump.toHex(x));
            }
            if ((x = bxml.readInt(pos)) != num + 1) {
                throw new Exception("failed to read " + HexDump.toHex(num + 1) + ", got " + HexDump.toHex(x));
            }
            if (num == 1) {
                break;
            }
            num /= 2;
        }
    }

    /**
     * Tests writing an reading of sorted integer values
     */
    public void testIntegerSorting() throws Exception {
        int idx = 0;
        // 189 = 96 encodings from the negative walk plus 93 from the positive walk, as counted in
        // testWriteRead; the array size must match those walks.
        byte[][] bxmls = new byte[189][];
        for (int num = Integer.MIN_VALUE;;) {
            // Each value gets its own store, so getBytes yields the encoding of that value alone
            // and the arrays can be compared directly.
            BXmlStore bxml = new BXmlStore();
            bxml.writeInt(num - 1);
            bxmls[idx++] = bxml.getBytes();
            bxml = new BXmlStore();
            bxml.writeInt(num);
            bxmls[idx++] = bxml.getBytes();
            bxml = new BXmlStore();
            bxml.writeInt(num + 1);
            bxmls[idx++] = bxml.getBytes();
            if (num == -1) {
                break;
            }
            num /= 2;
        }

        for (int num = Integer.MAX_VALUE;;) {
            BXmlStore bxml = new BXmlStore();
            bxml.writeInt(num - 1);
            bxmls[idx++] = bxml.getBytes();
            bxml = new BXmlStore();
            bxml.writeInt(num);
            bxmls[idx++] = bxml.getBytes();
            bxml = new BXmlStore();
            bxml.writeInt(num + 1);
            bxmls[idx++] = bxml.getBytes();
            if (num == 1) {
                break;
            }
            num /= 2;
        }

        // The arrays are sorted by raw bytes and then decoded. Non-decreasing results show that
        // the encoding keeps signed order, including the wrapped values MAX_VALUE and MIN_VALUE.
        Arrays.sort(bxmls, new ByteArrayComparator());

        int last = Integer.MIN_VALUE;
        for (byte[] b: bxmls) {
            int num;
            BXmlStore bxml = new BXmlStore(b);
            int[] pos = new int[1];
            num = bxml.readInt(pos);
            // Strict less-than lets equal neighbours pass. The data holds duplicates: 0 is written
            // both as -1+1 and as 1-1, and MAX_VALUE appears both directly and as MIN_VALUE-1.
            if (num < last) {
                fail("wrong order: " + num + " vs. last " + last);
            }
            last = num;
        }
    }

    /**
     * Tests writing an reading of long values
     */
    public void testWriteReadLong() throws Exception {
        BXmlStore bxml = new BXmlStore();
        // Same walk for longs: 64 values from -2^63 to -1 give 192 writes.
        for (long num = Long.MIN_VALUE;;) {
            bxml.writeLong(num - 1);
            bxml.writeLong(num);
            bxml.writeLong(num + 1);
            if (num == -1) {
                break;
            }
            num /= 2;
        }

        // 63 values from 2^63-1 down to 1 give another 189 writes.
        for (long num = Long.MAX_VALUE;;) {
            bxml.writeLong(num - 1);
            bxml.writeLong(num);
            bxml.writeLong(num + 1);
            if (num == 1) {
                break;
            }
            num /= 2;
        }

        long num = Long.MIN_VALUE;
        int[] pos = new int[1];
        for (;;) {
            if (bxml.readLong(pos) != num - 1) {
                throw new Exception("failed to read " + HexDump.toHex(num - 1));
            }
            if (bxml.readLong(pos) != num) {
                throw new Exception("failed to read " + HexDump.toHex(num));
            }
            if (bxml.readLong(pos) != num + 1) {
                throw new Exception("failed to read " + HexDump.toHex(num + 1));
            }

            if (num == -1) {
                break;
            }
            num /= 2;
        }

        for (num = Long.MAX_VALUE;;) {
            if (bxml.readLong(pos) != num - 1) {
                throw new Exception("failed to read " + HexDump.toHex(num - 1));
            }
            if (bxml.readLong(pos) != num) {
                throw new Exception("failed to read " + HexDump.toHex(num));
            }
            if (bxml.readLong(pos) != num + 1) {
                throw new Exception("failed to read " + HexDump.toHex(num + 1));
            }
            if (num == 1) {
                break;
            }
            num /= 2;
        }
    }

    /**
     * Tests writing an reading of sorted long values
     */
    public void testLongSorting() throws Exception {
        int idx = 0;
        // 381 = 192 + 189 long encodings from the two walks below.
        byte[][] bxmls = new byte[381][];
        for (long num = Long.MIN_VALUE;;) {
            BXmlStore bxml = new BXmlStore();
            bxml.writeLong(num - 1);
            bxmls[idx++] = bxml.getBytes();
            bxml = new BXmlStore();
            bxml.writeLong(num);
            bxmls[idx++] = bxml.getBytes();
            bxml = new BXmlStore();
            bxml.writeLong(num + 1);
            bxmls[idx++] = bxml.getBytes();
            if (num == -1) {
                break;
            }
            num /= 2;
        }

        for (long num = Long.MAX_VALUE;;) {
            BXmlStore bxml = new BXmlStore();
            bxml.writeLong(num - 1);
            bxmls[idx++] = bxml.getBytes();
            bxml = new BXmlStore();
            bxml.writeLong(num);
            bxmls[idx++] = bxml.getBytes();
            bxml = new BXmlStore();
            bxml.writeLong(num + 1);
            bxmls[idx++] = bxml.getBytes();
            if (num == 1) {
                break;
            }
            num /= 2;
        }

        Arrays.sort(bxmls, new ByteArrayComparator());

        long last = Long.MIN_VALUE;
        for (byte[] b: bxmls) {
            long num;
            BXmlStore bxml = new BXmlStore(b);
            int[] pos = new int[1];
            num = bxml.readLong(pos);
            if (num < last) {
                fail("wrong order: " + num + " vs. last " + last);
            }
            last = num;
        }
    }

    /**
     * Tests writing an reading of sorted string values
     */
    public void testStringStorting() throws Exception {
        final int TEST_SIZE = 1000;

        byte[][] bxmls = new byte[TEST_SIZE][];
        for (int i = 0; i < TEST_SIZE; i++) {
            BXmlStore bxml = new BXmlStore();
            bxml.writeTerminatedString("Hello" + i);
            bxmls[i] = bxml.getBytes();
        }

        // The order is checked with String.compareTo, which is lexicographic, so "Hello10" must
        // sort before "Hello2". The test asserts that order, not the numeric order of i.
        Arrays.sort(bxmls, new ByteArrayComparator());

        String last = "";
        for (int i = 0; i < TEST_SIZE; i++) {
            BXmlStore bxml = new BXmlStore(bxmls[i]);
            int[] pos = new int[1];
            String s = bxml.readTerminatedString(pos);
            if (s.compareTo(last) < 0) {
                fail("wrong order: " + i + " vs. last " + last);
            }
            last = s;
        }
    }

    /**
     * Compares two byte arrays.
     */
    public static class ByteArrayComparator implements Comparator<byte[]> {
        /**
         * Delegates to BStore.compareBytes, so Arrays.sort orders the encodings exactly as the
         * store compares them.
         */
        public int compare(byte[] o1, byte[] o2) {
            return BStore.compareBytes(o1, o2);
        }
    }

    /**
     * Test read/write roundtrip.
     */
    public void testRoundTrip() throws Exception {
        // test1.xml is loaded from the classpath, next to this class.
        AXml xml = CXmlUtil.parse(getClass().getResource("test1.xml").openStream());
        BXml bxml = BXmlStore.toBXml(xml);
        // cloneMutableDeep turns the binary tree back into an AXml, so comparing c with a checks
        // the conversion in the other direction as well.
        AXml xml2 = bxml.cloneMutableDeep();
        String a = xml.toString();
        String b = bxml.toString();
        String c = xml2.toString();
        // BXml's toString writes a newline as the entity "&#10;". It is turned back into "\n" so
        // the text can be compared with AXml's output.
        b = b.replace("&#10;", "\n");

        assertEquals("mismatch", a, b);
        assertEquals("mismatch", a, c);
    }

    /**
     * Test read/write/delete roundtrip.
     */
    public void testRoundTripRemove() throws Exception {
        AXml xml = CXmlUtil.parse(getClass().getResource("test1.xml").openStream());
        BXml bxml = BXmlStore.toBXml(xml);
        // The same edits are applied to both trees in the same order, so their printed forms must
        // still agree.
        xml.find("xslt").remove();
        bxml.find("xslt").remove();
        // param is detached and then put in the place of commands, which moves it.
        AXml xml2 = xml.find("param");
        xml2.remove();
        xml.find("commands").replace(xml2);
        BXml bxml2 = bxml.find("param");
        bxml2.remove();
        bxml.find("commands").replace(bxml2);
        AXml xml3 = AXml.createElement("insert");
        xml3.put("@name", "Peter");
        xml3.put("a.b.c@name", "Peter");
        xml.appendChild(xml3);
        // xml3 is an AXml and is imported into bxml's store before it is appended as a BXml child.
        BXml bxml3 = bxml.getStore().importXml(xml3);
        bxml.appendChild(bxml3);
        String a = xml.toString();
        String b = bxml.toString();
        b = b.replace("&#10;", "\n");

        assertEquals("mismatch", a, b);

        // The store is flushed before its bytes are taken. Only the first getWpos() bytes are
        // copied and reloaded, so the edited tree must be rebuilt from exactly the written region.
        bxml.getStore().flush();
        byte[] b1 = bxml.getStore().getBytes();
        byte[] b2 = new byte[bxml.getStore().getWpos()];
        System.arraycopy(b1, 0, b2, 0, bxml.getStore().getWpos());
        bxml = BXmlStore.toBXml(b2);

        a = xml.toString();
        b = bxml.toString();
        b = b.replace("&#10;", "\n");

        assertEquals("mismatch", a, b);
    }

    /**
     * Test node moving.
     */
    public void testMove() throws Exception {
        AXml cxml = CXmlUtil.parse("<r><a><b/></a></r>");
        BXml bxml = BXmlStore.toBXml(cxml);

        // get a and b
        int a = bxml.getFirstChildID();
        // The BXml itself moves: after seek(a) it refers to a, so the next getFirstChildID returns
        // b.
        bxml.seek(a);
        int b = bxml.getFirstChildID();
        bxml.seek(b);

        // remove and create b
        bxml.remove();
        // remove acted on b, the node under the cursor. b's ID stays usable, as this new BXml over
        // the same store shows.
        BXml newBxml = new BXml(bxml.getStore(), b);

        // update a
        bxml.seek(a);
        // b takes a's place, so a leaves the tree and the result is r holding only b.
        bxml.replace(newBxml);

        // Seeking the root first makes the printed string cover the whole document.
        bxml.seekRoot();
        assertEquals("mismatch", "<r><b/></r>", bxml.toString());
    }

    /**
     * Test element removal.
     */
    public void testRemoveElement() throws Exception {
        AXml cxml = CXmlUtil.parse("<web_asset><asset><b/></asset><content/></web_asset>");
        BXml bxml = BXmlStore.toBXml(cxml);

        // remove asset node
        bxml.removeElement("asset");
        // removeElement drops the named child together with its subtree, the b inside asset.
        assertEquals("mismatch", bxml.toString(), "<web_asset><content/></web_asset>");
    }

    /**
     * Test node removal.
     */
    public void testRemoveElement2() throws Exception {
        AXml cxml = AXml.createElement("root");
        // Every top-level child holds a nested b, and one top-level child is itself named b, so
        // the checks below tell direct children apart from nested ones.
        cxml.appendNewChild("a").appendNewChild("b");
        cxml.appendNewChild("b").appendNewChild("b");
        cxml.appendNewChild("c").appendNewChild("b");
        cxml.appendNewChild("d").appendNewChild("b");
        BXml bxml = BXmlStore.toBXml(cxml);

        BXml removedNode = bxml.find("c");
        removedNode.remove();
        // A detached node keeps no parent or sibling links. The remaining children must be a, b, d
        // in their original order, so c's neighbours are linked to each other.
        assertNull("node not removed from parent", removedNode.getParentNode());
        assertNull("node not removed from sibling", removedNode.getNextSibling());
        assertNull("node not removed from sibling", removedNode.getPreviousSibling());
        BXml nd = bxml.getFirstChildElement();
        assertEquals("wrong child", "a", nd.getNodeName());
        nd = nd.getNextSiblingElement();
        assertEquals("wrong child", "b", nd.getNodeName());
        nd = nd.getNextSiblingElement();
        assertEquals("wrong child", "d", nd.getNodeName());
        assertNull("wrong number of children", nd.getNextSiblingElement());
    }

    /**
     * Test read/write boolean values.
     */
    public void testBoolean() throws Exception {
        AXml cxml = AXml.createElement("xml");
        cxml.setAttr("test1", true);
        cxml.setAttr("test2", false);
        BXml bxml = BXmlStore.toBXml(cxml);
        // Passes only if BXml prints boolean attribute values in the same form as AXml.
        assertEquals("mismatch", bxml.toString(), cxml.toString());
    }

    /**
     * Test getting attribute names.
     */
    public void testAttrNames() throws Exception {
        AXml cxml = AXml.createElement("xml");
        cxml.setAttr("test1", true);
        cxml.setAttr("test2", false);
        BXml bxml = BXmlStore.toBXml(cxml);
        // Arrays.equals compares element by element, so the names must come back in the same
        // order, not just as the same set.
        assertTrue("mismatch", Arrays.equals(cxml.getAttrNames(), bxml.getAttrNames()));
    }

    /**
     * Test toString() without root node
     */
    public void testToStringNoRootNode() throws Exception {
        String testStr = "<xml><a><b/></a><c/><d a=\"1\" b=\"2\"/></xml>";
        AXml cxml = CXmlUtil.parse(testStr);
        // The document node, not the root element, is converted. The output must still be exactly
        // the element markup given as input.
        BXml bxml = BXmlStore.toBXml(cxml.getDocumentNode());
        String result = bxml.toString();
        assertEquals(testStr, result);
    }

    public void testMixedModeTextValue() throws Exception {
        // text value of an element holding mixed content
        String xmlStr = "<url><a target=\"_blank\" href=\"http://www.sample-site.example\">www.sample-site.example</a></url>";
        AXml cxml = CXmlUtil.parse(xmlStr);
        BXml bxml = BXmlStore.toBXml(cxml);
        // Only checks that getTextValue completes without throwing; its result is not inspected.
        bxml.getTextValue();
    }

    /**
     * Test iterator.
     */
    public void testIterator() throws Exception {
        AXml cxml = AXml.createElement("root");
        final int n = 10;
        for (int i = 0; i < n; i++) {
            cxml.appendNewChild("a" + i).appendNewChild("b");
        }
        BXml bxml = BXmlStore.toBXml(cxml);

        int i = 0;
        // Each aN holds a nested b, so reaching exactly n shows that findAll() with no arguments
        // yields only the direct children, in document order.
        for (AXml child: bxml.findAll()) {
            assertEquals("wrong child", "a" + i, child.getNodeName());
            ++i;
        }
        assertEquals("wrong number of child elements", n, i);
    }

    /**
     * Test concurrent iteration.
     */
    public void testIteratorConcurrent() throws Exception {
        AXml cxml = AXml.createElement("root");
        final int n = 10;
        for (int i = 0; i < n; i++) {
            cxml.appendNewChild("a" + i).appendNewChild("b");
        }
        BXml bxml = BXmlStore.toBXml(cxml);

        // Two iterators over the same node must keep separate positions. iter2 is advanced once up
        // front so that it stays one element ahead of iter1.
        Iterator<AXml> iter1 = bxml.findAll().iterator();
        Iterator<AXml> iter2 = bxml.findAll().iterator();

        AXml child1;
        AXml child2;

        child2 = iter2.next();
        assertEquals("wrong child", "a" + 0, child2.getNodeName());
        int i = 0;
        while (iter1.hasNext()) {
            child1 = iter1.next();
            // On the last pass iter2 has already returned a9, so it is not advanced; afterwards it
            // must report no more elements.
            if (i < n-1) {
                child2 = iter2.next();
                assertEquals("wrong child", "a" + (i + 1), child2.getNodeName());
            }
            assertEquals("wrong child", "a" + i, child1.getNodeName());
            ++i;
        }
        assertFalse("wrong number of child elements", iter2.hasNext());
        assertEquals("wrong number of child elements", n, i);
    }

    /**
     * Tests iterating from two different threads. Runs the iteration several times per thread.
     */
    public void testIteratorConcurrent2() throws Throwable {
        AXml cxml = AXml.createElement("root");
        final int n = 100000;
        for (int i = 0; i < n; i++) {
            // With 100000 children each pass is long, so the two threads' iterations over the
            // shared BXml overlap.
            cxml.appendNewChild("a" + i);
        }
        BXml bxml = BXmlStore.toBXml(cxml);

        // A SynchronousQueue has no capacity: a worker's put blocks until the test thread takes,
        // so the test cannot end before both workers have reported.
        final SynchronousQueue<Object> result1 = new SynchronousQueue<Object>();
        final SynchronousQueue<Object> result2 = new SynchronousQueue<Object>();

        Thread thread1 = new ConcurrentTestThread1(bxml, result1);
        Thread thread2 = new ConcurrentTestThread1(bxml, result2);

        thread1.start();
        thread2.start();

        Object r1 = result1.take();
        Object r2 = result2.take();

        // A failure inside a worker thread would not fail the test by itself, so the Throwable
        // handed back is rethrown here on the test thread.
        if (r1 instanceof Throwable) {
            throw (Throwable) r1;
        }
        if (r2 instanceof Throwable) {
            throw (Throwable) r2;
        }
    }

    /**
     * Iterates the shared BXml's child elements ten times and checks the names a0, a1, ... in
     * order. It puts true on success, or the caught Throwable otherwise.
     */
    private class ConcurrentTestThread1 extends Thread {
        private final BXml bxml;
        private final SynchronousQueue<Object> result;

        ConcurrentTestThread1(BXml bxml, SynchronousQueue<Object> result) {
            this.bxml = bxml;
            this.result = result;
        }

        @Override
        public void run() {
            try {
                for (int i = 0; i < 10; i++) {
                    int count = 0;
                    for (AXml child: bxml.findAll()) {
                        assertEquals("wrong child", "a" + count, child.getNodeName());
                        ++count;
                    }
                }
                result.put(true);
            } catch (Throwable e) {
                e.printStackTrace();
                try {
                    result.put(e);
                } catch (InterruptedException e1) {
                    // ignore
                }
            }
        }
    }

    /**
     * Test siblings seek.
     */
    public void testSeekSiblings() {
        AXml cxml = AXml.createElement("root");
        final int n = 10;
        for (int i = 0; i < n; i++) {
            cxml.appendNewChild("a" + i).appendNewChild("b");
        }
        BXml bxml = BXmlStore.toBXml(cxml);

        int i = 0;
        // An ID of 0 means there is no child or next sibling, so the walk stops after the last aN.
        // seekNextSibling stays on the first level, so the nested b elements are never counted.
        if (bxml.getFirstChildID() != 0) {
            bxml.seekFirstChild();
            assertEquals("wrong child", "a" + i, bxml.getNodeName());
            ++i;
            while (bxml.getNextSiblingID() != 0) {
                bxml.seekNextSibling();
                assertEquals("wrong child", "a" + i, bxml.getNodeName());
                ++i;
            }
        }
        assertEquals("wrong number of child elements", n, i);
    }

    @Test
    public void testXPath() {
        AXml xml =  AXml.createElement("xml");
        xml.setAttr("a", 1);
        xml.setAttr("b", 2);
        xml.setAttr("c", 3);
        AXml x = AXml.createElement("x");
        x.setAttr("a", 3);
        xml.appendChild(x);

        BXml bxml = BXmlStore.toBXml(xml);

        // findX evaluates an XPath expression relative to the node the BXml is on.
        assertTrue("./x found x", bxml.findX("./x").getNodeName().equals("x"));
        assertTrue("x[@a=3] found x", bxml.findX("x[@a=3]").getNodeName().equals("x"));
        // == compares references. It holds because Integer.valueOf(3) comes from the shared
        // Integer cache and the attribute was set as the int 3, so getObjectX must return that
        // boxed Integer, not a string.
        assertTrue("x/@a found 3", bxml.getObjectX("x/@a") == Integer.valueOf(3));
    }

    /**
     * Test attribute iterator.
     */
    public void testAttributeIter() {
        // HashMap iteration order is unspecified, so attributes are set in an arbitrary order and
        // checked by name lookup rather than by position.
        Map<String, Integer> attrMap = new HashMap<String, Integer>();
        final int n = 10;
        for (int i = 0; i < n; i++) {
            attrMap.put("a" + i, i);
        }

        AXml xml =  AXml.createElement("xml");
        for (Map.Entry<String, Integer> entry: attrMap.entrySet()) {
            xml.setAttr(entry.getKey(), entry.getValue());
        }
        BXml bxml = BXmlStore.toBXml(xml);

        int count = 0;
        for (Node attr: bxml.getAttributes()) {
            Object value = attrMap.get(attr.getNodeName());
            assertNotNull("wrong attribute name: " + attr.getNodeName(), value);
            // The value must come back as an Integer equal to the one set; a string form would not
            // be equal.
            assertEquals("wrong attribute value", value, attr.getNodeValueObject());
            ++count;
        }
        assertEquals("wrong number of attributes", n, count);
    }

    /**
     * Test concurrent attribute iteration.
     */
    public void testAttributeIterConcurrent() {
        Map<String, Integer> attrMap1 = new HashMap<String, Integer>();
        final int n = 10;
        for (int i = 0; i < n; i++) {
            attrMap1.put("a" + i, i);
        }
        // Each iterator ticks names off its own map. Removing each found name also catches an
        // attribute that is yielded twice.
        Map<String, Integer> attrMap2 = new HashMap<String, Integer>(attrMap1);

        AXml xml =  AXml.createElement("xml");
        for (Map.Entry<String, Integer> entry: attrMap1.entrySet()) {
            xml.setAttr(entry.getKey(), entry.getValue());
        }
        BXml bxml = BXmlStore.toBXml(xml);

        Iterator<Node> iter1 = bxml.getAttributes().iterator();
        Iterator<Node> iter2 = bxml.getAttributes().iterator();

        Node attr1;
        Node attr2;

        attr2 = iter2.next();
        Object value = attrMap2.remove(attr2.getNodeName());
        assertNotNull("wrong attribute name: " + attr2.getNodeName(), value);
        assertEquals("wrong attribute value", value, attr2.getNodeValueObject());
        int count = 0;
        while (iter1.hasNext()) {
            attr1 = iter1.next();
            // iter2 started one ahead, so on the last pass it has nothing left and is not
            // advanced.
            if (count < n-1) {
                attr2 = iter2.next();
            }
            value = attrMap1.remove(attr1.getNodeName());
            assertNotNull("wrong attribute name: " + attr1.getNodeName(), value);
            assertEquals("wrong attribute value", value, attr1.getNodeValueObject());
            if (count < n-1) {
                value = attrMap2.remove(attr2.getNodeName());
                assertNotNull("wrong attribute name: " + attr2.getNodeName(), value);
                assertEquals("wrong attribute value", value, attr2.getNodeValueObject());
            }
            ++count;
        }
        assertFalse("wrong number of attributes", iter2.hasNext());
        assertEquals("wrong number of attributes", n, count);
        // Both maps being empty means each iterator saw every attribute exactly once.
        assertEquals("wrong attribute names", 0, attrMap1.size());
        assertEquals("wrong attribute names", 0, attrMap2.size());
    }

    /**
     * Test concurrent iteratiion.
     */
    public void testAttributeIterConcurrent2() throws Throwable {
        Map<String, Integer> attrMap = new HashMap<String, Integer>();
        final int n = 1000;
        for (int i = 0; i < n; i++) {
            attrMap.put("a" + i, i);
        }

        AXml xml =  AXml.createElement("xml");
        for (Map.Entry<String, Integer> entry: attrMap.entrySet()) {
            xml.setAttr(entry.getKey(), entry.getValue());
        }
        BXml bxml = BXmlStore.toBXml(xml);

        final SynchronousQueue<Object> result1 = new SynchronousQueue<Object>();
        final SynchronousQueue<Object> result2 = new SynchronousQueue<Object>();

        Thread thread1 = new ConcurrentTestThread2(bxml, attrMap, result1);
        Thread thread2 = new ConcurrentTestThread2(bxml, attrMap, result2);

        thread1.start();
        thread2.start();

        Object r1 = result1.take();
        Object r2 = result2.take();

        if (r1 instanceof Throwable) {
            throw (Throwable) r1;
        }
        if (r2 instanceof Throwable) {
            throw (Throwable) r2;
        }
    }

    private class ConcurrentTestThread2 extends Thread {
        private final BXml bxml;
        private final Map<String, Integer> attrMap;
        /**
         * Captured once from the shared map, which both threads only read.
         */
        private final int attrCount;
        private final SynchronousQueue<Object> result;

        ConcurrentTestThread2(BXml bxml, Map<String, Integer> attrMap, SynchronousQueue<Object> result) {
            this.bxml = bxml;
            this.attrMap = attrMap;
            attrCount = attrMap.size();
            this.result = result;
        }

        @Override
        public void run() {
            try {
                // 1000 passes over 1000 attributes per thread, on one BXml shared with the other
                // thread.
                for (int i = 0; i < 1000; i++) {
                    // Each pass works on a fresh copy, because removing names is how a pass checks
                    // that each attribute appears exactly once.
                    Map<String, Integer> attrMap = new HashMap<String, Integer>(this.attrMap);
                    int count = 0;
                    for (Node attr: bxml.getAttributes()) {
                        Object value = attrMap.remove(attr.getNodeName());
                        assertNotNull("wrong attribute name: " + attr.getNodeName(), value);
                        assertEquals("wrong attribute value", value, attr.getNodeValueObject());
                        ++count;
                    }
                    assertEquals("wrong number of attributes", attrCount, count);
                    assertEquals("wrong attribute names", 0, attrMap.size());
                }
                result.put(true);
            } catch (Throwable e) {
                e.printStackTrace();
                try {
                    result.put(e);
                } catch (InterruptedException e1) {
                    // ignore
                }
            }
        }
    }

    /**
     * Test concurrent read value.
     */
    public void testReadAttributesConcurrent() throws Throwable {

        AXml xml =  AXml.createElement("xml");
        for (int i = 0; i < 10; i++) {
            xml.setAttr("a" + i, i);
        }
        BXml bxml = BXmlStore.toBXml(xml);

        final SynchronousQueue<Object> result1 = new SynchronousQueue<Object>();
        final SynchronousQueue<Object> result2 = new SynchronousQueue<Object>();

        Thread thread1 = new ConcurrentTestThread3(bxml, result1);
        Thread thread2 = new ConcurrentTestThread3(bxml, result2);

        thread1.start();
        thread2.start();

        Object r1 = result1.take();
        Object r2 = result2.take();

        if (r1 instanceof Throwable) {
            throw (Throwable) r1;
        }
        if (r2 instanceof Throwable) {
            throw (Throwable) r2;
        }
    }

    /**
     * Reads attributes a0 to a9 by name 10000 times, and each read must return the attribute's
     * index as an int. It reports through the same queue protocol as the other workers.
     */
    private class ConcurrentTestThread3 extends Thread {
        private final BXml bxml;
        private final SynchronousQueue<Object> result;

        ConcurrentTestThread3(BXml bxml, SynchronousQueue<Object> result) {
            this.bxml = bxml;
            this.result = result;
        }

        @Override
        public void run() {
            try {
                for (int j = 0; j < 10000; j++) {
                    for (int i = 0; i < 10; i++) {
                        int value = bxml.getAttrInt("a" + i);
                        assertEquals("wrong attribute value", i, value);
                    }
                }
                result.put(true);
            } catch (Throwable e) {
                e.printStackTrace();
                try {
                    result.put(e);
                } catch (InterruptedException e1) {
                    // ignore
                }
            }
        }
    }

}
