/*
 * Holds schema metadata in memory. A schema maps node names and query-table classes to table
 * definitions, and each table owns its columns, named keys and foreign keys. Tables and columns
 * are split into a static set and a runtime set, and every lookup checks the static set before the
 * runtime one. Setup runs bottom-up: columns are given to a table, which links each column back to
 * it, and tables are given to the schema, which links each table back to the schema. Under Java
 * serialization, the schema, table and column objects are written as name-only proxies and
 * resolved again through the SchemaDefinitions registry.
 */
package com.evtator.support.model;

import com.evtator.support.util.MiscUtilities;
import com.evtator.support.util.TypeConversion;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Top-level schema object; the nested classes build its tables, columns and keys, and this class
 * indexes the tables and holds the locale settings.
 */
public class SchemaDefinitionImpl implements SchemaDefinition {

	/**
	 * Used by the serialization proxies as the registry key, so it must match the name under which
	 * SchemaDefinitions returns this schema.
	 */
	public String schemaName;

	public SchemaDefinitionImpl(String schemaName) {
		this.schemaName = schemaName;
	}

	@Override
	public String getSchemaName() {
		return schemaName;
	}

	/**
	 * Mutable column description; every setter returns this, so a column can be built in one
	 * chained expression before it is handed to a table.
	 */
	public static class ColumnDefinitionImpl implements ColumnDefinition {

		/**
		 * Back-reference filled in by TableDefinitionImpl.setStaticColumns or setRuntimeColumns;
		 * ColumnDefinitionProxy needs it to find the schema and node name.
		 */
		public TableDefinition tableDef;
		public String sqlName;
		public int sqlType;
		public String attrName;
		/**
		 * The nine-argument constructor replaces null or empty with "main", so columns built that
		 * way never hold a missing trait name.
		 */
		public String traitName;
		/**
		 * May stay null; getTraitPropertyName then falls back to attrName.
		 */
		public String traitPropertyName;
		public TypeConversion.JavaType javaType;
		public String format;
		public String defaultValue;
		public boolean isNotNull;
		public boolean isLocalized;
		public boolean isOverwritable;
		public boolean isReadOnly;
		public String featureKey;
		/**
		 * Raw flag only; getter isUserModifiable also requires isReadOnly to be false.
		 */
		public boolean isUserModifiable;
		public boolean isLegacyOnly;
		public boolean isTCN;
		public boolean isDisplay;
		public boolean isXmlAttr;
		public boolean isNoDuplication;
		public boolean isNonDB;

		/**
		 * Shorthand for a main-trait column with trait property equal to attrName,
		 * user-modifiable, not legacy-only and without a feature key; all other flags start false
		 * and format and default value start null.
		 */
		public ColumnDefinitionImpl(String sqlName, int sqlType, String attrName, TypeConversion.JavaType javaType) {
			this(sqlName, sqlType, attrName, null, null, true, false, null, javaType);
		}

		/**
		 * @param traitName if null, it is assumed to be main
		 * @param traitPropertyName if null, behaves like traitPropertyName=attrName
		 * @param userModifiable can value be modified via datamodel methods
		 * @param legacyOnly if true, value can only be used in legacy datamodel, not in new datamodel
		 */
		public ColumnDefinitionImpl(String sqlName, int sqlType, String attrName, String traitName, String traitPropertyName, boolean userModifiable, boolean legacyOnly, String featureKey, TypeConversion.JavaType javaType) {
			// A trait name of null or "" both become "main", so callers may pass either for the
			// default trait.
			if (traitName == null || traitName.isEmpty()) {
				traitName = "main";
			}
			this.sqlName = sqlName;
			this.sqlType = sqlType;
			this.attrName = attrName;
			this.traitName = traitName;
			this.traitPropertyName = traitPropertyName;
			this.isUserModifiable = userModifiable;
			this.isLegacyOnly = legacyOnly;
			this.featureKey = featureKey;
			this.javaType = javaType;
		}

