package com.evtator.support.model;

import com.evtator.support.util.TypeConversion;

public class QColumn implements QPart {
	
	public final QPart table;
	public final SchemaDefinition.ColumnDefinition columnDef;
	
	public QColumn(QPart table, SchemaDefinition.ColumnDefinition columnDef) {
		this.table = table;
		this.columnDef = columnDef;
	}
	
	/**  
	 * Clones column with some specific post fix after attribute name
	 * @param column
	 * @param postfix
	 */
	public QColumn(QColumn column, String postfix) {
		this.table = column.table;
		SchemaDefinitionImpl.ColumnDefinitionImpl columnDef = new SchemaDefinitionImpl.ColumnDefinitionImpl(column.columnDef);
		// Appended on a new definition, e.g. postfix "_2" turns attribute "name" into "name_2";
		// both names get the same postfix.
		columnDef.sqlName += postfix;
		columnDef.attrName += postfix;
		this.columnDef = columnDef;
	}

	/**
	 * @return java type of the column
	 */
	public TypeConversion.JavaType getJavaType() {
		return columnDef.getJavaType();
	}
	
	/**
	 * @return sql type of the column
	 */
	public int getSQLType() {
		return columnDef.getSQLType();
	}

	@Override
	public String toString() {
		// Only columns of a QTable are qualified, e.g. "asset.name"; others show the bare
		// attribute name.
		if (table instanceof QTable) {
			QTable qt = (QTable)table;
			return qt.tableDef.getNodeName() + "." + columnDef.getAttrName();
		} else {
			return columnDef.getAttrName();
		}
	}
	
}
