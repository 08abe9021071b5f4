package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.QTable;
import com.evtator.support.xml.AXml;

/**
 * Data object of the corpus table "asset_typing": the root asset element of an asset for one relation type.
 */
public class AssetTyping extends DataObject<AssetTyping> {

	public static final String NODE_NAME = "asset_typing";

	public AssetTyping(AXml xml) {
		super(xml);
	}

	public AssetTyping() {
		super(NODE_NAME);
	}

	@Override
	public String getBaseElementName() {
		return NODE_NAME;
	}

	@Override
	public Class<AssetTyping> getBaseClass() {
		return AssetTyping.class;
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

	public enum AssetRelType {
		ACTUAL, TARGET;

		public String getDBValue() {
			return name().toLowerCase();
		}
	}

	public AssetRelType getRelType() {
		return AssetRelType.valueOf(xml().getAttr("rel_type", "actual").toUpperCase());
	}
}
