package com.evtator.support.cache;

import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.model.SchemaDefinition;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlRO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * Basic implementation of a <tt>CachedTable</tt>.
 * Provides default implementations for common methods and provides
 * access to the table's schema definition.
 * </p>
 *
 */
public abstract class AbstractCachedTable implements CacheService.LocalizableCachedTable {
    /**
     * One immutable snapshot of the table rows. Lookup maps, localized row arrays and table XML
     * are built lazily on first use and kept inside the snapshot. Replacing the outer data field
     * with a new Data therefore drops all derived caches at once.
     */
    protected class Data {

        /**
         * Table data of this dto table.
         */
        private DataObject[] table;
        /**
         * Localized dto objects
         */
        private Map<Locale, DataObject[]> localizedTables;

        /**
         * Lookup maps for the table data
         * The internal structure of the map is the following:
         * key:String The name of the attribute
         * value:Map The map with the lookup data
         * key:Object The unique key to get the lookup data
         * value:ArrayList<Integer> The row(s) of the result dto in the table data
         */
        private Map<String, Map<Object, ArrayList<Integer>>> lookupMaps;

        /**
         * Table xml of this dto table.
         */
        private AXml tableXml = null;

        private Map<Locale, AXml> localizedTableXml;

        /**
         * The time the DataObject table was changed.
         */
        private long lastModified;

        /**
         * Creates a data object instance for this table.
         *
         * @param table The table rows
         */
        public Data(DataObject[] table) {
            this.table = table;
            // Lookups can be built by several readers at once. Two racing builds of the same key
            // produce maps with equal content, and the last put simply wins.
            this.lookupMaps = new ConcurrentHashMap<>();
            this.localizedTables = new ConcurrentHashMap<>();
            this.localizedTableXml = new ConcurrentHashMap<>();
            this.tableXml = null;

            // The snapshot's creation time, not the change time of the source rows. lastModified()
            // reports it.
            this.lastModified = System.currentTimeMillis();
        }

        /**
         * Gets the lookup map of this table for a single column
         *
         * @param colName The name of the column
         * @return The lookup map
         */
        private Map<Object, ArrayList<Integer>> getLookupMap(String colName) {
            // Built on the first miss and cached under the plain column name.
            Map<Object, ArrayList<Integer>> lookup = lookupMaps.get(colName);
            if (lookup == null) {
                lookup = buildLookup(colName, null);
            }
            return lookup;
        }

        /**
         * Gets the lookup map of this table for multiple columns
         *
         * @param colNames The names of the column
         * @return The lookup map
         */
        private Map<Object, ArrayList<Integer>> getLookupMap(String[] colNames) {
            // Cached under the joined column names, e.g. {"a","b"} gives "[a, b]".
            Map<Object, ArrayList<Integer>> lookup = lookupMaps.get(getMapKey(colNames));
            if (lookup == null) {
                lookup = buildLookup(colNames, null);
            }
            return lookup;
        }

        /**
         * Gets the lookup map of this table in a given language for a single column
         *
         * @param colName The name of the column
         * @param locale The locale to use the values of
         * @return The lookup map
         */
        @SuppressWarnings ("null")
        private Map<Object, ArrayList<Integer>> getLookupMap(String colName, Locale locale) {
            // Localized columns are cached under "column(locale)", e.g. "name(de_DE)".
            // Non-localized columns share the plain map for every locale.
            if (tableDef.getColumn(colName).isLocalized()) {
                Map<Object, ArrayList<Integer>> lookup = lookupMaps.get(colName + '(' + locale + ')');
                if (lookup == null) {
                    lookup = buildLookup(colName, locale);
                }
                return lookup;
            }
            else {
                return getLookupMap(colName); // non-localized
            }
        }

