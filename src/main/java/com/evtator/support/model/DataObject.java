package com.evtator.support.model;

import com.evtator.support.fj.IterableFj;
import com.evtator.support.util.Match;
import com.evtator.support.util.MiscUtilities;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.logging.ContextLogger;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;
import com.evtator.support.xml.Node;
import com.google.common.base.Strings;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The base type of all data object classes.
 *
 * All data object (dto) objects are wrapping a DXml connected to an AXml element. Every data object class defines a constant
 * QTable object holding the constants of its specific database schema definition.
 *
 * Only the direct reference (xml) fields are stored as Java members. All
 * other attributes are stored only in the backing DXml. Database access is implemented using these QColumn definitions.
 *
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(namespace = "myname", name = "dataobject")
public abstract class DataObject<T extends DataObject<T>> extends DXml {

    public final static Logger logger = ContextLogger.getLogger(DataObject.class);

    protected AbstractPersistenceManager persistenceManager;

    /**
     * Create a new root instance.
     *
    */
    @Deprecated
    public DataObject() {
    }

    /**
     * Create a new root instance instance from an existing AXml.
     *
     * @param node
     */
    public DataObject(AXml node) {
        super(node);
    }

    /**
     * Create a new instance backed by a new element with the given node name.
     *
     * @param nodeName
    */
    public DataObject(String nodeName) {
        super(AXml.createElement(nodeName));
    }

    /**
     * Returns null when the node is backed by something other than a DataObject, so callers must
     * handle a parent that is plain XML.
     */
    private static DataObject<?> getDataObject(AXml node) {
        if (node.getDataInterface() instanceof DataObject) {
            return (DataObject<?>) node.getDataInterface();
        } else {
            return null;
        }
    }

    /**
     * Get the fixed AXml node name, including prefix like "art:".
     *
     * @return
     */
    public final String getNodeName() {
        return xml.getNodeName();
    }

    public abstract String getBaseElementName();

    public abstract Class getBaseClass();

    /**
     * All DataObjects are linked to a list of static Java QColumn objects defining a schema table.
     *
     * @return
     */
    public abstract QTable getQTable();

    public String getDisplayName() {
        return getDisplayName(null);
    }

    public String getDisplayName(Locale locale) {

        QTable qTable = getQTable();
        if (qTable != null) {
            SchemaDefinition.ColumnDefinition columnDef = qTable.tableDef.getDisplayColumn();
            if (columnDef != null) {

                String value = null;
                // A localized value is looked up only when a locale is given, the display column
                // is localized and the locale is not the schema default. For Locale.GERMANY the
                // attribute read is "<attr>_de_DE".
                if (locale != null && columnDef.isLocalized() && !qTable.tableDef.getSchemaDefinition().getDefaultLocale().equals(locale)) {
                    value = xml.getAttr(columnDef.getAttrName() + "_" +locale.toString());
                }
                // A missing localized value falls back to the base attribute.
                if (value == null) {
                    return xml.getAttr(columnDef.getAttrName());
                }
                return value;

            } else {
                // Without a display column the complete primary key is used. If no key is set, or
                // any key value is null, the node name is used instead.
                DataObjectKey<?> primaryKey = getPrimaryKeyUnchecked();
                if (primaryKey != null && !primaryKey.hasNullValue()) {
                    return primaryKey.toString();
                }
            }
        }
        return xml.getNodeName();
    }

    /**
     * Returns the column to be used as replacement in the database during update/insert operations. Default:
     * no replacement.
     *
     * @param qTable
     * @param qCol
     * @return
     */
    public QColumn writeDBReplace(QTable qTable, QColumn qCol) {
        return qCol;
    }

    public void afterDBRead() {
        // override
    }

    /**
     * Set the foreign key reference to the targetDO object.
     *
     * @param targetDO to reference.
     */
    public void setReferencingKey(DataObject<?> targetDO) {
        QTable.setReferencingKey(this, targetDO);
    }

    /**
     * The name of the TCN or version attribute, can be null for a DTO without support for optimistic locking. The
     * corresponding column should either be a QColumn.VERSION or QColumn.TCN. Default: null.
     *
     * @return
     */
    protected String getTcnAttrName() {
        return null;
    }

