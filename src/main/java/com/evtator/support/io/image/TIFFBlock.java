/*
 * Parses a TIFF structure held in a ByteReaderWriter into nested DataBlocks. The TIFFBlock
 * constructor reads the byte-order mark, switches the reader to that order, and then follows the
 * chain of image file directories that starts at the offset stored after the header. Each IFDBlock
 * reads its 12-byte entries, looks each tag up in the shared static tag table, and adds one child
 * block per entry; its ifdNextPos drives the next step of the chain. All offsets inside the TIFF
 * are relative to startOffset, and the caller's byte order is restored when parsing ends,
 * including on exceptions.
 */
package com.evtator.support.io.image;

import com.evtator.support.io.ByteOrder;
import com.evtator.support.io.ByteReaderWriter;

import java.io.IOException;
import java.util.logging.Level;

/**
 * Holds one IFDBlock per directory in the TIFF chain, in file order, as its sub-markers.
 */
public class TIFFBlock extends DataBlock
{
	// constants for TIFF
    public final static int       HEADER_BIG_ENDIAN       = 0x4D4D;
    public final static int       HEADER_LITTLE_ENDIAN    = 0x4949;
    /**
     * Bytes 2 and 3 of the header hold 42 as a 16-bit value in the file's own byte order, so match
     * expects HEADER_0 then HEADER_42 after the big-endian mark and the reverse after the
     * little-endian mark.
     */
    public final static int       HEADER_0                = 0;
    public final static int       HEADER_42               = 0x2A;

    public static final String BLOCK_NAME                 = "tiff";

	/** avoid endless loop with really many IFD blocks or self-reference in last IFD block next position reference*/
    private static final int      MAX_IFD_BLOCK_CNT       = 1000;	// avoid endless loop


    /**
     * One image file directory: the constructor parses every entry of the directory into a child
     * block and records where the next directory starts.
     */
    public static class IFDBlock extends DataBlock
    {
        /**
         * These type codes index both typeLen and typeMap, so the constructor rejects any code
         * above 13; code 0 has length 0 in typeLen and is then rejected as a zero-length entry.
         */
        public final static int IFD_TYPE_BYTE          = 1;
        public final static int IFD_TYPE_ASCII         = 2;
        public final static int IFD_TYPE_SHORT         = 3;
        public final static int IFD_TYPE_LONG          = 4;
        public final static int IFD_TYPE_RATIONAL      = 5;
        public final static int IFD_TYPE_SBYTE         = 6;
        public final static int IFD_TYPE_UNDEFINED     = 7;
        public final static int IFD_TYPE_SSHORT        = 8;
        public final static int IFD_TYPE_SLONG         = 9;
        public final static int IFD_TYPE_SRATIONAL     = 10;
        public final static int IFD_TYPE_FLOAT         = 11;
        public final static int IFD_TYPE_DOUBLE        = 12;
        public final static int IFD_TYPE_IFD           = 13;

        public static final String BLOCK_NAME = "ifd";

        // byte length of one value per IFD type
        public static final int[] typeLen = new int[]{
        	0,
        	1,	// IFD_TYPE_BYTE
        	1,	// IFD_TYPE_ASCII
        	2,	// IFD_TYPE_SHORT
        	4,	// IFD_TYPE_LONG
        	8,	// IFD_TYPE_RATIONAL (2x IFD_TYPE_LONG)
        	1,	// IFD_TYPE_SBYTE
        	1,	// IFD_TYPE_UNDEFINED
        	2,	// IFD_TYPE_SSHORT
        	4,	// IFD_TYPE_SLONG
        	8,	// IFD_TYPE_SRATIONAL (2x IFD_TYPE_SLONG)
        	4,	// IFD_TYPE_FLOAT
        	8,	// IFD_TYPE_DOUBLE
        	1	// IFD_TYPE_IFD
        	};
		// BlockDef type per IFD type
		public static final int[] typeMap = new int[]{
			DataBlock.TYPE_UNKNOWN,
			DataBlock.TYPE_BYTE,		// IFD_TYPE_BYTE
			DataBlock.TYPE_CSTRING,		// IFD_TYPE_ASCII
			DataBlock.TYPE_SHORT,		// IFD_TYPE_SHORT
			DataBlock.TYPE_INT,		// IFD_TYPE_LONG
			DataBlock.TYPE_RATIONAL,		// IFD_TYPE_RATIONAL (2x IFD_TYPE_LONG)
			DataBlock.TYPE_SBYTE,		// IFD_TYPE_SBYTE
			DataBlock.TYPE_BYTE,		// IFD_TYPE_UNDEFINED
			DataBlock.TYPE_SSHORT,		// IFD_TYPE_SSHORT
			DataBlock.TYPE_SINT,		// IFD_TYPE_SLONG
			DataBlock.TYPE_SRATIONAL,		// IFD_TYPE_SRATIONAL (2x IFD_TYPE_SLONG)
			DataBlock.TYPE_FLOAT,		// IFD_TYPE_FLOAT
			DataBlock.TYPE_DOUBLE,		// IFD_TYPE_DOUBLE
			DataBlock.TYPE_TIFF_IFD		// IFD_TYPE_IFD
        	};


