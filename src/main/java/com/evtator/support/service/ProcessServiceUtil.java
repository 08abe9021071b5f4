/*
 * Turns facility identifier strings into display names of the applications that provide them. Ids
 * starting with "indesign" get a version-derived InDesign name, ids starting with "quark" or
 * containing "xpress" get an XPress name, and all others go through a fixed prefix table or pass
 * through unchanged. The array overload applies the same mapping element by element, and no state
 * is kept.
 */
package com.evtator.support.service;

import com.evtator.support.util.TypeConversion;

public class ProcessServiceUtil {
  
  private static final String NAME_CS1 = "Adobe InDesign CS";
  private static final String NAME_CS = "Adobe InDesign CS";
  private static final String NAME_CC = "Adobe InDesign CC";
  private static final String ID_XPRESS = "quark-xpress";
  private static final String NAME_XPRESS = "Quark XPress";

  /**
   * Null yields null; the indesign test runs first, so an id that would also match the xpress test
   * is treated as InDesign.
   */
  public static String getNamesForServiceFacilities(String facilityRequired) {
    if (facilityRequired == null) {
      return null;
    }
    if (facilityRequired.startsWith("indesign")) {
      return mapToInDesignApplName(facilityRequired);
    } else if (facilityRequired.startsWith("quark") || facilityRequired.contains("xpress")) {
      return mapToXpressApplName(facilityRequired);
    } else {
      return mapToServiceClientApplName(facilityRequired);
    }
  }

  /**
   * Builds a new array of equal length with each element mapped; null returns null and an empty
   * array is returned as the same instance.
   */
  public static String[] getNamesForServiceFacilities(String[] facilitiesRequired) {
    if (facilitiesRequired == null) {
      return null;
    }
    if (facilitiesRequired.length == 0) {
      return facilitiesRequired;
    }
    String[] nameMapping = new String[facilitiesRequired.length];
    int i = 0;
    for (String facility : facilitiesRequired) {
      nameMapping[i++] = getNamesForServiceFacilities(facility);
    }
    return nameMapping;
  }

  private static String mapToInDesignApplName(String facilityRequired) {
    if ("indesign".equals(facilityRequired)) {
      return NAME_CS;
    }
    
    // skip the prefix and the separator following it
    String version = facilityRequired.substring("indesign".length() + 1);
    int posPoint = version.indexOf('.');
    int major = 0;
    int minor = 0;
    
    if (posPoint > 0) {
      major = TypeConversion.toInteger(version.substring(0, posPoint), 0);
      minor = TypeConversion.toInteger(version.substring(posPoint+1));
    } else {
      major = TypeConversion.toInteger(version, 0);
    }
    
    StringBuffer buf = new StringBuffer();
    // Versions up to 8 are shifted down by 2 to get the CS number: "indesign_7.5" gives major 7
    // and minor 5, shifted to 5, so "Adobe InDesign CS 5.5 (7.5)"; major 3 shifts to 1 and gets no
    // number.
    if (major <= 8) {
      buf.append(NAME_CS1);
      major = major - 2;
      if (major > 1) {
        buf.append(' ').append(major);
      }
      if (major == 5 && minor == 5) {
        buf.append('.').append(minor);
      }
    } else if (major == 9) {
      buf.append(NAME_CC);
    } else if (major == 10) {
      buf.append(NAME_CC).append(" 2014");
    } else if (major == 11) {
      buf.append(NAME_CC).append(" 2015");
    } else {
      buf.append("Adobe InDesign");
    }
    buf.append(" (").append(version).append(")");
    
    return buf.toString();
  }
  
  private static String mapToXpressApplName(String facilityRequired) {
    if (ID_XPRESS.equals(facilityRequired) || ID_XPRESS.equals(facilityRequired)) {
      return facilityRequired;
    }
    int i = 0;
    // Advances i to the first digit; with none the plain XPress name is returned, otherwise the
    // text from that digit on is the version, so "quarkxpress8" gives "Quark XPress 8".
    for ( ; i < facilityRequired.length() && !Character.isDigit(facilityRequired.charAt(i)); ++i);
    if (i >= facilityRequired.length()) {
      return NAME_XPRESS;
    }
    String version = facilityRequired.substring(i);
    StringBuffer buf = new StringBuffer(ID_XPRESS.length());
    buf.append(NAME_XPRESS);
    int major = TypeConversion.toInteger(version, 0);
    if (major > 0) {
      buf.append(' ').append(major);
    }
        
    return buf.toString();
  }

  /**
   * Prefixes are tested in order and the first match wins; an unmatched id is returned unchanged.
   */
  private static String mapToServiceClientApplName(String facilityRequired) {
    if (facilityRequired.startsWith("imagemagick")) {
      return "ImageMagick";
    }
    if (facilityRequired.startsWith("helios")) {
      return "Helios";
    }
    if (facilityRequired.startsWith("ghostscript")) {
      return "Ghostscript";
    }
    if (facilityRequired.startsWith("exiftool")) {
      return "exiftool";
    }
    if (facilityRequired.startsWith("xinet")) {
      return "Xinet";
    }
    if (facilityRequired.startsWith("video")) {
      return "Video Tool";
    }
    if (facilityRequired.startsWith("office")) {
      return "Office";
    }
    if (facilityRequired.startsWith("wkhtmltoimage")) {
      return "HTML Preview";
    }
    return facilityRequired;    
  }
}
