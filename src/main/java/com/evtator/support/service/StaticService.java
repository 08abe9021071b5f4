package com.evtator.support.service;

public interface StaticService extends Service {
  public enum State {
    AVAILABLE,
    UNAVAILABLE,
    OPENED,
    STARTING,
    STOPPING,
    STOPPED,
  }

  /**
   * Setters, open() and closeForce() run with every check off, so they can be called before the
   * service or its dependencies are available.
   */
  @Service.ExecutionPolicy(checkDependsAvailablility=false, checkAvailablility=false, checkForeignDepends=false, checkAccessCount=false)
  void setStaticServiceRef(StaticServiceRef staticServiceRef);

  @Service.ExecutionPolicy(checkDependsAvailablility=false, checkAvailablility=false, checkForeignDepends=false, checkAccessCount=false)
  void setServiceConfig(ServiceConfig serviceConfig);

  /**
   * Opens the service.
   */
  @Service.ExecutionPolicy(checkDependsAvailablility=false, checkAvailablility=false, checkForeignDepends=false, checkAccessCount=false)
  void open() throws Exception;

  /**
   * Starts the service.
   */
  @Service.ExecutionPolicy(checkDependsAvailablility=true, checkAvailablility=false, checkForeignDepends=false, checkAccessCount=false)
  void start() throws Exception;

  /**
   * Stops the service.
   */
  @Service.ExecutionPolicy(checkDependsAvailablility=false, checkAvailablility=false, checkForeignDepends=true, checkAccessCount=false)
  void stop() throws Exception;

  /**
   * Closes the service.
   */
  @Service.ExecutionPolicy(checkDependsAvailablility=false, checkAvailablility=false, checkForeignDepends=true, checkAccessCount=false)
  void close() throws Exception;

  /**
   * Service will be closed immediatelly - even when other services depend on it.
   */
  @Service.ExecutionPolicy(checkDependsAvailablility=false, checkAvailablility=false, checkForeignDepends=false, checkAccessCount=false)
  void closeForce() throws Exception;

  /**
   * Restarts a service
   */
  @Service.ExecutionPolicy(checkDependsAvailablility=false, checkAvailablility=false, checkForeignDepends=true, checkAccessCount=false)
  void restart(ServiceConfig serviceConfig) throws Exception;

  /**
   * @return true if this service can be used.
   */
  @Service.ExecutionPolicy(executeDirect=true, checkDependsAvailablility=false, checkAvailablility=false, checkForeignDepends=false, checkAccessCount=false)
  boolean isAvailable();

  /**
   * @param serviceType type to check
   * @return true if this service can be used.
   */
  @Service.ExecutionPolicy(executeDirect=true, checkDependsAvailablility=false, checkAvailablility=false, checkForeignDepends=false, checkAccessCount=false)
  boolean isAvailable(String serviceType);
}
