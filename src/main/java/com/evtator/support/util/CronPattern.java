package com.evtator.support.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * A cron pattern checker and date calculator.
 */
public class CronPattern {

    /** Regular expression format for a single field of the linux cron schedule format */
    public static final String CRON_REG_EXP_GROUP_FORMAT
        = "((\\b,?(%1$s)(-%1$s(/%1$s)?)?)+|\\*(/%1$s)?)";
    public static final String CRON_REG_EXP
        = "^"
        // allow numbers ranges (e.g. 0-5) and steps (1-10/3) for all fields
        // Legal characters
        //   wildcard          *
        //   slash             /
        //   comma             ,
        //   dash              -
        //   0-9
        + String.format( CRON_REG_EXP_GROUP_FORMAT, "[0-5]?\\d" ) + " "             //      minute
        + String.format( CRON_REG_EXP_GROUP_FORMAT, "([01]?\\d|2[0-3])" ) + " "     //      hour
        + String.format( CRON_REG_EXP_GROUP_FORMAT, "(0?[1-9]|[1-2][0-9]|3[01])" ) + " " //  day-of-month
        + String.format( CRON_REG_EXP_GROUP_FORMAT, "(0?[1-9]|1[0-2])" ) + " "      //      month
        + String.format( CRON_REG_EXP_GROUP_FORMAT, "0?[0-6]" )                     //      day-of-week; 0 stands for Sunday
        + "$";

    /**
     * Compiled once and shared; Pattern instances are immutable and usable from several threads.
     */
    private static final Pattern CRON_PATTERN = Pattern.compile( CRON_REG_EXP );

    /** Checks the pattern for linux cron schedule format */
    public static boolean isValid( final String cronPattern ) {
        // A null pattern is reported as invalid instead of throwing.
        return (cronPattern != null) ? CRON_PATTERN.matcher( cronPattern ).matches() : false;
    }

    /**
     * Calculates the delta between the current value and the next value matching the given
     * cron token.
     * @param cronToken               cron token (e.g. * or 3)
     * @param currentValue            current value (actual value)
     * @param startRange              smallest possible value (always 0 for minutes and hours)
     * @param wrapValue               value adding after the end (e.g. 60 for minutes)
     * @return the delta to the next matching value, wrapping around if needed, or -1 for the wildcard
     */
    private static int deltaToNextFieldValue( final String cronToken, final int currentValue, final int startRange, final int wrapValue ) {
        if( cronToken.equals( "*" ) ) return -1;
        int minValue = Integer.MAX_VALUE;
        // The upper bound is the last legal value: 0..59 for minutes, 0..23 for hours, 1..12 for
        // months, and 1 to the month's last day for days.
        Integer[] tokens = tokenize( cronToken, startRange, wrapValue - 1 + startRange );
        // The values are ascending, so the first one at or above the current value gives the
        // smallest forward delta.
        for( int value : tokens ) {
            if( value == currentValue ) return 0;
            if( value > currentValue ) return value - currentValue;
            minValue = Math.min( minValue, value );
        }
        // No value is left in this cycle, so wrap to the smallest one. Example: minutes "10,40" at
        // :50 give (10 - 50) + 60 = 20.
        return (minValue - currentValue) + wrapValue;
    }

    private static Integer[] tokenize( final String cronToken, final int start, final int end ) {
        TreeSet<Integer> result = new TreeSet<>();

        StringTokenizer st = new StringTokenizer( cronToken, "," );
        while( st.hasMoreTokens() ) {
            String token = st.nextToken();
            int incrementSize;
            // The step is split off first so the rest can be parsed as a range, a "*" or a single
            // value.
            int incrementPos = token.indexOf( '/' );
            if( incrementPos != -1 ) {
                incrementSize = Integer.parseInt( token.substring( incrementPos + 1 ) );
                if( incrementSize < 1 ) {
                    throw new IllegalArgumentException( "step must be positive: " + cronToken );
                }
                token = token.substring( 0, incrementPos );
            } else {
                incrementSize = 1;
            }
            int startRange;
            int endRange;
            int rangeSeparatorPos = token.indexOf( '-' );
            if( rangeSeparatorPos != -1 ) {
                startRange = Integer.parseInt( token.substring( 0, rangeSeparatorPos ) );
                endRange = Integer.parseInt( token.substring( rangeSeparatorPos + 1 ) );
            } else if( token.equals( "*" ) ) {
                startRange = start;
                endRange = end;
            } else {
                startRange = Integer.parseInt( token );
                endRange = startRange;
            }
            // trim range to [start..end]
            startRange = Math.max( start, Math.min( end, startRange ) );
            // Clamping makes a day beyond the month's length collapse to its last day. For
            // example, "31" yields 30 in April and "29" yields 28 in a non-leap February.
            endRange = Math.max( start, Math.min( end, endRange ) );
            for(int i = startRange; i <= endRange; i += incrementSize ) {
                result.add(i);
            }
        }
        return result.toArray( new Integer[ result.size() ] );
    }

