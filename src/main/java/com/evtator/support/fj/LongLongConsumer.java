package com.evtator.support.fj;

/**
 * Represents an operation that accepts a {@code long} , {@code long} input argument
 * and returns no result.  This is the two-arity specialization of
 * {@link java.util.function.Consumer}.
 * Unlike most other functional interfaces, {@code LongLongConsumer}
 * is expected to operate via side-effects; furthermore as the return value will be ignored side-effects will
 * be identical for all compatible functional interface implementations
 *
 * <p>This is a functional interface
 * whose functional method is {@link #accept(long, long)}.
 *
 * @see java.util.function.Consumer
 *
 */
@FunctionalInterface
public interface LongLongConsumer {

    /**
     * Performs this operation on the given arguments.
     *
     */
    void accept(long v1, long v2);
}
