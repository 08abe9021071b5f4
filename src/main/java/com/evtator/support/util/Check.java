package com.evtator.support.util;

import java.text.MessageFormat;

/** Useful static utility methods to assert conditions at runtime if they occur. */
public final class Check {

    /**
     * Checks if the object to be verified is not null and throws an exception if the value is null.
     *
     * @param objectToCheck value to be verified
     * @param msg message format text if assertion fails
     * @param parameters message parameters
     */
    public static void notNull(Object objectToCheck, String msg, Object... parameters) {
        if (objectToCheck != null)
            return;
        throwAssertException(msg, parameters);
    }

    /**
     * Checks if the object to be verified is null and throws an exception if the value is not null.
     *
     * @param objectToCheck value to be verified
     * @param msg message format text if assertion fails
     * @param parameters message parameters
     */
    public static void isNull(Object objectToCheck, String msg, Object... parameters) {
        if (objectToCheck == null)
            return;
        throwAssertException(msg, parameters);
    }

    /**
     * Checks if the string to be verified is not empty and throws an exception if not..
     *
     * @param stringToCheck string to be verified
     * @param msg message format text if assertion fails
     * @param parameters message parameters
     */
    public static void notEmpty(String stringToCheck, String msg, Object... parameters) {
        if (stringToCheck != null && stringToCheck.length() > 0)
            return;
        throwAssertException(msg, parameters);
    }

    /**
     * Checks if the parameter to be verified is true and throws an exception if not.
     *
     * @param expression value to be verified
     * @param msg message format text if assertion fails
     * @param parameters message parameters
     */
    public static void isTrue(boolean expression, String msg, Object... parameters) {
        if (expression)
            return;
        throwAssertException(msg, parameters);
    }

    /**
     * Checks if the parameter to be verified is false and throws an exception if not.
     *
     * @param expression value to be verified
     * @param msg message format text if assertion fails
     * @param parameters message parameters
     */
    public static void isFalse(boolean expression, String msg, Object... parameters) {
        if (!expression)
            return;
        throwAssertException(msg, parameters);
    }

    /**
     * Checks if the objects to be verified are equal and throws an exception if not.
     *
     * @param object1 first object to be verified
     * @param object2 second object to be verified
     * @param msg message format text if assertion fails
     * @param parameters message parameters
     */
    public static void isEqual(Object object1, Object object2, String msg, Object... parameters) {
        if (object1 == object2 || (object1 != null && object1.equals(object2)))
            return;
        throwAssertException(msg, parameters);
    }

    /**
     * Throws an assertion exception.
     *
     * @param message message format text if assertion fails
     * @param args message parameters
     */
    private static void throwAssertException(String message, Object[] args) {
        if (args == null || args.length == 0)
            throw new AssertException(message);

        // use MessageFormat if the message contains the placeholder {0}
        if (message.indexOf("{0}") != -1) {
            // format parameters into the message
            message = MessageFormat.format(message, args);
        } else {
            // append parameters in a fixed format
            StringBuffer buf = new StringBuffer(message);
            buf.append(" (");
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                if (i > 0)
                    buf.append(", ");
                if (arg != null)
                    buf.append(arg.toString());
                else
                    buf.append("null");
            }
            buf.append(")");
            message = buf.toString();
        }

        throw new AssertException(message);
     }
}
