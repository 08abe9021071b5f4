/*
 * Stand-in for the client platform's PlatformSupport, which the client hands in through
 * PlatformSupportInstance.instance. It parses lengths and converts them to pixels at 96 dpi.
 */
package com.evtator.support.util;

import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.util.dialogdef.ErrorHandler;
import com.evtator.support.util.dialogdef.ItemDef;
import com.evtator.support.util.dialogdef.LengthAttribute;

import java.awt.Font;
import java.util.Locale;

/**
 * A plain PlatformSupport for dialog definitions outside a client: "12px", "3.5mm" or "12" (the
 * default unit) are parsed; items and columns need no platform setup.
 */
public class LocalPlatformSupport implements PlatformSupport
{
    /** Pixels per inch used to convert absolute units. */
    public static final float DPI = 96f;

    /** Installs this stand-in as the platform. */
    public static void install()
    {
        PlatformSupportInstance.instance = new LocalPlatformSupport();
    }

    @Override
    public void init(ItemDef item, ErrorHandler errorHandler)
    {
    }

    @Override
    public void init(ColumnDef column, ErrorHandler errorHandler)
    {
    }

    @Override
    public int getPx(float value, LengthAttribute.Unit unit, Font font)
    {
        float size = font != null ? font.getSize2D() : 12f;
        switch (unit) {
        case PT: return Math.round(value * DPI / 72f);
        case PC: return Math.round(value * DPI / 6f);
        case IN: return Math.round(value * DPI);
        case MM: return Math.round(value * DPI / 25.4f);
        case CM: return Math.round(value * DPI / 2.54f);
        case EM: return Math.round(value * size);
        case EX: return Math.round(value * size / 2f);
        case LN: return Math.round(value * size * 1.2f);
        default: return Math.round(value);
        }
    }

    @Override
    public void checkLength(LengthAttribute m, ErrorHandler errorHandler)
    {
        if (m.getValue(0f) < 0f) {
            errorHandler.error("Negative length '" + m.getValue((String) null) + "'", m);
        }
    }

    @Override
    public void parseLength(String val, float defaultValue, LengthAttribute.Unit defaultUnit, ErrorHandler errorHandler, LengthAttribute result)
    {
        String s = val.trim();
        int end = s.length();
        while (end > 0 && Character.isLetter(s.charAt(end - 1))) {
            end--;
        }
        LengthAttribute.Unit unit = defaultUnit;
        try {
            if (end < s.length()) {
                unit = LengthAttribute.Unit.valueOf(s.substring(end).toUpperCase(Locale.ROOT));
            }
            result.set(Float.parseFloat(s.substring(0, end).trim()), unit);
        } catch (IllegalArgumentException e) {
            errorHandler.error("Invalid length '" + val + "'", null);
            result.set(defaultValue, defaultUnit);
        }
    }
}
