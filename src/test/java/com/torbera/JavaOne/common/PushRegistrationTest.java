package com.torbera.JavaOne.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.android.c2dm.C2DMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/**
 * Push registration through the C2DM stand-in reaches the app's receiver service, declared in the
 * manifest, with a registration id kept on the device.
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
}
