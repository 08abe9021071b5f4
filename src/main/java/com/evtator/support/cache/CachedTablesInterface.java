package com.evtator.support.cache;

import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectKey;

import java.util.List;
import java.util.Locale;

/**
 * CachedTablesInterface is used to allow access
 * to the cached table entries.
 */
public interface CachedTablesInterface {

    /**
     * Get records from the given table
     *
     * @param tableName
     * @return Table records
     */
    Iterable<DataObject> getRecords(String tableName);

    /**
     * Get records from the given table by specified keys.
     *
     * @param tableName
     * @param keyAttrs
     * @param keys
     * @return Table records
     */
    Iterable<DataObject> getRecords(String tableName, List<String> keyAttrs, List<?> keys);

    /**
     * Get single record from the given table by specified key.
     *
     * @param <T>
     * @param key The record key
     * @return Table record
     */
    <T extends DataObject<T>> T getRecord(DataObjectKey<T> key);

    /**
     * CachedTablesInterface design which allows translated outputs
     * Locale 'null' should mean do not translate, but return the internal
     * language values.
     *
     */
    public interface LocalizedCachedTablesInterface extends CachedTablesInterface {

        /**
         * For locale description see {@link CachedTablesInterface}
         * {@link #getRecords(String)}
         *
         */
        Iterable<DataObject> getRecords(String tableName, Locale locale);

        /**
         * For locale description see {@link CachedTablesInterface}
         * {@link #getRecords(String, List, List)}
         *
         */
        Iterable<DataObject> getRecords(String tableName, Locale locale, List<String> keyAttrs, List<?> keys);

        /**
         * For locale description see {@link CachedTablesInterface}
         * {@link #getRecord(DataObjectKey)}
         *
         */
        <T extends DataObject<T>> T getRecord(DataObjectKey<T> key, Locale locale);

    }

}
