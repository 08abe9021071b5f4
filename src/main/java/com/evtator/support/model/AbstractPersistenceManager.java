package com.evtator.support.model;

import com.evtator.support.xml.AXml;

import java.lang.reflect.Constructor;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractPersistenceManager {

    protected final SchemaDefinition schema;

    /**
     * Ids below 1000 are never handed out.
     */
    private final AtomicLong nextUniqueId = new AtomicLong(1000);

    protected AbstractPersistenceManager(SchemaDefinition schema) {
        this.schema = schema;
    }

    public SchemaDefinition getSchema() { return schema;}

    /**
     * Handles counter wrap-around: once the counter passes Long.MAX_VALUE the ids turn negative,
     * and the counter is reset to 1000.
     */
    public long createUniqueId() {
        long id = nextUniqueId.getAndIncrement();
        while (id < 1000) {
            // Resets only if no other thread has taken an id since ours (counter still id + 1);
            // otherwise it retries with a fresh id.
            nextUniqueId.compareAndSet(id + 1, 1000);
            id = nextUniqueId.getAndIncrement();
        }
        return id;
    }

    /** Makes a new (not yet persistent) data object persistent */
    public abstract void makePersistent(DataObject<?> pc);

    /** Makes a data object and it's containments recursively persistent */
    public void makePersistentRecursive(DataObject<?> pc) {
        if (pc == null) {
            throw new NullPointerException("No data object");
        }
        // Pre-order: the parent is made persistent before its contained objects.
        makePersistent(pc);

        for (DataObject<?> pc2 : pc.getAll()) {
            makePersistentRecursive(pc2);
        }
    }

    public void makePersistentAll(Iterable<DataObject> pcs) {
        for (DataObject pc : pcs) {
            makePersistent(pc);
        }
    }

    public void makePersistentAll(DataObject[] pcs) {
        for (int ii = 0; ii < pcs.length; ii++) {
            DataObject pc = pcs[ii];
            makePersistent(pc);
        }
    }

    /** map the xml-element to a data-object and make persistent  */
    public DataObject mapAndMakePersistentRecursive(AXml element) {
        DataObject dto = this.mapRecursive(element);
        this.makePersistentRecursive(dto);
        return dto;
    }

    /** map the xml-element to a data-object  */
    public DataObject map(AXml element) {
        return map(schema, element, false);
    }

    /** map the xml-element to a data-object and all child elements to data-objects  */
    public DataObject mapRecursive(AXml element) {
        return map(schema, element, true);
    }

    /** map the xml-element to a data-object and all child elements to data-objects  */
    public DataObject mapRecursive(SchemaDefinition schema, AXml element) {
        return map(schema, element, true);
    }

    private DataObject map(SchemaDefinition schema, AXml element, boolean recursive) {
        DataObject dto = createDataObjectForNode(schema, element);
        initDataObject(dto);
        // attribute-only data objects are not mapped any further
        if (dto instanceof DataObjectXmlAttr) {
            return dto;
        }

        if (recursive) {
            AXml childNode = element.getFirstChildElement();
            while (childNode != null) {
                // The child's DataObject is not kept here; only the top-level object is returned.
                mapRecursive(schema, childNode);
                childNode = childNode.getNextSiblingElement();
            }
        }
        return dto;
    }

    /** creates a data object for the xml-element using this manager's schema */
    public DataObject createDataObjectForNode(AXml element) {
        return createDataObjectForNode(schema, element);
    }

    /** factory method to create a data object for an xml-element by it's node name */
    public static DataObject createDataObjectForNode(SchemaDefinition schema, AXml element) {
        // Mapping the same element twice fails here, because the first mapping attached a
        // DataObject.
        if (element.getDataInterface() instanceof DataObject) {
            throw new IllegalStateException("XML element " + element.getNodeName() + " has already a DataObject attached.");
        }

        String nodeName = element.getNodeName();
        SchemaDefinition.TableDefinition tableDef = schema.getTableDefinition(nodeName);

        // Node names without a table definition become DataObjectXmlAttr objects, which map does
        // not descend into.
        if (tableDef != null) {
            return tableDef.getDTOFactory().newDTOInstance(element);
        } else {
            return DataObjectXmlAttr.create(element);
        }
    }

    /**
     * Override this method, if you need more init actions on DataObject creation.
     * Is called from method {@link #map(AXml)}.
     */
    protected void initDataObject(final DataObject<?> dto) {
        /* init nothing. */
    }

    public static final Class<?>[] CONSTR_PARAM_TYPES = new Class<?>[] { AXml.class };

    /**
     * Types must declare a public constructor taking a single AXml; any reflection failure is
     * rethrown as DataObjectRuntimeException.
     */
    public final static Constructor<? extends DataObject> getCXmlElementConstructor(Class<? extends DataObject> type) {
        try {
            return type.getConstructor(CONSTR_PARAM_TYPES);
        } catch (Exception e) {
            throw new DataObjectRuntimeException("Can't get CXmlElementConstructor for type " + type.getName(), e);
        }
    }

    /**
     * Only clean objects may become transient; new, modified and deleted ones are rejected,
     * checked in that order.
     */
    public void makeTransient(DataObject pc) {
        if (pc.isNew()) {
            throw new PersistenceRuntimeException(pc, "data object already is new");
        } else if (pc.isModified()) {
            throw new PersistenceRuntimeException(pc, "data object already modified");
        } else if (pc.isDeleted()) {
            throw new PersistenceRuntimeException(pc, "data object already deleted");
        }
        // make transient
        pc.setTransactional(false);
        pc.setPersistent(false);
    }
}
