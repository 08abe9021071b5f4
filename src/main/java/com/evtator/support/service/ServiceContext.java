package com.evtator.support.service;

import com.evtator.support.transaction.TransactionContext;
import com.evtator.support.util.LocalizableMessage;
import com.evtator.support.util.logging.ContextLogger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.slf4j.MDC;

/**
 * Holds per-call state (names, locale, log level, client loggers, client properties). Each thread
 * keeps a stack of contexts whose bottom entry is a default "no-context" context that exit() never
 * removes.
 */
public class ServiceContext implements Serializable
{
    @SuppressWarnings("hiding")
    private static final Logger logger = Logger.getLogger(ServiceContext.class.getName());

    private static final String MDC_CS_SERVER_CONTEXT_MODULE_VERSION = "cs.server.context.moduleVersion";

    private static final String MDC_CS_SERVER_CONTEXT_MODULE_NAME = "cs.server.context.moduleName";

    private static final String MDC_CS_SERVER_CONTEXT_COMMAND_NAME = "cs.server.context.commandName";

    private static final String MDC_CS_SERVER_CONTEXT_LOGIN_NAME = "cs.server.context.loginName";

    /**
     * Name used if not running with a session context (ServiceContext created with default constructor).
     */
    public static final String NO_CONTEXT_TA_NAME = "no-context";

    public static final String PROPERTY_TM = "tm";

    public static final String PROPERTY_CMD_USER = "cmd-user";

    @Override
    public String toString()
    {
        TransactionContext tc = getTransactionContext();
        // The identity hash tells apart contexts that share a name, such as nested contexts for
        // the same transaction.
        return "[" + transactionName + (commandName != null ? ", command " + commandName : "")
                + (tc != null ? ", user " + tc.getUserId() : "") + "]#" + System.identityHashCode(this);
    }

    private static final long serialVersionUID = 8414622966475028871L;

    /** Thread-local variable holding a stack of ServiceContexts */
    private static final ThreadLocal<ArrayList<ServiceContext>> serviceContext = new ThreadLocal<ArrayList<ServiceContext>>()
    {
        /**
         * Create the default initial value, a new ArrayList with one empty ServiceContext
         */
        @Override
        protected synchronized ArrayList<ServiceContext> initialValue()
        {
            // Seeding the stack with a default context keeps it non-empty from the first get(), so
            // getServiceContext() needs no empty check.
            ArrayList<ServiceContext> stack = new ArrayList<>();
            stack.add(new ServiceContext());
            return stack;
        }
    };

    private final TransactionContext transactionContext;

    private String transactionName;

    private String commandName;

    private String moduleName;

    private String moduleVersion;

    /**
     * Transient client properties.
     */
    private transient Map<Class<?>, Map<String, Object>> clientProperties;

    /**
     * Current locale.
     */
    private Locale locale;

    /**
     * Current log level.
     */
    private Level levelObject;

    /**
     * Client loggers to be invoked on logging, managed in a weak manner.
     */
    private ArrayList<WeakReference<Logger>> loggers;

    /**
     * Create the default service context.
     */
    private ServiceContext()
    {
        this.transactionName = "no-context";
        this.locale = Locale.getDefault();
        this.loggers = new ArrayList<>();
        this.levelObject = Level.INFO;
        this.transactionContext = null;
    }

    /**
     * Create a service context with transaction ID and no locale. Locale will be set to system default locale.
     * @param transactionName The name for this service context.
     */
    public ServiceContext(String transactionName)
    {
        this(transactionName, (Locale) null);
    }

    /**
     * Create a service context from transaction name and transaction context, using locale from context.
     * @param transactionName the name for this service context
     * @param ta the transaction context to use, incorporated in the resulting service context
     */
    public ServiceContext(String transactionName, TransactionContext ta)
    {
        // ta must not be null: its locale is read before anything else, so a null ta throws
        // NullPointerException.
        this(transactionName, ta.getLocale(), ta);
    }

