package com.evtator.support.util.zip;

import com.evtator.support.io.StreamProgress;

/**
 * Output stream that decompresses on the fly: writes take ZLIB data, and the inflated bytes go to
 * the wrapped stream. It owns the Inflater and ends it on close.
 */
public class InflaterOutputStream extends java.io.FilterOutputStream implements StreamProgress {
    
    
    
    protected java.util.zip.Inflater    inf;
    protected byte[]                    buf;
    protected long                      handledCount;
    protected long                      length;
    
    
    
    public static final int         DEFAULT_BUFFER_SIZE = 32768;
    
    
    
    public InflaterOutputStream(java.io.OutputStream outStream, java.util.zip.Inflater inflater) {
        // The output length is unknown here, so getTotal() returns -1.
        this(outStream, inflater, DEFAULT_BUFFER_SIZE, -1);
    }
    
    
    
    public InflaterOutputStream(java.io.OutputStream outStream, java.util.zip.Inflater inflater, int bufSize, long outputLength) {
        super(outStream);
        
        if (outStream == null || inflater == null)      throw new NullPointerException();
        else if (bufSize <= 0)                          throw new IllegalArgumentException("buffer size <= 0");
        this.inf = inflater;
        buf = new byte[bufSize];
        handledCount = 0L;
        length = outputLength;
    }

    
    
    // Implementation of the StreamProgress interface
    
    
    /**
     * @return The number of uncompressed bytes that have been passed from this stream so far.
     */
    @Override
    public long getCount() {
        return handledCount;
    }
    
    
    
    /**
     * @return The total number of uncompressed bytes that will be passed from this stream
     * until its end. If this number is not known, -1 is returned.
     * @see com.evtator.support.io.StreamProgress
     */
    @Override
    public long getTotal() {
        return length;
    }    
    
    
    
    // Overrides of the OutputStream methods
    
    
    @Override
    public void write(int b) throws java.io.IOException {
        byte[]      buf = new byte[1];
        
        // Only the low 8 bits of the int are written, as OutputStream requires.
        buf[0] = (byte)(b & 0xFF);
        write(buf, 0, 1);
    }
    
    
    
    @Override
    public void write(byte[] buf) throws java.io.IOException {
        write(buf, 0, buf.length);
    }    
    
    
    
    /**
     * Writes compressed data, inflating it to the underlying output stream.
     * @exception java.io.IOException if an I/O error occurs.
     */
    @Override
    public void write(byte[] buf, int offs, int len) throws java.io.IOException {
        // Data after the end of the compressed stream is rejected instead of being dropped.
        if (inf.finished())         throw new java.io.IOException("write beyond end of stream");
        
        try {
            inf.setInput(buf, offs, len);
            // Each inflate() call emits at most this.buf.length bytes, so the loop repeats until
            // the input chunk is used up and no inflated output is pending.
            int     infCount;
            while ((infCount = inf.inflate(this.buf)) > 0) {
                this.out.write(this.buf, 0, infCount);
                // Counts inflated bytes, i.e. bytes written to the wrapped stream.
                handledCount += infCount;
            }
            if (inf.needsDictionary())  throw new java.util.zip.ZipException("ZLIB dictionary missing");
        }
        catch (java.util.zip.DataFormatException e) {
            String s = e.getMessage();
            // Wrapped in ZipException, an IOException, so callers only need to handle the usual
            // OutputStream exception.
            throw new java.util.zip.ZipException(s != null ? s : "Invalid ZLIB data format");
        }
    }

    
    
    /**
     * Ends the inflater and closes the underlying output stream.
     */
    @Override
    public void close() throws java.io.IOException {
        inf.end();
        // FilterOutputStream.close flushes and then closes the wrapped stream.
        super.close();
    }
    
    
    
    /**
     * Round-trip timing check: deflates the file named in args[0] and inflates it into
     * testfile.out, which should equal the input. Prints the elapsed milliseconds.
     */
    public static void main(String[] args) throws Exception {
        System.out.println("started");
        
        for (int i = 0; i < 1; i++) {
            long        t = new java.util.Date().getTime();
            java.io.FileInputStream     fIn = new java.io.FileInputStream(args[0]);
            java.util.zip.Deflater      def = new java.util.zip.Deflater(java.util.zip.Deflater.BEST_COMPRESSION);
            DeflaterInputStream         dIn = new DeflaterInputStream(fIn, def, DeflaterInputStream.DEFAULT_BUFFER_SIZE, -1, -1, null, null);
            java.io.FileOutputStream    fOut = new java.io.FileOutputStream("testfile.out");
            java.util.zip.Inflater      inf = new java.util.zip.Inflater();
            InflaterOutputStream        dOut = new InflaterOutputStream(fOut, inf);
            byte[]                      b = new byte[16384];
            int                         len = 0;
            
            while ((len = dIn.read(b)) >= 0)            dOut.write(b, 0, len);
            dIn.close();
            dOut.close();

            t = new java.util.Date().getTime() - t;
            System.out.println("time: " + t);
        }
        
        System.out.println("done");
    }

}
