package com.evtator.support.service;

import com.evtator.support.io.FileLocator;
import com.evtator.support.service.ServiceCall.ExecutionMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Provide server functions, which is available directly without ServiceRegistry or ServiceHandle.
 */
abstract public class ServiceLocator {

	public interface ExecutorThread {}

	/**
	 * Holds the implementation that every static helper delegates to. It stays null until
	 * setServiceLocator is called.
	 */
	public static ServiceLocator serviceLocator;

	public static void setServiceLocator(ServiceLocator serviceLocator) {
		ServiceLocator.serviceLocator = serviceLocator;
	}

	public static ServiceLocator getInstance() {
		if (serviceLocator == null) {
			// Fails with an explicit message instead of letting a later dereference throw a bare
			// NullPointerException.
			throw new NullPointerException("ServiceLocator implementation not set");
		}
		return serviceLocator;
	}

	/**
	 * Returns null when no implementation is set, for callers that must tolerate that state.
	 */
	public static ServiceLocator getInstanceUnchecked() {
		return serviceLocator;
	}

	public abstract ThreadPoolExecutor getExecutorIntern();

	public static ThreadPoolExecutor getExecutor() {
		// Throws NullPointerException through getInstance if no implementation is set.
		return getInstance().getExecutorIntern();
	}

	public abstract ScheduledThreadPoolExecutor getScheduledExecutorIntern();

	public static ScheduledThreadPoolExecutor getScheduledExecutor() {
		// Throws NullPointerException through getInstance if no implementation is set.
		return getInstance().getScheduledExecutorIntern();
	}

	public abstract String getServerNameIntern();

	public static String getServerName() {
		// Uses the unchecked lookup so code running before an implementation is set gets a result
		// instead of an exception.
		ServiceLocator sl = getInstanceUnchecked();
		// The empty string is returned only when no implementation has been set.
		return sl != null ? sl.getServerNameIntern() : "";
	}

	public abstract SerializableResult remoteCallIntern(SerializableArgs callArg) throws IOException;

	public static SerializableResult remoteCall(SerializableArgs callArg) throws IOException {
		// Throws NullPointerException through getInstance if no implementation is set.
		return getInstance().remoteCallIntern(callArg);
	}

	public abstract FileLocator createFileLocator(String spoolname, String extension) throws RemoteException, IOException;

	public abstract FileLocator createFileLocator(String directory, String prefix, String suffix) throws RemoteException, IOException;

	public abstract InputStream getInputStreamIntern(FileLocator fileLocator, int compressIn, int buffersize) throws IOException;

	public static InputStream getInputStream(FileLocator fileLocator, int compressIn, int buffersize) throws IOException {
		return getInstance().getInputStreamIntern(fileLocator, compressIn, buffersize);
	}

	public abstract OutputStream getOutputStreamIntern(FileLocator fileLocator, int compressOut, boolean doFlush, long readBufferMaxSize) throws IOException;

	public static OutputStream getOutputStream(FileLocator fileLocator, int compressType, boolean isServer, long readBufferMaxSize) throws IOException {
		return getInstance().getOutputStreamIntern(fileLocator, compressType, isServer, readBufferMaxSize);
	}

	/*
	 * Service locator interface
	 */

	public static <T extends Service> ServiceRef getServiceRefNoEx(Class<T> service, ServiceKey handle) {
		// Only a handle whose serverName equals this server's name resolves through the local
		// registry. Every other name, including null, goes through a remote handler. A null handle
		// throws NullPointerException here.
		if (getServerName().equals(handle.serverName)) {
			// May return null when nothing is registered under the key. The caller decides whether
			// that is an error.
			return ServiceRegistry.getServiceRef(handle);
		}
		ServiceHandlerRemote serviceHandler = new ServiceHandlerRemote(service, handle, null);
		return serviceHandler.getServiceRef();
	}

	/**
	 * Gets service reference.
	 *
	 * @param handle the service handle, ensure that the server name is present, and <code>null</code>
	 * for local services this value is '<code>@localhost</code>'.
	 *
	 * @throws ServiceException if the service is not (yet) available
	 */
	public static <T extends Service> ServiceRef getServiceRef(Class<T> service, ServiceKey handle) {
		ServiceRef serviceRef = getServiceRefNoEx(service, handle);
		if (serviceRef == null) {
			// Turns the null result into an exception carrying the handle, so the message names
			// the missing service.
			throw new ServiceException("srv-ex-unavailable", handle);
		}
		return serviceRef;
	}

