/*
 * Runs service calls synchronously, either directly on the calling thread or by handing them to an
 * executor and blocking for the result. invoke takes the direct path when the method's
 * ExecutionPolicy asks for executeDirect or when the caller already runs on a
 * ServiceLocator.ExecutorThread; otherwise it builds a Call, executes it and waits. On the direct
 * path a static service's shared lock is acquired with flags taken from the policy, held while the
 * method is invoked reflectively, and released on each exit. Failures from either path are
 * unwrapped so the caller sees the service's own exception.
 */
package com.evtator.support.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class ServiceHandlerSync implements ServiceHandler {

  public static final Logger logger = ServiceRegistry.logger;

  Class<? extends Service> c;

  ServiceRef serviceRef;

  ExecutorService executor;

  ServiceCall.ExecutionMonitor monitor;

  final static StackTraceElement[] ZERO_STACKTRACE = new StackTraceElement[0];

  public static class Call extends ServiceCall {

    @SuppressWarnings("unchecked")
    public <T extends Service> Call(final Class<T> c, final ServiceRef serviceRef, ExecutorService executor, ExecutionMonitor monitor, Method method, Object[] args,
        StackTraceElement[] stackTrace) {
      super(c, serviceRef, executor, monitor, method, args, stackTrace);
      // Registered under the inherited description with "(sync)" appended; done removes that
      // registration.
      ServiceRef serviceCallRef = ServiceRegistry.registerLocal(ServiceCall.class, this, description + "(sync)");
      setServiceCallRef(serviceCallRef);
    }

    public void done() {
      ServiceRegistry.unregister(this);
    }

  }

  public <T extends Service> ServiceHandlerSync(final Class<T> c, final ServiceRef serviceRef, ExecutorService executor, ServiceCall.ExecutionMonitor monitor) {
    this.c = c;
    this.serviceRef = serviceRef;
    this.executor = executor;
    this.monitor = monitor;
  }

  public ServiceRef getServiceRef() {
    return serviceRef;
  }

  public Object invoke(final Object proxy, final Method method, Object[] args) throws Throwable {
    Service.ExecutionPolicy policy = method.getAnnotation(Service.ExecutionPolicy.class);

    // && binds tighter than ||, so this reads (policy present and executeDirect) or running on an
    // executor thread; an executor thread thus never queues a further Call.
    if (policy != null && policy.executeDirect() || Thread.currentThread() instanceof ServiceLocator.ExecutorThread) {
      // Without a policy, availability and access-count checks are requested; with a policy, only
      // the checks it enables.
      int invokationAttr = 0;
      if (policy != null) {
        if (policy.checkAvailablility()) {
          invokationAttr |= StaticServiceRef.CHECK_AVAILABLILITY;
        }
        if (policy.checkDependsAvailablility()) {
          invokationAttr |= StaticServiceRef.CHECK_DEPENDS_AVAILABLILITY;
        }
        if (policy.checkForeignDepends()) {
          invokationAttr |= StaticServiceRef.CHECK_FOREIGN_DEPENDS;
        }
        if (policy.checkAccessCount()) {
          invokationAttr |= StaticServiceRef.CHECK_ACCESS_COUNT;
        }
      }
      else {
        invokationAttr |= StaticServiceRef.CHECK_AVAILABLILITY;
        invokationAttr |= StaticServiceRef.CHECK_ACCESS_COUNT;

      }
      long reschedules = 0;
      StaticServiceRef staticServiceRef;
      // serviceRef.staticServiceRef is read again each round; the loop ends when it is null (no
      // lock to take) or when the shared acquire succeeds.
      while ((staticServiceRef = serviceRef.staticServiceRef) != null) {
        if (staticServiceRef.getState() == StaticService.State.UNAVAILABLE && (policy == null || policy.checkAvailablility()))
          throw new ServiceException("srv-ex-unavailable", serviceRef.getServiceKey());
        // wait until service is available, then perform the invocation
        if (staticServiceRef.tryAcquireSharedNanos(invokationAttr, TimeUnit.MILLISECONDS.toNanos(ServiceRegistry.getCallAquireTimeout())))
          break;
        // With rescheduleTimeout 60000 and callAquireTimeout 1000 the limit is 60, so the 61st
        // failed acquire throws, after about 61 seconds.
        if (++reschedules > ServiceRegistry.getRescheduleTimeout() / ServiceRegistry.getCallAquireTimeout())
          throw new ServiceException("srv-ex-unavailable", serviceRef.getServiceKey());
        // Waiting is logged once per displayCallAquireTime. If that is smaller than
        // callAquireTimeout, dd is 0 and nothing is logged.
        long dd = ServiceRegistry.getDisplayCallAquireTime() / ServiceRegistry.getCallAquireTimeout();
        if (dd > 0 && reschedules % dd == 0) {
          // With displayCallAquireTime 10000 and callAquireTimeout 1000, dd is 10 and the message
          // appears at reschedules 10, 20, and so on, reporting 10000ms, 20000ms.
          long waitTime = reschedules * ServiceRegistry.getCallAquireTimeout();
          logger.info("waiting for service: " + staticServiceRef + ", for: " + waitTime + "ms");
        }
      }
      Service service;
      // If staticServiceRef is not null here the shared lock is held, so every exit below must
      // release it.
      if (staticServiceRef != null) {
        service = staticServiceRef.getService();
      }
      else {
        service = serviceRef.getService();
      }
      if (service == null) {
        if (staticServiceRef != null)
          staticServiceRef.releaseShared(invokationAttr);
        throw new ServiceException("srv-ex-unavailable", serviceRef.getServiceKey());
      }
      Method m;
      try {
        // The method is looked up on the service's runtime class by name and parameter types; the
        // interface Method is not invoked directly.
        m = service.getClass().getMethod(method.getName(), method.getParameterTypes());
      }
      catch (NoSuchMethodException e) {
        if (staticServiceRef != null)
          staticServiceRef.releaseShared(invokationAttr);
        throw new ServiceException("srv-ex-unknown-method", method.getName(), serviceRef);
      }

      try {
        serviceRef.incrInvocationCounter();
        return m.invoke(service, args);
      }
      catch (Throwable e1) {
        if (e1 instanceof InvocationTargetException && e1.getCause() != null) {
          e1 = e1.getCause();
        }
        throw e1;
      }
      finally {
        serviceRef.decrInvocationCounter();
        // release the previously aquired shared lock
        if (staticServiceRef != null) {
          staticServiceRef.releaseShared(invokationAttr);
        }
      }
    }
    else {
      // The Call carries this handler's executor and monitor, and get blocks until it finishes.
      Call call = new Call(c, serviceRef, executor, monitor, method, args, ZERO_STACKTRACE);
      call.execute();
      try {
        return call.get();
      }
      catch (Throwable e2) {
        if (e2 instanceof ExecutionException && e2.getCause() != null) {
          e2 = e2.getCause();
        }
        if (e2 instanceof InvocationTargetException && e2.getCause() != null) {
          e2 = e2.getCause();
        }
        // The trace joins the failing frames with the caller's current frames, which start at this
        // invoke.
        StackTraceElement[] st1 = e2.getStackTrace();
        StackTraceElement[] st2 = new Exception().getStackTrace();
        StackTraceElement[] st = new StackTraceElement[st1.length + st2.length];
        System.arraycopy(st1, 0, st, 0, st1.length);
        System.arraycopy(st2, 0, st, st1.length, st2.length);
        // Scanning from the end, for each "$Proxy" frame the nearest earlier frame with the same
        // method name is found, and the frames after it up to the proxy frame get a "--- " prefix
        // unless they already have one.
        for (int i = st.length - 1; i >= 0; i--) {
          if (st[i].getClassName().substring(st[i].getClassName().lastIndexOf('.') + 1).startsWith("$Proxy")) {
            String name = st[i].getMethodName();
            for (int j = i - 1; j >= 0; j--) {
              if (st[j].getMethodName().equals(name)) {
                for (int k = j + 1; k <= i; k++) {
                  if (!st[k].getClassName().startsWith("---")) {
                    st[k] = new StackTraceElement("--- " + st[k].getClassName(), st[k].getMethodName(), st[k].getFileName(), st[k].getLineNumber());
                  }
                }
                break;
              }
            }
          }
        }
        e2.setStackTrace(st);
        throw e2;
      }
    }
  }

  public String toString() {
    return "ServiceHandlerSync:" + serviceRef;
  }

}
