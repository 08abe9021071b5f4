package com.evtator.support.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * <p>Simple implementation of the {@link Xml} interface.</p>
 */
public class CXml extends AXml implements CXmlDataInterface
{
	/**
	 * Changing this value makes previously serialized nodes unreadable.
	 */
	static final long serialVersionUID = 7376700000378421921L;
	private String qName				= null;
	private Object value				= null;
	private CXml parent					= null;
	private CXml firstChild				= null;
	private CXml lastChild				= null;
	private CXml previousSibling	= null;
	private CXml nextSibling			= null;
	/**
	 * Even indexes hold names and the following odd index holds the value. A null name marks a
	 * free pair that can be reused. The array may end with unused null pairs because it grows in
	 * steps of four pairs.
	 */
	Object[] attrs; // name/value pairs, package access for the attribute node classes
	/**
	 * All attribute access goes through data.getEffectiveNode(), so a stub can redirect attribute
	 * storage to another node. Callers cast the result to CXml.
	 */
	private CXmlDataInterface data	= this; // optional stub data interface, defaults to this node

	/**
	 * Create new node with the given qName.
	 */
	public CXml(final String qName)
	{
		this.qName = qName;
	}

	@Override
	public <T extends Xml> T newElement(String qName)
	{
		return (T) new CXml(qName);
	}

	/**
	 * Sets the data interface. A data interface is a stub which can put
	 * additional functionality to the node. By default, the stub interface is
	 * this implemented interface which does nothing.
	 *
	 * @param data The data interface to use.
	 */
	@Override
	public void setDataInterface(final CXmlDataInterface data)
	{
		this.data = data;
	}

	/**
	 * Sets the data interface to the default this implemented interface which does nothing.
	 */
	@Override
	public void removeDataInterface()
	{
		this.data = this;
	}

	/**
	 * Returns the current data interface.
	 *
	 * @return The current data interface.
	 */
	@Override
	public CXmlDataInterface getDataInterface()
	{
		return data;
	}

	/**
	 * Returns the effective node which contains the data.
	 *
	 * @return The effective node which contains the data.
	 */
	@Override
	public CXml getEffectiveNode()
	{
		return this;
	}

	/**
	 * Returns the node which contains the attrs data.
	 *
	 * @return The node which contains the attrs data.
	 */
	public CXml getDataEffectiveAttrNode()
	{
		return this;
	}

	/**
	 * Returns the node which contains the children data.
	 *
	 * @return The node which contains the children data.
	 */
	public CXml getDataEffectiveChildsNode()
	{
		return this;
	}

	/**
	 * Returns a dummy node implementation for the first attribute of this node.
	 * This special Node internally keeps only a
	 * reference to the parent node an the index information, the real data
	 * stays in the parents node attrs array.
	 * 
	 * @return A dummy node implementation for the first attribute, or <code>null</code> if there is none.
	 */
	@Override
	public CXmlAttribute getFirstAttrNode()
	{
		// Pairs freed by a removal have a null name and are skipped.
		final CXml node = (CXml) data.getEffectiveNode();
		final int len = node.attrsSize();
		for (int i = 0; i < len; i += 2)
		{
			if (node.attrs[i] != null)
				return new CXmlAttribute(node, i);
		}

		return null;
	}

	/**
	 * Returns a dummy node implementation for the attribute node with the given attribute node name.
	 * The dummy implementation internally keeps only a
	 * reference to the parent node an the index information, the real data
	 * stays in the parents node attrs array.
	 * 
	 * @param qName The node name.
	 * @return A dummy node implementation for the attribute node with the given attribute node name.
	 */
	@Override
	public CXmlAttribute getAttrNode(final String qName)
	{
		final CXml node = (CXml) data.getEffectiveNode();
		final int len = node.attrsSize();
		for (int i = 0; i < len; i += 2)
		{
			// The identity pass is cheap for interned names. The equals pass below catches names
			// that are equal but are different instances.
			if (node.attrs[i] == qName)
				return new CXmlAttribute(node, i);
		}
		for (int i = 0; i < len; i += 2)
		{
			if (qName.equals(node.attrs[i]))
				return new CXmlAttribute(node, i);
		}

		return null;
	}
	
