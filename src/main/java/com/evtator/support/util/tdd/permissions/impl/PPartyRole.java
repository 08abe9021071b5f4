package com.evtator.support.util.tdd.permissions.impl;

import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.PartyRole;
import com.evtator.model.corpus.impl.Role;
import com.evtator.support.cache.CachedTablesInterface;

/**
 * Wraps one party role and resolves its role record once. It throws IllegalStateException when the
 * referenced role is missing from the cached tables.
 */
public class PPartyRole
{
	/** Cached tables cache partially joined corpus tables */
	private CachedTablesInterface cachedTables;
	
	private PartyRole partyRole;

	private volatile PRole roleRecord;

	protected PPartyRole(CachedTablesInterface cachedTables, PartyRole partyRole)  {
		
		this.cachedTables = cachedTables;
		this.partyRole = partyRole;
		
		initCachedFields();
	}
	

	/** Returns domain access for this party role composite by domain values. */
	public final DomainAccess getDomainAccess() {
		// A new DomainAccess is built on every call, so callers must compare results with equals,
		// not identity.
		return new DomainAccess(partyRole.getDomain(), partyRole.getDomain2());
	}

	
	public PartyRole getPartyRole()
	{
		return partyRole;
	}
	
	
	/** Returns cached role record for this party role. */
	public final PRole getPRole()
	{
		return roleRecord;
	}

	
	/** 
	 * Initialize cache fields by reloading all data.
	 */
	public void initCachedFields() {
		// Calling this again replaces the role record with a freshly loaded one. The volatile
		// field makes the new record visible to other threads.
		Role role = cachedTables.getRecord(Role.newPk(partyRole.getRole()));
		if (role == null) {
			throw new IllegalStateException("Unable to find role '" + partyRole.getRole() + "' by name.");
		}
		roleRecord = new PRole(cachedTables, role);
	}
}
