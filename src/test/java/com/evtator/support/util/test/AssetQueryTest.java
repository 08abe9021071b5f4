package com.evtator.support.util.test;

import com.evtator.support.util.XMLAssetQueryBase;
import com.evtator.support.xml.Xml;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;

public class AssetQueryTest {

    @Test
    public void testQueryXml() {
        XMLAssetQueryBase query = new XMLAssetQueryBase("search");
        query.addCondition("evtator:asset.type", "picture.");
        Xml or = query.createOr();
        query.addCondition(or, "evtator:asset.name", XMLAssetQueryBase.Op.LIKE, "A*");
        query.addIsNullCondition(or, "evtator:asset.domain");
        query.addInCondition("evtator:asset.id", Arrays.asList(1, 2, 3), ',');
        query.addInCondition("evtator:asset.state", Collections.singletonList(5), ',');
        query.addSorting("evtator:asset.name", false);
        query.setQueryMode(XMLAssetQueryBase.QueryMode.HISTORY);

        XMLAssetQueryBase.TreeQuery tree = query.createChildTreeQuery();
        tree.addStartAsset(10);
        tree.addStartAsset(11, 2);
        tree.addRelFilter("user.");

        Xml xml = query.getSearchXml();
        Assert.assertEquals("asset", xml.getAttr("type"));
        Assert.assertEquals("history", xml.getAttr("query-mode"));
        Assert.assertEquals(XMLAssetQueryBase.QueryMode.HISTORY, query.getQueryMode());
        Assert.assertEquals("search", query.toString());

        Xml cond = xml.find("condition");
        Assert.assertEquals("picture.", cond.getAttr("value"));
        Assert.assertNull(cond.getAttr("op"));
        Assert.assertEquals("LIKE", xml.find("or.condition").getAttr("op"));
        Assert.assertEquals("ISNULL", xml.find("or.condition").getNextSiblingElement().getAttr("op"));
        Assert.assertFalse(XMLAssetQueryBase.isEmptyCondition(xml.find("or.condition").getNextSiblingElement()));
        Xml in = cond.getNextSiblingElement().getNextSiblingElement();
        Assert.assertEquals("IN", in.getAttr("op"));
        Assert.assertEquals("1,2,3", in.getAttr("value"));
        Assert.assertEquals("=", in.getNextSiblingElement().getAttr("op"));
        Assert.assertEquals("false", xml.find("sortorders.order").getAttr("ascending"));

        Assert.assertEquals("true", xml.find("tree-query").getAttr("child"));
        Assert.assertNull(xml.find("tree-query").getAttr("parent"));
        Xml start = xml.find("tree-query.asset");
        Assert.assertEquals("10", start.getAttr("id"));
        Assert.assertNull(start.getAttr("version"));
        Assert.assertEquals("2", start.getNextSiblingElement().getAttr("version"));
        Assert.assertEquals("user.", xml.find("tree-query.rel-filter.asset-rel").getAttr("key"));

        query.clearSorting();
        Assert.assertNull(xml.find("sortorders"));
        query.setQueryMode(XMLAssetQueryBase.QueryMode.CURRENT);
        Assert.assertNull(xml.getAttr("query-mode"));
    }
}