		/**
		 * Copies values through the source's getters, so derived results are frozen into plain
		 * fields: for a ColumnDefinitionImpl source with traitPropertyName null and attrName
		 * "price", the copy stores "price"; with userModifiable true and readOnly true, the copy
		 * stores isUserModifiable false. The table link is not copied, so the copy is unattached
		 * until a table's column setter runs.
		 */
		public ColumnDefinitionImpl(ColumnDefinition columnDef) {
			sqlName = columnDef.getSQLName();
			sqlType = columnDef.getSQLType();
			attrName = columnDef.getAttrName();
			traitName = columnDef.getTraitName();
			traitPropertyName = columnDef.getTraitPropertyName();
			javaType = columnDef.getJavaType();
			format = columnDef.getFormat();
			defaultValue = columnDef.getDefaultValue();
			isNotNull = columnDef.isNotNull();
			isLocalized = columnDef.isLocalized();
			isOverwritable = columnDef.isOverwritable();
			isReadOnly = columnDef.isReadOnly();
			isUserModifiable = columnDef.isUserModifiable();
			isLegacyOnly = columnDef.isLegacyModelOnly();
			isTCN = columnDef.isTCN();
			isDisplay = columnDef.isDisplay();
			isXmlAttr = columnDef.isXmlAttr();
			isNoDuplication = columnDef.isNoDuplication();
			isNonDB = columnDef.isNonDB();
		}

		@Override
		public void setTableDefinition(TableDefinition tableDef) {
			this.tableDef = tableDef;
		}

		@Override
		public TableDefinition getTableDefinition() {
			return tableDef;
		}

		@Override
		public String getSQLName() {
			return sqlName;
		}

		@Override
		public int getSQLType() {
			return sqlType;
		}

		@Override
		public String getAttrName() {
			return attrName;
		}

		@Override
		public String getTraitName() {
			return traitName;
		}

		@Override
		public String getFeatureKey() {
			return featureKey;
		}

		@Override
		public String getTraitPropertyName() {
			// Example: attrName "price" with no trait property yields "price"; an explicit
			// "amount" yields "amount".
			return (traitPropertyName != null) ? traitPropertyName : attrName;
		}

		@Override
		public TypeConversion.JavaType getJavaType() {
			return javaType;
		}

		@Override
		public String getDefaultValue() {
			return defaultValue;
		}

		@Override
		public String getFormat() {
			return format;
		}

		@Override
		public boolean isLocalized() {
			return isLocalized;
		}

		@Override
		public boolean isOverwritable() {
			return isOverwritable;
		}

		@Override
		public boolean isNoDuplication() {
			return isNoDuplication;
		}

		@Override
		public boolean isNotNull() {
			return isNotNull;
		}

		@Override
		public boolean isReadOnly() {
			return isReadOnly;
		}

		@Override
		public boolean isUserModifiable() {
			// Read-only overrides the user-modifiable flag: both flags true gives false.
			return isUserModifiable && !isReadOnly;
		}

		@Override
		public boolean isLegacyModelOnly() {
			return isLegacyOnly;
		}

		@Override
		public boolean isTCN() {
			return isTCN;
		}

		@Override
		public boolean isDisplay() {
			return isDisplay;
		}

		@Override
		public boolean isXmlAttr() {
			return isXmlAttr;
		}

		@Override
		public boolean isNonDB() {
			return isNonDB;
		}

		/**
		 * Tables index columns by attrName when the columns are set, so calling setAttrName after
		 * that leaves the table map under the old name.
		 */
		public ColumnDefinitionImpl setSQLName(String sqlName) {
			this.sqlName = sqlName;
			return this;
		}

		public ColumnDefinitionImpl setSQLType(int sqlType) {
			this.sqlType = sqlType;
			return this;
		}

		public ColumnDefinitionImpl setAttrName(String attrName) {
			this.attrName = attrName;
			return this;
		}

		public ColumnDefinitionImpl setJavaType(TypeConversion.JavaType javaType) {
			this.javaType = javaType;
			return this;
		}

		public ColumnDefinitionImpl setFormat(String format) {
			this.format = format;
			return this;
		}

		public ColumnDefinitionImpl setDefaultValue(String defaultValue) {
			this.defaultValue = defaultValue;
			return this;
		}

