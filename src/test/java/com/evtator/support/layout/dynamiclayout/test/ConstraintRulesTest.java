package com.evtator.support.layout.dynamiclayout.test;

import com.evtator.support.layout.dynamiclayout.ConstraintsParser;
import com.evtator.support.layout.dynamiclayout.DynamicLayout;
import com.evtator.support.layout.dynamiclayout.Page;
import com.evtator.support.layout.dynamiclayout.Rectangle;
import com.evtator.support.xml.CXmlUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Strengths, operators and the error paths of parsing and solving, on one-page documents given
 * inline.
 */
public class ConstraintRulesTest {
	private static final ConstraintsParser.Environment POINTS = unit -> 1;

	private static List<Page> parse(String constraints, String more) throws Exception {
		String xml = "<document><element type='page' uid='p1' width='200' height='100'/>"
			+ "<element type='box' uid='b1' page='p1' groupid='1' page_x='10' page_y='20' width='30' height='40'>"
			+ "<groupslug group-name='G' box-name='box1'><constraints>" + constraints + "</constraints></groupslug></element>"
			+ more + "</document>";
		TestDocument doc = new TestDocument(CXmlUtil.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
		return ConstraintsParser.parse(POINTS, doc.getBoxes().iterator());
	}

	@Test
	public void testStrengthsAndOperators() throws Exception {
		List<Page> pages = parse(
			"<constraint attribute='left' strength='weak'><constant value='50'/></constraint>"
			+ "<constraint attribute='left' strength='strong'><constant value='70'/></constraint>"
			+ "<constraint attribute='width' operator='le'><variable item='page' attribute='width' coefficient='0.1'/></constraint>"
			+ "<constraint attribute='width' strength='medium'><constant value='100'/></constraint>"
			+ "<constraint attribute='height' operator='ge'><constant value='60'/></constraint>"
			+ "<constraint attribute='height' strength='medium'><constant value='0'/></constraint>"
			+ "<constraint attribute='bottom' strength='2'><variable item='page' attribute='bottom'/></constraint>"
			+ "<constraint attribute='top' enabled='false'><constant value='0'/></constraint>", "");
		DynamicLayout.resolve(pages.get(0));
		Rectangle box = pages.get(0).getRectangles().iterator().next();
		assertEquals("strong beats weak", 70, box.getX(), 1e-6);
		assertEquals("required limit beats medium", 20, box.getWidth(), 1e-6);
		assertEquals(60, box.getHeight(), 1e-6);
		assertEquals("strength 2 moves the bottom to the page's, against the weak top", 40, box.getY(), 1e-6);
		assertTrue(box.wasMoved());
		assertTrue(box.wasResized());
	}

	@Test
	public void testUnsatisfiableRequiredConstraint() throws Exception {
		// once as a conflict among equations, once with an inequality
		for (String operator : new String[] {"eq", "le"}) {
			List<Page> pages = parse("<constraint attribute='width'><constant value='10'/></constraint>"
				+ "<constraint attribute='right'><variable item='page' attribute='right'/></constraint>"
				+ "<constraint attribute='left'><constant value='100'/></constraint>"
				+ "<constraint attribute='right' operator='" + operator + "'><constant value='50'/></constraint>", "");
			Rectangle box = pages.get(0).getRectangles().iterator().next();
			try {
				DynamicLayout.resolve(pages.get(0));
				fail("conflicting required constraints");
			} catch (DynamicLayout.DynamicLayoutResolverException e) {
				assertSame(box, e.getGeometry());
				assertTrue(e.getMessage(), e.getMessage().contains("right " + (operator.equals("eq") ? "==" : "<=") + " 50.0"));
			}
		}
	}

	@Test
	public void testParseErrors() throws Exception {
		String[][] cases = {
			{"<constraint attribute='left'><variable item='nobox' attribute='left'/></constraint>", "does not exist"},
			{"<constraint attribute='left'><constant value='margin'/></constraint>", "is undefined"},
			{"<named-constant name='m'><constant value='1'/></named-constant><named-constant name='m'><constant value='2'/></named-constant>", "defined twice"},
			{"<constraint attribute='left'><variable item='box2' attribute='left'/></constraint>", "of another page"},
		};
		String otherPage = "<element type='page' uid='p2' width='200' height='100'/>"
			+ "<element type='box' uid='b2' page='p2' groupid='1' width='5' height='5'><groupslug group-name='G' box-name='box2'/></element>";
		for (String[] c : cases) {
			try {
				parse(c[0], otherPage);
				fail("expected: " + c[1]);
			} catch (ConstraintsParser.ConstraintsParserException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
				assertEquals("b1", e.getBoxId());
			}
		}
	}
}
