package com.evtator.support.service;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Holder for method call arguments.
 * The content is serialized with optional deflate compression; a compression level of 0 disables it.
 */
public class SerializableArgs implements Serializable {
  
  private static final long serialVersionUID = -6810687555669115955L;

  /**
   * latest version of the serialized format.
   */
  public static final int VERSION = 1;

  /**
   * minimum version a reader needs to support to read the serialized format.
   */
  public static final int MIN_VERSION = 1;

  /** compression level for the serialized content (0 means no compression). */
  public int compressionLevel;
  
  /** number of hops the call has passed. */
  public int hopCount;
  
  /** maximal hops until call gets rejected by receiver. */
  public int maxHopCount = ServiceRegistry.getMaxHopCount();
  
  /** timeout for watching the call. */
  public long callWatchTimeout = ServiceRegistry.getCallWatchTimeout();

  /** serialized manually as class, server and key name */
  public ServiceKey serviceKey;

  public String methodName;
  
  public Class<?>[] parameterTypes;
  
  public Object[] args;
  
  public ServiceContext serviceContext;

  @Override
  public String toString() {
    return serviceKey.keyName + "." + methodName + "(" + Arrays.toString(parameterTypes) + ")";
  }
  
  // custom serialization with optionally deflated content
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeInt(VERSION);
    out.writeInt(MIN_VERSION);
    out.writeInt(compressionLevel);

    DeflaterOutputStream dout = null;
    Deflater deflater = null;
    try {
    
    // wrap in a service stream, deflating if a compression level is set
    if (compressionLevel != 0) {
      deflater = new Deflater(compressionLevel);
      dout = new DeflaterOutputStream(out, deflater);
      out = new ServiceObjectOutputStream(dout);
    } else {
      out = new ServiceObjectOutputStream(out);
    }
    
    out.writeInt(hopCount);
    out.writeInt(maxHopCount);
    out.writeLong(callWatchTimeout);
    
    out.writeObject(serviceKey.className);
    out.writeObject(serviceKey.serverName);
    out.writeObject(serviceKey.keyName);

    out.writeObject(methodName);
    out.writeObject(parameterTypes);
    out.writeObject(args);

    out.writeObject(serviceContext);
    
    out.flush();
    
    if (dout != null) {
      dout.finish();
    }
    } finally {
      if (deflater != null) {
        deflater.end();
      }
    }
  }

  private void readObject(ObjectInputStream in)
     throws IOException, ClassNotFoundException {
    
    int version = in.readInt();
    int minversion = in.readInt();
    
    if (minversion > VERSION) {
      throw new IOException("unsupported version " + version);
    }
    
    this.compressionLevel = in.readInt();
    
    Inflater inf = null;
    try {

    // wrap in a service stream, inflating if a compression level is set
    if (this.compressionLevel != 0) {
      inf = new Inflater();
      InflaterInputStream iin = new InflaterInputStream(in, inf);
      in = new ServiceObjectInputStream(iin);
    } else {
      in = new ServiceObjectInputStream(in);
    }

    this.hopCount = in.readInt();
    this.maxHopCount = in.readInt();
    this.callWatchTimeout = in.readLong();
    
    String className = (String) in.readObject();
    String serverName = (String) in.readObject();
    String keyName = (String) in.readObject();
    this.serviceKey = new ServiceKey(className, serverName, keyName);

    this.methodName = (String) in.readObject();
    this.parameterTypes = (Class<?>[]) in.readObject();
    this.args = (Object[]) in.readObject();
    this.serviceContext = (ServiceContext) in.readObject();
    } finally {
      if (inf != null) {
        inf.end();
      }
    }
  }
}
