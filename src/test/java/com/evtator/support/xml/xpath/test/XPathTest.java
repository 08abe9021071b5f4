/*
 * Exercises an XPath parser and evaluator against small in-memory XML trees built with AXml or
 * parsed by CXmlUtil. Most tests go through doEval, which parses the expression with a fresh
 * XPathParser, evaluates it against an XPathContext, and asserts both the value and its runtime
 * class. The axis test drives XPathAxis iterators directly, and the namespace tests install a
 * NameSpaceResolver on the parser before parsing. The static testXml is rebuilt by the constructor
 * for each test instance and is only read by the ignored performance helpers. Those helpers time
 * XPathParser against ExprEvaluator on the same expressions.
 */
package com.evtator.support.xml.xpath.test;

import com.evtator.support.expr.Expr;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.DXml;
import com.evtator.support.xml.Node;
import com.evtator.support.xml.xpath.NameSpaceResolver;
import com.evtator.support.xml.xpath.XPathAxis;
import com.evtator.support.xml.xpath.XPathContext;
import com.evtator.support.xml.xpath.XPathExpr;
import com.evtator.support.xml.xpath.XPathNodes;
import com.evtator.support.xml.xpath.XPathParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Test XPath implementation
 */
public class XPathTest
{
    /**
     * Number of repetitions in each timing loop of the performance helpers; each doEvalXPathParser
     * call parses the string 50000 times and then evaluates it 50000 times.
     */
    final static int SIZE = 50000;

    /**
     * Static so the static performance helpers can read it; it is assigned only in the
     * constructor, so an instance must have been created before those helpers run, or they see
     * null.
     */
    static AXml testXml;

    /**
     * JUnit creates a new instance per test method, so this tree is rebuilt before every test;
     * appendChild order fixes document order a, b, c under root.
     */
    public XPathTest()
    {
        // xml:
        // <root name="root">
        //   <item name="a"/>
        //   <item name="b">
        //     <item name="b1"/>
        //     <item name="b2"/>
        //   </item>
        //   <item name="c"/>
        // </root>

        testXml = AXml.createElement("root").setAttr("name", "root");
        AXml a = AXml.createElement("item").setAttr("name", "a");
        testXml.appendChild(a);
        AXml b = AXml.createElement("item").setAttr("name", "b");
        testXml.appendChild(b);
        // b1 and b2 are appended to b rather than to root, which makes them grandchildren of root.
        AXml b1 = AXml.createElement("item").setAttr("name", "b1");
        b.appendChild(b1);
        AXml b2 = AXml.createElement("item").setAttr("name", "b2");
        b.appendChild(b2);
        AXml c = AXml.createElement("item").setAttr("name", "c");
        testXml.appendChild(c);

    }

    /**
     * Test expressions.
     * @throws Exception on error
     */
    @Test
    public void testExpressions()
        throws Exception
    {
        // With only integer operands the result stays a Long: (1+2)*5 = 15, and doEval also checks
        // the class, so a Double 15.0 would fail.
        doEval("(1+2)*5",                                   Long.valueOf(15));
        // One decimal operand makes the result a Double: (1+2.0)*5 gives 15.0.
        doEval("(1+2.0)*5",                                 Double.valueOf(15));
        // A duration times an integer scales it, so one hour doubled is serialized by string() as
        // PT2H.
        doEval("string(2 * xs:dayTimeDuration('PT1H'))",    "PT2H");
        // 3 div 2 is 1.5, which matches no position.
        doEval("count((1, 2, 3)[last() div 2])",            Long.valueOf(0));
        // Comparisons yield a Boolean object, which doEval compares by value and by class.
        doEval("1<2",                                       Boolean.valueOf(true));
        doEval("1<=2",                                      Boolean.valueOf(true));
        doEval("2<=2",                                      Boolean.valueOf(true));

        doEval("2>=1",                                      Boolean.valueOf(true));
        doEval("2>1",                                       Boolean.valueOf(true));

        doEval("1=1 or 2=1",                                Boolean.valueOf(true));
        doEval("1=1 and 2=2",                               Boolean.valueOf(true));
        // A string literal is not an instance of xs:long; instance of does not convert the string.
        doEval("'1' instance of xs:long",                   Boolean.valueOf(false));

        // check interpretation of "NaN"
        doEval("0 div 0E0",                                 Double.valueOf(Double.NaN));

        // Positions are 1-based, so position 6 of 'motor car' is the space, which is kept in the
        // result.
        doEval("substring('motor car', 6)", " car");
        doEval("substring('metadata', 4, 3)", "ada");

        // Start and length are rounded first: 1.5 becomes 2 and 2.6 becomes 3, so positions p with
        // 2 <= p < 5 are kept, giving "234".
        doEval("substring('12345', 1.5, 2.6)", "234");
        // Start 0 with length 3 keeps positions p with 0 <= p < 3; only 1 and 2 exist, giving
        // "12".
        doEval("substring('12345', 0, 3)", "12");
        // A negative length gives an end of 5 + (-3) = 2, below the start, so no character
        // qualifies.
        doEval("substring('12345', 5, -3)", "");
        // Start -3 with length 5 ends at 2, so only position 1 is in range, giving "1".
        doEval("substring('12345', -3, 5)", "1");
        // A NaN start makes every position comparison false, so nothing is kept.
        doEval("substring('12345', 0 div 0E0, 3)", "");
        doEval("substring('12345', 1, 0 div 0E0)", "");
        // An empty sequence as input yields the empty string rather than null.
        doEval("substring((), 1, 3)", "");
        // -42 plus positive infinity is infinity, so every position from 1 on is kept.
        doEval("substring('12345', -42, 1 div 0E0)", "12345");
        // Negative plus positive infinity is NaN, so no position qualifies.
        doEval("substring('12345', -1 div 0E0, 1 div 0E0)", "");

        doEval("substring('12345', 1, 5)", "12345");
        // A length past the end is clipped to the available characters.
        doEval("substring('12345', 1, 6)", "12345");
        // A start beyond the last character gives the empty string.
        doEval("substring('12345', 999, 1)", "");

        // The step applies the zero-argument upper-case to the context item 'ab' produced by the
        // left side.
        doEval("'ab'/upper-case()", "AB");
        // The map string holds 'a' twice; only its first mapping, a to x, takes effect, and b and
        // c are not in the map, so they stay.
        doEval("translate('abc', 'aa', 'xy')", "xbc");
        // The leading and trailing whitespace produce empty first and last tokens, so joining "",
        // "a", "b", "" with '|' gives "|a|b|".
        doEval("string-join(tokenize(' a b ', '\\s+'), '|')", "|a|b|");
        // Start 0 keeps every item from position 1 on, and the single remaining item comes back as
        // a plain Long, not as a sequence.
        doEval("subsequence(1, 0)", Long.valueOf(1));
        // Each cardinality check returns its argument unchanged when the count fits, as a plain
        // Long for a single item.
        doEval("zero-or-one(5)", Long.valueOf(5));
        doEval("count(one-or-more((1, 2)))", Long.valueOf(2));
        doEval("exactly-one(7)", Long.valueOf(7));
    }

