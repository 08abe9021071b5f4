package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.QTable;
import com.evtator.support.xml.AXml;

/**
 * Data object of the corpus table "storage_item".
 */
public class StorageItem extends DataObject<StorageItem> {

	public static final String NODE_NAME = "storage_item";

	public StorageItem(AXml xml) {
		super(xml);
	}

	public StorageItem() {
		super(NODE_NAME);
	}

	@Override
	public String getBaseElementName() {
		return NODE_NAME;
	}

	@Override
	public Class<StorageItem> getBaseClass() {
		return StorageItem.class;
	}

	@Override
	public QTable getQTable() {
		return QSchemaDef.getQTable(NODE_NAME);
	}

	public long getAssetId() {
		return xml().getAttrLong("asset_id", 0);
	}

	public String getKey() {
		return xml().getAttr("key");
	}

	public String getMimetype() {
		return xml().getAttr("mimetype");
	}

	public String getUrl() {
		return xml().getAttr("url");
	}

	/** The idx of the asset element holding this storage item, or -1. */
	public int getElementIdx() {
		return xml().getAttrInt("element_idx", -1);
	}
}
