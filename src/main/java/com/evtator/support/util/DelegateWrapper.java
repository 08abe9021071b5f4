/*
 * Wraps another DataWrapper so that selected metadata can be overridden from a header-field map,
 * while content is always read from the wrapped instance. Length, last-modified, MIME type, cache
 * duration and single header lookups check the map first and fall back to the wrapped wrapper.
 * Preferred type, conversions, streams, XML, string and toString go straight through. A null map
 * means every call is delegated.
 */
package com.evtator.support.util;

import com.evtator.support.xml.AXml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * a dataWrapper which has another dataWrapper to delegate the actual functionality
 * used to provide a data wrapper with other http header fields
 */
public class DelegateWrapper implements DataWrapper
    {
    /** http header fields which are set by the wrapper */
    protected Map<String,Object> headerFields;

    /** dataWrapper to use for further access */
    protected DataWrapper data;

    /**
     * only delegation of data wrapper methods
     * @param data data wrapper to delegate to
     */
    public DelegateWrapper(DataWrapper data)
        {
        this(null, data);
        }
    
    
    public DelegateWrapper(Map<String, Object> headerFields, DataWrapper data)
        {
        // The map is kept by reference, so entries added or removed later change what the getters
        // return.
        this.headerFields = headerFields;
        this.data = data;
        }
    

    @Override
    public long length()
        {
        // containsKey, not a null check, decides the override: a key that is present with a null
        // value is still converted and never falls back to the wrapped data. -1 is the fallback
        // passed to TypeConversion.toLong.
        if (headerFields != null && headerFields.containsKey("Content-Length"))
            return TypeConversion.toLong(headerFields.get("Content-Length"), -1L);
        else
            return this.data.length();
        }

    @Override
    public long lastModified()
        {
        if (headerFields != null && headerFields.containsKey("Last-Modified"))
            return TypeConversion.toLong(headerFields.get("Last-Modified"), -1L);
        else
            return this.data.lastModified();
        }

    @Override
    public String mimetype()
        {
        if (headerFields != null && headerFields.containsKey("Content-Type"))            
            return TypeConversion.toString(headerFields.get("Content-Type"));
        else
            return this.data.mimetype();
        }

    @Override
    public long cachableDurationMs()
        {
        // The override key here is 'Cacheable-Duration', and 0 rather than -1 is passed as the
        // fallback.
        if (headerFields != null && headerFields.containsKey("Cacheable-Duration"))
            return TypeConversion.toLong(headerFields.get("Cacheable-Duration"), 0L);
        else
            return this.data.cachableDurationMs();
        }

    @Override
    public Object getHeaderField(String name)
        {
        // Any name can be overridden here, so the map answers both this lookup and the dedicated
        // getters above for the same keys.
        if (headerFields != null && headerFields.containsKey(name))
            return headerFields.get(name);
        else
            return this.data.getHeaderField(name);
        }

    @Override
    public Class<?> getPreferredType()
        {
        return this.data.getPreferredType();
        }
    
    @Override
    public <T> T as(Class<T> c) throws ConversionException
        {
        return this.data.as(c);
        }

    @Override
    public InputStream asInputStream() throws IOException
        {
        return this.data.asInputStream();
        }

    @Override
    public void streamTo(OutputStream out) throws IOException
        {
        this.data.streamTo(out);
        }

    @Override
    public AXml asXML() throws IOException, SAXException
        {
        return this.data.asXML();
        }

    @Override
    public String asString() throws IOException
        {
        return this.data.asString();
        }

    @Override
    public String toString()
        {
        return this.data.toString();        
        }
    }
