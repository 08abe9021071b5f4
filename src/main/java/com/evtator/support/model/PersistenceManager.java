package com.evtator.support.model;

import com.evtator.model.corpus.impl.AssetFeature;
import com.evtator.model.corpus.impl.QAssetFeature;
import com.evtator.support.transaction.TransactionException;
import com.evtator.support.util.logging.ContextLogger;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;
import com.evtator.support.xml.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the general client side persistence manager.
 */
public abstract class PersistenceManager extends AbstractPersistenceManager {
	
	/**
	 * Shared by all instances; all logging goes through it at FINER and SEVERE only.
	 */
	static final Logger logger = ContextLogger.getLogger(PersistenceManager.class);
	protected DataObjectTransaction transaction;
	
	/**
	 * All DataObjects which are handled by this PersitenceManager
	 * are registered here. It is import for resolving mechanism to have
	 * DataObject with the same key at the same node.
	 */
	protected Map<DataObjectKey<?>, DataObject<?>> registry;
	
    /**
     * DataObjects are created and/or read within this PersitenceManager.
     * 
     * @param schema the schema this PersistenceManger delas with
     */
    public PersistenceManager(SchemaDefinition schema) {
    	super(schema);
    	// Keys are DataObjectKey values, so one instance per key can be registered and lookups
    	// depend on the key's equals and hashCode.
    	this.registry = new HashMap<DataObjectKey<?>, DataObject<?>>();
    }
    
    /**
     * Setting the transaction for this PersistenceManager. This is convenience
     * and will set the correct PersistenceManager for the transaction too.
     * 
     * @param transaction the transaction
     */
    public void setDataObjectTransaction(DataObjectTransaction transaction) {
    	this.transaction = transaction;
    	if (transaction != null) {
    		transaction.setPersistenceManager(this);
    		// Real sequence numbers follow what the transaction supports; without a transaction
    		// only negative temporary keys are produced.
    		useSequenceNumbers = transaction.canCreateSequenceNumbers();
    	} else {
    		useSequenceNumbers = false;
    	}
    }
    
    public int getCountDataObjects() {
    	return this.registry.size();
    }
    

	public void setUseSequenceNumbers(boolean use) {
		useSequenceNumbers = use;
	}

	public boolean isUseSequenceNumbers() {
		return useSequenceNumbers;
	}
	
	private boolean useSequenceNumbers = false;
	

	/**
	 * Ensures that the data object has a primary key.
	 * If <code>useSequenceNumbers</code> is set true, real sequence number
	 * will we used - the negative else.
	 * 
	 * @param dataObject the dataobject
	 * @see #setUseSequenceNumbers(boolean)
	 */
	public void createPrimaryKey(DataObject<?> dataObject) {
		DataObject parent = dataObject.getParentDataObject();
		if (parent != null) {
			// The referencing key is taken from the parent before the primary key is built, so a
			// child carries its parent's reference even when its table has no sequence.
			dataObject.setReferencingKey(parent);	
		}		
		SchemaDefinition.TableDefinition tableDef = dataObject.getQTable().tableDef;
		String seqName = tableDef.getSequence();
		// Tables without a sequence get no generated key here; their key must come from the object
		// itself.
		if (seqName != null) {
			if (useSequenceNumbers) {
				long seqID = createSequenceNumber(dataObject);
				dataObject.createPrimaryKeyFromSeq(seqID);
			} else {
				// A negated unique id marks the key as temporary, e.g. unique id 17 gives primary
				// key -17.
				dataObject.createPrimaryKeyFromSeq(-createUniqueId());
			}
		}	
	}
	
