package com.evtator.support.rmi;

import com.evtator.support.io.StreamProgress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * Stream implementation on the client side to be serialized to the server side.
 * If the other side of a client call operates on a non-client OutputStream and
 * implements an RMIOutputStreamInterf, this RMIOutputStream can be used to stream
 * the content from the client remotely to that other side.
 */
public class RMIOutputStream extends OutputStream implements Serializable, StreamProgress
{
    static final long serialVersionUID = -6059727655090188795L;

    protected RMIOutputStreamInterf out;
    protected int pipeKey;
    protected long handledCount;
    protected long length;
    protected long transferRate;
    private TransferThread transferThread;

    /**
     * construct a new RMIOutputStream.
     *
     * @param out the RMIOutputStreamInterf on the server side
     * @param pipeKey the pipe key
     * @param transferRate the transfer rate to limit to send data pipes
     * @param length the length of the stream
     */
    public RMIOutputStream(RMIOutputStreamImpl out, int pipeKey, long transferRate, long length)
    {
        this.out = out;
        this.pipeKey = pipeKey;
        this.transferRate = transferRate;
        this.length = length;
        this.handledCount = 0;
    }

    /**
     * @see StreamProgress#getCount()
     */
    public long getCount()
    {
        return handledCount;
    }

    /**
     * @see StreamProgress#getTotal()
     */
    public long getTotal()
    {
        return length;
    }

    /**
     * Get the pipe key.
     */
    public int getPipeKey()
    {
        return pipeKey;
    }

    /**
     * close the stream (and the RMIOutputStreamInterf).
     */
    @Override
	public void close() throws IOException, RemoteException
    {
        out.close();
    }

    /*
     * flush the stream (and the RMIOutputStreamInterf).
     */
    @Override
	public void flush() throws IOException, RemoteException
    {
        out.flush();
    }

    /**
     * write bytes.
     *
     * @param b the bytes
     * @throws IOException if failed
     */
    @Override
	public void write(byte[] b) throws IOException, RemoteException
    {
        write(b, 0, b.length);
    }

    /**
     * write bytes.
     *
     * @param b the bytes
     * @param off the offset within b
     * @param len the length within b
     * @throws IOException if failed
     */
    @Override
	public void write(byte[] b, int off, int len) throws IOException, RemoteException
    {
        out.write(b, off, len);
        handledCount += len;
    }

    /**
     * write single byte.
     *
     * @param b the byte
     * @throws IOException if failed
     */
    @Override
	public void write(int b) throws IOException, RemoteException
    {
        out.write(b);
        handledCount++;
    }


    /**
     * This method allows to pipe an given InputStream as bulk to the remotely
     * attached OutputStream. Using this method enables the
     * InputStream to perform bulk transfers, faster than otherwise.
     *
     * @param in the InputStream to pipe remotely
     * @param transferRate the transfer rate limit (bytes per millisecond)
     * @param monitor an optional progress monitor
     */
    public void transfer(InputStream in, long transferRate, RMIPipe.ProgressMonitor monitor) throws IOException
    {
        // create a pipe and hand it to the remote stream
        RMIPipe pipe = new RMIPipe(pipeKey, in, transferRate, monitor);

        out.transfer(pipe);
    }

    /**
     * To transfer in a background thread.
     */
    public class TransferThread extends Thread
    {
        public IOException e;
        public InputStream in;

        public TransferThread(InputStream in)
        {
            this.in = in;
        }

        @Override
		public void run()
        {
            try
            {
                RMIPipe pipe = new RMIPipe(pipeKey, in, transferRate, null);
                out.transfer(pipe);
            }
            catch (IOException e)
            {
                this.e = e;
            }
        }
    }


    /**
     * Start the transfer in background.
     *
     * @param in the InputStream to transfer
     */
    public void startTransfer(InputStream in)
    {
        transferThread = new TransferThread(in);
        transferThread.start();
    }

    /**
     * Wait some time until the transfer is done.
     * Rethrow all exceptions in this thread, also the thread calling startTransfer.
     * Return false if done.
     *
     * @param ms the number of milliseconds
     * @return returns true if the transfer is still running
     */
    public boolean transfer(long ms) throws IOException
    {
        if (transferThread.isAlive())
        {
            try
            {
                transferThread.join(ms);
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
            }
        }
        if (transferThread.e != null)
        {
            throw transferThread.e;
        }
        return transferThread.isAlive();
    }
}
