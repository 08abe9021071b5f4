/*
 * Unit tests for converting an XML tree to JSON text with Serializers.fromXML(...).toJSON(). Most
 * tests use loadTestXml to take a named element from the shared test.xml resource. That helper
 * puts a normalized copy of the element under a fresh document node, so the serializer gets a
 * document with that single element as its child. Each test prints a padded label with the JSON it
 * produced, then compares it with an expected literal through BJson.equalsToJson. The expected
 * literals use their own spacing, line breaks and key order.
 */
package com.evtator.support.json.test;

import com.evtator.support.json.BJson;
import com.evtator.support.json.Serializers;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;
import com.evtator.support.xml.CXmlUtil;

import org.junit.Assert;
import org.junit.Test;

/**
 * The Eclipse "nls" token turns off warnings about string literals that are not externalized,
 * since this class is full of them.
 */
@SuppressWarnings("nls")
public class Xml2JsonTest {

	/**
	 * Parses both strings into BJson and compares them as JSON rather than as text. equalsToJson
	 * writes its description of any mismatch into sb, and the failure message shows that
	 * description followed by both inputs.
	 */
	private void assertJsonEquals(String expected, String actual) {
	    StringBuilder sb = new StringBuilder();
	    boolean result = new BJson(expected).equalsToJson(new BJson(actual), sb);
	    Assert.assertTrue("error: " + sb + "\nExpected :" + expected + "\nActual   :" + actual, result);
	}

