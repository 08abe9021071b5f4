package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.QTable;
import com.evtator.support.xml.AXml;

/**
 * Data object of the corpus table "workflow".
 */
public class Workflow extends DataObject<Workflow> implements DTOMetaInfo.Cached, DTOMetaInfo.DomainDependent {

	public static final String NODE_NAME = "workflow";

	public Workflow(AXml xml) {
		super(xml);
	}

	public Workflow() {
		super(NODE_NAME);
	}

	@Override
	public String getBaseElementName() {
		return NODE_NAME;
	}

	@Override
	public Class<Workflow> getBaseClass() {
		return Workflow.class;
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

	public String getDomain() {
		return xml().getAttr("domain");
	}

	public String getDomain2() {
		return xml().getAttr("domain2");
	}

	public DomainAccess getDomainAccess() {
		return new DomainAccess(getDomain(), getDomain2());
	}
}
