/*
 * Maps an XML attribute string onto a constant of an enum type, reports strings it does not
 * recognise, and keeps a separate fallback for getValue().
 */
package com.evtator.support.util.dialogdef;

import com.evtator.support.xml.Xml;

public class EnumAttribute<T extends Enum<T>>
{
    private T value, dfltValue;

    public EnumAttribute() {}

    /**
     * Sets both the value and the fallback, so set(null) makes getValue() return null.
     */
    public void set(T value)
    {
        this.value = value;
        dfltValue = value;
    }

    /**
     * Replaces only value and leaves dfltValue as an earlier set(T) left it; dflt is what comes
     * back for a missing or invalid string.
     */
    public void set(Xml xml, String attrName, Class<T> enumClass, T dflt, ErrorHandler errorHandler)
    {
        value = getEnumConst(xml.getNodeName(), attrName, xml.getAttr(attrName), enumClass, errorHandler, dflt);
    }

    public T getValue()
    {
        return value != null ? value : dfltValue;
    }

    public T getValue(T dflt)
    {
        return value != null ? value : dflt;
    }

    private T getEnumConst(String elementName, String attrName, String strValue, Class<T> enumClass, ErrorHandler errorHandler,
        T dflt)
    {
        if (strValue == null) {
            return dflt;
        }
        // Hyphens become underscores and case is ignored, so "detail-network" matches
        // DETAIL_NETWORK.
        String strValue2 = strValue.replace('-', '_');
        for (T tryValue : enumClass.getEnumConstants()) {
            String name = tryValue.name();
            if (name.equalsIgnoreCase(strValue2)) {
                return tryValue;
            }
        }
        // The error lists every constant in attribute spelling, e.g. "left, center, right" for
        // HAlign.
        StringBuilder possibleValues = new StringBuilder();
        for (T possibleValue : enumClass.getEnumConstants()) {
            if (possibleValues.length() > 0) {
                possibleValues.append(", ");
            }
            String possibleValue2 = possibleValue.toString().toLowerCase();
            possibleValue2 = possibleValue2.replace('_', '-');
            possibleValues.append(possibleValue2);
        }

        errorHandler.error("Invalid value '" + strValue + "' for " + elementName + "@" + attrName + ", possible values: "
            + possibleValues, null);
        return dflt;
    }
}
