package com.evtator.support.graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class to store and manage a directed graph.
 */
public class DirectedGraph<T> {
	/** Set containing all the nodes of the graph */
	private Set<T> nodeSet;
	/** incoming edges for every node */
	private Map<T, Set<T>> incoming;
	/** outgoing edges for every node */
	private Map<T, Set<T>> outgoing;

	/**
	 * Minimal nodes have no incoming edge and maximal nodes have no outgoing edge. The edge
	 * methods keep both sets current.
	 */
	private Set<T> minimalNodes;
	private Set<T> maximalNodes;

	public DirectedGraph() {
		nodeSet = new HashSet<T>();
		incoming = new HashMap<T, Set<T>>();
		outgoing = new HashMap<T, Set<T>>();
		minimalNodes = new HashSet<T>();
		maximalNodes = new HashSet<T>();
	}

	/**
	 * Add a new node to the graph. A node that already is contained in the
	 * graph is ignored.
	 * 
	 * @param node
	 *            the new node
	 */
	public void addNode(T node) {
		// Duplicates are ignored. A new node starts both minimal and maximal.
		if (nodeSet.contains(node))
			return;
		nodeSet.add(node);
		minimalNodes.add(node);
		maximalNodes.add(node);

	}

	/**
	 * Add a directed edge from one node to another.
	 * 
	 * @param from
	 *            the node where the edge starts
	 * @param to
	 *            the node where the edge stops
	 */
	public void addEdge(T from, T to) {
		// Both nodes must have been added first. A self-edge removes the node from both the
		// minimal and the maximal set.
		if (!nodeSet.contains(from))
			throw new IllegalArgumentException("'From' node does not exist");
		if (!nodeSet.contains(to))
			throw new IllegalArgumentException("'To' node does not exist");
		// The returned set is the live adjacency set, so changing it directly would bypass the
		// minimal and maximal bookkeeping.
		Set<T> outgoing = getSuccessors(from);
		outgoing.add(to);
		Set<T> incoming = getPredecessors(to);
		incoming.add(from);
		minimalNodes.remove(to);
		maximalNodes.remove(from);
	}

	public void removeEdge(T from, T to) {
		if (!nodeSet.contains(from))
			throw new IllegalArgumentException("'From' node does not exist");
		if (!nodeSet.contains(to))
			throw new IllegalArgumentException("'To' node does not exist");
		Set<T> outgoing = getSuccessors(from);
		outgoing.remove(to);
		Set<T> incoming = getPredecessors(to);
		incoming.remove(from);
		/* Update minimal and maximal nodes */
		if (incoming.size() == 0) {
			minimalNodes.add(to);
		}
		if (outgoing.size() == 0) {
			maximalNodes.add(from);
		}
	}

	/**
	 * Get all predecessors of a node.
	 * 
	 * @param node
	 *            the node to find predecessors of
	 * @return a set of predecessor nodes
	 */
	public Set<T> getPredecessors(T node) {
		// An empty set is created and stored on first access, even for a node that was never
		// added.
		Set<T> incomingNodes = incoming.get(node);
		if (incomingNodes == null) {
			incomingNodes = new HashSet<T>();
			incoming.put(node, incomingNodes);
		}
		return incomingNodes;
	}

	/**
	 * Get all successors to a node.
	 * 
	 * @param node
	 *            the node to find successors for
	 * @return a set of successor nodes
	 */
	public Set<T> getSuccessors(T node) {
		Set<T> outgoingNodes = outgoing.get(node);
		if (outgoingNodes == null) {
			outgoingNodes = new HashSet<T>();
			outgoing.put(node, outgoingNodes);
		}
		return outgoingNodes;
	}

	/**
	 * Get a list of nodes that is sorted topological, i.e. for each edge "A->B"
	 * node A is sorted before node B.
	 * 
	 * @return the sorted list of node objects
	 * @throws IllegalStateException
	 *             if the graph contains a cycle
	 */
	public List<T> sortTopological() {
		List<T> resultList = new ArrayList<T>();
		LinkedList<T> queue = new LinkedList<T>();
		int nodeCount = nodeSet.size();
		// Isolated nodes are placed at once, and other source nodes are queued. A node is queued
		// only when all its predecessors are already placed.
		for (T node : minimalNodes) {
			if (getSuccessors(node).size() == 0)
				resultList.add(node);
			else
				queue.add(node);
		}
		while (nodeCount > resultList.size()) {
			// If nodes remain but none is ready, some predecessor can never be placed. A self-edge
			// such as 5 -> 5 triggers this.
			if (queue.size() == 0)
				throw new IllegalStateException("graph has cycle");
			T node = queue.removeFirst();
			resultList.add(node);
			for (T toNode : getSuccessors(node)) {
				boolean hasIncomming = false;
				for (T fromNode : getPredecessors(toNode)) {
					// contains on a list is linear, so the whole sort is at least quadratic in
					// node count.
					if (!resultList.contains(fromNode)) {
						hasIncomming = true;
						break;
					}
				}
				if (!hasIncomming)
					queue.add(toNode);
			}
		}
		// This verifies the result and throws RuntimeException if any node is missing or any edge
		// points backwards.
		checkTopologicalSort(resultList);
		return resultList;
	}