	private AXml loadTestXml(String name) {
		try {
			// The resource is looked up relative to this class's package and parsed again on every
			// call, so no test shares a tree with another.
			AXml xml = CXmlUtil.parse(getClass().getResourceAsStream("test.xml"));
			// normalize and appendChild below act on the copy returned by cloneMutableDeep, not on
			// the element found in the parsed file.
			xml = xml.findEx(name).cloneMutableDeep();
			xml.normalize();
			AXml documentNode = AXml.createDocument();
			documentNode.appendChild(xml);
			return documentNode;
		}
		catch (Exception e) {
			// Unchecked exceptions are rethrown as they are, and only checked ones are wrapped, so
			// a failing test reports the original exception type.
			if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			}
			throw new RuntimeException(e);
		}
	}

	@Test
	public void testBasic() {
		AXml xml = loadTestXml("testBasic");
		String json = Serializers.fromXML(xml).toJSON();
		System.out.println(pad("testBasic: ") + json);
		// Attributes a and b and child elements e1 and e2 all become members of one object. The
		// root element's name "testBasic" does not appear in the output.
		assertJsonEquals("{\"a\": \"1\", \"b\": \"2\", \"e1\": {\"x\": \"1\"}, \"e2\": {\"y\": \"1\"}}", json);
	}

	@Test
	public void testDocumentNodeWithTwoChildren() {
		AXml xml = loadTestXml("testBasic");
		// xml is the document node, so this finds the loaded element; its renamed copy becomes a
		// second child of the document.
		AXml child = xml.find("testBasic");
		AXml child2 = child.cloneMutableDeep();
		child2.setNodeName("testBasic2");
		xml.appendChild(child2);
		String json = Serializers.fromXML(xml).toJSON();
		System.out.println(pad("testBasic (2 children): ") + json);
		String expected = "{\"a\": \"1\", \"b\": \"2\", \"e1\": {\"x\": \"1\"}, \"e2\": {\"y\": \"1\"}}";
		// With two children under the document, the output becomes an object keyed by element
		// name, and each value matches what testBasic alone produces.
		assertJsonEquals("{\"testBasic\": " + expected + ", \"testBasic2\": " + expected + "}", json);
	}

	@Test
	public void testRootNodeArray() {
		AXml xml = loadTestXml("testRootNodeArray");
		String json = Serializers.fromXML(xml).toJSON();
		System.out.println(pad("testRootNodeArray: ") + json);
		// Here the result is a top-level array rather than an object.
		assertJsonEquals("[{\"i\": \"1\"}, {\"i\": \"2\"}, {\"i\": \"3\"}]", json);
	}

	@Test
	public void testMultiNodesNoAnnotations() {
		AXml xml = loadTestXml("testMultiNodesNoAnnotations");
		String json = Serializers.fromXML(xml).toJSON();
		System.out.println(pad("testMultiNodesNoAnnotations: ") + json);
		// With no annotations, repeated elements are grouped into arrays: three e1 elements and
		// four e2 elements.
		assertJsonEquals("{\"e1\": [{\"i\": \"1\"}, {\"i\": \"2\"}, {\"i\": \"3\"}],\"e2\": [{\"i\": \"1\"}, {\"i\": \"2\"}, {\"i\": \"3\"}, {\"i\": \"4\"}]}", json);
	}

	@Test
	public void testAnnotationMulti() {
		AXml xml = loadTestXml("testAnnotationMulti");
		String json = Serializers.fromXML(xml).toJSON();
		System.out.println(pad("testAnnotationMulti: ") + json);
		// e1 is expected as a one-element array and e2 as a plain object, although both hold an
		// empty object.
		assertJsonEquals("{\"e1\": [{}], \"e2\": {}}", json);
	}

	@Test
	public void testNoArrayGroup() {
		AXml xml = loadTestXml("testNoArrayGroup");
		String json = Serializers.fromXML(xml).toJSON();
		System.out.println(pad("testNoArrayGroup: ") + json);
		assertJsonEquals("{\"elements\": {\"e\": [{\"i\": \"1\"}, {\"i\": \"2\"}, {\"i\": \"3\"}]}}", json);
	}

	@Test
	public void testAnnotationArrayGroup1() {
		AXml xml = loadTestXml("testAnnotationArrayGroup1");
		String json = Serializers.fromXML(xml).toJSON();
		System.out.println(pad("testAnnotationArrayGroup1: ") + json);
		assertJsonEquals("{\"elements\": [{\"i\": \"1\"}, {\"i\": \"2\"}, {\"i\": \"3\"}]}", json);
	}

	@Test
	public void testAnnotationArrayGroup2() {
		AXml xml = loadTestXml("testAnnotationArrayGroup1");
		String json = Serializers.fromXML(xml).toJSON();
		System.out.println(pad("testAnnotationArrayGroup2: ") + json);
		assertJsonEquals("{\"elements\": [{\"i\": \"1\"}, {\"i\": \"2\"}, {\"i\": \"3\"}]}", json);
	}

	@Test
	public void testAnnotationPropertyName() {
		AXml xml = loadTestXml("testAnnotationPropertyName");
		String json = Serializers.fromXML(xml).toJSON();
		System.out.println(pad("testAnnotationPropertyName: ") + json);
		assertJsonEquals("{\"aNew\": {\"id\": \"1\"}, \"c\": {\"id\": \"2\"}, \"dNew\": \"1\"}", json);
	}

	@Test
	public void testSimpleTextElements() {
		AXml xml = loadTestXml("testSimpleTextElements");
		String json = Serializers.fromXML(xml).toJSON();
		System.out.println(pad("testSimpleTextElements: ") + json);
		assertJsonEquals("{\"e1\": \"1\", \"e2\": \"2\"}", json);
	}

	@Test
	public void testNoSimpleTextElements() {
		AXml xml = loadTestXml("testNoSimpleTextElements");
		String json = Serializers.fromXML(xml).toJSON();
		System.out.println(pad("testNoSimpleTextElements: ") + json);
		// An element with both attributes and text becomes an object: its attribute id sits beside
		// its text, which is stored under the key "$t".
		assertJsonEquals("{\"e1\": {\"id\": \"1\", \"$t\": \"1\"}, \"e2\": {\"id\": \"2\", \"$t\": \"2\"}}", json);
	}

	@Test
	public void testNoSimpleTextElements2() {
		AXml xml = loadTestXml("testNoSimpleTextElements2");
		String json = Serializers.fromXML(xml).toJSON();
		System.out.println(pad("testNoSimpleTextElements2: ") + json);
		// Both elements are expected to serialize as empty objects.
		assertJsonEquals("{\"e1\": {}, \"e2\": {}}", json);
	}

	@Test
	public void testSimpleTextElementsMulti1() {
		AXml xml = loadTestXml("testSimpleTextElementsMulti1");
		String json = Serializers.fromXML(xml).toJSON();
		System.out.println(pad("testSimpleTextElementsMulti1: ") + json);
		assertJsonEquals("{\"e1\": [\"1\", \"2\", \"3\"],\"e2\": [\"1\", \"2\", \"3\", \"4\"]}", json);
	}

	@Test
	public void testSimpleTextElementsMulti2() {
		AXml xml = loadTestXml("testSimpleTextElementsMulti2");
		String json = Serializers.fromXML(xml).toJSON();
		System.out.println(pad("testSimpleTextElementsMulti2: ") + json);
		assertJsonEquals("{\"elements\": [\"1\", \"2\", \"3\", \"4\"]}", json);
	}

	@Test
	public void testMultiDimensionalArray1() {
		AXml xml = loadTestXml("testMultiDimensionalArray1");
		String json = Serializers.fromXML(xml).toJSON();
		System.out.println(pad("testMultiDimensionalArray1: ") + json);
		// Three rows of two values, kept as strings.
		assertJsonEquals("{\"matrix\": [[\"1\", \"2\"], [\"3\", \"4\"], [\"5\", \"6\"]]}", json);
	}

	@Test
	public void testMultiDimensionalArray2() {
		AXml xml = loadTestXml("testMultiDimensionalArray2");
		String json = Serializers.fromXML(xml).toJSON();
		System.out.println(pad("testMultiDimensionalArray2: ") + json);
		// Three levels of nesting: two blocks, each holding three pairs, with values "1" through
		// "12".
		assertJsonEquals("{\"matrix\": [[ [\"1\", \"2\"],   [\"3\", \"4\"],  [\"5\", \"6\"]], [ [\"7\",  \"8\"],  [\"9\",  \"10\"],  [\"11\", \"12\"]]]}", json);
	}

	@Test
	public void testMultiDimensionalNumberArray() {
		AXml xml = loadTestXml("testMultiDimensionalNumberArray");
		String json = Serializers.fromXML(xml).toJSON();
		System.out.println(pad("testMultiDimensionalNumberArray: ") + json);
		// Same shape as testMultiDimensionalArray1, but the values are expected as JSON numbers
		// instead of strings.
		assertJsonEquals("{\"matrix\": [[1, 2],[3, 4], [5, 6]]}", json);
	}

	@Test
	public void testDataTypesNoAnnotations() {
		// Built in code rather than loaded from test.xml, and not wrapped in a document node.
		AXml xml = AXml.createElement("test");
		xml.setAttr("integer", 1);
		xml.setAttr("double", 1.2);
		xml.setAttr("boolean", true);
		xml.setAttr("empty", "");
		String json = Serializers.fromXML(xml).toJSON();
		System.out.println(pad("testDataTypesNoAnnotations: ") + json);
		// The Java types given to setAttr carry through as JSON types: int 1 gives 1, double 1.2
		// gives 1.2, boolean gives true, and the empty string stays "".
		assertJsonEquals("{\"integer\": 1, \"empty\": \"\", \"boolean\": true, \"double\": 1.2}", json);
	}

	@Test
	public void testDataTypeAnnotations1() {
		AXml xml = loadTestXml("testDataTypeAnnotations1");
		String json = Serializers.fromXML(xml).toJSON();
		System.out.println(pad("testDataTypeAnnotations1: ") + json);
		// json1 to json3 are expected as embedded JSON structures (arrays, nested objects and
		// booleans), not as quoted strings.
		assertJsonEquals("{\"string\": \"text\", \"integer\": 1, \"double\": 1.2, \"boolean1\": true, \"boolean2\": true, \"boolean3\": false, \"boolean4\": false, \"null1\": null, \"null2\": null, "
			+ "\"json1\": [true, false, true], \"json2\": [\n        {\"f1\": \"v1\", \"f2\": true},\n        {\"f3\": [\n                 true,\n                 false,\n                 { \"f4\": \"v4\", \"f5\": true}\n               ]\n        }\n      ],"
			+ "\"json3\": { \"f1\": true,\n        \"f2\": \"v2\",\n        \"f3\": [\n                {\"f5\": \"v5\", \"f6\": true},\n                {\"f5\": false }\n              ]\n      }}", json);
	}

	@Test
	public void testDataTypeAnnotations2() {
		AXml xml = loadTestXml("testDataTypeAnnotations2");
		String json = Serializers.fromXML(xml).toJSON();
		System.out.println(pad("testDataTypeAnnotations2: ") + json);
		// Expects exactly the same JSON as testDataTypeAnnotations1, built from a different
		// resource element.
		assertJsonEquals("{\"string\": \"text\", \"integer\": 1, \"double\": 1.2, \"boolean1\": true, \"boolean2\": true, \"boolean3\": false, \"boolean4\": false, \"null1\": null, \"null2\": null, "
			+ "\"json1\": [true, false, true], \"json2\": [\n        {\"f1\": \"v1\", \"f2\": true},\n        {\"f3\": [\n                 true,\n                 false,\n                 { \"f4\": \"v4\", \"f5\": true}\n               ]\n        }\n      ],"
			+ "\"json3\": { \"f1\": true,\n        \"f2\": \"v2\",\n        \"f3\": [\n                {\"f5\": \"v5\", \"f6\": true},\n                {\"f5\": false }\n              ]\n      }}", json);
	}

	@Test
	public void testPie() {
		AXml xml = loadTestXml("testPie");
		String json = Serializers.fromXML(xml).toJSON();
		System.out.println(pad("testPie: ") + json);
		assertJsonEquals(
			"{\"pie\": [" +
			"{\"key\": \"One\", \"value\": 1}," +
			"{\"key\": \"Two\", \"value\": 2}, " +
			"{\"key\": \"Three\", \"value\": 3}, " +
			"{\"key\": \"Four\", \"value\": 4}]}", json);
	}

	@Test
	public void testArea() {
		AXml xml = loadTestXml("testArea");
		String json = Serializers.fromXML(xml).toJSON();
		System.out.println(pad("testArea: ") + json);
		// Each series pairs a string key with a two-level numeric array of three rows.
		assertJsonEquals(
			"{\"area\": [" +
			"{\"key\": \"April\", \"values\": [[1, 2], [3, 4], [5, 6]]}, " +
			"{\"key\": \"May\", \"values\": [[7, 8], [9, 10], [11, 12]]}]}", json);
	}

	@Test
	public void testEmptyElementNode() {
		AXml xml = AXml.createElement("elementNodeName");
		String json = Serializers.fromXML(xml).toJSON();
		System.out.println(pad("elementNode: ") + json);
		// An element with no attributes or children gives an empty object.
		assertJsonEquals("{}", json);
	}

	@Test
	public void testTextNode() {
		AXml xml = CXml.createTextNode("textNodeValue");
		String json = Serializers.fromXML(xml).toJSON();
		System.out.println(pad("textNode: ") + json);
		// A lone text node also gives an empty object, so its value "textNodeValue" does not
		// appear in the output.
		assertJsonEquals("{}", json);
	}

	/**
	 * Right-pads labels to 34 characters so the printed JSON lines up in the console output.
	 */
	private static String pad(String s) {
		int len = 34;
		// Labels of 34 characters or more are returned unchanged. For example, "testPie: " has 9
		// characters, so the loop appends 25 spaces.
		if (s.length() < len) {
			StringBuilder buf = new StringBuilder(s);
			for (int i = s.length(); i<len; i++)
				buf.append(' ');
			s = buf.toString();
		}
		return s;
	}
}
