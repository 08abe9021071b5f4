package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.model.QTable;
import com.evtator.support.xml.AXml;

/**
 * Data object of the corpus table "role".
 */
public class Role extends DataObject<Role> implements DTOMetaInfo.Cached {

	public static final String NODE_NAME = "role";

	public Role(AXml xml) {
		super(xml);
	}

	public Role() {
		super(NODE_NAME);
	}

	@Override
	public String getBaseElementName() {
		return NODE_NAME;
	}

	@Override
	public Class<Role> getBaseClass() {
		return Role.class;
	}

	@Override
	public QTable getQTable() {
		return QSchemaDef.getQTable(NODE_NAME);
	}

	public String getRole() {
		return xml().getAttr("role");
	}

	public String getName() {
		return xml().getAttr("name");
	}

	public static DataObjectKey<Role> newPk(String role) {
		Role dto = new Role();
		dto.xml().setAttr("role", role);
		return new DataObjectKey<Role>(dto);
	}
}
