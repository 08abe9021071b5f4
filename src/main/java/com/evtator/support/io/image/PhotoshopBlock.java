package com.evtator.support.io.image;

import com.evtator.support.io.ByteOrder;
import com.evtator.support.io.ByteReaderWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;

/**
 * Class PhotoshopBlock parses and represents a Photoshop Resource Block.
 */
public class PhotoshopBlock extends DataBlock {
	final static public int	HEADER_SIGNATURE = 0x38425053;

	final static public short	HEADER_VERSION = 1; // unsigned short
	final static public String	BLOCK_NAME = "photoshop";



	/**
	 * Class HeaderBlock parses and represents a Photoshop File Header Block.
	 */
	static public class HeaderBlock extends DataBlock {
		final static public String	BLOCK_NAME = "header";
		final static public BlockDef tags = new BlockDef();
		static {
			// Offsets are relative to the header start: Version at 4, bytes 6 to 11 carry no tag,
			// and Mode at 24 ends at 26, which matches the fixed header length.
			tags.addTag( 0, 17, "Signature").setLength(4);
			tags.addTag( 4,  4, "Version");
			tags.addTag(12,  4, "Channels");
			tags.addTag(14,  6, "Rows");
			tags.addTag(18,  6, "Columns");
			tags.addTag(22,  4, "Depth");
			tags.addTag(24,  4, "Mode");
		}

		public HeaderBlock(int startOffset, int pos, int len, ByteReaderWriter bb) throws IOException {
			super(startOffset, pos, 26, bb, BLOCK_NAME);

			Collection<DataBlock> markers = tags.getByOffsets(startOffset, pos, len, bb);
			subMarkers.addAll(markers);
		}
	}


	/**
	 * Class ColorModeBlock parses and represents a Photoshop Color Mode Data Block.
	 */
	static public class ColorModeBlock extends DataBlock {

		public ColorModeBlock(int startOffset, int pos, int len, ByteReaderWriter bb) {
			// The section starts with a 4-byte length that excludes itself, so a zero length
			// yields a 4-byte block.
			super(startOffset, pos, bb.getInt(startOffset + pos) + 4, bb, "color-mode");
		}
	}


	/**
	 * Class ImageResourcesBlock parses and represents a Photoshop Image Resources Block.
	 */
	static public class ImageResourcesBlock extends DataBlock {
		final static public String	BLOCK_NAME = "image-resources";

		public ImageResourcesBlock(int startOffset, int pos, int len, ByteReaderWriter bb, String name) throws IOException {
			super(startOffset, pos, bb.getInt(startOffset + pos) + 4, bb, name);
			// Only the parsed ImageResources child is printed.
			setSuppressOuput(); // don't print this raw block
			// Resources start after the 4-byte length field and span this.len - 4 bytes.
			DataBlock marker = new ImageResources(startOffset, pos + 4, this.len - 4, bb, "image-resources");
			subMarkers.add(marker);
		}
	}


	/**
	 * Class ImageResources parses and represents image resources.
	 */
	static public class ImageResources extends DataBlock {
		final static public long			TYPE = 0x3842494D;
		final static public String	BLOCK_NAME = "image-resources";
		final static public BlockDef tags = new BlockDef();
		static {
			tags.addTag(1001,  1, "MacintoshPrintInfoRecord");
			tags.addTag(1002, 17, "XMLData");
			tags.addTag(1009,  1, "BorderInformation");
			tags.addTag(1010,  1, "BackgroundColor");
			tags.addTag(1011,  1, "PrintFlags");
			tags.addTag(1013,  1, "ColorHalftoning");
			tags.addTag(1016,  1, "ColorTransfer");
			tags.addTag(1028, 22, "iptc");
			tags.addTag(1032,  1, "GridGuideInfo");
			tags.addTag(1034,  2, "CopyrightFlag");
			tags.addTag(1035, 17, "URLID");
			tags.addTag(1036,  1, "ThumbnailResources");
			tags.addTag(1037,  6, "GlobalAngle");
			tags.addTag(1039,  1, "ICCprofile");
			tags.addTag(1044,  1, "DocIdSeed");
			tags.addTag(1049,  1, "GlobalAltitude");
			tags.addTag(1050,  1, "Slices");
			tags.addTag(1054, 17, "URLList");
			tags.addTag(1057, 17, "VersionInfo");
			tags.addTag(1058, 23, "ExifData1");
			tags.addTag(1059, 23, "ExifData3");
			tags.addTag(1060, 16, "XMP").setXML();
			tags.addTag(1061,  1, "CaptionDigest");
			tags.addTag(1062,  1, "PrintScale");
			tags.addTag(1064,  1, "PixelAspectRatio");
			tags.addTag(10000, 1, "PrintFlagsInfo");
		}

