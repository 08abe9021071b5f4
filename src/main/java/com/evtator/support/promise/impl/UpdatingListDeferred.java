package com.evtator.support.promise.impl;

import com.evtator.support.promise.ListUpdates;

import java.util.List;

/**
 * DefaultDeferred with support for indexed updates of the list
 */
public class UpdatingListDeferred<D, P, N> extends
		DefaultUpdatingDeferred<java.util.List<D>, ListUpdates<D>, P, N> {

	/**
	 * Collects list changes until sendCurrentUpdates sends them as one batch.
	 */
	private ListUpdatesImpl<D> unsentUpdates = new ListUpdatesImpl<D>();

	/**
	 * Constructs a new UpdatingListDeferred object
	 */
	public UpdatingListDeferred() {
		this(new DefaultPromiseUpdate<List<D>, ListUpdates<D>, P, N>());
	}

	/**
	 * Creates a new UpdatingListDeferred object
	 * 
	 * @param promise
	 *            the promise updated by this deferred
	 */
	public UpdatingListDeferred(DefaultPromiseUpdate<List<D>, ListUpdates<D>, P, N> promise) {
		super(promise);
	}

	/**
	 * Adds results to the list
	 * 
	 * @param results
	 *            new result entries
	 * @param insertAtIndex
	 *            Index where the update is applied.
	 * @param newIndex
	 *            the new index passed along with the update
	 */
	public void addResults(List<D> results, int insertAtIndex, int newIndex) {
		// When checkStateOKForUpdates returns false, the change is dropped, not held for later.
		if (checkStateOKForUpdates()) {
			unsentUpdates.appendAdditionUpdate(results, insertAtIndex, newIndex);
		}
	}

	/**
	 * Delete the entries between the given indices
	 */
	public void deleteResults(int fromIndex, int toIndex) {
		if (checkStateOKForUpdates()) {
			unsentUpdates.appendDeletionUpdate(fromIndex, toIndex);
		}
	}

	/**
	 * Replaces the result list from startIndex to newIndex
	 */
	public void updateResults(List<D> updatedResults, int startIndex, int newIndex) {
		if (checkStateOKForUpdates()) {
			unsentUpdates.appendUpdateUpdate(updatedResults, startIndex, newIndex);
		}
	}

	/**
	 * moves the list items from fromIndex to toIndex to moveToIndex
	 */
	public void moveResults(int fromIndex, int toIndex, int moveToIndex) {
		if (checkStateOKForUpdates()) {
			unsentUpdates.appendMoveUpdate(fromIndex, toIndex, moveToIndex);
		}
	}

	/**
	 * sends the updates to the promise
	 */
	public void sendCurrentUpdates() {
		if (checkStateOKForUpdates()) {
			// The batch is sent even if no changes were appended.
			this.defaultPromiseUpdate().triggerUpdate(unsentUpdates);
			// A new buffer is created instead of clearing this one, because the old instance was
			// handed to the promise; later changes go into the next batch.
			this.unsentUpdates = new ListUpdatesImpl<D>();
		}
	}

}
