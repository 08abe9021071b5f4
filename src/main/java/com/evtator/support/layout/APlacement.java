/*
 * Models what one asset contributes to a layout box. It can be a stored file of one asset element,
 * the output of a transformation in a given format, or the asset's metadata only. The three nested
 * subclasses are built through the static create methods, or rebuilt from a persisted Placement by
 * createFromPlacement. They are turned back into a Placement with toPlacement, or into an
 * AssetPlacementKey with toKey. isApplicable judges from the mimetype whether a placement fits a
 * target box under a ValidationPolicy, and the versioned flag set at construction decides whether
 * equals also compares asset versions.
 */
package com.evtator.support.layout;

import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.StorageItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract Placement: storage, transformation, attributes-only.
 */
public abstract class APlacement {

	/**
	 * Only STRICT changes the result of the base isApplicable; DEFAULT and LAX both accept any
	 * non-null mimetype for a box that declares neither content nor metadata.
	 */
	public static enum ValidationPolicy {
		DEFAULT,
		STRICT,
		LAX,
	}

	protected final Asset asset;
	/**
	 * When true, equals in each subclass also requires matching asset versions; hashCode never
	 * includes the version, so equal placements still hash alike.
	 */
	protected final boolean versioned;
	/**
	 * Created on the first setProperty and not part of equals or hashCode, so two equal placements
	 * can carry different properties.
	 */
	private Map<String, Object> properties;

	protected APlacement(final Asset asset, final boolean versioned) {
		this.asset = asset;
		this.versioned = versioned;
	}

	public Asset getAsset() {
		return asset;
	}

	public abstract AssetElement getAssetElement();

	public abstract StorageItem getStorage();

	public abstract String getStorageKey();

	public abstract String getMimetype();

	public boolean isOnlyAttributes() {
		return false;
	}

	/** Store additional information in property map (for later retrieval) */
	public void setProperty(final String key, final Object value) {
		if (properties == null) {
			properties = new HashMap<String, Object>();
		}
		properties.put(key, value);
	}

	/** Retrieve value from property map */
	public Object getProperty(final String key) {
		// Before any setProperty every key reads as null, the same as a key stored with a null
		// value.
		if (properties == null) return null;
		return properties.get(key);
	}

	/**
	 * A null mimetype never fits, and a box that accepts content or metadata takes only text/xml.
	 * For any other box, STRICT matches text against text boxes and the other policies accept
	 * everything. Example: text/xml offered to a box that takes neither content nor metadata gives
	 * true under LAX but false under STRICT.
	 */
	public boolean isApplicable(final BoxInterface targetBox, final ValidationPolicy policy) {
		String mimetype = getMimetype();
		if (mimetype == null) {
			return false;
		} else {
			boolean isXml = "text/xml".equals(mimetype);
			if (targetBox.canPlaceContent() || targetBox.canPlaceMetadata()) {
				return isXml;
			} else {
				// box declares neither content nor metadata: only STRICT checks the type
				if (policy == ValidationPolicy.STRICT) {
					if (isXml) {
						return false;
					} else if (targetBox.isTextBox()) {
						return LayoutSupport.isTextMimetype(mimetype);
					} else {
						return !LayoutSupport.isTextMimetype(mimetype);
					}
				} else {
					return true;
				}
			}
		}
	}

	/**
	 * Points at one storage item of one asset element by element index, storage key and mimetype;
	 * the element and the storage item are looked up in the asset structure on each call rather
	 * than held.
	 */
	protected static class APlacementStorage extends APlacement {

		protected final int elementIndex;
		protected final String storageKey;
		protected final String mimetype;

		protected APlacementStorage(final Asset asset, final boolean versioned, final int elementIndex, final String storageKey, final String mimetype) {
			super(asset, versioned);
			this.elementIndex = elementIndex;
			this.storageKey = storageKey;
			this.mimetype = mimetype;
		}

		@Override
		public AssetElement getAssetElement() {
			return asset.struct().getAssetElementByIndex(AssetTyping.AssetRelType.ACTUAL, elementIndex);
		}

