/*
 * Recognises JPEG data and splits it into one child block per marker segment. match checks the
 * bytes after the start-of-image marker. The constructor scans for 0xFF bytes, reads each two-byte
 * marker and lets getBlock pick a subclass that works out the segment's length. For APP0, APP1,
 * APP2, APP13, APP14 and SOF0 to SOF2, that subclass also parses the payload into further
 * children: JFIF fields, an Exif TIFF block, XMP, an ICC profile, Photoshop resources, Adobe
 * fields or the frame size. The scan stops after the start-of-scan or end-of-image segment, and
 * big-endian order is set for the whole walk, which the segment subclasses rely on.
 */
package com.evtator.support.io.image;

import com.evtator.support.io.ByteOrder;
import com.evtator.support.io.ByteReaderWriter;
import com.evtator.support.xml.CXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

/**
 * Definition of the JPEG block
 */
public class JPEGBlock extends DataBlock {
	/**
	 * A marker always begins with this byte; the constructor uses it to find the next segment.
	 */
	public static final int HEADER_START = 0xFF;
	public static final int SOI = 0xFFD8;
	public static final int EOI = 0xFFD9;
	public static final int SOS = 0xFFDA;
	public static final int SOF0 = 0xFFC0;
	public static final int SOF1 = 0xFFC1;
	public static final int SOF2 = 0xFFC2;
	public static final int SOF3 = 0xFFC3;
	public static final int SOF5 = 0xFFC5;
	public static final int SOF6 = 0xFFC6;
	public static final int SOF7 = 0xFFC7;
	public static final int SOF8 = 0xFFC8;
	public static final int SOF9 = 0xFFC9;
	public static final int SOF10 = 0xFFCA;
	public static final int SOF11 = 0xFFCB;
	public static final int SOF13 = 0xFFCD;
	public static final int SOF14 = 0xFFCE;
	public static final int SOF15 = 0xFFCF;
	public static final int DHT = 0xFFC4;
	public static final int DAC = 0xFFCC;
	public static final int RST0 = 0xFFD0;
	public static final int RST1 = 0xFFD1;
	public static final int RST2 = 0xFFD2;
	public static final int RST3 = 0xFFD3;
	public static final int RST4 = 0xFFD4;
	public static final int RST5 = 0xFFD5;
	public static final int RST6 = 0xFFD6;
	public static final int RST7 = 0xFFD7;
	public static final int DQT = 0xFFDB;
	public static final int DNL = 0xFFDC;
	public static final int DRI = 0xFFDD;
	public static final int DHP = 0xFFDE;
	public static final int EXP = 0xFFDF;
	public static final int APP0 = 0xFFE0;
	public static final int APP1 = 0xFFE1;
	public static final int APP2 = 0xFFE2;
	public static final int APP3 = 0xFFE3;
	public static final int APP4 = 0xFFE4;
	public static final int APP5 = 0xFFE5;
	public static final int APP6 = 0xFFE6;
	public static final int APP7 = 0xFFE7;
	public static final int APP8 = 0xFFE8;
	public static final int APP9 = 0xFFE9;
	public static final int APP10 = 0xFFEA;
	public static final int APP11 = 0xFFEB;
	public static final int APP12 = 0xFFEC;
	public static final int APP13 = 0xFFED;
	public static final int APP14 = 0xFFEE;
	public static final int APP15 = 0xFFEF;
	public static final int COM = 0xFFFE;
	public static final int HEADER_JFIF = 0x4A464946;
	public static final int HEADER_Exif = 0x45786966;
	public static final String BLOCK_NAME = "jpeg";