		public ColumnDefinitionImpl setNotNull(boolean isNotNull) {
			this.isNotNull = isNotNull;
			return this;
		}

		public ColumnDefinitionImpl setLocalized(boolean isLocalized) {
			this.isLocalized = isLocalized;
			return this;
		}

		public ColumnDefinitionImpl setOverwritable(boolean isOverwritable) {
			this.isOverwritable = isOverwritable;
			return this;
		}

		public ColumnDefinitionImpl setReadOnly(boolean isReadOnly) {
			this.isReadOnly = isReadOnly;
			return this;
		}

		public ColumnDefinitionImpl setUserModifiable(boolean isUserModifiable) {
			this.isUserModifiable = isUserModifiable;
			return this;
		}

		public ColumnDefinitionImpl setIsTCN(boolean isTCN) {
			this.isTCN = isTCN;
			return this;
		}

		public ColumnDefinitionImpl setIsDisplay(boolean isDisplay) {
			this.isDisplay = isDisplay;
			return this;
		}

		public ColumnDefinitionImpl setIsXmlAttr(boolean isXmlAttr) {
			this.isXmlAttr = isXmlAttr;
			return this;
		}

		public ColumnDefinitionImpl setNoDuplication(boolean isNoDuplication) {
			this.isNoDuplication = isNoDuplication;
			return this;
		}

		public ColumnDefinitionImpl setNonDB(boolean isNonDB) {
			this.isNonDB = isNonDB;
			return this;
		}

		@Override
		public String toString() {
			// ForeignKeyDefinitionImpl and KeyDefinitionImpl print their column arrays through
			// this, so those strings list attribute names.
			return attrName;
		}

		public static class ColumnDefinitionProxy implements Serializable {
			String schemaName;
			String nodeName;
			String attrName;

			/**
			 * The column must already belong to a table that belongs to a schema; otherwise the
			 * chained getter calls throw NullPointerException.
			 */
			public ColumnDefinitionProxy(ColumnDefinition def) {
				schemaName = def.getTableDefinition().getSchemaDefinition().getSchemaName();
				nodeName = def.getTableDefinition().getNodeName();
				attrName = def.getAttrName();
			}

			/**
			 * Resolves schema, then table by node name, then column by attrName (static before
			 * runtime), throwing IllegalArgumentException on the first miss. It returns the
			 * registered column instance rather than a fresh copy.
			 */
			public Object readResolve() {
				SchemaDefinition schema = SchemaDefinitions.getInstance().getSchema(schemaName);
				if (schema == null) {
					throw new IllegalArgumentException("unknown schema: " + schemaName);
				}
				TableDefinition tableDef = schema.getTableDefinition(nodeName);
				if (tableDef == null) {
					throw new IllegalArgumentException("unknown table: " + nodeName);
				}
				ColumnDefinition columnDef = tableDef.getColumn(attrName);
				if (columnDef == null) {
					throw new IllegalArgumentException("unknown column: " + attrName);
				}
				return columnDef;
			}
		}

		/**
		 * When serialized, this proxy is written in place of the column, so flags and the table
		 * link are not part of the stream.
		 */
		public Object writeReplace() {
			return new ColumnDefinitionProxy(this);
		}

	}

	/**
	 * Holds both sides of a foreign key. The column arrays are kept and returned as the same array
	 * objects the constructor received.
	 */
	public static class ForeignKeyDefinitionImpl implements ForeignKeyDefinition {

		public String name;
		public String referencedNodeName;
		public TableDefinition referencingTable;
		public TableDefinition referencedTable;
		public ColumnDefinition[] referencingColumns;
		public ColumnDefinition[] referencedColumns;
		public boolean sqlOnly;
		public boolean pqOnly;

