package com.evtator.support.model;

import com.evtator.model.corpus.generated.QSchemaDef;
import com.evtator.support.fj.FunctionalJava.F2;
import com.evtator.support.model.SchemaDefinition.ColumnDefinition;
import com.evtator.support.model.SchemaDefinition.TableDefinition;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;
import com.evtator.support.xml.DXml.UpdateValue;
import com.evtator.support.xml.Node;

import java.util.HashMap;
import java.util.HashSet;

/**
 * DataObject utility methods
 *
 */
public class DataObjectUtil {

    /**
     * If true the old update algorithm will be used, otherwise the new one.
     */
    private static final boolean useOldDtoUpdate = "true".equals(System.getProperty("evtator.support.model.old-dto-update", "false"));

    /**
     * Merge oldDTO into newDTO
     */
    public static void merge(DataObject<?> oldDTO, DataObject<?> newDTO) {
        // Attributes go first because mergeAttrs also replaces changed XmlAttribute children, and
        // mergeNewChildren skips those children.
        mergeAttrs(oldDTO, newDTO);
        mergeNewChildren(oldDTO, newDTO);
    }

    /**
     * Merge all the changes below the source node into the target node.
     */
    public static void mergeChangesRec(DataObject<?> sourceDTO, DataObject<?> targetDTO) {
        // Unlike merge, existing children are merged recursively too, not only new ones.
        mergeAttrs(sourceDTO, targetDTO);
        mergeChildren(sourceDTO, targetDTO);
    }

    /**
     * Recurses through mergeChildrenOld, which copies unmatched existing children as well as new
     * ones.
     */
    @Deprecated
    public static void mergeRec(DataObject<?> sourceDTO, DataObject<?> targetDTO) {
        mergeAttrs(sourceDTO, targetDTO);
        mergeChildrenOld(sourceDTO, targetDTO);
    }

    /**
     * Merge all not yet defined dataAttributes into newDTO
     */
    public static void mergeAttrs(DataObject<?> oldDTO, DataObject<?> newDTO) {
        AXml oldXml = oldDTO.xml();
        AXml newXml = newDTO.xml();
        for (Node attr : oldXml.getAttributes()) {
            String attrName = attr.getNodeName();
            // The update-value and plain-value rules below must not apply to this attribute.
            if (attrName.equals("corpus:dto_flags")) {
                continue;      // corpus:dto_flags may be duplicate in both XMLs
            }
            // An update value from oldDTO wins only when newDTO has none, and plain values are
            // never copied over it.
            UpdateValue oldUpdVal = UpdateValue.cast(attr.getNodeValueObject());
            if (oldUpdVal != null) {                           // if oldDTO attribute has update value
                UpdateValue newUpdVal = UpdateValue.cast(newDTO.xml().getDataAttr(attrName));
                if (newUpdVal == null) { // if newDTO attribute has no update value
                    newDTO.setUpdateValueAttr(attrName, oldUpdVal); // put old DTO attribute update value to newDTO
                }
                continue;
            } else if (newXml.getDataAttr(attrName) == null) { // no update value and no newDTO attribute
                newXml.setDataAttr(attrName, attr.getNodeValueObject()); // new XmlAttributes are set regular
            }
        }
        
        // XmlAttribute children changed in oldDTO but not in newDTO:
        // delete any such child from new DTO and set complete child to newDTO 
        for (DataObject<?> childOld : oldDTO.getAll().setFilterDeleted(false)) {
            // Only XmlAttribute children that oldDTO changed are candidates, and newDTO's changes
            // to the same-named child win.
            if (childOld instanceof DataObjectXmlAttr && childOld.isNewDeletedOrModifiedRecursive()) {
                // get the localXmlName
                String localName = childOld.xml().getNodeName();
                boolean newHasChild = false;
                for (DataObject<?> childNew : newDTO.getAll().setFilterDeleted(false)) {
                    if (childNew.xml().getNodeName().equals(localName) && childNew.isNewDeletedOrModifiedRecursive()) {
                        newHasChild = true;
                        break;
                    }
                }
                if (!newHasChild) {
                    // Removing first leaves exactly one element of that name after the deep copy
                    // is appended.
                    newXml.remove(localName); 
                    DXml copy = childOld.cloneDeep();
                    newXml.appendChild(copy.xml());
                    newDTO.setModified(true);
                }
            }
        }
    }