    /**
     * Return the date next matching the given cron pattern.
     *
     * The calculation starts one minute after the given start date.
     *
     * @param startDate            the time starting from
     * @param cronPattern          a linux cron pattern. Only 5-digit cron schedules with minutes hours day month week are allowed
     * @return the next matching date
     */
    public static Date nextDate( final Date startDate, final String cronPattern ) {
        // The calendar uses the JVM default time zone, so results follow any change to that
        // default.
        GregorianCalendar calendar = new GregorianCalendar( Locale.ENGLISH );
        calendar.setTime( startDate );

        // The pattern is not validated here. Fewer than five fields throws NoSuchElementException,
        // and extra fields are ignored, so call isValid first.
        StringTokenizer st = new StringTokenizer( cronPattern, " " );
        String sMinute = st.nextToken();
        String sHour = st.nextToken();
        String sDay = st.nextToken();
        String sMonth = st.nextToken();
        String sWeekday = st.nextToken();

        // We only need minute resolution: clear the seconds and start with the next minute
        calendar.set( Calendar.SECOND, 0 );
        // Moving one minute forward makes the result strictly later than startDate. Feeding a
        // result back in therefore yields the next occurrence, not the same one.
        calendar.add( Calendar.MINUTE, 1 );

        // Search the next datetime, which matches the given cron pattern.
        // if there is a match return it
        // otherwise find the next date field which deviates from the given cron pattern,
        // increase it to the next valid field value and clear all fields with a higher
        // resolution (e.g. when increasing the hour reset the minute field to 0).
        int iterationCount = 0;
        while( true ) {
            // Each pass either advances a field or stops. The cap turns a pattern that never
            // settles into an exception instead of an endless loop.
            if( iterationCount > 100 ) {
                throw new IllegalArgumentException( "cannot get next occurrence of: " + cronPattern );
            }
            int currentValue;
            int delta;
            // Just add the needed field increment, do not use calendar.roll()
            // because this just does not work at field wraps (e.g. 30th-Feb or 24h-Nov)

            currentValue = calendar.get( Calendar.MINUTE );
            // Adding minutes may carry into the hour; the hour below is checked on the carried
            // value.
            delta = deltaToNextFieldValue( sMinute, currentValue, 0, 60 );
            if( delta > 0 ) {
                calendar.add( Calendar.MINUTE, delta );
            }

            currentValue = calendar.get( Calendar.HOUR_OF_DAY );
            delta = deltaToNextFieldValue( sHour, currentValue, 0, 24 );
            if( delta > 0 ) {
                calendar.add( Calendar.HOUR_OF_DAY, delta );
                // Moving the hour invalidates the minute, so the minute is reset and checked again
                // on the next pass.
                calendar.set( Calendar.MINUTE, 0 );
            } else {

                // Calendar.MONTH is zero-based, while cron months run from 1 to 12.
                currentValue = calendar.get( Calendar.MONTH ) + 1;
                delta = deltaToNextFieldValue( sMonth, currentValue, 1, 12 );
                if( delta > 0 ) {
                    // The month is checked before the day, so a day in a non-matching month is
                    // never accepted. The new month starts at its first day at 00:00.
                    calendar.add( Calendar.MONTH, delta );
                    calendar.set( Calendar.DAY_OF_MONTH, 1 );
                    calendar.set( Calendar.HOUR_OF_DAY, 0 );
                    calendar.set( Calendar.MINUTE, 0 );
                } else {

                    // if day of week is not *, just calculate the next day difference depending on day of week.
                    // if day-of-month is * just ignore it.
                    // if both fields are not *, calculate both and use the closest day.
                    currentValue = calendar.get( Calendar.DAY_OF_MONTH );
                    // The wrap value is the current month's length. Example: on 20 February 2002
                    // (28 days), day "15" gives (15 - 20) + 28 = 23, which lands on 15 March.
                    int deltaDayOfMonth = deltaToNextFieldValue( sDay, currentValue, 1, calendar.getActualMaximum( Calendar.DAY_OF_MONTH ) );

                    // Calendar counts Sunday as 1; subtracting one gives cron's 0 for Sunday.
                    currentValue = calendar.get( Calendar.DAY_OF_WEEK ) - 1;
                    int deltaDayOfWeek = deltaToNextFieldValue( sWeekday, currentValue, 0, 7 );

                    delta = -1;
                    // When both fields are restricted, a match on either is enough, so the nearer
                    // day wins.
                    if( (deltaDayOfMonth >= 0) && (deltaDayOfWeek >= 0) ) {
                        delta = Math.min( deltaDayOfMonth, deltaDayOfWeek );
                    } else if( deltaDayOfMonth > 0 ) {
                        delta = deltaDayOfMonth;
                    } else {
                        delta = deltaDayOfWeek;   //will be a positive value, or a negative value. No match for this field if negative value.
                    }

                    if( delta > 0 ) {
                        // Hour and minute restart at 00:00 and are checked again on the next pass.
                        calendar.add( Calendar.DAY_OF_MONTH, delta );
                        calendar.set( Calendar.HOUR_OF_DAY, 0 );
                        calendar.set( Calendar.MINUTE, 0 );
                    } else {
                        // The date matches the given cron pattern
                        break;
                    }
                }
            }
            iterationCount++;
        }

        return calendar.getTime();
    }