		public ForeignKeyDefinitionImpl(String name, String referencedNodeName, TableDefinition referencingTable, TableDefinition referencedTable, ColumnDefinition[] referencingColumns, ColumnDefinition[] referencedColumns, boolean sqlOnly, boolean pqOnly) {
			this.name = name;
			this.referencedNodeName = referencedNodeName;
			this.referencingTable = referencingTable;
			this.referencedTable = referencedTable;
			this.referencingColumns = referencingColumns;
			this.referencedColumns = referencedColumns;
			this.sqlOnly = sqlOnly;
			this.pqOnly = pqOnly;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getReferencedNodeName() {
			return referencedNodeName;
		}

		@Override
		public TableDefinition getReferencingTable() {
			return referencingTable;
		}

		@Override
		public TableDefinition getReferencedTable() {
			return referencedTable;
		}

		@Override
		public ColumnDefinition[] getReferencingColumns() {
			return referencingColumns;
		}

		@Override
		public ColumnDefinition[] getReferencedColumns() {
			return referencedColumns;
		}

		@Override
		public boolean isSqlOnly() {
			return sqlOnly;
		}

		@Override
		public boolean isPqOnly() {
			return pqOnly;
		}

		@Override
		public String toString() {
			// Example: name "fk1", referenced node "Order", tables Line and Order, columns
			// [orderId] and [id] give "fk1/Order Line[orderId] references Order[id]".
			return name + "/" + referencedNodeName + " " + referencingTable + Arrays.toString(referencingColumns) + " references " + referencedTable + Arrays.toString(referencedColumns);
		}
	}

	/**
	 * Named group of columns, used for the primary key and the named keys of a table; the array is
	 * stored and returned by reference.
	 */
	public static class KeyDefinitionImpl implements KeyDefinition {

		public String name;
		public ColumnDefinition[] columns;

		public KeyDefinitionImpl(String name, ColumnDefinition[] columns) {
			this.name = name;
			this.columns = columns;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public ColumnDefinition[] getColumns() {
			return columns;
		}

		@Override
		public String toString() {
			// Example: name "pk" with columns id and version gives "pk[id, version]".
			return name + Arrays.toString(columns);
		}
	}

	/**
	 * Table metadata: static and runtime column sets, their combined array, keys, foreign keys and
	 * table-level flags.
	 */
	public static class TableDefinitionImpl implements TableDefinition {

		public SchemaDefinition schema;
		public String sqlName;
		public String nodeName;
		/**
		 * Also serves as the table's key in the schema's class-keyed maps.
		 */
		public Class<? extends QTable> qTableClass;
		DTOFactory dtoFactory;
		public KeyDefinition primaryKey;

		/**
		 * Set to the last column flagged TCN during each column-set call; a later call without
		 * such a column leaves the earlier value.
		 */
		public ColumnDefinition TCNColumn;
		public ColumnDefinition displayColumn;
		public boolean isNoDuplication;
		public String sequence;

		public ColumnDefinition[] staticColumns = new ColumnDefinition[0];
		public HashMap<String, ColumnDefinition> staticColumnMap = new HashMap<>();
		/**
		 * The runtime array, its map and the combined array are volatile and replaced as whole
		 * objects, so a reader sees either the previous set or the new one, never a half-built
		 * one.
		 */
		public volatile ColumnDefinition[] runtimeColumns = new ColumnDefinition[0];
		public volatile HashMap<String, ColumnDefinition> runtimeColumnMap = new HashMap<>();
		/**
		 * Static columns first, then runtime columns; rebuilt by setColumns after either set
		 * changes.
		 */
		public volatile ColumnDefinition[] columns = new ColumnDefinition[0];

		public Map<String, KeyDefinition> staticKeyMap = new HashMap<>();
		public Map<String, ForeignKeyDefinition> staticForeignKeyMap = new HashMap<>();
		/**
		 * Stays null until setSqlForeignKeys is called, and getSqlForeignKeys returns it as is.
		 */
		public ForeignKeyDefinition[] sqlForeignKeys = null;

		public boolean cached = false;

		public boolean pqOnly;

		public TableDefinitionImpl(String sqlName, String nodeName, Class<? extends QTable> qTableClass) {
			this.sqlName = sqlName;
			this.nodeName = nodeName;
			this.qTableClass = qTableClass;
		}

		@Override
		public void setSchemaDefinition(SchemaDefinition schema) {
			this.schema = schema;
		}