        /**
         * One table serves every directory parsed here, whether it is the main, EXIF or GPS
         * directory, so a tag number resolves to the same entry wherever it appears.
         */
        public static final BlockDef tags = new BlockDef();
        static {
            tags.addTag(0xFE, DataBlock.TYPE_INT, "NewSubfileType");
            tags.addTag(0xFF, DataBlock.TYPE_SHORT, "SubfileType");
            tags.addTag(0x100, DataBlock.TYPE_SI_INT, "ImageWidth");
            tags.addTag(0x101, DataBlock.TYPE_SI_INT, "ImageLength");
            tags.addTag(0x102, DataBlock.TYPE_SHORT, "BitsPerSample");
            tags.addTag(0x103, DataBlock.TYPE_SHORT, "Compression");
            tags.addTag(0x106, DataBlock.TYPE_SHORT, "PhotometricInterpretation");
            tags.addTag(0x107, DataBlock.TYPE_SHORT, "Threshholding");
            tags.addTag(0x108, DataBlock.TYPE_SHORT, "CellWidth");
            tags.addTag(0x109, DataBlock.TYPE_SHORT, "CellLength");
            tags.addTag(0x10A, DataBlock.TYPE_SHORT, "FillOrder");
            tags.addTag(0x10D, DataBlock.TYPE_CSTRING, "DocumentName");
            tags.addTag(0x10E, DataBlock.TYPE_CSTRING, "ImageDescription");
            tags.addTag(0x10F, DataBlock.TYPE_CSTRING, "Make");
            tags.addTag(0x110, DataBlock.TYPE_CSTRING, "Model");
            tags.addTag(0x111, DataBlock.TYPE_SI_INT, "StripOffsets");
            tags.addTag(0x112, DataBlock.TYPE_SHORT, "Orientation");
            tags.addTag(0x115, DataBlock.TYPE_SHORT, "SamplesPerPixel");
            tags.addTag(0x116, DataBlock.TYPE_SI_INT, "RowsPerStrip");
            tags.addTag(0x117, DataBlock.TYPE_SI_INT, "StripByteCounts");
            tags.addTag(0x118, DataBlock.TYPE_SHORT, "MinSampleValue");
            tags.addTag(0x119, DataBlock.TYPE_SHORT, "MaxSampleValue");
            tags.addTag(0x11A, DataBlock.TYPE_RATIONAL, "XResolution");
            tags.addTag(0x11B, DataBlock.TYPE_RATIONAL, "YResolution");
            tags.addTag(0x11C, DataBlock.TYPE_SHORT, "PlanarConfiguration");
            tags.addTag(0x11D, DataBlock.TYPE_CSTRING, "PageName");
            tags.addTag(0x11E, DataBlock.TYPE_RATIONAL, "XPosition");
            tags.addTag(0x11F, DataBlock.TYPE_RATIONAL, "YPosition");
            tags.addTag(0x120, DataBlock.TYPE_INT, "FreeOffset");
            tags.addTag(0x121, DataBlock.TYPE_INT, "FreeByteCount");
            tags.addTag(0x122, DataBlock.TYPE_SHORT, "GrayResponseUnit");
            tags.addTag(0x123, DataBlock.TYPE_SHORT, "GrayResponseCurve");
            tags.addTag(0x124, DataBlock.TYPE_INT, "T4Options");
            tags.addTag(0x125, DataBlock.TYPE_INT, "T6Options");
            tags.addTag(0x128, DataBlock.TYPE_SHORT, "ResolutionUnit");
            tags.addTag(0x129, DataBlock.TYPE_SHORT, "PageNumber").setCount(2);
            tags.addTag(0x12D, DataBlock.TYPE_SHORT, "TransferFunction");
            tags.addTag(0x131, DataBlock.TYPE_CSTRING, "Software");
            tags.addTag(0x132, DataBlock.TYPE_CSTRING, "DateTime");
            tags.addTag(0x13B, DataBlock.TYPE_CSTRING, "Artist");
            tags.addTag(0x13C, DataBlock.TYPE_CSTRING, "HostComputer");
            tags.addTag(0x13D, DataBlock.TYPE_SHORT, "Predictor");
            tags.addTag(0x13E, DataBlock.TYPE_RATIONAL, "WhitePoint").setCount(2);
            tags.addTag(0x13F, DataBlock.TYPE_RATIONAL, "PrimaryChromaticities").setCount(6);
            tags.addTag(0x140, DataBlock.TYPE_SHORT, "ColorMap");
            tags.addTag(0x141, DataBlock.TYPE_SHORT, "HalftonHints").setCount(2);
            tags.addTag(0x142, DataBlock.TYPE_SI_INT, "TileWidth");
            tags.addTag(0x143, DataBlock.TYPE_SI_INT, "TileLength");
            tags.addTag(0x144, DataBlock.TYPE_INT, "TileOffsets");
            tags.addTag(0x145, DataBlock.TYPE_SI_INT, "TileByteCounts");
            tags.addTag(0x14A, DataBlock.TYPE_TIFF_IFD, "sub-ifds");
            tags.addTag(0x14C, DataBlock.TYPE_SHORT, "InkSet");
            tags.addTag(0x14D, DataBlock.TYPE_CSTRING, "InkName");
            tags.addTag(0x14E, DataBlock.TYPE_SHORT, "NumberOfInks");
            tags.addTag(0x151, DataBlock.TYPE_CSTRING, "TargetPrinter");
            tags.addTag(0x152, DataBlock.TYPE_SHORT, "ExtraSamples");
            tags.addTag(0x153, DataBlock.TYPE_SHORT, "SampleFormat");
            tags.addTag(0x154, DataBlock.TYPE_SHORT, "SMinSampleValue");
            tags.addTag(0x155, DataBlock.TYPE_SHORT, "SMaxSampleValue");
            tags.addTag(0x156, DataBlock.TYPE_SHORT, "TransferRange").setCount(6);
            tags.addTag(0x157, DataBlock.TYPE_RAW, "ClipPath");
            tags.addTag(0x158, DataBlock.TYPE_INT, "XClipPathUnits");
            tags.addTag(0x159, DataBlock.TYPE_INT, "YClipPathUnits");
            tags.addTag(0x15A, DataBlock.TYPE_SHORT, "Indexed");
            tags.addTag(0x15B, DataBlock.TYPE_RAW, "JPEGtables");
            tags.addTag(0x15F, DataBlock.TYPE_SHORT, "OPIProxy");
            tags.addTag(0x200, DataBlock.TYPE_SHORT, "JPEGProc");
            // Setting a length tag makes the IFDBlock constructor take this entry's byte length
            // from getLength instead of from type and count, and forces the value to be read
            // through its offset field.
            tags.addTag(0x201, DataBlock.TYPE_JPEG, "JPEGInterchangeFormat").setLengthTag( 0x202 );
            tags.addTag(0x202, DataBlock.TYPE_INT, "JPEGInterchangeFormatLength");
            tags.addTag(0x203, DataBlock.TYPE_SHORT, "JPEGRestartInterval");
            tags.addTag(0x205, DataBlock.TYPE_SHORT, "JPEGLosslessPredictors");
            tags.addTag(0x206, DataBlock.TYPE_SHORT, "JPEGPointTransforms");
            tags.addTag(0x207, DataBlock.TYPE_INT, "JPEGQTables");
            tags.addTag(0x208, DataBlock.TYPE_INT, "JPEGDCTables");
            tags.addTag(0x209, DataBlock.TYPE_INT, "JPEGACTables");
            tags.addTag(0x211, DataBlock.TYPE_RATIONAL, "YCbCrCoefficients").setCount(3);
            tags.addTag(0x212, DataBlock.TYPE_SHORT, "YCbCrSubSampling").setCount(2);
            tags.addTag(0x213, DataBlock.TYPE_SHORT, "YCbCrPositioning");
            tags.addTag(0x214, DataBlock.TYPE_RATIONAL, "ReferenceBlackWhite").setCount(6);
            // 0x2BC - encapsulated XMP metadata

            tags.addTag(0x02bc, DataBlock.TYPE_CSTRING, "XMP").setXML();
            tags.addTag(0x800D, DataBlock.TYPE_CSTRING, "ImageID");
            tags.addTag(0x8298, DataBlock.TYPE_CSTRING, "Copyright");
            tags.addTag(0x83bb, DataBlock.TYPE_IPTC, "iptc");
            tags.addTag(0x8649, DataBlock.TYPE_PSIR, "image-resources");
            tags.addTag(0x8769, DataBlock.TYPE_TIFF_IFD, "exif-ifd");
            tags.addTag(0x8773, DataBlock.TYPE_RAW, "ICCProfile");

            tags.addTag(0x8825, DataBlock.TYPE_TIFF_IFD, "gps-ifd");
            tags.addTag(0x935C, DataBlock.TYPE_RAW, "ImageSourceData");
            tags.addTag(0xA005, DataBlock.TYPE_RAW, "InteroperabilityIFD");

            tags.addTag(0x829a, DataBlock.TYPE_RATIONAL, "ExposureTime");
            tags.addTag(0x829d, DataBlock.TYPE_RATIONAL, "FNumber");
            tags.addTag(0x8822, DataBlock.TYPE_SHORT, "ExposureProgram");
            tags.addTag(0x8824, DataBlock.TYPE_CSTRING, "SpectralSensitivity");
            tags.addTag(0x8827, DataBlock.TYPE_SHORT, "ISOSpeedRatings");
            tags.addTag(0x8828, DataBlock.TYPE_RAW, "OECF");
            tags.addTag(0x9000, DataBlock.TYPE_FSTRING, "ExifVersion");
            tags.addTag(0x9003, DataBlock.TYPE_CSTRING, "DateTimeOriginal");
            tags.addTag(0x9004, DataBlock.TYPE_CSTRING, "DateTimeDigitized");
            tags.addTag(0x9101, DataBlock.TYPE_INT, "ComponentsConfiguration");
            tags.addTag(0x9102, DataBlock.TYPE_RATIONAL, "CompressedBitsPerPixel");
            tags.addTag(0x9201, DataBlock.TYPE_SRATIONAL, "ShutterSpeedValue");
            tags.addTag(0x9202, DataBlock.TYPE_RATIONAL, "ApertureValue");
            tags.addTag(0x9203, DataBlock.TYPE_SRATIONAL, "BrightnessValue");
            tags.addTag(0x9204, DataBlock.TYPE_SRATIONAL, "ExposureBiasValue");
            tags.addTag(0x9205, DataBlock.TYPE_RATIONAL, "MaxApertureValue");
            tags.addTag(0x9206, DataBlock.TYPE_RATIONAL, "SubjectDistance");
            tags.addTag(0x9207, DataBlock.TYPE_SHORT, "MeteringMode");
            tags.addTag(0x9208, DataBlock.TYPE_SHORT, "LightSource");
            tags.addTag(0x9209, DataBlock.TYPE_SHORT, "Flash");
            tags.addTag(0x920a, DataBlock.TYPE_RATIONAL, "FocalLength");
            tags.addTag(0x9214, DataBlock.TYPE_SHORT, "SubjectArea");
            tags.addTag(0x927C, DataBlock.TYPE_RAW, "MakerNote");
            tags.addTag(0x9286, DataBlock.TYPE_RAW, "UserComment");
            tags.addTag(0x9290, DataBlock.TYPE_CSTRING, "SubSecTime");
            tags.addTag(0x9291, DataBlock.TYPE_CSTRING, "SubSecTimeOriginal");
            tags.addTag(0x9292, DataBlock.TYPE_CSTRING, "SubSecTimeDigitized");
            tags.addTag(0xa000, DataBlock.TYPE_FSTRING, "FlashpixVersion");
            tags.addTag(0xa001, DataBlock.TYPE_SHORT, "ColorSpace");
            tags.addTag(0xa002, DataBlock.TYPE_SI_INT, "PixelXDimension");
            tags.addTag(0xa003, DataBlock.TYPE_SI_INT, "PixelYDimension");
            tags.addTag(0xa004, DataBlock.TYPE_CSTRING, "RelatedSoundFile");
            tags.addTag(0xa20b, DataBlock.TYPE_RATIONAL, "FlashEnergy");
            tags.addTag(0xa20c, DataBlock.TYPE_RAW, "SpatialFrequencyResponse");
            tags.addTag(0xa20e, DataBlock.TYPE_RATIONAL, "FocalPlaneXResolution");
            tags.addTag(0xa20f, DataBlock.TYPE_RATIONAL, "FocalPlaneYResolution");
            tags.addTag(0xa210, DataBlock.TYPE_SHORT, "FocalPlaneResolutionUnit");
            tags.addTag(0xa214, DataBlock.TYPE_SHORT, "SubjectLocation");
            tags.addTag(0xa215, DataBlock.TYPE_RATIONAL, "ExposureIndex ");
            tags.addTag(0xa217, DataBlock.TYPE_SHORT, "SensingMethod");
            tags.addTag(0xa300, DataBlock.TYPE_RAW, "FileSource");
            tags.addTag(0xa301, DataBlock.TYPE_RAW, "SceneType");
            tags.addTag(0xa302, DataBlock.TYPE_RAW, "CFAPattern");
            tags.addTag(0xa401, DataBlock.TYPE_SHORT, "CustomRendered");
            tags.addTag(0xa402, DataBlock.TYPE_SHORT, "ExposureMode");
            tags.addTag(0xa403, DataBlock.TYPE_SHORT, "WhiteBalance");
            tags.addTag(0xa404, DataBlock.TYPE_RATIONAL, "DigitalZoomRatio");
            tags.addTag(0xa405, DataBlock.TYPE_SHORT, "FocalLengthIn35mmFilm");
            tags.addTag(0xa406, DataBlock.TYPE_SHORT, "SceneCaptureType");
            tags.addTag(0xa407, DataBlock.TYPE_RATIONAL, "GainControl");
            tags.addTag(0xa408, DataBlock.TYPE_SHORT, "Contrast");
            tags.addTag(0xa409, DataBlock.TYPE_SHORT, "Saturation");
            tags.addTag(0xa40a, DataBlock.TYPE_SHORT, "Sharpness");
            tags.addTag(0xa40b, DataBlock.TYPE_RAW, "DeviceSettingDescription");
            tags.addTag(0xa40c, DataBlock.TYPE_SHORT, "SubjectDistanceRange");
            tags.addTag(0xa420, DataBlock.TYPE_CSTRING, "ImageUniqueID");
            tags.addTag(0xa500, DataBlock.TYPE_RATIONAL, "Gamma");

            // GPS tag numbers 0 to 30 sit in the same table as the other tags and are looked up in
            // the same way.
            tags.addTag(0, DataBlock.TYPE_BYTE, "GPSVersionID");
            tags.addTag(1, DataBlock.TYPE_CSTRING, "GPSLatitudeRef");
            tags.addTag(2, DataBlock.TYPE_RATIONAL, "GPSLatitude").setCount(3);
            tags.addTag(3, DataBlock.TYPE_CSTRING, "GPSLongitudeRef");
            tags.addTag(4, DataBlock.TYPE_RATIONAL, "GPSLongitude").setCount(3);
            tags.addTag(5, DataBlock.TYPE_BYTE, "GPSAltitudeRef");
            tags.addTag(6, DataBlock.TYPE_RATIONAL, "GPSAltitude");
            tags.addTag(7, DataBlock.TYPE_RATIONAL, "GPSTimeStamp");
            tags.addTag(8, DataBlock.TYPE_CSTRING, "GPSSatellites");
            tags.addTag(9, DataBlock.TYPE_CSTRING, "GPSStatus");
            tags.addTag(10, DataBlock.TYPE_CSTRING, "GPSMeasureMode");
            tags.addTag(11, DataBlock.TYPE_RATIONAL, "GPSDOP");
            tags.addTag(12, DataBlock.TYPE_CSTRING, "GPSSpeedRef");
            tags.addTag(13, DataBlock.TYPE_RATIONAL, "GPSSpeed");
            tags.addTag(14, DataBlock.TYPE_CSTRING, "GPSTrackRef");
            tags.addTag(15, DataBlock.TYPE_RATIONAL, "GPSTrack");
            tags.addTag(16, DataBlock.TYPE_CSTRING, "GPSImgDirectionRef");
            tags.addTag(17, DataBlock.TYPE_RATIONAL, "GPSImgDirection");
            tags.addTag(18, DataBlock.TYPE_CSTRING, "GPSMapDatum");
            tags.addTag(19, DataBlock.TYPE_CSTRING, "GPSDestLatitudeRef");
            tags.addTag(20, DataBlock.TYPE_RATIONAL, "GPSDestLatitude");
            tags.addTag(21, DataBlock.TYPE_CSTRING, "GPSDestLongitudeRef");
            tags.addTag(22, DataBlock.TYPE_RATIONAL, "GPSDestLongitude");
            tags.addTag(23, DataBlock.TYPE_CSTRING, "GPSDestBearingRef");
            tags.addTag(24, DataBlock.TYPE_RATIONAL, "GPSDestBearing");
            tags.addTag(25, DataBlock.TYPE_CSTRING, "GPSDestDistanceRef");
            tags.addTag(26, DataBlock.TYPE_RATIONAL, "GPSDestDistance");
            tags.addTag(27, DataBlock.TYPE_RAW, "GPSProcessingMethod");
            tags.addTag(28, DataBlock.TYPE_RAW, "GPSAreaInformation");
            tags.addTag(29, DataBlock.TYPE_CSTRING, "GPSDateStamp");
            tags.addTag(30, DataBlock.TYPE_SHORT, "GPSDifferential");
        }