	/**
	 * <p>Returns an iterable over all attributes of this node.</p>
	 * <p>For each iterator, only one attribute and its value can be iterated over.
	 * For example, during the loop, {@link Node#getNodeName()} and
	 * {@link Node#getNodeValue()} provide name and value of the
	 * current attribute.</p>
	 * <p>
	 * Not thread-safe!
	 * </p>
	 * 
	 * @return An iterable over all attributes of this node.
	 */
	@Override
	public Iterable<Node> getAttributes()
	{
		final CXml node = (CXml) data.getEffectiveNode();
		return new CXmlAttributeIter(node);
	}

	/**
	 * This is the array length, not the attribute count. It includes free pairs and the unused
	 * tail, and it is always even.
	 */
	protected int attrsSize()
	{
		if (attrs == null)
			return 0;
		return attrs.length;
	}

	/**
	 * This never shrinks the array, and the new slots start out null, so they count as free pairs.
	 */
	protected void assureAttrsSize(int targetLen)
	{
		if (attrs == null)
			attrs = new Object[targetLen];
		else
		{
			int len = attrs.length;
			if (len < targetLen)
			{
				final Object[] newAttrs = new Object[targetLen];
				System.arraycopy(attrs, 0, newAttrs, 0, len);
				attrs = newAttrs;
			}
		}
	}

	/**
	 * <p>Removes all attributes of this node.</p>
	 * <p>
	 * Not thread-safe!
	 * </p>
	 */
	@Override
	public void removeAttributes()
	{
		final CXml node = (CXml) data.getEffectiveNode();
		node.attrs = null;
	}

	/**
	 * <p>Replaces all attributes of this node.</p>
	 * <p>
	 * Directly copies the attribute key and value references on key-value-pair
	 * level
	 * </p>
	 * <p>
	 * Not thread-safe!
	 * </p>
	 * 
	 * @param source The source of the attribute. Cannot be <code>null</code>.
	 */
	@Override
	public void replaceAttributes(AXml source)
	{
		final CXml node = (CXml) data.getEffectiveNode();
		// The source must be a CXml. Only the array is copied, so later changes on either node
		// stay separate, but the value objects are shared.
		final CXml nodeSource = (CXml) ((CXml) source).data.getEffectiveNode();
		if (nodeSource.attrs == null)
			node.attrs = null;
		else
		{
			final int sourceLen = nodeSource.attrs.length;
			node.attrs = new Object[sourceLen];
			System.arraycopy(nodeSource.attrs, 0, node.attrs, 0, sourceLen);
		}
	}

	/**
	 * Returns the attributes value object for the given name.
	 * 
	 * @param qName The attributes name.
	 * @return The attributes value object for the given name.
	 */
	@Override
	public Object getDataAttr(final String qName)
	{
		final CXml node = (CXml) data.getEffectiveNode();
		final int len = node.attrsSize();
		for (int i = 0; i < len; i += 2)
		{
			if (node.attrs[i] == qName)
				return node.attrs[i + 1];
		}
		for (int i = 0; i < len; i += 2)
		{
			if (qName.equals(node.attrs[i]))
				return node.attrs[i + 1];
		}

		return null;
	}

	/**
	 * Sets the attributes value object with the given name.
	 * 
	 * @param qName The attributes name.
	 * @param value The attributes value.
	 */
	@Override
	public void setDataAttr(final String qName, Object value)
	{
		value = CXmlUtil.wrapDateObject(value);
		final CXml eNode = (CXml) data.getEffectiveNode();
		int len = eNode.attrsSize();
		// precedence: first search for identical instance (optimized for
		// attribute names being internalized strings)
		for (int i = 0; i < len; i += 2)
		{
			if (eNode.attrs[i] == qName)
			{
				if (value != null)
				{
					eNode.attrs[i + 1] = value;
				}
				else // removal
				{
					eNode.attrs[i] = null;
					eNode.attrs[i + 1] = null;
				}
				return;
			}
		}
		// The second pass also records the first free pair, so a new attribute fills a hole
		// instead of growing the array.
		int i;
		int attrIndex = -1; // index to write new entry or -1
		// then search for equal string value
		for (i = 0; i < len; i += 2)
		{
			if (eNode.attrs[i] == null) // candidate for re-use
			{
				if (attrIndex == -1) // first re-usable index
					attrIndex = i;
			}
			else if (eNode.attrs[i].equals(qName))
			{
				if (value != null)
				{
					eNode.attrs[i + 1] = value; // replace
				}
				else // removal
				{
					eNode.attrs[i] = null;
					eNode.attrs[i + 1] = null;
				}
				return;
			}
		}
		// Setting null on a name that is not present changes nothing.
		if (value == null) // no need to add null
			return;
		// use candidate for re-usable index if any, else append
		if (attrIndex == -1)
		{
			// For example, len 0 gives an 8-slot array with the entry at 0, and a full len 8 gives
			// 16 slots with the entry at 8.
			eNode.assureAttrsSize(len + 8); // grow by 4 pairs => avoid re-allocation for subsequent insertions
			attrIndex = len;
		}
		// no replacement, insert new
		eNode.attrs[attrIndex] = qName;
		eNode.attrs[attrIndex + 1] = value;
	}

