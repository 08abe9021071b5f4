/*
 * Gives empty bodies for the element-added, element-removed, attribute-modified, content-modified
 * and state-changed callbacks of CXmlEventListener, so a subclass overrides only the events it
 * reacts to and ignores the rest.
 */
package com.evtator.support.xml;

public abstract class AbstractCXmlEventListener implements CXmlEventListener {
    
    
    
    // Implementation of the CXmlEventListener interface
    
    
    @Override
    public void elementAdded(AXml evtNode, AXml addedNode, AXml parentNode) {
    }
    
    
    
    @Override
    public void elementRemoved(AXml evtNode, AXml removedNode, AXml parentNode) {
    }    
    
    
    
    @Override
    public void attributeModified(AXml evtNode, AXml modifiedNode, String qname) {
    }
    
    
    
    @Override
    public void elementContentModified(AXml evtNode, AXml modifiedNode) {
    }    
    
    
    
    @Override
    public void elementStateChanged(AXml evtNode, AXml modifiedNode) {
    }        
    
    
}
