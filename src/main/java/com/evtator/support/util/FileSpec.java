package com.evtator.support.util;

import com.evtator.support.io.FileFactoryService;
import com.evtator.support.io.FileLocator;
import com.evtator.support.io.FileURL;
import com.evtator.support.xml.AXml;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;

/**
 * A relative file URL plus a filesystem id.
 *
 */
public final class FileSpec
implements Serializable {
	static final long serialVersionUID = -1484830612002061295L;


    /** Non-empty filesystem identifier. */
    public final String filesystem;

    /** Valid, relative path, prefixed by scheme. */
    public final String relUrl;

    /**
     * Constructs a file spec.
     *
     * @exception MalformedURLException If <code>relUrl</code> is no valid file spec, i.e. no
     * <code>file:</code> URL which doesn't start with a leading "/".
     *
     */
    public FileSpec(String filesystem, String relUrl)
    throws MalformedURLException {
        Check.notEmpty(filesystem, "filesystem is missing");
        Check.notEmpty(relUrl, "relUrl is missing");
        this.filesystem = filesystem;
        this.relUrl = relUrl;
        new FileURL((String) null, relUrl); // asserts valid path // '/' is file separator anyway because it's an URL
        if(!relUrl.startsWith("file:"))
            throw new MalformedURLException("illegal file URL: " + relUrl);
        if(relUrl.startsWith("file:/"))
            throw new MalformedURLException("not a relative file URL: " + relUrl);
    }

    /**
     * Constructs a file spec from two named properties, or {@code null}
     * if any key/value is missing.
     *
     * @param pathXmlKey Identifies the relative file URL in the XML, including
     * the file scheme prefix.
     */
    public static FileSpec create(AXml xml, String fsXmlKey, String pathXmlKey)
    throws MalformedURLException {
        if(!(fsXmlKey != null && pathXmlKey != null))
            return null;
        String filesystem = xml.get(fsXmlKey);
        if(filesystem == null)
            return null;
        String relUrl = xml.get(pathXmlKey);
        if(relUrl == null)
            return null;
        return new FileSpec(filesystem, relUrl);
    }

    public static FileSpec createEx(AXml xml, String fsXmlKey, String pathXmlKey)
    throws MalformedURLException {
        FileSpec result = FileSpec.create(xml, fsXmlKey, pathXmlKey);
        if(result == null)
            throw new IllegalArgumentException("both filesystem (\"" + fsXmlKey + "\") and relUrl (\"" + pathXmlKey + "\") must be specified");
        return result;
    }

    public void writeIntoXml(AXml xml, String fsXmlKey, String pathXmlKey) {
        xml.put(fsXmlKey, filesystem);
        xml.put(pathXmlKey, relUrl);
    }

    public FileLocator getFileLocator(FileFactoryService fileFactory)
    throws IOException {
        return fileFactory.get(filesystem, relUrl);
    }

    @Override
    public String toString() {
        return filesystem + ":" + relUrl;
    }
}
