package com.evtator.support.layout.test;

import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.layout.AssetPlacementI;
import com.evtator.support.layout.AssetPlacementKey;
import com.evtator.support.layout.AssetPlacements;
import com.evtator.support.layout.AssetTransformationUtil;
import com.evtator.support.layout.Box;
import com.evtator.support.layout.LayoutGroupDesc;
import com.evtator.support.layout.Placement;
import com.evtator.support.layout.PlacementType;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Placements to and from XML and keys, and placements parsed from service URLs.
 */
public class PlacementTest {

	@Test
	public void testPlacementXmlAndKeys() throws Exception {
		Box box = new Box("b1", Box.CONTENT_TYPE_TEXT).setGeometryMm(10, 20, 30.5, 40).setMimetypes("text/plain", "text/xml");
		box.addPlacement(new Placement(42, 3).setStorage(1, "master", "text/xml").setIsPlaced(true));
		box.addPlacement(new Placement(43, 0).setTransformation("crop", "png"));
		AXml xml = new LayoutGroupDesc().addBox(box).toXml();

		// through text and back
		LayoutGroupDesc desc = LayoutGroupDesc.fromXml(CXmlUtil.parse(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8))));
		Box b = desc.getBoxes().get(0);
		assertEquals("b1", b.getUid());
		assertEquals(30.5, b.getWidthMm(), 0);
		assertTrue(b.canPlaceContent());
		Placement p = b.getPlacements().get(0);
		assertTrue(p.isPlaced());
		assertEquals(42, p.getAssetId());
		assertEquals(1, p.getAssetElementIndex());
		assertEquals("text/xml", p.getStorageMimetype());
		assertEquals("png", b.getPlacements().get(1).getTransformationFormat());

		AssetPlacementKey key = p.toKey(false);
		assertEquals(-1, key.getAssetVersion());
		Placement back = Placement.fromKey(p.toKey(true));
		assertEquals(3, back.getAssetVersion());
		assertEquals("master", back.getStorageKey());
		assertEquals(p.toKey(true), back.toKey(true));
		assertTrue(Placement.fromKey(b.getPlacements().get(1).toKey(true)).isTransformation());
		assertTrue(Placement.fromKey(new Placement(5, 1).setPlacedMetadata().toKey(true)).isPlacedMetadataOnly());
	}

	@Test
	public void testPlacementsFromServiceURLs() throws Exception {
		AssetPlacementI storage = AssetPlacements.createPlacementFromRestURL("evtator:///service/assets/asset/id/1059/version/28/element/actual/2/storage/master/file", true);
		assertEquals(PlacementType.StorageItem, storage.getPlacementType());
		assertEquals(28, storage.getAssetVersion());
		assertEquals(2, storage.getAssetElementIndex());
		Asset version = new Asset(CXmlUtil.parse("<asset id='1059' version='28' ccn='4'/>"));
		assertEquals(version.getCacheKey(), new AssetPlacements.ServiceURLParser(storage.toEvtatorURL(true)).getAssetKey());
		assertEquals("evtator:///service/assets/asset/id/1059/version/28/element/actual/2/storage/master/file", storage.toEvtatorURL(true));
		AssetPlacementI unversioned = AssetPlacements.createPlacementFromRestURL(storage.toEvtatorURL(false), true);
		assertEquals(0, unversioned.getAssetVersion());
		assertTrue(unversioned.isEqualPlacement(storage, false));
		assertFalse(unversioned.isEqualPlacement(storage, true));
		assertTrue(AssetPlacements.createPlacedStorage(1059, 28, -1, "master").isEqualPlacement(storage, true));
		assertFalse(AssetPlacements.createPlacedStorage(1059, 28, 3, "master").isEqualPlacement(storage, true));

		AssetPlacementI tr = AssetPlacements.createPlacementFromRestURL("evtator:///service/assets/asset/id/7/transform;key=crop;format=png;x=1%2F2", false);
		assertEquals(PlacementType.Transformation, tr.getPlacementType());
		assertEquals("crop", tr.getTransformationKey());
		assertEquals("png", tr.getTransformationFormat());
		assertTrue(tr.hasPlacedMetaData());
		assertTrue(tr.isEqualPlacement(tr.clone(), true));
		assertEquals("1/2", AssetPlacementKey.getTransformationUrlParameters(tr.toEvtatorURL(false)).get("x"));

		AssetPlacementI meta = AssetPlacements.createPlacementFromRestURL("88", true);
		assertEquals(PlacementType.MetaDataOnly, meta.getPlacementType());
		assertEquals(99, meta.cloneWithNewAsset(99, 1).getAssetId());
		assertNull(AssetPlacements.createPlacementFromRestURLNoEx("evtator:///service/assets/asset/id/x", true));
		try {
			AssetPlacements.createPlacementFromRestURL("evtator:///service/assets/asset/id/7/transform;format=png", true);
			fail("transform without key");
		} catch (MalformedURLException e) {
			assertTrue(e.getMessage().contains("key"));
		}

		String url = "https://host/xmldoc/assets/asset/id/12/transform;key=k;target-asset-id=34;x=1";
		assertEquals(12, AssetTransformationUtil.extractAssetIdFromUrl(url));
		assertEquals(34, AssetTransformationUtil.extractTargetAssetIdFromUrl(url));
		assertEquals("https://host/xmldoc/assets/asset/id/5/transform;key=k;target-asset-id=6;x=1",
			AssetTransformationUtil.patchTargetAssetIdInUrl(AssetTransformationUtil.patchAssetIdInUrl(url, 5), 6));
		assertEquals(-1, AssetTransformationUtil.extractAssetIdFromUrl("https://host/other"));
	}

	@Test
	public void transformationKeyFollowsValuelessParameter() throws Exception {
		String url = "evtator:///service/assets/asset/id/7/transform;raw;key=crop;format=png";
		assertEquals("crop", AssetPlacements.createPlacedTransformationFromURL(7, -1, -1, url).getTransformationKey());
		assertEquals("crop", AssetPlacements.createPlacementFromRestURL(url, false).getTransformationKey());
	}
}
