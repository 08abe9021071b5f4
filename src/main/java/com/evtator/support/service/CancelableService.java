package com.evtator.support.service;

public interface CancelableService extends Service {

  /**
   * Returns true if this service is done.
   */
  public boolean isDone();
  
  /**
   * Cancels the service.
   */
  public void cancel() throws Exception;
}
