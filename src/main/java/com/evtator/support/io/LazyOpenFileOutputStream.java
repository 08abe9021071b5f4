package com.evtator.support.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream on a file that creates the file on first use. A stream closed without any
 * write still creates the (empty) file.
 */
public class LazyOpenFileOutputStream extends OutputStream {

	private final FileBase file;
	private OutputStream out;
	private boolean closed;

	public LazyOpenFileOutputStream(FileBase file) {
		this.file = file;
	}

	private OutputStream open() throws IOException {
		if (closed) throw new IOException("Stream closed: " + file);
		if (out == null) out = new FileOutputStream(file);
		return out;
	}

	@Override
	public void write(int b) throws IOException {
		open().write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		open().write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		if (out != null) out.flush();
	}

	@Override
	public void close() throws IOException {
		if (closed) return;
		open().close();
		closed = true;
	}
}
