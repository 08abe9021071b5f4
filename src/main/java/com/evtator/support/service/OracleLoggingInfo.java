/*
 * Serializable holder of three strings (module, action, client identifier), which only the
 * constructor sets and only getters read.
 */
package com.evtator.support.service;

import java.io.Serializable;

public class OracleLoggingInfo implements Serializable {

  private static final long serialVersionUID = 1L;
  
  private String module;
  private String action;
  private String clientIdentifier;
  
  /**
   * No-argument constructor leaves all three fields null.
   */
  public OracleLoggingInfo() {
  }
  
  public OracleLoggingInfo(String module, String action, String clientId) {
    this.module = module;
    this.action = action;
    this.clientIdentifier = clientId;
  }
  
  public String getModule() {
    return module;
  }
  
  public String getAction() {
    return action;
  }
  
  public String getClientIdentifier() {
    return clientIdentifier;
  }
}
