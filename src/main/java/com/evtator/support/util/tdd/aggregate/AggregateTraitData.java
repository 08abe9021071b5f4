/*
 * Trait data base that reaches the owning aggregate's data by casting its host to AggregateRoot.
 */
package com.evtator.support.util.tdd.aggregate;

import com.evtator.support.util.tdd.trait.TraitDataBase;

public class AggregateTraitData<T extends AggregateTraitData> extends TraitDataBase<T> {
    public AggregateData getAggregateData() {
        return ((AggregateRoot) getMixed()).getData();
    }
}
