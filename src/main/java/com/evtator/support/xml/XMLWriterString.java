package com.evtator.support.xml;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Write XML tree using event methods
 */
public class XMLWriterString implements XMLWriter {
	/**
	 * Target for all output. With the no-argument constructor it is a StringWriter, so toString()
	 * returns the document built so far.
	 */
	private Writer out;
	/**
	 * Depth of the innermost open element. -1 means no element is open, so content goes straight
	 * to the writer.
	 */
	private int level;
	private Stack<String> elementNames;
	/**
	 * Bit n is set once the start tag of the open element at depth n has been closed with '>'.
	 * While it is clear, attributes may still be appended to that tag.
	 */
	private BitSet hasChilds;

	/**
	 * Allow defining prefixes for namespace URIs
	 */
	private Hashtable<String, String> namespaceURIs;

	/**
	 * Preloads the two reserved prefixes, so namespaceAttribute("xml") or ("xmlns") works without
	 * calling defineNamespaceURI.
	 */
	private void initNamespaceURIs() {
		namespaceURIs = new Hashtable<String, String>();
		namespaceURIs.put("xml", "http://www.w3.org/XML/1998/namespace");
		namespaceURIs.put("xmlns", "http://www.w3.org/2000/xmlns/");
	}

	/**
	 * Create a new XmlWriterString
	 */
	public XMLWriterString() {
		out = new StringWriter();
		level = -1;
		elementNames = new Stack<String>();
		hasChilds = new BitSet();
		initNamespaceURIs();
	}

	/**
	 * Create a new XmlWriterString
	 */
	public XMLWriterString(Writer out) {
		this.out = out;
		level = -1;
		elementNames = new Stack<String>();
		hasChilds = new BitSet();
		initNamespaceURIs();
	}

	/**
	 * Get current writer.
	 */
	public Writer getWriter() {
		return out;
	}

	/**
	 * Escape and write element content.  The characters
	 *         "&amp;", "&lt;" and "&gt;" are escaped, characters
	 *         below 0x20 except 0x0D, 0x0A and 0x09 are dropped.
	 * @param out writer to write to
	 * @param value element content
	 */
	private static final void writeEscapedElement(Writer out, Object value) throws IOException {
		// nothing to write for null content
		if (value == null) {
			return;
		}
		// escape element content / characters
		String s = value.toString();
		int len = s.length();
		for (int i=0; i<len; i++) {
			char ch = s.charAt(i);
			if (ch == '&') {
				out.write("&amp;");
			} else if (ch == '<') {
				out.write("&lt;");
			} else if (ch == '>') {
				out.write("&gt;");
			} else if (ch < 0x20) {
				// other control characters are dropped
				if (ch == '\r' || ch == '\n' || ch == '\t') {
					out.write(ch);
				}
			} else {
				out.write(ch);
			}
		}
	}

	/**
	 * Escape and write an attribute value.  The characters
	 *         "&amp;", "&lt;", "&gt;", "&quot;" and "&apos;" are escaped,
	 *         0x0D, 0x0A and 0x09 are written as character references and
	 *         other characters below 0x20 are dropped.
	 * @param out writer to write to
	 * @param value attribute value
	 * @exception IOException if exception occured while writing value to stream
	 */
	private static final void writeEscapedAttr(Writer out, Object value) throws IOException {
		// skip null values
		if (value == null) {
			return;
		}
		String s = value.toString();
		if (s == null) {
			return;
		}
		// escape attribute content / characters
		int len = s.length();
		for (int i=0; i<len; i++) {
			char ch = s.charAt(i);
			if (ch == '&') {
				out.write("&amp;");
			} else if (ch == '<') {
				out.write("&lt;");
			} else if (ch == '>') {
				out.write("&gt;");
			} else if (ch == '\"') {
				out.write("&quot;");
			} else if (ch == '\'') {
				out.write("&apos;");
			} else if (ch < 0x20) {
				// other control characters are dropped
				if (ch == '\r' || ch == '\n' || ch == '\t') {
					out.write("&#");
					out.write(Integer.toString(ch));
					out.write(';');
				}
			} else {
				out.write(ch);
			}
		}
	}

	/**
	 * Define namespace URI for prefix.
	 * <p>This can either be a newly defined namespace URI or an existing.  There is no default URI mapping.
	 * The defined URI is written by <code>namespaceAttribute()</code>.
	 * @param prefix the namespace prefix
	 * @param namespaceURI the namespace URI to uniquely identify namespace
	 * @see #namespaceAttribute
	 */
	@Override
	public void defineNamespaceURI(String prefix, String namespaceURI) {
		// Later definitions replace earlier ones for the same prefix, including "xml". Hashtable
		// throws NullPointerException on a null prefix or URI.
		namespaceURIs.put(prefix, namespaceURI);
	}

	public void writeHeader() throws IOException {
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	}

	/**
	 * Start a new element.  All attributes need to be written immediately afterwards.  See {@link #attribute}.
	 *
	 * @param qName qualified name of the element
	 */
	@Override
	public void startElement(String qName) throws IOException {
		// Writing a child ends the parent's open start tag. This means the parent can take no more
		// attributes after this point.
		if (level >= 0) {
			if (!hasChilds.get(level)) out.write('>');
			hasChilds.set(level);	// element is new child of parent element
		}
		// The new element's start tag is left open, without '>', so attribute() can append to it.
		level++;
		elementNames.push(qName);
		hasChilds.clear(level);		// element has no childs yet

		// write element tag
		out.write('<');
		out.write(qName);
	}

