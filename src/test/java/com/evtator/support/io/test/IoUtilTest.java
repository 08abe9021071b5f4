package com.evtator.support.io.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evtator.support.io.ByteOrder;
import com.evtator.support.io.ByteReaderWriter;
import com.evtator.support.io.DirectoriesMergeSync;
import com.evtator.support.io.DirectoriesSync;
import com.evtator.support.io.FileScanner;
import com.evtator.support.io.InputStreamCounter;
import com.evtator.support.io.MagicBytes;
import com.evtator.support.io.OutputStreamCounter;
import com.evtator.support.io.URLUtil;
import com.evtator.support.io.UTF8Writer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IoUtilTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String path, String content) throws IOException
    {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(File f) throws IOException
    {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void testDirectoriesSync() throws IOException
    {
        file("src/a.txt", "a");
        file("src/sub/b.txt", "b");
        file("dst/old.txt", "old");
        file("dst/sub", "a file where a directory belongs");
        List<File> seen = new ArrayList<>();
        ForkJoinPool.commonPool().invoke(new DirectoriesSync(new File(tmp.getRoot(), "src"), new File(tmp.getRoot(), "dst"), f -> {
            synchronized (seen) { seen.add(f); }
        }));
        assertEquals("a", read(new File(tmp.getRoot(), "dst/a.txt")));
        assertEquals("b", read(new File(tmp.getRoot(), "dst/sub/b.txt")));
        assertFalse(new File(tmp.getRoot(), "dst/old.txt").exists());
        assertEquals(2, seen.size());
    }

    @Test
    public void testDirectoriesSyncCompletesBeforeInvokeReturns() throws IOException
    {
        file("src/sub/deeper/b.txt", "b");
        File src = new File(tmp.getRoot(), "src");
        File dst = new File(tmp.getRoot(), "dst");
        ForkJoinPool.commonPool().invoke(new DirectoriesSync(src, dst, null));
        assertEquals("b", read(new File(tmp.getRoot(), "dst/sub/deeper/b.txt")));
        try {
            ForkJoinPool.commonPool().invoke(new DirectoriesSync(src, dst, f -> { throw new IllegalStateException(f.getName()); }));
            throw new AssertionError("failure of a subtree task lost");
        } catch (IllegalStateException expected) {
            // rethrown by the sync's invoke
        }
    }

    @Test
    public void testDirectoriesMergeSync() throws IOException
    {
        file("s1/a.txt", "first");
        file("s2/a.txt", "second");
        file("s2/b.txt", "b");
        file("s2/sub/deeper/c.txt", "c");
        file("s2/skip.txt", "vetoed");
        file("dst/keep.txt", "kept by veto");
        file("dst/gone.txt", "deleted");
        ForkJoinPool.commonPool().invoke(new DirectoriesMergeSync(Arrays.asList(new File(tmp.getRoot(), "s1"), new File(tmp.getRoot(), "s2")),
                new File(tmp.getRoot(), "dst"),
                op -> op.destination.getName().equals("gone.txt") || op.source != null && !op.source.getName().equals("skip.txt")));
        assertEquals("first", read(new File(tmp.getRoot(), "dst/a.txt")));
        assertEquals("b", read(new File(tmp.getRoot(), "dst/b.txt")));
        assertEquals("c", read(new File(tmp.getRoot(), "dst/sub/deeper/c.txt")));
        assertFalse(new File(tmp.getRoot(), "dst/skip.txt").exists());
        assertTrue(new File(tmp.getRoot(), "dst/keep.txt").exists());
        assertFalse(new File(tmp.getRoot(), "dst/gone.txt").exists());
    }

    @Test
    public void testFileScanner() throws IOException
    {
        File root = tmp.newFolder("scan");
        File a = file("scan/a.txt", "a");
        file("scan/b.tmp", "excluded");
        file("scan/d/c.txt", "c");
        FileScanner scanner = new FileScanner(".*\\.tmp", null, null, null);
        scanner.refresh(root, 1);
        assertEquals(4, scanner.getNewFiles().length);
        assertNull(scanner.getFileRecord(new File(root, "b.tmp")));

        assertTrue(a.setLastModified(a.lastModified() + 5000));
        assertTrue(new File(root, "d/c.txt").delete());
        scanner.refresh(root, 2);
        assertEquals(0, scanner.getNewFiles().length);
        assertEquals(a.getAbsolutePath(), scanner.getModifiedFiles()[0].getPath());
        assertEquals(1, scanner.getRemovedFiles().length);
        assertTrue(scanner.isChanged());
    }

    @Test
    public void testMagicBytes() throws IOException
    {
        MagicBytes magic = new MagicBytes();
        magic.addPattern("application/postscript", "0=\"%!PS\"");
        magic.addPattern("application/eps", "0=\"%!PS-Adobe-\"+15=\"EPSF\";0=c5d0d3c6");
        magic.addPattern("image/jpeg", "0=ffd8ff");
        assertEquals("application/eps", magic.getMimeType("%!PS-Adobe-3.0 EPSF-3.0".getBytes()));
        assertEquals("application/postscript", magic.getMimeType("%!PS-Adobe-3.0\n".getBytes()));
        assertEquals("image/jpeg", magic.getMimeType(new File("testdata/images/rgb.jpg")));
        assertNull(magic.getMimeType(new byte[] {1, 2}));
        assertFalse(MagicBytes.isValidPattern("0=abc"));
        assertFalse(MagicBytes.isValidPattern("x=\"a\""));
    }

    @Test
    public void testByteReaderWriter() throws IOException
    {
        File f = tmp.newFile("bytes.bin");
        Files.write(f.toPath(), new byte[16]);
        try (ByteReaderWriter bb = new ByteReaderWriter(f, "rw")) {
            bb.order(ByteOrder.BIG_ENDIAN);
            bb.putInt(0, 0x01020304);
            bb.putShort(4, (short) 0x0506);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(0x04030201, bb.getInt(0));
            bb.putLong(8, 0x1122334455667788L);
            bb.order(null);
            assertEquals(0x1122334455667788L, bb.getLong(8));
            assertEquals((short) 0x0605, bb.getShort(4));
        }
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 0, 0, (byte) 0x88, 0x77, 0x66, 0x55, 0x44, 0x33, 0x22, 0x11},
                Files.readAllBytes(f.toPath()));
    }

    @Test
    public void testStreamCountersAndUTF8Writer() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStreamCounter out = new OutputStreamCounter(bytes, 7);
        try (UTF8Writer writer = new UTF8Writer(out)) {
            writer.write("Grüße \uD83D\uDE00");
            writer.close(); // the try closes it a second time
        }
        byte[] expected = "Grüße \uD83D\uDE00".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(expected, bytes.toByteArray());
        assertEquals(expected.length, out.getCount());

        InputStreamCounter in = new InputStreamCounter(new ByteArrayInputStream(expected), expected.length, 5L, "text/plain", "sha");
        in.setHeaderField("Content-Type", "text/x");
        assertEquals(3, in.read(new byte[3]));
        in.read();
        assertEquals(4, in.getCount());
        IOUtils.toByteArray(in);
        assertEquals(expected.length, in.getCount());
        assertEquals("text/x", in.mimetype());
        assertEquals("sha", in.getHeaderField("Content-SHA"));
    }

    @Test
    public void testURLUtil() throws IOException
    {
        assertEquals("a%20b%2Bc", URLUtil.encodePart("a b+c"));
        assertEquals("a b+c", URLUtil.decodePart("a%20b+c"));
        File f = new File("/tmp/a b/c.txt");
        assertEquals(f, URLUtil.urlToFile(URLUtil.fileToUrl(f)));
        assertEquals(new File("/x y"), URLUtil.urlToFile("file:///x%20y"));
        try {
            URLUtil.urlToFile("http://host/x");
            throw new AssertionError("http URL accepted");
        } catch (java.net.MalformedURLException expected) {
            // only file URLs
        }
    }
}