    /**
     * Create a service context with transaction ID and locale.
     * @param transactionName       the name for this service context
     * @param locale                the locale to use (null to use system default)
     */
    public ServiceContext(String transactionName, Locale locale)
    {
        this(transactionName, locale, null);
    }

    /**
     * Create a service context with transaction ID, locale and optional transaction context.
     * @param transactionName       the name for this service context
     * @param locale                the locale to use (null to use system default)
     * @param ta                    the optional transaction context to use, incorporated in the resulting service context
     */
    private ServiceContext(String transactionName, Locale locale, TransactionContext ta)
    {
        this.transactionName = transactionName;
        // A null locale falls back to the JVM default locale at construction time; later changes
        // to the default are not picked up.
        if (locale != null)
            this.locale = locale;
        else
            this.locale = Locale.getDefault();
        this.loggers = new ArrayList<>();
        this.levelObject = Level.INFO;
        this.transactionContext = ta;
    }

    /**
     * Get the service context for current thread.
     * @return      current context for thread, never null
     */
    public static ServiceContext getServiceContext()
    {
        ArrayList<ServiceContext> stack = serviceContext.get();
        // The stack always holds at least the default context, because exit() refuses to pop it
        // and forceServiceContextReset() keeps it.
        return stack.get(stack.size() - 1);
    }

    /**
     * Check if the active ServiceContext is balanced with finished service calls and get reset.
     * If not reset, a warning log entry will be written and the thread variable will be reset to the default context.
     */
    public static void forceServiceContextReset()
    {
        ArrayList<ServiceContext> stack = serviceContext.get();
        // Size 1 means only the default context is left, which is the balanced state; anything
        // above it is removed and logged.
        if (stack.size() > 1)
        {
            logger.log(Level.WARNING,
                    "ServiceContext not reset in thread " + Thread.currentThread().getName() + ", stack size: "
                            + stack.size() + ", stack: " + stack,
                    new IllegalStateException("ServiceContext not reset"));
            // remove broken stack - leave default
            while (stack.size() > 1)
            {
                stack.remove(stack.size() - 1);
            }
        }
    }

    /**
     * Enter a new service context.
     * Must be finished by calling exit().
     * @param serviceContext    the new service context to be current until exiting
     * @see #exit()
     */
    public static void enter(ServiceContext serviceContext)
    {
        ArrayList<ServiceContext> stack = ServiceContext.serviceContext.get();
        // The pushed context becomes current for this thread until the matching exit(); every
        // enter() needs exactly one exit(), usually in a finally block.
        stack.add(serviceContext);
        // Log context (not contained in loggers)
        serviceContext.setDiagnosticData();
        // Set default locale to current setting
        LocalizableMessage.setLocale(serviceContext.locale);
    }

    /**
     * Puts data into {@link MDC} logging context (used by slf4j).
     */
    private void setDiagnosticData()
    {
        // Clearing first ensures that a key left null in this context does not keep the enclosing
        // context's value in the MDC.
        clearDiagnosticData();

        if (getTransactionContext() != null && getTransactionContext().getLoginName() != null)
        {
            MDC.put(MDC_CS_SERVER_CONTEXT_LOGIN_NAME, getTransactionContext().getLoginName());
        }
        if (getCommandName() != null)
        {
            MDC.put(MDC_CS_SERVER_CONTEXT_COMMAND_NAME, getCommandName());
        }
        if (getModuleName() != null)
        {
            MDC.put(MDC_CS_SERVER_CONTEXT_MODULE_NAME, getModuleName());
        }
        if (getModuleVersion() != null)
        {
            MDC.put(MDC_CS_SERVER_CONTEXT_MODULE_VERSION, getModuleVersion());
        }
    }

