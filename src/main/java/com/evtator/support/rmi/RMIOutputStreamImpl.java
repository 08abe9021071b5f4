package com.evtator.support.rmi;

import com.evtator.support.io.StreamProgress;

import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

/**
 * Implementation of RMIOutputStreamInterf.
 */
public class RMIOutputStreamImpl extends java.io.FilterOutputStream
                           implements RMIOutputStreamInterf, java.rmi.server.Unreferenced
{
    /**
     * flag: do not close output stream when close() is called.
     */
    boolean noClosing;

    /**
     * the transfer rate (bytes per millisecond).
     */
    private long transferRate = 0;

    /**
     * the optional peer pipe.
     */
    private RMIPipe pipe;

    /**
     * accumulated number bytes (to be used to print statistics).
     */
    protected static volatile long byteCount = 0;


    /**
     * Construct a new RMIOutputStreamImpl object.
     * An optional client and server socket factory can be set in case the
     * bind name and port number cannot be accessible from the outside (behind
     * a firewall). With client and server sockets, these will be used for
     * remote calls.
     *
     * @param port the port to receive remote invocations on
     * @param csf the client-side socket factory for making calls to this object
     * @param ssf the server-side socket factory for receiving remote invocations
     * @param out the underlying OutputStream
     * @param noClosing do not close the underlying OutputStream at close()
     * @throws RemoteException if remote access fails
     */
    public RMIOutputStreamImpl(int port, RMIClientSocketFactory csf, RMIServerSocketFactory ssf, OutputStream out, long transferRate, boolean noClosing) throws RemoteException
    {
        super(out);
        this.noClosing = noClosing;
        this.transferRate = transferRate;
        this.pipe = new RMIPipe(out, transferRate, null);
        UnicastRemoteObject.exportObject(this, port, csf, ssf);
    }

    /**
     * Construct a new RMIOutputStreamImpl object.
     *
     * @param out underlying OutputStream
     * @param noClosing do not close the underlying OutputStream at close()
     * @throws RemoteException if remote access fails
     */
    public RMIOutputStreamImpl(OutputStream out, long transferRate, boolean noClosing) throws RemoteException
    {
        super(out);
        this.noClosing = noClosing;
        this.transferRate = transferRate;
        this.pipe = new RMIPipe(out, transferRate, null);
        UnicastRemoteObject.exportObject(this, 0);
    }

    /**
     * Get accumulated byte count (class variable).
     *
     * @return accumulated byte count
     */
    public static long getStatistics()
    {
        return byteCount;
    }

    /**
     * delivers a remote counterpart, i.e. RMIOutputStream.
     *
     * @return the remote counterpart
     */
    public RMIOutputStream getOutputStream()
    {
        long length = -1;
        if (this.out instanceof StreamProgress)
        {
            length = ((StreamProgress)this.out).getTotal();
        }
        return new RMIOutputStream(this, this.pipe.getKey(), this.transferRate, length);
    }

    /**
     * Writes len bytes from the specified byte array starting at offset off to
     * this output stream.
     *
     * @param b the data.
     * @param off the start offset in the data.
     * @param len the number of bytes to write.
     * @exception IOException if an I/O error occurs.
     * @see java.io.FilterOutputStream#write(int)
     */
    public void write(byte b[], int off, int len) throws IOException, RemoteException
    {
        byteCount += len;
        out.write(b, off, len);
    }

    /**
     * This method gets called in case of no more references.
     */
    public void unreferenced()
    {
    }

    /**
     * close the underlying stream (if noClosing isn't set).
     *
     * @exception IOException if IO fails
     */
    public void close() throws IOException
    {
        if (!this.noClosing)
        {
            this.out.close();
        }
    }

    /**
     * @see RMIOutputStreamInterf#transfer(RMIPipe)
     */
    public void transfer(RMIPipe pipe) throws IOException
    {
        //do nothing (already done by RMI internal)
    }
}
