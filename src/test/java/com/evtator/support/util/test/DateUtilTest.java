package com.evtator.support.util.test;

import com.evtator.support.util.CronPattern;
import com.evtator.support.util.DateFormatUtil;
import com.evtator.support.util.DateInfo;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Assert;
import org.junit.Test;

public class DateUtilTest {

    private static Date date(int year, int month, int day, int hour, int minute, int second) {
        return new GregorianCalendar(year, month - 1, day, hour, minute, second).getTime();
    }

    @Test
    public void testCronPattern() {
        Assert.assertTrue(CronPattern.isValid("*/15 8-18 * * 1-5"));
        Assert.assertTrue(CronPattern.isValid("0,30 * 1 1 0"));
        Assert.assertFalse(CronPattern.isValid("60 * * * *"));
        Assert.assertFalse(CronPattern.isValid("* * * *"));

        // Sunday 10.02.2002 10:13:57
        Date start = date(2002, 2, 10, 10, 13, 57);
        Assert.assertEquals(date(2002, 2, 10, 12, 30, 0), CronPattern.nextDate(start, "30 12 * * *"));
        Assert.assertEquals(date(2002, 2, 11, 9, 0, 0), CronPattern.nextDate(start, "0 9 * * 1"));
        Assert.assertEquals(date(2002, 3, 1, 0, 0, 0), CronPattern.nextDate(start, "0 0 1 * *"));
    }

    @Test
    public void testFormatAndOffset() {
        Date d = new Date(1013336037000L); // 2002-02-10T10:13:57Z
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Assert.assertEquals("2002-02-10, 10:13", DateFormatUtil.format(d, ":yyyy-MM-dd", ":HH:mm", utc, Locale.ENGLISH));
        Assert.assertEquals("10:13:57", DateFormatUtil.format(d, "none", ":HH:mm:ss", utc, Locale.ENGLISH));
        Assert.assertEquals("today", DateFormatUtil.format(new Date(), "relative-short", "none", Locale.ENGLISH));
        Date tomorrow = new Date(System.currentTimeMillis() + 24 * 3600 * 1000L);
        Assert.assertTrue(DateFormatUtil.format(tomorrow, "relative-long", "short", Locale.ENGLISH).startsWith("tomorrow, "));

        long now = System.currentTimeMillis();
        Assert.assertEquals("in 0 years 0 months 2 days 3 hours 0 minutes",
            DateFormatUtil.formatOffset(new Date(now + 51 * 3600000L + 30000L), Locale.ENGLISH));
        Assert.assertEquals("0 years 0 months 0 days 1 hours 30 minutes ago",
            DateFormatUtil.formatOffset(new Date(now - (90 * 60 + 30) * 1000L), Locale.ENGLISH));
    }

    @Test
    public void testZoneNotKeptByCachedFormats() {
        Date d = new Date(1013336037000L);
        DateFormatUtil.format(d, "short", "short", TimeZone.getTimeZone("Pacific/Kiritimati"), Locale.GERMAN);
        String expected = DateFormat.getDateInstance(DateFormat.SHORT, Locale.GERMAN).format(d) + ", "
            + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.GERMAN).format(d);
        Assert.assertEquals(expected, DateFormatUtil.format(d, "short", "short", null, Locale.GERMAN));
    }

    @Test
    public void testDateInfo() {
        long before = System.currentTimeMillis();
        DateInfo relative = new DateInfo("n+01.00.0000 02:30");
        Assert.assertEquals(DateInfo.Type.RELATIVE_NOW, relative.type);
        Assert.assertEquals(1, relative.relativeSign);
        long expected = before + (24 * 60 + 150) * 60000L;
        Assert.assertTrue(Math.abs(relative.absoluteDate.getTime() - expected) < 120000L);

        DateInfo midnight = new DateInfo("m-01.00.0000 00:00", 6, 15);
        Calendar cal = new GregorianCalendar();
        cal.add(Calendar.DAY_OF_YEAR, -1);
        cal.set(Calendar.HOUR_OF_DAY, 6);
        cal.set(Calendar.MINUTE, 15);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Assert.assertEquals(cal.getTime(), midnight.absoluteDate);

        DateInfo absolute = new DateInfo("2002-02-10T10:13:57Z");
        Assert.assertEquals(DateInfo.Type.ABSOLUTE, absolute.type);
        Assert.assertEquals(1013336037000L, absolute.absoluteDate.getTime());
        try {
            new DateInfo("n*01.00.0000 00:00");
            Assert.fail("sign expected");
        } catch (IllegalArgumentException e) {
            // expected
        }
    }
}
