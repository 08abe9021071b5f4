/*
 * Provides helpers for expression evaluation. One turns a range value into an Iterator. Others
 * check call arguments against expected parameter classes, optionally converting them in place
 * first. The rest build error messages that compare the actual argument signature with the
 * expected ones.
 */
package com.evtator.support.expr;

import com.evtator.support.xml.AXml;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;

public class ExprEvaluatorUtil {

    /**
     * Provides means to convert parameters of a function call before matching them.
     */
    public enum ConvertArgsMode {

        /** convert non-strings to a string representation */
        TO_STRING,

        /** convert nulls to the number 0 */
        NULL_ZERO,
        /** convert nulls to an empty string */
        NULL_STRING,

        /** convert strings to numbers, if possible */
        STRING_TO_NUMBER;

    }

    /**
     * A default constant to potentially modify
     */
    public static EnumSet<ConvertArgsMode> CONVERT_ALL = EnumSet.allOf(ConvertArgsMode.class);


    /**
     * Accepts null (giving an empty iterator), any Iterable, an AXml, or an AXml array of exactly
     * one element; anything else throws EvaluationError. For example, an AXml array of length 2
     * throws.
     */
    public static Iterator<?> createListIterator(Object listValue) {
        Iterator<?> rangeIterator = null;

        if (listValue == null) {
            rangeIterator = Collections.EMPTY_LIST.iterator();

        } else if (listValue instanceof Iterable) {
            rangeIterator = ((Iterable<?>)listValue).iterator();

        } else if (listValue instanceof AXml) {
            // Iterates the element and its following siblings with the same node name, not its
            // children.
            rangeIterator = new CXmlIterator((AXml)listValue);

        } else if (listValue instanceof AXml[] && ((AXml[])listValue).length == 1) {
            rangeIterator = new CXmlIterator(((AXml[])listValue)[0]);

        } else {
            throw new EvaluationError("Unsupported type of range (" + listValue.getClass().getName() + ")");
        }
        return rangeIterator;
    }


    /**
     * Iterator iterates list of values by iterating <code>FIRST->NEXT*</code>
     */
    private static class CXmlIterator implements Iterator<AXml> {

        /**
         * Holds the element the next call returns; null means the sequence is exhausted.
         */
        AXml xml;


        public CXmlIterator(AXml xml) {
            this.xml = xml;
        }


        public boolean hasNext() {
            return xml != null;
        }


        public AXml next() {
            AXml result = xml;
            // Should only be called while hasNext is true; it advances the cursor to the next
            // sibling with the same node name.
            xml = xml.findNext(xml.getNodeName());
            return result;
        }


        public void remove() {
            throw new UnsupportedOperationException();
        }

    }


    /**
     * Tests if an argument list matches the supplied classes.
     */
    public static boolean matchArgs(Object[] args, Class<?>... paramClasses) {
        // An arity mismatch fails before any type is checked.
        if (args.length != paramClasses.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            // isInstance is false for null, so a null argument never matches in this strict
            // variant.
            if (!paramClasses[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }


    /**
     * Tests if an argument list matches one of the supplied classes.
     *
     * @return the index of the matching alternative in the classes, or -1
     */
    public static int matchArgs(Object[] args, Class<?>[][] paramClassesAlts) {
        // The first matching alternative wins, so order matters: with alternatives {Number} and
        // {Object}, an Integer argument returns 0.
        for (int i = 0; i < paramClassesAlts.length; i++) {
            Class<?>[] paramClasses = paramClassesAlts[i];
            if (matchArgs(args, paramClasses)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Tests if an argument list matches the supplied classes, converting
     * arguments in place as allowed by the given modes.
     */
    public static boolean matchArgs(EnumSet<ConvertArgsMode> conversion, Object[] args, Class<?>... paramClasses) {
        // Converts args in place, and the changes stay even when the method returns false: if
        // args[0] is converted and args[1] then fails, args[0] keeps its new value.
        if (args.length != paramClasses.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            if (!paramClasses[i].isInstance(args[i])) {
                // Conversion is tried only when the expected class is exactly String or Number;
                // every other class needs a direct instance.
                if (paramClasses[i].equals(String.class)) {
                    // NULL_STRING is tested first, so null becomes "" and never reaches toString;
                    // without NULL_STRING, a null argument fails.
                    if (conversion.contains(ConvertArgsMode.NULL_STRING) && args[i] == null) {
                        args[i] = "";
                    } else if (conversion.contains(ConvertArgsMode.TO_STRING) && args[i] != null) {
                        args[i] = args[i].toString();
                    }
                } else if (paramClasses[i].equals(Number.class)) {
                    if (conversion.contains(ConvertArgsMode.NULL_ZERO) && args[i] == null) {
                        // Autoboxes to an Integer 0, which satisfies Number.
                        args[i] = 0;
                    } else if (conversion.contains(ConvertArgsMode.STRING_TO_NUMBER) && args[i] instanceof String) {
                        try {
                            // "12" becomes the Double 12.0, while "abc" stays a String and fails
                            // the recheck below.
                            args[i] = Double.valueOf((String)args[i]);
                        } catch (NumberFormatException e) {
                            // do not convert
                        }
                    }
                }
                // Rechecks after any conversion, so an argument that could not be converted still
                // rejects the whole call.
                if (!paramClasses[i].isInstance(args[i])) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Messages pair the actual runtime class names with the expected simple class names.
     */
    public static class IllegalArgsException extends RuntimeException {

        public IllegalArgsException(String fctName, Object[] args, Class<?>[][] params) {
            super(fctName + ": called with illegal arguments: "
                + argsSignature(args)
                + ", expected: "
                + signatureString(params));
        }


        public IllegalArgsException(String fctName, Object[] args, Class<?>[] params) {
            super(fctName + ": called with illegal arguments: "
                + argsSignature(args)
                + ", expected: "
                + signatureString(params));
        }

    }


    private static String signatureString(Class<?>... paramClasses) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (int i = 0; i < paramClasses.length; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(paramClasses[i].getSimpleName());
        }
        sb.append(")");
        return sb.toString();
    }


    /**
     * Joins the alternatives with " | ", for example "(String, Number) | (Number)".
     */
    private static String signatureString(Class<?>[][] paramClassesAlts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < paramClassesAlts.length; i++) {
            if (i != 0) {
                sb.append(" | ");
            }
            sb.append(signatureString(paramClassesAlts[i]));
        }
        return sb.toString();
    }


    /**
     * Uses fully qualified class names and writes null arguments as "null", for example
     * "(java.lang.String, null)".
     */
    private static String argsSignature(Object[] args) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (int i = 0; i < args.length; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(args[i] == null ? "null" : args[i].getClass().getName());
        }
        sb.append(")");
        return sb.toString();
    }

}
