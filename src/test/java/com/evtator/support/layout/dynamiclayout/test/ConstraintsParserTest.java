/*
 * Checks that ConstraintsParser turns the boxes of XML test documents into layout pages and that
 * DynamicLayout.resolve moves and sizes their rectangles as the constraints demand. Each test
 * loads a TestDocument, parses its boxes with the unit environment built in setup, notes sizes or
 * positions, resolves the single page and compares the rectangles within a tolerance of 0.001 or
 * 0.0001. Rectangles are found by group and box name with getBoxByName. testChangePageSize uses a
 * parser instance: it sets the target page size, parses, then calls buildDynamicLayoutInput.
 */
package com.evtator.support.layout.dynamiclayout.test;

import com.evtator.support.fj.Tuple;
import com.evtator.support.layout.dynamiclayout.ConstraintsParser;
import com.evtator.support.layout.dynamiclayout.DocumentAdapters;
import com.evtator.support.layout.dynamiclayout.DynamicLayout;
import com.evtator.support.layout.dynamiclayout.DynamicLayoutAttributes;
import com.evtator.support.layout.dynamiclayout.Page;
import com.evtator.support.layout.dynamiclayout.Rectangle;
import com.evtator.support.util.Units;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import static com.evtator.support.fj.Tuple.p2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class ConstraintsParserTest implements DynamicLayoutAttributes {
    /**
     * Rebuilt before every test by setup; only the units "mm" and "[pnt]" are known, so a fixture
     * using any other unit fails with IllegalArgumentException.
     */
    ConstraintsParser.Environment env;

    @Before
    public void setup() {
        env = new ConstraintsParser.Environment() {

            @Override
            public double getPointsConversionFactor(String unit) {
                // Points per millimetre, 72 points per inch divided by 25.4 millimetres per inch.
                if ("mm".equals(unit)) {
                    return 2.834645669291339;
                } else if ("[pnt]".equals(unit)) {
                    return 1;
                } else {
                    throw new IllegalArgumentException("Unsupported unit: " + unit);
                }

            }
        };
    }


    @Test
    public void test4BoxesLayout() throws Exception {
        // The fixture must hold exactly one page of 210 by 297 mm; the size checks guard the
        // derived grid below rather than the parser.
        TestDocument doc = new TestDocument("4-boxes-layout.xml");
        List<Page> pages = ConstraintsParser.parse(env, doc.getBoxes().iterator());
        assertEquals("Test setup error: Only one page expected", 1, pages.size());
        Page page = pages.get(0);
        double pageWidth = page.getWidth();
        double pageHeight = page.getHeight();
        assertEquals("Test setup error: Page too small", Units.mm2point(210.0), pageWidth, 0.001);
        assertEquals("Test setup error: Page too small", Units.mm2point(297.0), pageHeight, 0.001);

        // The page is split into tenths, and the boxes form a 2x2 grid with one tenth of margin
        // left, between and right. For A4, width 595.276 pt gives col 59.528 and box width
        // (595.276 - 178.583) / 2 = 208.346.
        double col = pageWidth / 10;
        double row = pageHeight / 10;

        double expectedBoxWidth = (pageWidth - 3 * col) / 2;
        double expectedBoxHeight = (pageHeight - 3 * row) / 2;

        Rectangle box1 = getBoxByName("A", "box1", pages);
        Rectangle box2 = getBoxByName("A", "box2", pages);
        Rectangle box3 = getBoxByName("A", "box3", pages);
        Rectangle box4 = getBoxByName("A", "box4", pages);

        // before we resolve, check that the computed numbers are wrong
        assertNotSize(box1, expectedBoxWidth, expectedBoxHeight);
        assertNotSize(box2, expectedBoxWidth, expectedBoxHeight);
        assertNotSize(box3, expectedBoxWidth, expectedBoxHeight);
        assertNotSize(box4, expectedBoxWidth, expectedBoxHeight);

        // Positions are also checked before resolving, so a pass after resolve shows that resolve
        // set them, not the XML.
        assertNotPosition(box1, col, row);
        assertNotPosition(box2, col + expectedBoxWidth + col, row);
        assertNotPosition(box3, col, row + expectedBoxHeight + row);
        assertNotPosition(box4, col + expectedBoxWidth + col, row + expectedBoxHeight + row);

        // resolve changes the Rectangle objects of the page in place, so box1 to box4 fetched
        // earlier show the new values.
        DynamicLayout.resolve(page);

        assertSize(box1, expectedBoxWidth, expectedBoxHeight);
        assertSize(box2, expectedBoxWidth, expectedBoxHeight);
        assertSize(box3, expectedBoxWidth, expectedBoxHeight);
        assertSize(box4, expectedBoxWidth, expectedBoxHeight);

        assertPosition(box1, col, row);
        assertPosition(box2, col + expectedBoxWidth + col, row);
        assertPosition(box3, col, row + expectedBoxHeight + row);
        assertPosition(box4, col + expectedBoxWidth + col, row + expectedBoxHeight + row);
    }

    private void assertSizeAndPosition(Rectangle box, Rectangle2D expectedBounds) {
        assertPosition(box, expectedBounds.getX(), expectedBounds.getY());
        assertSize(box, expectedBounds.getWidth(), expectedBounds.getHeight());
    }

    private void assertSize(Rectangle box, double expectedWidth, double expectedHeight) {
        assertEquals("Wrong width of " + box.getIdentifier(), expectedWidth, box.getWidth(), 0.001);
        assertEquals("Wrong height of " + box.getIdentifier(), expectedHeight, box.getHeight(), 0.001);
    }

    /**
     * Both width and height must differ by more than 0.001; a single matching dimension fails the
     * test.
     */
    private void assertNotSize(Rectangle box, double expectedWidth, double expectedHeight) {
        assertNotEquals("Wrong width of " + box.getIdentifier(), expectedWidth, box.getWidth(), 0.001);
        assertNotEquals("Wrong height of " + box.getIdentifier(), expectedHeight, box.getHeight(), 0.001);
    }

    private void assertPosition(Rectangle box, double expectedX, double expectedY) {
        assertEquals("Wrong x position of " + box.getIdentifier(), expectedX, box.getX(), 0.001);
        assertEquals("Wrong y position of " + box.getIdentifier(), expectedY, box.getY(), 0.001);
    }

    private void assertNotPosition(Rectangle box, double expectedX, double expectedY) {
        assertNotEquals("Wrong x position of " + box.getIdentifier(), expectedX, box.getX(), 0.001);
        assertNotEquals("Wrong y position of " + box.getIdentifier(), expectedY, box.getY(), 0.001);
    }


    /**
     * Runs the alignment check eight times, each time moving box1 in the document by 10.3 and 9.5
     * and parsing again. Pass one expects the XML position; pass two expects x + 10.3 and y + 9.5.
     */
    @Test
    public void testAlign10BoxesLayout() throws Exception {
        TestDocument doc = new TestDocument("align-boxes-layout.xml");
        TestBox box1 = doc.getBoxByName("box1");
        double box1X = box1.getX();
        double box1Y = box1.getY();
        int numberOfTest = 8;
        for (int i = 0; i < numberOfTest; ++i) {
            testAlign10BoxesLayout(doc, box1X, box1Y);
            box1X += 10.3;
            box1Y += 9.5;
            // Writing the new position into the document makes the next parse start from it, and
            // the loop passes that same position as the expected value.
            box1.setX(box1X);
            box1.setY(box1Y);
        }
    }

    /**
     * Parses the document again on each call, so no earlier resolve carries over. Box1 must keep
     * its position, all ten boxes their parsed sizes, and boxes 2 to 10 must stack below box1 at
     * its x with a 2 mm gap.
     */
    private void testAlign10BoxesLayout(TestDocument doc, double expectedBox1X, double expectedBox1Y) throws Exception {
        List<Page> pages = ConstraintsParser.parse(env, doc.getBoxes().iterator());
        assertEquals("Test setup error: Only one page expected", 1, pages.size());
        Page page = pages.get(0);

        Rectangle box1 = getBoxByName("A", "box1", pages);
        Rectangle box2 = getBoxByName("A", "box2", pages);
        Rectangle box3 = getBoxByName("A", "box3", pages);
        Rectangle box4 = getBoxByName("A", "box4", pages);
        Rectangle box5 = getBoxByName("A", "box5", pages);
        Rectangle box6 = getBoxByName("A", "box6", pages);
        Rectangle box7 = getBoxByName("A", "box7", pages);
        Rectangle box8 = getBoxByName("A", "box8", pages);
        Rectangle box9 = getBoxByName("A", "box9", pages);
        Rectangle box10 = getBoxByName("A", "box10", pages);

        // Box1's parsed position must equal the value set in the document; after resolve it must
        // still be there, making box1 the anchor of the stack.
        Point2D box1Pos = new Point2D.Double(box1.getX(), box1.getY());
        assertEquals("X position of box1 wrong", expectedBox1X, box1Pos.getX(), 0.0001);
        assertEquals("Y position of box1 wrong", expectedBox1Y, box1Pos.getY(), 0.0001);
        Tuple.P2<Double, Double> box1Size = p2(box1.getWidth(), box1.getHeight());
        Tuple.P2<Double, Double> box2Size = p2(box2.getWidth(), box2.getHeight());
        Tuple.P2<Double, Double> box3Size = p2(box3.getWidth(), box3.getHeight());
        Tuple.P2<Double, Double> box4Size = p2(box4.getWidth(), box4.getHeight());
        Tuple.P2<Double, Double> box5Size = p2(box5.getWidth(), box5.getHeight());
        Tuple.P2<Double, Double> box6Size = p2(box6.getWidth(), box6.getHeight());
        Tuple.P2<Double, Double> box7Size = p2(box7.getWidth(), box7.getHeight());
        Tuple.P2<Double, Double> box8Size = p2(box8.getWidth(), box8.getHeight());
        Tuple.P2<Double, Double> box9Size = p2(box9.getWidth(), box9.getHeight());
        Tuple.P2<Double, Double> box10Size = p2(box10.getWidth(), box10.getHeight());

        DynamicLayout.resolve(page);

        assertSize(box1, box1Size._1(), box1Size._2());
        assertSize(box2, box2Size._1(), box2Size._2());
        assertSize(box3, box3Size._1(), box3Size._2());
        assertSize(box4, box4Size._1(), box4Size._2());
        assertSize(box5, box5Size._1(), box5Size._2());
        assertSize(box6, box6Size._1(), box6Size._2());
        assertSize(box7, box7Size._1(), box7Size._2());
        assertSize(box8, box8Size._1(), box8Size._2());
        assertSize(box9, box9Size._1(), box9Size._2());
        assertSize(box10, box10Size._1(), box10Size._2());


        assertPosition(box1, box1Pos.getX(), box1Pos.getY());

        // 2 mm is about 5.669 pt. If box1 has y = 100 and height 20, box2 is expected at y =
        // 125.669.
        double gap = Units.mm2point(2f);
        // expectedY grows by each box's height plus the gap, so one wrong height moves every later
        // box.
        double expectedY = box1Pos.getY() + box1Size._2() + gap;
        assertPosition(box2, box1Pos.getX(), expectedY);
        expectedY += box2Size._2() + gap;
        assertPosition(box3, box1Pos.getX(), expectedY);
        expectedY += box3Size._2() + gap;
        assertPosition(box4, box1Pos.getX(), expectedY);
        expectedY += box4Size._2() + gap;
        assertPosition(box5, box1Pos.getX(), expectedY);
        expectedY += box5Size._2() + gap;
        assertPosition(box6, box1Pos.getX(), expectedY);
        expectedY += box6Size._2() + gap;
        assertPosition(box7, box1Pos.getX(), expectedY);
        expectedY += box7Size._2() + gap;
        assertPosition(box8, box1Pos.getX(), expectedY);
        expectedY += box8Size._2() + gap;
        assertPosition(box9, box1Pos.getX(), expectedY);
        expectedY += box9Size._2() + gap;
        assertPosition(box10, box1Pos.getX(), expectedY);
    }

    @Test
    public void testChangePageSize() throws Exception {
        // The target is 420 by 297.5 mm. Different factors on the two axes show whether x and y
        // are scaled separately.
        double targetPageWidth = Units.mm2point(420.0);
        double targetPageHeight = Units.mm2point(297.5);

        TestDocument doc = new TestDocument("change-page-size-test-a4.xml");
        // The old page size is read before the page is resized below; the expected bounds of A and
        // E depend on it.
        double oldPageWidth = doc.getPageByUid("p0").getWidth();
        double oldPageHeight = doc.getPageByUid("p0").getHeight();

        // original box configuration
        TestBox b = doc.getBoxByGroupAndName("A", "box1");
        Rectangle2D orgBoundsOfBoxA = new Rectangle2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight());
        b = doc.getBoxByGroupAndName("D", "box1");
        Rectangle2D orgBoundsOfBoxD = new Rectangle2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight());
        b = doc.getBoxByGroupAndName("E", "box1");
        Rectangle2D orgBoundsOfBoxE = new Rectangle2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight());

        // The target size is set before parsing. Page p0 in the document is resized only after
        // parsing and before the layout input is built.
        ConstraintsParser parser = new ConstraintsParser(env);
        parser.setTargetPageSize(targetPageWidth, targetPageHeight);
        parser.parse(doc.getBoxes().iterator());
        doc.getPageByUid("p0").setSize(targetPageWidth, targetPageHeight);
        List<Page> pages = parser.buildDynamicLayoutInput();

        assertEquals("Test setup error: Only one page expected", 1, pages.size());
        Page page = pages.get(0);
        DynamicLayout.resolve(page);

        // resulting box configuration

        // A = reference
        // A is scaled
        Rectangle boxA = getBoxByName("A", "box1", pages);
        // Box A is expected to scale with the page on each axis. If the old page were 210 by 297
        // mm, scaleX would be 2 and scaleY about 1.00168, so a box at x = 50 would move to 100.
        double scaleX = targetPageWidth / oldPageWidth;
        double scaleY = targetPageHeight / oldPageHeight;
        Rectangle2D expectedBounds = new Rectangle2D.Double(orgBoundsOfBoxA.getX() * scaleX, orgBoundsOfBoxA.getY() * scaleY,
                orgBoundsOfBoxA.getWidth() * scaleX, orgBoundsOfBoxA.getHeight() * scaleY);
        assertSizeAndPosition(boxA, expectedBounds);

        // B = lower left of target page
        Rectangle boxB = getBoxByName("B", "box1", pages);
        // Box B is half the target width and a quarter of its height, placed at the bottom left. A
        // height of 297.5 mm gives 74.375 mm, so y = 223.125 mm.
        double expectedWidth = targetPageWidth / 2;
        double expectedHeight = targetPageHeight / 4;
        expectedBounds = new Rectangle2D.Double(0, targetPageHeight - expectedHeight, expectedWidth, expectedHeight);
        assertSizeAndPosition(boxB, expectedBounds);

        // C = lower right of target page
        Rectangle boxC = getBoxByName("C", "box1", pages);
        // Box C has B's size, and its right edge is on the page's right edge.
        expectedWidth = targetPageWidth / 2;
        expectedHeight = targetPageHeight / 4;
        expectedBounds = new Rectangle2D.Double(targetPageWidth - expectedWidth, targetPageHeight - expectedHeight,
                targetPageWidth / 2, expectedHeight);
        assertSizeAndPosition(boxC, expectedBounds);

        // D box should be unchanged
        Rectangle boxD = getBoxByName("D", "box1", pages);
        // Box D is expected to keep the exact bounds it had in the document.
        assertSizeAndPosition(boxD, orgBoundsOfBoxD);

        // Box top right has same distance to the right border of the page as in the original layout
        Rectangle boxE = getBoxByName("E", "box1", pages);
        // Box E keeps its size, its y and its distance to the right edge. If the old width is
        // 595.276 and E has x = 400 and width 100, the offset is 95.276 and the new x is 1190.551
        // - 100 - 95.276 = 995.275.
        double rightOffset = oldPageWidth - (orgBoundsOfBoxE.getX() + orgBoundsOfBoxE.getWidth());
        expectedBounds = new Rectangle2D.Double(targetPageWidth - orgBoundsOfBoxE.getWidth() - rightOffset, orgBoundsOfBoxE.getY(),
                orgBoundsOfBoxE.getWidth(), orgBoundsOfBoxE.getHeight());
        assertSizeAndPosition(boxE, expectedBounds);
    }

    /**
     * Searches every page and rectangle in order and returns the first rectangle whose layout item
     * matches both the box name and the group name. If none matches it throws
     * IllegalArgumentException, so a misspelled name fails the test at once.
     */
    private Rectangle getBoxByName(String group, String name, List<Page> pages) {
        for (Page page : pages) {
            for (Rectangle box : page.getRectangles()) {
                DocumentAdapters.IBox iBox = box.getLayoutItem();
                if (name.equals(iBox.getBoxName()) && group.equals(iBox.getGroupName())) {
                    return box;
                }
            }
        }
        throw new IllegalArgumentException("Box " + group + "." + name + " does not exist");
    }


}
