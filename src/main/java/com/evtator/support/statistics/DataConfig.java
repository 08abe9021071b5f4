/*
 * Builds a column layout from an XML group element. Each column gets a type, a position among all
 * columns and a position among columns of its own type, and can also be looked up by name.
 */
package com.evtator.support.statistics;

import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DataConfig {

    public String group;
    public ColumnConfig[] columns;

    public Map<String, ColumnConfig> columnMap;

    public static enum ColumnType {
        ASSET,
        LONG,
        STRING;
    }

    public static class ColumnConfig {
        public ColumnType type;
        /**
         * Here index counts only the columns of the same type, while dpIndex counts all columns in
         * document order.
         */
        public int index;
        public int dpIndex;
        public String name;

        public ColumnConfig(ColumnType type, int index, int dpIndex, String name) {
            this.type = type;
            this.index = index;
            this.dpIndex = dpIndex;
            this.name = name;
        }
    }

    public DataConfig() {
    }

    public DataConfig(AXml configXml) {
        AXml groupXml = configXml.find("group");
        this.group = groupXml.getAttr("name");
        ArrayList<ColumnConfig> cols = new ArrayList<ColumnConfig>();
        this.columnMap = new HashMap<String,ColumnConfig>();
        int i=0;
        int n=0;
        int s=0;
        int a=0;
        for (AXml colXml : groupXml.findAll("columns.column")) {
            // The type attribute is upper-cased with Locale.ROOT, so "long" matches LONG. An
            // unknown type name makes valueOf throw IllegalArgumentException.
            ColumnType type = ColumnType.valueOf(colXml.getAttr("type").toUpperCase(Locale.ROOT));
            int index = 0;
            // For example, columns LONG, STRING, LONG get index 0, 0, 1 and dpIndex 0, 1, 2.
            if (type == ColumnType.ASSET) {
                index = a++;
            } else if (type == ColumnType.LONG) {
                index = n++;
            } else if (type == ColumnType.STRING) {
                index = s++;
            }
            ColumnConfig cc = new ColumnConfig(type, index, i++, colXml.getAttr("name"));
            cols.add(cc);
            // A repeated column name replaces the earlier entry in the map, while both entries
            // stay in columns.
            this.columnMap.put(cc.name, cc);
        }
        this.columns = cols.toArray(new ColumnConfig[cols.size()]);
    }
}
