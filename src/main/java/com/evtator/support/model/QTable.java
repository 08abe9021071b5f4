package com.evtator.support.model;

import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.sql.Types;

/** 
 * Base class for QTable classes, containing the table definition for a "query table".
 */
public class QTable implements QPart, SchemaDefinition.DTOFactory, Cloneable {

  public QTable(SchemaDefinition.TableDefinition tableDef) {
    this.tableDef = tableDef;
  }

  public SchemaDefinition.TableDefinition tableDef;

  /**
   * The column arrays below are caches filled lazily by their accessors and cleared by
   * reinitialize().
   */
  protected QColumn[] columns;

  /** this may include more columns for the _fr_CA, etc. suffices and the "overwrite" columns */
  protected QColumn[] columnsAllLocales;

  protected QColumn TCNColumn;

  protected QColumn[] pkColumns;

  /** override in derived classes to supply the DTO class for this table */
  @SuppressWarnings("unchecked")
  @Override
  public <T extends DataObject> Class<T> getDTOClass() {
    throw new IllegalArgumentException("not implemented in base class");
  }

  /** override in derived classes to supply the DTO class for this table */
  @SuppressWarnings("unchecked")
  @Override
  public <T extends DataObject> T  newDTOInstance() {
    throw new IllegalArgumentException("not implemented in base class");
  }

