package com.evtator.support.layout;

/**
 * An asset plus a placement.
 *
 * Uniquely identifies an asset snapshot and where its content/metadata has been placed into the layout.
 *
 * @see AssetPlacementKey
 */
public interface AssetPlacementI {

	public PlacementType getPlacementType();

	public long getAssetId();

	/**
	 * AssetPlacementImpl clamps negative versions to 0, so 0 stands for no version there.
	 */
	public int getAssetVersion();

	public int getAssetElementIndex();

	public String getStorageKey();

	/** @return transformation key */
	public String getTransformationKey();

	/** @return transformation format key */
	public String getTransformationFormat();

	public boolean hasPlacedMetaData();

	/**
	 * compareVersionNumbers decides whether asset versions take part in the comparison.
	 */
	public boolean isEqualPlacement(AssetPlacementI other, boolean compareVersionNumbers);

	public String toEvtatorURL(boolean includeVersion);

	public AssetPlacementI clone();

	public AssetPlacementI cloneWithNewAsset(long newAssetId, int newVersion);

}