    /**
     * The version value or TCN of this DTO. Will be -1 for a DTO without TCN support.
     *
     * @return
     */
    public final int getTcnAttrValue() {
        String tcnAttr = getTcnAttrName();
        if (tcnAttr == null)
            return -1;
        // Returns -1 only when the class has no TCN attribute. Otherwise an unset attribute reads
        // as 0.
        return xml.getAttrInt(tcnAttr, 0);
    }

    /**
     * The persistence manager to post the DTO to the DB. Returns null for a DTO which is not initialized.
     *
     * @return
     */
    public final AbstractPersistenceManager getPersistenceManager() {
        return persistenceManager;
    }

    /**
     * The persistence manager which has been used to persist the given object. Null not allowed.
     *
     * @return
     */
    public final AbstractPersistenceManager getPersistenceManagerEx() {
        // Unlike getPersistenceManager(), an unattached object is an error here, not a null
        // result.
        if (persistenceManager == null) {
            throw new IllegalArgumentException("data object is not attached to a PersistenceManager: " + this);
        }
        return persistenceManager;
    }

    /**
     * Sets the persistence manager to post the DTO to the DB.
     *
     * @param value
     */
    public final void setPersistenceManager(AbstractPersistenceManager value) {
        persistenceManager = value;
    }

    public DataObjectKey<T> getPrimaryKey() {
        return new DataObjectKey<T>((T)this);
    }

    /**
     * Callers in this class check the result for null and for null key values, so a partially
     * keyed object is allowed here.
     */
    public DataObjectKey<T> getPrimaryKeyUnchecked() {
        return DataObjectKey.newInstance((T)this);
    }

    public DataObjectKey<T> getDataObjectKey(SchemaDefinition.KeyDefinition key) {
        return new DataObjectKey<T>((T)this, key);
    }

    public DataObjectKey<T> getDataObjectKeyUnchecked(SchemaDefinition.KeyDefinition key) {
        return DataObjectKey.newInstance((T)this, key);
    }

    /**
     * Works only for single-column primary keys. Classes with compound keys must override this or
     * get IllegalArgumentException.
     */
    public void createPrimaryKeyFromSeq(long keyValue) {
        SchemaDefinition.ColumnDefinition[] columns = getQTable().tableDef.getPrimaryKey().getColumns();
        if (columns.length != 1) {
            throw new IllegalArgumentException("createPrimaryKey not overwritten for compound key: " + this);
        }
        xml().setAttr(columns[0].getAttrName(), keyValue);
    }

    /**
     * Copy instance with localized attribute values.
     *
     * @param locale
     * @return
     */
    @SuppressWarnings("unchecked")
    public T getLocalizedInstance(Locale locale) {
        // The work is done on a deep copy, so this instance keeps all locale variants. LOCALE_ALL
        // returns the copy unchanged, including every "_<locale>" attribute.
        T newDTO = (T) cloneDeep();
        if (MiscUtilities.LOCALE_ALL.equals(locale)) {
            // nothing to do for the general case
            return newDTO;
        }
        localizeInstance(newDTO, locale);
        return newDTO;
    }

    /**
     * Copy instance / recursion with localized attribute values.
     *
     * @param newDTO
     * @param locale
     */
    private void localizeInstance(DataObject<?> newDTO, Locale locale) {

        // Writes the value for the given locale into each base attribute, then removes the
        // per-locale variants. Each localized value is read before its variants are cleared, so
        // the order matters.
        SchemaDefinition schemaDef = getQTable().tableDef.getSchemaDefinition();
        for (QColumn col : getQTable().columns()) {
            String localizedAttrName = col.columnDef.getAttrName();
            if (col.columnDef.isLocalized()) {
                // For the default locale the base attribute already holds the value. An empty or
                // missing translation keeps the base value.
                if (!schemaDef.getDefaultLocale().equals(locale)) {
                    localizedAttrName = col.columnDef.getAttrName() + "_" +locale.toString();
                    String attrVal = newDTO.xml.getAttr(localizedAttrName);
                    if (!Strings.isNullOrEmpty(attrVal)) {
                        newDTO.setAttributeNonTransactional(col.columnDef.getAttrName(), attrVal);
                    }
                }
                // Remove non regarded data
                for (Locale columnLocale : schemaDef.getLocales()) {
                    if (!columnLocale.equals(schemaDef.getDefaultLocale())) {
                        newDTO.xml().setAttr(col.columnDef.getAttrName() + "_" +columnLocale.toString(), null);
                    }
                }
            }

            // The overwrite runs after the localization, so a non-empty override wins. Its name
            // uses the localized name when one applies, e.g. "title_de_overwrite" replaces
            // "title".
            if (col.columnDef.isOverwritable()) {
                String attrVal = newDTO.xml.getAttr(localizedAttrName + "_overwrite");
                if (!Strings.isNullOrEmpty(attrVal)) {
                    newDTO.setAttributeNonTransactional(col.columnDef.getAttrName(), attrVal);
                }
                // Remove _overwrite data
                for (Locale columnLocale : schemaDef.getLocales()) {
                    if (!columnLocale.equals(schemaDef.getDefaultLocale())) {
                        newDTO.xml().setAttr(col.columnDef.getAttrName() + "_" +columnLocale.toString() + "_overwrite", null);
                    } else {
                        newDTO.xml().setAttr(col.columnDef.getAttrName() + "_overwrite", null);
                    }
                }
            }
        }

        // Children marked deleted are included. Only children whose node name has a table
        // definition in the schema and that have a QTable of their own are processed.
        for (DataObject childDTO : newDTO.getAll().setFilterDeleted(false)) {
            if (childDTO.getQTable() != null && schemaDef.getTableDefinition(childDTO.xml().getNodeName()) != null) {
                childDTO.localizeInstance(childDTO, locale);
            }
        }
    }

