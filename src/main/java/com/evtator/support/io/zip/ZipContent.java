package com.evtator.support.io.zip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Content stored in a Zip file.
 */
public class ZipContent {

    ZipContainer container;
    protected String id;
	protected String contentPath;
	protected Object content;

	/**
	 * Constructor.
	 * @param container		container
	 * @param contentPath	path in the Zip file
	 */
	public ZipContent(ZipContainer container, String contentPath) {
		this.container = container;
		this.contentPath = contentPath;
	}

	/**
	 * Writes to a ZipOutputStream.
	 * @param zipOut	internal zip stream
	 * @throws IOException
	 */
	public void writeZip(ZipOutputStream zipOut) throws IOException {
		// The entry name is the content path exactly as stored.
		ZipEntry zipEntry = new ZipEntry(contentPath);
		zipOut.putNextEntry(zipEntry);
		// write must leave the stream open, or closeEntry and any later entries fail. Overriding
		// write methods flush instead of closing.
		write(zipOut);
		zipOut.closeEntry();
	}

	/**
	 * Writes content to an OutputStream.
	 * @param out		stream
	 * @throws IOException
	 */
	public void write(OutputStream out) throws IOException {
		byte[] buf = new byte[ZipContainer.BUF_SIZE];
		InputStream in = container.getInputStream(contentPath);
		try {
			int count;
			while ((count = in.read(buf)) > 0) {
				out.write(buf, 0, count);
			}
		} finally {
			in.close();
		}
	}

}
