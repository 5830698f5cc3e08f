package com.torbera.JavaOne.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.c2dm.C2DMessaging;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/**
 * Push registration through the C2DM stand-in reaches the app's receiver service, declared in the
 * manifest, with a registration id kept on the device; a push message reaches it as a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest
{
	/** The app's receiver, recording what reaches it instead of calling the server. */
	static class RecordingReceiver extends C2DMReceiver
	{
		String registrationId;
		boolean unregistered;

		@Override
		public void onRegistrered(Context context, String id)
		{
			registrationId = id;
		}

		@Override
		public void onUnregistered(Context context)
		{
			unregistered = true;
		}

		void handle(Intent intent)
		{
			onHandleIntent(intent);
		}
	}

	@Test
	public void registrationReachesTheReceiverAndIsKept()
	{
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadow = Shadows.shadowOf(app);

		C2DMessaging.register(app, "push@example.com");
		Intent registration = shadow.getNextStartedService();
		assertEquals(C2DMReceiver.class.getName(), registration.getComponent().getClassName());
		RecordingReceiver receiver = new RecordingReceiver();
		receiver.handle(registration);
		assertNotNull(receiver.registrationId);
		assertTrue(C2DMessaging.alreadyRegisteredForPush());

		// Registering again hands over the same id.
		C2DMessaging.register(app, "push@example.com");
		RecordingReceiver again = new RecordingReceiver();
		again.handle(shadow.getNextStartedService());
		assertEquals(receiver.registrationId, again.registrationId);

		C2DMessaging.unregister(app);
		receiver.handle(shadow.getNextStartedService());
		assertTrue(receiver.unregistered);
		assertFalse(C2DMessaging.alreadyRegisteredForPush());
		// A device that is not registered has nothing to unregister.
		C2DMessaging.unregister(app);
		assertNull(shadow.getNextStartedService());
	}

	/**
	 * A push message raises notification 1 with the unread count; its tap opens LoginActivity on
	 * the message's screen. With nobody signed in, that screen is also kept to open after login.
	 */
	@Test
	public void messageRaisesTheNotification()
	{
		Application app = RuntimeEnvironment.getApplication();
		RecordingReceiver receiver = Robolectric.buildService(RecordingReceiver.class).create().get();
		receiver.handle(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("payload", "Order ready|Order 7 shipped|101&ViewID=1010&CustomerID=1|-|-|3"));

		Notification notification = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertNotNull(notification);
		assertEquals(3, notification.number);
		assertEquals("Order 7 shipped", String.valueOf(notification.tickerText));
		Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(LoginActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(101, tap.getIntExtra("ScreenID", 0));
		assertEquals(1010, tap.getIntExtra("ViewID", 0));
		assertTrue(tap.getBooleanExtra("NavigateAfterLogin", false));
		assertEquals("1", tap.getStringExtra("NextToNavigationQueryStringPrefix_CustomerID"));
		assertEquals(101, ScreenFlowManager.getInstance().navigateAfterScreenID);
	}
}
