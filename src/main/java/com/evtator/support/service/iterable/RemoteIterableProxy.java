package com.evtator.support.service.iterable;

import com.evtator.support.service.ServiceKey;
import com.evtator.support.service.ServiceLocator;

import java.io.Serializable;

/**
 * Remotable object that provides {@link IteratorService} support.
 */
public final class RemoteIterableProxy implements Serializable {

	private static final long serialVersionUID = 1L;
	public ServiceKey serviceKey;
	public int blockSize;

	/**
	 * Factory method.
	 * 
	 * @param rc the collection to provide as remote {@link Iterable}
	 */
	public static RemoteIterableProxy createProxy(RemotableCollection rc) {
		return new RemoteIterableProxy(rc);
	}

	/**
	 * Only the service key and block size are stored, so a serialized proxy does not carry the
	 * collection itself. The receiving side looks the service up again by that key.
	 */
	private RemoteIterableProxy(RemotableCollection rc) {
		IteratorService service = new IteratorServiceImpl(rc);
		this.serviceKey = service.getServiceRef().getServiceKey();
		this.blockSize = rc.getBlockSize();
	}

	/**
	 * Looks up the iterator service registered under the service key.
	 * 
	 * @return the iterator service
	 */
	public IteratorService getIteratorService() {
		return ServiceLocator.getService(IteratorService.class, serviceKey);
	}
}
