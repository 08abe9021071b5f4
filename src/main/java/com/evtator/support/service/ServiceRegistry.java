package com.evtator.support.service;

import com.evtator.support.util.logging.ContextLogger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * a registry of all service objects in the current JVM.
 */
public class ServiceRegistry {
  public static Logger logger = ContextLogger.getLogger(Service.class);
  private static AtomicLong idSeed = new AtomicLong(0);
  private static long sessionCleanerWatchdogInterval = 60000; // check ervery minute
  private static long sessionTimeout = 1000 * 60 * 60; // default timeout: 1 hour
  private static long executionTimeout = 1000 * 60 * 60; // default execution timeout: 1 hour.
  private static long callWatchTimeout = 1000 * 10; // default call watch timeout: 10 seconds.
  private static int maxHopCount = 10;
  private static long dependencesWatchTimeout = 1000 * 60 * 2; // check dependences every 2 min
  private static long callAquireTimeout = 3000;
  private static long displayCallAquireTimeout = 30000;
  /**
   * Volatile because it is read at runtime by other threads. Like the other timeouts here, it is
   * in milliseconds.
   */
  private static volatile long rescheduleTimeout = 1000 * 60 * 2; // default reschedule timeout: 2 minutes, used at runtime
  private static long rescheduleTimeoutOnStartup = 1000 * 60 * 10; // default reschedule timeout: 10 minute, used at startup
  private static long finishedSessionTimeout = 30000;
  private static SessionCleaner sessionCleaner;

  private static final Map<String, ServiceKey> manager2serviceKeyMap = new HashMap<String, ServiceKey>();
  static {
    // The interval field is declared above this block, so it already holds 60000 here. Moved
    // below, it would still be 0 when the thread is set up.
    sessionCleaner = new SessionCleaner();
    // A daemon thread, so the cleaner never keeps the JVM alive on its own.
    sessionCleaner.setDaemon(true);
    sessionCleaner.setWatchdogInterval(sessionCleanerWatchdogInterval);
    sessionCleaner.start();
  }

  /**
   * Both tables describe the same registrations, one keyed by implementation object and one by
   * key. Register and unregister update both so they stay in step.
   */
  private static ConcurrentHashMap<Service, ServiceRef> objectTable = new ConcurrentHashMap<Service, ServiceRef>();
  private static ConcurrentHashMap<ServiceKey, ServiceRef> objectTableX = new ConcurrentHashMap<ServiceKey, ServiceRef>();
  private static ConcurrentHashMap<StaticServiceRef, StaticServiceRef> staticServiceRefs = new ConcurrentHashMap<StaticServiceRef, StaticServiceRef>();

  public static void shutdown() {
    sessionCleaner.close();
  }

  public static long getSessionCleanerWatchdogInterval() {
    return sessionCleaner.watchdogInterval;
  }

  public static void setSessionCleanerWatchdogInterval(long watchdogInterval) {
    sessionCleaner.setWatchdogInterval(watchdogInterval);
  }

// getter and setters

  public static long getSessionTimeout() {
    return sessionTimeout;
  }

  public static void setSessionTimeout(long sessionTimeout) {
    ServiceRegistry.sessionTimeout = sessionTimeout;
  }

  public static long getExecutionTimeout() {
    return executionTimeout;
  }

  public static void setExecutionTimeout(long executionTimeout) {
    ServiceRegistry.executionTimeout = executionTimeout;
  }

  public static long getCallWatchTimeout() {
    return callWatchTimeout;
  }

  public static void setCallWatchTimeout(long callWatchTimeout) {
    ServiceRegistry.callWatchTimeout = callWatchTimeout;
  }

  public static long getDependencesWatchTimeout() {
    return dependencesWatchTimeout;
  }

  public static void setDependencesWatchTimeout(long dependencesWatchTimeout) {
    ServiceRegistry.dependencesWatchTimeout = dependencesWatchTimeout;
  }

  public static long getRescheduleTimeout() {
    return rescheduleTimeout;
  }

  public static void setRescheduleTimeout(long rescheduleTimeout) {
    ServiceRegistry.rescheduleTimeout = rescheduleTimeout;
  }

  public static long getRescheduleTimeoutOnStartup() {
    return rescheduleTimeoutOnStartup;
  }

  public static void setRescheduleTimeoutOnStartup(long rescheduleTimeoutOnStartup) {
    ServiceRegistry.rescheduleTimeoutOnStartup = rescheduleTimeoutOnStartup;
  }

  public static int getMaxHopCount() {
    return maxHopCount;
  }

