/*
 * Delivers done, progress and update values for each promise asynchronously, one at a time and in
 * the order they were dispatched. Each dispatch method wraps its value in a holder object and
 * appends it to that promise's queue under the dispatcher's lock. scheduleSendUdpate submits a
 * SendDataTask only when the promise is not already marked in runningPromises. The task takes one
 * item per run and resubmits itself while items remain. Once a done item has been delivered and
 * the queue is empty, the task cancels the promise. Fail notifications skip the queue and go
 * straight to the executor as a SendFailTask.
 */
package com.evtator.support.promise.impl;

import com.evtator.support.promise.DoneCallback;
import com.evtator.support.promise.FailCallback;
import com.evtator.support.promise.UpdateCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dispatches data for a promise. Ensures that all updates are send to the promise in the order they
 * have been created and ensures thread safety.
 */
public class PromiseDataDispatcher {

	/**
	 * When doneCallback is set, the task hands the value to it and the promise's own done trigger
	 * is not called.
	 */
	private static class DoneObject<D> {
		D done;
		DoneCallback<D> doneCallback;

		public DoneObject(D done) {
			this(done, null);
		}

		public DoneObject(D done, DoneCallback<D> doneCallback) {
			this.done = done;
			this.doneCallback = doneCallback;
		}

	}

	private static class ProgressObject<P> {
		P progress;

		public ProgressObject(P progress) {
			this.progress = progress;
		}

	}

	/**
	 * The task delivers the list one element at a time in list order, to updateCallback if it is
	 * set and otherwise to the promise.
	 */
	private static class UpdateObject<U> {
		List<U> update;
		UpdateCallback<U> updateCallback;

		public UpdateObject(List<U> update, UpdateCallback<U> updateCallback) {
			this.update = update;
			this.updateCallback = updateCallback;
		}

		/**
		 * A null update becomes an empty list, so the queued item takes a turn but delivers
		 * nothing.
		 */
		public UpdateObject(U update) {
			if (update == null) {
				this.update = new ArrayList<U>(0);
			} else {
				this.update = new ArrayList<U>(1);
				this.update.add(update);
			}
			this.updateCallback = null;
		}
	}

	/**
	 * Queues are created on first dispatch for a promise and dropped by cancelPromise, so a later
	 * dispatch starts a fresh queue.
	 */
	private final Map<AsyncPromiseUpdate, Queue<Object>> promiseQueues = new ConcurrentHashMap<AsyncPromiseUpdate, Queue<Object>>();
	/**
	 * This set is a plain HashSet, so every read and write of it happens while holding the
	 * dispatcher's monitor.
	 */
	private final Set<AsyncPromiseUpdate> runningPromises = new HashSet<AsyncPromiseUpdate>();

	private final ThreadPoolExecutor executor;
	private final Logger logger;

	public PromiseDataDispatcher(ThreadPoolExecutor executor, Logger logger) {
		super();
		this.executor = executor;
		this.logger = logger;
	}

	public void shutdown() {
		this.executor.shutdown();
	}

	public <D, U, P, N> void dispatchUpdate(AsyncPromiseUpdate<D, U, P, N> promise, U update) {
		dispatchData(promise, new UpdateObject<U>(update));
	}

	public <D, U, P, N> void dispatchDone(AsyncPromiseUpdate<D, U, P, N> promise, D done) {
		dispatchData(promise, new DoneObject<D>(done));
	}

	public <D, U, P, N> void dispatchProgress(AsyncPromiseUpdate<D, U, P, N> promise, P progress) {
		dispatchData(promise, new ProgressObject<P>(progress));
		
	}

	public <D, U, P, N> void dispatchFail(AsyncPromiseUpdate<D, U, P, N> promise, Throwable t) {
		// Cancelling first throws away updates or done values still queued, so they are not
		// delivered alongside the failure.
		cancelPromise(promise);
		executor.submit(new SendFailTask<D, U, P, N>(promise, t));
	}

	public <D, U, P, N> void dispatchUpdate(AsyncPromiseUpdate<D, U, P, N> promise, UpdateCallback<U> callback,
			List<U> update) {
		// An empty list is ignored, so no task is scheduled for it.
		if (update.size() > 0) {
			dispatchData(promise, new UpdateObject<U>(update, callback));
		}
	}

	public <D, U, P, N> void dispatchDone(AsyncPromiseUpdate<D, U, P, N> promise, DoneCallback<D> callback, D done) {
		dispatchData(promise, new DoneObject<D>(done, callback));
	}

	public <D, U, P, N> void dispatchFail(AsyncPromiseUpdate<D, U, P, N> promise, FailCallback callback, Throwable t) {
		// Unlike the two-argument dispatchFail, this leaves queued items for the promise in place.
		executor.submit(new SendFailTask<D, U, P, N>(promise, callback, t));
	}