    @Deprecated
    public static final String SQL_FCT_PREFIX = "$SQL=";

    @Deprecated
    public static final String AUTOVAL_FCT_VAL = "$AUTOVAL";

    /* xml attributes */

    public AXml getAttributeXml(String name) {
        SchemaDefinition.ColumnDefinition columnDef = getQTable().tableDef.getColumn(name);
        // Fails for columns that are not declared as xml attributes. Returns the child element
        // with that name, or null.
        if (!columnDef.isXmlAttr()) {
            throw new IllegalArgumentException("not an xml attribute: " + columnDef);
        }
        return xml.find(name);
    }

    public void setAttributeXml(String name, AXml value) {
        // On a persisted transactional object the child is only marked deleted, so the removal can
        // still be written. On new or non-transactional objects it is dropped at once.
        if (value == null) {
            AXml child = xml.find(name);
            if (child != null) {
                if (isTransactional() && !isNew()) {
                    DXml.setDeleted(child, true);
                } else {
                    child.remove();
                }
            }
        } else {
            // The caller's node is renamed and re-flagged in place.
            value.setNodeName(name);
            // xml erzeugen, in denen Veränderungen registriert werden
            DataObjectXmlAttr.create(value);
            if (isTransactional()) {
                if (isNew()) {
                    DXml.setNew(value, true);
                } else {
                    DXml.setModified(value, true);
                }
            }
            // Any existing child with this name is removed first, so at most one element per
            // attribute name exists.
            xml.remove(name);
            xml.appendChild(value);
        }
    }

    /**
     * Null when there is no parent node or the parent is not a DataObject.
     */
    public final DataObject getParentDataObject() {
        AXml node = xml.getParentNode();
        if (node == null) {
            return null;
        } else {
            return getDataObject(node);
        }
    }

    public final DataObject getParentDataObjectEx() {
        DataObject dto = getParentDataObject();
        if (dto == null) {
            throw new DataObjectRuntimeException(this, "data object has no parent DTO");
        }
        return dto;
    }

    public DataObjectIterable<?> getAll()
    {
        return new DataObjectIterableImpl<>(this);
    }

    /**
     * Iterates over direct children.
     *
     * @param <E>
     * @param c
     * @return
     */
    public final <E extends DataObject<E>> DataObjectIterable<E> getAll(Class<E> c) {
        return new DataObjectIterableImpl<E>(c, this);
    }

    public final <E> Iterable<E> getAllI(Class<E> c) {
        return IterableFj.cast(new DataObjectIterableImpl(c, this));
    }

    /**
     * Iterates over descendants.
     *
     * @return
     */
    public final DataObjectIterable<?> getAllRecursive() {
        return getAll().recursive();
    }

    /**
     * Iterates over descendants.
     *
     * @param <E>
     * @param c
     * @return
     */
    public final <E extends DataObject<E>> DataObjectIterable<E> getAllRecursive(Class<E> c) {
        return new DataObjectIterableImpl<E>(c, this).recursive();
    }

