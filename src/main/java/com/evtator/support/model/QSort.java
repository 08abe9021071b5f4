/*
 * Describes one sort key of a query: the part to sort by, its direction and an optional grouping
 * setting read from XML. The grouping field is transient, so it is dropped when a QSort is
 * serialized.
 */
package com.evtator.support.model;

import com.evtator.support.fj.Tuple;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class QSort implements QPart {

  public static enum SortGroupingMode {
    NONE, AUTO, MIN_VALUES, MAX_VALUES;
  }

  public static class QSortGrouping {
    
    public static final String GROUPING_NODE = "grouping";
    public static final String GROUPING_MODE = "mode";
    public static final String GROUP_NODE = "group";
    public static final String GROUP_NAME = "name";
    public static final String GROUP_VALUE = "value";
    
    public List<Tuple.P2<String, Object>> groups;
    public String nameGroupOther;
    public SortGroupingMode mode;
    
    public QSortGrouping(AXml sortGroupingXml) {
      // The mode attribute defaults to AUTO, and hyphens become underscores before upper-casing,
      // so "min-values" maps to MIN_VALUES; an unknown value makes valueOf throw
      // IllegalArgumentException.
      mode = SortGroupingMode.valueOf(sortGroupingXml.getAttr(GROUPING_MODE, SortGroupingMode.AUTO.name()).replace('-', '_').toUpperCase(Locale.ROOT));
      if (mode == SortGroupingMode.MIN_VALUES || mode == SortGroupingMode.MAX_VALUES) {
        groups = new ArrayList<Tuple.P2<String, Object>>();
        // Groups are read only for MIN_VALUES and MAX_VALUES, and for other modes groups stays
        // null. A group node without a value names the catch-all group; if several do, the last
        // one wins.
        for (AXml groupXml : sortGroupingXml.findAllX(GROUP_NODE)) {
          String value = groupXml.getAttr(GROUP_VALUE);
          if (value != null) {
            groups.add(new Tuple.P2<String, Object>(groupXml.getAttr(GROUP_NAME), value));
          } else {
            nameGroupOther = groupXml.getAttr(GROUP_NAME);
          }
        }
      }
    }

    public QSortGrouping() {
      mode = SortGroupingMode.AUTO;
    }
  }
  
  public QPart col;
  public boolean asc;
  public transient QSortGrouping sortGrouping = null;

  public QSort(QPart col, boolean asc) {
    this.col = col;
    this.asc = asc;
  }

  public void setSortGrouping(QSortGrouping sortGrouping) {
    this.sortGrouping = sortGrouping;
  }
  
  @Override
  public String toString() {
    return (asc ? "asc: " : "desc: ") + col + (sortGrouping != null ? "[grouped:" + sortGrouping.mode.name() + "]" : "");
  }

}
