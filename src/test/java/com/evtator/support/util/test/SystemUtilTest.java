package com.evtator.support.util.test;

import com.evtator.support.io.LocalFileService;
import com.evtator.support.util.CompilerUtil;
import com.evtator.support.util.ExecHelper;
import com.evtator.support.util.FileUtil;
import com.evtator.support.util.GraphicsUtil;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.filechooser.FileFilter;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void testExecHelper() throws Exception {
        ExecHelper exec = new ExecHelper();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        exec.setOutputStreams(out, err);
        int rc = exec.execute(new String[] { "sh", "-c", "echo hello; echo oops >&2; exit 3" });
        Assert.assertEquals(3, rc);
        Assert.assertEquals("hello\n", out.toString());
        Assert.assertEquals("oops\n", err.toString());

        exec.setTimeout(200);
        long t = System.currentTimeMillis();
        exec.execute(new String[] { "sleep", "10" });
        Assert.assertTrue(System.currentTimeMillis() - t < 5000);
    }

    @Test
    public void testCompilerUtil() throws Exception {
        File src = tmp.newFile("Hello.java");
        Files.write(src.toPath(), "public class Hello { public String toString() { return \"hi\"; } }".getBytes());
        File dest = tmp.newFolder("classes");
        CompilerUtil.compile(null, null, dest.getPath(), new String[] { src.getPath() });
        try (URLClassLoader cl = new URLClassLoader(new URL[] { dest.toURI().toURL() })) {
            Assert.assertEquals("hi", cl.loadClass("Hello").getDeclaredConstructor().newInstance().toString());
        }

        Files.write(src.toPath(), "public class Hello { int x = ; }".getBytes());
        try {
            CompilerUtil.compile(null, null, dest.getPath(), new String[] { src.getPath() });
            Assert.fail("syntax error expected");
        } catch (Exception e) {
            Assert.assertTrue(e.getMessage(), e.getMessage().contains("Hello.java"));
        }
    }

    @Test
    public void testZipAndFileUtil() throws Exception {
        File dir = tmp.newFolder("dir");
        new File(dir, "sub").mkdir();
        Files.write(new File(dir, "a.txt").toPath(), "A".getBytes());
        Files.write(new File(dir, "b.xml").toPath(), "<b/>".getBytes());
        Files.write(new File(dir, "sub/c.txt").toPath(), "C".getBytes());
        Assert.assertEquals(1, FileUtil.getFilesInDirByExtension(dir, ".txt").length);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            FileUtil.zipDirectory(zip, dir, "", new FileFilter() {
                @Override
                public boolean accept(File f) {
                    return !f.getName().endsWith(".xml");
                }

                @Override
                public String getDescription() {
                    return "no xml";
                }
            });
        }
        String[] names = new String[2];
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            for (int i = 0; i < 2; i++) {
                ZipEntry e = zin.getNextEntry();
                names[i] = e.getName() + "=" + new String(zin.readAllBytes());
            }
            Assert.assertNull(zin.getNextEntry());
        }
        Arrays.sort(names);
        Assert.assertArrayEquals(new String[] { "a.txt=A", "sub/c.txt=C" }, names);

        // unzip through file locators of a local file system, skipping Mac caching files
        File zipDir = tmp.newFolder("zips");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(zipDir, "d.zip")))) {
            FileUtil.zipDirectory(zip, dir, "", null);
            zip.putNextEntry(new ZipEntry("._a.txt"));
        }
        LocalFileService files = new LocalFileService("local");
        files.addFileSystem("zips", zipDir);
        files.addFileSystem("target", tmp.newFolder("target"));
        FileUtil.unzipToDir(files.get("zips", "file:d.zip"), files.get("target", "file:"), Logger.getAnonymousLogger());
        File target = new File(tmp.getRoot(), "target");
        Assert.assertEquals("A", new String(Files.readAllBytes(new File(target, "a.txt").toPath())));
        Assert.assertEquals("C", new String(Files.readAllBytes(new File(target, "sub/c.txt").toPath())));
        Assert.assertEquals("<b/>", new String(Files.readAllBytes(new File(target, "b.xml").toPath())));
        Assert.assertFalse(new File(target, "._a.txt").exists());
    }

    @Test
    public void testGraphicsUtilHeadless() {
        BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        String text = "A rather long text that does not fit";
        String fit = GraphicsUtil.getStringFit(g, text, 80);
        Assert.assertTrue(fit, fit.length() < text.length());
        Assert.assertTrue(g.getFontMetrics().stringWidth(fit) <= 80);
        Assert.assertTrue(g.getFontMetrics().stringWidth(GraphicsUtil.getStringFit(g, "iiiiiiiiiiWWWWWWWWWW", 46)) <= 46);
        Assert.assertEquals("short", GraphicsUtil.getStringFit(g, "short", 80));

        GraphicsUtil.MultiLineTextLayout lines = GraphicsUtil.getMultiLineTextLayout(g.getFontRenderContext(), g.getFont(), text, 80, 1000);
        Assert.assertTrue(lines.getLineCount() > 1);
        GraphicsUtil.drawString(g, text, 0, 20, 80);
        g.dispose();
    }
}
