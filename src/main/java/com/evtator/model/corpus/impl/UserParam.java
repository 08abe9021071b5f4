package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.QTable;
import com.evtator.support.xml.AXml;

/**
 * Data object of the corpus table "user_param". A party id of -1 marks a global parameter.
 */
public class UserParam extends DataObject<UserParam> implements DTOMetaInfo.Cached {

	public static final String NODE_NAME = "user_param";

	public UserParam(AXml xml) {
		super(xml);
	}

	public UserParam() {
		super(NODE_NAME);
	}

	@Override
	public String getBaseElementName() {
		return NODE_NAME;
	}

	@Override
	public Class<UserParam> getBaseClass() {
		return UserParam.class;
	}

	@Override
	public QTable getQTable() {
		return QSchemaDef.getQTable(NODE_NAME);
	}

	public int getPartyId() {
		return xml().getAttrInt("party_id", -1);
	}

	public String getKey() {
		return xml().getAttr("key");
	}

	public String getValue() {
		return xml().getAttr("value");
	}
}