	public void startElement(String uri, String qName) throws IOException {
		startElement(qName);
	}

	/**
	 * Terminate an element. Content or elements (e.g. childs) need to be
	 *   written to the output stream prior to calling this method.
	 */
	@Override
	public void endElement() throws IOException {
		// write end tag
		String qName = elementNames.pop();
		// An element with no content is self-closed. For example, startElement("a"),
		// attribute("x", "1"), endElement() gives <a x="1"/>. Adding characterData("t") before
		// endElement() gives <a x="1">t</a>.
		if (hasChilds.get(level)) {
			out.write("</");
			out.write(qName);
			out.write('>');
		} else {
			out.write("/>");
		}
		level--;
	}

	@Override
	public void characterData(String data) throws IOException {
		// Closes the parent's start tag first. All content writers below follow the same rule.
		if (level >= 0) {
			if (!hasChilds.get(level)) out.write('>');
			hasChilds.set(level);	// element is new child of parent element
		}
		writeEscapedElement(out, data);
	}

	@Override
	public void processingInstruction(String target, String data) throws IOException {
		if (level >= 0) {
			if (!hasChilds.get(level)) out.write('>');
			hasChilds.set(level);	// element is new child of parent element
		}
		out.write("<?");
		out.write(target);
		out.write(' ');
		out.write(data);
		out.write("?>");
	}

	/**
	 * Write an XML comment between elements or before/after root element.
	 * <p>NOTE: The comment cannot be inside an element which has not been closed yet or inside a CDATA section.
	 *
	 * @param comment comment text
	 * @exception IOException if exception occured while writing value to stream
	 */
	@Override
	public void comment(String comment) throws IOException {
		if (level >= 0) {
			if (!hasChilds.get(level)) out.write('>');
			hasChilds.set(level);	// element is new child of parent element
		}
		// A null comment writes an empty comment, "<!---->".
		out.write("<!--");
		if (comment != null) {
			out.write(comment);
		}
		out.write("-->");
	}

	/**
	 * Write an attribute with associated value.  Value rendered as string via <code>Object.toString()</code> and escaped.
	 *
	 * @param qName qualified name of the attribute
	 * @param value attribute value
	 */
	@Override
	public void attribute(String qName, Object value) throws IOException {
		if (value == null) return;
		out.write(' ');
		out.write(qName);
		out.write('=');
		out.write('"');
		writeEscapedAttr(out, value);
		out.write('"');
	}


	public void attribute(String uri, String qName, Object value) throws IOException {
		attribute(qName, value);
	}

	/**
	 * Write a namespace attribute for given namespace prefix.  Uses previously set via {@link #defineNamespaceURI}
	 *
	 * @param prefix the namespace prefix
	 * @exception IOException if exception occured while writing value to stream
	 * @exception IllegalArgumentException if namespaceURI was not defined
	 */
	@Override
	public void namespaceAttribute(String prefix) throws IOException {
		// Throws for any prefix not defined through defineNamespaceURI and not preloaded.
		String namespaceURI = namespaceURIs.get(prefix);
		if (namespaceURI == null) {
			throw new IllegalArgumentException("namespaceURI undefined for prefix: " + prefix);
		}
		out.write(" xmlns:");
		out.write(prefix);
		out.write("=\"");
		out.write(namespaceURI);
		out.write("\"");
	}

	/**
	 * Write a xml string as child of current position
	 */
	@Override
	public void insert(String insertXml) throws IOException {
		if (level >= 0) {
			if (!hasChilds.get(level)) out.write('>');
			hasChilds.set(level);	// element is new child of parent element
		}
		// The string is written as is, with no escaping. It must already be well-formed markup.
		out.write(insertXml);
	}

	/**
	 * Write a xml dom node as child of current position
	 */
	@Override
	public void insert(org.w3c.dom.Node insertNode) throws IOException {
		if (level >= 0) {
			if (!hasChilds.get(level)) out.write('>');
			hasChilds.set(level);	// element is new child of parent element
		}
		CXmlUtilDOM.exportXml(out, insertNode, null, false);
	}

	/**
	 * Write a cxml node as child of current position
	 */
	@Override
	public void insert(AXml insertNode) throws IOException {
		if (level >= 0) {
			if (!hasChilds.get(level)) out.write('>');
			hasChilds.set(level);	// element is new child of parent element
		}
		CXmlUtil.exportXml(out, insertNode, null, false);
	}

	/**
	 * Return XML document converted to String
	 */
	@Override
	public String toString() {
		return out.toString();
	}

	// for tests
	public static void main(String[] args) throws Exception {
		StringWriter out = new StringWriter();
		XMLWriterString xmlWriter = new XMLWriterString(out);
		xmlWriter.defineNamespaceURI("new-val", "http://xml.vendor.example/xml/3.0.0/new-value");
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
		AXml insertXml = AXml.createElement("insertCXml");
		insertXml.put("@name", "inserted");
		xmlWriter.insert(insertXml);
		xmlWriter.endElement();
		xmlWriter.endElement();
		xmlWriter.characterData("character data");
		xmlWriter.endElement();
		System.out.println(out.toString());
	}

}
