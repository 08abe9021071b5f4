package com.evtator.support.util;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.XMLWriter;
import com.evtator.support.xml.XMLWriterCXml;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * Rolling statistics for a fixed number of float components at three resolutions, each kept in a
 * fixed-size circular buffer. Every 60 second entries are averaged into one minute, and every 60
 * minutes into one hour. Min and max are kept for minutes and hours.
 */
public final class StatusRecord implements Serializable, Cloneable
{
  /**
   * Changing this makes previously serialized instances fail to deserialize.
   */
  static final long serialVersionUID = 2991145294382407036L;

  /**
   * Total number of minutes entries since the creation of this instance.
   */
  private long minutes;
  /**
   * Total number of hour entries since the creation of this instance.
   */
  private long hours;

  /**
   * Buffer with Entries in a second resolution with a fixed size.
   */
  private float[][] valuesSeconds;
  /**
   * Buffer with Entries in a minute resolution with a fixed size.
   */
  private float[][] valuesMinutes;
  /**
   * Buffer with Entries in a hour resolution with a fixed size.
   */
  private float[][] valuesHours;
  /**
   * Minimum and maximum of each minute and hour slot, indexed like valuesMinutes and valuesHours.
   */
  private float[][] maxValuesMinutes;
  private float[][] maxValuesHours;
  private float[][] minValuesMinutes;
  private float[][] minValuesHours;
  /**
   * Index of the last seconds entry. <br>
   * My help for directly addressing the circular buffer arrays.
   */
  private int indexSeconds;
  /**
   * Index of the last minutes entry. <br>
   * My help for directly addressing the circular buffer arrays.
   */
  private int indexMinutes;
  /**
   * Index of the last hour entry. <br>
   * My help for directly addressing the circular buffer arrays.
   */
  private int indexHours;
  /**
   * Size of the buffer with Entries in a second resolution.  <br>
   * Has to be a multiple of 60 (60, 120, 180, ...).
   */
  private int sizeSeconds;
  /**
   * Size of the buffer with Entries in a minute resolution.  <br>
   * Has to be a multiple of 60 (60, 120, 180, ...).
   */
  private int sizeMinutes;
  /**
   * Size of the buffer with Entries in a hour resolution.
   */
  private int sizeHours;
  /**
   * The number of components the status record contains. (For example 60 seconds and 2 components is a buffer with 60 entries in a two-dimensional grid)
   */
  private int numComponents;
  /**
   * Unique name of the {@link StatusRecord} that can be used to identify it.
   */
  private String key;
  /**
   * Additional identification. Can be used like {@link #key}.
   */
  private String type;
  /**
   * Way for the user to add some information.
   */
  private String info;
  /**
   * Information for each component. The size is the {@link #numComponents}.
   */
  private String[] componentTitles;

  /**
   * Timestamp of the last putEntry with a non-zero component; starts at construction time.
   */
  private long lastNoneEmptyTimestamp;

  /**
   * Values of that entry; all zero until one arrives.
   */
  private float[] lastNoneEmptyValues;

