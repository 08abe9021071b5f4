/*
 * Reads and edits an XML tree kept in a compact binary BXmlStore, with each BXml instance acting
 * as a movable cursor on one node identified by an integer id. seek looks up the node's record
 * through an index table, loads the name and five link ids into fields, and remembers where the
 * value section starts. Navigation either moves this cursor or works on a copy made by the copy
 * constructor, then hands the result through map, which can share one instance per id. Edits never
 * patch bytes in place: write and writeUpdate append a fresh record and repoint the index entry,
 * and remove, replace and appendChild rewrite every neighbour whose links change.
 */
package com.evtator.support.xml;

import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.xml.xpath.XPathContext;
import com.evtator.support.xml.xpath.XPathExpr;
import com.evtator.support.xml.xpath.XPathParser;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class BXml extends AXml implements CXmlDataInterface {

	BXmlStore				bxmlStore;
	/**
	 * Node id, also the index-table slot; 0 means "no node", so seek(0) fails and valid ids start
	 * at ROOT_ID.
	 */
	int						id;
	/**
	 * Id into the store's name table; getNodeType derives the node kind from the resolved name
	 * string.
	 */
	int						name;
	/**
	 * Absolute node ids of the five neighbours, 0 for none; seek converts them from the relative
	 * form stored in the record.
	 */
	int						parent;
	int						previousSibling;
	int						nextSibling;
	int						firstChild;
	int						lastChild;
	/**
	 * Read position of the value section that directly follows the record header: the attribute
	 * list for elements, a single value otherwise.
	 */
	int						valueOffset;
	/**
	 * Data interface; every constructor resets it to this, including the copy constructor, so
	 * copies never inherit a replacement.
	 */
	CXmlDataInterface		data;

	final static int ROOT_ID = 1;

	/**
	 * Leaves every link at 0 and loads nothing, so the instance is only a scratch cursor until
	 * seek is called.
	 */
	public BXml(BXmlStore bxmlStore) {
        this.bxmlStore = bxmlStore;
		data = this;
    } 

	public BXml(BXmlStore bxmlStore, int id) {
        this.bxmlStore = bxmlStore;
        data = this;
        seek(id);
    } 

    /**
     * Copies the loaded record without touching the store, so traversals can move the copy and
     * leave this cursor where it is.
     */
    public BXml(BXml bNode) {
        bxmlStore = bNode.bxmlStore;
        id = bNode.id;
        name = bNode.name;
        parent = bNode.parent;
        previousSibling = bNode.previousSibling;
        nextSibling = bNode.nextSibling;
        firstChild = bNode.firstChild;
        lastChild = bNode.lastChild;
        valueOffset = bNode.valueOffset;
        data = this;
    }

	public int getId() {
		return id;
	}

	public BXmlStore getStore() {
		return bxmlStore;
	}

	@Override
	public String getNodeName() {
		return bxmlStore.getName(name);
	}

	/**
	 * Node type codes: 1 CDATA, 2 comment, 3 document fragment, 4 document, 5 doctype,
	 * 6 element, 10 processing instruction, 11 text.
	 */
	@Override
	public int getNodeType() {
		// Unrecognised '#' names and names starting with '!' other than "!DOCTYPE" fall through to
		// ELEMENT_NODE, as does an empty name.
		String qName = bxmlStore.getName(name);

		if (qName.length() == 0) {
			return Node.ELEMENT_NODE;
		}

		char c = qName.charAt(0);
		if (c == '#') {
			if (qName.equals("#text")) {
				return Node.TEXT_NODE;
			}
			if (qName.equals("#cdata-section")) {
				return Node.CDATA_SECTION_NODE;
			}
			if (qName.equals("#comment")) {
				return Node.COMMENT_NODE;
			}
			if (qName.equals("#document")) {
				return Node.DOCUMENT_NODE;
			}
			if (qName.equals("#document-fragment")) {
				return Node.DOCUMENT_FRAGMENT_NODE;
			}
		}
		else if (c == '?') {
			return Node.PROCESSING_INSTRUCTION_NODE;
		}
		else if (c == '!') {
			if (qName.equals("!DOCTYPE")) {
				return Node.DOCUMENT_TYPE_NODE;
			}
		}

		return Node.ELEMENT_NODE;
	}

	@Override
    public String getProcessingInstructionTarget() {
		// Only the leading '?' is stripped, so a node named "?xml-stylesheet" yields
		// "xml-stylesheet".
		String qName = bxmlStore.getName(name);
		if (qName.length() > 0 && qName.charAt(0) == '?') {
			return qName.substring(1);
		}

		throw new IllegalArgumentException("not a processing instruction node");
	}

	public final void seekRoot() {
		seek(ROOT_ID);
	}

	public final int getParentID() {
		return parent;
	}

	/**
	 * Each seek helper returns false and leaves the cursor unchanged when the link is 0, so loops
	 * can use the result as their end test.
	 */
	public final boolean seekParent() {
		return seek(parent);
	}

	public final int getFirstChildID() {
		return firstChild;
	}

	public final boolean seekFirstChild() {
		return seek(firstChild);
	}

	public final int getLastChildID() {
		return lastChild;
	}

	public final boolean seekLastChild() {
		return seek(lastChild);
	}

	public final int getNextSiblingID() {
		return nextSibling;
	}

	public final boolean seekNextSibling() {
		return seek(nextSibling);
	}

	public final int getPreviousSiblingID() {
		return previousSibling;
	}

	public final boolean seekPreviousSibling() {
		return seek(previousSibling);
	}

    @Override
    public BXml getPreviousSiblingElement() {
        // Walks a copy backwards past text, comment and other non-element siblings; this node's
        // fields stay as they were.
        BXml node = new BXml(this);
        if (node.previousSibling != 0) {
            do {
                node.seek(node.previousSibling);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    return map(node);
                }
            } while (node.previousSibling != 0);
        }

        return null;
    }

    @Override
    public BXml getNextSiblingElement() {
        BXml node = new BXml(this);
        if (node.nextSibling != 0) {
            do {
                node.seek(node.nextSibling);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    return map(node);
                }
            } while (node.nextSibling != 0);
        }
        return null;
    }

    @Override
    public BXml getFirstChildElement() {
        // Checks the first child itself, then follows nextSibling links until an element turns up;
        // null when there are no children or none is an element.
        BXml node = new BXml(this);
        if (node.firstChild != 0) {
            node.seek(node.firstChild);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                return map(node);
            }
            while (node.nextSibling != 0) {
                node.seek(node.nextSibling);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    return map(node);
                }
            }
        }
		return null;
	}

	@Override
	public final void remove() {
		// Unlinks this node by rewriting neighbours through a separate cursor; for siblings A-B-C
		// removing B, A.next becomes C and C.prev becomes A, and a parent whose first child was B
		// now starts at C. The firstChild and lastChild of this node are kept, so its subtree
		// travels with it and can be appended elsewhere.
		BXml node = new BXml(bxmlStore);

		if (node.seek(previousSibling)) {
			node.nextSibling = nextSibling;
			node.writeUpdate();
		}
		if (node.seek(nextSibling)) {
			node.previousSibling = previousSibling;
			node.writeUpdate();
		}
		if (node.seek(parent) && (node.firstChild == id || node.lastChild == id)) {
			if (node.firstChild == id) {
				node.firstChild = nextSibling;
			}
			if (node.lastChild == id) {
				node.lastChild = previousSibling;
			}
			node.writeUpdate();
		}
		parent = 0;
		previousSibling = 0;
		nextSibling = 0;
		writeUpdate();
	}

	@Override
    public BXml removeElement(String key) {
		BXml node = find(key);
		if (node == null) {
			return null;
		}

		node.remove();
		// Re-reads this node's record because remove may have rewritten it through another cursor
		// when the removed node was its first or last child, leaving these fields stale.
		seek(id);
		return node;
	}

	@Override
	public final void replace(Xml newXmlNode) {
        // The new node must come from the same store and be an orphan; it takes over this node's
        // parent and sibling slots, and this node ends up detached but keeps its own children.
        BXml newNode = (BXml)newXmlNode;
		if (bxmlStore != newNode.bxmlStore) {
			throw new CXmlException("node is of different BXmlStore");
		}
		newNode.checkOrphan();

		newNode.previousSibling = previousSibling;
		newNode.nextSibling = nextSibling;
		newNode.parent = parent;
		newNode.writeUpdate();

		if (id == ROOT_ID) {
			throw new IllegalArgumentException("root node replacement not supported yet");
		}

		BXml node = new BXml(bxmlStore);

		if (node.seek(previousSibling)) {
			node.nextSibling = newNode.id;
			node.writeUpdate();
		}
		if (node.seek(nextSibling)) {
			node.previousSibling = newNode.id;
			node.writeUpdate();
		}
		if (node.seek(parent) && (node.firstChild == id || node.lastChild == id)) {
			if (node.firstChild == id) {
				node.firstChild = newNode.id;
			}
			if (node.lastChild == id) {
				node.lastChild = newNode.id;
			}
			node.writeUpdate();
		}
		parent = 0;	// no longer referenced by the parent's first or last child
		previousSibling = 0;
		nextSibling = 0;
		writeUpdate();
	}

	/**
	 * Replaces all node values under this node with the values from the given source node.
	 * @param node a node of the same type and relative tree structure. 
	 */
	public final void replaceValues(AXml node) {
		// Writes a fresh header and then the source's values right after it, which is where seek
		// expects the value section; the source must have the same layout, or later reads go
		// astray.
		bxmlStore.prepareWrite();

		write();
		valueOffset = bxmlStore.getWpos();
		bxmlStore.writeNodeValues(node);
	}

	/**
	 * Appends a new child node as terminal sibling and sets both as sibling to each other.
	 */
	@Override
	public void appendChild(Xml newXmlNode) {
		// Example: a parent whose children are 5 and 7 gets child 9 as 7.next = 9, 9.prev = 7,
		// parent.last = 9; an empty parent gets first = last = 9. The old last child, the parent
		// and the new node are each rewritten.
		BXml newNode = (BXml)newXmlNode;
		if (bxmlStore != newNode.bxmlStore) {
			throw new CXmlException("node is of different BXmlStore");
		}
		newNode.checkOrphan();

		newNode.parent = id;
		if (firstChild == 0) {
			firstChild = newNode.id;
		}
		if (lastChild != 0) {
			BXml node = new BXml(bxmlStore, lastChild);
			node.nextSibling = newNode.id;
			node.writeUpdate();
			newNode.previousSibling = lastChild;
		}
		lastChild = newNode.id;
		writeUpdate();
		newNode.writeUpdate();
	}

	@Override
	public void prependChild(Xml xmlNode) {
		throw new UnsupportedOperationException();
	}

	@Override
	public AXml appendNewChild(String qName) {
		BXml child = bxmlStore.createElement(qName);
		appendChild(child);
		return child;
	}

	/**
	 * The firstChild and lastChild links are not checked, so a detached node with its own subtree
	 * passes and can be attached whole.
	 */
	public void checkOrphan() {
		if (previousSibling != 0 || nextSibling != 0 || parent != 0) {
			throw new CXmlException("checkOrphan failed, only allowed for independent root nodes with no parent and siblings:\n" + this);
		}
	}

	@Override
	public String[] getAttrNames() {
		// Element value layout is an attribute count followed by name-id/value pairs; the returned
		// array carries the read position that each read advances, and skipObject steps over a
		// value without decoding it.
		int[] pos = bxmlStore.setRpos(valueOffset);
		int attrCount = bxmlStore.readInt(pos);

		String[] attrNames = new String[attrCount];
		for (int i = 0 ; i < attrCount ; i++) {
			int nameId = bxmlStore.readInt(pos);
			attrNames[i] = bxmlStore.getName(nameId);
			bxmlStore.skipObject(pos);
		}
		return attrNames;
	}

	@Override
    public Object getAttrObject(String name) {
		// Linear scan of the attribute list; null when no stored name id matches.
		int nameId = bxmlStore.getNameId(name);
		int[] pos = bxmlStore.setRpos(valueOffset);
		int attrCount = bxmlStore.readInt(pos);
		for (int i = 0 ; i < attrCount ; i++) {
			if (nameId == bxmlStore.readInt(pos)) {
				return bxmlStore.readObject(pos);
			}
			bxmlStore.skipObject(pos);
		}
		return null;
	}

	@Override
	public BXml find(String key) {
		BXml node = findIntern(key);
		if (node != null) {
			return map(node);
		}
		return null;
	}

	/**
	 * Splits a dotted path into parts, but dots between the first '[' and ']' of the remaining key
	 * stay inside the part. Example: "a.b[x.y].c" resolves "a", then "b[x.y]", then "c", each
	 * relative to the previous match. A null or empty key returns a copy of this node.
	 */
	private BXml findIntern(String key) {
		BXml node = new BXml(this);

		String orgKey = key;
		if (key != null) {
			int ignoreIdx1 = key.indexOf('[');
			int ignoreIdx2 = key.indexOf(']');
			int fromIdx = 0;
			String keyPart;
			int idx;
			while (key != null && key.length() > 0) {
				idx = key.indexOf('.', fromIdx);
				if (idx >= 0) {
					if (idx > ignoreIdx1 && idx < ignoreIdx2) {
						fromIdx = idx + 1;
						continue;
					}
					keyPart = key.substring(0, idx);
					key = key.substring(idx + 1);
					ignoreIdx1 = key.indexOf('[');
					ignoreIdx2 = key.indexOf(']');
					fromIdx = 0;
				}
				else {
					keyPart = key;
					key = null;
				}

				node = bxmlStore.findPart(node, orgKey, keyPart, false, null);
				if (node == null) {
					return null;
				}
			}
		}

		return node;
	}

	@Override
	public BXml findNext() {
		BXml node = new BXml(this);
		if (node.nextSibling != 0) {
			do {
				node.seek(node.nextSibling);
				if (node.name == name) {
					return map(node);
				}
			} while (node.nextSibling != 0);
		}
		return null;
	}

	@Override
	public BXml findNext(String key) {
		// Only the last dotted segment counts: "a.b.c" looks among this node's following siblings
		// for one named "c"; the path itself is not resolved.
		int dotIndex = key.lastIndexOf('.');
		if (dotIndex >= 0) {
			key = key.substring(dotIndex + 1);
		}
		int keyId = bxmlStore.getNameId(key);

		BXml node = new BXml(this);
		if (node.nextSibling != 0) {
			do {
				node.seek(node.nextSibling);
				if (node.name == keyId) {
					return map(node);
				}
			} while (node.nextSibling != 0);
		}
		return null;
	}

	@Override
	public XmlIterator<AXml> findAll() {
		// The iteration starts at the first child element, so text and comment nodes before it are
		// not visited first.
		return new XmlIterator<AXml>(getFirstChildElement(), null, true);
	}

	@Override
	public XmlIterator<AXml> findAll(String key) {
		BXml node = find(key);

		// The iterator starts at the first path match and carries that node's name; a missing
		// match gives a null node and null name.
		return new BXmlIterator(node, node == null ? null : node.getNodeName(), true);
	}

	// XPath methods

	@Override
    public Object getObjectX(String xpath) {
		Object result = evalX(xpath);

		if(result instanceof Iterable) {
			Iterator<Object> it = ((Iterable<Object>) result).iterator();

			if (it.hasNext()) {
				Object o = it.next();
				if(o instanceof BXmlAttribute) {
					return ((BXmlAttribute)o).getNodeValueObject();
				}
				else {
					return o;
				}
			}
		}
		else {
			return result;
		}

		return null;
	}

	@Override
    public BXml findX(String xpath) {
		Object result = evalX(xpath);

		if (result instanceof BXml) {
			return (BXml)result;
		}
		if (result instanceof Iterable) {
			Iterator<Object> it = ((Iterable<Object>) result).iterator();
			if (it.hasNext()) {
				result = it.next();
				if (result instanceof BXml) {
					return (BXml)result;
				}
				throw new IllegalArgumentException("XPath result is not an XML node: " + xpath + " - " + result);
			}
		}
		else if (result != null) {
			throw new IllegalArgumentException("XPath result is not an XML node: " + xpath + " - " + result);
		}

		return null;
	}

	@Override
	public Iterable<AXml> findAllX(String xpath) {
		Object result = evalX(xpath);

		if (result instanceof Iterable<?>) {
			// Each item is cast to BXml, so an item that is not a node fails with a
			// ClassCastException; a non-iterable result gives null.
			return IterableFj.map((Iterable)result, new FunctionalJava.F<Object, AXml>() { @Override public BXml f(Object o) { return (BXml)o; } });
		}
		return null;
	}

	private Object evalX(String xpath) {
		// The expression is parsed again on every call and evaluated with this node as the
		// context.
		XPathParser parser = new XPathParser();
		XPathExpr expr = parser.parse(xpath);
		if (expr != null) {
			return expr.eval(new XPathContext(this));
		}
		throw new IllegalArgumentException("Illegal XPath Expression :"+ xpath);
	}


	@Override
	public int count(String key) {
		// Counts the first path match plus every later sibling carrying the path's last name
		// segment; for children b, c, b of "a", count("a.b") returns 2. A path with no match
		// returns 0.
		int count = 0;
		BXml node = findIntern(key);
		if (node == null) {
			return 0;
		}

		int dotIndex = key.lastIndexOf('.');
		if (dotIndex >= 0) {
			key = key.substring(dotIndex + 1);
		}
		int keyId = bxmlStore.getNameId(key);

		count++;

		if (node.nextSibling != 0) {
			do {
				node.seek(node.nextSibling);
				if (node.name == keyId) {
					count++;
				}
			} while (node.nextSibling != 0);
		}
		return count;
	}


	@Override
	public int countChildNodes() {
		int count = 0;
		int id =  firstChild;
		BXml node = new BXml(this);
		if (id != 0) {
			do {
				node.seek(id);
				count += 1;
				id = node.nextSibling;
			} while (id != 0);
		}
		return count;
	}

	@Override
	public int countChildElements() {
		int count = 0;
		int id =  firstChild;
		BXml node = new BXml(this);
		if (id != 0) {
			do {
				node.seek(id);
				if(node.getNodeType() == Node.ELEMENT_NODE) {
					count += 1;
				}
				id = node.nextSibling;
			} while (id != 0);
		}
		return count;
	}

	@Override
    public Object getObject(String key) {
		BXml node = new BXml(this);

		String orgKey = key;
		String attrName = null;
		int matchIndex = nextMarker('@', key);
		if (matchIndex >= 0) {
			attrName = key.substring(matchIndex + 1);
			key = key.substring(0, matchIndex);
		}

		while (key != null && key.length() > 0) {
			matchIndex = nextMarker('.', key);
			String keyPart;
			if (matchIndex >= 0) {
				keyPart = key.substring(0, matchIndex);
				key = key.substring(matchIndex + 1);
			}
			else {
				keyPart = key;
				key = null;
			}

			node = bxmlStore.findPart(node, orgKey, keyPart, false, null);
			if (node == null) {
				return null;
			}
		}

		if (attrName == null) {
			return node.getTextValue();
		}
		return node.getAttrObject(attrName);
	}

	/**
	 * Each single quote toggles inString, since the expression is an exclusive-or; double quotes
	 * are not treated as quotes. Returns -1 when the marker occurs only inside quotes or not at
	 * all.
	 */
	private int nextMarker(char marker, String text) {
		boolean inString = false;
		char c;
		boolean isQuoteChar;
		for (int i = 0 ; i < text.length() ; i++) {
			c = text.charAt(i);
			isQuoteChar = c == '\'';
			inString = inString && !isQuoteChar || !inString && isQuoteChar;
			if (!inString && c == marker) {
				return i;
			}
		}
		return -1;
	}

    /**
     * The 4-byte entry at id * 4 gives the record's position; links are stored relative to the
     * node's id and 0 marks "none", which is free because no node links to itself. Example: node
     * 10 storing a parent of -3 has parent 7. Only id 0 is rejected; any other id is read as is.
     */
    public boolean seek(int id) {
		if (id == 0) {
			return false;
		}
		this.id = id;
		int[] pos = bxmlStore.setRpos(bxmlStore.getInt32(id * 4));
		name = bxmlStore.readInt(pos);
		parent = bxmlStore.readInt(pos);
		if (parent != 0) {
			parent += id;
		}
		previousSibling = bxmlStore.readInt(pos);
		if (previousSibling != 0) {
			previousSibling = previousSibling + id;
		}
		nextSibling = bxmlStore.readInt(pos);
		if (nextSibling != 0) {
			nextSibling = nextSibling + id;
		}
		firstChild = bxmlStore.readInt(pos);
		if (firstChild != 0) {
			firstChild = firstChild + id;
		}
		lastChild = bxmlStore.readInt(pos);
		if (lastChild != 0) {
			lastChild = lastChild + id;
		}
		valueOffset = bxmlStore.getRpos(pos);

		return true;
    }

	/**
	 * Appends the six-int header at the write position and repoints the index entry, leaving the
	 * old record where it was. Only the header is written, so the value section must be written
	 * directly after it, as writeUpdate and replaceValues do, and prepareWrite is called first by
	 * both of them.
	 */
	public void write() {
		bxmlStore.setInt32(id * 4, bxmlStore.getWpos());
		bxmlStore.writeInt(name);
		if (parent != 0) {
			bxmlStore.writeInt(parent - id);
		}
		else {
			bxmlStore.writeInt(0);
		}
		if (previousSibling != 0) {
			bxmlStore.writeInt(previousSibling - id);
		}
		else {
			bxmlStore.writeInt(0);
		}
		if (nextSibling != 0) {
			bxmlStore.writeInt(nextSibling - id);
		}
		else {
			bxmlStore.writeInt(0);
		}
		if (firstChild != 0) {
			bxmlStore.writeInt(firstChild - id);
		}
		else {
			bxmlStore.writeInt(0);
		}
		if (lastChild != 0) {
			bxmlStore.writeInt(lastChild - id);
		}
		else {
			bxmlStore.writeInt(0);
		}
	}

	/**
	 * Update node, including direct attributes.
	 */
	private void writeUpdate() {
		// Copies the current value section from its old place to just behind the new header,
		// reading at the read position while appending at the write position; elements copy the
		// count and name/value pairs, other nodes one object. valueOffset then moves to the copy.
		bxmlStore.prepareWrite();

		write();
		int wpos = bxmlStore.getWpos();

		int[] pos = bxmlStore.setRpos(valueOffset);

		if (getNodeType() == Node.ELEMENT_NODE) {
			int attrCount = bxmlStore.readInt(pos);
			bxmlStore.writeInt(attrCount);
			int nameId;
			Object value;
			for (int i = 0 ; i < attrCount ; i++) {
				nameId = bxmlStore.readInt(pos);
				value = bxmlStore.readObject(pos);
				bxmlStore.writeInt(nameId);
				bxmlStore.writeObject(value);
			}
		}
		else {
			Object value = bxmlStore.readObject(pos);
			bxmlStore.writeObject(value);
		}

		valueOffset = wpos;
	}


	/**
	 * XML text export.
	 * @param out Appendable, can be of type StringBuilder or StringBuffer or OutputStreamWriter
	 * @throws IOException Appendable throws I/O exception
	 */
	private void export(Appendable out) throws IOException {
		int[] pos = new int[1];
		int value;
		String s;
		int ix;

		int id = this.id;

		next_node:
		while (true) {
			// The read position is set directly at this node's value section each time the cursor
			// lands on a new node.
			pos[0] = bxmlStore.getOffset() + valueOffset;

			switch (getNodeType()) {
				case Node.TEXT_NODE:
					// The int read ahead of each value is -1 when none is stored; otherwise it is
					// passed back to the store to read the rest. An absent comment value is
					// written as a single space.
					value = bxmlStore.readInt(pos);
					if (value != -1) {
						bxmlStore.readObject(value, out, pos);
					}
					break;
				case Node.CDATA_SECTION_NODE:
					// replace any inline cdata end markers by three cdata marker chunks
					// <![CDATA[asdadasda]]>asdadadsa]]><![CDATA[asdasda]]>
					out.append("<![CDATA[");
					value = bxmlStore.readInt(pos);
					if (value != -1) {
						s = bxmlStore.readString(value, pos);
						// Example: content "a]]>b" appends "a]]", then "]]><![CDATA[", and goes on
						// with ">b", giving "<![CDATA[a]]]]><![CDATA[>b]]>".
						while ((ix = s.indexOf("]]>")) >= 0) {
							out.append(s.substring(0, ix + 2));
							out.append("]]><![CDATA[");
							s = s.substring(ix + 2);
						}
						out.append(s);
					}
					out.append("]]>");
					break;
				case Node.COMMENT_NODE:
					out.append("<!--");
					value = bxmlStore.readInt(pos);
					if (value != -1) {
						bxmlStore.readObject(value, out, pos);
					}
					else {
						out.append(' ');
					}
					out.append("-->");
					break;
				case Node.DOCUMENT_TYPE_NODE:
					out.append('<');
					out.append(bxmlStore.getName(name));
					out.append(' ');
					value = bxmlStore.readInt(pos);
					if (value != -1) {
						bxmlStore.readObject(value, out, pos);
					}
					out.append(">");
					break;
				case Node.ELEMENT_NODE:
					out.append('<');
					out.append(bxmlStore.getName(name));
					int attrCount = bxmlStore.readInt(pos); // number of node attributes
					String attrName;
					for (int i = 0 ; i < attrCount ; i++) {
						attrName = bxmlStore.getName(bxmlStore.readInt(pos));
						value = bxmlStore.readInt(pos);
						// Attributes whose stored value is -1 are left out of the output.
						if (value != -1) {
							out.append(' ');
							out.append(attrName);
							out.append("=\"");
							bxmlStore.readObject(value, out, pos);
							out.append('"');
						}
					}
					// An element without children closes itself with "/>", which is why the
					// closing loop writes "</name>" only when firstChild is non-zero.
					if (firstChild != 0) {
						out.append('>');
					}
					else {
						out.append("/>");
					}
					break;
				case Node.PROCESSING_INSTRUCTION_NODE:
					out.append('<');
					out.append(bxmlStore.getName(name));
					out.append(' ');
					value = bxmlStore.readInt(pos);
					if (value != -1) {
						bxmlStore.readObject(value, out, pos);
					}
					out.append("?>");
					break;
			}

			// navigate the whole tree starting at node provided by id
			if (seekFirstChild()) {
				continue;
			}

			// no children left: close the element, then go on with the next sibling or the parent
			do {
				// Runs when the cursor is on a node whose subtree is finished: its end tag is
				// written, then the walk stops at the start node, moves to a sibling, or climbs to
				// the parent and repeats.
				if (firstChild != 0 && getNodeType() == Node.ELEMENT_NODE) {
					out.append("</");
					out.append(getNodeName());
					out.append('>');
				}

				if (this.id == id) {
					// return to initial tree level
					break next_node;
				}
				// process this nodes sibling
				if (seekNextSibling()) {
					break;
				}
				// process parent node
				if (!seekParent()) {
					throw new NullPointerException("internal error, parent is null");
				}
			} while (true);
		}
	}

	@Override
    public String toString() {
		StringBuilder sb = new StringBuilder();
		try {
			export(sb);
		} catch (IOException e) {
		}
		return sb.toString();
	}

    @Override
    protected BXml clone() {
        // A flat copy with links cleared, sharing this node's id and stored record.
        return cloneFlat();
    }

    /**
     * Returns a deep clone copy of this node.
     * @param destRoot optional destination root node
     * @param mutable do convert complex XML node structure
     * @return deep cloned copy of this node (with all descendants).
     */
    @Override
    protected AXml clone(AXml destRoot, boolean mutable) {
        return super.clone(destRoot, mutable);
    }
    
    @Override
    public CXml cloneMutableFlat() {
        return toCXmlElement();
    }

    /**
     * Returns a deep clone copy of this node as a (mutable) complex XML object.
     * <p> Uses complex XML object node structure and not the more efficient compressed XML tree structure.
     * @return deep cloned copy of this node (with all descendants).
     */
    @Override
    public CXml cloneMutableDeep() {
        // Uses the same preorder walk as export, moving this cursor while node tracks its CXml
        // counterpart: a first child is appended, a sibling is inserted after, and a climb to the
        // parent is mirrored with getParentNode. The walk ends back on the starting node, and that
        // node's siblings are left out.
        int toId = id;
        CXml rootNode = toCXmlElement();
        CXml node = rootNode;
        while (true) {
            if (seekFirstChild()) {
                CXml newNode = toCXmlElement();
                node.appendChild(newNode);
                node = newNode;
                continue;
            }
            do {
                if (id == toId) {
                    return rootNode;
                }
                if (seekNextSibling()) {
                    CXml newNode = toCXmlElement();
                    node.insertAfter(newNode);
                    node = newNode;
                    break;
                }
                if (!seekParent()) {
                    throw new NullPointerException("internal error, parent is null");
                }
                node = node.getParentNode();
            } while (true);
        }
    }

    /**
     * Converts this encapsulated element including text node and creates a corresponding CXmlElement but no children.
     * @return new CXmlElement
     */
    private CXml toCXmlElement() {
        // Reads the value section at the cursor's current position, so it must be called right
        // after a seek to the node being converted.
        int[] pos = bxmlStore.setRpos(valueOffset);
        // create new CXmlElement node for each node of this tree
        CXml node = new CXml(getNodeName());
        if (getNodeType() == Node.ELEMENT_NODE) {
            int attrCount = bxmlStore.readInt(pos);
            for (int i = 0 ; i < attrCount ; i++) {
                node.appendAttribute(bxmlStore.getName(bxmlStore.readInt(pos)), bxmlStore.readObject(pos));
            }
        }
        else {
            Object value = bxmlStore.readObject(pos);
            node.setNodeValue(value);
        } 
        return node;
    }
    
	@Override
	public BXml cloneDeep() {
		// Clones the whole store and opens the same id in the copy, so edits to either side do not
		// affect the other.
		return new BXml(bxmlStore.clone(), id);
	}

	@Override
    public BXml cloneFlat() {
		// Links are cleared on the copy only; nothing is written, so the stored record for this id
		// keeps its neighbours.
		BXml node = new BXml(this);
		node.parent = 0;
		node.previousSibling = 0;
		node.nextSibling = 0;
		node.firstChild = 0;
		node.lastChild = 0;
		return node;
	}

	@Override
    public int hashCode() {
		final int prime = 31;
		// Equality and hash depend only on the store instance and the id, so two cursors on the
		// same node match even when their loaded fields differ.
		return prime * id + bxmlStore.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		BXml other = (BXml) obj;
		return other.bxmlStore == bxmlStore && other.id == id;
	}


	//
	// UNSUPPORTED METHODS AT BXML
	//

	@Override
    public void insertAfter(Xml newXmlNode) {
		throw new UnsupportedOperationException();
	}

	@Override
    public void insertBefore(Xml xmlNode) {
		throw new UnsupportedOperationException();
	}

	@Override
    public AXml create(String key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addNamespaceDecl(String baseURI, String namespace) {
		throw new UnsupportedOperationException();
	}

	@Override
    public AXml setAttr(String name, Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Xml setAttrIfAbsent(String name, Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setDataInterface(CXmlDataInterface data) {
		// The first call on a store that allows mapping creates the id-to-instance map and
		// registers this node; from then on map returns shared instances for that store.
		if (bxmlStore.bxmlMap == null && bxmlStore.isMapBXmlNodes()) {
			bxmlStore.bxmlMap = new HashMap<Integer, BXml>();
			bxmlStore.bxmlMap.put(id, this);
		}
		this.data = data;
	}

	@Override
	public void removeDataInterface() {
		this.data = this;
	}

	@Override
	public CXmlDataInterface getDataInterface() {
		return data;
	}

	@Override
	public void appendAttribute(String name, Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void replaceAttributes(AXml source) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object getDataAttr(String qName) {
	    return getAttrObject(qName);
	}

	@Override
	public void setDataAttr(String qName, Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
    public void setNodeName(String qName) {
		throw new UnsupportedOperationException();
	}

	@Override
    public void setNodeValue(Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
    public void appendChildren(Xml node) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeAttributes() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object getNodeValueObject() {
		// Elements hold an attribute list rather than a value, so they report null; other node
		// kinds read the single object stored after the header.
		if (getNodeType() == Node.ELEMENT_NODE) {
			return null;
		}
		int[] pos = bxmlStore.setRpos(valueOffset);
		return bxmlStore.readObject(pos);
	}

	@Override
	public Node getAttrNode(String name) {
		if (getNodeType() != Node.ELEMENT_NODE) {
			return null;
		}
		int nameId = bxmlStore.getNameId(name);
		int[] pos = bxmlStore.setRpos(valueOffset);
		int attrCount = bxmlStore.readInt(pos);
		for (int i = 0 ; i < attrCount ; i++) {
			// The position of the attribute's name id is saved before the read advances it, then
			// handed to BXmlAttribute together with the count and index.
			int attrPos = pos[0];
			if (nameId == bxmlStore.readInt(pos)) {
				return new BXmlAttribute(this, bxmlStore, attrCount, i, attrPos);
			}
			bxmlStore.skipObject(pos);
		}
		return null;
	}

	@Override
	public Node getFirstAttrNode() {
		if (getNodeType() != Node.ELEMENT_NODE) {
			return null;
		}
		int[] pos = bxmlStore.setRpos(valueOffset);
		int attrCount = bxmlStore.readInt(pos);
		if (attrCount > 0) {
			return new BXmlAttribute(this, bxmlStore, attrCount, 0, pos[0]);
		}
		return null;
	}

	@Override
	public Iterable<Node> getAttributes() {
		if (getNodeType() != Node.ELEMENT_NODE) {
			return Collections.emptyList();
		}
		int[] pos = bxmlStore.setRpos(valueOffset);
		int attrCount = bxmlStore.readInt(pos);
		// The iterator starts at index -1, at the position right after the attribute count.
		return new BXmlAttributeIter(this, bxmlStore, attrCount, -1, pos[0]);
	}

	@Override
	public AXml getFirstChild() {
		// Link getters go through map, so with mapping enabled the same instance comes back for
		// the same id; a 0 link gives null.
		return firstChild != 0 ? map(firstChild) : null;
	}

	@Override
	public AXml getLastChild() {
		return lastChild != 0 ? map(lastChild) : null;
	}

	@Override
	public AXml getNextSibling() {
		return nextSibling != 0 ? map(nextSibling) : null;
	}

	@Override
	public AXml getPreviousSibling() {
		return previousSibling != 0 ? map(previousSibling) : null;
	}

	@Override
	public AXml getParentNode() {
		return parent != 0 ? map(parent) : null;
	}

	@Override
	public AXml getDocumentNode() {
		// Climbs to the topmost ancestor; when that is not a document node, a detached document
		// cursor with id -1 whose only child is the root is built and never written to the store.
		AXml node = this;
		while (node.getParentNode() != null) {
			node = node.getParentNode();
		}
		if (node.getNodeType() == Node.DOCUMENT_NODE) {
			return node;
		}
		BXml docNode = new BXml(bxmlStore);
		docNode.id = -1;
		docNode.firstChild = ROOT_ID;
		docNode.lastChild = ROOT_ID;
		docNode.name = bxmlStore.getNameId("#document");
		return docNode;
	}

	@Override
	public AXml getRootNode() {
		return map(ROOT_ID);
	}


	@Override
	public <T extends Xml> T newElement(String qName) {
		throw new UnsupportedOperationException();
	}

	//
	// SPECIAL BIDIRECTIONAL MAPPING METHODS
	//

	/**
	 * Returns the BXML node for the node with the given ID. It is attempted to return the same instance for the same ID.
	 * @param nodeId either node ID or negative id
	 * @return the BXml node
	 */
	public BXml map(int nodeId) {
		// Without a store map each call builds a fresh cursor seeked to the id; with one, map2
		// returns the cached instance or creates and registers it.
		if (bxmlStore.bxmlMap == null) {
			return new BXml(bxmlStore, nodeId);
		}
		return map2(nodeId);
	}

	private BXml map2(int nodeId) {
		BXml xml = bxmlStore.bxmlMap.get(nodeId);
		if (xml == null) {
			xml = new BXml(bxmlStore, nodeId);
			bxmlStore.bxmlMap.put(nodeId, xml);
		}
		return xml;
	}

	/**
	 * Returns the mapped BXML node for the given node. It is attempted to return the same instance for the same ID.
	 * @return the mapped BXML node.
	 */
	public BXml map(BXml xml) {
		// The given instance is registered only when its id is not yet mapped, so the first
		// instance seen for an id is the one returned afterwards.
		if (bxmlStore.bxmlMap == null) {
			return xml;
		}
		return map2(xml);
	}

	private BXml map2(BXml xml) {
		BXml xml2 = bxmlStore.bxmlMap.get(xml.id);
		if (xml2 == null) {
			xml2 = xml;
			bxmlStore.bxmlMap.put(xml2.id, xml2);
		}
		return xml2;
	}

	@Override
	public BXml getEffectiveNode() {
		return this;
	}


	/**
	 * Change notifications from the data-interface contract are no-ops here.
	 */
	@Override
	public void childNodeAdded(AXml child) {
	}

	@Override
	public void childNodeRemoved(AXml child) {
	}

	@Override
	public void elementContentModified(Object oldValue) {
	}

}
