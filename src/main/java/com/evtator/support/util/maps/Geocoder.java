package com.evtator.support.util.maps;

import com.evtator.support.xml.Xml;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses supply the transport, the address encoding and the URL signing. This class builds the
 * URLs and routes the parsed results.
 */
public abstract class Geocoder {
	
	public static class GetPositionResult {
		public GeoPosition position;
		public GeoBounds bounds;
	}

	/**
	 * Unchecked, so providers can throw it straight out of the parse methods.
	 */
	public static class GeocodingException extends RuntimeException {
		
		public GeocodingException(String msg) {
			super(msg);
		}
	}
	
	protected final GeocodeProviderFactory.GeocodeProviderType providerType;

	/**
	 * Geocoding URL pattern for geocoding APIs. Tokens in the form {addr}, {locale} and {apikey} can be used.
	 * Example pattern:
	 * https://maps.googleapis.com/maps/api/geocode/xml?address={addr}&sensor=true&language={locale}
	 */
	protected final String geocodingUrlPattern;
	/**
	 * Reverse geocoding URL pattern for geocoding APIs. Tokens in the form {lat}, {lng}, {locale} and {apikey} can be used.
	 * Example pattern:
	 * https://nominatim.openstreetmap.org/reverse?format=xml&lat={lat}&lon={lng}&addressdetails=1&email={apikey}&accept-language={locale}
	 */
	protected final String reverseGeocodingUrlPattern;
	protected final String apiKey;
	protected final String locale;
	protected final boolean urlSigning;

	protected final GeocodeProvider provider;

	public Geocoder(GeocodeProviderFactory.GeocodeProviderType providerType, String geocodingUrlPattern, String reverseGeocodingUrlPattern, final String apiKey, String locale, boolean urlSigning) {
		this.providerType = providerType;
		this.geocodingUrlPattern = geocodingUrlPattern;
		this.reverseGeocodingUrlPattern = reverseGeocodingUrlPattern;
		this.apiKey = apiKey;
		this.locale = locale;
		this.urlSigning = urlSigning;
		// The provider is fixed at construction, and an unknown type fails here.
		this.provider = GeocodeProviderFactory.getProvider(providerType);
	}

	/**
	 * Requests the position of the given address from the geocoding service.
	 */
	public void getPosition(final String address, final MapCallback<GetPositionResult> callback) {
		// A null locale or apiKey leaves its token unreplaced in the URL, because replaceTokens
		// skips null values.
		final Map<String, String> tokens = new HashMap<String, String>() {{
			put("addr", encode(address));
			put("locale", locale);
			put("apikey", apiKey);
		}};
		final String urlStr = replaceTokens(geocodingUrlPattern, tokens, "{", "}");

		prepareRequestData(urlStr, new ResultHandler() {
			
			public void onSuccess(Xml responseXml) {
				try {
					GetPositionResult positionResult = provider.parsePositionResult(responseXml);
					callback.onSuccess(positionResult);
				} catch (Exception e) {
					// Parse errors, including a non-OK status, go to onError together with the
					// URL. An exception thrown by callback.onSuccess is caught here too and also
					// ends in onError.
					callback.onError("Error in getPosition(): " + e.getMessage() + " for url: " + urlStr);
				}
			}

			public void onError(String errMsg) {
				callback.onError(errMsg);
			}
		});
	}

	/**
	 * Calls the reverse geocoding service. The response is parsed and
	 * the information is written to the given address-xml.
	 */
	public void getAddress(final GeoPosition position, final Xml addrXml, final MapCallback<Xml> callback) {
		final Map<String, String> tokens = new HashMap<String, String>() {{
			// Uses Java's default double text, e.g. 48.1 becomes "48.1" and 0.0001 becomes
			// "1.0E-4".
			put("lat", "" + position.latitude);
			put("lng", "" + position.longitude);
			put("locale", locale);
			put("apikey", apiKey);
		}};
		final String urlStr = replaceTokens(reverseGeocodingUrlPattern, tokens, "{", "}");

		prepareRequestData(urlStr, new ResultHandler() {
			
			public void onSuccess(Xml responseXml) {
				try {
					// addrXml is changed in place and handed back as the result.
					provider.parseAddressResult(responseXml, addrXml);
					callback.onSuccess(addrXml);
				} catch (Exception e) {
					callback.onError("Error in getAddress(): " + e.getMessage() + " for url: " + urlStr);
				}
			}

			public void onError(String errMsg) {
				callback.onError(errMsg);
			}
		});
	}
	
