/*
 * Unit tests for QExpr: the initial lhs, rhs, operator and facet control after each constructor,
 * the facet control setter and getter, and normaliseExpression. The normalisation tests pin down
 * its contract. A QColumn on the right is moved to the left, with a comparison operator mirrored.
 * A QColumn already on the left changes nothing and returns true. With no QColumn, or with an
 * operator such as LIKE that has no mirror, it returns false and leaves the expression as built.
 * Each test builds fresh QExpr objects and checks both sides by identity with assertSame.
 */
package com.evtator.support.model.test;

import com.evtator.support.model.QColumn;
import com.evtator.support.model.QExpr;
import com.evtator.support.model.QPart;
import com.evtator.support.model.SchemaDefinition;

import org.junit.Assert;
import org.junit.Test;

public class QExprTest {

  /**
   * Test method for {@link QExpr}.
   */
  @Test
  public void testQExpr() {
    // The no-argument constructor leaves both sides and the facet control null and sets the
    // operator to "=".
    QExpr qe = new QExpr();
    Assert.assertNull( "Left Hand Side not null on creation", qe.lhs );
    Assert.assertNull( "Right Hand Side not null on creation", qe.rhs );
    Assert.assertNull( "Fact Control not null on creation", qe.getFacetControl() );
    Assert.assertEquals( "Default operator is not '='", "=", qe.op );
  }

  /**
   * Test method for {@link QExpr#QExpr(Object, Object)}.
   */
  @Test
  public void testQExprObjectObject() {
    Object expectedLHS = new Object();
    Object expectedRHS = new Object();
    // The two-argument constructor stores both operands as given and also defaults the operator to
    // "=".
    QExpr qe = new QExpr( expectedLHS, expectedRHS );
    Assert.assertSame( "Left Hand Side not correct on creation", expectedLHS, qe.lhs );
    Assert.assertSame( "Right Hand Side not correct on creation", expectedRHS, qe.rhs );
    Assert.assertNull( "Fact Control not null on creation", qe.getFacetControl() );
    Assert.assertEquals( "Default operator is not '='", "=", qe.op );
  }

  /**
   * Test method for {@link QExpr#QExpr(Object, String, Object)}.
   */
  @Test
  public void testQExprObjectStringObject() {
    Object expectedLHS = new Object();
    Object expectedRHS = new Object();
    String expectedOp = "<=";
    QExpr qe = new QExpr( expectedLHS, expectedOp, expectedRHS );
    Assert.assertSame( "Left Hand Side not correct on creation", expectedLHS, qe.lhs );
    Assert.assertSame( "Right Hand Side not correct on creation", expectedRHS, qe.rhs );
    Assert.assertNull( "Fact Control not null on creation", qe.getFacetControl() );
    Assert.assertEquals( "Operator on creation", expectedOp, qe.op );
  }

  /**
   * Test method for {@link QExpr#normaliseExpression()}.
   */
  @Test
  public void testNormaliseExpressionExpressionAlreadyNormalised() {
    // A QColumn with a null part and a null column definition is enough, as these tests rely on
    // the QColumn type alone; the casts select the constructor overload for the two null
    // arguments.
    QColumn expectedLHS = new QColumn( ( QPart ) null, ( SchemaDefinition.ColumnDefinition ) null );
    Object expectedRHS = new Object();
    String expectedOp = "<=";
    QExpr qe = new QExpr( expectedLHS, expectedOp, expectedRHS );

    // Already normalised, because the QColumn sits on the left: true is returned and no field
    // changes.
    boolean result = qe.normaliseExpression();
    Assert.assertTrue( "normaliseExpression returned wrong value", result );
    Assert.assertSame( "Left Hand Side modified after normaliseExpression", expectedLHS, qe.lhs );
    Assert.assertSame( "Right Hand Side modified after normaliseExpression", expectedRHS, qe.rhs );
    Assert.assertNull( "Fact Control modified after normaliseExpression", qe.getFacetControl() );
    Assert.assertEquals( "Operator modified after normaliseExpression", expectedOp, qe.op );
  }

