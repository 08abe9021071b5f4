package com.evtator.support.util.diff;

import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Node;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * XML tree diff implementation.
 * 
 * Totally generic version of diff algorithm. Compares two trees of unknown nodes and
 * returns a list of diff results.
 */
public class TreeDiff extends Diff {

	/**
	 * A generic version of diff algorithm. Compares two trees of unknown nodes and
     * returns a list of diff results.
     * 
	 * @param sourceModel source model
	 * @param testModel test model
	 * @param comp a comparator to compare the two models.
	 * @param prop properties for diff.
	 * @return list of diff results
	 */
	public static <S, T> List<DiffResult> diff(TreeModel<S> sourceModel, TreeModel<T> testModel, TreeComparator<S, T> comp, TreeDiffProperties prop) {
		List<DiffResult> result = new ArrayList<DiffResult>();
		
		S sourceRoot = sourceModel.getRoot();
		T testRoot = testModel.getRoot();
		
		// special handling for root nodes
		if (sourceRoot == null) { // source root node is null
			if (testRoot != null) { // test root node is not null
				if (prop.trackNew()) {
					// Root descendants start at depth 0, so maxDepth limits them the same way it
					// limits the compared children.
					addAllTestSubNodes(testRoot, testModel, result, 0, DiffResult.Op.INSERTION, prop);
				}
			}
		} else if (testRoot == null) { // source root node isn't null, test root node is null.
			if (prop.trackRemoved()) {
				addAllSourceSubNodes(sourceRoot, sourceModel, result, 0, DiffResult.Op.DELETION, prop);
			}
		} else if (!comp.equal(sourceRoot, testRoot)) {
			// source and test root nodes are not equal. Overwrite everything. The sourceModel tree is deleted
			// and the testModel tree is inserted (if configured in prop)
			if (prop.trackRemoved()) {
				addAllSourceSubNodes(sourceRoot, sourceModel, result, 0, DiffResult.Op.DELETION, prop);
			}
			// The test root is recorded as an insertion regardless of trackNew; only its
			// descendants depend on that flag.
			result.add(new DiffResult(DiffResult.Op.INSERTION, null, testRoot));
			if (prop.trackNew()) {
				addAllTestSubNodes(testRoot, testModel, result, 0, DiffResult.Op.INSERTION, prop);
			}
		} else {
			// regular mode
			diffChildrenRec(sourceRoot, sourceModel, testRoot, testModel, comp, prop, 0, result);
		}

		return result;
	}

	/**
	 * Compares nodeA and nodeB. Called if nodeA and nodeB are equal (using the comparator)
	 * @param nodeA any node from sourceModel
	 * @param modelA the sourceModel
	 * @param nodeB any node from testModel
	 * @param modelB the testModel
	 * @param comp a comparator
	 * @param prop properties for diff
	 * @param depth current depth
	 * @param result the list of diff results. New results will be added here.
	 */
	private static <S, T> void diffEqualNode(S nodeA, TreeModel<S> modelA, T nodeB, TreeModel<T> modelB, 
			TreeComparator<S, T> comp, TreeDiffProperties prop, int depth, List<DiffResult> result) {
		
		// The match is added before any child results, so the list stays in pre-order with each
		// parent ahead of its descendants; toXml rebuilds the tree from that order.
		result.add(new DiffResult(DiffResult.Op.MATCH, nodeA, nodeB));
		
		// A negative maxDepth means no limit. Descent happens if either predicate accepts the
		// pair. With maxDepth 1, the root's children (depth 0) and grandchildren (depth 1) are
		// compared, and nothing below that.
		if ((prop.maxDepth() < 0 || depth < prop.maxDepth()) &&
				(prop.getProcessTest().f(nodeB) || prop.getProcessSource().f(nodeA)))
		{	
			diffChildrenRec(nodeA, modelA, nodeB, modelB, comp, prop, depth + 1, result);
		}
	}
	
