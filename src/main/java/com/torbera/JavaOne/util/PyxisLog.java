package com.torbera.JavaOne.util;

import android.util.Log;

import com.torbera.JavaOne.cache.AppPreferences;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.AppProperty;

import java.util.Locale;

/**
 * The app's logging front to android.util.Log. A message goes out only when its level is at or
 * above CONFIGURED_LOG_LEVEL, which setLogLevel() reads from the "Log Level" option of the
 * Options screen.
 */
public class PyxisLog
{
	/**
	 * Lowest android.util.Log level that is written (Log.VERBOSE .. Log.ASSERT; above ASSERT
	 * nothing is written).
	 */
	public static int CONFIGURED_LOG_LEVEL = Log.WARN;

	/** App property 217 (performance logging), read by setLogLevel(). */
	private static volatile boolean performanceLogging = false;

	private PyxisLog()
	{
	}

	/**
	 * Reads the "Log Level" option (AppPreferences "OptionsPreference") and app property 217.
	 * The option holds an android.util.Log level number (2 verbose .. 7 assert, 8 off) or its
	 * name ("Verbose", "Debug", "Info", "Warn"/"Warning", "Error", "Assert", "None"/"Off").
	 * An absent or unreadable option leaves the level as it is.
	 */
	public static void setLogLevel()
	{
		try {
			String value = AppPreferences.getInstance(AppPreferences.OPTIONS_PREFERENCE_STORE)
					.getPreference(AppPreferences.LOG_LEVEL, null);
			int level = parseLevel(value);
			if (level > 0) {
				CONFIGURED_LOG_LEVEL = level;
			}
		} catch (RuntimeException e) {
			Log.w("Pyxis", "Log level option could not be read: " + e);
		}
		try {
			performanceLogging = DBConfig.getInstance().getAppPropertyBoolean(AppProperty.PERFORMANCE_LOGGING);
		} catch (RuntimeException e) {
			performanceLogging = false;
		}
	}

	/**
	 * @return the Log level the option names, or 0 when it names none
	 */
	private static int parseLevel(String value)
	{
		if (value == null || value.trim().length() == 0) {
			return 0;
		}
		String v = value.trim().toLowerCase(Locale.US);
		try {
			int n = Integer.parseInt(v);
			return (n >= Log.VERBOSE && n <= Log.ASSERT + 1) ? n : 0;
		} catch (NumberFormatException e) {
			// a level name
		}
		if (v.startsWith("verbose")) return Log.VERBOSE;
		if (v.startsWith("debug")) return Log.DEBUG;
		if (v.startsWith("info")) return Log.INFO;
		if (v.startsWith("warn")) return Log.WARN;
		if (v.startsWith("error")) return Log.ERROR;
		if (v.startsWith("assert")) return Log.ASSERT;
		if (v.equals("none") || v.equals("off")) return Log.ASSERT + 1;
		return 0;
	}

	/**
	 * True when app property 217 asks for performance logging, or at verbose level.
	 */
	public static boolean isPerformanceLoggable()
	{
		return performanceLogging || CONFIGURED_LOG_LEVEL <= Log.VERBOSE;
	}

	private static boolean on(int level)
	{
		return level >= CONFIGURED_LOG_LEVEL;
	}

	public static void v(String tag, String msg)
	{
		if (on(Log.VERBOSE)) Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg)
	{
		if (on(Log.DEBUG)) Log.d(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg, Throwable tr)
	{
		if (on(Log.DEBUG)) Log.d(tag, String.valueOf(msg), tr);
	}

	public static void i(String tag, String msg)
	{
		if (on(Log.INFO)) Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg)
	{
		if (on(Log.WARN)) Log.w(tag, String.valueOf(msg));
	}

	public static void w(String tag, Throwable tr)
	{
		if (on(Log.WARN)) Log.w(tag, tr);
	}

	public static void w(String tag, String msg, Throwable tr)
	{
		if (on(Log.WARN)) Log.w(tag, String.valueOf(msg), tr);
	}

	public static void e(String tag, String msg)
	{
		if (on(Log.ERROR)) Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr)
	{
		if (on(Log.ERROR)) Log.e(tag, String.valueOf(msg), tr);
	}
}