	/**
	 * Reads from absolute pos, with no start offset. The data is accepted when the first two bytes
	 * are SOI and the next marker is APP0 followed by the JFIF header, APP1 followed by the Exif
	 * header, or any value from SOF0 to COM; the order is put back before returning in every case.
	 */
	public static boolean match(int pos, int len, ByteReaderWriter bb) {
		ByteOrder currentOrder = bb.order();
		try {
			bb.order(ByteOrder.BIG_ENDIAN);

			if ((bb.getShort(pos) & 0xFFFF) != SOI) {
				return false;
			}
			// pos + 6 skips SOI (2 bytes), the APP marker (2) and its length field (2), and lands
			// on the segment's identifier.
			if ((bb.getShort(pos + 2) & 0xFFFF) == APP0 && (bb.getInt(pos + 6) & 0xFFFFFFFF) == HEADER_JFIF) {
				return true;
			}
			if ((bb.getShort(pos + 2) & 0xFFFF) == APP1 && (bb.getInt(pos + 6) & 0xFFFFFFFF) == HEADER_Exif) {
				return true;
			}
			// A JPEG without a JFIF or Exif header is still accepted when its second marker lies
			// between 0xFFC0 and 0xFFFE.
			if ((bb.getShort(pos + 2) & 0xFFFF) >= SOF0 && (bb.getShort(pos + 2) & 0xFFFF) <= COM) {
				return true;
			}

			return false;
		} finally {
			bb.order(currentOrder);
		}
	}

	public JPEGBlock(int startOffset, int pos, int len, ByteReaderWriter bb, String tagName) throws IOException {
		super(startOffset, pos, len, bb, tagName);

		ByteOrder currentOrder = bb.order();
		try {
			bb.order(ByteOrder.BIG_ENDIAN);

			int subPos = pos;
			while (subPos < len) {
				// When no marker byte is found, the walk moves forward one byte at a time until
				// it reaches one.
				if ((bb.get(startOffset + subPos) & 0xFF) != HEADER_START) {
					subPos += 1;
					continue;
				}
				// Reads the 0xFF byte together with the byte after it, e.g. FF E1 gives 0xFFE1
				// (APP1).
				int subType = bb.getShort(startOffset + subPos) & 0xFFFF;
				// Each segment gets the full len of the walk, which SOSBlock uses to reach the end
				// of the data.
				DataBlock marker = getBlock(subType, startOffset, subPos, len, bb);
				subMarkers.add(marker);

				// Increment position
				subPos += marker.len;
				// SOS is followed by compressed image data that is not split into segments, so the
				// walk ends here; SOSBlock already spans the rest.
				if (subType == SOS) {
					// We abort if we entered the SOS marker
					break;
                }
                if(subType == EOI) {
                    break;
                }
			}
        } catch (Exception e) {
            // Any failure, including an IOException or a runtime error from a segment constructor,
            // is rethrown as one IOException that keeps the original as its cause.
            IOException ioException = new IOException("cannot read JPEG blocks, possibly corrupted data, try to resave with Photoshop or other tools");
            ioException.initCause(e);
            throw ioException;
        } finally {
			bb.order(currentOrder);
		}
	}

	/**
	 * Maps a marker to its segment class. Markers without a case, such as SOF3 and above, DHT and
	 * DQT, become GenericBlock, which only records the bytes. pos is the marker's own position.
	 */
	public DataBlock getBlock(int tag, int startOffset, int pos, int len, ByteReaderWriter bb) throws IOException {
		switch (tag) {
		case SOI:
			return new SOIBlock(startOffset, pos, len, bb);
		case EOI:
			return new EOIBlock(startOffset, pos, len, bb);
		case SOS:
			return new SOSBlock(startOffset, pos, len, bb);
		case APP0:
			return new APP0Block(startOffset, pos, len, bb);
		case APP1:
			return new APP1Block(startOffset, pos, len, bb);
		case APP2:
			return new APP2Block(startOffset, pos, len, bb);
		case APP13:
			return new APP13Block(startOffset, pos, len ,bb);
		case APP14:
			return new APP14Block(startOffset, pos, len ,bb);
		case SOF0:
		case SOF1:
		case SOF2:
			return new SOFBlock(startOffset, pos, len, bb);
		default:
			return new GenericBlock(startOffset, pos, len, bb, tag);
		}
	}

