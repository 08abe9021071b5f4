package com.evtator.support.statistics.clickcount;

import com.evtator.support.statistics.Collector;
import com.evtator.support.statistics.DataBuffer;
import com.evtator.support.statistics.DataConfig;
import com.evtator.support.statistics.DataPoint;
import com.evtator.support.statistics.FileDataBuffer;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ClickCount extends Collector
{
    /**
     * The queue is bounded to 1000 points. Once it is full, registerClick blocks until CountThread
     * drains it.
     */
    protected BlockingQueue<DataPoint> inQueue = new ArrayBlockingQueue<DataPoint>(1000);
    protected FileDataBuffer diskBuf;
    protected AtomicBoolean shutdown = new AtomicBoolean(false);

    /**
     * Create the memory buffer to collect the client events.
     * 
     * @param configXml the configuration
     */
    public ClickCount(AXml configXml)
    {
        conf = new DataConfig(configXml);
        aggregator = new ClickAggregator(conf);
        try
        {
            AXml bufferConfig = configXml.find("buffer");
            // Any failure here, including missing buffer configuration, aborts construction. The
            // "fs" and "relpath" attributes fall back to the given values.
            diskBuf = new FileDataBuffer(conf, getFile(bufferConfig.getAttr("fs", "temp"), bufferConfig.getAttr("relpath", "clickbuffer.csv")));
        }
        catch (Exception e)
        {
            throw new RuntimeException("unable to create FileDataBuffer!", e);
        }

        // The consumer thread starts from the constructor and runs until shutdown() is called.
        new CountThread().start();
    }

    /**
     * Register a single click with the variable data values.
     * 
     * @param data the variable data values to identify the click. The number of data elements have to match the configuration.
     */
    public void registerClick(Object ... data)
    {
        DataPoint dp = new DataPoint(conf);
        // The values are mapped by position to the configured columns. Extra values throw, and
        // missing ones leave their columns null.
        for (int i = 0; i < data.length; ++i)
            switch (conf.columns[i].type)
            {
                case ASSET:
                case LONG:
                    dp.data[i] = TypeConversion.toLong(data[i]);
                    break;
                case STRING:
                    dp.data[i] = TypeConversion.toString(data[i]);
                    break;
            }
        try
        {
            // If interrupted while waiting for queue space, the click is dropped and the
            // interrupt status is restored for the caller.
            inQueue.put(dp);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Compress data held in memory.
     * 
     * @return the compressed data
     */
    public DataBuffer compressMemoryBuffer()
    {
        return this.aggregator.collect();
    }

    /**
     * Write data to disk
     */
    public void flushToDisk()
    {
        DataBuffer compressed = this.compressMemoryBuffer();
        // A null or empty result writes nothing and does not flush the disk buffer.
        if (compressed != null && compressed.size() > 0)
        {
            diskBuf.add(compressed);
            diskBuf.flush();
        }
    }

    /**
     * flush the data on disk into an stream and send it to the server. The previous data is deleted for successful transmission. <br>
     * Implementation hint: The diskBuffer is available to read from.
     * 
     * @return the number of messages sent
     */
    public abstract int flushToServer();

    protected abstract File getFile(String fileSystem, String relativePath) throws Exception;

    public class CountThread extends Thread
    {
        public void run()
        {
            while (!shutdown.get())
            {
                try
                {
                    // The timed poll rechecks the shutdown flag at least every 500 ms. Points
                    // still queued at shutdown are never aggregated.
                    DataPoint dp = inQueue.poll(500, TimeUnit.MILLISECONDS);
                    if (dp != null)
                    {
                        aggregator.add(dp);
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * This only stops the consumer thread. Nothing is flushed to disk or to the server.
     */
    public void shutdown()
    {
        shutdown.set(true);
    }
}
