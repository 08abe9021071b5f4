/*
 * Loads assets through AssetQueryService, turns each into an AggregateAsset with trait classes
 * attached via AssetUtil, and can keep query results live. A query result wraps the raw asset
 * iterable lazily, and every asset pulled through its iterator adds its cache key to that result's
 * readKeys. Results marked continuous sit in a weakly held set. When the ServerEventService
 * delivers change, delete or workflow-target events, handleServerEvents builds cache keys from
 * them, matches the keys against each registered result's readKeys and calls that result's
 * listeners under the Context captured at query time. Event delivery is wired up by init and
 * removed by destroy.
 */
package com.evtator.support.util.tdd.aggregate.asset;

import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.model.corpus.impl.Partyrel;
import com.evtator.support.cache.CachedTablesInterface;
import com.evtator.support.model.QSelect;
import com.evtator.support.service.ServerEvent;
import com.evtator.support.util.XMLAssetQueryBase;
import com.evtator.support.util.tdd.Key;
import com.evtator.support.util.tdd.Repository;
import com.evtator.support.util.tdd.container.Container;
import com.evtator.support.util.tdd.container.ContainerException;
import com.evtator.support.util.tdd.container.Context;
import com.evtator.support.util.tdd.container.ServerEventService;
import com.evtator.support.util.tdd.trait.Trait;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("unused")
public class AssetRepositoryImpl implements AssetRepository, ServerEventService.ServerEventListener {

	private static Logger logger = Logger.getLogger(AssetRepositoryImpl.class.getName());
	private static final String EVENTTYPE_DELETE = "delete";

	/**
	 * Event target and method names; eventList subscribes with them and handleServerEvents matches
	 * incoming events by the same method strings.
	 */
	private static final String ASSET_EVENTTARGET = "AssetEvent";
	private static final String EVENTTYPE_CHG_ASSET = "change-asset";
	private static final String EVENTTYPE_WF_TARGET_CHANGED = "wf-target-changed";
	private Container container;

	/**
	 * Shared by all results of this repository; each AssetQueryResultImpl takes the next value,
	 * starting at 0, so ids are distinct even when queries run concurrently.
	 */
	private AtomicLong idCounter = new AtomicLong();

	public AssetRepositoryImpl(Container container) {
		this.container = container;
	}

	/**
	 * Subscribes this object with the ServerEventService so continuous results can be told about
	 * changes; destroy undoes it.
	 */
	public void init() {
		ServerEventService eventService = container.getInstance(ServerEventService.class);
		eventService.addServerEventListener(this); 
	}
	
	@Override
	public AggregateAsset get(Key<AggregateAsset> key) {
		return get(key, (Class<Trait<?>>[]) AssetUtil.STANDARD_TRAITS);
	}

	@Override
	public AggregateAsset get(Key<AggregateAsset> key, Class<Trait<?>>[] traitClasses) {

		// The key must be an AggregateAssetKey; any other Key implementation fails here with
		// ClassCastException. A null result means either no asset was found or building the
		// aggregate threw ContainerException.
		AggregateAssetKey aKey = (AggregateAssetKey) key;
		AssetQueryService assetService = container.getInstance(AssetQueryService.class);
		Asset a = assetService.getAsset(aKey.getId(), aKey.getVersion(), aKey.getCurrversion(), aKey.getCcn());

		return a == null ? null : createAggregateAsset(a, traitClasses);
	}


	@Override
	public AssetQueryResult query(QSelect query) {
		return query(query, new QueryParameters(false, (Class<Trait<?>>[]) AssetUtil.STANDARD_TRAITS));
	}

