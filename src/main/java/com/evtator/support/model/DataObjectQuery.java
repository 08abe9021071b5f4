package com.evtator.support.model;

import com.evtator.support.xml.AXml;

/**
 * Query form whose only contract is its XML representation.
 */
public interface DataObjectQuery
{
  /**
   * Returns an XML representation of a query to execute this query on the server.
   */
  public AXml getQueryXml();

}
