package com.evtator.support.util.diff;

import com.evtator.support.fj.FunctionalJava;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Stack;

/**
 * Diffs one tree (filtered) against a tree (filtered) according to a diff id (filtered).
 * The children are compared in order.
 * 
 * <p>
 *  <i>The algorithm is not capable of finding moved nodes in the tree. For this reason
 *  an additional algorithm may be used to find out which nodes have been moved in the tree.</i>
 * </p>
 */
public class OrderTreeDiff extends TreeDiff {
    /**
     * Diffs one tree (filtered) against a tree (filtered) by using a diff id (filtered).
     * 
     * @param <S>
     *            Entity type of tree to compare to.
     * @param <T>
     *            Entity type of test tree to compare.
     * @param sourceModel
     *            Tree model to compare to.
     * @param testModel
     *            Test tree model to compare.
     * @param comp
     *            Comparator to be used to match source to test tree model
     * @param prop
     *            Diff properties
     * @return Diff result
     */
    public static <S, T> List<Diff.DiffResult> diff(TreeModel<S> sourceModel, TreeModel<T> testModel, final TreeComparator<S, T> comp, final OrderTreeDiffProperties prop) {
        // get the roots
        S sourceRoot = sourceModel.getRoot();
        T testRoot = testModel.getRoot();

        List<Diff.DiffResult> diffResults;

        // With the default properties both flags are true, so the whole tree goes through
        // diffInOrder. A null from any filter throws on unboxing.
        if (prop.getConsiderSourceOrder().f(sourceRoot) || prop.getConsiderTestOrder().f(testRoot)) {
            // either root element is ordered. In this case run diffInOrder().
            diffResults = diffInOrder(sourceModel, sourceRoot, testModel, testRoot, comp, prop);

        } else {
            // no order matters --> start planing tree diff algorithm
            diffResults = diff(sourceModel, sourceRoot, testModel, testRoot, comp, prop);

        }

        return diffResults;
    }

