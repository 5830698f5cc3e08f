package com.torbera.JavaOne.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbera.JavaOne.cache.AppPreferences;
import com.torbera.JavaOne.constant.Enums.ELocalAuthMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserTest
{
	private static final long HOUR = 3600L * 1000;

	private AppPreferences store;

	@Before
	public void cacheJosLogin()
	{
		AppPreferences.init(RuntimeEnvironment.getApplication());
		store = AppPreferences.getInstance(AppPreferences.AUTH_PREFERENCE_STORE);
		User.Current().ReInitialize("Jo", "pw");
		User.userIsCachedForLocalAuth(true);
	}

	private boolean check(String name, ELocalAuthMode mode, long timeoutHours, int maxFailures, long now)
	{
		return User.checkLocalAuth(store, name, mode, timeoutHours, maxFailures, now);
	}

	@Test
	public void localAuthIsForTheCachedUserUntilTooManyUnauthenticatedAttempts()
	{
		long now = System.currentTimeMillis();
		// another user never gets Jo's cached login, and Jo keeps it
		assertFalse(check("Al", ELocalAuthMode.ALWAYS, 168, 2, now));
		assertTrue(check("Jo", ELocalAuthMode.OFFLINE, 168, 2, now));
		// an authentication ends the run of attempts
		User.Current().setAuthenticated(true);
		assertTrue(check("Jo", ELocalAuthMode.ALWAYS, 168, 2, now));
		assertTrue(check("Jo", ELocalAuthMode.ALWAYS, 168, 2, now));
		// two attempts without authentication: the cached login is dropped for good
		assertFalse(check("Jo", ELocalAuthMode.ALWAYS, 168, 2, now));
		assertFalse(check("Jo", ELocalAuthMode.ALWAYS, 168, 20, now));
	}

	@Test
	public void localAuthEndsAfterTheTimeoutAndWhenTurnedOff()
	{
		long now = System.currentTimeMillis();
		assertTrue(check("Jo", ELocalAuthMode.ALWAYS, 168, 20, now + 167 * HOUR));
		assertFalse(check("Jo", ELocalAuthMode.ALWAYS, 168, 20, now + 169 * HOUR));
		assertFalse(check("Jo", ELocalAuthMode.ALWAYS, 168, 20, now));

		User.userIsCachedForLocalAuth(true);
		assertFalse(check("Jo", ELocalAuthMode.OFF, 168, 20, now));
		assertFalse(check("Jo", ELocalAuthMode.ALWAYS, 168, 20, now));
	}
}
