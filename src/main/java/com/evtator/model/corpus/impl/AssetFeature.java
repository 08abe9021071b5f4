package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.QTable;
import com.evtator.support.xml.AXml;

/**
 * Data object of the corpus table "asset_feature".
 */
public class AssetFeature extends DataObject<AssetFeature> {

	public static final String NODE_NAME = "asset_feature";

	public AssetFeature(AXml xml) {
		super(xml);
	}

	public AssetFeature() {
		super(NODE_NAME);
	}

	@Override
	public String getBaseElementName() {
		return NODE_NAME;
	}

	@Override
	public Class<AssetFeature> getBaseClass() {
		return AssetFeature.class;
	}

	@Override
	public QTable getQTable() {
		return QSchemaDef.getQTable(NODE_NAME);
	}

	public long getAssetId() {
		return xml().getAttrLong("asset_id", 0);
	}

	public String getFeature() {
		return xml().getAttr("feature");
	}

	public String getValueKey() {
		return xml().getAttr("value_key");
	}

	public String getValue() {
		return xml().getAttr("value");
	}
}
