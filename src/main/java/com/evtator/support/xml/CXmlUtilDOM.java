package com.evtator.support.xml;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Utility class for DOM XMLs.
 */
public final class CXmlUtilDOM {

    /**
     * Two spaces are added per nesting level in pretty output.
     */
    private static String INDENT = "  ";

    /**
     * Each thread lazily gets and keeps its own builder, so one builder instance is never used by
     * two threads at once.
     */
    private static ThreadLocal<DocumentBuilder> docBuilder = new ThreadLocal<>();

    public static final String defaultEncoding = "UTF-8";
    public static final String defaultNamespaceURI = "http://www.evtator.com/xml/3.0.0/";

    // This are helper in order to determine the current ("this") system line separator.
    private static String lineSeparator = System.getProperty("line.separator");

    private CXmlUtilDOM() {}

    /**
     * Creates a new document.
     *
     * @return Newly created document object.
     */
    public static Document newDocument() {
        // The new document comes from the calling thread's builder.
        DocumentBuilder docBuilder = getDocBuilder();
        return docBuilder.newDocument();
    }

    /**
     * Error handler for XML parsing. Will throw an exception with current location data in the XML.
     */
    private static class CXmlErrorHandler implements ErrorHandler {

        private String getParseExceptionInfo(SAXParseException e) {
            // getSystemId may be null, in which case "URL=null" appears in the message.
            String info = "URL=" + e.getSystemId() + " Line=" + e.getLineNumber() +
                    " Column=" + e.getColumnNumber() + ", " + e.getMessage();
            return info;
        }

        /**
         * Receive notification of a parse warning. {@inheritDoc}
         * <p>
         * Will throw an exception with current location data in the XML.
         */
        @Override
        public void warning(SAXParseException e) throws SAXException {
            // Warnings are escalated to exceptions too, so any warning aborts the parse.
            throw new SAXException("XML Warning: " + getParseExceptionInfo(e));
        }

        /**
         * Receive notification of a parse error. {@inheritDoc}
         * <p>
         * Will throw an exception with current location data in the XML.
         */
        @Override
        public void error(SAXParseException e) throws SAXException {
            throw new SAXException("XML Error: " + getParseExceptionInfo(e));
        }

        /**
         * Receive notification of a parse fatal error. {@inheritDoc}
         * <p>
         * Will throw an exception with current location data in the XML.
         */
        @Override
        public void fatalError(SAXParseException e) throws SAXException {
            throw new SAXException("XML Fatal Error: " + getParseExceptionInfo(e));
        }

    }

    /**
     * Returns this thread's builder, creating it on first use. Callers must not hand it to other
     * threads.
     */
    public static DocumentBuilder getDocBuilder() {
        DocumentBuilder docBuilderOfThread = docBuilder.get();
        if (docBuilderOfThread == null) {
            docBuilderOfThread = CXmlUtil.getDocBuilder();
            // The handler is set once, when the thread's builder is created. Replacing it on a
            // returned builder changes it for every later caller on the same thread.
            docBuilderOfThread.setErrorHandler(new CXmlErrorHandler());
            docBuilder.set(docBuilderOfThread);
        }
        return docBuilderOfThread;
    }

