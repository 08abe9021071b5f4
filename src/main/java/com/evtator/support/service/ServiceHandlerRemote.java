/*
 * Forwards calls on a service interface to another server, and runs such forwarded calls on the
 * server that receives them. The constructor builds a dynamic proxy whose invoke packs the method
 * name, parameter types, arguments and current ServiceContext into SerializableArgs and sends them
 * through ServiceLocator.remoteCall. On the receiving side, serviceInvocation finds the class and
 * method, starts a Call and waits up to callWatchTimeout milliseconds. If the call is still
 * running, a PendingCall with the Call's registered key comes back, and invoke keeps sending "get"
 * for that key until a value or a ResultThrowable arrives. Log records captured remotely come back
 * with each SerializableResult and are replayed into the caller's context.
 */
package com.evtator.support.service;

import com.evtator.support.util.logging.ContextLogger;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceHandlerRemote implements ServiceHandler {

  public static final Logger logger = ServiceRegistry.logger;

  Class<? extends Service> c;

  ServiceRef serviceRef;

  final static StackTraceElement[] ZERO_STACKTRACE = new StackTraceElement[0];

  public <T extends Service> ServiceHandlerRemote(final Class<T> c, final ServiceKey serviceKey, final String description) {
    this.c = c;
    // Only keys naming another server are accepted; because the check calls equals on the local
    // name, a key with a null serverName passes.
    if (ServiceLocator.getServerName().equals(serviceKey.serverName))
      throw new IllegalArgumentException("serverName must not be local");
    // The proxy implements only c and sends every call to invoke, so the ServiceRef holds the
    // proxy rather than a real service object.
    final T service = (T) Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] { c }, this);
    this.serviceRef = new ServiceRef(serviceKey, service, description);
  }

  public ServiceRef getServiceRef() {
    return serviceRef;
  }

  public Object invoke(final Object proxy, final Method method, Object[] args) throws Exception {
    final String methodName = method.getName();
    // The annotation is read from the interface, not the method, so a local-only service rejects
    // every call here, hashCode and equals included.
    final Service.ExecutionRange range = c.getAnnotation(Service.ExecutionRange.class);
    if (range != null && range.isLocalOnly())
      throw new ServiceException("srv-ex-execution-range", serviceRef);
    // hashCode is answered locally from the key, matching ServiceKey.hashCode, so two proxies for
    // the same key hash alike.
    if (methodName.equals("hashCode") && args == null) {
      return serviceRef.getServiceKey().hashCode();
    }
    else if (methodName.equals("equals") && args != null && args.length == 1) {
      Object o = args[0];
      if (o == null)
        return false;
      if (Proxy.isProxyClass(o.getClass())) {
        InvocationHandler h = Proxy.getInvocationHandler(o);
        if (h instanceof ServiceHandlerRemote) {
          return serviceRef.getServiceKey().equals(((ServiceHandlerRemote) h).serviceRef.getServiceKey());
        }
      }
    }

    SerializableArgs callArgs = new SerializableArgs();
    callArgs.serviceKey = serviceRef.getServiceKey();
    callArgs.methodName = methodName;
    callArgs.parameterTypes = method.getParameterTypes();
    callArgs.args = args;
    callArgs.serviceContext = ServiceContext.getServiceContext();
    if (logger.isLoggable(Level.FINER))
      logger.finer("remote call " + serviceRef + "." + callArgs.methodName);
    SerializableResult result = ServiceLocator.remoteCall(callArgs);
    // Captured once, so the log records from the first reply and from every poll go into the same
    // context.
    final ServiceContext sc = ServiceContext.getServiceContext();
    if (result.logRecords != null) {
      sc.logAllRecords(result.logRecords);
    }
    // poll the remote call until it is no longer pending
    while (result.result instanceof PendingCall) {
      PendingCall pendingCall = (PendingCall) result.result;
      // Each poll is a new argument-free call of "get" on the PendingCall's key, which
      // serviceInvocation routes to Call.get on the registered Call.
      callArgs = new SerializableArgs();
      callArgs.serviceKey = pendingCall.serviceKey;
      callArgs.methodName = "get";
      callArgs.parameterTypes = new Class[0];
      callArgs.args = null;
      callArgs.serviceContext = ServiceContext.getServiceContext();
      result = ServiceLocator.remoteCall(callArgs);
      if (result.logRecords != null) {
        sc.logAllRecords(result.logRecords);
      }
      // An interrupted caller stops polling and gets null, or a CancellationException when the
      // method returns a primitive. isInterrupted does not clear the flag, so the interrupt stays
      // visible to the caller.
      if (Thread.currentThread().isInterrupted()) {
        logger.warning("canceled pending remote call " + serviceRef + "." + callArgs.methodName + " (" + pendingCall.serviceKey + ")");
        if (method.getReturnType().isPrimitive() && method.getReturnType() != void.class)
          throw new CancellationException("canceled pending remote call " + serviceRef + "." + methodName);
        return null;
      }
    }
    if (logger.isLoggable(Level.FINER))
      logger.finer("remote result " + serviceRef + "." + callArgs.methodName);
    // Each frame of the remote failure and of every cause gets the server name as a prefix, e.g.
    // class "a.B" from server "srv2" becomes "srv2: a.B", so remote frames are told apart from
    // local ones.
    if (result.result instanceof ResultThrowable) {
      Throwable e = ((ResultThrowable) result.result).e;
      for (Throwable ee = e; ee != null; ee = ee.getCause()) {
        StackTraceElement[] st = ee.getStackTrace();
        for (int i = 0; i < st.length; i++) {
          st[i] = new StackTraceElement(callArgs.serviceKey.serverName + ": " + st[i].getClassName(), st[i].getMethodName(), st[i].getFileName(), st[i]
              .getLineNumber());
        }
        ee.setStackTrace(st);
      }
      // invoke declares Exception, so checked exceptions pass through as they are; the proxy
      // mechanism wraps any the interface method does not declare, and a Throwable that is neither
      // Exception nor Error is wrapped here.
      if (e instanceof Exception) {
        throw (Exception) e;
      }
      if (e instanceof Error) {
        throw (Error) e;
      }
      throw new UndeclaredThrowableException(e);
    }
    return result.result;
  }

  /**
   * Carries a failure back inside SerializableResult.result, so it can be told apart from a normal
   * return value of any type.
   */
  public static class ResultThrowable implements Serializable {

    public Throwable e;

    public ResultThrowable(Throwable e) {
      this.e = e;
    }

  }

  /**
   * Tells the caller the call is still running; serviceKey is the key under which the Call is
   * registered on the remote server.
   */
  public static class PendingCall implements Serializable {

    public ServiceKey serviceKey;

    public PendingCall(ServiceKey serviceKey) {
      this.serviceKey = serviceKey;
    }
  }

  /**
   * Runs one forwarded call on the receiving server; it is registered as a local service so that
   * later "get" requests can find it by key.
   */
  static public class Call extends ServiceCall implements Service {

    int compressionLevel;

    ContextLogger.RecordingLogger rlogger;

    public <T extends Service> Call(final Class<T> c, final ServiceRef serviceRef, ExecutorService executor, ExecutionMonitor monitor, int compressionLevel, Method method,
        Object[] args, StackTraceElement[] stackTrace) {
      super(c, serviceRef, executor, monitor, method, args, stackTrace);
      String description = serviceRef.getDescription() + "." + method.getName() + "(remote)";
      ServiceRef serviceCallRef = ServiceRegistry.registerLocal(ServiceCall.class, this, description);
      setServiceCallRef(serviceCallRef);
      this.compressionLevel = compressionLevel;
      // The recording logger joins the call's context and collects the records produced while the
      // call runs, which get returns with each result.
      this.rlogger = new ContextLogger.RecordingLogger();
      this.serviceContext.addLogger(rlogger);
    }

    public SerializableResult get() {
      return get(-1, null);
    }

    /**
     * A timeout of -1 waits without limit. On success the Call is unregistered; on interrupt or
     * timeout it stays registered and a PendingCall is returned so the caller can poll again.
     */
    public SerializableResult get(long timeout, TimeUnit unit) {
      SerializableResult result = new SerializableResult(compressionLevel);
      try {
        try {
          if (timeout == -1) {
            result.result = super.get();
          }
          else {
            result.result = super.get(timeout, unit);
          }
          if (logger.isLoggable(Level.FINER))
            logger.finer("result " + serviceRef + "." + method.getName());
          ServiceRegistry.unregister(this);
        }
        catch (InterruptedException e) {
          if (logger.isLoggable(Level.FINE))
            logger.fine("interrupted " + serviceRef + "." + method.getName());
          result.result = new PendingCall(getServiceCallRef().getServiceKey());
        }
        catch (TimeoutException e) {
          if (logger.isLoggable(Level.FINE))
            logger.fine("call wait timeout " + serviceRef + "." + method.getName());
          result.result = new PendingCall(getServiceCallRef().getServiceKey());
        }
        catch (ExecutionException e) {
          if (logger.isLoggable(Level.FINE))
            logger.fine("execution exception " + serviceRef + "." + method.getName());
          throw e;
        }
        catch (CancellationException e) {
          if (logger.isLoggable(Level.FINE))
            logger.fine("cancellation exception " + serviceRef + "." + method.getName());
          throw e;
        }
      }
      catch (Throwable e1) {
        ServiceRegistry.unregister(this);
        // Unwrapping goes ExecutionException first, then InvocationTargetException, so
        // ExecutionException(InvocationTargetException(X)) yields X.
        if (e1 instanceof ExecutionException && e1.getCause() != null) {
          e1 = e1.getCause();
        }
        if (e1 instanceof InvocationTargetException && e1.getCause() != null) {
          e1 = e1.getCause();
        }
        logger.log(Level.WARNING, "service call failed", e1);
        result.result = new ResultThrowable(e1);
      }
      // Log records are attached on every path, pending results included.
      result.logRecords = rlogger.getLogRecords();
      return result;
    }

    public String toString() {
      return "ServiceHandlerRemote:" + serviceRef + "." + method.getName();
    }

  }

  /**
   * Entry point on the receiving server; the caller's ServiceContext is entered for the whole call
   * and left in the finally block, even when lookup fails.
   */
  public static Object serviceInvocation(final Object args) throws IOException {
    SerializableArgs sargs = (SerializableArgs) args;
    ServiceContext.enter(sargs.serviceContext);
    try {
      String serverName = ServiceLocator.getServerName();
      if (logger.isLoggable(Level.FINER))
        logger.finer("got remote call " + sargs.serviceKey + "." + sargs.methodName);
      // A key without a server name is treated as local and filled in, so it is handled here
      // rather than forwarded.
      if (sargs.serviceKey.serverName == null)
        sargs.serviceKey.serverName = serverName;
      if (serverName.equals(sargs.serviceKey.serverName)) {
        Class<? extends Service> c;
        try {
          c = (Class<? extends Service>) ServiceRegistry.getClass(sargs.serviceKey.className);
        }
        catch (ClassNotFoundException e) {
          // A class that cannot be resolved is reported as an IOException with the
          // ClassNotFoundException as cause, matching the declared throws clause.
          IOException ioe = new IOException(e.getMessage());
          ioe.initCause(e);
          throw ioe;
        }
        Method m;
        try {
          m = c.getMethod(sargs.methodName, sargs.parameterTypes);
        }
        catch (NoSuchMethodException e) {
          throw new ServiceException("srv-ex-unknown-method", sargs.methodName, sargs.serviceKey);
        }
        ServiceRef serviceRef = ServiceLocator.getServiceRef(c, sargs.serviceKey);
        serviceRef.noteAccess();
        // "get" on a key whose service is a Call is a poll of a pending call; any other method,
        // including "get" on an ordinary service, starts a new Call.
        if (serviceRef.getService() instanceof Call && sargs.methodName.equals("get")) {
          Call call = (Call) serviceRef.getService();
          return call.get(sargs.callWatchTimeout, TimeUnit.MILLISECONDS);
        }
        else {
          final Call call = new Call(c, serviceRef, ServiceLocator.getExecutor(), null, sargs.compressionLevel, m, sargs.args, ZERO_STACKTRACE);
          call.execute();
          return call.get(sargs.callWatchTimeout, TimeUnit.MILLISECONDS);
        }
      }
      else {
        // Keys for another server are relayed unchanged.
        return ServiceLocator.remoteCall(sargs);
      }
    }

    finally {
      ServiceContext.exit();
    }
  }

  public String toString() {
    return "ServiceHandlerRemote:" + serviceRef;
  }

}