	/**
	 * Gets service.
	 *
	 * @param service the service interface class
	 * @param handle the service handle, ensure that the server name is present, and <code>null</code>
	 * for local services this value is '<code>@localhost</code>'.
	 * @param eMon if {@code eMon} is null session data is not reused.
	 * @return service, <code>null</code> if the service is not available.
	 *
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T getServiceNoEx(Class<T> service, ServiceKey handle, ExecutionMonitor eMon) {
		ServiceRef serviceRef = getServiceRefNoEx(service, handle);
		// A missing reference and a reference whose service currently resolves to null both count
		// as unavailable, so callers get null rather than a proxy that cannot dispatch.
		if (serviceRef == null || serviceRef.getService() == null) {
			return null;
		}
		// Each call builds a new handler and proxy. getExecutor throws NullPointerException if no
		// implementation has been set, even when the service was found.
		InvocationHandler ih = new ServiceHandlerSync(service, serviceRef, getExecutor(), eMon);
		// The proxy uses the interface's own class loader and implements only that interface, so
		// it can be cast to T but to no other service interface.
		return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service }, ih);
	}

	/**
	 * Gets service without enforcing an {@link ExecutionMonitor} to reuse session data.
	 * <p>
	 * see {@link ServiceLocator#getServiceNoEx(Class, ServiceKey, ExecutionMonitor)}.
	 *
	 * @param service the service interface class
	 * @param handle the service handle, ensure that the server name is present, and <code>null</code>
	 * for local services this value is '<code>@localhost</code>'.
	 * @return service, <code>null</code> if the service is not available.
	 *
	 */
	public static <T extends Service> T getServiceNoEx(Class<T> service, ServiceKey handle) {
		// With a null monitor, session data is not reused.
		return getServiceNoEx(service, handle, null);
	}

	/**
	 * Gets service with forwarded {@link ExecutionMonitor}.
	 * <p>
	 * see {@link ServiceLocator#getServiceNoEx(Class, ServiceKey, ExecutionMonitor)}.
	 *
	 * @param service the service interface class
	 * @param handle the service handle, ensure that the server name is present, and <code>null</code>
	 * for local services this value is '<code>@localhost</code>'.
	 * @param eMon if {@code eMon} is null session data is not reused.
	 * @return service
	 *
	 * @throws ServiceException if the service is not (yet) available
	 */
	public static <T extends Service> T getService(Class<T> service, ServiceKey handle, ExecutionMonitor eMon) {
		T ret = getServiceNoEx(service, handle, eMon);
		if (ret == null) {
			// The handle is passed on so the exception identifies which service was not found.
			throw new ServiceException("srv-ex-unavailable", handle);
		}
		return ret;
	}

	/**
	 * Gets service.
	 *
	 * @param service the service interface class
	 * @param handle the service handle, ensure that the server name is present, and <code>null</code>
	 * for local services this value is '<code>@localhost</code>'.
	 *
	 * @throws ServiceException if the service is not (yet) available
	 */
	public static <T extends Service> T getService(Class<T> service, ServiceKey handle) {
		return getService(service, handle, null);
	}

	/**
	 * Gets local service.
	 *
	 * @param service the service interface class
	 * @param eMon if {@code eMon} is null session data is not reused.
	 * @return service, <code>null</code> if the service is not available.
	 */
	public static <T extends StaticService> T getStaticServiceNoEx(Class<T> service, ExecutionMonitor eMon) {
		// The key is built from this server's name so the lookup targets the local server.
		ServiceKey handle = new ServiceKey(service, getServerName());
		return getServiceNoEx(service, handle, eMon);
	}

	/**
	 * Gets local service.
	 *
	 * @param service the service interface class
	 * @return service, <code>null</code> if the service is not available.
	 */
	public static <T extends StaticService> T getStaticServiceNoEx(Class<T> service) {
		return getStaticServiceNoEx(service, null);
	}

	/**
	 * Gets local service.
	 *
	 * @param service the service interface class
	 * @param eMon if {@code eMon} is null session data is not reused.
	 * @throws ServiceException if the service is not (yet) available.
	 */
	public static <T extends StaticService> T getStaticService(Class<T> service, ExecutionMonitor eMon) {
		T ret = getStaticServiceNoEx(service, eMon);
		if (ret == null) {
			// A new key equal to the lookup key is built only for the exception message.
			throw new ServiceException("srv-ex-unavailable", new ServiceKey(service, getServerName()));
		}
		return ret;
	}

	/**
	 * Gets local service.
	 *
	 * @param service the service interface class
	 * @throws ServiceException if the service is not (yet) available.
	 */
	public static <T extends StaticService> T getStaticService(Class<T> service) {
		return getStaticService(service, null);
	}

	/**
	 * Gets service on remote server.
	 *
	 * @param service the service interface class
	 * @param serverName the server name, e.g. '{@code @server}' or '{@code server}'
	 * @param eMon if {@code eMon} is null session data is not reused.
	 * @return service, <code>null</code> if the service is not available.
	 */
	public static <T extends StaticService> T getRemoteStaticServiceNoEx(Class<T> service, String serverName, ExecutionMonitor eMon) {
		ServiceKey handle = new ServiceKey(service, serverName);
		return getServiceNoEx(service, handle, eMon);
	}

