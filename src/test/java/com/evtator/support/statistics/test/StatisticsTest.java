package com.evtator.support.statistics.test;

import com.evtator.support.statistics.Aggregator;
import com.evtator.support.statistics.DataBuffer;
import com.evtator.support.statistics.DataConfig;
import com.evtator.support.statistics.DataPoint;
import com.evtator.support.statistics.FileDataBuffer;
import com.evtator.support.statistics.MemoryDataBuffer;
import com.evtator.support.statistics.clickcount.ClickCount;
import com.evtator.support.statistics.timing.Histogram;
import com.evtator.support.statistics.timing.Performance;
import com.evtator.support.statistics.timing.Timing;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Assert;
import org.junit.Test;

public class StatisticsTest {

    private static final String CONFIG = "<config><group name=\"clicks\"><columns>"
        + "<column type=\"string\" name=\"page\"/><column type=\"long\" name=\"user\"/>"
        + "</columns></group><buffer relpath=\"clicks.csv\"/></config>";

    private static DataPoint point(DataConfig conf, Comparable page, Comparable user, int n) {
        DataPoint dp = new DataPoint(conf);
        dp.data[0] = page;
        dp.data[1] = user;
        dp.n = n;
        return dp;
    }

    private static List<DataPoint> list(DataBuffer buf) {
        List<DataPoint> l = new ArrayList<DataPoint>();
        for (DataPoint dp : buf) {
            l.add(dp);
        }
        return l;
    }

    @Test
    public void testBuffersAndCompression() throws Exception {
        DataConfig conf = new DataConfig(CXmlUtil.parse(CONFIG));
        Assert.assertEquals("clicks", conf.group);
        Assert.assertEquals(DataConfig.ColumnType.LONG, conf.columnMap.get("user").type);
        Assert.assertEquals(1, conf.columns[1].dpIndex);

        File file = new File(Files.createTempDirectory("stat").toFile(), "buf.csv");
        FileDataBuffer fileBuf = new FileDataBuffer(conf, file);
        MemoryDataBuffer mem = new MemoryDataBuffer();
        mem.add(point(conf, "say \"hi\"; bye", 7L, 3));
        mem.add(point(conf, null, null, 1));
        fileBuf.add(mem);
        fileBuf.flush();
        Assert.assertEquals(2, fileBuf.size());
        List<DataPoint> read = list(fileBuf);
        Assert.assertEquals(0, fileBuf.size());
        Assert.assertEquals(2, read.size());
        Assert.assertEquals("say \"hi\"; bye", read.get(0).data[0]);
        Assert.assertEquals(7L, read.get(0).data[1]);
        Assert.assertEquals(3, read.get(0).n);
        Assert.assertEquals(mem.getList().get(0).t0, read.get(0).t0);
        Assert.assertNull(read.get(1).data[1]);
        // the file was moved aside and deleted once read
        Assert.assertFalse(new File(file.getPath() + ".0").exists());
        Assert.assertTrue(list(fileBuf).isEmpty());

        MemoryDataBuffer clicks = new MemoryDataBuffer();
        clicks.add(point(conf, "b", 1L, 1));
        clicks.add(point(conf, "a", 1L, 2));
        clicks.add(point(conf, "b", 2L, 4));
        List<DataPoint> compressed = list(new Aggregator.SimpleCompress(0).collect(clicks));
        Assert.assertEquals(2, compressed.size());
        int nB = "b".equals(compressed.get(0).data[0]) ? compressed.get(0).n : compressed.get(1).n;
        Assert.assertEquals(5, nB);
    }

    @Test
    public void testMalformedLineSkipped() throws Exception {
        DataConfig conf = new DataConfig(CXmlUtil.parse(CONFIG));
        File file = new File(Files.createTempDirectory("stat").toFile(), "buf.csv");
        Files.write(file.toPath(), "1;2;1;\"a\";5;\nx;y;z;\n3;4;2;\"b\";6;\n".getBytes("US-ASCII"));
        List<DataPoint> read = list(new FileDataBuffer(conf, file));
        Assert.assertEquals(2, read.size());
        Assert.assertEquals("b", read.get(1).data[0]);
    }