  /**
   * Creating a {@link StatusRecord}.
   * @param key the unique key of the record.
   * @param type the common type of the record.
   * @param info some additional text describing the record.
   * @param componentTitles {@code String} array containing the description of each component.
   * @param sizeSeconds the number of entries in seconds resolution. Must be bigger or equal 60 and a multiple of 60. Else and IllegalArgumentException is thrown.
   * @param sizeMinutes the number of entries in minutes resolution. Must be bigger or equal 60 and a multiple of 60. Else and IllegalArgumentException is thrown.
   * @param sizeHours the number of entries in hours resolution.
   */
  public StatusRecord
    ( String key,
      String type,
      String info,
      String[] componentTitles,
      int sizeSeconds,
      int sizeMinutes,
      int sizeHours
    )
  {
    Check.notNull(key, "StatusRecord must have a key");
    Check.notNull(type, "StatusRecord must have a type");
    // Both sizes must be multiples of 60 so the circular index wraps exactly at a minute or hour
    // boundary; see nextEntry.
    Check.isTrue( sizeSeconds >= 60, "sizeSeconds must be >= 60: {0}", sizeSeconds);
    Check.isTrue( sizeSeconds % 60 == 0, "sizeSeconds must be a multiple of 60: {0}", sizeSeconds);
    Check.isTrue( sizeMinutes >= 60, "sizeMinutes must be >= 60: {0}", sizeMinutes);
    Check.isTrue( sizeMinutes % 60 == 0, "sizeMinutes must be a multiple of 60: {0}", sizeMinutes);
    this.sizeSeconds = sizeSeconds;
    this.sizeMinutes = sizeMinutes;
    this.sizeHours = sizeHours;
    // componentTitles must not be null; the array is stored and returned by getComponentTitles
    // without copying.
    this.numComponents = componentTitles.length;
    this.key = key;
    this.type = type;
    this.info = info;
    this.componentTitles = componentTitles;

    valuesSeconds = new float[sizeSeconds][numComponents];
    valuesMinutes = new float[sizeMinutes][numComponents];
    valuesHours = new float[sizeHours][numComponents];
    minValuesMinutes = new float[sizeMinutes][numComponents];
    minValuesHours = new float[sizeHours][numComponents];
    maxValuesMinutes = new float[sizeMinutes][numComponents];
    maxValuesHours = new float[sizeHours][numComponents];
    // NaN marks slots never written; value2string renders them as "NaN".
    fillWithNaN(valuesSeconds, sizeSeconds, numComponents);
    fillWithNaN(valuesMinutes, sizeMinutes, numComponents);
    fillWithNaN(valuesHours, sizeHours, numComponents);
    fillWithNaN(minValuesMinutes, sizeMinutes, numComponents);
    fillWithNaN(minValuesHours, sizeHours, numComponents);
    fillWithNaN(maxValuesMinutes, sizeMinutes, numComponents);
    fillWithNaN(maxValuesHours, sizeHours, numComponents);
    // -1 means no entry yet.
    indexSeconds = -1;
    indexMinutes = -1;
    indexHours = -1;
    lastNoneEmptyValues = new float[numComponents];
    lastNoneEmptyTimestamp = System.currentTimeMillis();
  }

