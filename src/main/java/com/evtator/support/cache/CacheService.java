package com.evtator.support.cache;

import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.model.SchemaDefinition;
import com.evtator.support.service.ServerEvent;
import com.evtator.support.service.Service;
import com.evtator.support.service.StaticService;
import com.evtator.support.xml.AXml;

import java.util.List;
import java.util.Locale;

/**
 * <p>
 * Cache service that provides access to a list of cached tables.
 * It manages the internal update and synchronization of cached tables.
 * </p>
 * <p>
 * The cache service is able to build internal tables (like look up keys)
 * or to filter the content on the current users rights (like asset rights).
 * To access the cached tables use the method {@link #getCachedTable(String, Locale, CachedTableFilter)}.
 * </p>
 *
 */
@Service.ExecutionRange (isLocalOnly = true)
public interface CacheService extends StaticService {
    // Names of the event target and event type used for cache refresh events.
    public static final String EVENTTARGET = "CacheManager";
    public static final String EVENTTYPE_REFRESH = "refresh";

    // Transforms each row that LocalizedCachedTable hands out. It receives only non-null rows.
    // Returning null drops the row from arrays and makes a single-entry lookup return null.
    // Whole-table XML is rebuilt from the filtered rows whenever a filter is set. The filter can
    // also return a different or modified dto, so rights-based trimming of rows is possible here.
    public static interface CachedTableFilter {
        /**
         * Must not change the dto it receives in place, because without a filter that same
         * instance is handed out from the shared cache.
         */
        public DataObject<?> filter(DataObject<?> dtoOrig);
    }

    /**
     * Provides access to dto tables contained in a corpus.
     *
     * @param tableName The name of the cached table
     * @return The cached table given by name
     */
    public CachedTable getCachedTable(String tableName, Locale locale, CachedTableFilter filter);

    /**
     * Returns the cached table instance for the given table name. If the database has no
     * table with the given name the method returns <tt>null</tt>.
     *
     * @param tableName The table name
     * @param locale The locale to get the table's values in. May be <tt>null</tt>
     * @return The cached table instance for the given table name, may be <tt>null</tt> if there's no table with the name
     */
    public CachedTable getCachedTable(String tableName, Locale locale);

    /**
     * Returns the cached table instance for the given table name. If the database has no
     * table with the given name the method returns <tt>null</tt>.
     *
     * @param schemaName the schema name
     * @param tableName The table name
     * @return The cached table instance for the given table name, may be <tt>null</tt> if there's no table with the name
     */
    public CachedTable getCachedTable(String schemaName, String tableName, Locale locale, CachedTableFilter filter);

    /**
     * Returns the cached table instance for the given table name. If the database has no
     * table with the given name the method returns <tt>null</tt>.
     *
     * @param schemaName the schema name
     * @param tableName The table name
     * @param locale The locale to get the table's values in. May be <tt>null</tt>
     * @return The cached table instance for the given table name, may be <tt>null</tt> if there's no table with the name
     */
    public CachedTable getCachedTable(String schemaName, String tableName, Locale locale);

    /**
     * Returns a list of all given cached tables.
     *
     * @param tableNames List of tables names, see {@link CachedTable#getTableName()}
     * @param locale The locale to translate all cached tables in
     * @return A list of all given cached tables
     */
    public AXml getCachedTablesXml(String[] tableNames, Locale locale);

    /**
     * Returns a list of all given cached tables.
     *
     * @param schemaName the schema name
     * @param tableNames List of tables names, see {@link CachedTable#getTableName()}
     * @param locale The locale to translate all cached tables in
     * @return A list of all given cached tables
     */
    public AXml getCachedTablesXml(String schemaName, String[] tableNames, Locale locale);

    /**
     * Gets the entry in this table that corresponds to the given record or <tt>null</tt> if the table does not contain
     * an entry for the given record.
     *
     * @param dtoKey The dto key
     * @return The matching entry
     */
    public <T extends DataObject<T>> T getEntry(DataObjectKey<T> dtoKey);

    /**
     * Gets the entry in this table that corresponds to the given record or <tt>null</tt> if the table does not contain
     * an entry for the given record. The result will return this table's values in the given locale
     *
     * @param dtoKey The dto key
     * @param locale The locale to get this table's values in
     * @return The matching entry
     */
    public <T extends DataObject<T>> T getEntry(DataObjectKey<T> dtoKey, Locale locale);

