/*
 * Immutable key for one asset aggregate made of id, version, current version and ccn. Equality
 * needs the exact same class and all four fields; the hash uses the same fields, keeping it
 * consistent for maps and caches.
 */
package com.evtator.support.util.tdd.aggregate.asset;

import com.evtator.support.util.tdd.aggregate.AggregateKey;

import java.io.Serializable;
import java.util.Objects;

public class AggregateAssetKey implements AggregateKey<AggregateAsset>, Serializable {
    private final long id;
    private final int version;
    private final int currversion;
    private final int ccn;

    public AggregateAssetKey(long id, int version, int currversion, int ccn) {
        this.id = id;
        this.version = version;
        this.currversion = currversion;
        this.ccn = ccn;
    }

    public long getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public int getCurrversion() {
        return currversion;
    }

    public int getCcn() {
        return ccn;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AggregateAssetKey that = (AggregateAssetKey) o;
        // All four must match: keys (7, 2, 2, 0) and (7, 2, 3, 0) differ only in current version
        // and are unequal.
        return id == that.id && version == that.version && currversion == that.currversion && ccn == that.ccn;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, version, currversion, ccn);
    }
}
