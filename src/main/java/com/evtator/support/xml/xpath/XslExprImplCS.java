/*
 * Registers a family of extension instructions with XslParser and implements them: cs:diff-items
 * diffs two sequences and hands each run of consecutive matching, deleted or inserted items to an
 * optional child callback. cs:diff-tree diffs two node trees with OrderTreeDiff. Its cs:compare
 * children decide node equality and its cs:order children decide whether sibling order counts, and
 * the result is either an XML report from TreeDiff.toXml or the flattened output of its callbacks.
 * Child instructions reach their parent through addArgument while the stylesheet is parsed, and
 * the parent reads them back at evaluation time. cs:param allows one level of nested parameters,
 * and cs:output stores a result URL and media type in the root context.
 */
package com.evtator.support.xml.xpath;

import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.diff.Diff;
import com.evtator.support.util.diff.DiffEdit;
import com.evtator.support.util.diff.OrderTreeDiff;
import com.evtator.support.util.diff.TreeComparator;
import com.evtator.support.util.diff.TreeDiff;
import com.evtator.support.util.diff.TreeModel;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class XslExprImplCS {

    /**
     * Type codes handed to the XslExpr constructor by the callback and rule classes below.
     */
    static final int MATCHING_ITEM = 2000;
    static final int DELETED_ITEM = 2000;
    static final int INSERTED_ITEM = 2000;
    static final int COMPARE = 2000;
    static final int ORDER = 2000;

    /**
     * Attribute names read by cs:diff-items and cs:diff-tree: the two selections to compare, and
     * the optional name of a two-argument equality function.
     */
    public static final String ATTR_SELECT_OLD = "select-old";
    public static final String ATTR_SELECT_NEW = "select-new";
    public static final String ATTR_SELECT_EQUALS_FUNCTION = "equals-function";

    /**
     * Keys each instruction class by the one function namespace plus its local name; nothing is
     * put into the XslParser registry until this method is called.
     */
    public static void init() {
        XslParser.putStaticXslExpr(new XslHelper.XslInstructionKey("http://www.evtator.com/xml/3.0.0/xpath-functions",
            "diff-items"), CsDiffItems.class);
        XslParser.putStaticXslExpr(new XslHelper.XslInstructionKey("http://www.evtator.com/xml/3.0.0/xpath-functions",
            "matching-items"), CsMatchingItems.class);
        XslParser.putStaticXslExpr(new XslHelper.XslInstructionKey("http://www.evtator.com/xml/3.0.0/xpath-functions",
            "deleted-items"), CsDeletedItems.class);
        XslParser.putStaticXslExpr(new XslHelper.XslInstructionKey("http://www.evtator.com/xml/3.0.0/xpath-functions",
            "inserted-items"), CsInsertedItems.class);
        XslParser.putStaticXslExpr(new XslHelper.XslInstructionKey("http://www.evtator.com/xml/3.0.0/xpath-functions",
            "diff-tree"), CsDiffTree.class);
        XslParser.putStaticXslExpr(new XslHelper.XslInstructionKey("http://www.evtator.com/xml/3.0.0/xpath-functions",
            "param"), CsParam.class);
        XslParser.putStaticXslExpr(new XslHelper.XslInstructionKey("http://www.evtator.com/xml/3.0.0/xpath-functions",
            "output"), CsOutput.class);

        XslParser.putStaticXslExpr(new XslHelper.XslInstructionKey("http://www.evtator.com/xml/3.0.0/xpath-functions",
            "compare"), CsCompare.class);
        XslParser.putStaticXslExpr(new XslHelper.XslInstructionKey("http://www.evtator.com/xml/3.0.0/xpath-functions",
            "order"), CsOrder.class);
    }

    /**
     * Implements cs:diff-items: diffs an old and a new sequence, then runs the matching, deleted
     * or inserted callback once per maximal run of consecutive items that share one diff
     * operation, and returns all callback outputs flattened into one sequence.
     */
    public static class CsDiffItems extends XslExpr {

        XPathExpr selectOld;
        XPathExpr selectNew;
        XPathFunct.XPathFunction equalsFunction;
        CsMatchingItems matchingItems;
        CsDeletedItems deletedItems;
        CsInsertedItems insertedItems;

        /**
         * Both select attributes are required and must be non-empty. The equals-function attribute
         * is optional; when present it is resolved as a two-argument function, first among static
         * functions and then through this stylesheet's parser, and construction fails if neither
         * knows it.
         */
        public CsDiffItems(AXml xml, XPathExpr parentExpr) {
            super(xml, 200, parentExpr);
            String s = xml.getAttr(ATTR_SELECT_OLD);
            if (s == null || s.length() == 0) {
                throw new XPathException(xml, "missing select-old expression");
            }
            selectOld = parseXPath(ATTR_SELECT_OLD, s);

            s = xml.getAttr(ATTR_SELECT_NEW);
            if (s == null || s.length() == 0) {
                throw new XPathException(xml, "missing select-new expression");
            }
            selectNew = parseXPath(ATTR_SELECT_NEW, s);

            s = xml.getAttr(ATTR_SELECT_EQUALS_FUNCTION);
            if(s!=null) {
                String localName = AXml.getLocalName(s);
                String nsPrefix = parentExpr.getAttributeNamespaceURI(s);
                int arity = 2;

                equalsFunction = XPathParser.getStaticFunction(nsPrefix, localName, arity);
                if (equalsFunction == null) {
                    equalsFunction = getXPathParser().getFunction(nsPrefix, localName, arity);
                }
                if (equalsFunction == null) {
                    throw new XPathException(xml, "function: " + s + " with " + arity + " argument(s) unknown, using namespace: " + nsPrefix);
                }
            }
        }

        /**
         * Accepts at most one child of each callback kind and rejects any other child or a second
         * child of the same kind while parsing. Callbacks may be left out, in which case their
         * runs produce nothing.
         */
        @Override
        public void addArgument(XPathExpr arg) {
            if (arg instanceof CsMatchingItems) {
                if (matchingItems != null) {
                    throw new XPathException(xml, "double cs:matching-items");
                }
                matchingItems = (CsMatchingItems)arg;
            } else if (arg instanceof CsDeletedItems) {
                if (deletedItems != null) {
                    throw new XPathException(xml, "double cs:deleted-items");
                }
                deletedItems = (CsDeletedItems)arg;
            } else if (arg instanceof CsInsertedItems) {
                if (insertedItems != null) {
                    throw new XPathException(xml, "double cs:inserted-items");
                }
                insertedItems = (CsInsertedItems)arg;
            } else {
                throw new XPathException(xml, "expected cs:matching-items, cs:deleted-items or cs:inserted-items");
            }
        }

        @Override
        public Object evalImpl(XPathContext context) {
            // Turns the old selection into an array: null gives an empty array, an Iterable is
            // copied in iteration order, and any other single value becomes a one-element array.
            // The new selection below follows the same three cases.
            Object[] a;
            Object o = selectOld.eval(context);
            if (o == null) {
                a = new Object[0];
            } else if (o instanceof Iterable) {
                List<Object> l = IterableFj.toList((Iterable<Object>)o);
                a = l.toArray(new Object[l.size()]);
            } else {
                a = new Object[1];
                a[0] = o;
            }
            Object[] b;
            o = selectNew.eval(context); 
            if (o == null) {
                b = new Object[0];
            } else if (o instanceof Iterable) {
                List<Object> l = IterableFj.toList((Iterable<Object>)o);
                b = l.toArray(new Object[l.size()]);
            } else {
                b = new Object[1];
                b[0] = o;
            }

            // Compare Args
            final DiffEdit[] diffEdits = Diff.diff(a, b,
                new Comparator<Object>() {
                    // Diff.diff receives 0 for equal items. With an equals-function, its result is
                    // converted by fn:boolean into 0 or 1. Without one, both items are atomized
                    // with data() and compared by TypeConversion.equals, giving 0 or -1.
                    @Override
                    public int compare(Object a, Object b) {
                        // XPath-Context
                        if (equalsFunction != null) {
                            // function given: use it
                            if (XPathFunct.fnBoolean(equalsFunction.f(XslExprImplCS.CsDiffItems.this, context, new Object[]{a, b}))) {
                                return 0;
                            } else {
                                return 1;
                            }
                        } else {
                            // simple atomic values: data(a) = data(b)
                            a = XPathFunct.fnData(context, a);
                            b = XPathFunct.fnData(context, b);
                            if (TypeConversion.equals(a, b)) {
                                return 0;
                            }
                            return -1;
                        }
                    }
                }
            );

            // See differences:
            final ArrayList<Diff.DiffResult> diffResults = Diff.getResult(diffEdits, a, b);

            // Prepare result buffer:
            ArrayList<Object> results = new ArrayList<Object>();

            // Iterator over differences ...
            Diff.DiffResult.Op lastOp = null;
            int i = 0;
            final int len = diffResults.size();
            ArrayList<Object> sequence = new ArrayList<Object>();
            while (i<len) {

                // evaluate diff operator and add old/new item:
                Diff.DiffResult diffResult = diffResults.get(i);

                // Collect values for same operation
                if (lastOp == null || lastOp == diffResult.op) {
                    lastOp = diffResult.op;
                    switch (diffResult.op) {
                      case DELETION:
                          sequence.add(diffResult.a);
                          break;
                      case INSERTION:
                          sequence.add(diffResult.b);
                          break;
                      case MATCH:
                          // A matched pair is represented by its old-side item, not the new one.
                          sequence.add(diffResult.a);
                          break;
                    }
                    // Only this increment advances i. When the op differs, the current entry is
                    // left unconsumed, the pending run is flushed, and the next pass starts a new
                    // run with that entry.
                    if (++i < len) {
                        continue;
                    }
                }

                // operation changed or end reached: prepare dummy context
                XPathContext localContext;
                // Each run is evaluated in a fresh context whose value is the collected run, with
                // currentTemplate and m cleared. A run whose callback is absent is dropped, but
                // the buffer is still reset below.
                switch (lastOp) {
                    case MATCH:
                        // evaluate callback
                        localContext = new XPathContext(context, sequence, null);
                        localContext.currentTemplate = null;
                        localContext.m = null;
                        if (matchingItems != null) {
                            results.add(matchingItems.evalImpl(localContext));
                        }
                        break;
                    case DELETION:
                        localContext = new XPathContext(context, sequence, null);
                        localContext.currentTemplate = null;
                        localContext.m = null;
                        // evaluate callback
                        if (deletedItems != null) {
                            results.add(deletedItems.evalImpl(localContext));
                        }
                        break;
                    case INSERTION:
                        localContext = new XPathContext(context, sequence, null);
                        localContext.currentTemplate = null;
                        localContext.m = null;
                        // evaluate callback
                        if (insertedItems != null) {
                            results.add(insertedItems.evalImpl(localContext));
                        }
                        break;
                }
                // A fresh buffer and a null lastOp let the next pass begin a new run with whatever
                // op its entry has.
                sequence = new ArrayList<Object>();
                lastOp = null;
            }

            // Return flattened result object
            return IterableFj.flatten(results);
        }

    }

    /**
     * cs:matching-items callback body: its child expressions in args are wrapped in one sequence
     * expression, which the parent diff evaluates with the run of items (diff-items) or a node
     * clone (diff-tree) as context value.
     */
    public static class CsMatchingItems extends XslExpr {

        XPathExpr select;

        public CsMatchingItems(AXml xml, XPathExpr parentExpr) {
            super(xml, MATCHING_ITEM, parentExpr);
            select = new XPathExpr.XPathExprSequence(null, parentExpr, args);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            return select.evalImpl(context);
        }
    }

    /**
     * cs:deleted-items callback body, built and evaluated the same way as cs:matching-items; for
     * diff-items its runs hold old-side items.
     */
    public static class CsDeletedItems extends XslExpr {

        XPathExpr select;

        public CsDeletedItems(AXml xml, XPathExpr parentExpr) {
            super(xml, DELETED_ITEM, parentExpr);
            select = new XPathExpr.XPathExprSequence(null, parentExpr, args);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            return select.evalImpl(context);
        }
    }

    /**
     * cs:inserted-items callback body, built and evaluated the same way as cs:matching-items; its
     * context holds new-side items or nodes.
     */
    public static class CsInsertedItems extends XslExpr {

        XPathExpr select;

        public CsInsertedItems(AXml xml, XPathExpr parentExpr) {
            super(xml, INSERTED_ITEM, parentExpr);
            select = new XPathExpr.XPathExprSequence(null, parentExpr, args);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            return select.evalImpl(context);
        }
    }

    /**
     * Implements cs:diff-tree: diffs two node trees with OrderTreeDiff. Node-mode cs:compare rules
     * decide node equality, cs:order rules decide per node whether order counts, and detail-mode
     * cs:compare rules feed the XML report. Callbacks, if any are given, replace that report.
     */
    public static class CsDiffTree extends XslExpr {

        XPathExpr selectOld;
        XPathExpr selectNew;

        /**
         * Rule lists keyed by match patterns on each side. detail holds cs:compare children whose
         * mode is DETAIL, compare holds all other cs:compare children, and order holds cs:order
         * children.
         */
        protected CsMatchList<CsOrder> order = new CsMatchList<>();
        protected CsMatchList<CsCompare> compare = new CsMatchList<>();
        protected CsMatchList<CsCompare> detail = new CsMatchList<>();

        CsMatchingItems matchingItems;
        CsDeletedItems deletedItems;
        CsInsertedItems insertedItems;

        public CsDiffTree(AXml xml, XPathExpr parentExpr) {
            super(xml, 200, parentExpr);
            String s = xml.getAttr(ATTR_SELECT_OLD);
            if (s == null || s.length() == 0) {
                throw new XPathException(xml, "missing select-old expression");
            }
            selectOld = parseXPath(ATTR_SELECT_OLD, s);

            s = xml.getAttr(ATTR_SELECT_NEW);
            if (s == null || s.length() == 0) {
                throw new XPathException(xml, "missing select-new expression");
            }
            selectNew = parseXPath(ATTR_SELECT_NEW, s);
        }

        /**
         * Callbacks may appear once each. cs:order and cs:compare may repeat; each one is split
         * into per-pattern match parts and appended to its list in document order.
         */
        @Override
        public void addArgument(XPathExpr arg) {
            if (arg instanceof CsMatchingItems) {
                if (matchingItems != null) {
                    throw new XPathException(xml, "double cs:matching-items");
                }
                matchingItems = (CsMatchingItems) arg;
            } else if (arg instanceof CsDeletedItems) {
                if (deletedItems != null) {
                    throw new XPathException(xml, "double cs:deleted-items");
                }
                deletedItems = (CsDeletedItems) arg;
            } else if (arg instanceof CsInsertedItems) {
                if (insertedItems != null) {
                    throw new XPathException(xml, "double cs:inserted-items");
                }
                insertedItems = (CsInsertedItems) arg;
            } else if (arg instanceof CsOrder) {
                addMatchParts(order, (CsOrder) arg);
            } else if (arg instanceof CsCompare) {
                CsCompare mode = (CsCompare) arg;
                if (mode.mode == CsCompare.MODE.DETAIL) {
                    addMatchParts(detail, mode);
                } else {
                    addMatchParts(compare, mode);
                }
            } else {
                throw new XPathException(xml, "expected cs:matching-items, cs:deleted-items, cs:inserted-items, cs:order or cs:compare");
            }
        }

        /**
         * Both selections must resolve to nodes through assureNodeArgument; the closures below
         * capture the evaluation context, so rule lookups run against it.
         */
        @Override
        public Object evalImpl(final XPathContext context) {
            // check for a node probably a document node - argument
            final Node oldNode = XPathFunct.assureNodeArgument(selectOld.eval(context));
            final Node newNode = XPathFunct.assureNodeArgument(selectNew.eval(context));

            // compare outputs
            OrderTreeDiff.OrderTreeDiffProperties prop;

            prop = new OrderTreeDiff.OrderTreeDiffProperties(true, true, -1);
            // Each order predicate receives a node from only one tree, so considerOrder matches it
            // against that side's patterns with the other context absent.
            prop.setConsiderSourceOrder(new FunctionalJava.F<Object, Boolean>() {
                @Override
                public Boolean f(Object nodeObj) {
                    Node node = (Node) nodeObj;
                    return considerOrder(context, node, null);
                }
            });
            prop.setConsiderTestOrder(new FunctionalJava.F<Object, Boolean>() {
                @Override
                public Boolean f(Object nodeObj) {
                    Node node = (Node) nodeObj;
                    return considerOrder(context, null, node);
                }
            });

            // Node equality during the tree diff comes from compare, which applies a node-mode
            // cs:compare rule or the default element and attribute test.
            TreeComparator<Node, Node> comp = new TreeComparator<Node, Node>() {
                @Override
                public boolean equal(Node a, Node b) {
                    return CsDiffTree.this.compare(context, a, b);
                }

            };

            // See differences:
            final List<Diff.DiffResult> diffResults = OrderTreeDiff.diff(TreeModel.createModel(oldNode), TreeModel.createModel(newNode),
                 comp, prop);

            // With no callback at all, the raw results go to TreeDiff.toXml, which gets
            // detailCompare as its comparison function. If even one callback exists, generateXml
            // is used instead, and results of the kinds without a callback are dropped.
            if (matchingItems == null && deletedItems == null && insertedItems == null) {
                final FunctionalJava.F2<Node, Node, Boolean> detailCompFunc = new FunctionalJava.F2<Node, Node, Boolean>() {
                    @Override
                    public Boolean f(Node oldNode, Node newNode) {
                        return detailCompare(context, oldNode, newNode);
                    }
                };
                return TreeDiff.toXml(diffResults, oldNode, newNode, detailCompFunc);
            } else {
                return generateXml(context, diffResults);
            }
        }

        /**
         * Exactly one of the two nodes is non-null when called from evalImpl. With no matching
         * cs:order rule, order counts (true). Otherwise the rule body is evaluated with that node
         * as context value and converted by fn:boolean. Passing positive infinity as maxPriority
         * admits every finite priority.
         */
        protected boolean considerOrder(XPathContext context, Node oldNode, Node newNode) {
            XPathContext oldMatchContext = oldNode!=null?new XPathContext(context, oldNode, null):null;
            XPathContext newMatchContext = newNode!=null?new XPathContext(context, newNode, null):null;
            CsOrder order1 = order.findMatch(oldMatchContext, newMatchContext, Double.POSITIVE_INFINITY);
            if (order1 == null) {
                return true;
            }
            if (oldNode != null) { // takes precedence on source node
                return XPathFunct.fnBoolean(order1.eval(oldMatchContext));
            } else {
                return XPathFunct.fnBoolean(order1.eval(newMatchContext));
            }
        }

        /**
         * Looks up a node-mode cs:compare rule whose old pattern fits oldNode and whose new
         * pattern fits newNode. Default worked example: old has a="1" and new has a="1" b="2". The
         * counter starts at 2 for new's attributes, drops to 1 after a matches, and the method
         * returns false because c is not 0.
         */
        protected boolean compare(XPathContext context, Node oldNode, Node newNode) {
            // check match -> compare method
            XPathContext oldMatchContext = new XPathContext(context, oldNode, null);
            XPathContext newMatchContext = new XPathContext(context, newNode, null);
            CsCompare compare1 = compare.findMatch(oldMatchContext, newMatchContext, Double.POSITIVE_INFINITY);
            if (compare1 != null) {
                // The rule body runs with no context value, so it can reach the pair only through
                // the variables $old and $new.
                XPathContext compareContext = new XPathContext(context, null, null);
                compareContext.setVariable("old", oldNode);
                compareContext.setVariable("new", newNode);
                return XPathFunct.fnBoolean(compare1.eval(compareContext));
            } else {
                // Without a matching cs:compare rule, two elements are equal when their
                // names match and their attributes match in count and value. Any other pair falls
                // back to Node.equals.
                if (oldNode.getNodeType() == Node.ELEMENT_NODE && newNode.getNodeType() == Node.ELEMENT_NODE) {
                    if (!oldNode.getNodeName().equals(newNode.getNodeName())) {
                        return false;
                    }
                    int c = 0;
                    Node attrNode = newNode.getFirstAttrNode();
                    while (attrNode != null) {
                        c++;
                        attrNode = attrNode.getNextSibling();
                    }
                    attrNode = oldNode.getFirstAttrNode();
                    while (attrNode != null) {
                        Object oldValue = oldNode.getAttrObject(attrNode.getNodeName());
                        Object newValue = newNode.getAttrObject(attrNode.getNodeName());
                        if (!oldValue.equals(newValue)) {
                            return false;
                        }
                        c--;
                        attrNode = attrNode.getNextSibling();
                    }
                    return c == 0;
                } else {
                    //equals? or deep-equals?
                    return oldNode.equals(newNode);
                }
            }
        }

        /**
         * Same lookup and fallback as compare, but consults the detail-mode rules, and its default
         * test for two elements compares only attribute count and values, not element names.
         */
        protected boolean detailCompare(XPathContext context, Node oldNode, Node newNode) {
            // check match -> compare method
            XPathContext oldMatchContext = new XPathContext(context, oldNode, null);
            XPathContext newMatchContext = new XPathContext(context, newNode, null);
            CsCompare compare1 = detail.findMatch(oldMatchContext, newMatchContext, Double.POSITIVE_INFINITY);
            if (compare1 != null) {
                XPathContext compareContext = new XPathContext(context, null, null);
                compareContext.setVariable("old", oldNode);
                compareContext.setVariable("new", newNode);
                return XPathFunct.fnBoolean(compare1.eval(compareContext));
            } else {
                if (oldNode.getNodeType() == Node.ELEMENT_NODE && newNode.getNodeType() == Node.ELEMENT_NODE) {
                    int c = 0;
                    Node attrNode = newNode.getFirstAttrNode();
                    while (attrNode != null) {
                        c++;
                        attrNode = attrNode.getNextSibling();
                    }
                    attrNode = oldNode.getFirstAttrNode();
                    while (attrNode != null) {
                        Object oldValue = oldNode.getAttrObject(attrNode.getNodeName());
                        Object newValue = newNode.getAttrObject(attrNode.getNodeName());
                        if (!oldValue.equals(newValue)) {
                            return false;
                        }
                        c--;
                        attrNode = attrNode.getNextSibling();
                    }
                    return c == 0;
                } else {
                    //equals? or deep-equals?
                    return oldNode.equals(newNode);
                }
            }
        }

        /**
         * Splits each side's pattern of the rule into parts and appends them to the matching side
         * list. The old and new lists grow independently, so their lengths can differ.
         */
        protected <T extends CsMatchExpr> void addMatchParts(CsMatchList<T> matches, T matchExpr) {
            List<CsDiffMatchPart<T>> matchParts = new ArrayList<>();
            collectMatchParts(matchExpr, matchExpr.oldMatchExpr, matchParts);
            matches.oldMatchParts.addAll(matchParts);
            matchParts = new ArrayList<>();
            collectMatchParts(matchExpr, matchExpr.newMatchExpr, matchParts);
            matches.newMatchParts.addAll(matchParts);
        }

        /**
         * A union pattern such as a|b|c yields the parts a, b, c in left-to-right order, all
         * pointing back to the same rule.
         */
        protected <T extends CsMatchExpr> void collectMatchParts(T matchExpr, XPathExpr expr,
                List<CsDiffMatchPart<T>> matchParts) {
            // union patterns are split into their single parts
            if (expr instanceof XPathExpr.XPathExprUnion) {
                XPathExpr.XPathExprUnion unionExpr = (XPathExpr.XPathExprUnion) expr;
                collectMatchParts(matchExpr, unionExpr.arg1, matchParts);
                collectMatchParts(matchExpr, unionExpr.arg2, matchParts);
            } else {
                matchParts.add(new CsDiffMatchPart<>(expr, matchExpr));
            }
        }

        /**
         * A rule's explicit priority attribute applies to every part. Without it, each part gets
         * the default priority computed by getExprPriority for that part alone, so the branches of
         * one union can rank differently.
         */
        public static class CsDiffMatchPart<T extends CsMatchExpr> extends XslExpr.MatchPart {

            T csMatch;
            double partPriority = 0.5;

            public CsDiffMatchPart(XPathExpr partMatchExpr, T csMatch) {
                super(partMatchExpr);
                this.csMatch = csMatch;
                if (csMatch.hasPriorityAttribute) {
                    partPriority = csMatch.priority;
                } else {
                    partPriority = getExprPriority(partMatchExpr);
                }
            }

            @Override
            public String toString() {
                return "CompareMatchPar(" + partPriority + ", " + partMatchExpr + ")";
            }
        }

        /**
         * Holds the match parts of one rule kind, split by side; findMatch scans one side and then
         * confirms the hit with the rule's pattern for the other side.
         */
        protected class CsMatchList<T extends CsMatchExpr> {

            protected List<CsDiffMatchPart<T>> oldMatchParts = new ArrayList<CsDiffMatchPart<T>>();
            protected List<CsDiffMatchPart<T>> newMatchParts = new ArrayList<CsDiffMatchPart<T>>();

            /**
             * Scans the old parts by default. It scans the new parts when a new context is given
             * and either the old context is absent or the old list is longer. Example: 3 old parts
             * and 1 new part with both contexts present means the single new part is scanned.
             * Parts at or above maxPriority are skipped, and a hit must also satisfy the rule's
             * other pattern unless that side's context is null.
             */
            protected T findMatch(final XPathContext oldContext, final XPathContext newContext, double maxPriority) {

                // find best template:
                double bestPriority = Double.NEGATIVE_INFINITY;
                T bestMatch = null;
                T ambiguousMatch = null;
                XPathContext context = null;
                List<CsDiffMatchPart<T>> matchParts = null;
                boolean oldMatchPart = true;
                context = oldContext;
                matchParts = oldMatchParts;
                if (newContext != null && (oldContext == null || oldMatchParts.size() > newMatchParts.size())) {
                    oldMatchPart = false;
                    context = newContext;
                    matchParts = newMatchParts;
                }
                for (CsDiffMatchPart<T> matchPart : matchParts) {
                    // check priority:
                    double matchPartPriority = matchPart.partPriority;
                    // Scanning stops at the first part whose priority is below the best one found
                    // so far, which relies on the list order.
                    if (matchPartPriority < bestPriority) {
                        break;
                    }
                    if (!(matchPartPriority < maxPriority)) {
                        // greater or equal to given: ignore ...
                        continue;
                    }
                    // evaluate expression matched on given node with given context data:
                    if (!matchPart.match(context)) {
                        continue;
                    }
                    // matched on one match part - also check the corresponding other part:
                    boolean checkOtherExpr;
                    if (oldMatchPart) {
                        checkOtherExpr = (newContext == null) || XPathFunct.fnBoolean(matchPart.csMatch.newMatchExpr.eval(newContext));
                    } else {
                        checkOtherExpr = (oldContext == null) || XPathFunct.fnBoolean(matchPart.csMatch.oldMatchExpr.eval(oldContext));
                    }
                    if (!checkOtherExpr) {
                        continue;
                    }
                    // save as best match:
                    if (bestMatch == null || matchPartPriority > bestPriority) {
                        bestMatch = matchPart.csMatch;
                        bestPriority = matchPartPriority;
                    } else if (matchPart.csMatch != bestMatch) {
                        // already found a match with same priority here -> ambiguous rule match
                        ambiguousMatch = matchPart.csMatch;
                        break;
                    }
                }
                // Two different rules matching at the same top priority is reported as an error
                // against the winning rule's element.
                if (ambiguousMatch != null && bestMatch != null) {
                    throw new XPathException(bestMatch.xml,
                            "Ambiguous rule match: " + ambiguousMatch.xml.cloneMutableFlat() + " with priority " + bestPriority);
                } else {
                    return bestMatch;
                }
            }
        }

        /**
         * Handles every diff result on its own, with no grouping into runs as in cs:diff-items.
         * MATCH and INSERTION evaluate their callback with a flat mutable clone of the new node,
         * and DELETION with one of the old node; any op other than MATCH or DELETION takes the
         * insertion path.
         */
        public Iterable<Object> generateXml(XPathContext context, List<Diff.DiffResult> diffResults) {
            ArrayList<Object> results = new ArrayList<Object>();
            for (Diff.DiffResult diffResult : diffResults) {
                final Node nta = (Node) diffResult.a;
                final Node ntb = (Node) diffResult.b;
                switch (diffResult.op) {
                    case MATCH:
                        if (matchingItems != null) {
                            XPathContext localContext = new XPathContext(context, ntb.cloneMutableFlat(), null);
                            localContext.currentTemplate = null;
                            localContext.m = null;
                            results.add(matchingItems.evalImpl(localContext));
                        }
                        break;
                    case DELETION:
                        if (deletedItems != null) {
                            XPathContext localContext = new XPathContext(context, nta.cloneMutableFlat(), null);
                            localContext.currentTemplate = null;
                            localContext.m = null;
                            results.add(deletedItems.evalImpl(localContext));
                        }
                        break;
                    default: // INSERTION
                        if (insertedItems != null) {
                            XPathContext localContext = new XPathContext(context, ntb.cloneMutableFlat(), null);
                            localContext.currentTemplate = null;
                            localContext.m = null;
                            results.add(insertedItems.evalImpl(localContext));
                        }
                        break;
                }

            }

            // Return flattened result object
            return IterableFj.flatten(results);
        }

    }

    /**
     * A {@code cs:order} function element.
     */
    public static class CsOrder extends CsMatchExpr<CsOrder> {

        /**
         * Its body is evaluated by considerOrder with the matched node as context value, and the
         * fn:boolean of the result is what OrderTreeDiff receives as whether order counts for that
         * node.
         */
        public CsOrder(AXml xml, XPathExpr parentExpr) {
            super(xml, ORDER, parentExpr);
        }

    }

    /**
     * A {@code cs:compare} function element.
     */
    public static class CsCompare extends CsMatchExpr<CsCompare> {

        /**
         * Compare modes.
         */
        public enum MODE {
            DETAIL, NODE;
        }

        /**
         * Used when the mode attribute is absent, so a cs:compare without one takes part in node
         * equality.
         */
        private static MODE MODE_DEFAULT = MODE.NODE;
  
        MODE mode;
 
        public CsCompare(AXml xml, XPathExpr parentExpr) {
            super(xml, COMPARE, parentExpr);

            // The mode value is compared case-insensitively: "detail" or "node" in any letter case
            // is accepted, and any other value fails construction.
            String s = xml.getAttr("mode", MODE_DEFAULT.toString());
            if (s.toLowerCase(Locale.ROOT).equals(MODE.DETAIL.toString().toLowerCase(Locale.ROOT))) {
                mode = MODE.DETAIL;
            }else if (s.toLowerCase().equals(MODE.NODE.toString().toLowerCase())) {
                mode = MODE.NODE;
            } else {
                throw new XPathException("Illegal mode argument");
            }
        }
    }

    /**
     * An abstract class representing an xpath function (e.g. cs:compare, cs:order)
     */
    protected static abstract class CsMatchExpr<T extends CsMatchExpr> extends XslExpr {

        private static final String ATTR_MATCH_OLD = "match-old";
        private static final String ATTR_MATCH_NEW = "match-new";

        /**
         * priority is read only when hasPriorityAttribute is set; otherwise each match part
         * derives its own priority from its pattern.
         */
        double priority;
        boolean hasPriorityAttribute;
        XPathExpr oldMatchExpr;
        XPathExpr newMatchExpr;
        XPathExpr select;

        /**
         * Must be a direct child of cs:diff-tree. A present, non-empty priority attribute is
         * converted with 0.5 as the fallback. The match-old and match-new values are parsed as XSL
         * patterns with this expression as the function resolver, and an absent attribute leaves
         * its pattern null. The body is the sequence of child expressions.
         */
        public CsMatchExpr(AXml xml, int type, XPathExpr parentExpr) {
            super(xml, type, parentExpr);

            if (!(parentExpr instanceof CsDiffTree)) {
                throw new XPathException("cs:diff-tree must be at top level");
            }

            String s = xml.getAttr("priority");
            if (s != null && s.length() > 0) {
                hasPriorityAttribute = true;
                priority = TypeConversion.toDouble(s, 0.5);
            }

            s = xml.getAttr(ATTR_MATCH_OLD);
            if (s != null && s.length() > 0) {

                oldMatchExpr = getXPathParser().setFunctionResolver(this).parseXslPattern(this, s);
                oldMatchExpr.parentExpr = this;
            }

            s = xml.getAttr(ATTR_MATCH_NEW);
            if (s != null && s.length() > 0) {

                newMatchExpr = getXPathParser().setFunctionResolver(this).parseXslPattern(this, s);
                newMatchExpr.parentExpr = this;
            }

            select = new XPathExpr.XPathExprSequence(null, parentExpr, args);
        }

        @Override
        public Object evalImpl(XPathContext context) {
            return select.evalImpl(context);
        }
    }

    /**
     * cs:param element. Its children are either all nested cs:param elements or all other
     * expressions, and nesting stops after one level.
     */
    public static class CsParam extends XslExprImpl.XslWithParam {

        public static final int TYPE = 1010;

        /**
         * Construct the cs:param element.
         *
         * @param node  XML representation of the cs:param element
         * @param contextExpr  parent expression in expression tree
         */
        public CsParam(AXml node, XPathExpr contextExpr) {
            super(node, CsParam.TYPE, contextExpr);
        }

        /**
         * Adds the sub-parameters of the parameter datatype to the parameter.
         *
         * @param arg  expression sub-parameter of the parameter datatype
         */
        @Override
        public void addArgument(XPathExpr arg) {
            // The kind of the new child is checked against every existing child, so the first
            // child is always accepted and fixes the kind for the rest.
            boolean isCsParam = arg instanceof CsParam;
            for (XPathExpr a : args) {
                if (isCsParam != (a instanceof CsParam)) {
                    throw new XPathException(xml, "cannot mix cs:param nodes inside cs:param with other child elements");
                }
            }
            super.addArgument(arg);
        }

        /**
         * Call when the addition of further sub-parameters of the parameter datatype can be completed.
         */
        @Override
        public void doneArguments() {
            // only one level of cs:param elements may be nested into this one
            for (XPathExpr arg : args) {
                if (arg instanceof CsParam && ((CsParam) arg).hasSubParameters()) {
                    throw new XPathException(xml, "too many nested cs:param elements");
                }
            }
        }

        /**
         * Get all sub-parameters.
         *
         * @param context  current XPath context
         * @return value of sub-parameter of the parameter datatype
         */
        public Map<String, Object> getSubParameters(XPathContext context) {
            // A parameter without children yields an empty map. Otherwise each nested cs:param
            // binds its variable in one shared local context and its value is read back by name.
            // Children of other kinds are skipped, and for duplicate names the later child's value
            // replaces the earlier one in the map.
            if (args.isEmpty()) {
                return Collections.emptyMap();
            }
            // evaluate the sub-parameters in a separate context
            XPathContext localContext = new XPathContext(context, context.value, context.getPosition);
            Map<String, Object> paramMap = new HashMap<String, Object>();
            for (XPathExpr arg : args) {
                if (arg instanceof CsParam) {
                    CsParam withParam = (CsParam) arg;
                    withParam.setParameter(context, localContext);
                    String paramName = withParam.getName();
                    paramMap.put(paramName, localContext.getVariable(paramName));
                }
            }
            return paramMap;
        }

        /**
         * Returns true as soon as one child is a cs:param, which doneArguments uses to reject a
         * second level of nesting.
         */
        private boolean hasSubParameters() {
            // check if any cs:param element is nested into this one
            for (XPathExpr arg : args) {
                if (arg instanceof CsParam) {
                    return true;
                }
            }
            return false;
        }

    } // CsParam

    /**
     * The {@code cs:output} function points the processor to the generated result file.
     * Its attributes are the URL and the media type of the result file.
     *
     * <p><b>NOTE:</b> Child elements are not supported by the {@code cs:output} function.</p>
     */
    public static final class CsOutput extends XslExpr {

        public static final String PROPERTY_OUTPUT_URL = "evtator:result-file-locator";
        public static final String PROPERTY_OUTPUT_MEDIA_TYPE = "evtator:result-mimetype";
        public static final String ATTR_MEDIA_TYPE = "media-type";
        public static final String ATTR_HREF = "href";

        public static final int TYPE = 1020;

        private final XPathExpr urlExpr;
        private final XPathExpr mediaTypeExpr;

        /**
         * Both attributes must be present, though an empty value passes this check, and each is
         * parsed as an XPath expression evaluated later by evalImpl.
         */
        public CsOutput(AXml node, XPathExpr contextExpr) {
            super(node, CsOutput.TYPE, contextExpr);
            if (xml.getAttr(ATTR_HREF) == null) {
                throw new XPathException(xml, "Missing required attribute \"" +ATTR_HREF + "\"");
            }
            if (xml.getAttr(ATTR_MEDIA_TYPE) == null) {
                throw new XPathException(xml, "Missing required attribute \"" +ATTR_MEDIA_TYPE + "\"");
            }
            urlExpr = parseXPath(ATTR_HREF, xml.getAttr(ATTR_HREF));
            mediaTypeExpr = parseXPath(ATTR_MEDIA_TYPE, xml.getAttr(ATTR_MEDIA_TYPE));
        }

        /**
         * Stores the result URL and media type as variables of the root context.
         */
        @Override
        public Object evalImpl(XPathContext context) {
            // Each expression is evaluated and converted to a single value, a null result is
            // rejected, and the value is cast to xs:string.
            Object resultUrl = XPathFunct.assureAnyTypeArgumentOrNull(context, urlExpr.evalImpl(context));
            if (resultUrl == null) {
                throw new XPathException(xml, "cs:output function must return a result URL. But expression evaluated to null.");
            }
            resultUrl = XPathType.cast(resultUrl, XPathType.XmlType.XS_STRING);
            Object resultMediaType = XPathFunct.assureAnyTypeArgumentOrNull(context, mediaTypeExpr.evalImpl(context));
            if (resultMediaType == null) {
                throw new XPathException(xml, "cs:output function must return a result media type. But expression evaluated to null.");
            }
            resultMediaType = XPathType.cast(resultMediaType, XPathType.XmlType.XS_STRING);
            // Setting the variables on the root context, not on the local context, makes them
            // readable from any context that shares this root.
            context.getRootContext().setVariable(PROPERTY_OUTPUT_URL, resultUrl);
            context.getRootContext().setVariable(PROPERTY_OUTPUT_MEDIA_TYPE, resultMediaType);
            return null;
        }

        /**
         * No child elements supported.
         *
         * @param argument child element to be added.
         */
        @Override
        public void addArgument(XPathExpr argument) {
            // Every child is rejected while parsing, so cs:output always stays empty.
            throw new XPathException(xml, "Arguments not supported for cs:output function");
        }
    }
}
