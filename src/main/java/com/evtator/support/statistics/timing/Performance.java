package com.evtator.support.statistics.timing;

import com.evtator.support.util.logging.ContextLogger;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements a performance measurement approach based on marks and measurements.
 * A Performance object starts a performance measurement on the current thread,
 * using the passed {@code perfname} as the measurement name.
 * Please call {@code mark("...")} in order to make marks that denotes the
 * begin or end of a code block, or some other event which is of interest
 * for the performance measurement. A {@code close} call ends the performance
 * measurement. When {@code close} has been called, the collected measurements
 * are logged output.
 * Session and intermediate results can be traced by calling {@code logEntries}
 * yielding output of collected  messages json formatted.
 * <p>
 * Usually, a call needs to be wrapped with try-with-resources.
 */
public class Performance implements AutoCloseable
{
    private static final Logger staticLogger = ContextLogger.getLogger(Performance.class.getName());

    /**
     * The log level threshold, above which log requests are passed to loggers.
     */
    private static Level logLevelThreshold = Level.FINEST;

    private static final Performance noop = new PerformanceNoop();
    /**
     * Each thread has its own nesting stack. create() pushes, and close() pops only when this
     * object is on top.
     */
    private static final ThreadLocal<Stack<Performance>> tlStack = ThreadLocal.withInitial(Stack::new);

    private final List<Performance> successors = new ArrayList<>();
    private final Logger logger;
    private final Level level;
    private final String name;
    private boolean isClosed = false;
    private final Map<String, Long> marks;
    private final Map<String, Long> measurements;

    /**
     * Creates a noop Performance object.
     */
    private Performance()
    {
        // The logger and maps stay null here. PerformanceNoop overrides every public method that
        // would touch them.
        this.logger = null;
        this.level = Level.OFF;
        this.name = null;
        this.marks = null;
        this.measurements = null;
    }

    /**
     * Creates a new Performance object, using Logger.
     *
     * @param logger   the logger used for log output
     * @param perfname the name of the performance measurement
     */
    private Performance(String perfname, Logger logger)
    {
        this.logger = logger;
        this.name = perfname;
        this.level = logLevelThreshold;
        this.marks = new LinkedHashMap<>();
        this.measurements = new LinkedHashMap<>();
        // The "start" mark anchors the "total" measurement in close().
        mark("start");
    }

    /**
     * Creates a Performance object using the default logger.
     * <p>
     * A new Performance object is created, registered as successor of the current
     * Performance object on this thread, pushed onto the performance stack and returned.
     *
     * @param perfname name for the performance metric
     * @return a Performance object, or a noop object if performance logging is disabled
     */
    public static Performance create(String perfname)
    {
        return create(perfname, staticLogger);
    }

    /**
     * Creates a Performance object.
     * <p>
     * A new Performance object is created, registered as successor of the current
     * Performance object on this thread, pushed onto the performance stack and returned.
     *
     * @param perfname name for the performance metric
     * @param logger   logger for output
     * @return a Performance object, or a noop object if performance logging is disabled
     */
    public static Performance create(String perfname, Logger logger)
    {
        // When disabled, the shared noop is returned and nothing is pushed, so nesting on this
        // thread is unaffected.
        if (!logger.isLoggable(logLevelThreshold))
        {
            return noop;
        }

        Performance p = new Performance(perfname, logger);
        Stack<Performance> performanceStack = tlStack.get();
        // The new object becomes a child of the current top, so the outermost object logs the
        // whole tree.
        if (!performanceStack.empty())
        {
            Performance predecessor = performanceStack.peek();
            predecessor.successors.add(p);
        }

        performanceStack.push(p);
        return p;
    }

    /**
     * Returns the current Performance object on the thread.
     *
     * @return the current Performance object
     */
    public static Performance getCurrent()
    {
        Stack<Performance> performanceStack = tlStack.get();
        // An empty stack yields the noop, so callers can mark without checking for null.
        return performanceStack.empty() ? noop : performanceStack.peek();
    }

    /**
     * Mark performance as ended.
     */
    public void close()
    {
        // Repeated close() calls, including the one from finalize(), do nothing.
        if (isClosed)
        {
            return;
        }

        mark("end");
        // Intervals are filled in only if nothing was measured explicitly and at least one mark
        // lies between start and end. For example, marks start, a, end give start_a and a_end.
        if (measurements.isEmpty() && marks.size() > 2)
        {
            measure();
        }

        measure("total", "start", "end");

        Stack<Performance> performanceStack = tlStack.get();
        // Only the outermost object logs, once the stack is empty, and its children appear nested
        // in its output. An object that is not on top stays on the stack and logs nothing.
        if (performanceStack.empty())
        {
            logger.info("Can't log performance measurement. Performance stack is empty");
        }
        else if (performanceStack.peek() != this)
        {
            logger.info("Performance object already removed from stack");
        }
        else
        {
            performanceStack.pop();
            if (performanceStack.empty())
            {
                logEntries();
                logHistograms();
            }
        }

        isClosed = true;
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        // This runs on the finalizer thread, so close() consults that thread's stack, not the one
        // that created this object.
        close();
    }

    /**
     * Marks current point in timeline.
     *
     * @param name of mark
     */
    public void mark(String name)
    {
        if (logger.isLoggable(level))
        {
            // Times come from System.nanoTime(). Reusing a mark name overwrites its time but keeps
            // its first position in the order.
            marks.put(name, System.nanoTime());
        }
    }

