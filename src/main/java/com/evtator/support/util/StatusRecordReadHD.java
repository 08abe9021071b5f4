package com.evtator.support.util;

import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Wrapper class to parse and store the data of one line in a .hd file describing a status record
 */
public class StatusRecordReadHD {

  /**
   * name (unique key) of the status record
   */
  public String name;

  /**
   * component values
   */
  public Vector<float[]> values = new Vector<float[]>();

  /**
   * Date and time this entry represents
   */
  public int year = -1;
  public int month = -1;
  public int day = -1;
  public int hour = -1;
  public int min = -1;

  /**
   * Instantiates and StatusRecordReadHD object to store the data of one line in the a .hd file
   */
  public StatusRecordReadHD(String name, long timestamp) {
    this.name = name;
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(timestamp);
    year = c.get(Calendar.YEAR);
    month = c.get(Calendar.MONTH);
    day = c.get(Calendar.DAY_OF_MONTH);
    hour = c.get(Calendar.HOUR_OF_DAY);
    min = c.get(Calendar.MINUTE);
  }

  /**
   * Instantiates a StatusRecordReadHD object from a line in a .hd file
   */
  public StatusRecordReadHD(String line) throws Exception {
    StringTokenizer st = new StringTokenizer(line, ",");

    // date / time
    String s = st.nextToken().trim();
    // The first token holds year, month and day in characters 0 to 7, hour in 9 to 10 and minute
    // in 12 to 13; characters 8 and 11 are skipped.
    year = Integer.parseInt(s.substring(0, 4));
    // Stored 0-based, so January is 0.
    month = Integer.parseInt(s.substring(4, 6)) - 1;
    day = Integer.parseInt(s.substring(6, 8));
    hour = Integer.parseInt(s.substring(9, 11));
    min = Integer.parseInt(s.substring(12, 14));

    // name
    s = st.nextToken();
    name = s.trim();

    // values
    do {
      s = st.nextToken().trim();
      // Drops the first character and the last two, then needs three '/'-separated floats: value,
      // min, max. At least one value token is required.
      s = s.substring(1, s.length()-2);
      StringTokenizer st2 = new StringTokenizer(s, "/");
      float[] array = new float[] {parseFloat(st2.nextToken()), parseFloat(st2.nextToken()), parseFloat(st2.nextToken())};
      values.add(array);
    } while(st.hasMoreTokens());
  }

  private static float parseFloat(String value) {
    // Unparsable values become NaN instead of rejecting the line.
    if ("NaN".equals(value))
      return Float.NaN;
    try {
      return Float.valueOf(value);
    } catch (NumberFormatException e) {
      return Float.NaN;
    }
  }

  @Override
  public String toString() {
    String s = year+"." + month+"."+day + " " + hour+":"+min + " / " + name;
    for (float[] ar : values) {
      s += " / [" + ar[0] + ", " + ar[1] + ", " + ar[2] + "]";
    }
    return s;
  }

}
