package com.evtator.support.rmi;

import com.evtator.support.io.StreamProgress;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * RMI pipe.
 * This helper class is used to transfer data from an InputStream to an
 * OutputStream over a RMI-accessible object (RMIInputStream.transfer or
 * RMIOutputStream.transfer).
 * The RMIInputStream and RMIOutputStream objects must have a pair of RMIPipe
 * objects to be able to do this.
 * There is no limitation to the transfer size of the actual data; internally
 * the stream data is sliced in chunks to be transferable over the network.
 */
public class RMIPipe implements Serializable
{
    static final long serialVersionUID = 1939036579826709113L;

    /**
     * The maximum transfer buffer size (see writeObject/readObject).
     */
    static final int BUF_SIZE = 64*1024;

    /**
     * The current key seed.
     */
    private static int keySeed = 0;

    /**
     * Progress monitor to use.
     */
    private static ProgressMonitor defaultMonitor;

    private static Hashtable<Integer,OutputEntry> registry = new Hashtable<Integer,OutputEntry>();

    /**
     * The key part for synchronization.
     */
    private transient int key;

    /**
     * The serialized InputStream.
     */
    private transient InputStream in;

    /**
     * The flag to indicate that this pipe is a registration of a local OutputStream.
     */
    private transient boolean isOutputRegistration;

    /**
     * The progress monitor.
     */
    private transient ProgressMonitor monitor;

    /**
     * The transfer rate in bytes per millisecond or 0 for unlimited.
     */
    private transient long transferRate = 0;

    /**
     * Offset to start reading from in.
     */
    private transient long offset = 0;

    /**
     * Length to read at most or -1 if read till EOF.
     */
    private transient long length = -1;

    /**
     * Amount of data transferred.
     */
    private transient long totalCount = 0;


    /**
     * To monitor the progress.
     */
    public static interface ProgressMonitor
    {

        /**
         * Update the progress.
         *
         * @param in the InputStream
         * @param out the OutputStream
         * @param totalCount the transferred byte count
         */
        public void updateProgress(InputStream in, OutputStream out, long totalCount);
    }

    /**
     * Progress monitor printing the progress to System.out.
     */
    public static class TestMonitor implements ProgressMonitor
    {
        /**
         * The singleton instance.
         */
        private static TestMonitor monitor;

        /**
         * Returns a TestMonitor object.
         *
         * @return a TestMonitor object
         */
        public static TestMonitor getInstance()
        {
            if (monitor == null)
            {
                monitor = new TestMonitor();
            }
            return monitor;
        }

        /**
         * Print out a progress message.
         *
         * @param in the InputStream that is piped.
         * @param out the OutputStream that is piped.
         * @param totalCount the bytes transferred
         */
        public void updateProgress(InputStream in, OutputStream out, long totalCount)
        {
            StreamProgress streamProgress = null;
            if (in instanceof StreamProgress)
            {
                streamProgress = (StreamProgress)in;
            }
            else if (out instanceof StreamProgress)
            {
                streamProgress = (StreamProgress)out;
            }
            if (streamProgress != null)
            {
                long actualCount = streamProgress.getCount();
                long actualTotal = streamProgress.getTotal();
                if (actualCount >= 0 && actualTotal > 0)
                {
                    System.out.println("transfered " + actualCount + " of " + actualTotal + " (" + actualCount*100/actualTotal + "%)");
                }
                else
                {
                    System.out.println("transfered " + totalCount);
                }
            }
            else
            {
                System.out.println("transfered " + totalCount);
            }
        }
    }
    
    /**
     * Internal helper class.
     */
    private class OutputEntry
    {
        OutputStream out;
        long transferRate;
        ProgressMonitor monitor;
        
        public OutputEntry(OutputStream out, long transferRate, ProgressMonitor monitor)
        {
            this.out = out;
            this.transferRate = transferRate;
            this.monitor = monitor;
        }
    }
    
    /**
     * Construct a new RMIPipe (internal creation).
     *
     * @param key the pipe key
     * @param in the InputSream
     * @param transferRate the transfer rate
     * @param monitor the progress monitor
     */
    public RMIPipe(int key, InputStream in, long transferRate, ProgressMonitor monitor)
    {
        this(key, in, 0, -1, transferRate, monitor);
    }

