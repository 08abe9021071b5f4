/*
 * Narrows the records of one cached table to those visible for the given domain accesses and, for
 * some tables, for the current user. filter first drops domain-dependent records whose own domain
 * access fails to match, then sends the rest to a table-specific pass chosen by the table name.
 * Those passes read related tables (partyrel, party_role, workflow, feature, feature_value)
 * through the records provider. The chaining setters change the matching flags used by every pass,
 * so they are called before filter.
 */
package com.evtator.support.cache.filter;

import com.evtator.model.corpus.generated.FeatureValueBase;
import com.evtator.model.corpus.impl.Domain1;
import com.evtator.model.corpus.impl.Domain2;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.Feature;
import com.evtator.model.corpus.impl.FeatureValue;
import com.evtator.model.corpus.impl.Party;
import com.evtator.model.corpus.impl.PartyRole;
import com.evtator.model.corpus.impl.Partyrel;
import com.evtator.model.corpus.impl.UserParam;
import com.evtator.model.corpus.impl.Workflow;
import com.evtator.model.corpus.impl.WorkflowStep;
import com.evtator.support.cache.CachedTablesInterface;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.model.DTOMetaInfo;
import com.evtator.support.model.DataObject;
import com.evtator.support.model.DataObjectKey;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Exclude domain incompatible items
 *
 */
public class CachedTablesDomainFilter {
	/**
	 * Defaults for the three flags handed to getMatchDomains and canAccess: match any requested
	 * domain rather than all of them, include parent-domain items, and leave out child-domain
	 * items.
	 */
	private static final boolean DEF_ALL_DOMAINS = false;
	private static final boolean DEF_PARENT_DOMAIN_ITEMS = true;
	private static final boolean DEF_CHILD_DOMAIN_ITEMS = false;
	
	private String tableName;
	private int currentUserId;
	private DomainAccess[] domainAccesses;
	private CachedTablesInterface cachedTableRecordsProvider;
	private boolean matchAllDomains = DEF_ALL_DOMAINS;
	private boolean addParentDomainItems = DEF_PARENT_DOMAIN_ITEMS;
	private boolean addChildDomainItems = DEF_CHILD_DOMAIN_ITEMS;
	/**
	 * No setter changes these two, so user params are always limited to related parties and
	 * inactive parties are always dropped.
	 */
	private boolean filterRelatedUserParams = true;
	private boolean filterInactiveParties = true;
	
	public CachedTablesDomainFilter(String tableName, CachedTablesInterface cachedTableRecordsProvider,
									int currentUserId, DomainAccess... domainAccesses) {
		this.tableName = tableName;
		this.cachedTableRecordsProvider = cachedTableRecordsProvider;
		this.currentUserId = currentUserId;
		this.domainAccesses = domainAccesses;		
	}
	
	public Iterable<DataObject> filter(final DataObject[] records) {
		return filter(Arrays.asList(records));
	}
	/**
	 * The first pass keeps every record that is not DomainDependent, and keeps all records when
	 * domainAccesses is null. A table name not listed below gets only this first pass.
	 */
	public Iterable<DataObject> filter(Iterable<DataObject> records) {
		records = IterableFj.filter(records, new FunctionalJava.F<DataObject, Boolean>() {
			public Boolean f(DataObject dto) {
				if (dto instanceof DTOMetaInfo.DomainDependent && domainAccesses != null) {
					final DomainAccess recordDomainAccess = ((DTOMetaInfo.DomainDependent)dto).getDomainAccess();
					return recordDomainAccess.getMatchDomains(domainAccesses, matchAllDomains, addParentDomainItems,
															  addChildDomainItems);
				}				
				return true;
			}
		});
		if (tableName.equals("workflow_step")) {
			return filterWorkflowSteps(records);
		} else if (tableName.equals("party")) {
			return filterParties(records);
		} else if (tableName.equals("domain")) {
			return filterDomains(records);
		} else if (tableName.equals("domain2")) {
			return filterDomain2s(records);
		} else if (tableName.equals("user_param")) {
			return filterUserParams(records);
		} else if (tableName.equals("feature_value")) {
			return filterFeatureValues(records);
		} else {
			return records;
		}
	}
	
	/**
	 * A user param is kept if its party id is -1, is the current user, or is a parent of the
	 * current user in partyrel.
	 */
	private Iterable<DataObject> filterUserParams(Iterable<DataObject> records) {
		return IterableFj.filter(records, new FunctionalJava.F<DataObject, Boolean>() {
			public Boolean f(DataObject record) {
				final UserParam dto = (UserParam)record;
				int pID = dto.getPartyId();
				return !filterRelatedUserParams || (pID == -1) || isRelatedToCurrentUser(pID);
			}
		});
	}
	
