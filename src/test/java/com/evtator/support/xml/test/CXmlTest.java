/*
 * JUnit tests for the XML node API (AXml, CXml, CXmlRO) and its helpers CXmlUtil, CXmlUtilDOM,
 * CXmlWriter and CXmlReader. Each test builds a small tree with dotted path expressions such as
 * "a.b[id='1']" or "def@ghi", or loads a resource that sits next to this class on the classpath.
 * It then checks the tree through printed text, find and findNext lookups, node types or attribute
 * order. Several tests round-trip a tree through Java serialization or a DOM Document and compare
 * the pretty-printed text of both sides. The tests share no fields, and console output is only
 * logging.
 */
package com.evtator.support.xml.test;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;
import com.evtator.support.xml.CXmlRO;
import com.evtator.support.xml.CXmlReader;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.CXmlUtilDOM;
import com.evtator.support.xml.CXmlWriter;
import com.evtator.support.xml.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * JUnit test cases for classes AXml, AXmlDOM, AXml, AXmlDocument
 */
public class CXmlTest {

	/**
	 * Tests handling of invalid xml ('<!...>' tag)
	 */
	@Test
	public void testNonConformance() {
		// The test passes as long as building and printing complete without throwing; the output
		// is not compared to anything.
		AXml xml = AXml.createElement("!ABC");
		xml.put("@abc def", "\""); // invalid attribute name
		xml.put("1 2 3", "Viel text..."); // invalid child node name
		System.out.println(xml.toString());
	}