        /**
         * Gets the lookup map of this table in a given language for multiple columns
         *
         * @param colNames The names of the column
         * @param locale The locale to use the values of
         * @return The lookup map
         */
        private Map<Object, ArrayList<Integer>> getLookupMap(String[] colNames, Locale locale) {
            // If any one column is localized, the whole composite key is cached under the
            // locale-suffixed name.
            for (String colName: colNames) {
                if (tableDef.getColumn(colName).isLocalized()) {
                    Map<Object, ArrayList<Integer>> lookup = lookupMaps.get(
                            getMapKey(colNames) + '(' + locale + ')');
                    if (lookup == null) {
                        lookup = buildLookup(colNames, locale);
                    }
                    return lookup;
                }
            }
            return getLookupMap(colNames); // non-localized
        }

        /**
         * Builds a lookup map for a given column
         *
         * @param colName The name of the column
         * @return The lookup map
         */
        private Map<Object, ArrayList<Integer>> buildLookup(
                String colName, Locale locale) {

            Map<Object, ArrayList<Integer>> lookup  = new HashMap<>();
            SchemaDefinition.ColumnDefinition columnDef = tableDef.getColumn(colName);
            // A null table yields an empty map. Equal values share one index list, filled in
            // ascending row order, so the first index is always the lowest matching row.
            for (int rowIdx=0; table != null && rowIdx < table.length; ++rowIdx) {
                Object attrValue = getAttrValue(columnDef, rowIdx, locale);
                ArrayList<Integer> idxList = lookup.get(attrValue);
                if (idxList == null) {
                    idxList =  new ArrayList<>(1);
                    lookup.put(attrValue, idxList);
                }
                idxList.add(rowIdx);
            }
            // The cache name here must match the name the getLookupMap variants look up, or every
            // call rebuilds the map.
            lookupMaps.put(locale == null ? colName : colName + '(' + locale + ')', lookup);
            return lookup;
        }

        /**
         * Builds a lookup map for the given columns
         *
         * @param colNames The names of the column
         * @param locale optionally localized
         * @return The lookup map
         */
        private Map<Object, ArrayList<Integer>> buildLookup(
                String[] colNames, Locale locale) {

            Map<Object, ArrayList<Integer>> lookup  = new HashMap<>();
            // Rows are grouped by the string form of their converted key values, e.g. 5 and "x"
            // give "[5, x]". Callers must build their key with getTableKey(Object[]) so it
            // matches.
            for (int rowIdx=0; table != null && rowIdx < table.length; ++rowIdx) {
                String key = getTableKey(this, colNames, rowIdx, locale);
                ArrayList<Integer> idxList = lookup.get(key);
                if (idxList == null) {
                    idxList =  new ArrayList<>(1);
                    lookup.put(key, idxList);
                }
                idxList.add(rowIdx);
            }
            String key = getMapKey(colNames);
            lookupMaps.put(locale == null ? key : key + '(' + locale + ')', lookup);
            return lookup;
        }

        /**
         * A null locale returns the base array itself. Each localized array is built once per
         * locale and cached, and null rows stay null in it.
         */
        private DataObject[] getData(Locale locale) {
            if (locale == null) {
                return table;
            }
            DataObject[] locTable = localizedTables.get(locale);
            if (locTable == null) {
                locTable = new DataObject[table.length];
                for (int i = 0; i < locTable.length; i++) {
                    if (table[i] != null)
                        locTable[i] = table[i].getLocalizedInstance(locale);
                }
                localizedTables.put(locale, locTable);
            }
            return locTable;
        }

        private DataObject getData(int rowIdx, Locale locale) {
            DataObject[] locTable = getData(locale);
            return locTable[rowIdx];
        }

        /**
         * The root is named after the node name plus "s", e.g. node "x" gives "xs". Rows are
         * deep-cloned so that stripping dto flags never touches the cached rows. The result is
         * wrapped read-only and cached per locale; the null locale uses tableXml.
         */
        private AXml getTableXml(Locale locale) {
            AXml xml;
            if (locale == null) {
                xml = tableXml;
            }
            else {
                xml = localizedTableXml.get(locale);
            }
            if (xml == null) {
                xml = AXml.createElement(tableDef.getNodeName() + 's');
                xml.addNamespaceDecl("http://www.evtator.com/xml/3.0.0/", "corpus");
                DataObject[] dtos = locale == null ? table : getData(locale);
                for (DataObject dto : dtos) {
                    AXml rowXml = dto.xml().cloneMutableDeep();
                    removeDTOFlags(rowXml);
                    xml.appendChild(rowXml);
                }
                xml = new CXmlRO(xml);
                if (locale == null) {
                    tableXml = xml;
                }
                else {
                    localizedTableXml.put(locale, xml);
                }
            }
            return xml;
        }

