/*
 * Models where one version of an asset is placed, as a record serialized through its @Key
 * annotations. Each setter creates one branch (storage item, transformation or metadata-only
 * attributes) and nulls the other two, so at most one branch is set at a time. The is* checks and
 * getters read whichever branch is present. toKey and fromKey convert between this record and the
 * AssetPlacementKey subtypes, and toXml serializes the whole record.
 */
package com.evtator.support.layout;

import com.evtator.support.json.ClassAnalyzer.Key;
import com.evtator.support.json.Serializers;
import com.evtator.support.layout.AssetPlacementKey.MetadataI;
import com.evtator.support.layout.AssetPlacementKey.StorageI;
import com.evtator.support.layout.AssetPlacementKey.TransformationI;
import com.evtator.support.xml.AXml;

/**
 * Encapsulates the Placement data structure.
 */
@Key("placement")
public class Placement {

	/**
	 * Storage branch: which element of the asset is placed, and under what storage key and
	 * mimetype.
	 */
	@Key("storage")
	public static final class PStorage {
		@Key("@asset-element-idx")
		public int 		assetElementIndex;
		@Key
		public String	key;
		@Key
		public String	mimetype;
	}

	@Key("transformation")
	public static final class PTransformation {
		@Key
		public String key;
		@Key
		public String format;

		/**
		 * Serializes only this branch; toTransformationXml relies on it.
		 */
		public AXml toXml() {
			return Serializers.fromPojo(this).toXML();
		}

	}

	/**
	 * Carries only a placeholder field; a non-null instance is what marks a metadata-only
	 * placement in isPlacedMetadataOnly.
	 */
	@Key("attributes")
	public static final class PAttributes {
		@Key
		public String dummy;
	}

	@Key("@asset-id")
	public long assetId;
	@Key("@asset-version")
	public int assetVersion;
	@Key("@is-placed")
	public boolean isPlaced; // only relevant on serialization/deserialization
	@Key
	public PStorage storage; // one of these
	@Key
	public PTransformation transformation; // three
	@Key("attributes")
	public  PAttributes  attributes; // branches must be present



	/**
	 * Leaves all three branches null; one of the set* methods must run before toKey, which
	 * otherwise falls through to the transformation case.
	 */
	public Placement() {}

	public Placement(long assetId, int assetVersion) {
		this.assetId = assetId;
		this.assetVersion = assetVersion;
	}

    public AXml toXml() {
        return Serializers.fromPojo(this).toXML();
    }

	public boolean isPlaced() {
		return isPlaced;
	}

	public Placement setIsPlaced(boolean placed) {
		isPlaced = placed;
		return this;
	}


	/**
	 * Returns this for chaining, and clears the other branches so the three is* checks never
	 * report more than one kind.
	 */
	public Placement setStorage(int assetElementIndex, String storageKey, String mimetype) {
		storage = new PStorage();
		storage.assetElementIndex = assetElementIndex;
		storage.key = storageKey;
		storage.mimetype = mimetype;
		// make sure these are cleared
		attributes = null;
		transformation = null;
		return this;
	}

	public Placement setTransformation(String key, String format) {
		transformation = new PTransformation();
		transformation.key = key;
		transformation.format = format;
		// make sure these are cleared
		storage = null;
		attributes = null;
		return this;
	}

	public Placement setPlacedMetadata() {
		attributes = new PAttributes();
		// make sure these are cleared
		storage = null;
		transformation = null;
		return this;
	}

	public boolean isPlacedStorage() {
		return storage != null;
	}

	public boolean isPlacedMetadataOnly() {
		return attributes != null;
	}

	public boolean isTransformation() {
		return transformation != null;
	}

	public long getAssetId() {
		return assetId;
	}

	public int getAssetVersion() {
		return assetVersion;
	}

	/**
	 * Gives -1 when there is no storage branch, just as the String getters give null.
	 */
	public int getAssetElementIndex() {
		return storage != null ? storage.assetElementIndex : -1;
	}

	public String getStorageKey() {
		return storage != null ? storage.key : null;
	}

	public String getStorageMimetype() {
		return storage != null ? storage.mimetype : null;
	}

	public String getTransformationKey() {
		return transformation != null ? transformation.key : null;
	}

	public String getTransformationFormat() {
		return transformation != null ? transformation.format : null;
	}

	/**
	 * Null when this is not a transformation placement.
	 */
	public AXml toTransformationXml() {
		if (transformation == null) {
			return null;
		}
		return transformation.toXml();
	}


	/**
	 * Create AssetPlacement instances correctly, based on the correct placement type.
	 *
	 * @param versioned false->assetVersion -1
	 * @return the key matching the placement type
	 */
	public AssetPlacementKey toKey(boolean versioned) {
		// The order of checks is storage, then metadata, then transformation; with versioned false
		// the version becomes -1, so asset 42 version 3 yields a key for (42, -1).
		if (isPlacedStorage()) {
			return new AssetPlacementKey.PlacedStorageKey(getAssetId(),
					versioned ? getAssetVersion() : -1, getAssetElementIndex(),
					getStorageKey(), getStorageMimetype());
		} else if (isPlacedMetadataOnly()) {
			return new AssetPlacementKey.PlacedMetadataKey(getAssetId(),
					versioned ? getAssetVersion() : -1);
		} else {
			// Reached whenever neither storage nor attributes is set; the assert only runs with
			// assertions enabled, otherwise the key gets null transformation key and format.
			assert isTransformation();
			return new AssetPlacementKey.TransformationKey(getAssetId(),
					versioned ? getAssetVersion() : -1,
					getTransformationKey(), getTransformationFormat());
		}
	}


	/**
	 * Copies id and version as given (an unversioned key keeps -1), then probes the key's
	 * interfaces in the order storage, transformation, metadata; a key matching none gives a
	 * Placement with no branch.
	 */
	public static Placement fromKey(AssetPlacementKey key) {
		Placement p = new Placement(key.getAssetId(), key.getAssetVersion());
		if (key.cast(StorageI.class) != null) {
			StorageI o = key.cast(StorageI.class);
			p.setStorage(o.getAssetElementIndex(), o.getStorageKey(), o.getMimetype());
		} else if (key.cast(TransformationI.class) != null) {
			TransformationI o = key.cast(TransformationI.class);
			p.setTransformation(o.getTransformationKey(), o.getFormatKey());
		} else if (key.cast(MetadataI.class) != null) {
			p.setPlacedMetadata();
		}
		return p;
	}


}
