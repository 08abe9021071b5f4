package com.evtator.support.service;

import com.evtator.support.service.iterable.RemoteIterableProxy;
import com.evtator.support.service.iterable.RemoteIterableWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Undoes {@link ServiceObjectOutputStream}: a {@link ServiceObjectOutputStream.ServiceProxy} is
 * resolved to the service it names and a {@link RemoteIterableProxy} to an iterable over it.
 */
public class ServiceObjectInputStream extends ObjectInputStream {

	public ServiceObjectInputStream(InputStream in) throws IOException {
		super(in);
		enableResolveObject(true);
	}

	@Override
	protected final Object resolveObject(Object obj) throws IOException {
		if (obj instanceof ServiceObjectOutputStream.ServiceProxy) {
			return ((ServiceObjectOutputStream.ServiceProxy) obj).getService();
		} else if (obj instanceof RemoteIterableProxy) {
			return RemoteIterableWrapper.createWrapper((RemoteIterableProxy) obj);
		}
		return obj;
	}
}
