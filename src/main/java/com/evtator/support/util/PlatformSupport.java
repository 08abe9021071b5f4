package com.evtator.support.util;

import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.ErrorHandler;
import com.evtator.support.util.dialogdef.ItemDef;
import com.evtator.support.util.dialogdef.LengthAttribute;

import java.awt.Font;

/**
 * Provides helper functions to manipulate Length attributes.
 *
 * Our platform supports GUI dimensions in DIP (Device independent pixels), we want to support them as well but depending on the target platform we
 * have to distinguish the platform to support them.
 * The interface add a series of dialog definition helpers for length attributes.
 */
public interface PlatformSupport
{
    /**
     * Initialize item with respect to platform. (PDF platform will set metric for all lengths to point (instead of content point)
     * @param item
     * @param errorHandler
     */
    void init(ItemDef item, ErrorHandler errorHandler);

    /**
     * Initialize column with respect to platform. (PDF platform will set metric for all lengths to point (instead of content point)
     * @param column
     * @param errorHandler
     */
    void init(ColumnDef column, ErrorHandler errorHandler);

    /**
     * Helper for backward compatibility. Returns different value if target length is CONTENT_POINT or POINT.
     * @param value Value in unit of length attribute to transform.
     * @param unit Unit of length attribute to transform.
     * @param font Font bases 'ex' unit.
     * @return Converted pixel value.
     */
    int getPx(float value, LengthAttribute.Unit unit, Font font);

    /**
     * Checks the given length attribute.
     * @param m			The length to check.
     * @param errorHandler for error output.
     */
    void checkLength(LengthAttribute m, ErrorHandler errorHandler);

    /**
     * Set given length from given string. Parse value string if possible and finish initialization from defaults unit and value.
     * @param val   The value string to transform into length attribute.
     * @param defaultValue The default value.
     * @param defaultUnit The default unit.
     * @param errorHandler for error output.
     * @param result The result length attribute.
     */
    void parseLength(String val, float defaultValue, LengthAttribute.Unit defaultUnit, ErrorHandler errorHandler, LengthAttribute result);
}
