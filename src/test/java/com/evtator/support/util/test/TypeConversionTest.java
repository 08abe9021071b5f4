package com.evtator.support.util.test;

import com.evtator.support.util.Base64;
import com.evtator.support.util.ConversionException;
import com.evtator.support.util.GetOpt;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.util.TypeConversion.JavaType;
import com.evtator.support.xml.XsDateTime;

import java.sql.Types;

import org.junit.Assert;
import org.junit.Test;

public class TypeConversionTest {

    @Test
    public void testNumbersAndBooleans() {
        Assert.assertEquals(Double.valueOf(1.5), TypeConversion.toDouble(" 1.5 "));
        Assert.assertNull(TypeConversion.toDouble(""));
        Assert.assertNull(TypeConversion.toDouble("1.5f"));
        Assert.assertEquals(Double.valueOf(11), TypeConversion.toDoubleEx("11"));
        Assert.assertEquals(Double.valueOf(Double.NEGATIVE_INFINITY), TypeConversion.toDoubleEx("-INF"));
        try {
            TypeConversion.toDoubleEx("abc");
            Assert.fail();
        } catch (ConversionException e) {
            // expected
        }
        Assert.assertEquals(Integer.valueOf(7), TypeConversion.toInteger(7L));
        Assert.assertEquals(85, TypeConversion.toInteger(0.85f * 100, 0));
        Assert.assertNull(TypeConversion.toInteger("x"));
        Assert.assertNull(TypeConversion.toInteger(1L << 40));
        Assert.assertEquals(-1L, TypeConversion.toLong(null, -1));
        Assert.assertEquals(Long.valueOf(12), TypeConversion.toLong("12.0"));
        Assert.assertEquals(Boolean.TRUE, TypeConversion.toBoolean("1"));
        Assert.assertNull(TypeConversion.toBoolean("maybe"));
        Assert.assertTrue(TypeConversion.toBoolean("maybe", true));
    }

    @Test
    public void testEqualsTypesAndDates() {
        Assert.assertTrue(TypeConversion.equals("100", 100));
        Assert.assertTrue(TypeConversion.equals(null, null));
        Assert.assertFalse(TypeConversion.equals(null, ""));
        Assert.assertTrue(TypeConversion.equals(2L, 2.0));
        Assert.assertFalse(TypeConversion.equals(1, 1.5));

        Assert.assertEquals(Integer.valueOf(3), TypeConversion.toType(int.class, "3"));
        Assert.assertEquals(Boolean.TRUE, TypeConversion.toType(boolean.class, "true"));
        Assert.assertEquals("3", TypeConversion.toType(String.class, 3));
        Assert.assertEquals(Thread.State.NEW, TypeConversion.toType(Thread.State.class, "NEW"));
        StringBuilder sb = new StringBuilder();
        Assert.assertSame(sb, TypeConversion.toType(CharSequence.class, sb));

        XsDateTime d = TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.DATE_TIME, 0L);
        Assert.assertEquals(0L, d.getTime());
        Assert.assertEquals(XsDateTime.XsDateTimeType.DATE, TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.DATE, "2002-02-10").getType());
        // ANY takes the type from the text
        Assert.assertEquals(1714979289000L, TypeConversion.toDate("2024-05-06T07:08:09Z").getTime());
        Assert.assertEquals(XsDateTime.XsDateTimeType.TIME, TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.ANY, "07:08:09").getType());
        Assert.assertEquals(XsDateTime.XsDateTimeType.DATE, TypeConversion.toXsDateTime(XsDateTime.XsDateTimeType.ANY, "2024-05-06+02:00").getType());
        Assert.assertEquals(Long.valueOf(5), TypeConversion.toJavaType(JavaType.get("long"), "5"));
        Assert.assertEquals(JavaType.XS_DATE_TIME, JavaType.get("xs-date-time"));
        Assert.assertEquals(Types.VARCHAR, TypeConversion.SQLType.get("varchar").getType());
    }

    @Test
    public void testBase64AndGetOpt() throws Exception {
        Assert.assertEquals("dXNlcjpwdw==", Base64.encode("user:pw"));
        Assert.assertEquals("\u00e4", Base64.decode(Base64.encode("\u00e4", "UTF-8"), "UTF-8"));
        Assert.assertArrayEquals(new byte[] { 1, 2, 3 }, Base64.decode(Base64.encode(new byte[] { 1, 2, 3 })));

        GetOpt go = new GetOpt("test", new String[] { "-vfxml", "-e", "UTF-8", "-x", "-i", "in.xml", "rest" }, "f:e:i:o:vh");
        StringBuilder seen = new StringBuilder();
        int ch;
        while ((ch = go.getopt()) != -1) {
            seen.append((char) ch).append('=').append(go.getOptarg()).append(' ');
        }
        Assert.assertEquals("v=null f=xml e=UTF-8 ?=null i=in.xml ", seen.toString());
    }
}
