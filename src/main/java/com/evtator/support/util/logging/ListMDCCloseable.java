/*
 * Puts SLF4J MDC entries through add and removes every one of them on close, so a
 * try-with-resources block limits them to its own scope.
 */
package com.evtator.support.util.logging;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.MDC;

public class ListMDCCloseable implements AutoCloseable {
	
	private final List<MDC.MDCCloseable> mdc = new ArrayList<>();

	public ListMDCCloseable() {
		
	}
	
	public ListMDCCloseable add(String key, String value) {
		mdc.add(MDC.putCloseable(key, value));
		return this;
	}
	 
	@Override
	public void close() {
		mdc.forEach(MDC.MDCCloseable::close);
	}

}
