/*
 * A callable value that takes the argument array and returns a result.
 */
package com.evtator.support.expr;

public interface Function {

    Object call(Object[] args);
}
