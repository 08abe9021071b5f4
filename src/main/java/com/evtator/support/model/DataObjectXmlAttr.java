package com.evtator.support.model;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

/**
 * Special DataObject that does not represent an XML element but an XML attribute.
 */
public class DataObjectXmlAttr extends DataObject<DataObjectXmlAttr> {

    public DataObjectXmlAttr(AXml xml) {
        super(xml);
    }

    /**
     * Create a DataObjectXmlAttr for the given node and attach DXml to all its descendants.
     *
     * @param xml the node represented by the new DataObject
     */
    public static DataObjectXmlAttr create(AXml xml) {
        // Only the top node gets a DataObject. Descendants get just a DXml, because
        // createDataObjectsRec does not descend into XmlAttr nodes.
        DataObjectXmlAttr dto = new DataObjectXmlAttr(xml);
        // attach all inbetween children
        for (AXml child : xml.findAll()) {
            DXml.attachDXml(child);
        }
        return dto;
    }

    @Override
    public Class<DataObjectXmlAttr> getBaseClass() {
        return DataObjectXmlAttr.class;
    }

    @Override
    public String getBaseElementName() {
        // The name is the node name itself, which the update and merge code use to match XmlAttr
        // children.
        return xml().getNodeName();
    }

    /**
     * There is nothing to propagate, because this object has no key columns.
     */
    @Override
    public void setReferencingKey(DataObject referencedDto) {
        // nothing to do here.
    }

    @Override
    public QTable getQTable() {
        // There is no table behind an XML attribute, so callers must handle null.
        return null;
    }

}
