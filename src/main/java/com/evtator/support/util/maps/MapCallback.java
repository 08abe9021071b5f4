/*
 * Receives either a result of type T or an error message string.
 */
package com.evtator.support.util.maps;

public interface MapCallback<T> {

	public void onSuccess(T result);
	
	public void onError(String errMsg);
}
