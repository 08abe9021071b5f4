/*
 * Presents a list of nodes as one document-fragment node whose children are the list entries, so
 * code that walks a tree can also walk an XPath result. Each entry is exposed through a ProxyNode
 * that is created on first access and cached by list index, so repeated navigation returns the
 * same instance. Each proxy caches proxies for the nodes reached from it in its own map, keyed by
 * the underlying node. Top-level proxies move between siblings by list index, while deeper proxies
 * follow the wrapped node's own siblings through their parent proxy's cache. Name and value
 * queries on proxies go to the wrapped node; the fragment itself has no name, value or attributes
 * that can change.
 */
package com.evtator.support.xml.xpath;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Node;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node that represents a list of nodes.
 * Used to produce node set when evaluating xpath expressions.
 */
public class XPathNodes implements Node {
	
	/**
	 * Entries of the node set in order; a proxy's idx is its position here.
	 */
	List<? extends Node> nodes;
	
	/**
	 * Lazily created cache from list index to proxy, filled only by createOrGetProxyNode(int).
	 */
	Map<Integer, ProxyNode> nodeMap;
	
	/**
	 * Exactly one of xPathNodesParent and proxyNodeParent is set, depending on the constructor
	 * used, and the navigation methods branch on which one it is.
	 */
	public class ProxyNode implements Node {
		
		/**
		 * Position in the outer list; used only when xPathNodesParent is set, and left at 0 for
		 * nested proxies.
		 */
		int idx;
		Node node;
		XPathNodes xPathNodesParent;
		ProxyNode proxyNodeParent;
		/**
		 * Cache of proxies for nodes reached from this one, keyed by the wrapped node through its
		 * equals and hashCode; created on first use.
		 */
		Map<Node, ProxyNode> nodeMap;

		public ProxyNode(Node node, int idx, XPathNodes xPathNodesParent) {
			this.node = node;
			this.idx = idx;
			this.xPathNodesParent = xPathNodesParent;
		}

		public ProxyNode(Node node, ProxyNode proxyNodeParent) {
			this.node = node;
			this.proxyNodeParent = proxyNodeParent;
		}

		@Override
		public Node getAttrNode(String name) {
			// Attribute nodes are wrapped too, so their parent is this proxy.
			return createOrGetProxyNode(node.getAttrNode(name));
		}

		@Override
		public String getAttr(String name) {
			return node.getAttr(name);
		}

		@Override
		public Object getAttrObject(String name) {
			return node.getAttrObject(name);
		}

		@Override
		public Node getFirstAttrNode() {
			return createOrGetProxyNode(node.getFirstAttrNode());
		}

		@Override
		public Node getFirstChild() {
			return createOrGetProxyNode(node.getFirstChild());
		}

		@Override
		public Node getLastChild() {
			return createOrGetProxyNode(node.getLastChild());
		}

		@Override
		public Node getNextSibling() {
			// At top level the sibling comes from the list: with 3 entries, the proxy at idx 2
			// asks for index 3, which is out of range and gives null, even if the wrapped node has
			// a sibling of its own.
			if (xPathNodesParent != null) {
				return xPathNodesParent.createOrGetProxyNode(idx + 1);
			}
			// Going through the parent's cache makes a sibling reached here the same instance the
			// parent hands out from getFirstChild or getLastChild.
			return proxyNodeParent.createOrGetProxyNode(node.getNextSibling());
		}

		@SuppressWarnings("unchecked")
        @Override
		public <T extends Node> T getNodeImpl() {
			// Unwraps the proxy; the caller's chosen type must match the wrapped node's class or
			// the cast fails at the call site.
			return (T) node;
		}

		@Override
		public String getNodeName() {
			return node.getNodeName();
		}

		@Override
		public void setNodeName(String qName) {
			node.setNodeName(qName);
		}

		@Override
		public String getNamespaceURI() {
			return node.getNamespaceURI();
		}

		@Override
		public int getNodeType() {
			return node.getNodeType();
		}

		@Override
		public final String getProcessingInstructionTarget() {
			return node.getProcessingInstructionTarget();
		}

		@Override
		public Object getNodeValueObject() {
			return node.getNodeValueObject();
		}

		@Override
		public String getNodeValue() {
			return node.getNodeValue();
		}

		@Override
		public void setNodeValue(Object value) {
			node.setNodeValue(value);
		}

		@Override
		public Node getParentNode() {
			// Upward navigation stays inside the proxy tree and ends at the XPathNodes fragment.
			if (xPathNodesParent != null) {
				return xPathNodesParent;
			}
			return proxyNodeParent;
		}

