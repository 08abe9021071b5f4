package com.evtator.support.model;

import java.util.ArrayList;

/**
 * Model of an insert into one table. Values come from the expressions added with set(), or from
 * select when the three-argument constructor is used; otherwise select stays null.
 */
public class QInsert {

  /** target table for insert */ 
  public final QTable table;

  /** columns and values to insert. */
  public final ArrayList<QExpr> exprs = new ArrayList<>();

  /** instead of insert values, insert data from subselect
   * (and subselect can e.g. query columns from another table) */
  public final QSelect select;

  public final QBuilder qb;

  public QInsert(QBuilder qbuilder, QTable table) {
    this.qb = qbuilder;
    this.table = table;
    this.select = null;
  }

  public QInsert(QBuilder qbuilder, QTable table, QSelect select) {
    this.qb = qbuilder;
    this.table = table;
    this.select = select;
  }

  /**
   * Appends the expressions in call order; repeated calls accumulate, and duplicates are kept.
   */
  public QInsert set(QExpr... expressions) {
    for (QExpr expression : expressions) {
      exprs.add(expression);
    }
    return this;
  }

  @Override
  public String toString() {
    return "insert(table = " + table + ", expressions = " + exprs + ")";
  }


}