	public static class EOIBlock extends DataBlock {
		public EOIBlock(int startOffset, int pos, int len, ByteReaderWriter bb) {
			// Fixed length of 2, because the marker has no length field; the len passed in is
			// ignored.
			super(startOffset, pos, 2, bb, new BlockDef.TagEntry(EOI, DataBlock.TYPE_UNKNOWN, "eoi"));
		}
	}

	public static class SOIBlock extends DataBlock {
		public SOIBlock(int startOffset, int pos, int len, ByteReaderWriter bb) {
			// SOI likewise consists only of its two marker bytes.
			super(startOffset, pos, 2, bb, new BlockDef.TagEntry(SOI, DataBlock.TYPE_UNKNOWN, "soi"));
		}
	}

	public static class SOSBlock extends DataBlock {
		public SOSBlock(int startOffset, int pos, int len, ByteReaderWriter bb) {
			// Covers everything from the marker up to two bytes before len, e.g. pos 600 and len
			// 1000 give 398 bytes, so the scan data is held as one block.
			super(startOffset, pos, len - pos - 2, bb, new BlockDef.TagEntry(SOS, DataBlock.TYPE_UNKNOWN, "sos"));
		}
	}

	public static class APP0Block extends DataBlock {
		public APP0Block(int startOffset, int pos, int len, ByteReaderWriter bb) throws IOException {
			// The segment length is the length field after the marker plus the 2 marker bytes,
			// e.g. FF E0 00 10 gives 18. The field is read in the order the caller set, which the
			// JPEGBlock walk makes big-endian.
			super(startOffset, pos, (bb.getShort(startOffset + pos + 2) & 0xFFFF) + 2, bb, new BlockDef.TagEntry(APP0, DataBlock.TYPE_UNKNOWN, "app0"));

			// Skips the marker and the length field, so pos points at the identifier and len
			// counts only the payload.
			pos += 4;
			len = this.len - 4;

			int type = bb.getInt(startOffset + pos);
			if (type != HEADER_JFIF) {
				return;
			}

			// Field offsets in tags are taken relative to the new pos, so Identifier starts at 0
			// and Version at 5.
			Collection<DataBlock> markers = tags.getByOffsets(startOffset, pos, len, bb);
			subMarkers.addAll(markers);
		}

		public static final BlockDef tags = new BlockDef();
		static {
			tags.addTag(0x00, DataBlock.TYPE_CSTRING, "Identifier");
			tags.addTag(0x05, DataBlock.TYPE_SHORT, "Version");
			tags.addTag(0x07, DataBlock.TYPE_BYTE, "Units");
			tags.addTag(0x08, DataBlock.TYPE_SHORT, "XDensity");
			tags.addTag(0x0A, DataBlock.TYPE_SHORT, "YDensity");
			tags.addTag(0x0C, DataBlock.TYPE_BYTE, "XThumbnail");
			tags.addTag(0x0D, DataBlock.TYPE_BYTE, "YThumbnail");
		}
	}

	public static class APP1Block extends DataBlock {
		public final String HEADER_XMP = "http://ns.adobe.com/xap/1.0/\0";