		@Override
		public StorageItem getStorage() {
			return asset.struct().getStorageItem(storageKey, elementIndex, mimetype);
		}

		@Override
		public String getStorageKey() {
			return storageKey;
		}

		@Override
		public String getMimetype() {
			return mimetype;
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			} else if (!(obj instanceof APlacementStorage)) {
				return false;
			} else {
				APlacementStorage pl = (APlacementStorage) obj;
				// The version clause uses this object's versioned flag, so with versioned false,
				// placements of different versions of the same asset are equal.
				return (asset.getId() == pl.asset.getId())
					&& (!versioned || asset.getVersion() == pl.asset.getVersion())
					&& (elementIndex == pl.elementIndex)
					&& (storageKey.equals(pl.storageKey))
					&& (mimetype.equals(pl.mimetype))
				;
			}
		}

		@Override
		public int hashCode() {
			int result = 17;
			long assetId = asset.getId();
			// Folds the 64-bit id into an int by XOR of its upper and lower halves; version and
			// mimetype are left out, so the hash agrees with equals whatever the versioned flag.
			result = 37 * result + (int) (assetId ^ (assetId >>> 32));
			result = 37 * result + elementIndex;
			result = 37 * result + storageKey.hashCode();
			return result;
		}

		@Override
		public Placement toPlacement() {
			// The Placement always records the actual asset version, whatever the versioned flag.
			Placement placement = new Placement(asset.getId(), asset.getVersion());
			placement.setStorage(elementIndex, storageKey, mimetype);
			return placement;
		}

		@Override
		public AssetPlacementKey toKey(final boolean versioned) {
			// The versioned parameter, not the field, decides here; unversioned keys carry -1 as
			// their version and so equal only other unversioned keys.
			return new AssetPlacementKey.PlacedStorageKey(
				asset.getId(),
				versioned ? asset.getVersion() : -1,
				elementIndex,
				storageKey,
				mimetype
			);
		}

