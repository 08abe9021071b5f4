/*
 * Maps XML Schema type names to the XmlType enum and converts, checks and tests plain Java values
 * against those types during XPath evaluation. cast unwraps an UntypedAtomic, then chooses a
 * conversion by target type: booleans, numbers and strings go through TypeConversion, date and
 * time kinds become XsDateTime, and durations become XsDuration. castable runs cast and reports
 * whether it threw. instanceOfAtomic decides from the value's Java class, falling back to castable
 * for some strings and any unlisted class. toAXmls turns null, a single node or an Iterable of
 * nodes into an Iterable of node implementations.
 */
package com.evtator.support.xml.xpath;

import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Node;
import com.evtator.support.xml.XsDateTime;
import com.evtator.support.xml.XsDateTime.XsDateTimeType;
import com.evtator.support.xml.XsDuration;

import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class XPathType {
    
    /**
     * Namespace URI of the schema types listed in XmlType.
     */
    public final static String XS_NAMESPACE = "http://www.w3.org/2001/XMLSchema";
    
    /**
     * Each constant keeps its schema local name in the field name, which differs from the enum's
     * name(): XS_DATE_TIME has name "dateTime" but name() "XS_DATE_TIME".
     */
    public static enum XmlType {
    //@formatter:off
        XS_STRING("string"),
        XS_BOOLEAN("boolean"),
        XS_DECIMAL("decimal"),
        XS_FLOAT("float"),
        XS_DOUBLE("double"),
        XS_DURATION("duration"),
        XS_DATE_TIME("dateTime"),
        XS_TIME("time"),
        XS_DATE("date"),
        XS_G_YEAR("gYear"),
        XS_G_YEAR_MONTH("gYearMonth"),
        XS_G_MONTH("gMonth"),
        XS_G_MONTH_DAY("gMonthDay"),
        XS_G_DAY("gDay"),
        XS_HEY_BINARY("hexBinary"),
        XS_BASE64_BINARY("base64Binary"),
        XS_ANY_URI("anyURI"),
        XS_QNAME("QName"),
        XS_NOTATION("NOTATION"),
        XS_ANY_TYPE("anyType"),
        XS_ANY_SIMPLE_TYPE("anySimpleType"),

        XS_UNTYPED("untyped"),
        XS_UNTYPED_ATOMIC("untypedAtomic"),
        XS_ANY_ATOMIC_TYPE("anyAtomicType"),
        XS_DAY_TIME_DURATION("dayTimeDuration"),
        XS_YEAR_MONTH_DURATION("yearMonthDuration"),

        XS_NORMALIZED_STRING("normalizedString"),
        XS_TOKEN("token"),
        XS_LANGUAGE("language"),
        XS_NMTOKEN("NMTOKEN"),
        XS_NMTOKENS("NMTOKENS"),
        XS_NAME("Name"),
        XS_NCNAME("NCName"),
        XS_ID("ID"),
        XS_IDREF("IDREF"),
        XS_IDREFS("IDREFS"),
        XS_ENTITY("ENTITY"),
        XS_ENTITIES("ENTITIES"),

        XS_INTEGER("integer"),
        XS_NON_POSITIVE_INTEGER("nonPositiveInteger"),
        XS_NEGATIVE_INTEGER("negativeInteger"),
        XS_LONG("long"),
        XS_INT("int"),
        XS_SHORT("short"),
        XS_BYTE("byte"),
        XS_NON_NEGATIVE_INTEGER("nonNegativeInteger"),
        XS_UNSIGNED_LONG("unsignedLong"),
        XS_UNSIGNED_INT("unsignedInt"),
        XS_UNSIGNED_SHORT("unsignedShort"),
        XS_UNSIGNED_BYTE("unsignedByte"),
        XS_POSITIVE_INTEGER("positiveInteger"),
        ;
    //@formatter:on

        public final String name;
        
        /**
         * Registers each constant under its schema name as it is built. The map is a static field
         * of the outer class because Java forbids an enum constructor from reading the enum's own
         * non-constant static fields. Touching it here also runs XPathType's static initializer
         * first, so the map exists before the first put.
         */
        private XmlType(String name) {
            this.name = name;
            xmlTypeNameMap.put(name, this);
        }
        
        /**
         * Exact, case-sensitive lookup: "NMTOKEN" finds XS_NMTOKEN, while "nmtoken" or any unknown
         * name gives null.
         */
        public static XmlType byName(String name) {
            return xmlTypeNameMap.get(name);
        }
        
        /**
         * Gives the prefixed form, so XS_G_MONTH_DAY prints as xs:gMonthDay.
         */
        @Override
        public String toString() {
            return "xs:" + name;
        }
        
    }
    
    /**
     * Filled only by the XmlType constructor and read by byName.
     */
    private static HashMap<String, XmlType> xmlTypeNameMap = new HashMap<String, XmlType>();

    /**
     * Marks a value as untyped atomic; cast unwraps it before converting, and instanceOfAtomic
     * matches it only to XS_UNTYPED_ATOMIC.
     */
    public static class UntypedAtomic {
        
        public Object o;

        public UntypedAtomic(Object o) { this.o = o; }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The hash comes from the wrapped value, 0 for null, so wrappers that are equal hash
            // alike.
            result = prime * result + ((o == null) ? 0 : o.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Compares exact classes, so a subclass instance never equals a plain UntypedAtomic.
            if (getClass() != obj.getClass())
                return false;
            UntypedAtomic other = (UntypedAtomic)obj;
            if (o == null) {
                if (other.o != null)
                    return false;
            } else if (!o.equals(other.o))
                return false;
            return true;
        }
        
        @Override
        public String toString() {
            // Gives "null" when the wrapped value is null.
            return String.valueOf(o);
        }
        
    }
    
    /**
     * Covers only the eight date and time kinds; any other type, such as XS_DURATION, leaves the
     * switch and throws.
     */
    private static XsDateTimeType toDateTypeType(XmlType type) {
        switch (type) {
        case XS_DATE_TIME:  return XsDateTimeType.DATE_TIME;
        case XS_DATE:       return XsDateTimeType.DATE;
        case XS_TIME:       return XsDateTimeType.TIME;
        case XS_G_YEAR:     return XsDateTimeType.G_YEAR;
        case XS_G_YEAR_MONTH: return XsDateTimeType.G_YEAR_MONTH;
        case XS_G_MONTH:    return XsDateTimeType.G_MONTH;
        case XS_G_MONTH_DAY: return XsDateTimeType.G_MONTH_DAY;
        case XS_G_DAY:      return XsDateTimeType.G_DAY;
        }
        throw new XPathException("no XsDateTimeType " + type);
    }

    public static Object cast(Object o, XmlType targetType) {
        // Null is rejected before any case, so no case below needs its own null check.
        if (o == null) {
            throw new XPathException("cannot cast null to: " + targetType);
        }
        
        // Conversions see the wrapped value, not the wrapper.
        if (o instanceof UntypedAtomic) {
            o = ((UntypedAtomic)o).o;
        }

        Object result;

        switch (targetType) {
        case XS_BOOLEAN:
            result=  TypeConversion.toBoolean(o);
            break;
        // Byte, int, integer and short all use the same TypeConversion.toLong call, whatever the
        // width of the target.
        case XS_BYTE:
            result= TypeConversion.toLong(o);
            break;
        case XS_DATE_TIME:
        case XS_DATE:
        case XS_TIME:
        case XS_G_YEAR:     
        case XS_G_YEAR_MONTH:
        case XS_G_MONTH:    
        case XS_G_MONTH_DAY:
        case XS_G_DAY:
            // Chooses by source class: an XsDateTime is recast to the target kind, a Long is read
            // as milliseconds, a Date goes through a GregorianCalendar in the default time zone,
            // and anything else is parsed from its toString().
            if (o instanceof XsDateTime) {
                result= ((XsDateTime)o).cast(toDateTypeType(targetType));
            } else if (o instanceof Long) {
                result= XsDateTime.fromMilliseconds(toDateTypeType(targetType), ((Long)o).longValue());
            } else if (o instanceof Date) {
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTimeInMillis(((Date)o).getTime());
                result= XsDateTime.fromCalendar(toDateTypeType(targetType), calendar);
            } else {
                result= XsDateTime.fromString(toDateTypeType(targetType), o.toString());
            }
            break;
        case XS_DECIMAL:
            result= TypeConversion.toDouble(o);
            break;
        case XS_DOUBLE:
            result= TypeConversion.toDouble(o);
            break;
        case XS_FLOAT:
            result= TypeConversion.toDouble(o);
            break;
        case XS_INT:
            result= TypeConversion.toLong(o);
            break;
        case XS_INTEGER:
            result= TypeConversion.toLong(o);
            break;
        case XS_LONG:
            // Only XS_LONG turns an XsDateTime into its millisecond count; other values go to
            // TypeConversion.
            if (o instanceof XsDateTime) {
                result= ((XsDateTime) o).toMilliseconds();
            } else {
                result= TypeConversion.toLong(o);
            }
            break;
        case XS_SHORT:
            result= TypeConversion.toLong(o);
            break;
        case XS_STRING:
            result= TypeConversion.toString(o);
            break;
        case XS_DURATION:
        case XS_DAY_TIME_DURATION:
        case XS_YEAR_MONTH_DURATION:
            // The three duration kinds share one path: a Long counts milliseconds with zero
            // months, so 1500L becomes 0 months and 1500 ms, and other values are parsed from
            // their string form.
            if (o instanceof Long) {
                result= XsDuration.fromMonthsMillis(0L, (Long) o);
            } else {
                result= XsDuration.parse(o.toString());
            }
            break;
        default:
            // Types without a case, such as XS_ANY_URI or XS_QNAME, are rejected here.
            throw new XPathException("unsupported cast to: " + targetType);
        }
        
        // A conversion that returns null counts as a failed cast; the message shows the unwrapped
        // value.
        if (result == null) {
            throw new XPathException("cannot cast: " + o + " to: " + targetType);
        }
        
        return result;
    }

    /**
     * True exactly when cast returns without throwing; the converted value is dropped, so a caller
     * that casts afterwards converts twice.
     */
    public static boolean castable(Object o, XmlType targetType) {
        try {
            cast(o, targetType);
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }
    
    /**
     * Checks run in order and the first matching Java class decides the answer.
     */
    public static boolean instanceOfAtomic(Object o, XmlType targetType) {
        if (o instanceof UntypedAtomic) {
            return targetType == XmlType.XS_UNTYPED_ATOMIC;
        }
        if (o instanceof Boolean) {
            return targetType == XmlType.XS_BOOLEAN; 
        }
        if (o instanceof Float) {
            return targetType == XmlType.XS_FLOAT; 
        }
        if (o instanceof Double) {
            return targetType == XmlType.XS_DOUBLE; 
        }
        // An XsDateTime matches only XS_DATE_TIME even when it holds a date or gYear, and an
        // XsDuration matches XS_DURATION but neither of its two subtypes.
        if (o instanceof XsDateTime) {
            return targetType == XmlType.XS_DATE_TIME;
        }
        if (o instanceof XsDuration) {
            return targetType == XmlType.XS_DURATION; 
        }
        // Integer classes match a widening chain: Long matches decimal, integer and long, and each
        // narrower class adds its own type, so a Byte also matches int, short and byte.
        if (o instanceof Long) {
            return targetType == XmlType.XS_DECIMAL
                    || targetType == XmlType.XS_INTEGER
                    || targetType == XmlType.XS_LONG; 
        }
        if (o instanceof Integer) {
            return targetType == XmlType.XS_DECIMAL
                    || targetType == XmlType.XS_INTEGER
                    || targetType == XmlType.XS_LONG
                    || targetType == XmlType.XS_INT; 
        }
        if (o instanceof Short) {
            return targetType == XmlType.XS_DECIMAL
                    || targetType == XmlType.XS_INTEGER
                    || targetType == XmlType.XS_LONG
                    || targetType == XmlType.XS_INT
                    || targetType == XmlType.XS_SHORT; 
        }
        if (o instanceof Byte) {
            return targetType == XmlType.XS_DECIMAL
                    || targetType == XmlType.XS_INTEGER
                    || targetType == XmlType.XS_LONG
                    || targetType == XmlType.XS_INT
                    || targetType == XmlType.XS_SHORT 
                    || targetType == XmlType.XS_BYTE; 
        }
        // A String is an xs:string and never an instance of the types listed below, even when its
        // text would parse as one.
        if (o instanceof String) {
            if (targetType == XmlType.XS_STRING) {
                return true;
            }
            if (targetType == XmlType.XS_BOOLEAN
                    || targetType == XmlType.XS_FLOAT
                    || targetType == XmlType.XS_DOUBLE 
                    || targetType == XmlType.XS_DATE_TIME
                    || targetType == XmlType.XS_DURATION
                    || targetType == XmlType.XS_DECIMAL
                    || targetType == XmlType.XS_LONG
                    || targetType == XmlType.XS_INTEGER
                    || targetType == XmlType.XS_INT
                    || targetType == XmlType.XS_SHORT 
                    || targetType == XmlType.XS_BYTE
                    || targetType == XmlType.XS_TIME
                    || targetType == XmlType.XS_DATE
                    || targetType == XmlType.XS_G_YEAR_MONTH
                    || targetType == XmlType.XS_G_YEAR
                    || targetType == XmlType.XS_G_MONTH_DAY
                    || targetType == XmlType.XS_G_MONTH
                    || targetType == XmlType.XS_G_DAY
                    || targetType == XmlType.XS_BASE64_BINARY
                    || targetType == XmlType.XS_HEY_BINARY
                    || targetType == XmlType.XS_ANY_URI
                    || targetType == XmlType.XS_QNAME
                    || targetType == XmlType.XS_NOTATION) {
                return false;
            }
        }
        // Reached by a String whose target has no entry above and by values of any other class.
        // For a String, only XS_DAY_TIME_DURATION and XS_YEAR_MONTH_DURATION have a case in cast,
        // so "P1D" against XS_DAY_TIME_DURATION is true if XsDuration.parse accepts it, and the
        // other targets reach cast's default and give false. Null fails every check above and
        // gives false here.
        return castable(o, targetType);
    }
    
    public static Iterable<AXml> toAXmls(Object o) {
        if (o == null) {
            // Null means an empty node set.
            return Collections.emptySet();
        }
        if (!(o instanceof Iterable)) {
            // A single value becomes a one-element collection, so one mapping path serves both
            // cases.
            o = Collections.singleton(o);
        }

        @SuppressWarnings("unchecked")
        Iterable<Object> iterable = (Iterable<Object>)o;
        
        return IterableFj.map(iterable,
                new FunctionalJava.F<Object, AXml>() {
                    @Override public AXml f(Object a) {
                        // Null elements stay null in the result and are not skipped.
                        if (a == null) {
                            return null;
                        }
                        // Anything that is not a Node, such as a String, throws ClassCastException
                        // naming its class.
                        if (!(a instanceof Node)) {
                            throw new ClassCastException(
                                    "Cannot cast to AXml: " + a.getClass().getName());
                        }
                        // getNodeImpl unwraps proxies: for a ProxyNode from XPathNodes it returns
                        // the wrapped node, not the proxy.
                        return ((Node)a).getNodeImpl();
                    }
                });
    }
    
    /**
     * Prints each type's schema local name, one per line, in declaration order: string, boolean,
     * decimal and so on.
     */
    public static void main(String[] args) {
        for (XmlType t : XmlType.values()) {
            System.out.println(t.name);
        }
    }

}
