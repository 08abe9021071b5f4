/*
 * Coordinates a list of TransactionResource objects through the phases begin, end, prepare,
 * commit, rollback and cancel, with an AtomicInteger holding the state as one of
 * TransactionManager's STATE_ constants. Each phase method checks and switches the state with
 * compareAndSet, then calls the matching method on each enlisted resource in list order.
 * commitStep runs prepareStep when needed, and prepareStep runs end when needed, so commit may
 * follow begin directly. Commit, rollback and cancel all finish in endTransaction, which sends
 * completion notifications, keeps only resources marked PersistentTransactionResource, resets the
 * state and optionally calls close.
 */
package com.evtator.support.transaction;

import com.evtator.support.util.logging.ContextLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base transaction manager, manages solely the registered resources. If there is really a transaction involved must be decided by derived classes.
 *
 */
public
abstract class TransactionManagerImpl
    implements TransactionManager {

	/*
	RESOURCES
	*/
    protected Vector<TransactionResource> resources;
    /**
     * Filled by delistResource; endTransaction keeps only its persistent entries, and close
     * empties it.
     */
    protected final Vector<TransactionResource> delistedResources = new Vector<TransactionResource>();

	/*
    ATTRIBUTE
	*/
    protected TransactionContext transactionContext;

	/*
	STATUS
	*/
	protected AtomicInteger status;

	/**
	 * flag (just a hint for the transaction implementation) to indicate if close() must be called explicitly or if close() is invoked with
	 * commit / rollback
	 * default true.
	 */
	protected boolean autoClose;

	protected Logger logger = ContextLogger.getLogger(TransactionManager.class);

    /**
     * Constructor.
     */
    public TransactionManagerImpl() {
		// A Vector, so a single add, remove or get is synchronized; the lookups below that need
		// several steps also lock on this list.
		resources = new Vector<TransactionResource>();
		transactionContext = new TransactionContext();
		status = new AtomicInteger(STATE_INACTIVE);
		autoClose = true;
    }


	/*
	CONFIGURATION
	*/


	@Override
	public boolean getAutoClose() {
		return autoClose;
	}

	@Override
	public void setAutoClose(boolean autoClose) {
		this.autoClose = autoClose;
	}

    /*
	STATUS
	*/

	public int getStatus() {
		return status.get();
	}

	public void setActive() {
		// Only INACTIVE becomes ACTIVE; from any other state nothing changes and nothing is
		// reported.
		status.compareAndSet(STATE_INACTIVE, STATE_ACTIVE);
	}

	public void setInactive() {
		status.compareAndSet(STATE_ACTIVE, STATE_INACTIVE);
	}

	public boolean isDone() {
		// INACTIVE counts as done, and endTransaction sets INACTIVE after commit or rollback, so a
		// finished transaction usually reports true through that state.
		return status.get() == STATE_COMMITTED || status.get() == STATE_CANCELED || status.get() == STATE_ROLLED_BACK || status.get() == STATE_INACTIVE;
	}

	/*
	RESOURCES
	*/

	@Override
	public void enlistResource(TransactionResource resource) {
		// A canceling or canceled transaction refuses new resources: the resource is cancelled
		// first, a failure of that is only logged, and then IllegalArgumentException is thrown.
		if (status.get() == STATE_CANCELING || status.get() == STATE_CANCELED) {
			try {
				resource.cancel();
			} catch (Exception e) {
				logger.log(Level.WARNING, "failed to cancel refused resource", e);
			}
			throw new IllegalArgumentException("resource refused due to status: " + stateName[status.get()]);
		}

		this.resources.add(resource);
	}

	public void delistResource(TransactionResource resource) {
		synchronized (resources) {
			resources.remove(resource);
			// A null argument still goes to remove but is not recorded as delisted.
			if (resource != null)
				delistedResources.add(resource);
		}
	}

	public TransactionResource getResource(String type) {
		synchronized (resources) {
			for (int i = 0; i < resources.size(); i++) {
				TransactionResource resource = resources.get(i);
				// Matches on getName(), which for TransactionResourceImpl is the class name; the
				// first match in list order wins and null entries are skipped.
				if (resource != null && type.equals(resource.getName())) {
					return resource;
				}
			}
			return null;
		}
	}

	public <T extends TransactionResource> T getResourceOrCreate(String type, ResourceSupplier<T> supplier)
	{
		synchronized (resources) {
			for (int i = 0; i < resources.size(); i++) {
				TransactionResource resource = resources.get(i);
				if (resource != null && type.equals(resource.getName())) {
					return (T) resource;
				}
			}
			// Creation and enlisting happen under the lock on resources, so two concurrent calls
			// for the same name end up with one instance; enlistResource still throws here if the
			// transaction is canceling.
			T newResource = supplier.createResource();
			enlistResource(newResource);
			return newResource;
		}
	}

	public <T> List<T> getResources(Class<T> type) {
		synchronized (resources) {
			List<T> result = new ArrayList<>();
			for (int i = 0; i < resources.size(); i++) {
				TransactionResource resource = resources.get(i);
				// isAssignableFrom also matches subclasses and implementers, e.g.
				// getResources(TransactionResource.class) returns every non-null entry.
				if (resource != null && type.isAssignableFrom(resource.getClass())) {
					result.add((T)resource);
				}
			}
			return result;
		}
	}

	/*
	CONTEXT
	*/

	public TransactionContext getTransactionContext() {
		return transactionContext;
	}

	public void setTransactionContext(TransactionContext transactionContext) {
		this.transactionContext = transactionContext;
	}

	/*
	TRANSACTION RESOURCE NOTIFICATIONS
	*/
	private void notifyBeforeCompletion() {
		// Each exception is logged and swallowed, so every resource is notified and the prepare
		// loop still runs.
		for (int i = 0; i < resources.size(); i++) {
			TransactionResource resource = resources.get(i);
			try {
				resource.beforeCompletion();
			} catch (Throwable e) {
				logger.log(Level.WARNING, "Ignored error in before completion notification", e);
			}
		}
	}

	/**
	 * Iterates the copy passed in because endTransaction rebuilds the resources field right after
	 * this call.
	 */
	private void notifyAfterCompletion(Vector<TransactionResource> resources, int state, Throwable te) {
		for (int i = 0; i < resources.size(); i++) {
			TransactionResource resource = resources.elementAt(i);
			try {
				resource.afterCompletion(state, te);
			} catch (Throwable e) {
				logger.log(Level.WARNING, "Ignored error in after completion notification", e);
			}
		}
	}

	private void notifyAfterCompletion2(Vector<TransactionResource> resources, int state, Throwable te) {
		for (int i = 0; i < resources.size(); i++) {
			TransactionResource resource = resources.elementAt(i);
			try {
				resource.afterCompletion2(state, te);
			} catch (Throwable e) {
				logger.log(Level.WARNING, "Ignored error in after completion notification", e);
			}
		}
	}

	/*
	PHASE CONTROL
	*/

	public void begin() throws Exception {
		// begin is allowed from INACTIVE, ACTIVE or ENDED; evaluation stops at the first
		// compareAndSet that succeeds.
		if (!status.compareAndSet(STATE_INACTIVE, STATE_BEGINNING) && !status.compareAndSet(STATE_ACTIVE, STATE_BEGINNING) && !status.compareAndSet(STATE_ENDED, STATE_BEGINNING))
			throw new IllegalStateException("unexpected status for begin: " + stateName[status.get()]);

		for (int i = 0; i < resources.size(); i++) {
			TransactionResource resource = resources.get(i);
			// A resource exception propagates with the state left at BEGINNING, where end and
			// prepareStep fail and only rollback or cancel move on.
			resource.begin();
		}
		status.set(STATE_BEGUN);
	}

	public void end()
		throws RollbackException, TransactionException {
		if (!status.compareAndSet(STATE_BEGUN, STATE_ENDING))
			throw new IllegalStateException("unexpected status for end: " + stateName[status.get()]);
		try {
			for (int i = 0; i < resources.size(); i++) {
				TransactionResource resource = resources.get(i);
				resource.end();
			}
			status.set(STATE_ENDED);
		} catch (Throwable e) {
			logger.log(Level.WARNING, "Error in end phase, performing rollback", e);
			// On any resource failure the transaction is rolled back before the RollbackException
			// is thrown; if rollback itself throws TransactionException, that exception propagates
			// instead.
			rollback(e);
			RollbackException re = new RollbackException(e.getMessage());
			re.initCause(e);
			throw re;
		}
	}

	public void prepareStep() throws RollbackException, TransactionException {
		if (status.get() == STATE_COMMITTING || status.get() == STATE_COMMITTED
				|| status.get() == STATE_CANCELING || status.get() == STATE_CANCELED
				|| status.get() == STATE_ROLLING_BACK || status.get() == STATE_ROLLED_BACK) {
			throw new IllegalStateException("unexpected status for commitStep: " + stateName[status.get()]);
		}

		// if: status STATE_INACTIVE is used for transactions without resources
		if (!status.compareAndSet(STATE_INACTIVE, STATE_PREPARING) && !status.compareAndSet(STATE_ACTIVE, STATE_PREPARING) && !status.compareAndSet(STATE_ENDED, STATE_PREPARING)) {
			// this is applied when end was forgotten to call
			end();
			// Reached from BEGUN, where end() leads to ENDED; from states like BEGINNING or
			// PREPARED end() has already thrown IllegalStateException.
			if (!status.compareAndSet(STATE_ENDED, STATE_PREPARING))
				throw new IllegalArgumentException("unexpected status for prepareStep: " + stateName[status.get()]);
		}

		// Every resource gets beforeCompletion before any prepare, and errors there do not stop
		// preparing.
		notifyBeforeCompletion();

		int i = 0;
		try {
			for (; i < resources.size(); i++) {
				TransactionResource resource = resources.get(i);
				resource.prepare();
			}
			status.set(STATE_PREPARED);
		} catch (Throwable e) {
			logger.log(Level.WARNING, "Error in prepare phase, performing rollback", e);
			rollback(e);
			// The rollback has already finished the transaction; RollbackException(e) carries the
			// message and cause of the failing prepare.
			throw new RollbackException(e);
		}
	}

	/**
	 * Shared ending of commitStep, rollback and cancel. Example: with resources [A, P] where only
	 * P is persistent, A and P get afterCompletion with the final state; then the list becomes
	 * [P], the state becomes INACTIVE unless CANCELED, and only P gets afterCompletion2, still
	 * with the saved final state rather than INACTIVE.
	 */
	private void endTransaction(Throwable cause, TransactionException te, boolean close) throws TransactionException {
		// status is not persistent anymore, so change resources list after status has changed
		Vector<TransactionResource> savedResources = new Vector(resources);
		Vector<TransactionResource> savedDelistedResources = new Vector(delistedResources);
		// Captured before the reset below so both notification rounds report the outcome, not
		// INACTIVE.
		int savedStatus = status.get();
		notifyAfterCompletion(savedResources, savedStatus, cause);

		// remove non persistent resources from persistent transaction descriptor
		resources.clear();
		for (TransactionResource resource : savedResources) {
			if (resource instanceof TransactionResource.PersistentTransactionResource) {
				resources.add(resource);
			}
		}
		delistedResources.clear();
		for (TransactionResource resource : savedDelistedResources) {
			if (resource instanceof TransactionResource.PersistentTransactionResource) {
				delistedResources.add(resource);
			}
		}

		// s.a. reset
		if (status.get() != STATE_CANCELED) {
			// Returning to INACTIVE lets the same manager begin again; a canceled manager stays
			// CANCELED and keeps refusing enlistResource and begin.
			status.set(STATE_INACTIVE);
		} // else status is kept

		savedResources = new Vector(resources);
		notifyAfterCompletion2(savedResources, savedStatus, cause);

		// close empties both lists, persistent entries included, and runs before any pending
		// TransactionException is thrown.
		if ( close ) close();

		if (te != null)
			throw te;
	}
	
	public void commitStep() throws RollbackException, TransactionException {

		if (status.get() == STATE_COMMITTING || status.get() == STATE_COMMITTED
				|| status.get() == STATE_CANCELING || status.get() == STATE_CANCELED
				|| status.get() == STATE_ROLLING_BACK || status.get() == STATE_ROLLED_BACK) {
			throw new IllegalStateException("unexpected status for commitStep: " + stateName[status.get()]);
		}

		// Only PREPARED goes straight to COMMITTING; other allowed states pass through prepareStep
		// and, from BEGUN, end.
		if (!status.compareAndSet(TransactionManager.STATE_PREPARED, TransactionManager.STATE_COMMITTING)) {
			// this is applied when prepare was forgotten to call
			prepareStep();
			if (!status.compareAndSet(STATE_PREPARED, STATE_COMMITTING)) {
				throw new IllegalStateException("unexpected status for commitStep: " + stateName[status.get()]);
			}
		}

		TransactionException te = null;
		for (int i = 0; i < resources.size(); i++) {
			TransactionResource resource = resources.get(i);
			try {
				resource.commit();
			} catch (Throwable e) {
				// UNKNOWN makes the compareAndSet to COMMITTED fail, so afterCommit and the
				// completion calls see UNKNOWN; later resources are still committed and only the
				// first error is kept.
				status.set(STATE_UNKNOWN);
				if (te == null) {
					te = new TransactionException(e.getMessage());
					te.initCause(e);
				}
				logger.log(Level.WARNING, "Error in commit phase", e);
			}
		}
		status.compareAndSet(STATE_COMMITTING, STATE_COMMITTED);

		// notify all resources after commit using the resulting status
		int savedState = status.get();
		for (int i = 0; i < resources.size(); i++) {
			TransactionResource resource = resources.get(i);
			try {
				resource.afterCommit(savedState);
			} catch (Throwable e) {
				logger.log(Level.WARNING, "Error in afterCommit phase", e);
			}
		}

		// te is both the cause given to the notifications and the exception thrown; after a clean
		// commit both are null.
		endTransaction(te, te, autoClose);
	}
	public void commit() throws RollbackException, TransactionException {
		commitStep();
	}

	/**
	 * Unlike close, keeps delistedResources and forces INACTIVE even from CANCELED; the warning
	 * with a stack trace appears only when an unfinished state is reset.
	 */
	public void reset() {
		if (status.get() != STATE_INACTIVE && status.get() != STATE_COMMITTED
				&& status.get() != STATE_CANCELED && status.get() != STATE_ROLLED_BACK) {
			logger.log(Level.WARNING, "reset with status: " + stateName[status.get()], new Exception());
		}

		resources.clear();
		status.set(STATE_INACTIVE);
	}

	public void rollback(Throwable cause) throws TransactionException {
		// Only catches a transaction still inside commit, cancel or rollback, or left CANCELED;
		// after a finished commit or rollback endTransaction has set INACTIVE, so a later rollback
		// runs again over the resources still listed.
		if (status.get() == STATE_COMMITTING || status.get() == STATE_COMMITTED
				|| status.get() == STATE_CANCELING || status.get() == STATE_CANCELED
				|| status.get() == STATE_ROLLING_BACK || status.get() == STATE_ROLLED_BACK) {
			logger.log(Level.INFO, "ignoring rollback, status is: " + stateName[status.get()], new Exception());
			return;
		}

		// Accepted from every state from INACTIVE through PREPARED; with the check above, UNKNOWN
		// is the one state that reaches the warning below.
		if (!status.compareAndSet(TransactionManager.STATE_INACTIVE, TransactionManager.STATE_ROLLING_BACK)
				&& !status.compareAndSet(TransactionManager.STATE_BEGUN, TransactionManager.STATE_ROLLING_BACK)
				&& !status.compareAndSet(TransactionManager.STATE_ACTIVE, TransactionManager.STATE_ROLLING_BACK)
				&& !status.compareAndSet(TransactionManager.STATE_BEGINNING, TransactionManager.STATE_ROLLING_BACK)
				&& !status.compareAndSet(TransactionManager.STATE_ENDING, TransactionManager.STATE_ROLLING_BACK)
				&& !status.compareAndSet(TransactionManager.STATE_ENDED, TransactionManager.STATE_ROLLING_BACK)
				&& !status.compareAndSet(TransactionManager.STATE_PREPARING, TransactionManager.STATE_ROLLING_BACK)
				&& !status.compareAndSet(TransactionManager.STATE_PREPARED, TransactionManager.STATE_ROLLING_BACK)) {
			logger.log(Level.WARNING, "ignoring rollback, unexpected state: " + stateName[status.get()], new Exception());
			return;
		}

		TransactionException te = null;
		for (int i = 0; i < resources.size(); i++) {
			TransactionResource resource = resources.get(i);
			try {
				resource.rollback();
			} catch (Throwable e) {
				status.set(STATE_UNKNOWN);
				if (te == null) {
					te = new TransactionException(e.getMessage());
					te.initCause(e);
				}
				logger.log(Level.WARNING, "Error in rollback phase", e);
			}
		}
		status.compareAndSet(STATE_ROLLING_BACK, STATE_ROLLED_BACK);

		// Unlike commitStep, the original cause goes to the completion notifications, while te,
		// from a failing resource rollback, is what gets thrown.
		endTransaction(cause, te, autoClose);
	}

	public void cancel() throws TransactionException {
		if (status.get() == STATE_COMMITTING || status.get() == STATE_COMMITTED
				|| status.get() == STATE_CANCELING || status.get() == STATE_CANCELED
				|| status.get() == STATE_ROLLING_BACK || status.get() == STATE_ROLLED_BACK) {
			logger.log(Level.INFO, "ignoring cancel, status is: " + stateName[status.get()], new Exception());
			return;
		}

		// Accepts the same states as rollback, so UNKNOWN is again the one state that falls
		// through to the warning.
		if (!status.compareAndSet(TransactionManager.STATE_INACTIVE, TransactionManager.STATE_CANCELING)
				&& !status.compareAndSet(TransactionManager.STATE_BEGUN, TransactionManager.STATE_CANCELING)
				&& !status.compareAndSet(TransactionManager.STATE_ACTIVE, TransactionManager.STATE_CANCELING)
				&& !status.compareAndSet(TransactionManager.STATE_BEGINNING, TransactionManager.STATE_CANCELING)
				&& !status.compareAndSet(TransactionManager.STATE_ENDING, TransactionManager.STATE_CANCELING)
				&& !status.compareAndSet(TransactionManager.STATE_ENDED, TransactionManager.STATE_CANCELING)
				&& !status.compareAndSet(TransactionManager.STATE_PREPARING, TransactionManager.STATE_CANCELING)
				&& !status.compareAndSet(TransactionManager.STATE_PREPARED, TransactionManager.STATE_CANCELING)) {
			logger.log(Level.WARNING, "ignoring cancel, unexpected state: " + stateName[status.get()], new Exception());
			return;
		}

		TransactionException te = null;
		for (int i = 0; i < resources.size(); i++) {
			TransactionResource resource = resources.get(i);
			try {
				// Unlike commit and rollback, a failing cancel does not set UNKNOWN, so the state
				// still reaches CANCELED.
				resource.cancel();
			} catch (Throwable e) {
				if (te == null) {
					te = new TransactionException(e.getMessage());
					te.initCause(e);
				}
				logger.log(Level.WARNING, "Error in rollback phase", e);
			}
		}
		status.compareAndSet(STATE_CANCELING, STATE_CANCELED);

        // Always closes regardless of autoClose, and endTransaction leaves the state CANCELED, so
        // the manager refuses begin and new resources until reset.
        endTransaction(te, te, true);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
		// Warns, with a stack trace, only when closing in an unfinished state; the lists are
		// cleared in every case.
		if (status.get() != STATE_INACTIVE && status.get() != STATE_COMMITTED
				&& status.get() != STATE_CANCELED && status.get() != STATE_ROLLED_BACK) {
			logger.log(Level.WARNING, "close with status: " + stateName[status.get()], new Exception());
		}

		resources.clear();
		delistedResources.clear();
    }

    @Override
	protected void finalize()
	throws Exception {
		// cancel is attempted only in an unfinished state; after commit or rollback the state is
		// usually INACTIVE, so nothing happens.
		if ( ! isDone() ) {
			logger.warning("Closing active transaction in finalizer: " + this);		
			cancel();
		}
    }

}