	/**
	 * Makes the object persistent.
	 * If the object already persistent it dows nothing.
	 */
    @Override
    public void makePersistent(DataObject<?> dataObject) {
    	// Done before any registration, so the asset version attribute is already cleared when the
    	// key is created.
    	if (dataObject instanceof AssetFeature && QAssetFeature.VERSIONED_ASSET_FEATURES) {
    		dataObject.xml().setAttr("asset_version", null);
    	}
    	if (dataObject == null) {
    		throw new NullPointerException("No data object");
    	}
    	// An object belongs to at most one manager; moving it needs unregisterIntern on the old
    	// one first.
    	if (dataObject.getPersistenceManager() != null && dataObject.getPersistenceManager() != this) {
    		throw new PersistenceRuntimeException(dataObject, "data object already registered at different PersistenceManager");
    	}
    	if (dataObject.isPersistent() == false) {
        	dataObject.setPersistenceManager(this);
        	dataObject.setPersistent(true);
        	dataObject.setTransactional(true);
        	dataObject.setNew(true);
        	
        	// DataObjectXmlAttr objects get no primary key and are not registered
        	if (!(dataObject instanceof DataObjectXmlAttr)) {
        		createPrimaryKey(dataObject);
        		registerIntern(dataObject);
        	} 
    	} else {
    		// a persistent object again
    		if (logger.isLoggable(Level.FINER)) {
    			// The stack trace is built only at FINER, to find callers that make an object
    			// persistent twice.
    			logger.log(Level.FINER, "object is already persistent: " + dataObject.xml().getNodeName() + ": " + dataObject + "\n"+ dataObject.xml().cloneMutableFlat(), new Exception("object is already persistent"));
    		}
    	}
    }
    
	/**
	 * Attaches the dataObject to this PersistenceManager 
	 * - means if its not registered here - register it!
	 * 
	 * @param dataObject the object to attach (register)
	 * @throws PersistenceRuntimeException if the object 
	 * is already register at a different PersistenceManager
	 */
    public void attach(DataObject dataObject) {
		if (dataObject == null) {
    		throw new NullPointerException("No data object");
    	}
    	if (dataObject.getPersistenceManager() != null && dataObject.getPersistenceManager() != this) {
    		throw new PersistenceRuntimeException(dataObject, "data object already registered at different PersistenceManager");
    	}
    	// Unlike makePersistent, no key is created and the new flag is left as it is; the object
    	// must already have a primary key.
    	dataObject.setPersistenceManager(this);
    	dataObject.setPersistent(true);
    	dataObject.setTransactional(true);
    	
    	if (!(dataObject instanceof DataObjectXmlAttr)) {
    		registerIntern(dataObject);
    	} 
    }
    