	/**
	 * Appends the attribute with the given name and value without checking
	 * whether an attribute with this name already exists.
	 * 
	 * @param qName The attributes name.
	 * @param value The attributes value.
	 */
	@Override
	public void appendAttribute(final String qName, Object value)
	{
		value = CXmlUtil.wrapDateObject(value);
		final CXml eNode = (CXml) data.getEffectiveNode();
		int len = eNode.attrsSize();
		// No duplicate check is made. With two entries of the same name, getDataAttr and
		// setDataAttr act on the earlier one only.
		int attrIndex = -1; // index to write new entry or -1
		// Only the first free pair is needed here, so the loop stops at it.
		for (int i = 0; i < len; i += 2)
		{
			if (eNode.attrs[i] == null) // candidate for re-use
			{
				attrIndex = i;
				break;
			}
		}
		if (attrIndex == -1)
		{
			eNode.assureAttrsSize(len + 8); // grow by 4 pairs => avoid re-allocation for subsequent insertions
			attrIndex = len;
		}
		// no replacement, insert new
		eNode.attrs[attrIndex] = qName;
		eNode.attrs[attrIndex + 1] = value;
	}
	
	/**
	 * Creates an XML element with the given name and returns a new CXml node.
	 * The passed qName is NOT validated.
	 *
	 * @param qName The Qualified name of the element type to instantiate.
	 */
	public static CXml createElement(final String qName)
	{
		return new CXml(qName);
	}

	/**
	 * Creates a CDATASection node whose value is the specified string. The
	 * passed value string is not validated - in particular, it must not contain
	 * the closing tag ']]&gt;'.
	 *
	 * @param data The data for the CXml node.
	 */
	public static CXml createCDATASection(final String data)
	{
		final CXml node = new CXml("#cdata-section");
		node.value = data;
		return node;
	}

	/**
	 * Creates a Comment node given the specified string.
	 *
	 * @param data The data for the CXml node.
	 */
	public static CXml createComment(final String data)
	{
		final CXml node = new CXml("#comment");
		node.value = data;
		return node;
	}

	/**
	 * Creates an empty document. Use appendChild methods to append
	 * children.
	 */
	public static CXml createDocument()
	{
		return new CXml("#document");
	}

	/**
	 * Creates an empty DocumentFragment node. Use appendChild methods to append
	 * children.
	 */
	public static CXml createDocumentFragment()
	{
		return new CXml("#document-fragment");
	}

	/**
	 * Creates a ProcessingInstruction node given the specified name and data
	 * strings.
	 *
	 * @param target The target part of the processing instruction.
	 * @param data The data for the node.
	 */
	public static CXml createProcessingInstruction(final String target, final String data)
	{
		// The leading '?' is what getNodeType and getProcessingInstructionTarget use to recognise
		// this node. For example, target "xml-stylesheet" is stored as "?xml-stylesheet".
		final CXml node = new CXml("?" + target);
		node.value = data;
		return node;
	}

	/**
	 * Creates a Text node given the specified string.
	 *
	 * @param data The data for the node.
	 */
	public static CXml createTextNode(Object data)
	{
		final CXml node = new CXml("#text");
		node.value = data;
		return node;
	}

	/**
	 * Creates a DocType node given the specified string.
	 *
	 * @param data The data for the node.
	 */
	public static CXml createDocType(final String data)
	{
		final CXml node = new CXml("!DOCTYPE");
		node.value = data;
		return node;
	}

	/**
	 * Returns the qName of the node.
	 * 
	 * @return The qName of the node.
	 */
	@Override
	public String getNodeName()
	{
		return qName;
	}

	/**
	 * Sets the qName of the node.
	 * 
	 * @param qName The qName of the node.
	 */
	@Override
	public void setNodeName(final String qName)
	{
		this.qName	= qName;
	}
	
