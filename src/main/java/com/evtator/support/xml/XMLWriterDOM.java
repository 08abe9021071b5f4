/*
 * Builds a W3C DOM document through the XMLWriter calls, with a cursor node that receives new
 * children and attributes. startElement appends an element and moves the cursor into it,
 * endElement returns to the parent, and the first element started becomes the root. Prefixed
 * element and attribute names are resolved through a prefix-to-URI table. The table is preloaded
 * with xml and xmlns and extended by defineNamespaceURI, so a prefix must be defined before it is
 * used. The insert methods add markup from a string, a DOM node or an AXml tree, parsing text with
 * one lazily created DocumentBuilder that is reused across calls.
 */
package com.evtator.support.xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLWriterDOM implements XMLWriter {

	private Document document;
	/**
	 * The cursor holds the Document itself until the first startElement, so attribute calls and
	 * getElement made before then fail the Element cast.
	 */
	private org.w3c.dom.Node element;
	private org.w3c.dom.Node rootElement;

	private Hashtable<String, String> namespaceURIs;
	private void initNamespaceURIs() {
		this.namespaceURIs = new Hashtable<String, String>();
		this.namespaceURIs.put("xml", xmlNamespaceURI);
		this.namespaceURIs.put("xmlns", xmlnsNamespaceURI);
	}
	
	public XMLWriterDOM() {
		this.document = CXmlUtilDOM.newDocument();
		this.element = document;
		this.rootElement = null;
		initNamespaceURIs();
	}

	public XMLWriterDOM(String qName) {
		this.document = CXmlUtilDOM.newDocument();
		this.element = document.createElement(qName);
		document.appendChild(element);
		this.rootElement = element;
		initNamespaceURIs();
	}

	/**
	 * Writes under an existing element, and every new node is created by that element's own
	 * document.
	 */
	public XMLWriterDOM(Element e) {
		this.element = e;
		this.rootElement = e;
		this.document = e.getOwnerDocument();
		if (document == null) {
			throw new IllegalArgumentException("Element has no owning document");
		}
		initNamespaceURIs();
	}

	public Document getDocument() {
		return document;
	}
	
	public Element getRoot() {
		return (Element)rootElement;
	}
	
	public Element getElement() {
		return (Element)element;
	}
	
	public void defineNamespaceURI(String prefix, String namespaceURI) {
		this.namespaceURIs.put(prefix, namespaceURI);
	}
	
	public void startElement(String qName) {
		Element newElement;
		int index = qName.indexOf(':');
		if (index >= 0) {
			// For "new-val:child" the prefix "new-val" is looked up, and an unknown prefix throws.
			// Unprefixed names are created without a namespace.
			String namespaceURI = this.namespaceURIs.get(qName.substring(0, index));
			if (namespaceURI == null) {
				throw new IllegalArgumentException("namespaceURI undefined for: " + qName);
			}
			newElement = document.createElementNS(namespaceURI, qName);
		} else {
			newElement = document.createElement(qName);
		}
		element.appendChild(newElement);
		element = newElement;
		if (rootElement == null) {
			rootElement = element;
		}
	}
	
	/**
	 * Takes the URI directly and bypasses the prefix table; a null URI creates a non-namespaced
	 * element.
	 */
	public void startElement(String uri, String qName) {
		Element newElement;
		if (uri != null) {
			newElement = document.createElementNS(uri, qName);
		} else {
			newElement = document.createElement(qName);
		}
		element.appendChild(newElement);
		element = newElement;
		if (rootElement == null) {
			rootElement = element;
		}
	}
	
	public void endElement() {
		// Calls must stay balanced with startElement. One extra call moves the cursor to the
		// Document and another to null, after which appends fail.
		element = element.getParentNode();
	}

	public void characterData(String data) {
		Text text = document.createTextNode(data);
		element.appendChild(text);
	}
	
	public void processingInstruction(String target, String data) {
		ProcessingInstruction pi = document.createProcessingInstruction(target, data);
		element.appendChild(pi);
	}

	public void comment(String data) {
		Comment comment = document.createComment(data);
		element.appendChild(comment);
	}

	public void attribute(String qName, Object value) {
		// A null value is skipped silently instead of being written as an attribute.
		if (value == null) {
			return;
		}
		int index = qName.indexOf(':');
		if (index >= 0) {
			String namespaceURI = this.namespaceURIs.get(qName.substring(0, index));
			if (namespaceURI == null) {
				throw new IllegalArgumentException("namespaceURI undefined for: " + qName);
			}
			((Element)element).setAttributeNS(namespaceURI, qName, value.toString());
		} else {
			((Element)element).setAttribute(qName, value.toString());
		}
	}
	
	public void attribute(String uri, String qName, Object value) {
		if (value == null) {
			return;
		}
		if (uri != null) {
			((Element)element).setAttributeNS(uri, qName, value.toString());
		} else {
			((Element)element).setAttribute(qName, value.toString());
		}
	}

	/**
	 * Declares the prefix on the current element as an attribute in the xmlns namespace, for
	 * example xmlns:new-val with its URI; the prefix must already be in the table.
	 */
	public void namespaceAttribute(String prefix) {
		String namespaceURI = this.namespaceURIs.get(prefix);
		if (namespaceURI == null) {
			throw new IllegalArgumentException("namespaceURI undefined for prefix: " + prefix);
		}
		((Element)element).setAttributeNS(xmlnsNamespaceURI, "xmlns:"+ prefix, namespaceURI);
	}
	
	/**
	 * Created on the first string or AXml insert and reused for every later one.
	 */
	private DocumentBuilder docBuilder = null;

	public void insert(String insertXml) throws IOException {
		try {
			if (docBuilder == null) {
				docBuilder = CXmlUtil.getDocBuilder();
			}
			StringReader stringReader = new StringReader(insertXml);
			InputSource inputSource = new InputSource(stringReader);
			// The fragment is parsed as a document of its own, so it must be well-formed with one
			// root element. Parse errors become IOException with the cause kept.
			Document newDocument = docBuilder.parse(inputSource);
			org.w3c.dom.Node newChild = newDocument.getFirstChild();  // assuming a single element
			if (newChild != null) {
				// importNode makes a deep copy owned by this document, because nodes of the parse
				// document cannot be appended here directly.
				org.w3c.dom.Node importedChild = document.importNode(newChild, true);
				element.appendChild(importedChild);
			}
		} catch (SAXException e) {
			IOException e2 = new IOException(e.getMessage());
			e2.initCause(e);
			throw e2;
		}
	}
	
	public void insert(org.w3c.dom.Node insertNode) {
		// A node of this document is appended directly, which moves it away from any previous
		// parent. A foreign node is deep-copied instead, and the original stays where it was.
		if (insertNode.getOwnerDocument() == document) {
			element.appendChild(insertNode);
		} else {
			org.w3c.dom.Node newNode = document.importNode(insertNode, true);
			element.appendChild(newNode);
		}
	}

	public void insert(AXml insertXml) throws IOException {
		try {
			if (docBuilder == null) {
				docBuilder = CXmlUtil.getDocBuilder();
			}
			// The AXml tree is serialized through toString and re-parsed, so its text must parse
			// as XML with a single root.
			StringReader stringReader = new StringReader(insertXml.toString());
			InputSource inputSource = new InputSource(stringReader);
			Document newDocument = docBuilder.parse(inputSource);
			org.w3c.dom.Node newChild = newDocument.getFirstChild();  // assuming a single element
			if (newChild != null) {
				org.w3c.dom.Node importedChild = document.importNode(newChild, true);
				element.appendChild(importedChild);
			}
		} catch (SAXException e) {
			IOException e2 = new IOException(e.getMessage());
			e2.initCause(e);
			throw e2;
		}
	}
	
	// for testing
	public static void main(String[] args) throws Exception {
		// Sample run that exercises each call, including inserting a node from another document,
		// and prints the resulting tree.
		XMLWriterDOM xmlWriter = new XMLWriterDOM();
		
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
		
		DocumentBuilder docBuilder = CXmlUtilDOM.getDocBuilder();
		Document doc = docBuilder.newDocument();
		org.w3c.dom.Node node = doc.createElement("insertDOM");
		((Element)node).setAttribute("name", "inserted");
		xmlWriter.insert(node);
		xmlWriter.endElement();
		xmlWriter.endElement();
		xmlWriter.characterData("character data");
		xmlWriter.endElement();

		StringWriter out= new StringWriter();
		CXmlUtilDOM.exportXmlPretty(out, xmlWriter.getRoot(), "UTF-8", false);
		System.out.println(out.toString());
		
	}
	
}
