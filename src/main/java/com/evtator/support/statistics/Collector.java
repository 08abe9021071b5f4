/*
 * Base class that holds the column configuration and the aggregator for subclasses; the
 * no-argument constructor leaves both null.
 */
package com.evtator.support.statistics;

public abstract class Collector {

    protected DataConfig conf;
    protected Aggregator aggregator;

    protected Collector() {
    }

    protected Collector(DataConfig conf, Aggregator agg) {
        this.conf = conf;
        this.aggregator = agg;
    }

}