		@Override
		public String toString() {
			return asset.getName() + "[id=" + asset.getId() + ", elementIdx=" + elementIndex + ", storageKey=" + storageKey + ", mimetype=" + mimetype + "]";
		}
	}

	/**
	 * Stands for the asset's attributes only: it refers to the root element, has no storage item
	 * or storage key, and always reports text/xml as its mimetype.
	 */
	protected static class APlacementMetadata extends APlacement {

		protected APlacementMetadata(final Asset asset, final boolean versioned) {
			super(asset, versioned);
		}

		@Override
		public AssetElement getAssetElement() {
			return asset.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
		}

		@Override
		public StorageItem getStorage() {
			return null;
		}

		@Override
		public String getStorageKey() {
			return null;
		}

		@Override
		public String getMimetype() {
			return "text/xml";
		}

		@Override
		public boolean isOnlyAttributes() {
			return true;
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			} else if (!(obj instanceof APlacementMetadata)) {
				return false;
			} else {
				APlacementMetadata pl = (APlacementMetadata) obj;
				return (asset.getId() == pl.asset.getId()) && (!versioned || asset.getVersion() == pl.asset.getVersion());
			}
		}

		@Override
		public int hashCode() {
			int result = 17;
			long assetId = asset.getId();
			result = 37 * result + (int) (assetId ^ (assetId >>> 32));
			return result;
		}

		@Override
		public boolean isApplicable(final BoxInterface targetBox, final ValidationPolicy policy) {
			// Ignores policy and mimetype and fits only a box that accepts metadata but not
			// content; the base method would also accept a box that takes content.
			return targetBox.canPlaceMetadata() && !targetBox.canPlaceContent();
		}

		@Override
		public Placement toPlacement() {
			Placement placement = new Placement(asset.getId(), asset.getVersion());
			placement.setPlacedMetadata();
			return placement;
		}

		@Override
		public AssetPlacementKey toKey(final boolean versioned) {
			return new AssetPlacementKey.PlacedMetadataKey(
				asset.getId(),
				versioned ? asset.getVersion() : -1
			);
		}

		@Override
		public String toString() {
			return asset.getName() + "[id=" + asset.getId() + ", metadata]";
		}
	}

	/**
	 * Output of a transformation in one format; only the transformation key is kept, and the
	 * mimetype is resolved from the definition once, at construction.
	 */
	protected static class APlacementTransformation extends APlacement {

		protected final String transformationKey;
		protected final String formatKey;
		protected final String mimetype;

		protected APlacementTransformation(final Asset asset, final boolean versioned, final TransformationDef tr, final String formatKey) {
			super(asset, versioned);
			this.transformationKey = tr.getKey();
			this.formatKey = formatKey;
			this.mimetype = tr.getMimetypeForFormat(formatKey);
		}

		@Override
		public AssetElement getAssetElement() {
			return asset.struct().getRootAssetElement(AssetTyping.AssetRelType.ACTUAL);
		}

		@Override
		public StorageItem getStorage() {
			return null;
		}

		@Override
		public String getStorageKey() {
			return null;
		}

		@Override
		public String getMimetype() {
			return mimetype;
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			} else if (!(obj instanceof APlacementTransformation)) {
				return false;
			} else {
				APlacementTransformation pl = (APlacementTransformation) obj;
				return (asset.getId() == pl.asset.getId())
					&& (!versioned || asset.getVersion() == pl.asset.getVersion())
					&& (transformationKey.equals(pl.transformationKey))
					&& (formatKey.equals(pl.formatKey))
					&& (mimetype.equals(pl.mimetype))
				;
			}
		}

		@Override
		public int hashCode() {
			int result = 17;
			long assetId = asset.getId();
			result = 37 * result + (int) (assetId ^ (assetId >>> 32));
			result = 37 * result + transformationKey.hashCode();
			return result;
		}

		@Override
		public Placement toPlacement() {
			Placement placement = new Placement(asset.getId(), asset.getVersion());
			placement.setTransformation(transformationKey, formatKey);
			return placement;
		}

		@Override
		public AssetPlacementKey toKey(final boolean versioned) {
			return new AssetPlacementKey.TransformationKey(
				asset.getId(),
				versioned ? asset.getVersion() : -1,
				transformationKey,
				formatKey
			);
		}

		@Override
		public String toString() {
			return asset.getName() + "[id=" + asset.getId() + ", transformationKey=" + transformationKey + ", format=" + formatKey + "]";
		}
	}

	/** Create a storage item placement */
	public static APlacement createForStorageItem(final Asset asset, final AssetElement assetElement, final StorageItem storage, final boolean versioned) {
		// Element index, storage key and mimetype are read once here, and getStorage later
		// resolves the storage item from these values.
		return new APlacementStorage(asset, versioned, assetElement.getIdx(), storage.getKey(), storage.getMimetype());
	}

	/** Create a transformation placement */
	public static APlacement createForTransformation(final Asset asset, final TransformationDef tr, final String formatKey, final boolean versioned) {
		return new APlacementTransformation(asset, versioned, tr, formatKey);
	}

	/** Create an attributes-only placement */
	public static APlacement createForAttributesOnly(final Asset asset, final boolean versioned) {
		return new APlacementMetadata(asset, versioned);
	}

	/** Create from a {@link Placement} instance */
	public static APlacement createFromPlacement(final Placement placement, final Asset asset, final boolean versioned) {
		// Checks run in the order storage, metadata-only, transformation. A transformation key
		// with no registered definition, or a placement of none of these kinds, yields null, so
		// callers must handle null.
		if (placement.isPlacedStorage()) {
			return new APlacementStorage(asset, versioned, placement.getAssetElementIndex(), placement.getStorageKey(), placement.getStorageMimetype());
		} else if (placement.isPlacedMetadataOnly()) {
			return new APlacementMetadata(asset, versioned);
		} else if (placement.isTransformation()) {
			TransformationDef tr = TransformationDef.getTransformationDefByKey(placement.getTransformationKey());
			if (tr == null) {
				return null;
			} else {
				return new APlacementTransformation(asset, versioned, tr, placement.getTransformationFormat());
			}
		} else {
			return null;
		}
	}

	public abstract Placement toPlacement();

	public abstract AssetPlacementKey toKey(final boolean versioned);
}