    /**
     * Test eval "NaN" and comparisons with NaN.
     * @throws Exception on error
     */
    @Test
    public void testNaNComparison() throws Exception
    {
        // doEval can assert a NaN result because Double.equals treats NaN as equal to itself,
        // unlike the XPath comparisons below.
        doEval("number('')",                                Double.valueOf(Double.NaN));
        // The default context built by doEval has no node, so this name test yields null and the
        // class check is skipped.
        doEval("NaN",                                       null); // NaN is a element named NaN

        // NaN = NaN is always false
        doEval("number('')=NaN",                            Boolean.valueOf(false));
        // Here both sides are name tests that find nothing, so the general comparison of two empty
        // sequences is false.
        doEval("NaN=NaN",                                   Boolean.valueOf(false));
        doEval("number('') = number('')",                   Boolean.valueOf(false));

        // NaN eq NaN is always false
        doEval("number('') eq number('')",                  Boolean.valueOf(false));
        // Value comparisons such as gt and lt against NaN are false in both directions.
        doEval("1 gt number('')",                           Boolean.valueOf(false));
        doEval("1 lt number('')",                           Boolean.valueOf(false));
        doEval("number('') gt number('')",                  Boolean.valueOf(false));
        doEval("number('') lt number('')",                  Boolean.valueOf(false));
        doEval("number('') <= number('')",                  Boolean.valueOf(false));
        doEval("number('') >= number('')",                  Boolean.valueOf(false));
        // NaN here is a path that finds nothing, so the value comparison sees an empty operand and
        // yields null instead of a Boolean.
        doEval("1 gt NaN",                                  null);

        // other operations with NaN return again NaN
        doEval("1+number('')",                              Double.valueOf(Double.NaN));

        // numeric with NaN always produce false result
        doEval("1 eq number('')",                           Boolean.valueOf(false));
        doEval("1 = number('')",                            Boolean.valueOf(false)); // = and eq is same in numeric mode

        // NaN != everything is always true
        doEval("1 ne number('')",                           Boolean.valueOf(true));
        doEval("1 ne number('')",                           Boolean.valueOf(true));
        // != and ne against NaN are true, the only comparisons in this group that succeed.
        doEval("number('') != number('')",                  Boolean.valueOf(true));
        doEval("number('') ne number('')",                  Boolean.valueOf(true));
    }

    /**
     * Test functions min max.
     * @throws Exception on error
     */
    @Test
    public void testFnMinMax() throws Exception
    {
        // Minimum and maximum over decimal literals come back as Double values.
        doEval("min((5.1, 8.2, 10.0, 100.1, 1.0))", Double.valueOf(1.0));
        doEval("max((5.1, 8.2, 10.0, 100.1, 1.0))", Double.valueOf(100.1));

        // A single NaN member makes both min and max return NaN instead of being skipped.
        doEval("min((5.1, 8.2, number(''), 10.0, 100.1, 1.0))", Double.valueOf(Double.NaN));
        doEval("max((5.1, 8.2, number(''), 10.0, 100.1, 1.0))", Double.valueOf(Double.NaN));
    }

