package com.evtator.support.util.tdd.permissions.impl;

import com.evtator.model.corpus.impl.Role;
import com.evtator.model.corpus.impl.RolePermission;
import com.evtator.support.cache.CachedTablesInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Role with its role permissions. rolePermissions[i] and permissionSets[i] always come from the
 * same role_permission row, and both arrays have the same length.
 */
public class PRole
{
	private CachedTablesInterface cachedTables;
	private Role role;

	private PRolePermission[] rolePermissions;
	private PPermissionSet[] permissionSets;

	/**
	 * Constructor with cached tables to initialise role.
	 * 
	 * @param cachedTables
	 * @param role
	 */
	protected PRole(CachedTablesInterface cachedTables, Role role)
	{
		this.cachedTables = cachedTables;
		this.role = role;

		initCachedFields();
	}

	
	public PPermissionSet[] getPermissionSets()
	{
		return permissionSets;
	}

	
	private final void initCachedFields()
	{
		ArrayList<PRolePermission> rolePermissionList = new ArrayList<PRolePermission>();
		ArrayList<PPermissionSet> permissionSetList = new ArrayList<PPermissionSet>();
			
		for (Object record: cachedTables.getRecords("role_permission")) {
			RolePermission rolePermission = (RolePermission)record;
			if (role.getRole().equals(rolePermission.getRole())) {
				PRolePermission pRolePermission = new PRolePermission(cachedTables, rolePermission);
				rolePermissionList.add(pRolePermission);
				// Both lists are appended together. This keeps the index pairing that the
				// workflow-aware checks rely on.
				permissionSetList.add(pRolePermission.getPPermissionSet());
			}
		}	
	
		int n = rolePermissionList.size();
		// Arrays must have been initialized to non null arrays, i.e. for elements arrays
		rolePermissions = rolePermissionList.toArray(new PRolePermission[n]);
		permissionSets = permissionSetList.toArray(new PPermissionSet[n]);
	}

	/**
	 * Checks if permission key fits for one of the permission sets of this role.
	 * 
	 * @param key
	 *        permission key to check for
	 * @return true, if permission is given for at least one of the permission sets
	 */
	public final boolean hasPermission(String key)
	{
		for (PPermissionSet ps: permissionSets)
		{
			if (ps.hasPermission(key))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True if any role permission's target-state range admits the state. A role without role
	 * permissions returns false.
	 */
	public boolean hasWorkflowTargetStateAccess(int wfStateID) {
		
		for (PRolePermission rolePermission : rolePermissions)
		{
			if (rolePermission.hasWorkflowTargetStateAccess(wfStateID))
			{
				return true;
			}
		}
		
		return false;
	}
		
	
	/**
	 * Checks if permission key fits for one of the permission sets of this role and the given workflow states.
	 * 
	 * @param wfStateID
	 *        given workflow state
	 * @param permissionKey
	 *        permission key to check for
	 * @param checkWfTargetState true, if workflow target state should be checked
	 * @return true, if permission is given for both of the workflow state values and for at least one of the permission
	 *         sets
	 */
	public boolean hasPermission(int wfStateID, String permissionKey, boolean checkWfTargetState)
	{
		for (int i = 0; i < rolePermissions.length; i++)
		{
			PRolePermission rolePermission = rolePermissions[i];
			int wfStateFrom = rolePermission.getRolePermission().getWfStateFrom();
			int wfStateTo = rolePermission.getRolePermission().getWfStateTo();
			boolean wfOk = false;
			// A bound of -1 leaves that side open. An unknown state (-1) passes only when both
			// bounds are -1. Example: from 10 to 20 admits state 15 but rejects 25 and -1.
			if (((wfStateFrom == -1) || (wfStateID != -1 && wfStateID >= wfStateFrom))
					&& ((wfStateTo == -1) || (wfStateID != -1 && wfStateID <= wfStateTo)))
			{
				wfOk = true;
			}
			else if (checkWfTargetState && wfStateID != -1)
			{
				// Target-state ranges are a fallback. They are used only when requested and when
				// the state is known.
				wfStateFrom = rolePermission.getRolePermission().getWfTargetStateFrom();
				wfStateTo = rolePermission.getRolePermission().getWfTargetStateTo();
				// Unlike the state range, a target range with both bounds -1 grants nothing here.
				// Example: target from 30 to -1 admits state 35.
				if (!((wfStateFrom == -1) && (wfStateTo == -1)) && ((wfStateFrom == -1) || (wfStateID >= wfStateFrom))
						&& ((wfStateTo == -1) || (wfStateID <= wfStateTo)))
				{
					wfOk = true;
				}
			}
			// permissionSets[i] belongs to the same row that passed the workflow test.
			if (wfOk && permissionSets[i].hasPermission(permissionKey))
			{
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Returns all permission keys which fits for one of the permission sets of this role and the given workflow states.
	 * 
	 * @param wfStateID
	 *        given workflow state
	 * @param checkWfTargetState true, if workflow target state should be checked
	 * @return Set of permission keys
	 */
	public Set<String> getPermission(int wfStateID, boolean checkWfTargetState)
	{
		// Uses the same workflow test as hasPermission. Keys are returned as stored, so "all"
		// appears as a literal key rather than being expanded.
		Set<String> result = new HashSet<String>();
		for (int i = 0; i < rolePermissions.length; i++)
		{
			PRolePermission rolePermission = rolePermissions[i];
			int wfStateFrom = rolePermission.getRolePermission().getWfStateFrom();
			int wfStateTo = rolePermission.getRolePermission().getWfStateTo();
			boolean wfOk = false;
			if (((wfStateFrom == -1) || (wfStateID != -1 && wfStateID >= wfStateFrom))
					&& ((wfStateTo == -1) || (wfStateID != -1 && wfStateID <= wfStateTo)))
			{
				wfOk = true;
			}
			else if (checkWfTargetState && wfStateID != -1)
			{
				wfStateFrom = rolePermission.getRolePermission().getWfTargetStateFrom();
				wfStateTo = rolePermission.getRolePermission().getWfTargetStateTo();
				if (!((wfStateFrom == -1) && (wfStateTo == -1)) && ((wfStateFrom == -1) || (wfStateID >= wfStateFrom))
						&& ((wfStateTo == -1) || (wfStateID <= wfStateTo)))
				{
					wfOk = true;
				}
			}
			if (wfOk)
			{
				result.addAll(permissionSets[i].getKeySet());
			}
		}
		return result;
	}

}
