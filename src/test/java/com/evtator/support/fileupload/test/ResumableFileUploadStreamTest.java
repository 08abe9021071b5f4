package com.evtator.support.fileupload.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.evtator.support.fileupload.ResumableFileUploadStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class ResumableFileUploadStreamTest
{
    private static FileItem item(String name, boolean formField, String value) throws IOException
    {
        FileItem item = new DiskFileItemFactory().createItem(name, "text/plain", formField, formField ? null : "part.bin");
        try (OutputStream out = item.getOutputStream()) {
            out.write(value.getBytes("UTF-8"));
        }
        return item;
    }

    @Test
    public void testChunkParametersFromFileItems() throws IOException
    {
        List<FileItem> items = new ArrayList<>();
        items.add(item(ResumableFileUploadStream.FILENAME, true, "photo.jpg"));
        items.add(item(ResumableFileUploadStream.IDENTIFIER, true, "123-photo"));
        items.add(item(ResumableFileUploadStream.CHUNK_NUMBER, true, "2"));
        items.add(item(ResumableFileUploadStream.TOTAL_CHUNKS, true, "3"));
        items.add(item(ResumableFileUploadStream.TOTAL_SIZE, true, "3000000"));
        items.add(item("file", false, "chunk bytes"));
        ResumableFileUploadStream upload = new ResumableFileUploadStream(items);
        upload.validate();
        assertEquals("photo.jpg", upload.filename);
        assertFalse(upload.params.containsKey(ResumableFileUploadStream.FILENAME));
        assertEquals("123-photo", upload.getUploadId());
        assertEquals(2, upload.getChunkNumber());
        assertEquals(3, upload.getTotalChunkNumber());
        assertEquals(3000000L, upload.getTotalSize());
        assertEquals(-1L, upload.getCurrentChunkSize());
        assertNull(upload.getCommand());
        assertEquals("chunk bytes", IOUtils.toString(upload.getInputStream(), "UTF-8"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void testUploadWithoutFilenameIsRejected() throws IOException
    {
        List<FileItem> items = new ArrayList<>();
        items.add(item("file", false, "data"));
        new ResumableFileUploadStream(items).validate();
    }
}
