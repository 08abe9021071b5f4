package com.evtator.support.service;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Differs from ServiceKey by additional information
 * about the path on which a service is found.
 */
public class RServiceKey extends ServiceKey implements Serializable {

  /**
   * distance to client server (nr of hops).
   */
  public int distance;
  
  /**
   * servers on the path to the service
   */
  public ArrayList<String> serverPath;

  public RServiceKey(ServiceKey serviceKey, int distance, ArrayList<String> serverPath) {
    super(serviceKey);
    this.distance = distance;
    this.serverPath = serverPath;
  }
  
  @Override
  public String toString() {
    return simpleClassName + "[" + serverName + ":" + keyName + ", " + distance + ", " + serverPath + "]";
  }
  
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeInt(distance);
    out.writeObject(serverPath);
  }

  private void readObject(ObjectInputStream in)
     throws IOException, ClassNotFoundException {
    distance = in.readInt();
    serverPath = (ArrayList<String>)in.readObject();
  }
}
