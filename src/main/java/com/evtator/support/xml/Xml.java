package com.evtator.support.xml;

/**
 * Interface for classes that implement an XML-Document in a certain way.
 * This should be the base type for custom XML document/node classes.
 */
public interface Xml {
	/**
	 * Creates a new empty element (root node) of the same type.
	 * 
	 * @param node name of new root node
	 * 
	 * @return new Xml object
	 */
	public <T extends Xml> T newElement(String node);
	
	/**
	 * Add a xmlns namespace declaration
	 * 
	 * @param prefix 		namespace prefix
	 * @param namespaceUri  namespace URI
	 */
	public void addNamespaceDecl(String prefix, String namespaceUri);
	
	/**
	 * Count number of child elements
	 * 
	 * @return number of child elements
	 */
	public int countChildElements();

	/**
	 * Provides node name
	 * 
	 * @return node name
	 */
	public String getNodeName();
	
	/**
	 * Retrieve attribute by name.
	 * 
	 * @param name attribute name
	 * 
	 * @return the attribute
	 */
	public String getAttr(final String name);

	/**
	 * Get attribute value with default value if attribute is null.
	 * 
	 * @param attr name of attribute
	 * @param defaultvalue    default value, returned if value of attr is null 
	 * 
	 * @return content of given attribute or <code>defaultvalue</code> if undefined
	 */
	public String getAttr(String attr, String defaultvalue);

	/**
	 * Retrieve attribute raw value
	 * 
	 * @param attr attribute name
	 * @return attribute value or null
	 */
	public Object getAttrObject(String attr);

	/**
	 * Get boolean attribute value.
	 */
	public boolean getAttrBoolean(final String attr, final boolean dflt);

	/**
	 * Get int attribute value.
	 */
	public int getAttrInt(final String attr, final int dflt);
	
	/**
	 * Get long attribute value.
	 */
	public long getAttrLong(final String attr, final long dflt);
	
	/**
	 * Get float attribute value.
	 */
	public float getAttrFloat(final String attr, final float dflt);
	
	/**
	 * Get double attribute value.
	 */
	public double getAttrDouble(final String attr, final double dflt);

	
	/**
	 * Retrieve attribute value by traversing down child node names seperated by '>' symbole
	 * <p>
	 * Syntax:<br>
	 * 1) node>node>attribute<br>
	 * 2) empty selects root element (e.g. ""  selects root element)
	 * 
	 * @param  name 
	 * @return attribute value or null if yet undefined
	 */
	public Object getObject(final String name); 

	/**
	 * Retrieve attribute value by traversing down child node names seperated by '>' symbole
	 * otherwise attribute value of node with simple path '@attr' is obtained from top node.  
	 * If attribute is a string and contains '@' symbol first character is escaped.
	 * <p>
	 * E.g.<br>
	 * '@id'&nbsp;&nbsp;returns attribute id from top node<br> 
	 * 'id'&nbsp;&nbsp;&nbsp;&nbsp;returns attribute id from top node<br>
	 * '@@@x'  returns attribute '@@x' from top node<br>
	 * '@text()'&nbsp;&nbsp;or '_'&nbsp;&nbsp;returns first text child element of top node<br>
	 * '_>text()'&nbsp;returns first textnode in element that is in element containe
	 * </p>
	 * <p>
	 * Syntax:<br>
	 * 1) node>node>attribute<br>
	 * 2) node>node>@attribute<br>
	 * 3) @attribute
	 * </p>
	 * 
	 * @param  name 
	 * @return attribute value or null if not found
	 */
	public Object getObjectX(final String name); 

	/**
	 * Get String attribute value of node. Cheap direct access.
	 * 
	 * <p>Syntax: If attribute is a string and contains '@' symbol first character is escaped.
	 *			Same as {@link #getObjectX(String)}
	 * </p>
	 * 
	 * NOTE: this method takes an expression instead of a constant key.
	 * 
	 * @param key
	 * @return value, never null
	 * @see #getObjectX(String) for expression syntax
	 */
	public String get(String key);

	/**
	 * Get String attribute value of node. Cheap direct access. Same as {@link #getObjectX(String)}
	 * 
	 * NOTE: this method takes an expression instead of a constant key.
	 * 
	 * @param key
	 * @param dflt default value if key not found
	 * @return value, never null
	 * @see #getObjectX(String) for expression syntax
 	 */
	public String get(String key, String dflt);
	/**
	 * Get int attribute value of node. Cheap direct access.
	 * NOTE: this method takes an expression instead of a constant key.
	 * 
	 * @param key
	 * @param dflt default value if key not found
	 * @return value
	 * @see #get(String) for expression syntax
 	 */
	public int getInt(String key, int dflt);
	/**
	 * Get long attribute value of node. Cheap direct access.
	 * NOTE: this method takes an expression instead of a constant key.
	 * 
	 * @param key
	 * @param dflt default value if key not found
	 * @return value
	 * @see #get(String) for expression syntax
 	 */
	public long getLong(String key, long dflt);

	/**
	 * Get boolean attribute value of node. Cheap direct access. 
	 * NOTE: this method takes an expression instead of a constant key.
	 * 
	 * @param key
	 * @param dflt default value if key not found
	 * @return value
	 * @see #get(String) for expression syntax
 	 */
	public boolean getBoolean(String key, boolean dflt);
	/**
	 * Get double attribute value of node. Cheap direct access.
	 * NOTE: this method takes an expression instead of a constant key.
	 * 
	 * @param key
	 * @param dflt default value if key not found
	 * @return value
	 * @see #get(String) for expression syntax
 	 */
	public double getDouble(String key, double dflt);
	   
	/**
	 * Return text value of element.
	 * 
	 * @return text value
	 */
	public String getTextValue();

