package com.evtator.support.rmi;

import com.evtator.support.io.StreamInfo;
import com.evtator.support.io.StreamInfo2;
import com.evtator.support.io.StreamProgress;
import com.evtator.support.util.logging.ContextLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Implementation of RMIInputStreamInterf.
 */
public class RMIInputStreamImpl extends java.io.FilterInputStream implements RMIInputStreamInterf, java.rmi.server.Unreferenced
{
    /**
     * flag for close if the reference is gone.
     */
    private boolean closeIfUnreferenced;

    /**
     * the byte buffer.
     */
    private byte[] b;

    /**
     * the transfer rate (bytes per millisecond).
     */
    private long transferRate = 0;

    /**
     * accumulated number bytes (to be used to print statistics).
     */
    protected static volatile long byteCount = 0;

    /**
     * Logger.
     */
    private static Logger logger = ContextLogger.getLogger(RMIInputStreamImpl.class);

    /**
     * Construct a new RMIInputStreamImpl object.
     * An optional client and server socket factory can be set in case the
     * bind name and port number cannot be accessible from the outside (behind
     * a firewall). With client and server sockets, these will be used for
     * remote calls.
     * The closeIfUnreferenced (if set to true) makes sure that whenever the reference
     * to this object is gone remotely, the underlying InputStream will be closed.
     *
     * @param port the port to receive remote invocations on
     * @param csf the client-side socket factory for making calls to this object
     * @param ssf the server-side socket factory for receiving remote invocations
     * @param in the InputStream to stream remotely
     * @param transferRate the transfer rate to limit to send data pipes
     * @param closeIfUnreferenced close this InputStream whenever the reference is gone remotely
     * @throws RemoteException if remote access fails
     */
    public RMIInputStreamImpl(int port, RMIClientSocketFactory csf, RMIServerSocketFactory ssf,
        java.io.InputStream in, long transferRate, boolean closeIfUnreferenced) throws RemoteException
    {
        super(in);
        this.closeIfUnreferenced = closeIfUnreferenced;
        this.transferRate = transferRate;
        this.b = null;
        UnicastRemoteObject.exportObject(this, port, csf, ssf);
    }