	@Override
	public AssetQueryResult query(QSelect query, QueryParameters params) {
		Class<Trait<?>>[] traitClasses = (Class<Trait<?>>[]) AssetUtil.STANDARD_TRAITS; 
		AssetQueryService assetService = container.getInstance(AssetQueryService.class);
		try {
			
			if (params != null && params.traits != null) {
				traitClasses = params.traits;
			}
			AssetQueryResultImpl ret = new AssetQueryResultImpl(isMyTasksQuery(query), this.container.getContext(), assetService.queryAssets(query), traitClasses);
			if (params != null && params.continuous) {
				makeResultContinuous(ret);
			}
			return ret;
		} catch ( Exception e) {
			logger.log(Level.WARNING, "Asset query failed", e);
		}
		return null;
	}

	/**
	 * A result counts as my-tasks only when the select's string form contains that function name;
	 * only such results turn workflow-target events into ASSET_NEW notifications.
	 */
	private boolean isMyTasksQuery(QSelect select) {
		return select.toString().contains("evtator:function.my-tasks");
	}

	@Override
	public AssetQueryResult getAssets(XMLAssetQueryBase query) {
		return getAssets(query, new QueryParameters(false, (Class<Trait<?>>[]) AssetUtil.STANDARD_TRAITS));
	}

	@Override
	public AssetQueryResultImpl getAssets(XMLAssetQueryBase query, QueryParameters params) {
		Class<Trait<?>>[] traitClasses = (Class<Trait<?>>[]) AssetUtil.STANDARD_TRAITS; 
		AssetQueryService assetService = container.getInstance(AssetQueryService.class);
		try {
			
			if (params != null && params.traits != null) {
				traitClasses = params.traits;
			}
			AssetQueryResultImpl ret = new AssetQueryResultImpl(query.isMyTaskQuery(), this.container.getContext(), assetService.queryAssets(query), traitClasses);
			if (params != null && params.continuous) {
				makeResultContinuous(ret);
			}
			return ret;
		} catch ( Exception e) {
			logger.log(Level.WARNING, "XML asset query failed", e);
		}
		return null;
	}	
	
	public void destroy() {
		ServerEventService eventService = container.getInstance(ServerEventService.class);
		eventService.removeServerEventListener(this); 
	}


	/**
	 * Returns null on ContainerException, so iterating a query result can yield null elements.
	 */
	private AggregateAsset createAggregateAsset(Asset a, Class<Trait<?>>[] traitClasses) {

		
			try {
				return AssetUtil.createAggregateAsset(this.container, a, traitClasses );
			} catch (ContainerException e) {
				logger.log(Level.WARNING, "Asset creation failed ", e);
			}
		
		return null;
	}


	/**
	 * Inner class, so it uses the enclosing repository's idCounter, createAggregateAsset and
	 * removeResult. readKeys is the same set its AAIterable fills. Listeners sit in a
	 * CopyOnWriteArrayList so notifyListener can iterate while other threads add or remove
	 * listeners.
	 */
	private class AssetQueryResultImpl implements AssetQueryResult {

		private long id;
		private boolean isMyTaskQuery;
		private Context context;
		private AAIterable iterable;
		private Set<AssetCacheKey> readKeys;
		private List<QueryResultListener<AssetQueryResultEvent>> listeners; 
		
		public AssetQueryResultImpl(boolean isMyTaskQuery, Context context, Iterable<Asset> aIterable, Class<Trait<?>>[] traitClasses) {
			
			this.isMyTaskQuery = isMyTaskQuery;
			// The context captured here is the one installed around listener calls in
			// handleServerEvents.
			this.context = context;
			id = idCounter.getAndIncrement();
			this.readKeys = new HashSet<>();
			this.listeners = new CopyOnWriteArrayList<>();
			iterable = new AAIterable(aIterable, traitClasses, this.readKeys);
		}
		
		@Override
		public long getId() {
			return this.id;
		}
		
		/**
		 * Only calls hasNext on a fresh iterator of the underlying assets, so it neither builds an
		 * aggregate nor records a cache key.
		 */
		public boolean isEmpty() {
			return !iterable.iterator().hasNext(); 
		}
		
		public boolean isMyTask() {
			return this.isMyTaskQuery;
		}
		
