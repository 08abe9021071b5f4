package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.QTable;
import com.evtator.support.xml.AXml;

/**
 * Data object of the corpus table "sheet".
 */
public class Sheet extends DataObject<Sheet> {

	public static final String NODE_NAME = "sheet";

	public Sheet(AXml xml) {
		super(xml);
	}

	public Sheet() {
		super(NODE_NAME);
	}

	@Override
	public String getBaseElementName() {
		return NODE_NAME;
	}

	@Override
	public Class<Sheet> getBaseClass() {
		return Sheet.class;
	}

	@Override
	public QTable getQTable() {
		return QSchemaDef.getQTable(NODE_NAME);
	}

	public long getAssetId() {
		return xml().getAttrLong("asset_id", 0);
	}

	public int getSheetIdx() {
		return xml().getAttrInt("sheet_idx", 0);
	}

	public int getSorting() {
		return xml().getAttrInt("sorting", 0);
	}

	public int getPages() {
		return xml().getAttrInt("pages", 0);
	}

	public int getSecondHalfPages() {
		return xml().getAttrInt("second_half_pages", 0);
	}

	/** Pages of the first half of the sheet, or defaultValue when none are set. */
	public int getFirstHalfPages(int defaultValue) {
		return xml().getAttrInt("first_half_pages", defaultValue);
	}
}
