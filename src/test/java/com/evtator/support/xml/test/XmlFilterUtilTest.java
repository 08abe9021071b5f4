/*
 * Runs table-driven cases from filter-test.xml, where each test element pairs a filter with data
 * items. Each item's test-match attribute, true when absent, gives the result expected from
 * XmlFilterUtil.checkFilter.
 */
package com.evtator.support.xml.test;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.XmlFilterUtil;

import junit.framework.TestCase;

public class XmlFilterUtilTest extends TestCase {
	public void testFilter() throws Exception {
		AXml xml = CXmlUtil.parse(getClass().getResource("filter-test.xml").openStream());
		for (AXml testXml: xml.findAll("test")) {
			AXml filterXml = testXml.find("filter");
			AXml dataXml = testXml.find("data");
			for (AXml dtoXml : dataXml.findAll()) {
				boolean match = dtoXml.getAttrBoolean("test-match", true);
		        System.out.println("test <" + dtoXml.getNodeName() + " id=\"" + dtoXml.getAttr("id", "") + "\">");
				assertEquals(match, XmlFilterUtil.checkFilter(dtoXml, filterXml));
			}
		}
	}

}
