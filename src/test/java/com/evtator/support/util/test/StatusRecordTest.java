package com.evtator.support.util.test;

import com.evtator.support.util.StaticAverage;
import com.evtator.support.util.StatusRecord;
import com.evtator.support.util.StatusRecordReadHD;
import com.evtator.support.util.Timer;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class StatusRecordTest {

    @Test
    public void testMinuteAveragesToXml() {
        StatusRecord rec = new StatusRecord("cpu", "load", null, new String[] { "user" }, 60, 60, 24);
        // 60 seconds 1..60, and the 61st entry closes the first minute
        for (int i = 1; i <= 61; i++) {
            rec.putEntry(i * 1000L, i);
        }
        AXml xml = rec.toXml(0, 1, 0);
        Assert.assertEquals("user", xml.get("components.component@title"));
        AXml entry = xml.find("entries.entry");
        Assert.assertEquals("minutes", xml.get("entries@level"));
        Assert.assertEquals("30.5", entry.getAttr("value1"));
        Assert.assertEquals("1.0", entry.getAttr("min1"));
        Assert.assertEquals("60.0", entry.getAttr("max1"));
        Assert.assertArrayEquals(new float[] { 61 }, rec.getLastNoneEmptyValues(), 0f);
        float[][] seconds = rec.toArraySeconds();
        StatusRecord copy = rec.clone();
        rec.putEntry(62000L, 9);
        Assert.assertArrayEquals(seconds, copy.toArraySeconds());
    }

    @Test
    public void testRecordFromHdLines() throws Exception {
        StatusRecordReadHD line = new StatusRecordReadHD("20240105-13:07, mem, [1.5/0.5/2.5];, [x/1/2];");
        Assert.assertEquals(2024, line.year);
        Assert.assertEquals(0, line.month);
        Assert.assertEquals(13, line.hour);
        Assert.assertEquals(7, line.min);
        Assert.assertEquals("mem", line.name);
        Assert.assertArrayEquals(new float[] { 1.5f, 0.5f, 2.5f }, line.values.get(0), 0f);
        Assert.assertTrue(Float.isNaN(line.values.get(1)[0]));

        List<StatusRecordReadHD> minutes = Arrays.asList(line);
        StatusRecord rec = new StatusRecord("mem", "memory", "info", new String[] { "used", "free" }, 60, 60, 24,
            new ArrayList<StatusRecordReadHD>(), minutes);
        AXml entry = rec.toXml(0, 1, 0).find("entries.entry");
        Assert.assertEquals("1.5", entry.getAttr("value1"));
        Assert.assertEquals("2.5", entry.getAttr("max1"));
        Assert.assertEquals("NaN", entry.getAttr("value2"));
    }

    @Test
    public void testAveragesAndTimer() {
        StaticAverage a = new StaticAverage();
        a.addMeasurementPoint(2);
        a.addMeasurementPoint(4);
        a.addMeasurementPoint(6);
        StaticAverage b = new StaticAverage();
        b.addMeasurementPoint(10);
        a.merge(b);
        Assert.assertEquals(5.5f, a.get().average, 1e-6f);
        Assert.assertEquals(10f, a.getAndReset().max, 0f);
        Assert.assertEquals(0f, a.get().average, 0f);

        Timer timer = Timer.instance("StatusRecordTest");
        timer.start("step");
        try {
            timer.start("step");
            Assert.fail("step is running");
        } catch (IllegalStateException e) {
            // expected
        }
        timer.end("step");
        Assert.assertSame(timer, Timer.getTimer("StatusRecordTest"));
    }
}
