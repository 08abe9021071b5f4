package com.evtator.support.io.image;

import com.evtator.support.io.ByteOrder;
import com.evtator.support.io.ByteReaderWriter;

import java.io.IOException;
import java.util.logging.Level;

public class TIFFBlock extends DataBlock
{
	// constants for TIFF
    public final static int       HEADER_BIG_ENDIAN       = 0x4D4D;
    /**
     * TIFF byte order marks. Both bytes of each mark are equal, so getShort returns the same value
     * whatever order the reader is currently set to.
     */
    public final static int       HEADER_LITTLE_ENDIAN    = 0x4949;
    public final static int       HEADER_0                = 0;
    public final static int       HEADER_42               = 0x2A;

    public static final String BLOCK_NAME                 = "tiff";

	/** avoid endless loop with really many IFD blocks or self-reference in last IFD block next position reference*/
    private static final int      MAX_IFD_BLOCK_CNT       = 1000;	// avoid endless loop


    public static class IFDBlock extends DataBlock
    {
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
			0,
			2,		// IFD_TYPE_BYTE
			16,		// IFD_TYPE_ASCII
			4,		// IFD_TYPE_SHORT
			6,		// IFD_TYPE_LONG
			11,		// IFD_TYPE_RATIONAL (2x IFD_TYPE_LONG)
			3,		// IFD_TYPE_SBYTE
			2,		// IFD_TYPE_UNDEFINED
			5,		// IFD_TYPE_SSHORT
			7,		// IFD_TYPE_SLONG
			12,		// IFD_TYPE_SRATIONAL (2x IFD_TYPE_SLONG)
			13,		// IFD_TYPE_FLOAT
			14,		// IFD_TYPE_DOUBLE
			21		// IFD_TYPE_IFD
        	};


