/*
 * Tests whether a source tree item matches a test tree item.
 */
package com.evtator.support.util.diff;

public interface TreeComparator<S,T> {
    boolean equal(S sourceItem, T testItem);
}
