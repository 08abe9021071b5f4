/*
 * Tracks whether one registered service may be used and gates callers through a shared
 * synchronizer whose state is the current access count. It holds the service instance, its own
 * availability flag, the availability of the services it depends on, and whether another service
 * depends on it. Callers acquire with a bitmask of CHECK_* flags through tryAcquireSharedNanos and
 * release through releaseShared. Setters that can let a waiting acquire succeed call
 * releaseShared(0), so blocked callers re-run their checks. Availability changes also call
 * ServiceRegistry.checkDependences(), and dependencies are looked up through ServiceLocator.
 */
package com.evtator.support.service;

import com.evtator.support.util.LocalizableMessage;
import com.evtator.support.util.logging.ContextLogger;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/** A class containing a static service reference.
  * It keeps the availability of the service and of the services it depends on,
  * and controls access to the service through a shared synchronizer.
  */
public class StaticServiceRef {
    /**
     * Keyed on Service.class; only its FINEST level decides whether Sync logs, while the messages
     * themselves go to ServiceRegistry.logger.
     */
    public static Logger logger = ContextLogger.getLogger(Service.class);

    /**
     * Bit flags combined in the acquire and release argument; for example 0x01 | 0x08 = 9 requires
     * full availability and also takes one access slot.
     */
    public static final int CHECK_AVAILABLILITY         = 0x01;
    public static final int CHECK_DEPENDS_AVAILABLILITY = 0x02;
    public static final int CHECK_FOREIGN_DEPENDS       = 0x04;
    public static final int CHECK_ACCESS_COUNT          = 0x08;

    /**
     * Last value given to setState; only AVAILABLE makes the service self-available.
     */
    private StaticService.State state;

    private ServiceRef serviceRef;

    private RServiceKey rkey; // non-null for a remote service

    private StaticService  service; // the service instance implementing StaticService

    private volatile boolean isSelfAvailable;
    /**
     * Null for a remote import, and checkDependences consults it only for local services.
     */
    private ServiceKey[] dependsServices; // services we depend on
    private volatile boolean isDependencesAvailable;
    private volatile boolean isNoDependencesOnUs;
    /**
     * Enforced only by acquires that carry CHECK_ACCESS_COUNT.
     */
    private volatile int accessLimit; // -1 means unlimited
    private volatile boolean accessBlocked; // blocks acquiring with CHECK_ACCESS_COUNT

    /**
     * Its state is the number of unreleased acquires made with CHECK_ACCESS_COUNT.
     */
    private final Sync sync;

    // local service constructor
    public StaticServiceRef(ServiceKey serviceKey, StaticService service, ServiceKey[] dependsServices, int accessLimit, String description) {
        // A null rkey makes isLocal() true as long as a service is set.
        this(serviceKey, null, service, dependsServices, accessLimit, description);
    }

    // remote import constructor
    public StaticServiceRef(RServiceKey rkey, StaticService service, int accessLimit, String description) {
        // The key pairs the remote class name with this server's name; with no dependencies,
        // checkDependences always reports them available.
        this(new ServiceKey(rkey.className, ServiceLocator.getServerName()), rkey, service, null, accessLimit, description);
    }

    // private constructor
    private StaticServiceRef(ServiceKey serviceKey, RServiceKey rkey, StaticService service, ServiceKey[] dependsServices, int accessLimit, String description) {
        this.service = service;
        this.rkey = rkey;
        this.dependsServices = dependsServices;
        // Starts unavailable: isAvailable() stays false until both the self flag and the
        // dependency flag have been turned on.
        this.isSelfAvailable = false;
        this.isDependencesAvailable = false;
        this.isNoDependencesOnUs = true;
        this.accessLimit = accessLimit;
        this.sync = new Sync();

        // create inverse reference
        serviceRef = new ServiceRef(serviceKey, description);
        // Registers this object with the new ServiceRef, which is where checkDependences and
        // getAvailibilityDescription read staticServiceRef from on other services.
        serviceRef.setStaticServiceRef(this);
    }

    public ServiceRef getServiceRef() {
        return serviceRef;
    }

    public void setServiceRef(ServiceRef serviceRef) {
        this.serviceRef = serviceRef;
    }

