/*
 * Detects the format of an image or page-description file by probing its header in a fixed order,
 * then builds a tree of DataBlock nodes under a format-specific root block. Callers construct the
 * object, call open or openWritable to read the header and create the root, then query or edit
 * through getSizes, getOrientation, setSizes and setOrientation, and finally call close. Every
 * reader and writer walks the same tree by looking up sub-blocks by name, so each format branch
 * depends on the block names its root type exposes. getSizes turns pixel counts and resolution
 * tags into a Sizes record holding millimetres, dpi, colour mode and offsets, and falls back to 72
 * dpi where a format gives no usable resolution. The static mapMetadata opens a file, renders its
 * block tree to XML and maps it onto an asset description through a named mapping group.
 */
package com.evtator.support.io.image;

import com.evtator.support.io.ByteReaderWriter;
import com.evtator.support.io.FileLocator;
import com.evtator.support.util.AttributeMapper;
import com.evtator.support.util.logging.ContextLogger;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XMLWriterCXml;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds one file and, once opened, its reader and parsed block tree. The reader is passed to every
 * block scan creates, so it has to stay open while the tree is in use; close releases both.
 */
public class ImageFile implements Closeable {
    
    static private final Logger logger = ContextLogger.getLogger(ImageFile.class);

    /**
     * The file given to the constructor. open reads its length, and the PDF branch of getSizes
     * reads the file again by path.
     */
    private File file;
    /**
     * Root of the parsed tree. It stays null until scan recognises a format and is reset to null
     * by close, and while it is null every getter falls through to its defaults.
     */
    private DataBlock rootBlock;
    /**
     * File length in bytes, narrowed to int, passed as the end bound to the format probes and root
     * blocks.
     */
    private int fileSize;
    /**
     * Reader over the file, opened read-only or read-write. scan closes it itself when no format
     * matches.
     */
    private ByteReaderWriter bb;
    
    /**
     * Only stores the file; nothing is read until open or openWritable is called.
     */
    public ImageFile(File file) {
        this.file = file;
    }
    
    /**
     * Command-line entry point. It opens the file named by the first argument, prints its Sizes,
     * then prints the block tree as XML.
     */
    public static void main(String[] args) throws Exception {
        // Without an argument it logs and returns instead of throwing.
        if (args.length < 1) {
            logger.severe("no input, no output");
            return;
        }
        ImageFile imgFile = new ImageFile(new File(args[0]));
        // Records whether scan succeeded, so the finally block closes only a file that still holds
        // its reader; a failed scan has already closed it.
        boolean opened = false;
        try {
            opened = imgFile.open();
            if (!opened)
                throw new Exception("cannot open "+args[0]);
            System.out.println(imgFile.getSizes());
            XMLWriterCXml writer = new XMLWriterCXml();
            imgFile.getRoot().toXml(writer);
            // The XML collected by the writer is copied into an AXml tree with cloneDepth and
            // printed in pretty form.
            System.out.println(writer.cloneDepth().toStringPretty(null, true));
            
        } catch (Exception e) {
            // Logs with the file name, then rethrows, so the program still ends with the exception
            // after cleanup.
            logger.log(Level.WARNING, "cannot open "+args[0], e);
            throw e;
        } finally {
            try {
                if (opened)
                    imgFile.close();
            } catch (Exception e) {
                // A close failure is only logged, so it cannot replace the exception being
                // propagated.
                logger.log(Level.WARNING, "failed to close imgFile", e);
            }
        }
    }
    
    /**
     * Opens the file read-only and probes its format. Returns false when no known header matches,
     * and by then the reader is already closed.
     */
    public boolean open() throws IOException {
        bb = new ByteReaderWriter(file, "r");
        fileSize = (int)file.length();
        return scan();
    }
    
    /**
     * Same sequence as open, but the reader uses mode "rw" instead of "r". A false result also
     * leaves the reader closed.
     */
    public boolean openWritable() throws IOException {
        bb = new ByteReaderWriter(file, "rw");
        fileSize = (int)file.length();
        return scan();
    }
    
    /**
     * Probes formats from offset 0 in a fixed order and builds the root block of the first match.
     * Later probes are never tried, so the order decides the result when several probes could
     * accept the same bytes. The JPEG, Photoshop, TIFF and Postscript probes get the whole file
     * length as their bound, while PDF, PNG and GIF get fixed header lengths of 4, 8 and 6 bytes.
     */
    private boolean scan() throws IOException {
        int pos = 0;
        if (JPEGBlock.match(pos, fileSize, bb)) {
            rootBlock = new JPEGBlock(0, pos, fileSize, bb, "jpeg");
            return true;
        } else if (PhotoshopBlock.match(pos, fileSize, bb)) {
            rootBlock = new PhotoshopBlock(0, pos, fileSize, bb, "photoshop");
            return true;
        } else if (TIFFBlock.match(pos, fileSize, bb)) {
            rootBlock = new TIFFBlock(0, pos, fileSize, bb, "tiff");
            return true;
        } else if (Postscript.match(pos, fileSize, bb)) {
            rootBlock = new Postscript(0, pos, fileSize, bb, "postscript");
            return true;
        } else if (PDFSizes.match(pos, 4, bb)) {
            rootBlock = new PDFSizes(0, pos, fileSize, bb, "pdf");
            return true;
        } else if (PNGBlock.match(pos, 8, bb)) {
            rootBlock = new PNGBlock(0, pos, fileSize, bb, "png");
            return true;
        } else if (GIFBlock.match(pos, 6, bb)) {
            rootBlock = new GIFBlock(0, pos, fileSize, bb, "gif");
            return true;
        }
        // No format matched. The reader is closed here so a false result leaves nothing open, and
        // rootBlock keeps whatever value it had before.
        bb.close();
        return false;
    }
    
    /**
     * Returns null before a successful open and after close.
     */
    public DataBlock getRoot() {
        return rootBlock;
    }
    
    @Override
    public void close() throws IOException {
        // The null check lets close run twice without touching a reader that close has already
        // released.
        if (bb != null) {
            bb.close();
            bb = null;
        }
        // With the root cleared, later getSizes calls return an unfilled Sizes and getOrientation
        // returns 1.
        rootBlock = null;
    }
    
