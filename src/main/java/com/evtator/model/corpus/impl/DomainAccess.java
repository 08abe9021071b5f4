package com.evtator.model.corpus.impl;

import java.io.Serializable;
import java.util.Objects;

/**
 * The pair of domain ids (domain and 2nd domain) that an item belongs to or a party role grants.
 * Domain ids are paths: "Root.Sales" is a child domain of "Root". An empty or missing id stands for
 * all domains.
 */
public class DomainAccess implements Serializable {

	public static final char PATH_SEPARATOR = '.';

	private final String domainID;
	private final String domain2ID;

	public DomainAccess(String domainID, String domain2ID) {
		this.domainID = domainID;
		this.domain2ID = domain2ID;
	}

	public String getDomainID() {
		return domainID;
	}

	public String getDomain2ID() {
		return domain2ID;
	}

	/**
	 * True if this access matches the given one in both domains: they are equal, or with
	 * addParentItems this domain is a parent of the given one, or with addChildItems a child.
	 */
	public boolean canAccess(DomainAccess domainAccess, boolean addParentItems, boolean addChildItems) {
		return match(domainID, domainAccess.domainID, addParentItems, addChildItems)
				&& match(domain2ID, domainAccess.domain2ID, addParentItems, addChildItems);
	}

	/**
	 * Like {@link #canAccess(DomainAccess, boolean, boolean)}, a parent domain always matching its
	 * child domains.
	 */
	public boolean canAccess(DomainAccess domainAccess, boolean addChildItems) {
		return canAccess(domainAccess, true, addChildItems);
	}

	public boolean getMatchDomain(DomainAccess domainAccess, boolean addChildItems) {
		return canAccess(domainAccess, addChildItems);
	}

	/**
	 * True if this access matches all (matchAll) or any of the given ones; with no domain
	 * accesses the result is matchAll.
	 */
	public boolean getMatchDomains(DomainAccess[] domainAccesses, boolean matchAll, boolean addParentItems, boolean addChildItems) {
		if (domainAccesses != null) {
			for (DomainAccess domainAccess : domainAccesses) {
				if (canAccess(domainAccess, addParentItems, addChildItems) != matchAll) {
					return !matchAll;
				}
			}
		}
		return matchAll;
	}

	/**
	 * True if the domain id equals one of the domain ids or is one of their parent domains.
	 */
	static boolean matchDomains(String domainID, String[] domainIDs) {
		for (String id : domainIDs) {
			if (match(domainID, id, true, false)) {
				return true;
			}
		}
		return false;
	}

	private static boolean match(String domain, String other, boolean addParentItems, boolean addChildItems) {
		if (domain == null || other == null || domain.isEmpty() || other.isEmpty() || domain.equals(other)) {
			return true;
		}
		return (addParentItems && other.startsWith(domain + PATH_SEPARATOR))
				|| (addChildItems && domain.startsWith(other + PATH_SEPARATOR));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DomainAccess)) {
			return false;
		}
		DomainAccess da = (DomainAccess) obj;
		return Objects.equals(domainID, da.domainID) && Objects.equals(domain2ID, da.domain2ID);
	}

	@Override
	public int hashCode() {
		return Objects.hash(domainID, domain2ID);
	}

	@Override
	public String toString() {
		return "DomainAccess[" + domainID + ", " + domain2ID + "]";
	}
}
