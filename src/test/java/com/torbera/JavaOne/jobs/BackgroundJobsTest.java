package com.torbera.JavaOne.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.torbera.JavaOne.AppDriver;
import com.torbera.JavaOne.ManagedDialogs;
import com.torbera.JavaOne.R;
import com.torbera.JavaOne.TabShadows;
import com.torbera.JavaOne.cache.AccessInfoCacheItem;
import com.torbera.JavaOne.cache.AppPreferences;
import com.torbera.JavaOne.cache.CacheBase;
import com.torbera.JavaOne.cache.CacheMaintenanceService;
import com.torbera.JavaOne.cache.DSResponseCacheManager;
import com.torbera.JavaOne.common.C2DMReceiver;
import com.torbera.JavaOne.common.Device;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.data.DataServer;
import com.torbera.JavaOne.localobjects.RecentItemController;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.FormActivity;
import com.torbera.JavaOne.ui.activity.LoginActivity;
import com.torbera.JavaOne.ui.activity.UploadStatusActivity;
import com.torbera.JavaOne.util.PyxisLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background and cross-cutting jobs, from the startup screen, against the data server
 * stand-in. The shake is covered by AppControllerTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabShadows.Host.class, TabShadows.Spec.class, TabShadows.Children.class })
public class BackgroundJobsTest
{
	private AppDriver app;
	private BaseActivity startup;

	@Before
	public void setUp() throws Exception
	{
		app = new AppDriver();
		startup = app.startUp(AppDriver.USER, AppDriver.PASSWORD);
	}

	@After
	public void tearDown()
	{
		app.stop();
	}

