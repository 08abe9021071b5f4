/*
 * Unit tests for the constraint-based layout. Each test wraps fixed-geometry adapter objects in
 * Page and Rectangle, attaches edge and size constraints built from Variable, calls
 * DynamicLayout.resolve and then asserts the resolved positions and sizes. setUp gives every test
 * a fresh 50 x 50 page. Each rectangle's adapter reports that page back through the enclosing
 * instance, so the page field must be set whenever a rectangle is asked for its page. The
 * intrinsic-size tests pass an IntrinsicSizeResolver callback that supplies the missing width or
 * height, and one test checks that resolving without such a callback fails.
 */
package com.evtator.support.layout.dynamiclayout.test;

import com.evtator.support.layout.dynamiclayout.DocumentAdapters;
import com.evtator.support.layout.dynamiclayout.DynamicLayout;
import com.evtator.support.layout.dynamiclayout.DynamicLayoutAttributes;
import com.evtator.support.layout.dynamiclayout.IntrinsicSizeResolver;
import com.evtator.support.layout.dynamiclayout.Page;
import com.evtator.support.layout.dynamiclayout.Rectangle;
import com.evtator.support.layout.dynamiclayout.Variable;
import com.evtator.support.xml.AXml;

import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test cases for DynamicLayout, Page, Rectangle, ...
 */
public class DynamicLayoutTest implements DynamicLayoutAttributes {
	/**
	 * Minimal page adapter with constant values: id "1", a 50 x 50 size, page number 1, sequence
	 * number 0, and 0.0 for any attribute name. Inside DynamicLayoutTest its name hides the
	 * package-level TestPage class.
	 */
	private class TestPage implements DocumentAdapters.IPage {
		@Override
		public String getId() {
			return "1";
		}

		@Override
		public DocumentAdapters.IPage getPage() {
			return this;
		}
	
		@Override
		public double getAttributeValue(String name) {
			return 0.0;
		}

		@Override
		public double getWidth() {
			// The expected coordinates in testConstraints and testCenterPositions are derived from
			// this 50 x 50 size, so changing it changes those expectations.
			return 50.0;
		}

		@Override
		public double getHeight() {
			return 50.0;
		}

		@Override
		public int getSequenceNumber() {
			return 0;
		}

		@Override
		public int getPageNumber() {
			return 1;
		}
	}

	/**
	 * Static counter shared by every TestRectangle in every test and never reset, so box ids keep
	 * rising over the whole run (b1, b2, ...) and stay unique.
	 */
	private static int boxIdCnt = 1;   // some arbitrary start id for test boxes
	/**
	 * Recreated before each test by setUp and set to null by tearDown; TestRectangle.getPage reads
	 * it through the enclosing instance.
	 */
	private Page page;

	/**
	 * Box adapter that reports the fixed position and size passed to its constructor, a constant
	 * group id of 1 and group name "group-name", and 0.0 for any attribute.
	 */
	private class TestRectangle implements DocumentAdapters.IBox {
		private final String name;
		private final double x;
		private final double y;
		private final double width;
		private final double height;
		private final int boxId;

		public TestRectangle(String name, double x, double y, double width, double height) {
			this.name = name;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			// Post-increment takes the current counter value for this box and advances the counter
			// for the next one.
			this.boxId = boxIdCnt++;
		}
		@Override
		public String getId() {
			// Ids are "b" followed by the counter value; for example, the third box created in the
			// run gets "b3".
			return "b" + boxId;
		}

		@Override
		public double getAttributeValue(String name) {
			return 0.0;
		}

		@Override
		public double getWidth() {
			return width;
		}

		@Override
		public double getHeight() {
			return height;
		}

		@Override
		public int getGroupId() {
			return 1;
		}

		@Override
		public String getGroupName() {
			return "group-name";
		}

		@Override
		public String getBoxName() {
			return name;
		}

		@Override
		public AXml getConstraintsXml() {
			// No XML constraints are supplied; every test adds its constraints in code through
			// Rectangle.addConstraint.
			return null;
		}

		@Override
		public DocumentAdapters.IPage getPage() {
			// Resolves against whatever page the test currently holds, so it depends on setUp
			// having run; after tearDown the field is null and this call would throw
			// NullPointerException.
			return DynamicLayoutTest.this.page.getLayoutItem();
		}

