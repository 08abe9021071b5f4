package com.evtator.support.expr;

/** 
 * To be thrown inside functions when multiple values are returned.
 */
public class MultiValueException extends RuntimeException {

}
