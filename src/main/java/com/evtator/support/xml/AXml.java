/*
 * AXml is the shared base of the XML node types. Subclasses supply the tree links, names, values,
 * types and attribute storage, and this class builds the rest on top of them: namespace lookup,
 * reading and writing text values, path keys, dotted-path find and create with an '@attr' suffix,
 * typed getters through TypeConversion, token substitution over a subtree, XPath queries,
 * counting, removal and serialization through CXmlUtil. Most attribute reads and writes go through
 * the object returned by getDataInterface(), so that object must be present before those calls.
 * The static factories return the node types built by CXml.
 */
package com.evtator.support.xml;

import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.io.UTF8Writer;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.xpath.XPathContext;
import com.evtator.support.xml.xpath.XPathExpr;
import com.evtator.support.xml.xpath.XPathParser;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Document;

/**
 * Abstract base class of the XML node implementations.
 */

public abstract class AXml implements Serializable, Xml, Node {

	public static Logger logger = Logger.getLogger(AXml.class.getName());
	
	static final long	serialVersionUID = 7376700000378421921L;
	
	
	// = = = =  accessors / constructor = = = = 

	public abstract void setDataInterface(CXmlDataInterface dataInterface);
	public abstract void removeDataInterface();
	/**
	 * getAttrObject, setAttr and setTextValue call methods on the object returned here without a
	 * null check.
	 */
	public abstract CXmlDataInterface getDataInterface();

	public abstract void appendAttribute(String attrName, Object attrValue);
	public abstract void replaceAttributes(AXml parent);

	/**
	 * Copies each attribute of parent through setAttr. Attributes with the same name are
	 * overwritten, and attributes that exist only on this node are kept.
	 */
	public void addAttributes(AXml parent) {
		for (Node nodeAttr : parent.getAttributes())
			setAttr(nodeAttr.getNodeName(), nodeAttr.getNodeValueObject());
	}

	public abstract Object getDataAttr(String key);
	public abstract void setDataAttr(String key, Object data);
	public Object getAttrObject(String key) {
		return getDataInterface().getDataAttr(key);
	}

	/**
	 * @return the attribute nodes of this node
	 */
	public abstract Iterable<Node> getAttributes();

	@Deprecated
	public static AXml createEmpty() {
		// A null name is passed straight to createElement, so the resulting element has no name
		// until setNodeName is called.
		return createElement(null);
	}

	public static AXml createElement(final String nodeName) { //Static Factory method
		// Every create* factory below delegates to CXml in the same way and returns the new node
		// detached from any tree.
		return CXml.createElement(nodeName);
	}

	public static AXml createCDATASection(String data) { //Static Factory method
		return CXml.createCDATASection(data);
		
	}

	public static AXml createComment(String data) { //Static Factory method
		return CXml.createComment(data);
	}

	public static AXml createDocument() { //Static Factory method
		return CXml.createDocument();
	}
	public static AXml createDocumentFragment() { //Static Factory method
		return CXml.createDocumentFragment();
	}

	public static AXml createProcessingInstruction(String target, String data) { //Static Factory method
		return CXml.createProcessingInstruction(target, data);		
	}

	public static AXml createTextNode(final Object nodeValue) { //Static Factory method
		return CXml.createTextNode(nodeValue);		
	}

	public static AXml createDocType(String publicId) {
		return CXml.createDocType(publicId);
	}

	// = = = =  dom compatibility = = = = 

	public abstract String getNodeName();

	@SuppressWarnings("unchecked")
	@Override
	public<T extends Node> T getNodeImpl() {
		// Unchecked cast to whatever T the caller asks for. A wrong T only fails with
		// ClassCastException where the caller uses the result.
		return (T) this;
	}

	public abstract void setNodeName(final String qName);

	public String getLocalName() {
		return getLocalName(getNodeName());
	}

	public static final String getPrefixName(final String qName) {
		// Splits at the last colon, while getLocalName splits at the first. For "a:b:c" this gives
		// prefix "a:b", local name "b:c" and postfix name "c".
		final int colon = qName.lastIndexOf(':');
		if (colon < 0)
			return "";    // default namespace or no namespace
		return qName.substring(0, colon);
	}

	public static final String getLocalName(final String qName) {
		final int colon = qName.indexOf(':');
		if (colon < 0)
			return qName;
		return qName.substring(colon + 1);
	}
	/**
	 * @return part of the name after the last colon, or the empty string if there is none
	 */
	public static final String getPostfixName(String name)
	{
		int colon = name.lastIndexOf(':');
		if (colon < 0) {
			return "";
		}
		return name.substring(colon + 1);
	}

	public static final boolean isNamespaceName(final String qName) {
		// The length check runs before charAt, so "xmlns" alone never indexes past its end.
		// "xmlns" and "xmlns:p" return true, while "xmlnsx" and "p:xmlns" return false.
		return (qName.startsWith("xmlns")
			&& ((qName.length() == "xmlns".length())
				|| (qName.charAt("xmlns".length()) == ':')));
	}
	
	@Override
	public String getNamespaceURI() {
		return getElementNamespaceURI(getNodeName());
	}

	/**
	 * An unprefixed name looks for a default "xmlns" declaration, and a name with prefix p looks
	 * for "xmlns:p". The search runs from this node up through its ancestors, so the nearest
	 * declaration wins. For "p:item" under an element that carries xmlns:p="ns-a", the result is
	 * "ns-a". The "xmlns" prefix itself maps to the fixed namespace-declaration URI, and no
	 * declaration at all gives "".
	 */
	public String getElementNamespaceURI(final String elementName) {
		final int colon = elementName.indexOf(':');
		String nsAttr;
		if (colon < 0)
			nsAttr = "xmlns";
		else {
			final String prefix = elementName.substring(0, colon);
			if (prefix.equals("xmlns"))
				return "http://www.w3.org/2000/xmlns/";
			nsAttr = "xmlns:" + prefix;
		}
		for (AXml node = this; node != null; node = node.getParentNode()) {
			for (Node attr: node.getAttributes()) {
				if (attr.getNodeName().equals(nsAttr)) {
					return attr.getNodeValue();
				}
			}
		}
		return "";
	}

	public String getAttributeNamespaceURI(String attrName) {
		final int colon = attrName.indexOf(':');
		// Unlike element names, an unprefixed attribute name never picks up the default namespace
		// and always gives "".
		if (colon < 0) {
			return "";
		}
		final String prefix = attrName.substring(0, colon);
		if (prefix.equals("xmlns"))
			return "http://www.w3.org/2000/xmlns/";
		String nsAttr = "xmlns:" + prefix;
		for (AXml node = this; node != null; node = node.getParentNode()) {
			for (Node attr: node.getAttributes()) {
				if (attr.getNodeName().equals(nsAttr)) {
					return attr.getNodeValue();
				}
			}
		}
		return "";
	}

	public abstract Object getNodeValueObject();

	public String getNodeValue() {
		final Object value = getNodeValueObject();
		// A null value object stays null rather than turning into the string "null".
		if (value == null) {
			return null;
		}
		return value.toString();
	}

	public abstract String getProcessingInstructionTarget();
	
