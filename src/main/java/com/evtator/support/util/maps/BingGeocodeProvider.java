/*
 * Reads geocoding XML responses of one provider format into the project's types. Every public
 * method first requires StatusDescription to be OK, then reads Location elements under
 * ResourceSets.ResourceSet.Resources. Address lookups copy each Address child into the result XML
 * under its own name and also under a normalized field name. Position lookups read Point and
 * BoundingBox, and suggestions collect the Name of every Location.
 */
package com.evtator.support.util.maps;

import com.evtator.support.xml.Xml;

import java.util.ArrayList;
import java.util.List;

final class BingGeocodeProvider implements GeocodeProvider {

	public void parseAddressResult(Xml responseXml, Xml resultXml) {
		// A failed check throws GeocodingException carrying the status, which Geocoder's handlers
		// turn into a callback error.
		checkStatus(responseXml);

		// Attributes from an earlier lookup are nulled first, so fields missing from this response
		// do not keep stale values.
		GeocodeProviderFactory.resetFields(resultXml);

		Xml location = responseXml.find("ResourceSets.ResourceSet.Resources.Location");
		// The child's element name becomes the attribute name. For example, a Locality child with
		// value X sets both "Locality" and "city" to X.
		for (Xml addressComp : location.find("Address").findAll()) {

			String type = addressComp.getNodeName();
			
			String attrName = type;
			
			String value = addressComp.getTextValue(); 
			// Children without text are skipped, so their attributes stay as the reset left them.
			if (value != null) {
				resultXml.setAttr(attrName, value);
				
				// also set the normalized address field
				String normName = getNormalizedAddressField(attrName);
				if (normName != null) {
					resultXml.setAttr(normName, value);
				}
			}
		}
		// set the provider formatted address
		resultXml.setAttr("formatted", location.get("Name"));
	}

	/**
	 * Maps four raw element names to AddressField names and returns null for any other name, in
	 * which case only the raw attribute is written.
	 */
	private String getNormalizedAddressField(String attrName) {
		
		if ("AddressLine".equals(attrName)) {
			return GeocodeProviderFactory.AddressField.street.name();
		} else if ("PostalCode".equals(attrName)) {
			return GeocodeProviderFactory.AddressField.zip.name();
		} else if ("Locality".equals(attrName)) {
			return GeocodeProviderFactory.AddressField.city.name();
		} else if ("CountryRegion".equals(attrName)) {
			return GeocodeProviderFactory.AddressField.country.name();
		} 

		return null;
	}

	public Geocoder.GetPositionResult parsePositionResult(Xml responseXml) {
		checkStatus(responseXml);

		Geocoder.GetPositionResult result = new Geocoder.GetPositionResult();

		Xml location = responseXml.find("ResourceSets.ResourceSet.Resources.Location");
		
		double lat = GeocodeProviderFactory.toDouble(location.get("Point.Latitude"));
		double lng = GeocodeProviderFactory.toDouble(location.get("Point.Longitude"));
		result.position = new GeoPosition(lat, lng);

		// North latitude and west longitude form the NW corner, and south latitude and east
		// longitude form the SE corner, matching GeoBounds' argument order.
		double lat1 = GeocodeProviderFactory.toDouble(location.get("BoundingBox.NorthLatitude"));
		double lng1 = GeocodeProviderFactory.toDouble(location.get("BoundingBox.WestLongitude"));
		double lat2 = GeocodeProviderFactory.toDouble(location.get("BoundingBox.SouthLatitude"));
		double lng2 = GeocodeProviderFactory.toDouble(location.get("BoundingBox.EastLongitude"));
		// north-west corner first, south-east corner second
		result.bounds = new GeoBounds(lat1, lng1, lat2, lng2);

		return result;
	}

	public String[] parseAddressSuggestions(Xml responseXml) {
		checkStatus(responseXml);

		List<String> suggestions = new ArrayList<String>();
		// Suggestions keep the response order. No Location elements yields an empty array.
		for (Xml location : responseXml.findAll("ResourceSets.ResourceSet.Resources.Location")) {
			String addr = location.get("Name");
			suggestions.add(addr);
		}
		return suggestions.toArray(new String[suggestions.size()]);
	}

	private void checkStatus(Xml responseXml) {
		// A null or any non-"OK" value throws, using the status text as the message.
		String status = responseXml.get("StatusDescription"); // Response status, e.g. OK
		if (!"OK".equals(status)) {
			throw new Geocoder.GeocodingException(status);
		}
	}
}