    /**
     * Measures duration between all marks created so far.
     */
    public void measure()
    {
        if (!logger.isLoggable(level))
        {
            return;
        }

        Map.Entry<String, Long> prev = null;
        for (Map.Entry<String, Long> next : marks.entrySet())
        {
            if (prev != null)
            {
                // The measurement is named after both marks, for example "start_a", with the
                // duration in nanoseconds.
                String measurementName = prev.getKey() + "_" + next.getKey();
                measurements.put(measurementName, next.getValue() - prev.getValue());
            }
            prev = next;
        }
    }

    /**
     * Measures duration between startMark and current point in timeline.
     *
     * @param name      for measurement
     * @param startMark name for startMark
     */
    public void measure(String name, String startMark)
    {
        measure(name, startMark, null);
    }

    /**
     * Measures duration between startMark and end Mark.
     *
     * @param name      name for measurement
     * @param startMark name for startMark
     * @param endMark   name for endMark
     */
    public void measure(String name, String startMark, String endMark)
    {
        if (!logger.isLoggable(level))
        {
            return;
        }

        Long start = marks.get(startMark);
        // A null endMark measures up to now.
        Long end = (endMark == null) ? Long.valueOf(System.nanoTime()) : marks.get(endMark);
        if ((start != null) && (end != null))
        {
            measurements.put(name, end - start);
        }
        else
        {
            logger.warning("Can't create performance measurement because startMark or endMark not found");
        }
    }

    /**
     * Logs all marks and measurements as a json structure using the {@code level} parameter.
     */
    public void logEntries()
    {
        if (logger.isLoggable(level))
        {
            StringBuilder sb = appendLogEntries(new StringBuilder());
            logger.log(level, sb.toString());
        }
    }

    /**
     * Logs all histogram entries as an AXml structure that can be further processed by the support tools
     */
    public void logHistograms()
    {
        if (logger.isLoggable(level))
        {
            Map<String, HistogramExtended> histogramMap = new LinkedHashMap<>();
            putHistogramEntries(name, histogramMap);
            AXml root = AXml.createElement("histograms");
            histogramMap.values().forEach(histogram -> root.appendChild(histogram.toXml()));
            logger.log(level, root.toString());
        }
    }

    @Override
    public String toString()
    {
        return appendLogEntries(new StringBuilder()).toString();
    }

    private StringBuilder appendLogEntries(StringBuilder sb)
    {
        sb.append("{\"id\":\"").append(name).append("\"");
        // The output looks like {"id":"req","total":1200,"next":[{...}]}. Here the lambda's name
        // is the measurement name, not the field.
        measurements.forEach((name, value) -> sb.append(",\"").append(name).append("\":").append(value));
        if (!successors.isEmpty())
        {
            sb.append(",\"next\":[");
            // Used only as a mutable first-element flag inside the loop.
            AtomicBoolean firstEntry = new AtomicBoolean(true);
            for (Performance successor : successors)
            {
                if (!firstEntry.compareAndSet(true, false))
                {
                    sb.append(",");
                }
                successor.appendLogEntries(sb);
            }
            sb.append("]");
        }
        sb.append("}");
        return sb;
    }

    private void putHistogramEntries(String name, Map<String, HistogramExtended> histogramMap)
    {
        measurements.forEach((measurementName, value) -> {
            // Keys carry the nesting path, for example "req.db.total". Children with the same name
            // share one histogram, so their values add up.
            String hName = name + "." + measurementName;
            HistogramExtended histogram = histogramMap.computeIfAbsent(hName, s -> new HistogramExtended(hName));
            histogram.add(value);
        });

        for (Performance successor : successors)
        {
            successor.putHistogramEntries(name + "." + successor.name, histogramMap);
        }
    }

    /**
     * Noop Performance class that is used in case loglevel logger.isLoggable(logLevelThreshold)
     * is false
     */
    private static final class PerformanceNoop extends Performance
    {
        @Override
        public void close()
        {
        }

        @Override
        public void mark(String name)
        {
        }

        @Override
        public void measure()
        {
        }

        @Override
        public void measure(String name, String startMark)
        {
        }

        @Override
        public void measure(String name, String startMark, String endMark)
        {
        }

        @Override
        public void logEntries()
        {
        }

        @Override
        public void logHistograms()
        {
        }

        @Override
        public String toString()
        {
            return "Performance measurement disabled";
        }
    }

    private static final class HistogramExtended extends Histogram
    {
        private final String name;
        private long hitCount;
        private long totalTime;

        HistogramExtended(String name)
        {
            super();
            this.name = name;
        }

        public void add(long t)
        {
            this.hitCount++;
            this.totalTime += t;
            // Measurements are in nanoseconds, but the slots count microseconds: 2,500,000 ns
            // becomes 2500 us, which goes in slot 12.
            super.add(t / 1000);
        }

        public AXml toXml()
        {
            AXml xml = super.toXml();
            xml.appendAttribute("name", name);
            xml.appendAttribute("unit", "us");
            xml.appendAttribute("hitCount", hitCount);
            xml.appendAttribute("total-ns", totalTime);
            xml.appendAttribute("total-us", totalTime / 1000);
            // hitCount is at least 1 here, because every histogram gets an add right after
            // computeIfAbsent creates it.
            xml.appendAttribute("avg-ns", totalTime / hitCount);
            xml.appendAttribute("avg-us", totalTime / hitCount / 1000);
            return xml;
        }

    }
}
