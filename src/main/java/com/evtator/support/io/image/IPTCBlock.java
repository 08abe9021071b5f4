/*
 * Splits a run of IPTC records into child DataBlocks. The constructor walks records that each
 * start with the 0x1C marker byte, a two-byte tag and a two-byte length, and hands each tag and
 * its data range to the static tags table, which builds the typed child block. The table maps each
 * tag to a value type and a name, and marks tags that may appear more than once as repeatable. The
 * buffer's byte order is switched to big-endian only for the walk and is put back afterwards.
 */
package com.evtator.support.io.image;

import com.evtator.support.io.ByteOrder;
import com.evtator.support.io.ByteReaderWriter;

import java.io.IOException;

/**
 * Definition of the IPTC block
 */
public class IPTCBlock extends DataBlock {
	/**
	 * Every record must begin with this byte; the walk stops at the first position that holds
	 * anything else.
	 */
	public static final int TAG_MARKER = 0x1c;
	public static final String BLOCK_NAME = "iptc";

	/**
	 * pos and len mark the records relative to startOffset, so every buffer read adds startOffset
	 * to the running position.
	 */
	public IPTCBlock(int startOffset, int pos, int len, ByteReaderWriter bb, String tagName) throws IOException {
		super(startOffset, pos, len, bb, tagName);

		// Saved so the finally block can restore the caller's byte order even when a record fails
		// to parse.
		ByteOrder currentOrder = bb.order();
		try {
			bb.order(ByteOrder.BIG_ENDIAN);

			int subPos = pos;
			int subLen = len;
			// Five bytes (marker, two tag bytes, two length bytes) is the smallest possible
			// record; with fewer left, the walk ends.
			while (subLen >= 5 && bb.get(startOffset + subPos) == TAG_MARKER) {
				// The two bytes after the marker are read as one unsigned value, so bytes 02 19
				// give 0x219, which the table below names Keywords.
				int subType = bb.getShort(startOffset + subPos + 1) & 0xFFFF;
				int subLength = bb.getShort(startOffset + subPos + 3) & 0xFFFF;
				if (subLength < 0) {
					break;
				}
				// An empty record makes no child block; its five header bytes are skipped and the
				// walk goes on.
				if (subLength == 0) {
					subPos += 5;
					subLen -= 5;
					continue;
				}
				// The data starts right after the five-byte header; the tag table decides which
				// block type is built for subType.
				DataBlock marker = tags.getByTag(subType, startOffset, subPos + 5, subLength, bb);
				subMarkers.add(marker);

				// Example: a record at subPos 0 whose child block has len 4 moves the walk to
				// subPos 9, where the next record's marker should be.
				subPos += marker.len + 5;
				// Stops once the next position reaches or passes the end of this block's range,
				// pos + len.
				if (subPos >= pos + len) {
					break;
				}
				subLen -= marker.len + 5;
			}
		} finally {
			bb.order(currentOrder);
		}
	}

