package com.evtator.support.service;

import com.evtator.support.util.LocalizableMessage;
import com.evtator.support.util.MovingAverage;

import java.util.concurrent.atomic.AtomicInteger;

/**
 *  References information about a service and the service implementation itself.
 */
public class ServiceRef {

	private final ServiceKey serviceKey;
	private String description;
	/** The time (in ms) this session is kept in server even though there are no current reference access */
	private volatile long sessionTimeout;
	/** The time of last reference access */
	private volatile long lastAccessTime;
	/** The service implementation given on construction, may be <code>null</code> */
	private final Service service;
	/** If set, the service is taken from this static service reference */
	volatile StaticServiceRef staticServiceRef;
	private final AtomicInteger invocationCounter = new AtomicInteger();
	private final MovingAverage invocationCounterAv = new MovingAverage(5000L);

	protected ServiceRef(ServiceKey handle, String description) {
		this(handle, null, description);
	}

	public <T extends Service> ServiceRef(ServiceKey handle, T serviceSe, String description) {
		this.serviceKey = handle;
		// Starts from the registry default. resetSessionTimeout restores this same value later.
		this.sessionTimeout = ServiceRegistry.getSessionTimeout();
		// Creation counts as the first access for the idle clock.
		this.lastAccessTime = System.currentTimeMillis();
		service = serviceSe;
		staticServiceRef = null;
		this.description = description;
	}

	/**
	 * @return the reference of the service.
	 */
	public ServiceKey getServiceKey() {
		return serviceKey;
	}

	/**
	 * @return the description, or <code>null</code> if there is no description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description of the service. Use null to create
	 * the same result as no description.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the service implementation.
	 *
	 * @see ServiceHandlerLocal.ServiceProxy
	 */
	public Service getService() {
		// The volatile field is read once into a local, so the null check and the call see the
		// same reference even if setStaticServiceRef runs concurrently.
		StaticServiceRef ssr = staticServiceRef;
		if (ssr != null) {
			// When a static reference is set, it takes precedence over the service given at
			// construction.
			return ssr.getService();
		}

		return service;
	}

	/**
	 * Returns if the service was sure to be located on the local server.
	 *
	 * <p><b>Usage hint:</b> This method is for informative purposes and should
	 * not be used to make a decision about how to invoke the service
	 * methods. Remote services should be invoked through the RMI stub interface
	 * with the help of a service handle
	 *
	 * @return <code>false</code> if the service is definitely on a remote server,
	 * otherwise returns <code>true</code> for local services and if it is not
	 * sure (e.g. for general service registry entries).
	 */
	public boolean isLocalService() {
		StaticServiceRef ssr = staticServiceRef;
		if (ssr != null) {
			return ssr.isLocal();
		}

		// Without a static reference, locality is decided only by comparing server names.
		return serviceKey.serverName.equals(ServiceLocator.getServerName());
	}

	/* ***** Runtime settings *********************************************** */

	/**
	 * True if this reference is still registered in the {@link ServiceRegistry}
	 */
	public boolean isRegistered() {
		// Uses an identity comparison, so a different reference registered under the same key
		// counts as not registered.
		return ServiceRegistry.getServiceRef(serviceKey) == this;
	}

	/**
	 * True if referenced service is pooled service and available, otherwise <code>false</code>
	 */
	public boolean isAvailable() {
		StaticServiceRef ssr = staticServiceRef;
		// Without a static reference the service always counts as available.
		return ssr == null || ssr.isAvailable();
	}

	public long getSessionTimeout() {
		return sessionTimeout;
	}

	public void setSessionTimeout(long sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	/**
	 * Resets the session timeout to the default or override timeout
	 */
	public void resetSessionTimeout() {
		sessionTimeout = ServiceRegistry.getSessionTimeout();
	}

	/*----- internal */

	public StaticServiceRef getStaticServiceRef() {
		return staticServiceRef;
	}

	public void setStaticServiceRef(StaticServiceRef staticServiceRef) {
		StaticServiceRef old = this.staticServiceRef;
		// The new reference is published before the old one is released, so readers see either the
		// old or the new value but never null in between.
		this.staticServiceRef = staticServiceRef;
		if (old != null) {
			old.releaseShared(0);
		}
	}

	public void noteAccess() {
		lastAccessTime = System.currentTimeMillis();
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	/**
	 * Returns the availibility description (translated message) if {@link #isAvailable()} is not
	 * <code>true</code>
	 * @return localized availibility description
	 */
	public LocalizableMessage getAvailibilityDescription() {
		StaticServiceRef ssr = staticServiceRef;
		if (ssr == null) {
			// Without a static reference there is no specific reason to report, so a fixed
			// implicit message is returned.
			return new LocalizableMessage(StaticServiceRef.class, "srv-availibility-implicit");
		}
		return ssr.getAvailibilityDescription();
	}

	/* ********************************************************************* */

	/**
	 * Increases the invocation counter and returns the increased value
	 */
	public final int incrInvocationCounter() {
		int ret = invocationCounter.incrementAndGet();
		// Records the count before the increment, e.g. going from 3 to 4 records 3.
		invocationCounterAv.addMeasurementPoint(ret - 1);
		return ret;
	}

	public final int decrInvocationCounter() {
		int ret = invocationCounter.decrementAndGet();
		// A decrement below zero is undone, so the counter never settles below 0. In that case the
		// value recorded is 1.
		if (ret < 0) {
			invocationCounter.incrementAndGet();
			ret = 0;
		}
		// Records the count before the decrement, e.g. going from 4 to 3 records 4.
		invocationCounterAv.addMeasurementPoint(ret + 1);
		return ret;
	}

	public final float getInvocationCountAverage() {
		// The current count is passed in, so the average reflects in-flight invocations as well as
		// past measurement points.
		return invocationCounterAv.getAverage(invocationCounter.get());
	}

	/* ********************************************************************* */

	/**
	 * @return the service key, followed by the description if there is one
	 */
	@Override
	public String toString() {
		if (description != null) {
			// getDescription returns the same field, so this matches the null check above.
			return serviceKey.toString() + " " + getDescription();
		}
		return serviceKey.toString();
	}
}