    /**
     * Calls the refresh for a cached table that corresponds to the given event list.
     *
     * @param tableName Name of the cached table
     * @param events Events that may concern the table
     */
    public void updateCachedTable(String tableName, List<ServerEvent> events);

    /**
     * Calls the refresh for a cached table that corresponds to the given event list.
     *
     * @param schemaName Schema name
     * @param tableName Name of the cached table
     * @param events Events that may concern the table
     */
    public void updateCachedTable(String schemaName, String tableName, List<ServerEvent> events);

    /**
     * Calls the refresh for all cached table that corresponds to the given event list.
     *
     * @param events Events that may concern the cached tables
     */
    public void updateAllCachedTables(List<ServerEvent> events);

    /**
     * General interface for the access to cached tables. Read only.
     *
     * Tables that are managed by the cache service have to comply this
     * interface.
     *
     */
    public static interface CachedTable {
        /**
         * Returns the name of this cached table.
         *
         * @return The table name
         */
        public String getTableName();

        /**
         * Gets the schema definition of this cached table. May be <tt>null</tt> if
         * the cached table is not defined in a valid corpus definition.
         *
         * @return The schema definition
         */
        public SchemaDefinition getSchema();

        /**
         * Returns whether this table is internal, i.e. a database table, or
         * external, i.e. a file table.
         *
         * @return <tt>true</tt> for database tables, otherwise <tt>false</tt>
         */
        public boolean isDatabase();

        /**
         * Gets the entry in this table that corresponds to the given record or <tt>null</tt> if an
         * entry for the given record cannot be found.
         *
         * @param <T>
         *            {@link DataObject} or subclass of it
         * @param dtoKey The dto key
         * @return The matching entry
         */
        @Deprecated
        public <T extends DataObject<T>> T getEntry(DataObjectKey<T> dtoKey);

        /**
         * Gets the entry in this table that corresponds to the given key or <tt>null</tt>
         * if an entry for the given key cannot be found. The key may consist of more than
         * one column. For each entry of the key a column may be specified.
         * <p>
         * All entries in this table are evaluated in a plain string comparison. No
         * type specific conversion is done when comparing the key value and the
         * column value.
         * </p>
         *
         * @param keyName The key column name
         * @param key The key value
         * @return The matching entry, may be <tt>null</tt>
         */
        public DataObject getEntry(String keyName, Object key);

        /**
         * Gets the entry in this table that corresponds to the given key or <tt>null</tt>
         * if an entry for the given key cannot be found. The key may consist of more than
         * one column. For each entry of the key a column may be specified.
         * <p>
         * All entries in this table are evaluated in a plain string comparison. No
         * type specific conversion is done when comparing the key value and the
         * column value.
         * </p>
         *
         * @param keyNames The key column names
         * @param keys The key values
         * @return The matching entry, may be <tt>null</tt>
         */
        public DataObject getEntry(String[] keyNames, Object[] keys);

        /**
         * Gets a list of all entries in this table.
         *
         * @return A list of all entries. Never <tt>null</tt>
         */
        public DataObject[] getEntries();

        /**
         * Gets all entries in this table that are associated with the given key. The
         * key must consist of the corresponding values of the given key column name.
         * If a column is marked as key column but only data from this column is
         * selected, there may be one or more than one entry for the given key. I.e.
         * partly key values (where not all values of a composed key are equal to the
         * underlying composed key in the table) may be ambiguous in the result table
         * and thus multiple entries may be returned.
         *
         * @param keyName The key column name
         * @param key The key value
         * @return The list of entries in this table that the key corresponds to or
         *   <tt>null</tt> if the table does not contain an entry for the given key.
         */
        public DataObject[] getEntries(String keyName, Object key);

        /**
         * Gets all entries in this table that are associated with the given key. The
         * key must consist of the corresponding values of the given key column name.
         * If a column is marked as key column but only data from this column is
         * selected, there may be one or more than one entry for the given key. I.e.
         * partly key values (where not all values of a composed key are equal to the
         * underlying composed key in the table) may be ambiguous in the result table
         * and thus multiple entries may be returned.
         *
         * @param keyName The key column names
         * @param key The key values
         * @return The list of entries in this table that the key corresponds to or
         *   <tt>null</tt> if the table does not contain an entry for the given key.
         */
        public DataObject[] getEntries(String[] keyName, Object[] key);