	/**
	 * Being static, the table is filled once at class load, before any constructor runs, and all
	 * instances share it.
	 */
	public static final BlockDef tags = new BlockDef();
	static {
		tags.addTag(0x200, DataBlock.TYPE_SHORT, "RecordVersion");
		tags.addTag(0x203, DataBlock.TYPE_FSTRING, "ObjectTypeReference");
		tags.addTag(0x204, DataBlock.TYPE_FSTRING, "ObjectAttributeReference").setRepeatable();
		tags.addTag(0x205, DataBlock.TYPE_FSTRING, "ObjectName");
		tags.addTag(0x207, DataBlock.TYPE_FSTRING, "EditStatus");
		tags.addTag(0x208, DataBlock.TYPE_FSTRING, "EditorialUpdate");
		tags.addTag(0x20a, DataBlock.TYPE_FSTRING, "Urgency");
		tags.addTag(0x20c, DataBlock.TYPE_FSTRING, "SubjectReference").setRepeatable();
		tags.addTag(0x20f, DataBlock.TYPE_FSTRING, "Category");
		tags.addTag(0x214, DataBlock.TYPE_FSTRING, "SupplementalCategory").setRepeatable();
		tags.addTag(0x216, DataBlock.TYPE_FSTRING, "FixtureIdentifier");
		tags.addTag(0x219, DataBlock.TYPE_FSTRING, "Keywords").setRepeatable();
		tags.addTag(0x21a, DataBlock.TYPE_FSTRING, "ContentLocationCode").setRepeatable();
		tags.addTag(0x21b, DataBlock.TYPE_FSTRING, "ContentLocationName").setRepeatable();
		tags.addTag(0x21e, DataBlock.TYPE_FSTRING, "ReleaseDate");
		tags.addTag(0x223, DataBlock.TYPE_FSTRING, "ReleaseTime");
		tags.addTag(0x225, DataBlock.TYPE_FSTRING, "ExpirationDate");
		tags.addTag(0x226, DataBlock.TYPE_FSTRING, "ExpirationTime");
		tags.addTag(0x228, DataBlock.TYPE_FSTRING, "SpecialInstructions");
		tags.addTag(0x22a, DataBlock.TYPE_FSTRING, "ActionAdviced");
		tags.addTag(0x22d, DataBlock.TYPE_FSTRING, "ReferenceService").setRepeatable();
		tags.addTag(0x22f, DataBlock.TYPE_FSTRING, "ReferenceDate").setRepeatable();
		tags.addTag(0x232, DataBlock.TYPE_FSTRING, "ReferenceNumber").setRepeatable();
		tags.addTag(0x237, DataBlock.TYPE_FSTRING, "DateCreated");
		tags.addTag(0x23c, DataBlock.TYPE_FSTRING, "TimeCreated");
		tags.addTag(0x23e, DataBlock.TYPE_FSTRING, "DigitalCreationDate");
		tags.addTag(0x23f, DataBlock.TYPE_FSTRING, "DigitalCreationTime");
		tags.addTag(0x241, DataBlock.TYPE_FSTRING, "OriginatingProgram");
		tags.addTag(0x246, DataBlock.TYPE_FSTRING, "ProgramCersion");
		tags.addTag(0x24b, DataBlock.TYPE_FSTRING, "ObjectCycle");
		tags.addTag(0x250, DataBlock.TYPE_FSTRING, "ByLine").setRepeatable();
		tags.addTag(0x255, DataBlock.TYPE_FSTRING, "ByLineTitle").setRepeatable();
		tags.addTag(0x25a, DataBlock.TYPE_FSTRING, "City");
		tags.addTag(0x25c, DataBlock.TYPE_FSTRING, "Sublocation");
		tags.addTag(0x25f, DataBlock.TYPE_FSTRING, "ProvinceState");
		tags.addTag(0x264, DataBlock.TYPE_FSTRING, "CountryPrimaryLocationCode");
		tags.addTag(0x265, DataBlock.TYPE_FSTRING, "CountryPrimaryLocationName");
		tags.addTag(0x267, DataBlock.TYPE_FSTRING, "OriginalTransmissionReference");
		tags.addTag(0x269, DataBlock.TYPE_FSTRING, "Headline");
		tags.addTag(0x26e, DataBlock.TYPE_FSTRING, "Credit");
		tags.addTag(0x273, DataBlock.TYPE_FSTRING, "Source");
		tags.addTag(0x274, DataBlock.TYPE_FSTRING, "CopyrightNotice");
		tags.addTag(0x276, DataBlock.TYPE_FSTRING, "Contact").setRepeatable();
		tags.addTag(0x278, DataBlock.TYPE_FSTRING, "CaptionAbstract");
		tags.addTag(0x279, DataBlock.TYPE_FSTRING, "LocalCaption");
		tags.addTag(0x27a, DataBlock.TYPE_FSTRING, "WriterEditor").setRepeatable();
		// Apart from RecordVersion, which is read as a short, this is the only entry not read as a
		// fixed string; its bytes are kept raw.
		tags.addTag(0x27d, DataBlock.TYPE_RAW, "RasterizedCaption");
		tags.addTag(0x282, DataBlock.TYPE_FSTRING, "ImageType");
		tags.addTag(0x283, DataBlock.TYPE_FSTRING, "ImageOrientation");
		tags.addTag(0x287, DataBlock.TYPE_FSTRING, "LanguageIdentifier");
		tags.addTag(0x296, DataBlock.TYPE_FSTRING, "AudioType");
		tags.addTag(0x297, DataBlock.TYPE_FSTRING, "AudioSamplingRate");
		tags.addTag(0x298, DataBlock.TYPE_FSTRING, "AudioSamplingResolution");
		tags.addTag(0x299, DataBlock.TYPE_FSTRING, "AudioDuration");
		tags.addTag(0x29a, DataBlock.TYPE_FSTRING, "AudioOutcue");
		tags.addTag(0x2c8, DataBlock.TYPE_FSTRING, "ObjectDataPreviewFileFormat");
		tags.addTag(0x2c9, DataBlock.TYPE_FSTRING, "ObjectDataPreviewFileFormatVersion");
		tags.addTag(0x2ca, DataBlock.TYPE_FSTRING, "ObjectDataPreviewData");
	}

}
