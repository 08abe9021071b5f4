package com.evtator.support.util.logging;

import com.evtator.support.io.FileURL;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;

/**
 * Allow custom logging configuration of java util logging framework.
 */
public class CustomFileHandler implements CustomHandler {

	private FileHandler handler;
	private AXml configXml;
	private boolean useContextLoggers;

	/**
	 * @see com.evtator.support.util.logging.CustomHandler#init(com.evtator.support.xml.AXml, boolean)
	 */
	@Override
	public void init(AXml initXml, boolean useContextLoggers) throws Exception {
		this.useContextLoggers = useContextLoggers;
		setup(initXml);
		CustomHandlerFactory.setupHandler(this.handler, configXml, null, useContextLoggers); // set handler attributes as well as register the handler to the loggers
	}

	/**
	 * Resolves the file name pattern against <code>base-url</code> and creates the file handler with the configured settings.
	 *
	 * @param initXml logging node
	 * @throws CXmlException
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	private void setup(AXml initXml) throws CXmlException, MalformedURLException, IOException {
		this.configXml = initXml;
		String patternURL = initXml.getEx("@filename-pattern");
		int limit = initXml.getInt("@file-limit", 1000000);
		int count = initXml.getInt("@file-count", 5);
		String encoding = initXml.get("@encoding", "UTF-8");
		boolean append = initXml.getBoolean("@append", true);

		String baseURL = initXml.get("^@base-url", "");

		FileURL fileURL = new FileURL(baseURL, patternURL);
		// The parent directory is created first because FileHandler fails to open a pattern whose
		// directory does not exist.
		fileURL.getParentFile().mkdirs();
		String pattern = fileURL.getAbsolutePath();

		// limit is the byte size per file and count the number of rotated files. Defaults are
		// 1000000 bytes and 5 files.
		this.handler = new FileHandler(pattern, limit, count, append);
		// The level and formatter are applied afterwards by setupHandler.
		this.handler.setEncoding(encoding);

	}

	/**
	 * @see com.evtator.support.util.logging.CustomHandler#updateConfig(com.evtator.support.xml.AXml)
	 */
	@Override
	public void updateConfig(AXml newLogXml) throws Exception {
		AXml oldLogXml = this.configXml;

		// FileHandler fixes pattern, size limit and file count at construction, so a change in any
		// of them requires a new instance.
		boolean reinitFileHandler = false;

		// The following conditions cause a reinit of the FileHandler:
		//   - if the pattern of the archive files has changed
		//   - if the limit of file size has been changed
		//   - if the count of archive files has been changed
		//   - the level, encoding is updated in setupHandler()
		//
		if (!this.configXml.get("@filename-pattern").equals(newLogXml.get("@filename-pattern"))) {
			reinitFileHandler = true;	// pattern not equal
		}
		if (this.configXml.getInt("@file-limit", 1000000) != newLogXml.getInt("@file-limit", 1000000)) {
			reinitFileHandler = true;	// file limit not equal
		}
		if (this.configXml.getInt("@file-count", 5) != newLogXml.getInt("@file-count", 5)) {
			reinitFileHandler = true;	// file count not equal
		}

		if (reinitFileHandler) {
			Handler oldHandler = this.handler;
			// Here the old handler is detached and closed before the new one is opened, so the new
			// one gets the configured files rather than a suffixed name while the old lock is held.
			CustomHandlerFactory.removeHandler(oldHandler);
			setup(newLogXml);
		} else {
			// The existing FileHandler is kept and only the stored configuration moves on.
			this.configXml = newLogXml;
		}
		// setup handler with new xml attributes as well as register the handler to the loggers
		CustomHandlerFactory.setupHandler(this.handler, newLogXml, oldLogXml, this.useContextLoggers);
	}

	/**
	 * Get java API handler.
	 *
	 * @see com.evtator.support.util.logging.CustomHandler#getHandler()
	 */
	@Override
	public Handler getHandler() {
		return this.handler;
	}

	/**
	 * Get configuration from logging.xml
	 *
	 * @see com.evtator.support.util.logging.CustomHandler#getConfig()
	 */
	@Override
	public AXml getConfig() {
		return this.configXml;
	}

	/**
	 * Get the unique identifier for this handler.
	 *
	 * @see com.evtator.support.util.logging.CustomHandler#getId()
	 */
	@Override
	public String getId() {
		// The identity hash of this wrapper stays the same when the inner FileHandler is replaced.
		return "" + hashCode(); // identity hashcode
	}

}
