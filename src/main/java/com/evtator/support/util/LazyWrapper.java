package com.evtator.support.util;

import com.evtator.support.io.FileLocator;
import com.evtator.support.io.FileLocatorUtilities;
import com.evtator.support.io.StreamInfo;
import com.evtator.support.io.StreamInfo2;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.net.URL;
import java.util.Map;

/**
 * Wrapper implementation for lazy object content.
 * <p>This specialized implementation avoids the construction of byte buffers, when raw {@link InputStream}s or {@link FileLocator}s are contained in {@link #content}.</p>
 */
public class LazyWrapper extends BaseWrapperImpl {

    /** The {@link Closeable} to apply, if there are also resources associated through {@link #getContent()}, which need resource closure */
    protected transient Closeable closeable;

    /**
     * Constructor setting the given {@code content} and {@link #closeable} at hand.
     *
     * @param content     the one and only {@link #getContent() content}
     * @param closeable   optional, unless a {@link #closeable} must be stored
     */
    protected LazyWrapper(Object content, Closeable closeable, Class<?> preferredType, Map<String, Object> headerFields) {
        super(content, preferredType, headerFields);
        this.closeable = closeable;
        // Stream info is copied only when no Content-Type is present yet, so header fields passed
        // in by the caller take precedence over the stream's own values.
        if (this.headerFields.get("Content-Type") == null && content instanceof StreamInfo) { // copy the stream info into "headerFields"
            StreamInfo streamInfo = (StreamInfo) content;
            this.headerFields.put("Content-Type", streamInfo.mimetype());
            // Length, last-modified and cache duration are stored as the boxed long values
            // returned by the stream info.
            this.headerFields.put("Content-Length", streamInfo.length());
            this.headerFields.put("Last-Modified", streamInfo.lastModified());
            this.headerFields.put("Cacheable-Duration", streamInfo.cachableDurationMs());
            if (content instanceof StreamInfo2) { // SHA
                // Only StreamInfo2 content can supply Content-SHA, and its value is stored as a
                // String.
                this.headerFields.put("Content-SHA", (String) ((StreamInfo2) content).getHeaderField("Content-SHA"));
            }
        }
    }

    @Deprecated
    private LazyWrapper(LazyWrapper orig, Object content, Class<?> preferredType) {
        // The new wrapper shares the original's header fields, and only content and preferred type
        // change. Its closeable only holds the original, which closes its own closeable once
        // neither wrapper is reachable, so that is closed once and never while one is in use.
        this(content, orig.closeable != null ? () -> Reference.reachabilityFence(orig) : null, preferredType, orig.headerFields);
    }

    /**
     * Convenience constructor to keep all content and changing the {@link #closeable}.
     * @deprecated
     */
    @Deprecated
    private LazyWrapper(LazyWrapper orig, Closeable closeable) {
        // Content, preferred type and header fields are carried over; only the closeable is
        // replaced.
        this(orig.content, closeable, orig.preferredType, orig.headerFields);
    }

    /**
     * Constructor setting the given {@code content}, optional undefined {@link #closeable}.
     * @param content     the one and only {@link #getContent() content}
     */
    public LazyWrapper(Object content) {
        // The cast picks the (Object, Closeable) overload, because a bare null would be ambiguous
        // with the (Object, String) one.
        this(content, (Closeable) null);
    }

    /**
     * Constructor setting the given {@code content} and associated {@link #closeable}.
     * @param content     the one and only {@link #getContent() content}
     * @param closeable   optional, unless a {@link #closeable} must be stored
     */
    public LazyWrapper(Object content, Closeable closeable) {
        // The preferred type is the runtime class of the content, or null when the content is
        // null.
        this(content, closeable, content != null ? content.getClass() : null, (Map<String, Object>)null);
    }

    /**
     * Constructor setting the given {@code content} with "{@code Content-Type:}" in {@link #headerFields} to {@code mimetype} if not {@code null}.
     * @param content     the one and only {@link #getContent() content}
     * @param mimetype    the initial value of {@link #headerFields} with key {@code Content-Type}
     */
    public LazyWrapper(Object content, String mimetype) {
        this(content, null, mimetype);
    }

    /**
     * Constructor setting the given {@code content} and associated {@link #closeable},
     * with "{@code Content-Type:}" set in {@link #headerFields} to {@code mimetype} if not {@code null}.
     * @param content     the one and only {@link #getContent() content}
     * @param closeable   optional, unless a {@link #closeable} must be stored
     * @param mimetype    the initial value of {@link #headerFields} with key {@code Content-Type}
     */
    public LazyWrapper(Object content, Closeable closeable, String mimetype) {
        this(content, closeable, content != null ? content.getClass() : null, (Map<String, Object>)null);
        // This runs after delegation, so an explicit mimetype overrides a Content-Type copied from
        // StreamInfo content.
        if (mimetype != null) {
            this.headerFields.put("Content-Type", mimetype);
        }
    }

    /**
     * Raw InputStream content is returned as is, so it can be read only once. FileLocator and URL
     * content are opened fresh on every call. If a closeable is set, the stream is wrapped so that
     * it keeps this wrapper reachable, and finalize cannot close the resources while the caller is
     * still reading.
     */
    @Override
    protected InputStream asInputStreamOrNull() throws IOException {
        InputStream in = null;
        if (content instanceof InputStream) {
            in = (InputStream) content;
        }
        if (content instanceof FileLocator) {
            in = ((FileLocator) content).getInputStream(0, 0);
        }
        if (content instanceof URL) {
            in = ((URL) content).openStream();
        }
        if (in != null) {
            if (closeable != null) {
                // StreamInfo streams get a wrapper that passes the info through, so callers that
                // check for StreamInfo still see it.
                if (in instanceof StreamInfo ) {
                    in = new StreamInfoStream(this, in);
                }
                else {
                    in = new StrongRefStream(this, in);
                }
                ((StrongRefStream) in).getStrongRef();
            }
            return in;
        }
        // Content that cannot be streamed directly goes to the base conversion.
        return super.asInputStreamOrNull();
    }