		@Override
		public double getX() {
			return x;
		}

		@Override
		public double getY() {
			return y;
		}

	}

	//----------------------------------------------------------------------------

	@Before
	public void setUp() {
		// Each test starts with a new Page wrapping a new 50 x 50 adapter, so rectangles added in
		// one test are not on the page of the next.
		page = new Page(new TestPage());
	}

	@After
	public void tearDown() {
		page = null;
	}

	//----------------------------------------------------------------------------

	@Test
	public void testGetterOfPage()  {
	    // The page identifier is expected to be "page", not the adapter's id "1".
	    testPage(page, 50.0, 50.0, "page");
	}

	@Test
	public  void testGetterOfRectangle() {
	    Rectangle rect = new Rectangle(new TestRectangle("rect123", 10.0, 20.0, 30.0, 40.0));
	    // The expected identifier is the group name and the box name joined by a dot.
	    testRect(rect, 10.0, 20.0, 30.0, 40.0, "group-name.rect123");
	}

	/**
	 * Lays out a 2 x 2 grid with 10-unit gaps to the page edges and between cells. Horizontally,
	 * 10 + w + 10 + w + 10 = 50 gives w = 10, so the left column sits at x = 10 and the right
	 * column at 10 + 10 + 10 = 30. The rows work out the same way vertically.
	 */
	@Test
	public  void testConstraints() {
	    Rectangle rect1 = new Rectangle(new TestRectangle("rectTopLeft", 5.0, 5.0, 5.0, 5.0));
	    Rectangle rect2 = new Rectangle(new TestRectangle("rectTopRight", 15.0, 5.0, 5.0, 5.0));
	    Rectangle rect3 = new Rectangle(new TestRectangle("rectBottomLeft", 5.0, 15.0, 5.0, 5.0));
	    Rectangle rect4 = new Rectangle(new TestRectangle("rectBottomRight", 15.0, 15.0, 5.0, 5.0));

	    final double expectedDistance = 10.0;

	    // Each edge constraint reads as edge = offset + other edge, here top(rect1) = 10 +
	    // top(page). A negative offset places an edge 10 units before the other, as in
	    // bottom(rect1) = top(rect3) - 10.
	    rect1.addConstraint(Variable.Edge.top(rect1).isEqualTo(expectedDistance).plus(Variable.Edge.top(page)));
	    rect1.addConstraint(Variable.Edge.bottom(rect1).isEqualTo(-expectedDistance).plus(Variable.Edge.top(rect3)));
	    rect1.addConstraint(Variable.Edge.left(rect1).isEqualTo(expectedDistance).plus(Variable.Edge.left(page)));
	    rect1.addConstraint(Variable.Edge.right(rect1).isEqualTo(-expectedDistance).plus(Variable.Edge.left(rect2)));
	    // The width and height equalities tie the cells together; without them, the edge chain
	    // fixes only the sum of the two widths in a row.
	    rect1.addConstraint(Variable.Size.width(rect1).isEqualTo(Variable.Size.width( rect2)));
	    rect1.addConstraint(Variable.Size.height(rect1).isEqualTo(Variable.Size.height( rect3)));

	    rect2.addConstraint(Variable.Edge.top(rect2).isEqualTo(expectedDistance).plus(Variable.Edge.top(page)));
	    rect2.addConstraint(Variable.Edge.bottom(rect2).isEqualTo(-expectedDistance).plus(Variable.Edge.top(rect4)));
	    rect2.addConstraint(Variable.Edge.left(rect2).isEqualTo(expectedDistance).plus(Variable.Edge.right(rect1)));
	    rect2.addConstraint(Variable.Edge.right(rect2).isEqualTo(-expectedDistance).plus(Variable.Edge.right(page)));

	    rect3.addConstraint(Variable.Edge.top(rect3).isEqualTo(expectedDistance).plus(Variable.Edge.bottom(rect1)));
	    rect3.addConstraint(Variable.Edge.bottom(rect3).isEqualTo(-expectedDistance).plus(Variable.Edge.bottom(page)));
	    rect3.addConstraint(Variable.Edge.left(rect3).isEqualTo(expectedDistance).plus(Variable.Edge.left(page)));
	    rect3.addConstraint(Variable.Edge.right(rect3).isEqualTo(-expectedDistance).plus(Variable.Edge.left(rect4)));

	    rect4.addConstraint(Variable.Edge.top(rect4).isEqualTo(expectedDistance).plus(Variable.Edge.bottom(rect2)));
	    rect4.addConstraint(Variable.Edge.bottom(rect4).isEqualTo(-expectedDistance).plus(Variable.Edge.bottom(page)));
	    rect4.addConstraint(Variable.Edge.left(rect4).isEqualTo(expectedDistance).plus(Variable.Edge.right(rect3)));
	    rect4.addConstraint(Variable.Edge.right(rect4).isEqualTo(-expectedDistance).plus(Variable.Edge.right(page)));
	    // Closes the bottom row and the right column the same way rect1's size constraints close
	    // the top row and the left column.
	    rect4.addConstraint(Variable.Size.width(rect4).isEqualTo(Variable.Size.width( rect3)));
	    rect4.addConstraint(Variable.Size.height(rect4).isEqualTo(Variable.Size.height( rect2)));

	    page.addRectangle(rect1);
	    page.addRectangle(rect2);
	    page.addRectangle(rect3);
	    page.addRectangle(rect4);


	    // create initial pre-condition: all rectangles have a width / height of 5

	    testPage(page, 50.0, 50.0, "page");
	    // Before resolve, each rectangle still reports the geometry passed to its adapter.
	    testRect(rect1, 5.0, 5.0, 5.0, 5.0, "group-name.rectTopLeft");
	    testRect(rect2, 15.0, 5.0, 5.0, 5.0, "group-name.rectTopRight");
	    testRect(rect3, 5.0, 15.0, 5.0, 5.0, "group-name.rectBottomLeft");
	    testRect(rect4, 15.0, 15.0, 5.0, 5.0, "group-name.rectBottomRight");

	    // solve the page and check result

	    DynamicLayout.resolve(page);

	    testPage(page, 50.0, 50.0, "page");
	    // These values follow from the grid arithmetic above: every cell is 10 x 10, with x and y
	    // each equal to 10 or 30.
	    testRect(rect1, 10.0, 10.0, 10.0, 10.0, "group-name.rectTopLeft");
	    testRect(rect2, 30.0, 10.0, 10.0, 10.0, "group-name.rectTopRight");
	    testRect(rect3, 10.0, 30.0, 10.0, 10.0, "group-name.rectBottomLeft");
	    testRect(rect4, 30.0, 30.0, 10.0, 10.0, "group-name.rectBottomRight");
	}

