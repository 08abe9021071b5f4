/*
 * Keeps an XML tree as binary records in the byte buffer inherited from BStore, with element and
 * attribute names replaced by integer ids. Each element gets a 4-byte-aligned slot whose index is
 * its id, and importXml walks an AXml tree once, reserving child and sibling ids before it visits
 * those nodes so every record can be written in a single pass. The int at offset 0 is a header
 * holding the offset of the name table. flush writes that table after the node data, and readNames
 * loads it back when a store is built from bytes. prepareWrite must run before appending to a
 * loaded store so that writing resumes where the node data ended. findPart and findPartExpression
 * resolve path keys that use "^", "<n>" indexes and "[attr='value']" filters.
 */
package com.evtator.support.xml;

import com.evtator.support.util.BStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stores binary Xml.
 */
public class BXmlStore extends BStore
{
    /**
     * Element ids are slot offsets divided by this size, so offset 40 is id 10.
     */
    public final static int ELEMENT_MASTER_NODE_SIZE = 4;
    /**
     * Locally registered names, indexed by their id.
     */
    protected ArrayList<String> names;
    /**
     * Reverse of names, used to find the id of a name that is already registered.
     */
    protected HashMap<String, Integer> nameIds;
    /**
     * Next local id to hand out; after readNames it equals the number of stored names.
     */
    protected int nameIdSeq;
    /**
     * Set by prepareWrite and cleared by flush; while set, the name table in the buffer is out of
     * date.
     */
    protected boolean dirty;
    /**
     * Optional resolver that getName and getNameId consult before the local table.
     */
    protected NameResolver nameResolver;
    protected HashMap<Integer, BXml> bxmlMap;

    public BXmlStore()
    {
        this.names = new ArrayList<String>();
        this.nameIds = new HashMap<String, Integer>();
        this.nameIdSeq = 0;
        this.dirty = false;
    }

    /**
     * The names are not read here; toBXml(byte[]) calls readNames after construction.
     */
    public BXmlStore(byte[] content)
    {
        super(content);
        this.names = new ArrayList<String>();
        this.nameIds = new HashMap<String, Integer>();
        this.nameIdSeq = 0;
        this.dirty = false;
    }

