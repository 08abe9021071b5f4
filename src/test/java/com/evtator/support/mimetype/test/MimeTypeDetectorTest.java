package com.evtator.support.mimetype.test;

import static org.junit.Assert.assertEquals;

import com.evtator.support.io.PlainFile;
import com.evtator.support.mimetype.AbstractMimeTypeDetector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class MimeTypeDetectorTest
{
    private static AbstractMimeTypeDetector.MimetypeDetectionItem item(String mimetype, String extension, String magic)
    {
        return new AbstractMimeTypeDetector.MimetypeDetectionItem() {
            public String getMimetype() { return mimetype; }
            public String getExtension() { return extension; }
            public String getMagicBytePattern() { return magic; }
        };
    }

    /** A detector as a caller writes it: the items come from its own table, extensions with their dot. */
    private final AbstractMimeTypeDetector detector = new AbstractMimeTypeDetector() {
        final List<MimetypeDetectionItem> items = Arrays.asList(
                item("image/jpeg", ".jpg", "0=ffd8ff"),
                item("image/tiff", ".tif", "0=4d4d002a;0=49492a00"),
                item("application/pdf", ".pdf", "0=\"%PDF\""),
                item("text/plain", ".txt", null));

        @Override
        public MimetypeDetectionItems getMimetypeDetectionItems()
        {
            return new MimetypeDetectionItems() {
                public long lastModified() { return 1; }
                public Iterator<MimetypeDetectionItem> iterator() { return items.iterator(); }
            };
        }
    };

    @Test
    public void testMagicBytesThenExtension() throws IOException
    {
        // content wins over a misleading name; the extension decides when no magic bytes match
        assertEquals("image/tiff", detector.getMimeType(new PlainFile("testdata/images/cmyk.tif.lay"), null));
        assertEquals("image/jpeg", detector.getMimeType(new PlainFile("testdata/images/rgb.jpg"), "x.pdf", null));
        assertEquals("text/plain", detector.getMimeType(new ByteArrayInputStream("hello".getBytes()), "READ.ME.TXT", null));
        assertEquals("application/x-unknown", detector.getMimeType(new ByteArrayInputStream(new byte[0]), "noext", null));
        assertEquals("text/x-default", detector.getMimeType(new ByteArrayInputStream(new byte[0]), "a.bin", "text/x-default"));

        AbstractMimeTypeDetector.MimetypeInputStream restored = detector.getMimeTypeAndRestoredInputStream(
                new ByteArrayInputStream("%PDF-1.4 body".getBytes()), "a.txt", null);
        assertEquals("application/pdf", restored.getMimetype());
        assertEquals("%PDF-1.4 body", IOUtils.toString(restored.getInputStream(), "ISO-8859-1"));
    }
}
