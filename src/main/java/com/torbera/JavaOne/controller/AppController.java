package com.torbera.JavaOne.controller;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.torbera.JavaOne.cache.AppPreferences;
import com.torbera.JavaOne.cache.CacheMaintenanceService;
import com.torbera.JavaOne.cache.DSResponseCacheManager;
import com.torbera.JavaOne.common.Device;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.AppProperty;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.data.DataServer;
import com.torbera.JavaOne.localobjects.RecentItemController;
import com.torbera.JavaOne.sqlite.SQLiteHelper;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.ShakeListener;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.util.PyxisLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The application's singleton: holds the application context, the shared executors, the
 * background services (connectivity listening, the communication manager, the cache service),
 * cookies, DataGuard and the clearing of cached and local data.
 */
public class AppController
{
	/** Name of the local name/value store that scripts reach as the property datastore. */
	private static final String LOCAL_PROPERTIES_DB = "LocalPersistedDb.sqlite";
	/** Interval of the cache service when app property 36 gives none, in minutes. */
	private static final int DEFAULT_CACHE_CHECK_MINUTES = 60;

	private static AppController instance;
	private static Context appContext;
	private static ExecutorService publicExecutor;
	private static ScheduledExecutorService publicScheduledExecutor;

	/** The application the crash handler and the shake listener were installed for (once per process). */
	private static Context hookedContext;
	/** Set by the first uncaught exception; a second one (CrashActivity's rethrow) ends the process. */
	private static volatile boolean crashing = false;

	private boolean servicesRunning = false;
	/** True once stopServices has paused the communication manager, so a start resumes it. */
	private boolean dataServerPaused = false;
	private volatile boolean cookiesEnabled = true;
	private volatile boolean dataGuardEnabled = false;
	private final AtomicInteger dataguardTickCount = new AtomicInteger(0);

	private AppController()
	{
	}

	public static synchronized AppController getInstance()
	{
		if (instance == null) {
			instance = new AppController();
		}
		return instance;
	}