    /**
     * Construct a new RMIInputStreamImpl object.
     * The closeIfUnreferenced (if set to true) makes sure that whenever the reference
     * to this object is gone remotely, the underlying InputStream will be closed.
     *
     * @param in the InputStream to stream remotely
     * @param transferRate the transfer rate to limit to send data pipes
     * @param closeIfUnreferenced close this InputStream whenever the reference is gone remotely
     * @throws RemoteException if remote access fails
     */
    public RMIInputStreamImpl(java.io.InputStream in, long transferRate, boolean closeIfUnreferenced) throws RemoteException
    {
        super(in);
        this.closeIfUnreferenced = closeIfUnreferenced;
        this.transferRate = transferRate;
        this.b = null;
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
     * delivers a remote counterpart, i.e. RMIInputStream.
     *
     * @return the remote counterpart
     */
    public RMIInputStream getInputStream()
    {
        long length = -1;
        long lastModified = -1;
        String mimetype = null;
        long cachableDurationMs = Long.MAX_VALUE;
        String sha = null;
        if (in instanceof StreamInfo)
        {
            StreamInfo si = (StreamInfo)in;
            length = si.length();
            lastModified = si.lastModified();
            mimetype = si.mimetype();
            cachableDurationMs = si.cachableDurationMs();
        }
        else if (in instanceof StreamProgress)
        {
            length = ((StreamProgress)in).getTotal();
        }
        if (in instanceof StreamInfo2)
        {
            sha = (String)((StreamInfo2)in).getHeaderField("Content-SHA");
        }
        return new RMIInputStream(this, transferRate, length, lastModified, mimetype, cachableDurationMs, sha);
    }

    /**
     * read a bunch of bytes.
     *
     * @param len the number of bytes
     * @return the bytes that could be read or null
     */
    public byte[] readBytes(int len) throws IOException
    {
        if (this.b == null || this.b.length != len)
        {
            this.b = new byte[len];
        }
        int len2 = in.read(this.b);
        if (len2 < 0)
        {
            this.b = null;
            return null;
        }
        synchronized (RMIInputStreamImpl.class) { byteCount += len2; }
        if (len2 != len)
        {
            byte[] b2 = new byte[len2];
            System.arraycopy(this.b, 0, b2, 0, len2);
            return b2;
        }
        else
        {
            return this.b;
        }
    }

    /*
     * close the underlying stream.
     *
     * @exception IOException if failed
     */
    public void close() throws IOException
    {
        InputStream in = this.in;
        this.in = null;
        this.b = null;
        if (in != null)
        {
            in.close();
        }
    }

    /**
     * @see RMIInputStreamInterf#transfer(int)
     */
    public RMIPipe transfer(int pipeKey) throws IOException
    {
        InputStream in = this.in;
        this.in = null;
        return new RMIPipe(pipeKey, in, this.transferRate, null);
    }

    /**
     * @see RMIInputStreamInterf#transfer(int, long, long)
     */
    public RMIPipe transfer(int pipeKey, long inOffset, long inLength) throws IOException
    {
        InputStream in = this.in;
        this.in = null;
        return new RMIPipe(pipeKey, in, inOffset, inLength, this.transferRate, null);
    }

    /**
     * Copy in -> out and close both streams anyway (also in case of I/O error).
     *
     * @param in the InputStream
     * @param out the OutputStream
     * @throws IOException if failed
     */
    private void copy(final InputStream in, final OutputStream out) throws IOException
    {
        try
        {
            byte[] b = new byte[65536];
            int len = 0;
            while ((len = in.read(b)) >= 0)
            {
                out.write(b, 0, len);
            }
            in.close();
            out.close();
        }
        catch (IOException e)
        {
            try {in.close();} catch (Exception e1) {};
            try {out.close();} catch (Exception e1) {};
            throw e;
        }
    }

    /**
     * @see RMIInputStreamInterf#transfer2(int key, int compressionLevel)
     */
    public RMIResultFactory transfer2(final int key, final int compressionLevel)
    {
        final InputStream source = this.in;
        this.in = null;

        RMIResultFactory odf = null;
        if (source instanceof RMIInputStream)
        {
            odf = RMIResultFactory.forInput(key,
                new RMIResultFactory.OutputStreamByteWriter()
                {
                    public void write(final OutputStream out) throws IOException
                    {
                        // establish an RMIResultFactory at the client side
                        RMIResultFactory thisAsClient = RMIResultFactory.forOutput(new RMIResultFactory.InputStreamByteReader()
                        {
                            @Override
                            public void read(Map<String, String> headerFields, final InputStream in) throws IOException
                            {
                                // whenever we get a stream for reading result from the client call, we will copy this stream to our output stream (to the input stream at the client)
                                copy(in, out);
                            }
                        });
                        RMIInputStream rin = (RMIInputStream)source;
                        rin.transfer2(thisAsClient.getKey(), compressionLevel);
                        thisAsClient.getKey();
                    }
                }
                );
        }
        else
        {
            odf = RMIResultFactory.forInput(key,
                        new RMIResultFactory.OutputStreamByteWriter()
                        {
                            public void write(final OutputStream out) throws IOException
                            {
                                copy(source, out);
                            }
                        }
                    );
        }
        if (source instanceof StreamInfo)
        {
            odf.setStreamInfo((StreamInfo)source);
        }
        odf.setCompressionLevel(compressionLevel);
        return odf;
    }

    /**
     * this method gets called in case of no more references.
     */
    public void unreferenced()
    {
        if (this.closeIfUnreferenced)
        {
            try
            {
                this.close();
            }
            catch (IOException ex)
            {
            }
        }
    }
}
