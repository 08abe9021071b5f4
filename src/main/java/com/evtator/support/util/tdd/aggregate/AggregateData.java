/*
 * Aggregate state holder built on Mixed, so trait data and other mixables can be attached beside
 * its own fields.
 */
package com.evtator.support.util.tdd.aggregate;

import com.evtator.support.util.tdd.container.Container;
import com.evtator.support.util.tdd.mixable.IMixable;
import com.evtator.support.util.tdd.mixable.Mixed;

public class AggregateData extends Mixed {
    public AggregateData(Container container, IMixable<?> ... mixables) {
        super(container, mixables);
    }
}