    /**
     * @param <S>
     *            Entity type of tree to compare to.
     * @param <T>
     *            Entity type of tree to test.
     * @param sourceModel
     *            Source tree model.
     * @param sourceRoot
     *            Root of source tree.
     * @param testModel
     *            Test tree model.
     * @param testRoot
     *            Root of test tree.
     * @param comp
     *            Comparator used to match the entities of source tree to entities of test tree
     * @param prop
     *            Diff properties
     * @return Diff result
     */
    public static <S, T> List<Diff.DiffResult> diffInOrder(TreeModel<S> sourceModel, S sourceRoot, TreeModel<T> testModel, T testRoot, final TreeComparator<S, T> comp, final OrderTreeDiffProperties prop) {
        // === flatten source
        // flatten the source tree to a list
        List<S> sourceList = toList(sourceRoot, sourceModel, new FunctionalJava.F<S, Boolean>() {
            @Override
            public Boolean f(S a) {
                // The walk descends only into processed nodes whose own order flag is set.
                // Children of unordered nodes stay out of the list and are diffed after matching.
                // Source nodes are filtered with getProcessSource.
                if (!prop.getProcessSource().f(a))
                    return Boolean.FALSE;
                return prop.getConsiderSourceOrder().f(a);
            }
        });
        
        // The list holds the root's descendants in pre-order, not the root itself.
        Object[] sourceArr = sourceList.toArray(new Object[sourceList.size()]);

        // === flatten test
        // flatten the test tree to a list
        List<T> testList = toList(testRoot, testModel, new FunctionalJava.F<T, Boolean>() {
            @Override
            public Boolean f(T a) {
                if (!prop.getProcessTest().f(a))
                    return Boolean.FALSE;
                return prop.getConsiderTestOrder().f(a);
            }
        });
        
        Object[] testArr = testList.toArray(new Object[testList.size()]);
        
        // get a patch by comparing the list using diff id
        DiffEdit[] diffEdits = Diff.diff(sourceArr, testArr, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                @SuppressWarnings("unchecked")
                S nta = (S) o1; 
                @SuppressWarnings("unchecked")
                T ntb = (T) o2;
                // Diff treats only 0 as a match, so -1 just means different.
                return comp.equal(nta, ntb) == true ? 0 : -1;
            }
        });
        
        // null comes only when both lists are empty.
        if (diffEdits == null)
            return new ArrayList<Diff.DiffResult>();

        // sourceArr holds S values and testArr holds T values, so each result's a is an S and b is
        // a T, which the casts below rely on.
        ArrayList<Diff.DiffResult> diffResults = Diff.getResult(diffEdits, sourceArr, testArr);

        // --- enter unordered sub lists -----------------------------------
        for (ListIterator<Diff.DiffResult> listIt = diffResults.listIterator();
             listIt.hasNext(); ) {
            Diff.DiffResult diffResult = listIt.next();
            if (diffResult.op == Diff.DiffResult.Op.MATCH) {
                @SuppressWarnings("unchecked")
                S nta = (S) diffResult.a;
                @SuppressWarnings("unchecked")
                T ntb = (T) diffResult.b;
                // Only a pair unordered on both sides is expanded here; diff expands pairs ordered
                // on either side, so every match is handled by exactly one of the two.
                if (!prop.getConsiderSourceOrder().f(nta) &&
                    !prop.getConsiderTestOrder().f(ntb)) {
                    // find uncommon matches in the children
                    int index = listIt.nextIndex();
                    List<Diff.DiffResult> result = diff(sourceModel, nta, testModel, ntb, comp, prop);
                    // Child results go right after their parent's match. addAll invalidates
                    // listIt, so a new iterator resumes past the inserted block, which is not
                    // scanned again.
                    diffResults.addAll(index, result);
                    listIt = diffResults.listIterator(index + result.size());
                }
            }
        }

        return diffResults;
    }

  /**
     * Diff preserving order under node for the unordered children(intertwined)
     * and both trees are unordered but some subtrees should be respected en
     * bloc.
     * 
     * @param <S>
     *            Entity type of tree to compare to.
     * @param <T>
     *            Entity type of tree to test.
     * @param sourceModel
     *            Source tree model.
     * @param source
     *            Root of source tree.
     * @param testModel
     *            Test tree model.
     * @param test
     *            Root of test tree.
     * @param comp
     *            Comparator used to match the entities of source tree to
     *            entities of test tree
     * @param prop
     *            Diff properties
     * @return Diff result
     */
    public static <S, T> List<Diff.DiffResult> diff(TreeModel<S> sourceModel,
            S source, TreeModel<T> testModel, T test,
            final TreeComparator<S, T> comp, final OrderTreeDiffProperties prop) 
    {
        // + run normal intertwined diff
        
        // convert order tree diff filters to treediff. consequence of steps
        // is: |  object  | consider order |
        //     |  source  |       no       |
        //     |  test    |       no       | => true
        //     |  source  |       no       |
        //     |  test    |      yes       | => false
        //     |  source  |      yes       |
        //     |  test    |       no       | => false
        //     |  source  |      yes       |
        //     |  test    |      yes       |
        TreeDiffProperties treeDiffProp = 
                new TreeDiffProperties(true, true, -1);
        // The tree diff descends only into nodes that do not consider order; ordered nodes are
        // left for diffInOrder below. Nodes rejected by each side's process filter are skipped.
        treeDiffProp.setProcessSource(new FunctionalJava.F<Object, Boolean>() {
            @Override
            public Boolean f(Object o) {
                // do not process subtree if source is not processed
                if (!prop.getProcessSource().f(o).booleanValue()) {
                    return Boolean.FALSE;
                } else {
                    return !prop.getConsiderSourceOrder().f(o);
                }
            }
        });
        treeDiffProp.setProcessTest(new FunctionalJava.F<Object, Boolean>() {
            @Override
            public Boolean f(Object o) {
                // do not process subtree if test is not processed
                if (!prop.getProcessTest().f(o).booleanValue()) {
                    return Boolean.FALSE;
                } else {
                    return !prop.getConsiderTestOrder().f(o);
                }
            }
        });
        // The wrappers make source and test the roots while taking children from the original
        // models.
        List<Diff.DiffResult> diffResults = 
                TreeDiff.diff(new TreeModelWrapper(sourceModel, source), new TreeModelWrapper(testModel, test), comp, treeDiffProp);
        
        // + call diffInOrder for any match inside the bulks
        //   in order to take order into account
        for (ListIterator<Diff.DiffResult> listIt = diffResults.listIterator();
             listIt.hasNext(); ) {
            Diff.DiffResult diffResult = listIt.next();
            if (diffResult.op == Diff.DiffResult.Op.MATCH) {
                @SuppressWarnings("unchecked")
                S nta = (S) diffResult.a;
                @SuppressWarnings("unchecked")
                T ntb = (T) diffResult.b;
                // This is the complement of the check in diffInOrder, so the mutual recursion
                // switches methods at every change of order flag.
                if (prop.getConsiderSourceOrder().f(nta) ||
                    prop.getConsiderTestOrder().f(ntb)) {
                    // find uncommon matches in the children
                    int index = listIt.nextIndex();
                    List<Diff.DiffResult> result = diffInOrder(
                            sourceModel, nta, testModel, ntb, comp, prop);
                    // As in diffInOrder, the results follow their match and iteration resumes
                    // after them.
                    diffResults.addAll(index, result);
                    listIt = diffResults.listIterator(index + result.size());
                }
            }
        }
        
        return diffResults;
    }

    /**
     * Pre-order flattening with an explicit stack of child iterators instead of recursion. The
     * root is not added, and a null root gives an empty list. Every visited node is added, but its
     * children only when traverseChildren returns true.
     */
    private static <T> ArrayList<T> toList(T root, TreeModel<T> treeModel,
            FunctionalJava.F<T, Boolean> traverseChildren) {
        Stack<Iterator<T>> stack = new Stack<Iterator<T>>();
        ArrayList<T> out = new ArrayList<T>();
        if (root != null && treeModel.getChildren(root) != null) {
            stack.push(treeModel.getChildren(root).iterator());
        }
        while (!stack.empty()) {
            Iterator<T> it = stack.peek();
            if (it.hasNext()) {
                T node = it.next();
                out.add(node);
                if (traverseChildren.f(node) && treeModel.getChildren(node) != null) {
                    stack.push(treeModel.getChildren(node).iterator());
                }
            } else {
                stack.pop();
            }
        }
        return out;
    }

    /**
     * Both order flags default to true for every node.
     */
    public static class OrderTreeDiffProperties extends TreeDiffProperties {
        private FunctionalJava.F<Object, Boolean> considerSourceOrder = new FunctionalJava.F<Object, Boolean>() {

            @Override
            public Boolean f(Object a) {
                return true;
            }
        };
        private FunctionalJava.F<Object, Boolean> considerTestOrder = new FunctionalJava.F<Object, Boolean>() {

            @Override
            public Boolean f(Object a) {
                return true;
            }
        };
        

        /**
         * See {@link TreeDiffProperties#TreeDiffProperties(boolean, boolean, int)}
         */
        public OrderTreeDiffProperties() {
            super();
        }
        
        /**
         * See {@link TreeDiffProperties#TreeDiffProperties(boolean, boolean, int)}
         */
        public OrderTreeDiffProperties(boolean searchWhereTestNodeWasAdded, boolean searchWhereSourceNodeWasRemoved, int maxPathLen) {
            super(searchWhereTestNodeWasAdded, searchWhereSourceNodeWasRemoved, maxPathLen);
        }

        public FunctionalJava.F<Object, Boolean> getConsiderSourceOrder() {
            return considerSourceOrder;
        }

        public void setConsiderSourceOrder(FunctionalJava.F<Object, Boolean> considerSourceOrder) {
            this.considerSourceOrder = considerSourceOrder;
        }

        public FunctionalJava.F<Object, Boolean> getConsiderTestOrder() {
            return considerTestOrder;
        }

        public void setConsiderTestOrder(FunctionalJava.F<Object, Boolean> considerTestOrder) {
            this.considerTestOrder = considerTestOrder;
        }
    }
    
    /**
     * Re-roots an existing model at a given node and delegates getChildren to it.
     */
    private static class TreeModelWrapper<T> extends TreeModel<T> {
        private TreeModel<T> model;
        
        public TreeModelWrapper(TreeModel<T> model, T root) {
            super(root);
            this.model = model;
        }
        
        @Override
        public Iterable<T> getChildren(T last) {
            return model.getChildren(last);            
        }
    }
}
