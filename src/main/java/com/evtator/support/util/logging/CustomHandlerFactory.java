package com.evtator.support.util.logging;

import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Allow custom logging configuration of java util logging framework.
 */
public class CustomHandlerFactory {

	/**
	 * Custom log level named DEBUG with the value 500.
	 */
	@SuppressWarnings("serial")
	public static final Level LEVEL_DEBUG = new Level("DEBUG", 500) { //$NON-NLS-1$
		// Deserialisation returns the shared constant, so identity comparisons with LEVEL_DEBUG
		// still hold. At 500 it ranks with FINE, below INFO (800).
		private Object readResolve() {
			return LEVEL_DEBUG;
		}
	};

	

	
	/**
	 * CustomHandlers of initialized handler instances. Key = ID of the handler.
	 */
	private static Map<String, CustomHandler> logHandlers = new HashMap<String, CustomHandler> ();
	/**
	 * Holds strong references to configured loggers. The LogManager keeps loggers only weakly, so
	 * levels set here could otherwise be lost after garbage collection.
	 */
	private static final Map<String, Logger> loggers = new ConcurrentHashMap<>();

	/**
	 * Sets up the logging for the all defined <code>handlers</code> in passed <code>loggingConfigXml</code>.
	 *
	 * @param loggingConfigXml contains configured handlers for loggers,
	 * @param ignoreDisabledHandlers handlers with the level <code>OFF</code> are dropped. I.e. this kind of handlers
	 *        will not be created.
	 * @param useContextLoggers Indicates if the {@link ContextLogger} instances of the handlers should be updated too.
	 * @throws Exception If some error occurs during the initialization.
	 */
	public static final void setupLogging(AXml loggingConfigXml, boolean ignoreDisabledHandlers, boolean useContextLoggers,
			LoggingFrameworkListener listener) throws Exception {
		// The reset runs before anything is configured, so existing handlers and loggers are
		// dropped before the new ones are built.
		if (loggingConfigXml.getBoolean("@reset")) {
			reset(); // reset logging framework and structures
		}
		AXml logXml;

		Set<String> remainingLoggerNames = new HashSet<>();
		for (logXml = loggingConfigXml.find("logger"); logXml != null; logXml = logXml.findNext("logger")) {
			String loggerName = logXml.get("@name", "").trim();

			// Remove a dot, if at the end. Requires for packages, e.g. 'com.evtator.support'
			if (loggerName.endsWith(".")) {
				// Example: "com.evtator.support." becomes "com.evtator.support". Only one
				// trailing dot is removed.
				loggerName = loggerName.substring(0, loggerName.length() - 1);
			}
			Logger logger = getLogger(loggerName, useContextLoggers);
			loggers.put(loggerName, logger);
			remainingLoggerNames.add(loggerName);
			String levelStr = logXml.get("@level");
			if (levelStr != null && levelStr.length()!=0) {
				Level loggerLevel = Level.parse(levelStr);
				logger.setLevel(loggerLevel);
			} else {
				// Without a level attribute a ContextLogger falls back to INFO, while a plain
				// Logger inherits its parent's level.
				logger.setLevel(null);
			}
			// When the setting is absent the logger keeps its current value.
			logger.setUseParentHandlers(logXml.getBoolean("@use-parent-handlers", logger.getUseParentHandlers()));
		}
		// now we process the handlers ..
		List<String> hList = new ArrayList<String>();
		for (logXml = loggingConfigXml.find("handler"); logXml != null; logXml = logXml.findNext("handler")) {
			// Level.parse accepts level names and integers. It throws IllegalArgumentException for
			// anything else, which aborts the whole setup.
			String levelStr = logXml.get("@level", "INFO");
			Level level = Level.parse(levelStr);

			// no handler is created for level OFF if disabled handlers are ignored
			if (level == Level.OFF && ignoreDisabledHandlers) {
				continue;
			}

			// A handler whose id is already known is updated in place rather than recreated.
			CustomHandler logHandler = getHandler(logXml, useContextLoggers);
			if (listener != null) {
				listener.logHandlerCreated(logHandler);
			}

			hList.add(logHandler.getId());
		}

		// Handlers registered earlier but absent from this configuration are removed and closed.
		// Handlers skipped as OFF count as absent.
		CustomHandler[] logHandlers = getHandlers();
		for (int ii = 0; ii < logHandlers.length; ii++) {
			if (hList.indexOf(logHandlers[ii].getId()) == -1) {
				remove(logHandlers[ii]);
			}
		}

		if (listener != null) {
			listener.loggingInitialized();
		}
	}