		public ImageResources(int startOffset, int pos, int len, ByteReaderWriter bb, String name) throws IOException {
			super(startOffset, pos, len, bb, name);
			ByteOrder savedOrder = bb.order();
			try {
				bb.order(ByteOrder.BIG_ENDIAN);
				int subPos = pos;
				int subLen = len;
				while(subLen > 0) {
					// The walk ends at the first entry without the resource signature, and any
					// remaining bytes are ignored.
					if(bb.getInt(startOffset + subPos) != TYPE)
						break;

					// The mask reads the id as unsigned.
					int irbID = bb.getShort(startOffset + subPos + 4) & 0xffff;
					// Each resource has a 4-byte signature, a 2-byte id, a name (length byte plus
					// text) padded to even, a 4-byte data length, and data padded to even. For
					// example, a name length byte of 0 gives irbNameLenP 2, and a data length of 5
					// gives irbDataLenP 6 and irbLen 6+2+4+6 = 18, with the data at subPos + 12.
					int irbNameLen = (bb.get(startOffset + subPos + 6) & 0xff) + 1;
					int irbNameLenP = irbNameLen + irbNameLen % 2;
					int irbDataLen = bb.getInt(startOffset + subPos + 6 + irbNameLenP);
					int irbDataLenP = irbDataLen + irbDataLen % 2;
					int irtDataPos = subPos + 4 + 2 + irbNameLenP + 4;
					int irbLen = 6 + irbNameLenP + 4 + irbDataLenP;
					// A negative data length or an int overflow in irbLen ends the walk instead of
					// moving subPos backwards.
					if(irbDataLen < 0 || irbLen <= 0)
						break;

					DataBlock marker;
					switch(irbID) {
						// Ids 0x03ed and 0x0404 get dedicated parsers, and every other id goes
						// through the tag table.
						case 0x03ed: marker = new ResolutionInfoBlock(startOffset, irtDataPos, irbDataLen, bb); break;
						case 0x0404: marker = new IPTCBlock(startOffset, irtDataPos, irbDataLen, bb, "iptc"); break;
						default:
							marker = tags.getByTag(irbID, startOffset, irtDataPos, irbDataLen, bb);
							break;
					}
					subMarkers.add(marker);

					subPos += irbLen;
					subLen -= irbLen;
				}
			} catch(Exception e) {
				// Errors are logged, not thrown, and resources read before the failure stay in
				// subMarkers.
				logger.log(Level.WARNING, "Possibly corrupted Photoshop block, continuing anyway ...", e);
			} finally {
				bb.order(savedOrder);
			}
		}
	}


	 /**
	 * Class ResolutionInfoBlock parses and represents a Photoshop Resolution Info Block.
	 */
	static public class ResolutionInfoBlock extends DataBlock {
		final static public String	BLOCK_NAME = "resolution-info";
		final static public BlockDef tags = new BlockDef();
		static {
			// hRes and vRes take 4 bytes each and the unit fields 2 bytes each, covering 16 bytes.
			tags.addTag( 0, 18, "hRes");
			tags.addTag( 4,  4, "hResUnit");
			tags.addTag( 6,  4, "widthUnit");
			tags.addTag( 8, 18, "vRes");
			tags.addTag(12,  4, "vResUnit");
			tags.addTag(14,  4, "heightUnit");
		}

		public ResolutionInfoBlock(int startOffset, int pos, int len, ByteReaderWriter bb) throws IOException {
			super(startOffset, pos, len, bb, "resolution-info");
			Collection<DataBlock> markers = tags.getByOffsets(startOffset, pos, len, bb);
			subMarkers.addAll(markers);
		}
	}


	/**
	 * Class LayerMaskBlock parses and represents a Photoshop Layer & Mask Data Block.
	 */
	static public class LayerMaskBlock extends DataBlock {
		public LayerMaskBlock(int startOffset, int pos, int len, ByteReaderWriter bb) {
			super(startOffset, pos, bb.getInt(startOffset + pos) + 4, bb, "layer-mask");
		}
	}


	/**
	 * Class ImageDataBlock parses and represents a Photoshop Image Data Block.
	 */
	static public class ImageDataBlock extends DataBlock {
		public ImageDataBlock(int startOffset, int pos, int len, ByteReaderWriter bb) {
			// Here len is treated as the end of the data, so the image data takes everything from
			// pos to len.
			super(startOffset, pos, len - pos , bb, "image-data");
		}
	}

	/**
	 * Test if the given input can be parses as a Photoshop Document.
	 * @param bb input
	 * @return true if can be parses as a Photoshop Document
	 */
	static public boolean match(int pos, int len, ByteReaderWriter bb) {
		ByteOrder savedOrder = bb.order();
		try {
			bb.order(ByteOrder.BIG_ENDIAN);

			// Only the 4-byte signature at pos is checked.
			if (bb.getInt(pos) != HEADER_SIGNATURE) return false;
			return true;
		} finally {
			bb.order(savedOrder);
		}
	}

	/**
	 * Constructor PhotoshopBlock parses a Raw Data Block.
	 * @param startOffset start of file
	 * @param pos offset in source file
	 * @param len length of data block
	 * @param bb source data
	 * @param name name of the block
	 */
	public PhotoshopBlock(int startOffset, int pos, int len, ByteReaderWriter bb, String name) throws IOException {
		super(startOffset, pos, len, bb, name);
		ByteOrder savedOrder = bb.order();
		try {
			bb.order(ByteOrder.BIG_ENDIAN);

			// Sections follow in a fixed order, each starting where the previous one ended, so
			// reordering these steps shifts every later offset. Unlike in ImageResources, errors
			// here propagate to the caller, though the byte order is still restored.
			int subPos = pos;

			DataBlock marker = new HeaderBlock(startOffset, subPos, len, bb);
			subMarkers.add(marker); subPos += marker.len;

			marker = new ColorModeBlock(startOffset, subPos, len, bb);
			subMarkers.add(marker); subPos += marker.len;

			marker = new ImageResourcesBlock(startOffset, subPos, len, bb, "image-resources");
			subMarkers.add(marker); subPos += marker.len;

			marker = new LayerMaskBlock(startOffset, subPos, len, bb);
			subMarkers.add(marker); subPos += marker.len;

			marker = new ImageDataBlock(startOffset, subPos, len, bb);
			subMarkers.add(marker); subPos += marker.len;
		} finally {
			bb.order(savedOrder);
		}
	}

}