    /**
     * Test cases.
     */
    public static void main( final String[] args ) throws Exception {
        // This changes the default time zone of the whole JVM, which the calendar in nextDate
        // uses.
        TimeZone timeZone = TimeZone.getTimeZone( "ECT" );
        TimeZone.setDefault( timeZone );

        final SimpleDateFormat parseDateFormat = new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss", Locale.ENGLISH );
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "E dd.MM.yyyy HH:mm:ss", Locale.ENGLISH );
        // The nonzero seconds exercise the clearing of seconds in nextDate.
        final Date startDate = parseDateFormat.parse( "10.02.2002 10:13:57" );
        System.out.println( "Curr date: " + simpleDateFormat.format( startDate ) );

        // Test if valid method works
        testValidity( "", false );
        testValidity( " ", false );
        testValidity( "  ", false );
        testValidity( "*", false );
        testValidity( "* ", false );
        testValidity( " *", false );
        testValidity( "**", false );
        testValidity( "* *", false );
        testValidity( "***", false );
        testValidity( "* * *", false );
        testValidity( "****", false );
        testValidity( "* * * *", false );
        testValidity( "*****", false );
        testValidity( "* * * * *", true );
        testValidity( "** * * * *", false );
        testValidity( "0 * * * *", true );
        testValidity( "00 * * * *", true );
        testValidity( "000 * * * *", false );
        testValidity( "1 * * * *", true );
        testValidity( "01 * * * *", true );
        testValidity( "001 * * * *", false );
        testValidity( "59 * * * *", true );
        testValidity( "059 * * * *", false );
        testValidity( "60 * * * *", false );
        testValidity( "060 * * * *", false );
        testValidity( "* 0 * * *", true );
        testValidity( "* 00 * * *", true );
        testValidity( "* 000 * * *", false );
        testValidity( "* 1 * * *", true );
        testValidity( "* 01 * * *", true );
        testValidity( "* 001 * * *", false );
        testValidity( "* 23 * * *", true );
        testValidity( "* 023 * * *", false );
        testValidity( "* 24 * * *", false );
        testValidity( "* 024 * * *", false );
        testValidity( "* * 0 * *", false );    // no day zero
        testValidity( "* * 00 * *", false );   // no day zero
        testValidity( "* * 000 * *", false );
        testValidity( "* * 1 * *", true );
        testValidity( "* * 01 * *", true );
        testValidity( "* * 001 * *", false );
        testValidity( "* * 31 * *", true );
        testValidity( "* * 031 * *", false );
        testValidity( "* * 32 * *", false );
        testValidity( "* * 032 * *", false );
        testValidity( "* * * 0 *", false );    // no month zero
        testValidity( "* * * 00 *", false );   // no month zero
        testValidity( "* * * 000 *", false );
        testValidity( "* * * 1 *", true );
        testValidity( "* * * 01 *", true );
        testValidity( "* * * 001 *", false );
        testValidity( "* * * 12 *", true );
        testValidity( "* * * 012 *", false );
        testValidity( "* * * 13 *", false );
        testValidity( "* * * 013 *", false );
        testValidity( "* * * * 0", true );
        testValidity( "* * * * 00", true );
        testValidity( "* * * * 000", false );
        testValidity( "* * * * 1", true );
        testValidity( "* * * * 01", true );
        testValidity( "* * * * 001", false );
        testValidity( "* * * * 6", true );
        testValidity( "* * * * 06", true );
        testValidity( "* * * * 7", false );
        testValidity( "* * * * 07", false );