	@SuppressWarnings("unchecked")
	public synchronized <D, U, P, N> void cancelPromise(AsyncPromiseUpdate<D, U, P, N> promise) {
		Queue<Object> q = promiseQueues.get(promise);
		if (q != null) {
			q.clear();
			promiseQueues.remove(promise);
		}
		runningPromises.remove(promise);
	}

	@SuppressWarnings("unchecked")
	private <D, U, P, N> void dispatchData(AsyncPromiseUpdate<D, U, P, N> promise, Object data) {
		Queue<Object> queue;
		// Lookup, creation and add happen as one locked step, so two concurrent dispatches for the
		// same promise cannot each create their own queue.
		synchronized (this) {
			queue = promiseQueues.get(promise);
			if (queue == null) {
				queue = new ConcurrentLinkedQueue<Object>();
				promiseQueues.put(promise, queue);
			}
			queue.add(data);
		}
		scheduleSendUdpate(promise, queue);
	}

	private class SendDataTask<D, U, P, N> implements Callable<Void> {

		AsyncPromiseUpdate<D, U, P, N> promise;
		Queue<Object> queue;

		public SendDataTask(AsyncPromiseUpdate<D, U, P, N> promise, Queue<Object> queue) {
			super();
			this.promise = promise;
			this.queue = queue;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Void call() throws Exception {
			try {
				// Only one item is handled per run, and resubmitting lets tasks for other promises
				// share the executor between items.
				Object data = queue.poll();
				boolean cancelPromiseIfEmpty = false;
				if (data != null) {
					if (data instanceof DoneObject<?>) {
						DoneObject<D> doneObject = (DoneObject<D>) data;
						if (doneObject.doneCallback != null) {
							doneObject.doneCallback.onDone(doneObject.done);
						} else {
							promise.syncTriggerDone(doneObject.done);
						}
						// A done item ends the promise once its queue drains, which releases its
						// queue and running mark.
						cancelPromiseIfEmpty = true;
					}
					else if (data instanceof ProgressObject<?>) {
						ProgressObject<P> progressObject = (ProgressObject<P>) data;
						promise.syncTriggerProgress(progressObject.progress);
					} else {
						UpdateObject<U> updateObject = (UpdateObject<U>) data;
						if(updateObject.updateCallback!=null) {
							for(U upd: updateObject.update) {
								updateObject.updateCallback.onUpdate(upd);
							}
						} else {
							for(U upd: updateObject.update) {
								promise.syncTriggerUpdate(upd);
							}
						}
					}
				}
				if (!queue.isEmpty()) {
					executor.submit(this);
				} else {
					// The queue is checked again under the lock because a dispatch may have added
					// an item since the check above. That dispatch saw the promise marked running
					// and submitted no task, so clearing the mark here without the recheck would
					// leave its item undelivered.
					synchronized (PromiseDataDispatcher.this) {
						if (queue.isEmpty()) {
							if(cancelPromiseIfEmpty) {
								cancelPromise(promise);
							} else {
								runningPromises.remove(promise);
							}
						} else {
							executor.submit(this);
						}
					}
				}
			} catch (Exception e) {
				// The item that threw has already been polled and is lost, but the remaining items
				// are still delivered.
				logger.log(Level.WARNING, "PromiseDataDispatcher: Exception while sending data to the promise", e);
				synchronized (PromiseDataDispatcher.this) {
					if (queue.isEmpty()) {
						runningPromises.remove(promise);
					} else {
						executor.submit(this);
					}
				}
			}
			return null;
		}

	}

	private class SendFailTask<D, U, P, N> implements Callable<Void> {

		AsyncPromiseUpdate<D, U, P, N> promise;
		Throwable exception;
		FailCallback callback;

		public SendFailTask(AsyncPromiseUpdate<D, U, P, N> promise, Throwable exception) {
			this(promise, null, exception);
		}

		public SendFailTask(AsyncPromiseUpdate<D, U, P, N> promise, FailCallback callback, Throwable exception) {
			super();
			this.promise = promise;
			this.exception = exception;
			this.callback = callback;
		}

		@Override
		public Void call() throws Exception {
			try {
				// A supplied callback receives the failure instead of the promise's fail trigger.
				if (callback != null) {
					callback.onFail(exception);
				} else {
					promise.syncTriggerFail(exception);
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "PromiseDataDispatcher: Exception while sending Fail to the promise", e);
			}
			return null;
		}

	}

	private <D, U, P, N> void scheduleSendUdpate(AsyncPromiseUpdate<D, U, P, N> promise, Queue<Object> queue) {
		synchronized (this) {
			// An item added while a task is running is picked up by that task, so each promise
			// gets at most one new task from here.
			if (runningPromises.contains(promise)) {
				return;
			} else {
				runningPromises.add(promise);
			}
		}
		SendDataTask<D, U, P, N> updateTask = new SendDataTask<D, U, P, N>(promise, queue);
		executor.submit(updateTask);
	}
}