    /**
     * Construct a new RMIPipe (internal creation).
     *
     * @param key the pipe key
     * @param in the InputSream
     * @param offset offset to start reading from in
     * @param length number of bytes to be read at most (or -1 for unlimited)
     * @param transferRate the transfer rate
     * @param monitor the progress monitor
     */
    public RMIPipe(int key, InputStream in, long offset, long length, long transferRate, ProgressMonitor monitor)
    {
        this.key = key;
        this.in = in;
        this.transferRate = transferRate;
        if (monitor == null)
        {
            monitor = defaultMonitor;
        }
        this.monitor = monitor;
        this.offset = offset;
        this.length = length;

        this.isOutputRegistration = false;
    }

    /**
     * Construct a new RMIPipe (registration for a local OutputStream).
     */
    public RMIPipe(OutputStream out, long transferRate, ProgressMonitor monitor)
    {
        this.isOutputRegistration = true;
        if (monitor == null)
        {
            monitor = defaultMonitor;
        }
        synchronized (registry)
        {
            this.key = keySeed++;
            registry.put(new Integer(this.key), new OutputEntry(out, transferRate, monitor));
        }
    }

    /**
     * Set the default progress monitor.
     */
    public static void setDefaultMonitor(ProgressMonitor monitor)
    {
        defaultMonitor = monitor;
    }

    /**
     * Get the key (for output mode).
     *
     * @return the key
     */
    public int getKey()
    {
        if (!this.isOutputRegistration)
        {
            throw new IllegalArgumentException("not an OutputStream registration");
        }
        return this.key;
    }

    /**
     * Get the total bytes transferred (for output mode).
     *
     * @return total bytes transferred
     */
    public long getTotalCount()
    {
        return totalCount;
    }

    public void release()
    {
        finalize();
    }

    /**
     * finalize (unregister the output registration).
     */
    protected void finalize()
    {
        if (isOutputRegistration)
        {
            registry.remove(new Integer(this.key));
        }
    }

    /**
     * Honor transfer rate (block writing).
     */
    public static void limitThroughput(long transferRate, long startTime, long totalCount) throws InterruptedException
    {
        if (transferRate > 0)
        {
            long transferTime = System.currentTimeMillis() - startTime;
            long expectedTime = totalCount / transferRate;
            if (transferTime < expectedTime)
            {
                Thread.sleep(expectedTime - transferTime);
            }
        }
    }

    /**
     * Write to the java.io.ObjectOutputStream (sending side).
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeInt(this.key);

        //use an alternate implementation (PipeOutputStream) if in is an RMIInputStream
        if (in instanceof RMIInputStream)
        {
            RMIInputStream rin = (RMIInputStream)in;
            rin.transfer(new PipeOutputStream(out), this.offset, this.length, 0, null);
        }

        else
        {
            try
            {
                byte[] b = new byte[BUF_SIZE];
                long startTime = System.currentTimeMillis();
                long totalCount = 0L;
                long rest = this.length >= 0 ? this.length : Long.MAX_VALUE;
                int count = 0;
                //skip data if required
                if (this.offset > 0)
                {
                    long skipped = 0;
                    long stepSkipped;
                    do
                    {
                        stepSkipped = in.skip(this.offset-skipped);
                        skipped+=stepSkipped;
                    }
                    while (skipped<this.offset && stepSkipped>0);
                    if (skipped != this.offset)
                    {
                        throw new IOException("Skip failed: offset="+this.offset+", actually skipped="+skipped);
                    }
                }
                //transfer data
                do
                {
                    if (Thread.currentThread().isInterrupted()) throw new IOException("interrupted (canceled)");
                    int len = (int)Math.min(BUF_SIZE, rest);
                    count = in.read(b, 0, len);
                    if (count > 0)
                    {
                        if (Thread.currentThread().isInterrupted()) throw new IOException("interrupted (canceled)");
                        rest-=count;
                        out.writeInt(count);
                        out.write(b, 0, count);
                        totalCount += (long)count;
                        synchronized (RMIInputStreamImpl.class) { RMIInputStreamImpl.byteCount += count; }
                        if (this.monitor != null) this.monitor.updateProgress(in, out, totalCount);
                    }
                    try
                    {
                        limitThroughput(this.transferRate, startTime, totalCount);
                    }
                    catch (InterruptedException ex)
                    {
                        Thread.currentThread().interrupt();
                        throw new IOException("interrupted (canceled)");
                    }
                }
                while (count >= 0 && rest>0);
                out.writeInt(-1);
            }
            finally
            {
                in.close();
            }
        }
    }

    /**
     * Read from the java.io.ObjectInputStream (receiving side).
     */
    private void readObject(ObjectInputStream in) throws IOException
    {
        int key = in.readInt();
        OutputEntry entry = registry.remove(new Integer(key));
        if (entry==null)
        {
            throw new IOException("unregistered OutputStream for key "+key);
        }
        OutputStream out = entry.out;

        //use an alternate implementation (PipeInputStream) if out is an RMIOutputStream
        if (out instanceof RMIOutputStream)
        {
            RMIOutputStream rout = (RMIOutputStream)out;
            rout.transfer(new PipeInputStream(in), 0, null);
        }
        else
        {
            try
            {
                this.monitor=entry.monitor;
                this.transferRate=entry.transferRate;
                byte[] b = new byte[BUF_SIZE];
                long startTime = System.currentTimeMillis();
                totalCount = 0L;
                int count = 0;
                do
                {
                    count = in.readInt();
                    if (count > 0)
                    {
                        if (count > b.length)
                        {
                            throw new IOException("Illegal input stream format");
                        }
                        if (Thread.currentThread().isInterrupted()) throw new IOException("interrupted (canceled)");
                        in.readFully(b, 0, count);
                        if (Thread.currentThread().isInterrupted()) throw new IOException("interrupted (canceled)");
                        out.write(b, 0, count);
                        totalCount += (long)count;
                        RMIOutputStreamImpl.byteCount += count;
                        if (this.monitor != null) this.monitor.updateProgress(in, out, totalCount);
                    }
                    try
                    {
                        limitThroughput(this.transferRate, startTime, totalCount);
                    }
                    catch (InterruptedException ex)
                    {
                        break;
                    }
                }
                while (count >= 0);
                if (count!=-1)
                {
                    throw new IOException("Illegal input stream format");
                }
            }
            finally
            {
                out.close();
            }
        }
    }

