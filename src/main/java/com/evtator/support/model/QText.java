/*
 * Wraps a list of values as a query part; the array is kept as passed and printed with
 * Arrays.toString.
 */
package com.evtator.support.model;

import java.util.Arrays;

public class QText implements QPart {

  public QText(Object... values) {
    super();
    this.values = values;
  }

  public final Object[] values;

  @Override
  public String toString() {
    return Arrays.toString(values);
  }

}
