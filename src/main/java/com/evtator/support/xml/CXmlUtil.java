package com.evtator.support.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Utility class for CXml trees: parsing, export, path steps, normalization and DOM conversion.
 */
public final class CXmlUtil {

	private static final String INDENT = "  ";

	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private static final String LEXICAL_HANDLER = "http://xml.org/sax/properties/lexical-handler";
	private static final String DECL_HANDLER = "http://xml.org/sax/properties/declaration-handler";

	/**
	 * HTML elements that have no end tag.
	 */
	private static final Set<String> HTML_VOID_ELEMENTS = new HashSet<String>(Arrays.asList(
		"area", "base", "br", "col", "hr", "img", "input", "link", "meta",
		"basefont", "frame", "isindex", "param"));

	/**
	 * A factory is not thread-safe, so each thread keeps its own.
	 */
	private static ThreadLocal<SAXParserFactory> saxParserFactory = new ThreadLocal<SAXParserFactory>();

	private CXmlUtil() {}

	/**
	 * Options for {@link CXmlUtil#exportXml(ExportOptions, Writer, AXml)}.
	 */
	public static class ExportOptions {
		private String encodingXMLHeader;
		private boolean asHtml;
		boolean sortAttributes;
		/** 0: compact, 1: pretty, 2: long */
		int layout;

		public ExportOptions() {}

		ExportOptions(String encodingXMLHeader, boolean sortAttributes, int layout) {
			this.encodingXMLHeader = encodingXMLHeader;
			this.sortAttributes = sortAttributes;
			this.layout = layout;
		}

		/**
		 * Writes an XML declaration with this encoding; null writes none.
		 */
		public ExportOptions setEncodingXMLHeader(String encodingXMLHeader) {
			this.encodingXMLHeader = encodingXMLHeader;
			return this;
		}

		/**
		 * HTML output: no XML declaration, void elements without end tag, other empty elements
		 * with an explicit end tag.
		 */
		public ExportOptions setAsHtml(boolean asHtml) {
			this.asHtml = asHtml;
			return this;
		}
	}

	// = = = =  parsing = = = =

	public static CXml parse(String xmlText) throws IOException, SAXException {
		return parse(new InputSource(new StringReader(xmlText)));
	}

	public static CXml parse(byte[] xmlBytes) throws IOException, SAXException {
		return parse(new InputSource(new ByteArrayInputStream(xmlBytes)));
	}

	public static CXml parse(InputStream in) throws IOException, SAXException {
		return parse(new InputSource(in));
	}

	public static CXml parse(File file) throws IOException, SAXException {
		InputStream in = new java.io.FileInputStream(file);
		try {
			InputSource source = new InputSource(in);
			source.setSystemId(file.toURI().toString());
			return parse(source);
		} finally {
			in.close();
		}
	}

	public static CXml parse(URL url) throws IOException, SAXException {
		InputStream in = url.openStream();
		try {
			InputSource source = new InputSource(in);
			source.setSystemId(url.toString());
			return parse(source);
		} finally {
			in.close();
		}
	}