  /**
   * Test method for {@link QExpr#normaliseExpression()}.
   */
  @Test
  public void testNormaliseExpressionExpressionCannotNormaliseExpression() {
    Object expectedLHS = new Object();
    Object expectedRHS = new Object();
    String expectedOp = "<=";
    QExpr qe = new QExpr( expectedLHS, expectedOp, expectedRHS );

    // Neither side is a QColumn, so nothing can be moved to the left and false is returned.
    boolean result = qe.normaliseExpression();
    Assert.assertFalse( "normaliseExpression returned wrong value", result );
    Assert.assertSame( "Left Hand Side modified after normaliseExpression", expectedLHS, qe.lhs );
    Assert.assertSame( "Right Hand Side modified after normaliseExpression", expectedRHS, qe.rhs );
    Assert.assertNull( "Fact Control modified after normaliseExpression", qe.getFacetControl() );
    Assert.assertEquals( "Operator modified after normaliseExpression", expectedOp, qe.op );
  }

  /**
   * Test method for {@link QExpr#normaliseExpression()}.
   * If the QColumn is in the rhs and can't be changed, the operator
   * must be reverted and that reversal has to work with it. If not,
   * the normaliseExpression must return false as it can't normalise this
   * QExpr instance.
   */
  @Test
  public void testNormaliseExpressionExpressionCannotRevertOperator() {
    Object expectedLHS = new Object();
    QColumn expectedRHS = new QColumn( ( QPart ) null, ( SchemaDefinition.ColumnDefinition ) null );
    String expectedOp = "LIKE";
    QExpr qe = new QExpr( expectedLHS, expectedOp, expectedRHS );

    // The column is on the right, but LIKE cannot be mirrored, so the sides are not swapped
    // either.
    boolean result = qe.normaliseExpression();
    // On failure no field changes, not even the sides alone.
    Assert.assertFalse( "normaliseExpression returned wrong value", result );
    Assert.assertSame( "Left Hand Side modified after normaliseExpression", expectedLHS, qe.lhs );
    Assert.assertSame( "Right Hand Side modified after normaliseExpression", expectedRHS, qe.rhs );
    Assert.assertNull( "Fact Control modified after normaliseExpression", qe.getFacetControl() );
    Assert.assertEquals( "Operator modified after normaliseExpression", expectedOp, qe.op );
  }

  /**
   * Test method for {@link QExpr#normaliseExpression()}.
   * Test with using Less Than operator.
   */
  @Test
  public void testNormaliseExpressionWithLesserThanOperator() {
    QColumn expectedLHS = new QColumn( ( QPart ) null, ( SchemaDefinition.ColumnDefinition ) null );
    Object expectedRHS = new Object();
    String expectedOp = ">";
    // The names describe the expected result: expectedLHS is the QColumn, passed here as the right
    // operand, and expectedRHS is the plain value, so value < column must become column > value.
    QExpr qe = new QExpr( expectedRHS, "<", expectedLHS );

    boolean result = qe.normaliseExpression();
    Assert.assertTrue( "normaliseExpression returned wrong value", result );
    Assert.assertSame( "Left Hand Side is wrong after normaliseExpression", expectedLHS, qe.lhs );
    Assert.assertSame( "Right Hand Side is wrong after normaliseExpression", expectedRHS, qe.rhs );
    Assert.assertNull( "Fact Control is wrong after normaliseExpression", qe.getFacetControl() );
    Assert.assertEquals( "Wrong operator after normaliseExpression", expectedOp, qe.op );

    // The inclusive form mirrors the same way: value <= column becomes column >= value.
    expectedOp = ">=";
    qe = new QExpr( expectedRHS, "<=", expectedLHS );

    result = qe.normaliseExpression();
    Assert.assertTrue( "normaliseExpression returned wrong value", result );
    Assert.assertSame( "Left Hand Side is wrong after normaliseExpression", expectedLHS, qe.lhs );
    Assert.assertSame( "Right Hand Side is wrong after normaliseExpression", expectedRHS, qe.rhs );
    Assert.assertNull( "Fact Control is wrong after normaliseExpression", qe.getFacetControl() );
    Assert.assertEquals( "Wrong operator after normaliseExpression", expectedOp, qe.op );
  }

