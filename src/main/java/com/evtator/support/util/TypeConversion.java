package com.evtator.support.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Pattern;

import com.evtator.support.json.BJson;
import com.evtator.support.json.JsonString;
import com.evtator.support.xml.XsDateTime;
import com.evtator.support.xml.XsDuration;

/**
 * Static conversions between the value types used in XML attributes, headers, schema columns and
 * XPath: strings, numbers, booleans, dates and durations.
 * <p>
 * The plain methods return null when a value cannot be converted; the methods with a default
 * return the default instead.
 */
public final class TypeConversion {

    /** A decimal or scientific number, as XPath and Java write them (no type suffix, no hex). */
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    /** The Java type of a schema column, as named by its "javatype" attribute. */
    public enum JavaType {
        BOOLEAN, BYTES, DOUBLE, FLOAT, HEXSTRING, INTEGER, LONG, OBJECT, STRING, XS_DATE, XS_DATE_TIME, XS_DURATION, XS_TIME;

        /**
         * Looks a type up by name, ignoring case, and with '-' standing for '_' ("xs-date-time").
         * @throws IllegalArgumentException for an unknown name
         */
        public static JavaType get(String name) {
            return valueOf(name.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        }
    }

    /** The SQL type of a schema column, as named by its "sqltype" attribute. */
    public enum SQLType {
        BIGINT(Types.BIGINT), BINARY(Types.BINARY), BIT(Types.BIT), BLOB(Types.BLOB), BOOLEAN(Types.BOOLEAN),
        CHAR(Types.CHAR), CLOB(Types.CLOB), DATE(Types.DATE), DECIMAL(Types.DECIMAL), DOUBLE(Types.DOUBLE),
        FLOAT(Types.FLOAT), INTEGER(Types.INTEGER), LONGVARBINARY(Types.LONGVARBINARY),
        LONGVARCHAR(Types.LONGVARCHAR), NCHAR(Types.NCHAR), NCLOB(Types.NCLOB), NUMERIC(Types.NUMERIC),
        NVARCHAR(Types.NVARCHAR), REAL(Types.REAL), SMALLINT(Types.SMALLINT), TIME(Types.TIME),
        TIMESTAMP(Types.TIMESTAMP), TINYINT(Types.TINYINT), VARBINARY(Types.VARBINARY), VARCHAR(Types.VARCHAR);

        private final int type;

        SQLType(int type) {
            this.type = type;
        }

        /** Returns the java.sql.Types code. */
        public int getType() {
            return type;
        }

        /**
         * Looks a type up by name, ignoring case.
         * @throws IllegalArgumentException for an unknown name
         */
        public static SQLType get(String name) {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }
    }

    private TypeConversion() {
    }

    /** Returns the text of a value: null stays null, a Date is written in ISO 8601. */
    public static String toString(Object o) {
        if (o == null || o instanceof String) return (String) o;
        if (o instanceof Date && !(o instanceof XsDateTime)) return XsDateTime.fromDate((Date) o).toString();
        return o.toString();
    }

    public static String toString(Object o, String defaultValue) {
        return o == null ? defaultValue : toString(o);
    }

    /**
     * true/false, 1/0 and yes/no (any case) and numbers (non-zero is true) convert; anything else
     * gives null.
     */
    public static Boolean toBoolean(Object o) {
        if (o == null || o instanceof Boolean) return (Boolean) o;
        if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            return d != 0 && !Double.isNaN(d);
        }
        String s = o.toString().trim();
        if (s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes")) return Boolean.TRUE;
        if (s.equalsIgnoreCase("false") || s.equals("0") || s.equalsIgnoreCase("no")) return Boolean.FALSE;
        return null;
    }

    public static boolean toBoolean(Object o, boolean defaultValue) {
        Boolean b = toBoolean(o);
        return b != null ? b : defaultValue;
    }

    /** Returns null for null, non-numbers and numbers outside the int range. Decimals are truncated. */
    public static Integer toInteger(Object o) {
        if (o == null || o instanceof Integer) return (Integer) o;
        Long l = toLong(o);
        if (l == null || l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) return null;
        return l.intValue();
    }

    public static int toInteger(Object o, int defaultValue) {
        Integer i = toInteger(o);
        return i != null ? i : defaultValue;
    }

