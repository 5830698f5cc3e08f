package com.torbera.JavaOne.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** A push message reaches the app's receiver service as a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest
{
	/** The app's receiver, with its intent handler in reach of the test. */
	static class RecordingReceiver extends C2DMReceiver
	{
		void handle(Intent intent)
		{
			onHandleIntent(intent);
		}
	}

	/**
	 * A push message raises notification 1 with the unread count, if it has one; its tap opens
	 * LoginActivity on the message's screen. With nobody signed in, that screen is also kept to
	 * open after login.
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

		// A message that leaves its trailing fields empty has no unread count.
		receiver.handle(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("payload", "Order ready|Order 8 shipped|101&ViewID=1010|||"));
		notification = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("Order 8 shipped", String.valueOf(notification.tickerText));
		assertEquals(0, notification.number);
	}
}
