package com.evtator.support.layout.test;

import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.ChildAssetElementRel;
import com.evtator.support.cache.CacheService;
import com.evtator.support.cache.XmlCacheService;
import com.evtator.support.layout.APlacement;
import com.evtator.support.layout.AssetPlacementI;
import com.evtator.support.layout.AssetPlacementKey;
import com.evtator.support.layout.AssetPlacements;
import com.evtator.support.layout.Box;
import com.evtator.support.layout.LayoutPreferences;
import com.evtator.support.layout.LayoutSupport;
import com.evtator.support.layout.PlacementRule;
import com.evtator.support.layout.PlacementType;
import com.evtator.support.layout.TransformationDef;
import com.evtator.support.model.DataObjectUtil;
import com.evtator.support.service.LocalServiceLocator;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Asset classification, placement candidates and placements of element relations, over assets
 * built from XML and the transformations of resource-assets.xml.
 */
public class LayoutSupportTest {

	/** A story: root element 0 with an XML master and a preview, child element 1 with a text master. */
	private static final String STORY = "<asset id='10' version='3' type='article.text' name='story'>"
		+ "<asset_typing asset_id='10' rel_type='actual' element_idx='0'/>"
		+ "<asset_element asset_id='10' idx='0'>"
		+ "<storage_item asset_id='10' element_idx='0' key='master' mimetype='text/xml'/>"
		+ "<storage_item asset_id='10' element_idx='0' key='preview' mimetype='image/jpeg'/></asset_element>"
		+ "<asset_element asset_id='10' idx='1' parent_idx='0'>"
		+ "<storage_item asset_id='10' element_idx='1' key='master' mimetype='text/plain'/></asset_element>"
		+ "</asset>";

	private static final String LAYOUT = "<asset id='20' type='layout.document' name='layout'>"
		+ "<asset_typing asset_id='20' rel_type='actual' element_idx='0'/>"
		+ "<asset_element asset_id='20' idx='0'><storage_item asset_id='20' element_idx='0' key='master' mimetype='application/indesign'/></asset_element>"
		+ "</asset>";

	@BeforeClass
	public static void setUpCache() throws Exception {
		LocalServiceLocator.install();
		File file = new File(LayoutSupportTest.class.getResource("resource-assets.xml").toURI());
		LocalServiceLocator.registerStatic(CacheService.class, new XmlCacheService(file));
	}

