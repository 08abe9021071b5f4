/*
 * Wraps one role_permission record, resolving its named permission set from the cached tables into
 * a PPermissionSet at construction, and tests a workflow state against the record's target-state
 * range.
 */
package com.evtator.support.util.tdd.permissions.impl;

import com.evtator.model.corpus.impl.PermissionSet;
import com.evtator.model.corpus.impl.RolePermission;
import com.evtator.support.cache.CachedTablesInterface;

public class PRolePermission {
	
	/** Cached tables cache partially joined corpus tables */
	private CachedTablesInterface cachedTables;
	
	private RolePermission rolePermission;
	private PPermissionSet pPermissionSet; 
	
	protected PRolePermission(CachedTablesInterface cachedTables, RolePermission rolePermission) {
		this.cachedTables = cachedTables;
		this.rolePermission = rolePermission;
		initCachedFields();
	}
	

	public RolePermission getRolePermission() {
		return rolePermission;
	}

	public final PPermissionSet getPPermissionSet() {
		return pPermissionSet;
	}

	public boolean hasWorkflowTargetStateAccess(int wfStateID) {
		
		// Here -1 stands for no state or an open bound, so state -1 always passes; otherwise the
		// check fails only when a set lower bound exceeds the state or a set upper bound is below
		// it, e.g. range 3..5 rejects 2 and 6, while -1..5 accepts 1.
		if (wfStateID != -1
				&& (
						( rolePermission.getWfTargetStateFrom() != -1 
									&& rolePermission.getWfTargetStateFrom() > wfStateID )
						||
						( rolePermission.getWfTargetStateTo() != -1 
									&& rolePermission.getWfTargetStateTo() < wfStateID )
					)
			) {
			return false;
		}

		return true;
	}

	
	/**
	 * Init cached fields
	 */
	private void initCachedFields()
	{
		PermissionSet permissionSet = cachedTables.getRecord(PermissionSet.newPk(rolePermission.getPermissionSet()));
		if (permissionSet == null)
		{
			throw new IllegalStateException("Unable to find permission set '" + rolePermission.getPermissionSet()
					+ "' by name.");
		}

		pPermissionSet = new PPermissionSet(cachedTables, permissionSet);
	}
}