    /**
     * Returns the first sub-node of type c. Returns null in case there are no sub-nodes with type c.
     *
     * @param <E>
     * @param c
     * @return
     */
    public final <E extends DataObject<E>> E getFirst(Class<E> c) {
        return new DataObjectIterableImpl<E>(c, this).first();
    }

    @SuppressWarnings("unchecked")
    public final <E> E getFirstI(Class<E> c) {
        DataObject<?> first = new DataObjectIterableImpl<>(c, this).first();
        return (E) first;
    }

    /**
     * Returns the first descendant of type c. Returns null in case there are no descendants with type c.
     *
     * @param <E>
     * @param c
     * @return
     */
    public final <E extends DataObject<E>> E getFirstRecusive(Class<E> c) {
        return new DataObjectIterableImpl<E>(c, this).recursive().first();
    }

    /**
     *
     * @param <E>
     * @param c
     * @param subNodeName
     * @return
     */
    @Deprecated
    public final <E extends DataObject<E>> DataObjectIterable<E> getChildIter(Class<E> c, String subNodeName) {
        return new DataObjectIterableImpl<E>(c, subNodeName, this);
    }

    /**
     * Query-By-Example. Every attribute of the example, except flags, must match: Match values are compared with
     * equals(), all other values with TypeConversion.equals().
     *
     * @param example
     * @return The DataObjectIterable with the matching DataObjects.
     */
    public <E extends DataObject<E>> DataObjectIterable<E> getAll(final E example) {
        // Candidates must be instances of the example's class. Deleted children are skipped by
        // default. An example without attributes matches every candidate. A missing candidate
        // attribute is compared as null.
        return new DataObjectIterableImpl<E>(example.getClass(), this).
            addFilter(new DataObjectIterable.Filter<E>() {
                @Override
                public boolean filter(E o) {
                    loop:
                    for (Node attr : example.xml().getAttributes()) {
                        Object exampleValue = attr.getNodeValueObject();
                        // Flag attributes such as new, modified or deleted markers are not
                        // compared.
                        if (exampleValue instanceof DXml.Flags) {
                            continue loop;
                        }

                        Object value = o.xml().getAttrObject(attr.getNodeName());
                        if (exampleValue instanceof Match) {
                            if (!exampleValue.equals(value)) {
                                return false;
                            }
                        } else {
                            if (!TypeConversion.equals(exampleValue, value)) {
                                return false;
                            }
                        }
                    }
                    return true;
                }
            });
    }

    /**
     * Like getAll() but only returns a single result.
     *
     * @param <E>
     * @param example
     * @return
     */
    public final <E extends DataObject<E>> E getFirst(E example) {
        return getAll(example).first();
    }

    /**
     * Like getAll() but returns all direct and indirect child DTOs.
     *
     * @param <E>
     * @param example
     * @return
     */
    public final <E extends DataObject<E>> DataObjectIterable<E> getAllRecursive(E example) {
        return getAll(example).recursive();
    }

    /**
     * Like getAllRecursive() but only returns a single result.
     *
     * @param <E>
     * @param example
     * @return
     */
    public final <E extends DataObject<E>> E getFirstRecursive(E example) {
        return getAll(example).recursive().first();
    }

    public final <E extends DataObject<E>> E addChild(E dataObject) {

        // The foreign key is written before the persistence manager check. A rejected child
        // therefore already carries this object's key.
        dataObject.setReferencingKey(this);

        // A child without a persistence manager is accepted, and is not attached to this one. A
        // child with a manager must share the identical instance, even when this object has none.
        if (dataObject.getPersistenceManager() != null) {
            if (this.persistenceManager != dataObject.getPersistenceManager()) {
            throw new IllegalArgumentException(
                "Can't add child data object with differing persistence manager.");
            }
        }

        xml.appendChild(dataObject.xml);
        return dataObject;
    }

    public final void addChildDataObject(DataObject<?> dataObject) {
        dataObject.setReferencingKey(this);

        if (dataObject.getPersistenceManager() != null) {
            if (this.persistenceManager != dataObject.getPersistenceManager()) {
            throw new IllegalArgumentException(
                "Can't add child data object with differing persistence manager.");
            }
        }

        xml.appendChild(dataObject.xml);
    }

    /**
     * called by referenced parent objects... update foreign key attributes in children
     */
    public void keyChanged() {
        // Propagates down the whole subtree, but only through children that are not marked
        // deleted.
        for (DataObject<?> childDTO : getAll()) {
            childDTO.setReferencingKey(this);
            childDTO.keyChanged();
        }
    }