  /**
   * Creating a {@link StatusRecord} with hours and minute infos loaded from .hd files
   * @param key the unique key of the record.
   * @param type the common type of the record.
   * @param info some additional text describing the record.
   * @param componentTitles {@code String} array containing the description of each component.
   * @param sizeSeconds the number of entries in seconds resolution. Must be bigger or equal 60 or an IllegalArgumentException is thrown.
   * @param sizeMinutes the number of entries in minutes resolution. Must be bigger or equal 60 or an IllegalArgumentException is thrown.
   * @param sizeHours the number of entries in hours resolution.
   * @param hourVec list with all entries for each hour
   * @param minuteVec list with all entries for each minute
   */
  public StatusRecord
    ( String key,
        String type,
        String info,
      String[] componentTitles,
      int sizeSeconds,
      int sizeMinutes,
      int sizeHours,
      List<StatusRecordReadHD> hourVec,
      List<StatusRecordReadHD> minuteVec
    )
  {
    Check.notNull(key, "StatusRecord must have a key");
    Check.notNull(type, "StatusRecord must have a type");
    Check.isTrue( sizeSeconds >= 60, "sizeSeconds must be >= 60: {0}", sizeSeconds);
    Check.isTrue( sizeSeconds % 60 == 0, "sizeSeconds must be a multiple of 60: {0}", sizeSeconds);
    Check.isTrue( sizeMinutes >= 60, "sizeMinutes must be >= 60: {0}", sizeMinutes);
    Check.isTrue( sizeMinutes % 60 == 0, "sizeMinutes must be a multiple of 60: {0}", sizeMinutes);
    this.sizeSeconds = sizeSeconds;
    this.sizeMinutes = sizeMinutes;
    this.sizeHours = sizeHours;
    this.numComponents = componentTitles.length;
    this.key = key;
    this.type = type;
    this.info = info;
    this.componentTitles = componentTitles;

    valuesSeconds = new float[sizeSeconds][numComponents];
    valuesMinutes = new float[sizeMinutes][numComponents];
    valuesHours = new float[sizeHours][numComponents];
    minValuesMinutes = new float[sizeMinutes][numComponents];
    minValuesHours = new float[sizeHours][numComponents];
    maxValuesMinutes = new float[sizeMinutes][numComponents];
    maxValuesHours = new float[sizeHours][numComponents];
    fillWithNaN(valuesMinutes, sizeMinutes, numComponents);
    fillWithNaN(valuesHours, sizeHours, numComponents);
    fillWithNaN(minValuesMinutes, sizeMinutes, numComponents);
    fillWithNaN(minValuesHours, sizeHours, numComponents);
    fillWithNaN(maxValuesMinutes, sizeMinutes, numComponents);
    fillWithNaN(maxValuesHours, sizeHours, numComponents);
    // List element 0 goes to the last slot and the list fills backwards. With indexMinutes at -1,
    // the export therefore lists element 0 first, and the first new minute overwrites slot 0. A
    // list longer than sizeMinutes gives a negative index and throws
    // ArrayIndexOutOfBoundsException.
    for (int i=0; i<minuteVec.size(); i++) {
      StatusRecordReadHD r = minuteVec.get(i);
      for (int j=0; j<numComponents; j++) {
        // Components missing from a shorter line are stored as NaN.
        if (r.values.size() > j) {
          valuesMinutes[sizeMinutes-i-1][j] = r.values.get(j)[0];
          minValuesMinutes[sizeMinutes-i-1][j] = r.values.get(j)[1];
          maxValuesMinutes[sizeMinutes-i-1][j] = r.values.get(j)[2];
        }
        else {
          valuesMinutes[sizeMinutes-i-1][j] = Float.NaN;
          minValuesMinutes[sizeMinutes-i-1][j] = Float.NaN;
          maxValuesMinutes[sizeMinutes-i-1][j] = Float.NaN;
        }
      }
    }
    // Same backwards layout for hours, measured against sizeHours.
    for (int i=0; i<hourVec.size(); i++) {
      StatusRecordReadHD r = hourVec.get(i);
      for (int j=0; j<numComponents; j++) {
        if (r.values.size() > j) {
          valuesHours[sizeHours-i-1][j] = r.values.get(j)[0];
          minValuesHours[sizeHours-i-1][j] = r.values.get(j)[1];
          maxValuesHours[sizeHours-i-1][j] = r.values.get(j)[2];
        }
        else {
          valuesHours[sizeHours-i-1][j] = Float.NaN;
          minValuesHours[sizeHours-i-1][j] = Float.NaN;
          maxValuesHours[sizeHours-i-1][j] = Float.NaN;
        }
      }
    }
    fillWithNaN(valuesSeconds, sizeSeconds, numComponents);
    indexSeconds = -1;
    indexMinutes = -1;
    indexHours = -1;
    lastNoneEmptyValues = new float[numComponents];
    lastNoneEmptyTimestamp = System.currentTimeMillis();
  }

  private static void fillWithNaN(float[][] arr, int size, int numComponents)
  {
    for (int j=0; j<numComponents; j++) {
      for (int i=0; i<size; i++) {
        arr[i][j] = Float.NaN;
      }
    }
  }

  private static float[][] copyOf(float[][] arr)
  {
    float[][] copy = new float[arr.length][];
    for (int i=0; i<arr.length; i++) {
      copy[i] = arr[i].clone();
    }
    return copy;
  }