    /**
     * Attaches the object and marks it as a new object.
     * @see #attach(DataObject)
     * @param dataObject
     */
    public void attachNew(DataObject dataObject) {
    	// The new flag is set before attach, so it also holds if attach throws for a foreign
    	// manager.
    	dataObject.setNew(true);
    	attach(dataObject);
    }
    /**
	 * Attaches the dataObject and all its children to this PersistenceManager (registers them at this site)
	 * 
	 * @param dataObject the object to attach (register)
	 */
    public void attachRecursive(DataObject<?> dataObject) {
		if (dataObject == null) {
    		throw new NullPointerException("No data object");
    	}
    	attach(dataObject);
    	// Deleted children are included so that their deletion stays tracked by this manager.
    	for(DataObject childDTO: dataObject.getAll().setFilterDeleted(false)) {
    		attachRecursive(childDTO);
    	}

    }
    
    
    
    
    /**
     * Registeres the given DataObject without the risk of assigning new primary key.
     * @see #makePersistent(DataObject)
     * @param dataObject the object to register
     * @throws PersistenceRuntimeException if there is no primary key
     */
	protected void registerIntern(DataObject dataObject) {
    	DataObjectKey key = dataObject.getPrimaryKey();
    	if (key == null) {
    		throw new PersistenceRuntimeException(dataObject, "data object has no primary key");
    	}
    	// The key must be complete before it is used as a map key.
    	key.assureNotNull();
    	// test first if the object already was put into registry.
    	DataObject oldDTO = this.registry.put(key, dataObject);
    	// Re-registering the same instance changes nothing.
    	if (dataObject == oldDTO) {
    		// nothing to do
    	} else if (oldDTO != null) {
        	// State transport
        	// and there are conflicts with xml changes. These should be resolved for the new DTO
        	if (oldDTO.isDeleted()) {
        		// Deleted and new flags are only carried over as true; the new object never loses
        		// them.
        		dataObject.setDeleted(true);
        	}
        	if (oldDTO.isNew()) {
        		dataObject.setNew(true);
        	}
        	mergeAttrs(oldDTO, dataObject);
        	
        	// childs
        	mergeNewChilds(oldDTO, dataObject);
        	
        	// alias
        	oldDTO.convertIntoAliasFor(dataObject);
        }
    	this.registry.put(key, dataObject);
    }

    
    /**
     * Merges attributes asset a DataObjectUpdateValue wit thze new DataObjectUpdateValue.
     * Unmodified ValueObject will be applied to the new object.
     * @param oldDTO
     * @param newDTO
     */
    protected void mergeAttrs(DataObject<?> oldDTO, DataObject<?> newDTO) {
    	AXml oldXml = oldDTO.xml();
    	AXml newXml = newDTO.xml();
    	for (Node attr : oldXml.getAttributes()) {
    		String attrName = attr.getNodeName();
    		// The flags attribute is not merged; the deleted and new states are carried over by
    		// registerIntern.
    		if (attrName.equals("corpus:dto_flags")) continue;

    		DXml.UpdateValue oldUpdVal = DXml.UpdateValue.cast(attr.getNodeValueObject());
    		// Pending update values and plain values from the old object fill only attributes the
    		// new object lacks; the new object's values win.
    		if (oldUpdVal != null) {
    			DXml.UpdateValue newUpdVal = DXml.UpdateValue.cast(newDTO.xml().getDataAttr(attrName));
    			if (newUpdVal == null) {
    				newDTO.setUpdateValueAttr(attrName, oldUpdVal);
    			}	
    		} else {
    			if (newXml.getDataAttr(attrName) == null) {
    				newXml.setDataAttr(attrName, attr.getNodeValueObject());
    			}
    		}
    	}
    	
    	SchemaDefinition.TableDefinition tableDef = oldDTO.getQTable().tableDef;
    	for(SchemaDefinition.ColumnDefinition col : tableDef.getColumns()) {
    		if (col.isXmlAttr()) {
    			DXml oldXmlValue = oldDTO.find(col.getAttrName());
    			// A changed XML attribute subtree of the old object replaces the new one unless
    			// the new one has its own changes.
    			if (oldXmlValue != null && oldXmlValue.isNewDeletedOrModifiedRecursive()) {
    				DXml newXmlValue = newDTO.find(col.getAttrName());
    				if (newXmlValue == null || !newXmlValue.isNewDeletedOrModifiedRecursive()) {
    	    			newXml.remove(col.getAttrName());
    	    			DXml copy = oldXmlValue.cloneDeep();
    					newXml.appendChild(copy.xml());
    					// Marked modified so the copied subtree is picked up by collectChanges.
    					newDTO.setModified(true);
    				}
    			}
    		}
    	}
    }

    /**
     * Copies all new childs objects 
     * 
     * @param oldDTO
     * @param newDTO
     */
	protected void mergeNewChilds(DataObject<?> oldDTO, DataObject<?> newDTO) {
		
		oldChildren:
		for(DataObject childOldDTO: oldDTO.getAll().setFilterDeleted(false)) {
			
			// dataObjectXmlAttr are handled in mergeAttrs
			if (childOldDTO instanceof DataObjectXmlAttr) continue;
			
			// Children are matched by primary key, not by instance or position.
			DataObjectKey keyOld = childOldDTO.getPrimaryKey();
			for (DataObject newChildDTO : newDTO.getAll().setFilterDeleted(false)) {

				if (newChildDTO instanceof DataObjectXmlAttr) continue;
				
				// The unchecked getter is used because new children may not have a key yet.
				DataObjectKey newPrimKey = newChildDTO.getPrimaryKeyUnchecked();
				if (newPrimKey != null && newPrimKey.equals(keyOld)) {
					// child exists at new object - go down
					if (!childOldDTO.isNew()) {
						// only old objects compare
						mergeNewChilds(childOldDTO, newChildDTO);
					}
    		    	continue oldChildren;
    		    }	
    		}
			// The child is either a new one or just not in the merged tree?
			if (childOldDTO.isNew()) {
				
				// A deep mutable clone is mapped and attached, so the copy is registered here and
				// the old child's XML is not moved.
				DataObject childNewDTO = mapAndAttachRecursive(childOldDTO.xml().cloneMutableDeep());
				newDTO.xml().appendChild(childNewDTO.xml());
			}
			// else nothing to do
    	}
		
    }
    

