/*
 * Checks that CXmlUtil.getLocalizationPropsFromXml groups entry values by language into a map of
 * Properties, using both a classpath resource and an inline document.
 */
package com.evtator.support.xml.test;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.util.Map;
import java.util.Properties;

import org.junit.Assert;
import org.junit.Test;

public class CXmlUtilTest {

	/**
	 * Tests getLocalizationPropsFromXml parsing XML
	 */
	@Test
	public void testGetLocalizationPropsFromXmlAXml() throws Exception {
		AXml localizationXml = CXmlUtil.parse(getClass().getResource("localization.xml").openStream());

		Map<String, Properties> loc = CXmlUtil.getLocalizationPropsFromXml(localizationXml);
		Assert.assertEquals(2, loc.keySet().size());
		// The empty-string key holds entries that have no language, and a repeated key keeps its
		// last value.
		Properties p = loc.get("");
		Assert.assertEquals("last occurrance wins", p.getProperty("desc"));
		Assert.assertEquals(1, p.size());
		Properties p1 = loc.get("de");
		Assert.assertEquals("", p1.getProperty("value-is-empty"));
		Assert.assertEquals("", p1.getProperty("entry-is-self-closing"));
		Assert.assertEquals(2, p1.size());
		// an empty xml:lang means no language
		loc = CXmlUtil.getLocalizationPropsFromXml(CXmlUtil.parse("<l><g xml:lang=\"de\"><entry key=\"b\" xml:lang=\"\">B</entry></g></l>"));
		// The entry's empty xml:lang overrides the group's de, so b ends up under the no-language
		// key.
		Assert.assertEquals("{={b=B}}", loc.toString());
	}
}
