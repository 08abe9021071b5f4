/*
 * Checks the mock container's services against the bundled XML data. Tests cover the cached party
 * lookups by key and by table name, asset lookup by id and version, the full asset query, and
 * creating a context through newInstance with a primitive argument.
 */
package com.evtator.support.util.tdd.test;

import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.Party;
import com.evtator.support.cache.CachedTablesInterface;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.model.QSelect;
import com.evtator.support.util.tdd.aggregate.asset.AssetQueryService;
import com.evtator.support.util.tdd.container.impl.SimpleContext;

import java.util.Locale;

import org.junit.Assert;
import org.junit.Test;

public class MockupContainerTest extends TDDTestBase {
	/**
	 * These must match an asset present in resources/assets.xml.
	 */
	private final long QUERY_ASSET_ID = 11630;
	private final int QUERY_ASSET_VERSION = 11;

	@Test
	public void queryPartyTest() {
		CachedTablesInterface tables = container.getInstance(CachedTablesInterface.class);
		// The user id is 141, from the context set in TDDTestBase.
		DataObjectKey<Party> partyKey = Party.newPk(container.getContext().getUserId());

		Party party = tables.getRecord(partyKey);

		Assert.assertNotNull(party);
		Assert.assertEquals(party.getId(), container.getContext().getUserId());
	}

	@Test
	public void queryPartiesTest() {
		int c = 0;

		CachedTablesInterface tables = container.getInstance(CachedTablesInterface.class);
		for (Object o : tables.getRecords("party")) {
			Party party = (Party)o;
			c++;
		}

		Assert.assertTrue(c > 0);
	}

	@Test
	public void newInstanceTakesPrimitiveParameter() throws Exception {
		// Checks that newInstance passes the int through to a SimpleContext constructor.
		Assert.assertEquals(142, container.newInstance(SimpleContext.class, 142, Locale.FRENCH).getUserId());
	}

	@Test
	public void queryAssetTest() {
		AssetQueryService queryService = container.getInstance(AssetQueryService.class);
		// A ccn of -1 matches any ccn, and the mock ignores the third argument.
		Asset asset = queryService.getAsset(QUERY_ASSET_ID, QUERY_ASSET_VERSION, -1, -1);

		Assert.assertNotNull(asset);
		Assert.assertEquals(asset.getId(), QUERY_ASSET_ID);
	}

	@Test
	public void queryAssetsTest() throws Exception {
		int c = 0;

		AssetQueryService queryService = container.getInstance(AssetQueryService.class);
		// The cast selects the QSelect overload, since a bare null would match both; the mock
		// ignores the query anyway.
		Iterable<Asset> assets = queryService.queryAssets((QSelect)null);

		for (Asset asset : assets) {
			c++;
		}

		Assert.assertTrue(c > 0);
	}
}
