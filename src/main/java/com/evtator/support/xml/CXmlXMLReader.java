/*
 * Presents an in-memory AXml tree as a SAX XMLReader: parse walks the tree from the node given to
 * the constructor and reports events to the registered ContentHandler, plus CDATA bounds and
 * comments to an optional LexicalHandler. The walk is iterative and depth-first. Start events fire
 * when a node is entered; then the walk goes down to the first child or, if there is none, climbs
 * through siblings and parents, emitting endElement and endPrefixMapping until it is back at the
 * root. Attributes reach the handler through AttributesImpl, which hides names starting with
 * "xmlns" unless the namespace-prefixes feature is on. A ContentHandler must be set before
 * parsing, because parse calls it without a null check.
 */
package com.evtator.support.xml;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

/**
 * Sax reading of an Xml-Tree.
 */
public class CXmlXMLReader implements XMLReader {
    AXml xml;

	ContentHandler contentHandler;
	DTDHandler dtdHandler;
	EntityResolver entityResolver;
	ErrorHandler errorHandler;
	LexicalHandler lexicalHandler;

	boolean flagNamespaces = true;
	boolean flagNamespacePrefixes = false;
	
	/**
	 * Index-based view of a node's visible attributes: index i is the i-th attribute, in
	 * getAttributes order, that isHidden does not filter out, so every lookup here scans the list
	 * linearly.
	 */
	static class AttributesImpl implements Attributes {
        AXml node;
	    int len;
	    boolean reportXmlns;
	    public AttributesImpl(AXml node, boolean reportXmlns) {
            this.node = node;
            this.reportXmlns = reportXmlns;
            // len is counted once here, so getLength gives the number of visible attributes as the
            // list stood when this view was built.
            this.len = 0;
            for (Node attr : node.getAttributes()) {
                if (!isHidden(attr)) len++;
            }
	    }

        private boolean isHidden(Node attr) {
            return !reportXmlns && attr.getNodeName().startsWith("xmlns");
        }

        /**
         * j counts only visible attributes, so the returned index agrees with getAttrNode; -1
         * means no visible attribute matched.
         */
        public int getIndex(String uri, String localName) {
            int j = 0;
            for (Node attr : node.getAttributes()) {
                if (isHidden(attr)) continue;
                String attrQName = attr.getNodeName();
                String attrURI = attr.getNamespaceURI();
                if (attrURI.equals(uri) && AXml.getLocalName(attrQName).equals(localName)) return j;
                j++;
            }
            return -1;
        }

        public int getIndex(String qName) {
            int j = 0;
            for (Node attr : node.getAttributes()) {
                if (isHidden(attr)) continue;
                if (attr.getNodeName().equals(qName)) return j;
                j++;
            }
            return -1;
        }

        public int getLength() {
            return len;
        }

        public String getLocalName(int index) {
            Node attr = getAttrNode(index);
            return AXml.getLocalName(attr.getNodeName());
        }

        public String getQName(int index) {
            Node attr = getAttrNode(index);
            return attr.getNodeName();
        }

        /**
         * Every attribute is reported with type CDATA, whatever the index or name.
         */
        public String getType(int index) {
            return "CDATA";
        }

        public String getType(String uri, String localName) {
            return "CDATA";
        }

        public String getType(String qName) {
            return "CDATA";
        }

        public String getURI(int index) {
            Node attr = getAttrNode(index);
            return attr.getNamespaceURI();
        }

        public String getValue(int index) {
            Node attr = getAttrNode(index);
            return attr.getNodeValue();
        }

        /**
         * Hidden xmlns attributes are never matched, so asking for one returns null, the same
         * result as an absent attribute.
         */
        public String getValue(String uri, String localName) {
            for (Node attr : node.getAttributes()) {
                if (isHidden(attr)) continue;
                String attrQName = attr.getNodeName();
                String attrURI = attr.getNamespaceURI();
                if (attrURI.equals(uri) && AXml.getLocalName(attrQName).equals(localName)) return attr.getNodeValue();
            }
            return null;
        }

        public String getValue(String qName) {
            for (Node attr : node.getAttributes()) {
                if (isHidden(attr)) continue;
                if (attr.getNodeName().equals(qName)) {
                    return attr.getNodeValue();
                }
            }
            return null;
        }

        /**
         * Example: with attributes xmlns:a, id, x and reportXmlns false, index 0 is id, 1 is x,
         * and 2 throws IndexOutOfBoundsException.
         */
        private Node getAttrNode(int index) {
            int j = 0;
            for (Node attr : node.getAttributes()) {
                if (isHidden(attr)) continue;
                if (index == j) return attr;
                j++;
            }
            throw new IndexOutOfBoundsException();
        }
	}

	/**
	 * Create a SAX-XML-reader
	 */
	public CXmlXMLReader(AXml xml) {
        this.xml = xml;
    }

	public ContentHandler getContentHandler() {
        return contentHandler;
    }

	public DTDHandler getDTDHandler() {
        return dtdHandler;
    }

	public EntityResolver getEntityResolver() {
        return entityResolver;
    }

