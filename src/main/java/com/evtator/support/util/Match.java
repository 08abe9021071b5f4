package com.evtator.support.util;

import java.util.Date;

/**
 * Provides the {@linkplain #equals(Object) equality operation} of this instance to a value.
 */
public class Match {


    @SuppressWarnings("javadoc")
    public enum MatchOp {
        EQUAL,
        NOT_EQUAL,
        LESS_THAN,
        LESS_OR_EQUAL,
        GREATER_THAN,
        GREATER_OR_EQUAL
    }

    MatchOp op;
    Object value;

    public Match(MatchOp op, Object value) {
        this.op = op;
        this.value = value;
    }

    /**
     * Creates a match with {@link MatchOp#EQUAL} for {@code value}.
     * @param value
     */
    public static Match equal(Object value) {
        return new Match(MatchOp.EQUAL, value);
    }

    /**
     * Creates a match with {@link MatchOp#NOT_EQUAL} for {@code value}.
     * @param value
     */
    public static Match notEqual(Object value) {
        return new Match(MatchOp.NOT_EQUAL, value);
    }

    /**
     * Creates a match with {@link MatchOp#LESS_THAN} for {@code value}.
     * @param value
     */
    public static Match lessThan(Object value) {
        return new Match(MatchOp.LESS_THAN, value);
    }

    /**
     * Creates a match with {@link MatchOp#LESS_OR_EQUAL} for {@code value}.
     * @param value
     */
    public static Match lessOrEqual(Object value) {
        return new Match(MatchOp.LESS_OR_EQUAL, value);
    }

    /**
     * Creates a match with {@link MatchOp#GREATER_THAN} for {@code value}.
     * @param value
     */
    public static Match greaterThan(Object value) {
        return new Match(MatchOp.GREATER_THAN, value);
    }

    /**
     * Creates a match with {@link MatchOp#GREATER_OR_EQUAL} for {@code value}.
     * @param value
     */
    public static Match greaterOrEqual(Object value) {
        return new Match(MatchOp.GREATER_OR_EQUAL, value);
    }

    /**
     * The argument is tested against the stored value, e.g. lessThan(5).equals(3) is true.
     */
    @Override
    public boolean equals(Object o) {
        // With a null argument, only EQUAL with a null value or NOT_EQUAL with a non-null value
        // match.
        if (o == null) {
            if (this.op == MatchOp.EQUAL) {
                return this.value == null;
            }
            else if (this.op == MatchOp.NOT_EQUAL) {
                return this.value != null;
            }
            else {
                return false;
            }
        }
        // A null value never matches a non-null argument, not even for NOT_EQUAL.
        if(this.value == null) {
            return false;
        }
        int comp = compare(o, this.value);
        switch (this.op) {
        case EQUAL:
            return comp == 0;
        case NOT_EQUAL:
            return comp != 0;
        case LESS_THAN:
            return comp < 0;
        case LESS_OR_EQUAL:
            return comp <= 0;
        case GREATER_THAN:
            return comp > 0;
        case GREATER_OR_EQUAL:
            return comp >= 0;
        default:
            return false;
        }
    }

    /**
     * The target's exact class picks the conversion for the argument. Other classes, such as Short
     * or subclasses of Date, throw IllegalArgumentException.
     */
    private int compare(Object object, Object target) {
        @SuppressWarnings("rawtypes")
        Class c = target.getClass();
        if (c == Boolean.class) {
            return TypeConversion.toBoolean(object).compareTo((Boolean)target);
        }
        else if (c == Integer.class) {
            return TypeConversion.toInteger(object).compareTo((Integer)target);
        }
        else if (c == Long.class) {
            return TypeConversion.toLong(object).compareTo((Long)target);
        }
        else if (c == Float.class) {
            return TypeConversion.toFloat(object).compareTo((Float)target);
        }
        else if (c == Double.class) {
            return TypeConversion.toDouble(object).compareTo((Double)target);
        }
        else if (c == Date.class) {
            return TypeConversion.toDate(object).compareTo((Date)target);
        }
        else if (c == String.class) {
            // Strings compare by UTF-16 code order, so "10" sorts before "9".
            return TypeConversion.toString(object).compareTo((String)target);
        }
        else {
            throw new IllegalArgumentException("unsupported type: " + c.getName());
        }
    }
}