    /**
     * Builds a Sizes record from whichever root type scan produced, with one branch per format,
     * then runs a common pass over the tree's XML form for TIFF position offsets and samples per
     * pixel. Fields a branch cannot find keep the values the Sizes constructor gave them, and a
     * null root returns that fresh record. Physical size is round(25.4 * pixels / dpi * 100) / 100
     * mm, so 3000 pixels at 300 dpi gives 254.0 mm.
     */
    public Sizes getSizes() {
        Sizes sizes = new Sizes();
        if (rootBlock instanceof JPEGBlock) {
            // A negative value means not found yet. The sources below are tried in order, and each
            // later one runs only while dpiX is still negative.
            double dpiX = -1;
            double dpiY = -1;
            // APP1 is fetched outside the sof check because the XMP step at the end uses it even
            // when no SOF block exists.
            JPEGBlock.APP1Block app1 = (JPEGBlock.APP1Block)rootBlock.getSubBlock("app1");
            JPEGBlock.SOFBlock sof = (JPEGBlock.SOFBlock)rootBlock.getSubBlock("sof");
            // Pixel size, resolution and colour mode all sit inside this check, so a JPEG without
            // a SOF block gets none of them.
            if (sof != null) {
                DataBlock subBlock = sof.getSubBlock("ImageWidth");
                // Each SOF field falls back to -1 on its own when its sub-block is missing.
                sizes.imageWidth = subBlock != null ? subBlock.getValueInt(0) : -1;
                subBlock = sof.getSubBlock("ImageHeight");
                sizes.imageHeight = subBlock != null ? subBlock.getValueInt(0) : -1;
                subBlock = sof.getSubBlock("BitsPerChannel");
                sizes.colorDepthBits = subBlock != null ? subBlock.getValueInt(0) : -1;
                
                // First resolution source: Photoshop resolution info embedded in APP13, read as
                // doubles with no unit conversion.
                JPEGBlock.APP13Block app13 = (JPEGBlock.APP13Block)rootBlock.getSubBlock("app13");
                if (app13 != null) {
                    PhotoshopBlock.ImageResources imageResources = (PhotoshopBlock.ImageResources)app13.getSubBlock("image-resources");
                    if (imageResources != null) {
                        PhotoshopBlock.ResolutionInfoBlock resInfo = (PhotoshopBlock.ResolutionInfoBlock)imageResources.getSubBlock("resolution-info");
                        if (resInfo != null) {
                            subBlock = resInfo.getSubBlock("hRes");
                            if (subBlock != null)
                                dpiX = subBlock.getValueDouble(0);
                            subBlock = resInfo.getSubBlock("vRes");
                            if (subBlock != null)
                                dpiY = subBlock.getValueDouble(0);
                        }
                    }
                }
                // Second source: the EXIF IFD inside APP1, used only when APP13 gave no horizontal
                // value. A missing ResolutionUnit is treated as 1.
                if (dpiX < 0 && app1 != null) {
                    TIFFBlock tiffBlock = (TIFFBlock)app1.getSubBlock("exif");
                    if (tiffBlock != null) {
                        TIFFBlock.IFDBlock ifd = (TIFFBlock.IFDBlock)tiffBlock.getSubBlock("ifd");
                        if (ifd != null) {
                            subBlock = ifd.getSubBlock("ResolutionUnit");
                            int unit = subBlock != null ? subBlock.getValueInt(0) : 1;
                            // Units 1 and 2 both take the values as dots per inch. Unit 3 is per
                            // centimetre and is scaled by 2.54, so 118.11 per cm becomes about 300
                            // dpi. Any other unit leaves both values unset.
                            switch(unit) {
                            case 1: // no known unit
                                if (ifd.getSubBlock("XResolution") != null)
                                    dpiX = ifd.getSubBlock("XResolution").getValueDouble(0);
                                if (ifd.getSubBlock("YResolution") != null)
                                    dpiY = ifd.getSubBlock("YResolution").getValueDouble(0);
                                break;
                            case 2: // Inch
                                if (ifd.getSubBlock("XResolution") != null)
                                    dpiX = ifd.getSubBlock("XResolution").getValueDouble(0);
                                if (ifd.getSubBlock("YResolution") != null)
                                    dpiY = ifd.getSubBlock("YResolution").getValueDouble(0);
                                break;
                            case 3: // cm
                                if (ifd.getSubBlock("XResolution") != null)
                                    dpiX = 2.54 * ifd.getSubBlock("XResolution").getValueDouble(0);
                                if (ifd.getSubBlock("YResolution") != null)
                                    dpiY = 2.54 * ifd.getSubBlock("YResolution").getValueDouble(0);
                                break;
                            default : // assume no known unit
                            }
                        }
                    }
                }
                // Third source: the APP0 density fields, again only while dpiX is still negative.
                // Zero densities are skipped, so they never become a divisor below.
                if (dpiX < 0) {
                    JPEGBlock.APP0Block app0 = (JPEGBlock.APP0Block)rootBlock.getSubBlock("app0");
                    if (app0 != null && app0.getSubBlock("Units") != null) {
                        int unit = app0.getSubBlock("Units").getValueInt(0);
                        // Unit 1 takes the density directly as dpi. Unit 2 is scaled by 2.54, so
                        // 28 dots per cm gives 71.12 dpi. Unit 0 and any other unit set nothing.
                        switch (unit) {
                        case 1: // dots per inch
                            if (app0.getSubBlock("XDensity") != null)
                                if (app0.getSubBlock("XDensity").getValueInt(0)>0)
                                    dpiX = app0.getSubBlock("XDensity").getValueInt(0);
                            if (app0.getSubBlock("YDensity") != null)
                                if (app0.getSubBlock("YDensity").getValueInt(0)>0)
                                    dpiY = app0.getSubBlock("YDensity").getValueInt(0);
                            break;
                        case 2: // 2 dots per cm
                            if (app0.getSubBlock("XDensity") != null)
                                if (app0.getSubBlock("XDensity").getValueInt(0)>0)
                                    dpiX = 2.54 * app0.getSubBlock("XDensity").getValueInt(0);
                            if (app0.getSubBlock("YDensity") != null)
                                if (app0.getSubBlock("YDensity").getValueInt(0)>0)
                                    dpiY = 2.54 * app0.getSubBlock("YDensity").getValueInt(0);
                            break;
                        }
                    }
                }
                // Last resort: any resolution still negative after all three sources becomes 72
                // dpi, so the millimetre values below are computed whenever the pixel size is
                // known.
                if (dpiX < 0)
                    dpiX = 72;
                if (dpiY < 0)
                    dpiY = 72;

                // Rounded to two decimals: 1000 pixels at 72 dpi is 25400 / 72 = 352.777...,
                // stored as 352.78 mm.
                if (sizes.imageWidth >= 0)
                    sizes.widthmm = Math.round(((25.4*sizes.imageWidth)/dpiX)*100)/(double)100;
                if (sizes.imageHeight >= 0)
                    sizes.heightmm = Math.round(((25.4*sizes.imageHeight)/dpiY)*100)/(double)100;
                // dpi is stored as a rounded whole number, while the millimetres above were
                // computed from the unrounded value.
                sizes.dpiX = (int)Math.round(dpiX);
                sizes.dpiY = (int)Math.round(dpiY);
                
                if (sizes.imageWidth > 0 && sizes.widthmm == -1) {
                    logger.warning("no horizontal resolution value found, assuming 72dpi");
                    sizes.widthmm = Math.round(((25.4*sizes.imageWidth)/72)*100)/(double)100;
                }
                    
                if (sizes.imageHeight > 0 && sizes.heightmm == -1) {
                    logger.warning("no vertical resolution value found, assuming 72dpi");
                    sizes.heightmm = Math.round(((25.4*sizes.imageHeight)/72)*100)/(double)100;
                }
            
                // The colour mode first comes from the Adobe APP14 ColorTransform flag: 1 maps to
                // code 6 and 2 to code 7. A 0 or a missing flag leaves the mode unset for the
                // channel-count fallback.
                JPEGBlock.APP14Block app14 = (JPEGBlock.APP14Block)rootBlock.getSubBlock("app14");
                if (app14 != null) {
                    subBlock = app14.getSubBlock("ColorTransform");
                    int colorTransform = subBlock != null ? subBlock.getValueInt(0) : -1;
                    switch(colorTransform) {
                    case 1: // YCbCr
                        sizes.colorMode = 6;
                        break;
                    case 2: // YCCK
                        sizes.colorMode = 7;
                        break;
                    default:
                        break;
                    }
                }
                
                // if the Adobe marker is not set, colorMode is still undefined
                if (sizes.colorMode == -1) {
                    // determine from components
                    subBlock = sof.getSubBlock("ChannelCount");
                    int channelCount = subBlock != null ? subBlock.getValueInt(0) : -1;
                    // Channel count 1 gives gray (1), 3 is taken as YCbCr (6), and 4 as YCCK (7).
                    // Any other count leaves the mode unset.
                    switch (channelCount) {
                    case 1: // only (DCT) coded gray
                        sizes.colorMode = 1;
                        break;
                    case 3: // either rgb or ycbcr
                        sizes.colorMode = 6;
                        break;
                    case 4:
                        sizes.colorMode = 7;
                        break;
                    }
                }            
            }
            // XMP - the only source of the ICC profile here
            if (app1 != null) {
                DataBlock xmpBlock = app1.getSubBlock("XMP");
                if (xmpBlock != null) {
                    // Only the ICC profile is copied from the XMP result; its other values do not
                    // override what the JPEG markers gave.
                    Sizes xmpSizes = getXmpSizes(xmpBlock);
                    if (xmpSizes != null) {
                        sizes.ICCProfile = xmpSizes.ICCProfile;
                    }
                }
            }
        } else if (rootBlock instanceof PhotoshopBlock) {
            // Photoshop branch: pixel size and channel count come from the file header. When the
            // header is absent, nothing is filled in.
            PhotoshopBlock.HeaderBlock header = (PhotoshopBlock.HeaderBlock) rootBlock.getSubBlock("header");
            if (header != null) {
                DataBlock subBlock = header.getSubBlock("Columns");
                sizes.imageWidth = subBlock != null ? subBlock.getValueInt(0) : -1;
                subBlock = header.getSubBlock("Rows");
                sizes.imageHeight = subBlock != null ? subBlock.getValueInt(0) : -1;
                
                subBlock = header.getSubBlock("Channels");
                if (subBlock != null)
                    sizes.samplesPerPixel = subBlock.getValueInt(0);

                PhotoshopBlock.ImageResourcesBlock imageResourcesBlock = (PhotoshopBlock.ImageResourcesBlock)rootBlock.getSubBlock("image-resources");
                // Starts at 72 dpi, but sizes.dpiX and sizes.dpiY are assigned only when
                // resolution info exists. The millimetre computation below is guarded by those
                // fields, so it runs only if they were set positive here.
                double dpiX = 72;
                double dpiY = 72;
                if (imageResourcesBlock != null) {
                    // The resources are nested one level deep: an ImageResourcesBlock named
                    // image-resources holds an ImageResources block of the same name. That inner
                    // block holds resolution-info and XMP.
                    PhotoshopBlock.ImageResources imageResources = (PhotoshopBlock.ImageResources)imageResourcesBlock.getSubBlock("image-resources");
                    if (imageResources != null) {
                        PhotoshopBlock.ResolutionInfoBlock resInfo = (PhotoshopBlock.ResolutionInfoBlock)imageResources.getSubBlock("resolution-info");
                        if (resInfo != null) {
                            subBlock = resInfo.getSubBlock("hRes");
                            // A missing hRes or vRes falls back to 72 on its own.
                            dpiX = subBlock != null ? subBlock.getValueDouble(0) : 72;
                            sizes.dpiX = (int)Math.round(dpiX);
                            subBlock = resInfo.getSubBlock("vRes");
                            dpiY = subBlock != null ? subBlock.getValueDouble(0) : 72; 
                            sizes.dpiY = (int)Math.round(dpiY);
                        }
                    }
                }            
                if (sizes.imageWidth >= 0 && sizes.dpiX > 0)
                    sizes.widthmm = Math.round(((25.4*sizes.imageWidth)/dpiX)*100)/(double)100;
                if (sizes.imageHeight >= 0 && sizes.dpiY > 0)
                    sizes.heightmm = Math.round(((25.4*sizes.imageHeight)/dpiY)*100)/(double)100;

                // Photoshop mode numbers are renumbered into the shared colour codes: bitmap 0,
                // grayscale 1, indexed 3, RGB 2, CMYK 4, and Lab 9 becomes 5. Other modes leave
                // the code unset.
                subBlock = header.getSubBlock("Mode");
                int mode = subBlock != null ? subBlock.getValueInt(0) : -1;
                switch(mode) {
                case 0: // bitmap
                    sizes.colorMode = 0;
                    break;
                case 1: // grayscale
                    sizes.colorMode = 1;
                    break;
                case 2: // indexed
                    sizes.colorMode = 3;
                    break;
                case 3: // RGB
                    sizes.colorMode = 2;
                    break;
                case 4: // CMYK
                    sizes.colorMode = 4;
                    break;
                case 9: // Lab
                    sizes.colorMode = 5;
                    break;
                }
                
                // Walks the same two image-resources levels as above and yields null at the first
                // missing level.
                DataBlock xmpBlock = imageResourcesBlock != null && imageResourcesBlock.getSubBlock("image-resources") != null ?
                        imageResourcesBlock.getSubBlock("image-resources").getSubBlock("XMP") : null;
                if (xmpBlock != null) {
                    Sizes xmpSizes = getXmpSizes(xmpBlock);
                    if (xmpSizes != null) {
                        sizes.ICCProfile = xmpSizes.ICCProfile;
                    }
                }
            }
        } else if (rootBlock instanceof TIFFBlock) {
            // TIFF branch: everything comes from the first IFD under the root. Without that IFD,
            // only the common XML pass at the end can add anything.
            TIFFBlock.IFDBlock ifd = (TIFFBlock.IFDBlock)rootBlock.getSubBlock("ifd");
            if (ifd != null) {
                DataBlock subBlock = ifd.getSubBlock("ImageWidth");
                sizes.imageWidth = subBlock != null ? subBlock.getValueInt(0) : -1;
                subBlock = ifd.getSubBlock("ImageLength");
                sizes.imageHeight = subBlock != null ? subBlock.getValueInt(0) : -1;

                subBlock = ifd.getSubBlock("ResolutionUnit");
                // A missing ResolutionUnit is treated as 1. Only unit 3 (centimetres) changes the
                // factor, so units 1 and 2 both read the values as dots per inch.
                int unit = subBlock != null ? subBlock.getValueInt(0) : 1;
                double toDPI = 1;
                switch(unit) {
                case 3: // cm
                    toDPI = 2.54;
                    break;
                default : // assume no known unit
                }
                        
                subBlock = ifd.getSubBlock("XResolution");
                // A missing tag gives -1, which rounds to -1 in sizes.dpiX and fails the positive
                // check before the millimetre step. 118.11 per cm becomes 118.11 * 2.54, about 300
                // dpi.
                double dpiX = subBlock != null ? toDPI>1 ? subBlock.getValueDouble(0)*toDPI : subBlock.getValueDouble(0)   : -1;
                sizes.dpiX = (int)Math.round(dpiX);
                subBlock = ifd.getSubBlock("YResolution");
                double dpiY = subBlock != null ? toDPI>1 ? subBlock.getValueDouble(0)*toDPI : subBlock.getValueDouble(0)   : -1;
                sizes.dpiY = (int)Math.round(dpiY);
                
                if (sizes.imageWidth >= 0 && sizes.dpiX > 0)
                    sizes.widthmm = Math.round(((25.4*sizes.imageWidth)/dpiX)*100)/(double)100;
                if (sizes.imageHeight >= 0 && sizes.dpiY > 0)
                    sizes.heightmm = Math.round(((25.4*sizes.imageHeight)/dpiY)*100)/(double)100;

                // PhotometricInterpretation picks the colour code. BitsPerSample is also stored as
                // the colour depth, or -1 when absent.
                subBlock = ifd.getSubBlock("PhotometricInterpretation");
                int photometricInterpretation = subBlock != null ? subBlock.getValueInt(0) : -1;
                subBlock = ifd.getSubBlock("BitsPerSample");
                int bitsPerSample = subBlock != null ? subBlock.getValueInt(0) : -1;
                sizes.colorDepthBits = bitsPerSample;
                switch(photometricInterpretation) {
                case 0: // WhiteIsZero
                    // WhiteIsZero and BlackIsZero both give gray (1) above one bit per sample, and
                    // bitmap (0) otherwise, including when BitsPerSample is missing and reads as
                    // -1.
                    sizes.colorMode = bitsPerSample>1 ? 1 : 0;
                    break;
                case 1: // BlackIsZero
                    sizes.colorMode = bitsPerSample>1 ? 1 : 0;
                    break;
                case 2: // RGB
                    sizes.colorMode = 2;
                    break;
                case 3: // palette
                    sizes.colorMode = 3;
                    break;
                // Separated is treated as CMYK (4), and both Lab variants share code 5.
                case 5: // separated
                    sizes.colorMode = 4;
                    break;
                case 6: // YCbCr
                    sizes.colorMode = 6;
                    break;
                case 8: // CIELab
                    sizes.colorMode = 5;
                    break;
                case 9: // ICCLab
                    sizes.colorMode = 5;
                    break;
                }
                
                // As for JPEG, only the ICC profile is copied from XMP.
                DataBlock xmpBlock = ifd.getSubBlock("XMP");
                if (xmpBlock != null) {
                    Sizes xmpSizes = getXmpSizes(xmpBlock);
                    if (xmpSizes != null) {
                        sizes.ICCProfile = xmpSizes.ICCProfile;
                    }
                }
            }
        } else if (rootBlock instanceof Postscript) {
            // Postscript branch: XMP, when it parses, supplies the whole record rather than just
            // the ICC profile.
            Sizes xmpSizes = null;
            DataBlock xmpBlock = rootBlock.getSubBlock("XMP");
            if (xmpBlock != null) {
                // dump(false) gives the raw block text, and its first four characters are the
                // length prefix skipped before parsing. Any failure, including a dump shorter than
                // four characters, is logged and leaves xmpSizes null.
                String dump = xmpBlock.dump(false);
                if (dump != null) {
                    try {
                        XMPData xmpData = new XMPData(dump.substring(4)); // strip the four byte length block
                        xmpSizes = xmpData.getSizes();
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "cannot use xmp data", e);
                    }
                }
            }
            // When the record in use still has no colour mode, the document's process colours may
            // set CMYK. The check runs on xmpSizes when present, because that record replaces
            // sizes on the next step.
            if (xmpSizes == null ? sizes.getColorMode() < 0 : xmpSizes.colorMode < 0) {
                colorCodeCMYK(xmpSizes != null ? xmpSizes : sizes);
            }
            if (xmpSizes != null)
                sizes = xmpSizes; // continue with xmpSizes
            // Physical size from the bounding box, used only when the record in use has no width.
            // HiResBoundingBox is preferred, and BoundingBox is used when it is absent or its
            // numbers fail to parse.
            if (sizes.widthmm < 0) { // not from xmp
                DataBlock boundingBox = rootBlock.getSubBlock("HiResBoundingBox");
                double left = -1;
                double right = -1;
                double top = -1;
                double bottom = -1;
                if (boundingBox == null)
                    boundingBox = rootBlock.getSubBlock("BoundingBox");
                if (boundingBox != null) {
                    try {
                        DataBlock subBlock = boundingBox.getSubBlock("llx");
                        // A missing corner counts as 0.
                        left = subBlock != null ? subBlock.getValueDouble(0) : 0;
                        subBlock = boundingBox.getSubBlock("lly");
                        bottom = subBlock != null ? subBlock.getValueDouble(0) : 0;
                        subBlock = boundingBox.getSubBlock("urx");
                        right = subBlock != null ? subBlock.getValueDouble(0) : 0;
                        subBlock = boundingBox.getSubBlock("ury");
                        top = subBlock != null ? subBlock.getValueDouble(0) : 0;
                    } catch (NumberFormatException e) {
                        // Retries with the plain BoundingBox. If that block is missing too, the
                        // corners keep whatever was read before the failure, or -1.
                        logger.warning("HiResBoundingBox values are inacceptable, trying BoundingBox");
                        boundingBox = rootBlock.getSubBlock("BoundingBox");
                        if (boundingBox != null) {
                            DataBlock subBlock = boundingBox.getSubBlock("llx");
                            left = subBlock != null ? subBlock.getValueDouble(0) : 0;
                            subBlock = boundingBox.getSubBlock("lly");
                            bottom = subBlock != null ? subBlock.getValueDouble(0) : 0;
                            subBlock = boundingBox.getSubBlock("urx");
                            right = subBlock != null ? subBlock.getValueDouble(0) : 0;
                            subBlock = boundingBox.getSubBlock("ury");
                            top = subBlock != null ? subBlock.getValueDouble(0) : 0;
                        }                        
                    }
                    // Postscript points are 1/72 inch, so a box of 0 0 595 842 gives 595 * 25.4 /
                    // 72 = 209.9 mm by 842 * 25.4 / 72 = 297.04 mm. Only millimetres are set here;
                    // pixel size and dpi stay unset for this format.
                    sizes.widthmm = Math.round(((right-left)*25.4/(double)72)*100)/(double)100;
                    sizes.heightmm = Math.round(((top-bottom)*25.4/(double)72)*100)/(double)100;
                }
            }
        } else if (rootBlock instanceof PDFSizes) {
            // PDF branch: same XMP handling as Postscript, but without the CMYK check.
            Sizes xmpSizes = null;
            DataBlock xmpBlock = rootBlock.getSubBlock("XMP");
            if (xmpBlock != null) {
                String dump = xmpBlock.dump(false);
                if (dump != null) {
                    try {
                        XMPData xmpData = new XMPData(dump.substring(4)); // strip the four byte length block
                        xmpSizes = xmpData.getSizes();
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "cannot use xmp data", e);
                    }
                }
            }
            if (xmpSizes != null)
                sizes = xmpSizes; // continue with xmpSizes
            if (sizes.widthmm < 0) { // not from xmp
                // Falls back to the media box, which is read from the file by path rather than
                // through the block tree. Each dimension is copied only when positive.
                Sizes mediaBoxSizes = PDFSizes.getSizesFromMediaBox(file);
                if (mediaBoxSizes.widthmm > 0)
                    sizes.widthmm = mediaBoxSizes.widthmm;
                if (mediaBoxSizes.heightmm > 0)
                    sizes.heightmm = mediaBoxSizes.heightmm;
            }            
        } else if (rootBlock instanceof PNGBlock) {
            // PNG branch: colour type, pixel size and the optional pHYs density all come from
            // named chunks. Nothing is set when IHDR is missing.
            PNGBlock.IHDRBlock ihdr = (PNGBlock.IHDRBlock)rootBlock.getSubBlock("IHDR");
            PNGBlock.PHYSBlock phys = (PNGBlock.PHYSBlock)rootBlock.getSubBlock("PHYS");
            if (ihdr != null) {
                DataBlock colBlock = ihdr.getSubBlock("ColorType");
                // PNG colour types map to the shared codes with alpha ignored: 0 and 4 are gray
                // (1), 2 and 6 are RGB (2), and 3 is indexed (3).
                switch (colBlock.getValueInt(0)) {
                case 0: // grayscale
                    sizes.colorMode = 1;
                    break;
                case 2: // truecolor
                    sizes.colorMode = 2;
                    break;
                case 3: // indexed color
                    sizes.colorMode = 3;
                    break;
                case 4: // grayscale with alpha
                    sizes.colorMode = 1;
                    break;
                case 6: // truecolor with alpha
                    sizes.colorMode = 2;
                    break;
                }
                DataBlock subBlock = ihdr.getSubBlock("Width");
                sizes.imageWidth = subBlock != null ? subBlock.getValueInt(0) : -1;
                subBlock = ihdr.getSubBlock("Height");
                sizes.imageHeight = subBlock != null ? subBlock.getValueInt(0) : -1;

                // 72 dpi unless pHYs has a unit flag of 1, meaning pixels per metre. For example,
                // 11811 per metre times 0.0254 is 299.99, stored as 300.
                sizes.dpiX=72;
                sizes.dpiY=72;
                if (phys != null) {
                    DataBlock unitFlag = phys.getSubBlock("UnitFlag");
                    if (unitFlag != null && unitFlag.getValueInt(0) == 1) {
                        sizes.dpiX = (int)Math.round(phys.getSubBlock("XPixelPerUnit").getValueInt(0)*0.0254);
                        sizes.dpiY = (int)Math.round(phys.getSubBlock("YPixelPerUnit").getValueInt(0)*0.0254);
                    }
                }
                // Millimetres here use the rounded integer dpi, unlike the JPEG branch, which
                // divides by the unrounded value.
                sizes.widthmm = Math.round(((25.4*sizes.imageWidth)/sizes.dpiX)*100)/(double)100;
                sizes.heightmm = Math.round(((25.4*sizes.imageHeight)/sizes.dpiY)*100)/(double)100;
                
            }
        } else if (rootBlock instanceof GIFBlock) {
            // GIF branch: size comes from the logical screen descriptor, with indexed colour (3)
            // and a fixed 72 dpi in every case.
            GIFBlock.ScreenDescriptorBlock screenBlock = (GIFBlock.ScreenDescriptorBlock)rootBlock.getSubBlock("Screen");
            sizes.imageWidth = screenBlock.getSubBlock("Width").getValueInt(0);
            sizes.imageHeight = screenBlock.getSubBlock("Height").getValueInt(0);
            
            sizes.colorMode = 3;
            sizes.dpiX=72;
            sizes.dpiY=72;
            sizes.heightmm = Math.round(((25.4*sizes.imageHeight)/72)*100)/(double)100;
            sizes.widthmm = Math.round(((25.4*sizes.imageWidth)/72)*100)/(double)100;
        }
        // Common pass for every recognised format: the tree is rendered to XML and, when it has a
        // /tiff/ifd element, TIFF position and samples per pixel are read from its attributes.
        if (rootBlock != null) {
         // read offsets and samples per pixel from the original xml
            XMLWriterCXml xmlWriter = new XMLWriterCXml();
            try {
                rootBlock.toXml(xmlWriter);
                AXml sizesXml = xmlWriter.cloneDepth();
                if (sizesXml.findX("/tiff/ifd") != null) {
                    // Positions are read only with positive dpi on both axes, since each offset is
                    // a position multiplied by dpi.
                    if (sizes.dpiX > 0 && sizes.dpiY > 0) {
                        String xpos = sizesXml.findX("/tiff/ifd").get("@XPosition");
                        // XPosition is a rational written as numerator/denominator and multiplied
                        // by the dpi, so "3/2" at 300 dpi gives 1.5 * 300 = 450. Values without a
                        // slash are ignored. Non-numeric parts throw into the catch below, and any
                        // offset already set stays.
                        if (xpos != null && xpos.contains("/"))
                            sizes.xOffset = (Double.valueOf(xpos.substring(0,xpos.lastIndexOf("/")))/
                                Double.valueOf(xpos.substring(xpos.lastIndexOf("/")+1))) * sizes.dpiX;
                        String ypos = sizesXml.findX("/tiff/ifd").get("@YPosition");
                        if (ypos != null && ypos.contains("/"))
                            sizes.yOffset = (Double.valueOf(ypos.substring(0,ypos.lastIndexOf("/")))/
                                Double.valueOf(ypos.substring(ypos.lastIndexOf("/")+1))) * sizes.dpiY;
                    }
                    // Overrides any samplesPerPixel set by a branch above, with 3 passed as the
                    // fallback when the attribute is absent.
                    sizes.samplesPerPixel = sizesXml.findX("/tiff/ifd").getInt("@SamplesPerPixel", 3);
                }
            } catch (Exception e) {
                // Any failure in this pass is logged, and the record assembled so far is still
                // returned.
                logger.log(Level.WARNING, "Cannot read rootBlock xml, ignoring", e);
            }
        }
        return sizes;
    }

    /**
     * Parses the block's first XML value as XMP and returns its Sizes. Returns null when there is
     * no XML or parsing throws; callers take only the ICC profile from the result.
     */
    private Sizes getXmpSizes(DataBlock xmpBlock) {
        try {
            AXml valueXML = xmpBlock.getValueXML(0);
            if (valueXML == null)
            	return null;
            XMPData xmpData = new XMPData(valueXML);
            return xmpData.getSizes();
        } catch (Exception e) {
            logger.log(Level.WARNING, "cannot use xmp data", e);
        }
        return null;
    }

    // Sets the color mode to cmyk, if the DocumentProcessColors are only
    // cyan, magenta, yellow or black.
    private void colorCodeCMYK(Sizes sizes) {
        // The flag stays false when there is no DocumentProcessColors block or its first value is
        // not a process colour, and then the mode is left untouched.
        boolean isCMYK = false;
        // get first DocumentProcessColors
        DataBlock docProcessColors = rootBlock.getSubBlock("DocumentProcessColors");
        if (docProcessColors != null) {
            // The first colour is under value and the rest under value2, value3 and so on. matches
            // needs the whole string, so "Cyan" passes and "Cyan2" does not.
            DataBlock valueBlock = docProcessColors.getSubBlock("value");
            if (valueBlock != null && valueBlock.getValueString(0) != null &&
                    valueBlock.getValueString(0).matches("Cyan|Magenta|Yellow|Black")) {
                isCMYK = true;
                // With three sub-markers the loop checks value2 and value3. A missing or null
                // value is skipped, and any name other than the four process colours clears the
                // flag.
                for (int i=1; i<docProcessColors.subMarkers.size(); i++) {
                    valueBlock = docProcessColors.getSubBlock("value" + String.valueOf(i+1));
                    if (valueBlock != null && valueBlock.getValueString(0) != null &&
                            !valueBlock.getValueString(0).matches("Cyan|Magenta|Yellow|Black"))
                        isCMYK = false;
                }
            }
        }
        
        if (isCMYK)
            sizes.colorMode = 4;
    }
    
    /**
     * Writes the given pixel size and resolution into each matching field the root format has, and
     * a negative argument leaves that field unchanged. Returns true when at least one binary field
     * was written; XMP rewrites do not count. APP0 and Photoshop resolution fields receive the dpi
     * as given, while EXIF and TIFF fields are converted to their unit.
     */
    public boolean setSizes(int imageWidth, int imageHeight, int dpiX, int dpiY) {
        boolean didUpdate = false;
        if (rootBlock instanceof JPEGBlock) {
            JPEGBlock.SOFBlock sof = (JPEGBlock.SOFBlock)rootBlock.getSubBlock("sof");
            // As in getSizes, nothing is written for a JPEG without a SOF block, not even the APP
            // markers.
            if (sof != null) {
                DataBlock subBlock = sof.getSubBlock("ImageWidth");
                if (subBlock != null && imageWidth >= 0) {
                    subBlock.setValue(0, imageWidth);
                    didUpdate = true;
                }
                subBlock = sof.getSubBlock("ImageHeight");
                if (subBlock != null && imageHeight >= 0) {
                    subBlock.setValue(0, imageHeight);
                    didUpdate = true;
                }
                
                JPEGBlock.APP13Block app13 = (JPEGBlock.APP13Block) rootBlock.getSubBlock("app13");
                if (app13 != null) {
                    PhotoshopBlock.ImageResources imageResources = (PhotoshopBlock.ImageResources)app13.getSubBlock("image-resources");
                    if (imageResources != null) {
                        PhotoshopBlock.ResolutionInfoBlock resInfo = (PhotoshopBlock.ResolutionInfoBlock)imageResources.getSubBlock("resolution-info");
                        if (resInfo != null) {
                            subBlock = resInfo.getSubBlock("hRes");
                            if (subBlock != null && dpiX >= 0) {
                                subBlock.setValue(0, dpiX);
                                didUpdate = true;
                            }
                            subBlock = resInfo.getSubBlock("vRes");
                            if (subBlock != null && dpiY >= 0) {
                                subBlock.setValue(0, dpiY);
                                didUpdate = true;
                            }
                        }
                    }
                }
                // APP0 densities receive the dpi as given, whatever their Units field says.
                JPEGBlock.APP0Block app0 = (JPEGBlock.APP0Block)rootBlock.getSubBlock("app0");
                if (app0 != null) {
                    subBlock = app0.getSubBlock("XDensity");
                    if (subBlock != null && dpiX >= 0) {
                        subBlock.setValue(0, dpiX);
                        didUpdate = true;
                    }
                    subBlock = app0.getSubBlock("YDensity");
                    if (subBlock != null && dpiY >= 0) {
                        subBlock.setValue(0, dpiY);
                        didUpdate = true;
                    }
                }
                
                JPEGBlock.APP1Block app1 = (JPEGBlock.APP1Block)rootBlock.getSubBlock("app1");
                if (app1 != null) {
                    TIFFBlock tiffBlock = (TIFFBlock)app1.getSubBlock("exif");
                    if (tiffBlock != null) {
                        TIFFBlock.IFDBlock ifd = (TIFFBlock.IFDBlock)tiffBlock.getSubBlock("ifd");
                        if (ifd != null) {
                            subBlock = ifd.getSubBlock("ResolutionUnit");
                            int unit = subBlock != null ? subBlock.getValueInt(0) : 1;
                            double toDPI = 1;
                            switch(unit) {
                            case 3: // cm
                                toDPI = 2.54;
                                break;
                            default : // assume no known unit
                            }

                            // Values are converted back to the file's unit and truncated, so 300
                            // dpi with unit 3 is written as (int)(300 / 2.54) = 118.
                            subBlock = ifd.getSubBlock("XResolution");
                            if (subBlock != null && dpiX >= 0) {
                                subBlock.setValue(0, (int)(dpiX/toDPI));
                                didUpdate = true;
                            }
                            subBlock = ifd.getSubBlock("YResolution");
                            if (subBlock != null && dpiY >= 0) {
                                subBlock.setValue(0, (int)(dpiY/toDPI));
                                didUpdate = true;
                            }
                        }
                    }
                    DataBlock xmpBlock = app1.getSubBlock("XMP");
                    if (xmpBlock != null) {
                        // The XMP copy is rewritten on every call that reaches here, independent
                        // of didUpdate.
                        updateXMP(xmpBlock, dpiX, dpiY, imageWidth, imageHeight);
                    }
                }
            }
        } else if (rootBlock instanceof PhotoshopBlock) {
            PhotoshopBlock.HeaderBlock header = (PhotoshopBlock.HeaderBlock) rootBlock.getSubBlock("header");
            if (header != null) {
                DataBlock subBlock = header.getSubBlock("Columns");
                if (subBlock != null && imageWidth >= 0) {
                    subBlock.setValue(0, imageWidth);
                    didUpdate = true;
                }
                subBlock = header.getSubBlock("Rows");
                if (subBlock != null && imageHeight >= 0) {
                    subBlock.setValue(0, imageHeight);
                    didUpdate = true;
                }
                
                // Same two-level image-resources nesting as in getSizes, with XMP beside
                // resolution-info in the inner block.
                PhotoshopBlock.ImageResourcesBlock imageResourcesBlock = (PhotoshopBlock.ImageResourcesBlock)rootBlock.getSubBlock("image-resources");        
                if (imageResourcesBlock != null) {
                    PhotoshopBlock.ImageResources imageResources = (PhotoshopBlock.ImageResources)imageResourcesBlock.getSubBlock("image-resources");
                    if (imageResources != null) {
                        PhotoshopBlock.ResolutionInfoBlock resInfo = (PhotoshopBlock.ResolutionInfoBlock)imageResources.getSubBlock("resolution-info");
                        if (resInfo != null) {
                            subBlock = resInfo.getSubBlock("hRes");
                            if (subBlock != null && dpiX >= 0) {
                                subBlock.setValue(0, dpiX);
                                didUpdate = true;
                            }
                            subBlock = resInfo.getSubBlock("vRes");
                            if (subBlock != null && dpiY >= 0) {
                                subBlock.setValue(0, dpiY);
                                didUpdate = true;
                            }
                        }
                        DataBlock xmpBlock = imageResources.getSubBlock("XMP");
                        if (xmpBlock != null) {
                            updateXMP(xmpBlock, dpiX, dpiY, imageWidth, imageHeight);
                        }
                    }
                }
            }
        } else if (rootBlock instanceof TIFFBlock) {
            TIFFBlock.IFDBlock ifd = (TIFFBlock.IFDBlock)rootBlock.getSubBlock("ifd");
            if (ifd != null) {
                DataBlock subBlock = ifd.getSubBlock("ImageWidth");
                if (subBlock != null && imageWidth >= 0) {
                    subBlock.setValue(0, imageWidth);
                    didUpdate = true;
                }
                subBlock = ifd.getSubBlock("ImageLength");
                if (subBlock != null && imageHeight >= 0) {
                    subBlock.setValue(0, imageHeight);
                    didUpdate = true;
                }

                subBlock = ifd.getSubBlock("ResolutionUnit");
                int unit = subBlock != null ? subBlock.getValueInt(0) : 1;
                double toDPI = 1;
                switch(unit) {
                case 3: // cm
                    toDPI = 2.54;
                    break;
                default : // assume no known unit
                }
                
                // Same unit handling as the TIFF read branch, with each resolution stored
                // truncated in the file's unit.
                subBlock = ifd.getSubBlock("XResolution");
                if (subBlock != null && dpiX >= 0) {
                    subBlock.setValue(0, (int)(dpiX/toDPI));
                    didUpdate = true;
                }
                subBlock = ifd.getSubBlock("YResolution");
                if (subBlock != null && dpiY >= 0) {
                    subBlock.setValue(0, (int)(dpiY/toDPI));
                    didUpdate = true;
                }
                // A TIFF may also carry Photoshop resolution info under its IFD, and that receives
                // the dpi unchanged.
                PhotoshopBlock.ImageResources imageResources = 
                    (PhotoshopBlock.ImageResources)ifd.getSubBlock("image-resources");
                if (imageResources != null) {
                    PhotoshopBlock.ResolutionInfoBlock resInfo = (PhotoshopBlock.ResolutionInfoBlock)imageResources.getSubBlock("resolution-info");
                    if (resInfo != null) {
                        subBlock = resInfo.getSubBlock("hRes");
                        if (subBlock != null && dpiX >= 0) {
                            subBlock.setValue(0, dpiX);
                            didUpdate = true;
                        }
                        subBlock = resInfo.getSubBlock("vRes");
                        if (subBlock != null && dpiY >= 0) {
                            subBlock.setValue(0, dpiY);
                            didUpdate = true;
                        }
                    }
                }
                DataBlock xmpBlock = ifd.getSubBlock("XMP");
                if (xmpBlock != null) {
                    updateXMP(xmpBlock, dpiX, dpiY, imageWidth, imageHeight);
                }
            }
        }
        return didUpdate;
    }
    
    /**
     * Rewrites the resolution in the first rdf:Description that has tiff:XResolution, as child
     * nodes or as attributes depending on which form the description uses. It also sets
     * ResolutionUnit to 2, the TIFF code for inches.
     */
    private void updateXMP(DataBlock xmpBlock, int dpiX, int dpiY, int imageWidth, int imageHeight) {
        // A string block over the same location as the XMP block receives the edited XML through
        // setXMP.
        DataBlock.StringBlock xmpStringBlock = 
                new DataBlock.StringBlock(xmpBlock.startOffset, xmpBlock.pos, xmpBlock.getValueString(0), xmpBlock.tagEntry, xmpBlock.bb);
        AXml xmpXML = xmpBlock.getValueXML(0);
        if (xmpXML == null) {
            logger.warning("Cannot update XMP, no valid data from XMP block!");
            return;
        }
        AXml descr = xmpXML.find("rdf:RDF.rdf:Description");
        String xres = null;
        String yres = null;
        // Starts by assuming child elements; finding a value only as an attribute switches to
        // attribute editing.
        boolean valuesAsNodes = true;
        // Walks sibling descriptions with findNext until one holds an X resolution.
        while (descr != null) {
            xres = descr.get("tiff:XResolution");
            if (xres == null) {
                xres = descr.get("@tiff:XResolution");
                if (xres != null)
                    valuesAsNodes = false;
            }
            if (yres == null)
                yres = descr.get("tiff:YResolution"); 
            if (yres == null) {
                yres = descr.get("@tiff:YResolution");
                if (yres != null)
                    valuesAsNodes = false;
            }
            
            if (xres != null) {
                assert(yres != null) : "tiff:YResolution not set in input file";
                // replace resolution, assume pixel/inch
                if (valuesAsNodes) {
                    // replace the nodes
                    AXml newXRes = descr.find("tiff:XResolution");
                    // Each node is detached, given its new text and appended again, so it ends up
                    // as the last child of the description. Values are written as rationals such
                    // as "300/1".
                    newXRes.remove();
                    newXRes.setTextValue(dpiX+"/1");
                    descr.appendChild(newXRes);
                    AXml newYRes = descr.find("tiff:YResolution");
                    newYRes.remove();
                    newYRes.setTextValue(dpiY+"/1");
                    descr.appendChild(newYRes);
                    // ResolutionUnit is reused when present or created otherwise, then set to 2 so
                    // readers take the new values as per inch.
                    AXml resUnit = descr.find("tiff:ResolutionUnit");
                    if (resUnit != null)
                        resUnit.remove();
                    else
                        resUnit = AXml.createElement("tiff:ResolutionUnit");
                    resUnit.setTextValue("2");
                    descr.appendChild(resUnit);
                } else { // only attributes
                    descr.setAttr("tiff:XResolution", dpiX+"/1");
                    descr.setAttr("tiff:YResolution", dpiY+"/1");
                    descr.setAttr("tiff:ResolutionUnit", "2");
                }
                // The edited tree goes to the string block only after both resolutions and the
                // unit are set.
                xmpStringBlock.setXMP(xmpXML);
                break; // once is enough here, even if there might be more
            } else {
                descr = descr.findNext();
            }
        }
    }

    /**
     * Reads the EXIF-style Orientation tag and defaults to 1 when the block or tag is missing.
     * Roots other than JPEG and TIFF always report 1.
     */
    public int getOrientation() {
        int orientation = 1; // here the known orientations range from 1 - 8
        if (rootBlock instanceof JPEGBlock) {
            // For JPEG the tag is read only when a SOF block exists, the same condition
            // setOrientation uses.
            JPEGBlock.SOFBlock sof = (JPEGBlock.SOFBlock)rootBlock.getSubBlock("sof");
            if (sof != null) {
                JPEGBlock.APP1Block app1 = (JPEGBlock.APP1Block)rootBlock.getSubBlock("app1");
                if (app1 != null) {
                    TIFFBlock tiffBlock = (TIFFBlock)app1.getSubBlock("exif");
                    if (tiffBlock != null) {
                        TIFFBlock.IFDBlock ifd = (TIFFBlock.IFDBlock)tiffBlock.getSubBlock("ifd");
                        if (ifd != null) {
                            DataBlock subBlock = ifd.getSubBlock("Orientation");
                            if (subBlock != null)
                                orientation = subBlock.getValueInt(0);
                        }
                    }
                }
            }
        } else if (rootBlock instanceof TIFFBlock) {
            TIFFBlock.IFDBlock ifd = (TIFFBlock.IFDBlock)rootBlock.getSubBlock("ifd");
            if (ifd != null) {
                DataBlock subBlock = ifd.getSubBlock("Orientation");
                if (subBlock != null)
                    orientation = subBlock.getValueInt(0);
            }
        }
        return orientation;
    }
    
    /**
     * Writes the Orientation tag only where one already exists; no tag is created, so the result
     * is false when the file has none.
     */
    public boolean setOrientation(int orientation) {
        // Values outside 1 to 8 are replaced by 1, so 0 or 9 resets the image to the default
        // orientation.
        if (orientation > 8 || orientation < 1)
            orientation = 1;
        boolean didUpdate = false;
        if (rootBlock instanceof JPEGBlock) {
            JPEGBlock.SOFBlock sof = (JPEGBlock.SOFBlock)rootBlock.getSubBlock("sof");
            if (sof != null) {
                JPEGBlock.APP1Block app1 = (JPEGBlock.APP1Block)rootBlock.getSubBlock("app1");
                if (app1 != null) {
                    TIFFBlock tiffBlock = (TIFFBlock)app1.getSubBlock("exif");
                    if (tiffBlock != null) {
                        TIFFBlock.IFDBlock ifd = (TIFFBlock.IFDBlock)tiffBlock.getSubBlock("ifd");
                        if (ifd != null) {
                            DataBlock subBlock = ifd.getSubBlock("Orientation");
                            if (subBlock != null) {
                                // Logs the old value before overwriting it.
                                logger.fine("found orientation: "+subBlock.getValueInt(0));
                                subBlock.setValue(0, orientation);
                                didUpdate = true;
                            }
                        }
                    }
                }
            }
        } else if (rootBlock instanceof TIFFBlock) {
            TIFFBlock.IFDBlock ifd = (TIFFBlock.IFDBlock)rootBlock.getSubBlock("ifd");
            if (ifd != null) {
                DataBlock subBlock = ifd.getSubBlock("Orientation");
                if (subBlock != null) {
                    logger.fine("found orientation: "+subBlock.getValueInt(0));
                    subBlock.setValue(0, orientation);
                    didUpdate = true;
                }
            }
        }
        return didUpdate;
    }
    
    /**
     * Opens the located file, renders its block tree to XML and maps it into assetXml using the
     * mapping group named after the root block. An unrecognised format leaves the root null and
     * nothing is mapped, and any thrown failure is only logged.
     */
    public static void mapMetadata(AXml assetXml, FileLocator fileLocator, AXml mappings) throws IOException {
        ImageFile imgFile = null;
        // The canonical form of the located file is opened.
        File file = fileLocator.getFile().getCanonicalFile();
        try {
            imgFile = new ImageFile(file);
            // The result of open is not checked; a failed scan leaves the root null, which the
            // next check handles.
            imgFile.open();
            DataBlock rootBlock = imgFile.getRoot();
            if (rootBlock != null) {
                // The group name is the root block's string form followed by 2asset, and the
                // mappings must contain a group with that name.
                String group = rootBlock + "2asset";
                if (mappings.find("group@name", group) != null) {
                    AttributeMapper mapper = AttributeMapper.getInstance(mappings);
                    XMLWriterCXml xmlWriter = new XMLWriterCXml();
                    rootBlock.toXml(xmlWriter);
                    AXml metaXml = xmlWriter.cloneDepth();
                    mapper.map(metaXml, assetXml, group, logger);
                } else {
                    logger.fine("no mapping '" + group + "' found in asset.metadata-mapper");
                }
            }
        } catch (Throwable e) {
            logger.warning("failed to get metadata from " + fileLocator.toRestURL() + " : " + e.getMessage());
        } finally {
            try {
                // Closed whenever the object was created, even if open failed or threw.
                if (imgFile != null)
                    imgFile.close();
            } catch (Exception ignore) {
                logger.log(Level.WARNING, "Cannot close image file", ignore);
            }
        }
    }
    
}