  /**
   * Test method for {@link QExpr#normaliseExpression()}.
   * Test with using Greater Than operator.
   */
  @Test
  public void testNormaliseExpressionWithGreaterThanOperator() {
    QColumn expectedLHS = new QColumn( ( QPart ) null, ( SchemaDefinition.ColumnDefinition ) null );
    Object expectedRHS = new Object();
    String expectedOp = "<";
    // The reverse of the previous test: value > column becomes column < value.
    QExpr qe = new QExpr( expectedRHS, ">", expectedLHS );

    boolean result = qe.normaliseExpression();
    Assert.assertTrue( "normaliseExpression returned wrong value", result );
    Assert.assertSame( "Left Hand Side is wrong after normaliseExpression", expectedLHS, qe.lhs );
    Assert.assertSame( "Right Hand Side is wrong after normaliseExpression", expectedRHS, qe.rhs );
    Assert.assertNull( "Fact Control is wrong after normaliseExpression", qe.getFacetControl() );
    Assert.assertEquals( "Wrong operator after normaliseExpression", expectedOp, qe.op );

    expectedOp = "<=";
    // value >= column becomes column <= value.
    qe = new QExpr( expectedRHS, ">=", expectedLHS );

    result = qe.normaliseExpression();
    Assert.assertTrue( "normaliseExpression returned wrong value", result );
    Assert.assertSame( "Left Hand Side is wrong after normaliseExpression", expectedLHS, qe.lhs );
    Assert.assertSame( "Right Hand Side is wrong after normaliseExpression", expectedRHS, qe.rhs );
    Assert.assertNull( "Fact Control is wrong after normaliseExpression", qe.getFacetControl() );
    Assert.assertEquals( "Wrong operator after normaliseExpression", expectedOp, qe.op );
  }

  /**
   * Test method for {@link QExpr#normaliseExpression()}.
   * Test with using Equal and Different operator.
   */
  @Test
  public void testNormaliseExpressionWithEqualAndDifferentOperator() {
    QColumn expectedLHS = new QColumn( ( QPart ) null, ( SchemaDefinition.ColumnDefinition ) null );
    Object expectedRHS = new Object();
    String expectedOp = "=";
    // "=" is symmetric, so only the sides swap and the operator is kept.
    QExpr qe = new QExpr( expectedRHS, expectedOp, expectedLHS );

    boolean result = qe.normaliseExpression();
    Assert.assertTrue( "normaliseExpression returned wrong value", result );
    Assert.assertSame( "Left Hand Side is wrong after normaliseExpression", expectedLHS, qe.lhs );
    Assert.assertSame( "Right Hand Side is wrong after normaliseExpression", expectedRHS, qe.rhs );
    Assert.assertNull( "Fact Control is wrong after normaliseExpression", qe.getFacetControl() );
    Assert.assertEquals( "Wrong operator after normaliseExpression", expectedOp, qe.op );

    expectedOp = "!=";
    // "!=" is kept as it is as well, while the sides swap.
    qe = new QExpr( expectedRHS, expectedOp, expectedLHS );

    result = qe.normaliseExpression();
    Assert.assertTrue( "normaliseExpression returned wrong value", result );
    Assert.assertSame( "Left Hand Side is wrong after normaliseExpression", expectedLHS, qe.lhs );
    Assert.assertSame( "Right Hand Side is wrong after normaliseExpression", expectedRHS, qe.rhs );
    Assert.assertNull( "Fact Control is wrong after normaliseExpression", qe.getFacetControl() );
    Assert.assertEquals( "Wrong operator after normaliseExpression", expectedOp, qe.op );

    // "<>" holds both brackets and is symmetric too, so it stays "<>".
    qe = new QExpr( expectedRHS, "<>", expectedLHS );
    Assert.assertTrue( "normaliseExpression returned wrong value", qe.normaliseExpression() );
    Assert.assertSame( "Left Hand Side is wrong after normaliseExpression", expectedLHS, qe.lhs );
    Assert.assertEquals( "Wrong operator after normaliseExpression", "<>", qe.op );
  }

  /**
   * Test method for {@link QExpr#getFacetControl()} and
   * {@link QExpr#setFacetControl(String)}.
   */
  @Test
  public void testSetGetFacetControl() {
    String expectedFC = "TestString";
    QExpr qe = new QExpr();
    // The getter must return the same reference given to the setter, checked with assertSame
    // rather than equality.
    qe.setFacetControl( expectedFC );
    Assert.assertSame( "getFacetControl didn't return the same instance as the one given in setFacetControl",
                       expectedFC, qe.getFacetControl() );
  }
}
