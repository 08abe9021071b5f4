/*
 * Carries a byte stream inside the Java serialization of an RMIResultFactory. A receiver calls
 * forOutput, which stores its reader in a static registry under a generated integer key. A sender
 * builds an instance for that key with forInput and a writer. writeObject emits version numbers, a
 * compression level, the key, header fields and then the writer's output as length-prefixed
 * chunks. On the receiving JVM, readObject removes the reader for that key, rebuilds the header
 * map and passes the content to the reader through InlineInputStream.
 */
package com.evtator.support.rmi;

import com.evtator.support.io.StreamInfo;
import com.evtator.support.io.StreamInfo2;
import com.evtator.support.util.TypeConversion;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Transports streaming data over RMI as part of the serialization of this object.
 * <p>
 * The receiving side registers an {@link InputStreamByteReader} via {@link #forOutput(InputStreamByteReader)},
 * the sending side creates an instance via {@link #forInput(int, OutputStreamByteWriter)} with the registration key.
 * On deserialization the data written by the {@link OutputStreamByteWriter} is handed to the registered reader.
 */
public class RMIResultFactory implements Serializable {

    private static final long serialVersionUID = -2805346906097025281L;

    /**
     * Written first by writeObject; readObject rejects any stream whose minimum version is greater
     * than this value.
     */
    public static final int VERSION = 1;
    public static final int MIN_VERSION = 1;

    // do not compress if size is less or equal than this number
    private static final int COMPRESSION_SIZE_LIMIT = 4 * 1024;

    static final int BUF_SIZE = 64 * 1024;

    /**
     * The writer must close the stream it is given, or writeObject throws IllegalStateException
     * after the call returns.
     */
    public interface OutputStreamByteWriter {
        void write(OutputStream out) throws IOException;
    }

    /**
     * For head requests the stream argument is null; otherwise the reader must close it, or
     * readObject throws IllegalStateException.
     */
    public interface InputStreamByteReader {
        void read(Map<String, String> headerFields, InputStream in) throws IOException;
    }

    /** Registered readers by key, removed when the data arrives or this instance is finalized. */
    private static final ConcurrentHashMap<Integer, InputStreamByteReader> registry = new ConcurrentHashMap<>();
    /** Source of registration keys. */
    private static final AtomicInteger keyGenerator = new AtomicInteger(1);

    /**
     * Overwritten by readObject with the sender's version.
     */
    private int version = VERSION;
    /**
     * For forOutput instances this is the generated registry key; for forInput instances it is the
     * key passed in by the caller.
     */
    private int key;
    /**
     * Zero means no compression; setCompressionLevel maps every non-positive value to zero.
     */
    private int compressionLevel = 0;
    private OutputStreamByteWriter osbw;
    /**
     * True only for instances made by forOutput; getKey and finalize depend on it.
     */
    private boolean isOutputRegistration;
    private Map<String,String> headerFields;
    private boolean isHeadRequest;
    /**
     * Only held here, so the referenced object stays reachable as long as this instance is;
     * writeObject never writes it.
     */
    private Object strongRef;

    private RMIResultFactory(InputStreamByteReader isbr) {
        // Keys start at 1 and increase by one per registration, so the first two registrations get
        // keys 1 and 2.
        key = keyGenerator.getAndIncrement();
        registry.put(key, isbr);
        isOutputRegistration = true;
    }

    private RMIResultFactory(int key, OutputStreamByteWriter osbw) {
        this.key = key;
        this.osbw = osbw;
    }

    /** Mark to be a "Head Request". Output stream content is not written. */
    public void setIsHeadRequest(boolean isHeadRequest) {
        this.isHeadRequest = isHeadRequest;
    }

    /**
     * Enable compression. Use values like {@link java.util.zip.Deflater#BEST_SPEED} or
     * {@link java.util.zip.Deflater#BEST_COMPRESSION}. 0 or negative values disable compression.
     */
    public void setCompressionLevel(int compressionLevel) {
        // For example, Deflater.DEFAULT_COMPRESSION (-1) becomes 0 here, which turns compression
        // off.
        this.compressionLevel = compressionLevel > 0 ? compressionLevel : 0;
    }

    /** Set header info from {@link StreamInfo}. */
    public void setStreamInfo(StreamInfo streamInfo) {
    	if (streamInfo == null)
    		return;

    	if (headerFields == null)
        	headerFields = new HashMap<String,String>();

        // A zero duration is recorded, while lastModified is recorded only when positive; a zero
        // length is still sent as Content-Length "0".
        long l = streamInfo.cachableDurationMs();
        if (l >= 0)
			headerFields.put("Cacheable-Duration", String.valueOf(l));

		l = streamInfo.lastModified();
		if (l > 0)
			headerFields.put("Last-Modified", String.valueOf(l));

		l = streamInfo.length();
		if (l >= 0)
			headerFields.put("Content-Length", String.valueOf(l));

        String s = streamInfo.mimetype();
        if (s != null)
			headerFields.put("Content-Type", s);

        if (streamInfo instanceof StreamInfo2) {
        	StreamInfo2 si2 = (StreamInfo2)streamInfo;
	        // Content-SHA is copied only when TypeConversion yields a non-null string.
	        s = TypeConversion.toString(si2.getHeaderField("Content-SHA"));
	        if (s != null)
				headerFields.put("Content-SHA", s);
        }

	}

    /** Add header fields from supplied {@link Map} to existing header info. */
    public void putHeaderFields(Map<String, String> headerFields) {
    	if (headerFields == null)
    		return;

        if (this.headerFields == null)
			this.headerFields = new HashMap<String,String>();

    	// putAll replaces entries with the same name, so a Content-Length given here overrides one
    	// set by setStreamInfo.
    	this.headerFields.putAll(headerFields);
    }

    /** Keep a strong reference to some {@link Object}. */
    public void setStrongRef(Object strongRef) {
    	this.strongRef = strongRef;
    }

    public int getKey() {
        // Only the registering side has a key that is registered; it passes this key to the sender
        // for forInput.
        if (!isOutputRegistration)
            throw new IllegalArgumentException("not an output registration");
        return key;
    }

    @SuppressWarnings("FinalizeDoesntCallSuperFinalize")
	@Override protected void finalize() {
        // Drops the reader when its registering instance is collected, so the static map does not
        // keep readers whose data never arrived.
        if (isOutputRegistration)
            registry.remove(key);
    }

    public static RMIResultFactory forOutput(InputStreamByteReader isbr) {
        return new RMIResultFactory(isbr);
    }

    /**
     * @param key key of the registration created by {@link #forOutput(InputStreamByteReader)}.
     * @param osbw May be "null" for head requests.
     */
    public static RMIResultFactory forInput(int key, OutputStreamByteWriter osbw) {
        return new RMIResultFactory(key, osbw);
    }

    @SuppressWarnings("MethodOverridesPrivateMethodOfSuperclass")
    private void readObject(ObjectInputStream in) throws IOException {
        // Reads values in the same order writeObject writes them: version, minimum version,
        // compression level, then the rest.
        version = in.readInt();
        int minversion = in.readInt();
        if (minversion > VERSION) {
            throw new IOException("Unsupported version of RMIRequest: " + version);
        }

        // Switch to compression if indicated
        int compressionLevel = in.readInt();
        Inflater inf = null;
        try {
        // The sender opened a new ObjectOutputStream over a DeflaterOutputStream, so the rest is
        // read through a matching ObjectInputStream over an InflaterInputStream.
        if (compressionLevel != 0) {
            inf = new Inflater();
            InflaterInputStream iin = new InflaterInputStream(in, inf);
            in = new ObjectInputStream(iin);
        }
        int key = in.readInt();

        // remove makes each key single-use; deserializing a second stream with the same key ends
        // in the IOException below.
        InputStreamByteReader entry = registry.remove(Integer.valueOf(key));
        if (entry != null) {
	        int n = in.readInt();
	        Map<String, String> headerFields;
	        // With no headers the reader gets an immutable empty map.
	        if (n == 0)
		        headerFields = Collections.emptyMap();
	        else {
		        headerFields = new HashMap<String, String>();
		        for (int i = 0; i < n; ++i) {
			        String fieldName = in.readUTF();
			        String value = in.readUTF();
			        headerFields.put(fieldName, value);
		        }
	        }
	        // True means content chunks follow; false marks a head request.
	        if (in.readBoolean()) {
                // content present
                InlineInputStream iis = new InlineInputStream(in);
                entry.read(headerFields, iis);
                // Closing reads forward to the -1 terminator, so the outer stream is left just
                // past the content.
                if (!iis.isClosed())
                    throw new IllegalStateException("InputStream must be closed");
            } else {
                // Head request
                entry.read(headerFields, null);
            }
        } else {
            throw new IOException("unregistered Output for key " + key);
        }

        } finally {
            // Releases the Inflater's native resources on both normal and failing paths.
            if (inf != null)
                inf.end();
        }
    }

    /**
     * Does not call defaultWriteObject, so only the values written below are serialized; the
     * writer, strongRef and the flags stay on the sending side.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(VERSION);
        out.writeInt(MIN_VERSION);

        long size = -1;
        if (headerFields != null)
        	size = TypeConversion.toLong(headerFields.get("Content-Length"), -1L);
        // For example, with level 6 and Content-Length "2048", the size is at most 4096, so
        // compression is 0. With no Content-Length, size is -1 and level 6 is used. A head request
        // always gets 0.
        int compression = !isHeadRequest && compressionLevel > 0 && !(size > 0 && size <= COMPRESSION_SIZE_LIMIT) ? compressionLevel : 0;

        out.writeInt(compression);
        DeflaterOutputStream dout = null;
        Deflater deflater = null;
        try {
        if (compression != 0) {
            deflater = new Deflater(compression);
            dout = new DeflaterOutputStream(out, deflater);
            // The nested ObjectOutputStream writes its own stream header into the deflated data,
            // which readObject's nested ObjectInputStream expects.
            out = new ObjectOutputStream(dout);
        }

        out.writeInt(key);

        if (headerFields == null)
	        out.writeInt(0);
        else {
	        out.writeInt(headerFields.size());
	        for (Map.Entry<String, String> entry : headerFields.entrySet()) {
		        out.writeUTF(entry.getKey());
		        out.writeUTF(entry.getValue());
	        }
        }

	    if (!isHeadRequest) {
            out.writeBoolean(true); // content present
            InlineOutputStream ios = new InlineOutputStream(out);
            // osbw is dereferenced only here, so a null writer is allowed only for head requests.
            osbw.write(ios);
            if (!ios.isClosed())
                throw new IllegalStateException("OutputStream must be closed");
        } else {
            out.writeBoolean(false); // head request
        }
        // Flushing moves the nested stream's buffered data into the deflater before finish writes
        // the rest of the compressed data; finish leaves the underlying stream open.
        out.flush();
        if (dout != null) {
	        assert deflater != null;
	        dout.finish();
        }
        } finally {
            if (deflater != null)
                deflater.end();
        }
    }

    /**
     * Frames content as chunks: each write of len bytes emits the int len followed by those bytes,
     * and close emits -1. For example, writing 3 bytes and then closing yields 3, the 3 bytes,
     * then -1.
     */
    public static class InlineOutputStream extends OutputStream {

        ObjectOutputStream out;
        boolean isClosed;

        public InlineOutputStream(ObjectOutputStream out) {
            this.out = out;
        }

        @Override public void write(int b) throws IOException {
            throw new IllegalArgumentException("single byte write not supported");
        }

        @Override public void write(byte b[]) throws IOException {
            write(b,0,b.length);
        }

        // Each chunk is written as a length-prefixed block; -1 marks the end.
        @Override public void write(byte b[], int off, int len) throws IOException {
            out.writeInt(len);
            out.write(b, off, len);
        }

        /**
         * Only the first close writes the terminator; the wrapped ObjectOutputStream is not
         * closed.
         */
        @Override public void close() throws IOException {
            if (!isClosed) {
                out.writeInt(-1);
                isClosed = true;
            }
        }

        public boolean isClosed() {
            return isClosed;
        }

    }

    /**
     * blockLen holds the bytes left in the current chunk; 0 means the next length must be read,
     * and -1 means the terminator has been read.
     */
    public static class InlineInputStream extends InputStream {

        ObjectInputStream in;
        int blockLen = 0;
        boolean isClosed;

        public InlineInputStream(ObjectInputStream in) {
            this.in = in;
        }

        @Override public int read() throws IOException {
            throw new IllegalArgumentException("single byte read not supported");
        }

        @Override public int read(byte b[]) throws IOException {
            return read(b,0,b.length);
        }

        /**
         * With chunks of 5 and 3 bytes, a 6-byte read takes 5, then reads length 3 and takes 1,
         * and returns 6. The next read takes the 2 bytes left, hits -1 and returns 2. A further
         * read returns -1. A len of 0 returns 0.
         */
        @Override public int read(byte b[], int off, int len) throws IOException {
            int count = 0;
            while (len > 0) {
                if (blockLen == 0)
                    blockLen = in.readInt();
                if (blockLen == -1)
                    break;
                int readLen = Math.min(blockLen,len);
                in.readFully(b,off,readLen);
                off += readLen;
                count += readLen;
                len -= readLen;
                blockLen -= readLen;
            }
            if (count == 0 && blockLen == -1)
                return -1;
            else
                return count;
        }

        /**
         * Reads forward chunk by chunk until the terminator, so readObject can continue after the
         * content even if the reader stopped early.
         */
        @Override public void close() throws IOException {
            if (!isClosed) {
                isClosed = true;
                while (blockLen != -1) {
                    in.skip(blockLen);
                    blockLen = in.readInt();
                }
            }
        }

        @Override public boolean markSupported() {
            return false;
        }

        public boolean isClosed() {
            return isClosed;
        }

    }

}
