package com.evtator.support.util;

import com.evtator.support.io.FileLocatorUtilities;
import com.evtator.support.io.StreamInfoInputStream;
import com.evtator.support.rmi.RMIInputStream;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Basic implementation of a content wrapper which wraps a Object based content.
 * <br>
 * Provides some convenience methods to access the underlying raw data as a input stream, dedicated output stream or
 * XML.
 *
 */
public class BaseWrapperImpl implements BaseWrapper {

    /** The field stores the class of the underlying raw content. */
    protected transient Class<?> preferredType;

    /** Content which is wrapped. */
    protected transient Object content;

    /** Additional informations (eg. content-type) about the content. */
    protected Map<String, Object> headerFields = new HashMap<String, Object>();

    /**
     * Creates a content wrapper for given content, <code>mimetype</code> and header fields.<br>
     *
     * If <code>mimetype</code> is not set, try to guess from content.
     *
     * @param content  the raw content
     * @param preferredType the class of the raw content which is preferred to use
     * @param headerFields additional header field with informations about content
     */
    protected BaseWrapperImpl(Object content, Class<?> preferredType, Map<String, Object> headerFields) {
        this.content = content;
        this.preferredType = preferredType;

        if (headerFields != null) {
            this.headerFields.putAll(headerFields);
        }

        if (this.headerFields.get("Content-Type") == null) {
            if (content instanceof AXml) {
                this.headerFields.put("Content-Type",  "text/xml");
            } else if (content instanceof String) {
                this.headerFields.put("Content-Type",  "text/plain");
            }
        }
    }

    /**
     * Creates a content wrapper for given content with the header fields of <code>orig</code>.
     *
     * The header fields are copied from <code>orig</code>, the content is replaced.
     *
     * @param orig  the original content wrapper which content will be changed
     * @param preferredType the class of the raw content which is preferred to use
     * @param content  the raw content
     * @deprecated use {@link #changeContent(Object)}
     */
    @Deprecated
    private BaseWrapperImpl(BaseWrapperImpl orig, Class<?> preferredType, Object content) {
        this (content,  preferredType, orig.headerFields);
    }

    /**
     * Creates a content wrapper for given content.
     *
     * @param content  the raw content
     */
    public BaseWrapperImpl(Object content) {
        this (content, content != null ? content.getClass() : null, (Map<String, Object>)null);
    }

    /**
     * Creates a content wrapper for given content, <code>mimetype</code> and header fields.<br>
     *
     * If <code>mimetype</code> is not set, try to guess from content.
     *
     * @param content  the raw content
     * @param mimetype the mimetype
     */
    public BaseWrapperImpl(Object content, String mimetype) {
        this (content, content != null ? content.getClass() : null, (Map<String, Object>)null);
        if (mimetype != null) {
            this.headerFields.put("Content-Type", mimetype);
        }
    }

    @Override
    public Object getHeaderField(String fieldName) {
        return headerFields.get(fieldName);
    }


    @Override
    public Iterable<String> getHeaderFields() {
        return new ArrayList<String>(headerFields.keySet()); // copy of the keys
    }

    /** Sets header field. */
    @Override
    public void setHeaderField(String key, Object value) {
        headerFields.put(key, value);
    }

    /** Returns the content length or -1. */
    @Override
    public long length() {
        return TypeConversion.toLong(headerFields.get("Content-Length"), -1);
    }

    /** Returns the last modification date or <code>0</code> if not known. */
    @Override
    public long lastModified() {
        return TypeConversion.toLong(headerFields.get("Last-Modified"), 0);
    }

    /** Returns the content type. */
    @Override
    public String mimetype() {
        return TypeConversion.toString(headerFields.get("Content-Type"));
    }

    /** Returns the cacheable duration in milliseconds or <code>0</code>. */
    @Override
    public long cachableDurationMs() {
        return TypeConversion.toLong(headerFields.get("Cacheable-Duration"), 0);
    }


    /**
     * Returns an input stream containing the underlying raw data.
     *
     * If raw data cannot be represented as an input stream, its string form is used.
     */
    @Override
    public InputStream asInputStream() throws IOException {
        InputStream in = asInputStreamOrNull();
        if (in == null) {
            if (content == null) {
                in = new ByteArrayInputStream(new byte [0]); // empty stream
            } else {
                // try to use String as a fall back
                in = new ByteArrayInputStream(TypeConversion.toString(content).getBytes(StandardCharsets.UTF_8));
            }
        }

        // wrapper which returns length and last modification date.
        if (in instanceof RMIInputStream)
            return in;

        return new StreamInfoInputStream(in, this);
    }

    /**
     * Returns an input stream if <code>content</code> known how to convert to input stream, otherwise returns <code>null</code>
     *
     * @return an input stream or <code>null</code> if not known to to convert to
     */
    protected InputStream asInputStreamOrNull() throws IOException {
        if (content == null) {
            return null;

        } else if (content instanceof AXml) {
            return new ByteArrayInputStream(((AXml)content).toBytes("UTF-8"));

        } else if (content instanceof byte []) {
            return new ByteArrayInputStream((byte [])content);

        } else if (content instanceof String) {
            return new ByteArrayInputStream(((String)content).getBytes(StandardCharsets.UTF_8));
        }
        return null;
    }

