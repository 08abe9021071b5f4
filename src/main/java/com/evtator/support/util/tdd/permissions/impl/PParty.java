package com.evtator.support.util.tdd.permissions.impl;

import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.Party;
import com.evtator.model.corpus.impl.PartyRole;
import com.evtator.model.corpus.impl.Partyrel;
import com.evtator.model.corpus.impl.UserParam;
import com.evtator.support.cache.CachedTablesInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Snapshot of one party with its roles, their distinct domains and its parent party ids.
 * Everything is loaded once at construction from the cached tables, so later table changes are not
 * seen by this object.
 */
public class PParty
{
	/** Cached tables to cache partially joined corpus tables */
	private CachedTablesInterface cachedTables;

	private Party party;
	private Locale locale;

	private volatile Set<Integer> parentPartyIdSet;
	private volatile PPartyRole[] partyRoles;
	private volatile DomainAccess[] allDomains;

	/**
	 * Creates cached party.
	 * @param cachedTables given cached tables of party
	 * @param party
	 * @param locale
	 */
	public PParty(CachedTablesInterface cachedTables, Party party, Locale locale) {
		// Only the cached tables are checked here. A null party fails later, in initCachedFields,
		// when its id is read.
		if (cachedTables == null) {
			throw new IllegalStateException("No cached tables");
		}

		this.cachedTables = cachedTables;
		this.party = party;
		this.locale = locale;

		initCachedFields();
	}


	/**
	 * Locale which intialized this party
	 * @return Locale 
	 */
	public Locale getLocale() {
		return locale;
	}
	
	/**
	 * Party corpus table record of cached party
	 * @return party corpus record
	 */
	public Party getParty()
	{
		return party;
	}

	/** Return domain access of this party itself. */
	public final DomainAccess getMainDomains()
	{
		return party.getMainDomains();
	}
	
	
	/** Return all distinct domain access of the party roles of this party. */
	public final DomainAccess[] getAllDomains()
	{
		return allDomains;
	}
	
	/**
	 * Checks whether this party is related to a specific party with id = parentPartyID.
	 * The cache contains all partyrel records for this party with getChildID() == party_id
	 * 
	 * @param parentPartyID the parent id to look for
	 * @return true, if this party has somehow the given party id
	 */
	public boolean isRelated(int parentPartyID)
	{
		// A party always counts as related to itself, even without a partyrel row.
		if (parentPartyID == party.getId()) return true;
		return parentPartyIdSet.contains(parentPartyID);
	}
	
	/** Return all party roles of this party. */
	public final PPartyRole[] getPartyRoles()
	{
		return partyRoles;
	}

	/**
	 * Returns <code>true</code> if this party can access the given object defined by domain access.
	 * 
	 * @param domainAccess
	 *        Domain access to search for.
	 * @param addChildItems
	 *        passed on to the domain matching
	 * @return <code>true</code> if user can access the given domain access (only for groups the has matching main domain
	 *         is returned true)
	 */
	public final boolean getMatchDomain(DomainAccess domainAccess, boolean addChildItems)
	{
		// Groups are matched only against their own main domains. Their party role domains are
		// ignored.
		if (party.isGroup())
		{
			// if group return only group domains
			return getMainDomains().canAccess(domainAccess, addChildItems);
		}

		// return true if the domain access of any party role matches
		for (PPartyRole partyRole : getPartyRoles())
		{
			if (partyRole.getDomainAccess().getMatchDomain(domainAccess, addChildItems))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if party is allowed to access given domain accesses.
	 *
	 * @param domainAccesses domain accesses to test
	 * @param matchAll if <code>true</code> party must have domains access to all domain accesses or
	 *        if <code>false</code> party must have domains access to at least one domain
	 * @param addChildItems
	 *        passed on to the domain matching
	 * @return true if party is allowed to access the domains, or matchAll if null is passed
	 */
	public final boolean getMatchDomains(DomainAccess[] domainAccesses, boolean matchAll, boolean addChildItems)
	{
		// A null or empty array returns matchAll: true when every domain was required, false when
		// any one would do.
		if (domainAccesses != null)
		{
			for (DomainAccess domainAccess : domainAccesses)
			{
				if (getMatchDomain(domainAccess, addChildItems))
				{
					if (!matchAll)
					{
						return true;
					}
				}
				else
				{
					if (matchAll)
					{
						return false;
					}
				}
			}
		}
		return matchAll;
	}
	
	/**
	 * Get UserParam records by given key which are global or belong to a party related to this party.
	 * 
	 * @param key
	 *        key of the UserParam record
	 * @return UserParam records, empty if none found.
	 */
	public UserParam[] getUserParams(String key)
	{
		List<UserParam> userParams = new ArrayList<UserParam>();
		for (Object record: cachedTables.getRecords("user_param")) {
			UserParam userParam = (UserParam)record;
			if (userParam.getKey().equals(key)) {
				int pID = userParam.getPartyId();
				// A party id of -1 marks a global parameter, which applies to every party.
				if (pID == -1 || isRelated(pID)) {
					userParams.add(userParam);
				}
			}
		}
		return userParams.toArray(new UserParam[userParams.size()]);
	}
	
	/** 
	 * Initialize cache fields by reloading all data.
	 */
	private void initCachedFields() {
		int id = party.getId();
		ArrayList<PPartyRole> partyRoleList = new ArrayList<PPartyRole>();
		for (Object record: cachedTables.getRecords("party_role")) {
			PartyRole partyRole = (PartyRole)record;
			if (id == partyRole.getPartyId()) {
				partyRoleList.add(new PPartyRole(cachedTables, partyRole));
			}
		}
		partyRoles = partyRoleList.toArray(new PPartyRole[partyRoleList.size()]);
		
		// A list keeps the role order. Duplicates are detected with DomainAccess.equals, since
		// each getDomainAccess call builds a new object.
		ArrayList<DomainAccess> domainSet = new ArrayList<DomainAccess>();
		for (PPartyRole partyRole : partyRoles) {
			DomainAccess domain = partyRole.getDomainAccess();
			if (!domainSet.contains(domain)) {
				domainSet.add(domain);
			}
		}
		
		allDomains = domainSet.toArray(new DomainAccess[domainSet.size()]);
		
		// Only direct parents are collected (rows whose child is this party). Grandparents are not
		// followed, so isRelated does not see them.
		parentPartyIdSet = new HashSet<Integer>();
		for(Object r: cachedTables.getRecords("partyrel")) {
			Partyrel<?> partyRel = (Partyrel<?>) r;
			if (partyRel.getChildId()==id) {
				parentPartyIdSet.add(partyRel.getParentId());
			}
		}
	}

}
