/*
 * Deprecated service for loading one asset by id and versions, running XML or QSelect asset
 * queries, and registering listeners.
 */
package com.evtator.support.util.tdd.aggregate.asset;

import com.evtator.model.corpus.impl.Asset;
import com.evtator.support.model.QSelect;
import com.evtator.support.service.Service;
import com.evtator.support.util.XMLAssetQueryBase;

@Deprecated
public interface AssetQueryService extends Service {

	Asset getAsset(long assetId, int version, int currentVersion, int ccn);

	Iterable<Asset> queryAssets(XMLAssetQueryBase assetQuery) throws Exception;

	Iterable<Asset> queryAssets(QSelect query) throws Exception;


	/**
	 * Callback for asset changes: new, changed and removed assets arrive as arrays, and
	 * assignments as separate id and version arrays.
	 */
	public static interface AssetEventListener {
		void assetsChanged(Asset[] assets);
		void assetsNew(Asset[] assets);
		void assetsRemoved(Asset[] assets);
		void assetsAssigned(long[] assetIds, int[] assetVersions);
	}

	void addAssetEventListener(AssetEventListener listener);
	void removeAssetEventListener(AssetEventListener listener);
}
