package com.evtator.model.corpus.generated;

import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetFeature;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.model.corpus.impl.Domain1;
import com.evtator.model.corpus.impl.Domain2;
import com.evtator.model.corpus.impl.Feature;
import com.evtator.model.corpus.impl.FeatureValue;
import com.evtator.model.corpus.impl.Party;
import com.evtator.model.corpus.impl.PartyRole;
import com.evtator.model.corpus.impl.Partyrel;
import com.evtator.model.corpus.impl.PermissionKey;
import com.evtator.model.corpus.impl.PermissionSet;
import com.evtator.model.corpus.impl.QAssetFeature;
import com.evtator.model.corpus.impl.ResourceAsset;
import com.evtator.model.corpus.impl.Role;
import com.evtator.model.corpus.impl.RolePermission;
import com.evtator.model.corpus.impl.Sheet;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.model.corpus.impl.Translation;
import com.evtator.model.corpus.impl.Unit;
import com.evtator.model.corpus.impl.UnitRel;
import com.evtator.model.corpus.impl.UserParam;
import com.evtator.model.corpus.impl.Workflow;
import com.evtator.model.corpus.impl.WorkflowStep;
import com.evtator.support.model.AbstractPersistenceManager;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectRuntimeException;
import com.evtator.support.model.QTable;
import com.evtator.support.model.SchemaDefinition;
import com.evtator.support.model.SchemaDefinitionImpl;
import com.evtator.support.model.SchemaDefinitions;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The static definition of the corpus schema: its locales, and the tables, columns, keys and
 * foreign keys that the corpus data objects are built on. The schema registers itself as the
 * default schema of {@link SchemaDefinitions}, so tables and columns added at runtime from
 * schema XML extend it.
 */
public class QSchemaDef {

	public static final SchemaDefinitionImpl SCHEMA_DEF = new SchemaDefinitionImpl("corpus");

	/**
	 * The Q table of a corpus table: the DTO factory that creates its data objects over XML
	 * elements.
	 */
	public static class QDto extends QTable {

		private final Class<? extends DataObject> dtoClass;

