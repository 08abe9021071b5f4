package com.evtator.support.model.test;

import com.evtator.model.corpus.generated.FeatureBase;
import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.Domain1;
import com.evtator.model.corpus.impl.Party;
import com.evtator.model.corpus.impl.PartyRole;
import com.evtator.model.corpus.impl.StorageItem;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectUtil;
import com.evtator.support.model.DataObjectXmlAttr;
import com.evtator.support.model.QBuilder;
import com.evtator.support.model.QTable;
import com.evtator.support.model.SchemaDefinitions;
import com.evtator.support.model.TransactionlessPersistenceManager;
import com.evtator.support.schema.UiControl;
import com.evtator.support.schema.ValueType;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.util.Locale;

import org.junit.Assert;
import org.junit.Test;

public class CorpusModelTest {

	private static final String ASSET_XML = "<asset id='1' version='2' name='Issue' type='issue.weekly' domain='Root'>"
			+ "<asset_typing asset_id='1' rel_type='target' element_idx='10'/>"
			+ "<asset_element asset_id='1' idx='10'/>"
			+ "<asset_element asset_id='1' idx='12' parent_idx='10'/>"
			+ "<asset_element asset_id='1' idx='11' parent_idx='10' next_idx='12'>"
			+ "<storage_item asset_id='1' element_idx='11' key='master' mimetype='text/xml'/></asset_element>"
			+ "</asset>";

	private static Asset importAsset(TransactionlessPersistenceManager pm) throws Exception {
		return (Asset) pm.importRecursive(CXmlUtil.parse(ASSET_XML));
	}

	@Test
	public void schemaUpdateAddsRuntimeColumnsAndTables() throws Exception {
		SchemaDefinitions.getInstance().update("corpus", CXmlUtil.parse("<schema name='corpus'>"
				+ "<locales default='en'><locale name='en'/><locale name='de'/><locale name='fr'/></locales><tables>"
				+ "<table name='party'><column name='email' javatype='string' sqltype='varchar'/>"
				+ "<column name='name' javatype='integer' sqltype='integer'/></table>"
				+ "<table name='note'><column name='text' javatype='string' sqltype='varchar'/></table></tables></schema>"));

		Assert.assertNotNull(QSchemaDef.SCHEMA_DEF.getTableDefinition("note").getColumn("text"));
		QTable party = QSchemaDef.getQTable("party");
		Assert.assertNotNull(party.$("email"));
		// static columns are not redefined
		Assert.assertEquals(java.sql.Types.VARCHAR, party.$("name").getSQLType());
		Assert.assertSame(QSchemaDef.SCHEMA_DEF, SchemaDefinitions.getInstance().getSchema("corpus"));
		// a table known only from schema XML maps and queries, its rows as attribute objects
		AXml xml = CXmlUtil.parse("<party id='9'><note/></party>");
		new TransactionlessPersistenceManager().mapRecursive(xml);
		Assert.assertTrue(xml.find("note").getDataInterface() instanceof DataObjectXmlAttr);
		Assert.assertNotNull(new QBuilder(QSchemaDef.SCHEMA_DEF).table("note"));
	}

	@Test
	public void dataObjectOverXml() throws Exception {
		Asset asset = importAsset(new TransactionlessPersistenceManager());

		Assert.assertEquals(Party.newPk(7), Party.newPk(7));
		Assert.assertNotEquals(Party.newPk(7), Party.newPk(8));
		Assert.assertTrue(Asset.AssetType.ISSUE.hasMainType(asset.getType()));
		// child sequence follows next_idx, not document order
		AssetElement first = asset.struct().getTargetChildSequenceIter().first();
		Assert.assertEquals(11, first.getIdx());
		Assert.assertEquals(12, asset.struct().getTargetChildSequenceIter().toList().get(1).getIdx());
		Assert.assertEquals(11, asset.struct().getStorageItem("master").getElementIdx());

		// query by example
		StorageItem example = new StorageItem();
		example.xml().setAttr("mimetype", "text/xml");
		Assert.assertEquals("master", first.getFirst(example).getKey());
		Assert.assertNull(asset.getFirstRecursive(example).xml().getAttr("url"));

		// localized copy
		Domain1 domain = new Domain1(CXmlUtil.parse("<domain id='Root.Sales' name='Sales' name_de='Vertrieb'/>"));
		Assert.assertEquals("Vertrieb", domain.getLocalizedInstance(Locale.GERMAN).getName());
		Assert.assertEquals("Sales", domain.getLocalizedInstance(Locale.FRENCH).getName());
	}