	/**
	 * Search addresses which match to the given address.
	 */
	public void queryAddresses(String query, int count, final MapCallback<String[]> callback) {
		final Map<String, String> tokens = new HashMap<String, String>() {{
			put("addr", encode(query));
			put("locale", locale);
			put("apikey", apiKey);
		}};
		final String urlStr = replaceTokens(geocodingUrlPattern, tokens, "{", "}");

		prepareRequestData(urlStr, new ResultHandler() {
		
			public void onSuccess(Xml responseXml) {
				try {
					String[] suggestions = provider.parseAddressSuggestions(responseXml);
					callback.onSuccess(suggestions);
				} catch (Exception e) {
					callback.onError("Error in queryAddresses(): " + e.getMessage() + " for url: " + urlStr);
				}
			}

			public void onError(String errMsg) {
				callback.onError(errMsg);
			}
		});
	}

	public static interface ResultHandler {
		void onSuccess(Xml responseXml);
		void onError(String errMsg);
	}

	/**
	 * Reset all address values in xml.
	 */
	public void removeAddressData(Xml addrXml) {
		GeocodeProviderFactory.resetFields(addrXml);
	}

	private void prepareRequestData(String urlStr, ResultHandler resultHandler) {
		// Only Google URLs are signed, and only when urlSigning is set. Other providers ignore the
		// flag.
		if (providerType.equals(GeocodeProviderFactory.GeocodeProviderType.google) && urlSigning) {
			String signedUrl = requestUrlSigning(urlStr);
			requestData(signedUrl, resultHandler);			
		} else {
			requestData(urlStr, resultHandler);
		}
	}

	protected abstract String requestUrlSigning(String url);

	protected abstract String encode(String addr);

	protected abstract void requestData(String url, ResultHandler resultHandler);

	public abstract void dispose();

	/**
	 * Replace the tokens in the given string. The tokens are identified by a fixed prefix and suffix.
	 * 
	 * @param str The string containing the tokens.
	 * @param m A map with all keys and there calculated values.
	 * @param prefix The prefix to identify them as tokens, e.g. "${"
	 * @param postfix The postfix to identify them as tokens, e.g. "}"
	 * @return The evaluated string.
	 */
	public static final String replaceTokens(String str, Map<String,String> m, String prefix, String postfix) {
		// Runs up to ten passes, so token values that contain tokens themselves are expanded too.
		// E.g. addr="x{locale}" with locale="de" gives "x{locale}" after the first pass and "xde"
		// after the second.
		String result = str;
		// limit the number of recursions
		for (int count = 10; count > 0; count--) { 
			result = replaceTokens2(str, m, prefix, postfix);
			// Identity check: replaceTokens2 returns the same instance only when the string
			// contains no prefix at all.
			if (result == str) { // no modification done
				break;
			} 
			str = result;			
		}
		return result;
	}

	// Single replacement pass of replaceTokens without recursion.
	private static final String replaceTokens2(String str, Map<String,String> m, String prefix, String postfix) {
		// A null string gives null.
		if (str == null) {
			return null;
		}
		int tokenStart = str.indexOf(prefix);
		if (tokenStart < 0) {
			return str;
		}
		StringBuilder result = new StringBuilder(str);
		final int prefixLen = prefix.length();
		final int postfixLen = postfix.length();
		int start = 0;
		while (tokenStart >= 0) {
			// The postfix is searched for after the prefix. A token that is never closed ends the
			// pass.
			final int tokenEnd = result.indexOf(postfix, tokenStart + prefixLen);
			if (tokenEnd < 0) {
				break;
			}
			// we found a start and end token
			final int tEnd = tokenEnd + postfixLen;
			final String key = result.substring(tokenStart + prefixLen, tEnd - postfixLen);
			final String value = m.get(key);
			if (value != null) {
				result.replace(tokenStart, tEnd, value);
				// The scan resumes after the inserted value, so tokens inside the value wait for
				// the next pass.
				start = tokenStart + value.length();
			} else {
				/* no key, no data, just ignore this and keep the tokens */
				start = tEnd;
			}
			tokenStart = result.indexOf(prefix, start);
		}
		return result.toString();
	}
}