    /**
     * Numbers are truncated, a Date gives its milliseconds, a boolean 1 or 0, and a string is parsed
     * as a whole or decimal number. Anything else gives null.
     */
    public static Long toLong(Object o) {
        if (o == null || o instanceof Long) return (Long) o;
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            return Double.isNaN(d) || Double.isInfinite(d) ? null : (long) d;
        }
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof Date) return ((Date) o).getTime();
        if (o instanceof Boolean) return (Boolean) o ? 1L : 0L;
        String s = o.toString().trim();
        try {
            return Long.valueOf(s.startsWith("+") ? s.substring(1) : s);
        } catch (NumberFormatException e) {
            if (!NUMBER.matcher(s).matches()) return null;
            try {
                return new BigDecimal(s).longValueExact();
            } catch (ArithmeticException e2) {
                return toLong(Double.valueOf(s));
            }
        }
    }

    public static long toLong(Object o, long defaultValue) {
        Long l = toLong(o);
        return l != null ? l : defaultValue;
    }

    public static Float toFloat(Object o) {
        if (o == null || o instanceof Float) return (Float) o;
        Double d = toDouble(o);
        return d != null ? d.floatValue() : null;
    }

    public static float toFloat(Object o, float defaultValue) {
        Float f = toFloat(o);
        return f != null ? f : defaultValue;
    }

    /**
     * Numbers, booleans (1 or 0) and numeric strings (also "NaN" and "Infinity") convert; anything
     * else, including the empty string, gives null.
     */
    public static Double toDouble(Object o) {
        if (o == null || o instanceof Double) return (Double) o;
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof Boolean) return (Boolean) o ? 1.0 : 0.0;
        String s = o.toString().trim();
        String u = s.startsWith("+") || s.startsWith("-") ? s.substring(1) : s;
        if (!NUMBER.matcher(s).matches() && !u.equals("NaN") && !u.equals("Infinity")) return null;
        return Double.valueOf(s);
    }

    public static double toDouble(Object o, double defaultValue) {
        Double d = toDouble(o);
        return d != null ? d : defaultValue;
    }

    /**
     * Like {@link #toDouble(Object)}, with XPath's "INF" and "-INF", for arithmetic and comparison.
     * @throws ConversionException when the value is not a number
     */
    public static Double toDoubleEx(Object o) {
        if (o == null) return null;
        Double d = toDouble(o);
        if (d != null) return d;
        String s = o.toString().trim();
        if (s.equals("INF")) return Double.POSITIVE_INFINITY;
        if (s.equals("-INF")) return Double.NEGATIVE_INFINITY;
        throw new ConversionException("Cannot convert '" + s + "' to a number");
    }

    /** A Date stays, a number is read as milliseconds, a string as an ISO 8601 date or time. */
    public static Date toDate(Object o) {
        if (o == null || o instanceof Date) return (Date) o;
        if (o instanceof Number) return new Date(((Number) o).longValue());
        return toXsDateTime(XsDateTime.XsDateTimeType.ANY, o);
    }

    /**
     * An XsDateTime or Date is cast to the type, a Long read as milliseconds, anything else parsed
     * from its text.
     */
    public static XsDateTime toXsDateTime(XsDateTime.XsDateTimeType type, Object o) {
        if (o == null) return null;
        if (o instanceof Date) return XsDateTime.fromDate(type, (Date) o);
        if (o instanceof Long) return XsDateTime.fromMilliseconds(type, (Long) o);
        String s = o.toString().trim();
        if (type == XsDateTime.XsDateTimeType.ANY) // ANY has no pattern: the text decides
            type = s.indexOf('T') > 0 ? XsDateTime.XsDateTimeType.DATE_TIME
                    : s.indexOf(':') == 2 ? XsDateTime.XsDateTimeType.TIME : XsDateTime.XsDateTimeType.DATE;
        return XsDateTime.fromString(type, s);
    }

    public static XsDuration toXsDuration(Object o) {
        if (o == null || o instanceof XsDuration) return (XsDuration) o;
        return XsDuration.parse(o.toString().trim());
    }

    /**
     * Null-safe equality that also holds across types when the texts are equal ("100" and 100),
     * as the keys of data objects hash their values' texts, and between numbers of equal value
     * (2 and 2.0), as XPath compares them.
     */
    public static boolean equals(Object o1, Object o2) {
        if (o1 == o2) return true;
        if (o1 == null || o2 == null) return false;
        if (o1 instanceof Number && o2 instanceof Number) {
            if (isIntegral(o1) && isIntegral(o2)) return ((Number) o1).longValue() == ((Number) o2).longValue();
            return ((Number) o1).doubleValue() == ((Number) o2).doubleValue();
        }
        return o1.equals(o2) || o1.toString().equals(o2.toString());
    }

    private static boolean isIntegral(Object o) {
        return o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte;
    }

    /** Sets the ISO 8601 calendar: proleptic Gregorian, weeks start on Monday, week 1 has 4 days. */
    public static void setISO8601Defaults(SimpleDateFormat format) {
        GregorianCalendar calendar = new GregorianCalendar(format.getTimeZone(), Locale.ROOT);
        calendar.setGregorianChange(new Date(Long.MIN_VALUE));
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setMinimalDaysInFirstWeek(4);
        format.setCalendar(calendar);
    }

    /**
     * Converts to a field or parameter type: primitives and their boxes, String, numbers, dates,
     * JSON text, enums, and classes with a static valueOf(String) or a String constructor. A value
     * that is already an instance, or that cannot be converted, is returned unchanged.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T> T toType(Class<T> c, Object o) {
        if (o == null || c == null || c.isInstance(o)) return (T) o;
        Object r;
        if (c == String.class) r = toString(o);
        else if (c == Integer.class || c == int.class) r = toInteger(o);
        else if (c == Long.class || c == long.class) r = toLong(o);
        else if (c == Double.class || c == double.class) r = toDouble(o);
        else if (c == Float.class || c == float.class) r = toFloat(o);
        else if (c == Boolean.class || c == boolean.class) r = toBoolean(o);
        else if (c == Short.class || c == short.class) r = toInteger(o) != null && toInteger(o) == toInteger(o).shortValue() ? Short.valueOf(toInteger(o).shortValue()) : null;
        else if (c == Byte.class || c == byte.class) r = toInteger(o) != null && toInteger(o) == toInteger(o).byteValue() ? Byte.valueOf(toInteger(o).byteValue()) : null;
        else if (c == Character.class || c == char.class) r = toString(o).isEmpty() ? null : toString(o).charAt(0);
        else if (c == BigDecimal.class) r = toDouble(o) != null ? BigDecimal.valueOf(toDouble(o)) : null;
        else if (c == BigInteger.class) r = NUMBER.matcher(toString(o).trim()).matches() ? new BigDecimal(toString(o).trim()).toBigInteger() : toLong(o) != null ? BigInteger.valueOf(toLong(o)) : null;
        else if (c == XsDateTime.class) r = toXsDateTime(XsDateTime.XsDateTimeType.ANY, o);
        else if (c == Date.class) r = toDate(o);
        else if (c == XsDuration.class) r = toXsDuration(o);
        else if (c == byte[].class) r = toString(o).getBytes(StandardCharsets.UTF_8);
        else if (c == JsonString.class || c == BJson.class) r = new BJson(toString(o));
        else if (c.isEnum()) r = Enum.valueOf((Class) c, toString(o));
        else r = fromString(c, o);
        return (T) (r != null ? r : o);
    }

    /** Builds an instance from the value's text by a static valueOf(String) or a String constructor. */
    private static Object fromString(Class<?> c, Object o) {
        if (!(o instanceof String)) return null;
        try {
            Method m = c.getMethod("valueOf", String.class);
            if (Modifier.isStatic(m.getModifiers()) && c.isAssignableFrom(m.getReturnType())) return m.invoke(null, o);
        } catch (NoSuchMethodException e) {
            // try the constructor
        } catch (Exception e) {
            throw new ConversionException("Cannot convert '" + o + "' to " + c.getName(), e);
        }
        try {
            Constructor<?> con = c.getConstructor(String.class);
            return con.newInstance(o);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (Exception e) {
            throw new ConversionException("Cannot convert '" + o + "' to " + c.getName(), e);
        }
    }

    /** Converts a value to the Java type of a schema column. */
    public static Object toJavaType(JavaType type, Object o) {
        if (o == null || type == null) return o;
        switch (type) {
            case BOOLEAN:      return toBoolean(o);
            case BYTES:        return o instanceof byte[] ? o : toString(o).getBytes(StandardCharsets.UTF_8);
            case DOUBLE:       return toDouble(o);
            case FLOAT:        return toFloat(o);
            case HEXSTRING:    return o instanceof byte[] ? toHexString((byte[]) o) : toString(o);
            case INTEGER:      return toInteger(o);
            case LONG:         return toLong(o);
            case STRING:       return toString(o);
            case XS_DATE:      return toXsDateTime(XsDateTime.XsDateTimeType.DATE, o);
            case XS_DATE_TIME: return toXsDateTime(XsDateTime.XsDateTimeType.DATE_TIME, o);
            case XS_TIME:      return toXsDateTime(XsDateTime.XsDateTimeType.TIME, o);
            case XS_DURATION:  return toXsDuration(o);
            default:           return o;
        }
    }

    private static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