		@Override
		public Node getPreviousSibling() {
			if (xPathNodesParent != null) {
				// For idx 0 this asks for index -1, which gives null.
				return xPathNodesParent.createOrGetProxyNode(idx - 1);
			}
			return proxyNodeParent.createOrGetProxyNode(node.getPreviousSibling());
		}

		@Override
		public AXml cloneMutableDeep() {
			return node.cloneMutableDeep();
		}

		@Override
		public AXml cloneMutableFlat() {
			return node.cloneMutableFlat();
		}

		@Override
		public String toString() {
			return node.toString();
		}
		
		/**
		 * Returns null for a null node, so missing children or siblings of the wrapped node stay
		 * null.
		 */
		private ProxyNode createOrGetProxyNode(Node node) {
			if (node == null) {
				return null;
			}
			ProxyNode proxyNode = null;
			if (nodeMap == null) {
				nodeMap = new HashMap<Node, ProxyNode>();
			} else {
				proxyNode = nodeMap.get(node);
			}
			if (proxyNode == null) {
				// The new proxy's parent is this proxy, not the wrapped node's own parent.
				proxyNode = new ProxyNode(node, this);
				nodeMap.put(node, proxyNode);
			}
			return proxyNode;
		}
		
	}
	
	/**
	 * @param nodes list with nodes of xpath node set
	 */
	public XPathNodes(List<? extends Node> nodes) {
		this.nodes = nodes;
	}

	@Override
	public Node getAttrNode(String name) {
		return null;
	}

	@Override
	public String getAttr(String name) {
		return null;
	}

	@Override
	public Object getAttrObject(String name) {
		return null;
	}

	@Override
	public Node getFirstAttrNode() {
		return null;
	}

	@Override
	public Node getFirstChild() {
		// Index 0; for an empty list the range check returns null.
		return createOrGetProxyNode(0);
	}

	@Override
	public Node getLastChild() {
		// For an empty list this asks for index -1 and gets null.
		return createOrGetProxyNode(nodes.size() - 1);
	}

	@Override
	public Node getNextSibling() {
		// With no siblings and no parent, the fragment is the root of any walk over its proxies.
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public XPathNodes getNodeImpl() {
		return this;
	}

	@Override
	public String getNodeName() {
		// Uses the DOM name for document-fragment nodes.
		return "#document-fragment";
	}
	
	@Override
	public void setNodeName(String qName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getNamespaceURI() {
		return "";
	}

	@Override
	public int getNodeType() {
		return Node.DOCUMENT_FRAGMENT_NODE;
	}

	@Override
	final public String getProcessingInstructionTarget() {
		throw new IllegalArgumentException("not a processing instruction node");
	}

	@Override
	public Object getNodeValueObject() {
		return null;
	}

	@Override
	public String getNodeValue() {
		return null;
	}

	@Override
	public void setNodeValue(Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Node getParentNode() {
		return null;
	}

	@Override
	public Node getPreviousSibling() {
		return null;
	}

	@Override
	public AXml cloneMutableDeep() {
		// Copies every entry deeply, in list order, under a new fragment; it reads the list
		// directly, so no proxy is created.
		AXml root = AXml.createDocumentFragment();
		for (Node node : nodes) {
			root.appendChild(node.cloneMutableDeep());
		}
		return root;
	}

	@Override
	public AXml cloneMutableFlat() {
		AXml root = AXml.createDocumentFragment();
		for (Node node : nodes) {
			root.appendChild(node.cloneMutableFlat());
		}
		return root;
	}

	@Override
	public String toString() {
		// Builds a full deep copy on each call, so the cost grows with the size of the set.
		return cloneMutableDeep().toString();
	}
	
	private ProxyNode createOrGetProxyNode(int idx) {
		// Out-of-range indexes give null, which is how first, last and sibling lookups report that
		// there is no such node.
		if (nodes == null || idx < 0 || idx >= nodes.size()) {
			return null;
		}
		ProxyNode proxyNode = null;
		if (nodeMap == null) {
			nodeMap = new HashMap<Integer, ProxyNode>();
		} else {
			proxyNode = nodeMap.get(idx);
		}
		// Proxies exist only for indexes that have been asked for.
		if (proxyNode == null) {
			proxyNode = new ProxyNode(nodes.get(idx), idx, this);
			nodeMap.put(idx, proxyNode);
		}
		return proxyNode;
	}
	
}
