package com.evtator.support.io.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtator.support.io.AppleDoubleMacFile;
import com.evtator.support.io.EtherShareMacFile;
import com.evtator.support.io.MacBinaryInputStream;
import com.evtator.support.io.MacBinaryOutputStream;
import com.evtator.support.io.MacFile;
import com.evtator.support.io.SnapMacFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MacFileTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[] DATA = "data fork of a mac file".getBytes();
    private static final byte[] RSRC = new byte[300];
    static {
        for (int i = 0; i < RSRC.length; i++) RSRC[i] = (byte) i;
    }

    private static void write(OutputStream out, byte[] b) throws IOException
    {
        try (OutputStream o = out) {
            o.write(b);
        }
    }

    private static byte[] read(InputStream in) throws IOException
    {
        try (InputStream i = in) {
            return IOUtils.toByteArray(i);
        }
    }

    /** Checks type, creator and both forks as a fresh object of the same kind reads them. */
    private static void assertMacFile(MacFile file) throws IOException
    {
        file.getFileInfo();
        assertEquals("TEXT", file.getFileType());
        assertEquals("ttxt", file.getFileCreator());
        assertEquals(DATA.length, file.dataForkLen);
        assertEquals(RSRC.length, file.rsrcForkLen);
        assertArrayEquals(DATA, read(file.getDataForkInputStream()));
        assertArrayEquals(RSRC, read(file.getRsrcForkInputStream()));
    }

    private AppleDoubleMacFile createAppleDouble() throws IOException
    {
        // the ._ header takes Finder info and fork length as they stand when the fork is opened
        AppleDoubleMacFile file = new AppleDoubleMacFile(tmp.newFile("doc.txt"));
        file.setFileType("TEXT");
        file.setFileCreator("ttxt");
        file.rsrcForkLen = RSRC.length;
        write(file.getDataForkOutputStream(), DATA);
        write(file.getRsrcForkOutputStream(), RSRC);
        return file;
    }

    @Test
    public void testForksAndCopyBetweenKinds() throws IOException
    {
        AppleDoubleMacFile src = createAppleDouble();
        assertTrue(AppleDoubleMacFile.getResourceFile(src).isFile());
        assertMacFile(new AppleDoubleMacFile(src.getPath()));

        EtherShareMacFile ether = new EtherShareMacFile(tmp.getRoot().getPath() + "/ether/doc.txt");
        ether.copyFrom(new AppleDoubleMacFile(src.getPath()));
        assertMacFile(new EtherShareMacFile(ether.getPath()));

        SnapMacFile snap = new SnapMacFile(tmp.getRoot().getPath() + "/snap/doc.txt");
        snap.copyFrom(new EtherShareMacFile(ether.getPath()));
        // Snap keeps Finder info at 218 and the resource fork at 1024 of its "..RF" file
        byte[] rf = Files.readAllBytes(SnapMacFile.getResourceFile(snap).toPath());
        assertEquals(1024 + RSRC.length, rf.length);
        assertMacFile(new SnapMacFile(snap.getPath()));

        // a rename takes the "..RF" file along
        SnapMacFile moved = new SnapMacFile(tmp.getRoot().getPath() + "/snap/moved.txt");
        moved.renameFrom(snap);
        assertMacFile(new SnapMacFile(moved.getPath()));
    }

    @Test
    public void testCopyToPlainMacFile() throws IOException
    {
        // a plain MacFile has no resource fork: the data fork alone is copied
        MacFile plain = new MacFile(tmp.getRoot().getPath() + "/plain/doc.txt");
        plain.copyFrom(new AppleDoubleMacFile(createAppleDouble().getPath()));
        assertArrayEquals(DATA, Files.readAllBytes(plain.toPath()));
    }

    @Test
    public void testMacBinaryRoundTrip() throws IOException
    {
        AppleDoubleMacFile src = createAppleDouble();
        ByteArrayOutputStream mb = new ByteArrayOutputStream();
        try (MacBinaryInputStream in = new MacBinaryInputStream(new AppleDoubleMacFile(src.getPath()))) {
            assertEquals(128 + 128 + 384, in.getSize());
            IOUtils.copy(in, mb);
        }
        byte[] b = mb.toByteArray();
        assertEquals(640, b.length);
        assertEquals("doc.txt", new String(b, 2, b[1]));
        assertEquals(130, b[122] & 0xFF);

        EtherShareMacFile dest = new EtherShareMacFile(tmp.getRoot().getPath() + "/out/copy.txt");
        dest.getParentFile().mkdirs();
        try (MacBinaryOutputStream out = new MacBinaryOutputStream(dest)) {
            out.write(b);
        }
        assertMacFile(new EtherShareMacFile(dest.getPath()));

        b[124]++;
        try (MacBinaryOutputStream out = new MacBinaryOutputStream(new MacFile(tmp.newFile("bad.bin")))) {
            out.write(b);
            throw new AssertionError("header with a wrong CRC accepted");
        } catch (IOException expected) {
            // the CRC protects the header
        }
    }

    @Test
    public void testAppleDoubleForkCopiedAfterFileInfo() throws IOException
    {
        // file info read while there was no ._ file yet does not misplace the fork copied in later
        AppleDoubleMacFile dest = new AppleDoubleMacFile(tmp.newFile("dest.txt"));
        dest.getFileInfo();
        dest.copyFrom(new AppleDoubleMacFile(createAppleDouble().getPath()));
        assertArrayEquals(RSRC, read(dest.getRsrcForkInputStream()));
    }
}
