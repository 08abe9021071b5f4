package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.FeatureBase;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;

/**
 * Data object of the corpus table "feature".
 */
public class Feature extends FeatureBase implements DTOMetaInfo.Cached, DTOMetaInfo.DomainDependent {

	public Feature(AXml xml) {
		super(xml);
	}

	public Feature() {
		super();
	}

	public String getFeature() {
		return xml().getAttr("feature");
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

	public static DataObjectKey<Feature> newPk(String feature) {
		Feature dto = new Feature();
		dto.xml().setAttr("feature", feature);
		return new DataObjectKey<Feature>(dto);
	}

	public DomainAccess getDomainAccess() {
		return new DomainAccess(getDomain(), getDomain2());
	}
}
