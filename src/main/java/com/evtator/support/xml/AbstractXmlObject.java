/*
 * Binds a data object to one AXml node: the constructor registers the object as that node's data
 * interface, data-attribute reads and writes go to the node, and the change callbacks are empty
 * hooks for subclasses. detachObjects removes that binding from a node and, recursively, from
 * every node it finds beneath it.
 */
package com.evtator.support.xml;

public abstract class AbstractXmlObject implements CXmlDataInterface {
    
    
    
    protected AXml      xml;
    
    
    
    protected AbstractXmlObject(AXml xml) {
        this.xml = xml;
        // Registration happens inside the constructor, so every instance is attached to its node
        // as soon as it exists. A null xml throws NullPointerException here.
        xml.setDataInterface(this);
    }
    
    
    
    public AXml xml() {
        return xml;
    }



    // Implementation of the CXmlDataInterface interface
    
    @Override
    public AXml getEffectiveNode() {
        return xml;
    }
    
    
    
    @Override
    public Object getDataAttr(String qName) {
        return xml.getDataAttr(qName);
    }
    


    @Override
    public void setDataAttr(String qName, Object value) {
        xml.setDataAttr(qName, value);
    }
    
    
    
    @Override
    public void elementContentModified(Object newContent) {
        
    }
    
    
    
    @Override
    public void childNodeAdded(AXml addedNode) {
        
    }
    
    
    
    @Override
    public void childNodeRemoved(AXml removedNode) {
        
    }    
    
    
    
    @Override
    public String toString() {
        return xml.cloneFlat().toString();
    }
    
    
    
    /**
     * Clear all data interface references from <code>xml</code> and all of its children.
     */
    public static void detachObjects(AXml xml) {
        xml.removeDataInterface();
        // Recurses through each node that findAll returns, so the whole subtree is detached, not
        // just the direct level.
        for (AXml childXml : xml.findAll())     detachObjects(childXml);
    }
}
