/*
 * Tests QSort.QSortGrouping through its default constructor and its XML constructor. The mode
 * attribute selects the grouping mode, including mixed-case spellings such as min_Values. In auto
 * and none mode the grouping holds no group list. In the min and max modes each child group with a
 * value becomes a (name, value) pair, in document order. A group without a value names the
 * catch-all group instead and is not added to that list.
 */
package com.evtator.support.model.test;

import com.evtator.support.model.QSort;
import com.evtator.support.xml.CXmlUtil;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;
import org.xml.sax.SAXException;

public class QSortTest {

  /**
   * Test method for {@link QSort.QSortGrouping#QSortGrouping}.
   */
  @Test
  public void testDefaultConstructor() {
    // Without XML the mode is AUTO and groups stays null.
    QSort.QSortGrouping sortGrouping = new QSort.QSortGrouping();
    Assert.assertEquals( "default mode not correct", QSort.SortGroupingMode.AUTO, sortGrouping.mode );
    Assert.assertNull( "should not have groups in mode auto", sortGrouping.groups );
  }

  /**
   * Test method for {@link QSort.QSortGrouping#QSortGrouping(com.evtator.support.xml.AXml)}.
   */
  @Test
  public void testConstructorModeAuto() throws IOException, SAXException {
    // An explicit mode="auto" gives the same state as the default constructor.
    QSort.QSortGrouping sortGrouping = new QSort.QSortGrouping( CXmlUtil.parse( "<grouping mode=\"auto\"/>" ) );
    Assert.assertEquals( "default mode not correct", QSort.SortGroupingMode.AUTO, sortGrouping.mode );
    Assert.assertNull( "should not have groups in mode auto", sortGrouping.groups );
  }

  /**
   * Test method for {@link QSort.QSortGrouping#QSortGrouping(com.evtator.support.xml.AXml)}.
   */
  @Test
  public void testConstructorModeNone() throws IOException, SAXException {
    QSort.QSortGrouping sortGrouping = new QSort.QSortGrouping( CXmlUtil.parse( "<grouping mode=\"none\"/>" ) );
    Assert.assertEquals( "mode not correct", QSort.SortGroupingMode.NONE, sortGrouping.mode );
    Assert.assertNull( "should not have groups in mode none", sortGrouping.groups );
  }

  @Test
  public void testConstructorModeMinValues() throws IOException, SAXException {
    // Three group elements give two list entries: the third has no value attribute, so it is not
    // in groups but becomes nameGroupOther.
    QSort.QSortGrouping sortGrouping = new QSort.QSortGrouping( CXmlUtil.parse( "<grouping mode=\"min_Values\">" +
      "<group name=\"name1\" value=\"value1\"/><group name=\"name2\" value=\"value2\"/><group name=\"name_other\"/>" +
      "</grouping>" ) );
    Assert.assertEquals( "mode not correct", QSort.SortGroupingMode.MIN_VALUES, sortGrouping.mode );
    Assert.assertNotNull( "should have groups in mode min/max_value", sortGrouping.groups );
    Assert.assertEquals( "wrong number of groups", 2, sortGrouping.groups.size() );
    // Pairs keep the XML order; _1 is the group name and _2 its value.
    Assert.assertEquals( "wrong name for group 1", "name1", sortGrouping.groups.get( 0 )._1() );
    Assert.assertEquals( "wrong value for group 1", "value1", sortGrouping.groups.get( 0 )._2() );
    Assert.assertEquals( "wrong name for group 2", "name2", sortGrouping.groups.get( 1 )._1() );
    Assert.assertEquals( "wrong value for group 2", "value2", sortGrouping.groups.get( 1 )._2() );
    Assert.assertEquals( "wrong value for 'others' group", "name_other", sortGrouping.nameGroupOther );
  }

  @Test
  public void testConstructorModeMaxValues() throws IOException, SAXException {
    // The same groups as in the min test, so only the mode is expected to differ.
    QSort.QSortGrouping sortGrouping = new QSort.QSortGrouping( CXmlUtil.parse( "<grouping mode=\"max_Values\">" +
      "<group name=\"name1\" value=\"value1\"/><group name=\"name2\" value=\"value2\"/><group name=\"name_other\"/>" +
      "</grouping>" ) );
    Assert.assertEquals( "mode not correct", QSort.SortGroupingMode.MAX_VALUES, sortGrouping.mode );
    Assert.assertNotNull( "should have groups in mode min/max_value", sortGrouping.groups );
    Assert.assertEquals( "wrong number of groups", 2, sortGrouping.groups.size() );
    Assert.assertEquals( "wrong name for group 1", "name1", sortGrouping.groups.get( 0 )._1() );
    Assert.assertEquals( "wrong value for group 1", "value1", sortGrouping.groups.get( 0 )._2() );
    Assert.assertEquals( "wrong name for group 2", "name2", sortGrouping.groups.get( 1 )._1() );
    Assert.assertEquals( "wrong value for group 2", "value2", sortGrouping.groups.get( 1 )._2() );
    Assert.assertEquals( "wrong value for 'others' group", "name_other", sortGrouping.nameGroupOther );
  }

}