  public static void setMaxHopCount(int maxHopCount) {
    ServiceRegistry.maxHopCount = maxHopCount;
  }

  public static long getCallAquireTimeout() {
    return callAquireTimeout;
  }

  public static void setCallAquireTimeout(long callAquireTimeout) {
    ServiceRegistry.callAquireTimeout = callAquireTimeout;
  }

  public static long getDisplayCallAquireTime() {
    return displayCallAquireTimeout;
  }

  public static void setDisplayCallAquireTime(long displayCallAquireTimeout) {
    ServiceRegistry.displayCallAquireTimeout = displayCallAquireTimeout;
  }

  public static long getFinishedSessionTimeout() {
    return finishedSessionTimeout;
  }

  public static void setFinishedSessionTimeout(long finishedSessionTimeout) {
    ServiceRegistry.finishedSessionTimeout = finishedSessionTimeout;
  }

  /**
   * creates a new ID.
   * this ID ist unique inside the current JVM.
   * @return the new ID
   */
  public static String createID() {
    // The clock value is used only when it is ahead of the last issued ID and this thread wins the
    // swap. Otherwise the seed is bumped by one, so IDs keep rising even when many are created in
    // the same millisecond. Example: seed 1000, clock 1000 gives 1001.
    long id = System.currentTimeMillis();

    long currentID = idSeed.get();
    if (id <= currentID ||
        !idSeed.compareAndSet(currentID, id)) {
      id = idSeed.incrementAndGet();
    }

    // The numeric ID is turned into a timestamp string down to milliseconds, so each distinct ID
    // yields a distinct suffix. A burst of calls can run the seed ahead of the clock, giving
    // timestamps slightly in the future.
    return ServiceLocator.getServerName() + "." + sdFormat.get().format(new Date(id));
  }

  /**
   * finds the service interface class to a service implementation object
   */
  public static <T extends Service> Class<T> findServiceClass(T service) {
    Class<?> serviceClass = service.getClass();
    Class<?> serviceInterface = null;
    // Walks from the concrete class up through its superclasses, looking only at interfaces
    // declared directly on each class. The first level that has a Service interface wins.
    do {
      Class<?>[] interfaces = serviceClass.getInterfaces();
      for (Class<?> interf : interfaces) {
        if (Service.class.isAssignableFrom(interf)) {
          // Two Service interfaces on the same class level are ambiguous and rejected.
          if (serviceInterface != null) {
            throw new IllegalArgumentException(serviceClass.getName() + " has more than one Service interface");
          }
          serviceInterface = interf;
        }
      }

      if (serviceInterface != null) {
        // return if found;
        return (Class<T>) serviceInterface;
      }

      serviceClass = serviceClass.getSuperclass();
    } while(serviceClass != null);

    throw new IllegalArgumentException(service.getClass().getName() + " doesn't implement Service interface");
  }

  public static ServiceKey getServiceKeyForManager(String managerName) {
    // Names are stored lower-cased, so lookup ignores case. A null name throws.
    return manager2serviceKeyMap.get(managerName.toLowerCase());
  }

// manager part

  /**
   * registers a service object.
   * @param serviceKey the key of the service.
   * @param service the service implementation object.
   * @param description a short description of the newly registrated service.
   */
  private static <T extends Service> ServiceRef register(ServiceKey serviceKey, T service, String description) {
    ServiceRef oldServiceRef = objectTable.get(service);
    // Re-registering the same object only logs a warning with a stack trace; the new reference
    // still replaces the old one.
    if (oldServiceRef != null) {
      logger.log(Level.WARNING, "re-register: " + oldServiceRef, new Exception("re-register: " + serviceKey));
      objectTableX.remove(oldServiceRef.getServiceKey(), oldServiceRef);
    }

    ServiceRef serviceRef = new ServiceRef(serviceKey, service, description);

    objectTable.put(service, serviceRef);
    objectTableX.put(serviceKey, serviceRef);

    if (logger.isLoggable(Level.FINEST)) {
      logger.finest("register " + serviceRef);
    }

    return serviceRef;
  }

  /**
   * Only used for static services
   * @param staticServiceRef
   */
  public static <T extends Service> ServiceRef register(StaticServiceRef staticServiceRef) {
    return register(staticServiceRef, null);
  }
  
