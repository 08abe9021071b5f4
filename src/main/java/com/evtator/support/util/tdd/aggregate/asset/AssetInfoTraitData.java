/*
 * Serializable trait data holding the two domain names of an asset, so the info trait can answer
 * without reloading the domain records.
 */
package com.evtator.support.util.tdd.aggregate.asset;

import com.evtator.support.util.tdd.aggregate.AggregateTraitData;

import java.io.Serializable;

public class AssetInfoTraitData extends AggregateTraitData<AssetInfoTraitData> implements Serializable {
    private String domain1;
    private String domain2;

    public AssetInfoTraitData(String domain1, String domain2) {
        this.domain1 = domain1;
        this.domain2 = domain2;
    }

    public String getDomain1() {
        return domain1;
    }

    public String getDomain2() {
        return domain2;
    }
}
