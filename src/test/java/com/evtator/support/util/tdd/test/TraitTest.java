/*
 * Checks that an aggregate asset loaded through the repository exposes the traits added by the
 * container's builders. The asset info trait must report the name and domains recorded in the
 * bundled data. The permission trait must grant a permission the test user holds and deny one it
 * lacks.
 */
package com.evtator.support.util.tdd.test;

import com.evtator.support.util.tdd.aggregate.asset.AggregateAsset;
import com.evtator.support.util.tdd.aggregate.asset.AggregateAssetKey;
import com.evtator.support.util.tdd.aggregate.asset.AssetInfoTrait;
import com.evtator.support.util.tdd.aggregate.asset.AssetRepository;
import com.evtator.support.util.tdd.permissions.PermissionTrait;

import org.junit.Assert;
import org.junit.Test;

public class TraitTest extends TDDTestBase {
	/**
	 * These are the same asset id and version that MockupContainerTest queries directly.
	 */
	private final long QUERY_ASSET_ID = 11630;
	private final int QUERY_ASSET_VERSION = 11;

	@Test
	public void assetInfoTrait() {
		AssetRepository repository = container.getInstance(AssetRepository.class);
		// The key passes the test asset's id and version, plus 0 and -1, to the repository.
		AggregateAsset asset = repository.get(new AggregateAssetKey(QUERY_ASSET_ID, QUERY_ASSET_VERSION, 0, -1));

		AssetInfoTrait infoTrait = asset.getMixable(AssetInfoTrait.class);
		String domain1 = infoTrait.getDomain1();
		String domain2 = infoTrait.getDomain2();
		String name = infoTrait.getName();

		// The expected strings come from the bundled XML resources.
		Assert.assertEquals(name, "Layout1");
		Assert.assertEquals(domain1, "Root");
		Assert.assertEquals(domain2, "Root");
	}

	@Test
	public void hasPermissionTest() {
		AssetRepository repository = container.getInstance(AssetRepository.class);
		AggregateAsset asset = repository.get(new AggregateAssetKey(QUERY_ASSET_ID, QUERY_ASSET_VERSION, 0, -1));

		PermissionTrait pTrait = asset.getMixable(PermissionTrait.class);
		// Expected to be granted to user 141 for this asset by the permission service.
		boolean hasPermission = pTrait.hasPermission("asset_checkout_readonly");

		Assert.assertTrue(hasPermission);
	}

	@Test
	public void hasnotPermissionTest() {
		AssetRepository repository = container.getInstance(AssetRepository.class);
		AggregateAsset asset = repository.get(new AggregateAssetKey(QUERY_ASSET_ID, QUERY_ASSET_VERSION, 0, -1));

		PermissionTrait pTrait = asset.getMixable(PermissionTrait.class);
		boolean hasPermission = pTrait.hasPermission("not_test_permission");

		Assert.assertFalse(hasPermission);
	}
}
