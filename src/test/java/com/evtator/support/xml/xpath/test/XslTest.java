/*
 * Runs the project's XSL engine over paired test resources and checks the printed result against
 * an expected text. Each case names a key: loadResource reads the key plus a suffix from the class
 * path, loadInput and loadTransformation parse the .xml and .xsl files, and loadExpected reads the
 * .ex file as UTF-8. XslParser turns the stylesheet into one XPathExpr, which is evaluated against
 * an XPathContext built on the input's document node, and the output is compared either as its
 * toString text or as a normalized pretty print. testXslTransformation bundles these steps,
 * tolerates a missing input file and prints all four texts before asserting. Two further tests
 * check XsDateTime conversions under a fixed default time zone.
 */
package com.evtator.support.xml.xpath.test;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.BXmlStore;
import com.evtator.support.xml.CXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.XsDateTime;
import com.evtator.support.xml.xpath.XPathContext;
import com.evtator.support.xml.xpath.XPathExpr;
import com.evtator.support.xml.xpath.XslParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.TimeZone;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

public class XslTest {

	/**
	 * The path is derived from this package, e.g. "com/evtator/support/xml/xpath/test/resource/".
	 * It has no leading slash because it is resolved through the class loader, not the class.
	 */
	private static final String RESOURCE_LOCATION = XslTest.class.getPackage().getName().replace('.', '/') + "/resource/";

	/**
	 * These suffixes are appended to a test key to name its resources; for example, key "valueOf"
	 * reads valueOf.xml, valueOf.xsl and valueOf.ex below RESOURCE_LOCATION.
	 */
	private static final String POSTFIX_INPUT = ".xml";

	private static final String POSTFIX_EXPECTED = ".ex";

	private static final String POSTFIX_TRANSFORM = ".xsl";

	/**
	 * Loads a test resource as byte array
	 * 
	 */
	protected byte[] loadResource(String name) throws IOException {
		// The name resolves from the class path root, which is why RESOURCE_LOCATION carries the
		// full package path. A missing resource yields null rather than an exception, hence the
		// explicit check that turns it into an IOException.
		InputStream in = getClass().getClassLoader().getResourceAsStream(RESOURCE_LOCATION + name);
		if (in == null) {
			throw new IOException(String.format("Can't find resource %s", RESOURCE_LOCATION + name));
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			byte[] b = new byte[10240];
			// The loop starts with r = 0, so the first pass writes nothing. Each read then fills
			// up to 10240 bytes, and the loop ends when read returns -1 at end of stream.
			for (int r = 0; r > -1; r = in.read(b)) {
				bos.write(b, 0, r);
			}
			return bos.toByteArray();
		}
		finally {
			// Both streams are closed even when a read throws, so a failing test does not leave
			// the resource stream open.
			bos.close();
			in.close();
		}
	}

	/**
	 * Loads an input XML file from the test resources
	 * 
	 */
	protected AXml loadInput(String key) throws Exception {
		// A missing file surfaces as the IOException from loadResource, which
		// testXslTransformation catches to fall back to a dummy input; parse failures propagate to
		// the test.
		return CXmlUtil.parse(loadResource(key + POSTFIX_INPUT));
	}

	/**
	 * Loads an XSL file from the test resources
	 * 
	 */
	protected AXml loadTransformation(String key) throws Exception {
		return CXmlUtil.parse(loadResource(key + POSTFIX_TRANSFORM));
	}

	/**
	 * Loads the expected result as String
	 * 
	 */
	protected String loadExpected(String key) throws Exception {
		// The bytes are decoded as UTF-8 explicitly, so the comparison does not depend on the
		// platform's default charset.
		return new String(loadResource(key + POSTFIX_EXPECTED), StandardCharsets.UTF_8);
	}

