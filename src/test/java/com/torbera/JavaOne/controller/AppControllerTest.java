/*
 * Tests the process-wide hooks that AppController.init installs for the application. A crash on
 * any thread sets a crash flag in the auth preferences and starts CrashActivity with the error. An
 * accelerometer shake calls refreshConfig on the current screen unless it is the login screen.
 * clearSystemCache clears notifications and deletes the persisted records file only for
 * ALL_RECORDS. setUp must register the accelerometer with the shadow sensor manager before init
 * runs.
 */
package com.torbera.JavaOne.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.torbera.JavaOne.cache.AppPreferences;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.CrashActivity;
import com.torbera.JavaOne.ui.activity.ListActivity;
import com.torbera.JavaOne.ui.activity.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppControllerTest
{
	/**
	 * Replaces the real configuration refresh with a flag, so the test can see the call without a
	 * download.
	 */
	public static class ShakenList extends ListActivity
	{
		boolean refreshed;

		@Override
		public void refreshConfig()
		{
			refreshed = true;
		}
	}

	public static class ShakenLogin extends LoginActivity
	{
		boolean refreshed;

		@Override
		public void refreshConfig()
		{
			refreshed = true;
		}
	}

	private Application app;
	/**
	 * Kept so the tests can push accelerometer events to the listener that init registered.
	 */
	private ShadowSensorManager sensors;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// init finds the accelerometer, so it must exist first.
		sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		AppController.getInstance().init(app);
	}

	@Test
	public void uncaughtExceptionWritesTheCrashFlagAndOpensCrashActivity() throws Exception
	{
		IllegalStateException error = new IllegalStateException("boom");
		// The worker has no handler of its own, so its exception reaches the uncaught-exception
		// handler set up by init; join makes the handler's effects visible before the asserts.
		Thread worker = new Thread(() -> { throw error; });
		worker.start();
		worker.join();

		// The flag is the string "true"; "false" is only the fallback when no value was written.
		assertEquals("true", AppPreferences.getInstance(AppPreferences.AUTH_PREFERENCE_STORE)
				.getPreference(AppPreferences.APP_CRASHED_KEY, "false"));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(CrashActivity.class.getName(), started.getComponent().getClassName());
		// The thrown error travels to CrashActivity as a serializable extra under this key.
		assertEquals("boom", ((Throwable) started.getSerializableExtra("com.torbera.JavaOne.extra.Error")).getMessage());
	}

	/** Four hard swings of the x axis, past the shake listener's 5 s start-up quiet time. */
	private void shake(long startSeconds)
	{
		Sensor accelerometer = ((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		for (int i = 0; i < 4; i++) {
			// Timestamps are milliseconds converted to nanoseconds: shake(10) sends events at
			// 10.0, 10.1, 10.2 and 10.3 s, with x alternating between 20 and -20.
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer)
					.setValues(new float[] { i % 2 == 0 ? 20f : -20f, 0f, 0f })
					.setTimestamp((startSeconds * 1000 + i * 100) * 1000000L)
					.build());
		}
	}

	@Test
	public void shakeRefreshesTheConfigOnAnyScreenButLogin()
	{
		// A listener must have been registered by init, or the shakes below would reach nothing.
		assertFalse(sensors.getListeners().isEmpty());

		ShakenLogin login = Robolectric.buildActivity(ShakenLogin.class).get();
		ScreenFlowManager.getInstance().setCurrentActivity(login);
		// At 10 s the shake is past the start-up quiet time, so only the login check can keep the
		// flag false.
		shake(10);
		assertFalse(login.refreshed);

		ShakenList list = Robolectric.buildActivity(ShakenList.class).get();
		ScreenFlowManager.getInstance().setCurrentActivity(list);
		// A later start second keeps these events after the first shake's timestamps.
		shake(20);
		assertTrue(list.refreshed);
	}

	@Test
	public void clearingTheCacheKeepsRecordsUnlessAllRecordsAreAsked() throws Exception
	{
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification below names channel "t", so the channel is created first.
		notifications.createNotificationChannel(new NotificationChannel("t", "t", NotificationManager.IMPORTANCE_LOW));
		notifications.notify(1, new Notification.Builder(app, "t").setSmallIcon(android.R.drawable.stat_notify_error).build());
		// An empty file under the name that clearSystemCache must keep for CACHE and delete for
		// ALL_RECORDS.
		File properties = app.getFileStreamPath("LocalPersistedDb.sqlite");
		assertTrue(properties.createNewFile());

		AppController.getInstance().clearSystemCache(Enums.EClearDataPolicy.CACHE);
		// Even the CACHE policy cancels all notifications.
		assertEquals(0, shadowOf(notifications).size());
		assertTrue(properties.exists());

		AppController.getInstance().clearSystemCache(Enums.EClearDataPolicy.ALL_RECORDS);
		assertFalse(properties.exists());
	}
}