    public RServiceKey getRServiceKey() {
        return rkey;
    }

    public StaticService getService() {
        return service;
    }

    /** Sets the remote service data and marks the service as available.
      */
    public void setRemoteService(StaticService service, RServiceKey rkey) {
        this.service = service;
        this.rkey = rkey;

        // re-check dependencies
        checkDependences(null);

        setLocalAvailable(true);
    }

    public void clearService() {
        // A second call finds service null and does nothing.
        if (service != null) { // ...not already cleared
            // Availability is dropped while service is still set, so setLocalAvailable sees
            // overall availability flip and reports it.
            setLocalAvailable(false);

            rkey = null;
            service = null;

            // With service null, isLocal() is false and the dependency flag turns true, but
            // isAvailable() stays false.
            checkDependences(null);
        }
    }

    public int getAccessLimit() {
        return accessLimit;
    }

    public void setAccessLimit(int accessLimit) {
        // Waiters are woken to re-check the new limit; raising it from 2 to 3 while 2 are held
        // lets one waiter in.
        this.accessLimit = accessLimit;

        // wake up waiting acquirers
        sync.releaseShared(0);
    }

    public void setAccessBlocked(boolean accessBlocked) {
        // Only an unblocking change wakes waiters, because blocking cannot make any acquire
        // succeed.
        if(this.accessBlocked != accessBlocked) {
            this.accessBlocked = accessBlocked;

            if (!accessBlocked) {
                // wake up waiting acquirers
               sync.releaseShared(0);
            }
        }
    }

    public boolean getAccessBlocked() {
        return accessBlocked;
    }

    public boolean isLocal() {
        return rkey == null && service != null;
    }

    public boolean isAvailable() {
        // All three conditions are needed; each of the setters below reports a change of this
        // combined value.
        return service != null && isSelfAvailable && isDependencesAvailable;
    }

    public boolean isInUsed() {
        // Counts only acquires made with CHECK_ACCESS_COUNT.
        return getAccessCount() > 0;
    }

    public boolean isSelfAvailable() {
        return isSelfAvailable;
    }

    public StaticService.State getState() {
        return state;
    }

    public float getInvocationCountAverage() {
        return serviceRef.getInvocationCountAverage();
    }

    public void setState(StaticService.State state) {
        // Every state other than AVAILABLE turns the self flag off.
        this.state = state;

        // The default state availability check
        setLocalAvailable(state == StaticService.State.AVAILABLE);
    }

    public boolean setLocalAvailable(boolean isLocalAvailable) {
        // An unchanged value returns early, with no wake-up and no registry check.
        if (isSelfAvailable == isLocalAvailable) {
            return false;
        }

        // Captured before the change so the result tells whether overall availability flipped;
        // with dependencies unavailable, turning the self flag on returns false.
        boolean oldIsAvailable = isAvailable();

        this.isSelfAvailable = isLocalAvailable;

        // wake up waiting acquirers
        sync.releaseShared(0);

        // Runs after waiters are woken, so the registry sees the new flag.
        ServiceRegistry.checkDependences();

        return oldIsAvailable != isAvailable();
    }

    public boolean isDependencesAvailable() {
        return isDependencesAvailable;
    }

    public boolean setDependencesAvailable(boolean isDependencesAvailable) {
        // Same pattern as setLocalAvailable, for the dependency flag.
        if (this.isDependencesAvailable == isDependencesAvailable) {
            return false;
        }

        boolean oldIsAvailable = isAvailable();

        this.isDependencesAvailable = isDependencesAvailable;

        // wake up waiting acquirers
        sync.releaseShared(0);

        // The early return on an unchanged value keeps a repeated check from calling the registry
        // again.
        ServiceRegistry.checkDependences();

        return oldIsAvailable != isAvailable();
    }

    public boolean isNoDependencesOnUs() {
        return isNoDependencesOnUs;
    }

    public void setNoDependencesOnUs(boolean isNoDependencesOnUs) {
        // Waiters are woken on change because CHECK_FOREIGN_DEPENDS tests this flag.
        if (this.isNoDependencesOnUs == isNoDependencesOnUs) {
            return;
        }
        this.isNoDependencesOnUs = isNoDependencesOnUs;

        // wake up waiting acquirers
        sync.releaseShared(0);
    }