	/**
	 * test transformation in BXML format
	 */
	@Test
	public void testBXmlTransformation() throws Exception {
		String key = "bxml";
		// input
		AXml input = loadInput(key);
		// transformation
		AXml transformation = BXmlStore.toBXml(loadTransformation(key));
		// execute
		XslParser xslParser = new XslParser();
		// Only the stylesheet passes through BXmlStore.toBXml here, while the input stays as
		// parsed. testBXmlInput swaps the roles, and both compare against the same bxml.ex, so
		// each conversion must leave the output unchanged.
		XPathExpr xpathExpression = xslParser.parse(transformation);
		XPathContext xpathContext = new XPathContext(input.getDocumentNode());
		// compare
		Assert.assertEquals(loadExpected(key), xpathExpression.eval(xpathContext).toString());
	}

	/**
	 * test transformation and input XML in BXML format
	 */
	@Test
	public void testBXmlInput() throws Exception {
		String key = "bxml";
		// input
		AXml input = BXmlStore.toBXml(loadInput(key));
		// transformation
		AXml transformation = loadTransformation(key);
		// execute
		XslParser xslParser = new XslParser();
		// Here the stylesheet is used as parsed, and the converted input supplies the document
		// node for the context.
		XPathExpr xpathExpression = xslParser.parse(transformation);
		XPathContext xpathContext = new XPathContext(input.getDocumentNode());
		// compare
		Assert.assertEquals(loadExpected(key), xpathExpression.eval(xpathContext).toString());
	}

	/**
	 * test value-of
	 */
	@Test
	public void testValueOf() throws Exception {
		String key = "valueOf";
		// execute
		XslParser xslParser = new XslParser();
		// The expected text is given inline here rather than read from an .ex resource.
		XPathExpr xpathExpression = xslParser.parse(loadTransformation(key));
		XPathContext xpathContext = new XPathContext(loadInput(key).getDocumentNode());
		// compare
		Assert.assertEquals("AB", xpathExpression.eval(xpathContext).toString());
	}

	/**
	 * test null param
	 */
	@Test
	public void testNullParam() throws Exception {
		String key = "nullParam";
		// execute
		XslParser xslParser = new XslParser();
		XPathExpr xpathExpression = xslParser.parse(loadTransformation(key));
		XPathContext xpathContext = new XPathContext(loadInput(key).getDocumentNode());
		// compare
		Assert.assertEquals("123", xpathExpression.eval(xpathContext).toString());
		// The context is reused and keeps these variables, so the first assertion must run before
		// they are set. Setting them changes the output of the second eval from "123" to "x3",
		// with in2 explicitly null.
		xpathContext.setVariable("in1", "x");
		xpathContext.setVariable("in2", null);
		Assert.assertEquals("x3", xpathExpression.eval(xpathContext).toString());
	}

