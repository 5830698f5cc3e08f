package com.torbera.JavaOne.common;

import android.util.Pair;

import com.torbera.JavaOne.cache.AppPreferences;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.AppProperty;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.util.PyxisLog;

/**
 * The user of this app run: the credentials typed at login, what the login reply says about the
 * user, and whether the user is authenticated.
 * <p>
 * Local (offline) authentication: after a live login whose reply was cached,
 * userIsCachedForLocalAuth(true) records the login name, the time and a failure count of 0 in the
 * "Local Auth Cache Status" preference of the auth store (which clearing the local-auth cache
 * empties). IsCachedForLocalAuth() then lets a login of the same name be answered from the cache,
 * within the limits of app properties 131 (mode; OFF allows none), 132 (hours since the live login,
 * default 168) and 141 (local attempts not followed by authentication, default 20). Past a limit
 * the record is dropped, so the next login goes to the server.
 */
public class User
{
	private static final String LOG_TAG = "Pyxis";

	private static User current;

	private String loginName;
	private String password;
	private String userID;
	private String firstName;
	private String lastName;
	private String sessionID;
	private String userGroupID;
	private String platformID;
	private int authenticatedAppID;
	private boolean authenticated;
	private boolean eulaAccepted;
	private boolean findsCrossTerritory;

	private User()
	{
	}

	public static synchronized User Current()
	{
		if (current == null) {
			current = new User();
		}
		return current;
	}

	/**
	 * Starts a new login: everything known about the previous user is dropped.
	 */
	public synchronized void ReInitialize(String userName, String password)
	{
		this.loginName = userName;
		this.userID = userName;
		this.password = password;
		this.firstName = null;
		this.lastName = null;
		this.sessionID = null;
		this.userGroupID = null;
		this.platformID = null;
		this.authenticatedAppID = 0;
		this.authenticated = false;
		this.eulaAccepted = false;
		this.findsCrossTerritory = false;
	}

	/**
	 * Ends the session on this side: the user is no longer authenticated and the password and
	 * session are forgotten. The user ID stays for display and the next login.
	 */
	public synchronized void logout()
	{
		authenticated = false;
		eulaAccepted = false;
		password = null;
		sessionID = null;
	}

	public String getPassword()
	{
		return password;
	}

	/**
	 * @return the password encrypted for the server (common.Encrypt), or null without one
	 */
	public String getEncryptedPassword()
	{
		return Encrypt.getInstance().encrypt(password, true);
	}

	public String getUserID()
	{
		return userID;
	}

