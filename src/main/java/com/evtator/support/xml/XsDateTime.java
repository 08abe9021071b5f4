/*
 * Holds an XML Schema date, time or partial date as separate parts from year down to millisecond,
 * with UNDEF marking the parts its kind does not carry, plus an optional offset in hours and
 * minutes. Values enter through the create factories, through Calendar or epoch-millisecond
 * conversion, or through fromString, which walks the kind's pattern letters. toString walks the
 * same pattern letters back out. Conversions to milliseconds and to GregorianCalendar read the
 * parts against the stored offset or UTC, while add, cast, normalizeTz and toTz build new
 * instances from the parts. The class extends java.util.Date, but each overridden Date setter
 * throws and the overridden Date getters are answered from the parts.
 */
package com.evtator.support.xml;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class XsDateTime extends Date
{
  /**
   * Enhanced implementation of date/time from XML Schema.
   * Supports dates without time/timezone and/or timezone(s).
   */

  public static final int UNDEF = Integer.MAX_VALUE;

  /**
   * Each kind carries a pattern that drives both fromString and toString. Y, M and D stand for
   * year, month and day; h, m and s for hour, minute and second; Z marks where the optional zone
   * starts; a and b are the offset hours and minutes. The other characters are literal delimiters.
   */
  public enum XsDateTimeType {
    ANY (null, true),
    DATE_TIME ("Y-M-DTh:m:sZa:b", true),
    DATE ("Y-M-DZa:b", false),
    TIME ("h:m:sZa:b", false),
    G_YEAR ("YZa:b", false),
    G_YEAR_MONTH ("Y-MZa:b", false),
    G_MONTH ("--MZa:b", false),
    G_MONTH_DAY ("--M-DZa:b", false),
    G_DAY ("---DZa:b", false);

    String pattern;
    /**
     * Decides whether fromCalendar(type, calendar) attaches the calendar's offset, and whether
     * cast keeps the zone flag. Only ANY and DATE_TIME set it.
     */
    boolean hasTzDefault;

    XsDateTimeType(String pattern, boolean hasTzDefault)
    {
      this.pattern = pattern;
      this.hasTzDefault = hasTzDefault;
    }
  }


  /**
   * Set by every constructor path; the no-arg constructor leaves it null until the caller fills it
   * in.
   */
  private XsDateTimeType type;
  /**
   * Parts the kind does not carry hold UNDEF, so any arithmetic on a part must check for it first.
   */
  private int year, month, day;
  /**
   * millisecond is never UNDEF: the constructors turn a missing value into 0, and toString prints
   * it only when it is nonzero.
   */
  private int hour, minute, second, millisecond;
  /**
   * When hasTz is false, the offsets stay 0; toGregorianCalendar and toMilliseconds then read the
   * parts as UTC.
   */
  private boolean hasTz;
  /**
   * Both offset parts carry the same sign for negative zones: -03:30 is stored as tzHour -3 and
   * tzMinute -30, which keeps tzHour * 60 + tzMinute correct.
   */
  private int tzHour, tzMinute;


  /**
   * Used by cast, fromString and add, which assign the fields directly and so bypass the offset
   * checks in the other constructor.
   */
  private XsDateTime()
  {
	  // Construct with all fields UNDEF/0
	  year = month = day = hour = minute = second = UNDEF;
	  millisecond = 0;
	  hasTz = false;
    tzHour = 0; tzMinute = 0;
  }

  /**
   * Checks that a zoned value has both offset parts and that a zoneless value has offsets of 0 or
   * UNDEF. The else branch normalises only the parameters for the check; the fields keep the
   * values already assigned.
   */
  protected XsDateTime(XsDateTimeType type, int year, int month, int day, int hour, int minute, int second, int millisecond, boolean hasTz, int tzHour, int tzMinute)
  {
    this.type = type;
    this.year = year;
    this.month = month;
    this.day = day;
    this.hour = hour;
    this.minute = minute;
    this.second = second;
    // A missing millisecond becomes 0, which keeps the invariant that millisecond is never UNDEF.
    this.millisecond = (millisecond != UNDEF ? millisecond : 0);
    this.hasTz = hasTz;
    this.tzHour = tzHour;
    this.tzMinute = tzMinute;

    if (hasTz) {
      if (tzHour == UNDEF || tzMinute == UNDEF) {
        throw new IllegalArgumentException("with hasTz, tzHour and tzMinute must be set");
      }
    }
    else {
      if (tzHour == UNDEF) tzHour = 0;
      if (tzMinute == UNDEF) tzMinute = 0;
      if (tzHour != 0 || tzMinute != 0) {
        throw new IllegalArgumentException("without hasTz, tzHour and tzMinute must be 0 or UNDEF");
      }
    }
  }


  /**
   * Without the zone arguments the value is zoneless, so toMilliseconds reads its parts as UTC.
   */
  public static XsDateTime createDateTime(int year, int month, int day, int hour, int minute, int second, int millisecond)
  {
    return new XsDateTime(XsDateTimeType.DATE_TIME, year, month, day, hour, minute, second, millisecond, false, 0, 0);
  }

  public static XsDateTime createDateTime(int year, int month, int day, int hour, int minute, int second, int millisecond, boolean hasTz, int tzHour, int tzMinute)
  {
    return new XsDateTime(XsDateTimeType.DATE_TIME, year, month, day, hour, minute, second, millisecond, hasTz, tzHour, tzMinute);
  }

  public static XsDateTime createDateTimeShort(int year, int month, int day, int hour, int minute, int second)
  {
    return new XsDateTime(XsDateTimeType.DATE_TIME, year, month, day, hour, minute, second, 0, false, 0, 0);
  }

  public static XsDateTime createDate(int year, int month, int day)
  {
    return new XsDateTime(XsDateTimeType.DATE, year, month, day, UNDEF, UNDEF, UNDEF, 0, false, 0, 0);
  }

  public static XsDateTime createTime(int hour, int minute, int second, int millisecond)
  {
    return new XsDateTime(XsDateTimeType.TIME, UNDEF, UNDEF, UNDEF, hour, minute, second, millisecond, false, 0, 0);
  }

  public static XsDateTime createYear(int year)
  {
    return new XsDateTime(XsDateTimeType.G_YEAR, year, UNDEF, UNDEF, UNDEF, UNDEF, UNDEF, 0, false, 0, 0);
  }

  public static XsDateTime createMonth(int month)
  {
    return new XsDateTime(XsDateTimeType.G_MONTH, UNDEF, month, UNDEF, UNDEF, UNDEF, UNDEF, 0, false, 0, 0);
  }

  public static XsDateTime createDay(int day)
  {
    return new XsDateTime(XsDateTimeType.G_DAY, UNDEF, UNDEF, day, UNDEF, UNDEF, UNDEF, 0, false, 0, 0);
  }

  public static XsDateTime createYearMonth(int year, int month)
  {
    return new XsDateTime(XsDateTimeType.G_YEAR_MONTH, year, month, UNDEF, UNDEF, UNDEF, UNDEF, 0, false, 0, 0);
  }

  public static XsDateTime createMonthDay(int month, int day)
  {
    return new XsDateTime(XsDateTimeType.G_MONTH_DAY, UNDEF, month, day, UNDEF, UNDEF, UNDEF, 0, false, 0, 0);
  }

  /**
   * Keeps every part and only replaces the offset. Because hasTz is forced on, the checking
   * constructor rejects UNDEF for either offset argument.
   */
  public XsDateTime withTimeZone(int tzHour, int tzMinute)
  {
    return new XsDateTime(this.type, this.year, this.month, this.day, this.hour, this.minute,
        this.second, this.millisecond, true, tzHour, tzMinute);
  }


  public static XsDateTime fromCalendar(Calendar calendar)
  {
    return fromCalendar(XsDateTimeType.DATE_TIME, calendar);
  }

  public static XsDateTime fromCalendar(XsDateTimeType type, Calendar calendar)
  {
    // The kind's hasTzDefault decides whether the calendar offset is kept: DATE_TIME keeps it,
    // while DATE and the partial kinds drop it.
    return fromCalendar(type, calendar, type.hasTzDefault);
  }

  public static XsDateTime fromCalendarNoTz(XsDateTimeType type, Calendar calendar)
  {
    return fromCalendar(type, calendar, false);
  }

  /**
   * Copies only the calendar fields that the kind carries; the others stay UNDEF and millisecond
   * stays 0.
   */
  private static XsDateTime fromCalendar(XsDateTimeType type, Calendar calendar, boolean withTimeZone)
  {
    int year = UNDEF, month = UNDEF, day = UNDEF, hour = UNDEF, minute = UNDEF, second = UNDEF, millisecond = 0;
    switch (type)
    {
      case DATE_TIME:
      case ANY:
        year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, and this class stores months as 1 to 12.
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);
        millisecond = calendar.get(Calendar.MILLISECOND);
        break;

      case DATE:
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
        break;

      case TIME:
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);
        millisecond = calendar.get(Calendar.MILLISECOND);
        break;

      case G_YEAR:
        year = calendar.get(Calendar.YEAR);
        break;
      case G_YEAR_MONTH:
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        break;
      case G_MONTH:
        month = calendar.get(Calendar.MONTH) + 1;
        break;
      case G_MONTH_DAY:
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
        break;
      case G_DAY:
        day = calendar.get(Calendar.DAY_OF_MONTH);
        break;
    }

    // ANY is stored as DATE_TIME. The offset comes from ZONE_OFFSET plus DST_OFFSET in
    // milliseconds. For example, 7200000 gives 2 hours and 0 minutes, and -12600000 gives -3 hours
    // and -30 minutes, because integer division and % both truncate toward zero.
    return new XsDateTime(type == XsDateTimeType.ANY ? XsDateTimeType.DATE_TIME : type, year, month, day, hour, minute, second, millisecond,
        withTimeZone,
        withTimeZone ? (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60 / 60 / 1000 : 0,
        withTimeZone ? (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60 / 1000 % 60 : 0);
  }


  public static XsDateTime fromDate(Date date)
  {
    return fromDate(XsDateTimeType.DATE_TIME, date);
  }

  /**
   * An XsDateTime is recast to the requested kind without passing through milliseconds; any other
   * Date is read as an instant in UTC.
   */
  public static XsDateTime fromDate(XsDateTimeType type, Date date)
  {
    if (date instanceof XsDateTime) {
      return ((XsDateTime)date).cast(type);
    }

    return fromMilliseconds(type, date.getTime());
  }

  public static XsDateTime fromDateToLocalTz(XsDateTimeType type, Date date)
  {
    // A GregorianCalendar built with no arguments uses the default zone and locale of the JVM, so
    // the parts and the offset reflect that zone.
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTime(date);
    return fromCalendar(type, calendar);
  }


  public static XsDateTime fromMilliseconds(long milliseconds)
  {
    return fromMilliseconds(XsDateTimeType.DATE_TIME, milliseconds);
  }

  /**
   * Returns milliseconds converted to calendar with UTC timezone.
   */
  public static XsDateTime fromMilliseconds(XsDateTimeType type, long milliseconds)
  {
	  // Reading the instant in UTC means a DATE_TIME result carries offset 0, which toString
	  // prints as Z. Kinds without hasTzDefault carry no zone at all.
	  GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    calendar.setTimeInMillis(milliseconds);
    return fromCalendar(type, calendar);
  }


  public static XsDateTime cast(XsDateTimeType type, XsDateTime d)
  {
    if (d != null) return d.cast(type);
    else return null;
  }

  /**
   * Returns this unchanged for the same kind or for ANY. Otherwise it allows only narrowing casts,
   * plus DATE to DATE_TIME at midnight. For example, G_MONTH_DAY can become G_DAY but not G_MONTH,
   * and TIME can become nothing else.
   */
  public XsDateTime cast(XsDateTimeType targetType)
  {
    if (this.type == targetType || targetType == XsDateTimeType.ANY) {
      return this;
    }

    // The no-arg constructor starts with all parts UNDEF; each case then copies only what the
    // target kind carries.
    XsDateTime e = new XsDateTime();
    e.type = targetType;

    switch (targetType)
    {
      case DATE_TIME:
        if (type != XsDateTimeType.DATE) throw new IllegalArgumentException("cannot cast from " + type + " to " + targetType);
        e.year = year;
        e.month = month;
        e.day = day;
        // Widening a date to a date-time fills in midnight, with seconds and milliseconds set to
        // 0.
        e.hour = 0;
        e.minute = 0;
        e.second = 0;
        e.millisecond = 0;
        break;

      case DATE:
        if (type != XsDateTimeType.DATE_TIME) throw new IllegalArgumentException("cannot cast from " + type + " to " + targetType);
        e.year = year;
        e.month = month;
        e.day = day;
        e.hour = UNDEF;
        e.minute = UNDEF;
        e.second = UNDEF;
        e.millisecond = 0;
        break;

      case TIME:
        if (type != XsDateTimeType.DATE_TIME) throw new IllegalArgumentException("cannot cast from " + type + " to " + targetType);
        e.year = UNDEF;
        e.month = UNDEF;
        e.day = UNDEF;
        e.hour = hour;
        e.minute = minute;
        e.second = second;
        e.millisecond = millisecond;
        break;

      case G_YEAR:
        if (type != XsDateTimeType.DATE_TIME && type != XsDateTimeType.DATE && type != XsDateTimeType.G_YEAR_MONTH) throw new IllegalArgumentException("cannot cast from " + type + " to " + targetType);
        e.year = year;
        e.month = UNDEF;
        e.day = UNDEF;
        e.hour = UNDEF;
        e.minute = UNDEF;
        e.second = UNDEF;
        e.millisecond = 0;
        break;

      case G_YEAR_MONTH:
        if (type != XsDateTimeType.DATE_TIME && type != XsDateTimeType.DATE) throw new IllegalArgumentException("cannot cast from " + type + " to " + targetType);
        e.year = year;
        e.month = month;
        e.day = UNDEF;
        e.hour = UNDEF;
        e.minute = UNDEF;
        e.second = UNDEF;
        e.millisecond = 0;
        break;

      case G_MONTH:
        if (type != XsDateTimeType.DATE_TIME && type != XsDateTimeType.DATE && type != XsDateTimeType.G_YEAR_MONTH) throw new IllegalArgumentException("cannot cast from " + type + " to " + targetType);
        e.year = UNDEF;
        e.month = month;
        e.day = UNDEF;
        e.hour = UNDEF;
        e.minute = UNDEF;
        e.second = UNDEF;
        e.millisecond = 0;
        break;

      case G_DAY:
        if (type != XsDateTimeType.DATE_TIME && type != XsDateTimeType.DATE && type != XsDateTimeType.G_MONTH_DAY) throw new IllegalArgumentException("cannot cast from " + type + " to " + targetType);
        e.year = UNDEF;
        e.month = UNDEF;
        e.day = day;
        e.hour = UNDEF;
        e.minute = UNDEF;
        e.second = UNDEF;
        e.millisecond = 0;
        break;

      case G_MONTH_DAY:
        if (type != XsDateTimeType.DATE_TIME && type != XsDateTimeType.DATE) throw new IllegalArgumentException("cannot cast from " + type + " to " + targetType);
        e.year = UNDEF;
        e.month = month;
        e.day = day;
        e.hour = UNDEF;
        e.minute = UNDEF;
        e.second = UNDEF;
        e.millisecond = 0;
        break;
    }

    // Only DATE_TIME keeps the zone flag. When the flag is dropped the offsets go to 0, as the
    // checking constructor requires of a zoneless value.
    e.hasTz = targetType.hasTzDefault && hasTz;
    e.tzHour = e.hasTz ? tzHour : 0;
    e.tzMinute = e.hasTz ? tzMinute : 0;

    return e;
  }


  /**
   * Returns the exception rather than throwing it, so callers write throw throwError(...) and the
   * compiler treats the branch as ending.
   */
  private static IllegalArgumentException throwError(String message, String s)
  {
    return new IllegalArgumentException(message + s);
  }

  public static XsDateTime fromString(String s)
  {
    return fromString(XsDateTimeType.DATE_TIME, s);
  }

  /**
   * An all-digit string above 5000 is read as epoch milliseconds in UTC. Anything else is matched
   * letter by letter against the kind's pattern, or against the old dotted pattern. The parse
   * fails unless the whole input is consumed.
   */
  public static XsDateTime fromString(XsDateTimeType type, String s)
  {
    boolean allNumeric = true;
    for (int i = 0; i < s.length(); i++) {
      if (!Character.isDigit(s.charAt(i))) {
        allNumeric = false;
        break;
      }
    }

    if (allNumeric) {
      // could be milliseconds instead of ISO format
      long l = Long.parseLong(s);
      // Short digit strings stay on the pattern path. For example, "2011" parsed as G_YEAR becomes
      // year 2011 and not 2011 milliseconds.
      if (l > 5000L) {
        return fromMilliseconds(type, l);
      }
    }

    // Fields not reached by the pattern keep their UNDEF defaults; for example, a DATE_TIME string
    // that ends at the zone leaves hasTz false.
    XsDateTime e = new XsDateTime();
    e.type = type;

    int len = s.length(), idx = 0;

    char c = 0;
    long value = 0, scale = 0;
    // sign is shared: a leading minus on the year sets it, and the zone's + or - sets it again
    // before the a, b or c parts are read.
    int sign = 1;
    String pattern = type.pattern;

    // allow old format, like "12.03.2007-10:23:00+0100"
    if (len >= 10 && s.charAt(2) == '.' && s.charAt(5) == '.') {
      pattern = OLD_DATE_TIME_FORMAT;
    }

    int patternLen = pattern.length();
    parse:
    for (int i = 0; i < patternLen; i++)
    {
      // Letters that stand for a number fall out of the switch to the digit loop below. Delimiters
      // and the zone letter handle themselves and then continue the loop.
      char pc = pattern.charAt(i);

      switch (pc)
      {
        case 'Y':
          // Only the year may be negative; the minus is consumed here, and the digits are read by
          // the shared loop below.
          if (idx < len && (c = s.charAt(idx)) == '-') {
            sign = -1; idx++;
          }
          break;
        case 'Z':
          // optional timezone
          if (idx == len) break parse;
          // Any character after the time makes the value zoned, even if it later turns out to be
          // only Z.
          e.hasTz = true;
          c = s.charAt(idx++);
          // A literal Z means UTC; the offsets stay 0 and the rest of the pattern is skipped.
          if (c == 'Z') {
            break parse;
          }
          // After + or -, the loop moves on to a, then ':', then b. In the old pattern it moves on
          // to c instead.
          if (c == '+') {
            sign = 1; continue;
          }
          if (c == '-') {
            sign = -1; continue;
          }
          if (c != ' ') {
            throw throwError("timezone part (Z, +hh:mm or -hh:mm) expected: ", s);
          }
          // allow old format " +HHMM" or " -HHMM"
          if (len < (idx + 5)) {
            // With fewer than five characters after the space, the parse stops here; the length
            // check after the loop then decides whether input is left over.
            break parse;
          }
          c = s.charAt(idx++);
          if (c == '+') {
            sign = 1; continue;
          }
          if (c == '-') {
            sign = -1; continue;
          }
          throw throwError("timezone part (old format +hhmm or -hhmm) expected: ", s);
        case '-':
        case ':':
        case 'T':
        case '.':
          // Delimiters must match exactly, so "2011/09/14" fails at the first slash.
          if (idx < len && (c = s.charAt(idx)) == pc) {
            idx++;
          }
          else {
            throw throwError("delimiter expected: " + pc, s);
          }
          continue;
        default:
          break;
      }

      int start = idx;
      value = scale = 0;

      // Reads a run of digits with no length limit. A single '.' is accepted only inside seconds;
      // scale then counts the digits after it as a power of ten.
      while (idx < len && (((c = s.charAt(idx)) == '.') || (c >= '0' && c <= '9'))) {
        if (c != '.') {
          value = value * 10 + (c - '0');
          scale *= 10;
          idx++;
        } else if (scale != 0 || pc != 's') {
          break;
        } else {
          scale = 1;
          idx++;
        }
      }

      if (idx > start)
      {
        int ivalue = (int)value;
        switch (pc)
        {
          case 'Y':
            e.year = sign * ivalue;
            break;
          case 'M':
            e.month = ivalue;
            break;
          case 'D':
            e.day = ivalue;
            break;

          case 'h':
            e.hour = ivalue;
            break;
          case 'm':
            e.minute = ivalue;
            break;
          case 's':
            if (scale == 0) {
              e.second = ivalue;
              e.millisecond = 0;
            }
            else {
              // For "05.25", value is 525 and scale is 100, so the second is 5 and the millisecond
              // is 525*1000/100 % 1000 = 250. Digits beyond the third fractional place are
              // truncated.
              e.second = (int)(value / scale);
              e.millisecond = (int)((value * 1000 / scale) % 1000);
            }
            break;

          case 'a':
            e.tzHour = sign * ivalue;
            break;
          case 'b':
            e.tzMinute = sign * ivalue;
            break;
          case 'c':
            // The old four-digit form: "+0100" gives value 100, so tzHour is 1 and tzMinute is 0.
            // "-0130" gives tzHour -1 and tzMinute -30.
            e.tzHour = sign * ivalue / 100;
            e.tzMinute = sign * ivalue % 100;
            break;

          default:
            throw new IllegalArgumentException();
        }
      }
      else
      {
        // No digit was found where the pattern letter needed a number, so the error names that
        // part.
        switch (pc)
        {
          case 'Y':
            throw throwError("year part expected: ", s);
          case 'M':
            throw throwError("month part expected: ", s);
          case 'D':
            throw throwError("day part expected: ", s);

          case 'h':
            throw throwError("hour part expected: ", s);
          case 'm':
            throw throwError("minute part expected: ", s);
          case 's':
            throw throwError("second part expected: ", s);

          case 'a':
            throw throwError("timezone hour part expected: ", s);
          case 'b':
            throw throwError("timezone minute part expected: ", s);
          case 'c':
            throw throwError("timezone part (hhmm) expected: ", s);

          default:
            throw new IllegalArgumentException();
        }
      }
    }

    // Trailing text after the pattern is consumed is rejected, so "2011-09-14x" fails even though
    // its prefix matched.
    if (idx != len) {
      throw throwError("unexpected additional characters: ", s);
    }

    return e;
  }


  public XsDateTimeType getType()
  {
    return type;
  }

  public int getYearPart()
  {
    return year;
  }

  public int getMonthPart()
  {
    return month;
  }

  public int getDayPart()
  {
    return day;
  }

  public int getHourPart()
  {
    return hour;
  }

  public int getMinutePart()
  {
    return minute;
  }

  public int getSecondPart()
  {
    return second;
  }

  public int getMillisecondPart()
  {
    return millisecond;
  }

  public boolean hasTzPart()
  {
    return hasTz;
  }

  public int getTzHourPart()
  {
    return tzHour;
  }

  public int getTzMinutePart()
  {
    return tzMinute;
  }


  /**
   * Missing parts get placeholders: 1970 for the year, January for the month, day 1, and midnight.
   * The calendar is then given a fixed-offset zone built from the stored offset, or UTC when the
   * value is zoneless.
   */
  public GregorianCalendar toGregorianCalendar()
  {
    GregorianCalendar calendar;

    switch (type)
    {
      case DATE_TIME:
        calendar = new GregorianCalendar(year, month - 1, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, millisecond);
        break;

      case DATE:
        calendar = new GregorianCalendar(year, month - 1, day);
        break;

      case TIME:
        // A time has no date, so it is anchored on 1970-01-01.
        calendar = new GregorianCalendar(1970, 0, 1, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, millisecond);
        break;

      case G_YEAR:
        calendar = new GregorianCalendar(year, 0, 1, 0, 0, 0);
        break;
      case G_YEAR_MONTH:
        calendar = new GregorianCalendar(year, month - 1, 1, 0, 0, 0);
        break;
      case G_MONTH:
        calendar = new GregorianCalendar(1970, month - 1, 1, 0, 0, 0);
        break;
      case G_MONTH_DAY:
        calendar = new GregorianCalendar(1970, month - 1, day, 0, 0, 0);
        break;
      case G_DAY:
        calendar = new GregorianCalendar(1970, 0, day, 0, 0, 0);
        break;

      default:
        throw new IllegalArgumentException("unknown: " + type);
    }

    if (hasTz)
    {
      // The raw offset is in milliseconds: +02:00 gives (2*60+0)*60*1000 = 7200000.
      calendar.setTimeZone(new SimpleTimeZone((tzHour * 60 + tzMinute) * 60 * 1000, "Custom"));
    }
    else
    {
      calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    return calendar;
  }


  /**
   * Most kinds go through toGregorianCalendar. TIME and G_DAY are computed directly as
   * milliseconds from their own zero point, midnight or day 1, shifted back by the offset.
   */
  public long toMilliseconds()
  {
    long ht;

    switch (type)
    {
      case DATE_TIME:
      case DATE:
      case G_YEAR:
      case G_YEAR_MONTH:
      case G_MONTH:
      case G_MONTH_DAY:
        return toGregorianCalendar().getTimeInMillis();

      case TIME:
        if (hasTz) {
          // 13:20:00 at +02:00 gives ((11*60+20)*60+0)*1000 = 40800000. An hour smaller than the
          // offset, such as 01:00 at +02:00, gives a negative result, -3600000.
          ht = (((long)(hour - tzHour) * 60 + minute - tzMinute) * 60 + second) * 1000 + millisecond;
        }
        else {
          ht = (((long)hour * 60 + minute) * 60 + second) * 1000 + millisecond;
        }
        return ht;

      case G_DAY:
        if (hasTz) {
          // Day 3 at +01:00 gives ((2*24-1)*60-0)*60*1000 = 169200000, which is 47 hours.
          ht = (((long)(day - 1) * 24 - tzHour) * 60 - tzMinute) * 60 * 1000;
        }
        else {
          ht = ((long)(day - 1) * 24 * 60) * 60 * 1000;
        }
        return ht;

      default:
        throw new IllegalArgumentException("unknown: " + type);
    }
  }


  /**
   * @deprecated Only to ease changing java.util.Date to com.evtator.support.xml.XsDateTime. Use toDate2().
   */
  @Deprecated
  public Date toDate()
  {
	return new Date(toMilliseconds());
  }

  /** Returns the object itself if it is a date-time or has a timezone, otherwise a java.util.Date in the local timezone */
  public Date toDate2()
  {
	  Date date = this;

	  if (getType() == XsDateTime.XsDateTimeType.DATE_TIME || hasTzPart()) {
		  return date;
	  }

	  // A new calendar holds the current local time. The set calls below overwrite the fields the
	  // kind carries, and the current year fills in wherever the kind has no year.
	  GregorianCalendar calendar = new GregorianCalendar();
	  // The current millisecond would otherwise stay in the result, since set(y, m, d, h, m, s)
	  // does not touch milliseconds.
	  calendar.set(Calendar.MILLISECOND, 0);

	  switch (getType())
	  {
	  case DATE:
		  // getMonth returns the month counted from 0, which is the form Calendar.set expects.
		  calendar.set(getYearPart(), getMonth(), getDayPart(), 0, 0, 0);
		  break;

	  case TIME:
		  calendar.set(calendar.get(Calendar.YEAR), Calendar.JANUARY, 1, getHourPart(), getMinutePart(), getSecondPart());
		  calendar.set(Calendar.MILLISECOND, getMillisecondPart());
		  break;

	  case G_YEAR:
		  calendar.set(getYearPart(), Calendar.JANUARY, 1, 0, 0, 0);
		  break;
	  case G_YEAR_MONTH:
		  calendar.set(getYearPart(), getMonth(), 1, 0, 0, 0);
		  break;
	  case G_MONTH:
		  calendar.set(calendar.get(Calendar.YEAR), getMonth(), 1, 0, 0, 0);
		  break;
	  case G_MONTH_DAY:
		  calendar.set(calendar.get(Calendar.YEAR), getMonth(), getDayPart(), 0, 0, 0);
		  break;
	  case G_DAY:
		  calendar.set(calendar.get(Calendar.YEAR), Calendar.JANUARY, getDayPart(), 0, 0, 0);
		  break;

	  default:
		  return date;
	  }
	  date = calendar.getTime();
	  return date;
  }

  /**
   * Returns the length of a month from 1 to 12 in the proleptic Gregorian rule, and throws for any
   * other month.
   */
  private static int daysOfMonth(int year, int month)
  {
    int days;
    switch (month)
    {
      case 1: // JANUARY
        days = 31;
        break;
      case 2: // FEBRUARY
        // Leap year: 2000 and 2024 have 29 days in February, 1900 has 28.
        if (year % 400 == 0 || year % 100 != 0 && year % 4 == 0)
          days = 29;
        else
          days = 28;
        break;
      case 3: // MARCH
        days = 31;
        break;
      case 4: // APRIL
        days = 30;
        break;
      case 5: // MAY
        days = 31;
        break;
      case 6: // JUNE
        days = 30;
        break;
      case 7: // JULY
        days = 31;
        break;
      case 8: // AUGUST
        days = 31;
        break;
      case 9: // SEPTEMBER
        days = 30;
        break;
      case 10: // OCTOBER
        days = 31;
        break;
      case 11: // NOVEMBER
        days = 30;
        break;
      case 12: // DECEMBER
        days = 31;
        break;
      default:
        throw new IllegalArgumentException("month must be 1..12: " + month);
    }
    return days;
  }

  /**
   * Floor division, unlike Java's truncating /: fQuotient(-1, 60) is -1, where -1 / 60 would give
   * 0.
   */
  protected static int fQuotient(int a, int b)
  {
    return (int) Math.floor((double) a/b);
  }

  /**
   * Counts how many whole ranges [low, high) a lies past low: fQuotient(13, 1, 13) is 1, and
   * fQuotient(0, 1, 13) is -1.
   */
  protected static int fQuotient(int a, int low, int high)
  {
    return fQuotient(a - low, high - low);
  }

  /**
   * The remainder that goes with floor division, always in [0, b) for positive b: modulo(-1, 60)
   * is 59.
   */
  protected static int modulo(int a, int b)
  {
    return a - fQuotient(a, b) * b;
  }

  /**
   * Wraps a into [low, high): modulo(13, 1, 13) is 1, and modulo(0, 1, 13) is 12.
   */
  protected static int modulo(int a, int low, int high)
  {
    return modulo(a - low, high - low) + low;
  }

  /**
   * Accepts an out-of-range month from the day loop in add. Month 0 of 2024 wraps to December
   * 2023, which gives 31.
   */
  private static int maximumDayInMonthFor(int year, int month) {
    int m = modulo(month, 1, 13);
    int y = year + fQuotient(month, 1, 13);
    return daysOfMonth(y, m);
  }

  /**
   * Returns a new value of the same kind; neither this nor the duration is changed.
   */
  public XsDateTime add(XsDuration d)
  {
    XsDateTime s = this;
    XsDateTime e = new XsDateTime();
    e.type = this.type;

    add(s, d, e);

    return e;
  }

  private static void add(XsDateTime s, XsDuration d, XsDateTime e)
  {
    // Missing parts take neutral values (year 0, month 1, day 1, times 0) so the carry arithmetic
    // works. They are put back to UNDEF at the end.
    final int sYear = (s.year != UNDEF ? s.year : 0);
    final int sMonth = (s.month != UNDEF ? s.month : 1);
    final int sDay = (s.day != UNDEF ? s.day : 1);
    final int sHour = (s.hour != UNDEF ? s.hour : 0);
    final int sMinute = (s.minute != UNDEF ? s.minute : 0);
    int sSecond = 0, sMillisecond = 0;
    if (s.second != UNDEF) {
      sSecond = s.second;
      sMillisecond = s.millisecond;
    }

    // Months are added first and carried into the year. This happens before the day is clamped, so
    // a date at the end of a month lands in the target month.
    int temp = sMonth + d.getMonth();
    e.month = modulo(temp, 1, 13);
    int carry = fQuotient(temp, 1, 13);
    e.year = sYear + d.getYear() + carry;
    e.hasTz = s.hasTz;
    e.tzHour = s.tzHour;
    e.tzMinute = s.tzMinute;

    // The time parts carry upward from millisecond to hour. The hour's carry is added to the day
    // below.
    temp = sMillisecond + d.getMillisecond();
    e.millisecond = modulo(temp, 1000);
    carry = fQuotient(temp, 1000);

    temp = sSecond + d.getSecond() + carry;
    e.second = modulo(temp, 60);
    carry = fQuotient(temp, 60);

    temp = sMinute + d.getMinute() + carry;
    e.minute = modulo(temp, 60);
    carry = fQuotient(temp, 60);

    temp = sHour + d.getHour() + carry;
    e.hour = modulo(temp, 24);
    carry = fQuotient(temp, 24);

    int tempDays;
    // The start day is clamped to the length of the target month. For example, 2024-01-31 plus one
    // month reaches month 2, the 31 is clamped to 29, and the result is 2024-02-29.
    if (sDay > maximumDayInMonthFor(e.year, e.month)) {
      tempDays = maximumDayInMonthFor(e.year, e.month);
    } else if (sDay < 1){
      tempDays = 1;
    } else {
      tempDays = sDay;
    }
    e.day = tempDays + d.getDay() + carry;

    // Each pass moves at most one month, so a large day count loops once per month crossed,
    // adjusting month and year through modulo and fQuotient.
    while (true) {
      if (e.day < 1) {
        // Borrows the length of the previous month. For example, day 0 of March 2024 becomes 29,
        // and the month steps back to February.
        e.day += maximumDayInMonthFor(e.year, e.month - 1);
        carry = -1;
      } else if (e.day > maximumDayInMonthFor(e.year, e.month)) {
        e.day -= maximumDayInMonthFor(e.year, e.month);
        carry = 1;
      } else {
        break;
      }
      temp = e.month + carry;
      e.month = modulo(temp, 1, 13);
      e.year += fQuotient(temp, 1, 13);
    }

    // if type was reduced by less accurate, turn back non-needed parts to undef
    if (s.year == UNDEF) e.year = UNDEF;
    if (s.month == UNDEF) e.month = UNDEF;
    if (s.day == UNDEF) e.day = UNDEF;
    if (s.hour == UNDEF) e.hour = UNDEF;
    if (s.minute == UNDEF) e.minute = UNDEF;
    if (s.second == UNDEF) e.second = UNDEF;
  }

  /**
   * Both sides are first moved to UTC, then subtracted as milliseconds. The result is positive
   * when to is later than this, negative when it is earlier, and NO_DURATION when the two are
   * equal.
   */
  public XsDuration getOffset(XsDateTime to)
  {
    long delta = to.normalizeTz().toMilliseconds() - this.normalizeTz().toMilliseconds();
	if (delta == 0)
		return XsDuration.NO_DURATION;

    boolean negative = (delta < 0);
    delta = Math.abs(delta);

    XsDuration d;
    d = XsDuration.fromMonthsMillis(0, delta);

    if (negative) {
      d = d.negative();
    }

    return d;
  }

  public XsDateTime normalizeTz()
  {
    // A zero offset, or a zoneless value, is returned unchanged, so a zoneless value stays
    // zoneless.
    if (tzHour == 0 && tzMinute == 0) return this;

    // Adds a duration built from the negated offset, then marks the result as zoned at offset 0.
    XsDateTime dt = add(new XsDuration(0, 0, 0, -tzHour, -tzMinute, 0, 0));
    dt.hasTz = true;
    dt.tzHour = 0;
    dt.tzMinute = 0;
    return dt;
  }

  /**
   * @deprecated Watch out for daylight saving changes. Give a more specific tz.
   */
  @Deprecated
  public XsDateTime toLocalTz()
  {
    return toTz(TimeZone.getDefault());
  }

  /**
   * A zoneless value is returned unchanged. Otherwise the target zone's offset at this instant,
   * including daylight saving, is found, and the parts are moved by the difference between the two
   * offsets.
   */
  public XsDateTime toTz(TimeZone tz)
  {
    if (!hasTz) return this;

    Calendar calendar = Calendar.getInstance(tz);
    calendar.setTimeInMillis(toMilliseconds());
    // Same split as in fromCalendar: both parts carry the sign of the offset.
    int localTzHour = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60 / 60 / 1000;
    int localTzMinute = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60 / 1000 % 60;
    // When the value already has the target offset, no new instance is built.
    if (tzHour == localTzHour && tzMinute == localTzMinute) return this;

    XsDuration d = new XsDuration(0, -tzHour + localTzHour, -tzMinute + localTzMinute, 0, 0);
    XsDateTime dt = add(d);
    dt.hasTz = true;
    dt.tzHour = localTzHour;
    dt.tzMinute = localTzMinute;
    return dt;
  }


  /**
   * Only the parts of this value's kind are compared; the other object's kind is not checked.
   * Offsets are compared only when both sides are zoned.
   */
  public boolean equals(Object o)
  {
    if (!(o instanceof XsDateTime)) return false;
    XsDateTime d = (XsDateTime)o;
    switch (type)
    {
      case DATE_TIME:
        return d.year == year && d.month == month && d.day == day
            && d.hour == hour && d.minute == minute && d.second == second && d.millisecond == millisecond
            && (d.hasTz == hasTz && (!hasTz || (d.tzHour == tzHour && d.tzMinute == tzMinute)));

      case DATE:
        return d.year == year && d.month == month && d.day == day
          && (d.hasTz == hasTz && (!hasTz || (d.tzHour == tzHour && d.tzMinute == tzMinute)));

      case TIME:
        return d.hour == hour && d.minute == minute && d.second == second && d.millisecond == millisecond
          && (d.hasTz == hasTz && (!hasTz || (d.tzHour == tzHour && d.tzMinute == tzMinute)));

      case G_YEAR:
        return d.year == year
            && (d.hasTz == hasTz && (!hasTz || (d.tzHour == tzHour && d.tzMinute == tzMinute)));
      case G_YEAR_MONTH:
        return d.year == year && d.month == month
            && (d.hasTz == hasTz && (!hasTz || (d.tzHour == tzHour && d.tzMinute == tzMinute)));
      case G_MONTH:
        return d.month == month
            && (d.hasTz == hasTz && (!hasTz || (d.tzHour == tzHour && d.tzMinute == tzMinute)));
      case G_MONTH_DAY:
        return d.month == month && d.day == day
            && (d.hasTz == hasTz && (!hasTz || (d.tzHour == tzHour && d.tzMinute == tzMinute)));
      case G_DAY:
        return d.day == day
            && (d.hasTz == hasTz && (!hasTz || (d.tzHour == tzHour && d.tzMinute == tzMinute)));

      default:
        throw new IllegalArgumentException("unknown: " + type);
    }
  }

  /**
   * Folds the 64-bit instant into 32 bits by XOR-ing the high half into the low half.
   */
  public int hashCode()
  {
    long ht = toMilliseconds();
    return (int) ht ^ (int)(ht >> 32);
  }


  /**
   * @return -1 = p is before q, 0 = p is the same point in time as q, 1 = p is after q and -2 no comparison possible
   */
  public static int compare(XsDateTime p, XsDateTime q)
  {
    // normalize
    if (p.hasTz) p = p.normalizeTz();
    if (q.hasTz) q = q.normalizeTz();

    // When both sides are zoned, both are now at UTC. When neither is zoned, the parts compare
    // directly.
    if (p.hasTz == q.hasTz)
    {
      return compareTzNormalized(p, q);
    }

    // if p has timezone
    if (p.hasTz)
    {
      XsDateTime temp;

      // shift q by 14 hours in direction UTC+14:00 => p will be before
      temp = q.add(new XsDuration(0, 0, 0, -14, 0, 0, 0));
      // A zoneless value may stand for any offset within 14 hours either way. For example, p at
      // 2000-01-01T00:00Z against q at 2000-01-01T20:00 zoneless: q minus 14 hours is 06:00, p is
      // earlier, so the result is -1.
      if (compareTzNormalized(p, temp) == -1) return -1;

      // shift q by 14 hours in direction UTC-14:00 => p will be after
      temp = q.add(new XsDuration(0, 0, 0, 14, 0, 0, 0));
      if (compareTzNormalized(p, temp) == 1) return 1;

      // p falls within 14 hours of q, so its order depends on q's unknown zone.
      return -2; // not comparable
    }

    // if q has timezone
    else
    {
      XsDateTime temp;

      // shift p by 14 hours in direction UTC-14:00 => q will be after
      temp = p.add(new XsDuration(0, 0, 0, 14, 0, 0, 0));
      if (compareTzNormalized(temp, q) == -1) return -1;

      // shift p by 14 hours in direction UTC+14:00 => q will be before
      temp = p.add(new XsDuration(0, 0, 0, -14, 0, 0, 0));
      if (compareTzNormalized(temp, q) == 1) return 1;

      return -2; // not comparable
    }
  }

  /**
   * Compares from year down to millisecond. A part defined on one side only gives -2, and a part
   * undefined on both sides is skipped.
   */
  public static int compareTzNormalized(XsDateTime s1, XsDateTime s2)
  {
    // The condition is true when both sides define the part, or when both sides are UNDEF. In the
    // second case the two are equal and the next part is checked.
    if ((s1.year != UNDEF && s2.year != UNDEF) || (s1.year == s2.year)) {
      if (s1.year < s2.year) return -1;
      else if (s1.year > s2.year) return 1;
    } else return -2;

    if ((s1.month != UNDEF && s2.month != UNDEF) || (s1.month == s2.month)) {
      if (s1.month < s2.month) return -1;
      else if (s1.month > s2.month) return 1;
    } else return -2;

    if ((s1.day != UNDEF && s2.day != UNDEF) || (s1.day == s2.day)) {
      if (s1.day < s2.day) return -1;
      else if (s1.day > s2.day) return 1;
    } else return -2;

    if ((s1.hour != UNDEF && s2.hour != UNDEF) || (s1.hour == s2.hour)) {
      if (s1.hour < s2.hour) return -1;
      else if (s1.hour > s2.hour) return 1;
    } else return -2;

    if ((s1.minute != UNDEF && s2.minute != UNDEF) || (s1.minute == s2.minute)) {
      if (s1.minute < s2.minute) return -1;
      else if (s1.minute > s2.minute) return 1;
    } else return -2;

    if ((s1.second != Double.MAX_VALUE && s2.second != Double.MAX_VALUE) || (s1.second == s2.second)) {
      if (s1.second < s2.second) return -1;
      else if (s1.second > s2.second) return 1;
    } else return -2;

    // Milliseconds count only when the left side has seconds; when it does not, two values that
    // agree down to the minute compare as 0.
    if (s1.second != UNDEF) {
      if (s1.millisecond < s2.millisecond) return -1;
      else if (s1.millisecond > s2.millisecond) return 1;
    }

    return 0;
  }


  /**
   * Day, month and year with dots, a dash before the time, and a single four-digit offset c.
   * fromString switches to it for inputs such as "12.03.2007-10:23:00+0100".
   */
  private static final String OLD_DATE_TIME_FORMAT = "D.M.Y-h:m:sZc";

  /**
   * Writes the parts named by the kind's pattern. A zoneless value stops at Z, so "Za:b" never
   * appears; a zero offset is written as the single letter Z.
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder();

    String pattern = type.pattern;

    int patternLen = pattern.length();
    for (int i = 0; i < patternLen; i++)
    {
      char pc = pattern.charAt(i);

      switch (pc)
      {
        case 'Y':
          // A negative year gets a leading minus and at least four digits: -44 becomes "-0044".
          if (year < 0) {
            sb.append('-');
            append4(sb, -year);
          }
          else {
            append4(sb, year);
          }
          break;
        case 'M':
          append2(sb, month);
          break;
        case 'D':
          append2(sb, day);
          break;

        case 'h':
          append2(sb, hour);
          break;
        case 'm':
          append2(sb, minute);
          break;
        case 's':
          append2(sb, second);
          // Fractional seconds appear only when nonzero, always as three digits: 5 milliseconds
          // becomes ".005".
          if (millisecond != 0) {
            sb.append('.');
            append3(sb, millisecond);
          }
          break;

        case 'a':
          append2(sb, Math.abs(tzHour));
          break;
        case 'b':
          append2(sb, Math.abs(tzMinute));
          break;
        case 'Z':
          if (!hasTz) return sb.toString();
          // The sign is written once for both parts, and a and b then print absolute values:
          // tzHour -5 and tzMinute -30 become "-05:30".
          if (tzHour >= 0 && tzMinute >= 0) {
            if (tzHour > 0 || tzMinute > 0) {
              sb.append('+');
            }
            // long form (hh:mm) gives +00:00 too, so use Z instead
            else {
              sb.append('Z');
              return sb.toString();
            }
          }
          else {
            sb.append('-');
          }
          break;

        case '-':
        case ':':
        case 'T':
          sb.append(pc);
          break;

        default:
          throw new IllegalArgumentException();
      }
    }

    return sb.toString();
  }

  /**
   * Pads to two digits; larger values print in full.
   */
  private void append2(StringBuilder sb, int i)
  {
    if (i < 10) sb.append('0');
    sb.append(i);
  }

  /**
   * Pads to three digits, so 7 becomes "007".
   */
  private void append3(StringBuilder sb, int i)
  {
    if (i < 100) {
      sb.append('0');
      if (i < 10) sb.append('0');
    }
    sb.append(i);
  }

  private void append4(StringBuilder sb, int i)
  {
    if (i < 1000) {
      sb.append('0');
      if (i < 100) {
        sb.append('0');
        if (i < 10) sb.append('0');
      }
    }
    sb.append(i);
  }


  /**
   * The same instance is returned, since the overridden setters all throw instead of changing
   * fields.
   */
  @Deprecated
  public XsDateTime clone()
  {
    return this;
  }

  /**
   * Follows the java.util.Date convention of years since 1900, so 2011 returns 111. It throws when
   * the kind has no year.
   */
  @Deprecated
  public int getYear()
  {
    if (year == UNDEF) {
      throw new IllegalArgumentException("year unspecified");
    }
    return year - 1900;
  }

  @Deprecated
  public void setYear(int year)
  {
    // The overridden Date setters all throw, so an instance's parts cannot be changed through the
    // Date interface.
    throw new UnsupportedOperationException("immutable");
  }

  @Deprecated
  public int getMonth()
  {
    if (month == UNDEF) {
      throw new IllegalArgumentException("month unspecified");
    }
    return month - 1;
  }

  @Deprecated
  public void setMonth(int month)
  {
    throw new UnsupportedOperationException("immutable");
  }

  @Deprecated
  public int getDate()
  {
    if (day == UNDEF) {
      throw new IllegalArgumentException("day unspecified");
    }
    return day;
  }

  @Deprecated
  public void setDate(int date)
  {
    throw new UnsupportedOperationException("immutable");
  }

  @Deprecated
  public int getHours()
  {
    if (hour == UNDEF) {
      throw new IllegalArgumentException("hour unspecified");
    }
    return hour;
  }

  @Deprecated
  public void setHours(int hours)
  {
    throw new UnsupportedOperationException("immutable");
  }

  @Deprecated
  public int getMinutes()
  {
    return minute;
  }

  @Deprecated
  public void setMinutes(int minutes)
  {
    throw new UnsupportedOperationException("immutable");
  }

  @Deprecated
  public int getSeconds()
  {
    return second;
  }

  @Deprecated
  public void setSeconds(int seconds)
  {
    throw new UnsupportedOperationException("immutable");
  }

  /**
   * Code that handles this as a Date reads the instant computed from the parts, not the inherited
   * Date state.
   */
  @Deprecated
  public long getTime()
  {
	  return toMilliseconds();
  }

  @Deprecated
  public void setTime(long time)
  {
    throw new UnsupportedOperationException("immutable");
  }

  /**
   * Compares against when.getTime(); if when is also an XsDateTime, that is its own
   * toMilliseconds.
   */
  @Deprecated
  public boolean before(Date when)
  {
  	return toMilliseconds() < when.getTime();
  }

  @Deprecated
  public boolean after(Date when)
  {
  	return toMilliseconds() > when.getTime();
  }

  /**
   * Orders by the computed instant alone, so two values of different kinds that map to the same
   * millisecond compare as 0.
   */
  @Deprecated
  public int compareTo(Date anotherDate)
  {
    long thisTime    = this.toMilliseconds();
    long anotherTime = anotherDate.getTime();
    return (thisTime<anotherTime ? -1 : (thisTime==anotherTime ? 0 : 1));
  }

  @Deprecated
  public String toLocaleString()
  {
    return new Date(toMilliseconds()).toLocaleString();
  }

  @Deprecated
  public String toGMTString()
  {
    return new Date(toMilliseconds()).toGMTString();
  }

  /**
   * Returns the stored offset in minutes, positive east of UTC: +02:00 gives 120, and a zoneless
   * value gives 0.
   */
  @Deprecated
  public int getTimezoneOffset()
  {
	  return tzHour * 60 + tzMinute;
  }



  /**
   * Prints every zone ID, then round-trips sample strings through string, Date, calendar,
   * millisecond and zone conversions so the results can be inspected.
   */
  public static void main(String[] args) throws Exception
  {
    // TEST CONVERSIONS

    for (String id: TimeZone.getAvailableIDs()) {
      System.out.println(id);
    }

    String s = "2011-09-14";
    XsDateTime dateTime = fromString(XsDateTimeType.DATE, s);
    System.out.println(dateTime);

    System.out.println(dateTime.toDate());
    System.out.println(dateTime.toGregorianCalendar().getTime());

    System.out.println(fromDate(dateTime.getType(), dateTime.toDate()));
    System.out.println(fromMilliseconds(dateTime.getType(), dateTime.toGregorianCalendar().getTimeInMillis()));

    dateTime = fromString(XsDateTimeType.DATE_TIME, "2015-04-09T13:20:00+02:00");
    System.out.println(dateTime);
    System.out.println(dateTime.toMilliseconds());
    Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    calendar.setTimeInMillis(dateTime.toMilliseconds());
    dateTime = fromCalendar(calendar);
    System.out.println(dateTime);
    System.out.println(dateTime.toTz(TimeZone.getTimeZone("CET")));

    dateTime = fromString(XsDateTimeType.DATE, "2015-04-03");
    System.out.println(dateTime);
    System.out.println(dateTime.toMilliseconds());
  }
}
