package com.evtator.support.model;

/**
 * A variable in the query model: a value that can be set again after the query is built.
 */
public class QVar implements QPart {

  public Object value;

  public QVar(Object initialValue) {
    super();
    this.value = initialValue;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }

}
