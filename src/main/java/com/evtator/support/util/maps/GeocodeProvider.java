package com.evtator.support.util.maps;

import com.evtator.support.xml.Xml;

/**
 * Each implementation turns one service's XML response into service-neutral results. Geocoder
 * catches anything they throw and passes the message to the callback's onError.
 */
public interface GeocodeProvider {

	/**
	 * Parses the response of a reverse geocoding request and writes the address fields to the result XML.
	 * 
	 * @param responseXml Contains the API response.
	 * @param resultXml The address fields are put to this XML.
	 */
	public void parseAddressResult(Xml responseXml, Xml resultXml);

	/**
	 * Parses the response of a geocoding request into the corresponding position and bounds.
	 * 
	 * @param responseXml Contains the API response.
	 * @return The position and its bounds.
	 */
	public Geocoder.GetPositionResult parsePositionResult(Xml responseXml);

	/**
	 * Parses the response of a geocoding request into a list of matching addresses.
	 * 
	 * @param responseXml Contains the API response.
	 * @return The formatted addresses.
	 */
	public String[] parseAddressSuggestions(Xml responseXml);

}