	/**
	 * Width is bound to the intrinsic width, which only the resolver callback provides. The
	 * callback sets it to 20, so the expected result is 20 wide and 10 high at (10, 10).
	 */
	@Test
	public  void testIntrinsicWidth() {
	    final TestRectangle testRect = new TestRectangle("rect", 5.0, 5.0, 5.0, 5.0);
	    final Rectangle rect = new Rectangle(testRect);
	    page.addRectangle(rect);

	    rect.addConstraint(Variable.Edge.top(rect).isEqualTo(10.0).plus(Variable.Edge.top(page)));
	    rect.addConstraint(Variable.Size.height(rect).isEqualTo(10.0));
	    rect.addConstraint(Variable.Edge.left(rect).isEqualTo(10.0).plus(Variable.Edge.left(page)));
	    rect.addConstraint(Variable.Size.width(rect).isEqualTo( Variable.Size.intrinsicWidth(rect)));

	    // create initial pre-condition

	    testRect(rect, 5.0, 5.0, 5.0, 5.0, "group-name.rect");

	    // solve the page and check result

	    final AtomicBoolean sizeResolverWasCalled = new AtomicBoolean(false);
	    // The AtomicBoolean is a mutable flag that the anonymous callback can set, because
	    // captured locals must be effectively final.
	    DynamicLayout.resolve(page, new IntrinsicSizeResolver() {
			@Override
			public void updateIntrinsicSizes(DynamicLayout.DynamicLayoutContext ctx, List<Rectangle> listOfRectangles) throws DynamicLayout.DynamicLayoutResolverException {
				sizeResolverWasCalled.set(true);

				// Finds the Rectangle that wraps this adapter through the context's page, and
				// checks that it is among the rectangles handed to the callback before supplying a
				// width.
				Rectangle rect = ctx.page.getRectangle(testRect);
				Assert.assertNotNull("Rectangle isn't part of the page", rect);
				Assert.assertTrue("Expected rectangle isn't part of the list of rectangles", listOfRectangles.contains(rect));

				// The value 20.0 becomes the intrinsic width that the width constraint is equated
				// to.
				rect.updateIntrinsicWidth(ctx, 20.0);
			}
	    });

	    // Fails the test if resolve succeeded without ever invoking the callback.
	    Assert.assertTrue("Callback-handler to update intrinsic size not executed", sizeResolverWasCalled.get());
	    testRect(rect, 10.0, 10.0, 20.0, 10.0, "group-name.rect");
	}