    public BXmlStore setNameResolver(NameResolver nameResolver)
    {
        this.nameResolver = nameResolver;
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public BXmlStore clone()
    {
        // The bytes are copied so the two stores can be written independently, while the resolver
        // is shared.
        BXmlStore copy = new BXmlStore(new byte[super.b.length]);
        System.arraycopy(super.b, 0, copy.b, 0, super.b.length);
        copy.wpos = this.wpos;
        copy.names = (ArrayList<String>) this.names.clone();
        copy.nameIds = (HashMap<String, Integer>) this.nameIds.clone();
        copy.nameIdSeq = this.nameIdSeq;
        copy.dirty = this.dirty;
        copy.nameResolver = this.nameResolver;
        return copy;
    }

    /**
     * An id that the resolver does not know and that has no local entry makes names.get throw
     * IndexOutOfBoundsException.
     */
    public String getName(int nameId)
    {
        if (nameResolver != null)
        {
            String name = nameResolver.getName(nameId);
            if (name != null)
            {
                return name;
            }
        }
        return names.get(nameId);
    }

    /**
     * Lookup order is the local map, then the resolver, then local registration. For example, on
     * an empty store "a" gets 0, "b" gets 1, and "a" again returns 0.
     */
    public int getNameId(String name)
    {
        Integer nameId = nameIds.get(name);
        if (nameId != null)
        {
            return nameId;
        }
        if (nameResolver != null)
        {
            nameId = nameResolver.getNameId(name);
            // Negative resolver ids are returned without being cached locally, so they never enter
            // names.
            if (nameId < 0)
            {
                return nameId;
            }
            if (nameId != 0)
            {
                throw new IllegalArgumentException("NameResolver must not return id>0, returned: " + nameId);
            }
        }

        nameId = nameIdSeq++;
        name = name.intern();
        names.add(name);
        nameIds.put(name, nameId);
        return nameId;
    }

    private boolean mapBXmlNodes = true;

    boolean isMapBXmlNodes() {
        return mapBXmlNodes;
    }

    public void setMapBXmlNodes(boolean mapBXmlNodes) {
        this.mapBXmlNodes = mapBXmlNodes;
    }

    /**
     * Returns a new Element id. Elements need a master node with (nearly) fixed size to easily traverse the nodes (move to first child etc.).
     * Element id are the offset from content start divided by {@value #ELEMENT_MASTER_NODE_SIZE}.
     *
     * @return a new Element id
     */
    public int newElementId()
    {
        // Rounds wpos up to the slot size: wpos 10 has align 2, becomes 12 and gives id 3, leaving
        // wpos at 16.
        int align = wpos % ELEMENT_MASTER_NODE_SIZE;
        if (align != 0)
        {
            wpos += ELEMENT_MASTER_NODE_SIZE - align;
        }

        int id = wpos / ELEMENT_MASTER_NODE_SIZE;
        super.wpos += ELEMENT_MASTER_NODE_SIZE;
        super.assureSize(0);
        return id;
    }

    /**
     * Only reserves a slot and resolves the name; this method writes nothing into the slot.
     */
    public BXml createElement(String name)
    {
        BXml node = new BXml(this);
        node.id = newElementId();
        node.name = getNameId(name);
        return node;
    }

    public static BXml toBXml(byte[] xml)
    {
        return toBXml(xml, null);
    }

    /**
     * Reads the name table first so that names resolve before the cursor is placed on the root.
     */
    public static BXml toBXml(byte[] xml, NameResolver nameResolver)
    {
        BXmlStore store = new BXmlStore(xml);
        store.setNameResolver(nameResolver);
        store.readNames();
        BXml bNode = new BXml(store);
        bNode.seek(BXml.ROOT_ID);
        return bNode;
    }

    /**
     * The header holds where node data ends, so new records overwrite the old name table, which
     * flush rewrites after them. Only the first call after loading or flushing moves wpos.
     */
    public void prepareWrite()
    {
        if (!dirty)
        {
            wpos = getInt32(0);
            dirty = true;
        }
    }

    /**
     * Depth-first walk without recursion. A node's firstChild, lastChild and nextSibling ids are
     * reserved when its own record is written, so each later visit writes into the id in currId
     * that was reserved for it.
     */
    public BXml importXml(AXml xml)
    {
        prepareWrite();

        int rootId = newElementId();
        BXml bNode = new BXml(this);
        BXml bParentNode = new BXml(this);
        int previousId = 0;
        int currId = rootId;
        AXml node = xml;

        while (true)
        {
            bNode.id = currId;
            bNode.name = getNameId(node.getNodeName());
            // The imported root gets no parent or siblings even if it has them in the AXml tree,
            // so an imported subtree stays self-contained.
            bNode.parent = (node.getParentNode() == null || node == xml) ? 0 : bParentNode.id;
            bNode.previousSibling = (node.getPreviousSibling() == null || node == xml) ? 0 : previousId;
            // If the next sibling is the parent's last child, the parent's reserved lastChild id
            // is reused so both links agree. For children A, B and C, the parent reserves ids for
            // A and C, A reserves a new id for B, and B reuses C's id.
            bNode.nextSibling = (node.getNextSibling() == null || node == xml) ? 0 : node.getNextSibling() == node.getParentNode().getLastChild() ? bParentNode.lastChild : newElementId();
            bNode.firstChild = node.getFirstChild() != null ? newElementId() : 0;
            // A single child shares one id for first and last.
            bNode.lastChild = node.getLastChild() != null ? node.getLastChild() == node.getFirstChild() ? bNode.firstChild : newElementId() : 0;

            bNode.write();

            // The values land at wpos, after the slots that were just reserved for the children
            // and the next sibling.
            writeNodeValues(node);

            if (node.getFirstChild() != null)
            {
                node = node.getFirstChild();
                // bParentNode now holds this node, so its children can read its id and its
                // reserved lastChild.
                bParentNode.seek(bNode.id);
                currId = bNode.firstChild;
                continue;
            }

            while (true)
            {
                // The walk stops once it climbs back to the imported node, so that node's own
                // siblings and parents are never visited.
                if (node != xml)
                {
                    if (node.getNextSibling() != null)
                    {
                        node = node.getNextSibling();
                        previousId = bNode.id;
                        currId = bNode.nextSibling;
                        break;
                    }
                    if (node.getParentNode() != null)
                    {
                        node = node.getParentNode();
                        // bNode moves onto the parent's stored record so that its nextSibling
                        // comes from the written data, and bParentNode moves to the grandparent.
                        bNode.seekParent();
                        bParentNode.seek(bNode.parent);
                        continue;
                    }
                }
                // traversal is back at the imported root
                bNode.seek(rootId);
                return bNode;
            }
        }
    }

    public void writeNodeValues(AXml node)
    {
        // An element is stored as an attribute count followed by name id and value pairs. Every
        // other type stores one value.
        if (node.getNodeType() == Node.ELEMENT_NODE)
        {
            int attrCount = node.countAttributes();

            // The count comes first so that a reader knows how many name and value pairs follow.
            writeInt(attrCount);

            for (Node attr : node.getAttributes())
            {
                writeInt(getNameId(attr.getNodeName()));
                writeObject(attr.getNodeValueObject());
            }
        }
        else
        {
            writeObject(node.getNodeValue());
        }
    }

    public static BXml toBXml(AXml xml)
    {
        return toBXml(xml, null);
    }

    /**
     * With the header set to 4, prepareWrite starts writing at offset 4, so the root gets id 1.
     */
    public static BXml toBXml(AXml xml, NameResolver nameResolver)
    {
        BXmlStore store = new BXmlStore();
        store.setNameResolver(nameResolver);
        store.useStringPooling();
        store.b = new byte[4096];
        store.setInt32(0, 4); //write position starts after the header int

        BXml entry = store.importXml(xml);

        store.flush();
        store.free();
        return entry;
    }

    /**
     * The given store's registered names are kept, so names map to the same ids as before, but its
     * buffer is replaced.
     */
    public static BXml toBXml(BXmlStore store, AXml xml)
    {
        store.b = new byte[4096];
        store.setInt32(0, 4); //write position starts after the header int
        store.useStringPooling();
        BXml entry = store.importXml(xml);
        store.flush();
        store.free();
        return entry;
    }

    /**
     * Writes nothing unless prepareWrite has run since the last flush.
     */
    public void flush()
    {
        if (dirty)
        {
            storeNames();
            dirty = false;
        }
    }

    private void storeNames()
    {
        // Points the header at the current end of the node data, where the name table starts.
        setInt32(0, wpos);

        writeInt(names.size());
        for (int i = 0; i < names.size(); i++)
        {
            writeString(names.get(i));
        }
    }

    private void readNames()
    {
        // The one-element array acts as a read cursor that readInt and readString move forward.
        int[] pos = new int[] {getInt32(0)};

        // A header of 0 means no table, so ids come only from later registration or from the
        // resolver.
        if (pos[0] == 0)
        {
            return;
        }

        int count = readInt(pos);
        for (int i = 0; i < count; i++)
        {
            String name = readString(pos);
            names.add(name);
            nameIds.put(name, i);
        }
        nameIdSeq = count;
    }

    /**
     * "^" moves to the parent, or returns null at the root. A "[...]" filter is handed to
     * findPartExpression. Otherwise the name may carry a zero-based "<n>" among the children with
     * that name, so "c1<1>" is the second c1 child. The cursor passed in is moved and returned.
     */
    protected BXml findPart(BXml in, String orgKey, String key, boolean create, AXml insertElement)
    {
        String qName = key;
        if (key.equals("^"))
        {
            if (in.parent == 0)
            {
                return null;
            }
            else
            {
                in.seek(in.parent);
            }
        }
        else
        {
            int openIdx = key.indexOf('[');
            if (openIdx >= 0)
            {
                int closeIdx = key.lastIndexOf(']');
                if (closeIdx < 0)
                {
                    throw new IllegalArgumentException("closing ']' missing in '" + key + "'");
                }
                String expr = key.substring(openIdx + 1, closeIdx);
                qName = key.substring(0, openIdx);
                return findPartExpression(expr, qName, in, create);
            }
            else
            {
                int index = 0;
                int ltIdx = key.indexOf('<');
                if (ltIdx >= 0)
                {
                    int gtIdx = key.indexOf('>', ltIdx);
                    if (gtIdx < 0)
                    {
                        throw new IllegalArgumentException("closing '>' missing in '" + orgKey + "'");
                    }
                    String indexString = key.substring(ltIdx + 1, gtIdx);
                    qName = key.substring(0, ltIdx);
                    if (indexString.equals("*"))
                    {
                        throw new IllegalArgumentException("'<*>' index not supported: '" + orgKey + "'");
                    }
                    try
                    {
                        index = Integer.parseInt(indexString);
                    }
                    catch (NumberFormatException e)
                    {
                        throw new IllegalArgumentException("illegal index in '" + orgKey + "'");
                    }
                }

                // getNameId registers a name it has not seen, so looking up a key can add to the
                // name table.
                Integer qNameId = getNameId(qName);
                if (qNameId == null)
                {
                    return null;
                }

                int childIndex = 0;
                int id = in.firstChild;
                while (true)
                {
                    if (id == 0)
                    {
                        return null;
                    }
                    in.seek(id);
                    if (in.name == qNameId.intValue())
                    {
                        if (index == childIndex)
                        {
                            return in;
                        }
                        childIndex++;
                    }
                    id = in.nextSibling;
                }
            }
        }

        // Only the "^" branch reaches here.
        return in;
    }

    /**
     * Returns the first child named qName that has every listed attribute with the given value. If
     * none matches and create is set, it builds a matching element, converts it in its own store
     * and appends it.
     */
    public static BXml findPartExpression(String expr, String qName, BXml node, boolean create)
    {
        List<String> attrValues = parseExpression(expr);

        BXml node2;
        for (node2 = node.find(qName); node2 != null; node2 = node2.findNext(qName))
        {
            boolean hasMatch = true;
            for (int i = 0; i < attrValues.size(); i+=2)
            {
                if (node2.find("@" + attrValues.get(i), attrValues.get(i + 1)) == null)
                {
                    hasMatch = false;
                    break;
                }
            }
            if (hasMatch)
            {
                break;
            }
        }

        if (node2 == null && create)
        {
            AXml n = AXml.createElement(qName);
            for (int i = 0; i < attrValues.size(); i+=2)
            {
                n.setAttr(attrValues.get(i), attrValues.get(i+1));
            }
            node2 = toBXml(n);
            node.appendChild(node2);
            return node2;
        }

        return node2;
    }

    /**
     * Parses comma-separated name='value' pairs into a flat list of alternating names and values.
     * For a='x',b='it''s' the first pair ends at index 4 and the second starts at 6. The value
     * "it" is then extended through the doubled quote to "it's", giving [a, x, b, it's].
     */
    public static List<String> parseExpression(String expr)
    {
        List<String> attrValues = new ArrayList<String>();
        int quoteEnd;
        // Stepping to quoteEnd + 2 skips the closing quote and the comma that must follow it.
        for (int pos = 0; pos < expr.length(); pos = quoteEnd + 2)
        {
            if (pos > 0 && expr.charAt(pos-1) != ',')
            {
                throw new IllegalArgumentException("Invalid expression: " + expr);
            }
            int eqIdx = expr.indexOf('=', pos);
            if (eqIdx == -1)
            {
                throw new IllegalArgumentException("Invalid expression: " + expr);
            }
            String attr = expr.substring(pos, eqIdx);
            if (expr.charAt(eqIdx + 1) != '\'')
            {
                throw new IllegalArgumentException("Invalid expression: " + expr);
            }
            quoteEnd = expr.indexOf('\'', eqIdx + 2);
            if (quoteEnd == -1)
            {
                throw new IllegalArgumentException("Invalid expression: " + expr);
            }
            String val = expr.substring(eqIdx + 2, quoteEnd);
            // a doubled quote stands for a literal quote inside the value
            while (expr.length() > quoteEnd + 1 && expr.charAt(quoteEnd + 1) == '\'')
            {
                int e = expr.indexOf('\'', quoteEnd + 2);
                if (e == -1)
                {
                    throw new IllegalArgumentException("Invalid expression: " + expr);
                }
                val += expr.substring(quoteEnd + 1, e);
                quoteEnd = e;
            }
            attrValues.add(attr);
            attrValues.add(val);
        }
        return attrValues;
    }

    /**
     * Supplies names from outside the store. getNameId returns a negative id to use that id, or 0
     * to let the store register the name locally.
     */
    public interface NameResolver {
        String getName(int nameId);

        /**
         * @return a negative id to use it, or 0 to register the name in the store
         */
        int getNameId(String name);
    }

    /**
     * Demo that converts a parsed file, prints the buffer and its sizes, queries attributes and
     * paths, and reloads the store from its bytes.
     */
    public static void main(String[] args) throws Exception
    {
        AXml xml = CXmlUtil.parse(new File("/Users/someuser/small.xml"));
        BXml bxml = BXmlStore.toBXml(xml);
        System.out.println(bxml.bxmlStore.dump());
        System.out.println("length: "+ bxml.bxmlStore.wpos);
        System.out.println("size:   "+ bxml.bxmlStore.b.length);
        System.out.println(bxml.cloneMutableDeep().toStringPretty());
        System.out.println("header1: " + bxml.getAttr("header1"));
        System.out.println("header2: " + bxml.getAttr("header2"));
        System.out.println("not-exists: " + bxml.getAttr("not-exists"));
        System.out.println(bxml.get("a1"));
        System.out.println(bxml.get("a1.b1.c1<1>@name"));
        System.out.println(bxml.get("a2"));
        BXml bxml2 = BXmlStore.toBXml(bxml.getStore().getBytes());
        System.out.println(bxml2.cloneMutableDeep().toStringPretty());
        System.out.println(bxml2.toString());
    }
}
