package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.model.QTable;
import com.evtator.support.xml.AXml;

/**
 * Data object of the corpus table "domain".
 */
public class Domain1 extends DataObject<Domain1> implements DTOMetaInfo.Cached {

	public static final String NODE_NAME = "domain";

	public Domain1(AXml xml) {
		super(xml);
	}

	public Domain1() {
		super(NODE_NAME);
	}

	@Override
	public String getBaseElementName() {
		return NODE_NAME;
	}

	@Override
	public Class<Domain1> getBaseClass() {
		return Domain1.class;
	}

	@Override
	public QTable getQTable() {
		return QSchemaDef.getQTable(NODE_NAME);
	}

	public String getId() {
		return xml().getAttr("id");
	}

	public String getName() {
		return xml().getAttr("name");
	}

	public static DataObjectKey<Domain1> newPk(String id) {
		Domain1 dto = new Domain1();
		dto.xml().setAttr("id", id);
		return new DataObjectKey<Domain1>(dto);
	}

	/** True if this domain equals one of the given domain ids or lies on the path of one of them. */
	public boolean getMatchDomains(String[] domainIDs) {
		return DomainAccess.matchDomains(getId(), domainIDs);
	}
}
