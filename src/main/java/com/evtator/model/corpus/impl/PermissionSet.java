package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.model.QTable;
import com.evtator.support.xml.AXml;

/**
 * Data object of the corpus table "permission_set".
 */
public class PermissionSet extends DataObject<PermissionSet> implements DTOMetaInfo.Cached {

	public static final String NODE_NAME = "permission_set";

	public PermissionSet(AXml xml) {
		super(xml);
	}

	public PermissionSet() {
		super(NODE_NAME);
	}

	@Override
	public String getBaseElementName() {
		return NODE_NAME;
	}

	@Override
	public Class<PermissionSet> getBaseClass() {
		return PermissionSet.class;
	}

	@Override
	public QTable getQTable() {
		return QSchemaDef.getQTable(NODE_NAME);
	}

	public String getPermissionSet() {
		return xml().getAttr("permission_set");
	}

	public String getName() {
		return xml().getAttr("name");
	}

	public static DataObjectKey<PermissionSet> newPk(String permissionSet) {
		PermissionSet dto = new PermissionSet();
		dto.xml().setAttr("permission_set", permissionSet);
		return new DataObjectKey<PermissionSet>(dto);
	}
}
