/*
 * Holds a delete's target table and optional condition; where replaces any earlier condition and
 * returns this for chaining.
 */
package com.evtator.support.model;

public class QDelete {
	
	public final QBuilder qb;
	public final QTable table;
	public QPart where;
	
	public QDelete(QBuilder qb, QTable table) {
		this.qb = qb;
		this.table = table;
	}

	public QDelete where(QPart where) {
		this.where = where;
		return this;
	}

	@Override
	public String toString() {
		return "delete(table = " + table + ", where = " + where + ")";
	}
	
}