	/**
	 * The recursive diff scan method. Works on the sub nodes of nodeA and nodeB.
	 * @param nodeA any node from sourceModel
	 * @param modelA the sourceModel
	 * @param nodeB any node from testModel
	 * @param modelB the testModel
	 * @param comp a comparator
	 * @param prop properties for diff
	 * @param depth current depth
	 * @param result the list of diff results. New results will be added here.
	 */
	private static <S, T> void diffChildrenRec(S nodeA, TreeModel<S> modelA, T nodeB, TreeModel<T> modelB, TreeComparator<S, T> comp, 
			TreeDiffProperties prop, int depth, List<DiffResult> result) 
	{
		// lazy instantiate later(!) HashSets for Tests and Sources which are not matched immediatly
		HashSet<S> sourceUnmachted = null;
		// These sets hold only children that the positional pass could not pair. Their iteration
		// order, not document order, decides which later matches are found and the order of the
		// results they produce.
		HashSet<T> testUnmachted = null;
		
		// test have (or not) some sub nodes
		Iterable<T> testIterable = modelB.getChildren(nodeB);
		Iterable<S> sourceIterable = modelA.getChildren(nodeA);
		if (testIterable == null) {
			testIterable = TreeModel.EMPTY_ITERABLE;
		}
		
		// fall back to avoid null pointer exception
		if (sourceIterable == null) {
			sourceIterable = TreeModel.EMPTY_ITERABLE;
		}
		
		Iterator<T> testIter = testIterable.iterator();
		Iterator<S> sourceIter = sourceIterable.iterator();
		
		// source doesn't have any child elements
		if (!sourceIter.hasNext()) {
			// push all test children into a set to be treated later and stop search here
			for (T testChild : testIterable) {
				if (testUnmachted == null) {
					testUnmachted = new HashSet<T>();
				}
				testUnmachted.add(testChild);
			}
		} else {
			// for each source child, compare it with the test child at the same position
			while (sourceIter.hasNext()) {
				S sourceChild = sourceIter.next();
				
				// if there are no more test children to check, just mark the source child as unmatched
				if (testIter.hasNext()) {
					T testChild = testIter.next();
					
					if (!comp.equal(sourceChild, testChild)) {
						// push the test child in testUnmachted to be treated later
						if (testUnmachted == null) {
							testUnmachted = new HashSet<T>();
						}
						testUnmachted.add(testChild);
					} else {
						// sourceChild matched testChild, descent into recursive checking for children.
						diffEqualNode(sourceChild, modelA, testChild, modelB, comp, prop, depth, result);
						// Null marks the source child as consumed so it is not put into
						// sourceUnmachted below.
						sourceChild = null;
					}
				}
				
				// push the source child in sourceUnmachted. in case it matches later, it will be removed
				if (sourceChild != null) {
					if (sourceUnmachted == null) {
						sourceUnmachted = new HashSet<S>();
					}
					sourceUnmachted.add(sourceChild);
				}
			}
			
			// if test children remain
			if (testIter.hasNext()) {
				if (testUnmachted == null) {
					testUnmachted = new HashSet<T>();
				}
				// push all remaining test children into testUnmachted
				while (testIter.hasNext()) {
					testUnmachted.add(testIter.next());
				}
			}
		}
		// Either set may still be null here; diffUnmatchedChildren handles both nulls.
		diffUnmatchedChildren(modelA, modelB, sourceUnmachted, testUnmachted, comp, prop, depth, result);
	}