	/**
	 * Tests serialization/deserialization of nodes.
	 */
	@Test
	public void testSerialization() {
		AXml xml = AXml.createElement("xml");
		xml.create("abc");
		// The path "def@ghi" sets attribute ghi on element def to a non-string value, which must
		// survive the round trip alongside the empty abc element.
		xml.put("def@ghi", 42);

		Assert.assertNotNull(xml.find("abc"));

		AXml xml2 = null;
		try {
			ByteArrayOutputStream ser = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(ser);
			out.writeObject(xml);
			out.close();

			byte[] bb = ser.toByteArray();

			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bb));
			xml2 = (AXml) in.readObject();
			in.close();
		} catch (IOException e) {
			Assert.fail("IOException: " + e.getCause());
			return;
		} catch (ClassNotFoundException e) {
			Assert.fail("ClassNotFoundException: " + e);
			return;
		}

		// Deserialization yields a new tree, so equality is checked on the pretty-printed text
		// rather than on identity.
		Assert.assertEquals(xml.toStringPretty(), xml2.toStringPretty());
		Assert.assertNotNull(xml2.find("abc"));
	}

	/**
	 * Tests serialziation/deserialization produces an error because namespace is not set
	 */
	@Test
	public void testSerialization2() {
		AXml xml = AXml.createElement("xml");
		xml.create("abc");
		// The prefix test is never declared in the tree, so writing succeeds but reading back
		// fails; the expected parser message shows that readObject reparses the tree as XML text.
		xml.put("def@test:ghi", 42);

		// The column in this message depends on the exact single-line text the tree serializes to,
		// so any change to serialized formatting or attribute order changes it.
		String msg = "XML fatal error (line=1, column=70): The prefix \"test\" for attribute \"test:ghi\" associated with an element type \"def\" is not bound.";
		try {
			ByteArrayOutputStream ser = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(ser);
			out.writeObject(xml);
			out.close();

			byte[] bb = ser.toByteArray();

			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bb));
			in.readObject();
			in.close();
		} catch (IOException e) {
			// An IOException without a cause leaves eMsg empty, and the comparison against msg
			// then fails.
			String eMsg = "";
			if (e.getCause() != null) {
				eMsg = e.getCause().getMessage();
			}
			Assert.assertEquals(msg, eMsg);
			return;
		} catch (ClassNotFoundException e) {
			Assert.fail("ClassNotFoundException: " + e);
			return;
		}
	}

	/**
	 * Tests serialization/deserialization of strings via CXmlWriter/CXmlReader
	 */
	@Test
	public void testSerializationStringCache() throws Exception {
		CXmlWriter writer = new CXmlWriter(false);

		CXml xml = new CXml("xml");
		// 1200 distinct names and values are more than the writer's string cache keeps; the
		// assertion below expects the cache to stop at 1000 entries.
		for (int i = 0; i < 1200; i++) {
			xml.setAttr("a" + i, "value" + i);
		}

		ByteArrayOutputStream ser = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(ser);
		writer.write(out, xml);
		out.close();

		// The cache field is private and is read by reflection, so renaming it in CXmlWriter
		// breaks this test.
		Field cacheField = CXmlWriter.class.getDeclaredField("cache");
		cacheField.setAccessible(true);
		LinkedHashMap cache = (LinkedHashMap) cacheField.get(writer);
		Assert.assertEquals(cache.size(), 1000);

		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(ser.toByteArray()));
		CXml back = (CXml) new CXmlReader(new CXml("xml")).read(in);
		in.close();

		// Matching attributes shows that strings written after the cache filled up still read back
		// correctly.
		Assert.assertTrue(CXmlUtil.isEqualAttributes(xml, back));
	}

	/**
	 * Tests toDOM, cloneDepth
	 */
	@Test
	public void testToDOMcloneDepth() {
		AXml xml = null;
		try {
			// A relative name passed to getResource resolves inside this class's package, so
			// test1.xml must sit beside the test class.
			InputStream in = getClass().getResource("test1.xml").openStream();
			xml = CXmlUtil.parse(in);
		} catch (IOException e) {
			Assert.fail("IOException: " + e);
			throw new NullPointerException();
		} catch (SAXException e) {
			Assert.fail("SAXException: " + e);
			throw new NullPointerException();
		}

		Document doc1 = CXmlUtil.toDOM(xml);
		// doc2 is the parent of the node converted from doc1, and its printed form must equal the
		// DOM printer's output for the same arguments.
		AXml doc2 = CXmlUtil.toCXml(doc1).getParentNode();
		System.out.println(CXmlUtilDOM.toStringPretty(doc1, null, true));
		System.out.println(doc2.toStringPretty(null, true));
		Assert.assertEquals(CXmlUtilDOM.toStringPretty(doc1, null, true), doc2.toStringPretty(null, true));

		Document doc = null;
		Element root = null;
		/* Test toCXml() on org.w3c.dom.Element */
		try {
			InputStream in = getClass().getResource("test2.xml").openStream();
			// test2.xml is parsed with the plain DOM builder, so toCXml runs on an ordinary
			// org.w3c.dom tree rather than on one produced by CXmlUtil.
			doc = CXmlUtilDOM.getDocBuilder().parse(in);
			root = doc.getDocumentElement();
		} catch (IOException e) {
			Assert.fail("IOException: " + e);
		} catch (SAXException e) {
			Assert.fail("SAXException: " + e);
		}

		// The converted root Element must be an element node that can be appended under a data
		// child and then found by name.
		AXml destXml = CXmlUtil.toCXml(root);
		Assert.assertEquals(Node.ELEMENT_NODE, destXml.getNodeType());
		AXml data = xml.create("data");
		data.appendChild(destXml);
		Assert.assertEquals(Node.ELEMENT_NODE, data.getFirstChild().getNodeType());
		AXml findXml = data.find("dictionaries");
		// test2.xml must supply a dictionaries element that can be reached from data.
		Assert.assertNotNull(findXml);

		/* Test toCXml() on org.w3c.dom.Document */
		destXml = CXmlUtil.toCXml(doc);
		// Converting the whole Document must also give an element node, so the same
		// append-and-find checks apply.
		Assert.assertEquals(Node.ELEMENT_NODE, destXml.getNodeType());
		data = xml.create("data");
		data.appendChild(destXml);
		Assert.assertEquals(Node.ELEMENT_NODE, data.getFirstChild().getNodeType());
		findXml = data.find("dictionaries");
		Assert.assertNotNull(findXml);
	}

	/**
	 * Tests text value operations
	 */
	@Test
	public void testTextValue() {
		AXml xml = AXml.createElement("xml");
		AXml xml2 = xml.create("abc");
		// This is the baseline text before any value is set; clearing the value later must restore
		// exactly this text.
		String xmlStr1 = xml.toString();
		System.out.println("xml: " + xmlStr1);

		xml2.setTextValue("123 456");

		System.out.println("xml: " + xml.toStringPretty());

		// Setting null must remove the text child rather than leave an empty one; otherwise the
		// output would differ from xmlStr1.
		xml2.setTextValue(null);

		String xmlStr2 = xml.toString();
		System.out.println("xml: " + xmlStr2);
		Assert.assertEquals(xmlStr1, xmlStr2);

		AXml xml3 = AXml.createCDATASection("test");
		// A CDATA child is added under abc, and the next setTextValue(null) must remove it as
		// well.
		xml2.appendChild(xml3);
		System.out.println("xml: " + xml.toStringPretty());

		xml2.setTextValue(null);

		xmlStr2 = xml.toString();
		System.out.println("xml: " + xmlStr2);
		Assert.assertEquals(xmlStr1, xmlStr2);
	}

	/**
	 * Tests order of attributes.
	 */
	@Test
	public void testSetAttrMaintainsOrder() {
		List<String> expectedAttrNames = new ArrayList<String>();
		List<String> expectedAttrValues = new ArrayList<String>();
		for (int index = 1; index <= 10; index++) {
			expectedAttrNames.add("name_" + index);
			expectedAttrValues.add("value_" + index);
		}

		CXml xml = CXml.createElement("xml");

		// check order of attributes after inserting in normal order
		testSetAttrMaintainsOrder(xml, expectedAttrNames, expectedAttrValues);

		// check order of attributes after replacing values
		for (int index = 0; index < expectedAttrValues.size(); index++) {
			// Setting names that already exist must update them in place: the second pass expects
			// the same name order, not the replaced attributes moved to the end.
			expectedAttrValues.set(index, "new_" + expectedAttrValues.get(index));
		}
		testSetAttrMaintainsOrder(xml, expectedAttrNames, expectedAttrValues);		
	}

	/**
	 * Helper for testing order of attributes
	 */
	private void testSetAttrMaintainsOrder(CXml xml, List<String> expectedAttrNames, List<String> expectedAttrValues) {
		Iterator<String> iterNames = expectedAttrNames.iterator();
		Iterator<String> iterValues = expectedAttrValues.iterator();
		// Names and values are set pairwise, and the loop stops when the shorter list runs out.
		while (iterNames.hasNext() && iterValues.hasNext()) {
			xml.setAttr(iterNames.next(), iterValues.next());
		}

		List<String> actualAttrNames = new ArrayList<String>();
		List<String> actualAttrValues = new ArrayList<String>();
		// getAttributes is read in its own iteration order, which must equal insertion order for
		// both list comparisons to pass.
		for (Node attr : xml.getAttributes()) {
			actualAttrNames.add(attr.getNodeName());
			actualAttrValues.add(attr.getNodeValue());
		}

		Assert.assertEquals("Attribute names are not in correct order", expectedAttrNames, actualAttrNames);
		Assert.assertEquals("Attribute values are not in correct order", expectedAttrValues, actualAttrValues);
	}

	/**
	 * Tests doctype handling.
	 */
	@Test
	public void testDoctype() {
		// The internal subset declares an element and an entity, and it must be printed unchanged
		// so that the parsers below accept the output.
		String data = "author [ <!ELEMENT author (#PCDATA)><!ENTITY ma \"Jane Doe\"> ]";
		AXml xml = AXml.createDocument();
		AXml doctype = AXml.createDocType(data);
		xml.appendChild(doctype);
		xml.put("abc@def", "123"); // adds root element 'abc' and attribute element
		System.out.println(xml.toString());

		AXml child = xml.getFirstChild();
		// The doctype was appended before put created the root, so it is the first child.
		Assert.assertEquals("Wrong node type", child.getNodeType(), Node.DOCUMENT_TYPE_NODE);
		Assert.assertEquals("Wrong node value", data, child.getNodeValue());

		try {
			// Both the compact and the pretty form must parse, so the whitespace that pretty
			// printing adds must not break the doctype.
			CXmlUtil.parse(xml.toString());
			CXmlUtil.parse(xml.toStringPretty());
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("xml is not parseable: " + xml.toString());
		}
	}

	/**
	 * Tests replaceTokens() in tree scope.
	 */
	@Test
	public void testReplaceTokens() {
		AXml xml = AXml.createElement("xml");
		xml.put("value1", "(token1) (token2) (token3)");
		// The same text goes into element content and into an attribute, so replaceTokens must
		// reach both.
		xml.put("value2@value", "(token1) (token2) (token3)");

		Hashtable<String, String> m = new Hashtable<String, String>();
		m.put("token1", "replaced1");
		// token2 has no mapping, so "(token2)" must stay as it is in the result.
		m.put("token3", "replaced3");
		xml.replaceTokens(m, "(", ")");

		System.out.println(xml.toString()); // logging

		// check if all token were correctly replaced ...
		Assert.assertEquals("Wrong mapping result", "replaced1 (token2) replaced3", xml.get("value1"));
		Assert.assertEquals("Wrong mapping result", "replaced1 (token2) replaced3", xml.get("value2@value"));
	}

	/**
	 * Tests normalize handling.
	 */
	@Test
	public void testNormalize() {
		// The expected values show that normalize merges adjacent text nodes and adjacent CDATA
		// sections and trims only the outer edges: " Hello " + " World " + " World " becomes
		// "Hello  World  World", with the double inner spaces kept.
		AXml xml = AXml.createElement("xml");
		xml.appendChild(AXml.createTextNode(" Hello "));
		xml.appendChild(AXml.createTextNode(" World "));
		xml.appendChild(AXml.createTextNode(" World ")); // 3 merged to 1
		xml.appendChild(AXml.createCDATASection(" Hello2 "));
		xml.appendChild(AXml.createCDATASection(" World2 "));
		xml.appendChild(AXml.createCDATASection(" World2 ")); // 3 merged to 1
		xml.appendChild(AXml.createElement("element"));
		xml.appendChild(AXml.createTextNode("    ")); // dropped
		AXml preservedNoded = AXml.createElement("preserved");
		// xml:space="preserve" exempts this element from both trimming and merging, since its
		// first child must still be " Hello " alone.
		preservedNoded.setAttr("xml:space", "preserve");
		preservedNoded.appendChild(AXml.createTextNode(" Hello "));
		preservedNoded.appendChild(AXml.createTextNode(" World "));
		xml.appendChild(preservedNoded);

		xml.normalize();
		AXml child = xml.getFirstChild();
		Assert.assertEquals("Hello  World  World", child.getNodeValue());
		child = child.getNextSibling();
		Assert.assertEquals("Hello2  World2  World2", child.getNodeValue());
		child = child.getNextSibling();
		Assert.assertEquals("element", child.getNodeName());
		child = child.getNextSibling();
		Assert.assertEquals("preserved", child.getNodeName());
		Assert.assertEquals(" Hello ", child.getFirstChild().getNodeValue()); // whitespace not
																				// dropped

	}

	/**
	 * Helper bean class with typed properties
	 */
	public static class Properties {
		String valString;
		boolean valBool;
		int valInt;
		Integer valInteger;
		Date valDate;

		/**
		 * otherTest takes no argument and has no matching setter, so by bean naming it is not a
		 * property accessor.
		 */
		public int otherTest() {
			return 0;
		}

		public void setIntTest(int valInt) {
			this.valInt = valInt;
		}

		public int getIntTest() {
			return valInt;
		}

		public void setBoolTest(boolean valBool) {
			this.valBool = valBool;
		}

		public boolean getBoolTest() {
			return valBool;
		}

		/**
		 * getBoolTest and isBoolTest both read the same boolean, giving two read accessors for one
		 * property.
		 */
		public boolean isBoolTest() {
			return valBool;
		}

		public void setIntegerTest(Integer valInteger) {
			this.valInteger = valInteger;
		}

		public Integer getIntegerTest() {
			return valInteger;
		}

		public void setStringTest(String valString) {
			this.valString = valString;
		}

		public String getStringTest() {
			return valString;
		}

		public void setDateTest(Date valDate) {
			this.valDate = valDate;
		}

		public Date getDateTest() {
			return valDate;
		}
	}

	/**
	 * Tests find expression
	 */
	@Test
	public void testFindExpression() {
		AXml xml = AXml.createElement("xml");

		// find returns null for a path that does not exist yet, rather than creating it.
		AXml x1 = xml.find("a.b[id='1']");
		Assert.assertNull(x1);

		// create builds the path and returns the b element, and find must then return that same
		// node.
		AXml x2 = xml.create("a.b[id='1']");
		AXml x3 = xml.find("a.b[id='1']");
		Assert.assertEquals(x2, x3);

		// Each create adds a new b with its own id, so three b elements carry key='value'.
		xml.create("a.b[id='2',key='value']");
		xml.create("a.b[id='3',key='value']");
		xml.create("a.b[id='4',key='value']");
		
		System.out.println(xml.toStringPretty());

		int count = 0;
		// findNext continues from the current match with the same expression, so each match is
		// counted once; the b with id 1 has no key and is skipped, giving 3.
		for (AXml fXml = xml.find("a.b[key='value']"); fXml != null; fXml = fXml
						.findNext("a.b[key='value']")) {
			count++;
		}
		Assert.assertEquals(count, 3);
	}

	/**
	 * Tests find expression
	 */
	@Test
	public void testFindExpression2() {
		AXml xml = AXml.createElement("xml");
		try {
			AXml a1 = AXml.createElement("a");
			xml.appendChild(a1);
			// Dots inside a quoted attribute value must not be read as path separators, including
			// a trailing dot as in "root.a1.".
			AXml x = xml.find("a[id='root.a1']");
			Assert.assertNull(x);
			a1.setAttr("id", "root.a1.");
			x = xml.find("a[id='root.a1.']");
			Assert.assertEquals(a1, x);
	
			AXml b1 = xml.create("a.b[id='root.a.b1.']");
			x = xml.find("a.b[id='root.a.b1.']");
			Assert.assertNotNull(b1);
			Assert.assertEquals(b1, x);
	
			// A path ending in @name sets that attribute on the b already selected by id instead
			// of creating a new b, so the lookup by name finds b1.
			xml.put("a.b[id='root.a.b1.']@name", "root.a.b.");
			x = xml.find("a.b[name='root.a.b.']");
			Assert.assertEquals(b1, x);
	
			// A plain value on the same path sets b1's text, while its name attribute stays
			// readable.
			xml.put("a.b[id='root.a.b1.']", "text");
			String val = xml.get("a.b[id='root.a.b1.']");
			Assert.assertEquals("text", val);
			val = xml.get("a.b[id='root.a.b1.']@name");
			Assert.assertEquals("root.a.b.", val);
	
			// create accepts the <2> suffix and returns a new b that is different from b1 and can
			// be found by its id.
			AXml b2 = xml.create("a.b[id='root.a.b2.']<2>");
			x = xml.find("a.b[id='root.a.b2.']");
			Assert.assertNotNull(b2);
			Assert.assertEquals(b2, x);
	
			// findNext on b1 takes a path relative to b1's level, so "b" with no filter returns
			// the following b, which is b2.
			x = b1.findNext("b");
			Assert.assertEquals(b2, x);
			b2.setAttr("name", "root.a.b.");
			x = b1.findNext("b[name='root.a.b.']");
			Assert.assertEquals(b2, x);
	
			// b1 itself is not a candidate for findNext, so a filter that matches only b1 gives
			// null.
			x = b1.findNext("b[id='root.a.b1.']");
			Assert.assertNull(x);
			x = b1.findNext("b[id='root.a.b2.']");
			Assert.assertEquals(b2, x);
	
			// Prefixed element names such as ns:b work in paths without any namespace declaration.
			AXml b3 = xml.create("a.ns:b[id='root.a.b3.']");
			x = xml.find("a.ns:b[id='root.a.b3.']");
			Assert.assertNotNull(b3);
			Assert.assertEquals(b3, x);
		} catch (Throwable e) {
			AssertionError ae = new AssertionError(xml.toStringPretty());
			ae.initCause(e);
			throw ae;
		}
	}
	
	/**
	 * Tests find expression
	 */
	@Test
	public void testExpression3() {
		AXml xml = AXml.createElement("xml");
		// The colon inside the id value belongs to the value, and find must continue past the
		// filter into b.c.
		AXml a = xml.create("a[id='ns:a1']");
		AXml c = a.create("b.c");
		AXml x = xml.find("a[id='ns:a1'].b.c");
		Assert.assertEquals(c, x);

		a = xml.create("a[id='root.a1.']");
		c = a.create("b.c");
		x = xml.find("a[id='root.a1.'].b.c");
		Assert.assertEquals(c, x);

		AXml d = xml.create("a.b[name='b'].c.d");
		// Both creates share the prefix a.b[name='b'].c; d has no name and d2 has name='d'.
		AXml d2 = xml.create("a.b[name='b'].c.d[name='d']");
		System.out.println("xml:\n" + xml.toStringPretty());

		x = xml.find("a.b[name='b'].c.d");
		Assert.assertEquals(d, x);

		// findNext from d with the unfiltered path must return d2, the next d that matches the
		// same path.
		x = d.findNext("a.b[name='b'].c.d");
		Assert.assertEquals(d2, x);

		x = d.findNext("a.b[name='b'].c.d[name='d']");
		Assert.assertEquals(d2, x);
	}

	@Test
	public void testXPath() {
		AXml xml = AXml.createElement("xml");
		xml.setAttr("a", 1);
		xml.setAttr("b", 2);
		xml.setAttr("c", 3);
		
		AXml x = AXml.createElement("x");
		x.setAttr("a", 3);
		xml.appendChild(x);
		
		System.out.println(xml.findX("x[@a=3]"));
		
		Assert.assertTrue("./x found x", xml.findX("./x") == x);
		Assert.assertTrue("x[@a=3] found x", xml.findX("x[@a=3]") == x);
		// Identity holds only if getObjectX returns the same Integer that setAttr stored;
		// autoboxing 3 and calling Integer.valueOf(3) both give the cached instance for small
		// values.
		Assert.assertTrue("x/@a found 3", xml.getObjectX("x/@a") == Integer.valueOf(3));
	}
	
	/**
	 * Tests CXmlRO
	 */
	@Test
	public void testRO() {
		AXml xml = AXml.createElement("xml");
		xml.setAttr("a", 1);
		xml.setAttr("b", 2);
		xml.setAttr("c", 3);
		AXml x = AXml.createElement("x");
		x.setAttr("a", 3);
		xml.appendChild(x);
		
		// CXmlRO wraps the tree. Reads must match the original, and each write below must either
		// throw UnsupportedOperationException or leave the tree unchanged, which is checked after
		// each attempt.
		AXml ro = new CXmlRO(xml);
		Assert.assertTrue("ro differs from original xml!", xml.getAttr("a").equals(ro.getAttr("a")));
		Assert.assertTrue("ro differs from original xml!", xml.find("x").getAttr("a").equals(ro.find("x").getAttr("a")));

		try {
			// This put would change a to 3; the assertion after it requires the value to still be
			// 1.
			ro.put("@a", 3);
		} catch (UnsupportedOperationException e) {
			// excpected!
		}
		Assert.assertTrue("ro was changed!", ro.getAttrInt("a").intValue() == 1);
		try {
			ro.appendChild(AXml.createElement("new"));
		} catch (UnsupportedOperationException e) {
			// expectded!
		}
		Assert.assertTrue("ro was changed!", ro.find("new") == null);
		try {
			ro.prependChild(AXml.createElement("new"));
		} catch (UnsupportedOperationException e) {
			// expected
		}
		Assert.assertTrue("ro was changed!", ro.find("new") == null);
		try {
			// Removing through the attribute iterator is also a write path and must be blocked.
			Iterator<Node> attrs = ro.getAttributes().iterator();
			attrs.next();
			attrs.remove();
		} catch (UnsupportedOperationException e) {
			// expected
		}
		Assert.assertTrue("ro was changed!", ro.getAttr("a") != null);
	}
	
	/**
	 * Tests exportAsHtml
	 */
	@Test
	public void testToHtml() {
		AXml xml = AXml.createElement("html");
		xml.appendNewChild("hr"); // written without end tag in HTML
		xml.appendNewChild("span"); // must be not be self closing even if xml.isEmpty
		xml.appendNewChild("div").appendChild(AXml.createTextNode("bla bla"));
		xml.appendNewChild("br"); // written without end tag in HTML
		
		// HTML export writes hr and br without end tags, but span gets an explicit end tag even
		// though it has no children.
		String html = xml.toString(new CXmlUtil.ExportOptions().setAsHtml(true));
		System.out.println("HTML: " + html); // logging
		
		String resultStr = "<html><hr><span></span><div>bla bla</div><br></html>";
		Assert.assertEquals(resultStr, html);
	}

	/**
	 * Tests DOM export of a document with a comment before the root element
	 */
	@Test
	public void testDOMExportPrologComment() throws Exception {
		// The comment is a child of the Document itself; export must write it before <a>, keep
		// <b/> self-closing and add no XML declaration.
		Document doc = CXmlUtilDOM.getDocBuilder().parse(new ByteArrayInputStream("<!--c--><a><b/></a>".getBytes("UTF-8")));
		Assert.assertEquals("<!--c--><a><b/></a>", CXmlUtilDOM.toString(doc, null));
	}

}
