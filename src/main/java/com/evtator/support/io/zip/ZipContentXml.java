package com.evtator.support.io.zip;

import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;
import com.evtator.support.xml.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Special ZipContent which converts contents to XML.
 */
public class ZipContentXml extends ZipContent {

	static final String ENCODING = "UTF-8";

	AXml xml;

	/**
	 * Constructor.
	 * @param content			general content
	 */
	public ZipContentXml(ZipContent content) {
		super(content.container, content.contentPath);
	}

	/**
	 * Constructor with XML.
	 * @param content			general content
	 * @param xml				XML document
	 */
	public ZipContentXml(ZipContent content, AXml xml) {
		super(content.container, content.contentPath);
		this.xml = xml;
	}

	/**
	 * Get XML document.
	 * @return 			XML document
	 * @throws Exception
	 */
	public AXml getXml() throws Exception {
		// Parsed once and cached. setXml replaces the cached document and takes precedence over
		// the stored bytes.
		if (xml == null) {
			InputStream in = null;
			try {
				in = container.getInputStream(contentPath);
				xml = CXmlUtil.parse(in);
			}
			finally {
				if (in != null) {
					in.close();
				}
			}
		}
		return xml;
	}

	/**
	 * Sets XML document.
	 * @param xml		XML document
	 */
	public void setXml(AXml xml) {
		this.xml = xml;
	}

	@Override
	public void write(OutputStream out) throws IOException {
		if (xml == null) {
			super.write(out);
		}
		else {
			Writer writer = new OutputStreamWriter(out, ENCODING);
			// When the parent node is a document node, the parent is exported. Otherwise only this
			// document node is exported.
			AXml node = xml.getParentNode();
			if ((node == null) || (node.getNodeType() != Node.DOCUMENT_NODE)) {
				node = xml;
			}
			CXmlUtil.exportXml(writer, node, ENCODING, false);
			// The writer is flushed, not closed, so an enclosing zip entry stays open.
			writer.flush();
		}
	}

	@Override
	public String toString() {
		return (xml == null) ? super.toString() : xml.toStringPretty();
	}

}