	/**
	 * Return names of all element attributes.
	 * 
	 * @return array of attribute names
	 */
	public String[] getAttrNames();
	
	/**
	 * Set attribute to given value (no value conversion). If attribute exists it 
	 * is overwritten.
	 *
	 * @param attr name of the attribute
	 * @param value attribute value (usually String type)
	 * @return this node
	 */
	public Xml setAttr(final String attr, final Object value);
	
	/**
	 * Set attribute to given value (no value conversion). If attribute exists it 
	 * is not overwritten.
	 *
	 * @param attr name of the attribute
	 * @param value attribute value (usually String type)
	 * @return this node, or existing node with attribute != null
	 */
	public Xml setAttrIfAbsent(final String attr, final Object value);

	/**
	 * Replace current node with new node.
	 * 
	 * @param node replacement Xml
	 */
	public void replace(Xml node);

	/**
	 * Insert node before current element in current document.
	 * 
	 * @param node node to be inserted
	 */
	public void insertBefore(Xml node);
	
	/**
	 * Insert node after current element in current document.
	 * 
	 * @param node node to be inserted
	 */
	public void insertAfter(Xml node);
	
	/**
	 * Create a new Java Xml node.
	 *
	 * @return node 
	 */
	public Xml create(String element);

	/**
	 * Append a new child node to the current list of children.
	 * 
	 * @param elem child to be appended
	 */
	public void appendChild(Xml elem);

	/**
	 * Clone document including child elements the element and attr.
	 * 
	 * @return cloned document
	 */
	public Xml cloneMutableFlat();

	/**
	 * Clone document including all child elements, element names and attr. if attribute refers to a node
	 * also this node is cloned..
	 * 
	 * @return cloned document
	 */
	public Xml cloneMutableDeep();

	/**
	 * Clone document including child elements the element and attr.
	 * 
	 * @return cloned document
	 */
	public Xml cloneFlat();

	/**
	 * Clone document including all child elements, element names and attr. if attribute refers to a node
	 * also this node is cloned..
	 * 
	 * @return cloned document
	 */
	public Xml cloneDeep();

	/**
	 * Remove node from document. If already removed the method is ignored.
	 */
	public void remove();

	/**
	 * Provides the child node preceeding with same parent.
	 * 
	 * @return previous sibling node
	 */
	public Xml getPreviousSiblingElement();

	/**
	 * Provides the sibling following element.
	 * 
	 * @return sibling following element
	 */
	public Xml getNextSiblingElement();

	/**
	 * Provides first child element of document. 
	 * 
	 * @return first child element
	 */
	public Xml getFirstChildElement();

	/**
	 * Provides last child element of document.
	 * 
	 * @return last child element
	 */
	public Xml getLastChildElement();

	/**
	 * Find first child node (depth) with given node name. No subelements are searched.
	 * If element does not exist <code>null</code> is returned.
	 * <p>
	 * Path delimiter <code>></code> or a match patter is not considered.
	 * 
	 * @param node 	node name
	 * @return found element or <code>null</code> if not found
	 */
	public Xml find(String node);

	/**
	 * Find element or throw exception if not found.
	 * 
	 * @param node 	node name
	 * @return found element
	 */
	public Xml findX(String node);
	/**
	 * Find first child node (depth) with given node name and that has the 
	 * given attribute. No subelements are searched.
	 * If element does not exist <code>null</code> is returned.
	 * <p>
	 * Path delimiter <code>></code> or a match patter is not considered.
	 * 
	 * @param node
	 *            node name
	 * @param attr
	 *            attribute name that has to be present (but value can be anything)
	 * @return found element or <code>null</code> if not found
	 */
	public Xml find(String node, String attr);

	/**
	 * Find first child node (depth) with given node name and that has the 
	 * given attribute and attribute value. No subelements are searched.
	 * If element does not exist <code>null</code> is returned.
	 * <p>
	 * Path delimiter <code>></code> or a match patter is not considered.
	 * 
	 * @param node
	 *            node name, or <code>*</code>
	 * @param attr
	 *            attribute name, or <code>*</code>
	 * @param value
	 *            attribute value, or <code>*</code>
	 * @return found element or <code>null</code> if not found
	 */
	public Xml find(String node, String[] attr, String[] value);

	/**
	 * Find next element.
	 * 
	 * @return found element or <code>null</code> if not found
	 */
	public Xml findNext();

	/**
	 * Find next element with given node name.
	 * 
	 * @param node 	node name
	 * @return found element or <code>null</code> if not found
	 */
	public Xml findNext(String node);

	/**
	 * Find next XML element skipping node that do not match conditions.
	 * 
	 * @param node (can be node name or '*')
	 * @param attr array of attributes to be matched (can be attributes or '*')
	 * @param value array of attribute values (can be values or '*')
	 * @return null if iteration has no more values
	 */
	public Xml findNext(String node, String[] attr, String[] value);

	/**
	 * Find all child elements. 
	 * <p>Note: the iterator should be used as <code>while(xml.findAll().hasNext())</code> because of lazy evaluation.
	 * 
	 * @return					list of selected nodes
	 */
	public XmlIterator<? extends Xml> findAll();

	/**
	 * Find all child elements with given node name. 
	 * <p>Note: the iterator should be used as <code>while(xml.findAll(pattern).hasNext())</code> because of lazy evaluation.
	 * 
	 * @param node		node
	 * @return			list of selected nodes
	 */
	public XmlIterator<? extends Xml> findAll(String node);

	/**
	 * Find all child elements with given node name.
	 * <p>Note: an iterable is returned since the search is predefined to be executed immediately.
	 * 
	 * @param node		node
	 * @return			list of selected nodes
	 */
	public Iterable<? extends Xml> findAllX(String node);
	

}
