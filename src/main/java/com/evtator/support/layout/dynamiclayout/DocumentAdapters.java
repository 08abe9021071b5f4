package com.evtator.support.layout.dynamiclayout;

import com.evtator.support.xml.AXml;

/**
 * Adapter interfaces through which the dynamic layout reads the pages and boxes of a document.
 */
public class DocumentAdapters {

  private DocumentAdapters() {
  }

  public interface IDocumentItem {
    String getId();

    double getAttributeValue(String attribute);

    double getWidth();

    double getHeight();

    IPage getPage();
  }

  public interface IPage extends IDocumentItem {
    /**
     * Used to group boxes into pages; getPageNumber only feeds error messages.
     */
    int getSequenceNumber();

    int getPageNumber();
  }

  public interface IBox extends IDocumentItem {
    int getGroupId();

    String getGroupName();

    String getBoxName();

    /**
     * May return null; the box then has no constraints or named constants.
     */
    AXml getConstraintsXml();

    @Override
    IPage getPage();

    double getX();

    double getY();
  }
}
