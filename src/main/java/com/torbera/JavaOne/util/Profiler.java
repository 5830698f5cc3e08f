package com.torbera.JavaOne.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Times named tasks: start(name) and stop(name) bracket one run, and each stopped run adds to the
 * task's count, total, minimum and maximum. The stats go to PyxisLog, at info level when
 * performance logging is on (PyxisLog.isPerformanceLoggable) and at verbose level otherwise.
 * Safe to share between threads. Task names are often unique per request, so only the most
 * recently used MAX_TASKS tasks are kept.
 */
public class Profiler
{
	private static final String LOG_TAG = "PyxisProfiler";
	private static final int MAX_TASKS = 100;

	private static class Stats
	{
		int count;
		long totalNanos;
		long minNanos = Long.MAX_VALUE;
		long maxNanos;
		long lastNanos;
	}

	private final HashMap<String, Long> running = new HashMap<String, Long>();

	private final LinkedHashMap<String, Stats> stats = new LinkedHashMap<String, Stats>(16, 0.75f, true)
	{
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Stats> eldest)
		{
			return size() > MAX_TASKS;
		}
	};

	public Profiler()
	{
	}

	/**
	 * Starts (or restarts) timing the task.
	 */
	public synchronized void start(String task)
	{
		if (running.size() >= MAX_TASKS && !running.containsKey(task)) {
			running.clear(); // runs that were never stopped
		}
		running.put(task, Long.valueOf(System.nanoTime()));
	}

	/**
	 * Ends the task's current run and adds it to the stats. A task that was not started is
	 * ignored.
	 */
	public synchronized void stop(String task)
	{
		Long began = running.remove(task);
		if (began == null) {
			return;
		}
		long elapsed = System.nanoTime() - began.longValue();
		Stats s = stats.get(task);
		if (s == null) {
			s = new Stats();
			stats.put(task, s);
		}
		s.count++;
		s.totalNanos += elapsed;
		s.lastNanos = elapsed;
		s.minNanos = Math.min(s.minNanos, elapsed);
		s.maxNanos = Math.max(s.maxNanos, elapsed);
	}

	/**
	 * Logs the stats of one task, if it has any.
	 */
	public void logStats(String task)
	{
		String line;
		synchronized (this) {
			Stats s = stats.get(task);
			line = s == null ? null : format(task, s);
		}
		if (line != null) {
			log(line);
		}
	}

	/**
	 * Logs the stats of every task kept.
	 */
	public void logAllStats()
	{
		ArrayList<String> lines = new ArrayList<String>();
		synchronized (this) {
			for (Map.Entry<String, Stats> entry : stats.entrySet()) {
				lines.add(format(entry.getKey(), entry.getValue()));
			}
		}
		for (String line : lines) {
			log(line);
		}
	}

	private static String format(String task, Stats s)
	{
		return String.format("%s: runs %d, last %.2f ms, avg %.2f ms, min %.2f ms, max %.2f ms",
				task, s.count, ms(s.lastNanos), ms(s.totalNanos / s.count), ms(s.minNanos), ms(s.maxNanos));
	}

	private static double ms(long nanos)
	{
		return nanos / 1000000.0;
	}

	private static void log(String line)
	{
		if (PyxisLog.isPerformanceLoggable()) {
			PyxisLog.i(LOG_TAG, line);
		} else {
			PyxisLog.v(LOG_TAG, line);
		}
	}
}
