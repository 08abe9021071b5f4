package com.evtator.model.corpus.generated;

import com.evtator.model.corpus.impl.Feature;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.QTable;
import com.evtator.support.xml.AXml;

/**
 * Generated base of the data object of the corpus table "feature": the table binding and the
 * enumerations of its coded columns.
 */
public abstract class FeatureBase extends DataObject<Feature> {

	public static final String NODE_NAME = "feature";

	public FeatureBase(AXml xml) {
		super(xml);
	}

	public FeatureBase() {
		super(NODE_NAME);
	}

	@Override
	public String getBaseElementName() {
		return NODE_NAME;
	}

	@Override
	public Class<Feature> getBaseClass() {
		return Feature.class;
	}

	@Override
	public QTable getQTable() {
		return QSchemaDef.getQTable(NODE_NAME);
	}

	public enum FeatureValueType {
		NOVALUE(0),
		HIERARCHICAL(1),
		ENUMERATION(2),
		INTEGER(3),
		STRING(4),
		TIMESTAMP(5),
		BOOLEAN(6),
		DOUBLE(7),
		INTEGER_PAIR(8),
		TIMESTAMP_PAIR(9),
		ASSET(10),
		XML(11),
		DOUBLE_PAIR(12),
		DATE(13),
		DATE_PAIR(14),
		TIME(15),
		TIME_PAIR(16),
		YEAR(17),
		YEAR_PAIR(18),
		YEAR_MONTH(19),
		YEAR_MONTH_PAIR(20),
		MONTH(21),
		MONTH_PAIR(22),
		MONTH_DAY(23),
		MONTH_DAY_PAIR(24),
		DAY(25),
		DAY_PAIR(26),
		DURATION(27),
		ASSET_KEY(28),
		ASSET_KEY_REF(29),
		UNDEFINED(-1);

		private final int dbValue;

		private FeatureValueType(int dbValue) {
			this.dbValue = dbValue;
		}

		public int getDBValue() {
			return dbValue;
		}

		public static FeatureValueType dbValueOf(int dbValue) {
			for (FeatureValueType value : values()) {
				if (value.dbValue == dbValue) {
					return value;
				}
			}
			return UNDEFINED;
		}
	}

	public enum FeatureUiControl {
		DEFAULT(0),
		CHECKBOX(1),
		TOGGLE(2),
		INPUT(3),
		ENUMERATION(4),
		RATING(5),
		COORDINATES(6),
		COLOR_DEC(7),
		TEXTAREA(8),
		COLOR_HEX(9),
		RADIOBUTTON(10),
		SLIDER(11),
		ASSET_REFERENCE(12),
		ASSET_PICKER(13),
		UNDEFINED(-1);

		private final int dbValue;

		private FeatureUiControl(int dbValue) {
			this.dbValue = dbValue;
		}

		public int getDBValue() {
			return dbValue;
		}

		public static FeatureUiControl dbValueOf(int dbValue) {
			for (FeatureUiControl value : values()) {
				if (value.dbValue == dbValue) {
					return value;
				}
			}
			return UNDEFINED;
		}
	}
}