	/**
	 * Uses the same constraints as testIntrinsicWidth but resolves with no callback, which must
	 * fail with a DynamicLayoutResolverException naming the rectangle whose intrinsic width is
	 * unknown.
	 */
	@Test
	public  void testIntrinsicSizeWithoutResolver() {
	    final TestRectangle testRect = new TestRectangle("rect", 5.0, 5.0, 5.0, 5.0);
	    final Rectangle rect = new Rectangle(testRect);
	    page.addRectangle(rect);

	    rect.addConstraint(Variable.Edge.top(rect).isEqualTo(10.0).plus(Variable.Edge.top(page)));
	    rect.addConstraint(Variable.Size.height(rect).isEqualTo(10.0));
	    rect.addConstraint(Variable.Edge.left(rect).isEqualTo(10.0).plus(Variable.Edge.left(page)));
	    rect.addConstraint(Variable.Size.width(rect).isEqualTo( Variable.Size.intrinsicWidth(rect)));

	    // create initial pre-condition

	    testRect(rect, 5.0, 5.0, 5.0, 5.0, "group-name.rect");

	    // solve the page and check result

	    try {
		    DynamicLayout.resolve(page);
		    // Assert.fail throws AssertionError, which is an Error rather than an Exception, so
		    // the catch below does not swallow it.
		    Assert.fail("Resolving with intrinsic size succeeded without a callback handler");
	    } catch (Exception e) {
	    	Assert.assertTrue("Wrong exception type", e instanceof DynamicLayout.DynamicLayoutResolverException);
	    	// getGeometry must return the same rectangle that carries the intrinsic-width
	    	// constraint.
	    	Assert.assertEquals("Wrong geometry in exception", rect, ((DynamicLayout.DynamicLayoutResolverException)e).getGeometry());
	    }
	}

	/**
	 * Mirror of testIntrinsicWidth for height: the width is fixed at 10 and the callback supplies
	 * a height of 20, so the expected result is 10 x 20 at (10, 10).
	 */
	@Test
	public  void testIntrinsicHeight() {
	    final TestRectangle testRect = new TestRectangle("rect", 5.0, 5.0, 5.0, 5.0);
	    final Rectangle rect = new Rectangle(testRect);
	    page.addRectangle(rect);

	    rect.addConstraint(Variable.Edge.top(rect).isEqualTo(10.0).plus(Variable.Edge.top(page)));
	    rect.addConstraint(Variable.Size.height(rect).isEqualTo(Variable.Size.intrinsicHeight(rect)));
	    rect.addConstraint(Variable.Edge.left(rect).isEqualTo(10.0).plus(Variable.Edge.left(page)));
	    rect.addConstraint(Variable.Size.width(rect).isEqualTo( 10.0));

	    // create initial pre-condition

	    testRect(rect, 5.0, 5.0, 5.0, 5.0, "group-name.rect");

	    // solve the page and check result

	    final AtomicBoolean sizeResolverWasCalled = new AtomicBoolean(false);
	    DynamicLayout.resolve(page, new IntrinsicSizeResolver() {
			@Override
			public void updateIntrinsicSizes(DynamicLayout.DynamicLayoutContext ctx, List<Rectangle> listOfRectangles) throws DynamicLayout.DynamicLayoutResolverException {
				sizeResolverWasCalled.set(true);

				Rectangle rect = ctx.page.getRectangle(testRect);
				Assert.assertNotNull("Rectangle isn't part of the page", rect);
				Assert.assertTrue("Expected rectangle isn't part of the list of rectangles", listOfRectangles.contains(rect));

				rect.updateIntrinsicHeight(ctx, 20.0);
			}
	    });

	    Assert.assertTrue("Callback-handler to update intrinsic size not executed", sizeResolverWasCalled.get());
	    testRect(rect, 10.0, 10.0, 10.0, 20.0, "group-name.rect");
	}

