package com.evtator.support.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream byte counter. This class is an output stream filter that
 * counts the bytes written to the OutputStream and provides two methods to
 * retrieve the progress of writing the stream.
 *
 *
 */
public class OutputStreamCounter extends OutputStream implements StreamProgress {

	/** The head OutputStream filter. */
	protected OutputStream out;

	/** Count of bytes already handled. */
	protected long handledCount;

	/** Total length of data to handle. */
	protected long length;

	/**
	 * Creates a new filtered output stream. The length defaults to -1.
	 *
	 * @param out the output stream to filter.
	 */
	public OutputStreamCounter(OutputStream out) {
		this.out = out;
		// -1 marks an unknown total, as StreamProgress.getTotal specifies.
		this.length = -1;
		this.handledCount = 0;
	}

	/**
	 * Creates a new filtered output stream with its total length set to length.
	 *
	 * @param out the output stream to filter.
	 * @param length the total length of the data stored in the stream.
	 */
	public OutputStreamCounter(OutputStream out, long length) {
		this.out = out;
		this.length = length;
		this.handledCount = 0;
	}

	@Override
	public long getCount() {
		return this.handledCount;
	}

	@Override
	public long getTotal() {
		return this.length;
	}

	@Override
	public void close() throws IOException {
		// Closing does not reset the count.
		this.out.close();
	}

	@Override
	public void flush() throws IOException {
		this.out.flush();
	}

	@Override
	public void write(byte b[], int off, int len) throws IOException {
		// The count advances only after the write returns, so a failed write is not counted.
		this.out.write(b, off, len);
		this.handledCount += len;
	}

	@Override
	public void write(byte b[]) throws IOException {
		// Delegates to out directly instead of to this.write(b, 0, len), so each byte is counted
		// exactly once.
		this.out.write(b);
		this.handledCount += b.length;
	}

	@Override
	public void write(int b) throws IOException {
		this.out.write(b);
		this.handledCount++;
	}

}
