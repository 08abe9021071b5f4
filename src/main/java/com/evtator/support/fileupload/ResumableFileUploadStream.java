/*
 * Describes one chunk of a chunked, resumable upload, built either from parsed multipart items or
 * from plain servlet request parameters. Both constructors fill the inherited parameter map and
 * the file name, and only the multipart one sets an input stream. The getters then read the chunk
 * fields by the constant keys below, with the numeric ones passing -1 as the default. setCommand
 * writes back into the same map, so getCommand sees the value.
 */
package com.evtator.support.fileupload;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;

/**
 * Upload stream of a chunked, resumable upload. The chunk information is read
 * from the "resumable..." request parameters.
 */
public class ResumableFileUploadStream extends FileUploadStream
{
    /**
     * Field names the chunk information is read under, used as keys into params.
     */
    public static final String IDENTIFIER = "resumableIdentifier";
    public static final String FILENAME = "resumableFilename";
    public static final String TOTAL_CHUNKS = "resumableTotalChunks";
    public static final String TOTAL_SIZE = "resumableTotalSize";
    public static final String RESUMEABLE_TYPE = "resumableType";
    public static final String CURRENT_CHUNK_SIZE = "resumableCurrentChunkSize";
    public static final String CHUNK_SIZE = "resumableChunkSize";
    public static final String CHUNK_NUMBER = "resumableChunkNumber";
    public static final String COMMAND = "command";

    public ResumableFileUploadStream(List<FileItem> fileItems) throws IOException {
        for (FileItem nextItem : fileItems)
        {
            String name = nextItem.getFieldName();
            // The file name field goes only into filename and is not put into params, unlike in
            // the request constructor. Each non-form part replaces the stream set by the one
            // before, so with several file parts the last one wins.
            if (FILENAME.equals(name))
            {
                this.filename = nextItem.getString();
            }
            else if (nextItem.isFormField())
            {
                params.put(nextItem.getFieldName(), nextItem.getString());
            }
            else
            {
                // other part(s) should be the file contents
                this.setInputStream(nextItem.getInputStream());
            }
        }

    }

    /**
     * Copies every request parameter, keeping only the first value of multi-valued ones through
     * getParameter. It sets no input stream, so getInputStream stays null for uploads built this
     * way.
     */
    public ResumableFileUploadStream(HttpServletRequest request) {
        Enumeration<String> paramNames = request.getParameterNames();
        while (paramNames.hasMoreElements()){
            String name = paramNames.nextElement();
            params.put(name, request.getParameter(name));
            if (FILENAME.equals(name)) {
                this.filename = request.getParameter(name);
            }
        }
    }

    public String getUploadId() {
        return getIdentifier();
    }

    /**
     * -1 marks a missing value. For example, a request without resumableTotalChunks gives -1 here,
     * where the one-argument getter would give 0.
     */
    public int getTotalChunkNumber() {
        return getParamInt(TOTAL_CHUNKS, -1);
    }

    public long getTotalSize() {
        return getParamLong(TOTAL_SIZE, -1);
    }

    public String getFileType() {
        return getParamString(RESUMEABLE_TYPE);
    }

    public String getIdentifier() {
        return getParamString(IDENTIFIER);
    }

    public long getCurrentChunkSize() {
        return getParamLong(CURRENT_CHUNK_SIZE, -1);
    }

    public long getOriginalChunkSize() {
        return getParamLong(CHUNK_SIZE, -1);
    }

    public int getChunkNumber() {
        return getParamInt(CHUNK_NUMBER, -1);
    }

    public String getCommand() {
        return getParamString(COMMAND);
    }

    /**
     * Stored in the shared params map, so it appears to anything reading params as well as to
     * getCommand.
     */
    public void setCommand(String command)
    {
        params.put(COMMAND, command);
    }

    @Override
    public String toString()
    {
        // getUploadId and getIdentifier both read resumableIdentifier, so that value appears
        // twice.
        return "ResumeableFileUploadStream [filename=" + filename + ", getUploadId()=" + getUploadId()
                + ", getTotalChunkNumber()=" + getTotalChunkNumber() + ", getIdentifier()=" +getIdentifier()
                + ", getCurrentChunkSize()=" + getCurrentChunkSize() + ", getOriginalChunkSize()=" + getOriginalChunkSize()
                + ", getChunkNumber()=" + getChunkNumber() + "]";
    }

}
