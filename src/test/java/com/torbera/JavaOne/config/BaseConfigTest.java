/*
 * Tests how BaseConfig reads the Options preferences. A setting with no user value falls back to
 * its install value, and init flags the packaged config for a rebuild when the stored install
 * client version differs from the running one. setUp starts AppController and empties the Options
 * store, and tearDown empties it again and clears the rebuild flag, so each test starts with no
 * preferences.
 */
package com.torbera.JavaOne.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.torbera.JavaOne.cache.AppPreferences;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings BaseConfig reads from the Options preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseConfigTest
{
	private AppPreferences options;

	@Before
	public void setUp()
	{
		AppController.getInstance().init(RuntimeEnvironment.getApplication());
		options = AppPreferences.getInstance(AppPreferences.OPTIONS_PREFERENCE_STORE);
		options.removeAllPreferences();
	}

	@After
	public void tearDown()
	{
		options.removeAllPreferences();
		BaseConfig.setShouldRebuildPackageConfig(false);
	}

	private void set(String key, String value)
	{
		options.setPreference(new Pair<String, String>(key, value));
	}

	@Test
	public void settingsFallBackToTheirInstallValues()
	{
		// With no preferences at all, the base URI is an empty string and the auth type is null.
		assertEquals("", BaseConfig.getBaseURI());
		assertNull(BaseConfig.getAuthType());

		set(AppPreferences.SERVER_URL_INSTALL, "http://install.example/mp");
		set(AppPreferences.AUTH_MODE_INSTALL, "integrated");
		// The install URL gains a trailing slash, and "integrated" maps to INTEGRATED.
		assertEquals("http://install.example/mp/", BaseConfig.getBaseURI());
		assertEquals(Enums.EAuthType.INTEGRATED, BaseConfig.getAuthType());

		set(AppPreferences.SERVER_URL, "http://user.example/");
		set(AppPreferences.AUTH_MODE, "Standard");
		set(AppPreferences.APP_ID, "42");
		// User values take precedence over install values. The user URL already ends in a slash
		// and keeps it.
		assertEquals("http://user.example/", BaseConfig.getBaseURI());
		// An AUTH_MODE of "Standard" gives null; it does not fall back to the install mode's
		// INTEGRATED.
		assertNull(BaseConfig.getAuthType());
		assertEquals("42", BaseConfig.getAppID());
	}

	@Test
	public void newClientVersionRebuildsPackagedConfig()
	{
		BaseConfig.init();
		assertFalse(BaseConfig.shouldRebuildPackageConfig());
		// Running init again with nothing changed still leaves the flag off.
		BaseConfig.init();
		assertFalse(BaseConfig.shouldRebuildPackageConfig());

		set(AppPreferences.CLIENT_VERSION_INSTALL, "0.0-older");
		// A stored install version unlike the running one sets the flag, and init then stores the
		// running version, as the next line checks.
		BaseConfig.init();
		assertTrue(BaseConfig.shouldRebuildPackageConfig());
		assertEquals(BaseConfig.getClientVersion(), options.getPreference(AppPreferences.CLIENT_VERSION_INSTALL, null));
	}
}
