package com.evtator.model.corpus.impl;

import java.io.Serializable;

/**
 * The key of an asset in the asset caches: its id, version, current version and change number
 * (ccn). Unset parts are 0, but the key of a version has current version -1, as
 * {@link Asset#getCacheKey()} gives it. The fields are public and may be changed. Keys are equal
 * when id, version and current version are: the ccn tells the state of the asset, not which asset
 * it is, so a change event (with the new ccn) finds the key of the asset as it was read.
 */
public class AssetCacheKey implements Serializable {

	public long id;
	public int version;
	public int currversion;
	public int ccn;

	public AssetCacheKey(long id) {
		this(id, 0, 0, 0);
	}

	public AssetCacheKey(long id, int version) {
		this(id, version, -1, 0);
	}

	public AssetCacheKey(long id, int version, int currversion, int ccn) {
		this.id = id;
		this.version = version;
		this.currversion = currversion;
		this.ccn = ccn;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AssetCacheKey)) {
			return false;
		}
		AssetCacheKey key = (AssetCacheKey) obj;
		return id == key.id && version == key.version && currversion == key.currversion;
	}

	@Override
	public int hashCode() {
		return (Long.hashCode(id) * 31 + version) * 31 + currversion;
	}

	@Override
	public String toString() {
		return "AssetCacheKey[id=" + id + ", version=" + version + ", currversion=" + currversion + ", ccn=" + ccn + "]";
	}
}
