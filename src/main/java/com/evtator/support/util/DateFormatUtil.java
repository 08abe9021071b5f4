package com.evtator.support.util;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * Utility class for formatting dates and times. Extends the functionality of the java.util.DateFormat class by adding an extra set of keywords
 * for date formats: "short", "long", "relative-short", "relative-long" and "none". A date or time format starting with ':' is used as a
 * SimpleDateFormat pattern (the part after the ':'). <br>
 * <br>
 * Acceptable date formats: <br>
 * <ul>
 * <li>"short" | DATE_FORMAT_SHORT: short date format</li>
 * <li>"long" | DATE_FORMAT_LONG: long date format</li>
 * <li>"relative-short" | DATE_FORMAT_RELATIVE_SHORT: relative short date format (Today, Tomorrow, Yesterday or short format)</li>
 * <li>"relative-long" | DATE_FORMAT_RELATIVE_LONG: relative long date format (Today, Tomorrow, Yesterday or long format)</li>
 * <li>"none" | DATE_FORMAT_NONE: no date part</li>
 * </ul>
 * Acceptable time formats: <br>
 * <ul>
 * <li>"short" | TIME_FORMAT_SHORT: short time format</li>
 * <li>"long" | TIME_FORMAT_LONG: long time format</li>
 * <li>"none" | TIME_FORMAT_NONE: no time part</li>
 * </ul>
 */
