package com.evtator.support.schema;

import com.evtator.model.corpus.generated.FeatureBase;
import com.evtator.support.util.TypeConversion;

/**
 * ValueType describes the data which is stored in an element of type feature, resp. element or attribute.
 */
public enum ValueType {

  NOVALUE(0, "no value"),
  HIERARCHICAL(1, "hierarchical attribute (string)"),
  ENUMERATION(2, "enumeration (string)"),
  INTEGER(3, "integer (long)"),
  STRING(4, "string"),
  TIMESTAMP(5, "timestamp"),
  BOOLEAN(6, "boolean"),
  DOUBLE(7, "double"),
  INTEGER_PAIR(8, "integer pair (range)"),
  TIMESTAMP_PAIR(9, "timestamp pair (range)"),
  ASSET(10, "asset reference"),
  XML(11, "xml"),
  DOUBLE_PAIR(12, "double pair (range)"),
  DATE(13, "date"),
  DATE_PAIR(14, "date pair (range)"),
  TIME(15, "time"),
  TIME_PAIR(16, "time pair (range)"),
  YEAR(17, "year"), 
  YEAR_PAIR(18, "year pair (range)"), 
  YEAR_MONTH(19, "year month"), 
  YEAR_MONTH_PAIR(20, "year month pair (range)"), 
  MONTH(21, "month"), 
  MONTH_PAIR(22, "month pair (range)"), 
  MONTH_DAY(23, "month day"), 
  MONTH_DAY_PAIR(24, "month day pair (range)"), 
  DAY(25, "day"), 
  DAY_PAIR(26, "day pair (range)"), 
  DURATION(27, "duration"), 
  ASSET_KEY(28, "asset key"),
  ASSET_KEY_REF(29, "asset key reference"),
  
  UNDEFINED(-1, "undefined");
  
  private int dbValue;
  private String description;
  
  private ValueType(int dbValue, String description) {
    this.dbValue = dbValue;
    this.description = description;
  }
  
  public int getDBValue() {
    return dbValue;
  }
  
  public String getDescription() {
    return description;
  }
  
  /**
   * Get the corresponding enum element for an int value.
   * The enum element UNDEFINED is returned for invalid values.
   * Use dbValueOfEx to get an exception for invalid values instead.
   *  
   * @param dbValue int value.
   * @return the corresponding ValueType.
   */
  public static ValueType dbValueOf(int dbValue) {
    if (dbValue == UNDEFINED.getDBValue())
      return UNDEFINED;
    ValueType[] consts = ValueType.class.getEnumConstants();
    for (int ii = 0; ii < consts.length; ++ii) {
      if (consts[ii].getDBValue() == dbValue)
        return consts[ii];
    }
    return UNDEFINED;
  }

  // throws IllegalArgumentException for values that cannot be converted
  public static ValueType dbValueOfEx(int dbValue) {
    if (dbValue == UNDEFINED.getDBValue())
      throw new IllegalArgumentException("Can't convert dbValue: " + dbValue);
    ValueType[] consts = ValueType.class.getEnumConstants();
    for (int ii = 0; ii < consts.length; ++ii) {
      if (consts[ii].getDBValue() == dbValue)
        return consts[ii];
    }
    throw new IllegalArgumentException("Can't convert dbValue: " + dbValue);
  }
  
  /**
   * Convert from JavaType to ValueType.
   * 
   * @param javaType java type to convert
   * @return corresponding ValueType
   */
  public static ValueType valueOf(TypeConversion.JavaType javaType) {
    if (javaType == null)
      return null;
    switch (javaType) {
      case BOOLEAN:
        return ValueType.BOOLEAN;
      case BYTES:
        return ValueType.UNDEFINED;
      case DOUBLE:
        return ValueType.DOUBLE;
      case FLOAT:
        return ValueType.DOUBLE;
      case HEXSTRING:
        return ValueType.STRING;
      case INTEGER:
        return ValueType.INTEGER;
      case LONG:
        return ValueType.INTEGER;
      case OBJECT:
        return ValueType.UNDEFINED;
      case STRING:
        return ValueType.STRING;
      case XS_DATE:
        return ValueType.DATE;
      case XS_DATE_TIME:
        return ValueType.TIMESTAMP;
      case XS_DURATION:
        return ValueType.DURATION;
      case XS_TIME:
        return ValueType.TIME;
    }
    
    return null;
  }

  /**
   * Convert from FeatureBase.FeatureValueType by ordinal.
   * 
   * @param featureValueType the value type to convert
   * @return the ValueType at the same position
   */
  public static ValueType valueOf(FeatureBase.FeatureValueType featureValueType) {
    // both enums must declare their elements in the same order
    ValueType result = ValueType.values()[featureValueType.ordinal()];
    if (result.getDBValue() != featureValueType.getDBValue())
      throw new IllegalStateException("Order of ValueType and FeatureValueType enums must be identical");

    return result;
  }
  
  /**
   * Convert this ValueType to FeatureBase.FeatureValueType by ordinal.
   * @return a FeatureBase.FeatureValueType
   */
  @Deprecated
  public FeatureBase.FeatureValueType toFeatureValueType() {
    // both enums must declare their elements in the same order
    FeatureBase.FeatureValueType result = FeatureBase.FeatureValueType.values()[this.ordinal()];
    if (result.getDBValue() != this.getDBValue())
      throw new IllegalStateException("Order of ValueType and FeatureValueType enums must be identical");

    return result;
  }
  
  /**
   * Checks if this value type is one of the pair value types.
   * 
   * @return
   *   True if this value type is one of the pair value types.
   */
  public boolean isPairType() {
    switch (this) {
      case DOUBLE_PAIR:
      case INTEGER_PAIR:
      case DATE_PAIR:
      case DAY_PAIR:
      case MONTH_DAY_PAIR:
      case MONTH_PAIR:
      case TIMESTAMP_PAIR:
      case TIME_PAIR:
      case YEAR_MONTH_PAIR:
      case YEAR_PAIR:
        return true;
    }
    return false;
  }
}
