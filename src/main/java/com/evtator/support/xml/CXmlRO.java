/*
 * Builds a deep, read-only copy of an AXml tree. The constructor takes the source node's name,
 * then copies its value and attributes. It then wraps every child in a new CXmlRO, including
 * non-element children reached through getFirstChild and getNextSibling. The copy is filled only
 * through the private Internal helpers, which call the superclass methods directly, because every
 * public mutator here throws UnsupportedOperationException. Attribute getters hand out
 * CXmlROAttribute wrappers, so renaming an attribute reached from this tree is refused as well.
 */
package com.evtator.support.xml;

import java.util.Map;

/**
 * Class implementing an Java {@link AXml} data tree that is read only.
 *
 */
public final class CXmlRO extends CXml {

    /**
     * The name goes to the superclass first, then the content is copied; a source node with two
     * children ends up as three CXmlRO instances.
     */
    public CXmlRO(AXml src) {
        super(src.getNodeName());
        copyInternal(src);
    }

    /**
     * Copies in the order value, attributes, children; the recursion through the CXmlRO
     * constructor goes as deep as the source tree.
     */
    private void copyInternal(AXml src) {
        setValueInternal(src.getNodeValue());
        replaceAttributesInternal(src);
        for (AXml child = src.getFirstChild(); child != null; child = child.getNextSibling()) {
            appendChildInternal(new CXmlRO(child));
        }
    }

    // internal setters bypassing the read only overrides, used while copying the source tree

    private void setValueInternal(Object value) {
        // Must go through super, because this class's own setNodeValue always throws.
        super.setNodeValue(value);
    }

    private void replaceAttributesInternal(AXml source) {
        // Same reason: the replaceAttributes override here throws, so the copy reaches the
        // superclass version directly.
        super.replaceAttributes(source);
    }

    private void appendChildInternal(CXmlRO xmlNode) {
        // The CXmlRO parameter type means only read-only copies can be appended as children.
        super.appendChild(xmlNode);
    }

    public static class CXmlROAttribute extends CXmlAttribute {

        public CXmlROAttribute(CXmlAttribute attr) {
            // Reuses the node and slot index of the given attribute, so the wrapper reads the same
            // attribute data rather than a copy.
            this(attr.node, attr.idx);
        }

        public CXmlROAttribute(CXml node, int idx) {
            super(node, idx);
        }

        @Override
        public CXmlAttribute getNextSibling() {
            // Steps through the attrs slots two at a time and skips null slots; with idx 0, a null
            // slot 2 and a filled slot 4, it returns a wrapper at 4, and it returns null when no
            // filled slot follows.
            for (int i = idx + 2; i < node.attrsSize(); i = i + 2) {
                if (node.attrs[i] != null) {
                    return new CXmlROAttribute(node, i);
                }
            }
            return null;
        }

        @Override
        public void setNodeName(String qName) {
            // Setting the current name again is accepted and does nothing; only a different name
            // throws, so callers that re-set an unchanged name keep working.
            if (!this.getNodeName().equals(qName)) {
                throw new UnsupportedOperationException("read only Xml!");
            }
        }
    }

    /**
     * Iterator variant whose siblings are also CXmlROAttribute wrappers, and whose value changes
     * and removal throw.
     */
    public static class CXmlROAttributeIter extends CXmlAttributeIter {

        public CXmlROAttributeIter(CXml node) {
            super(node);
        }

        @Override
        public CXmlAttribute getNextSibling() {
            // Same forward scan as CXmlROAttribute, stepping two slots and skipping null slots.
            for (int i = idx + 2; i < node.attrsSize(); i = i + 2) {
                if (node.attrs[i] != null) {
                    return new CXmlROAttribute(node, i);
                }
            }
            return null;
        }

        @Override
        public Node getPreviousSibling() {
            // Backward scan down to slot 0; from idx 4 it checks slot 2 and then slot 0, returning
            // null if both are empty.
            for (int i = idx - 2; i >= 0; i = i - 2) {
                if (node.attrs[i] != null) {
                    return new CXmlROAttribute(node, i);
                }
            }
            return null;
        }

        @Override
        public void setNodeName(String qName) {
            if (!this.getNodeName().equals(qName)) {
                throw new UnsupportedOperationException("read only Xml!");
            }
        }

        @Override
        public final void setNodeValue(Object value) {
            throw new UnsupportedOperationException("read only Xml!");
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("read only Xml!");
        }
    }

    //
    // start: all following methods will throw UnsupportedOperationException as this is READ ONLY XML
    // next all methods except "getXXX()"
    //

    @Override
    public void removeAttributes() {
        throw new UnsupportedOperationException("read only Xml!");
    }

