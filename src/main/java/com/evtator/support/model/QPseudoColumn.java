/*
 * Represents a column that stands for a given value rather than a stored table column: it has no
 * table, and it carries the value, an optional alias and either an explicit Java type or a column
 * definition.
 */
package com.evtator.support.model;

import com.evtator.support.util.TypeConversion;

public class QPseudoColumn extends QColumn {

  final public Object value;

  final public TypeConversion.JavaType type;

  final public String alias;

  public QPseudoColumn(Object value, TypeConversion.JavaType type) {
    this(value, type, null);
  }

  public QPseudoColumn(Object value, TypeConversion.JavaType type, String alias) {
    super((QTable) null, null);
    this.value = value;
    this.type = type;
    this.alias = alias;
  }

  public QPseudoColumn(Object value, SchemaDefinition.ColumnDefinition c) {
    this(value, c, null);
  }

  public QPseudoColumn(Object value, SchemaDefinition.ColumnDefinition c, String alias) {
    super((QTable) null, c);
    this.value = value;
    this.type = null;
    this.alias = alias;
  }

  @Override
  public TypeConversion.JavaType getJavaType() {
    // An explicit type takes precedence; the column-definition constructors leave type null, so
    // the type then comes from the base column.
    return type != null ? type : super.getJavaType();
  }

  @Override
  public String toString() {
    // Prints only the value, and returns null rather than a string when the value is null.
    return value == null ? null : value.toString();
  }

}
