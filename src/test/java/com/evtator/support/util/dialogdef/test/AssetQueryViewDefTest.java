package com.evtator.support.util.dialogdef.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evtator.support.util.LocalPlatformSupport;
import com.evtator.support.util.PlatformSupportInstance;
import com.evtator.support.util.dialogdef.AssetQueryViewDef;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.ColumnType;
import com.evtator.support.util.dialogdef.ErrorHandler;
import com.evtator.support.util.dialogdef.GalleryDef;
import com.evtator.support.util.dialogdef.LengthAttribute;
import com.evtator.support.util.dialogdef.SortOrder;
import com.evtator.support.util.dialogdef.TableDef;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.Xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AssetQueryViewDefTest
{
    private final List<String> errors = new ArrayList<>();
    private final ErrorHandler errorHandler = (descr, info) -> errors.add(descr);
    private Xml dialog;

    @Before
    public void setUp() throws Exception
    {
        LocalPlatformSupport.install();
        dialog = CXmlUtil.parse("<dialog xmlns:xe='http://www.evtator.com/xml/3.0.0/xmleditor'>"
                + "<asset-query-view key='list' type='table'>"
                + "<xe:table key='t' row-height='2mm' dflt-columns-sortable='true'>"
                + "<xe:column key='name' label='Name' width='12em' source='@name'/>"
                + "<xe:include-columns ref='common'/>"
                + "<xe:sorting><xe:sort-col key='name'/><xe:sort-col key='date' ascending='false'/></xe:sorting>"
                + "</xe:table></asset-query-view>"
                + "<xe:table-columns key='common'><xe:column key='date' type='date' width='80px'/>"
                + "<xe:column key='size' type='number' width='wide'/></xe:table-columns>"
                + "<asset-query-view key='shortcut' type='alias' ref='tiles'/>"
                + "<asset-query-view key='tiles' type='gallery'><gallery cell-width='1in' cell-height='120'>"
                + "<cell-item key='thumb' type='image'/></gallery></asset-query-view>"
                + "<asset-query-view key='broken' type='alias'/>"
                + "</dialog>");
    }

    @After
    public void tearDown()
    {
        PlatformSupportInstance.instance = null;
    }

    @Test
    public void testTableView()
    {
        AssetQueryViewDef view = new AssetQueryViewDef(dialog, "list", errorHandler);
        assertEquals(AssetQueryViewDef.Type.TABLE, view.type.getValue());
        TableDef table = view.getTableDef();
        assertEquals(8, table.rowHeight.getPx(null, 0));
        List<ColumnDef> columns = table.getColumns();
        assertEquals(3, columns.size());
        assertEquals("Name", columns.get(0).label.getValue());
        assertEquals(144, columns.get(0).width.getPx(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12), 0));
        assertEquals(ColumnType.DATE, columns.get(1).type.getValue());
        assertEquals(LengthAttribute.Unit.PX, columns.get(1).width.getUnit());
        // included columns take dflt-columns-sortable from their own element
        assertTrue(columns.get(0).isSortable.getValue());
        assertFalse(columns.get(2).isSortable.getValue());
        assertEquals(Arrays.asList(new SortOrder("name", true), new SortOrder("date", false)), view.getSorting());
        // "wide" is no length: reported, and the column keeps the default
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("wide"));
    }

    @Test
    public void testAliasAndGallery()
    {
        AssetQueryViewDef view = new AssetQueryViewDef(dialog, "shortcut", errorHandler);
        assertEquals(AssetQueryViewDef.Type.GALLERY, view.type.getValue());
        GalleryDef gallery = view.getGalleryDef();
        assertEquals(96, gallery.cellWidth.getPx(null, 0));
        assertEquals(120, gallery.cellHeight.getPx(null, 0));
        assertEquals("thumb", gallery.cellItemDefs.get(0).key.getValue());
        assertTrue(view.getSorting().isEmpty());

        AssetQueryViewDef broken = new AssetQueryViewDef(dialog, "broken", errorHandler);
        assertNull(broken.type.getValue());
        assertFalse(errors.isEmpty());
        try {
            broken.getTableDef();
            throw new AssertionError("table of an unresolved alias");
        } catch (IllegalStateException expected) {
            // no type
        }
    }
}