    /**
     * Helper class: as an ObjectInputStream to be used as an InputStream.
     */
    public static class PipeInputStream extends InputStream
    {
        ObjectInputStream in;

        /**
         * construct a new PipeInputStream.
         */
        public PipeInputStream(ObjectInputStream in)
        {
            this.in = in;
        }

        /**
         * single byte read not supported.
         *
         * @throws IllegalArgumentException always
         */
        public int read() throws IOException
        {
            throw new IllegalArgumentException("single byte read not supported");
        }

        /**
         * read bytes.
         *
         * @param b the byte array
         * @exeption IOException if failed
         */
        public int read(byte[] b) throws IOException
        {
            return this.read(b, 0, b.length);
        }

        /**
         * read bytes.
         *
         * @param b the byte array
         * @returns the number of read bytes
         * @exeption IOException if failed
         */
        public int read(byte[] b, int off, int len) throws IOException
        {
            int count = in.readInt();
            if (count==-1) return -1;
            if (count > len) throw new IllegalArgumentException("buffer length mismatch, count: "+count+", len: "+len);
            in.readFully(b, off, count);
            return count;
        }
    }

    /**
     * Helper class: as an ObjectOutputStream to be used as an OutputStream.
     */
    public static class PipeOutputStream extends OutputStream
    {
        ObjectOutputStream out;

        /**
         * construct a new PipeOutputStream.
         */
        public PipeOutputStream(ObjectOutputStream out)
        {
            this.out = out;
        }

        /**
         * single byte write not supported.
         *
         * @throws IllegalArgumentException always
         */
        public void write(int b) throws IOException
        {
            throw new IllegalArgumentException("single byte write not supported");
        }

        /**
         * write bytes.
         *
         * @param b the byte array
         * @exeption IOException if failed
         */
        public void write(byte[] b) throws IOException
        {
            this.write(b, 0, b.length);
        }

        /**
         * write bytes.
         *
         * @param b the byte array
         * @param off offset into b
         * @param len number of bytes to write
         * @exeption IOException if failed
         */
        public void write(byte[] b, int off, int len) throws IOException
        {
            out.writeInt(len);
            out.write(b, off, len);
        }

        /**
         * close, don't close underlying ObjectOutputStream but write end mark.
         *
         * @exeption IOException if failed
         */
        public void close() throws IOException
        {
            out.writeInt(-1);
        }
    }
}
