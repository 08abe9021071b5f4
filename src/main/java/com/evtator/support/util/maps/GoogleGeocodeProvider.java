/*
 * Reads geocoding XML responses of a second provider format into the project's types, and every
 * public method first requires the status element to be OK. Address lookups walk address_component
 * entries and write each under its type name and under a normalized field. Street number and route
 * are merged into one street value, and the country also yields an upper-case country code.
 * Position lookups read geometry location and viewport, and suggestions collect every
 * formatted_address.
 */
package com.evtator.support.util.maps;

import com.evtator.support.xml.Xml;

import java.util.ArrayList;
import java.util.List;

final class GoogleGeocodeProvider implements GeocodeProvider {

	public void parseAddressResult(Xml responseXml, Xml resultXml) {
		checkStatus(responseXml);

		GeocodeProviderFactory.resetFields(resultXml);
		
		Xml result = responseXml.find("result");
		for (Xml addressComp : result.findAll("address_component")) {

			String attrName = addressComp.get("type");
			
			// A missing long_name becomes "", so every component writes its attribute.
			String value = addressComp.get("long_name", ""); 
			resultXml.setAttr(attrName, value);
			
			// also set the normalized address field
			String normName = getNormalizedAddressField(attrName);
			if (normName != null) {
				// The merged street only arises when street_number comes before route. For
				// example, "12" then "Main St" gives "Main St 12". A street_number after route
				// overwrites street with the number alone.
				if (normName.equals(GeocodeProviderFactory.AddressField.street.name()) && "route".equals(attrName)) {
					// special case: put the street name in front of the street number
					resultXml.setAttr(normName, value + " " + resultXml.getAttr(GeocodeProviderFactory.AddressField.street.name(), ""));					
				} else {
					// set the normalized address field
					resultXml.setAttr(normName, value);
				}

				// For example, a short_name of "de" stores country_code "DE".
				if ("country".equals(attrName)) {
        	// also set the ISO country code
        	String value2 = addressComp.get("short_name", ""); 
        	resultXml.setAttr(GeocodeProviderFactory.AddressField.country_code.name(), value2.toUpperCase());  
        }
			}
		}
		// set the provider formatted address
		resultXml.setAttr("formatted", result.get("formatted_address"));
	}

	/**
	 * street_number and route both map to street, and the merge in parseAddressResult combines
	 * them.
	 */
	private String getNormalizedAddressField(String attrName) {
		
		if ("street_number".equals(attrName)) {
			// we normalize this to the street field.
			return GeocodeProviderFactory.AddressField.street.name();
		} else if ("route".equals(attrName)) {
			// we normalize this to the street field.
			return GeocodeProviderFactory.AddressField.street.name();
		} else if ("postal_code".equals(attrName)) {
			return GeocodeProviderFactory.AddressField.zip.name();
		} else if ("locality".equals(attrName)) {
			return GeocodeProviderFactory.AddressField.city.name();
		} else if ("country".equals(attrName)) {
			return GeocodeProviderFactory.AddressField.country.name();
		} 
		
		return null;
	}

	public Geocoder.GetPositionResult parsePositionResult(Xml responseXml) {
		checkStatus(responseXml);

		Geocoder.GetPositionResult result = new Geocoder.GetPositionResult();

		Xml locationXml = responseXml.find("result.geometry.location");
		double lat = GeocodeProviderFactory.toDouble(locationXml.get("lat"));
		double lng = GeocodeProviderFactory.toDouble(locationXml.get("lng"));
		result.position = new GeoPosition(lat, lng);

		// The viewport gives SW and NE corners, which are rearranged into NW and SE. For example,
		// SW (10, 20) and NE (30, 40) become NW (30, 20) and SE (10, 40).
		Xml viewportXml = responseXml.find("result.geometry.viewport");
		double lat1 = GeocodeProviderFactory.toDouble(viewportXml.get("southwest.lat"));
		double lng1 = GeocodeProviderFactory.toDouble(viewportXml.get("southwest.lng"));
		double lat2 = GeocodeProviderFactory.toDouble(viewportXml.get("northeast.lat"));
		double lng2 = GeocodeProviderFactory.toDouble(viewportXml.get("northeast.lng"));
		result.bounds = new GeoBounds(lat2, lng1, lat1, lng2);

		return result;
	}

	public String[] parseAddressSuggestions(Xml responseXml) {
		checkStatus(responseXml);

		List<String> suggestions = new ArrayList<String>();
		// Addresses keep the response order, and no result elements gives an empty array.
		for (Xml result : responseXml.findAll("result")) {
			String addr = result.get("formatted_address");
			suggestions.add(addr);
		}
		return suggestions.toArray(new String[suggestions.size()]);
	}

	private void checkStatus(Xml responseXml) {
		// A null or any non-"OK" status throws GeocodingException with that status as the message.
		String status = responseXml.get("status"); // Response status, e.g. OK 
		if (!"OK".equals(status)) {
			throw new Geocoder.GeocodingException(status);
		}
	}
}
