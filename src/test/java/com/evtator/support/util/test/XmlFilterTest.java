package com.evtator.support.util.test;

import com.evtator.model.corpus.impl.Unit;
import com.evtator.support.util.Match;
import com.evtator.support.util.XPathXmlFilter;
import com.evtator.support.util.XmlFilter;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.XMLSorter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class XmlFilterTest {

    private static List<AXml> items() throws Exception {
        AXml list = CXmlUtil.parse("<list><item id='1' type='a' size='5'/><item id='2' type='b' size='20'/>"
            + "<item id='3' type='a' size='30'/><other id='4' size='50'/></list>");
        List<AXml> result = new ArrayList<AXml>();
        for (AXml x = list.getFirstChildElement(); x != null; x = x.getNextSiblingElement()) {
            result.add(x);
        }
        return result;
    }

    private static String ids(Collection<? extends AXml> xmls) {
        StringBuilder sb = new StringBuilder();
        for (AXml x : xmls) {
            sb.append(x.getAttr("id"));
        }
        return sb.toString();
    }

    @Test
    public void testExpressionAndExampleFilters() throws Exception {
        List<AXml> items = items();
        Assert.assertEquals("234", ids(new XPathXmlFilter("=int(@size) > 10").filterXmls(items)));
        Assert.assertEquals("2", ids(new XPathXmlFilter(CXmlUtil.parse("<filter condition=\"=@type == 'b'\"/>")).filterXmls(items)));

        // by example: items must have type a, other elements are not filtered
        AXml example = CXmlUtil.parse("<filter><item type='a'/></filter>");
        Assert.assertEquals("134", ids(new XPathXmlFilter(example).filterXmls(items)));
        Assert.assertFalse(new XPathXmlFilter(example).accepts((AXml) null));
        XmlFilter qbe = new XmlFilter(example, true);
        Assert.assertFalse(qbe.matches(Collections.singletonList(items.subList(0, 2))));
        Assert.assertTrue(qbe.matches(Collections.singletonList(Arrays.asList(items.get(0), items.get(2)))));

        List<XMLSorter.XmlObject> objects = new ArrayList<XMLSorter.XmlObject>();
        for (final AXml x : items) {
            objects.add(() -> x);
        }
        List<XMLSorter.XmlObject> accepted = new XPathXmlFilter("=int(@size) <= 20").filterXmlObjects(objects);
        Assert.assertEquals(2, accepted.size());
        Assert.assertSame(items.get(1), accepted.get(1).getXml());
        Assert.assertEquals(4, XPathXmlFilter.noOpFilter().filterXmls(items).size());

        List<Unit> units = Arrays.asList(new Unit(CXmlUtil.parse("<unit unit='mm'/>")), new Unit(CXmlUtil.parse("<unit unit='km'/>")));
        List<Unit> km = new XPathXmlFilter("=@unit == 'km'").filterDataObjects(units);
        Assert.assertEquals(1, km.size());
        Assert.assertSame(units.get(1), km.get(0));
    }

    @Test
    public void testMatchConvertsToTargetType() {
        Assert.assertTrue(Match.lessThan(5).equals("3"));
        Assert.assertTrue(Match.greaterOrEqual(10L).equals("10"));
        Assert.assertTrue(Match.notEqual(1.5).equals(2));
        Assert.assertFalse(Match.greaterThan("b").equals("a"));
        Assert.assertFalse(Match.equal("abc").equals(null));
        Assert.assertTrue(Match.equal(null).equals(null));
    }
}
