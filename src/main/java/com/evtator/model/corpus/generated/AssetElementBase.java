package com.evtator.model.corpus.generated;

import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.QTable;
import com.evtator.support.xml.AXml;

/**
 * Generated base of the data object of the corpus table "asset_element": the table binding, its columns and the
 * enumerations of its coded columns.
 */
public abstract class AssetElementBase extends DataObject<AssetElement> {

	public static final String NODE_NAME = "asset_element";

	public AssetElementBase(AXml xml) {
		super(xml);
	}

	public AssetElementBase() {
		super(NODE_NAME);
	}

	@Override
	public String getBaseElementName() {
		return NODE_NAME;
	}

	@Override
	public Class<AssetElement> getBaseClass() {
		return AssetElement.class;
	}

	@Override
	public QTable getQTable() {
		return QSchemaDef.getQTable(NODE_NAME);
	}

	public enum PageNumberFormat {
		UNDEFINED(""),
		NUMERIC("1"),
		LETTERS_LOWER("a"),
		LETTERS_UPPER("A"),
		ROMAN_LOWER("i"),
		ROMAN_UPPER("I"),
		NUMERIC_01("01"),
		NUMERIC_001("001"),
		NUMERIC_0001("0001");

		private final String dbValue;

		private PageNumberFormat(String dbValue) {
			this.dbValue = dbValue;
		}

		public String getDBValue() {
			return dbValue;
		}

		public static PageNumberFormat dbValueOf(String dbValue) {
			for (PageNumberFormat value : values()) {
				if (value.dbValue.equals(dbValue)) {
					return value;
				}
			}
			return UNDEFINED;
		}
	}

	public enum IsPagingStartMode {
		UNDEFINED(-1),
		NO_PAGING_START(0),
		START_PAGE_SEQUENCE_ASCENDING(1),
		START_PAGE_SEQUENCE_DESCENDING(2),
		END_PAGE_SEQUENCE(3);

		private final int dbValue;

		private IsPagingStartMode(int dbValue) {
			this.dbValue = dbValue;
		}

		public int getDBValue() {
			return dbValue;
		}

		public static IsPagingStartMode dbValueOf(int dbValue) {
			for (IsPagingStartMode value : values()) {
				if (value.dbValue == dbValue) {
					return value;
				}
			}
			return UNDEFINED;
		}
	}

	public long getAssetId() {
		return xml().getAttrLong("asset_id", 0);
	}

	public int getIdx() {
		return xml().getAttrInt("idx", -1);
	}

	/** The idx of the parent element in the element tree, or -1 for a root element. */
	public int getParentIdx() {
		return xml().getAttrInt("parent_idx", -1);
	}

	/** The idx of the next element in the parent's child sequence, or -1 for the last one. */
	public int getNextIdx() {
		return xml().getAttrInt("next_idx", -1);
	}

	public String getInsertBefore() {
		return xml().getAttr("insert_before");
	}

	public void setInsertBefore(String value) {
		xml().setAttr("insert_before", value);
	}

	public String getSplitBefore() {
		return xml().getAttr("split_before");
	}

	public void setSplitBefore(String value) {
		xml().setAttr("split_before", value);
	}

	public int getSheetIdx() {
		return xml().getAttrInt("sheet_idx", -1);
	}

	public void setSheetIdx(int value) {
		xml().setAttr("sheet_idx", value);
	}
}