	/**
	 * Centers a 10 x 10 rectangle on the page. With centerX and centerY equated to the page's, x =
	 * 50 / 2 - 10 / 2 = 20, and y = 20 likewise.
	 */
	@Test
	public  void testCenterPositions() {
	    Rectangle rect = new Rectangle(new TestRectangle("rect", 5.0, 5.0, 5.0, 5.0));
	    page.addRectangle(rect);

	    double expectedWidth = 10.0;
	    double expectedHeight = 10.0;
	    rect.addConstraint(Variable.Size.width(rect).isEqualTo( expectedWidth ));
	    rect.addConstraint(Variable.Size.height(rect).isEqualTo( expectedHeight ));
	    rect.addConstraint(Variable.Edge.centerX(rect).isEqualTo(Variable.Edge.centerX(page)));
	    rect.addConstraint(Variable.Edge.centerY(rect).isEqualTo(Variable.Edge.centerY(page)));

	    // create initial pre-condition: the rectangle is in the top-left corner and size 5 x 5

	    testRect(rect, 5.0, 5.0, 5.0, 5.0, "group-name.rect");

	    // solve the page and check result

	    final double expectedX = page.getWidth() / 2.0 - expectedWidth / 2.0;
		final double expectedY = page.getHeight() / 2.0 - expectedHeight / 2.0;
	    DynamicLayout.resolve(page);
	    testRect(rect, expectedX, expectedY, expectedWidth, expectedHeight, "group-name.rect");
	}


	//----------------------------------------------------------------------------

	private void testRect(Rectangle rect, double x, double y, double width, double height, String identifier) {
	    // Positions and sizes are doubles computed by the resolver, so they are compared with a
	    // tolerance of 0.0001.
	    Assert.assertEquals("X-Position is not equal to set value", x, rect.getX(), 0.0001);
	    Assert.assertEquals("Y-Position is not equal to set value", y, rect.getY(), 0.0001);
	    Assert.assertEquals("Width is not equal to set value", width, rect.getWidth(), 0.0001);
	    Assert.assertEquals("Height is not equal to set value", height, rect.getHeight(), 0.0001);

	    // The Dimension2D and Point2D views must agree with the scalar getters checked above.
	    Dimension2D dimension = rect.getDimension();
	    Point2D position = rect.getPosition();

	    Assert.assertEquals("X-Position is not equal to set value", x, position.getX(), 0.0001);
	    Assert.assertEquals("Y-Position is not equal to set value", y, position.getY(), 0.0001);
	    Assert.assertEquals("Width is not equal to set value", width, dimension.getWidth(), 0.0001);
	    Assert.assertEquals("Height is not equal to set value", height, dimension.getHeight(), 0.0001);
	    Assert.assertEquals("Identifier is invalid", identifier, rect.getIdentifier());
	}

	private void testPage(Page page, double width, double height, String identifier) {
	    // Page sizes are compared with zero tolerance, so they must match exactly.
	    Assert.assertEquals("Width is not equal to set value", width, page.getWidth(), 0.0);
	    Assert.assertEquals("Height is not equal to set value", height, page.getHeight(), 0.0);
	    Dimension2D dimension = page.getDimension();
	    Assert.assertEquals("Width is not equal to set value", width, dimension.getWidth(), 0.0);
	    Assert.assertEquals("Height is not equal to set value", height, dimension.getHeight(), 0.0);

	    Assert.assertEquals("Identifier is invalid", identifier, page.getIdentifier());
	}
}
