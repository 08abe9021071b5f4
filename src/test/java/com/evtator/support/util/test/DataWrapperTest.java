package com.evtator.support.util.test;

import com.evtator.support.io.StreamInfo;
import com.evtator.support.util.BaseWrapperImpl;
import com.evtator.support.util.Closeable;
import com.evtator.support.util.ConversionException;
import com.evtator.support.util.DataWrapperInputStream;
import com.evtator.support.util.DelegateWrapper;
import com.evtator.support.util.LazyWrapper;
import com.evtator.support.xml.AXml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Assert;
import org.junit.Test;

public class DataWrapperTest {

    private static final String XML = "<doc id=\"42\"><p>\u00e4</p></doc>";

    @Test
    public void testBaseWrapperContentAndHeaders() throws Exception {
        BaseWrapperImpl w = new BaseWrapperImpl(XML);
        w.setHeaderField("Content-Length", "28");
        w.setHeaderField("Last-Modified", 1000L);
        Assert.assertEquals("text/plain", w.mimetype());
        Assert.assertEquals(28, w.length());
        Assert.assertEquals(1000, w.lastModified());
        Assert.assertEquals(0, w.cachableDurationMs());

        Assert.assertEquals(XML, w.asString());
        Assert.assertEquals("42", w.asXML().getAttr("id"));
        Assert.assertEquals("42", w.as(AXml.class).getAttr("id"));
        InputStream in = w.as(InputStream.class);
        Assert.assertEquals(28, in.readAllBytes().length);

        Assert.assertEquals(Integer.valueOf(42), new BaseWrapperImpl("42").as(Integer.class));
        try {
            w.as(Integer.class);
            Assert.fail("text is no number");
        } catch (ConversionException e) {
            // expected
        }
    }

    @Test
    public void testLazyDelegateAndStreamWrappers() throws Exception {
        byte[] bytes = XML.getBytes(StandardCharsets.UTF_8);
        LazyWrapper lazy = new LazyWrapper(new ByteArrayInputStream(bytes), "text/xml");
        Assert.assertEquals("text/xml", lazy.mimetype());
        Assert.assertEquals(XML, lazy.asString());

        Map<String, Object> headers = new HashMap<String, Object>();
        headers.put("Content-Type", "application/xml");
        headers.put("Content-Length", bytes.length);
        DelegateWrapper delegate = new DelegateWrapper(headers, new BaseWrapperImpl(bytes, "text/xml"));
        Assert.assertEquals("application/xml", delegate.mimetype());
        Assert.assertEquals(bytes.length, delegate.length());
        Assert.assertEquals("42", delegate.asXML().getAttr("id"));

        DataWrapperInputStream in = new DataWrapperInputStream(delegate);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        Assert.assertArrayEquals(bytes, out.toByteArray());
        Assert.assertEquals("application/xml", in.mimetype());
    }

    /** An input stream that only gives the basic stream info. */
    private static class InfoStream extends ByteArrayInputStream implements StreamInfo {
        InfoStream(byte[] buf) { super(buf); }
        public long length() { return count; }
        public long lastModified() { return 0; }
        public String mimetype() { return "text/xml"; }
        public long cachableDurationMs() { return 0; }
    }

    /** A subclass reading the wrapper's own stream, as subclasses may. */
    private static class StreamingWrapper extends LazyWrapper {
        StreamingWrapper(Object content, Closeable closeable) { super(content, closeable); }
        InputStream stream() throws java.io.IOException { return asInputStreamOrNull(); }
    }

    @Test
    public void testLazyWrapperStreamWithCloseableRewrapped() throws Exception {
        byte[] bytes = XML.getBytes(StandardCharsets.UTF_8);
        InputStream in = new StreamingWrapper(new InfoStream(bytes), () -> {}).stream();
        LazyWrapper rewrapped = new LazyWrapper(in);
        Assert.assertEquals("text/xml", rewrapped.mimetype());
        Assert.assertNull(rewrapped.getHeaderField("Content-SHA"));
        Assert.assertEquals(XML, rewrapped.asString());
    }

    @Test
    public void testLazyWrapperCopiesKeepCloseableOpen() throws Exception {
        AtomicInteger closed = new AtomicInteger();
        LazyWrapper changed = new LazyWrapper(new ByteArrayInputStream(new byte[1]), closed::incrementAndGet).changeContent(XML);
        LazyWrapper added = new LazyWrapper(new ByteArrayInputStream(new byte[1]), closed::incrementAndGet).addCloseable(() -> {});
        for (int i = 0; i < 10 && closed.get() == 0; i++) {
            System.gc();
            System.runFinalization();
        }
        Assert.assertEquals("closed while a copy is in use", 0, closed.get());
        Assert.assertEquals(XML, changed.asString());
        Assert.assertEquals(1, added.asString().length());
    }
}