  /**
   * Only used for static services
   * @param staticServiceRef
   * @param managerName name of manager
   */
  public static <T extends Service> ServiceRef register(StaticServiceRef staticServiceRef, String managerName) {
    if (managerName != null) {
      manager2serviceKeyMap.put(managerName.toLowerCase(), staticServiceRef.getServiceRef().getServiceKey());
    }

    // When a reference already exists under this key, it is kept rather than overwritten. It takes
    // over the static description and session timeout, and the static ref is repointed to it, so
    // holders of either object share one reference.
    ServiceRef serviceRef = objectTableX.putIfAbsent(staticServiceRef.getServiceRef().getServiceKey(), staticServiceRef.getServiceRef());
    if (serviceRef == null) {
      // it was absent
      serviceRef = staticServiceRef.getServiceRef();
      logger.info("register " + serviceRef + ", manager " + managerName);
    }
    else {
      // replaced with real reference
      serviceRef.setDescription(staticServiceRef.getServiceRef().getDescription());
      serviceRef.setSessionTimeout(staticServiceRef.getServiceRef().getSessionTimeout());

      staticServiceRef.setServiceRef(serviceRef);
      serviceRef.setStaticServiceRef(staticServiceRef);

      logger.info("replaced service " + serviceRef + ", manager " + managerName);
    }

    // A static service whose implementation does not exist yet is only reachable by key until it
    // is ready.
    if (staticServiceRef.getService() != null) {
      // service already ready
      objectTable.put(staticServiceRef.getService(), staticServiceRef.getServiceRef());
    }

    // check the dependences of all other optional static services
    checkDependences();

    return serviceRef;
  }

  /**
   * registers a service object.
   * this is a local service with a unique id.
   * @param c the service interface class.
   * @param service the service implementation object.
   * @param description a short description of the newly registrated service.
   */
  public static <T extends Service> ServiceRef registerLocal(Class<T> c, T service, String description) {
    String serverName = ServiceLocator.getServerName();
    return register(new ServiceKey(c, serverName, createID()), service, description);
  }

  public static <T extends Service> ServiceRef registerLocal(Class<T> c, T service, String serviceName, String description) {
    String serverName = ServiceLocator.getServerName();
    return register(new ServiceKey(c, serverName, serviceName), service, description);
  }

  /**
   * registers a service object.
   * this is a local service with a unique id.
   * @param service the implementation object.
   * @param description a short description of the newly registrated service.
   */
  public static <T extends Service> ServiceRef registerLocal(T service, String description) {
    String serverName = ServiceLocator.getServerName();
    return register(new ServiceKey(findServiceClass(service), serverName, createID()), service, description);
  }

  /**
   * registers a static service object.
   * this is a local static service.
   * @param c the service interface class.
   * @param service the service implementation object.
   * @param description a short description of the newly registrated service.
   */
  public static <T extends Service> ServiceRef registerLocalStatic(Class<T> c, T service, String description) {
    String serverName = ServiceLocator.getServerName();
    return register(new ServiceKey(c, serverName), service, description);
  }

  /**
   * removes a service from the local registry.
   * @param service an implementation object.
   */
  public static <T extends Service> void unregister(T service) {
    ServiceRef serviceRef = objectTable.remove(service);
    if (serviceRef != null) {
      if (logger.isLoggable(Level.FINEST)) {
        logger.finest("unregister " + serviceRef);
      }

      ServiceRef serviceRef2 = objectTableX.remove(serviceRef.getServiceKey());
      if (serviceRef2 == null) {
        logger.log(Level.WARNING, "unregister unknown (2) " + serviceRef, new Exception());
      }

      // Static services also leave the static set, and the remaining ones are rechecked because a
      // dependency may have disappeared.
      StaticServiceRef ssr = serviceRef.getStaticServiceRef();
      if (ssr != null) {
        unregisterStaticServiceRef(ssr);
        checkDependences();
      }
    }
  }
  
  /**
   * removes a service from the local registry.
   * @param serviceKey the key of the service.
   */
  public static void unregister(ServiceKey serviceKey) {
    ServiceRef serviceRef = objectTableX.remove(serviceKey);
    if (serviceRef != null) {
      if (logger.isLoggable(Level.FINEST)) {
        logger.finest("unregister " + serviceRef);
      }

      ServiceRef serviceRef2 = serviceRef.getService() != null ? objectTable.remove(serviceRef.getService()) : serviceRef;
      if (serviceRef2 == null) {
        logger.log(Level.WARNING, "unregister unknown (2) " + serviceRef, new Exception());
      }

      StaticServiceRef ssr = serviceRef.getStaticServiceRef();
      if (ssr != null) {
        unregisterStaticServiceRef(ssr);
        checkDependences();
      }
    }
  }

  public static void registerStaticServiceRef(StaticServiceRef ssr) {
    staticServiceRefs.put(ssr, ssr);
    ssr.checkDependences(null);
  }

