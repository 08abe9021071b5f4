/*
 * Keeps named stopwatches for the whole process. instance finds a Timer by name in a static list
 * and creates one if it is missing, while getTimer only looks it up and returns null if none
 * exists. Each Timer sums wall-clock milliseconds per measurement name. start and end must
 * alternate for each name, and the totals can be logged or printed.
 */
package com.evtator.support.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Timer {
	private final static List<Timer> timers = new ArrayList<Timer>();

	private String name;
	private Map<String, TimeEntry> map = new HashMap<String, TimeEntry>();

	public Timer(String _name) {
		name = _name;
	}

	public String getName() {
		return name;
	}

	private final static class TimeEntry {
		String name;
		long startTime; // 0 when not active
		long totalTime;
		int count;

		TimeEntry(String _name) {
			name = _name;
		}
	}
	
	public static Timer instance(String name) {
		return instance(name, true);
	}
	
	public static Timer getTimer(String name) {
		return instance(name, false);
	}
	
	private static Timer instance(String name, boolean create) {
		for (int i=0; i<timers.size(); i++) {
			Timer timer = timers.get(i);
			if (timer.getName().equals(name))
				return timer;
		}
		if (!create)
			return null;
		
		Timer timer = new Timer(name);
		timers.add(timer);
		return timer;
	}

	public void reset() {
		// Measurements still running are dropped with the rest.
		map.clear();
	}
	
	public void endAllStartedMeasurements() {
		long t = System.currentTimeMillis();
		for ( TimeEntry entry : map.values())
		{
			if (entry.startTime > 0) {
				entry.totalTime += (t - entry.startTime);
				entry.startTime = 0;
			}
		}
	}
	
	public void start(String name) {
		long t = System.currentTimeMillis();
		TimeEntry entry = map.get(name);
		if (entry == null) {
			entry = new TimeEntry(name);
			map.put(name, entry);
		}
		else {
			// A second start without an end throws, because overwriting startTime would lose the
			// running interval. count counts starts, so runs of 30 and 20 ms print as "
			// load=50ms(2x)".
			if (entry.startTime > 0) {
				throw new IllegalStateException("timer.end(\"" + name + "\" was not called");
			}
		}
		entry.startTime = t;
		entry.count++;
	}

	public void end(String name) {
		long t = System.currentTimeMillis();
		TimeEntry entry = map.get(name);
		if (entry == null) {
			throw new IllegalStateException("timer.start(\"" + name + "\" was not called");
		}
		// Calling end on a stopped measurement leaves its total unchanged.
		if (entry.startTime > 0)
			entry.totalTime += (t - entry.startTime);
		entry.startTime = 0;
	}

	public void logTimes(Logger logger, Level level, String prefix) {
		if (logger.isLoggable(level)) {
			logger.log(level, getTimesString(prefix));
		}
	}

	public void printTimes(String prefix) {
		System.out.println(getTimesString(prefix));
	}

	private String getTimesString(String prefix) {
		StringBuffer buf = new StringBuffer(prefix);
		// HashMap gives the entries no fixed order, and a measurement still running shows only its
		// finished intervals.
		for (TimeEntry entry : map.values()) {
			buf.append(' ').append(entry.name).append("=").append(entry.totalTime).append("ms");
			if (entry.count > 1)
				buf.append("(").append(entry.count).append("x)");
		}
		return buf.toString();
	}
}