    @Override
    public void replaceAttributes(AXml source) {
        throw new UnsupportedOperationException("read only Xml!");
    }

    @Override
    public void setDataAttr(String qName, Object value) {
        throw new UnsupportedOperationException("read only Xml!");
    }

    @Override
    public void appendAttribute(String qName, Object value) {
        throw new UnsupportedOperationException("read only Xml!");
    }

    @Override
    public void setNodeName(String qName) {
        // A matching name is accepted without change, and a different name throws, the same rule
        // the attribute wrappers use.
        if (!getNodeName().equals(qName)) {
            throw new UnsupportedOperationException("read only Xml!");
        }
    }

    @Override
    public void setNodeValue(Object value) {
        throw new UnsupportedOperationException("read only Xml!");
    }

    @Override
    public void appendChild(Xml xmlNode) {
        throw new UnsupportedOperationException("read only Xml!");
    }

    @Override
    public void prependChild(Xml xmlNode) {
        throw new UnsupportedOperationException("read only Xml!");
    }

    @Override
    public void replace(Xml xmlNode) {
        throw new UnsupportedOperationException("read only Xml!");
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("read only Xml!");
    }

    @Override
    public void appendChildren(Xml xmlNode) {
        throw new UnsupportedOperationException("read only Xml!");
    }

    @Override
    public void insertBefore(Xml xmlNode) {
        throw new UnsupportedOperationException("read only Xml!");
    }

    @Override
    public void insertAfter(Xml xmlNode) {
        throw new UnsupportedOperationException("read only Xml!");
    }

    @Override
    public void setTextValue(Object value) {
        throw new UnsupportedOperationException("read only Xml!");
    }

    @Override
    public void replaceValues(Map<String, String> m) {
        throw new UnsupportedOperationException("read only Xml!");
    }

    @Override
    public void replaceObjectValues(Map<String, Object> m) {
        throw new UnsupportedOperationException("read only Xml!");
    }

    @Override
    public void replaceTokens(Map<?, ?> m, String tokenPrefix, String tokenPostfix) {
        throw new UnsupportedOperationException("read only Xml!");
    }

    @Override
    public void replaceTokens(Map<?, ?> m, String tokenPrefix, String tokenPostfix, String[] lookupPrefixes) {
        throw new UnsupportedOperationException("read only Xml!");
    }

    @Override
    public void addNamespaceDecl(String baseURI, String namespace) {
        throw new UnsupportedOperationException("read only Xml!");
    }

    @Override
    public AXml setAttr(String name, Object value) {
        throw new UnsupportedOperationException("read only Xml!");
    }

    @Override
    public Xml setAttrIfAbsent(String name, Object value) {
        throw new UnsupportedOperationException("read only Xml!");
    }

    @Override
    public void setAttrOrNull(String qName, int value, int nullValue) {
        throw new UnsupportedOperationException("read only Xml!");
    }

    @Override
    public void setAttrOrNull(String qName, long value, long nullValue) {
        throw new UnsupportedOperationException("read only Xml!");
    }

    @Override
    public void put(String key, Object value) {
        throw new UnsupportedOperationException("read only Xml!");
    }

    @Override
    public void putAttr(String qName, Object value) {
        throw new UnsupportedOperationException("read only Xml!");
    }

    @Override
    public void remove(String key) {
        throw new UnsupportedOperationException("read only Xml!");
    }

    @Override
    public void removeAllChildNodes() {
        throw new UnsupportedOperationException("read only Xml!");
    }

    @Override
    public AXml removeElement(String key) {
        throw new UnsupportedOperationException("read only Xml!");
    }

    @Override
    public AXml remove(String key, String attrValue) {
        throw new UnsupportedOperationException("read only Xml!");
    }

    //
    // end, from here, start "getXXX()"
    //

    @Override
    public Iterable<Node> getAttributes() {
        // Iterates the attributes of the data interface's effective node, cast to CXml, which is
        // not necessarily this node itself.
        return new CXmlROAttributeIter((CXml) getDataInterface().getEffectiveNode());
    }

    @Override
    public CXmlAttribute getFirstAttrNode() {
        // Wraps the superclass result so the returned attribute cannot be renamed; a node without
        // attributes yields null.
        CXmlAttribute attr = super.getFirstAttrNode();
        if (attr != null) {
            return new CXmlROAttribute(attr);
        }
        return null;
    }

    @Override
    public CXmlAttribute getAttrNode(String qName) {
        // A missing qName passes through as null; a found attribute is returned wrapped in the
        // read-only type.
        CXmlAttribute attr = super.getAttrNode(qName);
        if (attr != null) {
            return new CXmlROAttribute(attr);
        }
        return null;
    }

}
