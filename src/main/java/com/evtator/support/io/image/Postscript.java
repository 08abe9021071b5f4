/*
 * Scans a PostScript file line by line and turns its header line, its first embedded XMP packet
 * and its DSC comment lines into child markers. The constructor reopens the file behind the buffer
 * as ISO-8859-1 text rather than reading bytes at pos. It then drives a small state machine:
 * search for the header, collect XMP between the begin and end packet lines, and treat every line
 * starting with "%%" as a key and value. The tags table decides whether a key becomes a plain
 * string marker or a container that tokenize fills with named or numbered parts, and reading stops
 * at the EOF key or at end of file.
 */
package com.evtator.support.io.image;

import com.evtator.support.io.ByteReaderWriter;
import com.evtator.support.io.image.BlockDef.TagEntry;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;

public class Postscript extends DataBlock {
	final static public String	BLOCK_NAME = "postscript";
	final static public String	PS_HEADER = "%!PS";
	/**
	 * A four-byte binary signature that match accepts, as an alternative to the text header, when
	 * it appears at the file's start.
	 */
	private final static byte[] PS_HEADER_BIN		= new byte[] { (byte)0xC5, (byte)0xD0, (byte)0xD3, (byte)0xC6 };

	private final static int DSC_TYPE_EMPTY		= 0;
	private final static int DSC_TYPE_STRING	= 1;
	private final static int DSC_TYPE_LIST		= 2;

	/**
	 * type holds one of the three DSC_TYPE constants; attrNames stays null unless setAttrs is
	 * called, and setAttrs returns the entry so the table can build it inline.
	 */
	static public class DscEntry {
		int type;
		String[] attrNames;

		public DscEntry(int type) {
			this.type = type;
		}

		public DscEntry setAttrs(String[] attrNames) {
			this.attrNames = attrNames;
			return this;
		}
	}

