package com.evtator.model.corpus.generated;

import com.evtator.model.corpus.impl.FeatureValue;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.QTable;
import com.evtator.support.xml.AXml;

/**
 * Generated base of the data object of the corpus table "feature_value": the table binding and the
 * enumerations of its coded columns.
 */
public abstract class FeatureValueBase extends DataObject<FeatureValue> {

	public static final String NODE_NAME = "feature_value";

	public FeatureValueBase(AXml xml) {
		super(xml);
	}

	public FeatureValueBase() {
		super(NODE_NAME);
	}

	@Override
	public String getBaseElementName() {
		return NODE_NAME;
	}

	@Override
	public Class<FeatureValue> getBaseClass() {
		return FeatureValue.class;
	}

	@Override
	public QTable getQTable() {
		return QSchemaDef.getQTable(NODE_NAME);
	}

	public enum FeatureValueEnabled {
		UNDEFINED(-1),
		DISABLED(0),
		ENABLED(1);

		private final int dbValue;

		private FeatureValueEnabled(int dbValue) {
			this.dbValue = dbValue;
		}

		public int getDBValue() {
			return dbValue;
		}

		public static FeatureValueEnabled dbValueOf(int dbValue) {
			for (FeatureValueEnabled value : values()) {
				if (value.dbValue == dbValue) {
					return value;
				}
			}
			return UNDEFINED;
		}
	}

	public String getFeature() {
		return xml().getAttr("feature");
	}

	public String getValueKey() {
		return xml().getAttr("value_key");
	}

	/** An unset flag counts as enabled. */
	public FeatureValueEnabled getEnabled() {
		return FeatureValueEnabled.dbValueOf(xml().getAttrInt("enabled", 1));
	}
}
