/*
 * Stand-in for Google's C2DM push client library (com.google.android.c2dm, not served by any
 * registry), written from this app's calls (ui/activity/SplashActivity, ui/menus/PushRegistrationMenuItem,
 * ui/menus/ActionItem, controller/MenuController) and its receiver common/C2DMReceiver. No push
 * service is reached: the registration id is made and kept on the device.
 */
package com.google.android.c2dm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Registers the device for push messages. The registration id is kept in the "c2dm" shared
 * preferences, and the outcome reaches the app's receiver service (a C2DMBaseReceiver declared in
 * the manifest for the action com.google.android.c2dm.intent.REGISTRATION) as a registration intent.
 */
public class C2DMessaging
{
	static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String MESSAGE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PREFERENCES = "c2dm";
	private static final String KEY_REGISTRATION_ID = "registrationId";
	private static final String TAG = "C2DMessaging";

	/** The application context of the last call, which alreadyRegisteredForPush reads from. */
	private static Context appContext;

	private C2DMessaging()
	{
	}

	/**
	 * Registers the device: keeps a registration id (the one kept before, or a new one) and hands it
	 * to the app's receiver through onRegistrered.
	 * @param senderAccount the account push messages come from (app property 233); the stand-in
	 *        reaches no push service, so it is only logged
	 */
	public static void register(Context context, String senderAccount)
	{
		SharedPreferences prefs = preferences(context);
		String id = prefs.getString(KEY_REGISTRATION_ID, null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_REGISTRATION_ID, id).commit();
		}
		Log.d(TAG, "registered for push from " + senderAccount);
		deliver(context, new Intent(REGISTRATION_ACTION).putExtra(EXTRA_REGISTRATION_ID, id));
	}

	/**
	 * Unregisters the device: forgets the registration id and tells the app's receiver through
	 * onUnregistered. A device that is not registered is left as it is.
	 */
	public static void unregister(Context context)
	{
		SharedPreferences prefs = preferences(context);
		if (prefs.getString(KEY_REGISTRATION_ID, null) == null)
		{
			return;
		}
		prefs.edit().remove(KEY_REGISTRATION_ID).commit();
		deliver(context, new Intent(REGISTRATION_ACTION).putExtra(EXTRA_UNREGISTERED, true));
	}

	/**
	 * @return true while a registration id is kept; false before register or unregister was ever
	 *         called in this process, as there is then no context to read it from
	 */
	public static boolean alreadyRegisteredForPush()
	{
		Context context = appContext;
		return context != null && preferences(context).getString(KEY_REGISTRATION_ID, null) != null;
	}

	private static SharedPreferences preferences(Context context)
	{
		Context app = context.getApplicationContext();
		appContext = app != null ? app : context;
		return appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Starts the app's receiver service with intent, as the push service would.
	 */
	static void deliver(Context context, Intent intent)
	{
		intent.setPackage(context.getPackageName());
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
		if (services == null || services.isEmpty())
		{
			Log.w(TAG, "No service of this app handles " + intent.getAction());
			return;
		}
		intent.setComponent(new ComponentName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name));
		context.startService(intent);
	}
}