		/**
		 * handleServerEvents skips results for which this is false.
		 */
		public boolean hasListener() {
			return this.listeners.size() > 0;
		}
		
		
		@Override
		public Iterable<AggregateAsset> getResult() {

			// Every iteration builds new aggregates. Only assets actually read through it are
			// recorded in readKeys, so a result that is never iterated matches no change or delete
			// event.
			return iterable;
		}

		@Override
		public void addResultListener(QueryResultListener<AssetQueryResultEvent> listener) {
			this.listeners.add(listener);
		}

		@Override
		public void removeResultListener(QueryResultListener<AssetQueryResultEvent> listener) {
			this.listeners.remove(listener);
		}

		protected void notifyListener(AssetQueryResultEvent[] events) {
			for (QueryResultListener<AssetQueryResultEvent> listener : listeners) {
				listener.resultChanged(events);
			}
		}
		
		@Override
		public void close() {
			// Drops the result from the continuous set; its listeners remain attached to it.
			removeResult(this);
		}

	}

	/**
	 * Adapts the asset iterable into aggregates with the chosen traits and records each asset read
	 * into the shared readKeys set.
	 */
	private class AAIterable implements Iterable<AggregateAsset> {

		private Iterable<Asset> aIterable;
		private Class<Trait<?>>[] traitClasses;
		private Set<AssetCacheKey> readKeys;

		public AAIterable(Iterable<Asset> aIterable,Class<Trait<?>>[] traitClasses, Set<AssetCacheKey> readKeys) {
			this.aIterable = aIterable;
			this.traitClasses = traitClasses;
			this.readKeys = readKeys;
		}
		
		@Override
		public Iterator<AggregateAsset> iterator() {
			return new AAIterator(aIterable.iterator());
		}

		private class AAIterator implements Iterator<AggregateAsset> {

			private Iterator<Asset> aIt;

			public AAIterator(Iterator<Asset> aIt) {
				this.aIt = aIt;
			}

			@Override
			public boolean hasNext() {
				return aIt.hasNext();
			}

			@Override
			public AggregateAsset next() {
				Asset asset = aIt.next();
				// Locked on the same set that handleServerEvents locks while matching keys. The
				// key is recorded before the aggregate is built, so it stays recorded even when
				// building returns null.
				synchronized (readKeys) {
					readKeys.add(asset.getCacheKey());
				}
				return createAggregateAsset(asset, traitClasses);
			}

			@Override
			public void remove() {
				// Results are read-only; removal is not supported.
				throw new UnsupportedOperationException();
			}

		}
	}

	/**
	 * Subscription list returned by getEventList: three asset events plus a CacheManager refresh.
	 * A refresh matches none of the method checks in handleServerEvents, so on its own it produces
	 * no notification.
	 */
	private static final ServerEvent[] eventList;
	
	static {
	      ServerEvent assetChg = ServerEvent.create(null,
	            ASSET_EVENTTARGET,
	            EVENTTYPE_CHG_ASSET,
	            null,
	            null,
	            0);
	      ServerEvent assetDel = ServerEvent.create(null,
	            ASSET_EVENTTARGET,
	            EVENTTYPE_DELETE,
	            null,
	            null,
	            0);
	      ServerEvent assetAssigned = ServerEvent.create(null,
	            ASSET_EVENTTARGET,
	            EVENTTYPE_WF_TARGET_CHANGED,
	            null,
	            null,
	            0);


	      ServerEvent cacheService = ServerEvent.create(null,
	            "CacheManager",
	            "refresh");
	      
	      eventList = new ServerEvent[]{ assetChg, assetDel, assetAssigned, cacheService };
	}
	
	@Override
	public ServerEvent[] getEventList() {
		
		return eventList;
	}
	
	
	/**
	 * Backed by a WeakHashMap, so a result the caller no longer references can disappear without
	 * close being called. Every access locks the set because WeakHashMap is not thread-safe.
	 */
	private Set<AssetQueryResultImpl> queryResults = Collections.newSetFromMap(new WeakHashMap<AssetQueryResultImpl, Boolean>());

