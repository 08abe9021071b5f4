package com.evtator.support.util.zip;

import com.evtator.support.io.StreamInfo;
import com.evtator.support.io.StreamInfo2;
import com.evtator.support.io.StreamProgress;
import com.evtator.support.io.WritableStreamInfo;
import com.evtator.support.util.TypeConversion;

/**
 * Input stream that compresses its source on the fly: reads return deflated bytes. It also reports
 * stream metadata passed in by the producer. It owns the Deflater and ends it on close.
 */
public class DeflaterInputStream extends java.io.FilterInputStream implements StreamProgress, StreamInfo, StreamInfo2, WritableStreamInfo {
    
    
    
    protected java.util.zip.Deflater    def;
    protected byte[]                    buf;
    protected boolean                   finished;
    protected long                      handledCount;
    protected long                      length;
    protected long                      lastModified;
    protected String                    mimetype;
    protected long                      cachableDurationMs;
    protected String                    contentHashCode;
    
    
    
    public static final int         DEFAULT_BUFFER_SIZE = 32768;
    
    
    
    /**
     * Same as the full constructor, but with an unlimited cacheable duration (Long.MAX_VALUE).
     */
    public DeflaterInputStream(java.io.InputStream inStream, java.util.zip.Deflater deflater, int bufSize, 
            long inputLength, long lastModified, String mimetype, String contentHashCode) {
        this(inStream, deflater, bufSize, inputLength, lastModified, mimetype, contentHashCode, Long.MAX_VALUE);
    }    

    
    
    /**
     * bufSize sets the chunk size read from the underlying stream, not the size of the compressed
     * output. inputLength should be -1 when unknown.
     */
    public DeflaterInputStream(java.io.InputStream inStream, java.util.zip.Deflater deflater, int bufSize, 
            long inputLength, long lastModified, String mimetype, String contentHashCode, long cachableDurationMs) {
        super(inStream);
        
        if (inStream == null || deflater == null)       throw new NullPointerException();
        else if (bufSize <= 0)                          throw new IllegalArgumentException("buffer size <= 0");
        this.def = deflater;
        buf = new byte[bufSize];
        finished = false;
        handledCount = 0L;
        length = inputLength;
        this.lastModified = lastModified;
        this.mimetype = mimetype;
        this.contentHashCode = contentHashCode;
        this.cachableDurationMs = cachableDurationMs;
    }
    
    
    
    // Implementation of the StreamProgress interface
    
    
    /**
     * @return The number of uncompressed bytes that have been passed to this stream so far.
     */
    @Override
    public long getCount() {
        return handledCount;
    }
    
    
    
    /**
     * @return The total number of uncompressed bytes that will be passed to this stream until its end,
     * as passed in the constructor.
     * @see com.evtator.support.io.StreamProgress
     */
    @Override
    public long getTotal() {
        return length;
    }    


    // Implementation of the StreamInfo interface

    /**
     * @return The length of the stream, passed in the constructor. It's the length of the uncompressed data. 
     * If the length is unknown, -1 is returned instead.
     */
    @Override
    public long length() {
        return length;
    }
    
    
    
    /**
     * @return The date/time when the stream was last modified, passed in the constructor as a time stamp value.
     * If the value is not known, 0 is returned instead.
     */
    @Override
    public long lastModified() {
        return lastModified;
    }



    /**
     * Returns the mime-type passed in the constructor.
     * @return  the mime-type
     */
    @Override
    public String mimetype() {
        return mimetype;
    }

    
    
    /**
     * @return The duration (in millisecond) for how long this generated stream is cacheable.
     * If no value is given, then Long.MAX_VALUE is returned as default.
     */
    @Override
    public long cachableDurationMs() {
        return cachableDurationMs;
    }


    // Implementation of the StreamInfo2 interface

    /**
     * Get the value of a specific header information field.
     * @param   fieldname   name of the header field; supported field names are defined in the
     *                      {@link com.evtator.support.io.StreamInfo2} interface
     * @return  the value of the header information field or null
     * @see com.evtator.support.io.StreamInfo2
     */
    @Override
    public Object getHeaderField(String fieldname) {
        // The long fields are returned boxed as Long.
        if ("Content-Type".equals(fieldname))               return mimetype;
        else if ("Content-Length".equals(fieldname))        return length;
        else if ("Last-Modified".equals(fieldname))         return lastModified;
        else if ("Cacheable-Duration".equals(fieldname))    return cachableDurationMs;
        else if ("Content-SHA".equals(fieldname))           return contentHashCode;
        else                                                return null;
    }
    
    
    
