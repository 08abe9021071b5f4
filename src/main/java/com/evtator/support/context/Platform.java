/*
 * Keeps one Context per thread and falls back to a single process-wide default when the thread has
 * none; the static service lookup and localize helpers all read it through getCurrentContext. Both
 * execute variants and executeInContext install a context for one call and then put back whatever
 * the thread held before, so nested calls unwind correctly. The executeAsync variants hand work to
 * the ServiceLocator executor, install the context on the pool thread and reset it to null
 * afterwards. The Callable variant also enters a ServiceContext built from the context's
 * transaction and leaves it again in finally.
 */
package com.evtator.support.context;

import com.evtator.support.service.ServiceContext;
import com.evtator.support.service.ServiceLocator;
import com.evtator.support.transaction.TransactionContext;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class Platform {
    
    @Deprecated
    private static Context defaultContext;
    
    @Deprecated
    public static void setDefaultContext(Context context) {
        defaultContext = context;
    }
    
    /**
     * Per-thread slot filled by setCurrentContext and saved and restored around the execute
     * methods.
     */
    private static final ThreadLocal<Context> contexts = new ThreadLocal<Context>();

    public static Context getCurrentContext() {
        Context c = contexts.get();

        if (c == null) {
            c = defaultContext;
        }
        return c;
    }

    public static void setCurrentContext(Context context) {
        contexts.set(context);
    }
    
    public static <S> S getCCService(Class<S> clazz) {
        // Returns null both when there is no current context (the NullPointerException is caught)
        // and when getService itself throws.
        try {
            return getCurrentContext().getService(clazz);
        }
        catch(Exception ex) {
            // ignore, currentContext may be null
        }
        return null;
    }

    
    /**
     * Get the service of the requested type. If there is currently no
     * service available or if the service is unregistered 
     * an IllegalStateException is thrown.
     */
    public static <S> S getCCServiceEx(Class<S> serviceType) {
        // With no current context at all this throws NullPointerException before the null check is
        // reached.
        S service = getCurrentContext().getService(serviceType);
        if(service == null) {
            throw new IllegalStateException("Service is not available: " + serviceType.getName());
        }
        return service;
    }
    

    public static void execute(Context context, Runnable runnable) {
        // Reads the raw thread-local rather than getCurrentContext, so a thread that only saw the
        // default gets null back and the default is not pinned into its slot.
        Context storeContext = contexts.get();
        setCurrentContext(context);
        try {
            runnable.run();
        } finally {
            contexts.set(storeContext);
        }
    }
    
    public static void executeAsync(final Context context, final Runnable runnable) {
        ServiceLocator.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                setCurrentContext(context);
                try {
                    runnable.run();
                }
                finally {
                    // Resets to null instead of restoring, so the pooled thread carries no context
                    // into the next task it runs.
                    contexts.set(null);
                }
            }
        });
    }
    
    public static <T> Future<T> executeAsync(final Context context, final Callable<T> callable) throws Exception {
        return ServiceLocator.getExecutor().submit(new Callable<T>() {
            @Override
            public T call() throws Exception {
                Platform.setCurrentContext(context);
                TransactionContext ta = context.getTransactionContext();
                String taName = context.getTransactionName();
                if(taName == null) {
                    // Without an explicit name, a context whose transaction has login name "bob#3"
                    // gets "[bob#3]"; with no transaction it gets "[#unknown#]".
                    taName = ta != null ? "[" + ta.getLoginNameWithIdentifier() + "]" : "[#unknown#]";
                }
                ServiceContext serviceContext;
                // A transaction supplies the ServiceContext's details; without one only the JVM
                // default locale is given.
                if(ta != null) {
                    serviceContext = new ServiceContext(taName, ta);
                } else {
                    serviceContext = new ServiceContext(taName, Locale.getDefault());
                }
                try {
                    ServiceContext.enter(serviceContext);
                    return callable.call();
                } finally {
                    // Leaves the ServiceContext before clearing the thread's Context, undoing the
                    // setup in reverse order.
                    ServiceContext.exit();
                    Platform.contexts.set(null);
                }
            }
        });
    }

    public static <T> T execute(Context context, Callable<T> callable) throws Exception {
        Context storeContext = contexts.get();
        setCurrentContext(context);
        try {
            return callable.call();
        } finally {
            contexts.set(storeContext);
        }
    }

    /**
     * Unlike execute, the callable runs through context.execute, so the context itself decides how
     * the call is carried out.
     */
    public static <T> T executeInContext(Context context, Callable<T> callable) throws Exception {
        Context storeContext = contexts.get();
        setCurrentContext(context);
        try {
            return context.execute(callable);
        } finally {
            contexts.set(storeContext);
        }
    }
    
    // convenience methods
    
    public static String localize(String namespace, String key, Object... parameters) {
        // Throws NullPointerException when the thread has no context and no default is set; the
        // same holds for localize2 and getLocale.
        return getCurrentContext().localize(namespace, key, parameters);
    }
    
    public static String localize2(String defaultMessage, String namespace, String key, Object... parameters) {
        return getCurrentContext().localize2(defaultMessage, namespace, key, parameters);
    }
    
    public static Locale getLocale() {
    	return getCurrentContext().getLocale();
    }
}
