package com.evtator.support.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream on a file that opens the file on first use, so streams can be handed out before
 * they are read. Closing a stream that was never read opens nothing.
 */
public class LazyOpenFileInputStream extends InputStream {

	private final FileBase file;
	private InputStream in;
	private boolean closed;

	public LazyOpenFileInputStream(FileBase file) {
		this.file = file;
	}

	private InputStream open() throws IOException {
		if (closed) throw new IOException("Stream closed: " + file);
		if (in == null) in = new FileInputStream(file);
		return in;
	}

	@Override
	public int read() throws IOException {
		return open().read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return open().read(b, off, len);
	}

	@Override
	public long skip(long n) throws IOException {
		return open().skip(n);
	}

	@Override
	public int available() throws IOException {
		return open().available();
	}

	@Override
	public void close() throws IOException {
		closed = true;
		if (in != null) in.close();
	}
}