	private static Logger getLogger(String name, boolean useContextLogger) {
		if (useContextLogger) {
			return ContextLogger.getLogger(name);
		} else {
			return Logger.getLogger(name);
		}
	}
	
	
	/**
	 * Creates or morphes the handler corresponding to the passed XML configuration-snippet (logger.handler).
	 * 
	 * @param logXml XML-snippet from the <code>logging.xml</code> looses the 'id'-attribute for generating or matching the right
	 *        handler-instance.
	 *        <p>
	 *        WARNING: The ID has to be unique. It is set if not already present, e.g.
	 *        {@code <logging-configuration><handler type="xyz" filename-pattern="XYZ.%g.log" id="XYZ" ...>...</handler>} <br>
	 *
	 * @return Initialized handler
	 * @throws Exception If some error occurs during the initialization.
	 */

	public static final CustomHandler getHandler (AXml logXml, boolean useContextLoggers) throws Exception {
		CustomHandler logHandler = null;
		String hId = logXml.get("@id");
		// search for existing handler
		if (hId != null) {
			// An id that is not registered falls through to creation, and the hash-based id then
			// replaces the configured one in the XML.
			logHandler = logHandlers.get(hId);
		}
		if (logHandler == null) {
			logHandler = createHandler(logXml, useContextLoggers);
			hId = logHandler.getId();
			// Writing the id back into the XML means passing the same node again updates this
			// handler instead of creating another.
			logXml.put("@id", hId);
			logHandlers.put(hId, logHandler);
		} else {
			logHandler.updateConfig(logXml);
		}
		return logHandler;
	}
	
	

	/**
	 * Resets the default logging framework by Java and clears the own structures for the handlers and loggers.
	 *
	 * @throws SecurityException
	 */
	public static final void reset() {
		LogManager logManager = LogManager.getLogManager();
		// CustomLogManager ignores a plain reset, so doReset is required to actually reset it.
		if (logManager instanceof CustomLogManager) {
			((CustomLogManager) logManager).doReset();
		} else {
			LogManager.getLogManager().reset();
		}
		if (logHandlers != null) {
			logHandlers.clear();
		}
		loggers.clear();
	}

	/**
	 * Removes the handler.
	 */
	public static final void remove (CustomHandler logHandler) {
		// Only handlers still registered here are closed, so a second remove of the same handler
		// does nothing.
		if ((logHandler != null) && (logHandlers.remove(logHandler.getId()) != null)) {
			Handler handler = logHandler.getHandler();
			removeHandler(handler);
		}
	}

	/**
	 * Removes the handler from 'all' loggers and closes it.
	 *
	 * @throws SecurityException
	 */
	public static final void removeHandler (Handler handler) {
		LogManager logManager = LogManager.getLogManager();
		// Every logger known to the LogManager is visited, not only those in the loggers map.
		Enumeration<String> loggerNames = LogManager.getLogManager().getLoggerNames();
		while (loggerNames.hasMoreElements()) {
			String loggerName = loggerNames.nextElement();
			Logger logger = logManager.getLogger(loggerName);
			if (logger == null) {
				continue;
			}
			Handler[] handlers = logger.getHandlers();
			for (int ii = 0; ii < handlers.length; ii++) {
				if (handlers[ii].equals(handler)) {
					logger.removeHandler(handler);
				}
			}
		}
		// The handler is closed even when no logger held it.
		handler.close();
	}

	public static final CustomHandler[] getHandlers() {
		Set<String> keys = logHandlers.keySet();
		CustomHandler[] handlers = new CustomHandler[keys.size()];
		int idx = 0;
		for (Iterator<String> ii = keys.iterator(); ii.hasNext(); idx++) {
			String key = ii.next();
			handlers[idx] = logHandlers.get(key);
		}
		return handlers;
	}

	/**
	 * Setup the <code>logHandler</code> (JUL-API) and adds this handler to all defined loggers in passed <code>logXml</code>.
	 *
	 * @param logHandler
	 * @param logXml
	 * @throws Exception
	 */
	