	@Test(timeout = 10000)
	public void elementByIndexStopsAtRootOfOtherTree() throws Exception {
		Asset asset = (Asset) new TransactionlessPersistenceManager().importRecursive(CXmlUtil.parse(ASSET_XML.replace("</asset>",
				"<asset_typing asset_id='1' rel_type='actual' element_idx='20'/><asset_element asset_id='1' idx='20' parent_idx='20'/>"
				+ "<asset_element asset_id='1' idx='21' parent_idx='20'/></asset>")));
		Assert.assertEquals(11, asset.struct().getAssetElementByIndex(AssetTyping.AssetRelType.TARGET, 11).getIdx());
		Assert.assertNull(asset.struct().getAssetElementByIndex(AssetTyping.AssetRelType.TARGET, 21));
	}

	@Test
	public void unitOfWork() throws Exception {
		TransactionlessPersistenceManager pm = new TransactionlessPersistenceManager();
		Asset asset = importAsset(pm);
		Assert.assertSame(asset, pm.getObjectById(asset.getPrimaryKey()));
		Assert.assertTrue(pm.collectChanges().isEmpty());

		Party party = new Party();
		pm.makePersistent(party);
		Assert.assertEquals(1000, party.getId());
		Assert.assertTrue(party.isNew());

		asset.xml().setAttr("name", "Renamed");
		pm.deletePersistent(asset.struct().getStorageItem("master"));
		Assert.assertEquals(3, pm.collectChanges().size());

		pm.rollback();
		Assert.assertEquals("Issue", asset.getName());
		Assert.assertNull(pm.getObjectById(party.getPrimaryKey()));
		Assert.assertTrue(pm.collectChanges().isEmpty());

		asset.xml().setAttr("name", "Renamed");
		pm.commit();
		Assert.assertEquals("Renamed", asset.getName());
		Assert.assertFalse(asset.isModified());
	}

	@Test
	public void updateDTOSyncsAttributesAndChildren() throws Exception {
		TransactionlessPersistenceManager pm = new TransactionlessPersistenceManager();
		Asset asset = importAsset(pm);
		AXml snapshot = CXmlUtil.parse(ASSET_XML.replace("name='Issue'", "name='Weekly'")
				.replace("<asset_element asset_id='1' idx='12' parent_idx='10'/>", "<asset_element asset_id='1' idx='13' parent_idx='10'/>"));

		DataObjectUtil.updateDTO(snapshot, asset);

		Assert.assertEquals("Weekly", asset.getName());
		Assert.assertTrue(asset.isModified());
		int[] idx = asset.getAll(AssetElement.class).toList().stream().mapToInt(AssetElement::getIdx).toArray();
		Assert.assertArrayEquals(new int[] { 10, 11, 13 }, idx);
	}

	@Test
	public void joinFollowsForeignKey() throws Exception {
		QBuilder qb = new QBuilder();
		String join = QSchemaDef.getQTable("party").join(qb, QSchemaDef.getQTable("party_role")).toString();
		Assert.assertTrue(join, join.contains("party_role.party_id") && join.contains("party.id"));
		DataObject<?> role = new PartyRole();
		role.setReferencingKey(new Party(CXmlUtil.parse("<party id='5'/>")));
		Assert.assertEquals(5, ((PartyRole) role).getPartyId());
	}

	@Test
	public void featureEnumsConvertToSchemaTypes() {
		for (FeatureBase.FeatureValueType type : FeatureBase.FeatureValueType.values()) {
			Assert.assertEquals(type.name(), ValueType.valueOf(type).name());
		}
		Assert.assertSame(UiControl.SLIDER, UiControl.valueOf(FeatureBase.FeatureUiControl.SLIDER));
		Assert.assertSame(ValueType.TIMESTAMP, ValueType.valueOf(TypeConversion.JavaType.XS_DATE_TIME));
		Assert.assertSame(ValueType.UNDEFINED, ValueType.dbValueOf(99));
	}
}