    /**
     * The expected sum is 5.0+8.2+10.0+100.0+1.0 = 124.2, checked with Double.equals, so the
     * evaluator's summation must produce exactly that double.
     */
    @Test
    public void testFnSum() throws Exception {
        doEval("sum((5.0, 8.2, 10.0, 100.0, 1.0))", Double.valueOf(124.2));
        // One NaN member turns the whole sum into NaN; several NaN members give the same result.
        doEval("sum((5.0, 8.2, 10.0, number(''), 100.0, 1.0))", Double.valueOf(Double.NaN));
        doEval("sum((5.0, 8.2, 10.0, number(''), number(''), 100.0, number(''), 1.0))", Double.valueOf(Double.NaN));
    }

    /*
       ========== Tests for XPathAxis ==========
       Description of the test xml:
        +-----------------------------------------------------------------+
        | [0]<root name="root">                                           |
        |     [1]<item name="a"/>                                         |
        |     [2]<item name="b">                                          |
        |         [3]<item name="b1"/>                                    |
        |         [4]<item name="b2"/>                                    |
        |     </item>                                                     |
        |     [5]<item name="c"/>                                         |
        |     [6]<item name="d"/>                                         |
        | </root>                                                         |
        +-----------------------------------------------------------------+
     */

    /* helper method to check the result of an axis iteration */
    private void axisResultMatches(Iterator i, AXml[] nodes) {
        // Consumes exactly nodes.length items in order and compares serialized forms, so a node
        // with identical markup would also match.
        for (AXml node : nodes) {
            Assert.assertEquals(node.toString(), i.next().toString());
        }
        // Fails if the iterator yields more nodes than expected.
        Assert.assertTrue(!i.hasNext());
    }