		public APP1Block(int startOffset, int pos, int len, ByteReaderWriter bb) throws IOException {
			super(startOffset, pos, (bb.getShort(startOffset + pos + 2) & 0xFFFF) + 2, bb, new BlockDef.TagEntry(APP1, DataBlock.TYPE_UNKNOWN, "app1"));

			pos += 4;
			len = this.len - 4;
			int type = bb.getInt(startOffset + pos);
			// The first four payload bytes choose the branch: the Exif header leads to a TIFF
			// parse, and anything else is tested for the XMP namespace header.
			if (type == HEADER_Exif) {
	   			// Set suppress output of the APP1 block within the JPEG block
	   			setSuppressOuput();
	   			// Skips the four header bytes and the two bytes after them, so the TIFF block
	   			// starts at its own header.
	   			pos += 6;
	   			len -= 6;
	   			// startOffset + pos becomes the TIFF block's base with pos 0, so offsets inside
	   			// the TIFF data count from its header rather than from the file.
	   			TIFFBlock tiffBlock = new TIFFBlock(startOffset + pos, 0, len, bb, "exif");
	   			subMarkers.add(tiffBlock);
	   			return;
	   		} else {
	   			// TODO: read length of string from file
	   			byte[] header = new byte[HEADER_XMP.length()];
	   			bb.get(startOffset + pos, header);
	   			if (!Arrays.equals(header, HEADER_XMP.getBytes("ISO-8859-1"))) {
	   				return;
	   			}
	   			// Set suppress output of the APP1 block within the JPEG block
	   			setSuppressOuput();

	   			pos += HEADER_XMP.length();
	   			len -= HEADER_XMP.length();
	   			DataBlock.CStringBlock xmpBlock = new DataBlock.CStringBlock(startOffset, pos, len, bb, new BlockDef.TagEntry(0x00, DataBlock.TYPE_CSTRING, "XMP").setXML());
	   			CXml xmp = null;
	   			// A parse failure is only logged; the segment is then kept without the XMP child.
	   			try { // Do not show the XMP block if we can't parse it
	   					xmp = CXmlUtil.parse(xmpBlock.getValueString(0));
	   			} catch (Exception e) {
	   				logger.warning("Cannot parse XMP block of APP1 JPEG block");
	   			}
	   				// Add it then
	   			if (xmp != null) {
	   				subMarkers.add(xmpBlock);
	   			}
	   			return;
	   		}
		}

		public static final BlockDef tags = new BlockDef();
		static {
			tags.addTag(0x00, DataBlock.TYPE_CSTRING, "Identifier");
		}
	}

	public static class APP2Block extends DataBlock {
		private static final String HEADER_ICC = "ICC_PROFILE\0";
		private static final int HEADER_ICC_LENGTH = HEADER_ICC.length();

		public APP2Block(int startOffset, int pos, int len, ByteReaderWriter bb) throws IOException {
			super(startOffset, pos, (bb.getShort(startOffset + pos + 2) & 0xFFFF) + 2, bb, new BlockDef.TagEntry(APP2, DataBlock.TYPE_UNKNOWN, "app2"));

			pos += 4;
			len = this.len - 4;
			// TODO: read ICC profile header
			byte[] header = new byte[HEADER_ICC_LENGTH];
			bb.get(startOffset + pos, header);
			if (!Arrays.equals(header, HEADER_ICC.getBytes("ISO-8859-1"))) {
				return;
			}

			// Set suppress output of the APP2 block within the JPEG block
			setSuppressOuput();

			pos += HEADER_ICC_LENGTH;
			len -= HEADER_ICC_LENGTH;
			// The bytes after the ICC header are kept unparsed as a single child with tag 0.
			subMarkers.add(new DataBlock.UnknownBlock(startOffset, pos, len, bb, 0));
		}

		public static final BlockDef tags = new BlockDef();
		static {
			tags.addTag(0x00, DataBlock.TYPE_CSTRING, "Identifier").setLength(HEADER_ICC_LENGTH);
		}
	}

	public static class APP13Block extends DataBlock {
		public static final String HEADER_PHOTOSHOP = "Photoshop 3.0\0";

		public APP13Block(int startOffset, int pos, int len, ByteReaderWriter bb) throws IOException {
			super(startOffset, pos, (bb.getShort(startOffset + pos + 2) & 0xFFFF) + 2, bb, new BlockDef.TagEntry(APP13, DataBlock.TYPE_UNKNOWN, "app13"));

			pos += 4;
			len = this.len - 4;

			byte[] header = new byte[HEADER_PHOTOSHOP.length()];
			bb.get(startOffset + pos, header);
			if (!Arrays.equals(header, HEADER_PHOTOSHOP.getBytes("ISO-8859-1"))) {
				return;
			}

			// Set suppress output of the APP13 block within the JPEG block
			setSuppressOuput();

			pos += HEADER_PHOTOSHOP.length();
			len -= HEADER_PHOTOSHOP.length();

			// The Photoshop image resources start right after the 14-byte header, and len covers
			// the rest of the segment.
			PhotoshopBlock.ImageResources imageResources = new PhotoshopBlock.ImageResources(startOffset, pos, len, bb, "image-resources");
			subMarkers.add(imageResources);
		}