        /**
         * Gets the XML element that contains the contents of this dto table.
         *
         * @return The dto table's XML representation
         */
        public AXml getTableXml();

        /**
         * Reloads the contents of this cached table.
         *
         * @return The changes of the table
         * @throws Exception If the table cannot be reloaded
         */
        public TableChanges reload() throws Exception;

        /**
         * Gets the last modified date for this cached table
         *
         * @return The last modified date
         */
        public long lastModified();
    }

    /**
     * Extension of internal representation of the cached table.
     *
     * They support localization.
     *
     */
    public static interface LocalizableCachedTable extends CachedTable {

        /**
         * Gets the entry in this table that corresponds to the given record or <tt>null</tt> if an
         * entry for the given record cannot be found.
         *
         * @param dtoKey The dto key
         * @param locale The locale to get this table's values in, may be <tt>null</tt>
         * @return The matching entry
         */
        public <T extends DataObject<T>> T getEntry(DataObjectKey<T> dtoKey, Locale locale);

        /**
         * Gets the entry in this table in the given locale that corresponds to the given key or <tt>null</tt>
         * if an entry for the given key cannot be found. The key may consist of more than
         * one column. For each entry of the key a column may be specified.
         * <p>
         * All entries in this table are evaluated in a plain string comparison. No
         * type specific conversion is done when comparing the key value and the
         * column value.
         * </p>
         *
         * @param keyName The key column name
         * @param key The key value
         * @param locale The locale to get this table's values in, may be <tt>null</tt>
         * @return The matching entry, may be <tt>null</tt>
         */
        public DataObject getEntry(String keyName, Object key, Locale locale);

        /**
         * Gets the entry in this table in the given locale that corresponds to the given key or <tt>null</tt>
         * if an entry for the given key cannot be found. The key may consist of more than
         * one column. For each entry of the key a column may be specified.
         * <p>
         * All entries in this table are evaluated in a plain string comparison. No
         * type specific conversion is done when comparing the key value and the
         * column value.
         * </p>
         *
         * @param keyNames The key column names
         * @param keys The key values
         * @param locale The locale to get this table's values in, may be <tt>null</tt>
         * @return The matching entry, may be <tt>null</tt>
         */
        public DataObject getEntry(String keyNames[], Object keys[], Locale locale);

        /**
         * Gets a list of all entries in this table in the given locale.
         *
         * @param locale The locale to get this table's values in, may be <tt>null</tt>
         * @return A list of all entries. Never <tt>null</tt>
         */
        public DataObject[] getEntries(Locale locale);

        /**
         * Gets all entries in this table in the given locale that are associated with the given key. The
         * key must consist of the corresponding values of the given key column name.
         * If a column is marked as key column but only data from this column is
         * selected, there may be one or more than one entry for the given key. I.e.
         * partly key values (where not all values of a composed key are equal to the
         * underlying composed key in the table) may be ambiguous in the result table
         * and thus multiple entries may be returned.
         *
         * @param keyName The key column name
         * @param key The key value
         * @param locale The locale to get this table's values in, may be <tt>null</tt>
         * @return The list of entries in this table that the key corresponds to or
         *   <tt>null</tt> if the table does not contain an entry for the given key.
         */
        public DataObject[] getEntries(String keyName, Object key, Locale locale);

        /**
         * Gets all entries in this table in the given locale that are associated with the given key. The
         * key must consist of the corresponding values of the given key column name.
         * If a column is marked as key column but only data from this column is
         * selected, there may be one or more than one entry for the given key. I.e.
         * partly key values (where not all values of a composed key are equal to the
         * underlying composed key in the table) may be ambiguous in the result table
         * and thus multiple entries may be returned.
         *
         * @param keyName The key column names
         * @param key The key values
         * @param locale The locale to get this table's values in, may be <tt>null</tt>
         * @return The list of entries in this table that the key corresponds to or
         *   <tt>null</tt> if the table does not contain an entry for the given key.
         */
        public DataObject[] getEntries(String[] keyName, Object[] key, Locale locale);

        /**
         * Gets the XML element in the given locale that contains the contents of this dto table.
         *
         * @param locale The locale to return this table in, may be <tt>null</tt>
         * @return The dto table's XML representation
         */
        public AXml getTableXml(Locale locale);

    }
}