        // Test: value ranges (xx-yy)
        testValidity( "0-0 * * * *", true );
        testValidity( "0-1 * * * *", true );
        testValidity( "0-01 * * * *", true );
        testValidity( "04-12 * * * *", true );
        testValidity( "58-59 * * * *", true );
        testValidity( "58-60 * * * *", false );
        testValidity( "60-58 * * * *", false );
        testValidity( "* 0-0 * * *", true );
        testValidity( "* 0-1 * * *", true );
        testValidity( "* 0-01 * * *", true );
        testValidity( "* 04-12 * * *", true );
        testValidity( "* 22-23 * * *", true );
        testValidity( "* 23-24 * * *", false );
        testValidity( "* 24-23 * * *", false );
        testValidity( "* * 0-0 * *", false );    // no day zero
        testValidity( "* * 0-1 * *", false );    // no day zero
        testValidity( "* * 1-2 * *", true );
        testValidity( "* * 1-01 * *", true );
        testValidity( "* * 04-12 * *", true );
        testValidity( "* * 30-31 * *", true );
        testValidity( "* * 31-32 * *", false );
        testValidity( "* * 32-31 * *", false );
        testValidity( "* * * 0-0 *", false );    // no month zero
        testValidity( "* * * 0-1 *", false );    // no month zero
        testValidity( "* * * 1-2 *", true );
        testValidity( "* * * 1-01 *", true );
        testValidity( "* * * 04-12 *", true );
        testValidity( "* * * 11-12 *", true );
        testValidity( "* * * 12-13 *", false );
        testValidity( "* * * 13-12 *", false );
        testValidity( "* * * * 0-0", true );
        testValidity( "* * * * 0-1", true );
        testValidity( "* * * * 0-01", true );
        testValidity( "* * * * 04-6", true );
        testValidity( "* * * * 5-6", true );
        testValidity( "* * * * 6-7", false );
        testValidity( "* * * * 7-6", false );

        // Test: value ranges (xx-yy/ww)
        testValidity( "*/3 * * * *", true );
        testValidity( "1/3 * * * *", false );  // not allowed: */steps or range/steps
        testValidity( "1-2/12 * * * *", true );
        testValidity( "1-2/59 * * * *", true );
        testValidity( "1-2/60 * * * *", false );  // step to large

        // Test: value sets (xx,yy,zz)
        testValidity( "1,2,3,4 * * * *", true );
        testValidity( "1,2,3,4 * 3 * *", true );
        testValidity( "1-2,3-4 * 3-4 2 *", true );
        testValidity( "1,2-3/4,5,6 3 * * *", true );
        testValidity( "1,2,60,4 * * * *", false );
        testValidity( "1,2,3,4 ,4 * * *", false );
        testValidity( "1,2,3,4 -4 * * *", false );
        testValidity( "1,2,3,4 1-4-3 * * *", false );
        testValidity( "* 1,2,3,4 * * *", true );
        testValidity( "* 1,2,3,4 * 3 *", true );
        testValidity( "* 1-2,3-4 * 3-4 2", true );
        testValidity( "* 1,2-3/4,5,6 3 * *", true );
        testValidity( "* 1,2,60,4 * * *", false );
        testValidity( "* 1,2,3,4 ,4 * *", false );
        testValidity( "* 1,2,3,4 -4 * *", false );
        testValidity( "* 1,2,3,4 1-4-3 * *", false );

