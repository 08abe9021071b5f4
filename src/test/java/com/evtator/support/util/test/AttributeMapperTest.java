/*
 * Runs every test element of the classpath resource mapper-tests.xml in one JUnit test. For each,
 * an AttributeMapper built from the test definition maps the in element into the out element once
 * per group, or into in itself when out is missing. The normalized result is then compared
 * recursively with expected-result.out or expected-result.in.
 */
package com.evtator.support.util.test;

import com.evtator.support.util.AttributeMapper;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.Node;

import java.io.InputStream;
import java.util.logging.Logger;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class AttributeMapperTest {
    private static final Logger logger = Logger.getLogger(AttributeMapperTest.class.getName());

	/**
	 * Holds a prefix of the form "[test name] ", set by runTest before any comparison so each
	 * failure message names the test.
	 */
	private String pfx;
	private AXml allTestsXml;

	@Before
	public void setup() throws Exception {
        // Resolved relative to this class's package; a missing resource makes getResource return
        // null and setup fail.
        InputStream in = AttributeMapperTest.class.getResource("mapper-tests.xml").openStream();
		allTestsXml = CXmlUtil.parse(in);
	}

	private AXml findTest(String name) {
		AXml result = allTestsXml.find("test@name", name);
		Assert.assertNotNull("No XML definition found for test \"" + name + "\"", result);
		return result;
	}

	private void runTest(String name) throws AttributeMapper.AttributeMapperException {
		AXml testXml = findTest(name);
		runTest(testXml);
	}

	private void runTest(AXml testXml) throws AttributeMapper.AttributeMapperException {
		pfx = "[" + testXml.getEx("@name") + "] ";
		AXml inXml = testXml.findEx("in");
		// find may give null, and a null out switches to in-place mode, where in is both source
		// and target and expected-result.in is the reference.
		AXml outXml = testXml.find("out");
		boolean isInline = false;
		if (outXml == null) {
			isInline = true;
			outXml = inXml;
		}
		AXml expectedResultXml = isInline ? testXml.findEx("expected-result.in") : testXml.findEx("expected-result.out");
		testXml.findEx("group"); // check that at least one group is present in the test definition

		AttributeMapper mapper = AttributeMapper.getInstance(testXml);

		// Each group is mapped in document order into the same out element.
		for (AXml groupXml : testXml.findAll("group")) {
			mapper.map(inXml, outXml, groupXml, logger);
		}
		outXml.normalize();

		System.out.println("test " + testXml.getAttr("name") + " \n" + outXml.toStringPretty());
		compareNodes(outXml, expectedResultXml);
		System.out.println("-----------------------------------------------------------");
	}

	/**
	 * Checks node type and name, attributes both ways and the child element count before
	 * recursing, so children must match pairwise in sibling order.
	 */
	private void compareNodes(AXml n1, AXml n2) {
		Assert.assertTrue(pfx + "wrong result:\nis:" + n1.cloneMutableFlat() + "\nexpected:" + n2.cloneMutableFlat(), n1
				.getNodeType() == n2.getNodeType() && n1.getNodeName().equals(n2.getNodeName()));
		compareAttributes(n1, n2);
		Assert.assertEquals(pfx + "wrong result (number of child elements differs):\nis:" + n1.cloneMutableFlat()
				+ "\nexpected:" + n2.cloneMutableFlat(), n2.countChildElements(), n1.countChildElements());
		// and recursively the child elements
		AXml child1 = n1.getFirstChildElement();
		AXml child2 = n2.getFirstChildElement();
		while (child1 != null) {
			Assert.assertNotNull(child2);
			compareNodes(child1, child2);
			child1 = child1.getNextSiblingElement();
			child2 = child2.getNextSiblingElement();
		}
	}

	/**
	 * The first pass finds attributes the actual node has in excess or with other values, the
	 * second those the expected node has that the actual one lacks; the swapped message keeps "is"
	 * showing the actual node.
	 */
	private void compareAttributes(AXml n1, AXml n2) {
		compareAttributesInternal(n1, n2, true);
		compareAttributesInternal(n2, n1, false);
	}

	private void compareAttributesInternal(AXml n1, AXml n2, boolean n2IsExpected) {
		for (Node attr : n1.getAttributes()) {
			String attrName = attr.getNodeName();
			if (attrName != null) {
				// Values are compared as strings, so a non-string attribute object matches when
				// its toString equals the expected text; an absent attribute gives null.
				Object v2 = n2.getAttrObject(attrName);
				if (v2 != null) {
					v2 = v2.toString();
				}
				if (n2IsExpected) {
					Assert.assertEquals(pfx + "wrong result:\nis:" + n1.cloneMutableFlat() + "\nexpected:"
							+ n2.cloneMutableFlat() + "\n", v2, attr.getNodeValue());
				} else {
					Assert.assertEquals(pfx + "wrong result:\nis:" + n2.cloneMutableFlat() + "\nexpected:"
							+ n1.cloneMutableFlat() + "\n", attr.getNodeValue(), v2);
				}
			}
		}
	}

	@Test
	public void runAllTests() throws Exception {
		for (AXml testXml : allTestsXml.findAll("test")) {
			runTest(testXml);
		}
	}

}
