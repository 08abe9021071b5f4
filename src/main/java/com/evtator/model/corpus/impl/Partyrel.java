package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.QTable;
import com.evtator.support.xml.AXml;

/**
 * Data object of the corpus table "partyrel": the child party belongs to the parent party (group).
 */
public class Partyrel<T extends Partyrel<T>> extends DataObject<T> implements DTOMetaInfo.Cached {

	public static final String NODE_NAME = "partyrel";

	public Partyrel(AXml xml) {
		super(xml);
	}

	public Partyrel() {
		super(NODE_NAME);
	}

	@Override
	public String getBaseElementName() {
		return NODE_NAME;
	}

	@Override
	public Class<Partyrel> getBaseClass() {
		return Partyrel.class;
	}

	@Override
	public QTable getQTable() {
		return QSchemaDef.getQTable(NODE_NAME);
	}

	public int getParentId() {
		return xml().getAttrInt("parent_id", 0);
	}

	public int getChildId() {
		return xml().getAttrInt("child_id", 0);
	}
}