	/**
	 * Removes {@code dataObject} from {@code registry} and, if {@code recurse}
	 * is set, also the dependent DataObjects.
	 * @param dataObject
	 * @param recurse 
	 * @return {@code true} if this PersistenceManager was modified
	 */
	public boolean unregisterIntern(DataObject<?> dataObject, boolean recurse) {
		if (dataObject instanceof DataObjectXmlAttr) {
			return false;
		}

		boolean wasUnregistered = false;
		DataObject dto = null;
		// The registry entry for the key may be a different instance than the argument; both are
		// detached.
		dto = registry.remove(dataObject.getPrimaryKey());
		
		if (dto != null) {
			dto.setPersistenceManager(null);
			dto.setPersistent(false);
			wasUnregistered = true;
		}
		dataObject.setPersistenceManager(null);
		dataObject.setPersistent(false);

		if (recurse) {
			for(DataObject childDTO: dataObject.getAll().setFilterDeleted(false)) {
				unregisterIntern(childDTO, true);
			}
		}
		// True only when a registry entry was actually removed, not when just the flags were
		// reset.
		return wasUnregistered;
	}
	
    /**
     * Delete the object. It will be marked as deleted.
     * It is preferable than call {@link #makeNontransactional(DataObject)}
     * @param dataObject the object to delete
     * @throws PersistenceRuntimeException if the element is not yet persistent.
     * @see #makeNontransactional(DataObject)
     */
	public void deletePersistent(DataObject dataObject) {
		// Only marks the object; it stays registered, and marking twice has no effect.
		if (!dataObject.isPersistent()) {
			throw new PersistenceRuntimeException(dataObject, "cannot delete non persistent objects");
		}
		if (dataObject.isDeleted()) {
			return;
		}
    	dataObject.setDeleted(true);
	}
	
	/**
	 * @param dataObject the DataObject
	 * @see DataObject#setTransactional(boolean)
	 */
	public void makeTransactional(DataObject dataObject) {
		dataObject.setTransactional(true);
	}
	
	/**
	 * Ensures that the data object becomes non transactional.
	 * @param dataObject
	 * @throws PersistenceRuntimeException if the element is new or modified
	 * @see DataObject#setTransactional(boolean)
	 */
	public void makeNontransactional(DataObject dataObject) {
		// Only unchanged objects may leave the transaction, so no pending change is lost silently.
		if (dataObject.isNew()) {
			throw new PersistenceRuntimeException(dataObject, "data object already is new");
		}
		if (dataObject.isModified()) {
			throw new PersistenceRuntimeException(dataObject, "data object already modified");
		}
		dataObject.setTransactional(false);
	}
	
	public void ensurePersistenceRecursive(DataObject dto) {
		AXml xml = dto.xml();
		
		for (AXml child = xml.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
			// Child elements not yet backed by a DataObject are mapped and made persistent; mapped
			// ones are walked further.
			if (!(child.getDataInterface() instanceof DataObject)) {
				mapAndMakePersistentRecursive(child);
			} else {
				ensurePersistenceRecursive((DataObject)child.getDataInterface());
			}
		}
	}
	
	
	public void setRegistryTransactional(boolean isTransactional) {
		for (DataObject dto : registry.values()) {
			dto.setTransactional(isTransactional);
		}
	}

