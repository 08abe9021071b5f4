/*
 * Holds an xs:duration as seven separate int parts; parse and negative give every part the same
 * sign, while the public constructors store whatever mix they are given. Values come from the
 * constructors, from parse of the lexical form, from fromMonthsMillis, which splits month and
 * millisecond totals, or from XsDateTime.getOffset, and toString writes the lexical form back.
 * yearMonthToMonths and dayTimeToMilliseconds collapse the two halves into totals. compare orders
 * two durations by adding each to the same fixed reference date-times and checking that every
 * result agrees.
 */
package com.evtator.support.xml;

/**
 * An xs:duration value made of year, month, day, hour, minute, second and millisecond parts.
 */
public class XsDuration
{
    /**
     * Shared all-zero value; toString renders it as PT0S.
     */
    public static final XsDuration NO_DURATION = new XsDuration(0, 0, 0, 0, 0, 0, 0);

    /**
     * The constructors do not normalize the parts, so 90 minutes stays minute=90; only
     * fromMonthsMillis carries overflow into the next larger unit.
     */
    private int year, month, day, hour, minute, second, millisecond;
    
    /**
     * Used by the static factories and negative, which fill the fields afterwards.
     */
    private XsDuration()
    {
        year = month = day = hour = minute = second = millisecond = 0;
    }
    
    public XsDuration(int year, int month, int day, int hour, int minute, int second, int millisecond)
    {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.millisecond = millisecond;
    }
    
    public XsDuration(int year, int month)
    {
        this(year, month, 0, 0, 0, 0, 0);
    }
    
    public XsDuration(int day, int hour, int minute, int second, int millisecond)
    {
        this(0, 0, day, hour, minute, second, millisecond);
    }
    
    /**
     * Years and months come from the month total; the millisecond total is peeled into ms, s, min
     * and h by repeated remainder and division, and the rest becomes days, which are not capped.
     * Example: months=14, millis=90061001 gives year 1, month 2, day 1, hour 1, minute 1, second
     * 1, millisecond 1. Negative inputs give negative parts, because Java's % keeps the dividend's
     * sign.
     */
    public static XsDuration fromMonthsMillis(long months, long millis)
    {
        XsDuration d = new XsDuration();
        d.year = (int)(months/12);
        d.month = (int)(months%12);
        d.millisecond = (int)(millis%1000);
        millis = millis / 1000;
        d.second = (int)(millis%60);
        millis = millis / 60;
        d.minute = (int)(millis%60);
        millis = millis / 60;
        d.hour = (int)(millis%24);
        millis = millis / 24;
        d.day = (int)millis;
        return d;
    }
    
    /**
     * Dereferences start, so start must be non-null.
     */
    public static XsDuration fromStartToEnd(XsDateTime start, XsDateTime end)
    {
        return start.getOffset(end);
    }
    
    /**
     * Returns the exception instead of throwing it, so every call site writes throw
     * throwError(...), which also ends that branch for flow analysis.
     */
    private static IllegalArgumentException throwError(String err, String s)
    {
        return new IllegalArgumentException(err + s);
    }
    