	public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    /**
     * Both parse overloads ignore their argument and replay the tree passed to the constructor.
     */
    public void parse(InputSource input) throws IOException, SAXException {
        parse();
    }

    public void parse(String systemId) throws IOException, SAXException {
        parse();
    }

    public void setContentHandler(ContentHandler contentHandler) {
        this.contentHandler = contentHandler;
    }

    public void setDTDHandler(DTDHandler dtdHandler) {
        this.dtdHandler = dtdHandler;
    }

    public void setEntityResolver(EntityResolver entityResolver) {
        this.entityResolver = entityResolver;
    }

    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    /**
     * Only the namespaces and namespace-prefixes features are recognized; any other name throws
     * SAXNotRecognizedException.
     */
    public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        if (name.equals("http://xml.org/sax/features/namespaces")) {
            return flagNamespaces;
        } else if (name.equals("http://xml.org/sax/features/namespace-prefixes")) {
            return flagNamespacePrefixes;
        } else {
            throw new SAXNotRecognizedException(name);
        } 
    }

    public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
        if (name.equals("http://xml.org/sax/features/namespaces")) {
            flagNamespaces = value;
        } else
        if (name.equals("http://xml.org/sax/features/namespace-prefixes")) {
            flagNamespacePrefixes = value;
        } else {
            throw new SAXNotRecognizedException(name);
        } 
    }

    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        if( name.equals("http://xml.org/sax/properties/lexical-handler") )
        {
            return lexicalHandler;
        } 
        throw new SAXNotRecognizedException(name);
    }

    /**
     * The value is cast, so anything other than a LexicalHandler fails with ClassCastException.
     */
    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
        if( name.equals("http://xml.org/sax/properties/lexical-handler") )
        {
            lexicalHandler = (LexicalHandler)value;
        } else {
            throw new SAXNotRecognizedException(name);
        }
    }
	
	private void parse() throws SAXException {
    	contentHandler.startDocument();
        AXml node = xml;
        for (;;) {
            switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                {
                    // Prefix mappings are started before startElement, and ended after endElement
                    // on the way back up. The prefix passed is whatever CXmlUtil.getPostfixName
                    // returns for the attribute name.
                    for (Node attr : node.getAttributes()) {
                        String attrName = attr.getNodeName(); 
                        if (attrName.startsWith("xmlns")) {
                            contentHandler.startPrefixMapping(CXmlUtil.getPostfixName(attrName), attr.getNodeValue());
                        }
                    }
                    
                    String uri = node.getNamespaceURI();
                    // The namespace-prefixes flag decides whether xmlns attributes appear in the
                    // attribute list.
                    contentHandler.startElement(uri, node.getLocalName(), node.getNodeName(), new AttributesImpl(node, flagNamespacePrefixes));
                } break;
            case Node.TEXT_NODE:
                {
                    String s = node.getNodeValue();
                    contentHandler.characters(s.toCharArray(), 0, s.length());
                } break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                {
                    String s = node.getNodeValue();
                    // The target is the node name minus its first character, the prefix character
                    // that processing-instruction names carry.
                    contentHandler.processingInstruction(node.getNodeName().substring(1), s);
                } break;
            case Node.CDATA_SECTION_NODE:
                {
                    if (lexicalHandler != null) {
                        lexicalHandler.startCDATA();
                    }
                    String s = node.getNodeValue();
                    contentHandler.characters(s.toCharArray(), 0, s.length());
                    if (lexicalHandler != null) {
                        lexicalHandler.endCDATA();
                    }
                } break;
            // Comments are dropped when no LexicalHandler is set. Node types without a case emit
            // nothing themselves, but their children are still visited.
            case Node.COMMENT_NODE:
                {
                    String s = node.getNodeValue();
                    if (lexicalHandler != null) {
                        lexicalHandler.comment(s.toCharArray(), 0, s.length());
                    }
                } break;
            }
            if (node.getFirstChild() != null) {
                node = node.getFirstChild();
            } else {
                // Climb: close the current node if it is an element, then stop at the root, step
                // to the next sibling, or move to the parent, which the next pass closes. Example:
                // for root <a><b/></a> the order is startElement a, startElement b, endElement b,
                // endElement a, endDocument.
                for (;;) {
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        String uri = node.getNamespaceURI();
                        contentHandler.endElement(uri, node.getLocalName(), node.getNodeName());
                        for (Node attr : node.getAttributes()) {
                            String attrName = attr.getNodeName();
                            if (attrName.startsWith("xmlns")) {
                                contentHandler.endPrefixMapping(CXmlUtil.getPostfixName(attrName));
                            }
                        }
                    }
                    // The root check comes before the sibling check, so the root's own siblings
                    // are never visited.
                    if (node == xml) {
                        contentHandler.endDocument();
                        return;
                    }
                    if (node.getNextSibling() != null) {
                        node = node.getNextSibling();
                        break;
                    }
                    if (node.getParentNode() == null) {
                        // This is reached only when the climb runs out of parents before meeting
                        // the root.
                        throw new NullPointerException("internal error, parent is null");
                    }
                    node = node.getParentNode();
                }
            }
        }
	}
}