	private void checkTopologicalSort(List<T> nodes) {
		for (T from : nodeSet) {
			int fromIndex = nodes.indexOf(from);
			if (fromIndex < 0)
				throw new RuntimeException("Node not found: " + from);
			for (T to : getSuccessors(from)) {
				int toIndex = nodes.indexOf(to);
				if (toIndex < 0)
					throw new RuntimeException("Node not found: " + to);
				if (fromIndex > toIndex)
					throw new RuntimeException("Order incorrect: " + from
							+ " -> " + to);
			}
		}
	}

	/**
	 * Get all nodes of the graph.
	 * 
	 * @return set of all nodes
	 */
	public Set<T> getNodes() {
		return new HashSet<T>(nodeSet);
	}

	/**
	 * Get all nodes that do not have any predecessor.
	 * 
	 * @return set of nodes without predecessors
	 */
	public Set<T> getMinimalNodes() {
		return new HashSet<T>(minimalNodes);
	}

	/**
	 * Get all nodes that do not have any sucessor.
	 * 
	 * @return set of nodes without successors
	 */

	public Set<T> getMaximalNodes() {
		return new HashSet<T>(maximalNodes);
	}

	public boolean isMinimalNode(T n) {
		return minimalNodes.contains(n);
	}

	public boolean isMaximalNode(T n) {
		return maximalNodes.contains(n);
	}

	/**
	 * The graph must be acyclic: the recursion follows successors without a visited set.
	 */
	public void doTransitiveReduction() {
		for (T node : nodeSet) {
			// The successor set is copied because removeEdge mutates it during iteration, which
			// would otherwise throw ConcurrentModificationException.
			for (T n : new HashSet<T>(getSuccessors(node))) {
				doTransitiveReductionSub(node, n);
			}
		}
	}

	/**
	 * Removes every direct edge from initialNode to a node that is also reachable through
	 * currentNode.
	 */
	private void doTransitiveReductionSub(T initialNode, T currentNode) {
		for (T n : new HashSet<T>(getSuccessors(currentNode))) {

			if (getSuccessors(initialNode).contains(n)) {
				removeEdge(initialNode, n);
			}
			if (n == initialNode)
				continue;

			doTransitiveReductionSub(initialNode, n);
		}

	}

	public static void main(String[] args) {
		DirectedGraph<String> g = new DirectedGraph<String>();
		System.err.println(g.sortTopological());
		g.addNode("1");
		g.addNode("2");
		g.addNode("3");
		g.addNode("4");
		g.addNode("5");
		g.addNode("6");
		g.addNode("8");
		g.addEdge("8", "2");
		g.addEdge("2", "3");
		g.addEdge("2", "4");
		g.addEdge("3", "5");
		g.addEdge("4", "5");
		g.addEdge("8", "6");
		System.err.println(g.sortTopological());
		g.addEdge("5", "5");
		try {
			System.err.println(g.sortTopological());
			System.err.println("Error: no exception was thrown!");
		} catch (RuntimeException e) {
			System.err.println("Cycle correctly detected");
		}

		g = new DirectedGraph<String>();
		g.addNode("1");
		g.addNode("2");
		g.addNode("3");
		g.addNode("4");
		g.addNode("5");
		g.addNode("5a");
		g.addNode("6");
		g.addEdge("1", "2");
		g.addEdge("2", "3");
		g.addEdge("2", "4");
		g.addEdge("2", "5");
		g.addEdge("5", "5a");
		g.addEdge("5a", "4");
		g.addEdge("4", "6");
		// The edge 2 -> 4 is removed because 2 -> 5 -> 5a -> 4 already reaches it, and all other
		// edges remain.
		g.doTransitiveReduction();
		System.err.println("Transitive reduction:");
		for (Map.Entry<String, Set<String>> entry : g.outgoing.entrySet()) {
			for (String s : entry.getValue()) {
				System.err.println(entry.getKey() + " -> " + s);
			}
		}

	}

}