		public QDto(SchemaDefinition.TableDefinition tableDef, Class<? extends DataObject> dtoClass) {
			super(tableDef);
			this.dtoClass = dtoClass;
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T extends DataObject> Class<T> getDTOClass() {
			return (Class<T>) dtoClass;
		}

		@Override
		public <T extends DataObject> T newDTOInstance() {
			return newDTOInstance(AXml.createElement(tableDef.getNodeName()));
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T extends DataObject> T newDTOInstance(AXml node) {
			try {
				return (T) AbstractPersistenceManager.getCXmlElementConstructor(dtoClass).newInstance(node);
			} catch (ReflectiveOperationException e) {
				throw new DataObjectRuntimeException("Can't create data object " + dtoClass.getName(), e);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T extends QTable> T newQInstance() {
			return (T) new QDto(tableDef, dtoClass);
		}
	}

	static {
		SCHEMA_DEF.setDefaultLocale("en").setLocales(new String[] { "en", "de", "fr" });
		// Column flags: ! primary key, # display column, @ localized, * xml attribute, $ TCN.
		SCHEMA_DEF.setStaticTables(new SchemaDefinition.TableDefinition[] {
			table("asset", "asset_seq", false, Asset.class,
					"id:LONG!, version:INTEGER, currversion:INTEGER, ccn:INTEGER, name:STRING#, type:STRING, domain:STRING, domain2:STRING, wf_id:INTEGER, wf_step:INTEGER"),
			table("asset_typing", null, false, AssetTyping.class, "asset_id:LONG!, rel_type:STRING!, element_idx:INTEGER"),
			table("asset_element", null, false, AssetElement.class,
					"asset_id:LONG!, idx:INTEGER!, parent_idx:INTEGER, next_idx:INTEGER, sheet_idx:INTEGER, insert_before:STRING, split_before:STRING, page_number_format:STRING, is_paging_start:INTEGER"),
			table("storage_item", null, false, StorageItem.class, "asset_id:LONG!, element_idx:INTEGER!, key:STRING!, mimetype:STRING, url:STRING"),
			table("asset_element_rel", null, false, ChildAssetElementRel.class,
					"asset_id:LONG!, element_idx:INTEGER!, child_asset:LONG!, child_version:INTEGER, child_idx:INTEGER!, child_storage_key:STRING, child_storage_mimetype:STRING, url:STRING, xmldata:STRING*"),
			table("sheet", null, false, Sheet.class,
					"asset_id:LONG!, sheet_idx:INTEGER!, sorting:INTEGER, pages:INTEGER, first_half_pages:INTEGER, second_half_pages:INTEGER"),
			table("asset_feature", null, false, AssetFeature.class, "asset_id:LONG!, asset_version:INTEGER, feature:STRING!, value_key:STRING!, value:STRING"),
			table("party", "party_seq", true, Party.class,
					"id:INTEGER!, name:STRING#, active:BOOLEAN, group:BOOLEAN, party_asset_id:LONG, domain:STRING, domain2:STRING"),
			table("party_role", null, true, PartyRole.class, "party_id:INTEGER!, role:STRING!, domain:STRING!, domain2:STRING!, enabled:BOOLEAN"),
			table("partyrel", null, true, Partyrel.class, "parent_id:INTEGER!, child_id:INTEGER!"),
			table("role", null, true, Role.class, "role:STRING!, name:STRING#@"),
			table("role_permission", null, true, RolePermission.class,
					"role:STRING!, permission_set:STRING!, wf_state_from:INTEGER, wf_state_to:INTEGER, wf_target_state_from:INTEGER, wf_target_state_to:INTEGER"),
			table("permission_set", null, true, PermissionSet.class, "permission_set:STRING!, name:STRING#@"),
			table("permission_key", null, true, PermissionKey.class, "permission_set:STRING!, key:STRING!, permission:INTEGER, enabled:BOOLEAN"),
			table("user_param", null, true, UserParam.class, "party_id:INTEGER!, key:STRING!, value:STRING"),
			table("workflow", null, true, Workflow.class, "id:INTEGER!, name:STRING#@, domain:STRING, domain2:STRING"),
			table("workflow_step", null, true, WorkflowStep.class, "wf_id:INTEGER!, id:INTEGER!, wf_state_id:INTEGER, name:STRING#@"),
			table("domain", null, true, Domain1.class, "id:STRING!, name:STRING#@"),
			table("domain2", null, true, Domain2.class, "id:STRING!, name:STRING#@"),
			table("feature", null, true, Feature.class,
					"feature:STRING!, name:STRING#@, value_type:INTEGER, ui_control:INTEGER, domain:STRING, domain2:STRING"),
			table("feature_value", null, true, FeatureValue.class, "feature:STRING!, value_key:STRING!, name:STRING#@, enabled:INTEGER"),
			table("unit", null, true, Unit.class, "unit:STRING!, name:STRING#@"),
			table("unit_rel", null, true, UnitRel.class, "unit:STRING!, base_unit:STRING!, value:DOUBLE"),
			table("resource_asset", null, true, ResourceAsset.class,
					"key:STRING!, name:STRING#@, type:STRING, usage:STRING, mimetypes:STRING, domain:STRING, domain2:STRING, xmldata:STRING*"),
			table("translation", "translation_seq", false, Translation.class,
					"segment_id:LONG!, locale:STRING, context:STRING, segment:STRING, description:STRING, domain:STRING, domain2:STRING, modified_by:INTEGER, tcn:INTEGER$"),
		});
		foreignKey("asset_typing", "asset", "asset_id=id");
		foreignKey("asset_element", "asset", "asset_id=id");
		foreignKey("storage_item", "asset_element", "asset_id=asset_id, element_idx=idx");
		foreignKey("asset_element_rel", "asset_element", "asset_id=asset_id, element_idx=idx");
		foreignKey("sheet", "asset", "asset_id=id");
		foreignKey("asset_feature", "asset", "asset_id=id");
		foreignKey("party_role", "party", "party_id=id");
		foreignKey("role_permission", "role", "role=role");
		foreignKey("permission_key", "permission_set", "permission_set=permission_set");
		foreignKey("workflow_step", "workflow", "wf_id=id");
		foreignKey("feature_value", "feature", "feature=feature");
		foreignKey("unit_rel", "unit", "unit=unit");
		SchemaDefinitions.getInstance().setDefaultSchema(SCHEMA_DEF);
	}

	/**
	 * The Q table (DTO factory) of the table with the given node name.
	 */
	public static QTable getQTable(String nodeName) {
		return SCHEMA_DEF.getTableDefinition(nodeName).getDTOFactory().getQInstance();
	}

	private static SchemaDefinition.TableDefinition table(String nodeName, String sequence, boolean cached,
			Class<? extends DataObject> dtoClass, String columnSpec) {
		boolean assetFeature = dtoClass == AssetFeature.class;
		SchemaDefinitionImpl.TableDefinitionImpl tableDef = new SchemaDefinitionImpl.TableDefinitionImpl(nodeName, nodeName,
				assetFeature ? QAssetFeature.class : QDto.class);
		List<SchemaDefinition.ColumnDefinition> columns = new ArrayList<>();
		List<SchemaDefinition.ColumnDefinition> keyColumns = new ArrayList<>();
		for (String spec : columnSpec.split(",\\s*")) {
			String[] parts = spec.split(":");
			String type = parts[1].replaceAll("[^A-Z_]", "");
			TypeConversion.JavaType javaType = TypeConversion.JavaType.valueOf(type);
			SchemaDefinitionImpl.ColumnDefinitionImpl column = new SchemaDefinitionImpl.ColumnDefinitionImpl(parts[0],
					sqlType(javaType), parts[0], javaType);
			column.setLocalized(parts[1].contains("@")).setIsDisplay(parts[1].contains("#"))
					.setIsXmlAttr(parts[1].contains("*")).setIsTCN(parts[1].contains("$"));
			if (parts[1].contains("!")) {
				column.setNotNull(true);
				keyColumns.add(column);
			}
			columns.add(column);
		}
		tableDef.setStaticColumns(columns.toArray(new SchemaDefinition.ColumnDefinition[columns.size()]));
		tableDef.setPrimaryKey(new SchemaDefinitionImpl.KeyDefinitionImpl(nodeName + "_pk",
				keyColumns.toArray(new SchemaDefinition.ColumnDefinition[keyColumns.size()])));
		tableDef.setSequence(sequence);
		tableDef.setCached(cached);
		tableDef.setDTOFactory(assetFeature ? new QAssetFeature(tableDef) : new QDto(tableDef, dtoClass));
		return tableDef;
	}

	private static int sqlType(TypeConversion.JavaType javaType) {
		switch (javaType) {
			case INTEGER:
				return Types.INTEGER;
			case LONG:
				return Types.BIGINT;
			case DOUBLE:
				return Types.DOUBLE;
			case BOOLEAN:
				return Types.BOOLEAN;
			default:
				return Types.VARCHAR;
		}
	}

	/**
	 * Adds the foreign key of the referencing table to the referenced table; the columns are
	 * given as "referencingAttr=referencedAttr, ...".
	 */
	private static void foreignKey(String referencing, String referenced, String columnPairs) {
		SchemaDefinitionImpl.TableDefinitionImpl referencingTable = (SchemaDefinitionImpl.TableDefinitionImpl) SCHEMA_DEF
				.getTableDefinition(referencing);
		SchemaDefinition.TableDefinition referencedTable = SCHEMA_DEF.getTableDefinition(referenced);
		String[] pairs = columnPairs.split(",\\s*");
		SchemaDefinition.ColumnDefinition[] referencingColumns = new SchemaDefinition.ColumnDefinition[pairs.length];
		SchemaDefinition.ColumnDefinition[] referencedColumns = new SchemaDefinition.ColumnDefinition[pairs.length];
		for (int i = 0; i < pairs.length; i++) {
			String[] pair = pairs[i].split("=");
			referencingColumns[i] = referencingTable.getColumn(pair[0]);
			referencedColumns[i] = referencedTable.getColumn(pair[1]);
		}
		referencingTable.setStaticForeignKeys(new SchemaDefinition.ForeignKeyDefinition[] {
				new SchemaDefinitionImpl.ForeignKeyDefinitionImpl(referencing + "_" + referenced + "_fk", referenced,
						referencingTable, referencedTable, referencingColumns, referencedColumns, false, false) });
	}
}
