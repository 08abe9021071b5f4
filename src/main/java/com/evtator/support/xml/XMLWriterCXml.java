/*
 * Builds an AXml tree through the XMLWriter calls, keeping a cursor on the node that receives new
 * children and attributes. startElement appends a child and moves the cursor into it, and
 * endElement moves the cursor back to the parent. The first element started becomes the root that
 * cloneDepth returns. Text, comments and processing instructions are stored as elements with
 * reserved names carrying a node value. The prefix table, preloaded with xml and xmlns, is
 * consulted only by namespaceAttribute; element and attribute names are stored exactly as given.
 */
package com.evtator.support.xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 * This class has the same interface than  {@link XMLWriterDOM}, but uses CXml instead.
 *
 */
public class XMLWriterCXml implements XMLWriter {
	
	private AXml rootElement;
	/**
	 * Starts on a fresh document, on the new root element, or on the node passed in, depending on
	 * the constructor.
	 */
	private AXml current;

	private Hashtable<String, String> namespaceURIs;  
	private void init() {
		this.namespaceURIs = new Hashtable<String, String>();
		this.namespaceURIs.put("xml", xmlNamespaceURI);
		this.namespaceURIs.put("xmlns", xmlnsNamespaceURI);
	}
	
	public XMLWriterCXml() {
		AXml doc = CXmlUtil.newDocument();
		this.current = doc;
		this.rootElement = null;
		init();
	}
	
	public XMLWriterCXml(String qName) {
		AXml doc = CXmlUtil.newDocument();
		rootElement = AXml.createElement(qName);
		doc.appendChild(rootElement);
		current = rootElement;
		init();
	}
	
	public XMLWriterCXml(AXml node) {
		rootElement = node;
		current = rootElement;
		init();
	}
	
	public AXml cloneDepth() {
		// Returns the root node itself rather than a copy, so later writes stay visible through
		// it. On a writer made with the no-argument constructor it is null until an element has
		// been started.
		return rootElement;
	}
	
	public void defineNamespaceURI(String prefix, String namespaceURI) {
		this.namespaceURIs.put(prefix, namespaceURI);
	}
	
	public void startElement(String qName) {
		endAttributes();
		AXml newElement = AXml.createElement(qName);
		current.appendChild(newElement);
		current = newElement;
		if (rootElement == null) {
			rootElement = current;
		}
	}

	public void endElement() {
		endAttributes();
		current = current.getParentNode();
	}

	public void characterData(String data) {
		AXml text = AXml.createElement("#text");
		text.setNodeValue(data);
		current.appendChild(text);
	}
	
	public void processingInstruction(String target, String data) {
		AXml child = AXml.createElement("?" + target);
		child.setNodeValue(data);
		current.appendChild(child);
	}

	public void comment(String data) {
		AXml comment = AXml.createElement("#comment");
		comment.setNodeValue(data);
		current.appendChild(comment);
	}

	/**
	 * Does nothing here, though startElement, endElement and the insert methods call it first.
	 */
	public void endAttributes() {
	}

	public void attribute(String qName, Object value) {
		current.appendAttribute(qName, value);
	}
	
	public void namespaceAttribute(String prefix) {
		String uri = this.namespaceURIs.get(prefix);
		if (uri == null) {
			throw new IllegalArgumentException("namespaceURI undefined for prefix: " + prefix);
		}
		attribute("xmlns:"+ prefix, uri);
	}
	
	public void insert(String insertXml) throws IOException {
		try {
			endAttributes();
			AXml node = CXmlUtil.parse(insertXml);
			// The parsed node's parent holds everything the string produced, so all of that
			// parent's children are appended under the cursor, not just the first.
			current.appendChildren(node.getParentNode());
		} catch (SAXException e) {
			// Parse failures surface as IOException with the SAXException kept as the cause,
			// matching the exception the interface declares.
			IOException e2 = new IOException(e.getMessage());
			e2.initCause(e);
			throw e2;
		}
	}	

	public void insert(org.w3c.dom.Node insertNode) {
		throw new UnsupportedOperationException();
	}	

	public void insert(AXml insertXml) throws IOException {
		try {
			endAttributes();
			// A node that already sits under a parent brings all of that parent's children, its
			// siblings included; a detached node is appended alone.
			if (insertXml.getParentNode() != null) {
				current.appendChildren(insertXml.getParentNode());
			} else {
				current.appendChild(insertXml);
			}
		} catch (Exception e) {
			// Any failure, not only a parse error, is rewrapped as IOException.
			IOException e2 = new IOException(e.getMessage());
			e2.initCause(e);
			throw e2;
		}
	}	
	
	// for testing
	public static void main(String[] args) throws Exception {
		// Writes a small sample tree using each call and prints it pretty-printed as UTF-8.
		XMLWriterCXml xmlWriter = new XMLWriterCXml();
		
		xmlWriter.defineNamespaceURI("new-val", "http://vendor.example/xml/3.0.0/new-value");
		
		xmlWriter.startElement("root");
		xmlWriter.namespaceAttribute("new-val");
		xmlWriter.attribute("name", "test");
		xmlWriter.characterData("character data");
		xmlWriter.comment("comment");
		xmlWriter.processingInstruction("target", "data");
		xmlWriter.startElement("new-val:child");
		xmlWriter.attribute("new-val:name", "test");
		xmlWriter.startElement("child");
		xmlWriter.attribute("name", "test");
		xmlWriter.endElement();
		xmlWriter.startElement("child");
		xmlWriter.attribute("name", "test");
		xmlWriter.insert("<insertString name=\"inserted\"/>");
		xmlWriter.endElement();
		xmlWriter.endElement();
		xmlWriter.characterData("character data");
		xmlWriter.endElement();
		
		StringWriter out = new StringWriter();
		CXmlUtil.exportXmlPretty(out, xmlWriter.cloneDepth(), "UTF-8", false);
		System.out.println(out.toString());
	}
	
}
