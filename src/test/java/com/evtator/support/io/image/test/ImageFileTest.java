/*
 * Checks ImageFile against a table of image fixtures under testdata/images. Each test reads the
 * fixtures from the shared testFiles list and opens a fresh ImageFile per row: some assert that
 * open succeeds, others compare the millimetre sizes, colour mode and ICC profile name from
 * getSizes with the table. Rows marked not ok go only to testUnknownFormat, which expects no root
 * data block. The remaining tests write pixel size, resolution and orientation into a temporary
 * copy and map PNG header fields into an XML element through a LocalFileService.
 */
package com.evtator.support.io.image.test;

import com.evtator.support.io.LocalFileService;
import com.evtator.support.io.image.DataBlock;
import com.evtator.support.io.image.ImageFile;
import com.evtator.support.io.image.Sizes;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ImageFileTest
{
    /**
     * Fixture paths are built from the JVM working directory, so the tests only find their files
     * when run with the project root as the current directory.
     */
    private final String USERDIR = System.getProperty("user.dir");
    private final String TESTDIR = USERDIR + "/testdata/images/";

    /**
     * One row of expected results for one fixture: whether ImageFile should recognise it, its
     * path, its width and height in millimetres, its colour mode code and its ICC profile name
     * (null when none is expected).
     */
    public static class TestFiles
    {
        boolean isOk;
        String path;
        Double width;
        Double height;
        int colormode;
        String ICCProfile;

        public TestFiles(boolean isOk, String path, Double width, Double height, int cmode, String icc)
        {
            this.isOk = isOk;
            this.path = path;
            this.width = width;
            this.height = height;
            this.colormode = cmode;
            this.ICCProfile = icc;
        }

        /**
         * Each call builds a new ImageFile, so every test gets its own unopened instance and no
         * open or close state is shared between tests.
         */
        public ImageFile imgfile()
        {
            return new ImageFile(new File(path));
        }
    }

    /**
     * JUnit 4 creates a new test instance for every test method, so this list starts empty and
     * setFiles fills it once per test without piling up duplicates.
     */
    ArrayList<TestFiles> testFiles = new ArrayList<>();

    @Before
    public void setFiles()
    {

        // Widths and heights are compared with a delta of zero in testSizes, so each value here
        // must match the computed millimetres exactly, including its two-decimal form; a change in
        // how ImageFile derives or rounds sizes will fail many rows at once.
        testFiles.add(new TestFiles(true, TESTDIR + "i.jpg", 2.654E06, 1.295E06, 6, null));
        testFiles.add(new TestFiles(true, TESTDIR + "test_eps_mit_negativem_wert_in_boundingbox.eps", 99.84, 58.21, 4, null));
        testFiles.add(new TestFiles(true, TESTDIR + "1-layout.jpg", 101.6, 67.73, 6, null));
        testFiles.add(new TestFiles(true, TESTDIR + "a.jpg", 62.06, 104.99, 7, null));
        testFiles.add(new TestFiles(true, TESTDIR + "330330.tif", 451.61, 325.12, 2, null));
        testFiles.add(new TestFiles(true, TESTDIR + "duplex.psd", 24.34, 35.28, -1, "sRGB IEC61966-2.1"));
        testFiles.add(new TestFiles(true, TESTDIR + "rgb.png", 2.47, 3.53, 2, null));
        testFiles.add(new TestFiles(true, TESTDIR + "exif-ifd-pixelxdimension.jpg", 180.0, 106.93, 6, null));
        testFiles.add(new TestFiles(true, TESTDIR + "1dpi.jpg", 141.11, 141.11, 6, null));
        testFiles.add(new TestFiles(true, TESTDIR + "movie-image2.jpg", 112.89, 84.67, 6, null));
        testFiles.add(new TestFiles(true, TESTDIR + "raster.pdf", 4.23, 4.23, 2, null));
        testFiles.add(new TestFiles(true, TESTDIR + "raster-cmyk.pdf", 4.23, 4.23, 4, "Coated FOGRA27 (ISO 12647-2:2004)"));
        testFiles.add(new TestFiles(true, TESTDIR + "raster-grau.pdf", 4.23, 4.23, 1, "Dot Gain 15%"));
        testFiles.add(new TestFiles(true, TESTDIR + "raster-bitmap.pdf", 4.23, 4.23, 0, null));
        testFiles.add(new TestFiles(true, TESTDIR + "a.pdf", 219.78, 291.75, -1, null));
        testFiles.add(new TestFiles(true, TESTDIR + "gif.gif", 165.81, 165.81, 3, null));
        testFiles.add(new TestFiles(true, TESTDIR + "phys-resolution.png", 261.06, 143.23, 1, null));
        testFiles.add(new TestFiles(true, TESTDIR + "alpha.png", 112.89, 84.67, 2, null));
        testFiles.add(new TestFiles(true, TESTDIR + "photoshop.eps", 50.13, 50.13, 4, "Europe ISO Coated FOGRA27"));
        testFiles.add(new TestFiles(true, TESTDIR + "graustufen.tif", 160.02, 420.01, 1, null));
        testFiles.add(new TestFiles(true, TESTDIR + "sample.pdf", 494., 168.00, -1, null));
        testFiles.add(new TestFiles(true, TESTDIR + "onevision.pdf", 98., 139.98, -1, null));
        testFiles.add(new TestFiles(true, TESTDIR + "cmyk.tif", 24.34, 35.28, 4, "Europe ISO Coated FOGRA27"));
        testFiles.add(new TestFiles(true, TESTDIR + "cmyk.tif.lay", 24.34, 35.28, 4, "Europe ISO Coated FOGRA27"));
        testFiles.add(new TestFiles(true, TESTDIR + "cmyk-tagged.tif", 24.34, 35.28, 4, "Europe ISO Coated FOGRA27"));
        testFiles.add(new TestFiles(true, TESTDIR + "rgb.tif", 24.34, 35.28, 2, "sRGB IEC61966-2.1"));
        testFiles.add(new TestFiles(true, TESTDIR + "rgb-tagged.tif", 24.34, 35.28, 2, "sRGB IEC61966-2.1"));
        testFiles.add(new TestFiles(true, TESTDIR + "bitmap.tif", 24.34, 35.28, 0, "sRGB IEC61966-2.1"));
        testFiles.add(new TestFiles(true, TESTDIR + "indexed.tif", 24.34, 35.28, 3, "sRGB IEC61966-2.1"));
        testFiles.add(new TestFiles(true, TESTDIR + "lab.tif", 24.34, 35.28, 5, "sRGB IEC61966-2.1"));
        testFiles.add(new TestFiles(true, TESTDIR + "cmyk.jpg", 24.34, 35.28, 7, "Europe ISO Coated FOGRA27"));
        testFiles.add(new TestFiles(true, TESTDIR + "cmyk-tagged.jpg", 24.34, 35.28, 7, "Europe ISO Coated FOGRA27"));
        testFiles.add(new TestFiles(true, TESTDIR + "rgb.jpg", 24.34, 35.28, 6, "sRGB IEC61966-2.1"));
        testFiles.add(new TestFiles(true, TESTDIR + "rgb-tagged.jpg", 24.34, 35.28, 6, "sRGB IEC61966-2.1"));
        testFiles.add(new TestFiles(true, TESTDIR + "graustufen.jpg", 160.02, 420.01, 1, null));
        testFiles.add(new TestFiles(true, TESTDIR + "psd.eps", 29.98, 29.98, 2, "sRGB IEC61966-2.1"));
        testFiles.add(new TestFiles(true, TESTDIR + "restest.jpg", 812.80, 609.60, 6, null));
        testFiles.add(new TestFiles(true, TESTDIR + "tiff-preview.jpg", 188.47, 286.6, 7, null));
        testFiles.add(new TestFiles(true, TESTDIR + "invalid-jfif-size.jpg", 423.33, 564.44, 6, null));
        testFiles.add(new TestFiles(true, TESTDIR + "photoshop-200dpi-cmyk.eps", 99.95, 70.74, 4, null));
        testFiles.add(new TestFiles(true, TESTDIR + "photoshop-200dpi-rgb.eps", 99.95, 70.74, 2, "sRGB IEC61966-2.1"));
        testFiles.add(new TestFiles(true, TESTDIR + "photoshop-200dpi-cmyk.pdf", 99.95, 70.74, 4, null));
        testFiles.add(new TestFiles(true, TESTDIR + "120ppcm.tif", 16.67, 16.67, 2, null));
        testFiles.add(new TestFiles(true, TESTDIR + "120ppcm.psd", 16.67, 16.67, 2, null));
        testFiles.add(new TestFiles(true, TESTDIR + "120ppcm.jpg", 16.67, 16.67, 6, null));
        testFiles.add(new TestFiles(true, TESTDIR + "app0-res.jpg", 40.0, 18.13, 6, null));
        testFiles.add(new TestFiles(true, TESTDIR + "rose300.jpg", 5.93, 3.89, 6, null));
        testFiles.add(new TestFiles(true, TESTDIR + "exifsize.jpg", 1058.33, 696.74, 6, null));
        testFiles.add(new TestFiles(true, TESTDIR + "H3128-7277-38a-D008-433654.jpg", 101.77, 199.98, 6, "Adobe RGB (1998)"));
        testFiles.add(new TestFiles(true, TESTDIR + "imagefile-error-type13-small.tif", 70.56, 52.92, 2, "eciRGB v2"));
        // The only row with isOk false; testOpen, testSizes and testColor skip it, and only
        // testUnknownFormat uses it, so its size and colour values are never checked.
        testFiles.add(new TestFiles(false, TESTDIR + "unknown.jpg", 2.82, 2.82, -1, null));
    }

    @Test
    public void testConstructor()
    {
        // The path does not exist, so the test passes as long as constructing an ImageFile
        // performs no file access that throws.
        File file = new File("/tmp/non-existent-file");
        new ImageFile(file);
    }

    @Test
    public void testOpen() throws IOException
    {
        boolean opened;
        for (Iterator<TestFiles> iter = testFiles.iterator(); iter.hasNext();) {
            TestFiles tf = iter.next();
            if (!tf.isOk) {
                continue;
            }

            // A fresh instance is opened and closed for each row so a failure names the exact
            // fixture in the message.
            ImageFile imgfile = tf.imgfile();
            opened = false;
            try {
                // Two failure paths: an exception from open is printed and turned into a fail
                // naming the path, while a false return is caught by the assertTrue below.
                opened = imgfile.open();
            } catch (Exception e) {
                e.printStackTrace();
                Assert.fail("cannot access testfile '" + tf.path + "'\n");
            }
            Assert.assertTrue("cannot open file = '" + tf.path + "'", opened);
            imgfile.close();
        }
    }

    @Test
    public void testSizes() throws IOException
    {
        boolean opened;
        for (Iterator<TestFiles> iter = testFiles.iterator(); iter.hasNext();) {
            TestFiles tf = iter.next();
            if (!tf.isOk) {
                continue;
            }

            ImageFile imgfile = tf.imgfile();
            opened = false;
            try {
                opened = imgfile.open();
            } catch (Exception e) {
                Assert.fail("cannot access testfile '" + tf.path + "'");
            }

            Assert.assertTrue("cannot open file = '" + tf.path + "'", opened);
            // Sizes are read before close, since the values may depend on the open file.
            Sizes sizes = imgfile.getSizes();
            imgfile.close();

            // The delta of 0 means exact equality; for example rgb.png must give exactly 2.47 and
            // 3.53, not a nearby value.
            Assert.assertEquals("width not ok  " + tf.path + " - ", tf.width, sizes.widthmm, 0.);
            Assert.assertEquals("height not ok " + tf.path + " - ", tf.height, sizes.heightmm, 0.);
        }
    }

    @Test
    public void testUnknownFormat() throws IOException
    {
        for (Iterator<TestFiles> iter = testFiles.iterator(); iter.hasNext();) {
            TestFiles tf = iter.next();
            if (tf.isOk) {
                continue;
            }

            ImageFile imgfile = tf.imgfile();
            // The return value of open is ignored here, because an unrecognised file may
            // legitimately fail to open; the check is only that no root data block is left
            // afterwards.
            imgfile.open();
            imgfile.close();
            DataBlock data = imgfile.getRoot();
            Assert.assertNull(data);
        }
    }

    @Test
    public void testColor() throws IOException
    {
        boolean opened;
        for (Iterator<TestFiles> iter = testFiles.iterator(); iter.hasNext();) {
            TestFiles tf = iter.next();
            if (!tf.isOk) {
                continue;
            }

            ImageFile imgfile = tf.imgfile();
            opened = false;

            // Unlike testOpen and testSizes there is no try/catch, so an IOException from open
            // ends the whole test at the first failing fixture instead of naming it in a message.
            opened = imgfile.open();

            Assert.assertTrue("cannot open file = '" + tf.path + "'", opened);
            Sizes sizes = imgfile.getSizes();
            imgfile.close();

            Assert.assertEquals("colormode not ok for '" + tf.path + "' - ", tf.colormode, sizes.colorMode);
            // A null expected profile means getSizes must also report null; an empty string would
            // not match.
            Assert.assertEquals("ICCProfile not correct", tf.ICCProfile, sizes.ICCProfile);
        }
    }

    @Test
    public void testSetSizesAndOrientation() throws IOException
    {
        // The fixture is copied to a temporary file so the writes below never alter the shared
        // test image; deleteOnExit removes the copy when the JVM exits.
        File copy = File.createTempFile("exif", ".jpg");
        copy.deleteOnExit();
        Files.copy(new File(TESTDIR + "exif-ifd-pixelxdimension.jpg").toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ImageFile imgfile = new ImageFile(copy);
        // The file must be opened with openWritable before setSizes or setOrientation; the
        // starting orientation of the copied fixture is expected to be 1.
        Assert.assertTrue(imgfile.openWritable());
        Assert.assertEquals(1, imgfile.getOrientation());
        // Width is given as 1063 and height as -1; the re-read height is expected to be 1263, and
        // the resolution is set to 150 in both directions.
        Assert.assertTrue(imgfile.setSizes(1063, -1, 150, 150));
        Assert.assertTrue(imgfile.setOrientation(6));
        // Closing ends the writable session, and the values asserted next are only checked after a
        // fresh read-only open, so they must have reached the file by then.
        imgfile.close();

        Assert.assertTrue(imgfile.open());
        Sizes sizes = imgfile.getSizes();
        Assert.assertEquals(6, imgfile.getOrientation());
        imgfile.close();
        Assert.assertEquals(1063, sizes.imageWidth);
        Assert.assertEquals(1263, sizes.imageHeight);
        Assert.assertEquals(150, sizes.dpiX);
        // 1063 pixels at 150 dpi is 1063 / 150 × 25.4 ≈ 180.001 mm, yet the assertion with delta 0
        // requires exactly 180.0, the same width the table lists for the unmodified fixture.
        Assert.assertEquals(180.0, sizes.widthmm, 0.);
        // the TIFF has no Orientation entry: nothing is written
        imgfile = new ImageFile(new File(TESTDIR + "rgb.tif"));
        Assert.assertTrue(imgfile.open());
        Assert.assertFalse(imgfile.setOrientation(3));
        imgfile.close();
    }

    @Test
    public void testMapMetadata() throws Exception
    {
        LocalFileService fileService = new LocalFileService("local");
        // Registers the fixture directory under the name images, so the get call below resolves
        // the file:rgb.png reference inside that directory.
        fileService.addFileSystem("images", new File(TESTDIR));
        AXml asset = AXml.createElement("asset");
        // Each mapping copies a source field (here the IHDR Width and ColorType) into an attribute
        // on the asset element.
        ImageFile.mapMetadata(asset, fileService.get("images", "file:rgb.png"), CXmlUtil.parse("<mappings>"
                + "<group name='png2asset'><mapping src='IHDR@Width' dest='@width'/><mapping src='IHDR@ColorType' dest='@color-type'/></group>"
                + "</mappings>"));
        // Mapped values arrive as strings, so the expectations are "7" and "2", not numbers.
        Assert.assertEquals("7", asset.get("@width"));
        Assert.assertEquals("2", asset.get("@color-type"));
    }
}