    /** A caller's ClickCount: buffers in a temporary directory and counts what it would send. */
    static class TestClickCount extends ClickCount {
        static File dir;

        TestClickCount(AXml config) {
            super(config);
        }

        @Override
        protected File getFile(String fileSystem, String relativePath) throws Exception {
            dir = Files.createTempDirectory(fileSystem).toFile();
            return new File(dir, relativePath);
        }

        @Override
        public int flushToServer() {
            int sent = 0;
            for (DataPoint dp : diskBuf) {
                sent += dp.n;
            }
            return sent;
        }

        void awaitQueued() throws InterruptedException {
            while (!inQueue.isEmpty()) {
                Thread.sleep(10);
            }
            Thread.sleep(100);
        }
    }

    @Test
    public void testClickCount() throws Exception {
        TestClickCount cc = new TestClickCount(CXmlUtil.parse(CONFIG));
        try {
            cc.registerClick("home", 1);
            cc.registerClick("home", "1");
            cc.registerClick("about", 2);
            cc.awaitQueued();
            List<DataPoint> merged = list(cc.compressMemoryBuffer());
            Assert.assertEquals(2, merged.size());
            // every merged point spans the collection window
            Assert.assertEquals(merged.get(0).te, merged.get(1).te);
            cc.registerClick("home", 3);
            cc.awaitQueued();
            cc.flushToDisk();
            Assert.assertTrue(new File(TestClickCount.dir, "clicks.csv").exists());
            Assert.assertEquals(1, cc.flushToServer());
            Assert.assertEquals(0, cc.flushToServer());
        } finally {
            cc.shutdown();
        }
    }

    /** A caller's Timing, keeping what it is flushed. */
    static class TestTiming extends Timing {
        List<DataPoint> flushed = new ArrayList<DataPoint>();

        @Override
        public void flush(DataBuffer buf) {
            flushed.addAll(list(buf));
        }
    }

    @Test
    public void testTimingAndHistogram() {
        TestTiming timing = new TestTiming();
        Timing.start("server1", "main", timing, "timings");
        Timing.log("query", 5);
        Timing.log("query", 6);
        Timing.log("query", 1000);
        Timing.log(Timing.TimingSlot.CDB_QUERY_TOTAL, 1);
        Timing.stop();
        Timing.log("query", 7);
        Assert.assertNull(Timing.getInstance());
        Assert.assertEquals(3, timing.flushed.size());
        for (DataPoint dp : timing.flushed) {
            if (dp.data[0].equals(8L)) {
                Assert.assertEquals("query", dp.data[1]);
                Assert.assertEquals("server1", dp.data[2]);
                Assert.assertEquals(2, dp.n);
            } else {
                Assert.assertTrue(dp.data[0].equals(1024L) || dp.data[0].equals(2L));
            }
        }

        Histogram h = new Histogram();
        h.add(0);
        h.add(3);
        h.add(1L << 30);
        int[] slots = h.collect();
        Assert.assertEquals(1, slots[0]);
        Assert.assertEquals(1, slots[2]);
        Assert.assertEquals(1, slots[19]);
        Assert.assertNull(h.collect());
    }

    @Test
    public void testPerformance() {
        Logger logger = Logger.getLogger(StatisticsTest.class.getName() + ".perf");
        final List<String> logged = new ArrayList<String>();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        logger.setLevel(Level.INFO);
        Assert.assertEquals("Performance measurement disabled", Performance.create("off", logger).toString());

        logger.setLevel(Level.ALL);
        try (Performance outer = Performance.create("request", logger)) {
            try (Performance inner = Performance.create("db", logger)) {
                inner.mark("query");
            }
            Assert.assertTrue(logged.isEmpty());
        }
        Assert.assertEquals(2, logged.size());
        Assert.assertTrue(logged.get(0), logged.get(0).matches("\\{\"id\":\"request\",\"total\":\\d+,\"next\":\\[\\{\"id\":\"db\",\"start_query\":\\d+,\"query_end\":\\d+,\"total\":\\d+\\}\\]\\}"));
        Assert.assertTrue(logged.get(1), logged.get(1).contains("request.db.total"));
    }
}
