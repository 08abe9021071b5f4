package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.QTable;
import com.evtator.support.xml.AXml;

/**
 * Data object of the corpus table "asset_element_rel": a relation from an asset element to a
 * child asset (its element, storage or transformation).
 */
public class AssetElementRel<T extends AssetElementRel<T>> extends DataObject<T> {

	public static final String NODE_NAME = "asset_element_rel";

	public AssetElementRel(AXml xml) {
		super(xml);
	}

	public AssetElementRel() {
		super(NODE_NAME);
	}

	@Override
	public String getBaseElementName() {
		return NODE_NAME;
	}

	@Override
	public Class<AssetElementRel> getBaseClass() {
		return AssetElementRel.class;
	}

	@Override
	public QTable getQTable() {
		return QSchemaDef.getQTable(NODE_NAME);
	}

	public long getAssetId() {
		return xml().getAttrLong("asset_id", 0);
	}

	public int getElementIdx() {
		return xml().getAttrInt("element_idx", 0);
	}

	public long getChildAsset() {
		return xml().getAttrLong("child_asset", -1);
	}

	public int getChildVersion() {
		return xml().getAttrInt("child_version", 0);
	}

	public int getChildIdx() {
		return xml().getAttrInt("child_idx", 0);
	}

	public String getChildStorageKey() {
		return xml().getAttr("child_storage_key");
	}

	public String getChildStorageMimetype() {
		return xml().getAttr("child_storage_mimetype");
	}

	public String getUrl() {
		return xml().getAttr("url");
	}

	public AXml getXmldata() {
		return getAttributeXml("xmldata");
	}
}
