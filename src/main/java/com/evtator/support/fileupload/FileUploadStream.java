/*
 * Carries one uploaded file: its file name and mime type, the upload's request parameters in a
 * shared map, and its content as either an input stream or a file locator. Typed getters read the
 * map through TypeConversion with a default value. validate rejects a missing name, and log
 * reports only the name and the mime type.
 */
package com.evtator.support.fileupload;

import com.evtator.support.api.LoggableParameter;
import com.evtator.support.io.FileLocator;
import com.evtator.support.util.TypeConversion;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Encapsulates an upload file stream together with its file name, mime type
 * and the request parameters of the upload.
 *
 */
public class FileUploadStream implements LoggableParameter
{
    public String filename;
    public String mimeType;

    /**
     * Filled by subclass constructors and by setters such as setCommand in the resumable subclass.
     * The reference is final, so callers change this one map and never replace it.
     */
    public final Map<String, Object> params = new HashMap<String, Object>();

    public Long uploadAssetId;

    private InputStream inputStream;
    private FileLocator fileLocator;

    /**
     * Only the file name is checked. A null or empty name throws IllegalArgumentException, and the
     * stream, locator and parameters are not looked at.
     */
    public void validate() {
        if (filename == null || filename.isEmpty())
        {
            throw new IllegalArgumentException("No filename for the uploaded file ");
        }
    }

    public String getParamString(String key) {
        return TypeConversion.toString(params.get(key));
    }

    /**
     * The one-argument numeric getters pass 0 as the default, so a missing key and an explicit 0
     * read the same. The two-argument form with a sentinel such as -1 tells them apart.
     */
    public long getParamLong(String key) {
        return getParamLong(key, 0);
    }

    public long getParamLong(String key, long defaultValue) {
        return TypeConversion.toLong(params.get(key), defaultValue);
    }

    public int getParamInt(String key) {
        return getParamInt(key, 0);
    }

    public int getParamInt(String key, int defaultValue) {
        return TypeConversion.toInteger(params.get(key), defaultValue);
    }

    /**
     * Passes false as the default to TypeConversion.
     */
    public boolean getParamBoolean(String key) {
        return TypeConversion.toBoolean(params.get(key), false);
    }


    public void setInputStream(InputStream is) {
        this.inputStream = is;
    }

    /**
     * Get the input stream
     * @return the input stream, or {@code null} if none is set
     */
    public InputStream getInputStream() {
        return this.inputStream;
    }

    public void setFileLocator(FileLocator fl) {
        // Switching to a locator drops any stream set earlier, so getInputStream returns null
        // afterwards. setInputStream does not clear the locator, so calling it after this leaves
        // both set.
        this.inputStream = null;
        this.fileLocator = fl;
    }

    public FileLocator getFileLocator() {
        return fileLocator;
    }


    @Override
    public String log(Level level)
    {
        // The level argument is not used, and the parameters, stream and locator are left out of
        // the text.
        StringBuilder str = new StringBuilder();
        str.append("filename:").append(this.filename);
        str.append(", mimetype:").append(this.mimeType);
        return str.toString();
    }
}