	/**
	 * Keyed by the exact text between "%%" and ": " of a DSC line, so lookups are case-sensitive.
	 */
	public final static HashMap<String, DscEntry> tags = new HashMap<String, DscEntry>();
	static {
		// types: 0 empty, 1 single, 2 list with attributes
		   tags.put("BoundingBox",				new DscEntry(DSC_TYPE_LIST).setAttrs(new String[] { "llx", "lly", "urx", "ury" }) );
		   tags.put("Creator",					new DscEntry(DSC_TYPE_STRING) );
		   tags.put("CreationDate",				new DscEntry(DSC_TYPE_STRING) );
		   tags.put("DocumentData",				new DscEntry(DSC_TYPE_STRING) );
		   tags.put("DocumentPrinterRequired",	new DscEntry(DSC_TYPE_STRING) );
		   tags.put("Emulation",				new DscEntry(DSC_TYPE_STRING) );
		   tags.put("EndComments",				new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("Extensions",				new DscEntry(DSC_TYPE_STRING) );
		   tags.put("For",						new DscEntry(DSC_TYPE_STRING) );
		   tags.put("Version",					new DscEntry(DSC_TYPE_STRING) );
		   tags.put("Copyright",				new DscEntry(DSC_TYPE_STRING) );
		   tags.put("LanguageLevel",			new DscEntry(DSC_TYPE_STRING) );
		   tags.put("OperatorIntervention",		new DscEntry(DSC_TYPE_STRING) );
		   tags.put("OperatorMessage",			new DscEntry(DSC_TYPE_STRING) );
		   tags.put("Orientation",				new DscEntry(DSC_TYPE_STRING) );
		   tags.put("Pages",					new DscEntry(DSC_TYPE_STRING) );
		   tags.put("Routing",					new DscEntry(DSC_TYPE_STRING) );
		   tags.put("Title",					new DscEntry(DSC_TYPE_STRING) );
		   tags.put("BeginData",				new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("BeginDefaults",			new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("BeginEmulation",			new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("BeginExitServer",			new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("BeginPreview",				new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("BeginProlog",				new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("BeginSetup",				new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("EndData",					new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("EndDefaults",				new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("EndEmulation",				new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("EndExitServer",			new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("EndPreview",				new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("EndProlog",				new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("EndSetup",					new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("BeginObject",				new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("BeginPageSetup",			new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("EndObject",				new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("EndPageSetup",				new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("Page",						new DscEntry(DSC_TYPE_STRING) );
		   tags.put("PageBoundingBox",			new DscEntry(DSC_TYPE_STRING) );
		   tags.put("PageOrientation",			new DscEntry(DSC_TYPE_STRING) );
		   tags.put("PageTrailer",				new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("Trailer",					new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("EOF",						new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("DocumentMedia",			new DscEntry(DSC_TYPE_STRING) );
		   tags.put("DocumentNeededResources",	new DscEntry(DSC_TYPE_STRING) );
		   tags.put("DocumentSuppliedResources",new DscEntry(DSC_TYPE_STRING) );
		   tags.put("Requirements",				new DscEntry(DSC_TYPE_STRING) );
		   tags.put("ProofMode",				new DscEntry(DSC_TYPE_STRING) );
		   tags.put("VMlocation",				new DscEntry(DSC_TYPE_STRING) );
		   tags.put("VMusage",					new DscEntry(DSC_TYPE_STRING) );
		   tags.put("BeginDocument",			new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("BeginFeature",				new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("BeginResource",			new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("EndDocument",				new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("EndFeature",				new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("EndResource",				new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("IncludeDocument",			new DscEntry(DSC_TYPE_STRING) );
		   tags.put("IncludeFeature",			new DscEntry(DSC_TYPE_STRING) );
		   tags.put("IncludeResource",			new DscEntry(DSC_TYPE_STRING) );
		   tags.put("PageMedia",				new DscEntry(DSC_TYPE_STRING) );
		   tags.put("PageRequirements",			new DscEntry(DSC_TYPE_STRING) );
		   tags.put("PageResources",			new DscEntry(DSC_TYPE_STRING) );
		   tags.put("CMYKCustomColor",			new DscEntry(DSC_TYPE_LIST).setAttrs(new String[] { "cya", "mag", "yel", "blk", "colorname" }) );
		   tags.put("DocumentCustomColors",		new DscEntry(DSC_TYPE_LIST) );
		   tags.put("DocumentProcessColors",	new DscEntry(DSC_TYPE_LIST) );
		   tags.put("RGBCustomColor",			new DscEntry(DSC_TYPE_LIST).setAttrs(new String[] { "red", "green", "blue", "colorname" }) );
		   tags.put("BeginCustomColor",			new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("BeginProcessColor",		new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("EndCustomColor",			new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("EndProcessColor",			new DscEntry(DSC_TYPE_EMPTY) );
		   tags.put("PageCustomColors",			new DscEntry(DSC_TYPE_STRING) );
		   tags.put("PageProcessColors",		new DscEntry(DSC_TYPE_STRING) );
		   tags.put("HiResBoundingBox",			new DscEntry(DSC_TYPE_LIST).setAttrs(new String[] { "llx", "lly", "urx", "ury" }) );
		   tags.put("CropBox",					new DscEntry(DSC_TYPE_LIST).setAttrs(new String[] { "llx", "lly", "urx", "ury" }) );
	}

	/**
	 * Split value and add to parentMarker depending on number of tokens and attributes setting
	 * @param parentMarker DataBlock to add to
	 * @param value String to tokenize
	 * @param attrNames attribute names
	 */
	public static void tokenize(DataBlock parentMarker, String value, String[] attrNames) {
		// Walks the value once; count numbers every token, including ones later dropped, so with
		// attrNames the n-th token always pairs with attrNames[n]. For example, "0 0 612 792" for
		// BoundingBox gives llx=0, lly=0, urx=612 and ury=792, and a fifth token would be ignored.
		int start = 0;
		int count = 0;
		while(start < value.length()) {
			// skip whitespaces
			if(value.charAt(start) == ' ' || value.charAt(start) == '\t') {
				start += 1;
				continue;
			}

			// support quoted string
			int next = -1;
			int nextStart;
			// A token starting with '(' runs to the next ')' and may contain spaces and tabs, and
			// an unclosed '(' takes the rest of the value. For "(Red) (Green Blue)" without
			// attrNames the children are value=Red and value2=Green Blue.
			if(value.charAt(start) == '(') {
				start = start + 1;
				next = value.indexOf(")", start);
				if(next < 0) { // last entry
					next = value.length();
					nextStart = next;
				} else // skip closing brace
					nextStart = next + 1;
			} else { // unquoted
				// An unquoted token ends at the nearer of the next space or tab, or at the end of
				// the value.
				int next1 = value.indexOf(' ', start);
				if(next1 < 0) next1 = value.length();
				int next2 = value.indexOf('\t', start);
				if(next2 < 0)  next2 = value.length();
				next = Math.min(next1, next2);
				nextStart = next;
			}

			// read from position to next and set a new marker
			String token = value.substring(start, next);
			DataBlock marker;
			if(attrNames != null) {
				if(count < attrNames.length) {
					marker = new StringBlock(0, token, new TagEntry(0, DataBlock.TYPE_UNKNOWN, attrNames[count]));
					parentMarker.subMarkers.add(marker);
				}
			} else {
				// Without attribute names the first child is named value and later ones value2,
				// value3 and so on, following count + 1.
				marker = new StringBlock(0, token, new TagEntry(0, DataBlock.TYPE_UNKNOWN, count == 0 ? "value" : "value" + (count + 1)));
				parentMarker.subMarkers.add(marker);
			}
			count += 1;
			start = nextStart;
		}
	}

	/**
	 * Check if all characters of the given name are alphabetic, '-', '_' or numbers
	 * @param name String to check
	 * @return true if all chars are valid otherwise false
	 */
	public boolean checkName(String name) {
		// A name passes if every char is an ASCII letter, '-' or '_', or a digit anywhere but
		// first; the empty string passes because the loop never runs.
		for(int i = 0; i < name.length(); i++) {
			char chr = name.charAt(i);
			if((chr >= 'A' && chr <= 'Z') || (chr >= 'a' && chr <= 'z') || chr == '-' || chr == '_')
				continue; // ok
			if(i > 0 && chr >= '0' && chr <= '9')
				continue; // ok except at first position
			return false;
		}
		return true;
	}

	public Postscript(int startOffset, int pos, int len, ByteReaderWriter bb, String name) throws IOException {
		super(startOffset, pos, len, bb, name);

		// Text is read from the file behind bb, not from the buffer, so pos and len do not limit
		// what is scanned.
		FileInputStream fileInputStream = new FileInputStream(bb.getFile());
		InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "ISO-8859-1");
		LineNumberReader lineNumberReader = new LineNumberReader(inputStreamReader);

		DataBlock marker = null;
		try {
			boolean headerDone = false;
			boolean xmlPacketDone = false;
			boolean xmlPacket = false;
			boolean xmpDone = false;

			// used for XMP
			StringBuilder sb = null;
			String line;
			while((line = lineNumberReader.readLine()) != null) {
				int idx = 0;
				String key = "";
				String value = "";
				// LineNumberReader counts the lines already read, so the first line gets 1; this
				// line number is the position each marker on the line receives.
				int offset = lineNumberReader.getLineNumber();

				// Lines before the first one containing the header are skipped, and the header
				// marker keeps only the text from the header onward; the header line itself is
				// never checked for DSC.
				if(!headerDone) {
					idx = line.indexOf(PS_HEADER);
					if(idx >= 0) {
						value = line.substring(idx);
						marker = new StringBlock(offset, value, new TagEntry(0, DataBlock.TYPE_UNKNOWN, "header"));
						subMarkers.add(marker);
						headerDone = true;
					}
					continue;
				}

				// Only the first packet is captured, because xmpDone stays true once a packet has
				// been turned into a marker.
				if(!xmpDone && !xmlPacketDone && !xmlPacket && line.startsWith("%begin_xml_packet:")) {
					xmlPacket = true;
					sb = new StringBuilder();
					continue;
				}

				if(!xmpDone && !xmlPacketDone && xmlPacket) {
					if(line.startsWith("%end_xml_packet")) {
						xmlPacketDone = true;
						continue;
					} else {
						// readLine drops line terminators, so the packet lines are joined with no
						// separator.
						sb.append(line);
						continue;
					}
				}

				// The packet is emitted while handling the line after the end marker, and that
				// line then falls through to DSC handling like any other.
				if(!xmpDone && xmlPacketDone && xmlPacket) {
					// parse XMP
					try {
						TagEntry te = new TagEntry(0, DataBlock.TYPE_CSTRING, "XMP").setXML();
						StringBlock xmp = new StringBlock(0, sb.toString(), te);
						subMarkers.add(xmp);
					} catch(Exception e) {
						logger.log(Level.WARNING, "cannot parse XMP data, ignoring", e);
					} finally {
						// Resetting here, even when building the marker failed, keeps a bad packet
						// from being retried on every later line.
						sb = null;
						xmlPacketDone = false;
						xmlPacket = false;
						xmpDone = true;
					}
				}

				if(line.startsWith("%%")) { // read DSC
					// get between %% and :
					if(line.startsWith("%%+ ")) {
					   // Continuation lines leave key empty, so they miss the table; since
					   // checkName accepts the empty string, they are stored under an empty key.
					   value = line.substring(4);
					} else if(line.startsWith("%%+")) {
					   value = line.substring(3);
					} else {
					   // Splitting needs a colon followed by a space. "%%Pages: 3" gives key Pages
					   // and value 3, and "%%EndComments" gives key EndComments with an empty
					   // value. "%%Pages:3" yields the key "Pages:3", which checkName rejects, so
					   // that line is dropped.
					   idx = line.indexOf(": ");
					   if(idx >= 0) {
						   key   = line.substring(2, idx);
						   value = line.substring(idx + 2);
					   } else {
						   key   = line.substring(2);
						   value = "";
					   }
					}

					// try to get a known tag
					DscEntry dscEntry = tags.get(key);

					if(dscEntry != null) {
						switch(dscEntry.type) {
						// EMPTY and STRING keys are built the same way here, so an EMPTY key that
						// carries text keeps it as its value.
						case DSC_TYPE_EMPTY:
							marker = new StringBlock(offset, value, new TagEntry(0, DataBlock.TYPE_UNKNOWN, key));
							break;

						case DSC_TYPE_STRING:
							marker = new StringBlock(offset, value, new TagEntry(0, DataBlock.TYPE_UNKNOWN, key));
							break;

						case DSC_TYPE_LIST:
							// A list key becomes a container block with no buffer whose children
							// are the tokens split from the value.
							marker = new DataBlock(0, offset, 0, null, new TagEntry(0, DataBlock.TYPE_UNKNOWN, key));
							tokenize(marker, value, dscEntry.attrNames);
							break;
						}
						if(marker != null) {
							// Known keys and well-formed unknown keys are both flagged repeatable
							// before being added.
							marker.tagEntry.setRepeatable();
							subMarkers.add(marker);
						} else {
							throw new NullPointerException("marker is null");
						}
					} else if(checkName(key)) {
						marker = new StringBlock(offset, value, new TagEntry(0, DataBlock.TYPE_UNKNOWN, key));
						marker.tagEntry.setRepeatable();
						subMarkers.add(marker);
					} // else insufficient printable characters

					// EOF ends the scan, so lines after it, including any XMP packet, are never
					// read.
					if("EOF".equals(key))
						break;
				}
			}

		} finally {
			// Closing the outer reader also closes the InputStreamReader and the FileInputStream
			// beneath it.
			lineNumberReader.close();
		}
	}

	static public boolean match(int pos, int len, ByteReaderWriter bb) throws IOException {
		// Reads as many bytes as the text header has, always from index 0, and accepts either the
		// ISO-8859-1 bytes of the text header or the binary signature.
		byte[] data = new byte[PS_HEADER.length()];
		bb.get(0, data);
		// try ASCII first
		if(Arrays.equals(data, PS_HEADER.getBytes("ISO-8859-1")))
			return true;
		// try binary otherwise
		if(Arrays.equals(data, PS_HEADER_BIN))
			return true;
		return false;
	}

	public Sizes getSizes() throws Exception {
		// Returns null, so no size information is derived for this format.
		return null;
	}
}
