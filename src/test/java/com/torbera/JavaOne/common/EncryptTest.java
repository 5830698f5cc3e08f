package com.torbera.JavaOne.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptTest
{
	@Test
	public void roundTripsUnderItsKeyAndLeavesOtherTextUnchanged()
	{
		Encrypt device1 = new Encrypt("device-1", "app-7");
		String sealed = device1.encrypt("s3cret");
		assertNotEquals("s3cret", sealed);
		assertEquals("s3cret", device1.decrypt(sealed));
		// the same text gives the same result: the login's local-auth cache key depends on it
		assertEquals(sealed, device1.encrypt("s3cret"));
		assertNull(device1.encrypt(null));
		assertEquals("", device1.encrypt(""));

		// a wrong key, or text that was never encrypted, comes back as it is (AppPreferences checks)
		assertEquals(sealed, new Encrypt("device-2", "app-7").decrypt(sealed));
		assertEquals("plain text", device1.decrypt("plain text"));
	}

	@Test
	public void valuesForTheServerAreKeyedByTheAppIdAlone()
	{
		Encrypt device1 = new Encrypt("device-1", "app-7");
		String forServer = device1.encrypt("pw", true);
		assertEquals(forServer, new Encrypt("device-2", "app-7").encrypt("pw", true));
		assertNotEquals(forServer, device1.encrypt("pw"));
		// whoever knows the app id reads it (the same scheme keyed by "app-7")
		assertEquals("pw", new Encrypt("app-7", null).decrypt(forServer));
		assertEquals(forServer, new Encrypt("x", "app-8").decrypt(forServer));
	}
}
