/*
 * Parses a PNG byte range into a tree of chunk markers. match checks the eight-byte signature at a
 * position, and the constructor then walks the chunks after it, reading each chunk's type and
 * letting getBlock pick IHDRBlock, PHYSBlock or GenericBlock. The two typed chunks split their
 * payload into fields through a static BlockDef table. match and the constructor switch the shared
 * ByteReaderWriter to big-endian and restore the caller's order in a finally block, so the
 * buffer's order is unchanged afterwards even when parsing fails.
 */
package com.evtator.support.io.image;

import com.evtator.support.io.ByteOrder;
import com.evtator.support.io.ByteReaderWriter;

import java.io.IOException;
import java.util.Collection;

/**
 * Class PNGBlock parses and represents a Raw Data Block.
 */
public class PNGBlock extends DataBlock {
	final static public String	BLOCK_NAME = "png";

	/**
	 * The two ints together form the eight-byte signature, compared as big-endian words at pos and
	 * pos + 4.
	 */
	final static public int		HEADER_0 = 0x89504E47;
	final static public int		HEADER_1 = 0x0D0A1A0A;

	/** image header chunk */
	final static public int IHDR = 0x49484452;

	/** physical pixel dimensions */
	final static public int	PHYS = 0x70485973;

	static public class GenericBlock extends UnknownBlock {
		public GenericBlock(int startOffset, int pos, int len, ByteReaderWriter bb, int tag) {
			// Block length comes from the chunk's own four-byte length field, not from len, so a
			// chunk whose length field is 0 still spans 12 bytes.
			super(startOffset, pos, bb.getInt(startOffset + pos) + 12, bb, tag); // +8 for len + name, +4 for CRC32
		}
	}

	static public boolean match(int pos, int len, ByteReaderWriter bb) {
		ByteOrder savedOrder = bb.order();
		try {
			bb.order(ByteOrder.BIG_ENDIAN);

			if (bb.getInt(pos) != HEADER_0)		return false;
			if (bb.getInt(pos + 4) != HEADER_1)	return false;
			return true;
		} finally {
			bb.order(savedOrder);
		}
	}

	/**
	 * Class IHDRBlock parses and represents a PNG IHRD Block.
	 */
	static public class IHDRBlock extends DataBlock {
		final static public BlockDef tags = new BlockDef();
		static {
			tags.addTag( 0, DataBlock.TYPE_INT, "Width");
			tags.addTag( 4, DataBlock.TYPE_INT, "Height");
			tags.addTag( 8, DataBlock.TYPE_BYTE, "BitDepth");
			tags.addTag( 9, DataBlock.TYPE_BYTE, "ColorType");
			tags.addTag(10, DataBlock.TYPE_BYTE, "CompressionMethod");
			tags.addTag(11, DataBlock.TYPE_BYTE, "FilterMethod");
			tags.addTag(12, DataBlock.TYPE_BYTE, "InterlaceMethod");
		};
		final static public String	BLOCK_NAME = "IHDR";

		public IHDRBlock(int startOffset, int pos, int len, ByteReaderWriter bb) throws IOException {
			super(startOffset, pos, bb.getInt(startOffset + pos) + 12, bb, BLOCK_NAME); // +8 for len + name, +4 for CRC32

			// Skip the length and type words to reach the payload; for a 13-byte payload the block
			// len is 25, so subLen is 25 - 12 = 13, ending at InterlaceMethod at offset 12.
			int subPos = pos + 8, subLen = this.len - 12;
			Collection<DataBlock> markers = tags.getByOffsets(startOffset, subPos, subLen, bb);
			subMarkers.addAll(markers);
		}
	}

	/**
	 * Class PHYSBlock parses and represents a PNG PHYS Block.
	 */
	static public class PHYSBlock extends DataBlock {
		final static public BlockDef tags = new BlockDef();
		static {
			tags.addTag( 0, DataBlock.TYPE_INT, "XPixelPerUnit");
			tags.addTag( 4, DataBlock.TYPE_INT, "YPixelPerUnit");
			tags.addTag( 8, DataBlock.TYPE_BYTE, "UnitFlag");
		};
		final static public String	BLOCK_NAME = "PHYS";

		public PHYSBlock(int startOffset, int pos, int len, ByteReaderWriter bb) throws IOException {
			super(startOffset, pos, bb.getInt(startOffset + pos) + 12, bb, BLOCK_NAME); // +8 for len + name, +4 for CRC32

			// Same payload arithmetic as IHDR: a 9-byte payload gives len 21 and subLen 9,
			// covering both ints and the one-byte UnitFlag at offset 8.
			int subPos = pos + 8, subLen = this.len - 12;
			Collection<DataBlock> markers = tags.getByOffsets(startOffset, subPos, subLen, bb);
			subMarkers.addAll(markers);
		}
	}


	/**
	 * Constructor PNGBlock parses a Raw Data Block.
	 */
	public PNGBlock(int startOffset, int pos, int len, ByteReaderWriter bb, String name) throws IOException {
		super(startOffset, pos, len, bb, name);
		ByteOrder savedOrder = bb.order();
		try {
			bb.order(ByteOrder.BIG_ENDIAN);

			int subPos = pos + 8; // skip the 8 byte PNG signature
			// Each pass reads the chunk type four bytes past subPos, builds the chunk and advances
			// by its total length, so later chunks line up only if every length field is correct.
			while(subPos < pos + len) {
				if(subPos + 4 > pos + len)
					break;
				int subType = bb.getInt(startOffset + subPos + 4);

				DataBlock marker = getBlock(subType, startOffset, subPos, len, bb);
				// A non-positive length would keep subPos from advancing, so it aborts the walk;
				// the catch below turns it into the corrupted-data error.
				if(marker.len <= 0)
					throw new IOException("invalid PNG chunk length " + marker.len);
				subMarkers.add(marker);
				// A chunk reaching past the range is still kept, but the walk stops there.
				if(marker.len > pos + len - subPos)
					break;
				subPos += marker.len;
			}
		} catch(Exception e) {
			// Any failure, including the length check above, is swallowed when pos is 0, and the
			// chunks read so far are kept.
			if(pos > 0) // don't throw exception on header
				throw new IOException("cannot read PNG blocks, possibly corrupted data, try to resave with Photoshop or other tools", e);
		} finally {
			bb.order(savedOrder);
		}
	}

	/**
	 * Only the chunk type selects the class; len is handed through, but each chunk class sizes
	 * itself from its own length field.
	 */
	public DataBlock getBlock(int tag, int startOffset, int pos, int len, ByteReaderWriter bb) throws IOException {
		switch(tag) {
			case IHDR: return new IHDRBlock(startOffset, pos, len, bb);
			case PHYS: return new PHYSBlock(startOffset, pos, len, bb);
			default: return new GenericBlock(startOffset, pos, len, bb, tag);
		}
	}
}