		@Override
		public SchemaDefinition getSchemaDefinition() {
			return schema;
		}

		@Override
		public String getSQLName() {
			return sqlName;
		}

		@Override
		public String getNodeName() {
			return nodeName;
		}

		@Override
		public KeyDefinition getPrimaryKey() {
			return primaryKey;
		}

		@Override
		public Class<? extends QTable> getQTableClass() {
			return qTableClass;
		}

		/**
		 * Example: 3 static and 2 runtime columns give a 5-element array with the static ones at
		 * indexes 0 to 2. The array is filled before it is assigned, so readers of the volatile
		 * field never see empty slots.
		 */
		private void setColumns() {
			ColumnDefinition[] newColumns = new ColumnDefinition[staticColumns.length + runtimeColumns.length];
			int i = 0;
			for (ColumnDefinition columnDef : staticColumns) {
				newColumns[i++] = columnDef;
			}
			for (ColumnDefinition columnDef : runtimeColumns) {
				newColumns[i++] = columnDef;
			}
			columns = newColumns;
		}

		/**
		 * Replaces the static set. If two columns share an attrName, both stay in the array but
		 * the map keeps the later one. Each column is linked back to this table, and TCN and
		 * display columns are picked up along the way.
		 */
		public TableDefinitionImpl setStaticColumns(ColumnDefinition[] columns) {
			HashMap<String, ColumnDefinition> newColumnMap = new HashMap<String, ColumnDefinition>();
			for (ColumnDefinition column : columns) {
				newColumnMap.put(column.getAttrName(), column);
				if (column.isTCN()) {
					TCNColumn = column;
				}
				if (column.isDisplay()) {
					displayColumn = column;
				}
				column.setTableDefinition(this);
			}
			this.staticColumns = columns;
			this.staticColumnMap = newColumnMap;
			setColumns();
			return this;
		}

		@Override
		public TableDefinitionImpl setRuntimeColumns(ColumnDefinition[] columns) {
			HashMap<String, ColumnDefinition> newColumnMap = new HashMap<String, ColumnDefinition>();
			for (ColumnDefinition column : columns) {
				newColumnMap.put(column.getAttrName(), column);
				if (column.isTCN()) {
					TCNColumn = column;
				}
				if (column.isDisplay()) {
					displayColumn = column;
				}
				column.setTableDefinition(this);
			}
			this.runtimeColumns = columns;
			this.runtimeColumnMap = newColumnMap;
			setColumns();
			return this;
		}

		public void setPrimaryKey(KeyDefinition primaryKey) {
			this.primaryKey = primaryKey;
		}

		/**
		 * When a static and a runtime column share an attrName, the static one wins.
		 */
		@Override
		public ColumnDefinition getColumn(String attrName) {
			ColumnDefinition cd = staticColumnMap.get(attrName);
			if (cd == null) {
				cd = runtimeColumnMap.get(attrName);
			}
			return cd;
		}

		@Override
		public ColumnDefinition getStaticColumn(String attrName) {
			return staticColumnMap.get(attrName);
		}

		@Override
		public ColumnDefinition getRuntimeColumn(String attrName) {
			return runtimeColumnMap.get(attrName);
		}

		@Override
		public ColumnDefinition[] getColumns() {
			return columns;
		}

		@Override
		public ColumnDefinition[] getStaticColumns() {
			return staticColumns;
		}

		@Override
		public ColumnDefinition[] getRuntimeColumns() {
			return runtimeColumns;
		}

		/**
		 * Adds to the existing map instead of replacing it, so a name already registered by an
		 * earlier call also fails. Keys put before the failing one stay registered; for "pk","pk"
		 * the second put returns the first and the exception prints it.
		 */
		public TableDefinitionImpl setStaticKeys(KeyDefinition[] keyDefs) {
			for (KeyDefinition kDef : keyDefs) {
				Object o = staticKeyMap.put(kDef.getName(), kDef);
				if (o != null) {
					throw new IllegalArgumentException("duplicate entry " + o);
				}
			}
			return this;
		}

