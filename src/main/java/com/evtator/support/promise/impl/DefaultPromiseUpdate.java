/*
 * Extends DefaultPromise with a stream of intermediate updates, each kept in a cache so a callback
 * registered later first receives every earlier update. Registration is normally closed by the
 * first update() call; startUpdateRegistration keeps it open for several callbacks until
 * endUpdateRegistration drops the cache. DefaultUpdatingDeferred.update feeds triggerUpdate, and
 * notification() passes values back to the paired deferred.
 */
package com.evtator.support.promise.impl;

import com.evtator.support.promise.DoneCallback;
import com.evtator.support.promise.FailCallback;
import com.evtator.support.promise.ProgressCallback;
import com.evtator.support.promise.PromiseUpdate;
import com.evtator.support.promise.UpdateCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/**
 * generic PromiseUpdate implementation
 *
 * by default allows a single update callback
 * updates are cached to be sent to callbacks registered later
 * use startUpdateRegistration and endUpdateRegistration to register several update callbacks
 *
 */
public class DefaultPromiseUpdate<D, U, P, N> extends DefaultPromise<D, P> implements PromiseUpdate<D, U, P, N> {

  /**
   * True only between startUpdateRegistration and endUpdateRegistration.
   */
  private boolean isRegisteringSeveralUpdates = false;
  /**
   * Null after endUpdateRegistration; from then on updates reach only callbacks already registered
   * and no new callback can be added.
   */
  private List<U> cachedUpdates = new CopyOnWriteArrayList<U>();
  private final List<UpdateCallback<U>> updateCallbacks = new CopyOnWriteArrayList<UpdateCallback<U>>();

  @Override
  public PromiseUpdate<D, U, P, N> then(DoneCallback<D> doneCallback, UpdateCallback<U> updateCallback, FailCallback failCallback, ProgressCallback<P> progressCallback) {
    done(doneCallback);
    update(updateCallback);
    fail(failCallback);
    progress(progressCallback);
    return this;
  }

  @Override
  public PromiseUpdate<D, U, P, N> then(DoneCallback<D> doneCallback, UpdateCallback<U> updateCallback, FailCallback failCallback) {
    done(doneCallback);
    update(updateCallback);
    fail(failCallback);
    return this;
  }

  @Override
  public PromiseUpdate<D, U, P, N> then(DoneCallback<D> doneCallback, UpdateCallback<U> updateCallback) {
    done(doneCallback);
    update(updateCallback);
    return this;
  }

  /**
   * In default mode the first call adds the callback if pending, replays the cache and ends
   * registration. A second call then throws, either because one callback is already stored or,
   * when the first was not stored because the promise had completed, because the cache is null.
   */
  @Override
  public PromiseUpdate<D, U, P, N> update(UpdateCallback<U> updateCallback) {
    if (!isRegisteringSeveralUpdates && updateCallbacks.size()!=0) {
      throw new IllegalStateException("By default, only one updateCallback can be registered. Use startUpdateRegistration() and endUpdateRegistration() to register several callbacks.");
    }
    synchronized (this) {
      if (cachedUpdates==null) {
        throw new IllegalStateException("Cannot register updateCallbacks after endUpdateRegistration was called.");
      }
      if (isPending()) {
        updateCallbacks.add(updateCallback);
      }
      sendUpdatesToCallback(updateCallback, cachedUpdates);
    }
    if (!isRegisteringSeveralUpdates) {
      endUpdateRegistration();          // just one updateCallback is considered by default
    }
    return this;
  }

    /**
     * Replays cached updates in arrival order, reading the cachedUpdates field; update() passes
     * that same list.
     */
    protected void sendUpdatesToCallback(UpdateCallback<U> updateCallback, List<U> updates) {
        for (U update : cachedUpdates) {
            updateCallback.onUpdate(update);
        }
    }

    @Override
    public PromiseUpdate<D, U, P, N> notification(N notification) {
        ((DefaultUpdatingDeferred<D, U, P, N>) deferred).triggerNotification(notification);
        return this;
    }

    @Override
    public void endUpdateRegistration() {
        synchronized (this) {
            cachedUpdates = null;   // the cache is released under the lock, as update() and triggerUpdate() check it there
        }
        // Back to single-callback mode, though with the cache gone any further update() call
        // throws.
        isRegisteringSeveralUpdates = false;
    }

    @Override
    public void startUpdateRegistration() {
        isRegisteringSeveralUpdates = true;     // must be used before the first update() or triggerUpdate() call
    }


    @SuppressWarnings("squid:S1181")                            // exceptions are logged
    protected void triggerUpdate(U updateData) {
    synchronized (this) {
      if (!isPending()) {
        return;
      }
    }
        if (cachedUpdates != null) {
            synchronized (this) {
                if (cachedUpdates != null) {
                    cachedUpdates.add(updateData);
                }
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("triggered Update on " + updateCallbacks.size() + " callback(s), with update " + updateData);
        }
        for (UpdateCallback<U> callback : updateCallbacks) {
            try {
                callback.onUpdate(updateData);
            } catch (Exception e) {
                logger.log(Level.WARNING, "exception received while calling update callback "
                                          + callback + " with update " + updateData, e);
            }
        }
    }
}
