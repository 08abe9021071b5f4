package com.evtator.support.io.zip;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class ZipContentString extends ZipContent {

	static final int CHAR_BUF_SIZE = 8192;

	String encoding;
	String s;

	/**
	 * Constructor.
	 * @param content	general content
	 */
	public ZipContentString(ZipContent content) {
		super(content.container, content.contentPath);
		// UTF-8 is the default encoding when none is given.
		this.encoding = "UTF-8";
	}

	/**
	 * Constructor.
	 * @param content	general content
	 * @param encoding	encoding
	 */
	public ZipContentString(ZipContent content, String encoding) {
		super(content.container, content.contentPath);
		this.encoding = encoding;
	}

	/**
	 * Constructor.
	 * @param content			general content
	 * @param encoding			encoding
	 * @param s					string content
	 */
	public ZipContentString(ZipContent content, String s, String encoding) {
		super(content.container, content.contentPath);
		this.s = s;
		this.encoding = encoding;
	}

	/**
	 * Gets string content.
	 * @return 			string content
	 * @throws Exception
	 */
	public String getString() throws Exception {
		// The string is cached. After the first read or a setString, the container is not read
		// again.
		if (s == null) {
			InputStream in = null;
			try {
				char[] buf = new char[CHAR_BUF_SIZE];
				StringBuilder sb = new StringBuilder();
				in = container.getInputStream(contentPath);

				InputStreamReader reader = new InputStreamReader(in, encoding);
				int count;
				// read returns -1 at the end of the stream, so a 0-length read does not end the
				// loop.
				while ((count = reader.read(buf)) >= 0) {
					sb.append(buf, 0, count);
				}
				s = sb.toString();
			}
			finally {
				if (in != null) {
					in.close();
				}
			}
		}
		return s;
	}

	/**
	 * Sets string content.
	 * @param s 	string content.
	 */
	public void setString(String s) {
		this.s = s;
	}

	@Override
	public void write(OutputStream out) throws IOException {
		// With no string set, the raw bytes are copied unchanged and the encoding is not applied.
		if (s == null) {
			super.write(out);
		}
		else {
			Writer writer = new OutputStreamWriter(out, encoding);
			writer.write(s);
			// The writer is flushed, not closed, so an enclosing zip entry stays open.
			writer.flush();
		}
	}

	@Override
	public String toString() {
		// null until getString or setString has provided a value.
		return s;
	}

}