		/**
		 * Keyed by referenced node name, not by foreign key name, so getForeignKey expects a node
		 * name. Two foreign keys to the same table raise IllegalArgumentException.
		 */
		public TableDefinitionImpl setStaticForeignKeys(ForeignKeyDefinition[] foreignKeyDefs) {
			for (ForeignKeyDefinition fkDef : foreignKeyDefs) {
				Object o = staticForeignKeyMap.put(fkDef.getReferencedNodeName(), fkDef);
				if (o != null) {
					throw new IllegalArgumentException("duplicate entry " + o);
				}
			}
			return this;
		}

		public TableDefinition setSqlForeignKeys(ForeignKeyDefinition[] foreignKeyDefs) {
			sqlForeignKeys = foreignKeyDefs;
			return this;
		}

		@Override
		public KeyDefinition getKey(String name) {
			return staticKeyMap.get(name);
		}

		@Override
		public KeyDefinition[] getKeys() {
			// Builds a new array on each call, in HashMap order.
			return staticKeyMap.values().toArray(new KeyDefinition[staticKeyMap.size()]);
		}

		@Override
		public ForeignKeyDefinition getForeignKey(String name) {
			return staticForeignKeyMap.get(name);
		}

		@Override
		public ForeignKeyDefinition[] getForeignKeys() {
			return staticForeignKeyMap.values().toArray(new ForeignKeyDefinition[staticForeignKeyMap.size()]);
		}

		@Override
		public ForeignKeyDefinition[] getSqlForeignKeys() {
			return sqlForeignKeys;
		}

		@Override
		public boolean isCached() {
			return cached;
		}

		public void setCached(boolean isCached) {
			this.cached = isCached;
		}

		@Override
		public void setDTOFactory(DTOFactory dtoFactory) {
			this.dtoFactory = dtoFactory;
		}

		@Override
		public DTOFactory getDTOFactory() {
			return dtoFactory;
		}

		@Override
		public ColumnDefinition getTCNColumn() {
			return TCNColumn;
		}

		@Override
		public ColumnDefinition getDisplayColumn() {
			return displayColumn;
		}

		@Override
		public boolean isNoDuplication() {
			return isNoDuplication;
		}

		public TableDefinitionImpl setIsNoDuplication(boolean isNoDuplication) {
			this.isNoDuplication = isNoDuplication;
			return this;
		}

		@Override
		public String getSequence() {
			return sequence;
		}

		public TableDefinitionImpl setSequence(String sequence) {
			this.sequence = sequence;
			return this;
		}

		@Override
		public String toString() {
			return nodeName;
		}

		public static class TableDefinitionProxy implements Serializable {
			String schemaName;
			String nodeName;

			public TableDefinitionProxy(TableDefinition def) {
				schemaName = def.getSchemaDefinition().getSchemaName();
				nodeName = def.getNodeName();
			}

			/**
			 * Throws IllegalArgumentException when the schema or the node name is unknown;
			 * otherwise returns the registered table.
			 */
			public Object readResolve() {
				SchemaDefinition schema = SchemaDefinitions.getInstance().getSchema(schemaName);
				if (schema == null) {
					throw new IllegalArgumentException("unknown schema: " + schemaName);
				}
				TableDefinition tableDef = schema.getTableDefinition(nodeName);
				if (tableDef == null) {
					throw new IllegalArgumentException("unknown table: " + nodeName);
				}
				return tableDef;
			}
		}

		/**
		 * When serialized, this proxy is written in place of the table, so no columns or keys go
		 * into the stream.
		 */
		public Object writeReplace() {
			return new TableDefinitionProxy(this);
		}

		@Override
		public boolean isPqOnly() {
			return pqOnly;
		}

		public TableDefinitionImpl setPqOnly(boolean pqOnly) {
			this.pqOnly = pqOnly;
			return this;
		}
	}

	/**
	 * Exposes an existing table under a second node name and query-table class. It keeps its own
	 * node name, class and DTO factory and forwards every other call to the wrapped table.
	 */
	public static class AliasTableDefinitionImpl implements TableDefinition {

