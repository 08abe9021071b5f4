/*
 * Serializes object graphs while swapping each Service for a ServiceProxy that carries only its
 * ServiceKey, and each RemotableCollection for a proxy from RemoteIterableProxy.
 * ServiceProxy.getService turns the key back into a live service through ServiceLocator.
 */
package com.evtator.support.service;

import com.evtator.support.service.iterable.RemotableCollection;
import com.evtator.support.service.iterable.RemoteIterableProxy;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Replaces service objects by an instance of {@link ServiceProxy} and remotable collections
 * by a remote iterable proxy.
 */
public class ServiceObjectOutputStream extends ObjectOutputStream {

	public static class ServiceProxy implements Serializable {
		public ServiceKey serviceKey;

		public ServiceProxy(Service service) {
			ServiceRef serviceRef = ServiceRegistry.getServiceRef(service);
			if (serviceRef == null) {
				// A service not yet in the registry is registered locally so its key can be
				// resolved later.
				serviceRef = ServiceRegistry.registerLocal(service, null);
			}
			serviceKey = serviceRef.getServiceKey();
		}

		public Service getService() throws IOException {
			Class<? extends Service> outerInterfaceClass;
			try {
				outerInterfaceClass = ServiceRegistry.getClass(serviceKey.className);
			} catch (ClassNotFoundException e) {
				// Wraps the lookup failure in IOException, keeping the cause, so it matches the
				// stream's checked exception.
				IOException io = new IOException(e.getMessage());
				io.initCause(e);
				throw io;
			}
			// Throws ServiceException instead of returning null when the service is unavailable.
			ServiceRef serviceRef = ServiceLocator.getServiceRef(outerInterfaceClass, serviceKey);
			return serviceRef.getService();
		}
	}

	public ServiceObjectOutputStream(OutputStream out) throws IOException {
		super(out);
		// Without this, the stream never calls replaceObject.
		enableReplaceObject(true);
	}

	@Override
	protected final Object replaceObject(Object obj) throws IOException {
		if (obj instanceof Service) {
			return new ServiceProxy((Service) obj);
		} else if (obj instanceof RemotableCollection) {
			return RemoteIterableProxy.createProxy((RemotableCollection<?>) obj);
		}
		return obj;
	}
}