    /**
     * Only a local service with dependencies is evaluated; the first dependency that is unknown or
     * unavailable sets the flag false and ends the loop. While this service is available, the
     * static refs of the dependencies passed before that point are added to usedSet. Returns
     * whether overall availability flipped.
     */
    public boolean checkDependences(HashSet<StaticServiceRef> usedSet) {
        boolean dependencesAvailable = true;

        if (dependsServices != null && isLocal()) {
            for (ServiceKey serviceKey : dependsServices) {
                ServiceRef depServiceRef = ServiceLocator.getServiceRefNoEx(Service.class, serviceKey);
                if (depServiceRef == null || !depServiceRef.isAvailable()) {
                    dependencesAvailable = false;
                    break;
                }
                StaticServiceRef dsa = depServiceRef.staticServiceRef;
                if (dsa != null) {
                    if (usedSet != null && isAvailable()) {
                        usedSet.add(dsa);
                    }
                }
            }
        }
        return setDependencesAvailable(dependencesAvailable);
    }

    /**
     * Scans every registered static ref other than this one and returns the ServiceRef of the
     * first available one that lists this service's key among its dependencies, or null if none
     * does.
     */
    public ServiceRef checkForeignDependences() {
        for (StaticServiceRef ssr : ServiceRegistry.getStaticServiceRefs()) {
            if (ssr != this && ssr.dependsServices != null && ssr.isAvailable()) {
                for (ServiceKey serviceKey : ssr.dependsServices) {
                    if ((serviceRef != null) && (serviceKey.equals(serviceRef.getServiceKey()))) {
                        return ssr.serviceRef;
                    }
                }
            }
        }
        return null;
    }

    /** Check if this service is not available if it should be available and throw
      * a ServiceException in this case.
      */
    public void checkAvailablility(String methodName, Class<?>[] parameterTypes) throws ServiceException, NoSuchMethodException {
        // getMethod finds only public methods, declared or inherited, of the service's runtime
        // class and throws NoSuchMethodException otherwise.
        Method m = getService().getClass().getMethod(methodName, parameterTypes);

        Service.ExecutionPolicy policy = m.getAnnotation(Service.ExecutionPolicy.class);

        // Methods without ExecutionPolicy, or with checkAvailablility false, pass unchecked.
        if (policy != null && policy.checkAvailablility()) {
            if (!isAvailable()) {
                LocalizableMessage msg = getAvailibilityDescription();
                msg.addDetail(new LocalizableMessage(ServiceRef.class, "srv-call",  methodName));
                throw new ServiceException("srv-ex-unavailable", msg);
            }
        }
    }

    /**
     * Returns the availability description.
     *
     * @return the availability description
     */
    public LocalizableMessage getAvailibilityDescription() {
        // Combines this service's description with its three flags, then adds a detail for each
        // dependency that is unknown or whose static ref is unavailable, recursing through that
        // dependency's own description.
        LocalizableMessage availibilityDescription = new LocalizableMessage(StaticServiceRef.class, "srv-availibility",
                this.serviceRef.getDescription(), isSelfAvailable(), isDependencesAvailable(), isNoDependencesOnUs());
        if (dependsServices != null) {
            for (ServiceKey serviceKey : dependsServices) {
                ServiceRef serviceRef = ServiceLocator.getServiceRefNoEx(Service.class, serviceKey);
                if (serviceRef == null) {
                    availibilityDescription.addDetail(new LocalizableMessage(StaticServiceRef.class, "srv-unknown", serviceKey.toString()));
                } else {
                    StaticServiceRef ssa = serviceRef.staticServiceRef;
                    if (ssa != null && !ssa.isAvailable()) {
                        availibilityDescription.addDetail(serviceRef.getAvailibilityDescription());
                    }
                }
            }
        }
        return availibilityDescription;
    }

    /** Returns the access count.
      *
      * @return the access count
      */
    public int getAccessCount() {
        return sync.getAccessCount();
    }

    public void releaseShared(int arg) {
        sync.releaseShared(arg);
    }

