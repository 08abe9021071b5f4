/*
 * Holds the placement type, asset id, version, element index and storage key of one asset
 * placement, all final. Equality between placements is delegated to AssetPlacements, and
 * toEvtatorURL renders the reference as an evtator URL.
 */
package com.evtator.support.layout;

public class AssetPlacementImpl implements AssetPlacementI, Cloneable {

	protected final PlacementType placementType;
	protected final long assetId;
	protected final int assetVersion;
	protected final int assetElementIndex;
	protected final String storageKey;

	protected AssetPlacementImpl(final PlacementType placementType, final long assetId, final int assetVersion, final int assetElementIndex, final String storageKey) {
		this.placementType = placementType;
		this.assetId = assetId;
		// A negative version such as the unversioned -1 is stored as 0, which toString and
		// toEvtatorURL then leave out.
		this.assetVersion = assetVersion >= 0 ? assetVersion : 0;
		this.assetElementIndex = assetElementIndex;
		this.storageKey = storageKey;
	}

	@Override
	public long getAssetId() {
		return assetId;
	}

	@Override
	public int getAssetVersion() {
		return assetVersion;
	}

	@Override
	public int getAssetElementIndex() {
		return assetElementIndex;
	}

	@Override
	public String getStorageKey() {
		return storageKey;
	}

	/**
	 * No transformation data is kept here, so both transformation getters return null.
	 */
	@Override
	public String getTransformationKey() {
		return null;
	}

	@Override
	public String getTransformationFormat() {
		return null;
	}

	@Override
	public PlacementType getPlacementType() {
		return placementType;
	}

	@Override
	public boolean hasPlacedMetaData() {
		// Transformation placements count as placed metadata too; StorageItem and any other type
		// report false.
		return (placementType == PlacementType.Transformation) || (placementType == PlacementType.MetaDataOnly);
	}

	@Override
	public boolean isEqualPlacement(final AssetPlacementI other, final boolean compareVersionNumbers) {
		return AssetPlacements.isEqualPlacement(this, other, compareVersionNumbers);
	}

	@Override
	public AssetPlacementI clone() {
		try {
			return (AssetPlacementI) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();		// cannot happen
		}
	}

	@Override
	public AssetPlacementI cloneWithNewAsset(final long newAssetid, final int newVersion) {
		// Keeps type, element index and storage key; a negative newVersion is normalized by the
		// constructor like any other.
		return new AssetPlacementImpl(placementType, newAssetid, newVersion, assetElementIndex, storageKey);
	}

	@Override
	public String toEvtatorURL(final boolean includeVersion) {
		StringBuilder buf = new StringBuilder();
		buf.append("evtator:///service/assets/asset/id/").append(assetId);
		if (includeVersion && assetVersion > 0) {
			buf.append("/version/").append(assetVersion);
		}
		if (assetElementIndex > -1) {
			buf.append("/element/actual/").append(assetElementIndex);
		}
		if (storageKey != null) {
			buf.append("/storage/").append(storageKey).append("/file");
		}
		return buf.toString();
	}

	/** Debug convenience */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("(id ").append(assetId);
		if (assetVersion > 0) {
			buf.append(", v").append(assetVersion);
		}
		if (assetElementIndex >= 0) {
			buf.append(", idx ").append(assetElementIndex);
		}
		// Any type other than StorageItem prints as metadata, transformations included.
		if (placementType == PlacementType.StorageItem) {
			buf.append(", storage-key ").append(storageKey);
		} else {
			buf.append(" metadata");
		}
		buf.append(")");
		return buf.toString();
	}
}
