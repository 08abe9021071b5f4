package com.evtator.support.xml;

/**
 * This is a light view made of the owning node plus the index of a name slot. Every read and write
 * goes live to node.attrs, so if the slot is freed and reused, the view shows the new attribute.
 */
public class CXmlAttribute implements Node {

	protected CXml node;
	/**
	 * This is always an even index. The value sits at idx + 1.
	 */
	protected int idx;

	public CXmlAttribute(CXml node, int idx)
	{
		this.node = node;
		this.idx = idx;
	}

	/**
	 * Attribute nodes have no attributes.
	 * @param name the attribute name
	 * @return always <code>null</code>
	 */
	@Override
	public Node getAttrNode(String name)
	{
		return null;
	}

	/**
	 * Attribute nodes have no attributes.
	 * @param name the attribute name
	 * @return always <code>null</code>
	 */
	@Override
	public String getAttr(String name)
	{
		return null;
	}

	/**
	 * Attribute nodes have no attributes.
	 * @param name the attribute name
	 * @return always <code>null</code>
	 */
	@Override
	public Object getAttrObject(String name)
	{
		return null;
	}

	/**
	 * Attribute nodes have no attributes.
	 * @return always <code>null</code>
	 */
	@Override
	public Node getFirstAttrNode()
	{
		return null;
	}

	/**
	 * Attribute nodes have no children.
	 * @return always <code>null</code>
	 */
	@Override
	public Node getFirstChild()
	{
		return null;
	}

	/**
	 * Attribute nodes have no children.
	 * @return always <code>null</code>
	 */
	@Override
	public Node getLastChild()
	{
		return null;
	}

	/**
	 * Returns the next attribute node in the list or <code>null</code>.
	 * @return the next sibling node
	 */
	@Override
	public CXmlAttribute getNextSibling()
	{
		// Free pairs are skipped. Each call returns a new view.
		for (int i = idx + 2; i < node.attrsSize(); i += 2)
		{
			if (node.attrs[i] != null)
				return new CXmlAttribute(node, i);
		}
		return null;
	}

	@Override
	public CXmlAttribute getNodeImpl() {
		return this;
	}

	/**
	 * Returns the attribute name. Use
	 * {@link #getNodeValue()} to return the string value of the attribute. Use
	 * {@link #getNodeValueObject()} to return the object value.
	 * @return the attribute name
	 */
	@Override
	public String getNodeName()
	{
		return (String)node.attrs[idx];
	}

	/**
	 * Sets the attribute name. Use
	 * {@link #setNodeValue(Object)} to set the value of the attribute.
	 *
	 * @param qName the attribute name
	 */
	@Override
	public void setNodeName(String qName)
	{
		node.attrs[idx] = qName;
	}

	@Override
	public String getNamespaceURI()
	{
		return node.getAttributeNamespaceURI(getNodeName());
	}

	/**
	 * Returns the attribute node type.
	 * @return the node type
	 */
	@Override
	public int getNodeType()
	{
		return Node.ATTRIBUTE_NODE;
	}

	/**
	 * Attribute nodes are no processing instructions.
	 * @throws IllegalArgumentException always
	 */
	@Override
	public final String getProcessingInstructionTarget()
	{
		throw new IllegalArgumentException("not a processing instruction node");
	}

	/**
	 * Returns the object value of the attribute as it was set.
	 *
	 * @return the object value of the attribute
	 * @see Node#getNodeValue()
	 */
	@Override
	public Object getNodeValueObject()
	{
		return node.attrs[idx + 1];
	}

	/**
	 * Returns the {@code toString()} form of the attribute value, or <code>null</code> if there is no value.
	 *
	 * @return the string value of the attribute
	 * @see Node#getNodeValue()
	 */
	@Override
	public final String getNodeValue()
	{
		final Object value = getNodeValueObject();
		if (value == null)
			return null;
		return value.toString();
	}

	/**
	 * Sets the object value of the attribute. A <code>null</code> value removes the attribute.
	 *
	 * @param value the node value
	 * @see Node#setNodeValue(Object)
	 */
	@Override
	public final void setNodeValue(Object value)
	{
		// A null value also clears the name, which frees the pair. After that this view reports a
		// null name.
		if (value == null)
			node.attrs[idx] = null;
		node.attrs[idx + 1] =  value;
	}

	/**
	 * Returns the parent node, i.e. the node which contains this attribute.
	 * @return The node which contains this attribute.
	 */
	@Override
	public Node getParentNode()
	{
		return node;
	}

	/**
	 * Returns the previous attribute node in the list or <code>null</code>.
     * @return the previous sibling node
	 */
	@Override
	public Node getPreviousSibling()
	{
		for (int i = idx - 2; i >= 0; i -= 2)
		{
			if (node.attrs[i] != null)
				return new CXmlAttribute(node, i);
		}
		return null;
	}

	/**
	 * Attribute nodes cannot be cloned.
	 *
	 * @return always <code>null</code>
	 */
	@Override
	public AXml cloneMutableDeep()
	{
		return null;
	}

	/**
	 * Attribute nodes cannot be cloned.
	 *
	 * @return always <code>null</code>
	 */
	@Override
	public AXml cloneMutableFlat()
	{
		return null;
	}

	/**
	 * Hash code of element node plus the attribute index.
	 * 
	 * @return hash code of element node plus the attribute index
	 */
	@Override
	public int hashCode()
	{
		// The node is compared by identity together with the slot, so two views of the same slot
		// are equal. For example, idx 2 gives node.hashCode() + 93.
		return node.hashCode() + ( idx + 1 ) * 31;
	}

	@Override
	public boolean equals(Object o) {
		if ( ! (o instanceof CXmlAttribute) )
			return false;
		CXmlAttribute attr = (CXmlAttribute)o;
		return node == attr.node && idx == attr.idx;
	}
	
	/**
	 * String value of CXmlAttribute object is the attribute value.
	 * 
	 * @return String value of CXmlAttribute object is the attribute value.
	 */
	@Override
	public String toString()
	{
		return getNodeValue();
	}

}
