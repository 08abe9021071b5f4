package com.evtator.support.context;

import com.evtator.support.transaction.Atomic;
import com.evtator.support.transaction.RetryPolicy;
import com.evtator.support.transaction.TransactionContext;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

/**
 * Platform keeps the current instance per thread, and its static helpers delegate here.
 */
public interface Context {
	Context getParentContext();
	
	TransactionContext getTransactionContext();
	String getTransactionName();
    
    @Deprecated
    Logger getLogger();
    
	long getUserAssetID() throws Exception;
	int getUserID();
	
	
    /**
     * Get the service of the requested type. If there is currently no service available or if the service is unregistered
     * <code>null</code> is returned.
     */
    public <S> S getService(Class<S> serviceType);
    
    String localize(String namespace, String key, Object... parameters);
    String localize2(String defaultMessage, String namespace, String key, Object... parameters);
    Locale getLocale();
    
    /**
     * Note that we just accessed this context.
     */
    void noteAccess();
    
    /**
     * checks if the running operation should be cancelled.
     */
    boolean isCancelled();

    <T> T executeAtomically(Atomic<T> atomic) throws Exception;
    <T> T executeAtomically(RetryPolicy retryPolicy, Atomic<T> atomic) throws Exception;
    
    /**
     * This works through the instance itself, unlike Platform.executeAsync, which installs a given
     * context on a pooled thread.
     */
    void executeAsync(final Runnable runnable);

    <T> T execute(Callable<T> callable) throws Exception;        
    
    <T> T execute(Callable<T> callable, boolean readonly) throws Exception;
    
    <T> T executeAsUser(int userId, Callable<T> callable) throws Exception;
    
    long generateID();    
}