        // Test for next date calculation of given cron pattern
        testPattern( "Testcase 1", "Next minute", "* * * * *", startDate, 3 );
        testPattern( "Testcase 2", "Next 05:xx", "* 5 * * *", startDate, 3 );
        testPattern( "Testcase 3", "Next 06:11", "11 6 * * *", startDate, 3 );
        testPattern( "Testcase 4", "Next 15th", "* * 15 * *", startDate, 3 );
        testPattern( "Testcase 5", "Next 8. or 9. 02:xx", "* 2 8,9 * *", startDate, 130 );
        testPattern( "Testcase 6", "Next 8. or 17. 02:xx", "* 2 8,17 * *", startDate, 3 );
        testPattern( "Testcase 7", "Next Sun 04:10", "10 4 * * 0", startDate, 3 );
        testPattern( "Testcase 8", "Next Sun or 19. 04:10", "10 4 19 * 0", startDate, 3 );
        testPattern( "Testcase 9", "Next Sun or 12. 04:10", "10 4 12 * 0", startDate, 3 );
        testPattern( "Testcase 10", "Next Sun or 12. 22:10", "10 22 12 * 0", startDate, 3 );
        testPattern( "Testcase 11", "Next 1.3. 1.6. 1.9. 1.12 at 3:30", "30 3 1 3,6,9,12 *", startDate, 6 );
        testPattern( "Testcase 12", "Next 1.6. 1.9. 1.12 at 3:30", "30 3 1 6,9,12 *", startDate, 6 );
        testPattern( "Testcase 13", "Next 1.2. 1.6. at 0:0", "0 0 1 2,6 *", startDate, 4 );
        testPattern( "Testcase 14", "Next 29.2. at 0:0", "0 0 29 2 *", startDate, 4 );
        testPattern( "Testcase 15", "Next 1.3., 1.6. at 0:0", "0 0 1 3,6 *", startDate, 4 );
        testPattern( "Testcase 16", "Next 31.2. at 0:0", "0 0 31 2 *", startDate, 4 );
        testPattern( "Testcase 17", "Next 5th minute", "*/5 * * * *", startDate, 70 );
        testPattern( "Testcase 18", "Next full hour between 8-11", "0 8-11 * * *", startDate, 10 );
        testPattern( "Testcase 19", "Next midnight on Monday, Wednesday and Friday (every 2nd day between Mon and Fri)", "0 0 * * 1-5/2", startDate, 10 );
        testPattern( "Testcase 20", "Next midnight on 1st, 8th to 16th and between 20th and 31th every 3rd day of a month", "0 0 1,8-16,20-31/3 * *", startDate, 25 );
    }

    /** Test the validity of a pattern */
    public static void testValidity( String pattern, boolean valid ) {
        boolean check = isValid( pattern );
        String out = (check ? "  Valid (" : "Invalid (") + pattern + ")";
        if( check == valid ) {
            System.out.println( out );
        } else {
            System.err.println( out + " should be " + (valid ? "Valid" : "Invalid") );
        }
    }

    /**
     * Test the pattern
     * @param name         Testcase name
     * @param info         Some additional info
     * @param pattern      Pattern to test
     * @param startDate    the time starting from
     * @param count        number of dates to calculate
     */
    public static void testPattern( final String name, final String info, final String pattern, final Date startDate, final int count ) {
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "E dd.MM.yyyy HH:mm:ss", Locale.ENGLISH );
        System.out.println( name );
        for( int i = 0; i < name.length(); i++ ) {
            System.out.print( "-" );
        }
        System.out.println( "" );
        System.out.println( "  Info      : " + info );
        System.out.println( "  Start date: " + simpleDateFormat.format( startDate ) );
        System.out.println( "  Pattern   : " + pattern );
        System.out.println( "  Is Valid  : " + isValid( pattern ) );
        System.out.println( "  Results   :" );
        Date currDate = startDate;
        for( int i = 1; i <= count; i++ ) {
            // Each result is the start of the next call, so the loop lists successive occurrences.
            currDate = nextDate( currDate, pattern );
            System.out.println( "    [" + i + "/" + count + "] " + simpleDateFormat.format( currDate ) );
        }
        System.out.println( "" );
    }
}
