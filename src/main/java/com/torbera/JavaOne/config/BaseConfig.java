package com.torbera.JavaOne.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Pair;

import com.torbera.JavaOne.cache.AppPreferences;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.util.PyxisLog;

import java.util.Locale;

/**
 * The app's own settings and what the server said about itself at login.
 * <BR><BR>
 * The server address, application ID and authentication mode are the "Server URL",
 * "Application ID" and "Authentication Mode" settings of the Options screen (the
 * "OptionsPreference" store of AppPreferences). A setting the user has not made falls back to its
 * "... Install" preference; there is no address in the code. They are read on every call, so an
 * Options change takes effect at once (DBConfig starts over when the address changes).
 */
public class BaseConfig
{
	/**
	 * The build ships the bundled banner, screen background and menu icon drawables, shown where
	 * the configuration has no image of its own.
	 */
	private static final boolean DISPLAY_BUNDLED_BANNER = true;
	private static final boolean DISPLAY_BUNDLED_SCREEN_BACKGROUND = true;
	private static final boolean DISPLAY_BUNDLED_MENU_ICON = true;

	private static String serverVersion;
	private static String database;
	private static String lastServerResponse;
	private static boolean rebuildPackageConfig = false;

	private BaseConfig()
	{
	}

	/**
	 * Notes the version of the app that runs now. When it differs from the version that last ran,
	 * a packaged configuration was built for another client and is rebuilt (see
	 * shouldRebuildPackageConfig).
	 */
	public static void init()
	{
		String current = getClientVersion();
		AppPreferences options = options();
		String installed = options.getPreference(AppPreferences.CLIENT_VERSION_INSTALL, null);
		if (installed != null && !installed.equals(current))
		{
			PyxisLog.i("Pyxis", "Client version changed from " + installed + " to " + current);
			rebuildPackageConfig = true;
		}
		if (!current.equals(installed))
		{
			options.setPreference(new Pair<String, String>(AppPreferences.CLIENT_VERSION_INSTALL, current));
		}
	}

	private static AppPreferences options()
	{
		return AppPreferences.getInstance(AppPreferences.OPTIONS_PREFERENCE_STORE);
	}

	/**
	 * The user's setting, else its install value, else "".
	 */
	private static String setting(String key, String installKey)
	{
		AppPreferences options = options();
		String value = options.getPreference(key, null);
		if (value == null || value.trim().length() == 0)
		{
			value = options.getPreference(installKey, null);
		}
		return value == null ? "" : value.trim();
	}

	/**
	 * The server's base address, ending with '/' so a page name can be appended; "" when no
	 * server is set.
	 */
	public static String getBaseURI()
	{
		String uri = setting(AppPreferences.SERVER_URL, AppPreferences.SERVER_URL_INSTALL);
		if (uri.length() > 0 && !uri.endsWith("/"))
		{
			uri += "/";
		}
		return uri;
	}

	public static String getAppID()
	{
		return setting(AppPreferences.APP_ID, AppPreferences.APP_ID_INSTALL);
	}

	/**
	 * The authentication mode setting, stored as the name of an EAuthType constant (any case).
	 * Any other value is the standard login, given as null.
	 */
	public static Enums.EAuthType getAuthType()
	{
		String mode = setting(AppPreferences.AUTH_MODE, AppPreferences.AUTH_MODE_INSTALL);
		for (Enums.EAuthType type : Enums.EAuthType.values())
		{
			if (type.name().equalsIgnoreCase(mode))
			{
				return type;
			}
		}
		return null;
	}

	/**
	 * The installed app's version name; "" when the package manager cannot tell.
	 */
	public static String getClientVersion()
	{
		Context context = AppController.getAppContext();
		try
		{
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return version == null ? "" : version;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}

	/**
	 * The device's locale, e.g. "en_US".
	 */
	public static String getLocaleString()
	{
		return Locale.getDefault().toString();
	}

	public static void setServerVersion(String version)
	{
		serverVersion = version;
	}

	public static String getServerVersion()
	{
		return serverVersion;
	}

	/**
	 * @param name the server's database as "name,version" (or just the version)
	 */
	public static void setDatabase(String name)
	{
		database = name;
	}

	public static String getDatabase()
	{
		return database;
	}

	/**
	 * @param time when the server last answered a login (GMT text)
	 */
	public static void setLastServerResponse(String time)
	{
		lastServerResponse = time;
	}

	public static boolean shouldRebuildPackageConfig()
	{
		return rebuildPackageConfig;
	}

	public static void setShouldRebuildPackageConfig(boolean rebuild)
	{
		rebuildPackageConfig = rebuild;
	}

	public static boolean shouldDisplayBanner()
	{
		return DISPLAY_BUNDLED_BANNER;
	}

	public static boolean shouldDisplayScreenBackground()
	{
		return DISPLAY_BUNDLED_SCREEN_BACKGROUND;
	}

	public static boolean shouldDisplayDefaultMenuItem()
	{
		return DISPLAY_BUNDLED_MENU_ICON;
	}
}