	/**
	 * Readies the application for its first screen: the context, the preference stores and the
	 * cookie sync manager. The first call for the application also sends uncaught exceptions to
	 * CrashActivity (after writing the "AppCrashed" preference that the next start reads) and
	 * lets a shake of the device refresh the configuration.
	 */
	public synchronized void init(Context context)
	{
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		AppPreferences.init(appContext);
		CookieSyncManager.createInstance(appContext);
		if (hookedContext == appContext)
			return;
		hookedContext = appContext;
		crashing = false;

		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable error) {
				if (crashing) {
					if (previous != null)
						previous.uncaughtException(thread, error);
					return;
				}
				crashing = true;
				AppPreferences.getInstance(AppPreferences.AUTH_PREFERENCE_STORE)
						.setPreference(new Pair<String, String>(AppPreferences.APP_CRASHED_KEY, String.valueOf(true)));
				ScreenFlowManager.getInstance().fatalError(error);
				// The main thread's loop ended with the exception; run it again so CrashActivity can show.
				if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper())
					Looper.loop();
			}
		});

		SensorManager sensors = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors != null ? sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
		if (accelerometer != null) {
			// The receiver looks the manager up on each shake, as exitApplication replaces it.
			sensors.registerListener(new ShakeListener(() -> ScreenFlowManager.getInstance().onShake()),
					accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public static Context getAppContext()
	{
		return appContext;
	}

	public static String getString(int resId)
	{
		return appContext.getString(resId);
	}

	public static String getString(int resId, Object formatArg)
	{
		return appContext.getString(resId, formatArg);
	}

	/** Executor for one-off background work (data requests, saves). */
	public static synchronized ExecutorService getPublicExecutor()
	{
		if (publicExecutor == null) {
			publicExecutor = Executors.newFixedThreadPool(3);
		}
		return publicExecutor;
	}

	/** Executor for delayed and recurring work (refresh timers, snapshots, DataGuard). */
	public static synchronized ScheduledExecutorService getPublicScheduledExecutor()
	{
		if (publicScheduledExecutor == null) {
			publicScheduledExecutor = Executors.newScheduledThreadPool(2);
		}
		return publicScheduledExecutor;
	}

	/**
	 * Stops both shared executors and the work queued or scheduled on them. The next use builds
	 * new ones.
	 */
	public static synchronized void disposeThreadPoolExecutor()
	{
		if (publicExecutor != null) {
			publicExecutor.shutdownNow();
			publicExecutor = null;
		}
		if (publicScheduledExecutor != null) {
			publicScheduledExecutor.shutdownNow();
			publicScheduledExecutor = null;
		}
	}

	/* ---------------------------------------------------------------- services */

	public synchronized boolean areServicesRunning()
	{
		return servicesRunning;
	}

	/**
	 * Starts what runs while the user is in the app: connectivity (and GPS) listening, the
	 * communication manager after a pause, and the cache service.
	 */
	public synchronized void startServices()
	{
		if (servicesRunning)
			return;
		Device.getInstance().startListening(appContext);
		if (dataServerPaused) {
			DataServer.Instance().onApplicationResumed();
			dataServerPaused = false;
		}
		startCacheService();
		servicesRunning = true;
	}

	/**
	 * Stops the listening and pauses the communication manager. The cache service stays
	 * scheduled: it refreshes expired caches while the app is in the background.
	 */
	public synchronized void stopServices()
	{
		if (servicesRunning) {
			Device.getInstance().stopListening(appContext);
			servicesRunning = false;
		}
		DataServer.Instance().onApplicationPaused();
		dataServerPaused = true;
	}

	/**
	 * Stops the services again after background work, unless a screen has resumed since
	 * launchTime (ScreenFlowManager.getLastStartTicks), in which case the user is back.
	 */
	public synchronized void stopServicesConditionally(long launchTime)
	{
		if (ScreenFlowManager.getInstance().getLastStartTicks() == launchTime) {
			stopServices();
		}
	}

	/**
	 * Runs the cache service now and every app property 36 minutes (60 when unset).
	 */
	public void startCacheService()
	{
		int minutes = DBConfig.getInstance().getAppPropertyInt(AppProperty.CACHE_CHECK_FREQUENCY);
		long interval = (minutes > 0 ? minutes : DEFAULT_CACHE_CHECK_MINUTES) * 60000L;
		appContext.startService(new Intent(appContext, CacheMaintenanceService.class));
		AlarmManager alarms = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval,
				interval, cacheServiceIntent());
	}

	public void stopCacheService()
	{
		AlarmManager alarms = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(cacheServiceIntent());
		appContext.stopService(new Intent(appContext, CacheMaintenanceService.class));
	}

	private static PendingIntent cacheServiceIntent()
	{
		return PendingIntent.getService(appContext, 0, new Intent(appContext, CacheMaintenanceService.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/* ---------------------------------------------------------------- cookies */

	public boolean areCookiesEnabled()
	{
		return cookiesEnabled;
	}

	/** Switching cookies off also drops the stored ones. */
	public void setCookiesEnabled(boolean enabled)
	{
		cookiesEnabled = enabled;
		CookieManager cookies = CookieManager.getInstance();
		cookies.setAcceptCookie(enabled);
		if (!enabled) {
			cookies.removeAllCookies(null);
		}
	}

	/* ---------------------------------------------------------------- DataGuard */

	public boolean isDataGuardEnabled()
	{
		return dataGuardEnabled;
	}

	public void setDataGuardEnabled(boolean enabled)
	{
		dataGuardEnabled = enabled;
	}

	public int getDataguardTickCount()
	{
		return dataguardTickCount.get();
	}

	public void setDataguardTickCount(int count)
	{
		dataguardTickCount.set(count);
	}

	public void iterateDataguardTickCount()
	{
		dataguardTickCount.incrementAndGet();
	}

	/**
	 * The server stayed out of reach for app property 94 minutes: the data on the device is
	 * cleared (security level, app property 143: 1 the cached data, 2 and up also the local
	 * records) and the user must log in again.
	 */
	public void executeDataGuard()
	{
		PyxisLog.w("Pyxis", "DataGuard: server out of reach, securing the data on the device.");
		int level = DBConfig.getInstance().getAppPropertyInt(AppProperty.DATAGUARD_SECURITY_LEVEL);
		clearSystemCache(level >= 2 ? Enums.EClearDataPolicy.ALL_RECORDS : Enums.EClearDataPolicy.CACHE);
		final ScreenFlowManager manager = ScreenFlowManager.getInstance();
		BaseActivity current = manager.getCurrentActivity();
		if (current != null) {
			current.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// As for a data sync, the login comes on the back stack's root (the startup screen) too.
					ScreenFlowManager.setDataSyncAttemptInProgress(true);
					manager.handleUnauthorizedResponse(true, false);
				}
			});
		}
	}

	/* ---------------------------------------------------------------- clearing data */

	/**
	 * CACHE drops the cached server responses and images (the local login cache stays) and the
	 * notifications. ALL_RECORDS also deletes the local records: the synchronized data database,
	 * the queued uploads, the recent items and the local properties database.
	 */
	public void clearSystemCache(Enums.EClearDataPolicy policy)
	{
		DSResponseCacheManager.Instance().clearDataCache();
		clearNotifications();
		if (policy == Enums.EClearDataPolicy.ALL_RECORDS) {
			DataServer server = DataServer.Instance();
			server.getCommManager().deleteAllUploads();
			server.removeSyncDatabase();
			server.removeTempSyncDatabase();
			RecentItemController.getInstance().clearRecentItems();
			deleteLocalPropetiesDb();
		}
		PyxisLog.i("Pyxis", "System cache cleared: " + policy);
	}

	public void clearSystemCacheAsync(Enums.EClearDataPolicy policy)
	{
		clearSystemCacheAsync(policy, false);
	}

	/**
	 * @param appExiting true when the application is closing: the clear then runs on its own
	 *        thread, as exitApplication has disposed the shared executors.
	 */
	public void clearSystemCacheAsync(final Enums.EClearDataPolicy policy, boolean appExiting)
	{
		Runnable clear = new Runnable() {
			@Override
			public void run() {
				clearSystemCache(policy);
			}
		};
		if (appExiting) {
			new Thread(clear, "ClearSystemCache").start();
		} else {
			getPublicExecutor().execute(clear);
		}
	}

	/** Clears the cached data when app property 61 asks for it after a configuration refresh. */
	public void clearCacheAfterConfigRefresh()
	{
		if (DBConfig.getInstance().getAppPropertyBoolean(AppProperty.CLEAR_AFTER_CONFIG_REFRESH)) {
			clearSystemCache(Enums.EClearDataPolicy.CACHE);
		}
	}

	/**
	 * Applies a new or reloaded configuration's application properties: the backstack size
	 * (optionally resetting it to the login screen), the image cache size and the number of
	 * recent items.
	 */
	public void reintializeApplication(boolean clearBackstack)
	{
		ScreenFlowManager.getInstance().Init(clearBackstack);
		DSResponseCacheManager.Instance().Init();
		RecentItemController.getInstance().Init();
	}

	public void clearNotifications()
	{
		NotificationManager notifications = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications.cancelAll();
	}

	/** Deletes the local name/value database that scripts use as their property datastore. */
	public void deleteLocalPropetiesDb()
	{
		SQLiteHelper.releaseInstance(LOCAL_PROPERTIES_DB);
		appContext.deleteFile(LOCAL_PROPERTIES_DB);
	}

	/** Height of the system status bar in pixels, 0 when the system names none. */
	public static int getNotificationBarHeight()
	{
		Resources res = appContext.getResources();
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}
}