	/**
	 * Returns the value object.
	 *
	 * @return The value object.
	 * @see Node#getNodeValueObject()
	 */
	@Override
	public Object getNodeValueObject()
	{
		return value;
	}
	
	/**
	 * For a processing instruction, get its target (the node name without the leading '?').
	 * Sample: for <code><?xml-stylesheet type="text/css" href="default.css" alternate="no"?></code> the method returns <code>xml-stylesheet</code>.
	 * @return processing instruction target, e.g. <code>xml-stylesheet</code>.
	 * @throws IllegalArgumentException for non-processing instruction nodes.
	 */
	@Override
	public String getProcessingInstructionTarget()
	{
		// The length check keeps charAt from failing on an empty name.
		if (qName.length() > 0 && qName.charAt(0) == '?')
			return qName.substring(1);
		throw new IllegalArgumentException("not a processing instruction node");
	}
	
	/**
	 * Sets the value object.
	 *
	 * @param value The value object.
	 * @see Node#setNodeValue(Object)
	 */
	@Override
	public void setNodeValue(final Object value)
	{
		this.value	= value;
		// The value is stored before the data interface is notified, so the callback sees the new
		// state.
		data.elementContentModified(value);
	}

	/**
	 * Calculates the node type from the node name.
	 *
	 * @return The calculated node type.
	 * @see Node#getNodeType()
	 */
	@Override
	public int getNodeType()
	{
		// The type comes only from the name. A null or empty name and any name without a reserved
		// prefix count as element. A '#' name outside the known set throws, and any name starting
		// with '!' other than "!DOCTYPE" counts as element.
		if (qName == null || qName.length() == 0)
			return Node.ELEMENT_NODE;
		final char c = qName.charAt(0);
		if (c == '#')
		{
			if (qName.equals("#text"))
				return Node.TEXT_NODE;
			if (qName.equals("#cdata-section"))
				return Node.CDATA_SECTION_NODE;
			if (qName.equals("#comment"))
				return Node.COMMENT_NODE;
			if (qName.equals("#document"))
				return Node.DOCUMENT_NODE;
			if (qName.equals("#document-fragment"))
				return Node.DOCUMENT_FRAGMENT_NODE;
			throw new IllegalArgumentException("illegal node type: " + qName);
		}
		else if (c == '?')
		{
			return Node.PROCESSING_INSTRUCTION_NODE;
		}
		else if (c == '!' && qName.equals("!DOCTYPE"))
		{
			return Node.DOCUMENT_TYPE_NODE;
		}
		
		return Node.ELEMENT_NODE;
	}

	/**
	 * Returns the parent node object.
	 *
	 * @return The parent node object.
	 * @see Node#getParentNode()
	 */
	@Override
	public CXml getParentNode()
	{
		return parent;
	}
	
	/**
	 * Returns the first child node object.
	 *
	 * @return The first child node object.
	 * @see Node#getFirstChild()
	 */
	@Override
	public AXml getFirstChild()
	{
		return firstChild;
	}

	/**
	 * Returns the last child node object.
	 *
	 * @return The last child node object.
	 * @see Node#getLastChild()
	 */
	@Override
	public AXml getLastChild()
	{
		return lastChild;
	}

	/**
	 * Returns the next sibling node object.
	 *
	 * @return The next sibling node object.
	 * @see Node#getNextSibling()
	 */
	@Override
	public AXml getNextSibling()
	{
		return nextSibling;
	}

	/**
	 * Returns the previous sibling node object.
	 *
	 * @return The previous sibling node object.
	 * @see Node#getPreviousSibling()
	 */
	@Override
	public AXml getPreviousSibling()
	{
		return previousSibling;
	}

	/**
	 * Checks that this node is an "orphan node", i.e. has no sibling and no parent
	 * other than a document node; throws a {@link CXmlException} otherwise.
	 */
	public void checkOrphan()
	{
		// A node that hangs directly under a document is still accepted as an orphan, as long as
		// it has no siblings.
		if (this.previousSibling != null ||
			this.nextSibling != null ||
			!(this.parent == null
				|| this.parent.getNodeType() == Node.DOCUMENT_NODE
				))
			throw new CXmlException("checkOrphan failed, only allowed for independent root nodes with no parent and siblings:\n"
				+this.cloneMutableFlat()
				+"\npreviousSibling="+(this.previousSibling == null?"null":""+this.previousSibling.getNodeName()+" (type "+this.previousSibling.getNodeType()+")")
				+", nextSibling="+(this.nextSibling == null?"null":""+this.nextSibling.getNodeName()+" (type "+this.nextSibling.getNodeType()+")")
				+", parent="+(this.parent == null?"null":""+this.parent.getNodeName()+" (type "+this.parent.getNodeType()+")")
				);
	}

