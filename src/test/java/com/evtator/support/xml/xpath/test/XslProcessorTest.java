package com.evtator.support.xml.xpath.test;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.command.CommandParser;
import com.evtator.support.xml.xpath.XPathContext;
import com.evtator.support.xml.xpath.XPathException;
import com.evtator.support.xml.xpath.XPathExpr;
import com.evtator.support.xml.xpath.XPathExprSerializer;
import com.evtator.support.xml.xpath.XPathInterpreter;
import com.evtator.support.xml.xpath.XPathParser;
import com.evtator.support.xml.xpath.XslExprImpl;
import com.evtator.support.xml.xpath.XslHelper;
import com.evtator.support.xml.xpath.XslParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The XSLT engine beyond XPathTest and XslTest: command line, includes
 * and imports from file URLs with character maps, the serializer methods, parameter scopes, Java
 * extension functions, command documents, type operators and XPathExprSerializer.
 */
public class XslProcessorTest {

	private static final String XSL = "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(String name, String text) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private String transform(String xsl, String xml) throws Exception {
		XslExprImpl.XslStylesheet stylesheet = new XslParser().parse(CXmlUtil.parse(xsl));
		AXml result = (AXml) stylesheet.eval(new XPathContext(CXmlUtil.parse(xml).getDocumentNode()));
		return stylesheet.getXslSerializer().toString(result);
	}

	@Test
	public void testCommandLine() throws Exception {
		File src = write("in.xml", "<list><item>b</item><item>a</item></list>");
		File xsl = write("sort.xsl", XSL + "<xsl:output method=\"text\"/><xsl:template match=\"/\">"
				+ "<xsl:value-of select=\"for $i in list/item return upper-case($i)\" separator=\",\"/></xsl:template></xsl:stylesheet>");
		File dest = new File(folder.getRoot(), "out.txt");
		XslParser.main(new String[] { src.getPath(), xsl.getPath(), dest.getPath() });
		Assert.assertEquals("B,A", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8).trim());
		try {
			XslParser.main(new String[] { new File(folder.getRoot(), "missing.xml").getPath(), xsl.getPath() });
			Assert.fail("missing source accepted");
		} catch (Exception e) {
			Assert.assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot read"));
		}
	}

	@Test
	public void testParseErrorKeepsItsCause() throws Exception {
		try {
			transform(XSL + "<xsl:template match=\"/\"><xsl:value-of select=\"count(//item) +\"/></xsl:template></xsl:stylesheet>", "<r/>");
			Assert.fail("syntax error accepted");
		} catch (XPathException e) {
			Assert.assertTrue(e.getMessage(), e.getMessage().startsWith("syntax error, expression: 'count(//item) + >>><<< ' at 15"));
		}
	}

	@Test
	public void testIncludeImportAndCharacterMap() throws Exception {
		File imported = write("imported.xsl", XSL + "<xsl:template match=\"item\"><old/></xsl:template>"
				+ "<xsl:template match=\"list\"><xsl:copy><xsl:apply-templates/></xsl:copy></xsl:template></xsl:stylesheet>");
		File included = write("included.xsl", XSL + "<xsl:template match=\"item[@new]\"><new><xsl:value-of select=\".\"/></new></xsl:template></xsl:stylesheet>");
		String xsl = XSL + "<xsl:import href=\"" + imported.toURI() + "\"/><xsl:include href=\"" + included.toURI() + "\"/>"
				+ "<xsl:output method=\"xml\" omit-xml-declaration=\"yes\" use-character-maps=\"m\"/>"
				+ "<xsl:character-map name=\"m\"><xsl:output-character character=\"\u00a7\" string=\"&amp;sect;\"/></xsl:character-map>"
				+ "</xsl:stylesheet>";
		Assert.assertEquals("<list><old/><new>&sect;1</new></list>",
				transform(xsl, "<list><item/><item new=\"y\">\u00a71</item></list>").trim());
	}

	@Test
	public void testSerializerMethods() throws Exception {
		String body = "<xsl:template match=\"/\"><html><body><br/><p>a &lt; b</p></body></html></xsl:template></xsl:stylesheet>";
		String html = transform(XSL + "<xsl:output method=\"html\"/>" + body, "<x/>");
		Assert.assertTrue(html, html.contains("<br>") && !html.contains("<br/>") && html.contains("a &lt; b"));
		String xml = transform(XSL + "<xsl:output method=\"xml\"/>" + body, "<x/>");
		Assert.assertTrue(xml, xml.startsWith("<?xml") && xml.contains("<br/>"));
		Assert.assertEquals("a < b", transform(XSL + "<xsl:output method=\"text\"/>" + body, "<x/>").trim());
		Assert.assertEquals("a < b", transform(XSL + "<xsl:output method=\"text\" normalization-form=\"none\"/>" + body, "<x/>").trim());
	}

	@Test
	public void testDiffItems() throws Exception {
		// only deletions have a callback; the match a and the insertion c are skipped
		String xsl = XSL.replace(">", " xmlns:cs=\"http://www.evtator.com/xml/3.0.0/xpath-functions\"><xsl:output method=\"text\"/>")
				+ "<xsl:template match=\"/\"><cs:diff-items select-old=\"('a', 'b')\" select-new=\"('a', 'c')\">"
				+ "<cs:deleted-items><xsl:value-of select=\"concat('-', .)\"/></cs:deleted-items></cs:diff-items></xsl:template></xsl:stylesheet>";
		Assert.assertEquals("-b", transform(xsl, "<r/>").trim());
	}

	@Test
	public void testParameterScopes() throws Exception {
		// a parameter reaches only the template it is passed to, a tunnel parameter all below
		String xsl = XSL + "<xsl:output method=\"text\"/>"
				+ "<xsl:template match=\"/\"><xsl:apply-templates select=\"r\"><xsl:with-param name=\"p\" select=\"'given'\"/>"
				+ "<xsl:with-param name=\"t\" select=\"'tunnel'\" tunnel=\"yes\"/></xsl:apply-templates></xsl:template>"
				+ "<xsl:template match=\"r\"><xsl:param name=\"p\" select=\"'default'\"/><xsl:value-of select=\"$p\"/>"
				+ "<xsl:apply-templates select=\"x\"/></xsl:template>"
				+ "<xsl:template match=\"x\"><xsl:param name=\"p\" select=\"'default'\"/><xsl:param name=\"t\" tunnel=\"yes\"/>"
				+ "<xsl:value-of select=\"concat(',', $p, ',', $t)\"/></xsl:template></xsl:stylesheet>";
		Assert.assertEquals("given,default,tunnel,default,tunnel", transform(xsl, "<r><x/><x/></r>").trim());
	}

	@Test
	public void testNextMatchSortAndElement() throws Exception {
		String xsl = XSL + "<xsl:output omit-xml-declaration=\"yes\"/><xsl:template match=\"*\"><a><xsl:next-match/></a></xsl:template>";
		Assert.assertEquals("<a>t</a>", transform(xsl + "</xsl:stylesheet>", "<r>t</r>").trim());
		xsl += "<xsl:template match=\"/\" xmlns=\"urn:d\"><xsl:element name=\"e\"><xsl:for-each-group select=\"r/i\" group-by=\".\">"
				+ "<xsl:sort order=\"descending\"/><xsl:value-of select=\".\"/></xsl:for-each-group><xsl:value-of><xsl:perform-sort>"
				+ "<xsl:sort select=\".\"/><xsl:sequence select=\"r/i\"/></xsl:perform-sort></xsl:value-of></xsl:element></xsl:template></xsl:stylesheet>";
		Assert.assertEquals("<e xmlns=\"urn:d\">cbaabbc</e>", transform(xsl, "<r><i>b</i><i>c</i><i>a</i><i>b</i></r>").trim());
	}

	@Test
	public void testJavaExtensionFunction() throws Exception {
		String xsl = "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:m=\"java:java.lang.Math\">"
				+ "<xsl:output method=\"text\"/><xsl:template match=\"/\"><xsl:value-of select=\"m:max(3, count(//x) * 4)\"/></xsl:template></xsl:stylesheet>";
		Assert.assertEquals("8", transform(xsl, "<r><x/><x/></r>").trim());
	}

	@Test
	public void testInstructionOfAnotherParser() throws Exception {
		// an instruction registered on one parser leaves o:hit a literal element for the others
		new XslParser().putXslExpr(new XslHelper.XslInstructionKey("urn:o", "hit"), XslExprImpl.XslText.class);
		Assert.assertEquals("<o:hit xmlns:o=\"urn:o\"/>", transform(XSL.replace("\">", "\" xmlns:o=\"urn:o\">")
				+ "<xsl:output omit-xml-declaration=\"yes\"/><xsl:template match=\"/\"><o:hit/></xsl:template></xsl:stylesheet>", "<r/>").trim());
	}

	@Test
	public void testCommandDocument() throws Exception {
		// commands are in the default namespace, result elements in another one, where another parser has an instruction
		new XslParser().putXslExpr(new XslHelper.XslInstructionKey("urn:o", "hit"), XslExprImpl.XslText.class);
		AXml commands = CXmlUtil.parse("<commands xmlns=\"" + CommandParser.CMS_NAMESPACE + "\" xmlns:o=\"urn:o\">"
				+ "<param name=\"pg\"/><variable name=\"n\" select=\"count(//item)\"/>"
				+ "<for-each select=\"//item\"><if test=\"@id > 1\"><o:hit id=\"{@id}\" of=\"{$n}\"/></if></for-each>"
				+ "<if test=\"$pg = 'outside'\"><commands/></if></commands>");
		XPathExpr expr = new CommandParser().parse(commands);
		AXml input = CXmlUtil.parse("<list><item id=\"1\"/><item id=\"2\"/><item id=\"3\"/></list>");

		XPathContext context = new XPathContext(input.getDocumentNode());
		context.setVariable("pg", "outside");
		String recursive = String.valueOf(expr.eval(context));

		context = new XPathContext(input.getDocumentNode());
		context.setVariable("pg", "outside");
		XPathInterpreter interpreter = new XPathInterpreter(expr, context);
		int steps = 0;
		while (!interpreter.finished()) {
			interpreter.evalStep();
			steps++;
		}
		List<String> stepwise = new ArrayList<String>();
		for (Object o : interpreter.getResult()) {
			stepwise.add(String.valueOf(o));
		}
		Assert.assertTrue(steps > 1);
		String hit = "<o:hit id=\"%s\" of=\"3\" xmlns:o=\"urn:o\" xmlns=\"" + CommandParser.CMS_NAMESPACE + "\"/>";
		Assert.assertEquals("[" + String.format(hit, 2) + ", " + String.format(hit, 3) + ", CmdSample1]", stepwise.toString());
		Assert.assertEquals(stepwise.toString(), recursive);
	}

	@Test
	public void testCommandDocumentParseError() throws Exception {
		try {
			new CommandParser().parse(CXmlUtil.parse("<commands xmlns=\"" + CommandParser.CMS_NAMESPACE + "\"><if test=\"count(\"><commands/></if></commands>"));
			Assert.fail("syntax error accepted");
		} catch (XPathException e) {
			Assert.assertTrue(e.getMessage(), e.getMessage().startsWith("syntax error"));
		}
	}

	@Test
	public void testTypesAndSerializer() throws Exception {
		XPathParser parser = new XPathParser();
		XPathContext context = new XPathContext(null);
		Assert.assertEquals(Boolean.TRUE, parser.parse("'12' castable as xs:integer").eval(context));
		Assert.assertEquals(Boolean.FALSE, parser.parse("'1x' castable as xs:integer").eval(context));
		Assert.assertEquals(Long.valueOf(13), parser.parse("'12' cast as xs:integer + 1").eval(context));
		Assert.assertEquals(Boolean.TRUE, parser.parse("(1, 2) instance of xs:integer+").eval(context));
		Assert.assertEquals(Boolean.FALSE, parser.parse("'a' instance of xs:integer?").eval(context));

		String xpath = XPathExprSerializer.toXPath(parser.parse("/list/item[@id = 'a']"));
		AXml xml = CXmlUtil.parse("<list><item id='b'/><item id='a'/></list>");
		Assert.assertEquals("list/item[@id = 'a']", xpath);
		Assert.assertEquals(parser.parse("/list/item[2]").eval(new XPathContext(xml)).toString(),
				parser.parse(xpath).eval(new XPathContext(xml.getDocumentNode())).toString());
		xpath = "count(following-sibling::node()) + 10 div 4 mod 3";
		Assert.assertEquals(xpath, XPathExprSerializer.toXPath(parser.parse(xpath)));
		xpath = "count(ancestor::b) + string-length('it''s') + last()";
		Assert.assertEquals(xpath, XPathExprSerializer.toXPath(parser.parse(xpath)));
	}
}
