/*
 * Serves cached table records by looking up the CacheService through ServiceLocator on every call
 * and using the Platform locale, so results come back translated. Array results are returned as
 * Arrays.asList views.
 */
package com.evtator.support.cache;

import com.evtator.support.context.Platform;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.service.ServiceLocator;

import java.util.Arrays;
import java.util.List;

/**
 * Default implementation of the cache provider to access cached tables.
 */
public class DefaultCachedTablesProvider implements CachedTablesInterface {

    /* (Javadoc inherited) */
    @Override
    public Iterable<DataObject> getRecords(String tableName) {
        CacheService cacheService = ServiceLocator.getStaticService(CacheService.class);
        // By the CacheService contract, a name with no matching table gives null here.
        CacheService.CachedTable table = cacheService.getCachedTable(tableName, Platform.getLocale());
        DataObject[] records = table.getEntries();
        // Arrays.asList gives a fixed-size list backed by the records array and does not copy it.
        return Arrays.<DataObject>asList(records);
    }

    /* (Javadoc inherited) */
    @Override
    public Iterable<DataObject> getRecords(String tableName, List<String> keys, List<?> values) {
        CacheService cacheService = ServiceLocator.getStaticService(CacheService.class);
        CacheService.CachedTable table = cacheService.getCachedTable(tableName, Platform.getLocale());
        // Keys and values are paired by position, so both lists must be the same length and order.
        String[] keysArray = keys.toArray(new String[keys.size()]);
        Object[] valuesArray = values.toArray(new Object[values.size()]);
        DataObject[] records = table.getEntries(keysArray, valuesArray);
        return Arrays.<DataObject>asList(records);
    }

    @Override
    public <T extends DataObject<T>>T getRecord(DataObjectKey<T> key) {
        CacheService cacheService = ServiceLocator.getStaticService(CacheService.class);
        // No table name is passed, because the service resolves the entry from the key alone.
        return cacheService.getEntry(key, Platform.getLocale());
    }

}