	/**
	 * Removes this node instance from its parent.
	 * 
	 * @see Node#remove()
	 */
	@Override
	public void remove()
	{
		// The neighbours and the parent's first and last links are rewired before this node's own
		// links are cleared.
		if (previousSibling != null)
			previousSibling.nextSibling	= nextSibling;
		if (nextSibling != null)
			nextSibling.previousSibling	= previousSibling;
		if (parent != null)
		{
			if (parent.firstChild == this)
				parent.firstChild = nextSibling;
			if (parent.lastChild == this)
				parent.lastChild = previousSibling;
		}
		// The parent is kept here because it is cleared below but still has to be notified. The
		// notification comes last, so the callback sees a fully detached node.
		final CXml oldParent = parent;
			
		parent				= null;
		previousSibling	= null;
		nextSibling		= null;
			
		// now notify parent
		if (oldParent != null)
			oldParent.data.childNodeRemoved(this);
	}

	/**
	 * Removes this node instance from its parent an insert the new node instead of this node.
	 * 
	 * @see Node#replace(Node)
	 */
	@Override
	public void replace(final Xml xmlNode)
	{
		final CXml node = (CXml)xmlNode;
		node.checkOrphan();
		// The new node takes over this node's links first, because they are cleared further down.
		node.previousSibling	= previousSibling;
		node.nextSibling	= nextSibling;
		node.parent			= parent;
			
		if (previousSibling != null)
			previousSibling.nextSibling = node;
		if (nextSibling != null)
			nextSibling.previousSibling = node;
		if (parent != null)
		{
			if (parent.firstChild == this)
				parent.firstChild = node;
			if (parent.lastChild == this)
				parent.lastChild = node;
		}
			
		parent	= null;
		previousSibling	= null;
		nextSibling	= null;
		// The removal is reported before the addition, both on the new node's parent.
		if (node.parent != null)
		{
			// now notify new parent
			node.parent.data.childNodeRemoved(this);
			node.parent.data.childNodeAdded(node);
		}
	}

	/**
	 * Makes the given node the first child of this node.
	 * 
	 * @param xmlNode The node to prepend.
	 */
	@Override
	public void prependChild(final Xml xmlNode)
	{
		final CXml node = (CXml)xmlNode;
		node.checkOrphan();
		node.parent = this;
		
		// In an empty child list the single child is both first and last.
		if (firstChild == null)
		{
			firstChild	= node;
			lastChild	= node;
		}
		else
		{
			node.nextSibling	= firstChild;
			firstChild.previousSibling	= node;
			firstChild = node;
		}

		data.childNodeAdded(node);
	}
	
	/**
	 * Appends the given node as the last child of this node.
	 * 
	 * @param xmlNode The node to append.
	 */
	@Override
	public void appendChild(final Xml xmlNode)
	{
		final CXml node = (CXml)xmlNode;
		node.checkOrphan();
		node.parent = this;
		
		if (firstChild == null)
			firstChild = node;
		
		if (lastChild != null)
		{
			lastChild.nextSibling = node;
			node.previousSibling	= lastChild;
		}
		lastChild = node;

		data.childNodeAdded(node);
	}

	/**
	 * Moves all children of the given node to the end of the children of this node.
	 * 
	 * @param xmlNode The node whose children are moved.
	 */
	@Override
	public void appendChildren(Xml xmlNode)
	{
		final CXml node = (CXml)xmlNode;
		node.checkOrphan();
		// The source must itself be an orphan. The next sibling is read before remove() because
		// remove() clears it.
		for (CXml child = node.firstChild; child != null;)
		{
			final CXml next = child.nextSibling;
			child.remove();
			appendChild(child);
			child = next;
		}
	}

	/**
	 * Appends the new node with the given qName as the last child of this node.
	 * 
	 * @param qName The qName of the child node.
	 * @return The new child node.
	 */
	@Override
	public AXml appendNewChild(final String qName)
	{
		final CXml child = new CXml(qName);
		appendChild(child);
		return child;
	}