		String nodeName;
		public Class<? extends QTable> qTableClass;
		DTOFactory dtoFactory;

		TableDefinition tableDef;

		public AliasTableDefinitionImpl(String nodeName, TableDefinition tableDef, Class<? extends QTable> qTableClass) {
			this.nodeName = nodeName;
			this.tableDef = tableDef;
			this.qTableClass = qTableClass;
		}

		/**
		 * Forwards to the wrapped table, so registering the alias in a schema also sets the schema
		 * of the underlying table.
		 */
		@Override
		public void setSchemaDefinition(SchemaDefinition schema) {
			tableDef.setSchemaDefinition(schema);
		}

		@Override
		public SchemaDefinition getSchemaDefinition() {
			return tableDef.getSchemaDefinition();
		}

		@Override
		public ColumnDefinition getColumn(String attrName) {
			return tableDef.getColumn(attrName);
		}

		@Override
		public ColumnDefinition getStaticColumn(String attrName) {
			return tableDef.getStaticColumn(attrName);
		}

		@Override
		public ColumnDefinition getRuntimeColumn(String attrName) {
			return tableDef.getRuntimeColumn(attrName);
		}

		/**
		 * Column sets belong to the wrapped table, so an alias cannot replace them.
		 */
		@Override
		public TableDefinitionImpl setRuntimeColumns(ColumnDefinition[] columns) {
			throw new IllegalArgumentException("not supported for alias table");
		}

		@Override
		public ColumnDefinition[] getColumns() {
			return tableDef.getColumns();
		}

		@Override
		public ColumnDefinition[] getStaticColumns() {
			return tableDef.getStaticColumns();
		}

		@Override
		public ColumnDefinition[] getRuntimeColumns() {
			return tableDef.getRuntimeColumns();
		}

		@Override
		public KeyDefinition getPrimaryKey() {
			return tableDef.getPrimaryKey();
		}

		@Override
		public KeyDefinition getKey(String name) {
			return tableDef.getKey(name);
		}

		@Override
		public KeyDefinition[] getKeys() {
			return tableDef.getKeys();
		}

		@Override
		public ForeignKeyDefinition getForeignKey(String foreignTableName) {
			return tableDef.getForeignKey(foreignTableName);
		}

		@Override
		public ForeignKeyDefinition[] getForeignKeys() {
			return tableDef.getForeignKeys();
		}

		@Override
		public ForeignKeyDefinition[] getSqlForeignKeys() {
			return tableDef.getSqlForeignKeys();
		}

		@Override
		public boolean isCached() {
			return tableDef.isCached();
		}

		@Override
		public String getSQLName() {
			return tableDef.getSQLName();
		}

		@Override
		public String getNodeName() {
			return nodeName;
		}

		@Override
		public Class<? extends QTable> getQTableClass() {
			return qTableClass;
		}

		@Override
		public void setDTOFactory(DTOFactory dtoFactory) {
			this.dtoFactory = dtoFactory;
		}

		@Override
		public DTOFactory getDTOFactory() {
			return dtoFactory;
		}

		@Override
		public ColumnDefinition getTCNColumn() {
			return tableDef.getTCNColumn();
		}

		@Override
		public ColumnDefinition getDisplayColumn() {
			return tableDef.getDisplayColumn();
		}

		@Override
		public boolean isNoDuplication() {
			return tableDef.isNoDuplication();
		}

		@Override
		public String getSequence() {
			return tableDef.getSequence();
		}

		@Override
		public boolean isPqOnly() {
			return tableDef.isPqOnly();
		}

	}

	/**
	 * The node-name maps and the class maps index the same tables. The runtime pair is volatile
	 * and replaced as whole maps.
	 */
	public HashMap<String, TableDefinition> staticTables = new HashMap<>();
	public volatile HashMap<String, TableDefinition> runtimeTables = new HashMap<>();
	public HashMap<Class, TableDefinition> staticTables2 = new HashMap<>();
	public volatile HashMap<Class, TableDefinition> runtimeTables2 = new HashMap<>();