    /**
     * @deprecated
     */
    @Deprecated
    public final String toDialog() {
        return getDisplayName(null);
    }

    @Override
    public String toString() {
        DataObjectKey<?> key = getPrimaryKeyUnchecked();
        if (key != null && !key.hasNullValue()) {
            return getClass().getSimpleName() + "[" + key.toString() + "]";
        } else {
            Integer refId = getRefId();
            if (refId != null) {
                return getClass().getSimpleName() + "[refID=" + refId.toString() + "]";
            } else {
                // Without a key or refID the XML of this node is pretty-printed, with no children,
                // for identification.
                return xml.cloneMutableFlat().toStringPretty();
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof DataObject)) {
            return false;
        }

        DataObjectKey<T> primKey1 = getPrimaryKeyUnchecked();
        DataObjectKey<?> primKey2 = ((DataObject<?>) obj).getPrimaryKeyUnchecked();

        // Distinct instances are equal only when both primary keys are complete and equal. Keyless
        // objects are equal only to themselves.
        if (primKey1 != null && !primKey1.hasNullValue() && primKey2 != null && !primKey2.hasNullValue()) {
            return primKey1.equals(primKey2);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash follows the primary key and changes when key values are set. Such objects must
        // not stay in hash-based collections across key assignment.
        DataObjectKey<T> primKey = getPrimaryKeyUnchecked();
        if (primKey == null) {
            return super.hashCode();
        } else {
            return primKey.hashCode();
        }
    }

    /**
     * These helpers compare by identity, because equals() would merge distinct instances sharing a
     * key and never match keyless ones.
     */
    public static <T extends DataObject<T>> boolean containsSame(Collection<DataObject<? extends DataObject<?>>> collection, T dto) {
        for (DataObject<?> dto2 : collection) {
            if (dto == dto2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the first element of the collection that is the identical instance dto.
     *
     * @param <T>
     * @param collection
     * @param dto
     * @return
     */
    public static <T extends DataObject<T>> boolean removeSame(Collection<T> collection, T dto) {
        for (Iterator<? extends DataObject<?>> iter = collection.iterator(); iter.hasNext();) {
            if (dto == iter.next()) {
                iter.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false and leaves the collection unchanged if the same instance is already present.
     */
    public static <T extends DataObject<T>> boolean addSame(Collection<T> collection, T dto) {
        for(DataObject<?> dto2 : collection) {
            if (dto == dto2) {
                return false;
            }
        }
        collection.add(dto);
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected DataObject<T> cloneInternal(boolean mutable) {
        DataObject<T> clonedDto = (DataObject<T>) super.cloneInternal(mutable);
        // make sure clone has no persistence manager
        clonedDto.persistenceManager = null;
        return clonedDto;
    }

    /**
     * One counter is shared by all data objects in the JVM.
     */
    public static AtomicInteger refIDCounter = new AtomicInteger();

    public static void initRefIdCounter(int start) {
        // Only raises the counter, never lowers it. The compare-and-set retries if another thread
        // moved it. E.g. counter 5 and start 100 gives 100, so nextRefID() returns 101. A counter
        // at 150 stays 150.
        for (int value = refIDCounter.get(); value < start;) {
            if (refIDCounter.compareAndSet(value, start)) {
                return;
            }
            value = refIDCounter.get();
        }
    }

    public static int nextRefID() {
        return refIDCounter.incrementAndGet();
    }

    /**
     * No-op without a QTable or primary key definition.
     */
    public void clearPrimaryKeys() {
        QTable qTable = getQTable();
        if (qTable != null) {
            SchemaDefinition.KeyDefinition keyDef = qTable.tableDef.getPrimaryKey();
            if (keyDef != null) {
                for (SchemaDefinition.ColumnDefinition columnDef : keyDef.getColumns()) {
                    xml.setDataAttr(columnDef.getAttrName(), null);
                }
            }
        }
    }

    public final void clearPrimaryKeysRecursive() {
        clearPrimaryKeys();
        // Children marked deleted keep their keys.
        for (DataObject child : getAll()) {
            child.clearPrimaryKeysRecursive();
        }
    }

    /**
     * Hook for subclasses to handle derived attributes.
     */
    public void completeXml() {
        return;
    }

    public void fixXmlStructure() {
        return;
    }

}
