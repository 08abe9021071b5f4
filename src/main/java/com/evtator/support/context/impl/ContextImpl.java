/*
 * Implements a chain of contexts in which each node points to a parent and may hold its own
 * TransactionContext. Transaction, locale and user id come from the nearest node that has a
 * transaction context, and services, cancellation and access notes are delegated up the chain. The
 * protected execute, executeAsync, executeAtomically and executeAsUser overloads climb through
 * ContextImpl parents while carrying the context that made the first call. A context with no
 * ContextImpl parent throws IllegalStateException from these unless a subclass overrides them. All
 * instances share one static counter that hands out ids.
 */
package com.evtator.support.context.impl;

import com.evtator.model.corpus.impl.Party;
import com.evtator.support.cache.CacheService;
import com.evtator.support.context.Context;
import com.evtator.support.service.ServiceContext;
import com.evtator.support.transaction.Atomic;
import com.evtator.support.transaction.RetryPolicy;
import com.evtator.support.transaction.TransactionContext;
import com.evtator.support.util.logging.ContextLogger;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public class ContextImpl implements Context {

    /**
     * Shared by every instance and thread; getAndIncrement hands out 2, 3, 4 and so on, with no
     * repeats within one JVM.
     */
    private static final AtomicLong idCounter = new AtomicLong(2);

    protected final Context parentContext;
    protected final TransactionContext transactionContext;
    protected final Logger logger;


    public ContextImpl(Context parentContext, TransactionContext transactionContext, Logger logger) {
        // Public constructors require a parent; a parentless context can only come from the
        // protected no-argument constructor.
        if (parentContext == null) {
            throw new NullPointerException("Cannot create a context with no parent.");
        }

        this.parentContext = parentContext;
        this.transactionContext = transactionContext;

        // The logger is taken from the argument if given, otherwise from the parent, and otherwise
        // a new one is made for the runtime class, so this.logger is never null.
        Logger myLogger = logger;
        if (myLogger == null) {
            myLogger = parentContext.getLogger();
            if (myLogger == null) {
                myLogger = ContextLogger.getLogger(getClass());
            }
        }
        this.logger = myLogger;

        // Warns when the new transaction's user differs from the user of the nearest own
        // transaction context up the ContextImpl chain; ids of 1 or below are not compared. For
        // example, parent user 5 and new user 7 log "from user 5 to user 7", while a parent user
        // of 1 logs nothing.
        if (transactionContext != null && transactionContext.getUserId() > 1) {
            if (parentContext instanceof ContextImpl) {
                TransactionContext parentTransactionContext = ((ContextImpl) parentContext).getOwnTransactionContext();
                // The identity check skips the case where the same transaction context is passed
                // down again.
                if (parentTransactionContext != transactionContext
                        && parentTransactionContext != null
                        && parentTransactionContext.getUserId() > 1
                        && transactionContext.getUserId() != parentTransactionContext.getUserId()) {
                    this.logger.warning("Switching context from user " + parentTransactionContext.getUserId() + " to user " + transactionContext.getUserId());
                }
            }
        }
    }


    public ContextImpl(Context parentContext, TransactionContext transactionContext) {
        this(parentContext, transactionContext, null);
    }


    /**
     * A root context: methods that dereference parentContext, such as getService, getLocale,
     * isCancelled and noteAccess, need overriding in the subclass that uses this constructor.
     */
    protected ContextImpl() {
        this.parentContext = null;
        this.transactionContext = null;
        this.logger = ContextLogger.getLogger(getClass());
    }


    public Context getParentContext() {
        return parentContext;
    }


    /**
     * Only the context at the top of the chain actually resolves services; every other node
     * forwards the request.
     */
    public <S> S getService(Class<S> serviceClass) {
        return parentContext.getService(serviceClass);
    }


    /**
     * Recurses to the topmost ContextImpl, which must override this method to store the service; a
     * parent that is not a ContextImpl raises IllegalStateException.
     */
    protected <S> void setService(Class<S> serviceClass, S service) {
        if (parentContext instanceof ContextImpl) {
            ((ContextImpl) parentContext).setService(serviceClass, service);
            return;
        }

        throw new IllegalStateException("Cannot set service " + serviceClass + ": unknown parentContext " + parentContext.getClass());
    }


    /**
     * Returns the nearest non-null transaction context along any kind of parent, or null at the
     * root when none is set.
     */
    public TransactionContext getTransactionContext() {
        if (transactionContext != null) {
            return transactionContext;
        }

        if (parentContext != null) {
            return parentContext.getTransactionContext();
        }

        return null;
    }


    /**
     * Unlike getTransactionContext, this stops at the first parent that is not a ContextImpl and
     * then returns null; the constructor uses it for the user-switch warning.
     */
    private TransactionContext getOwnTransactionContext() {
        if (transactionContext != null) {
            return transactionContext;
        }

        if (parentContext instanceof ContextImpl) {
            return ((ContextImpl) parentContext).getOwnTransactionContext();
        }

        return null;
    }


    /**
     * Read from the thread's ServiceContext, not from this chain, so two contexts on the same
     * thread report the same name.
     */
    public String getTransactionName() {
        ServiceContext serviceContext = ServiceContext.getServiceContext();
        if (serviceContext != null) {
            return serviceContext.getTransactionName();
        }
        return null;
    }


    /**
     * The base version ignores namespace and parameters and echoes the key.
     */
    public String localize(String namespace, String key, Object... parameters) {
        return key;
    }


    public String localize2(String defaultMessage, String namespace, String key, Object... parameters) {
        String message = localize(namespace, key, parameters);
        // A result that is null or equal to the key counts as untranslated; with the base
        // localize, localize2("Hi", ns, "k") always returns "Hi".
        if (message == null || message.equals(key)) {
            message = defaultMessage;
        }
        return message;
    }


    /**
     * Only this node's own field is checked here; the parent applies the same rule in turn, so the
     * nearest transaction context supplies the locale.
     */
    public Locale getLocale() {
        if (transactionContext != null) {
            return transactionContext.getLocale();
        }

        return parentContext.getLocale();
    }


    public Logger getLogger() {
        return logger;
    }


    public int getUserID() {
        if (transactionContext != null) {
            return transactionContext.getUserId();
        }

        return parentContext.getUserID();
    }


    public long getUserAssetID() throws Exception {
        int userID = getUserID();
        // A negative user id is treated as having no login; for example, -1 throws, while 0 goes
        // on to the cache lookup.
        if (userID < 0) {
            throw new Exception("TransactionContext is not set. Not logged in?");
        }

        // The party is looked up in the cache by its primary key built from the user id, and a
        // missing entry throws.
        CacheService cs = getService(CacheService.class);
        Party party = cs.getEntry(Party.newPk(userID));

        if (party == null) {
            throw new Exception("Party not found with user id " + userID);
        }
        // Asset ids of zero or below are all reported as 0.
        if (party.getPartyAssetId() > 0) {
            return party.getPartyAssetId();
        }

        return 0;
    }


    public long generateID() {
        return idCounter.getAndIncrement();
    }


    public boolean isCancelled() {
        return parentContext.isCancelled();
    }


    public void noteAccess() {
        parentContext.noteAccess();
    }


    /**
     * The public final entry points pass this as the originating context, so the ancestor that
     * runs the task still sees the caller's transaction and user.
     */
    public final <T> T executeAtomically(Atomic<T> task) throws Exception {
        return executeAtomically(this, Atomic.DEFAULT_RETRY_POLICY, task);
    }


    public final <T> T executeAtomically(RetryPolicy retryPolicy, Atomic<T> task) throws Exception {
        return executeAtomically(this, retryPolicy, task);
    }


    public final void executeAsync(Runnable runable) {
        executeAsync(this, runable);
    }


    public final <T> T execute(Callable<T> callable) throws Exception {
        return execute(this, callable, false);
    }


    public final <T> T execute(Callable<T> callable, boolean forceNewTransaction) throws Exception {
        return execute(this, callable, forceNewTransaction);
    }


    public final <T> T executeAsUser(int userID, Callable<T> callable) throws Exception {
        return executeAsUser(this, userID, callable);
    }


    /**
     * Each node forwards to its parent with the original context unchanged, so only an overriding
     * subclass at the top runs the task.
     */
    protected <T> T executeAtomically(Context context, RetryPolicy retryPolicy, Atomic<T> task) throws Exception {
        if (parentContext instanceof ContextImpl) {
            return ((ContextImpl) parentContext).executeAtomically(context, retryPolicy, task);
        }
        throw new IllegalStateException(getClass() + " needs a ContextImpl as a parent to call executeAtomically");
    }


    protected void executeAsync(Context context, Runnable runable) {
        if (parentContext instanceof ContextImpl) {
            ((ContextImpl) parentContext).executeAsync(context, runable);
        } else {
            throw new IllegalStateException(getClass() + " needs a ContextImpl as a parent to call executeAsync");
        }
    }


    protected <T> T execute(Context context, Callable<T> callable, boolean forceNewTransaction) throws Exception {
        if (parentContext instanceof ContextImpl) {
            return ((ContextImpl) parentContext).execute(context, callable, forceNewTransaction);
        }
        throw new IllegalStateException(getClass() + " needs a ContextImpl as a parent to call execute");
    }


    /**
     * Unlike the other dispatch methods this one is public, yet it climbs the chain in the same
     * way.
     */
    public <T> T executeAsUser(Context context, int userID, Callable<T> callable) throws Exception {
        if (parentContext instanceof ContextImpl) {
            return ((ContextImpl) parentContext).executeAsUser(context, userID, callable);
        }
        throw new IllegalStateException(getClass() + " needs a ContextImpl as a parent to call executeAsUser");
    }


    /**
     * The base version installs nothing and returns null as the restore token; unsetThreadLocalTM
     * ignores its argument.
     */
    public Object setThreadLocalTM() {
        return null;
    }

    public void unsetThreadLocalTM(Object oldTM) {
    }
}
