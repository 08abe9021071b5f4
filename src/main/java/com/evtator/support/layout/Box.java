package com.evtator.support.layout;

import com.evtator.support.json.ClassAnalyzer;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain box with geometry, serialized as "box" see {@link BoxInterface}.
 */
@ClassAnalyzer.Key("box")
public class Box implements BoxInterface {
	public static final String CONTENT_TYPE_TEXT = "text";
	public static final String CONTENT_TYPE_PICTURE = "image";

	@ClassAnalyzer.Key
	public String uid;
	@ClassAnalyzer.Key
	public String content;
	@ClassAnalyzer.Key("@page-x-mm")
	public double pageXMm;
	@ClassAnalyzer.Key("@page-y-mm")
	public double pageYMm;
	@ClassAnalyzer.Key("@width-mm")
	public double widthMm;
	@ClassAnalyzer.Key("@height-mm")
	public double heightMm;
	@ClassAnalyzer.Key("@can-place-metadata")
	public boolean canPlaceMetadata;
	@ClassAnalyzer.Key
	public String mimetypes;
	@ClassAnalyzer.Key("metadata")
	public CXml metadata;
	@ClassAnalyzer.Key("placement")
	public List<Placement> placements = new ArrayList<>();

	public Box() { }

	/**
	 * The contentType string is stored as given; isTextBox and isPictureBox compare it with the
	 * "text" and "image" constants.
	 */
	public Box(String uid, String contentType) {
		this.uid = uid;
		this.content = contentType;
	}

	/**
	 * Short ID of the box
	 */
	@Override
	public String getUid() {
		return uid;
	}

	/**
	 * Content type <b>text</b> or <b>image</b> see {@link #CONTENT_TYPE_TEXT} and
	 * {@link #CONTENT_TYPE_PICTURE}
	 * 
	 * @return content type
	 */
	public String getContentType() {
		return content;
	}

	/**
	 * @return <code>true</code> if type is {@link #CONTENT_TYPE_TEXT}
	 */
	@Override
	public boolean isTextBox() {
		return CONTENT_TYPE_TEXT.equals(getContentType());
	}

	/**
	 * @return <code>true</code> if type is {@link #CONTENT_TYPE_PICTURE}
	 */
	@Override
	public boolean isPictureBox() {
		return CONTENT_TYPE_PICTURE.equals(getContentType());
	}

	@Override
	public double getWidthMm() {
		return widthMm;
	}

	@Override
	public double getHeightMm() {
		return heightMm;
	}

	@Override
	public double getPageXMm() {
		return pageXMm;
	}

	@Override
	public double getPageYMm() {
		return pageYMm;
	}

	public Box setGeometryMm(double pageXMm, double pageYMm, double widthMm, double heightMm) {
		this.pageXMm = pageXMm;
		this.pageYMm = pageYMm;
		this.widthMm = widthMm;
		this.heightMm = heightMm;
		return this;
	}

	/**
	 * Mimetypes placeable into this box: @mimetypes comma separated: <tt>text/xml,text/plain,...</tt>
	 */
	public String[] getMimetypes() {
		String mimetypesStr = this.mimetypes;
		if (mimetypesStr == null || mimetypesStr.isEmpty()) {
			return new String[0];
		}
		// Entries are not trimmed, so "text/xml, text/plain" yields " text/plain". String.split
		// also drops trailing empty entries, so "a,b," yields ["a","b"].
		return mimetypesStr.split(",");
	}

	@Override
	public String[] getPlacableTextMimetypes() {
		return getMimetypes();
	}

	/**
	 * A null or empty array stores null, which getMimetypes reads back as an empty array.
	 */
	public Box setMimetypes(String... mimetypes) {
		if (mimetypes == null || mimetypes.length == 0) {
			this.mimetypes = null;
		} else {
			StringBuilder buf = new StringBuilder();
			for (String mimetype : mimetypes) {
				if (buf.length() > 0) {
					buf.append(',');
				}
				buf.append(mimetype);
			}
			this.mimetypes = buf.toString();
		}
		return this;
	}

	@Override
	public boolean canPlaceMetadata() {
		return canPlaceMetadata;
	}
	
	public Box setCanPlaceMetadata(boolean v) {
		this.canPlaceMetadata = v;
		return this;
	}

	/**
	 * @return <code>true</code> if box is a text box, cannot place metadata and
	 *         its mimetypes contain 'text/xml'
	 */
	@Override
	public boolean canPlaceContent() {
		// Content placement and metadata placement exclude each other: a box that can take
		// metadata never reports content placement.
		if (!isTextBox()) {
			return false;
		}
		if (canPlaceMetadata()) {
			return false;
		}
		for (String mimetype : getMimetypes()) {
			if ("text/xml".equals(mimetype)) {
				return true;
			}
		}
		return false;
	}

	public AXml getMetadata() {
		return metadata;
	}
	
	public Box setMetadata(AXml metadataXml) {
		if (metadataXml != null) {
			// Renames the passed node itself, so the caller's object is changed too.
			metadataXml.setNodeName("metadata");
		}
		// Any non-null AXml that is not a CXml fails here with ClassCastException.
		this.metadata = (CXml) metadataXml;
		return this;
	}

	public Box addPlacement(Placement placement) {
		placements.add(placement);
		return this;
	}
	
	/**
	 * All placements added to this box.
	 */
	public List<Placement> getPlacements() {
		// Returns the live list; changes to it change the box.
		return placements;
	}

	/**
	 * @return placement category if specified in metadata/@category else <code>null</code>
	 */
	@Override
	public String getPlacementCategory() {
		if (metadata == null) {
			return null;
		}
		return metadata.getAttr("category");
	}

	/**
	 * @return priority if specified in metadata/@priority else <code>-1</code>
	 */
	@Override
	public int getPriority() {
		if (metadata == null) {
			return -1;
		}
		// -1 also results when metadata exists but has no priority attribute.
		return metadata.getAttrInt("priority", -1);
	}
	
	@Override
	public String getTransformationKey() {
		if (metadata == null) {
			return null;
		}
		return metadata.getAttr("transformation-key");
	}

}
