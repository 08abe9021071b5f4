package com.evtator.support.util;

/**
 * A general interface for flexible value objects that allows value conversion, e.g. to primitive types.
 */
public interface Value {

  /**
   * Get the value object in preferred type.
   *
   * @return Value object in preferred type.
   */
  Class< ? > getPreferredType();

  /**
   * This method will return value in the type specified.
   *
   * @param clazz
   *          Value type.
   * @return Value in the specified type.
   * @throws ConversionException
   *           Thrown when no type conversion is defined to convert to the requested type.
   */
  <T> T as(Class<T> clazz) throws ConversionException;

}