    private static void clearDiagnosticData()
    {
        MDC.remove(MDC_CS_SERVER_CONTEXT_COMMAND_NAME);
        MDC.remove(MDC_CS_SERVER_CONTEXT_MODULE_NAME);
        MDC.remove(MDC_CS_SERVER_CONTEXT_MODULE_VERSION);
        MDC.remove(MDC_CS_SERVER_CONTEXT_LOGIN_NAME);
    }

    /**
     * Exit a service context.
     * Restores the default locale to the one of parent context.
     */
    public static void exit()
    {
        // The MDC keys are only cleared here; the parent context's values are not put back until
        // enter() is called again.
        clearDiagnosticData();
        if (serviceContext == null)
            return;
        ArrayList<ServiceContext> stack = serviceContext.get();
        int size = stack.size();
        // Popping the last entry would leave getServiceContext() with an empty stack, so an exit()
        // without a matching enter() throws instead.
        if (size <= 1)
            throw new IllegalStateException("unpaired exit");
        // The locale is taken from the entry below the top (index size - 2), which becomes current
        // once the top is removed.
        LocalizableMessage.setLocale(stack.get(size - 2).locale);
        stack.remove(size - 1);
    }

    /**
     * Get the transaction ID.
     * @return      the transaction ID for the context
     */
    public String getTransactionName()
    {
        return transactionName;
    }

    public TransactionContext getTransactionContext()
    {
        return transactionContext;
    }

    /**
     * Set the transaction name.
     * @param transactionName new transaction name or null
     */
    public void setTransactionName(String transactionName)
    {
        this.transactionName = transactionName;
    }

    /**
     * Get the locale of the context.
     * @return      the locale of the context
     */
    public Locale getLocale()
    {
        return locale;
    }

    /**
     * Get the number of loggers in the context.
     * Intended for diagnostic use.
     * @return  number of loggers in the context
     */
    public int getCountLoggers()
    {
        synchronized (loggers)
        {
            return loggers.size();
        }
    }

    /**
     * Set the command name.
     * @param templateName         name of command if any
     */
    public void setCommandName(String templateName)
    {
        this.commandName = templateName;
    }

    /**
     * Get the command name.
     * @return the command name (maybe null)
     */
    public String getCommandName()
    {
        return commandName;
    }

    /**
     * Set the module name.
     * @param moduleName name or null
     */
    public void setModuleName(String moduleName)
    {
        this.moduleName = moduleName;
    }

    /**
     * Get the module name.
     * @return the module name or null
     */
    public String getModuleName()
    {
        return moduleName;
    }

    /**
     * Set the module version
     * @param moduleVersion name or null
     */
    public void setModuleVersion(String moduleVersion)
    {
        this.moduleVersion = moduleVersion;
    }

    /**
     * Get the module version.
     * @return version or null
     */
    public String getModuleVersion()
    {
        return moduleVersion;
    }

    /**
     * Add a generics dependent property to the context.
     * @param clazz         declared object type for generics handling
     * @param key           key for lookup
     * @param value         value to store
     */
    public synchronized <T> void setClientProperty(Class<T> clazz, String key, T value)
    {
        // The map is created lazily. It is transient and readObject does not rebuild it, so it is
        // null after deserialization; both accessors handle that case.
        if (clientProperties == null)
            clientProperties = new HashMap<>();
        Map<String, Object> m = clientProperties.get(clazz);
        if (m == null)
        {
            m = new HashMap<>();
            clientProperties.put(clazz, m);
        }
        m.put(key, value);
    }

