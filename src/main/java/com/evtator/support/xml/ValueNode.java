/*
 * Wraps a single arbitrary object as a leaf node. It reports the fixed name "#value" and a fixed
 * type code, and has no parent, siblings, children, attributes or namespace. The object is exposed
 * both raw and as its string form. Renaming is refused, and both clone methods build a text node
 * from the string form, so the copy does not keep the wrapped object's type.
 */
package com.evtator.support.xml;

/** One value node of AXml. */


public class ValueNode implements Node {

	protected Object value;

	public ValueNode() {
	}

	public ValueNode(Object value) {
		this.value = value;
	}

	public String getNodeName() {
		return "#value";
	}

	public void setNodeName(String qName) {
		throw new UnsupportedOperationException();
	}

	public String getNamespaceURI() {
		return null;
	}

	public int getNodeType() {
		return 1000;
	}

	public String getNodeValue() {
		// A null value reads as the empty string, so toString and the clones also yield empty text
		// rather than "null".
		return value != null ? value.toString() : "";
	}

	public void setNodeValue(Object value) {
		this.value = value;
	}

	public Object getNodeValueObject() {
		return value;
	}

	public String getProcessingInstructionTarget() {
		return null;
	}

	public Node getParentNode() {
		return null;
	}

	public Node getPreviousSibling() {
		return null;
	}

	public Node getNextSibling() {
		return null;
	}

	public Node getFirstChild() {
		return null;
	}

	public Node getLastChild() {
		return null;
	}

	public Node getAttrNode(String qName) {
		return null;
	}

	public Node getFirstAttrNode() {
		return null;
	}

	public String getAttr(String qName) {
		return null;
	}

	public Object getAttrObject(String qName) {
		return null;
	}

	public AXml cloneMutableFlat() {
		return AXml.createTextNode(getNodeValue());
	}
	
	public AXml cloneMutableDeep() {
		return cloneMutableFlat();
	}
	
	@SuppressWarnings("unchecked")
	public <T extends Node> T getNodeImpl() {
		return (T)this;
	}
	
	@Override
	public String toString() {
		return getNodeValue();
	}
}
