package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.model.QTable;
import com.evtator.support.xml.AXml;

/**
 * Data object of the corpus table "party".
 */
public class Party extends DataObject<Party> implements DTOMetaInfo.Cached {

	public static final String NODE_NAME = "party";

	public Party(AXml xml) {
		super(xml);
	}

	public Party() {
		super(NODE_NAME);
	}

	@Override
	public String getBaseElementName() {
		return NODE_NAME;
	}

	@Override
	public Class<Party> getBaseClass() {
		return Party.class;
	}

	@Override
	public QTable getQTable() {
		return QSchemaDef.getQTable(NODE_NAME);
	}

	public int getId() {
		return xml().getAttrInt("id", 0);
	}

	public String getName() {
		return xml().getAttr("name");
	}

	public boolean isActive() {
		return xml().getAttrBoolean("active", false);
	}

	public boolean isGroup() {
		return xml().getAttrBoolean("group", false);
	}

	public long getPartyAssetId() {
		return xml().getAttrLong("party_asset_id", 0);
	}

	public String getDomain() {
		return xml().getAttr("domain");
	}

	public String getDomain2() {
		return xml().getAttr("domain2");
	}

	public static DataObjectKey<Party> newPk(int id) {
		Party dto = new Party();
		dto.xml().setAttr("id", id);
		return new DataObjectKey<Party>(dto);
	}

	/** The domains the party itself belongs to; for groups they decide the domain access. */
	public DomainAccess getMainDomains() {
		return new DomainAccess(getDomain(), getDomain2());
	}
}
