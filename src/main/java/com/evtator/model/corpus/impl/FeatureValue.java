package com.evtator.model.corpus.impl;

import com.evtator.model.corpus.generated.FeatureValueBase;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.xml.AXml;

/**
 * Data object of the corpus table "feature_value".
 */
public class FeatureValue extends FeatureValueBase implements DTOMetaInfo.Cached, DTOMetaInfo.Hierarchical, DTOMetaInfo.Disengageable {

	public FeatureValue(AXml xml) {
		super(xml);
	}

	public FeatureValue() {
		super();
	}

	public String getName() {
		return xml().getAttr("name");
	}

	public static DataObjectKey<FeatureValue> newPk(String feature, String valueKey) {
		FeatureValue dto = new FeatureValue();
		dto.xml().setAttr("feature", feature);
		dto.xml().setAttr("value_key", valueKey);
		return new DataObjectKey<FeatureValue>(dto);
	}

	/** Hierarchical values have dotted keys ending with a dot, e.g. "a.b."; the parent of "a.b." is "a.". */
	@Override
	public boolean isHierarchical() {
		String key = getValueKey();
		return key != null && key.endsWith(".");
	}

	@Override
	public String getHierarchicalKey() {
		return getValueKey();
	}

	@Override
	public boolean isEnabled() {
		return getEnabled() == FeatureValueEnabled.ENABLED;
	}
}
