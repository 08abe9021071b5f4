package com.evtator.support.layout.dynamiclayout.test;

import com.evtator.support.xml.AXml;

/**
 * Base class for XML backed layout elements. It manages the access to
 * the layout attributes like position and dimension.
 */
abstract class AbstractLayoutElement {

  protected final AXml xml;

  AbstractLayoutElement(AXml xml) {
    this.xml = xml;
  }

  /**
   * Returns the value of the {@code uid} attribute of this element.
   */
  public String getId() {
    return xml.getAttr("uid");
  }


  /**
   * Maps a layout attribute name to a value computed from the position and size. For example, x=10
   * and width=20 give right=30 and centerX=20. Any other name, including null, throws
   * IllegalArgumentException.
   */
  public double getAttributeValue(String attribute) {
    if ("width".equals(attribute)) {
      return getWidth();
    } else if ("height".equals(attribute)) {
      return getHeight();
    } else if ("left".equals(attribute)) {
      return getX();
    } else if ("top".equals(attribute)) {
      return getY();
    } else if ("right".equals(attribute)) {
      return getX() + getWidth();
    } else if ("bottom".equals(attribute)) {
      return getY() + getHeight();
    } else if ("centerX".equals(attribute)) {
      return getX() + getWidth() / 2d;
    } else if ("centerY".equals(attribute)) {
      return getY() + getHeight() / 2d;
    }
    throw new IllegalArgumentException("Unknown attribute: " + attribute);
  }

  /**
   * Returns the width of this element.
   */
  public double getWidth() {
    // When the XML has no width attribute, 0.0 is passed as the default, and the derived edges and
    // centres are built from that.
    return xml.getAttrDouble("width", 0.0);
  }

  /**
   * Returns the height of this element.
   */
  public double getHeight() {
    return xml.getAttrDouble("height", 0.0);
  }

  /**
   * Returns the x position of this element.
   */
  public abstract double getX();

  /**
   * Returns the y position of this element.
   */
  public abstract double getY();
}
