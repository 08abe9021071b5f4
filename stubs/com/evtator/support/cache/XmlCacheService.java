/*
 * Stand-in for the server's CacheService (the cached master data of the corpus database server,
 * which is not part of this library). It serves the cached tables of the corpus schema from an
 * XML file holding one element per table, named after the table plus "s", with the rows as
 * children (the format of CachedTable.getTableXml): <tables><partys><party id="1" .../></partys>...
 * Register it with LocalServiceLocator.registerStatic(CacheService.class, new XmlCacheService(file)).
 */
package com.evtator.support.cache;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.model.SchemaDefinition;
import com.evtator.support.service.ServerEvent;
import com.evtator.support.service.ServiceConfig;
import com.evtator.support.service.StaticServiceRef;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A CacheService over the tables of an XML file; reloading or updating a table reads the file
 * again and applies the differences.
 */
public class XmlCacheService implements CacheService {

	private final File file;
	private static final SchemaDefinition schema = QSchemaDef.SCHEMA_DEF;
	private final Map<String, XmlCachedTable> tables = new ConcurrentHashMap<String, XmlCachedTable>();

	public XmlCacheService(File file) throws Exception {
		this.file = file;
		for (AXml tableXml : CXmlUtil.parse(file).findAll()) {
			XmlCachedTable table = new XmlCachedTable(tableXml.getNodeName().replaceFirst("s$", ""));
			table.reload();
			tables.put(table.getTableName(), table);
		}
	}

	/** The rows of the table in the file, or none. */
	private List<DataObject> readRows(SchemaDefinition.TableDefinition tableDef) throws Exception {
		List<DataObject> rows = new ArrayList<DataObject>();
		AXml tableXml = CXmlUtil.parse(file).find(tableDef.getNodeName() + "s");
		if (tableXml != null) {
			for (AXml row : tableXml.findAll(tableDef.getNodeName())) {
				rows.add(tableDef.getDTOFactory().newDTOInstance(row.cloneDeep()));
			}
		}
		return rows;
	}

	private class XmlCachedTable extends AbstractCachedTable {

		XmlCachedTable(String tableName) {
			super(QSchemaDef.SCHEMA_DEF, QSchemaDef.SCHEMA_DEF.getTableDefinition(tableName));
			if (tableDef == null) {
				throw new IllegalArgumentException("unknown table: " + tableName);
			}
		}

		/** Reads the table again and reports the rows added, changed and removed by primary key. */
		@Override
		public synchronized TableChanges reload() throws Exception {
			TableChanges changes = new TableChanges();
			Map<Object, DataObject> old = byKey(data != null ? getEntries() : new DataObject[0]);
			Map<Object, DataObject> rows = byKey(readRows(tableDef).toArray(new DataObject[0]));
			for (Map.Entry<Object, DataObject> row : rows.entrySet()) {
				DataObject oldRow = old.remove(row.getKey());
				if (oldRow == null) {
					changes.newEntries.add(row.getValue());
				} else if (!oldRow.xml().toString().equals(row.getValue().xml().toString())) {
					changes.modifiedEntries.add(row.getValue());
				}
			}
			changes.removedEntries.addAll(old.values());
			data = new Data(rows.values().toArray(new DataObject[rows.size()]));
			return changes;
		}

		@Override
		public synchronized void update(long lastModified, Collection<AXml> added, Collection<AXml> changed, Collection<AXml> removed) {
			Map<Object, DataObject> rows = byKey(getEntries());
			for (AXml row : removed) {
				rows.remove(tableDef.getDTOFactory().newDTOInstance(row.cloneDeep()).getPrimaryKey());
			}
			List<AXml> put = new ArrayList<AXml>(added);
			put.addAll(changed);
			for (AXml row : put) {
				DataObject dto = tableDef.getDTOFactory().newDTOInstance(row.cloneDeep());
				rows.put(dto.getPrimaryKey(), dto);
			}
			data = new Data(rows.values().toArray(new DataObject[rows.size()]));
		}

