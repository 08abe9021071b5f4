package com.evtator.support.util.tdd.container;

/**
 * Thrown when the container can't provide or create an instance.
 */
public class ContainerException extends Exception {

	public ContainerException(String message) {
		super(message);
	}

	public ContainerException(String message, Throwable cause) {
		super(message, cause);
	}
}
