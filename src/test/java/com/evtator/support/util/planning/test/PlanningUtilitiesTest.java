package com.evtator.support.util.planning.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.Sheet;
import com.evtator.support.util.planning.PlanningUtilities;
import com.evtator.support.util.planning.PlanningUtilities.InvariantPageProperties;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import org.junit.Test;

public class PlanningUtilitiesTest
{
    /** An issue with eight target pages (chained by next_idx, stored out of order) on two sheets. */
    private static Asset issue() throws Exception
    {
        StringBuilder xml = new StringBuilder("<asset id='1' type='issue.magazine'>"
                + "<asset_typing rel_type='target' element_idx='0'/><asset_element idx='0'/>");
        for (int page = 8; page >= 1; page--) {
            xml.append("<asset_element idx='").append(page).append("' parent_idx='0' next_idx='").append(page < 8 ? page + 1 : -1)
                    .append("' insert_before='i").append(page).append("'/>");
        }
        xml.append("<sheet sheet_idx='5' sorting='2' pages='4'/>"
                + "<sheet sheet_idx='4' sorting='1' pages='4' first_half_pages='2' second_half_pages='2'/></asset>");
        Asset asset = new Asset(CXmlUtil.parse(xml.toString()));
        // the data objects of the children, as a load from the database makes them
        for (AXml child = asset.xml().getFirstChild(); child != null; child = child.getNextSibling()) {
            switch (child.getNodeName()) {
                case AssetTyping.NODE_NAME: new AssetTyping(child); break;
                case Sheet.NODE_NAME: new Sheet(child); break;
                default: new AssetElement(child); break;
            }
        }
        return asset;
    }

    @Test
    public void testSheetsAndPageProperties() throws Exception
    {
        Asset asset = issue();
        StringBuilder order = new StringBuilder();
        for (Sheet sheet : PlanningUtilities.getSheetsOfTargetPages(asset)) {
            order.append(sheet.getSheetIdx());
        }
        // first halves of the outer sheet, the whole inner sheet, then the second halves
        assertEquals("44555544", order.toString());

        InvariantPageProperties[] props = PlanningUtilities.getPageProperties(asset);
        assertEquals(8, props.length);
        assertEquals("i1", props[0].insertBefore);
        assertEquals(1, props[0].sheetIdx);
        assertEquals(2, props[3].sheetIdx);

        InvariantPageProperties last = new InvariantPageProperties();
        last.insertBefore = "x";
        last.sheetIdx = 9;
        PlanningUtilities.applyPageProperties(asset, new InvariantPageProperties[] {props[0], last});
        AssetElement[] pages = PlanningUtilities.getChildElements(asset, AssetTyping.AssetRelType.TARGET);
        assertEquals("i1", pages[0].getInsertBefore());
        assertEquals("x", pages[7].getInsertBefore());
        assertArrayEquals(new String[] {"x", "x"}, new String[] {pages[1].getInsertBefore(), pages[6].getInsertBefore()});

        assertNull(PlanningUtilities.getPageProperties(new Asset(CXmlUtil.parse("<asset type='layout'/>"))));
    }
}
