package com.evtator.support.util;

import com.evtator.model.corpus.impl.Unit;
import com.evtator.model.corpus.impl.UnitRel;
import com.evtator.support.cache.CachedTablesInterface;
import com.evtator.support.fj.IterableFj;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collections;

/**
 * This is an utility class to handle the stuff around Units and e.g. points and mm maybe even pixel.
 *
 */
public final class Units {

  /**
   * There are 72 points per inch and 25.4 mm per inch, so 1 mm is about 2.8346 pt.
   */
  public static final float MM2PT_F = 72.0f / 25.4f;
  public static final double MM2PT_D = 72.0d / 25.4d;

  public static final float PT2MM_F = 25.4f / 72.0f;
  public static final double PT2MM_D = 25.4d / 72.0d;

  /**
   * 72/25.4 has no finite decimal expansion, so the scale of 30 and the rounding mode are
   * required. An unscaled divide would throw ArithmeticException.
   */
  public static final BigDecimal MM2PT_BD = (new BigDecimal("72.0")).divide(new BigDecimal("25.4"), 30, RoundingMode.HALF_UP);

  private Units() {
  }

  //-----------------------------------------------------------------------------------------------------------------
  // mm -> point (72dpi)

  public static float mm2point(float mm) {
    return mm * MM2PT_F;
  }

  public static double mm2point(double mm) {
    return mm * MM2PT_D;
  }

  /**
   * Result precision is set by mctx, not by the 30 places of the factor.
   */
  public static BigDecimal mm2point(BigDecimal mm, MathContext mctx) {
    return mm.multiply(MM2PT_BD, mctx);
  }

  public static float point2mm(float pt) {
    return pt * PT2MM_F;
  }

  public static double point2mm(double pt) {
    return pt * PT2MM_D;
  }


  //-----------------------------------------------------------------------------------------------------------------
  // mm -> pixel

  /**
   * Converts millimetres to pixel.
   *
   * @param mm
   *        Millimetres.
   * @return Pixel.
   */
  public static int mm2Pixel(final double mm) {
    // At 72 dpi and scale 1 a pixel equals a point, so 25.4 mm gives 72.
    return mm2Pixel(mm, 1.0d, 72.0d);
  }

  /**
   * Converts millimetres to pixel.
   *
   * @param mm
   *        Millimetres.
   * @param scaleFactor
   *        Scale factor for pixel.
   * @param dpi
   *        Dots per inch.
   * @return Pixel.
   * @see #mm2Pixel(double)
   */
  public static int mm2Pixel(final double mm, final double scaleFactor, final double dpi) {
    // Rounds to the nearest pixel. For example, 10 mm at 300 dpi is 118.11 and gives 118.
    return (int) Math.round(mm / 25.4 * scaleFactor * dpi);
  }


  /**
   * Converts millimetres to pixel.
   *
   * @param mm
   *          Millimetres.
   * @return Pixel.
   */
  public static int mm2Pixel(final float mm) {
    return mm2Pixel(mm, 1.0f, 72.0f);
  }

  /**
   * Converts millimetres to pixel.
   *
   * @param mm
   *          Millimetres.
   * @param scaleFactor
   *          Scale factor for pixel.
   * @param dpi
   *          Dots per inch.
   * @return Pixel.
   * @see #mm2Pixel(double)
   */
  public static int mm2Pixel(final float mm, final float scaleFactor, final float dpi) {
    return Math.round(mm / 25.4f * scaleFactor * dpi);
  }

  /**
   * Converts millimetres to pixel.
   *
   * @param mm
   *        Millimetres.
   * @return Pixel.
   */
  @Deprecated
  public static double mm2PixelD(final double mm) {
    return mm2PixelD(mm, 1.0d, 72.0d);
  }

  /**
   * Converts millimetres to pixel.
   *
   * @param mm
   *        Millimetres.
   * @param scaleFactor
   *        Scale factor for pixel.
   * @param dpi
   *        Dots per inch.
   * @return Pixel.
   * @see #mm2Pixel(double)
   */
  @Deprecated
  public static double mm2PixelD(final double mm, final double scaleFactor, final double dpi) {
    return mm / 25.4 * scaleFactor * dpi;
  }

  /**
   * Converts millimetres to pixel.
   *
   * @param mm
   *          Millimetres.
   * @return Pixel.
   */
  @Deprecated
  public static float mm2PixelF(final float mm) {
    return mm2PixelF(mm, 1.0f, 72.0f);
  }

  /**
   * Converts millimetres to pixel.
   *
   * @param mm
   *          Millimetres.
   * @param scaleFactor
   *          Scale factor for pixel.
   * @param dpi
   *          Dots per inch.
   * @return Pixel.
   * @see #mm2Pixel(double)
   */
  @Deprecated
  public static float mm2PixelF(final float mm, final float scaleFactor, final float dpi) {
    return mm / 25.4f * scaleFactor * dpi;
  }

