package com.evtator.support.xml.test;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.CXmlUtilDOM;
import com.evtator.support.xml.CXmlXMLReader;
import com.evtator.support.xml.DXml;
import com.evtator.support.xml.XMLSorter;
import com.evtator.support.xml.XMLWriterCXml;
import com.evtator.support.xml.XMLWriterDOM;
import com.evtator.support.xml.XMLWriterString;
import com.evtator.support.xml.XmlNormalizer;
import com.evtator.support.xml.XmlPatch;
import com.evtator.support.xml.XmlPatchException;
import com.evtator.support.xml.XmlPatchGenerator;
import com.evtator.support.xml.XsDateTime;
import com.evtator.support.xml.XsDuration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Assert;
import org.junit.Test;
import org.xml.sax.SAXException;

/**
 * Parsing and export, find steps, patches, the sorter, writers and SAX events, the xs date and
 * duration types, and XmlNormalizer.
 */
public class XmlTest {

	private static final String XML = "<a xmlns:n=\"urn:n\" x=\"1 &amp; 2\"><!--c--><n:b>t&lt;</n:b><?pi d?><c><![CDATA[<&>]]></c></a>";

	@Test
	public void testParseSourcesAndExport() throws Exception {
		File file = File.createTempFile("export", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), XML.getBytes(StandardCharsets.UTF_8));
		AXml xml = CXmlUtil.parse(file);
		Assert.assertEquals("#document", xml.getParentNode().getNodeName());
		Assert.assertEquals("urn:n", xml.find("n:b").getNamespaceURI());
		Assert.assertEquals(XML, xml.toString());
		Assert.assertEquals(XML, CXmlUtil.parse(file.toURI().toURL()).toString());
		Assert.assertEquals(XML, CXmlUtil.parse(XML.getBytes(StandardCharsets.UTF_8)).toString());
		Assert.assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + XML, new String(xml.toBytes("UTF-8"), StandardCharsets.UTF_8));
		Assert.assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + XML,
			xml.toString(new CXmlUtil.ExportOptions().setEncodingXMLHeader("ISO-8859-1")));
		String nl = System.getProperty("line.separator");
		Assert.assertEquals("<c>" + nl + "<![CDATA[<&>]]>" + nl + "</c>" + nl, xml.find("c").toStringPretty());
		Assert.assertEquals("<a" + nl + "   x=\"1\"" + nl + "   y=\"2\"/>" + nl,
			CXmlUtil.parse("<a y='2' x='1'/>").toStringLong(null, true));
		try {
			CXmlUtil.parse("<a><u:b/></a>");
			Assert.fail("unbound prefix accepted");
		} catch (SAXException e) {
			Assert.assertTrue(e.getMessage(), e.getMessage().startsWith("XML fatal error (line=1, column="));
		}
	}

	@Test
	public void testFindPartSteps() {
		AXml xml = AXml.createElement("r");
		AXml c2 = xml.create("a.c<2>");
		AXml a = xml.find("a");
		Assert.assertEquals(3, a.countChildElements());
		Assert.assertSame(c2, xml.find("a.c<2>"));
		Assert.assertNotSame(c2, xml.create("a.c<*>"));
		Assert.assertEquals(4, a.countChildElements());
		Assert.assertSame(a, xml.find("a.c<1>.^"));
		Assert.assertNull(xml.find("a.c<9>"));
		Assert.assertNull(xml.find("a.c[k='it''s',n='1']"));
		xml.create("a.c[k='it''s',n='1']");
		Assert.assertEquals("it's", xml.get("a.c<4>@k"));
		Assert.assertEquals(5, a.countChildElements());
		try {
			xml.find("a.c[k=v]");
			Assert.fail("unquoted value accepted");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void testPatchGenerateValidateApply() throws Exception {
		AXml src = CXmlUtil.parse("<a><b id=\"1\" x=\"1\"/><b id=\"2\"/></a>");
		AXml changed = src.cloneMutableDeep();
		DXml.attachDXmlTransactional(changed);
		changed.find("b").setAttr("x", "2");
		changed.find("b<1>").setAttr("y", "3");
		AXml c = AXml.createElement("c");
		c.setAttr("name", "new");
		c.appendNewChild("d");
		changed.appendChild(c);

		AXml patch = XmlPatchGenerator.generatePatch(changed);
		String schemaDir = "src/main/resources/com/evtator/support/xml";
		XmlPatch.validatePatchXml(patch, schemaDir);
		try {
			XmlPatch.validatePatchXml(CXmlUtil.parse("<p:patch xmlns:p='" + XmlPatch.XML_PATCH_URI + "'><p:add-attr select='/a'/></p:patch>"), schemaDir);
			Assert.fail("patch without attr and value accepted");
		} catch (XmlPatchException e) {
			// expected
		}
		AXml result = XmlPatch.apply(src, patch);
		Assert.assertEquals("<a><b id=\"1\" x=\"2\"/><b id=\"2\" y=\"3\"/><c name=\"new\"><d/></c></a>", result.toString(null, true));
	}

	@Test
	public void testPatchCreateInContext() throws Exception {
		AXml patch = CXmlUtil.parse("<p:patch xmlns:p='" + XmlPatch.XML_PATCH_URI + "'><p:context select='/a/b'>"
			+ "<p:add-attr select='c/d' on-not-found='create' attr='x' value='1'/></p:context></p:patch>");
		Assert.assertEquals("<a><b><c><d x=\"1\"/></c></b></a>", XmlPatch.apply(CXmlUtil.parse("<a><b/></a>"), patch).toString());
	}

	@Test
	public void testSorterCollation() throws Exception {
		AXml xml = CXmlUtil.parse("<l><i n='Zebra' k='1'/><i n='Äpfel' k='2'/><i n='Apfel' k='3'/><i n='Apfel' k='4'/></l>");
		XMLSorter sorter = new XMLSorter(2, Locale.GERMAN);
		sorter.addSortColumn("@n", String.class, true);
		sorter.addSortColumn("@k", Integer.class, false);
		sorter.sortChildElements(xml);
		List<String> keys = new ArrayList<String>();
		for (AXml i = xml.getFirstChildElement(); i != null; i = i.getNextSiblingElement()) {
			keys.add(i.getAttr("k"));
		}
		Assert.assertEquals("[4, 3, 2, 1]", keys.toString());
	}

	@Test
	public void testSorterNumberFractions() throws Exception {
		AXml xml = CXmlUtil.parse("<l><i k='1.5'/><i k='10'/><i k='1.2'/></l>");
		XMLSorter sorter = new XMLSorter(1, Locale.GERMAN);
		sorter.addSortColumn("@k", Number.class, true);
		sorter.sortChildElements(xml);
		Assert.assertEquals("<l><i k=\"1.2\"/><i k=\"1.5\"/><i k=\"10\"/></l>", xml.toString());
	}

	@Test
	public void testWritersAndSaxEvents() throws Exception {
		XMLWriterCXml cxmlWriter = new XMLWriterCXml();
		XMLWriterString stringWriter = new XMLWriterString();
		XMLWriterDOM domWriter = new XMLWriterDOM();
		for (com.evtator.support.xml.XMLWriter w : new com.evtator.support.xml.XMLWriter[] { cxmlWriter, stringWriter, domWriter }) {
			w.defineNamespaceURI("n", "urn:n");
			w.startElement("a");
			w.namespaceAttribute("n");
			w.attribute("x", "1 & 2");
			w.comment("c");
			w.startElement("n:b");
			w.characterData("t<");
			w.endElement();
			w.processingInstruction("pi", "d");
			w.insert("<c/>");
			w.endElement();
		}
		String expected = "<a xmlns:n=\"urn:n\" x=\"1 &amp; 2\"><!--c--><n:b>t&lt;</n:b><?pi d?><c/></a>";
		Assert.assertEquals(expected, cxmlWriter.cloneDepth().toString());
		Assert.assertEquals(expected, stringWriter.toString());
		// attribute order differs in DOM, so both sides are written sorted
		Assert.assertEquals(cxmlWriter.cloneDepth().toString(null, true), CXmlUtilDOM.toString(domWriter.getDocument(), null, true));

		// the SAX events of a tree rebuild the same tree
		AXml xml = CXmlUtil.parse(XML);
		CXmlXMLReader reader = new CXmlXMLReader(xml);
		CXmlUtil.CXmlSAXContentHandler handler = new CXmlUtil.CXmlSAXContentHandler();
		reader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
		reader.setContentHandler(handler);
		reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
		reader.parse((String) null);
		Assert.assertEquals(XML, handler.getRoot().toString());
	}

	@Test
	public void testXsDateTimeAndDuration() {
		XsDateTime dateTime = XsDateTime.fromString(XsDateTime.XsDateTimeType.DATE_TIME, "2015-04-09T13:20:00+02:00");
		Assert.assertEquals("2015-04-09T13:20:00+02:00", dateTime.toString());
		XsDuration duration = XsDuration.parse("P1DT12H");
		Assert.assertEquals("2015-04-11T01:20:00+02:00", dateTime.add(duration).toString());
		Assert.assertEquals(duration, XsDuration.fromStartToEnd(dateTime, dateTime.add(duration)));
		Assert.assertEquals("-P2DT4H20S", XsDuration.parse("-P2DT4H0M20S").toString());
		Assert.assertEquals("2011-09-14", XsDateTime.fromString(XsDateTime.XsDateTimeType.DATE, "2011-09-14").toString());
	}

	@Test
	public void testXsDateTimeAnyFromMilliseconds() {
		XsDateTime dateTime = XsDateTime.fromDate(XsDateTime.XsDateTimeType.ANY, new Date(86400000L));
		Assert.assertEquals("1970-01-02T00:00:00Z", dateTime.toString());
		Assert.assertEquals(86400000L, dateTime.toMilliseconds());
	}

	@Test
	public void testXsDateTimeCastDropsZone() {
		XsDateTime date = XsDateTime.fromString("2015-04-09T01:00:00+02:00").cast(XsDateTime.XsDateTimeType.DATE);
		Assert.assertEquals("2015-04-09", date.toString());
		Assert.assertEquals("P1D", date.getOffset(XsDateTime.createDate(2015, 4, 10)).toString());
	}

	@Test
	public void testXsDateTimeToDate2Milliseconds() {
		Assert.assertEquals(0, XsDateTime.createDate(2011, 9, 14).toDate2().getTime() % 1000);
		Assert.assertEquals(450, XsDateTime.createTime(10, 20, 30, 450).toDate2().getTime() % 1000);
	}

	@Test
	public void testXsDateTimeCompareZonedWithZoneless() {
		XsDateTime zoned = XsDateTime.fromString("2020-01-01T12:00:00Z");
		Assert.assertEquals(-2, XsDateTime.compare(zoned, XsDateTime.fromString("2020-01-01T12:00:00")));
		Assert.assertEquals(-1, XsDateTime.compare(zoned, XsDateTime.fromString("2020-01-02T03:00:00")));
		Assert.assertEquals(-2, XsDateTime.compare(XsDateTime.fromString("2020-01-01T12:00:00"), zoned));
		Assert.assertEquals(1, XsDateTime.compare(XsDateTime.fromString("2020-01-02T03:00:00"), zoned));
	}

	@Test
	public void testXsDurationCompareMilliseconds() {
		Assert.assertEquals(-1, XsDuration.compare(XsDuration.parse("PT0.1S"), XsDuration.parse("PT0.9S")));
	}

	@Test
	public void testXmlNormalizer() throws Exception {
		File in = File.createTempFile("norm-in", ".xml");
		File out = File.createTempFile("norm-out", ".xml");
		in.deleteOnExit();
		out.deleteOnExit();
		Files.write(in.toPath(), "<a>\n  <b>  text  </b>\n  <c xml:space=\"preserve\"> x </c>\n</a>".getBytes(StandardCharsets.UTF_8));
		XmlNormalizer.main(new String[] { "-i", in.getPath(), "-o", out.getPath(), "-f", "short" });
		Assert.assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><a><b>text</b><c xml:space=\"preserve\"> x </c></a>",
			new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}
}