	/**
	 * Inserts the node as sibling before this node.
	 * 
	 * @param xmlNode The node to insert.
	 * @see Node#insertBefore(Node)
	 */
	@Override
	public void insertBefore(final Xml xmlNode)
	{
		final CXml node = (CXml)xmlNode;
		node.checkOrphan();
		// lastChild of the parent is not touched, because this node stays after the inserted one.
		// With no parent, the node only becomes a sibling.
		node.previousSibling	= previousSibling;
		node.nextSibling			= this;
		node.parent					= parent;
		
		if (previousSibling != null)
			previousSibling.nextSibling = node;
		
		if (parent != null && parent.firstChild == this)
			parent.firstChild = node;
		
		previousSibling = node;
		data.childNodeAdded(node);
			
	}

	/**
	 * Inserts the node as sibling after this node.
	 * 
	 * @param xmlNode The node to insert.
	 * @see Node#insertAfter(Node)
	 */
	@Override
	public void insertAfter(final Xml xmlNode)
	{
		final CXml node = (CXml)xmlNode;
		node.checkOrphan();
		node.previousSibling	= this;
		node.nextSibling			= nextSibling;
		node.parent					= parent;
		
		if (nextSibling != null)
			nextSibling.previousSibling = node;
		
		if (parent != null && parent.lastChild == this)
			parent.lastChild = node;
		
		nextSibling = node;
		data.childNodeAdded(node);
	}

	/**
	 * Clones the node excluding its children.
	 * Same as {@link #cloneMutableFlat()}.
	 * 
	 * @return The cloned node.
	 */
	@Override
	protected CXml clone()
	{
		// This is a flat copy, without children.
		return cloneFlat();
	}

	/**
	 * Clones the node excluding it's children.
	 * 
	 * @return The cloned nodes.
	 */
	@Override
	public CXml cloneMutableFlat()
	{
		// The copy gets the name, a shared value and its own attribute array. It gets no parent,
		// siblings or children, and its data interface defaults to the copy itself.
		CXml dest = new CXml(qName);
		dest.value = value;
		dest.replaceAttributes(this);
		
		return dest;
	}
	
	/**
	 * Clones the node including all it's children but creating no full custom implementations, i.e. a plain CXml clone.
	 * 
	 * @return The cloned nodes.
	 */
	@Override
	public CXml cloneMutableDeep()
	{
		return (CXml)clone(null, true); // deep clone is handled in {@link AXml}
	}
	
	/**
	 * Same as {@link #cloneMutableDeep()}.
	 * 
	 * @return The cloned nodes.
	 */
	@Override
	public CXml cloneDeep()
	{
		return cloneMutableDeep();
	}
	
	/**
	 * Same as {@link #cloneMutableFlat()}.
	 * 
	 * @return The cloned nodes.
	 */
	@Override
	public CXml cloneFlat()
	{
		return cloneMutableFlat();
	}
	
	/**
	 * Calls when a child node is added.
	 * 
	 * @param xmlNode The element of the node to add.
	 */
	@Override
	public void childNodeAdded(AXml xmlNode)
	{
		// do nothing here
	}
	
	/**
	 * Calls when a child node is removed.
	 * 
	 * @param xmlNode The element of the node to remove.
	 */
	@Override
	public void childNodeRemoved(AXml xmlNode)
	{
		// do nothing here
	}

	/**
	 * Calls when the elements content is modified.
	 * 
	 * @param value The new content.
	 */
	@Override
	public void elementContentModified(Object value)
	{
		// do nothing here
	}

	/**
	 * Writes the current Xml node the the given output stream.
	 * 
	 * @param out The data output where the Xml will be written to.
	 * @throws IOException If an I/O error occurs.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// The node is written as XML through CXmlWriter instead of through default field
		// serialization.
		final CXmlWriter writer = new CXmlWriter(false);
		writer.write(out, this);
	}

	/**
	 * Reads the Xml object from the given input stream.
	 *
	 * @param in The input stream from which the xml data will be read.
	 * @throws IOException If an I/O error occurs.
	 */
	private void readObject(ObjectInputStream in) throws IOException
	{
		// Field initializers do not run during deserialization, so without this line data would be
		// null here.
		this.data = this; // reset the data interface
		final CXmlReader reader = new CXmlReader(this);
		reader.read(in);
	}

}
