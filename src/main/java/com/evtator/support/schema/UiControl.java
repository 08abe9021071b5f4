package com.evtator.support.schema;

import com.evtator.model.corpus.generated.FeatureBase;

/**
 * <code>UiControl</code> is the general definition for a feature control.
 */
public enum UiControl {
  
  /** Dbvalue=0: Default control */
  DEFAULT(0, "default"),
  /** Dbvalue=1: Control is a checkbox (boolean) */
  CHECKBOX(1, "checkbox"),
  /** Dbvalue=2: Control is a toggle button (boolean) */
  TOGGLE(2, "toggle"),
  /** Dbvalue=3: Control is an input field */
  INPUT(3, "input"),
  /** Dbvalue=4: Control is an enumeration */
  ENUMERATION(4, "enumeration"),
  /** Dbvalue=5: Control is a rating */
  RATING(5, "rating"),
  /** Dbvalue=6: Control shows coordinates */
  COORDINATES(6, "coordinates"),
  /** Dbvalue=7: Control is a color option in decimal value */
  COLOR_DEC(7, "color (dec)"),
  /** Dbvalue=8: Control is a text area */
  TEXTAREA(8, "textarea"),
  /** Dbvalue=9: Control is a color option in hexadecimal value */
  COLOR_HEX(9, "color (hex)"),
  /** Dbvalue=10: Control is a radiobutton */
  RADIOBUTTON(10, "radiobutton"),
  /** Dbvalue=11: Control is a slider */
  SLIDER(11, "slider"),
  /** Dbvalue=12: Control is an asset reference */
  ASSET_REFERENCE(12, "asset reference"),
  /** Dbvalue=13: Control is an asset picker for asset references */
  ASSET_PICKER(13, "asset picker"),
  
  /** Dbvalue=-1: Undefined control */
  UNDEFINED(-1, "undefined");

  private int dbValue;
  private String description;
  
  private UiControl(int dbValue, String description) {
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
   * @return the corresponding UiControl.
   */
  public static UiControl dbValueOf(int dbValue) {
    if (dbValue == UNDEFINED.getDBValue())
      return UNDEFINED;
    UiControl[] consts = UiControl.class.getEnumConstants();
    for (int ii = 0; ii < consts.length; ++ii) {
      if (consts[ii].getDBValue() == dbValue)
        return consts[ii];
    }
    return UNDEFINED;
  }
  
  // throws IllegalArgumentException for values that cannot be converted
  public static UiControl dbValueOfEx(int dbValue) {
    if (dbValue == UNDEFINED.getDBValue())
      throw new IllegalArgumentException("Can't convert dbValue: " + dbValue);
    UiControl[] consts = UiControl.class.getEnumConstants();
    for (int ii = 0; ii < consts.length; ++ii) {
      if (consts[ii].getDBValue() == dbValue)
        return consts[ii];
    }
    throw new IllegalArgumentException("Can't convert dbValue: " + dbValue);
  }

  /**
   * Convert from FeatureBase.FeatureUiControl by ordinal.
   * 
   * @param featureUiControl the control to convert
   * @return the UiControl at the same position
   */
  public static UiControl valueOf(FeatureBase.FeatureUiControl featureUiControl) {
    // both enums must declare their elements in the same order
    UiControl result = values()[featureUiControl.ordinal()];
    if (result.getDBValue() != featureUiControl.getDBValue())
      throw new IllegalStateException("Order of UiControl and FeatureUiControl enums must be identical");

    return result;
  }
}
