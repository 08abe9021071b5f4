package com.evtator.support.util.dialogdef;

import com.evtator.support.xml.Xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The definition of a table as configured in a dialog definition
 * @see DialogDef
 */
public class TableDef {

	public final StringAttribute key = new StringAttribute();
	public final StringAttribute caption = new StringAttribute();
	
	/** Print width of table (optional) */
	public final StringAttribute printWidth = new StringAttribute();
	
	public final DoubleAttribute printMaxRowHeight = new DoubleAttribute();
	
	/** Width of table (optional) */
	public final LengthAttribute width = new LengthAttribute();

	/** Row height of table (optional, default 20px) */
	public final LengthAttribute rowHeight = new LengthAttribute();
	
	/** True if the row height is controllable (optional, default false) */
	public final BooleanAttribute isControllableRowHeight = new BooleanAttribute();

	/** Minimum row height of table (optional, default 16px) */
	public final LengthAttribute minRowHeight = new LengthAttribute();

	/** Maximum row height of table (optional, default 100px) */
	public final LengthAttribute maxRowHeight = new LengthAttribute();
	
	/** Number of header rows (optional, default is 1). */
	public final IntAttribute headerRowCount = new IntAttribute();
	
	/** Number of cell rows (optional, default is 1). */
	public final IntAttribute cellRowCount = new IntAttribute();

	public final Xml xml;
	
	public List<ColumnDef> columns;
	
	public List<SortOrder> sorting;
	
	/** Empty table definition */
	public TableDef() {
		xml = null;
		columns = Collections.emptyList();
		sorting = Collections.emptyList();

		// Same defaults as the XML constructor falls back to (20px row height, 16px minimum and
		// 100px maximum row height, one cell row, one header row), so readers of these attributes
		// see the same values with or without a definition.
		rowHeight.set(20.0f, LengthAttribute.Unit.PX);
		minRowHeight.set(16.0f, LengthAttribute.Unit.PX);
		maxRowHeight.set(100.0f, LengthAttribute.Unit.PX);
		cellRowCount.set(1);
		headerRowCount.set(1);
	}

	/** Table definition without column definitions, only with sorting */
	public TableDef(Xml sortingXml) {
		xml = null;
		columns = Collections.emptyList();
		sorting = readSortings(sortingXml);

		rowHeight.set(20.0f, LengthAttribute.Unit.PX);
		minRowHeight.set(16.0f, LengthAttribute.Unit.PX);
		maxRowHeight.set(100.0f, LengthAttribute.Unit.PX);
		cellRowCount.set(1);
		headerRowCount.set(1);
	}
	
	/**
	 * Reports to errorHandler and then throws IllegalArgumentException if the dialog has no table
	 * with this key.
	 */
	public TableDef(Xml dialogXml, String tableKey, ErrorHandler errorHandler) {
		this(dialogXml, tableXml(dialogXml, tableKey, errorHandler), errorHandler);
	}
	
	/**
	 * Static because it runs inside the this(...) argument, before the instance exists. The error
	 * is reported to the handler before throwing, so it is recorded even though construction
	 * aborts.
	 */
	private static Xml tableXml(Xml dialogXml, String tableKey, ErrorHandler errorHandler) {
		Xml tableXml = dialogXml.find(DialogDefConstants.ELEMENT_NAME_TABLE + "@key", tableKey);
		if (tableXml == null) {
			errorHandler.error("Table definition '" + tableKey + "' not found in dialog defintion", null);
			throw new IllegalArgumentException("Table definition '" + tableKey + "' not found in dialog defintion");
		}
		return tableXml;
	}
	
	public TableDef(Xml dialogXml, Xml xml, ErrorHandler errorHandler) {
		// A null table element becomes an empty element, so every attribute falls back to its
		// default and the "No columns" error is reported.
		if (xml == null) {
			xml = dialogXml.newElement("empty");
		}
		this.xml = xml;
		// Wrapped before columns are read, so column errors carry the table key as context. Tables
		// without a key report errors without it.
		if (xml.getAttr("key") != null) {
			errorHandler = new ContextErrorHandler("table '" + xml.getAttr("key") + "'", errorHandler);
		}

		List<ColumnDef> columns = readColumns(dialogXml, xml, errorHandler);
		// An empty column list is reported but is not fatal; construction continues.
		if (columns.size() == 0) {
			errorHandler.error("No columns in definition of table", null);
		}
		this.columns = Collections.unmodifiableList(columns);
		sorting = readSortings(xml.find(DialogDefConstants.ELEMENT_NAME_SORTING));

		key.set(xml, "key");
		caption.set(xml, "caption");
		printWidth.set(xml, "print-width");
		printMaxRowHeight.set(xml, "print-max-row-height");
		width.set(xml, "width", errorHandler);
		rowHeight.set(xml, "row-height", 20.0f, LengthAttribute.Unit.PX, errorHandler);
		isControllableRowHeight.set(xml, "controllable-height", false);
		minRowHeight.set(xml, "min-height", 16.0f, LengthAttribute.Unit.PX, errorHandler);
		maxRowHeight.set(xml, "max-height", 100.0f, LengthAttribute.Unit.PX, errorHandler);
		headerRowCount.set(xml, "header-row-count", 1);
		cellRowCount.set(xml, "cell-row-count", 1);
	}
	
	
	
	public List<SortOrder> getSorting() {
		return sorting;
	}

	public List<ColumnDef> getColumns() {
		return columns;
	}

	/**
	 * Columns are returned in document order. An include-columns element splices in the columns of
	 * the referenced columns element at its own position, recursively. The dflt-columns-sortable
	 * flag (default false) is read from each element being read, so included columns use their own
	 * element's flag, not the table's. Other child elements are ignored, and an unknown ref is
	 * only reported.
	 */
	private static List<ColumnDef> readColumns(Xml dialogXml, Xml tableXml, ErrorHandler errorHandler) {
		List<ColumnDef> l = new ArrayList<>();
		boolean allColumnsSortableByDefault = tableXml.getBoolean("@dflt-columns-sortable", false);
		for (Xml childXml : tableXml.findAll()) {
			if (DialogDefConstants.ELEMENT_NAME_COLUMN.equals(childXml.getNodeName())) {
				l.add(new ColumnDef(childXml, allColumnsSortableByDefault, errorHandler));
			} else if (DialogDefConstants.ELEMENT_NAME_INCLUDE_COLUMNS.equals(childXml.getNodeName())) {
				String itemKey = childXml.getAttr("ref");
				Xml colDefXml = dialogXml.find(DialogDefConstants.ELEMENT_NAME_COLUMNS + "@key", itemKey);
				if (colDefXml != null) {
					l.addAll(readColumns(dialogXml, colDefXml, errorHandler));
				} else {
					errorHandler.error("columns element with key '" + itemKey + "' not found", null);
				}
			}
		}
		return l;
	}

	/**
	 * A null sorting element gives an empty list. A sort column without "ascending" sorts
	 * ascending. The result is always unmodifiable.
	 */
	private static List<SortOrder> readSortings(Xml sortingXml) {
		List<SortOrder> l = new ArrayList<>();
		if (sortingXml != null) {
			for (Xml sortXml : sortingXml.findAll(DialogDefConstants.ELEMENT_NAME_SORT_COL)) {
				l.add(new SortOrder(sortXml.getAttr("key"), sortXml.getBoolean("@ascending", true)));
			}
		}
		return Collections.unmodifiableList(l);
	}
	
}
