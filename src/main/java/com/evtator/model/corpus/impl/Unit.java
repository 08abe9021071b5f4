package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.model.QTable;
import com.evtator.support.xml.AXml;

/**
 * Data object of the corpus table "unit".
 */
public class Unit extends DataObject<Unit> implements DTOMetaInfo.Cached {

	public static final String NODE_NAME = "unit";

	public Unit(AXml xml) {
		super(xml);
	}

	public Unit() {
		super(NODE_NAME);
	}

	@Override
	public String getBaseElementName() {
		return NODE_NAME;
	}

	@Override
	public Class<Unit> getBaseClass() {
		return Unit.class;
	}

	@Override
	public QTable getQTable() {
		return QSchemaDef.getQTable(NODE_NAME);
	}

	public String getUnit() {
		return xml().getAttr("unit");
	}

	public String getName() {
		return xml().getAttr("name");
	}

	public static DataObjectKey<Unit> newPk(String unit) {
		Unit dto = new Unit();
		dto.xml().setAttr("unit", unit);
		return new DataObjectKey<Unit>(dto);
	}
}