	@Test
	public void testXsDateTimeFromCalendar() {
		// The default zone is JVM-wide. It is saved, fixed to Europe/Berlin so the results do not
		// depend on the host, and restored in finally so that later tests see the original zone
		// even when an assertion fails.
		TimeZone tz = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
			// These are the same two instants that testXsDateTimeToLocalTz expects with offsets
			// +01:00 and +02:00, so the round trip is checked on both sides of the daylight-saving
			// change.
			testXsDateTimeFromCalendar(1325372400000l);
			testXsDateTimeFromCalendar(1341093600000l);
		}
		finally {
			TimeZone.setDefault(tz);
		}
	}

	private void testXsDateTimeFromCalendar(long ts) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(ts);
		// The calendar's millisecond value must survive fromCalendar followed by toMilliseconds
		// unchanged.
		XsDateTime xsdt = XsDateTime.fromCalendar(cal);
		Assert.assertEquals(ts, xsdt.toMilliseconds());
	}

	@Test
	public void testXsDateTimeToLocalTz() {
		TimeZone tz = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
			testXsDateTimeToLocalTz(1325372400000l, "2012-01-01T00:00:00+01:00");
			testXsDateTimeToLocalTz(1341093600000l, "2012-07-01T00:00:00+02:00");
		}
		finally {
			TimeZone.setDefault(tz);
		}
	}

	private void testXsDateTimeToLocalTz(long ts, String result) {
		// toLocalTz renders the instant in the default zone set by the caller. The first instant
		// must therefore print with +01:00 and the second with +02:00, both at local midnight.
		XsDateTime xsdt = XsDateTime.fromMilliseconds(ts);
		Assert.assertEquals(result, xsdt.toLocalTz().toString());
	}

	@Test
	public void testExcludeResultPrefixes() throws Exception {
		String key = "excludeResultPrefixes";
		// execute
		XslParser xslParser = new XslParser();
		// The untrimmed toString output is compared here, so whitespace in the .ex file must match
		// exactly. The tests below that call trim() ignore only leading and trailing whitespace.
		XPathExpr xpathExpression = xslParser.parse(loadTransformation(key));
		XPathContext xpathContext = new XPathContext(loadInput(key).getDocumentNode());
		// compare
		Assert.assertEquals(loadExpected(key), xpathExpression.eval(xpathContext).toString());
	}

	@Test
	public void testExcludeResultPrefixesNsAll() throws Exception {
		String key = "excludeResultPrefixesNsAll";
		// execute
		XslParser xslParser = new XslParser();
		XPathExpr xpathExpression = xslParser.parse(loadTransformation(key));
		XPathContext xpathContext = new XPathContext(loadInput(key).getDocumentNode());
		// compare
		Assert.assertEquals(loadExpected(key), xpathExpression.eval(xpathContext).toString());
	}

	@Test
	public void testExcludeResultPrefixesNsDefault() throws Exception {
		String key = "excludeResultPrefixesNsDefault";
		// execute
		XslParser xslParser = new XslParser();
		XPathExpr xpathExpression = xslParser.parse(loadTransformation(key));
		XPathContext xpathContext = new XPathContext(loadInput(key).getDocumentNode());
		// compare
		Assert.assertEquals(loadExpected(key), xpathExpression.eval(xpathContext).toString());
	}

	@Test
	public void testCopyNamespaces() throws Exception {
		String key = "copyNamespaces";
		// execute
		XslParser xslParser = new XslParser();
		XPathExpr xpathExpression = xslParser.parse(loadTransformation(key));
		XPathContext xpathContext = new XPathContext(loadInput(key).getDocumentNode());
		// compare
		Assert.assertEquals(loadExpected(key), xpathExpression.eval(xpathContext).toString());
	}

	@Test
	public void testCopyDefaultNamespaces() throws Exception {
		String key = "copyDefaultNamespaces";
		// execute
		XslParser xslParser = new XslParser();
		XPathExpr xpathExpression = xslParser.parse(loadTransformation(key));
		XPathContext xpathContext = new XPathContext(loadInput(key).getDocumentNode());
		// compare
		Assert.assertEquals(loadExpected(key), xpathExpression.eval(xpathContext).toString());
	}

	@Test
	public void testAttributeSpecialCase() throws Exception {
		final String key = "attribute-special-case";
		// execute
		XslParser xslParser = new XslParser();
		// Both sides are trimmed, so a trailing newline in the .ex file does not fail the test;
		// whitespace inside the text still has to match.
		XPathExpr xpathExpression = xslParser.parse(loadTransformation(key));
		XPathContext xpathContext = new XPathContext(loadInput(key).getDocumentNode());

		// compare
		Assert.assertEquals(loadExpected(key).trim(), xpathExpression.eval(xpathContext).toString().trim());
	}

	@Test
	@Ignore
	public void testXmlnsAttribute() throws Exception {
		final String key = "xmlns-attribute";
		// execute
		XslParser xslParser = new XslParser();
		XPathExpr xpathExpression = xslParser.parse(loadTransformation(key));
		XPathContext xpathContext = new XPathContext(loadInput(key).getDocumentNode());

		// compare
		Assert.assertEquals(loadExpected(key).trim(), xpathExpression.eval(xpathContext).toString().trim());
	}

	@Test
	public void testIndexOfTypeConversion() throws Exception {
		final String key = "index-of-type-conversion";
		// execute
		XslParser xslParser = new XslParser();
		XPathExpr xpathExpression = xslParser.parse(loadTransformation(key));
		XPathContext xpathContext = new XPathContext(loadInput(key).getDocumentNode());

		// compare
		Assert.assertEquals(loadExpected(key).trim(), xpathExpression.eval(xpathContext).toString().trim());
	}

	@Test
	public void testAttributeTemplateMatching() throws Exception {
		final String key = "copyAttributeTemplateMatching";
		// execute
		XslParser xslParser = new XslParser();
		XPathExpr xpathExpression = xslParser.parse(loadTransformation(key));
		XPathContext xpathContext = new XPathContext(loadInput(key).getDocumentNode());

		// compare
		Assert.assertEquals(loadExpected(key).trim(), xpathExpression.eval(xpathContext).toString().trim());
	}

	@Test
	public void testCopyAndCopyOfAttributeWithNamespace() throws Exception {
		// This delegates to testXslTransformation, which compares normalized pretty prints with
		// sorted attributes instead of raw toString text.
		testXslTransformation("copyAndCopyOfAttributeWithNamespace");
	}

	@Test
	public void testNameProcessingInstruction() throws Exception {
		String key = "nameProcessingInstruction";
		// execute
		XslParser xslParser = new XslParser();
		XPathExpr xpathExpression = xslParser.parse(loadTransformation(key));
		XPathContext xpathContext = new XPathContext(loadInput(key).getDocumentNode());
		// compare
		Assert.assertEquals(loadExpected(key).trim(), xpathExpression.eval(xpathContext).toString().trim());
	}

	@Test
	@Ignore
	public void testNextMatchWithParam() throws Exception {
		String key = "nextMatchWithParam";
		// execute
		XslParser xslParser = new XslParser();
		XPathExpr xpathExpression = xslParser.parse(loadTransformation(key));
		XPathContext xpathContext = new XPathContext(loadInput(key).getDocumentNode());
		// compare
		Assert.assertEquals(loadExpected(key), xpathExpression.eval(xpathContext).toString());
	}

	@Test
	public void testNaN() throws Exception {
		String key = "nan";
		// execute
		XslParser xslParser = new XslParser();
		XPathExpr xpathExpression = xslParser.parse(loadTransformation(key));
		// No .xml resource is loaded; the stylesheet runs against the document node of a lone
		// empty "dummy" element.
		XPathContext xpathContext = new XPathContext(AXml.createElement("dummy").getDocumentNode());
		// compare
		Assert.assertEquals(loadExpected(key), xpathExpression.eval(xpathContext).toString());
	}

	@Test
	public void testSortingDouble() throws Exception {
		final String key = "sort-double";

		// execute
		XslParser xslParser = new XslParser();
		XPathExpr xpathExpression = xslParser.parse(loadTransformation(key));
		XPathContext xpathContext = new XPathContext(AXml.createElement("dummy").getDocumentNode());
		// compare
		Assert.assertEquals(loadExpected(key), xpathExpression.eval(xpathContext).toString());
	}

	@Test
	public void testSortingInteger() throws Exception {
		final String key = "sort-integer";

		// execute
		XslParser xslParser = new XslParser();
		XPathExpr xpathExpression = xslParser.parse(loadTransformation(key));
		XPathContext xpathContext = new XPathContext(AXml.createElement("dummy").getDocumentNode());
		// compare
		Assert.assertEquals(loadExpected(key), xpathExpression.eval(xpathContext).toString());
	}

	@Test
	public void testSortingNaNDouble() throws Exception {
		final String key = "nan-sort-double";

		// execute
		XslParser xslParser = new XslParser();
		XPathExpr xpathExpression = xslParser.parse(loadTransformation(key));
		XPathContext xpathContext = new XPathContext(AXml.createElement("dummy").getDocumentNode());
		// compare
		Assert.assertEquals(loadExpected(key), xpathExpression.eval(xpathContext).toString());
	}

	@Test
	public void testSortingNanInteger() throws Exception {
		final String key = "nan-sort-integer";

		// execute
		XslParser xslParser = new XslParser();
		XPathExpr xpathExpression = xslParser.parse(loadTransformation(key));
		XPathContext xpathContext = new XPathContext(AXml.createElement("dummy").getDocumentNode());
		// compare
		Assert.assertEquals(loadExpected(key), xpathExpression.eval(xpathContext).toString());
	}

	@Test
	public void testSortAttributes() throws Exception {
		// Passing false keeps attributes in the order the trees hold them, so this comparison is
		// sensitive to attribute order in both the expected and the actual output.
		testXslTransformation("sort-attributes", false);
	}

	@Test
	public void testInfinity() throws Exception {
		String key = "inf";
		// execute
		XslParser xslParser = new XslParser();
		XPathExpr xpathExpression = xslParser.parse(loadTransformation(key));
		XPathContext xpathContext = new XPathContext(AXml.createElement("dummy").getDocumentNode());
		// compare
		Assert.assertEquals(loadExpected(key), xpathExpression.eval(xpathContext).toString());
	}

	@Test
	public void testNormalizeSpace() throws Exception {
		String key = "normalize-space";
		// execute
		XslParser xslParser = new XslParser();
		XPathExpr xpathExpression = xslParser.parse(loadTransformation(key));
		XPathContext xpathContext = new XPathContext(loadInput(key).getDocumentNode());
		// compare
		Assert.assertEquals(loadExpected(key), xpathExpression.eval(xpathContext).toString());
	}

	@Test
	public void testForEachGroupLast() throws Exception {
		String key = "for-each-group-last";
		// execute
		XslParser xslParser = new XslParser();
		XPathExpr xpathExpression = xslParser.parse(loadTransformation(key));
		XPathContext xpathContext = new XPathContext(AXml.createElement("dummy").getDocumentNode());
		// compare
		Assert.assertEquals(loadExpected(key), xpathExpression.eval(xpathContext).toString());
	}

	@Test
	public void testReverseAxis() throws Exception {
		// Both keys run in one test; if the first comparison fails, the second never runs.
		testXslTransformation("reverse-axis");
		testXslTransformation("reverse-axis2");
	}

	/**
	 * Tests the method generate-id() by checking whether all ids are unique.
	 */
	@Test
	public void testGenerateIdFunc() throws Exception {
		String key = "generate-id-test";

		XslParser xslParser = new XslParser();
		XPathExpr xpathExpression = xslParser.parse(loadTransformation(key));
		XPathContext xpathContext = new XPathContext(loadInput(key).getDocumentNode());
		Object obj = xpathExpression.eval(xpathContext);

		// Collect all ids and check that all ids are unique
		HashSet<String> ids = new HashSet<String>();
		// The result is cast to CXml, so any other result type fails here with ClassCastException.
		// The set starts empty, and each id found is compared against all ids seen before it.
		collectAndCheckAllIds((CXml) obj, ids);
	}

	@Test
	public void testCopyOfWithoutNamespaces() throws Exception {
		testXslTransformation("copyOfWithoutNamespaces");
	}

	@Test
	public void testCopyOfWithoutNamespaces2() throws Exception {
		testXslTransformation("copyOfWithoutNamespaces2");
	}

	@Test
	public void testLastItemMatchCriteria() throws Exception {
		testXslTransformation("lastItemMatch");
	}

	@Test
	public void testLastItemMatchCriteriaV2() throws Exception {
		testXslTransformation("lastItemMatchV2");
	}

	@Test
	public void testLastItemMatchCriteriaV3() throws Exception {
		testXslTransformation("lastItemMatchV3");
	}

	@Test
	public void testfirstItemIndexMatchCriteria() throws Exception {
		testXslTransformation("firstItemMatchIndex");
	}

	@Test
	public void testsecondItemIndexMatchCriteria() throws Exception {
		testXslTransformation("secondItemMatchIndex");
	}

	/**
	 * Collects all IDs which we get by calling the fn:generate-id() function
	 * in the given XML document and stores them in the given ID collection.
	 *
	 * @param contextXml the context XML
	 * @param ids the ID collection
	 */
	private void collectAndCheckAllIds(AXml contextXml, HashSet<String> ids) {
		// Each node returned by findAll that carries an "id" attribute is checked, added to the
		// set and then searched recursively. A node without an id is skipped and not recursed
		// into.
		for (AXml xml : contextXml.findAll()) {
			String id = xml.getAttr("id");
			if (id == null) {
				// skip nodes without an id
				continue;
			}

			// The check comes before add, so the second node sharing an id fails with this
			// message. The set is shared across the whole recursion, so uniqueness is checked over
			// every visited node, not per level.
			Assert.assertFalse("The same identifier was generated for different nodes.", ids.contains(id));
			ids.add(id);
			collectAndCheckAllIds(xml, ids);
		}
	}

	private void testXslTransformation(String key) throws Exception {
		// Attribute sorting is on by default, so attribute order in the output does not affect the
		// comparison.
		testXslTransformation(key, true);
	}

	private void testXslTransformation(String key, final boolean compareWithSortedAttributes) throws Exception {
		// prepare XSLT and the context XML
		XslParser xslParser = new XslParser();
		AXml xsl = loadTransformation(key);
		XPathExpr xpathExpression = xslParser.parse(xsl);
		AXml contextXml;
		try {
			// A missing input resource makes loadResource throw IOException, and the stylesheet
			// then runs against a lone "dummy" element. Other exception types still propagate and
			// fail the test.
			contextXml = loadInput(key);
		}
		catch (IOException e) {
			contextXml = AXml.createElement("dummy");
		}
		XPathContext xpathContext = new XPathContext(contextXml.getDocumentNode());

		// prepare expected result
		AXml expectedRootXml = CXmlUtil.parse("<root>" + loadExpected(key) + "</root>");
		// The .ex text may hold several top-level nodes or bare text, so it is wrapped in <root>
		// to parse as one document. Its children are then deep-cloned into a document fragment, so
		// the wrapper does not appear in the expected string.
		AXml expectedDocumentFragment = AXml.createDocumentFragment();
		for (AXml child = expectedRootXml.getFirstChild(); child != null; child = child.getNextSibling()) {
			expectedDocumentFragment.appendChild(child.cloneMutableDeep());
		}
		String expected = convertXmlToNormalizedString(expectedDocumentFragment, compareWithSortedAttributes);

		// execute the XSLT transformation
		AXml actualXml = (AXml) xpathExpression.eval(xpathContext);
		// Expected and actual go through the same normalize-and-print step with the same sorting
		// flag, so the assertion compares both sides in one printed form.
		String actual = convertXmlToNormalizedString(actualXml, compareWithSortedAttributes);

		// display the results
		System.out.println(""
			+ "===================================================================\n"
			+ "Executing test: " + key + "\n"
			+ "\n"
			+ "------------------------- XSL transformation ----------------------\n"
			+ convertXmlToNormalizedString(xsl, false)
			+ "\n"
			+ "------------------------- Context XML -----------------------------\n"
			+ convertXmlToNormalizedString(contextXml, false)
			+ "\n"
			+ "------------------------- Expected result -------------------------\n"
			+ expected
			+ "\n"
			+ "------------------------- Actual result ---------------------------\n"
			+ actual
			+ "\n"
			+ "===================================================================\n"
			+ "\n");

		// and finally check whether the expected result matches the actual result
		Assert.assertEquals("Result of XSLT execution is not correct.", expected, actual);
	}

	private String convertXmlToNormalizedString(AXml xml, final boolean sortAttributes) {
		// The tree passed in is normalized before printing. The diagnostic print in
		// testXslTransformation therefore also normalizes xsl and contextXml, but only after they
		// have been used for evaluation.
		CXmlUtil.normalize(xml);
		// The sorting flag is passed straight through to toStringPretty together with a null first
		// argument; testSortAttributes is the only caller here that passes false for the
		// comparison.
		return xml.toStringPretty(null, sortAttributes);
	}
}
