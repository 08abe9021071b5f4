/*
 * Client-side InputStream that forwards reads, mark, reset and skip to a remote
 * RMIInputStreamInterf and counts the bytes read for progress reporting. Length, modification
 * time, mimetype, cache duration and an optional content hash are exposed as named header fields.
 * The transfer methods copy the data into an OutputStream through an RMIPipe whose key is handed
 * to the remote side. This happens either in the calling thread or on a background TransferThread:
 * startTransfer must run before transfer(long) polls or joins it.
 */
package com.evtator.support.rmi;

import com.evtator.support.io.StreamInfo;
import com.evtator.support.io.StreamInfo2;
import com.evtator.support.io.StreamProgress;
import com.evtator.support.io.TransferableStream;
import com.evtator.support.io.WritableStreamInfo;
import com.evtator.support.util.TypeConversion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Arrays;

/**
 * Transfer file from server to client. To copy data from an RMIInputStream to
 * an RMIOutputStream it is more efficient calling transfer.
 *
 */
public class RMIInputStream extends InputStream implements Serializable, StreamProgress, StreamInfo,
StreamInfo2, WritableStreamInfo, TransferableStream
{
    static final long serialVersionUID = 5350036640314162131L;

    protected RMIInputStreamInterf in;
    /**
     * Grows only through the read methods; skip does not add to it.
     */
    protected long handledCount;
    protected long length;
    protected long transferRate;
    protected long lastModified;
    protected String mimetype;
    protected Long cachableDurationMs;

    /**
     * Parallel arrays where a name and its value share an index; both stay null until the first
     * extra header is stored.
     */
    protected String[] additionalHeaderFieldNames;
    protected Object[] additionalHeaderFieldValues;

    /** Implementation to transfer stream in transferThread */
    private TransferThread transferThread;

    public RMIInputStream(RMIInputStreamImpl in, long transferRate, long length, long lastModified, String mimetype, long cachableDurationMs, String hashCode)
    {
        this.in = in;
        this.transferRate = transferRate;
        this.length = length;
        this.handledCount = 0;
        this.lastModified = lastModified;
        this.mimetype = mimetype;
        this.cachableDurationMs = cachableDurationMs;

        // A non-null hash becomes the single initial extra header, "Content-SHA".
        if (hashCode != null) {
            this.additionalHeaderFieldNames = new String[] {"Content-SHA"};
            this.additionalHeaderFieldValues = new Object[] {hashCode};
        }
    }

    /**
     * Paired with getTotal for progress, e.g. 1000 of 4000 bytes read means a quarter done.
     */
    public long getCount()
    {
        return handledCount;
    }

    public long getTotal()
    {
        return length;
    }

    public long length()
    {
        return length;
    }

    public long lastModified()
    {
        return lastModified;
    }

    public String mimetype()
    {
        return mimetype;
    }

    public long cachableDurationMs()
    {
        // A null duration counts as unlimited, reported as Long.MAX_VALUE.
        return cachableDurationMs != null ? cachableDurationMs.longValue() : Long.MAX_VALUE;
    }

    /**
     * Only these five names are answered, and the length and time come back boxed as Long. Any
     * other name returns null, even one stored by setAdditionalHeaderField.
     */
    public Object getHeaderField(String name)
    {
    	if ("Content-Type".equals(name))
    	{
    		return mimetype;
    	}
    	else if ("Content-Length".equals(name))
    	{
    		return length;
    	}
    	else if ("Last-Modified".equals(name))
    	{
    		return lastModified;
    	}
        else if ("Cacheable-Duration".equals(name))
        {
            return cachableDurationMs;
        }
        else if ("Content-SHA".equals(name) && additionalHeaderFieldNames != null)
        {
            for (int i = 0; i < additionalHeaderFieldNames.length; i++) {
                if ("Content-SHA".equals(additionalHeaderFieldNames[i])) {
                    return additionalHeaderFieldValues[i];
                }
            }
        }

        return null;
    }

    /**
     * Sets EvtaTor specific headers.
     */
    @Deprecated
    public void setHeaderField(String name, Object value)
    {
    	if ("Content-Type".equals(name))
    	{
            mimetype = TypeConversion.toString(value);
    	}
    	else if ("Content-Length".equals(name))
    	{
    		length = TypeConversion.toLong(value, -1);
    	}
    	else if ("Last-Modified".equals(name))
    	{
    		lastModified = TypeConversion.toLong(value, 0);
    	}
        else if ("Cacheable-Duration".equals(name))
        {
            cachableDurationMs = TypeConversion.toLong(value);
        }
    	else
    	{
            // Unrecognised names go to the extra header arrays as strings.
            setAdditionalHeaderField(name, TypeConversion.toString(value));
    	}
    }

    /**
     * A new name with a null value is ignored, but a null for an existing name overwrites its
     * value in place. A new pair grows both arrays by one, e.g. ["Content-SHA"] plus "X" gives the
     * length 2 with "X" at index 1.
     */
    private void setAdditionalHeaderField(String name, String value) {
        if (additionalHeaderFieldNames == null) {
            if (value != null) {
                additionalHeaderFieldNames = new String[] {name};
                additionalHeaderFieldValues = new Object[] {value};
            }
        } else {
            for (int i = 0; i < additionalHeaderFieldNames.length; ++i) {
                if (name.equals(additionalHeaderFieldNames[i])) {
                    additionalHeaderFieldValues[i] = value;
                    return;
                }
            }

            if (value != null) {
                int l = additionalHeaderFieldNames.length+1;
                additionalHeaderFieldNames = Arrays.copyOf(additionalHeaderFieldNames, l);
                additionalHeaderFieldValues = Arrays.copyOf(additionalHeaderFieldValues, l);
                additionalHeaderFieldNames[l-1] = name;
                additionalHeaderFieldValues[l-1] = value;
            }
        }
    }

    @Override
    public int available() throws IOException
    {
        return in.available();
    }

    @Override
    public void mark(int readlimit)
    {
        try
        {
            // Remote failures are swallowed because this InputStream signature cannot throw.
            in.mark(readlimit);
        }
        catch (Exception ignore)
        {
            // ignore exceptions on mark as they just mean that reset will also fail
        }
    }

    @Override
    public boolean markSupported()
    {
        try
        {
            return in.markSupported();
        }
        catch (Exception ignore)
        {
            // Any remote failure is reported as no mark support.
            return false;
        }
    }

    @Override
    public void close() throws IOException, RemoteException
    {
        in.close();
    }

    @Override
    public int read(byte[] b) throws IOException, RemoteException
    {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException, RemoteException
    {
        // The remote side returns at most one array per call, and null means end of stream.
        // Whatever length it returns is copied to b at off and counted, e.g. asking for 4096 and
        // getting 1000 returns 1000.
        byte[] b2 = this.in.readBytes(len);
        if (b2 == null)
            return -1;
        int i = b2.length;
        System.arraycopy(b2, 0, b, off, i);

        if (i >= 0)
            handledCount += i;
        return i;
    }

    @Override
    public int read() throws IOException, RemoteException
    {
        int i = in.read();
        // A -1 end-of-stream result is not counted.
        if (i >= 0)
            handledCount++;
        return i;
    }

    @Override
    public void reset() throws IOException
    {
        in.reset();
    }

    @Override
    public long skip(long n) throws IOException
    {
        return in.skip(n);
    }

    @Override
    public RMIResultFactory transfer2(int requestKey, int compressionLevel) throws IOException
    {
        return this.in.transfer2(requestKey, compressionLevel);
    }

    public void transfer(OutputStream out, long transferRate, RMIPipe.ProgressMonitor monitor) throws IOException
    {
        // The pipe wraps out locally, and its key lets the remote stream push data into it.
        RMIPipe pipe = new RMIPipe(out, transferRate, monitor);
        in.transfer(pipe.getKey());
        pipe.getKey();
    }

    public long transfer(OutputStream out, long skip, long len, long transferRate, RMIPipe.ProgressMonitor monitor) throws IOException
    {
        RMIPipe pipe = new RMIPipe(out, transferRate, monitor);
        // The count comes from the pipe the remote call returns, not from the local one.
        RMIPipe pipe2 = in.transfer(pipe.getKey(), skip, len);
        pipe.getKey();
        return pipe2.getTotalCount();
    }


    /**
     * Runs the same pipe transfer as transfer(out, rate, null), using this stream's transferRate.
     * An IOException is kept in e for transfer(long) to rethrow.
     */
    public class TransferThread extends Thread
    {
        public IOException e;
        public OutputStream out;

        public TransferThread(OutputStream out)
        {
            this.out = out;
        }

        @Override
        public void run()
        {
            RMIPipe pipe;
            try {
                pipe = new RMIPipe(out, transferRate, null);
                in.transfer(pipe.getKey());
                pipe.getKey();
            } catch (IOException e) {
                this.e = e;
            }
        }
    };

    public void startTransfer(OutputStream out)
    {
        // Replaces any earlier thread reference, so only the latest transfer can be polled.
        transferThread = new TransferThread(out);
        transferThread.start();
    }

    /**
     * Must follow startTransfer, since transferThread is null before it. It waits up to timeout
     * ms, and 0 waits until the thread ends. It returns true while the transfer is still running.
     * An interrupt ends the wait early and the thread's interrupt flag is set again.
     */
    public boolean transfer(long timeout) throws IOException
    {
        if (transferThread.isAlive()) {
            try {
                transferThread.join(timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Since e is never cleared, a failed transfer rethrows on every later poll.
        if (transferThread.e != null)
            throw transferThread.e;
        return transferThread.isAlive();
    }
}
