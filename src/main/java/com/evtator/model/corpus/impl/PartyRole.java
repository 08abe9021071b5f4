package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.QTable;
import com.evtator.support.xml.AXml;

/**
 * Data object of the corpus table "party_role".
 */
public class PartyRole extends DataObject<PartyRole> implements DTOMetaInfo.Cached, DTOMetaInfo.DomainDependent, DTOMetaInfo.Disengageable {

	public static final String NODE_NAME = "party_role";

	public PartyRole(AXml xml) {
		super(xml);
	}

	public PartyRole() {
		super(NODE_NAME);
	}

	@Override
	public String getBaseElementName() {
		return NODE_NAME;
	}

	@Override
	public Class<PartyRole> getBaseClass() {
		return PartyRole.class;
	}

	@Override
	public QTable getQTable() {
		return QSchemaDef.getQTable(NODE_NAME);
	}

	public int getPartyId() {
		return xml().getAttrInt("party_id", 0);
	}

	public String getRole() {
		return xml().getAttr("role");
	}

	public String getDomain() {
		return xml().getAttr("domain");
	}

	public String getDomain2() {
		return xml().getAttr("domain2");
	}

	public boolean isEnabled() {
		return xml().getAttrBoolean("enabled", false);
	}

	public Integer getPartyIdO() {
		return xml().getAttrInt("party_id");
	}

	public DomainAccess getDomainAccess() {
		return new DomainAccess(getDomain(), getDomain2());
	}
}
