package com.evtator.support.util.zip;

/**
 * Instances of this class encapsulate Java objects in {@link java.io.Serializable} format
 * by storing the Java objects as deflated byte stream (using {@link java.util.zip.Deflater}).
 * <p>
 * The stored Java object is not necessarily a subclass of {@link java.io.Serializable}: if it is
 * written as byte stream all Java serialization rules apply for this object - if
 * {@link java.io.ObjectOutputStream#writeObject(Object)} succeeds using the object as argument,
 * it succeeds here too.
 */
public class DeflatedObject implements java.io.Serializable {
    static final long       serialVersionUID = -236738608821217009L;


    /**
     * This object's packed data is stored here.
     */
    protected byte[]        b;


    
    /**
     * Construct DeflatedObject wrapper.
     * @param       obj             encapsulated object
     * @param       level           compression level, see ZLIB compression level constants in
     *                              {@link java.util.zip.Deflater}
     */
    public DeflatedObject(Object obj, int level) throws java.io.IOException {
        // Java serialization writes into the deflater, which writes into the byte array, so the
        // stored bytes are always the compressed form.
        java.io.ByteArrayOutputStream       bArr = new java.io.ByteArrayOutputStream();
        java.util.zip.Deflater              def = new java.util.zip.Deflater(level);
        java.util.zip.DeflaterOutputStream  zOut = new java.util.zip.DeflaterOutputStream(bArr, def);
        java.io.ObjectOutput                stream = new java.io.ObjectOutputStream(zOut);
        
        try {
            stream.writeObject(obj);
            // Closing flushes the object stream and finishes the deflater stream; only after that does
            // bArr hold the complete compressed data, so this must come before toByteArray().
            stream.close();
            b = bArr.toByteArray();
        } finally {
            // The stream does not end a Deflater supplied by the caller, so its native resources are
            // released here.
            def.end();
        }
    }
    
    
    
    /**
     * Calculate the total size of packed data.
     */
    public int size() {
        // This is the compressed size, not the size of the original object.
        return b.length;
    }
    
    

    /**
     * Each call deserializes a new object graph, so changes to the returned object never affect
     * the stored bytes. ClassNotFoundException is thrown if a stored class cannot be loaded here.
     */
    public Object getObject() throws java.io.IOException, ClassNotFoundException {
        java.io.ByteArrayInputStream        bArr = new java.io.ByteArrayInputStream(b);
        java.util.zip.InflaterInputStream   zIn = new java.util.zip.InflaterInputStream(bArr);
        java.io.ObjectInput                 stream = new java.io.ObjectInputStream(zIn);
        
        Object                              result;
        try {
            result = stream.readObject();
        } finally {
            stream.close();
        }
        return result;
    }


}
