/*
 * Serves a URL by handing its path, query and fragment to a URITemplateResolver instead of opening
 * a network connection. A caller may choose the request method with setRequestMethod and write one
 * serialized object through getOutputStream before connecting. connect then deserializes that
 * object, invokes the resolver once and caches the result in o. The content and header getters
 * each call connect first and then adapt the cached result: getInputStream turns it into bytes,
 * the getContent variants return or convert it, and the length, date and type getters read it only
 * when it is a StreamInfo.
 */
package com.evtator.support.jaxrs;

import com.evtator.support.io.StreamInfo;
import com.evtator.support.util.DataWrapper;
import com.evtator.support.util.DataWrapperInputStream;
import com.evtator.support.util.LazyWrapper;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;

/**
 * Implements a custom URLConnection that interprets the URL as a path
 * resolved by a URITemplateResolver.
 */
public class EvtatorURLConnection extends URLConnection {

    protected final URITemplateResolver resolver;
    /**
     * Result of invokePath, cached by connect; stays null until then or when no resource matched.
     */
    protected Object o;
    /**
     * Holds the bytes written through getOutputStream; null means no request body was supplied.
     */
    protected ByteArrayOutputStream postData;
    /**
     * JAX-RS method annotation passed to the resolver; defaults to GET unless setRequestMethod
     * changes it.
     */
    protected Class<? extends Annotation> method = GET.class;

    public EvtatorURLConnection(URL url, URITemplateResolver resolver) {
        super(url);
        this.resolver = resolver;
    }

    @Override
    public void connect() throws IOException {
        if (!this.connected) {
            // Rebuilds the request target from the URL parts, so a URL with path /items, query
            // id=3 and ref top yields "/items?id=3#top".
            StringBuilder path = new StringBuilder();
            if (this.url.getPath() != null) {
                path.append(this.url.getPath());
            }
            if (this.url.getQuery() != null) {
                path.append('?');
                path.append(this.url.getQuery());
            }
            if (this.url.getRef() != null) {
                path.append("#");
                path.append(this.url.getRef());
            }
            // deserialize the object written to the output stream, if any
            DataWrapper data = null;
            if (this.postData != null) {
                try {
                    // Only the first object is read, and the caller must flush or close the stream
                    // from getOutputStream before connecting, because ObjectOutputStream buffers
                    // its data.
                    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(this.postData.toByteArray()));
                    data = new LazyWrapper(in.readObject());
                } catch (ClassNotFoundException e) {
                    throw new IOException(e.getMessage());
                }
            }
            // resolve the path and invoke the matching resource method
            try {
                this.o = this.resolver.invokePath(path.toString(), this.method, data);
            } catch (Exception e) {
                // Runtime and I/O exceptions pass through unchanged; any other checked exception
                // is wrapped so connect keeps its IOException signature.
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                if (e instanceof IOException) {
                    throw (IOException) e;
                }
                throw new IOException(e);
            }
            // Marked connected before the null check, so a missing resource raises
            // FileNotFoundException only on the first connect; later calls skip the resolver and
            // see a null result.
            this.connected = true;
            if (this.o == null) {
                throw new FileNotFoundException("Resource not found: "+path);
            }
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Each call replaces any earlier buffer, so only the last stream obtained is deserialized.
        this.postData = new ByteArrayOutputStream();
        return new ObjectOutputStream(this.postData);
    }

    @Override
    public Object getContent() throws IOException {
        connect();
        // A DataWrapper that is not already a stream is exposed as one; every other result is
        // returned as is.
        if (this.o instanceof DataWrapper && !(this.o instanceof InputStream)) {
            return new DataWrapperInputStream((DataWrapper) this.o);
        }
        return this.o;
    }

    @Override
    public Object getContent(Class[] classes) throws IOException {
        connect();
        Object content = this.o;
        if (content instanceof DataWrapper) {
            DataWrapper wrapper = (DataWrapper) content;
            // The classes are tried in order and the first non-null conversion wins; a wrapper is
            // never returned itself.
            for (Class<?> c : classes) {
                content = wrapper.as(c);
                if (content != null) {
                    return content;
                }
            }
            return null;
        } else if (content != null) {
            Class<?> contentClass = content.getClass();
            for (Class<?> c : classes) {
                if (c.isAssignableFrom(contentClass)) {
                    return content;
                }
            }
        }
        return null;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        // Reached only after the first connect found no resource, giving later readers an empty
        // stream.
        if (this.o == null) {
            return new ByteArrayInputStream(new byte[0]);
        }
        if (this.o instanceof DataWrapper) {
            return ((DataWrapper) this.o).asInputStream();
        }
        if (this.o instanceof InputStream) {
            return (InputStream) this.o;
        }
        if (this.o instanceof AXml) {
            return new ByteArrayInputStream(((AXml) this.o).toBytes("UTF-8"));
        }
        if (this.o instanceof byte[]) {
            return new ByteArrayInputStream((byte[]) this.o);
        }
        // Any other result falls back to its string form encoded as UTF-8.
        return new ByteArrayInputStream(TypeConversion.toString(this.o).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public int getContentLength() {
        // The inherited signature cannot throw IOException, so connection failures surface
        // unchecked.
        try {
            connect();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (this.o instanceof StreamInfo) {
            return (int) ((StreamInfo) this.o).length();
        }
        return -1;
    }

    @Override
    public long getLastModified() {
        try {
            connect();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (this.o instanceof StreamInfo) {
            return ((StreamInfo) this.o).lastModified();
        }
        return -1;
    }

    @Override
    public String getContentType() {
        try {
            connect();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (this.o instanceof StreamInfo) {
            return ((StreamInfo) this.o).mimetype();
        }
        return null;
    }

    /**
     * Names must match exactly and case-sensitively; call this before connect, which reads the
     * method only once.
     */
    public void setRequestMethod(String method) throws ProtocolException {
        if ("GET".equals(method)) {
            this.method = GET.class;
        } else if ("POST".equals(method)) {
            this.method = POST.class;
        } else if ("HEAD".equals(method)) {
            this.method = HEAD.class;
        } else {
            throw new IllegalArgumentException("Unsupported request method \""+method+"\"");
        }
    }

}