		private Map<Object, DataObject> byKey(DataObject[] rows) {
			Map<Object, DataObject> result = new LinkedHashMap<Object, DataObject>();
			for (DataObject row : rows) {
				result.put(row.getPrimaryKey(), row);
			}
			return result;
		}

		@Override
		public boolean isDatabase() {
			return true;
		}
	}

	private XmlCachedTable getTable(String schemaName, String tableName) {
		XmlCachedTable table = schema.getSchemaName().equals(schemaName) ? tables.get(tableName) : null;
		if (table == null) {
			throw new IllegalArgumentException("no cached table: " + schemaName + "." + tableName);
		}
		return table;
	}

	@Override
	public CachedTable getCachedTable(String tableName, Locale locale, CachedTableFilter filter) {
		return getCachedTable(schema.getSchemaName(), tableName, locale, filter);
	}

	@Override
	public CachedTable getCachedTable(String tableName, Locale locale) {
		return getCachedTable(tableName, locale, null);
	}

	@Override
	public CachedTable getCachedTable(String schemaName, String tableName, Locale locale, CachedTableFilter filter) {
		return new LocalizedCachedTable(getTable(schemaName, tableName), locale, filter);
	}

	@Override
	public CachedTable getCachedTable(String schemaName, String tableName, Locale locale) {
		return getCachedTable(schemaName, tableName, locale, null);
	}

	@Override
	public AXml getCachedTablesXml(String[] tableNames, Locale locale) {
		return getCachedTablesXml(schema.getSchemaName(), tableNames, locale);
	}

	@Override
	public AXml getCachedTablesXml(String schemaName, String[] tableNames, Locale locale) {
		AXml result = AXml.createElement("tables");
		for (String tableName : tableNames) {
			result.appendChild(getTable(schemaName, tableName).getTableXml(locale).cloneDeep());
		}
		return result;
	}

	@Override
	public <T extends DataObject<T>> T getEntry(DataObjectKey<T> dtoKey) {
		return getTable(schema.getSchemaName(), dtoKey.get().getBaseElementName()).getEntry(dtoKey);
	}

	@Override
	public <T extends DataObject<T>> T getEntry(DataObjectKey<T> dtoKey, Locale locale) {
		return getTable(schema.getSchemaName(), dtoKey.get().getBaseElementName()).getEntry(dtoKey, locale);
	}

	@Override
	public void updateCachedTable(String tableName, List<ServerEvent> events) {
		updateCachedTable(schema.getSchemaName(), tableName, events);
	}

	@Override
	public void updateCachedTable(String schemaName, String tableName, List<ServerEvent> events) {
		try {
			getTable(schemaName, tableName).reload();
		} catch (Exception e) {
			throw new IllegalStateException("reload of cached table " + tableName + " failed", e);
		}
	}

	@Override
	public void updateAllCachedTables(List<ServerEvent> events) {
		for (String tableName : new ArrayList<String>(tables.keySet())) {
			updateCachedTable(tableName, events);
		}
	}

	private volatile State state = State.AVAILABLE;

	@Override
	public void setStaticServiceRef(StaticServiceRef staticServiceRef) {
	}

	@Override
	public void setServiceConfig(ServiceConfig serviceConfig) {
	}

	@Override
	public void open() {
	}

	@Override
	public void start() {
		state = State.AVAILABLE;
	}

	@Override
	public void stop() {
		state = State.STOPPED;
	}

	@Override
	public void close() {
		stop();
	}

	@Override
	public void closeForce() {
		stop();
	}

	@Override
	public void restart(ServiceConfig serviceConfig) {
		start();
	}

	@Override
	public boolean isAvailable() {
		return state == State.AVAILABLE;
	}

	@Override
	public boolean isAvailable(String serviceType) {
		return isAvailable();
	}
}