	public Collection<DataObject<?>> getDataObjects() {
		// This is a live view of the registry; callers that register or remove while iterating
		// must copy it first.
		return this.registry.values();
	}

    //
    // query of data elements
    //

    public abstract long createSequenceNumber(DataObject sourceDTO);
    
    
    /**
     * Try to get a DataObject with this key from this PersistenceManager.
     * The method does not execute an query: It just tests the registry.
     * @param <T>
     * @param key
     * @return and object or <code>null</code> 
     */
    public <T extends DataObject<T>> T getObjectById(DataObjectKey<T> key) {
    	// Registry lookup only; the cast is unchecked and relies on the key's type matching the
    	// stored object.
    	return (T) this.registry.get(key);
    } 

    /**
     * This methods searches the object for the given key at the server only.
     * 
     * @param <T>
     * @param key the key 
     * @return the data object number or {@code null} 
     * @throws TransactionException
     * @see #getObjectById(DataObjectKey)
     */
    @Deprecated
    public abstract <T extends DataObject<T>> T query(DataObjectKey<T> key) throws TransactionException;
    
    @Deprecated
    public abstract DataObject[] query(AXml query) throws TransactionException;
  
	@Deprecated
	public abstract <T extends DataObject> List<T> query(DataObjectQuery query) throws TransactionException;

	/**
	 * Reset the PersistenceManager.
	 * That means that all DataObjects
	 * will be detached </b>without</b> any changes.
	 */
	public void reset() {
		// An active transaction is only logged, not refused; the registry is cleared anyway.
		if (transaction != null && transaction.isActive()) {
			logger.log(Level.SEVERE, "reset while active", new Exception());
		}
		this.registry.clear();
	}
	
	/**
	 * Reset hard the client side persistence manager.
	 * <p>
	 * That means that all DataObjects
	 * will be detached </b>without</b> any changes.
	 */
	public void resetForce() {
        // Only the registry is cleared; the objects' own flags and manager reference are not
        // touched.
        this.registry.clear();
    }
	

	/**
	 * Maps the XML to DTO values and attach to this PersistenceManager
	 * 
	 * @param element the XML element
	 * @return the DataObject which represents the mapped element
	 */
	public DataObject mapAndAttachRecursive(AXml element) {
		DataObject dto = mapRecursive(element);
		attachRecursive(dto);
		return dto;
	}


	
	/**
	 * Maps the XML to DTO values and registers them recursively at this
	 * PersistenceManager: new DataObjects without primary key are made
	 * persistent, all others are attached.
	 *  
	 * @param element
	 * @return the mapped DataObject or {@code null}
	 */
	public DataObject importRecursive(AXml element) {
		DataObject dto = mapRecursive(element);
		if (dto == null) {
			return null;
		}
		importRecursive(dto);
		return dto;
	}
		
	private void importRecursive(DataObject<?> dto) {
		if (!(dto instanceof DataObjectXmlAttr)) {
			DataObjectKey key = dto.getPrimaryKeyUnchecked();
			// New objects whose key still has null values get a key through makePersistent; all
			// others keep their key and are attached.
			if (dto.isNew() && key.hasNullValue()) {
				makePersistent(dto);
			} else {
				attach(dto);
			}
		} else {
			attach(dto);
		}
		// Children are handled after their parent, so a parent's key is set before a child's
		// referencing key is taken from it.
		for(DataObject<?> childDTO: dto.getAll().setFilterDeleted(false)) {
			importRecursive(childDTO);
		}
	}
	

	public DataObject resolve(DataObject<?> dto) throws TransactionException {
		return resolve(dto.getPrimaryKey());
	}
	