        public static final BlockDef tags = new BlockDef();
        static {
            // The second argument uses BlockDef type codes, the same kind of values typeMap holds.
            // setCount fixes the value count for tags with a known count.
            tags.addTag(0xFE, 6, "NewSubfileType");
            tags.addTag(0xFF, 4, "SubfileType");
            tags.addTag(0x100, 10, "ImageWidth");
            tags.addTag(0x101, 10, "ImageLength");
            tags.addTag(0x102, 4, "BitsPerSample");
            tags.addTag(0x103, 4, "Compression");
            tags.addTag(0x106, 4, "PhotometricInterpretation");
            tags.addTag(0x107, 4, "Threshholding");
            tags.addTag(0x108, 4, "CellWidth");
            tags.addTag(0x109, 4, "CellLength");
            tags.addTag(0x10A, 4, "FillOrder");
            tags.addTag(0x10D, 16, "DocumentName");
            tags.addTag(0x10E, 16, "ImageDescription");
            tags.addTag(0x10F, 16, "Make");
            tags.addTag(0x110, 16, "Model");
            tags.addTag(0x111, 10, "StripOffsets");
            tags.addTag(0x112, 4, "Orientation");
            tags.addTag(0x115, 4, "SamplesPerPixel");
            tags.addTag(0x116, 10, "RowsPerStrip");
            tags.addTag(0x117, 10, "StripByteCounts");
            tags.addTag(0x118, 4, "MinSampleValue");
            tags.addTag(0x119, 4, "MaxSampleValue");
            tags.addTag(0x11A, 11, "XResolution");
            tags.addTag(0x11B, 11, "YResolution");
            tags.addTag(0x11C, 4, "PlanarConfiguration");
            tags.addTag(0x11D, 16, "PageName");
            tags.addTag(0x11E, 11, "XPosition");
            tags.addTag(0x11F, 11, "YPosition");
            tags.addTag(0x120, 6, "FreeOffset");
            tags.addTag(0x121, 6, "FreeByteCount");
            tags.addTag(0x122, 4, "GrayResponseUnit");
            tags.addTag(0x123, 4, "GrayResponseCurve");
            tags.addTag(0x124, 6, "T4Options");
            tags.addTag(0x125, 6, "T6Options");
            tags.addTag(0x128, 4, "ResolutionUnit");
            tags.addTag(0x129, 4, "PageNumber").setCount(2);
            tags.addTag(0x12D, 4, "TransferFunction");
            tags.addTag(0x131, 16, "Software");
            tags.addTag(0x132, 16, "DateTime");
            tags.addTag(0x13B, 16, "Artist");
            tags.addTag(0x13C, 16, "HostComputer");
            tags.addTag(0x13D, 4, "Predictor");
            tags.addTag(0x13E, 11, "WhitePoint").setCount(2);
            tags.addTag(0x13F, 11, "PrimaryChromaticities").setCount(6);
            tags.addTag(0x140, 4, "ColorMap");
            tags.addTag(0x141, 4, "HalftonHints").setCount(2);
            tags.addTag(0x142, 10, "TileWidth");
            tags.addTag(0x143, 10, "TileLength");
            tags.addTag(0x144, 6, "TileOffsets");
            tags.addTag(0x145, 10, "TileByteCounts");
            tags.addTag(0x14A, 21, "sub-ifds");
            tags.addTag(0x14C, 4, "InkSet");
            tags.addTag(0x14D, 16, "InkName");
            tags.addTag(0x14E, 4, "NumberOfInks");
            tags.addTag(0x151, 16, "TargetPrinter");
            tags.addTag(0x152, 4, "ExtraSamples");
            tags.addTag(0x153, 4, "SampleFormat");
            tags.addTag(0x154, 4, "SMinSampleValue");
            tags.addTag(0x155, 4, "SMaxSampleValue");
            tags.addTag(0x156, 4, "TransferRange").setCount(6);
            tags.addTag(0x157, 1, "ClipPath");
            tags.addTag(0x158, 6, "XClipPathUnits");
            tags.addTag(0x159, 6, "YClipPathUnits");
            tags.addTag(0x15A, 4, "Indexed");
            tags.addTag(0x15B, 1, "JPEGtables");
            tags.addTag(0x15F, 4, "OPIProxy");
            tags.addTag(0x200, 4, "JPEGProc");
            // The data length of this tag is looked up through the tag named here, via getLength,
            // instead of being derived from the entry's type and count.
            tags.addTag(0x201, 19, "JPEGInterchangeFormat").setLengthTag( 0x202 );
            tags.addTag(0x202, 6, "JPEGInterchangeFormatLength");
            tags.addTag(0x203, 4, "JPEGRestartInterval");
            tags.addTag(0x205, 4, "JPEGLosslessPredictors");
            tags.addTag(0x206, 4, "JPEGPointTransforms");
            tags.addTag(0x207, 6, "JPEGQTables");
            tags.addTag(0x208, 6, "JPEGDCTables");
            tags.addTag(0x209, 6, "JPEGACTables");
            tags.addTag(0x211, 11, "YCbCrCoefficients").setCount(3);
            tags.addTag(0x212, 4, "YCbCrSubSampling").setCount(2);
            tags.addTag(0x213, 4, "YCbCrPositioning");
            tags.addTag(0x214, 11, "ReferenceBlackWhite").setCount(6);
            // 0x2BC - encapsulated XMP metadata

            tags.addTag(0x02bc, 16, "XMP").setXML();
            tags.addTag(0x800D, 16, "ImageID");
            tags.addTag(0x8298, 16, "Copyright");
            tags.addTag(0x83bb, 22, "iptc");
            tags.addTag(0x8649, 23, "image-resources");
            tags.addTag(0x8769, 21, "exif-ifd");
            tags.addTag(0x8773, 1, "ICCProfile");

            tags.addTag(0x8825, 21, "gps-ifd");
            tags.addTag(0x935C, 1, "ImageSourceData");
            tags.addTag(0xA005, 1, "InteroperabilityIFD");

            tags.addTag(0x829a, 11, "ExposureTime");
            tags.addTag(0x829d, 11, "FNumber");
            tags.addTag(0x8822, 4, "ExposureProgram");
            tags.addTag(0x8824, 16, "SpectralSensitivity");
            tags.addTag(0x8827, 4, "ISOSpeedRatings");
            tags.addTag(0x8828, 1, "OECF");
            tags.addTag(0x9000, 17, "ExifVersion");
            tags.addTag(0x9003, 16, "DateTimeOriginal");
            tags.addTag(0x9004, 16, "DateTimeDigitized");
            tags.addTag(0x9101, 6, "ComponentsConfiguration");
            tags.addTag(0x9102, 11, "CompressedBitsPerPixel");
            tags.addTag(0x9201, 12, "ShutterSpeedValue");
            tags.addTag(0x9202, 11, "ApertureValue");
            tags.addTag(0x9203, 12, "BrightnessValue");
            tags.addTag(0x9204, 12, "ExposureBiasValue");
            tags.addTag(0x9205, 11, "MaxApertureValue");
            tags.addTag(0x9206, 11, "SubjectDistance");
            tags.addTag(0x9207, 4, "MeteringMode");
            tags.addTag(0x9208, 4, "LightSource");
            tags.addTag(0x9209, 4, "Flash");
            tags.addTag(0x920a, 11, "FocalLength");
            tags.addTag(0x9214, 4, "SubjectArea");
            tags.addTag(0x927C, 1, "MakerNote");
            tags.addTag(0x9286, 1, "UserComment");
            tags.addTag(0x9290, 16, "SubSecTime");
            tags.addTag(0x9291, 16, "SubSecTimeOriginal");
            tags.addTag(0x9292, 16, "SubSecTimeDigitized");
            tags.addTag(0xa000, 17, "FlashpixVersion");
            tags.addTag(0xa001, 4, "ColorSpace");
            tags.addTag(0xa002, 10, "PixelXDimension");
            tags.addTag(0xa003, 10, "PixelYDimension");
            tags.addTag(0xa004, 16, "RelatedSoundFile");
            tags.addTag(0xa20b, 11, "FlashEnergy");
            tags.addTag(0xa20c, 1, "SpatialFrequencyResponse");
            tags.addTag(0xa20e, 11, "FocalPlaneXResolution");
            tags.addTag(0xa20f, 11, "FocalPlaneYResolution");
            tags.addTag(0xa210, 4, "FocalPlaneResolutionUnit");
            tags.addTag(0xa214, 4, "SubjectLocation");
            tags.addTag(0xa215, 11, "ExposureIndex ");
            tags.addTag(0xa217, 4, "SensingMethod");
            tags.addTag(0xa300, 1, "FileSource");
            tags.addTag(0xa301, 1, "SceneType");
            tags.addTag(0xa302, 1, "CFAPattern");
            tags.addTag(0xa401, 4, "CustomRendered");
            tags.addTag(0xa402, 4, "ExposureMode");
            tags.addTag(0xa403, 4, "WhiteBalance");
            tags.addTag(0xa404, 11, "DigitalZoomRatio");
            tags.addTag(0xa405, 4, "FocalLengthIn35mmFilm");
            tags.addTag(0xa406, 4, "SceneCaptureType");
            tags.addTag(0xa407, 11, "GainControl");
            tags.addTag(0xa408, 4, "Contrast");
            tags.addTag(0xa409, 4, "Saturation");
            tags.addTag(0xa40a, 4, "Sharpness");
            tags.addTag(0xa40b, 1, "DeviceSettingDescription");
            tags.addTag(0xa40c, 4, "SubjectDistanceRange");
            tags.addTag(0xa420, 16, "ImageUniqueID");
            tags.addTag(0xa500, 11, "Gamma");

            // GPS tag numbers 0 to 30 share this one table with the baseline and EXIF tags. They
            // stay distinct because the other tags start at 0xFE.
            tags.addTag(0, 2, "GPSVersionID");
            tags.addTag(1, 16, "GPSLatitudeRef");
            tags.addTag(2, 11, "GPSLatitude").setCount(3);
            tags.addTag(3, 16, "GPSLongitudeRef");
            tags.addTag(4, 11, "GPSLongitude").setCount(3);
            tags.addTag(5, 2, "GPSAltitudeRef");
            tags.addTag(6, 11, "GPSAltitude");
            tags.addTag(7, 11, "GPSTimeStamp");
            tags.addTag(8, 16, "GPSSatellites");
            tags.addTag(9, 16, "GPSStatus");
            tags.addTag(10, 16, "GPSMeasureMode");
            tags.addTag(11, 11, "GPSDOP");
            tags.addTag(12, 16, "GPSSpeedRef");
            tags.addTag(13, 11, "GPSSpeed");
            tags.addTag(14, 16, "GPSTrackRef");
            tags.addTag(15, 11, "GPSTrack");
            tags.addTag(16, 16, "GPSImgDirectionRef");
            tags.addTag(17, 11, "GPSImgDirection");
            tags.addTag(18, 16, "GPSMapDatum");
            tags.addTag(19, 16, "GPSDestLatitudeRef");
            tags.addTag(20, 11, "GPSDestLatitude");
            tags.addTag(21, 16, "GPSDestLongitudeRef");
            tags.addTag(22, 11, "GPSDestLongitude");
            tags.addTag(23, 16, "GPSDestBearingRef");
            tags.addTag(24, 11, "GPSDestBearing");
            tags.addTag(25, 16, "GPSDestDistanceRef");
            tags.addTag(26, 11, "GPSDestDistance");
            tags.addTag(27, 1, "GPSProcessingMethod");
            tags.addTag(28, 1, "GPSAreaInformation");
            tags.addTag(29, 16, "GPSDateStamp");
            tags.addTag(30, 4, "GPSDifferential");
        }