	/**
	 * Scans the whole partyrel table on every call, so the work grows with user params times
	 * partyrel rows.
	 */
	private boolean isRelatedToCurrentUser(final int partyId) {
		if (partyId == currentUserId) return true;
		for (final Object partyrelObject : cachedTableRecordsProvider.getRecords("partyrel")) {
			final Partyrel partyrel = (Partyrel)partyrelObject;
			if (partyrel.getChildId() == currentUserId && partyrel.getParentId() == partyId) return true;
		}
		return false;
	}
	
	/**
	 * Each DomainAccess contributes its domain ID to one array, and a Domain1 record is kept when
	 * its getMatchDomains accepts that array.
	 */
	private Iterable<DataObject> filterDomains(Iterable<DataObject> records) {
		final String[] domainIDs = new String[domainAccesses.length];
		for (int i = 0; i < domainIDs.length; i++) {
			domainIDs[i] = domainAccesses[i].getDomainID();
		}	
		return IterableFj.filter(records, new FunctionalJava.F<DataObject, Boolean>() {
			public Boolean f(DataObject record) {
				return ((Domain1)record).getMatchDomains(domainIDs);
			}
		});
	}
	
	/**
	 * Same as filterDomains, but uses each access's domain2 ID and Domain2 records.
	 */
	private Iterable<DataObject> filterDomain2s(Iterable<DataObject> records) {
		final String[] domainIDs = new String[domainAccesses.length];
		for (int i = 0; i < domainIDs.length; i++) {
			domainIDs[i] = domainAccesses[i].getDomain2ID();
		}	
		return IterableFj.filter(records, new FunctionalJava.F<DataObject, Boolean>() {
			public Boolean f(DataObject record) {
				return ((Domain2)record).getMatchDomains(domainIDs);
			}
		});
	}
	
	/**
	 * First collects the ids of parties that have at least one enabled role whose domain access
	 * can reach any requested access. Non-group parties are then kept only if their id is in that
	 * set, while group parties are checked through their main domains.
	 */
	private Iterable<DataObject> filterParties(Iterable<DataObject> records) {
		final Set<Integer> resultPartyIds = new HashSet<Integer>();
		Map<Integer, Integer> matchBitmapMap = null;
		int fullBitmap = (1<<domainAccesses.length) - 1;		
		Integer partyId, lastPartyId = Integer.valueOf(-1);
		for (final Object partyRoleObject : cachedTableRecordsProvider.getRecords("party_role")) {			
			PartyRole partyRole = (PartyRole)partyRoleObject;
			if (!partyRole.isEnabled()) continue; // skip
			partyId = partyRole.getPartyIdO();
			// A party already in the set needs no further role checks.
			if (!resultPartyIds.contains(partyId)) {
				final DomainAccess pDomainAccess = partyRole.getDomainAccess();			
				int mask = 1;
				for (int i = 0; i < domainAccesses.length; i++) {
					if (pDomainAccess.canAccess(domainAccesses[i], addParentDomainItems, addChildDomainItems)) {					
						resultPartyIds.add(partyId);
						break;
					} else {
						mask <<= 1;
					}
				}
			}
		}
		
		return IterableFj.filter(records, new FunctionalJava.F<DataObject, Boolean>() {
			public Boolean f(DataObject record) {
				final Party party = (Party)record;
				// The party must pass the active check first. For a group, matchAll is false, so
				// one reachable domain is enough.
				return 	(!filterInactiveParties ||	party.isActive()) && 
													(party.isGroup() ? groupCanAccessDomains(party, false) : 
																	 resultPartyIds.contains(party.getId()));
			}
		});
			
	}
	
	/**
	 * With matchAll false this returns true at the first reachable access; with matchAll true it
	 * returns false at the first unreachable one. For example, with accesses [A, B] where only B
	 * is reachable, false returns true at B and true returns false at A. An empty access array
	 * returns matchAll itself.
	 */
	private boolean groupCanAccessDomains(Party group, boolean matchAll) {
		for (DomainAccess domainAccess : domainAccesses) {
			if (group.getMainDomains().canAccess(domainAccess, addParentDomainItems, addChildDomainItems)) {
				if (!matchAll) return true;
			} else {
				if (matchAll) return false;
			}
		}
		return matchAll;
	}
	
	/**
	 * A step is kept only if its workflow's domain access matches any requested access. The false
	 * argument means matchAllDomains does not apply here.
	 */
	private Iterable<DataObject> filterWorkflowSteps(Iterable<DataObject> records) {
		final Set<Integer> workflowIds = new HashSet<Integer>();
		for (Object wfObject : cachedTableRecordsProvider.getRecords("workflow")) {
			Workflow wf = (Workflow)wfObject;
			if (wf.getDomainAccess().getMatchDomains(domainAccesses, false, addParentDomainItems, addChildDomainItems)) {
				workflowIds.add(wf.getId());
			}
		}
		
		return IterableFj.filter(records, new FunctionalJava.F<DataObject, Boolean>() {
			public Boolean f(DataObject record) {
				final WorkflowStep wfStep = (WorkflowStep)record;
				return workflowIds.contains(wfStep.getWfId());
			}
		});
	}
			