  public static void unregisterStaticServiceRef(StaticServiceRef ssr) {
    staticServiceRefs.remove(ssr);
  }

  public static Collection<StaticServiceRef> getStaticServiceRefs() {
    return staticServiceRefs.values();
  }

// user api

  /**
   * loads the class of a class name with Class.forName
   */
  @SuppressWarnings("unchecked")
  public static Class<? extends Service> getClass(String className) throws ClassNotFoundException {
    // The cast is unchecked, so a class that does not implement Service is returned as is.
    return (Class<? extends Service>) Class.forName(className);
  }

  /**
   * returns a service.
   * fast version when key is already created.
   */
  public static ServiceRef getServiceRef(ServiceKey serviceKey) {
    return objectTableX.get(serviceKey);
  }

  /**
   * returns a local service by its interface class and service name.
   */
  public static <T extends Service> ServiceRef getServiceRef(Class<T> c, String serviceName) {
    String serverName = ServiceLocator.getServerName();
    ServiceKey serviceKey = new ServiceKey(c, serverName, serviceName);
    return objectTableX.get(serviceKey);
  }

  /**
   * returns a service.
   * fast version when key is already created and the return is always non-null.
   */
  public static ServiceRef getServiceRefEx(ServiceKey serviceKey) throws ServiceException {
    ServiceRef serviceRef = objectTableX.get(serviceKey);
    if (serviceRef == null) {
      throw new ServiceException("srv-ex-unavailable", serviceKey.toString());
    }
    return serviceRef;
  }

  /**
   * returns the servicereference for a service
   * @param service == null returns null
   */
  @SuppressWarnings("unchecked")
  public static <T extends Service> ServiceRef getServiceRef(T service) {
    ServiceRef serviceRef = null;
    // Unwraps nested ServiceHandler proxies down to the registered implementation. The loop stops
    // at a foreign handler or at a handler that yields the same reference again, which prevents
    // endless looping.
    while (service != null && Proxy.isProxyClass(service.getClass())) {
      InvocationHandler h = Proxy.getInvocationHandler(service);
      if (!(h instanceof ServiceHandler)) {
        break;
      }

      ServiceRef serviceRef2 = ((ServiceHandler) h).getServiceRef();
      if (serviceRef2 == serviceRef) {
        break;
      }

      serviceRef = serviceRef2;
      service = (T) serviceRef.getService();
    }

    // A reference found through a proxy wins; the object table is asked only for plain
    // implementation objects.
    if (serviceRef != null) {
      return serviceRef;
    }

    return service != null ? objectTable.get(service) : null;
  }

  /**
   * returns true if the service should be used locally.
   * @param service == null will return false.
   */
  public static <T extends Service> boolean isLocalService(T service) {
    ServiceRef serviceRef = getServiceRef(service);
    if (serviceRef == null) {
      return false;
    }
    return serviceRef.isLocalService();
  }

  /**
   * returns the whole list of services.
   */
  public static Collection<ServiceRef> getServiceRefs() {
    // A live view of the concurrent map, so it reflects later registrations and removals.
    return objectTableX.values();
  }

  /**
   * returns a list of services of a certain interface type/class.
   * this only operates locally and doesn't access any remote services.
   */
  public static <T extends Service> List<ServiceRef> getServiceRefs(Class<T> c) {
    ArrayList<ServiceRef> result = new ArrayList<ServiceRef>();

    Collection<ServiceRef> serviceRefs = objectTableX.values();
    for (ServiceRef serviceRef : serviceRefs) {
      Service service = serviceRef.getService();
      // Matching uses the implementation class. References that have no implementation object yet
      // are skipped.
      if (service != null &&
          c.isAssignableFrom(service.getClass())) {
        result.add(serviceRef);
      }
    }
    return result;
  }

  /**
   * returns a list of services of a certain interface type/class.
   * this only operates locally and doesn't access any remote services.
   */
  public static <T extends Service> List<T> getServices(Class<T> c) {
    ArrayList<T> result = new ArrayList<T>();

    Collection<ServiceRef> serviceRefs = objectTableX.values();
    for (ServiceRef serviceRef : serviceRefs) {
      Service service = serviceRef.getService();
      if (service != null &&
          c.isAssignableFrom(service.getClass())) {
        result.add((T) service);
      }
    }
    return result;
  }