public class DateFormatUtil
    {
    /** no date format */
    public static final String DATE_FORMAT_NONE = "none";
    /** short date format */
    public static final String DATE_FORMAT_SHORT = "short";
    /** long data format */
    public static final String DATE_FORMAT_LONG = "long";
    /** relative short date format (Today, Tomorrow, Yesterday or short format) */
    public static final String DATE_FORMAT_RELATIVE_SHORT = "relative-short";
    /** relative long date format (Today, Tomorrow, Yesterday or long format) */
    public static final String DATE_FORMAT_RELATIVE_LONG = "relative-long";
    /** no time format */
    public static final String TIME_FORMAT_NONE = "none";
    /** short time format */
    public static final String TIME_FORMAT_SHORT = "short";
    /** long time format */
    public static final String TIME_FORMAT_LONG = "long";
    
    /**
     * These four formatters belong to currentLocale and are rebuilt together by
     * createDateTimeFormats whenever a different locale is asked for.
     */
    private static Locale currentLocale;
    private static DateFormat shortDateFormat;
    private static DateFormat longDateFormat;
    private static DateFormat shortTimeFormat;
    private static DateFormat longTimeFormat;
    private static ResourceBundle resourceBundle;


    private enum DateFormatKey
    {
        NONE,
        SHORT,
        LONG,
        RELATIVE_SHORT,
        RELATIVE_LONG
    }
    
    private enum TimeFormatKey
    {
        NONE,
        SHORT,
        LONG
    }
    
    /**
     * Formats the given date according to its date and time formats.
     * @param date The date to be formatted.
     * @param dateFormat The format of the date part.
     * @param timeFormat The format of the time part.
     * @return The given date in a string form formatted according to the given format.
     */
    public static String format(Date date, String dateFormat, String timeFormat)
    {
        return format(date, dateFormat, timeFormat, Locale.getDefault());
    }


    /**
     * Formats the given date according to its date and time formats using the given time zone.
     * @param date The date to be formatted.
     * @param dateFormat The format of the date part.
     * @param timeFormat The format of the time part.
     * @param timezone Timezone of the date
     * @return The given date in a string form formatted according to the given format.
     */
    public static String format(Date date, String dateFormat, String timeFormat, TimeZone timezone)
    {
        return format(date, dateFormat, timeFormat, timezone, Locale.getDefault());
    }

    /**
     * Formats the given date according to its date and time formats using the given time zone for the given locale.
     * @param date The date to be formatted.
     * @param dateFormat The format of the date part.
     * @param timeFormat The format of the time part.
     * @param timezone Timezone of the date
     * @param locale Locale to be used for formatting
     * @return The given date in a string form formatted according to the given format.
     */
    public static String format(Date date, String dateFormat, String timeFormat, TimeZone timezone, Locale locale)
        {
        // A null date gives an empty string, not null.
        if (date == null)
            {
            return "";
            }

        String dateString = null;
        String timeString = null;

        String relString = null;
        // A leading ':' makes the rest a SimpleDateFormat pattern, formatted with the default
        // locale rather than the locale argument. A bad pattern yields the text "invalid format
        // spec" instead of an exception. dateFormat and timeFormat must not be null.
        if (dateFormat.startsWith(":"))
            {
            try
                {
                DateFormat format = new SimpleDateFormat(dateFormat.substring(1));
                if (timezone != null)
                    format.setTimeZone(timezone);
                dateString = format.format(date);
                }
            catch (Exception ex)
                {
                dateString = "invalid format spec";
                }
            }
        else
            {
            DateFormatKey dateFormatKey = getDateFormatKey(dateFormat);
            DateFormat format = null;
            //merge the cases which do not use the relative date format into the last part of the switch statement
            switch (dateFormatKey)
                {
                case LONG:
                        format = getLongDateFormat(locale);
                    break;
                case RELATIVE_SHORT:
                        relString = relativeDateString(date, locale);
                        if (relString != null)
                            {
                            dateString = relString;
                            }
                        else
                            {
                            format = getShortDateFormat(locale);
                            }
                    break;
                case RELATIVE_LONG:
                        relString = relativeDateString(date, locale);
                        if (relString != null)
                            {
                            dateString = relString;
                            }
                        else
                            {
                            format = getLongDateFormat(locale);
                            }
                    break;
                case NONE:
                    break;
                case SHORT:
                default:
                        format = getShortDateFormat(locale);
                    break;
                }
            // When a relative word such as the "today" text was chosen, format stays null, and
            // that word is used without a formatter or time zone.
            if (format != null)
                {
                if (timezone != null)
                    format.setTimeZone(timezone);
                dateString = format.format(date);
                }
            }
        
        if (timeFormat.startsWith(":"))
            {
            try
                {
                DateFormat format = new SimpleDateFormat(timeFormat.substring(1));
                if (timezone != null)
                    format.setTimeZone(timezone);
                timeString = format.format(date);
                }
            catch (Exception ex)
                {
                timeString = "invalid format spec";
                }
            }
        else
            {
            TimeFormatKey timeFormatKey = getTimeFormatKey(timeFormat);
            DateFormat format = null;
            switch (timeFormatKey)
                {
                case LONG:
                        format = getLongTimeFormat(locale);
                    break;
                case NONE:
                    break;
                case SHORT:
                default:
                        format = getShortTimeFormat(locale);
                    break;
                }
            if (format != null)
                {
                if (timezone != null)
                    format.setTimeZone(timezone);
                timeString = format.format(date);
                }
            }
        
        // Both parts are joined as "date, time"; a single part is returned alone. With both set to
        // "none" the result is null, not an empty string.
        if (dateString != null)
            {
            if (timeString != null)
                {
                return dateString + ", " + timeString;  //$NON-NLS-1$
                }
            else
                {
                return dateString;
                }
            }
        else
            {
            return timeString;
            }
        }
        
    
    /**
     * Formats the given date according to its date and time formats using the default time zone for the given locale.
     * @param date The date to be formatted.
     * @param dateFormat The format of the date part.
     * @param timeFormat The format of the time part.
     * @param locale Locale to be used for formatting
     * @return The given date in a string form formatted according to the given format.
     */
    public static String format(Date date, String dateFormat, String timeFormat, Locale locale)
        {
        // Same rules as the time-zone overload, but no time zone is set on any formatter.
        if (date == null)
            {
            return "";
            }

        String dateString = null;
        String timeString = null;

        String relString = null;
        if (dateFormat.startsWith(":"))
            {
            try
                {
                dateString = new SimpleDateFormat(dateFormat.substring(1)).format(date);
                }
            catch (Exception ex)
                {
                dateString = "invalid format spec";
                }
            }
        else
            {
            DateFormatKey dateFormatKey = getDateFormatKey(dateFormat);
            switch (dateFormatKey)
                {
                case LONG:
                    dateString = getLongDateFormat(locale).format(date);
                    break;
                case RELATIVE_SHORT:
                    relString = relativeDateString(date, locale);
                    if (relString != null)
                        {
                        dateString = relString;
                        }
                    else
                        {
                        dateString = getShortDateFormat(locale).format(date);
                        }
                    break;
                case RELATIVE_LONG:
                    relString = relativeDateString(date, locale);
                    if (relString != null)
                        {
                        dateString = relString;
                        }
                    else
                        {
                        dateString = getLongDateFormat(locale).format(date);
                        }
                    break;
                case NONE:
                    break;
                case SHORT:
                default:
                    dateString = getShortDateFormat(locale).format(date);
                    break;
                }
            }
        
        if (timeFormat.startsWith(":"))
            {
            try
                {
                timeString = new SimpleDateFormat(timeFormat.substring(1)).format(date);
                }
            catch (Exception ex)
                {
                timeString = "invalid format spec";
                }
            }
        else
            {
            TimeFormatKey timeFormatKey = getTimeFormatKey(timeFormat);
            switch (timeFormatKey)
                {
                case LONG:
                    timeString = getLongTimeFormat(locale).format(date);
                    break;
                case NONE:
                    break;
                case SHORT:
                default:
                    timeString = getShortTimeFormat(locale).format(date);
                    break;
                }
            }
        
        if (dateString != null)
            {
            if (timeString != null)
                {
                return dateString + ", " + timeString;  //$NON-NLS-1$
                }
            else
                {
                return dateString;
                }
            }
        else
            {
            return timeString;
            }
        }
    
    
    /**
     * Formats the given date into offset from now format.
     * @param d Date to be formatted.
     * @param locale Locale to be used for formatting
     * @return The offset string.
     */
    public static String formatOffset(Date d, Locale locale)
        {
        Date now = new Date();
        // A null d throws NullPointerException here.
        long diffMs = d.getTime() - now.getTime();
        Date diff = new Date(Math.abs(diffMs));
        // Reading the difference in GMT keeps zone and daylight-saving offsets out of the fields,
        // so a difference of 0 reads as year 1970, month 0, day 1, hour 0.
        Calendar cal_diff = Calendar.getInstance(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
        cal_diff.setTime(diff);
        // Each field is taken from the epoch-based calendar. A difference of 2 days 3 hours gives
        // year 0, month 0, day 2, hour 3. Months follow the 1970 calendar, so 40 days give month
        // 1, day 9.
        int year = cal_diff.get(Calendar.YEAR) - 1970;
        int month = cal_diff.get(Calendar.MONTH);
        int day = cal_diff.get(Calendar.DAY_OF_MONTH) - 1;
        int hour = cal_diff.get(Calendar.HOUR_OF_DAY);
        int minute = cal_diff.get(Calendar.MINUTE);
        // The order fixes the placeholders of the offset-format resource: {0} the date, {1} 1 for
        // now or future and 0 for past, {2} years, {3} months, {4} days, {5} hours, {6} minutes.
        // Seconds are dropped.
        Object [] msgFmtParams = new Object[] {d, diffMs >= 0 ? new Integer(1) : new Integer(0),
            new Integer(year), new Integer(month), new Integer(day), new Integer(hour), new Integer(minute) };
        String fmt = getResourceString("DateFormatUtil.offset-format", locale);
        return MessageFormat.format(fmt, msgFmtParams);
        }

    /**
     * Formats the given date into offset from now format.
     * @param d Date to be formatted.
     * @return The offset string.
     */
    public static String formatOffset(Date d)
        {
        return formatOffset(d, Locale.getDefault());
        }
    
    
    //get the string which matches the date relative to today (yesterday, today, tomorrow or null)
    private static String relativeDateString(Date d, Locale locale)
        {
        // Day boundaries come from the current time in the default time zone, not from the locale
        // or time zone given to format.
        Calendar today = new GregorianCalendar();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        // Each clone starts from the same midnight. Adding DAY_OF_YEAR crosses month and year ends
        // and keeps the wall-clock time at 00:00.
        Calendar yesterday = (Calendar)today.clone();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        Calendar tomorrow = (Calendar)today.clone();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        
        Calendar dayAfterTomorrow = (Calendar)tomorrow.clone();
        dayAfterTomorrow.add(Calendar.DAY_OF_YEAR, 1);

        Calendar date = new GregorianCalendar();
        date.setTime(d);
        
        // Each range is half-open: it includes its own midnight and excludes the next one. So
        // 00:00 tomorrow reads as tomorrow, not today.
        if (
                (yesterday.before(date) || yesterday.equals(date)) &&
                date.before(today)
                )
            {
            return getResourceString("DateFormatUtil.yesterday", locale);
            }
        else if (
                (today.before(date) || today.equals(date)) &&
                date.before(tomorrow)
                )
            {
            return getResourceString("DateFormatUtil.today", locale);
            }
        else if (
                (tomorrow.before(date) || tomorrow.equals(date)) &&
                date.before(dayAfterTomorrow)
                )
            {
            return getResourceString("DateFormatUtil.tomorrow", locale);
            }
        else
            {
            // Null makes format fall back to the plain short or long date format.
            return null;
            }
        }
    
    
    /**
     * Matching ignores case. Anything unrecognised, including an empty string or null, falls back
     * to SHORT.
     */
    private static DateFormatUtil.DateFormatKey getDateFormatKey(String name)
        {
        if (DateFormatUtil.DATE_FORMAT_NONE.equalsIgnoreCase(name))
            {
            return DateFormatUtil.DateFormatKey.NONE;
            }
        else if (DateFormatUtil.DATE_FORMAT_SHORT.equalsIgnoreCase(name))
            {
            return DateFormatUtil.DateFormatKey.SHORT;
            }
        else if (DateFormatUtil.DATE_FORMAT_LONG.equalsIgnoreCase(name))
            {
            return DateFormatUtil.DateFormatKey.LONG;
            }
        else if (DateFormatUtil.DATE_FORMAT_RELATIVE_SHORT.equalsIgnoreCase(name))
            {
            return DateFormatUtil.DateFormatKey.RELATIVE_SHORT;
            }
        else if (DateFormatUtil.DATE_FORMAT_RELATIVE_LONG.equalsIgnoreCase(name))
            {
            return DateFormatUtil.DateFormatKey.RELATIVE_LONG;
            }
        return DateFormatUtil.DateFormatKey.SHORT;
        }
    
    
    /**
     * Matching ignores case. Anything unrecognised, including an empty string or null, falls back
     * to SHORT.
     */
    private static DateFormatUtil.TimeFormatKey getTimeFormatKey(String name)
        {
        if (DateFormatUtil.TIME_FORMAT_NONE.equalsIgnoreCase(name))
            {
            return DateFormatUtil.TimeFormatKey.NONE;
            }
        else if (DateFormatUtil.TIME_FORMAT_SHORT.equalsIgnoreCase(name))
            {
            return DateFormatUtil.TimeFormatKey.SHORT;
            }
        else if (DateFormatUtil.TIME_FORMAT_LONG.equalsIgnoreCase(name))
            {
            return DateFormatUtil.TimeFormatKey.LONG;
            }
        return DateFormatUtil.TimeFormatKey.SHORT;
        }

    
    private static synchronized DateFormat getShortDateFormat(Locale locale)
        {
        createDateTimeFormats(locale);
        return (DateFormat) shortDateFormat.clone();
        }
    
    
    private static synchronized DateFormat getLongDateFormat(Locale locale)
        {
        createDateTimeFormats(locale);
        return (DateFormat) longDateFormat.clone();
        }
    
    
    private static synchronized DateFormat getShortTimeFormat(Locale locale)
        {
        createDateTimeFormats(locale);
        return (DateFormat) shortTimeFormat.clone();
        }
    
    
    private static synchronized DateFormat getLongTimeFormat(Locale locale)
        {
        createDateTimeFormats(locale);
        return (DateFormat) longTimeFormat.clone();
        }
    
    
    /**
     * The formatters are rebuilt only when the locale changes. A null locale stands for the
     * default locale and rebuilds every time.
     */
    private static void createDateTimeFormats(Locale locale)
        {
        if ((currentLocale != null) && (locale != null) && locale.equals(currentLocale))
            {
            return;
            }

        locale = locale == null ? Locale.getDefault() : locale;

        currentLocale = locale;

        shortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        longDateFormat = DateFormat.getDateInstance(DateFormat.LONG, locale);
        shortTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        // The "long" time keyword maps to DateFormat.MEDIUM style.
        longTimeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
        }

    
    private static void checkResourceBundle(Locale locale)
        {
        // getLocale reports the locale of the bundle actually found, which can be a parent. A
        // locale without a bundle of its own is therefore looked up again on each call.
        if (resourceBundle == null || !resourceBundle.getLocale().equals(locale))
            {
            resourceBundle = ResourceBundle.getBundle(DateFormatUtil.class.getName(), locale);
            }
        }
    
    
    private static String getResourceString(String key, Locale locale)
        {
        checkResourceBundle(locale);
        try
            {
            return resourceBundle.getString(key);
            }
        catch (Exception e)
            {
            // A missing key shows in the output as the key between exclamation marks, e.g.
            // "!DateFormatUtil.today!", instead of throwing.
            return "!" + key + "!";
            }
        }    
    }