    /**
     * Streams to the given output stream the underlying raw data.
     *
     * If raw data is neither XML nor a byte array, its string form is written.
     */
    @Override
    public void streamTo(OutputStream out) throws IOException {
        if (content == null) {
            return;
        }

        if (content instanceof AXml) {
                                       // from exported XML bytes are UTF8
            CXmlUtil.ExportOptions op = new CXmlUtil.ExportOptions().setEncodingXMLHeader("UTF-8");
            Writer writer = new OutputStreamWriter(out,  "UTF-8");
            CXmlUtil.exportXml(op, writer, ((AXml)content));
            writer.flush();

        } else if (content instanceof byte []) {
            out.write((byte [])content);

        } else  {
            // try to use String as a fall back
            out.write(TypeConversion.toString(content).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns the content wrapped as a XML document.
     *
     * If raw data is not XML, it is parsed from its input stream representation.
     *
     * @return AXml document
     *
     * @throws IOException if IOX exception occurs
     * @throws SAXException if SAX parsing exception occurs
     */
    @Override
    public AXml asXML() throws IOException, SAXException {
        if (content == null) {
            return null;
        }
        if (content instanceof AXml) {
            return (AXml)content;
        } else {
            InputStream in = asInputStreamOrNull();
            if (in == null) {
                return null;
            } else {
                return CXmlUtil.parse(in);
            }
        }
    }

    /**
     * Returns the content wrapped as a string.
     *
     * @return string or <code>null</code> if it is not possible to return
     * @throws IOException for IO be support
     */
    @Override
    public String asString() throws IOException {
        if (content == null) {
            return null;
        }
        if (content instanceof AXml) {
            return ((AXml)content).toString();
        }
        // todo Fix charset handling for not utf-8 files
        else if (content instanceof byte[]) {
            return new String((byte[])content, StandardCharsets.UTF_8);
        }
        return TypeConversion.toString(content);
    }

    /**
     * Returns class of the underlying raw content which is preferred to use.
     *
     * @return object's class which is preferred to use
     */
    @Override
    public Class<?> getPreferredType() {
        return preferredType;
    }

    /**
     * Returns a object of given class of the wrapped underlying object.
     *
     * @param <T> type to cast to
     * @param c class to convert the underlying object to
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T as(Class<T> c) throws ConversionException {
        try {
            if (c == AXml.class)              return (T)asXML();
            if (c == InputStream.class)       return (T)asInputStream();
            if (c == String.class)            return (T)asString();
            if (c == Object.class)            return (T)content;

            if (content == null) {
                return null;
            }

            Object conContent = TypeConversion.toType(c, content);
            if (conContent != null && c.isAssignableFrom(conContent.getClass()) ) {
                return (T)conContent;
            }
        } catch (IOException e) {
            throw new ConversionException("Conversion of content "+content+" to class "+c+" failed", e);

        } catch (SAXException e) {
            throw new ConversionException("Conversion of content "+content+" to class "+c+" failed", e);
        }
        throw new ConversionException("Unable to find conversion method for content "+content+" to class "+c);
    }

    @Override
    public String toString() {
        return "data-class="+(content!=null?content.getClass().getName():"null")+", mimetype="+mimetype() +", length="+length();
    }

    /**
     * Changes the contained content in the content wrapper.
     *
     * @param content the new content
     * @return content wrapper with new content
     * @deprecated
     */
    @Override
    @Deprecated
    public BaseWrapperImpl changeContent(Object content) {
        return new BaseWrapperImpl(this, content != null ? content.getClass() : null, content);
    }

    //region: Serialisation support


    /**
     * Writes the serializable object contents.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();

        if (!useStreamForSerialization() && content instanceof Serializable) {
            oos.writeBoolean(true);

            oos.writeObject(preferredType);
            oos.writeObject(content);

        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileLocatorUtilities.streamCopyNoClose(asInputStream(), out, 0, null);

            oos.writeBoolean(false);

            final byte[] arr = out.toByteArray();
            oos.writeInt(arr.length);
            oos.write(arr);
        }
    }

    /**
     * True if the whole content should be streamed to client if a {@link BaseWrapperImpl} object will serialized.
     *
     * IMPORTANT: CHECK CLIENT/SERVER IMPACT REGARDING DATA AMOUNT, MEMORY USAGE AND THREADS (STREAMING BLOCK THREADS)
     * SERVER/CLIENT PERFORMANCE IS HIGHLY ADVISED.
     */
    protected boolean useStreamForSerialization() {
        return false;
    }

    /**
     * Reads the serializable object contents.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();

        Boolean serialized = ois.readBoolean();
        if (serialized) {
            preferredType = (Class<?>) ois.readObject();
            content = ois.readObject();

        } else {
            int length = ois.readInt();
            byte[] result = new byte[length];
            ois.readFully(result);
            this.content = result;
            this.preferredType = byte[].class;
        }
    }

    //endregion
}
