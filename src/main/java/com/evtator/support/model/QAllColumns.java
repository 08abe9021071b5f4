package com.evtator.support.model;

/**
 * SQL star operator, e.g. <code>select * from adm_user;</code>. But we also
 * have table.* expressions, so we need this second alternative to model the
 * star operator: {@link #table} is the select whose columns are meant.
 */

public class QAllColumns implements QPart {
	
	public final QSelect table;
	
	public QAllColumns(QSelect table) {
		this.table = table;
	}
	
	@Override
	public String toString() {
		// Rendered as the select's text followed by ".*".
		return table + ".*";			
	}
	
}
