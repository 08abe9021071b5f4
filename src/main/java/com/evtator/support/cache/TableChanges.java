package com.evtator.support.cache;

import com.evtator.support.model.DataObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Contains the data objects that have been modified, removed or added between current state of the corpus and current state of a cache table
 *
 */
public class TableChanges {

	/**
	 * Objects in the corpus but not yet in the cache table.
	 */
	public Set<DataObject> newEntries;
	public Set<DataObject> modifiedEntries;
	public Set<DataObject> removedEntries;
	
    public long lastModified;

	public TableChanges( ) {
		newEntries = new HashSet<DataObject>();
		modifiedEntries = new HashSet<DataObject>();
		removedEntries = new HashSet<DataObject>();
		// Stamped when the instance is created, not when entries are added.
		lastModified = System.currentTimeMillis();
	}
	
	/**
	 * True as soon as any one of the three sets is non-empty.
	 */
	public boolean hasChanges() {
		return newEntries.size() > 0 || modifiedEntries.size()>0 || removedEntries.size()>0;
	}
	@Override
	public String toString() {
		return "new      (#" + newEntries.size() + ") : "+newEntries.toString()+"\n"+
			   "modified (#" + modifiedEntries.size() + ") : "+modifiedEntries.toString()+"\n"+
			   "removed  (#" + removedEntries.size() + ") : "+removedEntries.toString();
	}
}
