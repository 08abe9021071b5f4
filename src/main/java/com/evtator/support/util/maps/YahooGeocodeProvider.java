/*
 * Turns Yahoo! PlaceFinder geocoding XML into the same generic result shapes as the other
 * providers. Each public parse method first calls checkStatus, which throws a GeocodingException
 * unless the response's Error value is "0", so no fields are written for a failed response.
 * Address and position data are read from the first Result element, and suggestions come from
 * every Result element.
 */
package com.evtator.support.util.maps;

import com.evtator.support.xml.Xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Yahoo! PlaceFinder geocoder.
 */
final class YahooGeocodeProvider implements GeocodeProvider {
  
  /** 
   * Converts Yahoo! geocode XML to generic XML format.
   */
  @Override
  public void parseAddressResult(Xml responseXml, Xml resultXml) {
    checkStatus(responseXml);

    GeocodeProviderFactory.resetFields(resultXml);
    Xml result = responseXml.find("Result");

    // Each child of Result is copied under its own node name, and again under a generic name where
    // one exists. For countrycode, the raw value is kept and country_code gets the upper-cased
    // value.
    for (Xml addressComp : result.findAll()) {
      String type = addressComp.getNodeName();
      String attrName = type;
      String value = addressComp.getTextValue();
      if (value != null) {
        resultXml.setAttr(attrName, value);
        String normName = getNormalizedAddressField(attrName);
        if (normName != null) {
          if (GeocodeProviderFactory.AddressField.country_code.name().equals(normName))
            resultXml.setAttr(normName, value.toUpperCase()); 
          else
            resultXml.setAttr(normName, value);
        }
      }
      // Missing lines count as empty strings joined by single spaces: line1 "Main St 1" and line2
      // "12345 Town" give "Main St 1 12345 Town  ", with two trailing spaces.
      String formatted = result.get("line1", "") + " " + result.get("line2", "") + " " + result.get("line3", "") + " " + result.get("line4", "");
      resultXml.setAttr("formatted", formatted);
    }    
  }
  
  /** Maps a Yahoo! result field name to the generic address field name, or null if there is none. */
  private String getNormalizedAddressField(String attrName) {
    if ("line1".equals(attrName))
      return GeocodeProviderFactory.AddressField.street.name();
    if ("postal".equals(attrName))
      return GeocodeProviderFactory.AddressField.zip.name();
    if ("city".equals(attrName))
      return GeocodeProviderFactory.AddressField.city.name();
    if ("country".equals(attrName))
      return GeocodeProviderFactory.AddressField.country.name();
    if ("countrycode".equals(attrName))
      return GeocodeProviderFactory.AddressField.country_code.name();
    return null;
  }

  /**
   * Reads latitude and longitude as child text of Result, and the bounds from the child values of
   * the boundingbox node.
   */
  @Override
  public Geocoder.GetPositionResult parsePositionResult(Xml responseXml) {
    checkStatus(responseXml);

    Geocoder.GetPositionResult result = new Geocoder.GetPositionResult();
    Xml resultNode = responseXml.find("Result");

    double lat = GeocodeProviderFactory.toDouble(resultNode.get("latitude"));
    double lng = GeocodeProviderFactory.toDouble(resultNode.get("longitude"));
    result.position = new GeoPosition(lat, lng);

    // north-west corner first, south-east corner second
    Xml bbNode = resultNode.find("boundingbox");
    double lat1 = GeocodeProviderFactory.toDouble(bbNode.get("north"));
    double lng1 = GeocodeProviderFactory.toDouble(bbNode.get("west"));
    double lat2 = GeocodeProviderFactory.toDouble(bbNode.get("south"));
    double lng2 = GeocodeProviderFactory.toDouble(bbNode.get("east"));
    result.bounds = new GeoBounds(lat1, lng1, lat2, lng2);

    return result;
  }

  @Override
  public String[] parseAddressSuggestions(Xml responseXml) {
    checkStatus(responseXml);

    List<String> suggestions = new ArrayList<>();

    // Each Result element gives one suggestion, built from its four lines in the same way as the
    // formatted address.
    for(Xml result : responseXml.findAll("Result")) {
      String formatted = result.get("line1", "") + " " + result.get("line2", "") + " " + result.get("line3", "") + " " + result.get("line4", "");
      suggestions.add(formatted);
    }

    return suggestions.toArray(new String[suggestions.size()]);
  }

  private void checkStatus(Xml responseXml) {
    // Any value other than the string "0" is treated as failure, and the exception message is the
    // code followed by the response's ErrorMessage.
    String error = responseXml.get("Error");
    if (!"0".equals(error))
      throw new Geocoder.GeocodingException(error + ": " + responseXml.get("ErrorMessage"));
  }
}
