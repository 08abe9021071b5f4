package com.evtator.support.util.logging;

import com.evtator.support.service.ServiceContext;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * ContextLogger extends {@link java.util.logging.Logger} for defining specific log levels for subsets of events/requests processed by the
 * server, as defined by the {@link ServiceContext}.
 * <p>
 * Create a {@link ContextLogger} instead of a {@link java.util.logging.Logger} only within <b>server code</b> in order to enable log level
 * handling for specific server sessions and events. The level for these sessions / events is retrieved from {@link ServiceContext} if
 * defined and associated to the current thread.
 * <p>
 * The level that is set with {@link ContextLogger#setLevel(Level)} when creating a {@link ContextLogger#getLogger(String)} is the minimum
 * level that is logged if nothing is defined within {@link ServiceContext}.
 * <p>
 * One can disable {@link ContextLogger} support by setting the system property {@value ContextLogger#PROPERTY_CONTEXTLOGGER} to
 * <code>disabled</code>. All other values activate it. If one disables it, a Logger will be created by
 * {@link ContextLogger#getLogger(String)} as in standard logging framework.
 * <p>
 * Example: Log only for <code>com.evtator.support.util.logging.MyClass</code> at <code>LEVEL 2</code> or <code>FINER</code> for
 * <b>certain</b> events, users.
 * <p>
 * In <code>MyClass</code> create a {@link ContextLogger}:
 * <p>
 * <code>public static int LEVEL_1 = 900, LEVEL_2 = 800;<br>
 *		private static final Logger logger = ContextLogger.getLogger(MyClass.class);<br></code>
 * <p>
 * Log with <code>Level.INFO</code> (FINER):
 * <p>
 * <code> ...<br>
 *		logger.log(Level.INFO, "I am a protocol message at FINER level!");<br>
 *      logger.finer("I am a protocol message at FINER level!");<br>
 *      logger.log(LEVEL_2, "I am a protocol message at my LEVEL_2");<br>
 *      ... rest</code>
 * <p>
 * At another place create a {@link ServiceContext} with parameters and set <code>Level</code> to <code>LEVEL2</code> (FINER). All log
 * messages are now included in the main <code>Logger</code> output:
 * <p>
 * <code> ...<br>
 * 		{@link ServiceContext#create(String, String, String, com.evtator.api.exec.Host, com.evtator.support.service.ExecutionStepListener, Level)} = new ServiceContext ( ..., Level.FINER);<br>
 * 		...</code>
 * <p>
 * Note that the logging level of the main {@link java.util.logging.Logger} must be set for <code>Level.FINER</code>. {@link ContextLogger}
 * can <i>not</i> enable a more fine-grained logging.
 * 
 */
@SuppressWarnings("serial")
public class ContextLogger extends Logger
{
	/** System property for possibly <code>disabling</code> {@link ContextLogger}. */
	public final static String PROPERTY_CONTEXTLOGGER = "com.evtator.support.util.logging.ContextLogger"; //$NON-NLS-1$

	/** Configurable ContexLoggerFactory (currently internal). */
	private static ContextLoggerFactory factory;

	/** Save original LevelObject because instance can contain a changed one. */
	private Level levelObject;

	/** Save Prefix to insert in logging, e.g. ContextLoggerId. */
	private String prefix;

	/**
	 * Decides which Logger class the static getLogger methods hand out. It is chosen once in the
	 * static block below and can be replaced through setFactory.
	 */
	public static interface ContextLoggerFactory {

		/**
		 * Redirects to {@link #getLogger(String)}.
		 */
		default Logger getLogger(Class<?> c) {
			return getLogger(c.getName());
		}

		/**
		 * @see Logger#getLogger(String)
		 * @param name A name for the logger. This should be a dot-separated name and should normally be based on the package name or class
		 *        name of the subsystem, such as java.net or javax.swing. It may be null for anonymous Loggers.
		 * @return a suitable Logger
		 */
		Logger getLogger(String name);

		/**
		 * @see Logger#getLogger(String, String)
		 * @param name A name for the logger. This should be a dot-separated name and should normally be based on the package name or class
		 *        name of the subsystem, such as java.net or javax.swing
		 * @param resourceBundleName name of ResourceBundle to be used for localizing messages for this logger. May be null if none of the
		 *        messages require localization.
		 * @return a suitable Logger
		 */
		Logger getLogger(String name, String resourceBundleName);

	}

	/**
	 * Hands out plain JUL loggers. It is selected when the system property is "disabled", case
	 * ignored.
	 */
	public static class StandardContextLoggerFactory implements ContextLoggerFactory {
		@Override
		public Logger getLogger(String name) {
			return Logger.getLogger(name);
		}

		@Override
		public Logger getLogger(String name, String resourceBundleName) {
			return Logger.getLogger(name, resourceBundleName);
		}

	}

	static {
		// The property is read once, at class load, so changing it later has no effect. Any other
		// value, including an absent property, selects ContextLoggerFactoryImpl.
		String value = System.getProperty(PROPERTY_CONTEXTLOGGER);
		if ("disabled".equalsIgnoreCase(value)) {
			factory = new StandardContextLoggerFactory();
		} else {
			// default
			factory = new ContextLoggerFactoryImpl();
		}
	}

	/**
	 * Allow to customize the {@link ContextLoggerFactory} to use.
	 * 
	 * @param factory Factory to use.
	 *        <p>
	 *        <code>null</code> means ignoring and reject the set request.
	 */
	public static void setFactory(ContextLoggerFactory factory) {
		// A null argument is ignored, so the factory field is never null after class
		// initialisation.
		if (factory != null) {
			ContextLogger.factory = factory;
		}
	}

	/**
	 * Creates and registers a ContextLogger when the name is unknown to the LogManager. A plain
	 * Logger that already exists under a "com.evtator." name is rejected.
	 */
	public static class ContextLoggerFactoryImpl implements ContextLoggerFactory {
		@Override
		public Logger getLogger(String name) {
			LogManager manager = LogManager.getLogManager();
			Logger result = manager.getLogger(name);
			if (result == null) {
				result = new ContextLogger(name, null);
				manager.addLogger(result);
				// The logger is looked up again after addLogger. If another caller registered the
				// same name in between, that instance is the one returned.
				result = manager.getLogger(name);
			} else {
				// Class names are compared exactly, so a subclass of ContextLogger also fails this
				// check. Loggers outside "com.evtator." are returned as found, whatever their
				// class.
				if (result.getClass().getName().equals(ContextLogger.class.getName()) == false
						&& name.startsWith("com.evtator.")) { //$NON-NLS-1$
					throw new IllegalArgumentException(String.format("Logger '%s' already created and not a ContextLogger: %s ", name, result.getClass().getName()));
				}
			}
			return result;
		}
		@Override
		public Logger getLogger(String name, String resourceBundleName) {
			LogManager manager = LogManager.getLogManager();
			Logger result = manager.getLogger(name);
			if (result == null) {
				result = new ContextLogger(name, resourceBundleName);
				manager.addLogger(result);
				result = manager.getLogger(name);
			} else {
				// This overload applies the check to every name except the root logger "", not
				// only to "com.evtator." names.
				if (result.getClass().getName().equals(ContextLogger.class.getName()) == false && name.equals("") == false) { //$NON-NLS-1$
					throw new IllegalArgumentException("Logger already created and not a ContextLogger: "+name); //$NON-NLS-1$
				}
			}
			return result;
		}

	}

	/**
	 * The inherited JUL level is pinned to ALL, so Logger's own check never drops a record.
	 * Filtering is done against levelObject in log and isLoggable, which starts at INFO.
	 */
	protected ContextLogger(String name, String resourceBundleName) {
		super(name, resourceBundleName);
		super.setLevel(Level.ALL);
		this.levelObject = Level.INFO;
	}

	/**
	 * Unlike the String overloads this method is not synchronized.
	 */
	public static Logger getLogger(Class<?> c) {
		return factory.getLogger(c.getName());
	}

	/**
	 * @see Logger#getLogger(String)
	 * @param name A name for the logger. This should be a dot-separated name and should normally be based on the package name or class
	 *        name of the subsystem, such as java.net or javax.swing. It may be null for anonymous Loggers.
	 * @return a suitable Logger
	 */
	public synchronized static Logger getLogger(String name) {
		// Synchronized on the ContextLogger class, which serialises lookup and registration for
		// callers of these overloads.
		return factory.getLogger(name);
	}

	/**
	 * @see Logger#getLogger(String, String)
	 * @param name A name for the logger. This should be a dot-separated name and should normally be based on the package name or class
	 *        name of the subsystem, such as java.net or javax.swing
	 * @param resourceBundleName name of ResourceBundle to be used for localizing messages for this logger. May be null if none of the
	 *        messages require localization.
	 * @return a suitable Logger
	 */
	public synchronized static Logger getLogger(String name, String resourceBundleName) {
		return factory.getLogger(name, resourceBundleName);
	}

	/**
	 * Set the logging Level for the Logger, but think about that the max. level logged is the one set in associated ServiceContext for this
	 * data-request.
	 * 
	 * @param level The new logging level.
	 */
	@Override
	public void setLevel(Level level) {
		// Only levelObject changes. The inherited JUL level stays ALL.
		if (level != null ) {
			this.levelObject = level;
		} else {
			// null resets the level to INFO
			this.levelObject = Level.INFO;
		}
	}

	/**
	 * Set the prefix which will be logged for every message of the current {@link ContextLogger} instance.
	 *
	 * @param prefix The prefix to use.
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Override {@link Logger#log(LogRecord)}:
	 * Checks <code>Level</code> from associated <code>ServiceContext</code> before logging.
	 * 
	 * @param record the log record to be logged.
	 */
	@Override
	public void log(LogRecord record) {
		// MDC entries added here stay set until the try block exits, so handlers called by
		// super.log see them.
		try (ListMDCCloseable c = new ListMDCCloseable()) {
			if (this.prefix != null) {
				// setPrefix(null) won't delete the already put value!
				c.add("cs.server.context.prefix", prefix);
			}

			if (this.prefix != null) {
				record.setMessage(prefix + record.getMessage());
			}
			// The effective level starts at the explicit level and can only be lowered by the
			// context, never raised. Example: explicit INFO (800) with context FINER (400) lets
			// records from 400 upwards through.
			Level effectiveLevel = this.levelObject;

			ServiceContext sc = ServiceContext.getServiceContext();
			if (sc != null) {
				// The message is stored before the transaction name is prepended.
				c.add("cs.server.context.originalMessage", record.getMessage());
				if (sc.getTransactionName() != null) {
					c.add("cs.server.context.transactionName", sc.getTransactionName());
					record.setMessage(sc.getTransactionName() + ": " + record.getMessage());
				}
				// The record goes to the service context before the level check, so the context
				// also sees records this logger then drops.
				int unrefCnt = sc.logRecord(record);
				// The warning is only emitted when WARNING passes the explicit level. It goes
				// straight to Logger.log, ahead of the record itself.
				if (unrefCnt > 0 && Level.WARNING.intValue() >= effectiveLevel.intValue() && effectiveLevel != Level.OFF) {
					// unreferenced loggers warning
					LogRecord rec = new LogRecord(Level.WARNING, "#### found " + unrefCnt + " unreferenced logger(s) in service context ####");
					super.log(rec); // log the warning before the actual message is processed
				}
				Level contextLevel = sc.getContextLogLevel();
				// A context level of OFF is ignored rather than silencing this logger.
				if (contextLevel != null && contextLevel != Level.OFF && contextLevel.intValue() < effectiveLevel.intValue()) {
					// if the loglevel for instance data request is lower than the standard level, use this!
					effectiveLevel = contextLevel;
				}
			}

			// OFF is checked explicitly because its value is Integer.MAX_VALUE, so a record logged
			// at OFF would otherwise pass the numeric comparison.
			if (record.getLevel().intValue() >= effectiveLevel.intValue() && effectiveLevel != Level.OFF) {
				super.log(record);
			}
		}
	}
	
	/**
	 * The method {@link Logger#isLoggable(Level)} comprises the connection of the calling logger with the actual ServiceContext
	 * belonging to the control-thread.
	 * 
	 * @param level The level to check
	 * @return Boolean result of {@link Logger#isLoggable(Level)}
	 */
	@Override
	public boolean isLoggable(Level level) {
		// This mirrors the decision in log. A true from the service context wins regardless of
		// this logger's own level.
		Level effectiveLevel = this.levelObject;

		ServiceContext sc = ServiceContext.getServiceContext();
		if (sc != null) {
			// logger of the ServiceContext (related to the control thread) or of its parents must explicitly support the Level
			if (sc.isLoggable(level) == true) {
				return true;
			}
			Level contextLevel = sc.getContextLogLevel();
			if (contextLevel != null && contextLevel != Level.OFF && contextLevel.intValue() < effectiveLevel.intValue()) {
				effectiveLevel = contextLevel;
			}
		}
		if (level.intValue() >= effectiveLevel.intValue() && effectiveLevel != Level.OFF) {
			return true;
		} else {
		 return false;
		}
	}

	@Override
	public Level getLevel() {
		// Reports the lowest of the explicit level, the context log level and the service context
		// log level. Null and OFF values from the context are ignored.
		Level effectiveLevel = this.levelObject;

		ServiceContext sc = ServiceContext.getServiceContext();
		if (sc != null) {
			Level level = sc.getContextLogLevel();
			if (level != null && level != Level.OFF && level.intValue() < effectiveLevel.intValue()) {
				effectiveLevel = level;
			}
			level = sc.getLogLevel();
			if (level != null && level != Level.OFF && level.intValue() < effectiveLevel.intValue()) {
				effectiveLevel = level;
			}
		}
		return effectiveLevel;
	}
	
	/**
	 * Returns the level set through setLevel, without any ServiceContext adjustment.
	 */
	public Level getExplicitLevel() {
		return this.levelObject;
	}

	/**
	 * RecordingLogger
	 * <p>
	 * To test {@link ContextLogger} you need a Logger which can collect all its structured {@link LogRecord}s to parse and check them in
	 * tests. A {@link java.util.logging.FileHandler} can not be defined only for the {@link ContextLogger} which was defined in the
	 * parent logging framework with <code>logging.xml</code> or auto config.
	 * <p>
	 * The RecordingLogger can be used for testing per method a <i>fresh</i> Logger with limited entries.
	 *
	 */
	public static class RecordingLogger extends Logger {

		/**
		 * MyVector
		 * <p>
		 * To access the protected method {@link Vector#removeRange(int, int)} from another class.
		 *
		 * @param <E> Class representing type value.
		 */
		private static final class MyVector<E> extends Vector<E> {
			/**
			 * Widens removeRange to public so removeOldLogRecords can drop the oldest entries in
			 * one call.
			 */
			@Override
			public void removeRange(int fromIndex, int toIndex) {
				super.removeRange(fromIndex, toIndex);
			}
		}

		/** Limit of entries for the collecting Vector. */
		private int limit = 10000;

		/** Collecting Vector */
		MyVector<LogRecord> logRecords = new MyVector<>();

		public RecordingLogger() {
			// An anonymous logger that is not registered with the LogManager, so name lookups
			// never return it.
			super(null, null);
			this.logRecords = new MyVector<>();
		}

		/**
		 * Set the limit of entries in the collecting Vector.
		 *
		 * @param limit Limit of entries
		 */
		public final void setLimit(int limit) {
			this.limit = limit;
		}

		/**
		 * Returns the limit of entries in the collecting Vector.
		 *
		 * @return Limit of entries in the collecting Vector.
		 */
		public final int getLimit() {
			return limit;
		}

		@Override
		public void log(LogRecord record) {
			// Checked against this logger's own inherited level. Records are only collected and
			// never passed to handlers.
			if (isLoggable(record.getLevel()) == false) {
				return; 
			}
			this.logRecords.add(record);
			// Trimming starts once the size exceeds the limit, not when it equals it.
			if (this.logRecords.size() > limit) {
				removeOldLogRecords();
			}
		}

		/**
		 * @return Number of entries in the collecting Vector.
		 */
		public int size() {
			return this.logRecords.size();
		}

		/**
		 * @return All log records in the vector in a array, the internal vector will be cleared.
		 */
		public LogRecord[] getLogRecords() {
			// Reading drains the buffer, so a second call returns only records logged since the
			// first.
			LogRecord[] result = this.logRecords.toArray(new LogRecord[this.logRecords.size()]);
			this.logRecords.clear();
			return result;
		}

		/**
		 * Clears the vector with all log records.
		 */
		public void clear() {
			this.logRecords.clear();
		}

		/**
		 * @return The log messages as a String, equivalent to a standard Java Logger log file.
		 */
		public String getLog() {
			// Uses getLogRecords, so after this call the recorder is empty.
			MemoryLogHandler memLogHandler = new MemoryLogHandler();
			memLogHandler.setLevel(Level.ALL);
			memLogHandler.setFormatter(new SimpleFormatter());
			for (LogRecord record : getLogRecords()) {
				memLogHandler.publish(record);
			}
			// close appends the formatter tail, and the head if nothing was published, before the
			// buffer is read.
			memLogHandler.close();
			return memLogHandler.getBuffer();
		}

		/**
		 * Method checks the number of the <code>logRecords</code> in the vector and removes older log records if the <code>limit</code> is reached.
		 * <p>
		 * Note: To reach a good performance per remove-call at least the range (minimum 100) will be deleted if the vector exceeds the limit.
		 * This way the right limit to removed and the right limit to stay is hardly to predict, but always close behind.
		 */
		private void removeOldLogRecords() {
			synchronized (this.logRecords) {
				int size = this.logRecords.size();
				int exceed = size - limit;
				if (exceed > 0) {
					// if we exceeded the limit, remove at least 'exceed' and at least 100, but max. 'size'
					int nRemove = Math.min(Math.max(exceed, 100), size);
					this.logRecords.removeRange(0, nRemove);
				}

			}
		}

	}

}