	/**
	 * Changes the static maps in place; when tables share a node name or class, the later table
	 * wins. Each table is linked back to this schema.
	 */
	public SchemaDefinitionImpl setStaticTables(TableDefinition[] tables) {
		staticTables.clear();
		for (TableDefinition table : tables) {
			staticTables.put(table.getNodeName(), table);
			staticTables2.put(table.getQTableClass(), table);
			table.setSchemaDefinition(this);
		}
		return this;
	}

	/**
	 * Builds new maps and then assigns them, so readers never see a half-filled map. The two maps
	 * are published by separate writes.
	 */
	public SchemaDefinitionImpl setRuntimeTables(TableDefinition[] tables) {
		HashMap<String, TableDefinition> newRuntimeTables = new HashMap<>();
		HashMap<Class, TableDefinition> newRuntimeTables2 = new HashMap<>();
		for (TableDefinition table : tables) {
			newRuntimeTables.put(table.getNodeName(), table);
			newRuntimeTables2.put(table.getQTableClass(), table);
			table.setSchemaDefinition(this);
		}
		runtimeTables = newRuntimeTables;
		runtimeTables2 = newRuntimeTables2;
		return this;
	}

	@Override
	public TableDefinition getTableDefinition(String nodeName) {
		TableDefinition td = staticTables.get(nodeName);
		if (td == null) {
			td = runtimeTables.get(nodeName);
		}
		return td;
	}

	@Override
	public <T extends QTable> TableDefinition getTableDefinition(Class<T> c) {
		TableDefinition td = staticTables2.get(c);
		if (td == null) {
			td = runtimeTables2.get(c);
		}
		return td;
	}

	@Override
	public TableDefinition[] getTableDefinitions() {
		TableDefinition[] tds = new TableDefinition[staticTables.size() + runtimeTables.size()];
		int i = 0;
		for (TableDefinition td : staticTables.values()) {
			tds[i++] = td;
		}
		for (TableDefinition td : runtimeTables.values()) {
			tds[i++] = td;
		}
		return tds;
	}

	public String defaultLocaleString;
	public Locale defaultLocale;
	public String[] localeStrings;
	public Locale[] locales;

	/**
	 * Stores both the raw string and the Locale that MiscUtilities.stringToLocale converts it to.
	 */
	public SchemaDefinitionImpl setDefaultLocale(String defaultLocaleString) {
		this.defaultLocaleString = defaultLocaleString;
		this.defaultLocale = MiscUtilities.stringToLocale(defaultLocaleString);
		return this;
	}

	/**
	 * Fills a Locale array parallel to the strings, so locales[i] comes from localeStrings[i]. A
	 * null array throws NullPointerException when its length is read.
	 */
	public SchemaDefinitionImpl setLocales(String[] localeStrings) {
		this.localeStrings = localeStrings;
		this.locales = new Locale[localeStrings.length];
		for (int i = 0; i < localeStrings.length; i++) {
			this.locales[i] = MiscUtilities.stringToLocale(localeStrings[i]);
		}
		return this;
	}

	@Override
	public String getDefaultLocaleString() {
		return defaultLocaleString;
	}

	@Override
	public Locale getDefaultLocale() {
		return defaultLocale;
	}

	@Override
	public String[] getLocaleStrings() {
		return localeStrings;
	}

	@Override
	public Locale[] getLocales() {
		return locales;
	}

	public static class SchemaDefinitionProxy implements Serializable {
		String schemaName;

		public SchemaDefinitionProxy(SchemaDefinition def) {
			schemaName = def.getSchemaName();
		}

		/**
		 * Returns the schema registered under the stored name, or throws IllegalArgumentException
		 * if there is none.
		 */
		public Object readResolve() {
			SchemaDefinition schema = SchemaDefinitions.getInstance().getSchema(schemaName);
			if (schema == null) {
				throw new IllegalArgumentException("unknown schema: " + schemaName);
			}
			return schema;
		}
	}

	/**
	 * When serialized, this proxy is written in place of the schema, so tables and locales are not
	 * part of the stream.
	 */
	public Object writeReplace() {
		return new SchemaDefinitionProxy(this);
	}

}
