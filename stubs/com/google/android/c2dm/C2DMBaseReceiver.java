/*
 * Stand-in for Google's C2DM push client library (com.google.android.c2dm, not served by any
 * registry), written from this app's receiver common/C2DMReceiver, which extends it.
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * The app's push receiver: a service started with the intents of the push service (here
 * C2DMessaging). A registration intent reaches onRegistrered with the registration id,
 * onUnregistered, or onError; a message intent (com.google.android.c2dm.intent.RECEIVE, the text in
 * its "payload" extra) reaches onMessage.
 */
public abstract class C2DMBaseReceiver extends IntentService
{
	/**
	 * @param senderId names the worker thread of the service
	 */
	public C2DMBaseReceiver(String senderId)
	{
		super(senderId);
	}

	public abstract void onRegistrered(Context context, String registrationId);

	public abstract void onUnregistered(Context context);

	public abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		if (C2DMessaging.REGISTRATION_ACTION.equals(intent.getAction()))
		{
			String error = intent.getStringExtra(C2DMessaging.EXTRA_ERROR);
			String id = intent.getStringExtra(C2DMessaging.EXTRA_REGISTRATION_ID);
			if (error != null)
			{
				onError(this, error);
			}
			else if (intent.hasExtra(C2DMessaging.EXTRA_UNREGISTERED))
			{
				onUnregistered(this);
			}
			else if (id != null)
			{
				onRegistrered(this, id);
			}
		}
		else if (C2DMessaging.MESSAGE_ACTION.equals(intent.getAction()))
		{
			onMessage(this, intent);
		}
	}
}