    /**
     * Writes the specified String to the writer after escaping all illegal characters as defined
     * in the XML specification.
     * Illegal characters in XML:
     * <pre>
     *   '&' =&gt; "&amp;amp;"
     *   '<' =&gt; "&amp;lt;"
     *   '>' =&gt; "&amp;gt;"
     * </pre>
     * Illegal character codes in XML are dropped:
     * <pre>
     *   0x0 - 0x8
     *   0xb - 0xc
     *   0xe - 0x1f
     * </pre>
     * The legal characters 0xa (newline), 0xd (carriage return) and 0x9 (tab) are written unchanged.
     *
     * @param out   The writer to write the escaped characters.
     * @param s     The element String to be escaped and written.
     */
    public static void writeEscapedElement(Writer out, String s)
        throws IOException
    {
        if (s == null)
            return;

        int i, n;
        // pos marks the start of the run not yet written. Plain characters are copied in one
        // substring when an escaped or dropped character, or the end, is reached. Example: for
        // "a<b", the output is "a", then "&lt;", then "b".
        int pos = 0; // Position from last copy operation

        n = s.length();
        for (i = 0; i < n; i++) {
            // Only chars below 0x20 and the markup characters are changed. All others, including
            // surrogates, are written unchanged.
            char ch = s.charAt(i); // char is unsigned natural 0..65535
            if (ch == '&') {
                if (i > pos) {
                    out.write(s.substring(pos, i));
                }
                pos = i + 1;
                out.write("&amp;");
            } else if (ch == '<') {
                if (i > pos) {
                    out.write(s.substring(pos, i));
                }
                pos = i + 1;
                out.write("&lt;");
            } else if (ch == '>') {
                if (i > pos) {
                    out.write(s.substring(pos, i));
                }
                pos = i + 1;
                out.write("&gt;");
            } else if (ch < 0x20 && ch != '\r' && ch != '\n' && ch != '\t') {
                // Drop illegal control character.
                if (i > pos) {
                    out.write(s.substring(pos, i));
                }
                pos = i + 1;
            }
        }
        // pos stays 0 only when no character was escaped or dropped. If the last character was
        // escaped, pos equals the length and an empty string is written.
        if (pos > 0) {
            out.write(s.substring(pos));
        } else {
            out.write(s); // Normal/faster copy operation if nothing escaped.
        }
    }

    /**
     * Writes the specified String to the writer after instantly escaping all illegal characters as
     * defined in the XML specification in order to be written inside a start tag as attribute.
     * Illegal characters in XML:
     * <pre>
     *   '&' =&gt; "&amp;amp;"
     *   '<' =&gt; "&amp;lt;"
     *   '>' =&gt; "&amp;gt;"
     *   '"' =&gt; "&amp;quot;"
     *   '\'' =&gt; "&amp;apos;"
     * </pre>
     * Illegal character codes in XML are dropped:
     * <pre>
     *   0x0 - 0x8
     *   0xb - 0xc
     *   0xe - 0x1f
     * </pre>
     * The legal characters 0xa (newline), 0xd (carriage return) and 0x9 (tab) are written as
     * numeric character references (e.g. "&amp;#10;").
     *
     * @param out   The writer to write the escaped characters.
     * @param s     The attribute value String to be escaped and written.
     */
    public static void writeEscapedAttr(Writer out, String s)
        throws IOException
    {
        if (s == null)
            return;

        int i, n;
        // Same run-copy scheme as writeEscapedElement. Both quote kinds are escaped, so the value
        // fits inside either delimiter.
        int pos = 0; // Position from last copy operation

        n = s.length();
        for (i = 0; i < n; i++) {
            char ch = s.charAt(i); // char is unsigned natural 0..65535
            if (ch == '&') {
                if (i > pos) {
                    out.write(s.substring(pos, i));
                }
                pos = i + 1;
                out.write("&amp;");
            } else if (ch == '<') {
                if (i > pos) {
                    out.write(s.substring(pos, i));
                }
                pos = i + 1;
                out.write("&lt;");
            } else if (ch == '>') {
                if (i > pos) {
                    out.write(s.substring(pos, i));
                }
                pos = i + 1;
                out.write("&gt;");
            } else if (ch == '"') {
                if (i > pos) {
                    out.write(s.substring(pos, i));
                }
                pos = i + 1;
                out.write("&quot;");
            } else if (ch == '\'') {
                if (i > pos) {
                    out.write(s.substring(pos, i));
                }
                pos = i + 1;
                out.write("&apos;");
            } else if (ch < 0x20) {
                if (ch == '\r' || ch =='\n' || ch == '\t') {
                    if (i > pos) {
                        out.write(s.substring(pos, i));
                    }
                    pos = i + 1;
                    // Tab, newline and carriage return become "&#9;", "&#10;" and "&#13;". A
                    // parser normalizes literal whitespace in attribute values to spaces, so only
                    // the references keep these characters.
                    out.write("&#");
                    out.write(Integer.toString(ch));
                    out.write(';');
                } else {
                    // Drop illegal control character.
                    if (i > pos) {
                        out.write(s.substring(pos, i));
                    }
                    pos = i + 1;
                }
            }
        }
        if (pos > 0) {
            out.write(s.substring(pos));
        } else {
            out.write(s); // Normal/faster copy operation if nothing escaped.
        }
    }

