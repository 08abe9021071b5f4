package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.QTable;
import com.evtator.support.xml.AXml;

/**
 * Data object of the corpus table "permission_key".
 */
public class PermissionKey extends DataObject<PermissionKey> implements DTOMetaInfo.Cached, DTOMetaInfo.Disengageable {

	public static final String NODE_NAME = "permission_key";

	public PermissionKey(AXml xml) {
		super(xml);
	}

	public PermissionKey() {
		super(NODE_NAME);
	}

	@Override
	public String getBaseElementName() {
		return NODE_NAME;
	}

	@Override
	public Class<PermissionKey> getBaseClass() {
		return PermissionKey.class;
	}

	@Override
	public QTable getQTable() {
		return QSchemaDef.getQTable(NODE_NAME);
	}

	public String getPermissionSet() {
		return xml().getAttr("permission_set");
	}

	public String getKey() {
		return xml().getAttr("key");
	}

	public int getPermission() {
		return xml().getAttrInt("permission", 0);
	}

	public boolean isEnabled() {
		return xml().getAttrBoolean("enabled", false);
	}
}
