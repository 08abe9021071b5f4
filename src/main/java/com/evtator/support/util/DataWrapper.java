package com.evtator.support.util;

import com.evtator.support.io.StreamInfo;
import com.evtator.support.io.StreamInfo2;
import com.evtator.support.xml.AXml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.xml.sax.SAXException;

/**
 * Holds some value that can be converted to different types on request.
 *
 * This interface allows the implementation of some <em>magic</em> where
 * the underlying data can be cached, in-memory or on disk.
 *
 */
public interface DataWrapper extends Value, StreamInfo, StreamInfo2, Serializable {

    /** Get this as type in any way possible. */
    @Override <T> T as( Class<T> c ) throws ConversionException;

    /** Returns the (wrapped) data as a stream. */
    InputStream asInputStream() throws IOException;
    /** Streams this to an outputstream. */
    void streamTo( OutputStream out ) throws IOException;

    /**
     * Returns the (wrapped) data as an XML.
     * The data is parsed and may be large, but allows querying for contained data easily.
     * Should only be called for XML content, otherwise an exception is raised.
     *
     * @return the XML
     */
    AXml asXML() throws IOException, SAXException;
    /**
     * Returns this as String.
     *
     * @return this as string
     */
    String asString() throws IOException;

}