    /**
     * Blocks until tryAcquireShared succeeds or the timeout ends; returns false on timeout and
     * wakes to retry on each releaseShared.
     */
    public boolean tryAcquireSharedNanos(int arg, long nanosTimeout) throws InterruptedException {
        return sync.tryAcquireSharedNanos(arg, nanosTimeout);
    }

    public final class Sync extends AbstractQueuedSynchronizer {

        public int getAccessCount() {
            return getState();
        }

         /**
          * Checks run in order: service set, full availability, dependency flag, no foreign
          * dependents, then an access slot. A negative result makes the synchronizer queue the
          * caller. Without CHECK_ACCESS_COUNT success leaves the count unchanged, so the release
          * must use the same mask. With a limit of 2 and a count of 2, next is 3, the acquire
          * fails and waits.
          */
         protected int tryAcquireShared(int arg) {
            boolean isLoggable = logger.isLoggable(Level.FINEST);
            if (service == null) {
                if (isLoggable) {
                    ServiceRegistry.logger.finer("service = null: " + serviceRef.getAvailibilityDescription());
                }
                return -1;
            }
            if ((arg & CHECK_AVAILABLILITY) != 0 && !isAvailable()) {
                if (isLoggable) {
                    ServiceRegistry.logger.finer("CHECK_AVAILABILITY failed: " + serviceRef.getAvailibilityDescription());
                }
                return -1;
            }

            if ((arg & CHECK_DEPENDS_AVAILABLILITY) != 0 && !isDependencesAvailable) {
                if (isLoggable) {
                    ServiceRegistry.logger.finer("CHECK_DEPENDS_AVAILABILITY failed: " + serviceRef.getAvailibilityDescription());
                }
                return -1;
            }

            if ((arg & CHECK_FOREIGN_DEPENDS) != 0 && !isNoDependencesOnUs) {
                if (isLoggable) {
                    ServiceRegistry.logger.finer("CHECK_FOREIGN_DEPENDS failed: " + serviceRef);
                }
                return -1;
            }

            // Retries when another thread changes the count between the read and
            // compareAndSetState.
            for (;;) {
                if ((arg & CHECK_ACCESS_COUNT) == 0) {
                    if (isLoggable) {
                        ServiceRegistry.logger.finer("successful acquire shared:: " + serviceRef + ", access count unchanged.");
                    }
                    return 1;
                }

                if (accessBlocked) {
                    if (isLoggable) {
                        ServiceRegistry.logger.finer("CHECK_ACCESS_COUNT failed: " + serviceRef + ", access blocked");
                    }
                    return -1;
                }
                int current = getState();
                int next = current + 1;
                if (accessLimit != -1 && next > accessLimit) {
                    if (isLoggable) {
                        ServiceRegistry.logger.finer("CHECK_ACCESS_COUNT failed: " + serviceRef + ", access count would have been: " + next);
                    }
                    return -1;
                }
                if (compareAndSetState(current, next)) {
                    if (isLoggable) {
                        ServiceRegistry.logger.finest("successful acquire:" + serviceRef + ", access count now: " + next);
                    }
                    return 1;
                }
            }
        }

        /**
         * A mask without CHECK_ACCESS_COUNT only returns true so waiters wake, as releaseShared(0)
         * relies on. Otherwise the count drops by one and waiters wake only once it is within the
         * limit: with the limit lowered from 5 to 2 while 5 are held, releases to 4 and 3 return
         * false and the release to 2 returns true.
         */
        protected boolean tryReleaseShared(int arg) {
            boolean isLoggable = logger.isLoggable(Level.FINEST);
            if ((arg & CHECK_ACCESS_COUNT) == 0) {
                if (isLoggable) {
                    ServiceRegistry.logger.finest("release shared: " + serviceRef + ", waiting: " + getQueueLength() + ", " + isDependencesAvailable);
                }
                return true;
            }

            for (;;) {
                int current = getState();
                int next = current - 1;
                if (compareAndSetState(current, next)) {
                    if (isLoggable) {
                        ServiceRegistry.logger.finest("release: " + serviceRef + ", access count now: " + next);
                    }
                    return accessLimit == -1 || next <= accessLimit;
                }
            }
        }
    }

    /**
     * Delegates to the paired ServiceRef.
     */
    public String toString() {
        return serviceRef.toString();
    }
}
