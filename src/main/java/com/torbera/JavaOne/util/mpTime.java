package com.torbera.JavaOne.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time in .NET-style ticks: 100-nanosecond units since 0001-01-01 00:00. The "GMT" conversions
 * (and getTimeInTicks) use UTC ticks, as the server's date values and the &lt;control&gt;_sort
 * columns carry them. The other pair uses ticks of the device's local wall-clock time (like .NET's
 * DateTime.Now). Display formats are .NET date format strings, turned into SimpleDateFormat
 * patterns.
 */
public class mpTime
{
	/** Ticks at 1970-01-01 00:00 UTC. */
	private static final long EPOCH_TICKS = 621355968000000000L;
	private static final long TICKS_PER_MILLISECOND = 10000L;

	private static final String DEFAULT_DISPLAY_MASK = "M/d/yyyy h:mm tt";

	private mpTime()
	{
	}

	/** Epoch milliseconds to UTC ticks. */
	public static long convertMillisecondsToTicksGMT(long millis)
	{
		return millis * TICKS_PER_MILLISECOND + EPOCH_TICKS;
	}

	/** UTC ticks to epoch milliseconds. */
	public static long convertTicksToMillisecondsGMT(long ticks)
	{
		return (ticks - EPOCH_TICKS) / TICKS_PER_MILLISECOND;
	}

	/** Epoch milliseconds to ticks of the local wall-clock time at that instant. */
	public static long convertMillisecondsToTicks(long millis)
	{
		long local = millis + TimeZone.getDefault().getOffset(millis);
		return convertMillisecondsToTicksGMT(local);
	}

	/** Ticks of a local wall-clock time back to epoch milliseconds. */
	public static long convertTicksToMilliseconds(long ticks)
	{
		TimeZone tz = TimeZone.getDefault();
		long wall = convertTicksToMillisecondsGMT(ticks);
		int offset = tz.getOffset(wall - tz.getRawOffset());
		long millis = wall - offset;
		int actual = tz.getOffset(millis);
		if (actual != offset) {
			millis = wall - actual;
		}
		return millis;
	}

	/** The calendar's instant in UTC ticks. */
	public static long getTimeInTicks(Calendar cal)
	{
		return convertMillisecondsToTicksGMT(cal.getTimeInMillis());
	}

	/** Epoch milliseconds in UTC ticks. */
	public static long getTimeInTicks(long millis)
	{
		return convertMillisecondsToTicksGMT(millis);
	}

	/** Date and time for status displays, such as the last upload attempt. */
	public static SimpleDateFormat getDefaultFormat()
	{
		return new SimpleDateFormat(toJavaPattern("G"), Locale.getDefault());
	}

	/**
	 * The format for a .NET date mask. "fmtName|today|this year|other" picks the first mask when
	 * cal falls on today, the second within this year, the third otherwise. A single letter is a
	 * .NET standard format ("d", "g", "t", ...). A null or empty mask gives "M/d/yyyy h:mm tt".
	 * The format uses cal's time zone.
	 */
	public static DateFormat getDisplayDateFormat(String mask, Calendar cal)
	{
		String chosen = mask;
		if (chosen == null || chosen.length() == 0) {
			chosen = DEFAULT_DISPLAY_MASK;
		}
		if (chosen.startsWith("fmt") && chosen.indexOf('|') > 0) {
			String[] parts = chosen.split("\\|");
			Calendar now = new GregorianCalendar(cal != null ? cal.getTimeZone() : TimeZone.getDefault());
			int pick;
			if (cal != null && sameField(cal, now, Calendar.YEAR) && sameField(cal, now, Calendar.DAY_OF_YEAR)) {
				pick = 1;
			} else if (cal != null && sameField(cal, now, Calendar.YEAR)) {
				pick = 2;
			} else {
				pick = 3;
			}
			chosen = parts[Math.min(pick, parts.length - 1)];
			if (chosen.length() == 0 || chosen.startsWith("fmt")) {
				chosen = DEFAULT_DISPLAY_MASK;
			}
		}
		SimpleDateFormat format = new SimpleDateFormat(toJavaPattern(chosen), Locale.getDefault());
		if (cal != null) {
			format.setTimeZone(cal.getTimeZone());
		}
		return format;
	}

	private static boolean sameField(Calendar a, Calendar b, int field)
	{
		return a.get(field) == b.get(field);
	}

	/**
	 * Turns a .NET date format string into a SimpleDateFormat pattern.
	 */
	private static String toJavaPattern(String mask)
	{
		if (mask.length() == 1) {
			switch (mask.charAt(0)) {
				case 'd': mask = "M/d/yyyy"; break;
				case 'D': mask = "dddd, MMMM dd, yyyy"; break;
				case 't': mask = "h:mm tt"; break;
				case 'T': mask = "h:mm:ss tt"; break;
				case 'f': mask = "dddd, MMMM dd, yyyy h:mm tt"; break;
				case 'F': mask = "dddd, MMMM dd, yyyy h:mm:ss tt"; break;
				case 'g': mask = "M/d/yyyy h:mm tt"; break;
				case 'G': mask = "M/d/yyyy h:mm:ss tt"; break;
				case 'M': case 'm': mask = "MMMM dd"; break;
				case 'Y': case 'y': mask = "MMMM yyyy"; break;
				case 's': mask = "yyyy'-'MM'-'dd'T'HH':'mm':'ss"; break;
				default: break;
			}
		}
		StringBuilder out = new StringBuilder();
		int i = 0;
		int n = mask.length();
		while (i < n) {
			char c = mask.charAt(i);
			if (c == '\'' || c == '"') {
				int end = mask.indexOf(c, i + 1);
				if (end < 0) end = n;
				literal(out, mask.substring(i + 1, end));
				i = end + 1;
				continue;
			}
			if (c == '\\' && i + 1 < n) {
				literal(out, String.valueOf(mask.charAt(i + 1)));
				i += 2;
				continue;
			}
			int run = 1;
			while (i + run < n && mask.charAt(i + run) == c) run++;
			switch (c) {
				case 'd': out.append(run <= 2 ? repeat('d', run) : (run == 3 ? "EEE" : "EEEE")); break;
				case 'f': case 'F': out.append(repeat('S', Math.min(run, 3))); break;
				case 't': out.append('a'); break;
				case 'y': out.append(run <= 2 ? "yy" : "yyyy"); break;
				case 'M': case 'h': case 'H': case 'm': case 's': out.append(repeat(c, run)); break;
				case 'z': case 'K': out.append('Z'); break;
				case 'g': out.append('G'); break;
				default:
					if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
						literal(out, repeat(c, run));
					} else {
						out.append(repeat(c, run));
					}
					break;
			}
			i += run;
		}
		return out.toString();
	}

	private static void literal(StringBuilder out, String text)
	{
		if (text.length() == 0) return;
		out.append('\'').append(text.replace("'", "''")).append('\'');
	}

	private static String repeat(char c, int count)
	{
		StringBuilder sb = new StringBuilder(count);
		for (int i = 0; i < count; i++) sb.append(c);
		return sb.toString();
	}
}
