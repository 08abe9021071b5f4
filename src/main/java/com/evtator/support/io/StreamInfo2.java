package com.evtator.support.io;

/**
 * An interface to obtain header information about a stream, similar to the
 * interface of an URLConnection.
 *
 *
 */
public interface StreamInfo2 extends StreamInfo {

	String FIELD_CONTENT_TYPE = "Content-Type";
	/**
	 * getHeaderField compares these names with equals, so spelling and case must match exactly.
	 */
	String FIELD_CONTENT_LENGHT = "Content-Length";
	String FIELD_LAST_MODIFIED = "Last-Modified";
	String FIELD_CONTENT_SHA = "Content-SHA";
	String FIELD_CACHEABLE_DURATION = "Cacheable-Duration";

	/**
	 * Returns the value of the named header field.
	 *
	 * @param name the name of a header field.
	 * @return the header field value or null if not present.
	 */
	Object getHeaderField(String name);
}
