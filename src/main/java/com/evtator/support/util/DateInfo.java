/*
 * Turns a date spec into a fixed Date once, when the object is built. A spec starting with 'm' or
 * 'n' is an offset from the current midnight or the current minute; anything else is handed to
 * XsDateTime as an absolute date. Every constructor passes its result through handleFixedTime,
 * which can then pin the hour and minute. The fields are final, so a relative spec is resolved
 * against the clock at construction, not when the date is later read.
 */
package com.evtator.support.util;

import com.evtator.support.xml.XsDateTime;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Holds a date which is either absolute or relative to now or midnight, together with
 * the sign ('+'/'-') of a relative offset and the computed absolute date.
 * <p>
 * A relative offset is given as days, months, years, hours and minutes
 * in the form 'dd.MM.yyyy HH:mm'.
 */
public class DateInfo
    {
    /**
     * A type of date type relativ to now ('n-00.00.0000 05:00') or relative to midnight ('m-00.00.0000 01:00') or fixed date 
     */
    public enum Type
    {
        /** fixed given date */
        ABSOLUTE,
        /** relative to now */
        RELATIVE_NOW,
        /** relative to midnight */
        RELATIVE_MIDNIGHT,
    }
    
    public final Type type;
    /**
     * Set to 1 for '+' and -1 for '-' in a parsed relative spec, and to 0 for an absolute one; the
     * first constructor stores whatever value it is given.
     */
    public final int relativeSign;
    public final Date absoluteDate;
    
    public DateInfo(Type type, int relativeSign, Date absoluteDate, int fixedHour, int fixedMinute)
        {
        this.type = type;
        this.relativeSign = relativeSign;
        absoluteDate = handleFixedTime(absoluteDate, fixedHour, fixedMinute);
        this.absoluteDate = absoluteDate;
        }

    
    public DateInfo(String spec)
        {
        // Passing -1 for both fixed values makes handleFixedTime leave the computed time
        // unchanged.
        this(spec, -1, -1);
        }
    
    public DateInfo(String spec, int fixedHour, int fixedMinute)
        {
        // The trim runs outside the try, so a null spec throws NullPointerException instead of
        // IllegalArgumentException; an empty spec fails at charAt(0) and gets wrapped.
        spec = spec.trim();
        try
            {
            String relSpec = null;
            if (spec.charAt(0) == 'm' || spec.charAt(0) == 'n')
                {
                if (spec.charAt(0) == 'm')
                    {
                    this.type = Type.RELATIVE_MIDNIGHT;
                    }
                else
                    {
                    this.type = Type.RELATIVE_NOW;
                    }

                relSpec = spec.substring(1).trim();
                if (relSpec.charAt(0) == '+')
                    {
                    this.relativeSign = 1;
                    }
                else if (relSpec.charAt(0) == '-')
                    {
                    this.relativeSign = -1;
                    }
                else
                    throw new IllegalArgumentException("+ or - expected after " + spec.charAt(0));
    
                // The offset is read at fixed character positions matching 'dd.MM.yyyy HH:mm', and
                // the separators are skipped, not checked. For example, 'n+01.00.0000 02:30' gives
                // diffDay 1, diffHour 2 and diffMinute 30, each multiplied by the sign.
                String diffStr = relSpec.substring(1).trim();
                int diffDay    = relativeSign * Integer.parseInt(diffStr.substring(0, 2));
                int diffMonth  = relativeSign * Integer.parseInt(diffStr.substring(3, 5));
                int diffYear   = relativeSign * Integer.parseInt(diffStr.substring(6, 10));
                int diffHour   = relativeSign * Integer.parseInt(diffStr.substring(11, 13));
                int diffMinute = relativeSign * Integer.parseInt(diffStr.substring(14, 16));
    
                Calendar cal = new GregorianCalendar();
                // Seconds and milliseconds are cleared for both relative types. Midnight also
                // clears hour and minute, so 'm+00.00.0000 01:00' lands at 01:00 today.
                cal.set(Calendar.MILLISECOND, 0);
                cal.set(Calendar.SECOND, 0);
                if (this.type == Type.RELATIVE_MIDNIGHT)
                    {
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    }
                
                // Fields are added smallest first, and the order matters at month ends. From 30
                // January in a non-leap year, adding a day and then a month gives 28 February;
                // adding the month first gives 1 March.
                cal.add(Calendar.MINUTE    , diffMinute);
                cal.add(Calendar.HOUR_OF_DAY, diffHour);
                cal.add(Calendar.DAY_OF_YEAR, diffDay);
                cal.add(Calendar.MONTH     , diffMonth);
                cal.add(Calendar.YEAR      , diffYear);
                
                this.absoluteDate = handleFixedTime(cal.getTime(), fixedHour, fixedMinute);
                }
            else
                {
                this.type = Type.ABSOLUTE;
                this.relativeSign = 0;
                try
                    {
                    this.absoluteDate = handleFixedTime(XsDateTime.fromString(spec), fixedHour, fixedMinute);
                    }
                catch (Exception ex)
                    {
                    throw new IllegalArgumentException("Unable to parse '" + spec + "'", ex);
                    }
                }
            }
        catch (Exception ex)
            {
            // Every failure inside the try, including a missing sign or an offset string that is
            // too short, leaves as IllegalArgumentException with the original exception as its
            // cause.
            throw new IllegalArgumentException("Unable to parse '" + spec + "'", ex);
            }
        }
    
    
    private Date handleFixedTime(Date absoluteDate, int fixedHour, int fixedMinute)
        {
        //handle fixed time values
        if (fixedHour >= 0 && fixedMinute >= 0)
            {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(absoluteDate);
            cal.set(Calendar.HOUR_OF_DAY, fixedHour);
            cal.set(Calendar.MINUTE, fixedMinute);
            absoluteDate = cal.getTime();
            }
        return absoluteDate;
        }
    }