    /**
     * Set the value of a specific header information field.
     * @param   fieldname   name of the header field; supported field names are defined in the
     *                      {@link com.evtator.support.io.StreamInfo2} interface
     * @param   value       value to set
     * @see com.evtator.support.io.StreamInfo2
     * @deprecated  For internal stream producers to allow late setting of stream parameters after
     *              the stream's creation. Use only as long as required.
     */
    @Deprecated
    @Override
    public void setHeaderField(String fieldname, Object value) {
        // Unknown field names are silently ignored. The -1L and 0L fallbacks match the "unknown"
        // values documented for length() and lastModified().
        if ("Content-Type".equals(fieldname))               mimetype = TypeConversion.toString(value);
        else if ("Content-Length".equals(fieldname))        length = TypeConversion.toLong(value, -1L);
        else if ("Last-Modified".equals(fieldname))         lastModified = TypeConversion.toLong(value, 0L);
        else if ("Cacheable-Duration".equals(fieldname))    cachableDurationMs = TypeConversion.toLong(value);
        else if ("Content-SHA".equals(fieldname))           contentHashCode = TypeConversion.toString(value);
    }
    
    
    
    // Overrides of the InputStream methods
    
    
    /**
     * Read the next compressed byte.
     * @return the compressed byte read, or -1 if end of the compressed stream is reached
     * @throws java.io.IOException if an I/O error has occurred
     * @see java.io.InputStream#read
     */
    @Override
    public int read() throws java.io.IOException {
        // The local buf hides the field this.buf, which holds uncompressed input.
        byte[]      buf = new byte[1];
        int         count = read(buf, 0, 1);
        
        // The mask keeps bytes in 0..255, so a 0xFF byte is not confused with the -1 end marker.
        if (count < 1)      return -1;
        else                return (0xff & buf[0]);
    }

 
    
    /**
     * Reads compressed data into an array of bytes.
     * @param buf the buffer into which the data is read
     * @return    the actual number of compressed bytes read, or -1 if the
     *            end of the compressed stream is reached
     * @exception  NullPointerException If <code>buf</code> is <code>null</code>.
     * @exception java.io.IOException if an I/O error has occurred
     * @see DeflaterInputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte[] buf) throws java.io.IOException {
        return read(buf, 0, buf.length);
    }    
    


    /**
     * Reads compressed data into an array of bytes.
     * @param buf the buffer into which the data is read.
     * @param offs the start offset of the data.
     * @param len the maximum number of compressed bytes to read.
     * @return    The actual number of compressed bytes read,
     *            or -1 if the end of the compressed stream
     *            is reached.
     * @exception java.io.IOException if an I/O error has occurred.
     * @see           java.io.InputStream
     */
    @Override
    public int read(byte[] buf, int offs, int len) throws java.io.IOException {
        // Unlike a plain InputStream read, this loops until len bytes are produced or the
        // compressed stream ends, so it may block for several underlying reads.
        int     toRead = len;
        int     readCount = 0;
        int     count = 0;
        int     defCount;

        while (readCount < toRead) {
            // Input is refilled only after the deflater has used up the previous chunk, because
            // setInput replaces any unread input.
            if (!finished && def.needsInput()) {
                if ((count = in.read(this.buf)) < 0) {
                    // At end of input, finish() makes deflate() flush its remaining buffered
                    // output and the stream trailer.
                    def.finish();
                    finished = true;
                }
                else {
                    def.setInput(this.buf, 0, count);
                    handledCount += count;
                }
            }
            
            defCount = def.deflate(buf, offs, (toRead - readCount));
            // After finish(), a zero result means all output has been emitted. Without this break
            // the loop would spin forever.
            if (finished && defCount == 0)      break;
            readCount += defCount;
            offs += defCount;
        }

        // -1 is returned only when nothing was produced in this call. A final partial chunk is
        // returned first, and -1 follows on the next call. A read of length 0 returns 0.
        if (readCount == 0 && finished && len > 0)  return -1;
        else                                return readCount;
    }

    

    /**
     * Skips over and discards data from the input stream.
     */
    @Override
    public long skip(long n) throws java.io.IOException {

        if (n < 0)      throw new IllegalArgumentException("negative skip length");
        // Skips at most Integer.MAX_VALUE bytes per call. The count is of compressed bytes, read
        // in 512-byte steps. Fewer are returned if the stream ends.
        int         max = (int)Math.min(n, Integer.MAX_VALUE);
        byte[]      buf = new byte[512];
        int         total  = 0;
        int         len;
        
        while (total < max) {
            len = Math.min(max - total, buf.length);
            if ((len = read(buf, 0, len)) <= 0)         break;
            total += len;
        }
        
        return total;
    }    

    
    
    /**
     * Mark/reset is not supported, since the deflater state cannot be rewound.
     */
    @Override
    public boolean markSupported() {
        return false;
    }



    @Override
    public synchronized void reset() throws java.io.IOException {
        throw new java.io.IOException("mark/reset not supported");
    }



    /**
     * Ends the deflater and closes the underlying input stream.
     */
    @Override
    public void close() throws java.io.IOException {
        // Ends the Deflater passed to the constructor, so it cannot be reused by the caller
        // afterwards.
        def.end();
        in.close();
    }
    




}
