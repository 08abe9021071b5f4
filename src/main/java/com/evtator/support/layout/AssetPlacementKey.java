/*
 * Value keys that identify what of an asset is placed: a storage item, the metadata, or a
 * transformation output. Each is a nested subclass that also implements a role interface, which
 * cast returns. Base equality requires the same runtime class plus id and version, and the
 * subclasses extend it with their own fields. fromElementRel derives a key from an element
 * relation and reads a transformation's key and format from its evtator URL through
 * getTransformationUrlParameters.
 */
package com.evtator.support.layout;

import com.evtator.model.corpus.impl.AssetElementRel;
import com.evtator.support.util.TypeConversion;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AssetPlacementKey {

	//-------------------------------------------------------------------------

	public static interface StorageI {
		public int getAssetElementIndex();
		public String getStorageKey();
		public String getMimetype();
	}

	public static interface MetadataI {
	}

	public static interface TransformationI {
		public String getTransformationKey();
		public String getFormatKey();
	}

	//-------------------------------------------------------------------------

	public static class PlacedStorageKey extends AssetPlacementKey implements StorageI {

		protected final int elementIndex;
		protected final String storageKey;
		protected final String mimetype;

		public PlacedStorageKey(
			final long assetId,
			final int assetVersion,
			final int elementIndex,
			final String storageKey,
			final String mimetype
		) {
			super(assetId, assetVersion);
			this.elementIndex = elementIndex;
			this.storageKey = storageKey;
			this.mimetype = mimetype;
		}

		@Override
		public String toString() {
			// The version follows a dash only when positive, so unversioned keys carrying -1 print
			// the bare id.
			return assetId + ((assetVersion > 0) ? ("-" + assetVersion) : "") + " (idx=" + elementIndex + ", key=" + storageKey + ", mimetype=" + mimetype + ")";
		}

		@Override
		public boolean equals(final Object obj) {
			if (!super.equals(obj)) {
				return false;
			}
			// The cast holds because super.equals has already required the same runtime class.
			PlacedStorageKey o = (PlacedStorageKey) obj;
			return elementIndex == o.elementIndex
				&& storageKey.equals(o.storageKey)
				&& mimetype.equals(o.mimetype)
			;
		}

		@Override
		public int hashCode() {
			// Mimetype is compared in equals but left out of the hash, which keeps equal keys
			// hashing alike.
			int result = super.hashCode();
			result = 37 * result + elementIndex;
			result = 37 * result + storageKey.hashCode();
			return result;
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
		public int getAssetElementIndex() {
			return elementIndex;
		}
	}

	//-------------------------------------------------------------------------

	public static class PlacedMetadataKey extends AssetPlacementKey implements MetadataI {

		/**
		 * Adds no fields, so the inherited equals and hashCode compare only class, id and version.
		 */
		public PlacedMetadataKey(
			final long assetId,
			final int assetVersion
		) {
			super(assetId, assetVersion);
		}

		@Override
		public String toString() {
			return assetId + ((assetVersion > 0) ? ("-" + assetVersion) : "") + " (metadata)";
		}
	}

	//-------------------------------------------------------------------------

	public static class TransformationKey extends AssetPlacementKey implements TransformationI {

		protected final String transformationKey;
		protected final String formatKey;

		public TransformationKey(
			final long assetId,
			final int assetVersion,
			final String transformationKey,
			final String formatKey
		) {
			super(assetId, assetVersion);
			this.transformationKey = transformationKey;
			this.formatKey = formatKey;
		}

		@Override
		public String toString() {
			return assetId + ((assetVersion > 0) ? ("-" + assetVersion) : "") + " (" + transformationKey + ", format=" + formatKey + ")";
		}

		@Override
		public boolean equals(final Object obj) {
			if (!super.equals(obj)) {
				return false;
			}
			TransformationKey o = (TransformationKey) obj;
			// formatKey can be null, since fromElementRel passes it as null when the URL has no
			// format parameter; it goes through TypeConversion.equals, while transformationKey
			// uses String.equals.
			return transformationKey.equals(o.transformationKey)
				&& TypeConversion.equals(formatKey, o.formatKey)
			;
		}

		@Override
		public int hashCode() {
			int result = super.hashCode();
			result = 37 * result + transformationKey.hashCode();
			return result;
		}

		@Override
		public String getTransformationKey() {
			return transformationKey;
		}

		@Override
		public String getFormatKey() {
			return formatKey;
		}
	}

	//-------------------------------------------------------------------------

	protected long assetId;
	/**
	 * A version of -1 marks an unversioned key, and equals compares versions as they are, so a
	 * versioned and an unversioned key for the same asset differ.
	 */
	protected int assetVersion;

	protected AssetPlacementKey(final long assetId, final int assetVersion) {
		this.assetId = assetId;
		this.assetVersion = assetVersion;
	}

	public long getAssetId() {
		return assetId;
	}

	public int getAssetVersion() {
		return assetVersion;
	}

	public boolean isTransformation() {
		return (this instanceof TransformationKey);
	}

	/**
	 * Returns this key typed as the given interface, or null when its class does not implement it;
	 * for example, a PlacedMetadataKey cast to StorageI gives null.
	 */
	@SuppressWarnings("unchecked")
	public <T> T cast(final Class<T> interfaceClass) {
		if (interfaceClass.isAssignableFrom(this.getClass())) {
			return (T) this;
		} else {
			return null;
		}
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null || obj.getClass() != getClass()) {
			return false;
		} else {
			AssetPlacementKey o = (AssetPlacementKey) obj;
			return (assetId == o.assetId) && (assetVersion == o.assetVersion);
		}
	}

	@Override
	public int hashCode() {
		int result = 17;
		// The 64-bit id is folded into an int by XOR of its upper and lower halves before it is
		// mixed in.
		result = 37 * result + (int) (assetId ^ (assetId >>> 32));
		result = 37 * result + assetVersion;
		return result;
	}

	@Override
	public String toString() {
		return (assetVersion > 0) ? (assetId + "-" + assetVersion) : String.valueOf(assetId);
	}

	//-------------------------------------------------------------------------

	public static AssetPlacementKey fromElementRel(final AssetElementRel<?> elementRel, final boolean versioned) {
		long assetId = elementRel.getChildAsset();
		// A child asset id of -1 means the relation points at no asset, and versioned false gives
		// the key version -1.
		int assetVersion = versioned ? elementRel.getChildVersion() : -1;
		if (assetId == -1) {
			// no child asset
			return null;
		} else if (elementRel.getChildStorageKey() != null) {
			// storage item assetRel
			return new AssetPlacementKey.PlacedStorageKey(
				assetId,
				assetVersion,
				elementRel.getChildIdx(),
				elementRel.getChildStorageKey(),
				elementRel.getChildStorageMimetype()
			);
		} else {
			String url = elementRel.getUrl();
			// A URL that contains /transform but not the semicolon that starts the parameters
			// gives an empty map, hence no key and a null result.
			if ((url != null) && url.startsWith("evtator:") && url.contains("/transform")) {
				Map<String, String> params = getTransformationUrlParameters(url);
				String transformationKey = params.get("key");
				String formatKey = params.get("format");
				if (transformationKey == null) {
					return null;
				} else {
					return new AssetPlacementKey.TransformationKey(
						assetId,
						assetVersion,
						transformationKey,
						formatKey
					);
				}
			} else {
				return new AssetPlacementKey.PlacedMetadataKey(
					assetId,
					assetVersion
				);
			}
		}
	}

	/** Parse key-value pairs from a evtator URL of this form: "evtator:.../transform;key=..;format=..;lang=..;lang-type=..;...". */
	public static Map<String, String> getTransformationUrlParameters(final String url) {
		try {
			// parse and decode URL-parameters and construct an ordered parameter map
			int transformIndex = url.indexOf("/transform;");
			if (transformIndex == -1) {
				// no params, empty map
				return Collections.emptyMap();
			} else {
				// LinkedHashMap preserves parameter order
				Map<String, String> map = new LinkedHashMap<String, String>();
				// 11 is the length of "/transform;", so parsing starts just after it and stops at
				// the next slash or at the end of the URL.
				int slashIndex = url.indexOf('/', transformIndex + 11);
				String paramStr = (slashIndex == -1) ?
					url.substring(transformIndex + 11) :
					url.substring(transformIndex + 11, slashIndex);
				for (String keyValueStr : paramStr.split(";")) {
					keyValueStr = keyValueStr.trim();
					if (!keyValueStr.isEmpty()) {
						int equalsIndex = keyValueStr.indexOf('=');
						if (equalsIndex == -1) {
							map.put(keyValueStr, "");
						} else {
							String value = URLDecoder.decode(keyValueStr.substring(equalsIndex + 1), "UTF-8");
							map.put(keyValueStr.substring(0, equalsIndex), value);
						}
					}
				}
				return map;
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every JVM must support, so this checked exception is only
			// rethrown as an unchecked one.
			throw new IllegalStateException();
		}
	}
}
