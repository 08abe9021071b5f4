package com.evtator.support.service;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * One invocation of a service method, run on an executor. The call is a {@link Service} itself, so
 * it can be registered while it runs (and canceled or polled through the registry); its result is
 * read as a {@link java.util.concurrent.Future}.
 * <p>
 * The method runs inside the service context of the thread that created the call, after the
 * static service lock has been acquired as {@link Service.ExecutionPolicy} demands.
 */
public class ServiceCall extends FutureTask<Object> implements CancelableService {

  /**
   * Passed on with a call to reuse session data of the caller. A call with a monitor leaves the
   * reporting of failures to its caller.
   */
  public interface ExecutionMonitor {
  }

  protected final Class<? extends Service> c;

  protected final ServiceRef serviceRef;

  protected final ExecutorService executor;

  protected final ExecutionMonitor monitor;

  protected final Method method;

  protected final Object[] args;

  protected final StackTraceElement[] stackTrace;

  protected final String description;

  protected final ServiceContext serviceContext;

  private volatile ServiceRef serviceCallRef;

  /**
   * Runs {@link ServiceCall#invokeService()} of the call it is handed.
   */
  private static class Body implements Callable<Object> {
    ServiceCall call;

    public Object call() throws Exception {
      return call.invokeService();
    }
  }

  public <T extends Service> ServiceCall(Class<T> c, ServiceRef serviceRef, ExecutorService executor, ExecutionMonitor monitor, Method method, Object[] args,
      StackTraceElement[] stackTrace) {
    this(new Body(), c, serviceRef, executor, monitor, method, args, stackTrace);
  }

  private ServiceCall(Body body, Class<? extends Service> c, ServiceRef serviceRef, ExecutorService executor, ExecutionMonitor monitor, Method method,
      Object[] args, StackTraceElement[] stackTrace) {
    super(body);
    body.call = this;
    this.c = c;
    this.serviceRef = serviceRef;
    this.executor = executor;
    this.monitor = monitor;
    this.method = method;
    this.args = args;
    this.stackTrace = stackTrace;
    this.description = serviceRef + "." + method.getName();
    this.serviceContext = ServiceContext.getServiceContext();
  }

  public ServiceRef getServiceCallRef() {
    return serviceCallRef;
  }

  public void setServiceCallRef(ServiceRef serviceCallRef) {
    this.serviceCallRef = serviceCallRef;
  }

  /**
   * Submits this call to the executor.
   */
  public void execute() {
    executor.execute(this);
  }

  public void cancel() {
    cancel(true);
  }

  /**
   * Invokes the method on the service, in the same way as the direct branch of
   * {@link ServiceHandlerSync}. An exception of the method comes out wrapped in an
   * InvocationTargetException.
   */
  protected Object invokeService() throws Exception {
    ServiceContext.enter(serviceContext);
    try {
      Service.ExecutionPolicy policy = method.getAnnotation(Service.ExecutionPolicy.class);
      int invokationAttr = StaticServiceRef.CHECK_AVAILABLILITY | StaticServiceRef.CHECK_ACCESS_COUNT;
      if (policy != null) {
        invokationAttr = (policy.checkAvailablility() ? StaticServiceRef.CHECK_AVAILABLILITY : 0)
            | (policy.checkDependsAvailablility() ? StaticServiceRef.CHECK_DEPENDS_AVAILABLILITY : 0)
            | (policy.checkForeignDepends() ? StaticServiceRef.CHECK_FOREIGN_DEPENDS : 0)
            | (policy.checkAccessCount() ? StaticServiceRef.CHECK_ACCESS_COUNT : 0);
      }
      long reschedules = 0;
      StaticServiceRef staticServiceRef;
      while ((staticServiceRef = serviceRef.staticServiceRef) != null) {
        if (staticServiceRef.getState() == StaticService.State.UNAVAILABLE && (policy == null || policy.checkAvailablility()))
          throw new ServiceException("srv-ex-unavailable", serviceRef.getServiceKey());
        if (staticServiceRef.tryAcquireSharedNanos(invokationAttr, TimeUnit.MILLISECONDS.toNanos(ServiceRegistry.getCallAquireTimeout())))
          break;
        if (++reschedules > ServiceRegistry.getRescheduleTimeout() / ServiceRegistry.getCallAquireTimeout())
          throw new ServiceException("srv-ex-unavailable", serviceRef.getServiceKey());
      }
      try {
        Service service = staticServiceRef != null ? staticServiceRef.getService() : serviceRef.getService();
        if (service == null)
          throw new ServiceException("srv-ex-unavailable", serviceRef.getServiceKey());
        Method m;
        try {
          m = service.getClass().getMethod(method.getName(), method.getParameterTypes());
        }
        catch (NoSuchMethodException e) {
          throw new ServiceException("srv-ex-unknown-method", method.getName(), serviceRef);
        }
        serviceRef.noteAccess();
        serviceRef.incrInvocationCounter();
        try {
          return m.invoke(service, args);
        }
        finally {
          serviceRef.decrInvocationCounter();
        }
      }
      finally {
        if (staticServiceRef != null) {
          staticServiceRef.releaseShared(invokationAttr);
        }
      }
    }
    finally {
      ServiceContext.exit();
    }
  }

  @Override
  public String toString() {
    return "ServiceCall:" + description;
  }
}