  /** override in derived classes to supply the DTO class; a table defined only in schema XML maps its rows as DataObjectXmlAttr */
  @SuppressWarnings("unchecked")
  @Override
  public <T extends DataObject> T  newDTOInstance(AXml node) {
    return (T) DataObjectXmlAttr.create(node);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T extends QTable> T getQInstance() {
    return (T)this;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends QTable> T newQInstance() {
    try {
      // Needs an accessible no-argument constructor. QTable itself has none, so this works only
      // for subclasses; any failure is rethrown as RuntimeException.
      return (T)getClass().newInstance();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** 
   * reset the cached columns; they are built again on the next call of
   * {@link #columns()}, {@link #columnsAllLocales()}, {@link #getTCNColumn()} or {@link #pkColumns()}.
   */
  public void reinitialize() {
    this.columns = null;
    this.columnsAllLocales = null;
    this.TCNColumn = null;
    this.pkColumns = null;
  }

  /**
   * Shallow copy: the cached column arrays are shared with the original, and their columns were
   * built with the original table.
   */
  @Override
  public QTable clone() throws CloneNotSupportedException {
    return (QTable)super.clone();
  }
  
  /** 
   * initialize and get the static and runtime columns for this table.
   * This is the same as {@link #columnsAllLocales()}, but without the _-locale-columns
   * and the overwrite-columns
   */
  public QColumn[] columns() {
    // Static columns come first and runtime columns after them; this order is the index order of
    // the result.
    if (this.columns == null) {
      QColumn[] columns = new QColumn[this.tableDef.getStaticColumns().length 
                                    + this.tableDef.getRuntimeColumns().length];

      int i = 0;
      for (SchemaDefinition.ColumnDefinition col : this.tableDef.getStaticColumns()) {
        columns[i++] = new QColumn(this, col);
      }
      for (SchemaDefinition.ColumnDefinition col : this.tableDef.getRuntimeColumns()) {
        columns[i++] = new QColumn(this, col);
      }
      this.columns = columns;
    }
    return this.columns;
  }

  /** 
   * this may include more columns for the _fr_CA, etc. suffices,
   * i.e. the _-locale-columns for localized columns,
   * and the _overwrite-columns for overwritable columns
   */
  public QColumn[] columnsAllLocales() {
    if (this.columnsAllLocales == null) {
      // make sure initialized
      this.columns();

      String defaultLocale = this.tableDef.getSchemaDefinition().getDefaultLocaleString();
      String[] locales = this.tableDef.getSchemaDefinition().getLocaleStrings();

      int columnsToLocales = 0;
      int columnsToOverwrites = 0;
      for (QColumn qc : this.columns) {
        if (qc.columnDef.isLocalized()) {
          columnsToLocales++;
        }
        if (qc.columnDef.isOverwritable()) {
          // A localized overwritable column gets one overwrite column per locale; an unlocalized
          // one gets a single overwrite column.
          columnsToOverwrites += qc.columnDef.isLocalized() ? locales.length : 1;
        }
      }
      if (columnsToLocales == 0) {
        // nothing to do
        if (columnsToOverwrites == 0) {
          // This returns the columns() array itself and does not cache it, so the check runs again
          // on every call.
          return this.columns;
        }
      }

      // The size assumes the default locale appears exactly once in locales. Example: 3 locales,
      // one localized overwritable column and one plain column give 2 + 1 * 2 + 3 = 7 entries.
      QColumn[] columnsAllLocales = new QColumn[this.columns.length + columnsToLocales 
                                              * (locales.length - 1) + columnsToOverwrites];
      int i = 0;
      for (QColumn qc : this.columns) {
        columnsAllLocales[i++] = qc;
        // Each localized column is followed by its variants in locale order. The default locale
        // adds only "_overwrite", and only for an overwritable column.
        if (qc.columnDef.isLocalized()) {
          // an "extra" localization column for each "extra" locale...
          for (String lc : locales) {
            if (!lc.equals(defaultLocale)) {
              columnsAllLocales[i++] = new QColumn(qc, "_" + lc);
              if (qc.columnDef.isOverwritable()) {
                columnsAllLocales[i++] = new QColumn(qc, "_" + lc + "_overwrite");
              }
            } else if (qc.columnDef.isOverwritable()) {
              columnsAllLocales[i++] = new QColumn(qc, "_overwrite");
            }
          }
        } else if (qc.columnDef.isOverwritable()) {
          columnsAllLocales[i++] = new QColumn(qc, "_overwrite");
        }
      }
      this.columnsAllLocales = columnsAllLocales;
    }
    return this.columnsAllLocales;
  }
  
  /**
   * returns the $TCN column or null, if the TCN column is not available
   */
  public QColumn getTCNColumn() {
    // A missing TCN definition is not cached, so the lookup repeats on every call.
    if (this.TCNColumn == null) {
      SchemaDefinition.ColumnDefinition def = this.tableDef.getTCNColumn();
      if (def == null) {
        return null;
      }
      this.TCNColumn = $(def);
    }
    return this.TCNColumn;
  }

  /** primary key columns in order */
  public QColumn[] pkColumns() {
    // Keeps the key order of the definition. Key columns not found in columns() get a fresh
    // QColumn.
    if (this.pkColumns == null) {
      SchemaDefinition.ColumnDefinition[] cols = this.tableDef.getPrimaryKey().getColumns();
      QColumn[] qcols = new QColumn[cols.length];
      for (int i = 0; i < cols.length; i++) {
        qcols[i] = $(cols[i]);
      }
      this.pkColumns = qcols;
    }
    return this.pkColumns;
  }

  /** utility to get a QColumn from the attributename (e.g. $("asset-key")), return null if not exists */
  public QColumn $(String attrname) {
    // Linear search that returns the first match. Only the base columns are searched; locale and
    // overwrite variants need $AllLocales.
    for (QColumn col : this.columns()) {
      if (col.columnDef.getAttrName().equals(attrname)) {
        return col;
      }
    }
    return null;
  }

  /** utility to get a QColumn from the attributename (e.g. $("asset-key")), return null if not exists */
  public QColumn $AllLocales(String attrname) {
    for (QColumn col : this.columnsAllLocales()) {
      if (col.columnDef.getAttrName().equals(attrname)) {
        return col;
      }
    }
    return null;
  }

  /** utility to get a QColumn from the ColumnDefinition object;
   * this returns a newly constructed QColumn if no column of this table has the same attribute name */
  public QColumn $(SchemaDefinition.ColumnDefinition col) {
    // The fallback column is not cached, so each call without a match returns a distinct new
    // object.
    for (QColumn pcol : this.columns()) {
      if (pcol.columnDef.getAttrName().equals(col.getAttrName())) {
        return pcol;
      }
    }
    return new QColumn(this, col);
  }

  @Override
  public String toString() {
    return this.tableDef.getNodeName();
  }

  public final QPart joinNoEx(QBuilder qb, QTable qchild) {
    return joinNoEx(qb, qchild, false);
  }

  /**
   * Lookup order: this.customJoin, then qchild.customJoin with the roles swapped, then a foreign
   * key in qchild referencing this, then one in this referencing qchild. The first non-null result
   * wins; the result is null if none matches.
   */
  public final QPart joinNoEx(QBuilder qb, QTable qchild, boolean subselectMode) {
    QPart join = null;
    join = customJoin(qb, qchild, subselectMode);
    if (join == null) {
      join = qchild.customJoin(qb, this, subselectMode);
    }
    if (join == null) {
      // check the foreign keys defined in qchild referencing this table
      SchemaDefinition.ForeignKeyDefinition fkd = qchild.tableDef.getForeignKey(tableDef.getNodeName());
      if (fkd != null) {
        SchemaDefinition.ColumnDefinition[] referencing = fkd.getReferencingColumns();
        SchemaDefinition.ColumnDefinition[] referenced = fkd.getReferencedColumns();
        // One equality per column pair, matched by index and combined with AND.
        QOp and = qb.and();
        for (int i = 0; i < referencing.length; i++) {
          and.add(qb.expr(qchild.$(referencing[i]), $(referenced[i])));
        }
        join = and;
      }
    }
    if (join == null) {
      // check the foreign keys defined in this table referencing qchild
      SchemaDefinition.ForeignKeyDefinition fkd = tableDef.getForeignKey(qchild.tableDef.getNodeName());
      if (fkd != null) {
        SchemaDefinition.ColumnDefinition[] referencing = fkd.getReferencingColumns();
        SchemaDefinition.ColumnDefinition[] referenced = fkd.getReferencedColumns();
        QOp and = qb.and();
        for (int i = 0; i < referencing.length; i++) {
          and.add(qb.expr($(referencing[i]), qchild.$(referenced[i])));
        }
        join = and;
      }
    }
    return join;
  }

  /**
   * Generates the join expressions between {@code this} table and
   * {@code qchild} child table, using
   * {@link #customJoin(QBuilder, QTable)} and/or the foreign
   * key definition information in the db definition; override for complicated cases.
   * 
   * @throws NullPointerException if there is no foreign key definition or join method from the child to the parent table.
   */
  public QPart join(QBuilder qb, QTable qchild) {
    return join(qb, qchild, false);
  }

  public QPart join(QBuilder qb, QTable qchild, boolean subselectMode) {
    QPart join = joinNoEx(qb, qchild, subselectMode);
    // Unlike joinNoEx, a missing join is an error here.
    if (join == null) {
      throw new NullPointerException("no foreign key definition or join method from " + qchild.getClass().getName()
          + " to " + getClass().getName());
    }
    return join;
  }

  /** override to generate special join expressions between this table and qchild
   * (the other table of the join);
   * the default implementation calls customJoin(qb, qchild), ignoring
   * the subSelectMode flag.
   *
   * @param subSelectMode the join is used for a subselect */
  public QPart customJoin(QBuilder qb, QTable qchild, boolean subSelectMode) {
    return customJoin(qb, qchild);
  }

  /** override to generate special join expressions between this table and qchild
   * (the other table of the join); returns null if there is none */
  public QPart customJoin(QBuilder qb, QTable qchild) {
    return null;
  }

  /**
   * copy the values of the referenced columns of the foreign key from dtoReferenced
   * into the referencing columns of dtoReferencing (null values are skipped).
   * Throws IllegalArgumentException if a dto doesn't belong to the tables of the foreign key.
   */
  public static void setReferencingKey(SchemaDefinition.ForeignKeyDefinition fk, DataObject dtoReferencing, DataObject dtoReferenced) {
    SchemaDefinition.TableDefinition referencingTable = fk.getReferencingTable();
    SchemaDefinition.TableDefinition referencedTable = fk.getReferencedTable();
    // isAssignableFrom lets subclasses of the expected table class pass.
    if (!referencingTable.getQTableClass().isAssignableFrom(dtoReferencing.getQTable().getClass())) {
      throw new IllegalArgumentException("foreign key definition expectes referencing qclass "
          + referencingTable.getQTableClass() + ", but got " + dtoReferencing.getQTable().getClass());
    }
    if (!referencedTable.getQTableClass().isAssignableFrom(dtoReferenced.getQTable().getClass())) {
      throw new IllegalArgumentException("foreign key definition expectes referenced qclass "
          + referencedTable.getQTableClass() + ", but got " + dtoReferenced.getQTable().getClass());
    }
    // Column pairs are matched by index. A null referenced value leaves the referencing value
    // unchanged.
    for (int i = 0; i < fk.getReferencingColumns().length; i++) {
      String referencingCol = fk.getReferencingColumns()[i].getAttrName();
      String referencedCol = fk.getReferencedColumns()[i].getAttrName();
      Object value = dtoReferenced.xml().getAttrObject(referencedCol);
      if (value != null) {
        dtoReferencing.xml().setAttr(referencingCol, value);
      }
    }
  }

  /**
   * Just set the referencing key column with the pk column from the referenced table.
   * {@link #setReferencingKeyCustom(DataObject, DataObject)} of the referencing table is tried first;
   * otherwise the default foreign key from the referencing to the referenced table is used.
   * 
   * @throws NullPointerException if there is no default foreign key.
   */
  public static void setReferencingKey(DataObject dtoReferencing, DataObject dtoReferenced) {
    QTable qd = dtoReferencing.getQTable();
    // A custom hook returning true skips the default foreign key entirely.
    if (qd.setReferencingKeyCustom(dtoReferencing, dtoReferenced)) {
      return;
    }

    QTable qr = dtoReferenced.getQTable();
    SchemaDefinition.ForeignKeyDefinition fk = qd.tableDef.getForeignKey(qr.tableDef.getNodeName());
    if (fk == null) {
      throw new NullPointerException("no default foreign key found for referencing: " + dtoReferencing.getClass() + " to: "
          + dtoReferenced.getClass());
    }
    setReferencingKey(fk, dtoReferencing, dtoReferenced);
  }

  /**
   * Default: no custom handling, so the default foreign key is used.
   */
  public boolean setReferencingKeyCustom(DataObject dtoReferencing, DataObject dtoReferenced) {
    return false;
  }

  /**
   * The returned column is not added to columns(), so the $ lookups will not find it. The
   * one-argument form passes the same name twice.
   */
  public QColumn defString(String attrname) {
    return defString(attrname, attrname);
  }

  public QColumn defString(String colname, String columnName) {
    return new QColumn(this, new SchemaDefinitionImpl.ColumnDefinitionImpl(colname, Types.VARCHAR, columnName, TypeConversion.JavaType.STRING));
  }

  public QColumn defInt(String attrname) {
    return defInt(attrname, attrname);
  }

  public QColumn defInt(String colname, String columnName) {
    return new QColumn(this, new SchemaDefinitionImpl.ColumnDefinitionImpl(colname, Types.INTEGER, columnName, TypeConversion.JavaType.INTEGER));
  }

  public QColumn defLong(String attrname) {
    return defLong(attrname, attrname);
  }

  public QColumn defLong(String colname, String columnName) {
    return new QColumn(this, new SchemaDefinitionImpl.ColumnDefinitionImpl(colname, Types.BIGINT, columnName, TypeConversion.JavaType.LONG));
  }

  public QColumn defXsDateTime(String attrname, String columnName) {
    return new QColumn(this, new SchemaDefinitionImpl.ColumnDefinitionImpl(attrname, Types.TIMESTAMP, columnName, TypeConversion.JavaType.XS_DATE_TIME));
  }

  public QColumn defXsDateTime(String attrname) {
    return defXsDateTime(attrname, attrname);
  }

}