        /**
         * Offset of the next IFD, relative to startOffset. 0 ends the chain in TIFFBlock. It stays
         * 0 when the constructor returns early, which also stops the chain.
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
            try {
            	// Entry count is an unsigned 16-bit value. If reading it fails, the block ends up
            	// with no sub-markers and ifdNextPos stays 0.
            	entryCount	= bb.getShort(startOffset+pos) & 0xFFFF;
            	subPos		= pos + 2;
            } catch (Exception ex) {
            	// read error with corrupted image data, just ignore the error ...
    			logger.log(Level.WARNING, "Read error, possibly corrupted image data, continuing with shortened result data", ex);
            	return;
            }

            // Each entry is 12 bytes: tag (2), type (2), count (4), then the value or an offset
            // (4). The next-IFD offset follows the last entry.
            for (int i=0; i<entryCount; ++i)
            {
                int ifdTag    = bb.getShort(startOffset+subPos) & 0xFFFF;
                int ifdType   = bb.getShort(startOffset+subPos+2) & 0xFFFF;
                int ifdCount  = bb.getInt(startOffset+subPos+4) & 0xFFFFFFFF;

                // An unknown field type has no length, so the rest of this IFD cannot be located
                // and parsing stops here.
                if (ifdType > typeLen.length-1) {
                	logger.warning("ifdType > typeLen-1 ("+ifdType+" > "+(typeLen.length-1)+")! skipping tagEntry ...");
                	return;	// skip whole TIFF ifd block
                }

                // The count is widened as unsigned, so the product is computed in long and cannot
                // overflow. Example: RATIONAL (8 bytes) with count 0x20000000 gives 4294967296,
                // which is rejected by the next check.
                long totalLen = typeLen[ifdType] * (ifdCount & 0xFFFFFFFFL);
                if (totalLen > Integer.MAX_VALUE) {
                	logger.warning("possibly corrupted IFD Block with length "+totalLen+", skipping ...");
                	return;	// skip whole TIFF ifd block
                }
                int subLen = (int)totalLen;
                if (subLen == 0) {
                	logger.warning("possibly corrupted IFD Block with length 0, skipping ...");
                	return;	// skip whole TIFF ifd block
                }

                // values of up to 4 bytes are stored inline in the entry
                boolean sameBlock = (subLen <= 4);

                BlockDef.TagEntry subTagEntry = tags.getTagEntry(ifdTag);
                if (subTagEntry!=null)
                {
                	// When a length tag is set, getLength decides the length, and the value field
                	// is always treated as an offset. getLength returns 0 here.
                	if (subTagEntry.lengthTag != 0) {
                        subLen = getLength(subTagEntry.lengthTag, startOffset, pos, dataLength, bb);
                        sameBlock = false;
                	}

                    // Registered tags of these BlockDef types, among them the nested IFD, iptc,
                    // image-resources and raw byte tags, are always read from the offset. This
                    // holds even when they are 4 bytes or less.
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

                if (subLen < 0) {
                	logger.warning("possibly corrupted IFD Block with length "+subLen+", skipping ...");
                	return;	// skip whole TIFF ifd block
                }

                // Offsets stored in an entry are relative to startOffset. The long cast keeps the
                // end check from wrapping around for large positions.
                int dataPos = sameBlock?subPos+8:bb.getInt(startOffset+subPos+8);
                if (dataPos < 0 || (long)startOffset + dataPos + subLen > Integer.MAX_VALUE) {
                	logger.warning("possibly corrupted IFD Block with data position "+dataPos+", skipping ...");
                	return;	// skip whole TIFF ifd block
                }
                DataBlock marker = tags.getByTagType(ifdTag, typeMap[ifdType], startOffset, dataPos, subLen, bb);
                // The count is the raw value from the entry, even when getLength replaced the
                // length.
                marker.setCount(ifdCount);
                subMarkers.add(marker);
                subPos += 12;
            }
            // Read only after all entries succeeded. Any early return above leaves it at 0.
            ifdNextPos = bb.getInt(startOffset+subPos);
        }

        /**
         * Returns the length in bytes for a tag that has a lengthTag. A negative result makes the
         * IFD stop parsing.
         */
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
        // The mark is compared as a short, but 42 is compared byte by byte in file order. The
        // result therefore does not depend on the reader's byte order.
        if ((bb.getShort(pos)&0xFFFF) == HEADER_BIG_ENDIAN && (bb.get(pos+2)&0xFF) == HEADER_0 && (bb.get(pos+3)&0xFF) == HEADER_42)
        	return true;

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
    	super(startOffset, pos, len, bb, blockName);