	/**
	 * Works in two stages. First it keeps enabled values whose feature exists and matches the
	 * domains, caching each feature's visibility by key for this call only. Then a hierarchical
	 * value stays only if each of its parent values is either kept in this batch or visible on its
	 * own.
	 */
	private Iterable<DataObject> filterFeatureValues(Iterable<DataObject> records) {
		final Map<String, Boolean> visibleFeatures = new HashMap<String, Boolean>();
		IterableFj<DataObject> iter = IterableFj.filter(records, new FunctionalJava.F<DataObject, Boolean>() {
			public Boolean f(DataObject record) {
				final FeatureValue featureValue = (FeatureValue)record;
				if (featureValue.getEnabled() == FeatureValueBase.FeatureValueEnabled.ENABLED) {
					String featureKey = featureValue.getFeature();
					Boolean visible = visibleFeatures.get(featureKey);
					if (visible == null) {
						DataObjectKey<Feature> key = Feature.newPk(featureKey);
						Feature feature = cachedTableRecordsProvider.getRecord(key);
						visible = feature != null && feature.getDomainAccess().getMatchDomains(
															domainAccesses, false, addParentDomainItems, addChildDomainItems);
						visibleFeatures.put(featureKey, visible);
					}
					return visible;
				}
				return false;
			}}
		);
		// The list lets the kept records be read twice: once to gather the path keys and once for
		// the parent check.
		List<DataObject> recordList = iter.toList();
		Set<String> pathIdSet = null;
		for (DataObject<?> record : recordList) {
			FeatureValue featureValue = (FeatureValue)record;
			if (featureValue.isHierarchical()) {
				if (pathIdSet == null) {
					pathIdSet = new HashSet<String>();
				}
				// A path key joins feature and value key with "@". The parent check below looks
				// keys up in the same form.
				pathIdSet.add(featureValue.getFeature() + "@" + featureValue.getValueKey()); // full key
			}
		}
		// No hierarchical values means there are no parents to check.
		if (pathIdSet == null) {
			return recordList; // no hierarchical values, no need for parent/child check
		}
		final Set<String> pathIdSetFinal = pathIdSet;
		return IterableFj.filter(recordList, new FunctionalJava.F<DataObject, Boolean>() {
			public Boolean f(DataObject record) {
				final FeatureValue featureValue = (FeatureValue)record;
				if (featureValue.isHierarchical()) {
					String featureKey = featureValue.getFeature();
					String valueKey = featureValue.getValueKey();

					if (valueKey != null) {
						// Every prefix up to and including a dot is a parent key. For "a.b.c" the
						// checked keys are "a." and then "a.b.". A dot at index 0 or at the last
						// position stops the loop, so ".x" and "a." check no parents.
						for (int dotIndex = valueKey.indexOf('.'),prevDotIndex; dotIndex > 0 && dotIndex < valueKey.length()-1;
								dotIndex = valueKey.indexOf('.', prevDotIndex+1)) {
							// check each parent key of this value
							String parentKey = valueKey.substring(0, dotIndex+1);
							// The first parent that is missing from this batch decides the result.
							// That parent is fetched from the cache and run through this whole
							// method on its own, which also checks its own parents. The value is
							// kept only when exactly one record comes back.
							if (!pathIdSetFinal.contains(featureKey + "@" + parentKey)) {
								// visibility of this feature value depends on visibility of the parent feature value
								FeatureValue parentFeatureValue = cachedTableRecordsProvider.getRecord(
																						FeatureValue.newPk(featureKey, parentKey));
								return parentFeatureValue != null &&
									   IterableFj.count(filterFeatureValues(IterableFj.get(parentFeatureValue))) == 1;
							} else {
								// The parent is in the batch, so the next indexOf starts after
								// this dot.
								prevDotIndex = dotIndex;
							}
						}
					}
				}
				return true;
			}}
		);
	}

	/**
	 * Each setter returns this so calls can be chained before filter.
	 */
	public CachedTablesDomainFilter setMatchAllDomains(boolean matchAllDomains) {
		this.matchAllDomains = matchAllDomains;
		return this;
	}
	
	public CachedTablesDomainFilter setAddParentDomainItems(boolean addParentDomainItems) {
		this.addParentDomainItems = addParentDomainItems;
		return this;
	}
	
	public CachedTablesDomainFilter setAddChildDomainItems(boolean addChildDomainItems) {
		this.addChildDomainItems = addChildDomainItems;
		return this;
	}	
}