    /**
     * Get a generics dependent property from the context.
     * A property is searched in any ServiceContext in the stack of the current thread.
     * @param clazz         declared object type for generics handling
     * @param key           key for lookup
     * @return              the stored client property value or null if not found
     */
    @SuppressWarnings("unchecked")
    public <T> T getClientProperty(Class<T> clazz, String key)
    {
        Object value = getOwnClientProperty(clazz, key);
        if (value != null)
            return (T) value;
        ArrayList<ServiceContext> stack = serviceContext.get();
        // Object identity is used because equals is not overridden. If this context is not on the
        // current thread's stack, myIndex is -1 and only its own properties are searched.
        int myIndex = stack.lastIndexOf(this);
        // The search walks from this context toward the bottom, so the nearest enclosing context
        // wins. A stored null cannot be told apart from a missing key, so the search continues
        // past it.
        for (int idx = myIndex - 1; idx >= 0 && value == null; idx--)
        {
            ServiceContext context = stack.get(idx);
            value = context.getOwnClientProperty(clazz, key);
        }
        return (T) value;
    }

    /**
     * Get a generics dependent property from the context - only looking in this ServiceContext.
     * @param clazz         declared object type for generics handling
     * @param key           key for lookup
     * @return              the stored client property value or null if not found
     */
    @SuppressWarnings("unchecked")
    private synchronized <T> T getOwnClientProperty(Class<T> clazz, String key)
    {
        if (clientProperties == null)
            return null;
        Map<String, Object> m = clientProperties.get(clazz);
        if (m == null)
            return null;
        return (T) m.get(key);
    }

    /**
     * Add a Java util logger to the context, with a new log message, it will automatically receive context entries of equal or higher priority than its configuration.
     * Existing loggers will not be added (by identity).
     * Added loggers are kept with a weak reference, not explicit removal from context is needed (but recommended if removed explicitly).
     * @param logger client logger to add, must not be a ContextLogger
     * @see #removeLogger(Logger)
     */
    public void addLogger(Logger logger)
    {
        // A ContextLogger would route records back into the context loggers, so accepting one
        // would recurse.
        if (logger instanceof ContextLogger)
            throw new IllegalArgumentException("cannot add ContextLogger (would cause recursion)");
        synchronized (loggers)
        {
            int n = loggers.size();
            for (int i = 0; i < n; i++)
            {
                // A cleared reference yields null and so never matches a live logger; the
                // duplicate check is by identity, not equals.
                Logger theLogger = loggers.get(i).get();
                if (theLogger == logger)
                    return;
            }
            // Only a weak reference is held, so the caller must keep its own strong reference for
            // as long as the logger should receive records.
            loggers.add(new WeakReference<Logger>(logger));
        }
    }

    /**
     * Remove a client logger from the context.
     * Removing loggers is optional, they will automatically be removed on garbage collection (using the weak reference inside this context).
     * Loggers not present in the context will be ignored.
     * @param logger client logger to remove
     * @see #addLogger(Logger)
     */
    public void removeLogger(Logger logger)
    {
        synchronized (loggers)
        {
            int n = loggers.size();
            for (int i = 0; i < n; i++)
            {
                WeakReference<Logger> ref = loggers.get(i);
                if (ref.get() == logger)
                {
                    // The method returns right after removing, so the shifted indexes of the
                    // remaining entries never matter.
                    loggers.remove(i);
                    ref.clear();
                    return;
                }
            }
        }
    }

    /**
     * Clear logger list.
     */
    public void clearLoggers()
    {
        synchronized (loggers)
        {
            loggers.clear();
        }
    }

    /**
     * Log a record to registered loggers.
     * @param record        log record
     * @return              number of garbage collected loggers, should always be 0
     */
    public int logRecord(LogRecord record)
    {
        int unrefCount = 0;
        synchronized (loggers)
        {
            int n = loggers.size();
            // Walking backward lets dead entries be removed in place without skipping the entry
            // that moves into slot i.
            for (int i = n - 1; i >= 0; i--)
            {
                Logger logger = loggers.get(i).get();
                if (logger != null)
                    logger.log(record);
                else
                {
                    unrefCount++;
                    WeakReference<Logger> ref = loggers.remove(i);
                    ref.clear();
                }
            }
        }
        return unrefCount;
    }

