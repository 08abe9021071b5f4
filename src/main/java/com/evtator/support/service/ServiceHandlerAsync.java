/*
 * Runs proxied service method calls asynchronously: invoke captures the caller's stack, wraps
 * class, service reference, executor, monitor, method and arguments in a Call, calls execute() on
 * it and returns null at once. A Call registers itself as a local ServiceCall when constructed and
 * unregisters in done(), so the registration spans the call's lifetime. On failure, done() unwraps
 * the cause and merges stack traces, so the error shows where the asynchronous call was made.
 */
package com.evtator.support.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceHandlerAsync implements ServiceHandler
{
    public static final Logger logger = ServiceRegistry.logger;

    /**
     * These constructor arguments are passed unchanged into every Call this handler creates.
     */
    Class<? extends Service> c;

    ServiceRef serviceRef;

    ExecutorService executor;

    ServiceCall.ExecutionMonitor monitor;

    //CHECKSTYLE:OFF
    public static class Call extends ServiceCall
    //CHECKSTYLE:ON
    {
       //CHECKSTYLE:OFF
       public <T extends Service> Call(Class<T> c, ServiceRef serviceRef, ExecutorService executor, ExecutionMonitor monitor, Method method,
               Object[] args, StackTraceElement[] stackTrace)
       //CHECKSTYLE:ON
       {
          super(c, serviceRef, executor, monitor, method, args, stackTrace);
          // The registration name is the inherited description plus "(async)", and the returned
          // reference is stored on the call.
          ServiceRef serviceCallRef = ServiceRegistry.registerLocal(ServiceCall.class, this, description + "(async)");
          setServiceCallRef(serviceCallRef);
       }

       @Override
       public void done()
       {
           Throwable e = null;
          try
          {
             // A cancelled call is only logged at FINE; otherwise get() is called just to rethrow
             // any execution failure into the catch below.
             if (isCancelled())
             {
                 ServiceRegistry.logger.fine("execution has been canceled: " + this);
             }
             else
             {
                 //noinspection ResultOfMethodCallIgnored
                 get();
             }
          }
          catch (Throwable e1)
          {
             e = e1;
             // Unwrapping runs in this order, e.g.
             // ExecutionException(InvocationTargetException(IOException)) ends as the IOException.
             if (e instanceof ExecutionException && e.getCause() != null)
                 e = e.getCause();

             if (e instanceof InvocationTargetException && e.getCause() != null)
                 e = e.getCause();

             try
             {
                 // extend stack trace to include calling exception
                 StackTraceElement[] st1 = e.getStackTrace();
                 // This is the stack of the thread running done(), not the caller's.
                 StackTraceElement[] st2 = new Exception().getStackTrace();
                 // Frame order is failure frames, then this thread's frames, then the frames
                 // captured in invoke; e.g. 5, 8 and 12 frames give 25.
                 StackTraceElement[] st = new StackTraceElement[st1.length + st2.length + stackTrace.length];
                 System.arraycopy(st1, 0, st, 0, st1.length);
                 System.arraycopy(st2, 0, st, st1.length, st2.length);
                 System.arraycopy(stackTrace, 0, st, st1.length + st2.length, stackTrace.length);
                 // dim calling service and proxy frames
                 for (int i = (st.length - 1); i >= 0; i--)
                 {
                     String className = st[i].getClassName();
                     // For a proxy frame, the nearest frame above it with the same method name is
                     // found, and every frame after it up to the proxy frame gets a "--- " class
                     // prefix.
                     if (className.substring(className.lastIndexOf('.') + 1).startsWith("$Proxy"))
                     {
                         String methodName = st[i].getMethodName();
                         for (int j = i - 1; j >= 0; j--)
                         {
                             if (st[j].getMethodName().equals(methodName))
                             {
                                 for (int k = j + 1; k <= i; k++)
                                 {
                                     String className2 = st[k].getClassName();
                                     // Already prefixed frames are skipped, so overlapping ranges
                                     // are never prefixed twice.
                                     if (!className2.startsWith("---"))
                                     {
                                         st[k] = new StackTraceElement("--- " + className2,
                                                 st[k].getMethodName(), st[k].getFileName(), st[k].getLineNumber());
                                     }
                                 }
                                 break;
                             }
                         }
                     }
                 }
                 e.setStackTrace(st);
             }
             catch (Exception e2)
             {
                 // A failure while rewriting the trace is only logged and does not stop cleanup.
                 logger.log(Level.WARNING, "failed to gather stack traces", e2);
             }
             // The failure is logged here only when no monitor was given.
             if (monitor == null)
                 logger.log(Level.WARNING, "async service call failed: " + this, e);
          }
          // Reached after success, cancellation or a caught failure, undoing the constructor's
          // registration.
          ServiceRegistry.unregister(this);
       }
    }

    public <T extends Service> ServiceHandlerAsync(Class<T> c, ServiceRef serviceRef, ExecutorService executor, ServiceCall.ExecutionMonitor monitor)
    {
        this.c = c;
        this.serviceRef = serviceRef;
        this.executor = executor;
        this.monitor = monitor;
    }

    @Override
    public ServiceRef getServiceRef()
    {
        return serviceRef;
    }

    @Override
   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
   {
       // collect stack frames for possible exception root cause analysis in async execution
       StackTraceElement[] stackTrace = new Exception().getStackTrace();
      // The trace is taken first so that it holds the proxy caller's frames.
      Call serviceCall = new Call(c, serviceRef, executor, monitor, method, args, stackTrace);
      serviceCall.execute();
      // The caller gets null at once; results and failures are handled only in done().
      return null;
   }

    @Override
    public String toString()
    {
        return "ServiceHandlerAsync:" + serviceRef;
    }
}