		public static final BlockDef tags = new BlockDef();
		static {
			// A 13-byte identifier is the header text without its trailing zero.
			tags.addTag(0x00, DataBlock.TYPE_CSTRING, "Identifier").setLength(13);
		}
	}

    public static class APP14Block extends DataBlock {
        public static final String HEADER_ADOBE = "Adobe";

        public APP14Block(int startOffset, int pos, int len, ByteReaderWriter bb) throws IOException {
            super(startOffset, pos, (bb.getShort(startOffset + pos + 2) & 0xFFFF) + 2, bb, new BlockDef.TagEntry(APP14, DataBlock.TYPE_UNKNOWN, "app14"));

            pos += 4;
            len = this.len - 4;

            byte[] header = new byte[HEADER_ADOBE.length()];
            bb.get(startOffset + pos, header);
            if (!Arrays.equals(header, HEADER_ADOBE.getBytes("ISO-8859-1"))) {
                return;
            }

            // Unlike the APP1, APP2 and APP13 segments, this one is not marked suppressed. Its
            // Adobe fields are read at offsets measured from the identifier; for example,
            // ColorTransform is the byte at offset 11.
            Collection<DataBlock> markers = tags.getByOffsets(startOffset, pos, len, bb);
            subMarkers.addAll(markers);
        }

        public static final BlockDef tags = new BlockDef();
        static {
            tags.addTag(0x00, DataBlock.TYPE_CSTRING, "Identifier").setLength(HEADER_ADOBE.length());
            tags.addTag(0x05, DataBlock.TYPE_SHORT, "Version");
            tags.addTag(0x07, DataBlock.TYPE_SHORT, "Flags0");
            tags.addTag(0x09, DataBlock.TYPE_SHORT, "Flags1");
            tags.addTag(0x0B, DataBlock.TYPE_BYTE, "ColorTransform");
        }
    }

	public static class SOFBlock extends DataBlock {
		public SOFBlock(int startOffset, int pos, int len, ByteReaderWriter bb) throws IOException {
			// Uses the constructor that takes a plain tag name, so SOF0, SOF1 and SOF2 all get the
			// name sof.
			super(startOffset, pos, (bb.getShort(startOffset + pos + 2) & 0xFFFF) + 2, bb, "sof");

			pos += 4;
			len = this.len - 4;

			Collection<DataBlock> markers = tags.getByOffsets(startOffset, pos, len, bb);
			subMarkers.addAll(markers);
		}

		public static final BlockDef tags = new BlockDef();
		static {
			// Offsets count from the byte after the length field: 1 precision byte, then height
			// and width as shorts, then the channel count at 5.
			tags.addTag(0, DataBlock.TYPE_BYTE, "BitsPerChannel");
			tags.addTag(1, DataBlock.TYPE_SHORT, "ImageHeight");
			tags.addTag(3, DataBlock.TYPE_SHORT, "ImageWidth");
			tags.addTag(5, DataBlock.TYPE_BYTE, "ChannelCount");
		}
	}

	public static class GenericBlock extends DataBlock.UnknownBlock {
		public GenericBlock(int startOffset, int pos, int len, ByteReaderWriter bb, int tag) {
			// The length comes from the segment's own length field plus the 2 marker bytes, so the
			// walk can step over segments it does not parse.
			super(startOffset, pos, (bb.getShort(startOffset + pos + 2) & 0xFFFF) + 2, bb, tag);
		}
	}
}
