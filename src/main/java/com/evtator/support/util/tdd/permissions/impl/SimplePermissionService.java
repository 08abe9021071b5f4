/*
 * Answers which permission keys the current user holds by finding the user's party from the
 * container context, wrapping it in a PParty whose roles and permission sets come from the cached
 * tables, and collecting keys from that tree. PParty objects live in an LRU cache keyed by party
 * id and are rebuilt when the context locale differs. Keys are returned unfiltered, filtered by
 * party-role domain and workflow state, or filtered by domain only.
 */
package com.evtator.support.util.tdd.permissions.impl;

import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.Party;
import com.evtator.model.corpus.impl.WorkflowStep;
import com.evtator.support.cache.CachedTablesInterface;
import com.evtator.support.model.DataObjectKey;
import com.evtator.support.util.tdd.container.Container;
import com.evtator.support.util.tdd.permissions.PermissionService;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SimplePermissionService implements PermissionService {

	private static final int SIZE = 200;
	private Container container;
	private LRUCache cache = new LRUCache(SIZE);

	
	/**
	 * Creates the permission service.
	 * 
	 * @param container
	 *        to obtain cached tables and context
	 */
	public SimplePermissionService(Container container) {
		this.container = container;
	}

	@Override
	public Set<String> get() {
		PParty pparty = getPParty();
		
		Set<String> result = new HashSet<String>();
		PPartyRole[] partyRoles = pparty.getPartyRoles();
		if (partyRoles != null) {
			for (PPartyRole partyRole : partyRoles) {
				PPermissionSet[] sets = partyRole.getPRole().getPermissionSets();
				for (PPermissionSet set : sets) {
					result.addAll(set.getKeySet());
				}
			}
		}
		return result;
	}


	@Override
	public Set<String> get(String domain1, String domain2, int wfId, int wfStepId) {
		Set<String> result = new HashSet<String>();
		PParty pparty = getPParty();

		DomainAccess assetAccess = new DomainAccess(domain1, domain2);
		PPartyRole[] partyRoles = pparty.getPartyRoles();
		if (partyRoles != null) {
			// This is resolved once per call and is -1 when no step is given or its record is
			// missing; then only role permissions with both state bounds -1 contribute keys.
			int wfStateID = getWorkflowState(wfId, wfStepId);
			for (PPartyRole partyRole : partyRoles) {
				if (partyRole.getDomainAccess().getMatchDomain(assetAccess, false)) {
					// Keys are added only for party roles whose domain matches with addChildItems
					// false, and passing true lets a state inside a role permission's target-state
					// range also qualify.
					result.addAll(partyRole.getPRole().getPermission(wfStateID, true));
				}
			}
		}
		return result;
	}

	
	@Override
	public Set<String> getDomainPermissions(String domain1, String domain2) {

		// Candidates come from get(), so only keys present in some role's permission sets can
		// appear; each is kept when some party role with a matching domain grants it.
		Set<String> allPermissionKeys = get();
		Set<String> result = new HashSet<String>();
		PParty pparty = getPParty();

		DomainAccess da = new DomainAccess(domain1, domain2);
		PPartyRole[] partyRoles = pparty.getPartyRoles();
		if (partyRoles == null) return result;
		
		for (String permissionKey : allPermissionKeys) {
			for (PPartyRole partyRole : partyRoles) {
				if (partyRole.getDomainAccess().getMatchDomain(da, false)) {
					if (partyRole.getPRole().hasPermission(permissionKey)) {
						result.add(permissionKey);
					}
				}
			}
		}
		return result;
	}

	
	private PParty getPParty() {
		CachedTablesInterface cachedTables = container.getInstance(CachedTablesInterface.class);
		
		DataObjectKey<Party> partyKey = Party.newPk(container.getContext().getUserId());
		Party party = cachedTables.getRecord(partyKey);
		
		PParty pparty = cache.get(party.getId());
		// The PParty is a snapshot taken at construction, so cached-table changes reach it only
		// after eviction or a locale change.
		if (pparty == null || !pparty.getLocale().equals(container.getContext().getLocale())) {
			pparty = new PParty(container.getInstance(CachedTablesInterface.class), party, container.getContext().getLocale());
			cache.add(pparty);
		}
		return pparty;
	}

	
	/**
	 * Returns workflow state of given step id.
	 * @return workflow state id or -1
	 */
	private int getWorkflowState(int wfId, int wfStepId) {
		CachedTablesInterface cachedTables = container.getInstance(CachedTablesInterface.class);
		if (wfStepId != -1) {
			WorkflowStep wfStep = cachedTables.getRecord(WorkflowStep.newPk(wfId, wfStepId));
			if (wfStep != null) {
				return wfStep.getWfStateId();
			}
		}
		return -1;
	}
	
	private class LRUCache  {
		
		private LinkedHashMap<Integer, PParty> cache;

	    public LRUCache(final int size) {
	    	// Access order true makes each get move its entry to most recent; with SIZE 200 the
	    	// initial capacity is 201 * 0.75 = 150.
	    	this.cache = new LinkedHashMap<Integer, PParty> ((int)((size + 1) * 0.75), 0.75f, true) {
				private static final long serialVersionUID = 1L;
				@Override
				protected boolean removeEldestEntry(final Map.Entry<Integer, PParty> eldest) {
	                // Here size() is the map's count and size the constructor argument, so the
	                // 201st distinct party evicts the least recently used one.
	                return size() > size; 
	             }
			};
	    }
	    
	    public synchronized void add(PParty party) {
	    	cache.put(party.getParty().getId(), party);
	    }

	    public synchronized PParty get(int partyId) {
	        return cache.get(partyId);
	    }
	}

}