    	// The reader is shared with the caller. Its order is restored in finally, so the caller's
    	// order survives early returns and exceptions.
    	ByteOrder savedOrder = bb.order();
        try {
            if ((bb.getShort(startOffset+pos)&0xFFFF) == HEADER_BIG_ENDIAN)
                bb.order(ByteOrder.BIG_ENDIAN);
            else if ((bb.getShort(startOffset+pos)&0xFFFF) == HEADER_LITTLE_ENDIAN)
                bb.order(ByteOrder.LITTLE_ENDIAN);
            else
            {
                logger.warning("Cannot recognize HEADER of TIFF IFDBlock at position "+(startOffset+pos)+", skipping");
                return;
            }

            // Header bytes 4 to 7 hold the first IFD offset. It must be read after the byte order
            // is set. 0 means the file has no IFD.
            int subPos = bb.getInt(startOffset+pos+4);
            int lastUsedNextPos = 0;
            int ifdBlockCnt = 0;
            while (subPos!=0)
            {
            	// Each top-level IFD gets a tag entry with tag 0 and the same BlockDef type (21)
            	// as the nested IFD tags.
            	IFDBlock marker = new IFDBlock(startOffset, subPos, len, bb, new BlockDef.TagEntry(0, DataBlock.TYPE_TIFF_IFD, IFDBlock.BLOCK_NAME));
                subMarkers.add(marker);

                subPos = marker.ifdNextPos;
                if (++ifdBlockCnt > MAX_IFD_BLOCK_CNT) {
                	logger.warning("Max number of IFD blocks exceeded, continuing with just "+ifdBlockCnt+" blocks");
                	break;
                }
                // avoid endless loop - check for last subPos equal to marker.ifdNextPos of last IFDBlock entry in IFD list
                if (ifdBlockCnt > 1 && subPos == lastUsedNextPos) {
                	logger.warning("Avoiding endless loop of IFD block next position reference at IFD block count "+ifdBlockCnt);
                	break;
                }
                lastUsedNextPos = marker.ifdNextPos;
            }
        }
        finally {
        	bb.order(savedOrder);
        }
    }
}