    /**
     * Copy new children of oldDTO to newDTO, unless newDTO already has a child with the same primary key.
     */
    public static void mergeNewChildren(DataObject<?> oldDTO, DataObject<?> newDTO) {
        // Deleted children on both sides take part, so a new child whose key matches a deleted
        // child in newDTO is not copied.
        NXT: for (DataObject<?> childOldDTO : oldDTO.getAll().setFilterDeleted(false)) {
            if (childOldDTO instanceof DataObjectXmlAttr) {
                continue; // skip childs representing XmlAttributes
            }
            // Existing (non-new) children of oldDTO are ignored here.
            if (childOldDTO.isNew()) {
                DataObjectKey<?> keyOld = childOldDTO.getPrimaryKey();
    
                for (DataObject<?> newChildDTO : newDTO.getAll().setFilterDeleted(false)) {
                    if (!(newChildDTO instanceof DataObjectXmlAttr)) {
                        DataObjectKey<?> newPrimKey = newChildDTO.getPrimaryKey();
                        if (newPrimKey.equals(keyOld)) {
                            continue NXT;
                        }
                    }
                }
                // The deep clone leaves oldDTO's tree unchanged.
                DataObject<?> childNewDTO = (DataObject<?>) childOldDTO.cloneDeep();
                newDTO.xml().appendChild(childNewDTO.xml());
            }
        }
    }

    /**
     * Merge source node into the target node.
     * <p>
     * <strong>Obsolete.</strong>
     */
    @Deprecated
    private static void mergeChildrenOld(DataObject<?> sourceDTO, DataObject<?> targetDTO) {
        NXT: for (DataObject<?> sourceChildDTO : sourceDTO.getAll().setFilterDeleted(false)) {
            // copy changed XmlAttributes
            if (sourceChildDTO instanceof DataObjectXmlAttr) {
                if (DXml.isNewDeletedOrModifiedRecursive(sourceChildDTO.xml())) {
                    // Deleted target children are skipped here, and the XmlAttribute is copied
                    // only when the target already has an element of that name.
                    for (DataObject<?> targetChildDTO : targetDTO.getAll()) {
                        if (targetChildDTO.xml().getNodeName().equals(sourceChildDTO.xml().getNodeName())) {
                            targetDTO.setAttributeXml(sourceChildDTO.xml().getNodeName(), sourceChildDTO.xml().cloneMutableDeep());
                        }
                    }
                }
                continue;
            }
            if (!sourceChildDTO.isNew()) {
                DataObjectKey<?> keyOld = sourceChildDTO.getPrimaryKey();
                for (DataObject<?> targetChildDTO : targetDTO.getAll().setFilterDeleted(false)) {
                    if (targetChildDTO instanceof DataObjectXmlAttr) {
                        continue;
                    }
                    DataObjectKey<?> newPrimKey = targetChildDTO.getPrimaryKey();
                    if (newPrimKey.equals(keyOld)) {
                        // delete the removed property value.
                        if (sourceChildDTO.isDeleted()) {
                            targetChildDTO.setDeleted(true);
                        }
                        // merge children
                        mergeRec(sourceChildDTO, targetChildDTO);
                        continue NXT;
                    }
                }
            }
            // This is reached for new children and for existing children without a key match, so
            // both are copied.
            DataObject<?> childNewDTO = (DataObject<?>) sourceChildDTO.cloneDeep();
            targetDTO.xml().appendChild(childNewDTO.xml());
        }
    }

    /**
     * Merge children of the source node into the target node.
     * <p>
     * Changed XmlAttribute children are copied, existing children are merged recursively into the
     * related target child (same <strong>primaryKey</strong> or <strong>refId</strong>), new children
     * are copied and inserted.
     */
    private static void mergeChildren(DataObject<?> sourceDTO, DataObject<?> targetDTO) {
        for (DataObject<?> sourceChildDTO : sourceDTO.getAll().setFilterDeleted(false)) {
            // copy changed XmlAttributes
            if (sourceChildDTO instanceof DataObjectXmlAttr) {
                if (DXml.isNewDeletedOrModifiedRecursive(sourceChildDTO.xml())) {
                    for (DataObject<?> targetChildDTO : targetDTO.getAll()) {
                        if (targetChildDTO.xml().getNodeName().equals(sourceChildDTO.xml().getNodeName())) {
                            targetDTO.setAttributeXml(sourceChildDTO.xml().getNodeName(), sourceChildDTO.xml().cloneMutableDeep());
                        }
                    }
                }
                continue;
            }
            // An existing source child with no related target child is dropped, not copied.
            if (!sourceChildDTO.isNew()) {                          // existing child: merge into related target child
                DataObjectKey<?> keyOld = sourceChildDTO.getPrimaryKey();
                Integer refId = sourceChildDTO.getRefId();
                for (DataObject<?> targetChildDTO : targetDTO.getAll().setFilterDeleted(false)) {
                    if (targetChildDTO instanceof DataObjectXmlAttr) {
                        continue;
                    }
                    // The unchecked key may be null or partly null on unsaved children, and such a
                    // key never matches, so refId is the fallback match.
                    DataObjectKey<?> newPrimKey = targetChildDTO.getPrimaryKeyUnchecked();
                    if ((newPrimKey != null && !newPrimKey.hasNullValue() && newPrimKey.equals(keyOld)) || (refId != null && refId.equals(targetChildDTO.getRefId()))) {
                        // delete the removed property value.
                        if (sourceChildDTO.isDeleted()) {
                            targetChildDTO.setDeleted(true);
                        }
                        // merge children
                        mergeChangesRec(sourceChildDTO, targetChildDTO); // recursively merge
                        // Only the first related target child is merged.
                        break;
                    }
                }
                continue;
            }
            DataObject<?> childNewDTO = (DataObject<?>) sourceChildDTO.cloneDeep();
            targetDTO.xml().appendChild(childNewDTO.xml());
        }
    }

