/*
 * Turns OpenStreetMap geocoding XML into the generic result shapes used by the geocoder: an
 * address written into a result node, a position with bounds, or a list of suggestion strings. The
 * address parse copies each address part under its own node name, then again under a generic field
 * name when getNormalizedAddressField knows one. The class holds no state, so the three parse
 * methods can be called in any order.
 */
package com.evtator.support.util.maps;

import com.evtator.support.xml.Xml;

import java.util.ArrayList;
import java.util.List;

/**
 * OpenStreetMap geocoder.
 *
 */
final class OSMGeocodeProvider implements GeocodeProvider {
  
  /** 
   * Converts OSM XML to generic XML format.
   */
  @Override
  public void parseAddressResult(Xml responseXml, Xml resultXml) {
    // resetFields runs before any part is written, so everything set below comes from this
    // response.
    GeocodeProviderFactory.resetFields(resultXml);

    // Each child node of addressparts is one address part, and its node name is the attribute
    // name; parts with no text value are skipped.
    for (Xml addrPart : responseXml.find("addressparts").findAll()) {
      String type = addrPart.getNodeName();
      String attrName = type;
      String value = addrPart.getTextValue();
      if (value != null) {
        resultXml.setAttr(attrName, value);
        String normName = getNormalizedAddressField(attrName);
        if (normName != null) {
            // Here the raw and generic names are both country_code, so the upper-cased value
            // replaces the raw one: "de" ends up stored as "DE".
            if (GeocodeProviderFactory.AddressField.country_code.name().equals(normName))
              resultXml.setAttr(normName, value.toUpperCase()); 
            else
              resultXml.setAttr(normName, value);
        }
      }
    }
    
    // The full readable address is the text of the result element, stored as formatted.
    String formatted = responseXml.get("result");
    resultXml.setAttr("formatted", formatted);
  }
  
  /** Maps an OSM address part name to the generic address field name, or null if there is none. */
  private String getNormalizedAddressField(String attrName) {
    if ("road".equals(attrName))
      return GeocodeProviderFactory.AddressField.street.name();
    if ("postcode".equals(attrName))
      return GeocodeProviderFactory.AddressField.zip.name();
    if ("city".equals(attrName))
      return GeocodeProviderFactory.AddressField.city.name();
    if ("country".equals(attrName))
      return GeocodeProviderFactory.AddressField.country.name();
    if ("country_code".equals(attrName))
      return GeocodeProviderFactory.AddressField.country_code.name();
    return null;
  }

  /* (non-Javadoc)
   * @see com.evtator.support.util.maps.GeocodeProvider#parsePositionResult(com.evtator.support.xml.Xml)
   */
  @Override
  public Geocoder.GetPositionResult parsePositionResult(Xml responseXml) {
    Geocoder.GetPositionResult result = new Geocoder.GetPositionResult();
    // If there is no place element, a GeocodingException is thrown instead of returning an empty
    // position.
    Xml place = responseXml.find("place");
    if (place == null)
      throw new Geocoder.GeocodingException("No result");

    double lat = GeocodeProviderFactory.toDouble(place.getAttr("lat"));
    double lng = GeocodeProviderFactory.toDouble(place.getAttr("lon"));
    result.position = new GeoPosition(lat, lng);

    // boundingbox = [lat_min, lat_max, lng_min, lng_max]
    String boundingBoxStr = place.getAttr("boundingbox");
    // Needs at least four comma-separated values. For "10,20,30,40" this gives GeoBounds(20, 30,
    // 10, 40), in the order north, west, south, east, as GeoBounds takes its corners.
    String[] bbVal = boundingBoxStr.split(",");
    double lat1 = GeocodeProviderFactory.toDouble(bbVal[1]);
    double lng1 = GeocodeProviderFactory.toDouble(bbVal[2]);
    double lat2 = GeocodeProviderFactory.toDouble(bbVal[0]);
    double lng2 = GeocodeProviderFactory.toDouble(bbVal[3]);
    result.bounds = new GeoBounds(lat1, lng1, lat2, lng2);
    
    return result;
  }

  /* (non-Javadoc)
   * @see com.evtator.support.util.maps.GeocodeProvider#parseAddressSuggestions(com.evtator.support.xml.Xml)
   */
  @Override
  public String[] parseAddressSuggestions(Xml responseXml) {
    List<String> suggestions = new ArrayList<>();

    // Each place element gives one suggestion, its display_name, in document order; if there are
    // none, the array is empty.
    for (Xml place : responseXml.findAll("place")) {
      String addr = place.getAttr("display_name");
      suggestions.add(addr);
    }

    return suggestions.toArray(new String[suggestions.size()]);
  }

}
