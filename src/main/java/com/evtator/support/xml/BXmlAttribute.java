/*
 * Gives a read-only attribute view of an element kept in a BStore. The view is addressed by the
 * attribute's index and by the store position of its record. Each record is a name-index int
 * followed by a value object. Names resolve through the owning element's bxmlStore, and siblings
 * are found by walking records forward from a known position. Child, attribute and clone queries
 * return null, and the setters throw UnsupportedOperationException.
 */
package com.evtator.support.xml;

import com.evtator.support.util.BStore;

public class BXmlAttribute implements Node {
    final BXml   node;
    final BStore store;
    /**
     * Number of attributes on the owning element; it bounds idx when moving to a sibling.
     */
    int                 attrCount;
    int                 idx;
    /**
     * Store position where this attribute's record begins, that is, at its name-index int.
     */
    int                 pos;

    public BXmlAttribute(BXml node, BStore store, int attrCount, int idx, int pos) {
        this.node = node;
        this.store = store;
        this.attrCount = attrCount;
        this.idx = idx;
        this.pos = pos;
    }

    @Override
    public Node getAttrNode(String qName) {
        return null;
    }

    @Override
    public String getAttr(String qName) {
        return null;
    }

    @Override
    public Object getAttrObject(String qName) {
        return null;
    }

    @Override
    public Node getFirstAttrNode() {
        return null;
    }

    @Override
    public Node getFirstChild() {
        return null;
    }

    @Override
    public Node getLastChild() {
        return null;
    }

    @Override
    public AXml cloneMutableDeep() {
        return null;
    }

    @Override
    public AXml cloneMutableFlat() {
        return null;
    }

    @Override
    public Node getNextSibling() {
        if (idx + 1 < attrCount) {
            // Steps past this record's name int and value object; the cursor's first slot then
            // holds the start of the next record.
            int[] rpos = store.setRpos(pos);
            store.readInt(rpos);
            store.skipObject(rpos);
            return new BXmlAttribute(node, store, attrCount, idx + 1, rpos[0]);
        } else {
            return null;
        }
    }

    @Override
    public BXmlAttribute getNodeImpl() {
        return this;
    }

    @Override
    public String getNodeName() {
        // The record's leading int is an index into the element's name table, not the name itself.
        int[] rpos = store.setRpos(pos);
        int xnsi = store.readInt(rpos);
        return node.bxmlStore.getName(xnsi);
    }

    @Override
    public void setNodeName(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getNodeType() {
        return Node.ATTRIBUTE_NODE;
    }

    @Override
    public String getNamespaceURI() {
        return node.getAttributeNamespaceURI(getNodeName());
    }

    @Override
    public final String getProcessingInstructionTarget() {
        throw new IllegalArgumentException("not a processing instruction node");
    }

    @Override
    public Object getNodeValueObject() {
        int[] rpos = store.setRpos(pos);
        // Skips the name int so that the read starts at the value object.
        store.readInt(rpos);
        return store.readObject(rpos);
    }

    @Override
    public final String getNodeValue() {
        Object value = getNodeValueObject();
        if (value == null)
            return null;
        return value.toString();
    }

    @Override
    public void setNodeValue(Object newValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Node getParentNode() {
        return node;
    }

    @Override
    public Node getPreviousSibling() {
        if (idx > 0) {
            // Records have no back links, so the previous one is found by rescanning from the
            // element's value offset after skipping the int stored there. With idx 2, record 0 is
            // skipped and the start of record 1 is returned.
            int[] rpos = store.setRpos(node.valueOffset);
            store.readInt(rpos);
            for (int i = 0; i < idx; i++) {
                if (i == idx - 1)
                    return new BXmlAttribute(node, store, attrCount, i, rpos[0]);
                store.readInt(rpos);
                store.skipObject(rpos);
            }
        }
        return null;
    }

    @Override
    public int hashCode() {
        // Uses the same element and index as equals; idx 0 adds 31 to the element's hash.
        return node.hashCode() + (idx + 1) * 31;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BXmlAttribute))
            return false;
        BXmlAttribute attr = (BXmlAttribute) obj;
        // The element is compared by reference, so views built from different BXml instances never
        // compare equal.
        return node == attr.node && idx == attr.idx;
    }

    @Override
    public String toString() {
        return getNodeValue();
    }
}