        /**
         * Offset of the next directory, relative to startOffset, read from the four bytes after
         * the last entry. It stays 0 when the constructor returns early, and 0 ends the chain in
         * the TIFFBlock constructor.
         */
        public int ifdNextPos;

        /**
         * @param startOffset    index of first byte in buffer to read data from stream
         * @param dataLength    number of bytes to read from stream
         * @param pos    offset in corresponding data block for current data block (default should be 0 - except for some BlockDefs for jpeg markers (e.g. iptc))
         */
        public IFDBlock(int startOffset, int pos, int dataLength, ByteReaderWriter bb, BlockDef.TagEntry tagEntry) throws IOException
        {
            super(startOffset, pos, dataLength, bb, tagEntry);
            int entryCount;
            int subPos;
            // The entry count is read as an unsigned 16-bit value. If it cannot be read, the block
            // keeps no children and ifdNextPos stays 0.
            try {
            	entryCount	= bb.getShort(startOffset+pos) & 0xFFFF;
            	// Entries begin directly after the two-byte count.
            	subPos		= pos + 2;
            } catch (Exception ex) {
            	// read error with corrupted image data, just ignore the error ...
    			logger.log(Level.WARNING, "Read error, possibly corrupted image data, continuing with shortened result data", ex);
            	return;
            }

            // Each entry is 12 bytes: tag (2), type (2), count (4), then either the value itself
            // or an offset to it (4).
            for (int i=0; i<entryCount; ++i)
            {
                int ifdTag    = bb.getShort(startOffset+subPos) & 0xFFFF;
                int ifdType   = bb.getShort(startOffset+subPos+2) & 0xFFFF;
                int ifdCount  = bb.getInt(startOffset+subPos+4) & 0xFFFFFFFF;

                // Returning here abandons the remaining entries and also leaves ifdNextPos at 0,
                // so no later directory in the chain is read.
                if (ifdType > typeLen.length-1) {
                	logger.warning("ifdType > typeLen-1 ("+ifdType+" > "+(typeLen.length-1)+")! skipping tagEntry ...");
                	return;	// skip whole TIFF ifd block
                }

                // The count is widened as unsigned, so a stored count above 2^31 stays positive.
                // Example: type RATIONAL (8 bytes) with count 3 gives 24 bytes, while SHORT with
                // count 2 gives 4 bytes.
                long totalLen = typeLen[ifdType] * (ifdCount & 0xFFFFFFFFL);
                // Lengths that do not fit an int cannot be used as a block length, so the whole
                // directory is dropped.
                if (totalLen > Integer.MAX_VALUE) {
                	logger.warning("possibly corrupted IFD Block with length "+totalLen+", skipping ...");
                	return;	// skip whole TIFF ifd block
                }
                int subLen = (int)totalLen;
                // A zero length comes from type code 0 or a count of 0.
                if (subLen == 0) {
                	logger.warning("possibly corrupted IFD Block with length 0, skipping ...");
                	return;	// skip whole TIFF ifd block
                }

                // values of up to 4 bytes are stored inline in the entry
                boolean sameBlock = (subLen <= 4);

                // Tags missing from the table keep the decision made from the byte length alone.
                BlockDef.TagEntry subTagEntry = tags.getTagEntry(ifdTag);
                if (subTagEntry!=null)
                {
                	// For tags with a length tag, subLen is replaced by whatever getLength
                	// returns.
                	if (subTagEntry.lengthTag != 0) {
                        subLen = getLength(subTagEntry.lengthTag, startOffset, pos, dataLength, bb);
                        sameBlock = false;
                	}

                    // Raw data and nested structures are always reached through the offset field,
                    // even when their byte length is 4 or less.
                    switch (subTagEntry.type)
                    {
                    case DataBlock.TYPE_RAW:
                    case DataBlock.TYPE_JPEG:
                    case DataBlock.TYPE_TIFF:
                    case DataBlock.TYPE_TIFF_IFD:
                    case DataBlock.TYPE_IPTC:
                    case DataBlock.TYPE_PSIR:
                        sameBlock = false;
                        break;
                    }
                }

                // A negative length can only come from getLength at this point, because the
                // typeLen-based value was already checked to be positive.
                if (subLen < 0) {
                	logger.warning("possibly corrupted IFD Block with length "+subLen+", skipping ...");
                	return;	// skip whole TIFF ifd block
                }

                // Inline values start 8 bytes into the entry, at subPos+8; for an entry at subPos
                // 10 the data is at 18. Otherwise the last field of the entry is the data offset,
                // relative to startOffset.
                int dataPos = sameBlock?subPos+8:bb.getInt(startOffset+subPos+8);
                // The end position is summed as a long so that a large offset cannot wrap around
                // and pass the check.
                if (dataPos < 0 || (long)startOffset + dataPos + subLen > Integer.MAX_VALUE) {
                	logger.warning("possibly corrupted IFD Block with data position "+dataPos+", skipping ...");
                	return;	// skip whole TIFF ifd block
                }
                // The factory receives both the tag, to find its table entry, and the block type
                // mapped from the file's own type code through typeMap.
                DataBlock marker = tags.getByTagType(ifdTag, typeMap[ifdType], startOffset, dataPos, subLen, bb);
                // The raw count from the entry is kept on the child, because subLen alone cannot
                // recover it for multi-value entries.
                marker.setCount(ifdCount);
                subMarkers.add(marker);
                // Move to the next 12-byte entry.
                subPos += 12;
            }
            // After the last entry, subPos points at the four-byte offset of the next directory.
            ifdNextPos = bb.getInt(startOffset+subPos);
        }

