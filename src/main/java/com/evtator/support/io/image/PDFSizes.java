/*
 * Reads PDF metadata and page size with PDFBox. match tests the first four bytes of the buffer for
 * the %PDF header. The constructor loads the whole file behind the reader and, when the catalog
 * has metadata, adds its parsed XMP as one child block. getSizesFromMediaBox converts the first
 * page's media box into millimetres. Each PDFBox document is closed in a finally block, and errors
 * are logged instead of thrown.
 */
package com.evtator.support.io.image;

import com.evtator.support.io.ByteReaderWriter;
import com.evtator.support.util.logging.ContextLogger;
import com.evtator.support.xml.CXmlUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * PDFBlock which reads widthmm and heightmm from media box and adds XMP block as component on returned block.
 */
public class PDFSizes extends DataBlock {

    private static Logger logger = ContextLogger.getLogger(ImageFile.class);
    public static final String BLOCK_NAME = "pdf";
    public static final String PDF_HEADER = "%PDF";

    public PDFSizes(int startOffset, int pos, int len, ByteReaderWriter reader, String tagName) {
        super(startOffset, pos, len, reader, tagName);

        PDDocument doc = null;
        try {
            // Loads the file through reader.getFile(), not through the pos and len range, so the
            // whole document is read.
            doc = PDDocument.load(reader.getFile());
            PDDocumentCatalog catalog = doc.getDocumentCatalog();
            PDMetadata metadata = catalog.getMetadata();
            if(metadata!=null) {
                // The XMP stream is parsed and written back as text, so XML that cannot be parsed
                // ends in the catch and no child is added.
                subMarkers.add( new StringBlock(0, CXmlUtil.parse(metadata.createInputStream()).toString(), new BlockDef.TagEntry(0x00, DataBlock.TYPE_CSTRING, "XMP").setXML()) );
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot load metadata from PDF document!", e);
        } finally {
            if( doc != null ) {
                try {
                    doc.close();
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Cannot close opened PDF document!", e);
                }
            }
        }
    }

    public static boolean match(int pos, int len, ByteReaderWriter bb) throws IOException {
        byte[] header = new byte[PDF_HEADER.length()];
        // Always reads from offset 0, whatever pos is.
        bb.get(0, header);
        if(Arrays.equals(header, PDF_HEADER.getBytes("ISO-8859-1"))) {
            return true;
        }
        return false;
    }

    /**
     * Read media box from PDF document and return {@link Sizes} object.
     *
     * @param file PDF document.
     * @return the media box information or an empty sizes object.
     */
    public static Sizes getSizesFromMediaBox(File file) {
        // Returned as constructed when loading the file or reading the box fails.
        Sizes sizes = new Sizes();
        PDDocument doc = null;
        try {
            doc = PDDocument.load(file);
            PDPage firstPage = doc.getPage(0);
            PDRectangle mediaBox = firstPage.getMediaBox();
            if( mediaBox == null ) {
                logger.warning("Cannot find a media box in PDF file " + file.toString());
            } else {
                Integer rotation = firstPage.getRotation();
                // A rotation of 90, 270 or -90 degrees leaves a remainder and swaps the axes; 0
                // and 180 do not.
                if( rotation != null && rotation%180 != 0 ) {
                    // swap width and height
                    sizes.widthmm = (double) Math.round(mediaBox.getHeight() / 72f * 25.4*100)/100;
                    sizes.heightmm = (double) Math.round(mediaBox.getWidth() / 72f * 25.4*100)/100;
                } else {
                    // no rotation or 180° rotation -> no swap
                    sizes.widthmm = (double) Math.round(mediaBox.getWidth() / 72f * 25.4*100)/100;
                    sizes.heightmm = (double) Math.round(mediaBox.getHeight() / 72f * 25.4*100)/100;
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot interpret media box of PDF document " + file.toString() + "!", e);
        } finally {
            if( doc != null ) {
                try {
                    doc.close();
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Cannot close opened PDF document!", e);
                }
            }
        }
        return sizes;
    }
}
