package com.evtator.support.io.zip.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evtator.support.io.AppleDoubleMacFile;
import com.evtator.support.io.zip.ZipContainer;
import com.evtator.support.io.zip.ZipContentMacFile;
import com.evtator.support.io.zip.ZipContentString;
import com.evtator.support.io.zip.ZipContentXml;
import com.evtator.support.util.zip.DeflatedObject;
import com.evtator.support.util.zip.DeflaterInputStream;
import com.evtator.support.util.zip.InflaterOutputStream;
import com.evtator.support.xml.CXmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipContainerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void testTypedContentsWriteAndExport() throws Exception
    {
        ZipContainer container = new ZipContainer();
        container.createContent(ZipContentString.class, "text/readme.txt").setString("Grüße");
        container.createContent(ZipContentXml.class, "doc.xml").setXml(CXmlUtil.parse("<doc><p>x</p></doc>"));
        File zip = tmp.newFile("c.zip");
        container.writeTo(zip);

        ZipContainer read = new ZipContainer(new ZipFile(zip));
        assertEquals("Grüße", read.getContent(ZipContentString.class, "text/readme.txt").getString());
        assertEquals("x", read.getContent(ZipContentXml.class, "doc.xml").getXml().get("p"));
        try {
            read.getContent(ZipContentString.class, "doc.xml");
            throw new AssertionError("typed content converted twice");
        } catch (IllegalArgumentException expected) {
            // already a ZipContentXml
        }
        File out = tmp.newFolder("out");
        read.exportTo(out);
        read.close();
        assertEquals("Grüße", new String(Files.readAllBytes(new File(out, "text/readme.txt").toPath()), "UTF-8"));
        assertTrue(new File(out, "doc.xml").isFile());
    }

    @Test
    public void testExportRejectsPathsOutsideFolder() throws IOException
    {
        File zip = tmp.newFile("evil.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("../evil.txt"));
            z.write(1);
        }
        ZipContainer container = new ZipContainer(new ZipFile(zip));
        try {
            container.exportTo(tmp.newFolder("target"));
            throw new AssertionError("zip slip not detected");
        } catch (IOException expected) {
            // the entry would land beside the target folder
        } finally {
            container.close();
        }
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void testExportDirectoryEntriesAndMacFolder() throws IOException
    {
        // as the JDK's jar and zip tools make it: a directory entry, and no __MACOSX companions
        File zip = tmp.newFile("dirs.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("top/"));
            z.putNextEntry(new ZipEntry("top/a.txt"));
            z.write('a');
        }
        ZipContainer container = new ZipContainer(new ZipFile(zip));
        File out = tmp.newFolder("plain");
        container.exportTo(out);
        assertArrayEquals(new byte[] {'a'}, Files.readAllBytes(new File(out, "top/a.txt").toPath()));
        AppleDoubleMacFile mac = new AppleDoubleMacFile(tmp.newFolder("mac"));
        container.exportTo(mac);
        container.getContent(ZipContentMacFile.class, "top/a.txt");
        container.writeTo(new ByteArrayOutputStream());
        container.close();
        assertArrayEquals(new byte[] {'a'}, Files.readAllBytes(new File(mac, "top/a.txt").toPath()));
    }

    @Test(timeout = 60000)
    public void testDeflateInflateStreams() throws Exception
    {
        byte[] data = new byte[100000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i % 251 * (i % 7));
        DeflaterInputStream in = new DeflaterInputStream(new ByteArrayInputStream(data), new Deflater(Deflater.BEST_COMPRESSION),
                1024, data.length, 7L, "application/octet-stream", null);
        byte[] compressed = IOUtils.toByteArray(in);
        assertEquals(data.length, in.getCount());
        assertEquals(0, in.read(compressed, 0, 0));
        assertTrue(compressed.length < data.length);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InflaterOutputStream out = new InflaterOutputStream(bytes, new Inflater())) {
            for (int i = 0; i < compressed.length; i += 999) {
                out.write(compressed, i, Math.min(999, compressed.length - i));
            }
        }
        assertArrayEquals(data, bytes.toByteArray());

        // bytes after the end of the compressed data, in the same write, end the inflating
        bytes.reset();
        try (InflaterOutputStream out = new InflaterOutputStream(bytes, new Inflater())) {
            out.write(Arrays.copyOf(compressed, compressed.length + 10));
        }
        assertArrayEquals(data, bytes.toByteArray());

        // a stream needing a preset dictionary is refused, not inflated to nothing
        Deflater deflater = new Deflater();
        deflater.setDictionary("dict".getBytes());
        deflater.setInput(data);
        deflater.finish();
        byte[] packed = new byte[1000];
        int packedLength = deflater.deflate(packed);
        try (InflaterOutputStream out = new InflaterOutputStream(new ByteArrayOutputStream(), new Inflater())) {
            out.write(packed, 0, packedLength);
            throw new AssertionError("stream without its dictionary accepted");
        } catch (java.util.zip.ZipException expected) {
            // the dictionary is missing
        }

        DeflatedObject object = new DeflatedObject(new ArrayList<>(Arrays.asList("a", "b")), Deflater.BEST_SPEED);
        assertEquals(Arrays.asList("a", "b"), object.getObject());
    }
}