  @Override
  public StatusRecord clone()
  {
    try {
      StatusRecord r = (StatusRecord)super.clone();
      r.valuesSeconds = copyOf(valuesSeconds);
      r.valuesMinutes = copyOf(valuesMinutes);
      r.valuesHours = copyOf(valuesHours);
      r.minValuesMinutes = copyOf(minValuesMinutes);
      r.minValuesHours = copyOf(minValuesHours);
      r.maxValuesMinutes = copyOf(maxValuesMinutes);
      r.maxValuesHours = copyOf(maxValuesHours);
      return r;
    }
    catch (CloneNotSupportedException e) {
      // Cannot occur, since the class implements Cloneable; wrapped so callers need not handle a
      // checked exception.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Returns the unique key of this status record.
   * @return the unique key of this status record.
   */
  public String getKey()
  {
    return key;
  }

  /**
   * Returns the info of this status record.
   * @return the info of this status record.
   */
  public String getInfo()
  {
    return info;
  }

  /**
   * Sets the info of this status record. The info is some additional text describing the record.
   */
  public void setInfo
  ( String info )
  {
    this.info = info;
  }

  /**
   * Returns the count of minutes this instance of {@link StatusRecord} is up.
   * @return the count of minutes this instance of {@link StatusRecord} is up.
   */
  public long getMinutesCount()
  {
    return minutes;
  }

  /**
   * Returns the count of hours this instance of {@link StatusRecord} is up.
   * @return the count of hours this instance of {@link StatusRecord} is up.
   */
  public long getHoursCount()
  {
    return hours;
  }

  /**
   * Returns the maximum number of second entries.
   * @return the maximum number of second entries.
   */
  public int getSizeSeconds()
  {
    return sizeSeconds;
  }

  /**
   * Returns the maximum number of minute entries.
   * @return the maximum number of minute entries.
   */
  public int getSizeMinutes()
  {
    return sizeMinutes;
  }

  /**
   * Returns the maximum number of hour entries.
   * @return the maximum number of hour entries.
   */
  public int getSizeHours()
  {
    return sizeHours;
  }

  /**
   * Returns the number of components.
   * @return the number of components.
   */
  public int getNumComponents()
  {
    return numComponents;
  }

  /**
   * Returns the common type of this status record.
   * @return the common type of this status record.
   */
  public String getType()
  {
    return type;
  }

  /**
   * Return the names of the different components.
   * @return the names of the different components.
   */
  public String[] getComponentTitles()
  {
    return componentTitles;
  }

  /**
   * Returns the current data used.
   * @return the current data used.
   */
  public float[] getCurrent()
  {
    // Throws ArrayIndexOutOfBoundsException before the first putEntry. Returns the buffer row
    // itself, not a copy.
    return valuesSeconds[indexSeconds];
  }

  public float[] getLastNoneEmptyValues()
  {
    return lastNoneEmptyValues;
  }

  public long getLastNoneEmptyTimestamp()
  {
    return lastNoneEmptyTimestamp;
  }

  /**
   * Preparing the values next to the current one.
   * @param timestamp the current time (in milliseconds). The timestamps of the available record entries are calculated relative to this point in time
   */
  private void nextEntry(long timestamp) {
    // Runs before each store, so the first putEntry moves the index from -1 to slot 0. Seconds and
    // minutes wrap only after their 60-slot window has been averaged, which is why their sizes
    // must be multiples of 60: the window is always slots index-60 to index-1 and never straddles
    // the wrap. With sizeSeconds 60, the 61st entry reaches index 60, averages slots 0 to 59 into
    // a minute, then resets to 0.
    indexSeconds++;
    if (indexSeconds > 0 && indexSeconds % 60 == 0) {
      indexMinutes++;
      minutes++;
      // The hour is built before the new minute is stored and before indexMinutes wraps, so it
      // covers the 60 minute slots just below the current index.
      if (indexMinutes > 0 && indexMinutes % 60 == 0) {
        indexHours++;
        hours++;
        // Hours wrap before storing, because no window is read below indexHours.
        if (indexHours >= sizeHours) {
          indexHours = 0;
        }
        for (int j=0; j<numComponents; j++) {
          float sum = 0;
          // A NaN slot anywhere in the window makes the sum, min and max NaN.
          float max = -Float.MAX_VALUE;
          float min = Float.MAX_VALUE;
          for (int i=indexMinutes-60; i<indexMinutes; i++) {
            sum += valuesMinutes[i][j];
            min = Math.min(min, minValuesMinutes[i][j]);
            max = Math.max(max, maxValuesMinutes[i][j]);
          }
          valuesHours[indexHours][j] = sum/60;
          minValuesHours[indexHours][j] = min;
          maxValuesHours[indexHours][j] = max;
        }
        if (indexMinutes >= sizeMinutes) {
          indexMinutes = 0;
        }
      }
      for (int j=0; j<numComponents; j++) {
        float sum = 0;
        float max = -Float.MAX_VALUE;
        float min = Float.MAX_VALUE;
        // Minute min and max come straight from the raw second values; there are no second-level
        // min or max buffers.
        for (int i=indexSeconds-60; i<indexSeconds; i++) {
          sum += valuesSeconds[i][j];
          min = Math.min(min, valuesSeconds[i][j]);
          max = Math.max(max, valuesSeconds[i][j]);
        }
        valuesMinutes[indexMinutes][j] = sum/60;
        minValuesMinutes[indexMinutes][j] = min;
        maxValuesMinutes[indexMinutes][j] = max;
      }
      if (indexSeconds >= sizeSeconds) {
        indexSeconds = 0;
      }
    }
  }

  /**
   * Adding new entry data.
   * @param timestamp the current time (in milliseconds). The timestamps of the available record entries are calculated relative to this point in time
   * @param values array with the new value. Has to have the length specified by {@link #numComponents}. Else an IllegalArgumentException will be thrown.
   */
  public void putEntry(long timestamp, float... values) {
    if (numComponents != values.length) {
      throw new IllegalArgumentException("Number of components do not match. Found " + values.length + ", but expected " + numComponents);
    }
    // Must run before the write: it advances the index, and may wrap it, to the slot this entry
    // goes into.
    nextEntry(timestamp);
    // An entry counts as empty only if every component is exactly 0; NaN counts as non-empty.
    boolean isEmpty = true;
    for (int j=0; j<numComponents; j++) {
      valuesSeconds[indexSeconds][j] = values[j];
      if (values[j] != 0) {
        isEmpty = false;
      }
    }
    if (!isEmpty) {
      lastNoneEmptyTimestamp = timestamp;
      // Keeps the caller's array rather than a copy, whereas the buffer row above receives copied
      // values.
      lastNoneEmptyValues = values;
    }
  }

  /**
   * Returns the latest part of the buffer in an array.<br>
   * This can be larger than the size of buffer fed before.
   * @return {@code float[seconds][components]}.
   */
  public float[][] toArraySeconds() {
    float[][] ret = new float[sizeSeconds][numComponents];
    for (int j=0; j<numComponents; j++) {
      int idx = 0;
      // Newest first: from indexSeconds down to 0, then from the end down to indexSeconds+1. With
      // size 60 and indexSeconds 2, the order is slots 2, 1, 0, 59, ..., 3. Before any entry, the
      // first loop is skipped and every row is NaN.
      for (int i=indexSeconds; i>=0; i--) {
        if (i<sizeSeconds) {
          ret[idx++][j] = valuesSeconds[i][j];
        }
      }
      for (int i=sizeSeconds-1; i>indexSeconds; i--) {
        ret[idx++][j] = valuesSeconds[i][j];
      }
    }
    return ret;
  }

  /**
   * Returns the buffer in an array.
   * @return {@code float[minutes][components]}.
   */
  public float[][] toArrayMinutes() {
    float[][] ret = new float[sizeMinutes][numComponents];
    for (int j=0; j<numComponents; j++) {
      int idx = 0;
      // Same newest-first order as toArraySeconds.
      for (int i=indexMinutes; i>=0; i--) {
        ret[idx++][j] = valuesMinutes[i][j];
      }
      for (int i=sizeMinutes-1; i>indexMinutes; i--) {
        ret[idx++][j] = valuesMinutes[i][j];
      }
    }
    return ret;
  }

  /**
   * Returns the buffer in an array.
   * @return {@code float[hours][components]}.
   */
  public float[][] toArrayHours() {
    float[][] ret = new float[sizeHours][numComponents];
    for (int j=0; j<numComponents; j++) {
      int idx = 0;
      for (int i=indexHours; i>=0; i--) {
        ret[idx++][j] = valuesHours[i][j];
      }
      for (int i=sizeHours-1; i>indexHours; i--) {
        ret[idx++][j] = valuesHours[i][j];
      }
    }
    return ret;
  }

  public float[][] toArrayMinutesMin() {
    float[][] ret = new float[sizeMinutes][numComponents];
    for (int j=0; j<numComponents; j++) {
      int idx = 0;
      for (int i=indexMinutes; i>=0; i--) {
        ret[idx++][j] = minValuesMinutes[i][j];
      }
      for (int i=sizeMinutes-1; i>indexMinutes; i--) {
        ret[idx++][j] = minValuesMinutes[i][j];
      }
    }
    return ret;
  }

  public float[][] toArrayMinutesMax() {
    float[][] ret = new float[sizeMinutes][numComponents];
    for (int j=0; j<numComponents; j++) {
      int idx = 0;
      for (int i=indexMinutes; i>=0; i--) {
        ret[idx++][j] = maxValuesMinutes[i][j];
      }
      for (int i=sizeMinutes-1; i>indexMinutes; i--) {
        ret[idx++][j] = maxValuesMinutes[i][j];
      }
    }
    return ret;
  }

  public float[][] toArrayHoursMin() {
    float[][] ret = new float[sizeHours][numComponents];
    for (int j=0; j<numComponents; j++) {
      int idx = 0;
      for (int i=indexHours; i>=0; i--) {
        ret[idx++][j] = minValuesHours[i][j];
      }
      for (int i=sizeHours-1; i>indexHours; i--) {
        ret[idx++][j] = minValuesHours[i][j];
      }
    }
    return ret;
  }

  public float[][] toArrayHoursMax() {
    float[][] ret = new float[sizeHours][numComponents];
    for (int j=0; j<numComponents; j++) {
      int idx = 0;
      for (int i=indexHours; i>=0; i--) {
        ret[idx++][j] = maxValuesHours[i][j];
      }
      for (int i=sizeHours-1; i>indexHours; i--) {
        ret[idx++][j] = maxValuesHours[i][j];
      }
    }
    return ret;
  }

  private void exportXml(XMLWriter xmlWriter, long currentTime, int nSeconds, int nMinutes, int nHours) throws IOException {
    xmlWriter.attribute("key", key);
    xmlWriter.attribute("type", type);
    xmlWriter.attribute("info", info);

    String[] valueNames = new String[numComponents];
    String[] maxValueNames = new String[numComponents];
    String[] minValueNames = new String[numComponents];
    for (int j=0; j<numComponents; j++) {
      // Attribute names are 1-based, so component 0 writes value1, min1 and max1.
      valueNames[j] = "value" + Integer.toString(j+1);
      maxValueNames[j] = "max" + Integer.toString(j+1);
      minValueNames[j] = "min" + Integer.toString(j+1);
    }

    // titles
    xmlWriter.startElement("components");
    for (int j=0; j<numComponents; j++) {
      xmlWriter.startElement("component");
      xmlWriter.attribute("title", componentTitles[j]);
      xmlWriter.attribute("index", j+1);
      xmlWriter.endElement();
    }
    xmlWriter.endElement();

    // nSeconds, nMinutes and nHours must not exceed the buffer sizes, or the row access throws
    // ArrayIndexOutOfBoundsException; 0 or less skips that level.
    if (nSeconds > 0) {
      xmlWriter.startElement("entries");
      xmlWriter.attribute("level", "seconds");
      xmlWriter.attribute("size", nSeconds);
      float[][] values = toArraySeconds();
      for (int i=0; i<nSeconds; i++) {
        xmlWriter.startElement("entry");
        for (int j=0; j<numComponents; j++) {
          xmlWriter.attribute(valueNames[j], value2string(values[i][j]));
        }
        xmlWriter.endElement();
      }
      xmlWriter.endElement();
    }

    if (nMinutes > 0) {
      xmlWriter.startElement("entries");
      xmlWriter.attribute("level", "minutes");
      xmlWriter.attribute("size", nMinutes);
      float[][] values = toArrayMinutes();
      float[][] minValues = toArrayMinutesMin();
      float[][] maxValues = toArrayMinutesMax();
      long timestamp = currentTime;
      for (int i=0; i<nMinutes; i++) {
        xmlWriter.startElement("entry");
        // Timestamps count back from currentTime by one minute per entry, newest first: the third
        // entry gets currentTime - 120000. Second entries carry no timestamp.
        xmlWriter.attribute("ts", timestamp);
        for (int j=0; j<numComponents; j++) {
          xmlWriter.attribute(valueNames[j], value2string(values[i][j]));
          xmlWriter.attribute(minValueNames[j], value2string(minValues[i][j]));
          xmlWriter.attribute(maxValueNames[j], value2string(maxValues[i][j]));
        }
        xmlWriter.endElement();
        timestamp -= 1000*60;
      }
      xmlWriter.endElement();
    }

    if (nHours > 0) {
      xmlWriter.startElement("entries");
      xmlWriter.attribute("level", "hours");
      xmlWriter.attribute("size", nHours);
      float[][] values = toArrayHours();
      float[][] minValues = toArrayHoursMin();
      float[][] maxValues = toArrayHoursMax();
      long timestamp = currentTime;
      for (int i=0; i<nHours; i++) {
        xmlWriter.startElement("entry");
        xmlWriter.attribute("ts", timestamp);
        for (int j=0; j<numComponents; j++) {
          xmlWriter.attribute(valueNames[j], value2string(values[i][j]));
          xmlWriter.attribute(minValueNames[j], value2string(minValues[i][j]));
          xmlWriter.attribute(maxValueNames[j], value2string(maxValues[i][j]));
        }
        xmlWriter.endElement();
        // One hour is 3,600,000 ms, which fits in an int.
        timestamp -= 1000*60*60;
      }
      xmlWriter.endElement();
    }
  }

  public static String value2string(float value) {
    if (Float.isNaN(value)) {
      return "NaN";
    }
    // Rounds half up to two decimals and prints the double: 3.14159 gives "3.14" and 2 gives
    // "2.0". NaN is checked first so it prints as "NaN", which StatusRecordReadHD.parseFloat reads
    // back as NaN.
    return String.valueOf(Math.floor(value*100.0+0.5)/100.0);
  }

  /**
   * Returns {@code AXml} element with the current state of this {@link StatusRecord} with all time resolution.
   * @return {@code AXml} element with the current state of this {@link StatusRecord}.
   * @see #toXml(int, int, int)
   */
  public AXml toXml() {
    return toXml(sizeSeconds, sizeMinutes, sizeHours);
  }

  /**
   * Returns {@code AXml} element with the current state of this {@link StatusRecord} with the specified resolution.<br>
   * A value like -1 or 0 turns off the export of this time resolution information. The value must fit in the limits used for
   * creating this {@link StatusRecord}.
   * @return {@code AXml} element with the current state of this {@link StatusRecord}.
   */
  public AXml toXml(int nSeconds, int nMinutes, int nHours) {
    AXml root = AXml.createElement("record");
    XMLWriterCXml xmlWriter = new XMLWriterCXml(root);
    try {
      // An IOException is ignored, and the root is returned as far as it was filled.
      exportXml(xmlWriter, System.currentTimeMillis(), nSeconds, nMinutes, nHours);
    } catch (IOException e) {
    }
    return root;
  }

  /**
   * Creating an {@code AXml} record element, filling it with all minute, hour, and second entries.<br>
   * The element can be used to create an independent child and put it directly into a higher level {@code AXml}.
   * @param root the {@code AXml} element which should get the export.
   * @return the given {@code AXml} element filled with the status record data.
   */
  public AXml toXml(AXml root) {
    XMLWriterCXml xmlWriter = new XMLWriterCXml(root);
    try {
      exportXml(xmlWriter, System.currentTimeMillis(), sizeSeconds, sizeMinutes, sizeHours);
    } catch (IOException e) {
    }
    return root;
  }

  public static void main(String[] args) {
    // 172861 entries make exactly 2881 minutes and 48 hours, and the last entry completes both.
    // This wraps the seconds buffer and the 240-slot minute buffer but not the 96-slot hour
    // buffer.
    StatusRecord rec = new StatusRecord("test", "test", null, new String[] {"c1", "c2"}, 60, 240, 96);
    for (int i=0; i<172861; i++) {
      rec.putEntry(0, 1,2);
    }
    System.out.println(rec.toXml().toStringPretty());
  }

}