    /**
     * Log a whole set of records to registered loggers efficiently by nesting loops with loggers at outer level.
     * In addition, any dead references are removed from the loggers list.
     * @param records       array of log records
     */
    public void logAllRecords(LogRecord[] records)
    {
        int unrefCount = 0;
        synchronized (loggers)
        {
            int n = loggers.size();
            // Loggers form the outer loop, so each logger receives all records in order before the
            // next logger starts.
            for (int i = n - 1; i >= 0; i--)
            {
                Logger logger = loggers.get(i).get();
                if (logger != null)
                    for (LogRecord record : records)
                        logger.log(record);
                else
                {
                    unrefCount++;
                    WeakReference<Logger> ref = loggers.remove(i);
                    ref.clear();
                }
            }
        }
        // Dead references are reported at FINER only through ContextLogger, and only when at least
        // one was purged.
        if (unrefCount > 0)
        {
            Logger myLogger = ContextLogger.getLogger(ServiceContext.class);
            myLogger.finer("#### found " + unrefCount + " unreferenced logger(s) in service context ####");
        }
    }

    /**
     * Check if there is at least one associated logger for the given level.
     * @param level         level to check loggability with
     * @return              true if logger in context is loggable with this level
     */
    public boolean isLoggable(Level level)
    {
        synchronized (loggers)
        {
            int n = loggers.size();
            for (int i = 0; i < n; i++)
            {
                Logger logger = loggers.get(i).get();
                if (logger != null)
                {
                    if (logger.isLoggable(level))
                        return true;
                }
            }
            return false;
        }
    }

    /**
     * Get the context log level.
     * @return              context log level, never null
     */
    public Level getContextLogLevel()
    {
        return levelObject;
    }

    /**
     * Set the context log level.
     * @param level         log level to set, null to reset to INFO
     */
    public void setContextLogLevel(Level level)
    {
        // A null level resets to INFO, which keeps getContextLogLevel() non-null.
        if (level != null)
            this.levelObject = level;
        else
            this.levelObject = Level.INFO;
    }

    /**
     * Get the most detailed level (lowest value) for all the registered loggers.
     * @return              most detailed level of registered loggers or null if no logger with level specified
     */
    public Level getLogLevel()
    {
        synchronized (loggers)
        {
            Level effectiveLevel = null;
            int n = loggers.size();
            for (int i = 0; i < n; i++)
            {
                Logger logger = loggers.get(i).get();
                if (logger != null)
                {
                    Level loggerLevel = logger.getLevel();
                    // A null level means the logger inherits its level and OFF means it logs
                    // nothing, so neither counts. Otherwise the lower intValue is more detailed;
                    // for example, FINE (500) beats INFO (800).
                    if (loggerLevel != null && loggerLevel != Level.OFF)
                        if (effectiveLevel == null || loggerLevel.intValue() < effectiveLevel.intValue())
                            effectiveLevel = loggerLevel;
                }
            }
            return effectiveLevel;
        }
    }

    /**
     * Write alternate serialized format.
     * The format consists of a seed string, the transaction name, the locale and the log level.
     * @param out           output stream
     * @throws java.io.IOException
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // The field order here must match readObject exactly. The leading empty string is written
        // only to be skipped on read. Command name, module name and version, loggers, client
        // properties and the transaction context are not written, so transactionContext is always
        // null after deserialization.
        out.writeObject("");
        out.writeObject(transactionName);
        out.writeObject(locale);
        out.writeObject(levelObject);
    }

    /**
     * Read alternate serialized format.
     * The format consists of a seed string, the transaction name, the locale and the log level.
     * @param in            input stream
     * @throws java.io.IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.readObject();
        transactionName = (String) in.readObject();
        locale = (Locale) in.readObject();
        levelObject = (Level) in.readObject();
        // Loggers are never serialized, but the list must exist because the logger methods
        // synchronize on it.
        loggers = new ArrayList<>();
    }
}
