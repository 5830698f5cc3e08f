/*
 * Checks the conversions of mpTime between Java milliseconds and .NET ticks, in UTC and in the
 * default time zone. It also checks the display formats mpTime builds from .NET-style masks,
 * including the fmtSmartTime mask, which picks one of its masks by the date. Each test that
 * changes the default zone or locale restores it in finally, so later tests in the same JVM are
 * unaffected.
 */
package com.torbera.JavaOne.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class MpTimeTest
{
	/** 2000-01-01T00:00:00Z, and its .NET tick count. */
	private static final long Y2K_MILLIS = 946684800000L;
	private static final long Y2K_TICKS = 630822816000000000L;
	/**
	 * 10000 ticks to a millisecond, so an hour is 36,000,000,000 ticks.
	 */
	private static final long TICKS_PER_HOUR = 3600L * 1000 * 10000;

	@Test
	public void convertsTicksBothWaysInUtcAndLocalTime()
	{
		assertEquals(Y2K_TICKS, mpTime.convertMillisecondsToTicksGMT(Y2K_MILLIS));
		assertEquals(Y2K_MILLIS, mpTime.convertTicksToMillisecondsGMT(Y2K_TICKS));
		assertEquals(Y2K_TICKS, mpTime.getTimeInTicks(Y2K_MILLIS));

		TimeZone saved = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
			// local ticks are the wall clock: 5 hours behind UTC in winter, 4 in summer
			long winter = mpTime.convertMillisecondsToTicks(Y2K_MILLIS);
			// Local ticks are UTC ticks minus the zone offset, here 5 hours: Y2K_TICKS minus
			// 180,000,000,000.
			assertEquals(Y2K_TICKS - 5 * TICKS_PER_HOUR, winter);
			assertEquals(Y2K_MILLIS, mpTime.convertTicksToMilliseconds(winter));
			long july = 962409600000L;
			long summer = mpTime.convertMillisecondsToTicks(july);
			assertEquals(mpTime.convertMillisecondsToTicksGMT(july) - 4 * TICKS_PER_HOUR, summer);
			assertEquals(july, mpTime.convertTicksToMilliseconds(summer));
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void displaysDotNetMasksAndPicksTheSmartTimeMask()
	{
		Locale saved = Locale.getDefault();
		try {
			Locale.setDefault(Locale.US);
			Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			// Y2K_MILLIS plus 13 hours 5 minutes; the expected text reads the UTC wall clock, so
			// the format must follow cal's zone, and "tt" gives PM.
			cal.setTimeInMillis(Y2K_MILLIS + 13 * 3600 * 1000L + 5 * 60 * 1000L);
			assertEquals("Sat Jan 01, 2000 1:05 PM",
					mpTime.getDisplayDateFormat("ddd MMM dd, yyyy h:mm tt", cal).format(cal.getTime()));

			String smart = "fmtSmartTime|h:mm tt|MM/dd|M/d/yyyy";
			// This date lies far from now, so the last mask applies. A calendar of today at
			// midnight gets the first mask, and the seconds left unset do not show in h:mm.
			assertEquals("1/1/2000", mpTime.getDisplayDateFormat(smart, cal).format(cal.getTime()));
			Calendar now = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			now.set(Calendar.HOUR_OF_DAY, 0);
			now.set(Calendar.MINUTE, 0);
			assertEquals("12:00 AM", mpTime.getDisplayDateFormat(smart, now).format(now.getTime()));
		} finally {
			Locale.setDefault(saved);
		}
	}
}
