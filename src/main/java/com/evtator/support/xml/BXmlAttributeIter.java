/*
 * Walks an element's attributes with one mutable node that is both the Iterable and its own
 * Iterator. It starts with idx -1 and pos at the first record. Each later next() moves pos past
 * one name-int/value-object record and returns this same object, so a caller must read the name
 * and value before calling next() again. Sibling lookups instead return new BXmlAttribute views.
 * Child, attribute and clone queries return null, and the setters and remove throw.
 */
package com.evtator.support.xml;

import com.evtator.support.util.BStore;

import java.util.Iterator;

public class BXmlAttributeIter implements Node, Iterable<Node>, Iterator<Node> {
    final BXml   node;
    final BStore store;
    int                 attrCount;
    int                 idx;
    int                 pos;

    public BXmlAttributeIter(BXml node, BStore store, int attrCount, int idx, int pos) {
        // Keeps a copy of the given element rather than the caller's instance; equals below
        // compares this copy by reference.
        this.node = new BXml(node);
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
            // Reads past the current record without moving the iterator; the new BXmlAttribute
            // starts where the cursor stops.
            int[] rpos = store.setRpos(pos);
            store.readInt(rpos);
            store.skipObject(rpos);
            return new BXmlAttribute(node, store, attrCount, idx + 1, rpos[0]);

        } else {
            return null;
        }
    }

    @Override
    public BXmlAttributeIter getNodeImpl() {
        return this;
    }

    @Override
    public String getNodeName() {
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
            // Rescans from the element's value offset, skipping its leading int, and returns a
            // view of the record just before idx.
            int[] rpos = store.setRpos(node.valueOffset);
            store.readInt(rpos);
            for (int i = 0; i < idx; i++) {
                if (i == (idx - 1))
                    return new BXmlAttribute(node, store, attrCount, i, store.getRpos(rpos));
                store.readInt(rpos);
                store.skipObject(rpos);
            }
        }
        return null;
    }

    @Override
    public Iterator<Node> iterator() {
        // Returns itself, so one instance can be traversed only once, and all callers share its
        // position.
        return this;
    }

    @Override
    public boolean hasNext() {
        // With attrCount 2, idx -1 and idx 0 give true, and idx 1 gives false.
        return (idx + 1) < attrCount;
    }

    @Override
    public Node next() {
        if (idx + 1 < attrCount) {
            // The first call only moves idx from -1 to 0, because pos already points at record 0.
            // Later calls first skip the current record's name and value.
            if (idx != -1) {
                int[] rpos = store.setRpos(pos);
                store.readInt(rpos);
                store.skipObject(rpos);
                pos = rpos[0];
            }
            idx++;
            return this;

        } else {
            // Past the end this returns null instead of throwing NoSuchElementException.
            return null;
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int hashCode() {
        return node.hashCode() + (idx + 1) * 31;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal to another iterator, or to a BXmlAttribute view, that holds the same element
        // instance and index.
        if (obj instanceof BXmlAttributeIter) {
            BXmlAttributeIter it = (BXmlAttributeIter) obj;
            return node == it.node && idx == it.idx;
        }
        if (!(obj instanceof BXmlAttribute))
            return false;
        BXmlAttribute attr = (BXmlAttribute) obj;
        return node == attr.node && idx == attr.idx;
    }

    @Override
    public String toString() {
        return getNodeValue();
    }
}