	/**
	 * Gets service on remote server.
	 *
	 * @param service the service interface class
	 * @param serverName the server name, e.g. '{@code @server}' or '{@code server}'
	 * @return service, <code>null</code> if the service is not available.
	 */
	public static <T extends StaticService> T getRemoteStaticServiceNoEx(Class<T> service, String serverName) {
		return getRemoteStaticServiceNoEx(service, serverName, null);
	}

	/**
	 * Gets service on remote server.
	 *
	 * @param service the service interface class
	 * @param serverName the server name, e.g. '{@code @server}' or '{@code server}'
	 * @param eMon if {@code eMon} is null session data is not reused.
	 * @throws ServiceException if the service is not (yet) available.
	 */
	public static <T extends StaticService> T getRemoteStaticService(Class<T> service, String serverName, ExecutionMonitor eMon) {
		T ret = getRemoteStaticServiceNoEx(service, serverName, eMon);
		if (ret == null) {
			// The key is rebuilt from the given server name only for the exception message.
			throw new ServiceException("srv-ex-unavailable", new ServiceKey(service, serverName));
		}
		return ret;
	}

	/**
	 * Gets service on remote server.
	 *
	 * @param service the service interface class
	 * @param serverName the server name, e.g. '{@code @server}' or '{@code server}'
	 * @throws ServiceException if the service is not (yet) available.
	 */
	public static <T extends StaticService> T getRemoteStaticService(Class<T> service, String serverName) {
		return getRemoteStaticService(service, serverName, null);
	}

