package com.evtator.support.cache;

import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.model.SchemaDefinition;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.util.ArrayList;
import java.util.Locale;

/**
 * <p>
 * A cached table that wraps a localizable cached table and hands it out in a {@link Locale}.
 * </p>
 * <p>
 * The localized wrapper needs to be constructed at access time of a table to hand out a
 * localized version of a table.
 * </p>
 *
 */
public class LocalizedCachedTable implements CacheService.CachedTable {
    /**
     * The cached table to localize and to hand out
     */
    private CacheService.LocalizableCachedTable cachedTable;

    /**
     * The user Locale of this table to hand out.
     * Locale can be <tt>null</tt>.
     */
    private Locale locale;

    /**
     * Filter to transform the contents of the cached table.
     */
    private CacheService.CachedTableFilter filter;

    /**
     * <p>
     * Creates a cached table for the given locale. The locale can be <tt>null</tt>.
     * The refresh is only done on the underlying localizable cached table. If a filter is
     * used to transform the contents, it will be used in the localized instance, too.
     * </p>
     *
     * @param cachedTable The localizable cached table to wrap
     * @param locale The user locale, may be <tt>null</tt>
     * @param filter Filter instance to transform the given dto
     */
    public LocalizedCachedTable(CacheService.LocalizableCachedTable cachedTable, Locale locale,
            CacheService.CachedTableFilter filter) {
        // Only holds references. All data and reloads stay in the wrapped table, so a new wrapper
        // per access is cheap.
        this.cachedTable = cachedTable;
        this.locale = locale;
        this.filter = filter;
    }

    /* (Javadoc inherited) */
    @Override
    public SchemaDefinition getSchema() {
        return cachedTable.getSchema();
    }

    /* (Javadoc inherited) */
    @Override
    public String getTableName() {
        return cachedTable.getTableName();
    }

    /* (Javadoc inherited) */
    @Override
    public long lastModified() {
        return cachedTable.lastModified();
    }

    /* (Javadoc inherited) */
    @Override
    public boolean isDatabase() {
        return cachedTable.isDatabase();
    }

    /* (Javadoc inherited) */
    @Override
    public <T extends DataObject<T>> T getEntry(DataObjectKey<T> dtoKey) {
        // The filter only sees non-null entries. If the filter returns null, so does this method.
        DataObject<T> dto = cachedTable.getEntry(dtoKey, locale);
        if (filter != null && dto != null) {
            return (T)filter.filter(dto);
        }
        return (T)dto;
    }

    /* (Javadoc inherited) */
    @Override
    public DataObject getEntry(String keyAttr, Object key) {
        DataObject dto = cachedTable.getEntry(keyAttr, key, locale);
        if (filter != null && dto != null) {
            return filter.filter(dto);
        }
        return dto;
    }

    /* (Javadoc inherited) */
    @Override
    public DataObject getEntry(String[] keyAttrs, Object[] keys) {
        DataObject dto = cachedTable.getEntry(keyAttrs, keys, locale);
        if (filter != null && dto != null) {
            return filter.filter(dto);
        }
        return dto;
    }

    /* (Javadoc inherited) */
    @Override
    public DataObject[] getEntries() {
        // Never returns null: a null result becomes an empty array. With a filter set, dropped
        // rows shorten the array.
        DataObject[] dtos = cachedTable.getEntries(locale);
        if (filter != null && dtos != null) {
            return filterDTOs(dtos);
        }
        return dtos != null ? dtos : new DataObject[0];
    }

    /* (Javadoc inherited) */
    @Override
    public DataObject[] getEntries(String keyAttr, Object key) {
        DataObject[] dtos = cachedTable.getEntries(keyAttr, key, locale);
        if (filter != null && dtos != null) {
            return filterDTOs(dtos);
        }
        return dtos != null ? dtos : new DataObject[0];
    }

    /* (Javadoc inherited) */
    @Override
    public DataObject[] getEntries(String[] keyAttrs, Object[] keys) {
        DataObject[] dtos = cachedTable.getEntries(keyAttrs, keys, locale);
        if (filter != null && dtos != null) {
            return filterDTOs(dtos);
        }
        return dtos != null ? dtos : new DataObject[0];
    }

    /* (Javadoc inherited) */
    @Override
    public AXml getTableXml() {
        // Without a filter, returns the wrapped table's cached read-only XML. With a filter,
        // builds a new mutable element on every call from the filtered rows. The rows are cloned
        // so that removing flags leaves the cached dtos unchanged.
        if (filter == null) {
            return cachedTable.getTableXml(locale);
        }
        AXml tableXml = AXml.createElement(cachedTable.getTableName() + 's');
        DataObject[] dtos = getEntries();
        for (DataObject dto : dtos) {
            AXml rowXml = dto.xml().cloneMutableDeep();
            DXml.removeFlagsRecursive(rowXml);
            tableXml.appendChild(rowXml);
        }
        return tableXml;
    }

    /* (Javadoc inherited) */
    @Override
    public TableChanges reload() throws Exception {
        // Delegates to the wrapped table. The wrapper caches nothing itself, so there is nothing
        // here to invalidate.
        return cachedTable.reload();
    }

    /**
     * Filters a given array of dto. Each dto of the array will be transformed by the filter.
     * Dtos for which the filter returns <tt>null</tt> are dropped.
     *
     * @param dtos The original dto array to transform
     * @return
     *    The transformed dto array. May be <tt>empty</tt>, in particular if the result of the transformation was empty for every
     * given dto.
     */
    private DataObject[] filterDTOs(DataObject[] dtos) {
        // Keeps input order and drops rows for which the filter returns null.
        ArrayList<DataObject> newDTOs = new ArrayList<DataObject>();
        for (int ii=0; ii<dtos.length; ++ii) {
            DataObject newDTO = filter.filter(dtos[ii]);
            if (newDTO != null) {
                newDTOs.add(newDTO);
            }
        }
        return newDTOs.toArray(new DataObject[newDTOs.size()]);
    }

}
