/*
 * One step in a reference path, reduced to its display name.
 */
package com.evtator.support.profiler;

interface Link {

    String name();

}