	public static final void setupHandler(Handler logHandler, AXml logXml, AXml oldLogXml, boolean useContextLoggers) throws Exception {
		// The handler level defaults to INFO when the attribute is missing.
		String levelStr = logXml.get("@level","INFO");
		Level level = Level.parse(levelStr);
		logHandler.setLevel(level);
		
		String formatterClass = logXml.get("@formatter",
				"com.evtator.support.util.logging.SimpleFormatter");
		// The formatter is replaced only when its class name differs, so a reconfiguration keeps
		// the existing formatter instance.
		if (logHandler.getFormatter() == null || !formatterClass.equals(logHandler.getFormatter().getClass().getName())) {
			// The formatter class needs a public no-argument constructor.
			Formatter formatter = (Formatter) Class.forName(formatterClass).newInstance();
			logHandler.setFormatter(formatter);
		}
		String loggerName;
		// Attribute 'logger-name' contains only one logger
		List<String> newLoggers = new ArrayList<String>();
		if ((loggerName = logXml.get("@logger-name")) != null) {
			// <handler logger-name="loggerName"
			addHandler(logHandler, loggerName, null, null, useContextLoggers);
			newLoggers.add(loggerName);
		}
		AXml loggerXml;
		// sub element 'logger' contains more then one logger 
		for (loggerXml = logXml.find("logger"); loggerXml != null; loggerXml = loggerXml.findNext("logger")) {
			loggerName = loggerXml.get("@name");
			// A missing or unparsable level leaves level null, so addHandler leaves that logger's
			// level alone.
			try {
				level = null;
				level = Level.parse(loggerXml.get("@level"));
			} catch (Exception ex) {
				// ignore
			}
			if (loggerName != null) {
				// addHandler leaves use-parent-handlers untouched when this value is null.
				addHandler(logHandler, loggerName, level, loggerXml.getAttrBoolean("use-parent-handlers"), useContextLoggers);
				newLoggers.add(loggerName);
			}
		}

		// If there is an old logging element we need to remove old logger from handler
		if (oldLogXml != null) {
			List<String> oldLoggers = new ArrayList<String> ();
			if ((loggerName = oldLogXml.get("@logger-name")) != null) {
				// <handler logger-name="loggerName"
				oldLoggers.add(loggerName);
			}
			for (loggerXml = oldLogXml.find("logger"); loggerXml != null; loggerXml = loggerXml.findNext("logger")) {
				loggerName = loggerXml.get("@name");
				if (loggerName != null) {
					oldLoggers.add(loggerName);
				}
			}
			oldLoggers.removeAll(newLoggers);
			for (int ii = 0; ii < oldLoggers.size(); ii++) {
				Logger logger = getLogger(oldLoggers.get(ii), useContextLoggers);
				logger.removeHandler(logHandler);
			}
		}
	}
	
	
	/**
	 * Creates the handler corresponding to the passed XML configuration-snippet (logger.handler).
	 * 
	 * @param logXml XML-snippet from the <code>logging.xml</code>.
	 * @return Initialized handler
	 * @throws Exception If some error occurs during the initialization.
	 */
	private static final CustomHandler createHandler (AXml logXml, boolean useContextLoggers) throws Exception {
		CustomHandler logHandler;
		// The type defaults to "file" when the attribute is absent.
		String type = logXml.get("@type","file");
		if ("file".equals(type)) {
			logHandler = new CustomFileHandler();
			logHandler.init(logXml, useContextLoggers);
		} else if ("console".equals(type)) {
			logHandler = new CustomConsoleHandler();
			logHandler.init(logXml, useContextLoggers);
		} else if ("custom".equals(type)) {
			String handlerClass = logXml.getEx("@class");
			// The class must implement CustomHandler and have a public no-argument constructor.
			logHandler = (CustomHandler)Class.forName(handlerClass).newInstance();
			logHandler.init(logXml, useContextLoggers);
		} else {
			String msg = "'logging.handler@type' must be either 'file', 'console' or 'custom', but not '" + type + "'";

			throw new Exception(msg);
		}
		return logHandler;
	}

	/**
	 * Add the specified handler to the specified logger.
	 *
	 * @param logHandler handler to be added to the logger
	 * @param loggerName
	 * @param level If not null, then the logger will be set to this specified level.
	 */
	private static final void addHandler (Handler logHandler, String loggerName, Level level, Boolean useParentHandlers, boolean useContextLoggers) {
		Logger logger = getLogger(loggerName, useContextLoggers);

		if (level != null) {
			logger.setLevel(level);
		}

		if (useParentHandlers != null) {
			logger.setUseParentHandlers(useParentHandlers);
		}

		// Comparing with equals prevents the same handler from being registered twice when a
		// configuration is applied again.
		Handler[] handlers = logger.getHandlers();
		boolean alreadyRegistered = false;
		for (int ii = 0; ii < handlers.length; ii++) {
			if (handlers[ii].equals(logHandler)) {
				alreadyRegistered = true;
				break;
			}
		}
		if (!alreadyRegistered) {
			logger.addHandler(logHandler);
			loggers.put(loggerName, logger);
		}
	}

}