  //-----------------------------------------------------------------------------------------------------------------
  // pixel - millimetres

  public static double pixel2mm(double pixel) {
    return pixel2mm(pixel, 1.0d, 72.0d);
  }

  public static double pixel2mm(double pixel, double scaleFactor, double dpi) {
    // Inverse of mm2PixelD. A zero scaleFactor or dpi yields Infinity or NaN rather than an
    // exception.
    return pixel * 25.4 / scaleFactor / dpi;
  }

  public static float pixel2mm(float pixel) {
    return pixel2mm(pixel, 1.0f, 72.0f);
  }

  public static float pixel2mm(float pixel, float scaleFactor, float dpi) {
    return pixel * 25.4f / scaleFactor / dpi;
  }






  @Deprecated
  public static int roundPixel(final float pixel) {
    return Math.round(pixel);
  }

  @Deprecated
  public static int roundPixel(final double pixel) {
    return (int) Math.round(pixel);
  }

  public static double mm2Inch(double mm) {
    return mm / 25.4;
  }

  public static float mm2Inch(float mm) {
    return mm / 25.4f;
  }

  public static double inch2mm(final double inch) {
    return inch * 25.4;
  }

  public static float inch2mm(float inch) {
    return inch * 25.4f;
  }

  public interface UnitKey {
    String PNT = "[pnt]"; //points, 1/72nd of an inch
    String M = "m";
    String MM = "mm";
    String h = "h";
    String wh = "wh";
    String wd = "wd";
    String s = "s";
    String ms = "ms";
  }

  /**
   * Converts value with units
   * @param value
   * @param sourceUnit
   * @param targetUnit
   * @param cachedTables
   * @return converted value
   */
  public static double convertValue(double value, String sourceUnit, String targetUnit,
      CachedTablesInterface cachedTables) {
    return value * getConversionFactor(sourceUnit, targetUnit, cachedTables);
  }

  /**
   * Calculate the conversion factor needed to convert units to another
   * @param sourceUnit
   * @param targetUnit
   * @param cachedTables
   * @return getConversionFactor
   */
  public static double getConversionFactor(String sourceUnit, String targetUnit, CachedTablesInterface cachedTables) {
    // Equal names return 1 before any lookup, so two identical undefined units still pass. A null
    // sourceUnit throws NullPointerException.
    if (sourceUnit.equals(targetUnit)) {
      return 1;
    }
    // Both units must exist in the unit table, even when no relation links them.
    Unit unitDef = cachedTables.getRecord(Unit.newPk(sourceUnit));
    if (unitDef == null) {
      throw new IllegalArgumentException("Undefined unit \"" + sourceUnit + "\"");
    }
    unitDef = cachedTables.getRecord(Unit.newPk(targetUnit));
    if (unitDef == null) {
      throw new IllegalArgumentException("Undefined unit \"" + targetUnit + "\"");
    }

    // Each unit_rel record of a unit gives its value in one base unit. These iterables are walked
    // more than once below, so they must be re-iterable.
    Iterable<UnitRel> unitRels1 = IterableFj.cast(cachedTables.getRecords("unit_rel",
        Collections.singletonList("unit"), Collections.singletonList(sourceUnit)));
    Iterable<UnitRel> unitRels2 = IterableFj.cast(cachedTables.getRecords("unit_rel",
        Collections.singletonList("unit"), Collections.singletonList(targetUnit)));
    for (UnitRel unitRel1 : unitRels1) {
      for (UnitRel unitRel2 : unitRels2) {
        // The first shared base unit wins. Example: km as 1000 m and mm as 0.001 m give 1000 /
        // 0.001 = 1000000.
        if (unitRel1.getBaseUnit().equals(unitRel2.getBaseUnit())) {
          return unitRel1.getValue(1.0) / unitRel2.getValue(1.0);
        }
      }
    }
    // Exactly one side has relations, so the other unit may itself be the base unit.
    if ((unitRels1.iterator().hasNext() && !unitRels2.iterator().hasNext())
          || (!unitRels1.iterator().hasNext() && unitRels2.iterator().hasNext())) {
      for (UnitRel unitRel1 : unitRels1) {
        if (unitRel1.getBaseUnit().equals(targetUnit)) {
          return unitRel1.getValue(1.0) / 1;
        }
      }
      for (UnitRel unitRel2 : unitRels2) {
        if (unitRel2.getBaseUnit().equals(sourceUnit)) {
          // The target is defined in terms of the source, so the factor is the reciprocal.
          return 1 / unitRel2.getValue(1.0);
        }
      }
    }
    // Reached when neither unit has relations, or when both have some but no shared base. A direct
    // relation between two units that both have relations is not tried.
    throw new IllegalArgumentException("Incompatible units: \"" + sourceUnit + "\" cannot be converted to \"" + targetUnit
        + "\". No common base unit available.");
  }

}