	protected void makeResultContinuous(AssetQueryResultImpl queryResult) {
		synchronized (queryResults) {
			
			// isEmpty only checks hasNext, so a result with at least one asset is registered even
			// before the caller iterates it.
			if (queryResult.isEmpty()) {
				// empty result set is not to be registered
				return;
			}
			queryResults.add(queryResult);
		}
	}
	
	protected void removeResult(AssetQueryResultImpl queryResult) {
		synchronized (queryResults) {
			queryResults.remove(queryResult);
		}
	}
	
	
	@Override
	public boolean handleServerEvents(ServerEvent[] events) {
		
		if (events == null) {
			return true;
		}
		
		
		
		// check changed and deleted assets
		
		Set<AssetCacheKey> changedAssetKeys = new HashSet<>();
		Set<AssetCacheKey> deletedAssetKeys = new HashSet<>();
		Map<AssetCacheKey, Integer> workflowTargetAssetKeys = new HashMap<>();
		
		for (ServerEvent serverEvent : events) {
			
			String eventMethod = serverEvent.getMethod();
            boolean isWorkflowTarget = EVENTTYPE_WF_TARGET_CHANGED.equals(eventMethod);
            boolean isDeleted = EVENTTYPE_DELETE.equals(eventMethod);
            boolean isChanged = EVENTTYPE_CHG_ASSET.equals(eventMethod);
			
            if(isChanged || isDeleted || isWorkflowTarget) {
            
            	// The id comes from parameter 0. The version value comes from parameter 2, or from
            	// parameter 1 when parameter 2 is missing (-1).
            	long id = serverEvent.getParamLong(0, -1);
            	int currVersion = serverEvent.getParamInt(2, -1);
            	if(currVersion == -1) {
            		currVersion = serverEvent.getParamInt(1, -1);
            	}
            	int ccn = serverEvent.getCCN();
            	
            	// Branches are tried in order. An invalid id or missing version is logged and
            	// skipped. A change or workflow-target event with ccn at or below 0 is dropped
            	// without a log entry. Delete events ignore the event's ccn and use -1.
            	if(id <= 0) {
            		logger.warning("illegal asset id: " + id);
            	} else if (currVersion == -1) {
            		logger.warning("neither version nor currversion set in asset event");
            	} else if(isChanged && ccn > 0) {
            		
                    // The key shape depends on the version value. For id 42, value 3 and ccn 7 the
                    // key is (42, 3, -1, 7); for value 0 it is (42, 0, 0, 7). A result is only
                    // notified when this key is contained in its readKeys, so the shape has to
                    // match what Asset.getCacheKey produces.
                    if (currVersion <= 0)
                        changedAssetKeys.add(new AssetCacheKey(id, 0, currVersion, ccn));
                    else
                    	changedAssetKeys.add(new AssetCacheKey(id, currVersion, -1, ccn));
                    
            	} else if(isDeleted) {
            		
            		 if (currVersion <= 0)
            			 deletedAssetKeys.add(new AssetCacheKey(id, 0, currVersion, -1));
                     else
                    	 deletedAssetKeys.add(new AssetCacheKey(id, currVersion, -1, -1));
            		
            	} else if (isWorkflowTarget && ccn > 0) {
            		
            		// Parameter 3 holds the target party; a negative or missing value means the
            		// event is ignored.
            		int wfTargetId = serverEvent.getParamInt(3, -1);
            		if (wfTargetId >= 0) {
                		
                		if (currVersion <= 0)
                			workflowTargetAssetKeys.put(new AssetCacheKey(id, 0, currVersion, ccn), wfTargetId);
                        else
                        	workflowTargetAssetKeys.put(new AssetCacheKey(id, currVersion, -1, ccn), wfTargetId);
            		}
            	}
            }
		}
		
		// Returns before touching any registered result when nothing relevant was found.
		if (changedAssetKeys.size() <= 0 && deletedAssetKeys.size() <= 0 && workflowTargetAssetKeys.size() <= 0) {
			return true; // could not find any event to process
		}
		
		// Each event lands in at most one of the three collections, and each key matches at most
		// once per result, so c never exceeds events.length. The array is reused for every result,
		// and only the first c slots are copied out.
		AssetQueryResultEvent[] resultEvents = new AssetQueryResultEvent[events.length];
		

		
		AssetQueryResultImpl[] queryResultCopy = null;
		
		// copy the set of registered query results
		synchronized(queryResults) {
			// Takes a snapshot under the lock so listeners run without holding it and may close or
			// register results meanwhile.
			queryResultCopy = queryResults.toArray(new AssetQueryResultImpl[queryResults.size()]);
		}
		
		// loop over the result
		for(AssetQueryResultImpl queryResult : queryResultCopy) {
			
			if(queryResult.hasListener()) {
				int c = 0;
				
				// Same lock as AAIterator.next, which adds keys to this set.
				synchronized (queryResult.readKeys) {
					for (AssetCacheKey changedAssetKey : changedAssetKeys) {
						if(queryResult.readKeys.contains(changedAssetKey)) {
							// asset was used during query creation
							resultEvents[c] = new AssetQueryResultEvent(queryResult.getId(), AssetQueryResultEvent.ASSET_EVENT_TYPE.ASSET_CHANGED, changedAssetKey.id, changedAssetKey.version);
							c++;
						}
					}
					
					for (AssetCacheKey deletedAssetKey : deletedAssetKeys) {
						if(queryResult.readKeys.contains(deletedAssetKey)) {
							// asset was used during query creation
							resultEvents[c] = new AssetQueryResultEvent(queryResult.getId(), AssetQueryResultEvent.ASSET_EVENT_TYPE.ASSET_DELETED, deletedAssetKey.id, deletedAssetKey.version);
							c++;
						}
					}
				}
				
				// if enabled add workflow targets to the result if matching user
				if(queryResult.isMyTask()) {
					
					for (Map.Entry<AssetCacheKey, Integer> entry : workflowTargetAssetKeys.entrySet()) {
						if (isRelated(queryResult.context.getUserId(), entry.getValue())) {
							resultEvents[c] = new AssetQueryResultEvent(queryResult.getId(), AssetQueryResultEvent.ASSET_EVENT_TYPE.ASSET_NEW, entry.getKey().id, entry.getKey().version);
							c++;
						}
					}
				}
				
				// Listeners are called even when c is 0, and then receive an empty array.
				AssetQueryResultEvent[] resultCopy = new AssetQueryResultEvent[c];
				
				for (int i = 0; i < c; i++) {
					resultCopy[i] = resultEvents[i];
				}
				
				// The listener runs under the context of the user who made the query. The previous
				// context is restored afterwards, also when a listener throws, because every
				// Throwable is caught. A throw from one listener ends notification for the rest of
				// that result's listeners.
				Context context = container.getContext();
				try {
					container.setContext(queryResult.context);
					queryResult.notifyListener(resultCopy);
				} catch (Throwable t) {
					logger.log(Level.WARNING, "Unable to inform continous query about changes" , t);
				}
				container.setContext(context);

			}
		}
		
	    return true;
	    
	}

	/**
	 * True when the target party is the user itself, or when any cached partyrel record has the
	 * user as child and the target as parent. For example, user 5 and target 12 match a record
	 * with child 5 and parent 12. The table is scanned once for each entry and each result.
	 */
	private boolean isRelated(int userId, int parentPartyID) {

		if(parentPartyID == userId) {
			return true;
		}
		
		CachedTablesInterface cachedTables = container.getInstance(CachedTablesInterface.class);
		for (Object record : cachedTables.getRecords("partyrel") ) {
			
			Partyrel<?> partyRel = (Partyrel)record;
			
			if (partyRel.getChildId() == userId && partyRel.getParentId() == parentPartyID) {
				return true;
			}
		}
		
		return false;
	}

	
}
