package com.evtator.support.xml;

/**
 * Interface for objects to be written to XML via a string representation.
 * @see Node#setDataAttr(String, Object)
 * @see Node#getNodeValue()
 * @see com.evtator.support.xml.AXml#serializeAttr()
 */
public interface AttributeWriter {
    
    
    
    /**
     * Return string representation of this object. The resulting string MUST contain only characters
     * allowed in a (string) value list of an XML attribute node.
     */
    public String serializeAttr();
    
    
    
    /**
     * Write string representation of this object to the writer. The written string MUST contain only characters
     * allowed in a (string) value list of an XML attribute node and the content written must be escaped accordingly.
     */
    public void writeEscapedAttr(java.io.Writer w, String attrQName) throws java.io.IOException;



}