  /**
   * checks the dependences of all registered static services and marks
   * those on which no other service depends
   */
  public static void checkDependences() {
    HashSet<StaticServiceRef> usedSet = new HashSet<StaticServiceRef>();
    for (StaticServiceRef ssr : staticServiceRefs.values()) {
      // When a static ref reports a change, the pass stops before any mark is written, because the
      // used set is then incomplete.
      boolean changed = ssr.checkDependences(usedSet);
      if (changed) {
        return;
      }
    }

    // Runs only after every static ref has added what it uses to usedSet.
    for (StaticServiceRef ssr : staticServiceRefs.values()) {
      // mark refs on which no other service depends
      ssr.setNoDependencesOnUs(!usedSet.contains(ssr));
    }
  }

  /**
   * watchdog for sessions timeouts
   */
  public static class SessionCleaner extends Thread {
    /**
     * Volatile because close() is called from another thread.
     */
    volatile boolean doRun = true;
    volatile long watchdogInterval;

    public SessionCleaner() {
      setName(getClass().getSimpleName());
    }

    public void setWatchdogInterval(long watchdogInterval) {
      this.watchdogInterval = watchdogInterval;

      // Wakes the sleeping cleaner so the new interval applies at once. This also triggers an
      // immediate check pass.
      interrupt();
    }

    public void close() {
      // The flag is set before the interrupt, so the woken thread sees it and exits instead of
      // checking again.
      doRun = false;
      interrupt();
    }

    @Override
    public void run() {
      // run in an own service context
      ServiceContext.enter(new ServiceContext(ServiceLocator.getServerName() + "." + getName()));

      logger.fine("ServiceRegistry.SessionCleaner thread started");
      while (doRun) {
        try {
          try {
            Thread.sleep(watchdogInterval);
          }
          catch (InterruptedException e) {
          }

          // Checked after sleeping because close() interrupts the sleep.
          if (!doRun) {
            break;
          }

          logger.info("checking for session timeouts");
          long currentTime = System.currentTimeMillis();
          Collection<ServiceRef> serviceRefs = ServiceRegistry.getServiceRefs();
          for (ServiceRef serviceRef : serviceRefs) {
            // A session timeout of 0 disables expiry for that reference.
            if (serviceRef.getSessionTimeout() == 0) {
              logger.fine("session timeout disabled: " + serviceRef);
              continue;
            }
            // Expires once idle time reaches the timeout. Example: with a 3600000 ms timeout and
            // last access at 10:00, a check at 10:59 skips it, and one at 11:00 or later removes
            // it.
            if (currentTime - serviceRef.getLastAccessTime() < serviceRef.getSessionTimeout()) {
              logger.fine("no session timeout yet: " + serviceRef);
              continue;
            }
            StaticServiceRef ssr = serviceRef.staticServiceRef;
            // A static service with invocations still in progress is never expired.
            if (ssr != null && ssr.getAccessCount() > 0) {
              logger.fine("session timeout, but pending invocation: " + serviceRef);
              continue;
            }
            if (serviceRef.getService() instanceof ServiceCall) {
              ServiceCall serviceCall = (ServiceCall) serviceRef.getService();
              // A call whose method has checkSessionTimeout disabled is exempt.
              Service.ExecutionPolicy policy = serviceCall.method.getAnnotation(Service.ExecutionPolicy.class);
              if (policy != null && !policy.checkSessionTimeout()) {
                logger.fine("session timeout, but ServiceCall with checkSessionTimeout disabled: " + serviceRef + ", " + serviceCall.method.getName());
                continue;
              }
            }
            Service service = serviceRef.getService();
            if (service instanceof CancelableService) {
              try {
                logger.warning("canceling: " + serviceRef + " due to session timeout");
                ((CancelableService) service).cancel();
              }
              catch (Throwable t) {
                logger.log(Level.WARNING, "Exception during service cancel", t);
              }

              // Unregistered even when cancel() throws, so an expired cancelable service never
              // stays registered.
              ServiceRegistry.unregister(serviceRef.getServiceKey());
              continue;
            }

            logger.warning("unregistering: " + serviceRef + " due to session timeout");
            unregister(serviceRef.getServiceKey());
          }

        }
        catch (Throwable e) {
          logger.log(Level.SEVERE, "uncatched error", e);
        }
      }

      if (doRun) {
        logger.severe("ServiceRegistry.SessionCleaner thread ended");
      }
    }
  }

  /**
   * thread local SimpleDateFormat
   */
  static ThreadLocal<SimpleDateFormat> sdFormat = new ThreadLocal<SimpleDateFormat>() {
    @Override
    protected synchronized SimpleDateFormat initialValue() {
      return new SimpleDateFormat("yyyyMMdd.HHmmss.SSS");
    }
  };
}