    /**
     * Parses a lexical duration such as -P5Y5M5DT5H5M5.02S.
     * A leading '-' negates all parts; a fraction is only allowed for seconds.
     */
    public static XsDuration parse(String s)
    {
        XsDuration d = new XsDuration();
        int i = 0, l = s.length();
        char c = 0;
        
        int sign = 1;
        if (i < l && (c = s.charAt(i)) == '-')
        {
            sign = -1;
            ++i;
        }
        // A 'P' must follow the optional sign; an empty string, or one with anything else there,
        // fails with 'P' expected.
        if (i < l && (c = s.charAt(i)) == 'P')
        {
            ++i;
            long num = 0;
            long den = 0;
            int b = 0;
            // position of the last designator read: Y, M, D, T, H, M, S
            int pos = 0;
            // Each pass reads one optional number and then one designator; "P" alone skips the
            // loop and yields all zeros.
            while (i < l)
            {
                b = i;
                num = 0;
                den = 0;
                // A '.' is accepted only while den is 0, so a second dot ends the number. When the
                // loop stops, c holds the designator, or the last character read if the string
                // ended.
                while (i < l && ((c = s.charAt(i)) == '.' && den == 0 || c >= '0' && c <= '9'))
                {
                    if (c == '.')
                    {
                        // From here den is multiplied by 10 for each following digit, so it
                        // becomes 10 to the power of the count of fraction digits.
                        den = 1;
                    }
                    else
                    {
                        num = num * 10 + (c - '0');
                        // Before any dot den is 0, and multiplying keeps it 0, marking the number
                        // as whole.
                        den *= 10;
                    }
                    ++i;
                }
                if (den != 0 && c != 'S')
                {
                    throw throwError("decimal only allowed for seconds: ", s);
                }
                // Every designator needs a number except 'T', which must have none.
                if (b == i && c != 'T')
                {
                    throw throwError("number expected: ", s);
                }
                // pos only moves forward, so designators must appear in Y, M, D, T, H, M, S order
                // and none may repeat; "P1Y1Y" fails at the second Y.
                if (pos == 0 && c == 'Y')
                {
                    d.year = (int)(num * sign);
                    pos = 1;
                }
                else if (pos <= 1 && c == 'M')
                {
                    d.month = (int)(num * sign);
                    pos = 2;
                }
                else if (pos <= 2 && c == 'D')
                {
                    d.day = (int)(num * sign);
                    pos = 3;
                }
                else if (pos <= 3 && c == 'T' && b == i)
                {
                    pos = 4;
                }
                else if (pos == 4 && c == 'H')
                {
                    d.hour = (int)(num * sign);
                    pos = 5;
                }
                else if (pos >= 4 && pos <= 5 && c == 'M')
                {
                    d.minute = (int)(num * sign);
                    pos = 6;
                }
                else if (pos >= 4 && pos <= 6 && c == 'S')
                {
                    if (den == 0)
                    {
                        d.second = (int)(num * sign);
                    }
                    else
                    {
                        // Example "T5.25S": num=525, den=100, so second = 525/100 = 5 and
                        // millisecond = 525*1000/100 % 1000 = 250. Fraction digits beyond the
                        // third are cut off by the integer division.
                        d.second = (int)(num * sign / den);
                        d.millisecond = (int)(num * sign * 1000 / den % 1000);
                    }
                    pos = 7;
                }
                else
                {
                    // Also reached when the string ends after digits with no designator, as in
                    // "P5", where c is the last digit.
                    throw throwError("syntax error: " + c, s);
                }
                // Steps past the designator just handled.
                ++i;
            }
        }
        else
        {
            throw throwError("'P' expected: ", s);
        }
        return d;
    }
    
    public int getYear()
    {
        return year;
    }
    
    public int getMonth()
    {
        return month;
    }
    
    public int getDay()
    {
        return day;
    }
    
    public int getHour()
    {
        return hour;
    }
    
    public int getMinute()
    {
        return minute;
    }
    
    public int getSecond()
    {
        return second;
    }
    
    public int getMillisecond()
    {
        return millisecond;
    }
    
    /**
     * Example: P1Y2M gives 14.
     */
    public int yearMonthToMonths()
    {
        return year * 12 + month;
    }
    
    public long dayTimeToMilliseconds()
    {
        // Casting day to long before multiplying keeps large day counts from overflowing int.
        // Example: P1DT1H gives (24+1)*3600*1000 = 90000000.
        return ((((long)day * 24 + hour) * 60 + minute) * 60 + second) * 1000 + millisecond;
    }
    
