/*
 * Identifies a service by key name and server name; className and simpleClassName travel with the
 * key but take no part in equals or hashCode. A null serverName equals only another null
 * serverName. writeObject and readObject write and read the four strings in a fixed order that
 * both must keep.
 */
package com.evtator.support.service;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ServiceKey implements Serializable {
  static final long serialVersionUID = 7032243808570946554L;

  public String className;

  public String simpleClassName;

  public String serverName;

  public String keyName;

  public <T extends Service> ServiceKey(String className, String serverName, String keyName) {
    this.className = className;
    // Takes the text after the last '.', or the whole name when there is none.
    this.simpleClassName = className.substring(className.lastIndexOf('.') + 1);
    this.serverName = serverName;
    this.keyName = keyName;
  }

  public <T extends Service> ServiceKey(Class<T> c, String serverName, String key) {
    this(c.getName(), serverName, key);
  }

  public <T extends Service> ServiceKey(String className, String serverName) {
    this.className = className;
    this.simpleClassName = className.substring(className.lastIndexOf('.') + 1);
    this.serverName = serverName;
    // The key name defaults to the simple class name.
    this.keyName = this.simpleClassName;
  }

  public <T extends Service> ServiceKey(Class<T> c, String serverName) {
    // For a nested class getSimpleName gives "Inner" while the String constructor would take
    // "Outer$Inner", so the two constructors produce unequal keys.
    this(c.getName(), serverName, c.getSimpleName());
  }

  /**
   * Copies through the main constructor, so simpleClassName is derived again from className.
   */
  public ServiceKey(ServiceKey key) {
    this(key.className, key.serverName, key.keyName);
  }

  @Override
  public int hashCode() {
    // A null serverName hashes by keyName alone, matching equals.
    if (serverName == null)
      return keyName.hashCode();
    return keyName.hashCode() + serverName.hashCode();
  }

  @Override
  public String toString() {
    return simpleClassName + "[" + serverName + ":" + keyName + "]";
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ServiceKey))
      return false;
    ServiceKey other = (ServiceKey) o;
    return keyName.equals(other.keyName)
        && (serverName == null && other.serverName == null || serverName != null && serverName.equals(other.serverName));
  }

  private void writeObject(ObjectOutputStream oos) throws IOException {
    oos.writeObject(className);
    oos.writeObject(simpleClassName);
    oos.writeObject(serverName);
    oos.writeObject(keyName);
  }

  /**
   * Fields are set directly without running a constructor, in the order writeObject wrote them.
   */
  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    className = (String) ois.readObject();
    simpleClassName = (String) ois.readObject();
    serverName = (String) ois.readObject();
    keyName = (String) ois.readObject();
  }

}
