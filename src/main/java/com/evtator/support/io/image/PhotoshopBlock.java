/*
 * Parses a Photoshop document range into a fixed sequence of sections, each built at the position
 * where the previous one ended: a 26-byte header, then color mode data, image resources and layer
 * and mask data, each sized from a four-byte length prefix, and finally the image data. The image
 * resources section hands its payload to ImageResources, which walks the individual resource
 * records and dispatches each by its ID to a dedicated block or to a tag table. PhotoshopBlock,
 * ImageResources and match set the shared buffer to big-endian and put back the caller's byte
 * order in finally.
 */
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
			// Offsets are relative to the header start; bytes 6 to 11 have no entry, so Channels
			// is read from offset 12.
			tags.addTag( 0, DataBlock.TYPE_FSTRING, "Signature").setLength(4);
			tags.addTag( 4,  DataBlock.TYPE_SHORT, "Version");
			tags.addTag(12,  DataBlock.TYPE_SHORT, "Channels");
			tags.addTag(14,  DataBlock.TYPE_INT, "Rows");
			tags.addTag(18,  DataBlock.TYPE_INT, "Columns");
			tags.addTag(22,  DataBlock.TYPE_SHORT, "Depth");
			tags.addTag(24,  DataBlock.TYPE_SHORT, "Mode");
		}

		public HeaderBlock(int startOffset, int pos, int len, ByteReaderWriter bb) throws IOException {
			// The header length is fixed at 26 regardless of len, which is what places the color
			// mode section right after it.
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
			// Size is the value of the four-byte length prefix plus the prefix itself, so a prefix
			// of 0 yields a 4-byte block.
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
			setSuppressOuput(); // don't print this raw block
			// The child starts after the prefix and gets exactly the prefix value as its length,
			// since this.len - 4 undoes the + 4 above.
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
			tags.addTag(1001,  DataBlock.TYPE_RAW, "MacintoshPrintInfoRecord");
			tags.addTag(1002, DataBlock.TYPE_FSTRING, "XMLData");
			tags.addTag(1009,  DataBlock.TYPE_RAW, "BorderInformation");
			tags.addTag(1010,  DataBlock.TYPE_RAW, "BackgroundColor");
			tags.addTag(1011,  DataBlock.TYPE_RAW, "PrintFlags");
			tags.addTag(1013,  DataBlock.TYPE_RAW, "ColorHalftoning");
			tags.addTag(1016,  DataBlock.TYPE_RAW, "ColorTransfer");
			tags.addTag(1028, DataBlock.TYPE_IPTC, "iptc");
			tags.addTag(1032,  DataBlock.TYPE_RAW, "GridGuideInfo");
			tags.addTag(1034,  DataBlock.TYPE_BYTE, "CopyrightFlag");
			tags.addTag(1035, DataBlock.TYPE_FSTRING, "URLID");
			tags.addTag(1036,  DataBlock.TYPE_RAW, "ThumbnailResources");
			tags.addTag(1037,  DataBlock.TYPE_INT, "GlobalAngle");
			tags.addTag(1039,  DataBlock.TYPE_RAW, "ICCprofile");
			tags.addTag(1044,  DataBlock.TYPE_RAW, "DocIdSeed");
			tags.addTag(1049,  DataBlock.TYPE_RAW, "GlobalAltitude");
			tags.addTag(1050,  DataBlock.TYPE_RAW, "Slices");
			tags.addTag(1054, DataBlock.TYPE_FSTRING, "URLList");
			tags.addTag(1057, DataBlock.TYPE_FSTRING, "VersionInfo");
			tags.addTag(1058, DataBlock.TYPE_PSIR, "ExifData1");
			tags.addTag(1059, DataBlock.TYPE_PSIR, "ExifData3");
			tags.addTag(1060, DataBlock.TYPE_CSTRING, "XMP").setXML();
			tags.addTag(1061,  DataBlock.TYPE_RAW, "CaptionDigest");
			tags.addTag(1062,  DataBlock.TYPE_RAW, "PrintScale");
			tags.addTag(1064,  DataBlock.TYPE_RAW, "PixelAspectRatio");
			tags.addTag(10000, DataBlock.TYPE_RAW, "PrintFlagsInfo");
		}

		public ImageResources(int startOffset, int pos, int len, ByteReaderWriter bb, String name) throws IOException {
			super(startOffset, pos, len, bb, name);
			ByteOrder savedOrder = bb.order();
			try {
				bb.order(ByteOrder.BIG_ENDIAN);
				int subPos = pos;
				int subLen = len;
				// Records are consumed until subLen runs out or the next four bytes are not the
				// TYPE signature, at which point the rest is left unparsed.
				while(subLen > 0) {
					if(bb.getInt(startOffset + subPos) != TYPE)
						break;

					int irbID = bb.getShort(startOffset + subPos + 4) & 0xffff;
					// The name length byte plus the byte itself, padded to an even count: an empty
					// name gives 1 and then 2, a three-character name gives 4 and stays 4.
					int irbNameLen = (bb.get(startOffset + subPos + 6) & 0xff) + 1;
					int irbNameLenP = irbNameLen + irbNameLen % 2;
					int irbDataLen = bb.getInt(startOffset + subPos + 6 + irbNameLenP);
					int irbDataLenP = irbDataLen + irbDataLen % 2;
					// For an empty name and 5 data bytes, the data length is read at subPos + 8,
					// data starts at subPos + 12, and the padded data length 6 makes irbLen 6 + 2
					// + 4 + 6 = 18, the step to the next record.
					int irtDataPos = subPos + 4 + 2 + irbNameLenP + 4;
					int irbLen = 6 + irbNameLenP + 4 + irbDataLenP;
					// A negative data length or a non-positive record length would stall or
					// reverse the walk, so parsing stops.
					if(irbDataLen < 0 || irbLen <= 0)
						break;

					DataBlock marker;
					// Listed IDs get dedicated parsers and every other ID is resolved through the
					// tag table; each marker receives the unpadded data length.
					switch(irbID) {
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
				// Errors are logged rather than thrown, so records parsed before the failure
				// remain as children.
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
			tags.addTag( 0, DataBlock.TYPE_FIXED, "hRes");
			tags.addTag( 4,  DataBlock.TYPE_SHORT, "hResUnit");
			tags.addTag( 6,  DataBlock.TYPE_SHORT, "widthUnit");
			tags.addTag( 8, DataBlock.TYPE_FIXED, "vRes");
			tags.addTag(12,  DataBlock.TYPE_SHORT, "vResUnit");
			tags.addTag(14,  DataBlock.TYPE_SHORT, "heightUnit");
		}

		public ResolutionInfoBlock(int startOffset, int pos, int len, ByteReaderWriter bb) throws IOException {
			super(startOffset, pos, len, bb, "resolution-info");
			// Field offsets are relative to the data start; the fixed-point hRes and vRes fields
			// take four bytes each.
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
			// Takes everything from its position on, with the length computed as len minus its own
			// position rather than read from a prefix.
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

			// Only the signature word at pos is compared.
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

			int subPos = pos;

			// Order matters: each section's position is the running subPos advanced by the
			// previous section's len, so a wrong length prefix shifts every later section.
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