	/**
	 * Returns the text value of this node. If the node is an element whose first child is a text or
	 * CDATA node, this method returns the node value of that child; for text-like nodes it returns
	 * the node value itself.
	 */

	public String getTextValue() {
		// Only the first child is examined. An element whose first child is a comment or an
		// element gives null even if text follows. Document and fragment nodes also fall through
		// to null.
		String value = null;
		switch (getNodeType()) {
 			case Node.ELEMENT_NODE:	// value of a leading text or CDATA child
				AXml firstChild = getFirstChild();
				value = firstChild != null && (firstChild.getNodeType() == Node.TEXT_NODE || firstChild.getNodeType() == Node.CDATA_SECTION_NODE ) ? firstChild.getNodeValue() : null;
				break;
			case Node.CDATA_SECTION_NODE:
			case Node.COMMENT_NODE:
			case Node.DOCUMENT_TYPE_NODE:
			case Node.PROCESSING_INSTRUCTION_NODE:
			case Node.TEXT_NODE:
				value = getNodeValue();
				break;
		}
		return value;
	}

	/**
	 * Returns the concatenated values of the text and CDATA child nodes of an element,
	 * or null if this node is not an element.
	 */
	public String getAllTextValues() {
		// Only direct text and CDATA children are joined, with no recursion. An element without
		// them gives "". Non-elements give null.
		StringBuilder result = new StringBuilder();
		int type = getNodeType();
		if (type == Node.ELEMENT_NODE) {
			for (AXml node = getFirstChild(); node != null; node = node.getNextSibling()) {
				// Children with a null value are skipped, so the text "null" is never appended.
				if (node.getNodeValueObject() != null) {
					if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
						result.append(node.getNodeValue());
					}
				}
			}
			return result.toString();
		} else {
			return null;
		}
	}

  /**
   * Walks the subtree depth-first in document order, including text nested inside child elements,
   * with nothing put between the pieces.
   */
  public String getAllTextValuesRec() {
	StringBuilder buf = new StringBuilder();
    getAllTextValuesRec(buf, false);          
    return buf.toString();
  }
	/**
	 * With breakWhitespace set, a space follows each non-null piece, so the texts "a" and "b"
	 * become "a b ", trailing space included. This node's own text is appended before its children
	 * are visited.
	 */
	public void getAllTextValuesRec(StringBuilder result, boolean breakWhitespace) {
		final int type = getNodeType();
		if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
			final String s = getNodeValue();
			if (s != null) {
				result.append(s);
				if (breakWhitespace)
					result.append(' ');
			}
		}
		for (AXml node = getFirstChild(); node != null; node = node.getNextSibling()) {
			node.getAllTextValuesRec(result, breakWhitespace);
		}
	}

	public abstract void setNodeValue(Object nodeValue);

	/**
	 * Sets the text value (first text node value) of this node if it is an element, or sets the 
	 * node value of this node for text-like nodes; a null value removes the text. <p> 
	 * @param value
	 */
	public void setTextValue(Object value) {
		switch (getNodeType()) {
 			case Node.ELEMENT_NODE:
				if (value == null) {
					// A null value removes only a leading text or CDATA child. Any later text
					// children remain.
					AXml firstChild = getFirstChild();
					if (firstChild != null && (firstChild.getNodeType() == Node.TEXT_NODE || firstChild.getNodeType() == Node.CDATA_SECTION_NODE) ) {
						firstChild.remove();
					}
				} else {
					AXml firstChild = getFirstChild();
					// An element with no children gets a new text child.
					if (firstChild == null) {
						AXml newText = createTextNode(value);
						appendChild(newText);
					} else if (firstChild.getNodeType() == Node.TEXT_NODE || firstChild.getNodeType() == Node.CDATA_SECTION_NODE ) {
						
						firstChild.setNodeValue(value);
					} else {
						// The first child is not text, so the new text node is put in front of it.
						// This way getTextValue, which only looks at the first child, will find
						// it.
						AXml newText = createTextNode(value);				
						firstChild.insertBefore(newText);
					}
				}
				break;
			case Node.CDATA_SECTION_NODE:
			case Node.COMMENT_NODE:
			case Node.DOCUMENT_TYPE_NODE:
			case Node.PROCESSING_INSTRUCTION_NODE:
			case Node.TEXT_NODE:
				// For text-like nodes, a null value detaches the node itself from its parent.
				if (value == null)
					remove();
				else
					setNodeValue(value);
				break;
			default:
				// Document, fragment and attribute-type nodes have no settable text.
				throw new IllegalArgumentException("cannot set text value of node " + getNodeName());
		
		}
		// Runs after every branch that does not throw, and receives the new value, null included.
		getDataInterface().elementContentModified(value);
	}

	public abstract int getNodeType();
	
	// = = = =  DOM / XML interface = = = =
	public abstract AXml getParentNode();
	/**
	 * Climbs while the parent is an element and returns the highest element reached. For doc > a >
	 * b, calling this on b gives a. A detached node with no parent returns itself.
	 */
	public AXml getRootNode() {
		AXml parentNode = this;
		AXml rootElem;
		do {
			rootElem = parentNode;
			parentNode = parentNode.getParentNode();
		} while (parentNode != null && parentNode.getNodeType() == Node.ELEMENT_NODE);
		return rootElem;
	}
	public AXml getDocumentNode() {
		AXml node = this;
		while (node.getParentNode() != null)
			node = node.getParentNode();
		if (node.getNodeType() == Node.DOCUMENT_NODE)
			return node;
		// The top node is not a document, so a new document is created and the top node is
		// appended to it. This changes the tree: later calls find this document as the top and
		// return it.
		AXml docNode = createDocument();
		docNode.appendChild(node);
		return docNode;
	}
	public String getKey() {
		return getKey(null);
	}

	public String getKey(final String key) {
		return getKey(null, key);
	}

	public String getKey(final AXml rootXml, final String key) {
		StringBuilder keyBuf = new StringBuilder("");
		AXml elem = this;
		while (elem != null && elem != rootXml) {
			final String elemName = elem.getNodeName();
			AXml prevNode = elem;
			elem = elem.getParentNode();
			// The name is only added when the parent is an element, which is why the top element's
			// name never appears in the key.
			if (elem == null || elem.getNodeType() != Node.ELEMENT_NODE)
				break;
			int idx = 0;
			for (prevNode = prevNode.getPreviousSibling(); prevNode != null; 
			prevNode = prevNode.getPreviousSibling()) {
				if (prevNode.getNodeName().equals(elemName))
					idx++;
			}
			if (keyBuf.length() > 0)
				keyBuf.insert(0, '.');
			if (idx > 0)
				keyBuf.insert(0, '<' + Integer.toString(idx) + '>');
			keyBuf.insert(0, elemName);
		}
		if (key != null && key.length() > 0) {
			if (key.charAt(0) == '@' || keyBuf.length() == 0)
				keyBuf.append(key);	// key is an attribute or there is no path
			else {
				keyBuf.append('.');
				keyBuf.append(key);
			}
		}
		return keyBuf.toString();
	}
	
	public abstract AXml getFirstChild();
	public AXml getFirstChildElement() {
		// This method and the three below skip text, comment and other non-element nodes in their
		// direction of travel, returning null if no element is left.
		AXml child = getFirstChild();
		while (child != null && child.getNodeType() != Node.ELEMENT_NODE)
			child = child.getNextSibling();
		return child;
	}
	public abstract AXml getLastChild();
	public AXml getLastChildElement() {
		AXml child = getLastChild();
		while (child != null && child.getNodeType() != Node.ELEMENT_NODE)
			child = child.getPreviousSibling();
		return child;
	}
	
	public abstract AXml getNextSibling();
	public AXml getNextSiblingElement() {
		AXml sibling = getNextSibling();
		while (sibling != null && sibling.getNodeType() != Node.ELEMENT_NODE)
			sibling = sibling.getNextSibling();
		return sibling;
	}
	
	public abstract AXml getPreviousSibling();
	public AXml getPreviousSiblingElement() {
		AXml sibling = getPreviousSibling();
		while (sibling != null && sibling.getNodeType() != Node.ELEMENT_NODE)
			sibling = sibling.getPreviousSibling();
		return sibling;
	}
	
	public abstract void remove();
	public abstract void replace(Xml xml);
	public abstract void prependChild(Xml xml);
	public abstract void appendChild(Xml xml);
	public abstract AXml appendNewChild(String name);
	public abstract void appendChildren(Xml xml);
	public abstract void insertBefore(Xml xml);
	public abstract void insertAfter(Xml xml);
	
	protected abstract AXml clone();
	public abstract AXml cloneMutableFlat();
	public abstract AXml cloneMutableDeep();
	public abstract AXml cloneDeep();
	public abstract AXml cloneFlat();
    /**
     * Copies this node flat, either mutable or not, and appends the copy to destRoot when one is
     * given. Each child is then cloned recursively with the copy as its destRoot, so the child
     * order is kept. The copy of this node is returned.
     */
    protected AXml clone(AXml destRoot, boolean mutable) {
        AXml dest = null;
        if(mutable){
			dest = cloneMutableFlat();          
        }else{
            dest = cloneFlat();
        }
        if(destRoot!=null){
            destRoot.appendChild(dest);
        }
        for (AXml child = getFirstChild(); child != null; child = child.getNextSibling()) {
            child.clone(dest, mutable);
        }
        return dest;
    }
	// = = = =  miscellaneous = = = =
	@SuppressWarnings({
			"unchecked",
			"rawtypes"
		})
	public void replaceValues(Map<String, String> m) {
		// Replaces a String value only when the whole value is a key in m. With m = {"yes" ->
		// "1"}, a value "yes" becomes "1" but "yes please" is left as is. The node value and
		// attribute values are handled, then every child recursively.
		if (getNodeValueObject()	instanceof String) {
			final String mValue = m.get((String) getNodeValueObject());
			if (mValue != null)
				setNodeValue(mValue);
		}
		for (Node attr: getAttributes()) {
			if (attr.getNodeValueObject() instanceof String) {
				final String mValue = m.get((String) attr.getNodeValueObject());
				if (mValue != null)
					attr.setNodeValue(mValue);
			}
		}
		for (AXml child = getFirstChild(); child != null; child = child.getNextSibling()) {
			child.replaceValues(m);
		}
	}
	public void replaceObjectValues(Map<String, Object> m) {
		if (getNodeValueObject() != null) {
			// The lookup uses the value object itself as the key, so the value does not have to be
			// a String.
			final Object mValue = m.get(getNodeValueObject());
			if (mValue != null)
				setNodeValue(mValue);
		}
		for (Node attr: getAttributes()) {
            // Unlike the node value, attribute values are looked up without a null guard.
            final Object mValue = m.get(attr.getNodeValueObject());
            if (mValue != null)
                attr.setNodeValue(mValue);
		}
		for (AXml child = getFirstChild(); child != null; child = child.getNextSibling()) {
			child.replaceObjectValues(m);
		}
	}
	protected final static String replaceTokens(final String value, final Map<?,?> m, final String tokenPrefix, final String tokenPostfix) {
		return replaceTokens(value, m, tokenPrefix, tokenPostfix, null);
	}
	
	/**
	 * Replaces all tokens enclosed by tokenPrefix and tokenPostfix with their mapped values.
	 * @param lookupPrefixes optional - prefixes prepended to a token and looked up in the map
	 * before the plain token
	 */
	protected final static String replaceTokens(String value, final Map<?,?> m, final String tokenPrefix, final String tokenPostfix, String[] lookupPrefixes) {
		String result = value;
		// Runs at most 10 passes so that tokens produced by a replacement are resolved too. For
		// "${a}" with a -> "${b}" and b -> "x", pass 1 gives "${b}", pass 2 gives "x", and pass 3
		// finds no prefix and stops. If an unmapped token remains, each pass returns a new but
		// equal string, so all 10 passes run.
		for (int count = 10; count > 0; count--) {
			// now resolves nested tokens
			result = replaceTokens2(value, m, tokenPrefix, tokenPostfix, lookupPrefixes);
			// Identity comparison: replaceTokens2 returns the very same instance only when the
			// value holds no token prefix.
			if (result == value)
				break;
			value = result;
		}
		return result;
	}
	
	/**
	 * Makes one pass from left to right. For "Hi ${name}!" with prefix "${", postfix "}" and name
	 * -> "Bob", the token spans positions 3 to 10, the token name is "name", and the result is "Hi
	 * Bob!". Scanning resumes after the inserted value, so tokens inside a replacement wait for
	 * the next pass.
	 */
	private final static String replaceTokens2(final String value, final Map<?,?> m, final String tokenPrefix, final String tokenPostfix, final String[] lookupPrefixes) {
		int tokenStart = value.indexOf(tokenPrefix);
		if (tokenStart < 0)
			return value;
		final StringBuffer result = new StringBuffer(value);
		final int prefixLen = tokenPrefix.length();
		final int postfixLen = tokenPostfix.length();
		int tokenEnd, start = 0;
		String token;
		while (tokenStart >= 0) {
			tokenEnd = result.indexOf(tokenPostfix, tokenStart + prefixLen);
			// A prefix without a later postfix ends the pass, and the rest of the text stays as it
			// is.
			if (tokenEnd < 0)
				break;
			tokenEnd += postfixLen;
			token = result.substring(tokenStart + prefixLen, tokenEnd - postfixLen); 
			String mappedValue;
			mappedValue = lookupToken(token, m, lookupPrefixes);
			if (mappedValue != null) {
				result.replace(tokenStart, tokenEnd, mappedValue);
				start = tokenStart + mappedValue.length();
			} else {
				// An unmapped token is kept verbatim, and the search continues after its postfix.
				start = tokenEnd;
			}
			tokenStart = result.indexOf(tokenPrefix, start);
		}
		return result.toString();
	}
	
	private static String lookupToken(String token, final Map<?,?> m, final String[] lookupPrefixes) {
		// Each prefix is tried in order as prefix + token, and the first non-null hit wins before
		// the bare token is tried. Map values must be Strings, since the cast fails otherwise.
		if (lookupPrefixes != null && lookupPrefixes.length > 0) {
			for (String lookupPrefix : lookupPrefixes) {
				String result = (String) m.get(lookupPrefix + token);
				if (result != null) {
					return result;
				}
			}
		}
		return (String) m.get(token);
	}

	public void replaceTokens(final Map<?,?> m, final String tokenPrefix, final String tokenPostfix) {
		replaceTokens(m, tokenPrefix, tokenPostfix, null);
	}
	
	public void replaceTokens(final Map<?,?> m, final String tokenPrefix, final String tokenPostfix, final String[] lookupPrefixes) {
		// String node values and String attribute values are passed through token replacement and
		// always written back, even when nothing changed. Children are then handled recursively
		// with the same arguments.
		if (getNodeValueObject() instanceof String) {
			final String mValue = replaceTokens((String) getNodeValueObject(), m, tokenPrefix, tokenPostfix, lookupPrefixes);
			setNodeValue(mValue);
		}
		for (Node attr: getAttributes()) {
		    if (attr.getNodeValueObject() instanceof String) {
				final String mValue = replaceTokens((String) attr.getNodeValueObject(), m, tokenPrefix,
					tokenPostfix, lookupPrefixes);
				attr.setNodeValue(mValue);
			}
		}
		for (AXml child = getFirstChild(); child != null; child = child.getNextSibling()) {
			child.replaceTokens(m, tokenPrefix, tokenPostfix, lookupPrefixes);
		}
	}
	public void addNamespaceDecl(final String baseURI, final String namespace) {
		if (getNodeType() != Node.ELEMENT_NODE) {
			throw new IllegalArgumentException("Can add namespace declaration only to element nodes.");
		}	
		// The declared URI is baseURI and the prefix concatenated. baseURI "ns/" with namespace
		// "inv" stores xmlns:inv="ns/inv". This writes through setDataAttr, not setAttr.
		setDataAttr("xmlns:" + namespace, baseURI + namespace);
	}

	public String[] getAttrNames() {
		// The array size comes from countAttributes, which skips null entries, while the loop
		// below fills one slot per attribute returned by getAttributes.
		final int attrCount = countAttributes();
		final String[] attrNames = new String[attrCount];
		int idx = 0;
		for (Node attr: getAttributes())
			attrNames[idx++] = attr.getNodeName();
		return attrNames;
	}
	
	public String getAttr(final String attrName) {
		final Object value = getAttrObject(attrName);
		if (value == null)
			return null;
		return value.toString();	
	}

	/**
	 * Returns the string value of the attribute or the default value if the attribute is not defined or the empty string
	 * @param attrName
	 * @param defaultValue
	 * @return
	 */
	public String getAttr(String attrName, String defaultValue) {
		Object value = getAttrObject(attrName);
		if (value == null)
			return defaultValue;
		String stringValue = value.toString();
		// An empty string counts as missing, so getAttr("a", "x") returns "x" for a="".
		return stringValue.length() > 0 ? stringValue : defaultValue;
	}
	
	public AXml setAttr(final String attrName, final Object attrValue) {
		getDataInterface().setDataAttr(attrName, attrValue);
		return this;
	}

	public Xml setAttrIfAbsent(final String attrName, final Object attrValue) {
		final String value = getAttr(attrName);
		// An existing empty value also counts as absent and is overwritten.
		if (value == null || value.length() == 0) {
			setAttr(attrName, attrValue);
		}		
		return this;
	}
	public void setAttrOrNull(final String attrName, final int attrValue, final int notNullValue) {
		// attrValue equal to the sentinel passes null to setAttr, and any other value is stored
		// boxed. setAttrOrNull("n", -1, -1) passes null, while setAttrOrNull("n", 5, -1) stores 5.
		if (attrValue == notNullValue)
			setAttr(attrName, null);
		else
			setAttr(attrName, attrValue);
	}	

	public void setAttrOrNull(final String attrName, final long attrValue, final long notNullValue) {
		if (attrValue == notNullValue)
			setAttr(attrName, null);
		else
			setAttr(attrName, attrValue);
	}	

	public final void setAttrBoolean01(final String attrName, final Boolean attrValue) {
		// A null Boolean passes null to setAttr instead of writing "0".
		if (attrValue != null) {
			setAttrBoolean01(attrName, attrValue.booleanValue());
		} else {
			setAttr(attrName, null);
		}
	}

	public final void setAttrBoolean01(final String attrName, final boolean attrValue) {
		if (attrValue) {
			// Stored as the strings "1" and "0", not as a Boolean object.
			setAttr(attrName, "1");
		} else {
			setAttr(attrName, "0");
		}
	}

	/**
	 * Return boolean attribute value 
	 * @param attrName
	 * @return
	 */
	public Boolean getAttrBoolean(final String attrName) {
		// Every typed attribute getter from here down reads the raw object through getAttrObject
		// and differs only in the TypeConversion call. The overloads with a default pass it to the
		// conversion instead of returning a wrapper.
		final Object value = getAttrObject(attrName);
		return TypeConversion.toBoolean(value);
	}	

	public boolean getAttrBoolean(final String attrName, final boolean defaultValue) {
		final Object value = getAttrObject(attrName);
		return TypeConversion.toBoolean(value, defaultValue);
	}

	/**
	 * Returns int attribute value
	 * @param attrName
	 * @return
	 */
	public Integer getAttrInt(final String attrName) {
		final Object value = getAttrObject(attrName);
		return TypeConversion.toInteger(value);
	}

	/**
	 * Returns int attribute value
	 * @param attrName
	 * @return
	 */
	public int getAttrInt(final String attrName, final int defaultVal) {
		final Object value = getAttrObject(attrName);
		return TypeConversion.toInteger(value, defaultVal);
	}

	/**
	 * Returns long attribute value
	 * @param attrName
	 * @return
	 */
	public Long getAttrLong(final String attrName) {
		final Object value = getAttrObject(attrName);
		return TypeConversion.toLong(value);
	}

	public long getAttrLong(final String attrName, final long defaultVal) {
		final Object value = getAttrObject(attrName);
		return TypeConversion.toLong(value, defaultVal);
	}

	public Float getAttrFloat(final String attrName) {
		final Object value = getAttrObject(attrName);
		return TypeConversion.toFloat(value);
	}

	/**
	 * Returns float attribute value
	 * @param attrName
	 * @return
	 */
	public float getAttrFloat(final String attrName, final float defaultValue) {
		final Object value = getAttrObject(attrName);
		return TypeConversion.toFloat(value, defaultValue);
	}

	public Double getAttrDouble(final String attrName) {
		final Object value = getAttrObject(attrName);
		return TypeConversion.toDouble(value);
	}

	/**
	 * Returns double attribute value
	 * @param attrName
	 * @return
	 */
	public double getAttrDouble(final String attrName, double defaultVal) {
		final Object value = getAttrObject(attrName);
		return TypeConversion.toDouble(value, defaultVal);
	}

	@Deprecated
	public Date getAttrDate(String attrName) {
		Object value = getAttrObject(attrName);
		return TypeConversion.toDate(value);
	}

	/**
	 * Returns attribute value atomic value as XsDateTime of the specified type
	 * @param type
	 * @param attrName
	 * @return
	 */
	public XsDateTime getAttrXsDateTime(XsDateTime.XsDateTimeType type, String attrName) {
		// The type argument selects the XsDateTime variant. The named getters below fix it to one
		// variant each.
		Object value = getAttrObject(attrName);
		return TypeConversion.toXsDateTime(type, value);
	}

	/**
	 * Returns attribute value atomic value as XsDateTime of type {@link XsDateTime.XsDateTimeType#DATE_TIME}
	 * @param attrName
	 * @return
	 */
	public XsDateTime getAttrXsDateTime(String attrName) {
		Object value = getAttrObject(attrName);
		return TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.DATE_TIME, value);
	}

	/**
	 * Returns attribute value atomic value as XsDateTime of type {@link XsDateTime.XsDateTimeType#DATE}
	 * @param attrName
	 * @return
	 */
	public XsDateTime getAttrXsDate(String attrName) {
		Object value = getAttrObject(attrName);
		return TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.DATE, value);
	}

	/**
	 * Returns attribute value atomic value as XsDateTime of type {@link XsDateTime.XsDateTimeType#TIME}
	 * @param attrName
	 * @return
	 */
	public XsDateTime getAttrXsTime(String attrName) {
		Object value = getAttrObject(attrName);
		return TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.TIME, value);
	}

	/**
	 * Returns attribute value atomic value as XsDateTime of type {@link XsDateTime.XsDateTimeType#G_YEAR}
	 * @param attrName
	 * @return
	 */
	public XsDateTime getAttrXsGYear(String attrName) {
		Object value = getAttrObject(attrName);
		return TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.G_YEAR, value);
	}

	/**
	 * Returns attribute value atomic value as XsDateTime of type {@link XsDateTime.XsDateTimeType#G_YEAR_MONTH}
	 * @param attrName
	 * @return
	 */
	public XsDateTime getAttrXsGYearMonth(String attrName) {
		Object value = getAttrObject(attrName);
		return TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.G_YEAR_MONTH, value);
	}

	/**
	 * Returns attribute value atomic value as XsDateTime of type {@link XsDateTime.XsDateTimeType#G_MONTH}
	 * @param attrName
	 * @return
	 */
	public XsDateTime getAttrXsGMonth(String attrName) {
		Object value = getAttrObject(attrName);
		return TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.G_MONTH, value);
	}

	/**
	 * Returns attribute value atomic value as XsDateTime of type {@link XsDateTime.XsDateTimeType#G_MONTH_DAY}
	 * @param attrName
	 * @return
	 */
	public XsDateTime getAttrXsGMonthDay(String attrName) {
		Object value = getAttrObject(attrName);
		return TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.G_MONTH_DAY, value);
	}

	/**
	 * Returns attribute value atomic value as XsDateTime of type {@link XsDateTime.XsDateTimeType#G_DAY}
	 * @param attrName
	 * @return
	 */
	public XsDateTime getAttrXsGDay(String attrName) {
		Object value = getAttrObject(attrName);
		return TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.G_DAY, value);
	}

	/**
	 * Returns attribute value atomic value as XsDuration
	 * @param attrName
	 * @return
	 */
	public XsDuration getAttrXsDuration(String attrName) {
		Object value = getAttrObject(attrName);
		return TypeConversion.toXsDuration(value);
	}

	public AXml getAttrXml(final String attrName)
	{
		try {
			Object value = getAttrObject(attrName);
			// Any exception from the lookup or the conversion is rethrown as CXmlException,
			// carrying only the original message text.
			return CXmlUtil.convert2Xml(value, attrName);
		}	catch (Exception e) {
			throw new CXmlException(e.getMessage());
		}
	}
	
	/**
	 * @deprecated use setAttr()
	 * @param attrName
	 * @param attrValue
	 */
	@Deprecated
	public void putAttr(String attrName, Object attrValue) {
		// Same effect as setAttr, but without returning this node for chaining.
		setAttr(attrName, attrValue);
	}

	/* = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 
	 * convenience methods for simple access to attributes and child elements
	 * n1.n2.n3.n4@attr or similar paths are found automatically
	 * 
	 */
	public String get(final String key) {
		// Uses the same key syntax as getObject and turns the object into a String, keeping null
		// as null.
		final Object value = getObject(key);
		if (value == null)
			return null;
		return value.toString();
	}
	
	/**
	 * the key can  end with attribut, which means no text value but the attribute value will be returned.
	 * this is to be used for all getters.
	 */
	public Object getObject(final String key) {
		// Splits the key at the first '@'. "a.b@id" finds path "a.b" and reads attribute "id".
		// "@id" leaves an empty path, which find resolves to this node, so it reads this node's
		// own attribute. Without '@', the leading text of the found node is returned through
		// getTextValue. A missing path gives null.
		String attrName = null;
		String k = key;	// key without attribute
		final int i1 = key.indexOf('@');
		if (i1 >= 0) {
			attrName = k.substring(i1 + 1);
			k = k.substring(0, i1);
		}
		final AXml node = find(k, false);
		if (node == null)
			return null;
		if (attrName == null)
			return node.getTextValue();
		return node.getAttrObject(attrName);
	}
	
	public Object getData(final String key) {
		String attrName = null;
		String k = key;		// key without attribute
		final int i1 = key.indexOf('@');
		if (i1 >= 0) {
			attrName = k.substring(i1 + 1);
			k = k.substring(0, i1);
		}
		final AXml node = find(k, false);
		if (node == null)
			return null;
		if (attrName == null)
			return node.getTextValue();
		// Differs from getObject only here: the attribute is read through the node's own
		// getDataAttr rather than through the data interface.
		return node.getDataAttr(attrName);
	}
	
	public String getEx(final String key) throws CXmlException {
		// Only null throws. An empty string found at the key is returned.
		String value = get(key);
		if (value != null)
			return value;
		throw new CXmlException(key + " of node " + this.getNodeName() + " not set");
		
	}

	/**
	 * Returns the string value of the attribute or the default value if the attribute is not defined or the empty string
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public String get(final String key, final String defaultValue) {
		final String value = get(key);
		// An empty string is treated like a missing value.
		return value == null || value.length() == 0 ? defaultValue : value;
	}

	/**
	 * Returns element text value as int 
	 * @param key
	 * @return
	 */
	public int getInt(final String key) {
		// A missing value and a stored 0 both give 0. Use getIntEx to tell them apart.
		return getInt(key, 0);
	}
	
	/**
	 * Returns element text value as int 
	 * @param key
	 * @return
	 */
	public int getIntEx(final String key) throws CXmlException {
		Object value = getObject(key);
		Integer intVal = TypeConversion.toInteger(value);
		if (intVal != null) {
			return intVal;
		}
		throw new CXmlException(key + " of node " + this.getNodeName() + " not set to int value");
	}

	/**
	 * Returns element text value as int 
	 * @param key
	 * @return
	 */
	public int getInt(final String key, final int defaultVal) {
		final Object value = getObject(key);
		return TypeConversion.toInteger(value, defaultVal);
	}
	
	public Integer getInteger(final String key) {
		final Object value = getObject(key);
		// The conversion uses 0 as its default, unlike getAttrInt(String), which uses the
		// one-argument form.
		return TypeConversion.toInteger(value, 0);
	}

	/**
	 * Returns element text value as long
	 * @param key
	 * @return
	 */
	public Long getLong(final String key) {
		final Object value = getObject(key);
		// Like getInteger, this passes 0L as the default instead of using the one-argument toLong.
		return TypeConversion.toLong(value, 0L);
	}
	public long getLong(final String key, final long defaultVal) {
		final Object value = getObject(key);
		return TypeConversion.toLong(value, defaultVal);
	}
	public long getLongEx(final String key) throws CXmlException {
		Object value = getObject(key);
		Long longVal = TypeConversion.toLong(value);
		if (longVal != null) {
			return longVal;
		}
		throw new CXmlException(key + " of node " + this.getNodeName() + " not set to long value");
	}

	public boolean getBoolean(final String key) {
		return getBoolean(key, false);
	}

	public boolean getBooleanEx(final String key) throws CXmlException {
		Object value = getObject(key);
		Boolean res = TypeConversion.toBoolean(value);
		if (res != null) {
			return res;
		}
		throw new CXmlException(key + " of node " + this.getNodeName() + " not set to boolean value");
	}

	public boolean getBoolean(final String key, final boolean defaultValue) {
		Object value = getObject(key);
		return TypeConversion.toBoolean(value, defaultValue);
	
	}

	public float getFloat(final String key) {
		final Object value = getObject(key);
		return TypeConversion.toFloat(value, 0.0f);
	}
	
	public float getFloat(final String key, final float defaultValue) {
		final Object value = getObject(key);
		return TypeConversion.toFloat(value, defaultValue);
	}

	public double getDouble(final String key) {
		final Object value = getObject(key);
		return TypeConversion.toDouble(value, 0.0);
	}

	public double getDouble(final String key, final double defaultValue) {
		final Object value = getObject(key);
		return TypeConversion.toDouble(value, defaultValue);
	}

	@Deprecated
	public Date getDate(final String key) {
		final Object value = getObject(key);
		return TypeConversion.toDate(value);
	}

	public XsDateTime getXsDateTime(final String key) {
		final Object value = getObject(key);
		return TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.DATE_TIME, value);
	}

	public XsDateTime getXsDate(final String key) {
		final Object value = getObject(key);
		return TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.DATE, value);
	}

	public XsDateTime getXsTime(final String key) {
		final Object value = getObject(key);
		return TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.TIME, value);
	}

	public XsDateTime getXsGYear(final String key) {
		final Object value = getObject(key);
		return TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.G_YEAR, value);
	}

	public XsDateTime getXsGYearMonth(final String key) {
		final Object value = getObject(key);
		return TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.G_YEAR_MONTH, value);
	}

	public XsDateTime getXsGMonth(final String key) {
		final Object value = getObject(key);
		return TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.G_MONTH, value);
	}

	public XsDateTime getXsGMonthDay(final String key) {
		final Object value = getObject(key);
		return TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.G_MONTH_DAY, value);
	}

	public XsDateTime getXsGDay(final String key) {
		final Object value = getObject(key);
		return TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.G_DAY, value);
	}

	public XsDuration getXsDuration(final String key) {
		final Object value = getObject(key);
		return TypeConversion.toXsDuration(value);
	}
	/**
	 * Sets the text value of the element at the key path, or the attribute value if the key ends with @attr;
	 * missing elements are created.
	 * @param key
	 * @param value
	 */
	public void put(final String key, final Object value) {
		String attrName = null;
		String k = key;	// key without attribute
		// Uses the same '@' split as getObject, but find is called with add set, so missing path
		// elements are created. Text goes through setTextValue, so a null value removes the
		// leading text child. Attributes go through setAttr.
		final int i1 = key.indexOf('@');
		if (i1 >= 0) {
			attrName = k.substring(i1 + 1);
			k = k.substring(0, i1);
		}
		final AXml node = find(k, true);
		// The value is handed to CXmlUtil.wrapDateObject before it is stored.
		final Object obj = CXmlUtil.wrapDateObject(value);
		if (attrName == null) {
			node.setTextValue(obj);
		} else {
			node.setAttr(attrName, obj);
		}
	}
	/**
	 * find the path, add if missing
	 */
	public AXml create(final String key) {
		return find(key, true);
	}
	/**
	 * find the path, return null if missing
	 */
	public AXml find(final String key) {
		return find(key, false);
	}

	private AXml find(final String key, final boolean add)
	{
		return find(key, add, null);
	}
	private AXml find(final String key, final boolean add, final String namespace)
	{
		AXml node, nextNode;
		String sel, k = key;
		// A null key, and likewise an empty key, resolves to this node without calling findPart.
		if (k == null) {
			return this;
		}
		node = this;
		int i1 = k.indexOf('[');
		int i2 = k.indexOf(']');
		int i3 = 0;	// search start index for '.' char
		// Splits the key on '.', skipping dots inside the current [ ] pair. "a.b[v=1.5].c"
		// resolves "a", then "b[v=1.5]", then "c". Each segment is looked up from the previous
		// node by CXmlUtil.findPart, which receives the full key. A null result from any segment
		// makes the whole find return null.
		while (k != null && k.length() > 0) {
			final int di = k.indexOf('.', i3);
			if (di >= 0) {
				// skip [ ] index indicator
				if ((di > i1) && di < i2) {
					// This dot lies inside the brackets, so the search for a separator restarts
					// just after it.
					i3 = di + 1;
					continue;
				}
				
				sel = k.substring(0, di);
				k = k.substring(di + 1);
				// The bracket positions are recomputed for the shortened remainder, since the old
				// indexes referred to the longer string.
				i1 = k.indexOf('[');
				i2 = k.indexOf(']');
				i3 = 0;
			} else {
				// The namespace prefix is applied only to the last segment.
				if (namespace != null) {
					sel = namespace + ":" + k;
				} else {
					sel = k;
				}
				k = null;
			}
			nextNode = CXmlUtil.findPart(node, key, sel, add, null);
			if (nextNode == null)
				return null;
			node = nextNode;
		}
		return node;
	}
	/**
	 * find all found by path (element names separated by '.')
	 */
	public XmlIterator<AXml> findAll(String path)
	{
		AXml node = find(path);
		// The found node and its name are handed to XmlIterator. A missing path gives an iterator
		// built on null with a null name.
		return new XmlIterator<AXml>(node, (node == null) ? null : node.getNodeName(), true);
	}
	
	public XmlIterator<AXml> findAll() {
		return new XmlIterator<AXml>(getFirstChildElement(), null, true);
	}
	
	public AXml findEx(final String key) throws CXmlException {
		AXml node = find(key);
		if (node != null) {
			return node;
		}
		throw new CXmlException(key + " of node " + getNodeName() + " not found");
	}

	public AXml find(String path, String attrValue) {
		// A null value is rejected before any search. The path must carry an '@attr' suffix, and
		// the first element at the path is followed by later siblings with the same last segment
		// until one whose attribute string equals attrValue. For "list.item@id" with "7", the
		// first item with id="7" is returned.
		if (attrValue == null) {
			throw new IllegalArgumentException("null value for " + path + " of node " + getNodeName());
		}
		String attrName = null;
		String k = path;
		int i1 = k.indexOf('@');
		if (i1 >= 0) {
			attrName = k.substring(i1 + 1);
			k = k.substring(0, i1);
			AXml node = find(k);
			while (node != null && !attrValue.equals(node.getAttr(attrName))) {
				node = node.findNext(k);
			}
			return node;
		} else {
			throw new IllegalArgumentException("missing attribute specifier in " + path + " of node " + getNodeName());
		}
	}

	public AXml findEx(String path, String attrValue) throws CXmlException {
		AXml node = find(path, attrValue);
		if (node != null) {
			return node;
		}
		throw new CXmlException(path + " of node " + getNodeName() + " with value " + attrValue + " not found");
	}		

	public boolean matchAttributes(String[] attrNames, String[] attrValues) {
		// Values are compared pairwise with TypeConversion.equals, and all pairs must match. Empty
		// arrays match any node.
		if (attrNames.length != attrValues.length) {
			throw new IllegalArgumentException("length of attribute names array must match length of values array");
		}
		for (int i = 0; i < attrNames.length; i++) {
			if (!TypeConversion.equals(attrValues[i], getAttrObject(attrNames[i]))) {
				return false;
			}
		}
		return true;
	}

	public AXml find(String path, String[] attrNames, String[] attrValues) {
		// Walks the same way as find(path, attrValue), but tests all name/value pairs at once.
		AXml node = find(path);
		while (node != null && !node.matchAttributes(attrNames, attrValues)) {
			node = node.findNext(path);
		}
		return node;
	}

	public AXml findNext() {
		return findNext(getNodeName());
	}

	/**
	 * Finds the next sibling with the name of the last path element. If that element carries a
	 * [expression] part, the sibling must also have one of the attribute/value pairs parsed from it.
	 */
	public AXml findNext(String path) {
		// The search starts at the next sibling, so this node is never returned.
		AXml node = getNextSibling();
		int idx1 = path.lastIndexOf('[');
		int idx2 = path.lastIndexOf(']');
		// Cuts the path down to its last segment, ignoring dots inside the last [ ] pair. For
		// "a.b[v=1.5]" the dot before "5" lies inside the brackets, so the cut is made at the dot
		// after "a", giving "b[v=1.5]". A path without brackets is cut at its last dot, and a path
		// without dots is kept whole.
		for (int i1 = path.lastIndexOf('.'); i1 >= 0; i1 = path.lastIndexOf('.', i1 - 1)) {
			if (i1 <= idx1 || i1 >= idx2) {
				path = path.substring(i1 + 1);
				break;
			}
		}
		idx1 = path.lastIndexOf('[');
		if (idx1 >= 0) {
			idx2 = path.lastIndexOf(']');
			String expr = path.substring(idx1 + 1, idx2);
			String qName = path.substring(0, idx1);
			// parseExpression yields names at even positions and values at odd positions. A
			// sibling with the right name is accepted as soon as any one of the pairs matches.
			List<String> attrValues = CXmlUtil.parseExpression(expr);
			while (node != null) {
				if (node.getNodeName().equals(qName)) {
					for (int ii = 0; ii<attrValues.size(); ii+=2) {
						String attrVal = node.getAttr(attrValues.get(ii));
						if (attrVal != null && attrVal.equals(attrValues.get(ii+1))) {
							return node;
						}
					}
				}
				node = node.getNextSibling();
			}

			return null;
		} else {
			while (node != null && !node.getNodeName().equals(path)) {
				node = node.getNextSibling();
			}
			return node;
		}
	}

	public AXml findNext(String path, String[] attrNames, String[] attrValues) {
		AXml node;
		// Only the last dotted segment counts, and brackets get no special handling here. Both the
		// name and every attribute pair must match.
		int i1 = path.lastIndexOf('.');
		if (i1 >= 0) {
			path = path.substring(i1 + 1);
		}
		node = getNextSibling();
		while (node != null && 
			   (!node.getNodeName().equals(path) || !node.matchAttributes(attrNames, attrValues))) {
			node = node.getNextSibling();
		}
		return node;
	}

	public AXml findX(String xpathExpr) {
		// A node result is returned directly. For a sequence, the first item is used and must be a
		// node, and an empty sequence gives null. A null result gives null, and any other non-node
		// result throws.
		Object xpathResult = evalX(xpathExpr);
		if (xpathResult instanceof AXml)
			return (AXml) xpathResult;

		if (xpathResult instanceof Iterable<?>) {
			Iterator<?> idx = ((Iterable<?>)xpathResult).iterator();
			if (idx.hasNext()) {
				xpathResult = idx.next(); //returns first element
				if (xpathResult instanceof AXml) {
					return (AXml) xpathResult;
				} else {
					throw new IllegalArgumentException("XPath result is not an XML node: " + xpathExpr + " - " + xpathResult);
				}
			} else {
				return null;
			}
		} else {
			if (xpathResult != null) {
				throw new IllegalArgumentException("XPath result is not an XML node: " + xpathExpr + " - " + xpathResult);
			} else {
				return null;
			}
		}
	}

	/**
	 * Returns the nodes matching the XPath expression, or null if the result is not a node sequence.
	 */
	@SuppressWarnings("unchecked")
	public Iterable<AXml> findAllX(String xpathExpr) {

		Object xpathResult = evalX(xpathExpr);
		// Each item is cast to AXml inside the mapping function, so a sequence item that is not a
		// node makes that cast fail. Results that are not Iterable give null.
		if (xpathResult instanceof Iterable<?>)
			return IterableFj.map((Iterable<Object>)xpathResult, new FunctionalJava.F<Object, AXml>(){
				@Override
				public AXml f(Object item) {
					return (AXml) item;
				}
			});
		else 
			return null;
	}
	
	public Object getObjectX(String xpathExpr) {

		Object xpathResult = evalX(xpathExpr);
		// Only the first item of a sequence is returned, and an attribute item is unwrapped to its
		// value object. Other result objects are returned as they are.
		if (xpathResult instanceof Iterable<?>) {
			Iterator<?> idx = ((Iterable<?>)xpathResult).iterator();
			if (idx.hasNext()) {
				Object o = idx.next();
				// attribute: return its value
				if (o instanceof CXmlAttribute) {
					return ((CXmlAttribute)o).getNodeValueObject();
				} else {
					return o;
				}
			} else {
				return null;
			}
		} else {
			return xpathResult;
		}
	}
	private Object evalX(String xpathExpr) { // evaluates with this node as context
		// A new parser is built for each call, and evaluation uses this node as the context. A
		// parse that yields null throws.
		XPathParser parser = new XPathParser();
		XPathExpr xpath = parser.parse(xpathExpr);
		if (xpath != null) {
			return xpath.eval(new XPathContext(this));
		} else {
			throw new IllegalArgumentException("Illegal XPath Expression :" + xpathExpr);
		}
	}

	/**
	 * Finds the first match, then counts it and every following sibling whose name equals the last
	 * dotted segment. Under <r><x/><y/><x/></r>, r.count("x") gives 2.
	 */
	public int count(String path) {
		AXml node = find(path);
		int count = 0;
		if (node == null) {
			return 0;
		}
		int i1 = path.lastIndexOf('.');
		if (i1 >= 0) {
			path = path.substring(i1 + 1);
		}
		while (node != null) {
			if (node.getNodeName().equals(path)) {
				count ++;
			}
			node = node.getNextSibling();
		}
		return count;
	}
	
	public int countRecursive(String name) {
		// Counts at this level, then adds the counts from every child element, recursing down the
		// tree.
		int count = count(name);
		for (AXml aChild: findAll()) {
			count += aChild.countRecursive(name);
		}
		return count;
	}

	public int countChildNodes() {
		int count = 0;
		for (AXml aChild = getFirstChild(); aChild != null; aChild = aChild.getNextSibling()) {
			count++;
		}
		return count;
	}

	public int countChildElements() {
		int count = 0;
		for (AXml aChild = getFirstChild(); aChild != null; aChild = aChild.getNextSibling()) {
			if (aChild.getNodeType() == Node.ELEMENT_NODE) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Null entries from getAttributes are not counted.
	 */
	public int countAttributes() {
		int attrCount = 0;
		for (Node aAttr: getAttributes()) {
			if (aAttr != null) {
				attrCount++;
			}
		}
		return attrCount;
	}

	public void remove(final String path) {
		String attrName = null;
		String k = path;
		// With '@', the attribute is set to null on the found node. Without it, the first node
		// found is detached. A missing path does nothing.
		int i1 = k.indexOf('@');
		if (i1 >= 0) {
			attrName = k.substring(i1 + 1);
			k = k.substring(0, i1);
		}
		final AXml node = find(k);
		if (node == null) {
			return;
		}
		if (attrName != null) {
			node.setAttr(attrName, (String) null);
		} else {
			node.remove();
		}
	}
	public abstract void removeAttributes();
	public void removeAllChildNodes() {
		AXml nextChild;
		AXml child = getFirstChild();
		while (child != null) {
			// The next sibling is read before remove(), so the walk does not depend on the links
			// of the node just removed.
			nextChild = child.getNextSibling();
			child.remove();
			child = nextChild;
		}
	}
	public AXml removeElement(String key) {
		// Only the first match is detached, and it is returned so the caller can reuse it. A
		// missing key gives null.
		AXml node = find(key);
		if (node == null) {
			return null;
		}
		node.remove();
		return node;
	}
	public AXml remove(String key, String attrValue) {
		// The key must use the '@attr' form that find(path, attrValue) requires.
		AXml node = find(key, attrValue);
		if (node == null) {
			return null;
		}
		node.remove();
		return node;
	}
	
	public AXml normalize() {
		CXmlUtil.normalize(this);
		return this;
	}

	/**
	 * toDOM()
	 * build a w3c DOM tree of the XML tree
	 * returns the DOM for this Element
	 */
	public Document toDOM() {
		return CXmlUtil.toDOM(this);
	}
	public void exportXml(final File file, final String encoding) throws IOException
	{
		// The encoding names both the stream charset and the value passed to CXmlUtil. The finally
		// block closes the file even when export fails.
		Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), encoding));
		try {
			CXmlUtil.exportXml(out, this, encoding, false);
		} finally {
			out.close();
		}
	}

	public void exportXmlPretty(final File file, final String encoding) throws IOException
	{
		exportXmlPretty(file, encoding, false);
	}
	
	public void exportXmlPretty(final File file, final String encoding, boolean sortAttributes) throws IOException
	{
		Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), encoding));
		try {
			CXmlUtil.exportXmlPretty(out, this, encoding, sortAttributes);
		} finally {
			out.close();
		}
	}

	public void exportXmlLong(final File file, final String encoding) throws IOException
	{
		exportXmlLong(file, encoding, false);
	}
	
	public void exportXmlLong(final File file, final String encoding, boolean sortAttributes) throws IOException
	{
		Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), encoding));
		try {
			CXmlUtil.exportXmlLong(out, this, encoding, sortAttributes);
		} finally {
			out.close();
		}
	}

	public String toString() {
		// The cast picks the String overload, so a null header encoding is passed on.
		return toString((String)null);
	}
	public String toString(CXmlUtil.ExportOptions exportOptions)	{
		// Null options are replaced by a default ExportOptions.
		if (exportOptions == null) {
			exportOptions = new CXmlUtil.ExportOptions();
		}
		StringWriter stringWriter = new StringWriter();
		// IOException is only declared by the export path. With a StringWriter it is swallowed,
		// and whatever text was written is returned.
		try {
			CXmlUtil.exportXml(exportOptions, stringWriter, this);
			stringWriter.close();
		} catch (IOException ignored) {
		}
		return stringWriter.toString();
	}

	public String toString(final String encodingXMLHeader) {
		return toString(encodingXMLHeader, false);
	}
	
	public String toString(final String encodingXMLHeader, boolean sortAttributes) {
		StringWriter stringWriter = new StringWriter();
		try {
			CXmlUtil.exportXml(stringWriter, this, encodingXMLHeader, sortAttributes);
			stringWriter.close();
		} catch (IOException ignored) {
		}
		return stringWriter.toString();
	}
	
	public String toStringPretty() { return toStringPretty(null, false); }	
	public String toStringPretty(final String encodingXMLHeader) {
		return toStringPretty(encodingXMLHeader, false);
	}

	public String toStringPretty(final String encodingXMLHeader, boolean sortAttributes) {
		StringWriter writer = new StringWriter();
		try {
			CXmlUtil.exportXmlPretty(writer, this, encodingXMLHeader, sortAttributes);
	} catch (IOException ignored) {
	}		
	return writer.toString();
}

	public String toStringLong(final String encodingXMLHeader, boolean sortAttributes) {
		StringWriter writer = new StringWriter();
		try {
			CXmlUtil.exportXmlLong(writer, this, encodingXMLHeader, sortAttributes);
	} catch (IOException ignored) {
	}		
	return writer.toString();
}

	
	public String getString()
	{
		return toString();
	}

	public String getStringPretty()
	{
		return toStringPretty();
	}

	public byte[] toBytes() throws UnsupportedEncodingException {
		return toBytes(null,null);
	}
	
	public byte[] toBytes(String encoding) throws UnsupportedEncodingException {
		return toBytes(encoding, encoding);
	}
	
	public byte[] toBytes(String encodingXMLHeader, String encoding) throws UnsupportedEncodingException {
		// A null encoding means UTF-8. toBytes() also passes a null header encoding, while
		// toBytes(enc) uses enc for both the header and the bytes.
		if (encoding == null)
			encoding = "UTF-8";
		if (encoding.equals("UTF-8"))
		{
			// For UTF-8, XML is written through a UTF8Writer straight into a byte buffer, and
			// write errors are swallowed.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			UTF8Writer writer = new UTF8Writer(out);
			try
			{
				CXmlUtil.exportXml(writer, this, encodingXMLHeader, false);
				writer.close();
			}
			catch (IOException e)
			{
			}
			return out.toByteArray();
		}
		// Other encodings render the text first and then encode it. An unknown charset name throws
		// UnsupportedEncodingException.
		return toString(encodingXMLHeader).getBytes(encoding);
	}
}
