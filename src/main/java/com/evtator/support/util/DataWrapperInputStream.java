/*
 * An InputStream view over a DataWrapper. Stream methods read from a stream that is obtained
 * lazily from the delegate's asInputStream on first use, while the DataWrapper and metadata
 * methods forward straight to the delegate. The stream field is transient, so after
 * deserialization, or after close clears it, the next stream call opens a new stream from the
 * delegate. Header access and content change work only when the delegate is itself a BaseWrapper;
 * otherwise they throw UnsupportedOperationException.
 */
package com.evtator.support.util;

import com.evtator.support.xml.AXml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xml.sax.SAXException;

/**
 * A DataWrapper implemented as InputStream, delegating to the wrapped
 * datawrapper.
 *
 */
public class DataWrapperInputStream extends InputStream implements BaseWrapper {

    private static final long serialVersionUID = -3626941156431301276L;

    /**
     * Null until the first stream call and again after close; volatile so a stream cached by one
     * thread is seen by others.
     */
    private transient volatile InputStream inputStream;

    private final DataWrapper delegate;

    public DataWrapperInputStream( DataWrapper delegate ) {
        this.delegate = delegate;
    }

    /**
     * Opens the delegate's stream on the first call and returns the same instance on every later
     * call until close sets the field back to null.
     */
    private InputStream inputStream() throws IOException {
        if( this.inputStream == null ) {
            this.inputStream = this.asInputStream();
        }
        return this.inputStream;
    }

    @Override
    public int read() throws IOException {
        return this.inputStream().read();
    }

    @Override
    public int available() throws IOException {
        return this.inputStream().available();
    }

    /**
     * mark cannot throw IOException, so a failure to open the underlying stream surfaces as an
     * unchecked RuntimeException instead.
     */
    @Override
    public synchronized void mark( int readlimit ) {
        try {
            this.inputStream().mark( readlimit );
        } catch( IOException e ) {
            throw new RuntimeException( e );
        }
    }

    /**
     * If the stream cannot be opened, this reports false rather than throwing.
     */
    @Override
    public boolean markSupported() {
        try {
            return this.inputStream().markSupported();
        } catch( IOException e ) {
            return false;
        }
    }

    /**
     * Calling close before any read still opens a stream, just to close it; clearing the field
     * afterwards lets a later read start over on a new stream.
     */
    @Override
    public void close() throws IOException {
        this.inputStream().close();
        this.inputStream = null;
    }

    @Override
    public int read( byte[] b ) throws IOException {
        return this.inputStream().read( b );
    }

    @Override
    public int read( byte[] b, int off, int len ) throws IOException {
        return this.inputStream().read( b, off, len );
    }

    @Override
    public synchronized void reset() throws IOException {
        this.inputStream().reset();
    }

    @Override
    public long skip( long n ) throws IOException {
        return this.inputStream().skip( n );
    }

    @Override
    public <T> T as( Class<T> c ) throws ConversionException {
        return this.delegate.as( c );
    }

    @Override
    public InputStream asInputStream() throws IOException {
        return this.delegate.asInputStream();
    }

    @Override
    public void streamTo( OutputStream out ) throws IOException {
        this.delegate.streamTo( out );
    }

    @Override
    public AXml asXML() throws IOException, SAXException {
        return this.delegate.asXML();
    }

    @Override
    public String asString() throws IOException {
        return this.delegate.asString();
    }

    @Override
    public Class<?> getPreferredType() {
        return this.delegate.getPreferredType();
    }

    @Override
    public long length() {
        return this.delegate.length();
    }

    @Override
    public long lastModified() {
        return this.delegate.lastModified();
    }

    @Override
    public String mimetype() {
        return this.delegate.mimetype();
    }

    @Override
    public long cachableDurationMs() {
        return this.delegate.cachableDurationMs();
    }

    @Override
    public Object getHeaderField( String name ) {
        return this.delegate.getHeaderField( name );
    }

    /**
     * The header and content methods below need the BaseWrapper interface, which a plain
     * DataWrapper delegate lacks, so they check the delegate's type first.
     */
    @Override
    public Iterable<String> getHeaderFields() {
        if( this.delegate instanceof BaseWrapper ) {
            return ((BaseWrapper)this.delegate).getHeaderFields();
        }
        throw new UnsupportedOperationException( "getHeaderFields not implemented by the wrapped DataWrapper " + this.delegate.getClass().getName() );
    }

    @Override
    public void setHeaderField( String name, Object value ) {
        if( this.delegate instanceof BaseWrapper ) {
            ((BaseWrapper)this.delegate).setHeaderField( name, value );
            return;
        }
        throw new UnsupportedOperationException( "setHeaderField not implemented by the wrapped DataWrapper " + this.delegate.getClass().getName() );
    }

    @Override
    public BaseWrapper changeContent(Object content) {
        if( this.delegate instanceof BaseWrapper ) {
            return ((BaseWrapper)this.delegate).changeContent( content );
        }
        throw new UnsupportedOperationException( "changeContent not implemented by the wrapped DataWrapper " + this.delegate.getClass().getName() );
    }

}
