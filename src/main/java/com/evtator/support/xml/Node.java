package com.evtator.support.xml;

/**
 * xml structure, implementation must be hierarchical.
 */
public interface Node {
    /** see W3C Dom Interface */
    public int ATTRIBUTE_NODE = 0;
    /** see W3C Dom Interface */
    public int CDATA_SECTION_NODE = 1;
    /** see W3C Dom Interface */
    public int COMMENT_NODE = 2;
    /** see W3C Dom Interface */
    public int DOCUMENT_FRAGMENT_NODE = 3;
    /** see W3C Dom Interface */
    public int DOCUMENT_NODE = 4;
    /** see W3C Dom Interface */
    public int DOCUMENT_TYPE_NODE = 5;
    /** see W3C Dom Interface */
    public int ELEMENT_NODE = 6;
    /** see W3C Dom Interface */
    public int ENTITY_NODE = 7;
    /** see W3C Dom Interface */
    public int ENTITY_REFERENCE_NODE = 8;
    /** see W3C Dom Interface */
    public int NOTATION_NODE = 9;
    /** see W3C Dom Interface */
    public int PROCESSING_INSTRUCTION_NODE = 10;
    /** see W3C Dom Interface */
    public int TEXT_NODE = 11;

    /** see org.w3c */
    public static final String ELEMENT_NAME_DOCUMENT = "#document";
    /** see org.w3c */
    public static final String ELEMENT_NAME_DOCUMENT_FRAGMENT = "#document-fragment";
    /** see org.w3c */
    public static final String ELEMENT_NAME_TEXT = "#text";
    /** see org.w3c */
    public static final String ELEMENT_NAME_CDATA = "#cdata-section";
    /** see org.w3c */
    public static final String ELEMENT_NAME_COMMENT = "#comment";
    /** see org.w3c */
    public static final char ELEMENT_PREFIX_PROCESSING_INSTRUCTION = '?';
    /** see org.w3c */
    public static final char ELEMENT_PREFIX_DOCUMENT_TYPE = '!';
    /** see org.w3c */
    public static final String ELEMENT_NAME_DOCUMENT_TYPE = "!DOCTYPE";
    
	/**
	 * Returns the node name. Eg. node name of &lt;table ... /&gt; is "table".
	 */
	public String getNodeName();

	/**
	 * Set the node name.
	 */
	public void setNodeName(String name);

    /**
     * Returns the namespace URI.
     */
    public String getNamespaceURI();

    /**
     * Returns the node type, see constants defined here.
     */
	public int getNodeType();

    /**
     * Returns the node value as string.
     * For example: 
     * <li><code>node.getNodeValue()</code> returns "abc" for <code>&lt;node xx="abc"/&gt;</code></li> 
     * <li><code>node.getFirstChild().getNodeValue()</code> returns "test" for <code>&lt;node_name&gt;test&lt;/node_name&gt;</code></li> 
     * <li><code>node.getAttributes()[0].getNodeValue()</code> returns "yyy" for <code>&lt;node xxx="yyy" /&gt;</code></li> 
     */
	public String getNodeValue(); // as string
	
	/**
	 * Set the node value.
	 */
	public void setNodeValue(Object value);

	/**
	 * Returns the node value as Object. Will not create new objects.
	 */
	public Object getNodeValueObject();

	/**
	 * Returns the target of a processing instruction.
	 */
	public String getProcessingInstructionTarget();

	/**
	 * Returns the parent node.
	 */
	public Node getParentNode();

    /**
     * Returns the previous sibling node or <code>null</code>.
     */
	public Node getPreviousSibling();

    /**
     * Returns the next sibling node or <code>null</code>.
     */
	public Node getNextSibling();

    /**
     * Returns the first child or <code>null</code>.
     */
	public Node getFirstChild();

    /**
     * Returns the last child or <code>null</code>.
     */
	public Node getLastChild();
	
	/**
	 * Returns the attribute node for a given attribute name.
	 */
	public Node getAttrNode(String attrName);

    /**
     * Returns the first attribute node overall or <code>null</code>.
     * To iterate over all attributes, use this method and then iterate 
     * over next siblings if not <code>null</code>.
     */
	public Node getFirstAttrNode();

	/**
	 * Returns the attribute value for a given attribute name.
	 */
	public String getAttr(String attrName);
	
	/**
	 * Returns the attribute value for a given attribute name as object.
	 */
	public Object getAttrObject(String attrName);

    /** 
     * Clone this Node. Attributes and Children will not be cloned but put into the mutable collections
     * of the newly created node.
     * Perfect to create a collection of mutable attributes (yet) on the same mutability level.
     */
	public AXml cloneMutableFlat();

    /** 
     * Clone this Node. Attributes and Children will not be cloned but put into the mutable collections
     * of the newly created node.
     * Children will be deep cloned.
     * Perfect to create a collection of mutable attributes (yet) on the same mutability level.
     */
	public AXml cloneMutableDeep();
	
	/**
	 * Returns the nodeImpl.
	 */
	public <T extends Node> T getNodeImpl();
}
