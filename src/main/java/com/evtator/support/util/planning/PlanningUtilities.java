package com.evtator.support.util.planning;

import com.evtator.model.corpus.impl.Asset;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.AssetTyping;
import com.evtator.model.corpus.impl.Sheet;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.util.Comparator;
import java.util.List;

/** static or utility methods used by multiple planning applications */
public class PlanningUtilities {
  /**
   * Slurps page specific properties from the target childs of the provided asset into an invariant array of equal length.
   * <p>Returns null if the asset is not an issue.
   * @param asset asset to slurp pageProperties from
   */
  public static InvariantPageProperties[] getPageProperties(Asset asset) {
    if (!Asset.AssetType.ISSUE.hasMainType(asset.getType()))
      return null;
    // Both arrays come from the same target child sequence, so index ii refers to the same page in
    // each.
    AssetElement[] elements = getChildElements(asset, AssetTyping.AssetRelType.TARGET);
    Sheet[] sheetsOfElements = getSheetsOfTargetPages(asset);
    InvariantPageProperties[] pageProperties = new InvariantPageProperties[elements.length];
    for (int ii = 0; ii < elements.length; ii++) {
      pageProperties[ii] = new InvariantPageProperties();
      pageProperties[ii].insertBefore = elements[ii].getInsertBefore();
      pageProperties[ii].splitBefore = elements[ii].getSplitBefore();
      Sheet sheet = sheetsOfElements[ii];
      // Pages left without a sheet get -1.
      if (sheet != null)
        pageProperties[ii].sheetIdx = sheet.getSorting();
      else
        pageProperties[ii].sheetIdx = -1;
    }
    return pageProperties;
  }
  
  /** returns child elements for the given type */
  public static AssetElement[] getChildElements(Asset asset, AssetTyping.AssetRelType elementType) {
    List<AssetElement> result;
    if (elementType == AssetTyping.AssetRelType.TARGET)
      result = asset.struct().getTargetChildSequenceIter().toList();
    else
      result = asset.struct().getActualChildSequenceIter().toList();
    return result.toArray(new AssetElement[result.size()]);
  }
  
  /**
   * Assigns a sheet to each target page: first halves of all but the last sheet,
   * then all pages of the last sheet, then second halves in reverse order.
   */
  public static Sheet[] getSheetsOfTargetPages(Asset asset) {
    List<Sheet> sheets = getSortedSheets(asset);
    // Sized by the target page count; slots past the pages the sheets cover stay null.
    Sheet[] sheetsOfElements = new Sheet[asset.struct().getTargetChildSequenceIter().count()];
    int index = 0;
    // Example: sheet A has 2 first-half and 2 second-half pages, last sheet B has 4 pages. Eight
    // pages become A,A,B,B,B,B,A,A.
    for (int ii = 0; ii < sheets.size() - 1; ii++) {
      Sheet sheet = sheets.get(ii);
      int pages = sheet.getFirstHalfPages(0);
      for (int jj = 0; jj < pages && index < sheetsOfElements.length; jj++)
        sheetsOfElements[index++] = sheet;
      if (index >= sheetsOfElements.length)
        break;
    }
    if (!sheets.isEmpty()) {
      Sheet sheet = sheets.get(sheets.size() - 1);
      int pages = sheet.getPages();
      for (int jj = 0; jj < pages && index < sheetsOfElements.length; jj++)
        sheetsOfElements[index++] = sheet;
      if (index >= sheetsOfElements.length)
        return sheetsOfElements;
    }
    // Walks back from the second-to-last sheet, so second halves nest around the last sheet in
    // reverse order.
    for (int ii = sheets.size() - 2; ii >= 0; ii--) {
      Sheet sheet = sheets.get(ii);
      if (sheet.getSecondHalfPages() > 0) {
        int pages = sheet.getSecondHalfPages();
        for (int jj = 0; jj < pages && index < sheetsOfElements.length; jj++)
          sheetsOfElements[index++] = sheet;
        if (index >= sheetsOfElements.length)
          break;
      }
    }
    return sheetsOfElements;
  }
  
  /** 
   * Returns sheets of an issue asset sorted by {@link Sheet#getSorting()}.
   * @param asset asset to get the sheets of
   * @return sorted list of sheets
   */
  public static List<Sheet> getSortedSheets(Asset asset) {
    return asset.getAll(Sheet.class).toListOrderBy(new Comparator<Sheet>() {
      @Override
      public int compare(Sheet sheet1, Sheet sheet2) {
        return sheet1.getSorting() - sheet2.getSorting();
      }
    });
  }
  
  /**
   * Applies {@link InvariantPageProperties} to the target child of the asset.
   * @param asset asset to apply InvariantPageProperties to
   * @param pageProperties InvariantPageProperties to apply
   */
  public static void applyPageProperties(Asset asset, InvariantPageProperties[] pageProperties) {
    // Null or empty input leaves the asset unchanged.
    if (pageProperties == null || pageProperties.length == 0)
      return;
    if (!Asset.AssetType.ISSUE.hasMainType(asset.getType()))
      return;
    AssetElement[] elements = getChildElements(asset, AssetTyping.AssetRelType.TARGET);
    for (int ii = 0; ii < elements.length; ii++) {
      // Pages beyond the array reuse the last entry. With 3 entries and 5 pages, pages 3 and 4
      // both take entry 2.
      int ppIdx = Math.min(ii, pageProperties.length - 1);
      elements[ii].setInsertBefore(pageProperties[ppIdx].insertBefore);
      elements[ii].setSplitBefore(pageProperties[ppIdx].splitBefore);
      elements[ii].setSheetIdx(pageProperties[ppIdx].sheetIdx);
    }
  }
  
  /**
   * Assembles a template XML for a new asset element by borrowing the XML of the provided template page.
   * @param templatePage template to use
   * @return the template element XML
   */
  public static AXml createPageTemplateXml(AssetElement templatePage) {
    // Works on a flat mutable clone, so the template page itself is not changed.
    AXml templateElemXml = templatePage.xml().cloneMutableFlat();
    templateElemXml.put("@version", 1);
    // Drops the attributes that identify the template page or its place and locks in the sequence,
    // so the copy does not inherit them.
    templateElemXml.remove("@sid");
    templateElemXml.remove("@idx");
    templateElemXml.remove("@next_idx");
    templateElemXml.remove("@parent_idx");
    templateElemXml.remove("@is_sequence_locked");
    templateElemXml.remove("@is_geometry_locked");
    templateElemXml.remove("@is_paging_start");
    templateElemXml.remove("@deletion");
    DXml.setRefId(templateElemXml, null);
    return templateElemXml;
  }
  
  /**
   * Returns true if both strings are null or empty or {@link String#equals(Object)} returns true.
   * @param a first string to compare
   * @param b second string to compare
   * @return true if both strings are null or empty or {@link String#equals(Object)} returns true.
   */
  public static boolean myStringEquals(String a, String b) {
    // Null and empty count as equal: (null, "") is true, while (null, "x") and ("x", null) are
    // false.
    if ((a == null || a.length() == 0) && (b == null || b.length() == 0))
      return true;
    return a != null && a.equals(b);
  }
  
  /** {@link AssetElement} properties that stay valid for each element independent of neigbour elements. */
  public static class InvariantPageProperties {
    public String insertBefore;
    public String splitBefore;
    public int sheetIdx;
  }
}
