package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.model.QTable;
import com.evtator.support.xml.AXml;

/**
 * Data object of the corpus table "domain2".
 */
public class Domain2 extends DataObject<Domain2> implements DTOMetaInfo.Cached {

	public static final String NODE_NAME = "domain2";

	public Domain2(AXml xml) {
		super(xml);
	}

	public Domain2() {
		super(NODE_NAME);
	}

	@Override
	public String getBaseElementName() {
		return NODE_NAME;
	}

	@Override
	public Class<Domain2> getBaseClass() {
		return Domain2.class;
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

	public static DataObjectKey<Domain2> newPk(String id) {
		Domain2 dto = new Domain2();
		dto.xml().setAttr("id", id);
		return new DataObjectKey<Domain2>(dto);
	}

	/** True if this domain equals one of the given domain ids or lies on the path of one of them. */
	public boolean getMatchDomains(String[] domainIDs) {
		return DomainAccess.matchDomains(getId(), domainIDs);
	}
}