	/**
	 * Resolve the DataObject for the given key:
	 * <ol>
	 * <li>If it exists in the PersistenceManager then the intance is returned.</li>
	 * <li>Otherwise query it from the DB</li>
	 * </ol>
	 * @param <T>
	 * @param key the key
	 * @return the object of {@code null} 
	 * @throws TransactionException
	 * @see #getObjectById(DataObjectKey)
	 * @see #query(DataObjectKey)
	 */
	@SuppressWarnings("unchecked")
	public <T extends DataObject<T>> T resolve(DataObjectKey<T> key)
			throws TransactionException {

		T dto = getObjectById(key);
		if (dto != null) {
			return dto;
		}
		// Falls back to the server query only when the registry has no entry for the key.
		return query(key);
	}

	/**
	 * Collects all transactionalDataObjects and childs which are
	 * changed. 
	 * @return all changes this manager holds at the moment
	 */
	public List<DataObject> collectChanges() {
		List<DataObject> l = new ArrayList<DataObject>();
		for (DataObject<?> dataObject : getDataObjects()) {
			// Nontransactional objects are never reported.
			if (dataObject.isTransactional() == false) continue;
			if (dataObject.isNewDeletedOrModified()) {
				l.add(dataObject);
			} else {
				for (DataObject child : dataObject.getAll().setFilterDeleted(false)) {
					if (child instanceof DataObjectXmlAttr) {
						// An unchanged parent is reported when an XML attribute child changed or
						// is named new-val: or new-fct:; the parent is then marked modified as a
						// side effect.
						if (   child.isNewDeletedOrModifiedRecursive()
							|| child.xml().getNodeName().startsWith("new-val:")
							|| child.xml().getNodeName().startsWith("new-fct:")) {
							dataObject.setModified(true);
							l.add(dataObject);
							// One matching child is enough; the parent is added only once.
							break;
						}
					}
				}
			}
		}
		return l;
	}

    /**
     * Cancel all changes at dataObjects in this PersitenceManager which are not 
     * <code>nontransactional</code>.
     */ 
    public void rollback() {
    	// Copied to an array because new objects are removed from the registry inside the loop.
    	DataObject[] dataObjects = this.registry.values().toArray(new DataObject[0]);
    	for (DataObject dataObject : dataObjects) {
    		if (dataObject.isTransactional()) {
    			if (dataObject.isNew()) {
	    			// New objects are dropped entirely; existing ones only lose their pending
	    			// changes.
	    			registry.remove(dataObject.getPrimaryKey());
	    			dataObject.setPersistenceManager(null);
	    			dataObject.setPersistent(false);
	    		}
    			dataObject.discardChanges();
    			SchemaDefinition.TableDefinition tableDef = dataObject.getQTable().tableDef;
    	    	for(SchemaDefinition.ColumnDefinition col : tableDef.getColumns()) {
    	    		if (col.isXmlAttr()) {
    	    			DXml xmlValue = dataObject.find(col.getAttrName());
    	    			if (xmlValue != null) {
    	    				// XML attribute subtrees keep their own change state and are rolled
    	    				// back separately.
    	    				xmlValue.discardChangesRecursive();
    	    			}
    	    		}
    	    	}
    		}
    	}
    }

    /**
     * Set all changes at dataObjects in this PersitenceManager which are not 
     * <code>nontransactional</code>.
     */ 
    public void commit() {
    	// Copied to an array so the loop does not depend on the registry staying unchanged.
    	DataObject[] dataObjects = this.registry.values().toArray(new DataObject[0]);
    	for (DataObject dataObject : dataObjects) {
    		if (dataObject.isTransactional()) {
    			dataObject.applyChanges();

    			SchemaDefinition.TableDefinition tableDef = dataObject.getQTable().tableDef;
    			for(SchemaDefinition.ColumnDefinition col : tableDef.getColumns()) {
    				if (col.isXmlAttr()) {
    					DXml xmlValue = dataObject.find(col.getAttrName());
    					if (xmlValue != null) {
    						// XML attribute subtrees are applied separately, as in rollback.
    						xmlValue.applyChangesRecursive();
    					}
    				}
    			}
    		}
    	}
    }
}
