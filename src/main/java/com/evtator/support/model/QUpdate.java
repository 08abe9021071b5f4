/*
 * Collects a target table, the column assignments and an optional where condition for an update,
 * filled through chainable set and where calls.
 */
package com.evtator.support.model;

import java.util.ArrayList;

public class QUpdate {

  /** target table for update */ 
  public final QTable table;

  /** columns and values for calculating update. */
  public final ArrayList<QExpr> exprs = new ArrayList<>();

  public final QBuilder qb;

  public QPart where;

  public QUpdate(QBuilder qbuilder, QTable table) {
    this.qb = qbuilder;
    this.table = table;
  }

  /**
   * Appends to the assignments, so repeated calls accumulate.
   */
  public QUpdate set(QExpr... expressions) {
    for (QExpr expression : expressions) {
      exprs.add(expression);
    }
    return this;
  }
  
  /**
   * Replaces any earlier condition rather than combining it with the new one.
   */
  public QUpdate where(QPart condition) {
    where = condition;
    return this;
  }

  @Override
  public String toString() {
    return "update(table = " + table + ", expressions = " + exprs + ", where = " + where + ")";
  }


}
