/*
 * Builds a test container that registers services by interface type and backs them with in-memory
 * data read from classpath XML resources. The constructor registers the asset query, cached-table,
 * permission, server-event and repository services, then adds two trait builders to the trait
 * service the container already holds. Assets come from resources/assets.xml and lookup tables
 * from resources/CachedTables.xml, both mapped through one shared schema definition. Callers
 * construct the container, set a context and call init before use, as TDDTestBase does, and call
 * destroy afterwards.
 */
package com.evtator.support.util.tdd.test;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.cache.AbstractCachedTable;
import com.evtator.support.cache.CacheService;
import com.evtator.support.cache.CachedTablesInterface;
import com.evtator.support.cache.LocalizedCachedTable;
import com.evtator.support.cache.TableChanges;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.model.DataObjectQuery;
import com.evtator.support.model.PersistenceManager;
import com.evtator.support.model.QSelect;
import com.evtator.support.model.SchemaDefinition;
import com.evtator.support.model.SchemaDefinitionImpl;
import com.evtator.support.service.ServerEvent;
import com.evtator.support.transaction.TransactionException;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.util.XMLAssetQueryBase;
import com.evtator.support.util.tdd.aggregate.asset.AssetInfoTraitBuilder;
import com.evtator.support.util.tdd.aggregate.asset.AssetQueryService;
import com.evtator.support.util.tdd.aggregate.asset.AssetRepository;
import com.evtator.support.util.tdd.aggregate.asset.AssetRepositoryImpl;
import com.evtator.support.util.tdd.container.ContainerException;
import com.evtator.support.util.tdd.container.ServerEventService;
import com.evtator.support.util.tdd.container.impl.SimpleContainerBase;
import com.evtator.support.util.tdd.permissions.PermissionService;
import com.evtator.support.util.tdd.permissions.PermissionTraitBuilder;
import com.evtator.support.util.tdd.permissions.impl.SimplePermissionService;
import com.evtator.support.util.tdd.trait.TraitService;
import com.evtator.support.util.tdd.trait.impl.SimpleTraitService;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MockupContainer extends SimpleContainerBase {
	static private Logger logger = Logger.getLogger(MockupContainer.class.getName());

	/**
	 * Shared by every inner class; its schema name is the outer key of the cached-table map and
	 * its locales drive locale matching.
	 */
	static private SchemaDefinitionImpl SCHEMA_DEF = QSchemaDef.SCHEMA_DEF;

	/**
	 * Any resource or parse failure in the inner service constructors propagates out of here. The
	 * trait service fetched below must be a SimpleTraitService, or the cast throws
	 * ClassCastException.
	 */
	public MockupContainer() throws Exception {
		addInstance(AssetQueryService.class, new MockupQueryService());
		addInstance(CachedTablesInterface.class, new CachedTablesImpl());
		addInstance(PermissionService.class, new SimplePermissionService(this));
		addInstance(ServerEventService.class, new ServerEventServiceImpl());
		addInstance(AssetRepository.class, new AssetRepositoryImpl(this));

		SimpleTraitService traitService = (SimpleTraitService)getInstance(TraitService.class);
		traitService.addTratiBuild(new AssetInfoTraitBuilder(this));
		traitService.addTratiBuild(new PermissionTraitBuilder(this));
	}

	/**
	 * Must run after construction and, in TDDTestBase, after setContext, because only then is the
	 * repository initialised.
	 */
	public void init() {
		AssetRepositoryImpl repository = (AssetRepositoryImpl)getInstance(AssetRepository.class);
		repository.init();
	}

	@Override
	public void destroy() {
		// The base teardown runs first and the repository is destroyed last.
		super.destroy();

		AssetRepositoryImpl repository = (AssetRepositoryImpl)getInstance(AssetRepository.class);
		repository.destroy();
	}

	/**
	 * Listeners are kept in registration order. Duplicates are allowed, and removal drops only the
	 * first equal entry.
	 */
	public class ServerEventServiceImpl implements ServerEventService {
		private List<ServerEventListener> listeners = new ArrayList<ServerEventListener>();

		@Override
		public void addServerEventListener(ServerEventListener listener) {
			listeners.add(listener);
		}

		@Override
		public void removeServerEventListener(ServerEventListener listener) {
			listeners.remove(listener);
		}

		/**
		 * Hands the same events array to each listener in turn. A listener that throws stops
		 * delivery to the rest. A listener must not add or remove listeners during the call, or
		 * the ArrayList iterator throws ConcurrentModificationException.
		 */
		public void notifyListener(ServerEvent... events) {
			for (ServerEventListener listener : listeners) {
				listener.handleServerEvents(events);
			}
		}
	}

	@SuppressWarnings("unused")
	private class MockupQueryService implements AssetQueryService {
		private PersistenceManager pm;
		private AXml assetsXml;
		private List<Asset> assets;

		public MockupQueryService() throws Exception {
			pm = new MockupPersistenceManager(SCHEMA_DEF);
			assets = new ArrayList<Asset>();
			// The relative path resolves against this class's package directory on the classpath.
			assetsXml = CXmlUtil.parse(MockupContainer.class.getResourceAsStream("resources/assets.xml"));

			// Walks the asset elements with find and findNext until null, mapping each into a data
			// object through the mock persistence manager.
			for (AXml assetXml = assetsXml.find("asset"); assetXml != null; assetXml = assetXml.findNext()) {
				DataObject dto = pm.mapAndAttachRecursive(assetXml);
				// The cast requires every asset element to map to an Asset, or ClassCastException
				// aborts the constructor.
				Asset asset = (Asset)dto;
				assets.add(asset);
			}
		}

		/**
		 * Registration is ignored, so no asset events are ever delivered.
		 */
		@Override
		public void addAssetEventListener(AssetEventListener listener) {
		}

		@Override
		public void removeAssetEventListener(AssetEventListener listener) {
		}

		@Override
		public Asset getAsset(long id, int version, int currversion, int ccn) {
			// FIXME currversion??
			Asset result = null;
			// Linear scan that returns the first asset matching id and version; a ccn of -1 acts
			// as a wildcard. For example, getAsset(11630, 11, -1, -1) returns the first asset with
			// id 11630 and version 11, whatever its ccn. If nothing matches, the result stays
			// null.
			for (Asset asset : assets) {
				if (id == asset.getId()) {
					if (version == asset.getVersion()) {
						if (ccn == -1 || ccn == asset.getCcn()) {
							result = asset;
							break;
						}
					}
				}
			}
			return result;
		}

		/**
		 * The query is ignored; every call returns the internal list itself, not a copy.
		 */
		@Override
		public Iterable<Asset> queryAssets(XMLAssetQueryBase query) throws Exception {
			return assets;
		}

		/**
		 * Same as the other overload: every loaded asset, regardless of the query.
		 */
		@Override
		public Iterable<Asset> queryAssets(QSelect query) throws Exception {
			return assets;
		}
	}

	@SuppressWarnings("unused")
	private class MockupPersistenceManager extends PersistenceManager {
		public MockupPersistenceManager(SchemaDefinition schema) {
			super(schema);
		}

		@Override
		public long createSequenceNumber(DataObject dataObject) {
			return 0;
		}

		@Override
		public <T extends DataObject<T>> T query(DataObjectKey<T> key) throws TransactionException {
			throw new UnsupportedOperationException();
		}

		@Override
		public DataObject[] query(AXml qbeXml) throws TransactionException {
			throw new UnsupportedOperationException();
		}

		@Override
		public <T extends DataObject> List<T> query(DataObjectQuery query) throws TransactionException {
			throw new UnsupportedOperationException();
		}
	}

	@SuppressWarnings("unused")
	private class CachedTablesImpl implements CachedTablesInterface {
		private AXml cachedTablesXml = null;
		private Map<String, Map<String, CacheService.CachedTable>> cachedTableMap = new HashMap<String, Map<String,CacheService.CachedTable>>();

		public CachedTablesImpl() throws Exception {
			cachedTablesXml = CXmlUtil.parse(MockupContainer.class.getResourceAsStream("resources/CachedTables.xml"));
			Map<String, Map<Class<DataObject>, CacheService.CachedTable>> cachedTableMapByDataObjectClass = new HashMap<String, Map<Class<DataObject>,CacheService.CachedTable>>();
			Map<String, CacheService.CachedTable> cachedTables = new HashMap<String, CacheService.CachedTable>();
			Map<Class<DataObject>, CacheService.CachedTable> cachedTablesByDataObjectClass = new HashMap<Class<DataObject>, CacheService.CachedTable>();

			// Each child of the root is one table. Its name is the element name with the last
			// character dropped, so a wrapper one character longer than the table name, for
			// instance with a trailing s, selects that table. An empty element name throws outside
			// the try and aborts construction.
			for (AXml tableXml : cachedTablesXml.findAll()) {
				SchemaDefinition.TableDefinition tableDef = SCHEMA_DEF.getTableDefinition(tableXml.getNodeName().substring(0, tableXml.getNodeName().length() - 1));
				// A table that fails to build is logged and skipped, and the remaining tables
				// still load.
				try {
					CacheService.CachedTable cachedTable = new CachedTableImpl(SCHEMA_DEF , tableDef, tableXml);
					// Keyed by the table definition's node name, which is the name getRecords and
					// getRecord later look up.
					cachedTables.put(tableDef.getNodeName(), cachedTable);
					cachedTablesByDataObjectClass.put(tableDef.getDTOFactory().getDTOClass(), cachedTable);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Load cached table " + tableDef.getNodeName() + " failed!", e);
				}
			}
			cachedTableMap.put(SCHEMA_DEF.getSchemaName(), cachedTables);
			cachedTableMapByDataObjectClass.put(SCHEMA_DEF.getSchemaName(), cachedTablesByDataObjectClass);
		}

		/**
		 * Throws ContainerException when the schema or table is absent, and also when the table is
		 * not localizable, with the same not-found message. Each call wraps the table in a new
		 * LocalizedCachedTable for the current locale, with no filter.
		 */
		private CacheService.CachedTable getCachedTable(String tableName) throws Exception {
			Map<String, CacheService.CachedTable> cachedTables = cachedTableMap.get(SCHEMA_DEF.getSchemaName());
			CacheService.CachedTableFilter filter = null;
			if (cachedTables == null) {
				throw new ContainerException("Unable to find cached tables for schema " + SCHEMA_DEF.getSchemaName() + "!");
			}
			CacheService.CachedTable table = cachedTables.get(tableName);
			if (table == null) {
				throw new ContainerException("Unable to find cached table " + tableName + "!");
			}
			Locale locale  = getLocale();
			if (table instanceof CacheService.LocalizableCachedTable) {
				return new LocalizedCachedTable((CacheService.LocalizableCachedTable) table, locale, filter);
			} else {
				throw new ContainerException("Unable to find cached table " + tableName + "!");
			}
		}

		/**
		 * Uses the context's locale when one is set, otherwise the schema default. LOCALE_ALL
		 * passes through unchanged, and any other locale is replaced by the best match among the
		 * schema locales, falling back to the default. With the "de" context from TDDTestBase, the
		 * result is whatever schema locale best matches "de".
		 */
		private Locale getLocale() {
			Locale locale = null;
			if (MockupContainer.this.getContext() != null) {
				locale = MockupContainer.this.getContext().getLocale();
			}
			if (locale == null) {
				locale = SCHEMA_DEF.getDefaultLocale();
			} else if (!locale.equals(MiscUtilities.LOCALE_ALL)) {
				Locale[] schemaLocales = SCHEMA_DEF.getLocales();
				locale = MiscUtilities.getBestMatchingLocale(locale, schemaLocales, SCHEMA_DEF.getDefaultLocale());
			}
			return locale;
		}

		@Override
		public Iterable<DataObject> getRecords(String tableName) {
			// Any failure is logged and turned into a null return, so callers that iterate the
			// result must handle null.
			try {
				CacheService.CachedTable table = getCachedTable(tableName);
				DataObject[] records = table.getEntries();
				return Arrays.asList(records);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Can't load table", e);
			}

			return null;
		}

		@Override
		public Iterable<DataObject> getRecords(String tableName, List<String> keys, List<?> values) {
			try {
				// Keys and values are paired by position, and both lists must be non-null.
				String[] keysArray = keys.toArray(new String[keys.size()]);
				Object[] valuesArray = values.toArray(new Object[values.size()]);
				CacheService.CachedTable table = getCachedTable(tableName);
				DataObject[] records = table.getEntries(keysArray, valuesArray);
				return Arrays.asList(records);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Can't load table", e);
			}

			return null;
		}

		/**
		 * Resolves the locale from the current context.
		 */
		@Override
		public <T extends DataObject<T>> T getRecord(DataObjectKey<T> key) {
			return getRecord(key, getLocale());
		}

		public <T extends DataObject<T>> T getRecord(DataObjectKey<T> key, Locale locale) {
			try {
				// A null key yields null.
				if (key == null) {
					return null;
				}

				SchemaDefinition.ColumnDefinition[] keyColumns = key.getKeyDefinition().getColumns();
				String[] attrNames = new String[keyColumns.length];
				Object[] values = new Object[keyColumns.length];

				// Builds parallel arrays of attribute names and values from the key's definition
				// columns, reading each value from the key object's XML.
				for (int i = 0; i < keyColumns.length; i++) {
					attrNames[i] = keyColumns[i].getAttrName();
					values[i] = key.get().xml().getAttrObject(keyColumns[i].getAttrName());
				}

				// The table is found by the key object's base element name, and the first matching
				// entry is returned; no match or any failure returns null.
				CacheService.CachedTable cachedTable = getCachedTable(key.get().getBaseElementName());
				DataObject[] entries = cachedTable.getEntries(attrNames, values);

				if (entries != null && entries.length > 0) {
					return (T)entries[0];
				}

			} catch (Exception e) {
				logger.log(Level.WARNING, "Can't load table", e);
			}

			return null;
		}
	}

	/**
	 * Snapshot table filled once from the XML wrapper element. Rows are the children named after
	 * the table's node name, each built by the table's DTO factory.
	 */
	private class CachedTableImpl extends AbstractCachedTable {

		public CachedTableImpl(SchemaDefinition schema, SchemaDefinition.TableDefinition tableDefinition, AXml cachedData) throws Exception {
			super(schema, tableDefinition);

			List<DataObject> objs = new ArrayList<DataObject>();

			for (AXml row : cachedData.findAll(tableDefinition.getNodeName())) {
				DataObject obj = tableDefinition.getDTOFactory().newDTOInstance(row);
				objs.add(obj);
			}

			// Assigns the inherited data field only after the base constructor has run.
			data = new Data(objs.toArray(new DataObject[objs.size()]));
		}

		@Override
		public TableChanges reload() throws Exception {
			return null;
		}

		@Override
		public void update(long lastModified, Collection<AXml> newEntries, Collection<AXml> modifiedEntries,
				Collection<AXml> removedEntries) {
		}

		@Override
		public boolean isDatabase() {
			return true;
		}

	}

}