	/**
	 * This methods compares the results stored in sourceUnmachted and testUnmachted.
	 * Matches are identified, equal nodes are passed to recusive children comparison and then
	 * set to the result list. All the remaining unmatched nodes are set to the result list.
	 * @param modelA the sourceModel
	 * @param modelB the testModel
	 * @param sourceUnmachted set of source nodes which are unmatched
	 * @param testUnmachted set of test nodes which are unmatched
	 * @param comp the comparator
	 * @param prop properties for diff
	 * @param depth current depth
	 * @param result the list of diff results. New results will be added here.
	 */
	private static <S, T> void diffUnmatchedChildren(TreeModel<S> modelA, TreeModel<T> modelB, HashSet<S> sourceUnmachted, 
			HashSet<T> testUnmachted, TreeComparator<S, T> comp, TreeDiffProperties prop, int depth, List<DiffResult> result) {
		
		// search possible matches for all source and test nodes that are not deleted/inserted (unmachted)
		if (sourceUnmachted != null) {
			if (testUnmachted != null) {
				// Each unmatched source child is paired with the first equal unmatched test child
				// found. The cost is up to sourceCount * testCount comparisons.
				for (java.util.Iterator<S> sourceIter = sourceUnmachted.iterator(); sourceIter.hasNext();) {
					S sourceChild = sourceIter.next();
					
					for (java.util.Iterator<T> testIter = testUnmachted.iterator(); testIter.hasNext();) {
						T testChild = testIter.next();
						
						if (comp.equal(sourceChild, testChild)) {
							
							// match found. Add match to result set and stop searching in testUnmachted
							result.add(new DiffResult(DiffResult.Op.MATCH, sourceChild, testChild));

							// descent into children scan 
							if ((prop.maxDepth() < 0 || depth < prop.maxDepth()) && (prop.getProcessTest().f(testChild) || prop.getProcessSource().f(sourceChild))) {
								// This is the same depth rule as diffEqualNode, applied directly
								// because that method is not used here.
								diffChildrenRec(sourceChild, modelA, testChild, modelB, comp, prop, depth + 1, result);
							}
							
							// remove nodes because they won't be searched in future
							testIter.remove();
							// Removing through both iterators keeps the sets consistent while they
							// are being walked. The break is required because the current source
							// child has just been removed and must not be compared again.
							sourceIter.remove();
							break;
						}
					}
				}
			}
			
			// all nodes left in sourceUnmachted are deletions
			if (sourceUnmachted.size() > 0) {
				for (S sourceChild : sourceUnmachted) {
					result.add(new DiffResult(DiffResult.Op.DELETION, sourceChild, null));
					// The node itself is always reported; its descendants are reported only when
					// trackRemoved is set, starting one level deeper.
					if (prop.trackRemoved()) addAllSourceSubNodes(sourceChild, modelA, result, depth + 1, DiffResult.Op.DELETION, prop);
				}
			}
		}

		// all nodes left in testUnmachted must be inserted
		if (testUnmachted != null && testUnmachted.size() > 0) {
			for (T testChild : testUnmachted) {
				result.add(new DiffResult(DiffResult.Op.INSERTION, null, testChild));
				if (prop.trackNew()) addAllTestSubNodes(testChild, modelB, result, depth + 1, DiffResult.Op.INSERTION, prop);
			}
		}
	}

	
	/**
	 * Adds every descendant in pre-order, each node before its own children, stopping at maxDepth.
	 * Like diffChildrenRec, this substitutes an empty iterable for a null from
	 * getChildren.
	 */
	private static <S, T> void addAllTestSubNodes(final T node, TreeModel<T> treeModel, final List<DiffResult> list, 
			int depth, DiffResult.Op mutation, TreeDiffProperties prop) {
		
		if (prop.maxDepth() < 0 || depth < prop.maxDepth()) {
			Iterable<T> children = treeModel.getChildren(node);
			if (children == null) {
				children = TreeModel.EMPTY_ITERABLE;
			}
			for (T child : children) {
				list.add(new DiffResult(mutation, null, child));
				addAllTestSubNodes(child, treeModel, list, depth + 1, mutation, prop);
			}
		}
	}

	private static <S, T> void addAllSourceSubNodes(final S node, TreeModel<S> treeModel, final List<DiffResult> list, 
			int depth, DiffResult.Op mutation, TreeDiffProperties prop) {
		
		if (prop.maxDepth() < 0 || depth < prop.maxDepth()) {
			Iterable<S> children = treeModel.getChildren(node);
			if (children == null) {
				children = TreeModel.EMPTY_ITERABLE;
			}
			for (S child : children) {
				list.add(new DiffResult(mutation, child, null));
				addAllSourceSubNodes(child, treeModel, list, depth + 1, mutation, prop);
			}
		}
	}
	
