package com.evtator.support.util.logging.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evtator.support.service.ServiceContext;
import com.evtator.support.util.logging.ContextLogger;
import com.evtator.support.util.logging.CustomHandler;
import com.evtator.support.util.logging.CustomHandlerFactory;
import com.evtator.support.util.logging.MemoryLogHandler;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggingTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A custom handler as a configuration names it: it keeps the log in memory. */
    public static class MemoryHandler implements CustomHandler
    {
        static MemoryLogHandler last;
        private final MemoryLogHandler handler = new MemoryLogHandler();
        private AXml config;

        public void init(AXml initXml, boolean useContextLoggers) throws Exception
        {
            config = initXml;
            last = handler;
            CustomHandlerFactory.setupHandler(handler, initXml, null, useContextLoggers);
        }

        public void updateConfig(AXml newLogXml) throws Exception
        {
            CustomHandlerFactory.setupHandler(handler, newLogXml, config, true);
            config = newLogXml;
        }

        public Handler getHandler() { return handler; }
        public AXml getConfig() { return config; }
        public String getId() { return "memory"; }
    }

    @After
    public void tearDown() throws Exception
    {
        // an empty configuration removes and closes the handlers set up here
        CustomHandlerFactory.setupLogging(CXmlUtil.parse("<logging-configuration/>"), true, true, null);
    }

    @Test
    public void testSetupLoggingFromXml() throws Exception
    {
        File log = new File(tmp.getRoot(), "app.%g.log");
        AXml config = CXmlUtil.parse("<logging-configuration>"
                + "<logger name='test.logging.' level='FINE' use-parent-handlers='false'/>"
                + "<handler type='file' level='FINE' filename-pattern='file://" + log.getPath() + "'>"
                + "<logger name='test.logging'/></handler>"
                + "<handler type='console' level='WARNING'><logger name='test.logging'/></handler>"
                + "<handler type='custom' class='" + MemoryHandler.class.getName() + "' level='INFO' logger-name='test.logging'/>"
                + "<handler type='console' level='OFF'/>"
                + "</logging-configuration>");
        CustomHandlerFactory.setupLogging(config, true, true, null);
        assertEquals(3, CustomHandlerFactory.getHandlers().length);

        Logger logger = ContextLogger.getLogger("test.logging");
        assertEquals(Level.FINE, logger.getLevel());
        assertFalse(logger.getUseParentHandlers());
        assertEquals(3, logger.getHandlers().length);
        int consoles = 0;
        for (Handler h : logger.getHandlers()) {
            if (h instanceof ConsoleHandler && h.getLevel() == Level.WARNING) consoles++;
        }
        assertEquals(1, consoles);
        logger.fine("fine detail");
        logger.info("plain info");
        for (Handler h : logger.getHandlers()) h.flush();

        String file = new String(Files.readAllBytes(new File(tmp.getRoot(), "app.0.log").toPath()), "UTF-8");
        assertTrue(file, file.contains("fine detail") && file.contains("plain info"));
        String memory = MemoryHandler.last.getBuffer();
        assertTrue(memory, memory.contains("INFO") && memory.contains("plain info"));
        assertFalse(memory.contains("fine detail"));
    }

    @Test
    public void testFileHandlerKeepsFileWhenLimitChanges() throws Exception
    {
        File log = new File(tmp.getRoot(), "limit.%g.log");
        String handler = "<handler type='file' filename-pattern='file://" + log.getPath() + "' logger-name='test.logging.limit'";
        AXml config = CXmlUtil.parse("<logging-configuration>" + handler + "/></logging-configuration>");
        CustomHandlerFactory.setupLogging(config, true, true, null);
        String id = config.find("handler").get("@id");
        CustomHandlerFactory.setupLogging(CXmlUtil.parse("<logging-configuration>" + handler
                + " id='" + id + "' file-limit='2000000'/></logging-configuration>"), true, true, null);
        Logger logger = ContextLogger.getLogger("test.logging.limit");
        logger.info("after the update");
        for (Handler h : logger.getHandlers()) h.flush();

        String file = new String(Files.readAllBytes(new File(tmp.getRoot(), "limit.0.log").toPath()), "UTF-8");
        assertTrue(file, file.contains("after the update"));
    }

    @Test
    public void testDebugLevelRanksBelowErrors() throws Exception
    {
        CustomHandlerFactory.setupLogging(CXmlUtil.parse("<logging-configuration>"
                + "<logger name='test.logging.debug' level='DEBUG' use-parent-handlers='false'/>"
                + "<handler type='custom' class='" + MemoryHandler.class.getName() + "' level='DEBUG' logger-name='test.logging.debug'/>"
                + "</logging-configuration>"), true, true, null);
        Logger logger = ContextLogger.getLogger("test.logging.debug");
        logger.severe("an error");
        logger.log(CustomHandlerFactory.LEVEL_DEBUG, "a detail");
        logger.finest("a trace");
        String memory = MemoryHandler.last.getBuffer();
        assertTrue(memory, memory.contains("an error") && memory.contains("a detail"));
        assertFalse(memory, memory.contains("a trace"));
    }

    @Test
    public void testContextLoggerLevelPerServiceContext()
    {
        ContextLogger logger = (ContextLogger) ContextLogger.getLogger("test.logging.context");
        logger.setUseParentHandlers(false);
        MemoryLogHandler memory = new MemoryLogHandler();
        memory.setFormatter(new com.evtator.support.util.logging.SimpleFormatter());
        memory.setLevel(Level.ALL);
        logger.addHandler(memory);
        logger.setLevel(Level.INFO);
        logger.setPrefix("[p] ");

        logger.fine("hidden");
        ServiceContext context = new ServiceContext("import-job");
        context.setContextLogLevel(Level.FINE);
        ServiceContext.enter(context);
        try {
            assertTrue(logger.isLoggable(Level.FINE));
            logger.fine("shown");
        } finally {
            ServiceContext.exit();
        }
        logger.fine("hidden again");
        String out = memory.getBuffer();
        assertFalse(out, out.contains("hidden"));
        assertTrue(out, out.contains("import-job: [p] shown"));
        assertFalse(out, out.contains("[p] [p]"));
    }
}
