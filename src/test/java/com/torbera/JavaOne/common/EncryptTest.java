package com.torbera.JavaOne.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Pair;

import com.torbera.JavaOne.cache.AppPreferences;
import com.torbera.JavaOne.controller.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptTest
{
	/**
	 * A saved password is kept encrypted under the device id and read back as it was; under another
	 * device id it does not decrypt, and AppPreferences drops it.
	 */
	@Test
	public void savedPasswordReadsBackOnlyUnderTheDeviceIdThatSavedIt()
	{
		AppController.getInstance().init(RuntimeEnvironment.getApplication());
		AppPreferences.init(RuntimeEnvironment.getApplication());
		AppPreferences auth = AppPreferences.getInstance(AppPreferences.AUTH_PREFERENCE_STORE);
		Device.getInstance().overrideDeviceIDValue("device-1");
		auth.setPreference(new Pair<String, String>(AppPreferences.PASSWORD_KEY, "s3cret"), true);

		assertNotEquals("s3cret", auth.getPreference(AppPreferences.PASSWORD_KEY, null, false));
		assertEquals("s3cret", auth.getPreference(AppPreferences.PASSWORD_KEY, null, true));

		Device.getInstance().overrideDeviceIDValue("device-2");
		assertEquals("", auth.getPreference(AppPreferences.PASSWORD_KEY, null, true));
	}
}
