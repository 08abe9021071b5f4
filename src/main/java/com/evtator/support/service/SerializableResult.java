/*
 * Carries a service call's result, a current action description and log records back to the
 * caller. writeObject writes a version, a minimum version and the compression level plainly, then
 * the three payload objects through a ServiceObjectOutputStream that is deflated when the level is
 * non-zero; readObject must read in that same order and picks inflation from the stored level.
 */
package com.evtator.support.service;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.logging.LogRecord;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Holds result of the service invocation.
 */
public class SerializableResult implements Serializable {
  
  private static final long serialVersionUID = 3430030302245439205L;

  public static final int VERSION = 1;

  /** minimum version a reader needs to support to read the serialized format. */
  public static final int MIN_VERSION = 1;

  /**
   * Passed to Deflater as its level; 0 skips compression, and the reader only checks whether the
   * stored value is non-zero.
   */
  public int compressionLevel;
  public String currentActionDescription;
  public Object result;
  public LogRecord[] logRecords;
  
  public SerializableResult(int compressionLevel) {
    this.compressionLevel = compressionLevel;
  }

  // custom serialization with optionally deflated content
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeInt(VERSION);
    out.writeInt(MIN_VERSION);
    out.writeInt(compressionLevel);

    DeflaterOutputStream dout = null;
    Deflater deflater = null;
    
    // wrap in a service stream, deflating if a compression level is set
    if (compressionLevel != 0) {
      deflater = new Deflater(compressionLevel);
      dout = new DeflaterOutputStream(out, deflater);
      out = new ServiceObjectOutputStream(dout);
    } else {
      out = new ServiceObjectOutputStream(out);
    }
    
    try {
      out.writeObject(currentActionDescription);
      out.writeObject(result);
      out.writeObject(logRecords);
      
      out.flush();
      
      // finish pushes the remaining deflated data to the underlying stream, and end in the finally
      // block releases the Deflater's resources even if a write fails.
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
    
    // A stream is rejected only when its minimum version exceeds this class's VERSION, so a stream
    // whose minimum version is at most 1 stays readable.
    if (minversion > VERSION) {
      throw new IOException("unsupported version " + version);
    }

    this.compressionLevel = in.readInt();
    
    Inflater inf = null;

    // wrap in a service stream, inflating if a compression level is set
    if (this.compressionLevel != 0) {
      inf = new Inflater();
      InflaterInputStream iin = new InflaterInputStream(in, inf);
      in = new ServiceObjectInputStream(iin);
    } else {
      in = new ServiceObjectInputStream(in);
    }

    try {
      this.currentActionDescription = (String)in.readObject();
      this.result = in.readObject();
      this.logRecords = (LogRecord[])in.readObject();
    } finally {
      if (inf != null) {
        inf.end();
      }
    }
  }
}
