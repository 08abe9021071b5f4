package com.evtator.support.util.test;

import com.evtator.support.cache.CacheService;
import com.evtator.support.cache.DefaultCachedTablesProvider;
import com.evtator.support.cache.XmlCacheService;
import com.evtator.support.context.Platform;
import com.evtator.support.context.impl.ContextImpl;
import com.evtator.support.service.LocalServiceLocator;
import com.evtator.support.util.Units;

import java.io.File;
import java.util.Locale;

import org.junit.Assert;
import org.junit.Test;

public class UnitsTest {

    @Test
    public void testConversions() throws Exception {
        Assert.assertEquals(72.0, Units.mm2point(25.4), 1e-9);
        Assert.assertEquals(25.4, Units.point2mm(72.0), 1e-9);
        Assert.assertEquals(300, Units.mm2Pixel(25.4, 1.0, 300.0));
        Assert.assertEquals(25.4, Units.pixel2mm(300.0, 1.0, 300.0), 1e-9);

        LocalServiceLocator.registerStatic(CacheService.class,
            new XmlCacheService(new File(UnitsTest.class.getResource("units.xml").toURI())));
        DefaultCachedTablesProvider tables = new DefaultCachedTablesProvider();
        // the cached tables are read in the locale of the current context
        Platform.setCurrentContext(new ContextImpl() {
            @Override
            public Locale getLocale() {
                return Locale.ENGLISH;
            }
        });
        Assert.assertEquals(1e6, Units.getConversionFactor("km", "mm", tables), 1e-6);
        Assert.assertEquals(1000, Units.getConversionFactor("km", "m", tables), 1e-9);
        Assert.assertEquals(0.001, Units.getConversionFactor("m", "km", tables), 1e-12);
        Assert.assertEquals(7200, Units.convertValue(2, "h", "s", tables), 1e-9);
        Assert.assertEquals(1, Units.getConversionFactor("x", "x", tables), 0);
        try {
            Units.getConversionFactor("h", "m", tables);
            Assert.fail("no common base unit");
        } catch (IllegalArgumentException e) {
            // expected
        }
        try {
            Units.getConversionFactor("km", "mile", tables);
            Assert.fail("undefined unit");
        } catch (IllegalArgumentException e) {
            Assert.assertTrue(e.getMessage().contains("mile"));
        } finally {
            Platform.setCurrentContext(null);
        }
    }
}