	/**
	 * Parses the source into a CXml tree. The root element is returned; its parent is the
	 * "#document" node, which also holds comments and processing instructions outside the root.
	 */
	private static CXml parse(InputSource source) throws IOException, SAXException {
		XMLReader reader;
		try {
			SAXParserFactory factory = saxParserFactory.get();
			if (factory == null) {
				factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.setValidating(false);
				// xmlns declarations are kept as plain attributes
				factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				saxParserFactory.set(factory);
			}
			reader = factory.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		CXmlSAXContentHandler handler = new CXmlSAXContentHandler();
		reader.setContentHandler(handler);
		reader.setProperty(LEXICAL_HANDLER, handler);
		reader.setProperty(DECL_HANDLER, handler);
		reader.setErrorHandler(new ErrorHandler() {
			public void warning(SAXParseException e) {
			}

			public void error(SAXParseException e) throws SAXException {
				throw new SAXException(message("XML error", e), e);
			}

			public void fatalError(SAXParseException e) throws SAXException {
				throw new SAXException(message("XML fatal error", e), e);
			}
		});
		reader.parse(source);
		return (CXml) handler.getRoot();
	}

	private static String message(String kind, SAXParseException e) {
		return kind + " (line=" + e.getLineNumber() + ", column=" + e.getColumnNumber() + "): " + e.getMessage();
	}

	/**
	 * SAX handler that builds a CXml tree. Text, CDATA, comments and processing instructions are
	 * kept as they are; a DOCTYPE becomes a "!DOCTYPE" node holding its name, external id and
	 * internal subset.
	 */
	public static class CXmlSAXContentHandler extends DefaultHandler2 {
		private CXml document;
		private CXml current;
		private CXml root;
		private final StringBuilder text = new StringBuilder();
		private boolean inCDATA;
		private boolean inDTD;
		private int externalSubsetDepth;
		private StringBuilder internalSubset;
		private CXml doctype;

		public CXmlSAXContentHandler() {
			reset();
		}

		/**
		 * @return the root element of the last parsed document (its parent is the document node)
		 */
		public AXml getRoot() {
			return root;
		}

		public void reset() {
			document = CXml.createDocument();
			current = document;
			root = null;
			text.setLength(0);
			inCDATA = false;
			inDTD = false;
			externalSubsetDepth = 0;
			internalSubset = null;
			doctype = null;
		}

		private void flushText() {
			if (text.length() > 0) {
				current.appendChild(inCDATA ? CXml.createCDATASection(text.toString()) : CXml.createTextNode(text.toString()));
				text.setLength(0);
			}
		}

		@Override
		public void startDocument() {
			if (root != null) {
				reset();
			}
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			flushText();
			CXml element = CXml.createElement(qName);
			int n = atts.getLength();
			for (int i = 0; i < n; i++) {
				element.appendAttribute(atts.getQName(i), atts.getValue(i));
			}
			current.appendChild(element);
			if (current == document) {
				root = element;
			}
			current = element;
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			flushText();
			current = current.getParentNode();
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (!inDTD) {
				text.append(ch, start, length);
			}
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length) {
			characters(ch, start, length);
		}

		@Override
		public void processingInstruction(String target, String data) {
			if (inDTD) {
				return;
			}
			flushText();
			current.appendChild(CXml.createProcessingInstruction(target, data));
		}

		@Override
		public void comment(char[] ch, int start, int length) {
			if (inDTD) {
				if (externalSubsetDepth == 0 && internalSubset != null) {
					internalSubset.append("<!--").append(ch, start, length).append("-->");
				}
				return;
			}
			flushText();
			current.appendChild(CXml.createComment(new String(ch, start, length)));
		}

		@Override
		public void startCDATA() {
			flushText();
			inCDATA = true;
		}

		@Override
		public void endCDATA() {
			// an empty section still gives a node
			if (text.length() == 0) {
				current.appendChild(CXml.createCDATASection(""));
			}
			flushText();
			inCDATA = false;
		}

		@Override
		public void startDTD(String name, String publicId, String systemId) {
			inDTD = true;
			StringBuilder value = new StringBuilder(name);
			if (publicId != null) {
				value.append(" PUBLIC \"").append(publicId).append("\" \"").append(systemId).append('"');
			} else if (systemId != null) {
				value.append(" SYSTEM \"").append(systemId).append('"');
			}
			doctype = CXml.createDocType(value.toString());
			internalSubset = new StringBuilder();
			current.appendChild(doctype);
		}

		@Override
		public void endDTD() {
			inDTD = false;
			if (internalSubset.length() > 0) {
				doctype.setNodeValue(doctype.getNodeValue() + " [ " + internalSubset + " ]");
			}
			internalSubset = null;
		}

		@Override
		public void startEntity(String name) {
			if (inDTD && name.equals("[dtd]") || externalSubsetDepth > 0) {
				externalSubsetDepth++;
			}
		}

		@Override
		public void endEntity(String name) {
			if (externalSubsetDepth > 0) {
				externalSubsetDepth--;
			}
		}

		private void decl(String decl) {
			if (internalSubset != null && externalSubsetDepth == 0) {
				internalSubset.append(decl);
			}
		}

		@Override
		public void elementDecl(String name, String model) {
			decl("<!ELEMENT " + name + " " + model + ">");
		}

		@Override
		public void attributeDecl(String eName, String aName, String type, String mode, String value) {
			decl("<!ATTLIST " + eName + " " + aName + " " + type + (mode != null ? " " + mode : "")
				+ (value != null ? " \"" + value.replace("\"", "&#34;") + "\"" : "") + ">");
		}

		@Override
		public void internalEntityDecl(String name, String value) {
			decl("<!ENTITY " + (name.startsWith("%") ? "% " + name.substring(1) : name) + " \""
				+ value.replace("&", "&#38;").replace("%", "&#37;").replace("\"", "&#34;") + "\">");
		}

		@Override
		public void externalEntityDecl(String name, String publicId, String systemId) {
			decl("<!ENTITY " + (name.startsWith("%") ? "% " + name.substring(1) : name)
				+ (publicId != null ? " PUBLIC \"" + publicId + "\" \"" : " SYSTEM \"") + systemId + "\">");
		}
	}

	/**
	 * Returns an XMLReader that validates against the XML schemas (*.xsd) found in schemaDir. The
	 * caller sets handlers, including the lexical handler property.
	 */
	public static XMLReader getValidatingXMLReader(String schemaDir) throws SAXException {
		File[] xsdFiles = new File(schemaDir).listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".xsd");
			}
		});
		if (xsdFiles == null || xsdFiles.length == 0) {
			throw new SAXException("no XML schema found in " + schemaDir);
		}
		Arrays.sort(xsdFiles);
		Source[] sources = new Source[xsdFiles.length];
		for (int i = 0; i < xsdFiles.length; i++) {
			sources[i] = new StreamSource(xsdFiles[i]);
		}
		SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setSchema(schemaFactory.newSchema(sources));
		try {
			factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			return factory.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	// = = = =  export = = = =

	public static void exportXml(Writer out, AXml node, String encodingXMLHeader, boolean sortAttributes) throws IOException {
		exportXml(new ExportOptions(encodingXMLHeader, sortAttributes, 0), out, node);
	}

	/**
	 * Same layout as {@link CXmlUtilDOM#exportXmlPretty(Writer, org.w3c.dom.Node, String, boolean)}.
	 */
	public static void exportXmlPretty(Writer out, AXml node, String encodingXMLHeader, boolean sortAttributes) throws IOException {
		exportXml(new ExportOptions(encodingXMLHeader, sortAttributes, 1), out, node);
	}

	/**
	 * Pretty layout with each attribute on its own line.
	 */
	public static void exportXmlLong(Writer out, AXml node, String encodingXMLHeader, boolean sortAttributes) throws IOException {
		exportXml(new ExportOptions(encodingXMLHeader, sortAttributes, 2), out, node);
	}

	public static void exportXml(ExportOptions options, Writer out, AXml node) throws IOException {
		if (node == null) {
			throw new NullPointerException("root node is null");
		}
		if (options.encodingXMLHeader != null && !options.asHtml) {
			out.write("<?xml version=\"1.0\" encoding=\"" + options.encodingXMLHeader + "\"?>");
			if (options.layout != 0) {
				out.write(LINE_SEPARATOR);
			}
		}
		export(options, out, node, "");
	}

	private static void export(ExportOptions options, Writer out, AXml node, String indent) throws IOException {
		final boolean compact = options.layout == 0;
		final String nl = compact ? "" : LINE_SEPARATOR;
		if (compact) {
			indent = "";
		}
		Object value;
		switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				out.write(indent);
				out.write('<');
				out.write(node.getNodeName());
				writeAttributes(options, out, node, nl + indent + INDENT);
				AXml child = node.getFirstChild();
				if (child != null) {
					out.write('>');
					out.write(nl);
					for (; child != null; child = child.getNextSibling()) {
						export(options, out, child, indent + INDENT);
					}
					out.write(indent);
					out.write("</");
					out.write(node.getNodeName());
					out.write('>');
				} else if (!options.asHtml) {
					out.write("/>");
				} else if (HTML_VOID_ELEMENTS.contains(node.getNodeName().toLowerCase())) {
					out.write('>');
				} else {
					out.write("></");
					out.write(node.getNodeName());
					out.write('>');
				}
				out.write(nl);
				break;
			case Node.TEXT_NODE:
				out.write(indent);
				value = node.getNodeValueObject();
				if (value != null) {
					CXmlUtilDOM.writeEscapedElement(out, value.toString());
				}
				out.write(nl);
				break;
			case Node.CDATA_SECTION_NODE: // never indented
				out.write("<![CDATA[");
				String s = node.getNodeValue();
				if (s != null) {
					int index;
					// "]]>" is split across two sections, so the text survives a reparse
					while ((index = s.indexOf("]]>")) >= 0) {
						out.write(s.substring(0, index + 2));
						out.write("]]><![CDATA[");
						s = s.substring(index + 2);
					}
					out.write(s);
				}
				out.write("]]>");
				out.write(nl);
				break;
			case Node.COMMENT_NODE:
				out.write(indent);
				out.write("<!--");
				value = node.getNodeValueObject();
				if (value != null) {
					out.write(value.toString());
				}
				out.write("-->");
				out.write(nl);
				break;
			case Node.DOCUMENT_TYPE_NODE:
				out.write(indent);
				out.write("<!DOCTYPE ");
				value = node.getNodeValueObject();
				if (value != null) {
					out.write(value.toString());
				}
				out.write('>');
				out.write(nl);
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
				if (!"xml".equals(node.getProcessingInstructionTarget())) {
					out.write(indent);
					out.write('<');
					out.write(node.getNodeName());
					out.write(' ');
					value = node.getNodeValueObject();
					if (value != null) {
						out.write(value.toString());
					}
					out.write("?>");
					out.write(nl);
				}
				break;
			case Node.DOCUMENT_FRAGMENT_NODE:
			case Node.DOCUMENT_NODE:
				for (AXml c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
					export(options, out, c, indent + INDENT);
				}
				break;
			default:
		}
	}

	private static void writeAttributes(ExportOptions options, Writer out, AXml node, String longIndent) throws IOException {
		// the iterator may hand out one reused attribute node, so names and values are copied
		List<Object[]> attrs = new ArrayList<Object[]>();
		for (Node attr : node.getAttributes()) {
			if (attr.getNodeValueObject() != null) {
				attrs.add(new Object[] { attr.getNodeName(), attr.getNodeValueObject() });
			}
		}
		if (options.sortAttributes) {
			Collections.sort(attrs, new Comparator<Object[]>() {
				public int compare(Object[] a, Object[] b) {
					return ((String) a[0]).compareTo((String) b[0]);
				}
			});
		}
		for (Object[] attr : attrs) {
			if (options.layout == 2) {
				out.write(longIndent);
			}
			if (attr[1] instanceof AttributeWriter) {
				((AttributeWriter) attr[1]).writeEscapedAttr(out, (String) attr[0]);
			} else {
				writeEscapedAttr(out, null, (String) attr[0], attr[1]);
			}
		}
	}

	/**
	 * Writes ' ' + prefix + qName + '="' + escaped value + '"'. A null value writes nothing.
	 *
	 * @param prefix optional prefix that already ends with ':'
	 */
	public static void writeEscapedAttr(Writer out, String prefix, String qName, Object value) throws IOException {
		if (value == null) {
			return;
		}
		out.write(' ');
		if (prefix != null) {
			out.write(prefix);
		}
		out.write(qName);
		out.write("=\"");
		CXmlUtilDOM.writeEscapedAttr(out, value.toString());
		out.write('"');
	}

	// = = = =  values = = = =

	/**
	 * A java.util.Date that is not an XsDateTime becomes an XsDateTime; other values are returned
	 * unchanged.
	 */
	public static Object wrapDateObject(Object value) {
		if (value instanceof Date && !(value instanceof XsDateTime)) {
			return XsDateTime.fromDate((Date) value);
		}
		return value;
	}

	/**
	 * Converts an attribute value to XML: an AXml is returned as is, a String is parsed.
	 */
	public static AXml convert2Xml(Object value, String attrName) throws IOException, SAXException {
		if (value == null || value instanceof AXml) {
			return (AXml) value;
		}
		if (value instanceof String) {
			return parse((String) value);
		}
		throw new IllegalArgumentException("attribute " + attrName + " holds no XML: " + value.getClass().getName());
	}

	public static String getPostfixName(String name) {
		return AXml.getPostfixName(name);
	}

	public static List<String> parseExpression(String expr) {
		return BXmlStore.parseExpression(expr);
	}

	// = = = =  path access = = = =

	/**
	 * Takes one step of a path: "name", "ns:name", "name&lt;n&gt;" (0-based), "name&lt;*&gt;" (a new
	 * element), "name[a='v',b='w']" (first element with all these attribute values) or "^" (the
	 * parent). With add, missing elements are created.
	 *
	 * @return the node found or created, or null
	 */
	public static AXml findPart(AXml node, String fullKey, String segment, boolean add, AXml insertElement) {
		if (segment.length() == 0) {
			return node;
		}
		if (segment.equals("^")) {
			return node.getParentNode();
		}
		String qName = segment;
		int openIdx = segment.indexOf('[');
		if (openIdx >= 0) {
			int closeIdx = segment.lastIndexOf(']');
			if (closeIdx < 0) {
				throw new IllegalArgumentException("closing ']' missing in '" + fullKey + "'");
			}
			List<String> attrValues = parseExpression(segment.substring(openIdx + 1, closeIdx));
			qName = segment.substring(0, openIdx);
			for (AXml child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(qName)) {
					boolean match = true;
					for (int i = 0; i < attrValues.size() && match; i += 2) {
						match = attrValues.get(i + 1).equals(child.getAttr(attrValues.get(i)));
					}
					if (match) {
						return child;
					}
				}
			}
			if (!add) {
				return null;
			}
			AXml child = node.appendNewChild(qName);
			for (int i = 0; i < attrValues.size(); i += 2) {
				child.setAttr(attrValues.get(i), attrValues.get(i + 1));
			}
			return child;
		}
		int index = 0;
		int ltIdx = segment.indexOf('<');
		if (ltIdx >= 0) {
			int gtIdx = segment.indexOf('>', ltIdx);
			if (gtIdx < 0) {
				throw new IllegalArgumentException("closing '>' missing in '" + fullKey + "'");
			}
			String indexString = segment.substring(ltIdx + 1, gtIdx);
			qName = segment.substring(0, ltIdx);
			if (indexString.equals("*")) {
				return add ? node.appendNewChild(qName) : null;
			}
			try {
				index = Integer.parseInt(indexString);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("illegal index in '" + fullKey + "'");
			}
		}
		int count = 0;
		for (AXml child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(qName)) {
				if (count == index) {
					return child;
				}
				count++;
			}
		}
		if (!add) {
			return null;
		}
		AXml child = null;
		for (; count <= index; count++) {
			child = node.appendNewChild(qName);
		}
		return child;
	}

	// = = = =  normalize = = = =

	/**
	 * Merges adjacent text nodes and adjacent CDATA sections, trims them and removes those that
	 * hold only whitespace. Nothing inside an xml:space="preserve" scope is changed.
	 */
	public static void normalize(AXml node) {
		normalize(node, false);
	}

	private static void normalize(AXml node, boolean preserve) {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			String xmlSpace = node.getAttr("xml:space");
			if ("preserve".equals(xmlSpace)) {
				preserve = true;
			} else if ("default".equals(xmlSpace)) {
				preserve = false;
			}
		}
		AXml next;
		for (AXml child = node.getFirstChild(); child != null; child = next) {
			next = child.getNextSibling();
			int type = child.getNodeType();
			if (type == Node.ELEMENT_NODE) {
				normalize(child, preserve);
			} else if ((type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) && !preserve) {
				StringBuilder value = new StringBuilder();
				if (child.getNodeValue() != null) {
					value.append(child.getNodeValue());
				}
				while (next != null && next.getNodeType() == type) {
					AXml merged = next;
					next = next.getNextSibling();
					if (merged.getNodeValue() != null) {
						value.append(merged.getNodeValue());
					}
					merged.remove();
				}
				String trimmed = value.toString().trim();
				if (trimmed.length() == 0) {
					child.remove();
				} else if (!trimmed.equals(child.getNodeValue())) {
					child.setNodeValue(trimmed);
				}
			}
		}
	}

	// = = = =  DOM conversion = = = =

	/**
	 * @return a fresh (not namespace aware) DocumentBuilder
	 */
	public static DocumentBuilder getDocBuilder() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static AXml newDocument() {
		return AXml.createDocument();
	}

	/**
	 * Builds a DOM document of the given node: a document node gives all its children, any other
	 * node becomes the document's content.
	 */
	public static Document toDOM(AXml xml) {
		Document doc = CXmlUtilDOM.newDocument();
		if (xml.getNodeType() == Node.DOCUMENT_NODE) {
			for (AXml child = xml.getFirstChild(); child != null; child = child.getNextSibling()) {
				appendDOM(doc, doc, child);
			}
		} else {
			appendDOM(doc, doc, xml);
		}
		return doc;
	}

	/**
	 * @return a fragment of owner holding DOM copies of the children of cmd
	 */
	public static DocumentFragment toDOMFragment(AXml cmd, Document owner) {
		DocumentFragment fragment = owner.createDocumentFragment();
		for (AXml child = cmd.getFirstChild(); child != null; child = child.getNextSibling()) {
			appendDOM(owner, fragment, child);
		}
		return fragment;
	}

	private static void appendDOM(Document doc, org.w3c.dom.Node parent, AXml node) {
		org.w3c.dom.Node domNode;
		switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element element = doc.createElement(node.getNodeName());
				for (Node attr : node.getAttributes()) {
					String value = attr.getNodeValue();
					if (value != null) {
						element.setAttribute(attr.getNodeName(), value);
					}
				}
				for (AXml child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
					appendDOM(doc, element, child);
				}
				domNode = element;
				break;
			case Node.TEXT_NODE:
				domNode = doc.createTextNode(nonNull(node.getNodeValue()));
				break;
			case Node.CDATA_SECTION_NODE:
				domNode = doc.createCDATASection(nonNull(node.getNodeValue()));
				break;
			case Node.COMMENT_NODE:
				domNode = doc.createComment(nonNull(node.getNodeValue()));
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
				domNode = doc.createProcessingInstruction(node.getProcessingInstructionTarget(), nonNull(node.getNodeValue()));
				break;
			case Node.DOCUMENT_FRAGMENT_NODE:
			case Node.DOCUMENT_NODE:
				for (AXml child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
					appendDOM(doc, parent, child);
				}
				return;
			default: // a DOCTYPE can't be added to an existing DOM document
				return;
		}
		parent.appendChild(domNode);
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Converts a DOM document. The root element is returned; its parent is a "#document" node
	 * that also holds the comments and processing instructions outside the root.
	 */
	public static AXml toCXml(Document doc) {
		AXml document = AXml.createDocument();
		AXml root = null;
		for (org.w3c.dom.Node child = doc.getFirstChild(); child != null; child = child.getNextSibling()) {
			AXml xml = toCXmlNode(child);
			if (xml != null) {
				document.appendChild(xml);
				if (xml.getNodeType() == Node.ELEMENT_NODE) {
					root = xml;
				}
			}
		}
		return root;
	}

	/**
	 * Converts a DOM element into a parentless CXml element.
	 */
	public static AXml toCXml(Element element) {
		return toCXmlNode(element);
	}

	private static AXml toCXmlNode(org.w3c.dom.Node node) {
		switch (node.getNodeType()) {
			case org.w3c.dom.Node.ELEMENT_NODE:
				AXml xml = AXml.createElement(node.getNodeName());
				NamedNodeMap attrs = node.getAttributes();
				for (int i = 0; i < attrs.getLength(); i++) {
					org.w3c.dom.Node attr = attrs.item(i);
					xml.appendAttribute(attr.getNodeName(), attr.getNodeValue());
				}
				for (org.w3c.dom.Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
					AXml c = toCXmlNode(child);
					if (c != null) {
						xml.appendChild(c);
					}
				}
				return xml;
			case org.w3c.dom.Node.TEXT_NODE:
				return AXml.createTextNode(node.getNodeValue());
			case org.w3c.dom.Node.CDATA_SECTION_NODE:
				return AXml.createCDATASection(node.getNodeValue());
			case org.w3c.dom.Node.COMMENT_NODE:
				return AXml.createComment(node.getNodeValue());
			case org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE:
				return AXml.createProcessingInstruction(node.getNodeName(), node.getNodeValue());
			default:
				return null;
		}
	}

	// = = = =  comparison = = = =

	/**
	 * Structural comparison: same node types, names, string values, attributes (in any order)
	 * and children.
	 */
	public static boolean isEqualXml(AXml expected, AXml actual) {
		if (expected == null || actual == null) {
			return expected == actual;
		}
		if (expected.getNodeType() != actual.getNodeType()
			|| !equalStrings(expected.getNodeName(), actual.getNodeName())
			|| !equalStrings(expected.getNodeValue(), actual.getNodeValue())
			|| !isEqualAttributes(expected, actual)) {
			return false;
		}
		AXml e = expected.getFirstChild();
		AXml a = actual.getFirstChild();
		for (; e != null && a != null; e = e.getNextSibling(), a = a.getNextSibling()) {
			if (!isEqualXml(e, a)) {
				return false;
			}
		}
		return e == null && a == null;
	}

	/**
	 * @return true if both nodes have the same attribute names with the same string values
	 */
	public static boolean isEqualAttributes(AXml xml1, AXml xml2) {
		Map<String, String> attrs1 = attributeMap(xml1);
		return attrs1.equals(attributeMap(xml2));
	}

	private static Map<String, String> attributeMap(AXml xml) {
		Map<String, String> attrs = new HashMap<String, String>();
		for (Node attr : xml.getAttributes()) {
			String value = attr.getNodeValue();
			if (value != null) {
				attrs.put(attr.getNodeName(), value);
			}
		}
		return attrs;
	}

	private static boolean equalStrings(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}

	// = = = =  localization = = = =

	/**
	 * Reads localized texts: each "entry" element below xml has a "key" attribute and the text as
	 * content; its language is the nearest xml:lang on the entry or an ancestor ("" if none).
	 * A later entry with the same language and key wins.
	 *
	 * @return properties keyed by language
	 */
	public static Map<String, Properties> getLocalizationPropsFromXml(AXml xml) {
		Map<String, Properties> result = new LinkedHashMap<String, Properties>();
		collectLocalization(xml, "", result);
		return result;
	}

	private static void collectLocalization(AXml node, String lang, Map<String, Properties> result) {
		for (AXml child = node.getFirstChildElement(); child != null; child = child.getNextSiblingElement()) {
			String childLang = child.getAttr("xml:lang") == null ? lang : child.getAttr("xml:lang");
			String key = child.getAttr("key");
			if (child.getNodeName().equals("entry") && key != null) {
				Properties props = result.get(childLang);
				if (props == null) {
					props = new Properties();
					result.put(childLang, props);
				}
				props.setProperty(key, child.getAllTextValues());
			} else {
				collectLocalization(child, childLang, result);
			}
		}
	}
}
