package com.evtator.support.io.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evtator.support.io.FileBase;
import com.evtator.support.io.FileLocator;
import com.evtator.support.io.FileLocatorUtilities;
import com.evtator.support.io.FileSystemConfig;
import com.evtator.support.io.FileSystemConfigS3;
import com.evtator.support.io.FileURL;
import com.evtator.support.io.LocalFileService;
import com.evtator.support.io.PlainFile;
import com.evtator.support.io.StreamInfo;
import com.evtator.support.xml.CXmlUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.Deflater;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLocatorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LocalFileService fileService;

    @Before
    public void setUp() throws IOException
    {
        fileService = new LocalFileService("local");
        fileService.addFileSystem("data", tmp.newFolder("data"));
        fileService.addFileSystem("backup", tmp.newFolder("backup"));
    }

    private static byte[] write(FileLocator locator, String text) throws IOException
    {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = locator.getOutputStream(FileLocator.STANDARD_FILE, false, b.length)) {
            out.write(b);
        }
        return b;
    }

    @Test
    public void testReadWriteQueryDelete() throws IOException
    {
        FileLocator locator = fileService.get("data", "file:dir/a.txt");
        assertFalse(locator.exists());
        assertEquals(-1, locator.length());
        byte[] b = write(locator, "hello world");
        assertTrue(new File(tmp.getRoot(), "data/dir/a.txt").isFile());
        assertTrue(locator.exists());
        assertEquals(b.length, locator.length());
        assertTrue(locator.setLastModified(1000000000000L));
        assertEquals(1000000000000L, locator.lastModified());
        assertEquals("2aae6c35c94fcfb415dbe95f408b9ce91ee846ed", locator.getHashCodeSHA());

        try (InputStream in = locator.getInputStream(FileLocator.STANDARD_FILE, Deflater.NO_COMPRESSION)) {
            assertEquals(b.length, ((StreamInfo) in).length());
            assertArrayEquals(b, IOUtils.toByteArray(in));
        }
        try (InputStream in = locator.getInputStreamUncompressed(FileLocator.STANDARD_FILE, Deflater.BEST_SPEED)) {
            assertArrayEquals(b, IOUtils.toByteArray(in));
        }
        assertTrue(locator.delete());
        assertFalse(locator.exists());
    }

    @Test
    public void testParentConcatAndStreamCopy() throws IOException
    {
        FileLocator dir = fileService.get("data", "file:a/b/");
        FileLocator file = dir.concat("file:c.txt");
        assertEquals("file:a/b/c.txt", file.getRelURL());
        assertEquals("c.txt", file.getFileName());
        assertEquals("file:a/", dir.getParent().getRelURL());
        assertTrue(file.supportsFileAccess());
        byte[] b = write(file, "copy me");

        FileLocator dest = fileService.get("backup", "file:copy/c.txt");
        FileLocatorUtilities.streamCopy(file, dest, true, null);
        assertArrayEquals(b, Files.readAllBytes(new File(tmp.getRoot(), "backup/copy/c.txt").toPath()));
        assertFalse(file.exists());

        try {
            dir.concat("file:/absolute");
            throw new AssertionError("absolute URL accepted");
        } catch (MalformedURLException expected) {
            // only relative file URLs can be concatenated
        }
    }

    @Test
    public void testRestURLs()
    {
        FileLocator locator = new FileLocator("srv", "my fs", null, "file:dir/ä b.txt", FileBase.TYPE_PLAIN);
        assertEquals("evtator:///service/filesystem/my+fs/dir/%C3%A4+b.txt", locator.toRestURL());
        String signature = FileLocatorUtilities.getSignature("my fs", "file:dir/ä b.txt", "client", "server", null);
        assertEquals(40, signature.length());
        assertEquals(locator.toRestURL() + "?signature=" + signature, locator.toSignedRestURL("client", "server", null));
        assertEquals(locator.toRestURL() + "?expires=42&signature="
                + FileLocatorUtilities.getSignature("my fs", "file:dir/ä b.txt", "client", "server", 42L),
                locator.toSignedRestURL("client", "server", 42L));
        assertFalse(signature.equals(FileLocatorUtilities.getSignature("my fs", "file:dir/ä b.txt", "client", "other", null)));
    }

    @Test
    public void testFileSystemConfig() throws Exception
    {
        FileSystemConfig plain = FileSystemConfig.createFileSystemConfig(CXmlUtil.parse(
                "<filesystem name='data' url='file:///srv/data/' type='appledouble' usage='temp' compression-level='6'/>"));
        assertEquals("data", plain.getFsName());
        assertEquals(FileBase.TYPE_APPLEDOUBLE_MACFILE, plain.getFsType());
        assertEquals(6, plain.getCompressionLevel());
        assertTrue(plain.isTemp());
        assertEquals(FileSystemConfig.DEFAULT_PROTOCOL, plain.getProtocol());

        FileSystemConfig s3 = FileSystemConfig.createFileSystemConfig(CXmlUtil.parse(
                "<filesystem protocol='s3-clone' name='cloud' url='file:cloud/' type='plain' bucketName='b1' encryption='ServerSideAES256'/>"));
        assertTrue(s3 instanceof FileSystemConfigS3);
        assertEquals("b1", ((FileSystemConfigS3) s3).getBucketName());
        assertEquals("eu-west-1", ((FileSystemConfigS3) s3).getRegion());
        assertEquals(FileSystemConfigS3.Encryption.ServerSideAES256, ((FileSystemConfigS3) s3).getEncryption());

        try {
            FileSystemConfig.createFileSystemConfig(CXmlUtil.parse("<filesystem name='x' url='file:x/' type='floppy'/>"));
            throw new AssertionError("unknown type accepted");
        } catch (IOException expected) {
            // unknown file type
        }
    }

    @Test
    public void testFileURL() throws Exception
    {
        assertEquals("/srv/data/a/b.txt", FileURL.getPathFromFileURL("file:///srv/data/", "file:a/b.txt"));
        assertEquals("/srv/data/a/b.txt", FileURL.getPathFromFileURL("file://host/srv/data", "file:a/b.txt"));
        assertEquals("/abs/c.txt", FileURL.getPathFromFileURL("file:///srv/data/", "file:/abs/c.txt"));
        PlainFile file = new PlainFile("file:///srv/data/", "file:a/b.txt");
        assertEquals("file:///srv/data/a/b.txt", file.toURLString());
        assertEquals(".txt", file.getFileExtension());
        assertEquals("b", file.getFileNameWithoutExtension());
        try {
            FileURL.getPathFromFileURL("http://host/", "file:a");
            throw new AssertionError("http context accepted");
        } catch (MalformedURLException expected) {
            // only file URLs
        }
    }
}