        public int getLength(int tag, int startOffset, int pos, int dataLength, ByteReaderWriter bb)	// may be overridden by subclasses
        {
        	return 0;
        }
    }

    /**
     * Check if a TIFF header is at {pos} in buffer or File
     */
    public static boolean match(int pos, int len, ByteReaderWriter bb)
    {
        // Big-endian header: the mark, then the bytes 0 and 42.
        if ((bb.getShort(pos)&0xFFFF) == HEADER_BIG_ENDIAN && (bb.get(pos+2)&0xFF) == HEADER_0 && (bb.get(pos+3)&0xFF) == HEADER_42)
        	return true;

        // Little-endian header: the mark, then the bytes 42 and 0.
        if ((bb.getShort(pos)&0xFFFF) == HEADER_LITTLE_ENDIAN && (bb.get(pos+2)&0xFF) == HEADER_42 && (bb.get(pos+3)&0xFF) == HEADER_0)
        	return true;

        return false;
    }

    /**
     * @param startOffset    index of first byte in buffer to read data from stream
     * @param len    number of bytes to read from stream
     * @param pos    offset in corresponding data block for current data block (default should be 0 - except for some BlockDefs for jpeg markers (e.g. iptc))
     */
    public TIFFBlock(int startOffset, int pos, int len, ByteReaderWriter bb, String blockName) throws IOException
    {
    	// The base constructor runs before the byte order is switched.
    	super(startOffset, pos, len, bb, blockName);

    	// The reader's order is changed below and put back in the finally block, so callers see
    	// their own order afterwards.
    	ByteOrder savedOrder = bb.order();
        try {
            // This works before the order is set because each mark consists of two equal bytes.
            if ((bb.getShort(startOffset+pos)&0xFFFF) == HEADER_BIG_ENDIAN)
                bb.order(ByteOrder.BIG_ENDIAN);
            else if ((bb.getShort(startOffset+pos)&0xFFFF) == HEADER_LITTLE_ENDIAN)
                bb.order(ByteOrder.LITTLE_ENDIAN);
            else
            {
                // Returning here leaves this block without any directories; the finally block
                // still restores the order.
                logger.warning("Cannot recognize HEADER of TIFF IFDBlock at position "+(startOffset+pos)+", skipping");
                return;
            }

            // Bytes 4 to 7 hold the offset of the first directory, relative to startOffset and
            // read in the file's order. An offset of 0 means the loop body never runs.
            int subPos = bb.getInt(startOffset+pos+4);
            // lastUsedNextPos holds the next-offset of the previous directory, and ifdBlockCnt
            // counts the directories added so far.
            int lastUsedNextPos = 0;
            int ifdBlockCnt = 0;
            while (subPos!=0)
            {
            	// Every directory gets a fresh tag entry with tag 0 and is given the full TIFF
            	// length len as its data length.
            	IFDBlock marker = new IFDBlock(startOffset, subPos, len, bb, new BlockDef.TagEntry(0, DataBlock.TYPE_TIFF_IFD, IFDBlock.BLOCK_NAME));
                subMarkers.add(marker);

                subPos = marker.ifdNextPos;
                // The counter is increased after the block is added. It first exceeds 1000 when
                // the 1001st block is added, so up to 1001 directories end up in subMarkers.
                if (++ifdBlockCnt > MAX_IFD_BLOCK_CNT) {
                	logger.warning("Max number of IFD blocks exceeded, continuing with just "+ifdBlockCnt+" blocks");
                	break;
                }
                // avoid endless loop - check for last subPos equal to marker.ifdNextPos of last IFDBlock entry in IFD list
                if (ifdBlockCnt > 1 && subPos == lastUsedNextPos) {
                	logger.warning("Avoiding endless loop of IFD block next position reference at IFD block count "+ifdBlockCnt);
                	break;
                }
                // Remember this directory's next offset for the repeat check on the following
                // pass.
                lastUsedNextPos = marker.ifdNextPos;
            }
        }
        finally {
        	// Restoring here covers the early return and any IOException thrown while the
        	// directories are read.
        	bb.order(savedOrder);
        }
    }
}