    /**
     * Exports the DOM XML to a stream.
     *
     * @param out               DOM XML as String data printed to this writer.
     * @param node              Actual XML DOM (part) that will be exported as String data.
     * @param encodingXMLHeader Optional XML header.
     * @param sortAttributes    Flag to sort attribute list of tags.
     *
     * @throws IOException If writing fails.
     */
    public static void exportXml(Writer out, Node node, String encodingXMLHeader, boolean sortAttributes)
        throws IOException
    {
        if (node == null) {
            throw new NullPointerException("root node is null");
        }

        if (encodingXMLHeader != null) {
            // The header text is written as given, without escaping and without a line break.
            // Nothing checks that the writer really uses this encoding. Recursive calls pass null,
            // so only the top-level call writes it.
            out.write("<?xml version=\"1.0\" encoding=\"" + encodingXMLHeader + "\"?>");
        }

        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE :
                out.write('<');
                out.write(node.getNodeName()); // Start tag.

                // Go through attributes from start tag and add them to the String.
                if (node.hasAttributes()) {
                    NamedNodeMap attrs = node.getAttributes();
                    int nAttrs = attrs.getLength();
                    if (!sortAttributes) {
                        // No sorting.
                        for (int i = 0; i < nAttrs; i++) {
                            Node attr = attrs.item(i);
                            out.write(' ');
                            out.write(attr.getNodeName());
                            out.write("=\"");
                            writeEscapedAttr(out, attr.getNodeValue()); // Escape value.
                            out.write('"');
                        }
                    } else {
                        // With sorting.
                        String[] attrNames = new String[nAttrs];
                        for (int i = 0; i < nAttrs; i++) {
                            attrNames[i] = attrs.item(i).getNodeName();
                        }
                        // Names are ordered by String natural order, which is case-sensitive: "B"
                        // sorts before "a".
                        Arrays.sort(attrNames);
                        for (int i = 0; i < nAttrs; i++) {
                            // The lookup by qualified name finds the same attribute because names
                            // within one element's map are unique.
                            Node attr = attrs.getNamedItem(attrNames[i]);
                            out.write(' ');
                            out.write(attr.getNodeName());
                            out.write("=\"");
                            writeEscapedAttr(out, attr.getNodeValue()); // Escape value.
                            out.write('"');
                        }
                    }
                }

                // Child element nodes.
                Node child = node.getFirstChild();
                // Only an element with no child nodes of any kind is written self-closing. An
                // element holding an empty text node still gets separate start and end tags.
                if (child != null) {
                    out.write('>');
                    while (child != null) {
                        exportXml(out, child, null, sortAttributes);
                        child = child.getNextSibling();
                    }

                    out.write("</");
                    out.write(node.getNodeName()); // End tag.
                    out.write('>');
                } else {
                    out.write("/>");
                }
                break;

            case Node.PROCESSING_INSTRUCTION_NODE :
                ProcessingInstruction piNode = (ProcessingInstruction) node;
                // A processing instruction with target "xml" is never written, so the only
                // declaration in the output is the one from encodingXMLHeader.
                if (!"xml".equals(piNode.getTarget())) {
                    out.write("<?");
                    out.write(piNode.getTarget());
                    out.write(' ');
                    // A space is always written after the target, even when the data is empty.
                    out.write(piNode.getData());
                    out.write("?>");
                }
                break;

            case Node.CDATA_SECTION_NODE :
                out.write("<![CDATA[");
                String value = node.getNodeValue();
                // A null value still yields an empty section "<![CDATA[]]>".
                if (value != null) {
                    int index;
                    // Example: "a]]>b" is written as "<![CDATA[a]]]]><![CDATA[>b]]>". The first
                    // section ends after "a]]" and the second starts with ">b", so a parser reads
                    // back "a]]>b".
                    while ((index = value.indexOf("]]>")) >= 0) { // CDATA is closed not accepted in
                        // CDATA
                        out.write(value.substring(0, index + 2)); // Write until ']]'
                        out.write("]]><![CDATA["); // Start a new CDATA
                        value = value.substring(index + 2); // New CDATA continues with '>'
                    }
                    out.write(value); // Rest of: (value.substring(newSection))
                }
                out.write("]]>");
                break;

            case Node.TEXT_NODE :
                value = node.getNodeValue();
                if (value != null) { // Value can be null if empty
                    writeEscapedElement(out, value);
                }
                break;

            // At this point it's assumed that the node itself is not Node.ENTITY_REFERENCE_NODE!!!

            case Node.COMMENT_NODE :
                out.write("<!--");
                value = node.getNodeValue();
                if (value != null) {
                    // Comment text is written unchanged, without escaping.
                    out.write(value);
                }
                out.write("-->");
                break;

            case Node.DOCUMENT_FRAGMENT_NODE :
            case Node.DOCUMENT_NODE :
                if (node.getNodeType() == Node.DOCUMENT_NODE) {
                    child = node.getFirstChild();
                    while (child != null) {
                        exportXml(out, child, null, sortAttributes);
                        child = child.getNextSibling();
                    }
                } else { // Document fragment
                    child = node.getFirstChild();
                    while (child != null) {
                        exportXml(out, child, null, sortAttributes);
                        child = child.getNextSibling();
                    }
                }
                break;

            // Other node types, such as attribute, document type and entity reference nodes,
            // produce no output.
            default :
        }
    }

    /**
     * Exports the DOM XML to a stream "pretty" (with additional blanks).
     *
     * @param out               DOM XML as String data printed to this writer.
     * @param root              Actual XML DOM (part) that will be exported as String data.
     * @param encodingXMLHeader Optional XML header.
     * @param sortAttributes    Flag to sort attribute list of tags.
     *
     * @throws IOException If writing fails.
     */
    public static void exportXmlPretty(Writer out, Node root, String encodingXMLHeader,
        boolean sortAttributes) throws IOException
    {
        if (root == null) {
            throw new NullPointerException("root node is null");
        }

        if (encodingXMLHeader != null) {
            out.write("<?xml version=\"1.0\" encoding=\"" + encodingXMLHeader + "\"?>");
            // The separator comes from the platform's line.separator property, so pretty output
            // differs between systems.
            out.write(lineSeparator);
        }
        // Starting with an empty indent, an element passed directly starts at column 0. A Document
        // adds INDENT before its child, so its root element is indented by two spaces.
        exportXmlPretty(out, root, sortAttributes, "");
    }

    /**
     * Exports the DOM XML to a stream "pretty" (with blanks) by using recursive method.
     *
     * @param out            DOM XML as String data printed to this writer.
     * @param node           Actual XML DOM (part) that will be exported as String data.
     * @param sortAttributes Flag to sort attribute list of tags.
     * @param indent         ASCII blanks in front of a tag.
     *
     * @throws IOException If writing fails.
     */
    private static void exportXmlPretty(Writer out, Node node, boolean sortAttributes, String indent)
        throws IOException
    {
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE :
                out.write(indent);
                out.write('<');
                out.write(node.getNodeName()); // Start tag.

                // Go through attributes from start tag and add them to the String.
                if (node.hasAttributes()) {
                    NamedNodeMap attrs = node.getAttributes();
                    int nAttrs = attrs.getLength();
                    if (!sortAttributes) {
                        // No sorting.
                        for (int i = 0; i < nAttrs; i++) {
                            Node attr = attrs.item(i);
                            out.write(' ');
                            out.write(attr.getNodeName());
                            out.write("=\"");
                            writeEscapedAttr(out, attr.getNodeValue()); // Escape value.
                            out.write('"');
                        }
                    } else {
                        // With sorting.
                        String[] attrNames = new String[nAttrs];
                        for (int i = 0; i < nAttrs; i++) {
                            attrNames[i] = attrs.item(i).getNodeName();
                        }
                        Arrays.sort(attrNames);
                        for (int i = 0; i < nAttrs; i++) {
                            Node attr = attrs.getNamedItem(attrNames[i]);
                            out.write(' ');
                            out.write(attr.getNodeName());
                            out.write("=\"");
                            writeEscapedAttr(out, attr.getNodeValue()); // Escape value.
                            out.write('"');
                        }
                    }
                }

                // Child element nodes.
                Node child = node.getFirstChild();
                if (child != null) {
                    out.write('>');
                    out.write(lineSeparator);
                    while (child != null) {
                        exportXmlPretty(out, child, sortAttributes, indent + INDENT);
                        child = child.getNextSibling();
                    }

                    out.write(indent);
                    out.write("</");
                    out.write(node.getNodeName()); // End tag.
                    out.write('>');
                    out.write(lineSeparator);
                } else {
                    out.write("/>");
                    out.write(lineSeparator);
                }
                break;

            case Node.PROCESSING_INSTRUCTION_NODE :
                ProcessingInstruction piNode = (ProcessingInstruction) node;
                if (!"xml".equals(piNode.getTarget())) {
                    out.write(indent);
                    out.write("<?");
                    out.write(piNode.getTarget());
                    out.write(' ');
                    out.write(piNode.getData());
                    out.write("?>");
                    out.write(lineSeparator);
                }
                break;

            case Node.CDATA_SECTION_NODE :
                // Unlike the other node types, CDATA is written without a leading indent.
                out.write("<![CDATA[");
                String value = node.getNodeValue();
                if (value != null) {
                    int index;
                    // Same split as in exportXml: each "]]>" is broken across two sections so the
                    // text survives a reparse.
                    while ((index = value.indexOf("]]>")) >= 0) { // CDATA is closed not accepted in
                        // CDATA
                        out.write(value.substring(0, index + 2)); // Write until ']]'
                        out.write("]]><![CDATA["); // Start a new CDATA
                        value = value.substring(index + 2); // New CDATA continues with '>'
                    }
                    out.write(value); // Rest of: (value.substring(newSection))
                }
                out.write("]]>");
                out.write(lineSeparator);
                break;

            case Node.TEXT_NODE :
                // The indent and line separator become part of the text when the output is parsed
                // again, so text values do not round-trip exactly.
                out.write(indent);
                value = node.getNodeValue();
                if (value != null) { // Value can be null if empty
                    writeEscapedElement(out, value);
                }
                out.write(lineSeparator);
                break;

            // At this point it's assumed that the node itself is not Node.ENTITY_REFERENCE_NODE!

            case Node.COMMENT_NODE :
                out.write(indent);
                out.write("<!--");
                value = node.getNodeValue();
                if (value != null) {
                    out.write(value);
                }
                out.write("-->");
                out.write(lineSeparator);
                break;

            case Node.DOCUMENT_FRAGMENT_NODE :
            case Node.DOCUMENT_NODE :
                if (node.getNodeType() == Node.DOCUMENT_NODE) {
                    child = node.getFirstChild();
                    while (child != null) {
                        exportXmlPretty(out, child, sortAttributes, indent + INDENT);
                        child = child.getNextSibling();
                    }
                } else { // Document fragment.
                    child = node.getFirstChild();
                    while (child != null) {
                        exportXmlPretty(out, child, sortAttributes, indent + INDENT);
                        child = child.getNextSibling();
                    }
                }
                break;

            default :
        }
    }

    /**
     * Combines adjacent text nodes, trims all text and cdata nodes and removes those that contain
     * nothing but whitespace. Nodes inside an xml:space="preserve" scope are not modified.
     *
     * @param element Node to be normalized.
     */
    public static void normalize(Element element) {
        // Adjacent text nodes are merged first so trimming sees the whole run. Without it, "a"
        // followed by " b" would trim to "a" and "b", and the text would become "ab" instead of "a
        // b".
        element.normalize();
        normalize(element, false);
    }

    /**
     * Trims all text and cdata nodes below the element and removes those that contain nothing but
     * whitespace. Comment nodes are not modified.
     *
     * @param element  The node to be normalized.
     * @param preserve Flag if an enclosing element has a xml:space preserve setting.
     */
    private static void normalize(Element element, boolean preserve) {
        // getAttribute returns "" when the attribute is absent, so neither branch matches and the
        // flag inherited from the parent stays. The lookup uses the qualified name "xml:space",
        // not a namespace URI.
        String xmlSpace = element.getAttribute("xml:space");
        if (xmlSpace.equals("preserve")) {
            preserve = true;
        } else if (xmlSpace.equals("default")) {
            preserve = false;
        }

        // For all children of the element.
        Node nextNode;
        for (Node node = element.getFirstChild(); node != null; node = nextNode) {
            // The next sibling is read before the node is handled because removeChild detaches the
            // node, and getNextSibling on a detached node would end the loop early.
            nextNode = node.getNextSibling();
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE :
                    normalize((Element) node, preserve);
                    break;
                case Node.TEXT_NODE :
                case Node.CDATA_SECTION_NODE :
                    if (!preserve) {
                        String value = node.getNodeValue();
                        if (value == null) // Value is null for empty elements.
                        {
                            element.removeChild(node);
                        } else {
                            // trim removes every char up to and including ' ' at both ends, so
                            // leading and trailing control characters go too. CDATA content is
                            // trimmed the same way as text.
                            value = value.trim();

                            // Delete them if there are nothing but whitespace.
                            if (value.length() == 0) {
                                element.removeChild(node);
                            } else {
                                node.setNodeValue(value); // Set trimmed value.
                            }
                        }
                    }
                    break;
                default :
            }
        }
    }

    public static String toString(Node root) {
        // The encoding only labels the header; the result is a String of chars. Passing a null
        // encoding omits the header.
        return toString(root, defaultEncoding);
    }

    public static String toString(Node root, String encoding) {
        // Unlike exportXml, a null root returns null here instead of throwing.
        if (root == null) {
            return null;
        }
        StringWriter stringWriter = new StringWriter();
        try {
            exportXml(stringWriter, root, encoding, false);
            // A StringWriter does not throw IOException on write or close, so the empty catch is
            // not expected to run.
            stringWriter.close();
        } catch (IOException e1) {
        }
        return stringWriter.toString();
    }

    public static String toString(Node root, String encoding, boolean sortAttributes) {
        if (root == null) {
            return null;
        }
        StringWriter stringWriter = new StringWriter();
        try {
            exportXml(stringWriter, root, encoding, sortAttributes);
            stringWriter.close();
        } catch (IOException e1) {
        }
        return stringWriter.toString();
    }

    public static String toStringPretty(Node root) {
        return toStringPretty(root, defaultEncoding);
    }

    public static String toStringPretty(Node root, String encoding) {
        if (root == null) {
            return null;
        }
        StringWriter stringWriter = new StringWriter();
        try {
            // Attributes are written in DOM map order here; use the overload with sortAttributes
            // for a stable order.
            exportXmlPretty(stringWriter, root, encoding, false);
            stringWriter.close();
        } catch (IOException e1) {
        }
        return stringWriter.toString();
    }

    public static String toStringPretty(Node root, String encoding, boolean sortAttributes) {
        if (root == null) {
            return null;
        }
        StringWriter stringWriter = new StringWriter();
        try {
            exportXmlPretty(stringWriter, root, encoding, sortAttributes);
            stringWriter.close();
        } catch (IOException e1) {
        }
        return stringWriter.toString();
    }

}