	/**
	 * A push message while the app is in front raises its notification and asks whether to
	 * open the message's screen; Yes opens that customer's form and clears the notification.
	 */
	@Test
	@Config(shadows = ManagedDialogs.class)
	public void pushMessageInFront()
	{
		ActivityManager.RunningAppProcessInfo front = new ActivityManager.RunningAppProcessInfo(
				app.app.getApplicationInfo().processName, android.os.Process.myPid(), null);
		front.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) app.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(front));
		NotificationManager notifications = (NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE);

		app.runService(C2DMReceiver.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("payload", "Order ready|Order 7 shipped|101&ViewID=1010&CustomerID=2|-|-|3"));
		app.await("the question", () -> AppDriver.alert() != null);
		assertNotNull(shadowOf(notifications).getNotification(1));
		assertEquals("Order ready\nOrder 7 shipped", AppDriver.message(AppDriver.alert()));
		assertEquals(app.app.getString(R.string.push_register_positive_confirmation),
				AppDriver.alert().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

		app.answer(DialogInterface.BUTTON_POSITIVE);
		app.await("the customer's form", () -> app.current() instanceof FormActivity && AppDriver.hasData(app.current()));
		assertTrue(AppDriver.visibleTexts(app.current()).toString().contains("Bluebird Bakery"));
		assertNull(shadowOf(notifications).getNotification(1));
	}

	/**
	 * The configuration's Lua scripts run: the global script at each dashboard counts the
	 * starts in the property store (a Lua number is stored as a double); the customer form's OnLoad script writes its status line.
	 */
	@Test
	public void luaScripts()
	{
		app.await("the global script", () -> "1.0".equals(property("StartCount")));
		app.tapRow(startup, 0);
		app.await("the form's OnLoad script", () -> app.current() instanceof FormActivity
				&& AppDriver.visibleTexts(app.current()).contains("Editing Acme Tools"));
	}

	/**
	 * The customer form's own scripts. Its OnSave script cancels a save with neither phone nor
	 * email and says why; its button's script fills the Website from the Email; the Status's
	 * OnChange script hides the Phone of an inactive customer; the button's script fails on an
	 * email without "@", which the engine reports in a dialog at the Debug log level.
	 */
	@Test
	@Config(shadows = ManagedDialogs.class)
	public void luaFormScripts()
	{
		BaseActivity form = app.openForm(startup, 1);
		EditText email = (EditText) ScreenJobsTest.after(form, "Email", EditText.class);
		((EditText) ScreenJobsTest.after(form, "Phone", EditText.class)).setText("");
		email.setText("");
		app.pickMenu(form, "Save");
		app.await("the save cancelled", () -> AppDriver.visibleTexts(form).contains("Not saved: give a phone or an email"));

		email.setText("sales@bluebird.shop");
		button(form, "Website from email").performClick();
		app.await("the website filled", () -> "www.bluebird.shop".equals(ScreenJobsTest.textAfter(form, "Website")));
		// Scripts run one at a time, so the cancelled save has been decided by now.
		assertTrue(DataServer.Instance().getCommManager().getUploads(Enums.EUploadCacheState.PENDING).isEmpty());
		assertTrue(DataServer.Instance().getCommManager().getUploads(Enums.EUploadCacheState.SUCCEEDED).isEmpty());

		ScreenJobsTest.labelView(form, "Status").performClick();
		app.await("the status choices", () -> AppDriver.alert() != null);
		ListView choices = AppDriver.alert().getListView();
		for (int i = 0; i < choices.getCount(); i++) {
			if ("Inactive".equals(String.valueOf(choices.getItemAtPosition(i))))
				shadowOf(AppDriver.alert()).clickOnItem(i);
		}
		app.await("the phone hidden", () -> !AppDriver.visibleTexts(form).contains("Phone"));

		AppPreferences.getInstance(AppPreferences.OPTIONS_PREFERENCE_STORE).setPreference(new Pair<String, String>(AppPreferences.LOG_LEVEL, "Debug"));
		PyxisLog.setLogLevel();
		try {
			email.setText("nobody");
			button(form, "Website from email").performClick();
			app.await("the script's failure", () -> AppDriver.alert() != null);
			assertTrue(String.valueOf(shadowOf(AppDriver.alert()).getTitle()).startsWith("Script failed"));
			assertEquals("www.bluebird.shop", ScreenJobsTest.textAfter(form, "Website"));
		} finally {
			PyxisLog.CONFIGURED_LOG_LEVEL = Log.WARN;
		}
	}

	private static View button(Activity activity, String text)
	{
		for (View v : AppDriver.views(activity.getWindow().getDecorView())) {
			if (v instanceof Button && v.isShown() && text.contentEquals(((Button) v).getText()))
				return v;
		}
		throw new AssertionError("no button " + text + " on " + activity);
	}

	/**
	 * DataGuard ticks each minute from the start; after five quiet ticks (app property 94) the
	 * app pings the server. The scheduler keeps a fixed rate, so the k-th tick is due k minutes on.
	 * With the server out of reach as long again, DataGuard locks the startup screen with the login.
	 */
	@Test
	public void dataGuard()
	{
		List<String> logs = app.serverKept("logMessages");
		String ping = AppDriver.USER + ": Android DataGuard server ping.";
		// A refreshed configuration shows the dashboard again, and DataGuard still ticks once a minute.
		app.pickMenu(startup, "Refresh configuration");
		app.await("the refreshed dashboard", () -> !ScreenFlowManager.isConfigDownloadInProgress()
				&& app.current() != startup && AppDriver.hasData(app.current()));
		for (int minute = 1; minute <= 5; minute++) {
			app.passScheduledTime(60 * minute);
			assertFalse("no ping before five quiet minutes", logs.contains(ping));
		}
		app.passScheduledTime(60 * 6);
		app.await("the DataGuard ping", () -> logs.contains(ping));
		app.setNetwork(null);
		for (int minute = 7; minute <= 12; minute++)
			app.passScheduledTime(60 * minute);
		app.await("the login screen", () -> app.current() instanceof LoginActivity);
	}

	private String property(String name)
	{
		if (!app.app.getFileStreamPath("LocalPersistedDb.sqlite").exists())
			return null;
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.app.getFileStreamPath("LocalPersistedDb.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT PropertyValue FROM NameValueTable WHERE PropertyName = ?", new String[] { name })) {
			return c.moveToFirst() ? c.getString(0) : null;
		} catch (RuntimeException e) {
			return null;
		} finally {
			db.close();
		}
	}

	/** A screen kept among the recent items (the customer form) is added once its data has come. */
	@Test
	public void recentItems()
	{
		app.tapRow(startup, 2);
		app.await("the form", () -> app.current() instanceof FormActivity && AppDriver.hasData(app.current()));
		BaseActivity form = app.current();
		// A recent item's key: the activity's tag, screen and view.
		app.await("the recent item", () -> RecentItemController.getInstance().getItemAt(form.getActivityTag() + "-101-1010") != null);
		assertEquals("Cedar Clinic", ScreenJobsTest.textAfter(form, "Name"));
	}

	/**
	 * The Recent items screen lists the form opened, by its title; a tap on it opens that form
	 * again.
	 */
	@Test
	public void recentItemList()
	{
		BaseActivity form = app.openForm(startup, 2);
		app.back(form);
		app.await("the customers", () -> app.current() == startup);
		app.pickMenu(startup, "Recent items");
		app.await("the recent items", () -> app.current().getScreenConfig().getID() == 132 && AppDriver.list(app.current()).getCount() == 1);
		BaseActivity recent = app.current();
		assertTrue(AppDriver.visibleTexts(recent).toString().contains("Customer - Cedar Clinic"));
		app.tapRow(recent, 0);
		app.await("the form again", () -> app.current() instanceof FormActivity && AppDriver.hasData(app.current()));
		assertEquals("Cedar Clinic", ScreenJobsTest.textAfter(app.current(), "Name"));
	}

	/** A save of local data (a visit) is queued as an upload and sent to the server; the visits list shows it. */
	@Test
	public void uploadQueue()
	{
		ScreenFlowManager.getInstance().navigateToNextScreen(111, 1110, null, null, false, null);
		app.await("the visits", () -> app.current().getScreenConfig().getID() == 111 && AppDriver.hasData(app.current()));
		// The view's columns (Date, Notes), then only the key that the drilldown needs.
		assertEquals(List.of("2024-03-11", "Follow-up on order", "V-0003"), AppDriver.visibleTexts(app.current()).subList(1, 4));
		app.tapRow(app.current(), 0);
		app.await("a visit", () -> app.current().getScreenConfig().getID() == 112 && AppDriver.hasData(app.current()));
		BaseActivity visit = app.current();
		((EditText) ScreenJobsTest.after(visit, "Notes", EditText.class)).setText("Met the owner");
		app.pickMenu(visit, "Save");
		app.await("the upload sent", () -> !DataServer.Instance().getCommManager().getUploads(Enums.EUploadCacheState.SUCCEEDED).isEmpty());
		assertEquals(0, DataServer.Instance().getCommManager().getUploads(Enums.EUploadCacheState.FAILED).size());
		assertTrue(!DataServer.Instance().getCommManager().areFailedOrPendingUploads());
		app.await("the visits read again", () -> app.current().getScreenConfig().getID() == 111
				&& AppDriver.visibleTexts(app.current()).contains("Met the owner"));
	}

	/** A visit saved offline waits as a pending upload; deleting it on the Uploads screen (Yes) undoes the local change. */
	@Test
	@Config(shadows = ManagedDialogs.class)
	public void deletedPendingUploadUndone()
	{
		app.setNetwork(null);
		AppDriver.tab(ScreenFlowManager.getInstance().getGNBActivity(), "Visits").performClick();
		app.await("the visits", () -> app.current().getScreenConfig().getID() == 111 && AppDriver.hasData(app.current()));
		BaseActivity visits = app.current();
		app.tapRow(visits, 0);
		app.await("a visit", () -> app.current().getScreenConfig().getID() == 112 && AppDriver.hasData(app.current()));
		BaseActivity visit = app.current();
		((EditText) ScreenJobsTest.after(visit, "Notes", EditText.class)).setText("Called twice");
		app.pickMenu(visit, "Save");
		app.await("the form closed", () -> visit.isFinishing());

		AppDriver.tab(ScreenFlowManager.getInstance().getGNBActivity(), "Uploads").performClick();
		app.await("the pending upload", () -> app.current() instanceof UploadStatusActivity && AppDriver.list(app.current()).getCount() == 1);
		BaseActivity uploads = app.current();
		app.pickRowMenu(uploads, 0, "Delete");
		app.answer(DialogInterface.BUTTON_POSITIVE);
		app.await("the upload deleted", () -> AppDriver.list(uploads).getCount() == 0);
		AppDriver.tab(ScreenFlowManager.getInstance().getGNBActivity(), "Visits").performClick();
		app.await("the notes as before", () -> app.current().getScreenConfig().getID() == 111
				&& AppDriver.visibleTexts(app.current()).contains("Follow-up on order"));
	}

	/**
	 * The cache service started with the app's services clears the answers older than their
	 * screen's CacheAge (the reps' list keeps them an hour) and stops itself.
	 */
	@Test
	public void cacheMaintenance() throws ReflectiveOperationException
	{
		ScreenFlowManager.getInstance().navigateToNextScreen(104, 1040, null, null, false, null);
		app.await("the reps", () -> app.current().getScreenConfig().getID() == 104 && AppDriver.hasData(app.current()));
		// The reps' answer, kept by the cache of screen 104, is made older than an hour (modified at time 0).
		Method getCache = DSResponseCacheManager.class.getDeclaredMethod("getCache", String.class);
		getCache.setAccessible(true);
		CacheBase<?> reps = (CacheBase<?>) getCache.invoke(DSResponseCacheManager.Instance(), "104");
		Field store = CacheBase.class.getDeclaredField("myStore");
		store.setAccessible(true);
		Field modified = AccessInfoCacheItem.class.getDeclaredField("lastModifiedTime");
		modified.setAccessible(true);
		assertEquals(1, reps.size());
		for (Object item : ((Map<?, ?>) store.get(reps)).values())
			modified.setLong(item, 0);
		Intent start = null, i;
		while ((i = shadowOf(app.app).getNextStartedService()) != null) {
			if (CacheMaintenanceService.class.getName().equals(i.getComponent().getClassName()))
				start = i;
		}
		assertNotNull("the cache service was not started", start);
		CacheMaintenanceService service = Robolectric.buildService(CacheMaintenanceService.class, start).create().get();
		service.onStartCommand(start, 0, 1);
		app.await("the service to stop itself", () -> shadowOf(service).isStoppedBySelf());
		assertEquals(0, reps.size());
	}
	/** The data sync is scheduled every 60 minutes (prop 259) and, when due, syncs again. */
	@Test
	public void scheduledSync()
	{
		AppPreferences auth = AppPreferences.getInstance("AuthPreference");
		String before = auth.getPreference("SnapshotTimestamp", "0");
		app.passScheduledTime(59 * 60);
		assertEquals(before, auth.getPreference("SnapshotTimestamp", "0"));
		app.passScheduledTime(60 * 60);
		app.await("the scheduled sync", () -> !before.equals(auth.getPreference("SnapshotTimestamp", "0")));
	}
	/**
	 * The connectivity monitor sees the network go and come back; a sync due while out of
	 * coverage runs on reconnection; a change of the background data setting restarts the cache service.
	 */
	@Test
	public void connectivityMonitor()
	{
		NetworkInfo wifi = app.setNetwork(null);
		assertFalse(Device.getInstance().isCommAvailable());

		AppPreferences auth = AppPreferences.getInstance("AuthPreference");
		String before = auth.getPreference("SnapshotTimestamp", "0");
		app.passScheduledTime(60 * 60);
		assertEquals(before, auth.getPreference("SnapshotTimestamp", "0"));

		app.setNetwork(wifi);
		assertTrue(Device.getInstance().isCommAvailable());
		app.passScheduledTime(0);
		app.await("the sync on reconnection", () -> !before.equals(auth.getPreference("SnapshotTimestamp", "0")));

		while (shadowOf(app.app).getNextStartedService() != null)
			;
		app.app.sendBroadcast(new Intent(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED));
		app.step();
		Intent restarted = shadowOf(app.app).getNextStartedService();
		assertEquals(CacheMaintenanceService.class.getName(), restarted.getComponent().getClassName());
	}
}
