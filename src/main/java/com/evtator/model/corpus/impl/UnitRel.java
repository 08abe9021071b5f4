package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.QTable;
import com.evtator.support.xml.AXml;

/**
 * Data object of the corpus table "unit_rel".
 */
public class UnitRel extends DataObject<UnitRel> implements DTOMetaInfo.Cached {

	public static final String NODE_NAME = "unit_rel";

	public UnitRel(AXml xml) {
		super(xml);
	}

	public UnitRel() {
		super(NODE_NAME);
	}

	@Override
	public String getBaseElementName() {
		return NODE_NAME;
	}

	@Override
	public Class<UnitRel> getBaseClass() {
		return UnitRel.class;
	}

	@Override
	public QTable getQTable() {
		return QSchemaDef.getQTable(NODE_NAME);
	}

	public String getUnit() {
		return xml().getAttr("unit");
	}

	public String getBaseUnit() {
		return xml().getAttr("base_unit");
	}

	/** The value of one unit in the base unit, or defaultValue when none is set. */
	public double getValue(double defaultValue) {
		return xml().getAttrDouble("value", defaultValue);
	}
}