	public void setUserID(String userID)
	{
		this.userID = userID;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public void setSessionID(String sessionID)
	{
		this.sessionID = sessionID;
	}

	public String getUserGroupID()
	{
		return userGroupID;
	}

	public void setUserGroupID(String userGroupID)
	{
		this.userGroupID = userGroupID;
	}

	/**
	 * The platform the login reply named; packaged configs pick rows by it (' ' when unknown, the
	 * shared rows).
	 */
	public String getPlatformID()
	{
		return platformID != null ? platformID : " ";
	}

	public void setPlatformID(String platformID)
	{
		this.platformID = platformID;
	}

	public void setAuthenticatedAppID(int appID)
	{
		this.authenticatedAppID = appID;
	}

	public boolean isAuthenticated()
	{
		return authenticated;
	}

	/**
	 * Authentication also ends the run of failed local-auth attempts.
	 */
	public void setAuthenticated(boolean authenticated)
	{
		this.authenticated = authenticated;
		if (authenticated) {
			try {
				LocalAuthStatus status = LocalAuthStatus.read(authStore());
				if (status != null && status.failures > 0) {
					status.failures = 0;
					status.write(authStore());
				}
			} catch (RuntimeException e) {
				PyxisLog.w(LOG_TAG, "Local auth status could not be updated: " + e);
			}
		}
	}

	public boolean isEulaAccepted()
	{
		return eulaAccepted;
	}

	public void setEulaAccepted(boolean eulaAccepted)
	{
		this.eulaAccepted = eulaAccepted;
	}

	public boolean isFindsCrossTerritory()
	{
		return findsCrossTerritory;
	}

	public void setFindsCrossTerritory(boolean findsCrossTerritory)
	{
		this.findsCrossTerritory = findsCrossTerritory;
	}

	/**
	 * Records (true) or forgets (false) that the current login name can authenticate locally.
	 */
	public static void userIsCachedForLocalAuth(boolean cached)
	{
		AppPreferences store = authStore();
		if (cached) {
			LocalAuthStatus status = new LocalAuthStatus();
			status.loginName = Current().loginName;
			status.cachedAt = System.currentTimeMillis();
			status.failures = 0;
			status.write(store);
		} else {
			store.removePreference(AppPreferences.LOCAL_AUTH_CACHE_STATUS);
		}
	}

	/**
	 * Whether the login under way may be answered from the cached login. Each true answer counts
	 * as a local attempt until setAuthenticated(true) ends the run.
	 */
	public static boolean IsCachedForLocalAuth()
	{
		DBConfig config = DBConfig.getInstance();
		Enums.ELocalAuthMode mode = Enums.ELocalAuthMode.convert(config.getAppPropertyString(AppProperty.LOCAL_AUTH_MODE));
		return checkLocalAuth(authStore(), Current().loginName, mode,
				config.getAppPropertyLong(AppProperty.LOCAL_AUTH_TIMEOUT),
				config.getAppPropertyInt(AppProperty.LOCAL_AUTH_FAILURE_ATTEMPTS),
				System.currentTimeMillis());
	}

	/**
	 * The rule of IsCachedForLocalAuth, with its inputs given.
	 *
	 * @param timeoutHours hours a live login stays good for local auth; 0 or less: no limit
	 * @param maxFailures local attempts allowed before a live login is needed; 0 or less: no limit
	 */
	static boolean checkLocalAuth(AppPreferences store, String loginName, Enums.ELocalAuthMode mode,
			long timeoutHours, int maxFailures, long now)
	{
		LocalAuthStatus status = LocalAuthStatus.read(store);
		if (status == null) {
			return false;
		}
		String reason = null;
		if (mode == null || mode == Enums.ELocalAuthMode.OFF) {
			reason = "local auth is off";
		} else if (!status.loginName.equals(loginName)) {
			return false; // another user: leave the cached one alone
		} else if (timeoutHours > 0 && (now - status.cachedAt > timeoutHours * 3600000L || now < status.cachedAt)) {
			reason = "cached login older than " + timeoutHours + " hours";
		} else if (maxFailures > 0 && status.failures >= maxFailures) {
			reason = status.failures + " local attempts without authentication";
		}
		if (reason != null) {
			PyxisLog.i(LOG_TAG, "Local authentication dropped: " + reason);
			store.removePreference(AppPreferences.LOCAL_AUTH_CACHE_STATUS);
			return false;
		}
		status.failures++;
		status.write(store);
		return true;
	}

	private static AppPreferences authStore()
	{
		return AppPreferences.getInstance(AppPreferences.AUTH_PREFERENCE_STORE);
	}

	/** The stored record: "cachedAtMillis;failures;loginName" (the name as typed, last as it may hold ';'). */
	private static class LocalAuthStatus
	{
		String loginName;
		long cachedAt;
		int failures;

		static LocalAuthStatus read(AppPreferences store)
		{
			String raw = store.getPreference(AppPreferences.LOCAL_AUTH_CACHE_STATUS, null);
			if (raw == null) {
				return null;
			}
			String[] parts = raw.split(";", 3);
			if (parts.length != 3) {
				return null;
			}
			try {
				LocalAuthStatus status = new LocalAuthStatus();
				status.cachedAt = Long.parseLong(parts[0]);
				status.failures = Integer.parseInt(parts[1]);
				status.loginName = parts[2];
				return status;
			} catch (NumberFormatException e) {
				return null;
			}
		}

		void write(AppPreferences store)
		{
			store.setPreference(new Pair<String, String>(AppPreferences.LOCAL_AUTH_CACHE_STATUS,
					cachedAt + ";" + failures + ";" + loginName));
		}
	}
}
