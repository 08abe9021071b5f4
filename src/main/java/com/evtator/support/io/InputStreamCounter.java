package com.evtator.support.io;

import com.evtator.support.util.TypeConversion;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream byte counter, the reading twin of {@link OutputStreamCounter}. It counts the bytes
 * read from the underlying stream and carries the stream information (length, last modified,
 * mime type and content hash) given by its producer.
 */
public class InputStreamCounter extends FilterInputStream implements StreamProgress, WritableStreamInfo {

	/** Count of bytes already handled. */
	protected long handledCount;

	/** Total length of data to handle, -1 if unknown. */
	protected long length;

	protected long lastModified;
	protected String mimetype;
	protected String contentHashCode;
	protected long cachableDurationMs = Long.MAX_VALUE;

	private long markedCount;

	public InputStreamCounter(InputStream in, long length, long lastModified, String mimetype, String contentHashCode) {
		super(in);
		this.length = length;
		this.lastModified = lastModified;
		this.mimetype = mimetype;
		this.contentHashCode = contentHashCode;
	}

	@Override
	public long getCount() {
		return handledCount;
	}

	@Override
	public long getTotal() {
		return length;
	}

	@Override
	public long length() {
		return length;
	}

	@Override
	public long lastModified() {
		return lastModified;
	}

	@Override
	public String mimetype() {
		return mimetype;
	}

	@Override
	public long cachableDurationMs() {
		return cachableDurationMs;
	}

	@Override
	public Object getHeaderField(String name) {
		if (FIELD_CONTENT_TYPE.equals(name))             return mimetype;
		else if (FIELD_CONTENT_LENGHT.equals(name))      return length;
		else if (FIELD_LAST_MODIFIED.equals(name))       return lastModified;
		else if (FIELD_CACHEABLE_DURATION.equals(name))  return cachableDurationMs;
		else if (FIELD_CONTENT_SHA.equals(name))         return contentHashCode;
		else                                             return null;
	}

	@Deprecated
	@Override
	public void setHeaderField(String name, Object value) {
		if (FIELD_CONTENT_TYPE.equals(name))             mimetype = TypeConversion.toString(value);
		else if (FIELD_CONTENT_LENGHT.equals(name))      length = TypeConversion.toLong(value, -1L);
		else if (FIELD_LAST_MODIFIED.equals(name))       lastModified = TypeConversion.toLong(value, 0L);
		else if (FIELD_CACHEABLE_DURATION.equals(name))  cachableDurationMs = TypeConversion.toLong(value);
		else if (FIELD_CONTENT_SHA.equals(name))         contentHashCode = TypeConversion.toString(value);
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b >= 0) handledCount++;
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int count = in.read(b, off, len);
		if (count > 0) handledCount += count;
		return count;
	}

	@Override
	public long skip(long n) throws IOException {
		long count = in.skip(n);
		handledCount += count;
		return count;
	}

	@Override
	public synchronized void mark(int readlimit) {
		in.mark(readlimit);
		markedCount = handledCount;
	}

	@Override
	public synchronized void reset() throws IOException {
		in.reset();
		handledCount = markedCount;
	}
}
