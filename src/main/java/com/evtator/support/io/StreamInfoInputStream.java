package com.evtator.support.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * An input stream implementation that supports access to additional stream
 * information (stream length, last modified and mimetype).
 *
 *
 */
public class StreamInfoInputStream extends FilterInputStream implements StreamInfo2 {

	/** The site mimetype */
	private String mimetype;

	/** The site length */
	private long length;

	/** The site last modified date */
	private long lastModified;

	/** The stream info cachable duration */
	private long cachableDurationMs;

	/** The content SHA hash-code of the content */
	private String contentHashCode;

	/**
	 * Creates a new stream information input stream.
	 *
	 * @param in the underlying input stream.
	 * @param info the stream information of the input stream.
	 */
	public StreamInfoInputStream(InputStream in, StreamInfo info) {
		super(in);
		// All values are copied once here, so later changes to info are not seen.
		this.mimetype = info.mimetype();
		this.length = info.length();
		this.lastModified = info.lastModified();
		this.cachableDurationMs = info.cachableDurationMs();
		if (info instanceof StreamInfo2) {
			// The content hash is available only from a StreamInfo2 and otherwise stays null. A
			// non-String value makes the cast throw ClassCastException.
			this.contentHashCode = (String) ((StreamInfo2) info).getHeaderField(FIELD_CONTENT_SHA);
		}
	}

	/**
	 * Gets the streams length.
	 *
	 * @return the stream length.
	 */
	public long length() {
		return this.length;
	}

	/**
	 * Gets the streams last modified date.
	 *
	 * @return the last modified date.
	 */
	public long lastModified() {
		return this.lastModified;
	}

	/**
	 * Get the streams mimetype.
	 *
	 * @return the mimetype of the stream.
	 */
	public String mimetype() {
		return mimetype;
	}

	/**
	 * Gets the duration in milliseconds that this stream may be cached.
	 *
	 * @return for how long the stream may be cached in milliseconds.
	 */
	public long cachableDurationMs() {
		return this.cachableDurationMs;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.evtator.support.io.StreamInfo2#getHeaderField(java.lang.String)
	 */
	@Override
	public Object getHeaderField(String name) {
		// Lookups are exact and case-sensitive, and unknown names give null.
		if (FIELD_CONTENT_TYPE.equals(name)) {
			return mimetype;
		} else if (FIELD_CONTENT_LENGHT.equals(name)) {
			// The long fields are returned boxed as Long, so callers must cast to Long, not
			// Integer.
			return length;
		}  else if (FIELD_LAST_MODIFIED.equals(name)) {
			return lastModified;
		}  else if (FIELD_CACHEABLE_DURATION.equals(name)) {
			return cachableDurationMs;
		}  else if (FIELD_CONTENT_SHA.equals(name)) {
			return contentHashCode;
		}
		return null;
	}

}
