/*
 * Holds the parts of a select query (tables with their join conditions, columns, where, grouping,
 * ordering, paging and flags), filled through chainable methods that return this. tables and
 * joinConditions are parallel lists: every table or join call adds one entry to both, null for a
 * plain table and an operator-wrapped condition for a join. groupBy, orderBy and having can each
 * be set once, and having needs groupBy first.
 */
package com.evtator.support.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Select query structure.
 */
public class QSelect implements QPart {

  public QSelect(QBuilder qb) {
    super();
    this.qb = qb;
  }

  /**
   * Copies the query settings but not tables, columns, joinConditions or dialect, so the copy
   * starts with empty lists and a null dialect. The groupBy and orderBy arrays are copied, while
   * where, having and the parts inside the arrays are shared.
   */
  public QSelect(QSelect from) {
    super();
    
    qb = from.qb;
    where = from.where;
    
    if (from.groupBy != null) {
      groupBy = Arrays.copyOf(from.groupBy, from.groupBy.length);
    }  
    if (from.orderBy != null) {
      orderBy = Arrays.copyOf(from.orderBy, from.orderBy.length);
    }
    limit = from.limit;
    offset = from.offset;
    having = from.having;
    orderLocale = from.orderLocale;
    distinct = from.distinct;
    isSubSelect = from.isSubSelect;
    timeout = from.timeout;
  }
  
  public QBuilder qb;
  /** the tables of the query, including the joined tables */
  public final ArrayList<QPart> tables = new ArrayList<>();
  /** the join conditions for {@link #tables} (same index); these are null for tables added without join. */
  public final ArrayList<QOp> joinConditions = new ArrayList<>();

  public final ArrayList<QPart> columns = new ArrayList<>();
  public QPart where;
  public QPart[] groupBy;
  public QPart[] orderBy;
  /** value >= 0 if used */
  public int limit = -1;
  /** value > 0 if used */
  public int offset = 0;
  public QExpr having;
  /** not null if needed */
  public Locale orderLocale;
  public boolean distinct = false;

  public boolean isSubSelect;

  /** timeout for the query; value > 0 if used */
  public long timeout = 0;

  /** default is null */
  public Object dialect = null;

  /**
   * Adds a null join condition for each table so that the same index in joinConditions still
   * belongs to that table.
   */
  public QSelect tables(QPart... more) {
    for (QPart t : more) {
      tables.add(t);
      joinConditions.add(null);
    }
    return this;
  }

  public QSelect table(QPart t) {
    tables.add(t);
    joinConditions.add(null);
    return this;
  }

  public QSelect join(OP join, QPart table, QPart condition) {
    tables.add(table);
    // The condition is wrapped in a QOp of the join operator; a null condition leaves that QOp
    // without args, because add drops nulls.
    joinConditions.add(new QOp(join).add(condition));
    return this;
  }

  /** inner join; a QOp(JOIN_SELECT(.)) condition is unwrapped and joined as select join */
  public QSelect join(QPart table, QPart condition) {
    // A condition already wrapped as JOIN_SELECT is unwrapped to its first argument and wrapped
    // again with the same operator, so join and joinSelect store the same entry. The wrapper must
    // hold at least one argument for get(0) to succeed.
    if (condition instanceof QOp
        && ((QOp)condition).op == QPart.OP.JOIN_SELECT)
    {
      return join(((QOp)condition).op, table, ((QOp)condition).args.get(0));
    } else {
      return join(OP.JOIN_INNER, table, condition);
    }
  }
  
  public QSelect joinSelect(QPart table, QPart condition) {
    return join(OP.JOIN_SELECT, table, condition);
  }

  public QSelect joinLeftOuter(QPart table, QPart condition) {
    return join(OP.JOIN_LEFT_OUTER, table, condition);
  }

  public QSelect joinRightOuter(QPart table, QPart condition) {
    return join(OP.JOIN_RIGHT_OUTER, table, condition);
  }

  public QSelect columns(QPart... more) {
    for (QPart c : more) {
      columns.add(c);
    }
    return this;
  }

  public QSelect where(QPart where) {
    this.where = where;
    return this;
  }

  /**
   * The given array is stored, not copied; a second call throws even if the first one passed no
   * columns, since an empty array is still non-null.
   */
  public QSelect orderBy(QPart... columns) {
    if (this.orderBy != null) {
      throw new IllegalArgumentException("only one orderBy allowed");
    }
    this.orderBy = columns;
    return this;
  }

  public QSelect groupBy(QPart... more) {
    if (this.groupBy != null) {
      throw new IllegalArgumentException("only one groupBy allowed");
    }
    this.groupBy = more;
    return this;
  }

  /**
   * Order of calls matters: groupBy must come before having.
   */
  public QSelect having(QExpr having) {
    if (this.groupBy == null) {
      throw new IllegalArgumentException("GroupBy is needed for having");
    }
    if (this.having != null) {
      throw new IllegalArgumentException("only one having allowed");
    }
    this.having = having;
    return this;
  }

  public QSelect setOrderLocale(Locale orderLocale) {
    this.orderLocale = orderLocale;
    return this;
  }

  public QSelect setDistinct(boolean distinct) {
    this.distinct = distinct;
    return this;
  }

  public QSelect setIsSubSelect(boolean isSubSelect) {
    this.isSubSelect = isSubSelect;
    return this;
  }

  public QSelect limit(int limit) {
    this.limit = limit;
    return this;
  }

  public QSelect offset(int offset) {
    this.offset = offset;
    return this;
  }

  @Override
  public String toString() {
    // Optional parts appear only when set: limit from 0, offset and timeout above 0, groupBy when
    // non-empty. For example, limit(10) with the default offset adds ", limit = 10" and no offset
    // part.
    return "select(columns = " + columns + ", tables = " + tables + ", where = "
        + where
        + (groupBy != null && groupBy.length > 0 ? (", group by = " + Arrays.toString(groupBy)) : "")
        + (orderBy != null ? (", order by = " + Arrays.toString(orderBy)) : "")
        + (orderLocale != null ? ("/" + orderLocale) : "")
        + (limit >= 0 ? (", limit = " + limit) : "")
        + (offset > 0 ? (", offset = " + offset) : "")
        + (timeout > 0 ? (", timeout = " + timeout) : "")
        + ")";
  }

}