    /**
     * Returns a new instance, so negating a shared value such as NO_DURATION leaves it unchanged.
     */
    public XsDuration negative()
    {
        XsDuration d = new XsDuration();
        d.year = -year;
        d.month = -month;
        d.day = -day;
        d.hour = -hour;
        d.minute = -minute;
        d.second = -second;
        d.millisecond = -millisecond;
        return d;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof XsDuration))
        {
            return false;
        }
        XsDuration d = (XsDuration)obj;
        return d.year == year && d.month == month && d.day == day && d.hour == hour && d.minute == minute && d.second == second && d.millisecond == millisecond;
    }
    
    @Override
    public int hashCode()
    {
        // Millisecond is left out of the hash, so durations that differ only in milliseconds share
        // a hash value; equals still tells them apart.
        return ((((year * 12 + month) * 31 + day) * 24 + hour) * 60 + minute) * 60 + second;
    }

    /**
     * Fixed reference date-times at which both durations are applied in compare; the order must
     * agree at all of them.
     */
    private static final XsDateTime[] DURATION_COMPARE = new XsDateTime[] {
            XsDateTime.createDateTime(1696, 9, 1, 0, 0, 0, 0, false, 0, 0)
            , XsDateTime.createDateTime(1697, 2, 1, 0, 0, 0, 0, false, 0, 0)
            , XsDateTime.createDateTime(1903, 3, 1, 0, 0, 0, 0, false, 0, 0)
            , XsDateTime.createDateTime(1903, 7, 1, 0, 0, 0, 0, false, 0, 0)
    };
    /**
     * Compares two durations by adding them to several reference dates; returns -2 if they are not comparable.
     */
    public static int compare(XsDuration d1, XsDuration d2)
    {
        // Durations with identical parts are equal without any date arithmetic.
        if (d1.equals(d2))
        {
            return 0;
        }
        boolean init = true;
        int compOld = 0;
        for (XsDateTime base : DURATION_COMPARE)
        {
            XsDateTime dt1 = base.add(d1);
            XsDateTime dt2 = base.add(d2);
            
            int comp = XsDateTime.compare(dt1, dt2);
            // A -2 from XsDateTime.compare is passed straight through.
            if (comp == -2)
            {
                return comp;
            }
            if (init)
            {
                compOld = comp;
            }
            else if (compOld != comp)
            {
                // If the order at this base differs from the first base, the durations have no
                // definite order.
                return -2;
            }
            init = false;
        }
        return compOld;
    }
    
    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        // One leading '-' if any part is negative; every part is then written with Math.abs.
        if (year < 0 || month < 0 || day < 0 || hour < 0 || minute < 0 || second < 0 || millisecond < 0)
        {
            b.append('-');
        }
        b.append('P');
        if (year != 0)
        {
            b.append(Math.abs(year)).append('Y');
        }
        if (month != 0)
        {
            b.append(Math.abs(month)).append('M');
        }
        if (day != 0)
        {
            b.append(Math.abs(day)).append('D');
        }
        // The 'T' section appears only when a time part is nonzero.
        if (hour != 0 || minute != 0 || second != 0 || millisecond != 0)
        {
            b.append('T');
            if (hour != 0)
            {
                b.append(Math.abs(hour)).append('H');
            }
            if (minute != 0)
            {
                b.append(Math.abs(minute)).append('M');
            }
            if (second != 0 || millisecond != 0)
            {
                b.append(Math.abs(second));
                // Milliseconds are written as a three-digit fraction, so 5 s 250 ms gives
                // "5.250S".
                if (millisecond != 0)
                {
                    b.append('.');
                    append3(b, Math.abs(millisecond));
                }
                b.append('S');
            }
        }
        // Only "P" was written, meaning every part is zero, so the zero duration prints as PT0S.
        if (b.length() == 1)
        {
            b.append("T0S");
        }
        return b.toString();
    }
    /**
     * Pads to three digits with leading zeros: 5 gives "005", 42 gives "042".
     */
    private void append3(StringBuilder b, int x)
    {
        if (x < 100)
        {
            b.append('0');
            if (x < 10)
            {
                b.append('0');
            }
        }
        b.append(x);
    }
    

    /**
     * Demo: PT1H1M1S is 3661000 ms, and times 2.1 that is 7688100, which fromMonthsMillis splits
     * into PT2H8M8.100S.
     */
    public static void main(String args[]) throws Exception
    {
        String s = "PT1H1M1S";
        XsDuration d = XsDuration.parse(s);
        System.out.println(d.toString());
        s = "-P2DT4H0M20S";
        XsDuration d2 = XsDuration.parse(s);
        System.out.println(d2.toString());
        
        d = XsDuration.fromMonthsMillis(Math.round(d.yearMonthToMonths() * 2.1), Math.round(d.dayTimeToMilliseconds() * 2.1));
        System.out.println(d.toString());
        
    }
}