	private static AXml xml(String s) throws Exception {
		return CXmlUtil.parse(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
	}

	/** An asset as the persistence layer hands it out: with data objects for all its rows. */
	private static Asset asset(String s) throws Exception {
		Asset asset = new Asset(xml(s));
		DataObjectUtil.createDataObjectsRec(asset, false);
		return asset;
	}

	private static LayoutPreferences prefs() {
		return new LayoutPreferences() {
			@Override
			public List<StorageDef> getPlaceableStorageKeys() {
				return null;
			}

			@Override
			public boolean isAllowPlacementOfAttributes() {
				return true;
			}

			@Override
			public String[] getTextMimetypes() {
				return new String[] {"application/vnd.adobe.incopy-icml"};
			}

			@Override
			public PlacementRule getPlacementRuleManual() {
				return PlacementRule.TOP_LEFT;
			}
		};
	}

	@Test
	public void testClassification() throws Exception {
		Asset story = asset(STORY);
		Asset layout = asset(LAYOUT);
		assertTrue(LayoutSupport.isTextAsset(story));
		assertFalse(LayoutSupport.isArticle(story));
		assertTrue(LayoutSupport.isLayoutAsset(layout));
		assertTrue(LayoutSupport.isLayoutDocumentAsset(layout));
		assertFalse(LayoutSupport.isFrameAsset(layout));
		Asset article = asset(LAYOUT.replace("layout.document", "article"));
		assertTrue(LayoutSupport.isArticle(article));
		assertFalse(LayoutSupport.isPagearea(article));
		assertTrue(LayoutSupport.isMicrosoftWordMimetype("application/msword"));
		assertEquals(PlacementRule.FIT_PROPORTIONAL, PlacementRule.fromString("fit-proportional"));
	}

	@Test
	public void testAssetPlacements() throws Exception {
		Asset story = asset(STORY);
		Asset layout = asset(LAYOUT);

		// without a box: both masters and the transformation to the preferred mimetype; the XML
		// master rules out the attributes-only placement
		List<APlacement> all = new ArrayList<>();
		LayoutSupport.getAssetPlacements(story, layout, null, prefs(), APlacement.ValidationPolicy.DEFAULT, all);
		assertEquals(3, all.size());
		assertEquals("text/xml", all.get(0).getMimetype());
		assertEquals("text/plain", all.get(1).getMimetype());
		assertEquals("application/vnd.adobe.incopy-icml", all.get(2).getMimetype());

		// a text box for plain text takes the text master and the transformation in its format
		Box box = new Box("b1", Box.CONTENT_TYPE_TEXT).setMimetypes("text/plain", "application/vnd.adobe.incopy-icml");
		List<APlacement> inBox = new ArrayList<>();
		LayoutSupport.getAssetPlacements(story, layout, box, prefs(), APlacement.ValidationPolicy.DEFAULT, inBox);
		assertEquals(2, inBox.size());
		assertEquals(1, inBox.get(0).getAssetElement().getIdx());
		assertEquals("txt", inBox.get(1).toPlacement().getTransformationFormat());

		// a box that takes metadata only gets the XML master
		Box metaBox = new Box("b2", Box.CONTENT_TYPE_TEXT).setCanPlaceMetadata(true);
		List<APlacement> meta = new ArrayList<>();
		LayoutSupport.getAssetPlacements(story, layout, metaBox, prefs(), APlacement.ValidationPolicy.STRICT, meta);
		assertEquals(1, meta.size());
		assertEquals("text/xml", meta.get(0).getMimetype());

		TransformationDef pdf = TransformationDef.getTransformationDefByKey("to-pdf");
		assertEquals("pdf", pdf.getDefaultFormat());
		assertFalse("source filter wants images", pdf.isApplicable(story, layout));
		assertTrue(pdf.isApplicable(asset(LAYOUT.replace("layout.document", "image")), layout));
		assertNull(TransformationDef.getTransformationDefByKey("house-style"));
		int n = 0;
		for (TransformationDef tr : TransformationDef.getTransformationDefsByType("transformation", true)) {
			n++;
		}
		assertEquals(2, n);
	}

	@Test
	public void testPlacementsOfElementRelations() throws Exception {
		Asset story = asset(STORY);
		AssetPlacementI preview = AssetPlacements.createPlacedStorage(story, "preview");
		assertEquals(0, preview.getAssetElementIndex());
		assertEquals(3, preview.getAssetVersion());
		assertEquals(0, AssetPlacements.createPlacedMetaData(story).getAssetElementIndex());

		ChildAssetElementRel storageRel = new ChildAssetElementRel(xml("<asset_element_rel asset_id='20' element_idx='0' child_asset='10'"
			+ " child_version='3' child_idx='1' child_storage_key='master' child_storage_mimetype='text/plain'/>"));
		AssetPlacementI p = AssetPlacements.createPlacementFromElementRel(storageRel, true);
		assertEquals(PlacementType.StorageItem, p.getPlacementType());
		assertEquals("evtator:///service/assets/asset/id/10/version/3/element/actual/1/storage/master/file", p.toEvtatorURL(true));
		assertEquals(new AssetPlacementKey.PlacedStorageKey(10, 3, 1, "master", "text/plain"), AssetPlacementKey.fromElementRel(storageRel, true));

		ChildAssetElementRel trRel = new ChildAssetElementRel(xml("<asset_element_rel asset_id='20' element_idx='0' child_asset='10' child_idx='0'"
			+ " url='evtator:///service/assets/asset/id/10/transform;key=to-icml;format=icml'/>"));
		AssetPlacementI tr = AssetPlacements.createPlacementFromElementRel(trRel, false);
		assertEquals("to-icml", tr.getTransformationKey());
		assertEquals("icml", ((AssetPlacementKey.TransformationI) AssetPlacementKey.fromElementRel(trRel, false)).getFormatKey());

		ChildAssetElementRel metaRel = new ChildAssetElementRel(xml("<asset_element_rel asset_id='20' element_idx='0' child_asset='10' child_idx='0'/>"));
		assertTrue(AssetPlacements.createPlacementFromElementRel(metaRel, false).hasPlacedMetaData());
		// a relation without a child asset has no placement key
		assertNull(AssetPlacementKey.fromElementRel(new ChildAssetElementRel(xml("<asset_element_rel asset_id='20' element_idx='0' child_idx='0'/>")), false));

		ChildAssetElementRel oldRel = new ChildAssetElementRel(xml("<asset_element_rel asset_id='20' element_idx='0' child_asset='10'"
			+ " url='http://host/x'><xmldata><server-action/></xmldata></asset_element_rel>"));
		try {
			AssetPlacements.createPlacementFromElementRel(oldRel, false);
			fail("old transformations are not supported");
		} catch (UnsupportedOperationException e) {
			// expected
		}
	}
}
