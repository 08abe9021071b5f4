/*
 * Gives TransactionResource a do-nothing version of every phase and notification, so a subclass
 * overrides only the calls it needs.
 */
package com.evtator.support.transaction;

public class TransactionResourceImpl implements TransactionResource {


	// general stuff
	public String getName() {
		// The fully qualified runtime class name, so getResource(String) finds a subclass by that
		// name.
		return getClass().getName();
	}

	public void begin() throws Exception {
	}

	public void end() throws Exception {
	}

	public void prepare() throws Exception {
	}

	public void commit() throws Exception {
	}

	public void rollback() throws Exception {
	}

	public void cancel() throws Exception {
	}

	public void beforeCompletion() {
	}

	public void afterCommit(int state) {
	}

	public void afterCompletion(int state, Throwable throwable) {
	}

	public void afterCompletion2(int state, Throwable throwable) {
	}


}