    /**
     * Holds a strong reference to the wrapper for as long as the stream itself is reachable.
     */
    private class StrongRefStream extends FilterInputStream {

        private LazyWrapper strongRef;

        public StrongRefStream(LazyWrapper strongRef, InputStream in) {
            super(in);
            this.strongRef = strongRef;
        }

        LazyWrapper getStrongRef() {
            return this.strongRef;
        }

    }

    /**
     * Strong reference stream that passes the stream info of the underlying stream through.
     */
    private class StreamInfoStream extends StrongRefStream implements StreamInfo2 {

        public StreamInfoStream(LazyWrapper strongRef, InputStream in) {
            super(strongRef, in);
        }

        @Override
        public long length() {
            // The wrapped stream is always a StreamInfo here, because this class is only
            // constructed for such streams.
            return ((StreamInfo)in).length();
        }

        @Override
        public long lastModified() {
            return ((StreamInfo)in).lastModified();
        }

        @Override
        public String mimetype() {
            return ((StreamInfo)in).mimetype();
        }

        @Override
        public long cachableDurationMs() {
            return ((StreamInfo)in).cachableDurationMs();
        }

        @Override
        public Object getHeaderField(String name) {
            if ("Content-Type".equals(name)) {
                return mimetype();
            }
            if ("Content-Length".equals(name)) {
                return length();
            }
            if ("Last-Modified".equals(name)) {
                return lastModified();
            }
            if ("Cacheable-Duration".equals(name)) {
                return cachableDurationMs();
            }
            if ("Content-SHA".equals(name) && in instanceof StreamInfo2) {
                return ((StreamInfo2)in).getHeaderField("Content-SHA");
            }
            return null;
        }
    }

    /**
     * The output stream is left open for the caller. The input is always closed, including raw
     * InputStream content, so streaming consumes that content. Errors from close are swallowed so
     * that they do not hide a copy failure.
     */
    @Override
    public void streamTo(OutputStream out) throws IOException {
        InputStream in = null;
        if (this.content instanceof InputStream) {
            in = (InputStream) this.content;
        }
        else if (this.content instanceof FileLocator) {
            in = ((FileLocator) this.content).getInputStream(0, 0);
        }
        else if (this.content instanceof URL) {
            in = ((URL) this.content).openStream();
        }
        if (in != null) {
            try {
                FileLocatorUtilities.streamCopyNoClose(in, out, 0, null);
            }
            finally {
                try {
                    in.close();
                }
                catch (Throwable th) {}
            }
        }
        else {
            super.streamTo(out);
        }
    }

    /**
     * Stream and locator content is decoded as UTF-8. URL content is not opened here and goes to
     * the base conversion.
     */
    @Override
    public String asString() throws IOException {
        InputStream in = null;
        if (this.content instanceof InputStream) {
            in = (InputStream) this.content;
        }
        if (this.content instanceof FileLocator) {
            in = ((FileLocator) this.content).getInputStream(0, 0);
        }
        if (in != null) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            FileLocatorUtilities.streamCopy(in, buf, -1, null);
            return buf.toString("UTF-8");
        }
        return super.asString();
    }

    @Override
    public <T> T as(Class<T> c) throws ConversionException {
        // A FileLocator requested as FileLocator is returned as the same object, without any
        // conversion.
        if (c == FileLocator.class && this.content instanceof FileLocator) {
            return (T) this.content;
        }
        // With a closeable, handing out the raw stream, locator or URL would let the wrapper
        // become unreachable and be finalized, which closes the resources while they are still in
        // use.
        if (this.closeable != null && c == Object.class
                && (this.content instanceof InputStream || this.content instanceof FileLocator || this.content instanceof URL)) {
            throw new ConversionException("Unable to return raw value, because detection of necessary close is not possible");
        }
        return super.as(c);
    }

    /**
     * Returns a new wrapper with the given content, keeping all closeables.
     * @deprecated
     */
    @Override
    @Deprecated
    public LazyWrapper changeContent(Object content) {
        // The new wrapper keeps this wrapper's header fields, and holds this wrapper for its closeable.
        return new LazyWrapper(this, content, content != null ? content.getClass() : null);
    }

    /**
     * Returns a new wrapper with the same content and the given closeable.
     * @deprecated
     */
    @Deprecated
    public LazyWrapper addCloseable(Closeable closeable) {
        // The copy starts with no closeable, and addCloseable then attaches the given one, holding
        // this wrapper when it has a closeable too.
        LazyWrapper wrapper = new LazyWrapper(this, (Closeable)null);
        addCloseable(wrapper, closeable);
        return wrapper;
    }

    protected void addCloseable(LazyWrapper wrapper, Closeable closeable) {
        if (this.closeable == null) {
            wrapper.closeable = closeable;
        }
        else {
            // When this instance has a closeable, the given one is closed, and this instance is
            // held, which closes its own closeable once neither wrapper is reachable.
            wrapper.closeable = new Closeable() {

                @Override
                public void close() {
                    closeable.close();
                    Reference.reachabilityFence(LazyWrapper.this);
                }
            };
        }
    }

    /**
     * Resources are closed once the wrapper is unreachable. The field is nulled so that the same
     * closeable is never closed twice.
     */
    @Override
    protected void finalize() throws Throwable {
        if (this.closeable != null) {
            this.closeable.close();
            this.closeable = null;
        }
        super.finalize();
    }

}
