package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.QTable;
import com.evtator.support.xml.AXml;

/**
 * Data object of the corpus table "translation".
 */
public class Translation extends DataObject<Translation> {

	public static final String NODE_NAME = "translation";

	public Translation(AXml xml) {
		super(xml);
	}

	public Translation() {
		super(NODE_NAME);
	}

	@Override
	public String getBaseElementName() {
		return NODE_NAME;
	}

	@Override
	public Class<Translation> getBaseClass() {
		return Translation.class;
	}

	@Override
	public QTable getQTable() {
		return QSchemaDef.getQTable(NODE_NAME);
	}

	public String getDescription() {
		return xml().getAttr("description");
	}

	public String getLocale() {
		return xml().getAttr("locale");
	}

	public String getContext() {
		return xml().getAttr("context");
	}

	public String getSegment() {
		return xml().getAttr("segment");
	}

	public String getDomain() {
		return xml().getAttr("domain");
	}

	public String getDomain2() {
		return xml().getAttr("domain2");
	}

	public int getModifiedBy() {
		return xml().getAttrInt("modified_by", 0);
	}

	public Long getSegmentId() {
		return xml().getAttrLong("segment_id");
	}

	public void setSegmentId(Long value) {
		xml().setAttr("segment_id", value);
	}

	public Integer getTcn() {
		return xml().getAttrInt("tcn");
	}

	public void setTcn(Integer value) {
		xml().setAttr("tcn", value);
	}

	public void setDescription(String value) {
		xml().setAttr("description", value);
	}

	public void setLocale(String value) {
		xml().setAttr("locale", value);
	}

	public void setContext(String value) {
		xml().setAttr("context", value);
	}

	public void setSegment(String value) {
		xml().setAttr("segment", value);
	}

	public void setDomain(String value) {
		xml().setAttr("domain", value);
	}

	public void setDomain2(String value) {
		xml().setAttr("domain2", value);
	}

	public void setModifiedBy(int value) {
		xml().setAttr("modified_by", value);
	}

	@Override
	protected String getTcnAttrName() {
		return "tcn";
	}
}