        private Object getAttrValue(String colName, int rowIdx, Locale locale) {
            SchemaDefinition.ColumnDefinition columnDef = tableDef.getColumn(colName);
            return getAttrValue(columnDef, rowIdx, locale);
        }

        /**
         * The raw attribute is converted to the column's Java type. Single-column lookups use
         * these objects directly as HashMap keys, so a caller's key only matches if it has that
         * same Java type.
         */
        private Object getAttrValue(SchemaDefinition.ColumnDefinition columnDef, int rowIdx, Locale locale) {
            Object attrValue = getData(rowIdx, locale).xml().getAttrObject(columnDef.getAttrName());
            attrValue = TypeConversion.toJavaType(columnDef.getJavaType(), attrValue);
            return attrValue;
        }

        /**
         * Returns whether the table is empty or not.
         *
         * @return <tt>true</tt> for empty tables, otherwise <tt>false</tt>
         */
        public boolean isEmpty() {
            return table.length == 0;
        }
    }

    /**
     * The schema definition that defines this table.
     */
    protected final SchemaDefinition schema;

    /**
     * Definition of the table represented by this cached table.
     */
    protected final SchemaDefinition.TableDefinition tableDef;

    /**
     * The data object containing all current information.
     */
    protected Data data;

    /**
     * Creates a cached table for the given table definition.
     *
     * @param schema The schema definition
     * @param tableDefinition The table definition
     */
    public AbstractCachedTable(SchemaDefinition schema, SchemaDefinition.TableDefinition tableDefinition) {
        this.schema = schema;
        this.tableDef = tableDefinition;
    }

    /* (Javadoc inherited) */
    @Override
    public abstract TableChanges reload() throws Exception;

    /**
     * Updates the contents of the cache by applying the given
     * changes to the current state of the table.
     *
     * @param lastModified The time stamp of the last modification
     * @param added All rows that were added to the table
     * @param changed All rows that were changed in the table
     * @param removed All rows that were removed from the table
     */
    public abstract void update(
            long lastModified,
            Collection<AXml> added,
            Collection<AXml> changed,
            Collection<AXml> removed);

    /**
     * Returns the name of this cached table.
     *
     * @return The table name
     */
    @Override
    public String getTableName() {
        return tableDef.getNodeName();
    }
    /**
     * Returns the definition that defines this cached table.
     *
     * @return The schema definition
     */
    @Override
    public SchemaDefinition getSchema() {
        return schema;
    }

    /**
     * Gets the last modified date for this cached table
     *
     * @return The last modified date
     */
    @SuppressWarnings ("hiding")
    @Override
    public long lastModified() {
        // Returns 0 until a snapshot has been assigned.
        return data != null ? data.lastModified : 0L;
    }

    /**
     * Gets the entry in this table that corresponds to the given record or <tt>null</tt> if an
     * entry for the given record cannot be found.
     *
     * @param key The dto key
     * @return The matching entry
     */
    @Override
    public <T extends DataObject<T>> T getEntry(DataObjectKey<T> key) {
        // Key values are read from the key's dto by attribute name. Returns the first matching
        // row, or null when there is none.
        SchemaDefinition.ColumnDefinition[] keyColumns = key.getKeyDefinition().getColumns();
        String[] attrNames = new String[keyColumns.length];
        Object[] values = new Object[keyColumns.length];
        for (int i = 0; i < keyColumns.length; i++) {
            attrNames[i] = keyColumns[i].getAttrName();
            values[i] = key.get().xml().getAttrObject(keyColumns[i].getAttrName());
        }
        DataObject[] entries = getEntries(attrNames, values);
        if (entries != null && entries.length > 0) {
            return (T)entries[0];
        }
        return null;
    }