    /**
     * Test the XPath axes
     */
    @Test
    public void testAxis() throws Exception {

        // The tree built here adds d to root and gives root no name attribute, unlike testXml.
        System.out.println("--- test axis ---\n");

        // xml:
        // <root>
        //   <item name="a"/>
        //   <item name="b">
        //     <item name="b1"/>
        //     <item name="b2"/>
        //   </item>
        //   <item name="c"/>
        //   <item name="d"/>
        // </root>

        AXml root = AXml.createElement("root");
        AXml a = AXml.createElement("item").setAttr("name", "a");
        root.appendChild(a);
        AXml b = AXml.createElement("item").setAttr("name", "b");
        root.appendChild(b);
        AXml b1 = AXml.createElement("item").setAttr("name", "b1");
        b.appendChild(b1);
        AXml b2 = AXml.createElement("item").setAttr("name", "b2");
        b.appendChild(b2);
        AXml c = AXml.createElement("item").setAttr("name", "c");
        // Attributes are added through put with '@'-prefixed keys, giving c a default namespace
        // declaration and a plain attribute named attr.
        c.put("@xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
        c.put("@attr", "some value");
        root.appendChild(c);

        // Add attribute with prefix
        AXml d = AXml.createElement("item").setAttr("name", "d");
        // d declares the prefix d and also carries an attribute whose name is d.
        d.put("@xmlns:d", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
        d.put("@d", "some other value");
        root.appendChild(d);

        System.out.println("test xml:\n" + root.toStringPretty());

        // The child axis yields only direct children, in document order.
        Iterator i = new XPathAxis(XPathAxis.Axis.CHILD, root).iterator();
        axisResultMatches(i, new AXml[] {a, b, c, d});

        i = new XPathAxis(XPathAxis.Axis.PARENT, b).iterator();
        axisResultMatches(i, new AXml[] {root});

        // Descendants come in pre-order, so b1 and b2 appear right after b and before c.
        i = new XPathAxis(XPathAxis.Axis.DESCENDANT, root).iterator();
        axisResultMatches(i, new AXml[] {a, b, b1, b2, c, d});

        i = new XPathAxis(XPathAxis.Axis.DESCENDANT_OR_SELF, root).iterator();
        axisResultMatches(i, new AXml[] {root, a, b, b1, b2, c, d});

        // Ancestors come nearest first: b, then root.
        i = new XPathAxis(XPathAxis.Axis.ANCESTOR, b2).iterator();
        axisResultMatches(i, new AXml[] {b, root});

        i = new XPathAxis(XPathAxis.Axis.ANCESTOR_OR_SELF, b2).iterator();
        axisResultMatches(i, new AXml[] {b2, b, root});

        i = new XPathAxis(XPathAxis.Axis.FOLLOWING_SIBLING, b).iterator();
        axisResultMatches(i, new AXml[] {c, d});

        i = new XPathAxis(XPathAxis.Axis.PRECEDING_SIBLING, b).iterator();
        axisResultMatches(i, new AXml[] {a});

        // Following from a includes b's own children, because they come after a in document order.
        i = new XPathAxis(XPathAxis.Axis.FOLLOWING, a).iterator();
        axisResultMatches(i, new AXml[] {b, b1, b2, c, d});

        // Following from b excludes b1 and b2, which are its descendants.
        i = new XPathAxis(XPathAxis.Axis.FOLLOWING, b).iterator();
        axisResultMatches(i, new AXml[] {c, d});

        // Preceding from b2 yields b1 then a, nearest first, and leaves out its ancestors b and
        // root.
        i = new XPathAxis(XPathAxis.Axis.PRECEDING, b2).iterator();
        axisResultMatches(i, new AXml[] {b1, a});

        i = new XPathAxis(XPathAxis.Axis.FOLLOWING_SIBLING, a).iterator();
        axisResultMatches(i, new AXml[] {b, c, d});

        // Preceding siblings also come nearest first: b before a.
        i = new XPathAxis(XPathAxis.Axis.PRECEDING_SIBLING, c).iterator();
        axisResultMatches(i, new AXml[] {b, a});

        // Only containment of attr is asserted, so namespace declarations may also be returned
        // without failing the test.
        i = new XPathAxis(XPathAxis.Axis.ATTRIBUTE, c).iterator();
        List<String> nameMatches = new ArrayList<>();
        while (i.hasNext())
        {
            Node node = (Node) i.next();
            nameMatches.add(node.getNodeName());
        }
        // Test if the attribute 'attr' was found and '@' - sign didn't prevent the name from matching
        Assert.assertTrue("Should find the attribute named 'attr'",
        		nameMatches.contains("attr"));

        // Test attribute with prefix d
        i = new XPathAxis(XPathAxis.Axis.ATTRIBUTE, d).iterator();
        // A fresh list keeps the names found on c from satisfying the check for d.
        nameMatches = new ArrayList<>();
        while (i.hasNext())
        {
            Node node = (Node) i.next();            
            nameMatches.add(node.getNodeName());
        }
        
        Assert.assertTrue("Should find the attribute named 'd'",
        		nameMatches.contains("d"));

        // test iteration order for preceding and following axes
        Node node = root;
        // Each call returns the next node in document order below root, and null once d has been
        // passed.
        node = XPathAxis.nextPreOrder(root, node); Assert.assertEquals(a, node);
        node = XPathAxis.nextPreOrder(root, node); Assert.assertEquals(b, node);
        node = XPathAxis.nextPreOrder(root, node); Assert.assertEquals(b1, node);
        node = XPathAxis.nextPreOrder(root, node); Assert.assertEquals(b2, node);
        node = XPathAxis.nextPreOrder(root, node); Assert.assertEquals(c, node);
        node = XPathAxis.nextPreOrder(root, node); Assert.assertEquals(d, node);
        node = XPathAxis.nextPreOrder(root, node); Assert.assertNull(node);

        // test for reversed order
        Node node1 = c;
        // Starting from c, the walk yields b before its children and the children last to first
        // (b2, then b1), then a, and null after a.
        node1 = XPathAxis.nextReversePreOrder(root, node1); Assert.assertEquals(b, node1);
        node1 = XPathAxis.nextReversePreOrder(root, node1); Assert.assertEquals(b2, node1);
        node1 = XPathAxis.nextReversePreOrder(root, node1); Assert.assertEquals(b1, node1);
        node1 = XPathAxis.nextReversePreOrder(root, node1); Assert.assertEquals(a, node1);
        node1 = XPathAxis.nextReversePreOrder(root, node1); Assert.assertNull(node1);
    }

    /**
     * The context node is the parsed root element, so name() without an argument yields "root".
     */
    @Test
    public void testFunctions() throws Exception {
        XPathContext context = new XPathContext(CXmlUtil.parse("<root/>"));
        // A variable bound to a parsed node lets name($var) report that node's name, "node".
        context.setVariable("var", CXmlUtil.parse("<node/>"));
        doEval("name()", "root", context);
        doEval("name($var)", "node", context);
        // The cs functions return an empty string for an empty or missing argument instead of
        // null.
        doEval("cs:make-filename((), 5)", "", context);
        doEval("cs:escape-html()", "", context);
        // The expected value is a String, so doEval's class check requires parse-dateTime to
        // return a String here.
        doEval("cs:parse-dateTime('2020-01-02T03:04:05Z')", "2020-01-02T03:04:05Z", context);
        // except binds tighter than |: . | (. except .)
        doEval("count(. | . except .)", Long.valueOf(1), context);

        // nodeset without current node
        context = new XPathContext(new XPathNodes(new ArrayList<>()));

        // The context is an empty node set, so there is no current node and name() falls back to
        // the empty string.
        doEval("name()", "", context);
    }

    /**
     * The resolver maps the empty prefix to the document's default namespace, so the unprefixed
     * step node must match the namespaced element.
     */
    @Test
    public void testDefaultNamespace() throws Exception {
        XPathContext context = new XPathContext(CXmlUtil.parse("<root xmlns='http://www.evtator.com/test/'><node/></root>"));

        XPathParser parser = new XPathParser();
        // Any prefix other than the empty one resolves to null.
        parser.setInstanceNamespaceResolver(new NameSpaceResolver() {
            @Override
			public String getNamespaceURI(String prefix) {
                if ("".equals(prefix)) {
                    return "http://www.evtator.com/test/";
                }
                return null;
            }
        });

        XPathExpr expr = parser.parse("node");
        // Only non-emptiness is checked; the result of the path is cast to Iterable.
        Assert.assertTrue(((Iterable)expr.eval(context)).iterator().hasNext());
    }

    @Test
    public void testOtherNamespace() throws Exception {
        // The document binds the URI to prefix other while the expression uses test, so the match
        // must go by namespace URI, not by prefix text.
        XPathContext context = new XPathContext(CXmlUtil.parse("<root xmlns:other='http://www.evtator.com/test/'><other:node/></root>"));

        XPathParser parser = new XPathParser();
        parser.setInstanceNamespaceResolver(new NameSpaceResolver() {
            @Override
			public String getNamespaceURI(String prefix) {
                if ("test".equals(prefix)) {
                    return "http://www.evtator.com/test/";
                }
                return null;
            }
        });

        XPathExpr expr = parser.parse("test:node");
        Assert.assertTrue(((Iterable)expr.eval(context)).iterator().hasNext());
    }

    @Test
    public void testAttributeNamespace() throws Exception {
        XPathContext context = new XPathContext(CXmlUtil.parse("<root xmlns:other='http://www.evtator.com/test/' other:attr='val'/>"));

        XPathParser parser = new XPathParser();
        parser.setInstanceNamespaceResolver(new NameSpaceResolver() {
            @Override
			public String getNamespaceURI(String prefix) {
                if ("test".equals(prefix)) {
                    return "http://www.evtator.com/test/";
                }
                return null;
            }
        });
        XPathExpr expr = parser.parse("@test:attr");
        // A single attribute is returned as a Node, not as an Iterable, so its value can be read
        // directly.
        Assert.assertEquals("val", ((Node)expr.eval(context)).getNodeValue());
    }

    @Test
    public void testCsFormatNumber() throws Exception {
        // Locale.ENGLISH fixes '.' as the decimal separator in the expected strings.
        XPathContext context = new XPathContext(null);
        context.setLocale(Locale.ENGLISH);
        // Literal text around '#' in the picture is copied into the output unchanged.
        doEval("cs:format-number(1, 'prefix#suffix')", "prefix1suffix", context);

        // With no picture, 0.5 keeps its leading zero.
        doEval("cs:format-number(5)", "5", context);
        doEval("cs:format-number(0.5)", "0.5", context);
        doEval("cs:format-number(0)", "0", context);

        // An empty picture drops the leading zero of 0.5, giving ".5", while 0 still prints as
        // "0".
        doEval("cs:format-number(5, '')", "5", context);
        doEval("cs:format-number(0.5, '')", ".5", context);
        doEval("cs:format-number(0, '')", "0", context);

        // '0.0' forces at least one integer digit and one fraction digit.
        doEval("cs:format-number(5, '0.0')", "5.0", context);
        doEval("cs:format-number(0.5, '0.0')", "0.5", context);
        doEval("cs:format-number(0, '0.0')", "0.0", context);

        // '#.0' makes the integer digit optional, so 0 prints as ".0" and 0.5 as ".5".
        doEval("cs:format-number(5, '#.0')", "5.0", context);
        doEval("cs:format-number(0.5, '#.0')", ".5", context);
        doEval("cs:format-number(0, '#.0')", ".0", context);
    }

    @Test
    public void testFormatTimeAndDateTime() throws Exception {
        // Untyped attribute values are read as the type of the function: time, dateTime or date.
        XPathContext context = new XPathContext(CXmlUtil.parse("<r t='12:30:45' dt='2020-03-04T12:30:45' d='2020-03-04'/>").getDocumentNode());
        // getDocumentNode makes the absolute path /r resolve from the document root.
        doEval("format-time(/r/@t, '[H]:[m]:[s]')", "12:30:45", context);
        // [M] and [D] without a width print month 3 and day 4 unpadded.
        doEval("format-dateTime(/r/@dt, '[Y]-[M]-[D] [H]:[m]')", "2020-3-4 12:30", context);
        doEval("format-date(/r/@d, '[Y]-[M]-[D]')", "2020-3-4", context);
    }

    /**
     * One parsed expression is evaluated from 100 tasks on 4 threads, each with its own
     * XPathContext, so any state kept in the expression between calls would show up as a wrong
     * result.
     */
    @Test
    public void testConcurrentPredicate() throws Exception {
        final AXml xml = CXmlUtil.parse("<root><a/><b/><c/></root>");
        // The predicate [3] picks the third child element, c.
        final XPathExpr xpath = new XPathParser().parse("*[3]/name()");

        ExecutorService exec = Executors.newFixedThreadPool(4);
        int total = 100;
        List<Future<String>> futures = new ArrayList<>(total);

        for (int i = 0; i < total; i++) {
            futures.add(exec.submit(new Callable<String>() {
                @Override
				public String call() throws Exception {
                    // Each task gets its own context over the same shared parsed document.
                    Iterator<String> it = ((Iterable<String>)xpath.eval(new XPathContext(xml))).iterator();
                    // A correct run yields "c" followed by false, because only one name is
                    // produced.
                    return it.next() + it.hasNext();
                }
            }));
        }
        for (Future<String> f : futures) {
            // Future.get waits for each task and rethrows any failure wrapped in an
            // ExecutionException.
            Assert.assertEquals("cfalse", f.get());
        }
        // Shutdown comes after all results have been read, so every task has already finished.
        exec.shutdown();
    }

    /**
     * Unlike =, deep-equal treats NaN as equal to NaN, including Float NaN against Double NaN.
     */
    @Test
    public void testDeepEqualNaN() throws Exception
    {
        XPathContext context = new XPathContext(null);
        testDeepEqualCompareVariables(Float.NaN, Float.NaN, true, context);
        testDeepEqualCompareVariables(Double.NaN, Double.NaN, true, context);
        testDeepEqualCompareVariables(Float.NaN, Double.NaN, true, context);
        testDeepEqualCompareVariables(Double.NaN, Float.NaN, true, context);
        testDeepEqualCompareVariables(new Double(4.4), new Double(4.4), true, context);
        testDeepEqualCompareVariables(new Double(4.4), new Double(5.5), false, context);
        testDeepEqualCompareVariables(new Double(5.5), new Double(4.4), false, context);
        // NaN is never deep-equal to a real number, whichever side it is on.
        testDeepEqualCompareVariables(new Double(4.4), Double.NaN, false, context);
        testDeepEqualCompareVariables(Double.NaN, new Double(4.4), false, context);
        testDeepEqualCompareVariables(new Float(4.4), Float.NaN, false, context);
        testDeepEqualCompareVariables(Float.NaN, new Float(4.4), false, context);
        testDeepEqualCompareVariables(new Double(4.4), Float.NaN, false, context);
        testDeepEqualCompareVariables(Float.NaN, new Double(4.4), false, context);
    }

    /**
     * Overwrites the variables a and b on each call, so one context can serve several comparisons
     * in a row.
     */
    private void testDeepEqualCompareVariables(Object a, Object b, boolean expectedResult, XPathContext context)
        throws Exception
    {
        context.setVariable("a", a);
        context.setVariable("b", b);
        doEval("deep-equal($a, $b)", Boolean.valueOf(expectedResult), context);
    }

    /**
     * Compare 2 attached XML with equal childs/attributes but DXml.isNew() = true.
     */
    @Test
    public void testDeepEqualWithDXmlFlag() throws Exception
    {
        // Both elements get an attached DXml marked new; deep-equal is still expected to report
        // them equal.
        AXml a = AXml.createElement("a");
        DXml.attachDXml(a).setNew(true);

        AXml b = AXml.createElement("a");
        DXml.attachDXml(b).setNew(true);

        testDeepEqualCompareVariables(a, b, true, new XPathContext(null));
    }

    /**
     * null and IterableFj.empty() both act as the empty sequence, so they are deep-equal to each
     * other and not to 5.
     */
    @Test
    public void testDeepEqualEmptySequences() throws Exception {
        XPathContext context = new XPathContext(null);
        doEval("deep-equal((), ())", Boolean.valueOf(true), context);
        testDeepEqualCompareVariables(null, null, true, context);
        testDeepEqualCompareVariables(IterableFj.empty(), null, true, context);
        testDeepEqualCompareVariables(IterableFj.empty(), IterableFj.empty(), true, context);
        testDeepEqualCompareVariables(5, null, false, context);
        testDeepEqualCompareVariables(5, IterableFj.empty(), false, context);
        testDeepEqualCompareVariables(5, 5, true, context);
    }

    /**
     * Ignored, so it runs only when enabled by hand; it prints timings and asserts nothing.
     */
    @Test
    @Ignore
    public void testPerformance() throws Exception
    {
        doTestPerformance("(1+2.0)*5");
        doTestPerformance("1<2 and 2>3");
        doTestPerformance("1+2+3+4+5+6+7+8+9*1*2*3*4*5*6");
        // @name is evaluated against testXml, the root element with name="root".
        doTestPerformance("@name");
    }

    /**
     * Test operators / div and idiv
     * @throws Exception on error
     */
    @Test
    public void testDivisionOperators() throws Exception
    {
        // idiv always yields a Long, and div yields a Long when the quotient is whole, even with a
        // decimal operand: 6 div 3.0 gives 2.
        testDivisionOperators("6", "3", Long.valueOf(2), Long.valueOf(2));
        testDivisionOperators("6", "3.0", Long.valueOf(2), Long.valueOf(2));
        testDivisionOperators("6.0", "3", Long.valueOf(2), Long.valueOf(2));
        testDivisionOperators("6.0", "3.0", Long.valueOf(2), Long.valueOf(2));
        // 6 div 4 = 1.5 is not whole, so it comes back as a Double, while 6 idiv 4 gives 1.
        testDivisionOperators("6", "4", Long.valueOf(1), Double.valueOf(1.5));
        // 6 divided by 4.8 is 1.25, and idiv truncates that to 1.
        testDivisionOperators("6", "4.8", Long.valueOf(1), Double.valueOf(1.25));
        // -1.5 truncates toward zero, so idiv gives -1, not -2.
        testDivisionOperators("6", "-4", Long.valueOf(-1), Double.valueOf(-1.5));
        // 10 divided by 2.5 is exactly 4, so both operators give a Long.
        testDivisionOperators("10", "2.5", Long.valueOf(4), Long.valueOf(4));
    }

    /*
     * Test method to check general comparison (=) versus value comparison (eq).
     *
     * DIFFERENCE between = and eq:
     *
     * = compares both arguments as sequences. A non-existing or deleted attribute is an empty sequence,
     * so both = and != return false for it.
     *
     * For eq, arguments have to be sequences of max 1 item. If any of the arguments is an empty sequence
     * the result is an empty sequence (null).
     */
    @Test
    public void testGeneralAndValueComparison()
        throws Exception
    {
    	// deletedAttribute is paired with a new-fct attribute of the same local name; the
    	// assertions below expect it to act as an empty sequence.
    	AXml xml = CXmlUtil.parse(
            "<node " +
            "existingAttribute=\"1\" " +
            "deletedAttribute=\"1\" " +
            "new-fct:deletedAttribute=\"$NULL\" " +
            "corpus:dto_flags=\"tm\" " +
            "xmlns:new-fct=\"http://www.evtator.com/xml/3.0.0/new-fct\" " +
            "xmlns:corpus=\"http://www.evtator.com/xml/3.0.0/corpus\"/>");
        // DXml is attached before the context is built, and the deleted-attribute expectations
        // below depend on the document in that state.
        DXml.attachDXml(xml);
        XPathContext context = new XPathContext(xml);

        // exists value
        doEval("//@existingAttribute = '1'", Boolean.valueOf(true), context);
        // Empty operands make both = and != false, because general comparison needs a matching
        // pair of items.
        doEval("//@existingAttribute != '1'", Boolean.valueOf(false), context);
        doEval("//@existingAttribute = //@existingAttribute", Boolean.valueOf(true), context);
        doEval("//@existingAttribute != //@existingAttribute", Boolean.valueOf(false), context);

        // non existing
        doEval("//@nonExistingAttribute = '1'", Boolean.valueOf(false), context);
        // A missing attribute is an empty sequence, so != is false as well, not true.
        doEval("//@nonExistingAttribute != '1'", Boolean.valueOf(false), context);
        doEval("//@nonExistingAttribute = //@nonExistingAttribute", Boolean.valueOf(false), context);
        doEval("//@nonExistingAttribute != //@nonExistingAttribute", Boolean.valueOf(false), context);

        // deleted (exists but is empty)
        doEval("//@deletedAttribute = '1'", Boolean.valueOf(false), context);
        // The deleted attribute behaves like a missing one under general comparison.
        doEval("//@deletedAttribute != '1'", Boolean.valueOf(false), context);
        doEval("//@deletedAttribute = //@deletedAttribute", Boolean.valueOf(false), context);
        doEval("//@deletedAttribute != //@deletedAttribute", Boolean.valueOf(false), context);

        // exists value
        doEval("//@existingAttribute eq '1'", Boolean.valueOf(true), context);
        // A single existing value compares with eq and ne like ordinary equality.
        doEval("//@existingAttribute ne '1'", Boolean.valueOf(false), context);
        doEval("//@existingAttribute eq //@existingAttribute", Boolean.valueOf(true), context);
        doEval("//@existingAttribute ne //@existingAttribute", Boolean.valueOf(false), context);

        // non existing
        doEval("//@nonExistingAttribute eq '1'", null, context); // null: empty sequence
        doEval("//@nonExistingAttribute ne '1'", null, context); // null: empty sequence
        doEval("//@nonExistingAttribute eq //@nonExistingAttribute", null, context); // null: empty sequence
        doEval("//@nonExistingAttribute ne //@nonExistingAttribute", null, context); // null: empty sequence

        //  deleted (exists but is empty)
        doEval("//@deletedAttribute eq '1'", null, context); // null: empty sequence
        doEval("//@deletedAttribute ne '1'", null, context); // null: empty sequence
        doEval("//@deletedAttribute eq //@deletedAttribute", null, context); // null: empty sequence
        doEval("//@deletedAttribute ne //@deletedAttribute", null, context); // null: empty sequence
    }

    /**
     * Builds "x idiv y" and "x div y" from the operand strings and checks each against its own
     * expected value and class.
     */
    private void testDivisionOperators(String dividend, String divisor, Object expectedIDivResult, Object expectedDivResult) throws Exception
    {
        doEval(dividend + " idiv " + divisor, expectedIDivResult);
        doEval(dividend + " div " + divisor, expectedDivResult);
    }

    @Test
    public void testForExprOnEmptySequence()
        throws Exception
    {
    	// The document is empty, so the step nonExistentNode matches nothing.
    	AXml doc = AXml.createDocument();
        XPathContext context = new XPathContext(doc);
        doEval("concat('result: ', for $x in (1) return 'value')", "result: value", context); // only to test 'for' syntax
        // Iterating over an empty result produces an empty sequence, which concat treats as an
        // empty string.
        doEval("concat('result: ', for $x in nonExistentNode return 'value')", "result: ", context);
        doEval("concat('result: ', for $x in () return 'value')", "result: ", context);
    }

    /**
     * Passing null makes doEval create a context without a node.
     */
    private void doEval(String exprStr, Object expectedResult) throws Exception {
        doEval(exprStr, expectedResult, null);
    }

    /**
     * Words such as for, some, if and cast are parsed as keywords in expressions, yet must still
     * match as element names after a slash.
     */
    @Test
    public void testNodesWithReservedNames()
        throws Exception
    {
        // getDocumentNode lets the absolute paths /root/... start at the document root.
        XPathContext context = new XPathContext(CXmlUtil.parse("<root>" +
            "<for/><some/><every/><if/><as/><of/><instance/><treat/><castable/><cast/>" +
           "</root>").getDocumentNode());

        doEval("string(for $x in (3) return $x)", "3", context);
        doEval("boolean(some $x in (1, 2, 3) satisfies $x = 2)", Boolean.valueOf(true), context);
        doEval("boolean(every $x in (1, 2, 3) satisfies $x < 4)", Boolean.valueOf(true), context);
        doEval("string(if (true()) then 3 else 4)", "3", context);
        // castable, instance of, treat as and cast as are all tested as keywords before the same
        // words are used as element names.
        doEval("boolean('1970-01-01' castable as xs:date)", Boolean.valueOf(true), context);
        doEval("boolean('text' instance of xs:string)", Boolean.valueOf(true), context);
        doEval("string('1970-01-01' treat as xs:date)", "1970-01-01", context);
        doEval("string('1970-01-01' cast as xs:date)", "1970-01-01", context);

        // Each keyword-named child must be found as an ordinary element.
        doEval("exists(/root/for)", Boolean.valueOf(true), context);
        doEval("exists(/root/some)", Boolean.valueOf(true), context);
        doEval("exists(/root/every)", Boolean.valueOf(true), context);
        doEval("exists(/root/if)", Boolean.valueOf(true), context);
        doEval("exists(/root/as)", Boolean.valueOf(true), context);
        doEval("exists(/root/of)", Boolean.valueOf(true), context);
        doEval("exists(/root/instance)", Boolean.valueOf(true), context);
        doEval("exists(/root/treat)", Boolean.valueOf(true), context);
        doEval("exists(/root/castable)", Boolean.valueOf(true), context);
        doEval("exists(/root/cast)", Boolean.valueOf(true), context);
    }

    /**
     * Uses a new parser for every expression, so no parser state carries over between evaluations.
     */
    private void doEval(String exprStr, Object expectedResult, XPathContext context) throws Exception
    {
        System.out.println("Evaluate \"" + exprStr + "\"");
        XPathParser parser = new XPathParser();
        XPathExpr expr = parser.parse(exprStr);

        // Without a given context, evaluation runs against a context that has no node.
        if (context ==  null) {
            context = new XPathContext(null);
        }

        Object result = expr.eval(context);
        // A null expected value passes only when the result is null too.
        Assert.assertEquals("Evaluation of '" + exprStr + "'", expectedResult, result);
        // The class check is skipped for null results; it makes a Long and a Double with equal
        // numbers distinguishable in the assertions above.
        if (result != null)
        {
            Assert.assertEquals("Evaluation of '" + exprStr + "' result type", expectedResult.getClass(), result.getClass());
        }
    }

    /**
     * Alternates the two engines ten times on the same string, so later rounds run with JVM
     * warm-up already done.
     */
    public static void doTestPerformance(String s) throws Exception {
        final int LOOP = 10;

        for (int i = 0; i < LOOP; i++) {
            doEvalXPathParser(s);
            doEvalExprEvaluator(s);
        }
    }

    public static void doEvalXPathParser(String s) throws Exception {

        // The context wraps the static testXml.
        XPathContext context = new XPathContext(testXml);

        long t1 = System.currentTimeMillis();
        XPathParser parser = new XPathParser();
        XPathExpr expr = null;
        // Parses the same string SIZE times and keeps only the last parsed expression for the eval
        // timing.
        for (int i = 0; i < SIZE; i++)
        {
            expr = parser.parse(s);
        }
        // expr stays null only when SIZE is zero and no parse ran.
        if (expr == null)
            throw new IllegalArgumentException();
        t1 = System.currentTimeMillis() - t1;

        long t2 = System.currentTimeMillis();
        for (int i = 0; i < SIZE; i++)
        {
            // Results are discarded; only the elapsed time is reported.
            expr.eval(context);
        }
        t2 = System.currentTimeMillis() - t2;
        System.out.println("Performance XPathParser  : parse: " + t1 + "ms, eval: " + t2 + "ms for \"" + s);
    }

    public static void doEvalExprEvaluator(String s) throws Exception {
        long t1 = System.currentTimeMillis();
        ExprEvaluator evaluator = new ExprEvaluator();
        // testXml is registered under the empty key before any expression is parsed or evaluated.
        evaluator.putXml("", testXml);
        Expr expr = null;
        for (int i = 0; i < SIZE; i++)
        {
            // parseExpr is static, so parse time does not involve the evaluator instance.
            expr = ExprEvaluator.parseExpr(s);
        }
        t1 = System.currentTimeMillis() - t1;

        long t2 = System.currentTimeMillis();
        for (int i = 0; i < SIZE; i++)
        {
            // Evaluates the last parsed expression repeatedly; results are discarded and only the
            // elapsed time is printed.
            evaluator.evalExpr(expr);
        }
        t2 = System.currentTimeMillis() - t2;
        System.out.println("Performance ExprEvaluator: parse: " + t1 + "ms, eval: " + t2 + "ms for \"" + s);
    }

}
