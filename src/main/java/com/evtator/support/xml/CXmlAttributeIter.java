package com.evtator.support.xml;

import java.util.Iterator;

/**
 * One object serves as the iterable, the iterator and the current attribute. next() returns this
 * same object each time, so a reference kept from an earlier step reads whatever slot is current
 * now. Not thread-safe.
 */
public class CXmlAttributeIter implements Node, Iterable<Node>, Iterator<Node> {

	protected CXml node;
	protected int idx;

	public CXmlAttributeIter(CXml node)
	{
		this.node = node;
		// Starting at -2 makes the first search begin at slot 0. Name and value accessors fail
		// until next() has returned this.
		idx = -2;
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
		// This returns a separate CXmlAttribute and does not advance the iteration.
		for (int i = idx + 2; i < node.attrsSize(); i += 2)
		{
			if (node.attrs[i] != null)
				return new CXmlAttribute(node, i);
		}
		return null;
	}

	@Override
	public CXmlAttributeIter getNodeImpl() {
		return this;
	}

	/**
	 * Returns the name of the current attribute. Use
	 * {@link #getNodeValue()} to return the string value of the attribute. Use
	 * {@link #getNodeValueObject()} to return the object value.
	 * @return the name of the current attribute
	 */
	@Override
	public String getNodeName()
	{
		return (String)node.attrs[idx];
	}

	/**
	 * Sets the name of the current attribute. Use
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
	 * Returns the object value of the current attribute as it was set.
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
	 * Returns the {@code toString()} form of the current attribute value, or <code>null</code> if there is no value.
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
	 * Sets the object value of the current attribute. A <code>null</code> value removes the attribute.
	 *
	 * @param value the node value
	 * @see Node#setNodeValue(Object)
	 */
	@Override
	public void setNodeValue(Object value)
	{
		if (value == null)
			node.attrs[idx] = null;
		node.attrs[idx + 1] =  value;
	}

	/**
	 * Returns the parent node, i.e. the node which contains the attributes.
	 * @return The node which contains the attributes.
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
	 * Returns an iterator over all attributes of the node.
	 * <p>Warning, the iterator returns itself for each attribute, so only one attribute and its value can be accessed at a time.
	 * For example, during the loop, {@link Node#getNodeName()} and
	 * {@link Node#getNodeValue()} provide name and value of the
	 * current attribute.</p>
	 * <p>
	 * Not thread-safe!
	 * </p>
	 * @return An iterator over all attributes of the node.
	 */
	@Override
	public Iterator<Node> iterator()
	{
		return this;
	}
	
	@Override
	public boolean hasNext() {
		// Free pairs are skipped without moving idx, so calling hasNext() again gives the same
		// answer.
		for (int i = idx + 2; i < node.attrsSize(); i += 2)
		{
			if (node.attrs[i] != null)
				return true;
		}
		return false;
	}
	
	@Override
	public Node next() {
		// This returns null, not an exception, when no further attribute exists.
		for (int i = idx + 2; i < node.attrsSize(); i += 2)
		{
			if (node.attrs[i] != null)
			{
				idx = i;
				return this;
			}
		}
		return null;
	}
	
	@Override
	public void remove()
	{
		// This frees the current pair. idx stays where it is, so next() carries on after it.
		setNodeValue(null);
	}

	/**
	 * Hash code of element node plus the attribute index.
	 * 
	 * @return hash code of element node plus the attribute index
	 */
	@Override
	public int hashCode()
	{
		// The hash and equality depend on the current idx and change as iteration advances. Keep
		// this object out of hashed collections while iterating.
		return node.hashCode() + ( idx + 1 ) * 31;
	}

	@Override
	public boolean equals(Object o) {
		if ( ! (o instanceof CXmlAttributeIter) )
			return false;
		CXmlAttributeIter attr = (CXmlAttributeIter)o;
		return node == attr.node && idx == attr.idx;
	}
	
	/**
	 * String value of the iterator is the current attribute value.
	 * 
	 * @return the current attribute value
	 */
	@Override
	public String toString()
	{
		return getNodeValue();
	}

}
