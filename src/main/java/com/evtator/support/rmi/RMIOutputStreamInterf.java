package com.evtator.support.rmi;

import java.io.IOException;
import java.rmi.Remote;

/**
 * Remote interface for RMIOutputStreamImpl.
 */
public interface RMIOutputStreamInterf extends Remote
{
    /**
     * write bytes.
     *
     * @param b the bytes
     * @exception IOException if failed
     */
    public void write(byte[] b) throws IOException;

    /**
     * write bytes.
     *
     * @param b the bytes
     * @param off the offset within bytes
     * @param len the byte length
     * @exception IOException if failed
     */
    public void write(byte b[], int off, int len) throws IOException;

    /**
     * write single byte.
     *
     * @param b the bytes
     * @exception IOException if failed
     */
    public void write(int b) throws IOException;

    /*
     * flush to the underlying output stream.
     *
     * @exception IOException if failed
     */
    public void flush() throws IOException;

    /**
     * close the underlying stream.
     *
     * @exception IOException if failed
     */
    public void close() throws IOException;



    /**
     * @see RMIOutputStream#transfer(java.io.InputStream, long, RMIPipe.ProgressMonitor)
     */
    public void transfer(RMIPipe pipe) throws IOException;

}