    /**
     * Generate missing DataObject's for AXml.
     */
    public static void createDataObjectsRec(DataObject<?> dto, boolean setTransactional) {
        // Descendants of an XmlAttr node get a DXml from DataObjectXmlAttr.create, not
        // DataObjects.
        if (dto instanceof DataObjectXmlAttr) {
            return; // skip XML representation of XmlAttrs
        }
        // All children of this level get DataObjects before the recursion below walks them.
        for (AXml childXml : dto.xml().findAll()) {         // add DataObject for all children XML
            if (!(childXml.getDataInterface() instanceof DataObject)) {
                DataObject<?> childDTO = AbstractPersistenceManager.createDataObjectForNode(QSchemaDef.SCHEMA_DEF, childXml);
                if (setTransactional) {
                    childDTO.setTransactional(true);
                }
            }
        }
        // The recursion includes deleted children, so their subtrees also get DataObjects.
        for (DataObject<?> childDTO : dto.getAll().setFilterDeleted(false)) {
            createDataObjectsRec(childDTO, setTransactional);
        }
    }

    /**
     * Check if object has modified data, recursively.
     * <p>
     * New or deleted children count as modification.
     */
    public static boolean isModifiedRec(DataObject<?> dto) {
        if (dto.isModified()) {
            return true;
        }
        for (DataObject<?> childDTO : dto.getAll().setFilterDeleted(false)) {
            // The check includes deleted children, because a deletion counts as a modification.
            if (childDTO.isNew() || childDTO.isDeleted() || isModifiedRec(childDTO)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Unknown columns are allowed, and a lookup that throws is treated as an unknown column.
     * XmlAttr, TCN and read-only columns are never written from the source.
     */
    public static final F2<String,TableDefinition,Boolean> ATTRIBUTE_UPDATE_ALLOWED = new F2<String, TableDefinition, Boolean>() {
        @Override
        public Boolean f(String attrName, TableDefinition table) {
            if (attrName.equals("corpus:dto_flags")) return false; // don't handle corpus:dto_flags
            ColumnDefinition column = null;
            try {
                column = table.getColumn(attrName);
            } catch (Exception e) {
            }
            if (column == null) return true;
            // xml attribute? TCN column? read only?
            return !(column.isXmlAttr() || column.isTCN() || column.isReadOnly());
        }
    };
    
    /**
     * Update the destDTO with given srcXml, using {@link #ATTRIBUTE_UPDATE_ALLOWED}.
     * Creates new DataObjects if needed.
     *
     * @param srcXml
     * @param destDTO the DataObject to be updated
     * @throws Exception
     */
    public static void updateDTO(AXml srcXml, DataObject<?> destDTO) throws Exception {
        updateDTO(srcXml, destDTO, ATTRIBUTE_UPDATE_ALLOWED);
    }
    
    /**
     * Update the destDTO with given srcXml.
     * Creates new DataObjects if needed.
     *
     * @param srcXml
     * @param destDTO the DataObject to be updated
     * @param attributeUpdateAllowed filter attributes to be updated (pass {@link #ATTRIBUTE_UPDATE_ALLOWED} for default filter)
     * @throws Exception
     */
    public static void updateDTO(AXml srcXml, DataObject<?> destDTO, F2<String,TableDefinition,Boolean> attributeUpdateAllowed) throws Exception {
        // The source must describe the same element type, because its attributes are filtered
        // against dest's table definition.
        if (!destDTO.getBaseElementName().equals(srcXml.getNodeName())) {
            throw new IllegalArgumentException("cannot update "+srcXml.getNodeName()+" to "+destDTO.getBaseElementName()+"!");
        }
        // convert all sub-entities
        AbstractPersistenceManager pm = destDTO.getPersistenceManager();
        // The source is mapped to DataObjects so its children can be matched to dest children by
        // primary key.
        DataObject srcDTO = pm.mapRecursive(srcXml);
        updateDTO(srcDTO, destDTO, attributeUpdateAllowed, pm);
    }

    /**
     * Update dest DataObject with srcDTO.
     *
     * @param srcDTO source for data
     * @param destDTO destination, that should be updated.
     * @param attributeUpdateAllowed filter attributes to be updated (pass {@link #ATTRIBUTE_UPDATE_ALLOWED} for default filter)
     * @throws Exception
     */
    private static void updateDTO(DataObject<?> srcDTO, DataObject<?> destDTO, F2<String,TableDefinition,Boolean> attributeUpdateAllowed, AbstractPersistenceManager pm) throws Exception {
        // The flag is read once when the class loads, so changing the system property later has no
        // effect.
        if (useOldDtoUpdate) {
            updateDTOold(srcDTO, destDTO, attributeUpdateAllowed, pm);
        } else {
            updateDTOnew(srcDTO, destDTO, attributeUpdateAllowed, pm);
        }
    }
    
    private static void updateDTOnew(DataObject<?> srcDTO, DataObject<?> destDTO, F2<String,TableDefinition,Boolean> attributeUpdateAllowed, 
                                     AbstractPersistenceManager pm) throws Exception {
        TableDefinition table = pm.getSchema().getTableDefinition(destDTO.getBaseElementName());
        // first we copy all attributes
        AXml srcXml = srcDTO.xml();
        AXml destXml = destDTO.xml();
        // first remove all attributes present in destXml, but not in srcXml
        for (Node destAttrNode : destXml.getAttributes()) {
            String attrName = destAttrNode.getNodeName();
            if (srcXml.getAttrObject(attrName) == null && attributeUpdateAllowed.f(attrName, table)) {
                destXml.setAttr(attrName, null);
            }
        }
        for (Node srcAttrNode : srcXml.getAttributes()) {
            String attrName = srcAttrNode.getNodeName();
            if (attributeUpdateAllowed.f(attrName, table)) {
                destXml.setAttr(attrName, srcAttrNode.getNodeValueObject());
            }            
        }
        
        HashSet<DataObjectKey> srcDtos = new HashSet<DataObjectKey>();
        HashSet<String> srcXmlAttrs = new HashSet<String>();
        HashMap<DataObjectKey,DataObject> destMap = new HashMap<DataObjectKey,DataObject>();
        
        // Source children without a key are not recorded, so they never protect a dest child from
        // deletion.
        for (DataObject srcChild : srcDTO.getAll()) {   // filter deleted: srcDTO not from DB
            if (srcChild instanceof DataObjectXmlAttr) {
                srcXmlAttrs.add(srcChild.getBaseElementName());
                continue;
            }
            DataObjectKey<?> key = srcChild.getPrimaryKeyUnchecked();
            if (key != null) {
                srcDtos.add(key);
            }
        }
        // The map includes deleted dest children. With duplicate keys, the last one put wins.
        for (DataObject destChild : destDTO.getAll().setFilterDeleted(false)) {
            if (!(destChild instanceof DataObjectXmlAttr)) {
                destMap.put(destChild.getPrimaryKey(), destChild);
            }
        }
        
        // delete children not present in source
        for (DataObject destChild : destDTO.getAll()) { // filter deleted
            if (destChild instanceof DataObjectXmlAttr) {
                // An XmlAttr child survives only if the source has an element of the same name,
                // whose content then replaces it below.
                if (!srcXmlAttrs.contains(destChild.getBaseElementName())) {
                    destChild.delete();
                }
                continue;
            }
            DataObjectKey<?> key = destChild.getPrimaryKey();
            // A dest child without a primary key is never deleted here.
            if (key != null && !srcDtos.contains(key)) {
                destChild.delete();
            }
        }
        
        // (1) copy all new children and (2) update all existing children
        for (DataObject srcChild : srcDTO.getAll()) { // filter deleted: srcDTO not from DB
            if (srcChild instanceof DataObjectXmlAttr) {
                // The clone keeps the source tree independent of dest.
                destDTO.setAttributeXml(srcChild.getBaseElementName(), srcChild.xml().cloneDeep());
                continue;
            }
            DataObjectKey<?> key = srcChild.getPrimaryKeyUnchecked();
            boolean addNew = true;
            if (key != null) {
                DataObject destChild = destMap.get(key);
                if (destChild != null) {
                    // recurse only into existing children
                    addNew = false;
                    // A source child whose key matches a deleted dest child is neither revived nor
                    // added again. Children deleted above cannot match, because their keys are
                    // absent from the source.
                    if (!destChild.isDeleted()) {
                        updateDTOnew(srcChild, destChild, attributeUpdateAllowed, pm);
                    }
                }
            }
            if (addNew) {
                // The new child is mapped and made persistent before it is attached.
                DataObject newChild = pm.mapRecursive(srcChild.xml().cloneDeep());
                pm.makePersistentRecursive(newChild);
                destDTO.addChild(newChild);
            }
        }
    }
    
    /**
     * This produces the same result as updateDTOnew, but matches keys by nested scans, so it costs
     * source times dest child count per level.
     */
    private static void updateDTOold(DataObject<?> srcDTO, DataObject<?> destDTO, F2<String,TableDefinition,Boolean> attributeUpdateAllowed, 
                                     AbstractPersistenceManager pm) throws Exception {
        TableDefinition table = pm.getSchema().getTableDefinition(destDTO.getBaseElementName());
        // first we copy all attributes
        AXml srcXml = srcDTO.xml();
        AXml destXml = destDTO.xml();
        // first remove all attributes present in destXml, but not in srcXml
        for (Node destAttrNode : destXml.getAttributes()) {
            String attrName = destAttrNode.getNodeName();
            if (srcXml.getAttrObject(attrName) == null && attributeUpdateAllowed.f(attrName, table)) {
                destXml.setAttr(attrName, null);
            }
        }
        // then we copy all new attributes (and update all present ones)
        for (Node srcAttrNode : srcXml.getAttributes()) {
            String attrName = srcAttrNode.getNodeName();
            if (attributeUpdateAllowed.f(attrName, table)) {
                destXml.setAttr(attrName, srcAttrNode.getNodeValueObject());
            }            
        }
        // first remove all children, not in source path
        DESTCHILDREN: for (DataObject destChild : destDTO.getAll()) { // filter deleted
            if (destChild instanceof DataObjectXmlAttr) {
                // The XmlAttr child is kept when the source has any child of that element name.
                if (srcDTO.find(destChild.getBaseElementName()) == null) {
                    destChild.delete();
                }
                continue;
            }
            DataObjectKey<?> key = destChild.getPrimaryKey();
            if (key != null) {
                for (DataObject srcChild : srcDTO.getAll()) {
                    // The comparison runs over all source children, XmlAttr ones included, whose
                    // unchecked key may be null.
                    if (key.equals(srcChild.getPrimaryKeyUnchecked())) {
                        continue DESTCHILDREN;
                    }
                }
                destChild.delete();
            }
        }
        // then we copy all new children and update all existing
        SRCCHILDREN: for (DataObject srcChild : srcDTO.getAll()) { // filter deleted: srcDTO not from DB
            if (srcChild instanceof DataObjectXmlAttr) {
                destDTO.setAttributeXml(srcChild.getBaseElementName(), srcChild.xml().cloneDeep());
                continue;
            }
            // wasDeleted stops a child from being re-added when its key matches only deleted dest
            // children. A later live match with the same key still takes the update path.
            boolean wasDeleted = false;
            DataObjectKey<?> key = srcChild.getPrimaryKeyUnchecked();
            if (key != null) {
                for (DataObject destChild : destDTO.getAll().setFilterDeleted(false)) {      // retrieve deleted, too.
                    if (key.equals(destChild.getPrimaryKeyUnchecked())) {
                        if (destChild.isDeleted()) {
                            wasDeleted = true;
                            // then continue looking for another childNew with same key.
                        } else {
                            // recurse into existing children
                            updateDTOold(srcChild, destChild, attributeUpdateAllowed, pm);
                            continue SRCCHILDREN;
                        }
                    }
                }
            }
            if (!wasDeleted) {
                DataObject newChild = pm.mapRecursive(srcChild.xml().cloneDeep());
                pm.makePersistentRecursive(newChild);
                destDTO.addChild(newChild);
            }
        }
    }
    
    /**
     * Same rule as ATTRIBUTE_UPDATE_ALLOWED.
     */
    private static boolean isAttributeUpdateAllowed(String attrName, TableDefinition table) {
        if (attrName.equals("corpus:dto_flags")) return false; // don't handle corpus:dto_flags
        ColumnDefinition column = null;
        try {
            column = table.getColumn(attrName);
        } catch (Exception e) {
        }
        if (column == null) return true;
        // xml attribute? TCN column? read only?
        return !(column.isXmlAttr() || column.isTCN() || column.isReadOnly());
    }
}