	/** 
	 * Small helper class for configuration of TreeDiff
	 */
	public static class TreeDiffProperties {
		private boolean trackNew;
		private boolean trackRemoved;
		private int maxDepth;
		private FunctionalJava.F<Object, Boolean> processSource = new FunctionalJava.F<Object, Boolean> () {
			@Override
			public Boolean f(Object object) {
				return true;
			}
		};
		private FunctionalJava.F<Object, Boolean> processTest = new FunctionalJava.F<Object, Boolean> () {
			@Override
			public Boolean f(Object object) {
				return true;
			}
		};

		/**
		 * The defaults are: no insertion or deletion subtrees, unlimited depth, and both
		 * predicates accepting every node.
		 */
		public TreeDiffProperties() {
			this(false, false, -1);
		}
		
		public TreeDiffProperties(boolean trackNew, boolean trackRemoved, int maxDepth) {
			this.trackNew = trackNew;
			this.trackRemoved = trackRemoved;
			this.maxDepth = maxDepth;
		}
		
		public boolean trackNew() {
			return trackNew;
		}
		
		public boolean trackRemoved() {
			return trackRemoved;
		}

		public int maxDepth() {
			return maxDepth;
		}
		
		public FunctionalJava.F<Object, Boolean> getProcessSource() {
			return processSource;
		}
		
		public void setProcessSource(FunctionalJava.F<Object, Boolean> processSource) {
			this.processSource = processSource;
		}
		
		public FunctionalJava.F<Object, Boolean> getProcessTest() {
			return processTest;
		}
		
		public void setProcessTest(FunctionalJava.F<Object, Boolean> processTest) {
			this.processTest = processTest;
		}
	}
	
	public static AXml toXml(List<DiffResult> diffResults, final Node oldRoot, final Node newRoot, FunctionalJava.F2<Node, Node, Boolean> detailComp) {
		AXml result = AXml.createDocument();
		
		int depth = 0;
		Node last = null;
		Node curr = null;
		Node currRoot = null;
		for(DiffResult diffResult : diffResults) {
			// find out actual parent
			AXml newChild = null;

			// These casts require the results to come from Node-based models; any other node type
			// fails with ClassCastException.
			Node nta = (Node)diffResult.a;
			Node ntb = (Node)diffResult.b;
		
			String opName = null;
			
			switch (diffResult.op) {
                case DELETION:
                	curr = nta;
                	currRoot = oldRoot;
                	opName = "deleted";
                	break;

                case INSERTION:
                	curr = ntb;
                	currRoot = newRoot;
                	opName = "inserted";
                	break;
                	
                // This branch handles MATCH. A matched node gets an op attribute only when
                // detailComp reports a difference.
                default:
                	curr = ntb;
                	currRoot = newRoot;
                	if (!detailComp.f(nta, ntb).booleanValue()) {
                		opName = "modified";
                	}
                	
                	break;
			}
			
			// create the new node
			newChild = curr.cloneMutableFlat();
			
			// mark deleted, inserted and modified nodes
			if (opName != null) {
				newChild.setAttr("op", opName);
			}
			
			// depth counts how many result elements lie between the document and the current
			// cursor. This works only if each node arrives after its parent, which the pre-order
			// result list guarantees.
			if (last == null || last == curr.getParentNode()) {
				// sub child of current parent
				result.appendChild(newChild);
				depth++;
			} else if (last.getParentNode() == curr.getParentNode()) {
				// same level as last node
				// use the parent of result element
				result = result.getParentNode();
				
				result.appendChild(newChild);
			} else {
				// jump to the level up the current node
				int currDepth = 0;
				Node commonRoot = curr;
				
				// calculate the depth of the current node below its root
				while (commonRoot != currRoot) {
					currDepth++;
					commonRoot = commonRoot.getParentNode();
				}
				
				// get the element on the current level as the new node
				while (depth - currDepth + 1 > 0) {
					result = result.getParentNode();
					
					depth--;
				}
				result.appendChild(newChild);
				
				depth++;
			}
			
			last = curr;
			result = newChild;
		}
		
		// find the root of the result
		while (result.getParentNode() != null) {
			result = result.getParentNode();
		}
		
		return result;
	}

}