    /* (Javadoc inherited) */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends DataObject<T>> T getEntry(DataObjectKey<T> dtoKey, Locale locale) {
        // Key values are read from the key's dto by attribute name, then resolved through the
        // composite-key lookup.
        SchemaDefinition.KeyDefinition keyDef = dtoKey.getKeyDefinition();
        DataObject dto = dtoKey.get();
        SchemaDefinition.ColumnDefinition[] cols = keyDef.getColumns();
        String[] attrs = new String[cols.length];
        Object[] vals = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            attrs[i] = cols[i].getAttrName();
            vals[i] = dto.xml().getAttrObject(attrs[i]);
        }
        return (T)getEntry(attrs, vals, locale);
    }

    /* (Javadoc inherited) */
    @Override
    public DataObject getEntry(String keyAttr, Object key) {
        return getEntry(keyAttr, key, null);
    }

    /* (Javadoc inherited) */
    @Override
    public DataObject getEntry(String keyAttr, Object key, Locale locale) {
        // data is read once, so the lookup and the row fetch both use the same snapshot even if
        // data is replaced concurrently.
        Data currData = data;
        Map<Object, ArrayList<Integer>> lookup = locale == null ?
                currData.getLookupMap(keyAttr) :
                    currData.getLookupMap(keyAttr, locale);
        // An exact HashMap match on the converted value. A key of a different Java type, such as a
        // String for a numeric column, finds nothing.
        List<Integer> idxList = lookup.get(key);
        if (idxList == null) {
            return null;
        }
        // The first element is the lowest matching row index.
        int rowIdx = idxList.get(0).intValue();
        return locale == null ? currData.table[rowIdx] : currData.getData(rowIdx, locale);
    }

    /* (Javadoc inherited) */
    @Override
    public DataObject getEntry(String[] keyAttrs, Object[] keys) {
        return getEntry(keyAttrs, keys, null);
    }

    /* (Javadoc inherited) */
    @Override
    public DataObject getEntry(String[] keyAttrs, Object[] keys, Locale locale) {
        Data currData = data;
        Map<Object, ArrayList<Integer>> lookup = locale == null ?
                currData.getLookupMap(keyAttrs) :
                currData.getLookupMap(keyAttrs, locale);
        // The key string must have the same form that buildLookup(String[], Locale) stored.
        String key = getTableKey(keys);
        List<Integer> idxList = lookup.get(key);
        if (idxList == null) {
            return null;
        }
        int rowIdx = idxList.get(0).intValue();
        DataObject[] table = locale == null ? currData.table : currData.getData(locale);
        return table[rowIdx];
    }

    /**
     * Gets a list of all entries in this table. Returns every internal, non-localized entry in this table.
     * To get localized values, use {@link #getEntries(Locale)}
     *
     * @return A list of entries
     */
    @Override
    public DataObject[] getEntries() {
        // Returns the internal array itself, not a copy, so changes made by a caller alter the
        // cached rows.
        return data.table;
    }

    /**
     * Gets a list of all entries in this table. Returns every entry in this table in the given locale.
     *
     * @param locale The locale to get this table's values in
     * @return A list of entries
     */
    @Override
    public DataObject[] getEntries(Locale locale) {
        return data.getData(locale);
    }

    /**
     * Gets all entries in this table that are associated with the given key.
     *
     * @param keyAttr The name of the key
     * @param key The key to look up
     * @return The list of entries in this table that the key corresponds to
     */
    @Override
    public DataObject[] getEntries(String keyAttr, Object key) {
        return getEntries(keyAttr, key, null);
    }

    /**
     * Gets all entries in this table that are associated with the given key. The result will return this table's values in the given locale
     *
     * @param keyAttr The name of the key
     * @param key The key to look up
     * @param locale The locale to get this table's values in
     * @return The list of entries in this table that the key corresponds to
     */
    @Override
    public DataObject[] getEntries(String keyAttr, Object key, Locale locale) {
        Data currData = data;
        Map<Object, ArrayList<Integer>> lookup = locale == null ?
                currData.getLookupMap(keyAttr) :
                    currData.getLookupMap(keyAttr, locale);
        List<Integer> idxList = lookup.get(key);
        if (idxList == null) {
            return null;
        }
        DataObject[] table = locale == null ? currData.table : currData.getData(locale);
        // Results keep table row order. No match gives null, not an empty array.
        DataObject[] result = new DataObject[idxList.size()];
        for (int ii=0; ii < idxList.size(); ++ii) {
            int rowIdx = idxList.get(ii).intValue();
            result[ii] = table[rowIdx];
        }
        return result;
    }

    /**
     * Gets all entries in this table that are associated with the given keys.
     *
     * @param keyAttrs The names of the keys
     * @param keys The keys to look up
     * @return The list of entries in this table that the key corresponds to
     */
    @Override
    public DataObject[] getEntries(String[] keyAttrs, Object[] keys) {
        return getEntries(keyAttrs, keys, null);
    }

    /**
     * Gets all entries in this table that are associated with the given keys. The result will return this table's values in the given locale
     *
     * @param keyAttrs The names of the keys
     * @param keys The keys to look up
     * @param locale The locale to get this table's values translated in
     * @return The list of entries in this table that the key corresponds to
     */
    @Override
    public DataObject[] getEntries(String[] keyAttrs, Object[] keys, Locale locale) {
        Data currData = data;
        Map<Object, ArrayList<Integer>> lookup = locale == null ?
                currData.getLookupMap(keyAttrs) :
                currData.getLookupMap(keyAttrs, locale);
        String key = getTableKey(keys);
        List<Integer> idxList = lookup.get(key);
        if (idxList == null) {
            return null;
        }
        DataObject[] table = locale == null ? currData.table : currData.getData(locale);
        DataObject[] result = new DataObject[idxList.size()];
        for (int ii=0; ii < idxList.size(); ++ii) {
            int rowIdx = idxList.get(ii).intValue();
            result[ii] = table[rowIdx];
        }
        return result;
    }

    /**
     * Gets the XML element that contains the contents of this dto table.
     *
     * @return The dto table's XML representation
     */
    @Override
    public AXml getTableXml() {
        return data.getTableXml(null);
    }

    /**
     * Gets the XML element that contains the contents of this dto table.
     *
     * @param locale The locale to return this table's data in
     * @return The dto table's XML representation
     */
    @Override
    public AXml getTableXml(Locale locale) {
        return data.getTableXml(locale);
    }

    /**
     * Clears corpus:dto_flags on this element and on every descendant. This changes the given
     * tree, so only call it on a clone.
     */
    private void removeDTOFlags(AXml dtoXml) {
        dtoXml.setDataAttr("corpus:dto_flags", null);
        for (AXml child = dtoXml.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
            removeDTOFlags(child);
        }
    }

    /**
     * Builds the map key name based on the key attributes.
     *
     * @param colNames The column names of the key attributes
     * @return The key table name
     */
    private String getMapKey(String[] colNames) {
        // Same format as the value keys: {"id","type"} gives "[id, type]".
        return Arrays.toString(colNames);
    }

    /**
     * Builds the (hash map) key based on the key attributes.
     *
     * @param currData The snapshot whose rows are read
     * @param colNames The column names of the key attributes
     * @param rowIdx The row index
     * @return The key
     */
    private String getTableKey(Data currData, String [] colNames, int rowIdx, Locale locale) {
        // Each value is converted with its column's Java type before joining, so stored keys use
        // the converted string forms.
        Object[] key =  new Object[colNames.length];
        for (int ii=0; ii < colNames.length; ++ii) {
            key[ii] = currData.getAttrValue(colNames[ii], rowIdx, locale);
        }
        return getTableKey(key);
    }

    /**
     * Builds the (hash map) key based on the key values.
     *
     * @param values The key values
     * @return The key
     */
    private String getTableKey(Object[] values) {
        // Null elements appear as "null", e.g. {5, null} gives "[5, null]". Matching is therefore
        // by string form, and 5 and "5" give the same key.
        return Arrays.toString(values);
    }
}
