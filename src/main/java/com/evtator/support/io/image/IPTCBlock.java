package com.evtator.support.io.image;

import com.evtator.support.io.ByteOrder;
import com.evtator.support.io.ByteReaderWriter;

import java.io.IOException;

/**
 * Definition of the IPTC block
 */
public class IPTCBlock extends DataBlock {
	/**
	 * Every IPTC dataset starts with this byte, followed by a 2-byte type and a 2-byte length,
	 * giving a 5-byte header.
	 */
	public static final int TAG_MARKER = 0x1c;
	public static final String BLOCK_NAME = "iptc";

	public IPTCBlock(int startOffset, int pos, int len, ByteReaderWriter bb, String tagName) throws IOException {
		super(startOffset, pos, len, bb, tagName);

		// The reader is shared with the caller, so its byte order is saved here and restored in
		// the finally block, even when parsing throws.
		ByteOrder currentOrder = bb.order();
		try {
			bb.order(ByteOrder.BIG_ENDIAN);

			int subPos = pos;
			int subLen = len;
			// Parsing stops when fewer than 5 bytes remain for a header or the next byte is not
			// the dataset marker.
			while (subLen >= 5 && bb.get(startOffset + subPos) == TAG_MARKER) {
				// The mask keeps the type unsigned, so 0x0219 matches the Keywords entry in the
				// table below.
				int subType = bb.getShort(startOffset + subPos + 1) & 0xFFFF;
				int subLength = bb.getShort(startOffset + subPos + 3) & 0xFFFF;
				if (subLength < 0) {
					break;
				}
				// An empty dataset adds no sub-block; only its 5-byte header is skipped.
				if (subLength == 0) {
					subPos += 5;
					subLen -= 5;
					continue;
				}
				// The payload starts right after the 5-byte header.
				DataBlock marker = tags.getByTag(subType, startOffset, subPos + 5, subLength, bb);
				subMarkers.add(marker);

				// The walk advances by the length the created block reports, plus the header.
				subPos += marker.len + 5;
				// The walk never continues past the end of this block, even if the remaining count
				// would allow it.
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
	 * This table maps dataset types to names; entries marked repeatable may occur more than once
	 * in one block.
	 */
	public static final BlockDef tags = new BlockDef();
	static {
		tags.addTag(0x200, 4, "RecordVersion");
		tags.addTag(0x203, 17, "ObjectTypeReference");
		tags.addTag(0x204, 17, "ObjectAttributeReference").setRepeatable();
		tags.addTag(0x205, 17, "ObjectName");
		tags.addTag(0x207, 17, "EditStatus");
		tags.addTag(0x208, 17, "EditorialUpdate");
		tags.addTag(0x20a, 17, "Urgency");
		tags.addTag(0x20c, 17, "SubjectReference").setRepeatable();
		tags.addTag(0x20f, 17, "Category");
		tags.addTag(0x214, 17, "SupplementalCategory").setRepeatable();
		tags.addTag(0x216, 17, "FixtureIdentifier");
		tags.addTag(0x219, 17, "Keywords").setRepeatable();
		tags.addTag(0x21a, 17, "ContentLocationCode").setRepeatable();
		tags.addTag(0x21b, 17, "ContentLocationName").setRepeatable();
		tags.addTag(0x21e, 17, "ReleaseDate");
		tags.addTag(0x223, 17, "ReleaseTime");
		tags.addTag(0x225, 17, "ExpirationDate");
		tags.addTag(0x226, 17, "ExpirationTime");
		tags.addTag(0x228, 17, "SpecialInstructions");
		tags.addTag(0x22a, 17, "ActionAdviced");
		tags.addTag(0x22d, 17, "ReferenceService").setRepeatable();
		tags.addTag(0x22f, 17, "ReferenceDate").setRepeatable();
		tags.addTag(0x232, 17, "ReferenceNumber").setRepeatable();
		tags.addTag(0x237, 17, "DateCreated");
		tags.addTag(0x23c, 17, "TimeCreated");
		tags.addTag(0x23e, 17, "DigitalCreationDate");
		tags.addTag(0x23f, 17, "DigitalCreationTime");
		tags.addTag(0x241, 17, "OriginatingProgram");
		tags.addTag(0x246, 17, "ProgramCersion");
		tags.addTag(0x24b, 17, "ObjectCycle");
		tags.addTag(0x250, 17, "ByLine").setRepeatable();
		tags.addTag(0x255, 17, "ByLineTitle").setRepeatable();
		tags.addTag(0x25a, 17, "City");
		tags.addTag(0x25c, 17, "Sublocation");
		tags.addTag(0x25f, 17, "ProvinceState");
		tags.addTag(0x264, 17, "CountryPrimaryLocationCode");
		tags.addTag(0x265, 17, "CountryPrimaryLocationName");
		tags.addTag(0x267, 17, "OriginalTransmissionReference");
		tags.addTag(0x269, 17, "Headline");
		tags.addTag(0x26e, 17, "Credit");
		tags.addTag(0x273, 17, "Source");
		tags.addTag(0x274, 17, "CopyrightNotice");
		tags.addTag(0x276, 17, "Contact").setRepeatable();
		tags.addTag(0x278, 17, "CaptionAbstract");
		tags.addTag(0x279, 17, "LocalCaption");
		tags.addTag(0x27a, 17, "WriterEditor").setRepeatable();
		tags.addTag(0x27d, 1, "RasterizedCaption");
		tags.addTag(0x282, 17, "ImageType");
		tags.addTag(0x283, 17, "ImageOrientation");
		tags.addTag(0x287, 17, "LanguageIdentifier");
		tags.addTag(0x296, 17, "AudioType");
		tags.addTag(0x297, 17, "AudioSamplingRate");
		tags.addTag(0x298, 17, "AudioSamplingResolution");
		tags.addTag(0x299, 17, "AudioDuration");
		tags.addTag(0x29a, 17, "AudioOutcue");
		tags.addTag(0x2c8, 17, "ObjectDataPreviewFileFormat");
		tags.addTag(0x2c9, 17, "ObjectDataPreviewFileFormatVersion");
		tags.addTag(0x2ca, 17, "ObjectDataPreviewData");
	}

}
