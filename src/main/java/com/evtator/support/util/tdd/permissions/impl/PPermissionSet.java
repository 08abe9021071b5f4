/*
 * Collects, once at construction, the key of every cached permission_key record that belongs to
 * this permission set and has permission 1, then answers key lookups from that set; holding the
 * key "all" makes every lookup true.
 */
package com.evtator.support.util.tdd.permissions.impl;

import com.evtator.model.corpus.impl.PermissionKey;
import com.evtator.model.corpus.impl.PermissionSet;
import com.evtator.support.cache.CachedTablesInterface;

import java.util.HashSet;
import java.util.Set;

public class PPermissionSet
{
	private CachedTablesInterface cachedTables;
	
	PermissionSet permissionSet;

	/** Permission keys which are allowed for this permission set */
	private Set<String> keySet;

	protected PPermissionSet(CachedTablesInterface cachedTables, PermissionSet permissionSet) {
		this.cachedTables = cachedTables;
		this.permissionSet = permissionSet;
		
		initCachedFields();
	}

	public Set<String> getKeySet() {
		return keySet;
	}

	public final boolean hasPermission(String permissionKey)
	{
		// the key "all" grants every permission
		return keySet.contains(permissionKey) ||	keySet.contains("all"); 
	}

	private final void initCachedFields()
	{
		keySet = new HashSet<String>();
		for (Object record: cachedTables.getRecords("permission_key")) {
			PermissionKey permissionKey = (PermissionKey)record;
			// Records are matched by permission set name, and a record with permission 0 or any
			// value other than 1 grants nothing.
			if (permissionKey.getPermissionSet().equals(permissionSet.getPermissionSet())
				&&	permissionKey.getPermission() == 1
			) {
				keySet.add(permissionKey.getKey());
			}
		}
	}
}