	/**
	 * @see #getServiceAsyncNoEx(Class, ServiceKey)
	 *
	 * @param service the service interface class
	 * @param handle the service handle, ensure that the server name is present, and <code>null</code>
	 * for local services this value is '<code>@localhost</code>'.
	 * @param eMon if {@code eMon} is null session data is not reused.
	 * @return service, <code>null</code> if the service is not available.
	 *
	 */
	public static <T extends Service> T getServiceAsyncNoEx(Class<T> service, ServiceKey handle, ExecutionMonitor eMon) {
		ServiceRef serviceRef = getServiceRefNoEx(service, handle);
		if (serviceRef == null || serviceRef.getService() == null) {
			return null;
		}
		// Lookup and null rules are the same as in getServiceNoEx. Only the invocation handler
		// differs.
		InvocationHandler ih = new ServiceHandlerAsync(service, serviceRef, getExecutor(), eMon);
		return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service }, ih);
	}

	/**
	 * Get service with asynchronous invocations.
	 * <p>
	 * A this stub only use for service invocations without response. Invoking multiple operations will be executed
	 * one after each other in a separate thread.
	 *
	 * @param service the service interface class
	 * @param handle the service handle, ensure that the server name is present, and <code>null</code>
	 * for local services this value is '<code>@localhost</code>'.
	 * @return service stub, <code>null</code> if the service is not yet available
	 */
	public static <T extends Service> T getServiceAsyncNoEx(Class<T> service, ServiceKey handle) {
		return getServiceAsyncNoEx(service, handle, null);
	}

	/**
	 * Gets service with forwarded {@link ExecutionMonitor}.
	 * <p>
	 * see {@link ServiceLocator#getServiceAsyncNoEx(Class, ServiceKey, ExecutionMonitor)}.
	 *
	 * @param service the service interface class
	 * @param handle the service handle, ensure that the server name is present, and <code>null</code>
	 * for local services this value is '<code>@localhost</code>'.
	 * @param eMon if {@code eMon} is null session data is not reused.
	 * @return service
	 *
	 * @throws ServiceException if the service is not (yet) available
	 */
	public static <T extends Service> T getServiceAsync(Class<T> service, ServiceKey handle, ExecutionMonitor eMon) {
		T ret = getServiceAsyncNoEx(service, handle, eMon);
		if (ret == null) {
			// The handle is passed on so the exception identifies which service was not found.
			throw new ServiceException("srv-ex-unavailable", handle);
		}
		return ret;
	}

	/**
	 * Gets service with asynchronous invocations.
	 * <p>
	 * A this stub only use for service invocations without response. Invoking multiple operations will be executed
	 * one after each other in a separate thread.
	 *
	 * @param service the service interface class
	 * @param handle the service handle, ensure that the server name is present, and <code>null</code>
	 * for local services this value is '<code>@localhost</code>'.
	 *
	 * @throws ServiceException if the service is not (yet) available
	 */
	public static <T extends Service> T getServiceAsync(Class<T> service, ServiceKey handle) {
		return getServiceAsync(service, handle, null);
	}

	/**
	 * Get local service with asynchronous invocations.
	 *
	 * @see #getStaticServiceAsync(Class)
	 *
	 * @param service the service interface class
	 * @param eMon if {@code eMon} is null session data is not reused.
	 * @return service, <code>null</code> if the service is not available.
	 */
	public static <T extends StaticService> T getStaticServiceAsyncNoEx(Class<T> service, ExecutionMonitor eMon) {
		// The key is built from this server's name so the lookup targets the local server.
		ServiceKey handle = new ServiceKey(service, getServerName());
		return getServiceAsyncNoEx(service, handle, eMon);
	}

	/**
	 * Get local service with asynchronous invocations.
	 *
	 * @see #getStaticServiceAsync(Class)
	 *
	 * @param service the service interface class
	 * @return service, <code>null</code> if the service is not available.
	 */
	public static <T extends StaticService> T getStaticServiceAsyncNoEx(Class<T> service) {
		return getStaticServiceAsyncNoEx(service, null);
	}

	/**
	 * Get local service with asynchronous invocations.
	 *
	 * @see #getStaticServiceAsync(Class)
	 *
	 * @param service the service interface class
	 * @param eMon if {@code eMon} is null session data is not reused.
	 * @throws ServiceException if the service is not (yet) available.
	 */
	public static <T extends StaticService> T getStaticServiceAsync(Class<T> service, ExecutionMonitor eMon) {
		T ret = getStaticServiceAsyncNoEx(service, eMon);
		if (ret == null) {
			// A new key equal to the lookup key is built only for the exception message.
			throw new ServiceException("srv-ex-unavailable", new ServiceKey(service, getServerName()));
		}
		return ret;
	}

	/**
	 * Get local service with asynchronous invocations.
	 *
	 * @see #getStaticServiceAsync(Class, ExecutionMonitor)
	 *
	 * @param service the service interface class
	 * @return service
	 * @throws ServiceException if the service is not (yet) available.
	 */
	public static <T extends StaticService> T getStaticServiceAsync(Class<T> service) {
		return getStaticServiceAsync(service, null);
	}

	/**
	 * Get remote service with asynchronous invocations.
	 *
	 * @see #getRemoteStaticServiceAsync(Class, String, ExecutionMonitor)
	 *
	 * @param service the service interface class
	 * @param serverName the server name, e.g. '{@code @server}' or '{@code server}'
	 * @param eMon if {@code eMon} is null session data is not reused.
	 * @return service, <code>null</code> if the service is not available.
	 */
	public static <T extends StaticService> T getRemoteStaticServiceAsyncNoEx(Class<T> service, String serverName, ExecutionMonitor eMon) {
		ServiceKey handle = new ServiceKey(service, serverName);
		return getServiceAsyncNoEx(service, handle, eMon);
	}

	/**
	 * Get remote service with asynchronous invocations.
	 *
	 * @see #getRemoteStaticServiceAsync(Class, String, ExecutionMonitor)
	 *
	 * @param service the service interface class
	 * @param serverName the server name, e.g. '{@code @server}' or '{@code server}'
	 * @return service, <code>null</code> if the service is not available.
	 */
	public static <T extends StaticService> T getRemoteStaticServiceAsyncNoEx(Class<T> service, String serverName) {
		return getRemoteStaticServiceAsyncNoEx(service, serverName, null);
	}

	/**
	 * Get remote service with asynchronous invocations.
	 * <p>
	 * A this stub only use for service invocations without response. Invoking multiple operations will be executed
	 * one after each other in a separate thread.
	 *
	 * @see #getRemoteStaticServiceAsyncNoEx(Class, String, ExecutionMonitor)
	 *
	 * @param service the service interface class
	 * @param serverName the server name, e.g. '{@code @server}' or '{@code server}'
	 * @param eMon if {@code eMon} is null session data is not reused.
	 * @return service
	 * @throws ServiceException if the service is not (yet) available.
	 */
	public static <T extends StaticService> T getRemoteStaticServiceAsync(Class<T> service, String serverName, ExecutionMonitor eMon) {
		T ret = getRemoteStaticServiceAsyncNoEx(service, serverName, eMon);
		if (ret == null) {
			// The key is rebuilt from the given server name only for the exception message.
			throw new ServiceException("srv-ex-unavailable", new ServiceKey(service, serverName));
		}
		return ret;
	}

	/**
	 * Get remote service with asynchronous invocations.
	 *
	 * @see #getRemoteStaticServiceAsync(Class, String, ExecutionMonitor)
	 *
	 * @param service the service interface class
	 * @param serverName the server name, e.g. '{@code @server}' or '{@code server}'
	 * @return service
	 * @throws ServiceException if the service is not (yet) available.
	 */
	public static <T extends StaticService> T getRemoteStaticServiceAsync(Class<T> service, String serverName) {
		return getRemoteStaticServiceAsync(service, serverName, null);
	}
}
