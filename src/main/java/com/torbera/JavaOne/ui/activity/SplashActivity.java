package com.torbera.JavaOne.ui.activity;

import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;

import com.google.android.c2dm.C2DMessaging;
import com.torbera.JavaOne.cache.AppPreferences;
import com.torbera.JavaOne.communications.ConfigCommunicable;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.AppProperty;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.data.DataServer;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.views.SplashView;
import com.torbera.JavaOne.util.Utilities;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This is the splash screen for the application.  This class will
 * create a <code>SplashView</code> and display it
 * to the user.
 * 
 */
public class SplashActivity extends BaseActivity
{
	/**
	 * These are static so the static processPushRegistration and the timer thread share them. The
	 * dashboard appears once both the config and the timer flags are true.
	 */
	private static boolean hasTimerFinished = false;
	private static boolean hasConfigDownloaded = false;
	/**
	 * When no splash screen has been created, the push dialog callbacks go to the dashboard
	 * without waiting for the timer.
	 */
	private static boolean splashScreenCreated = false;
	private SplashView splashView;
	private Timer timer;
	
	/** 
	 * Called when the Activity is created.  The associated view is created, 
	 * which gives us our splash view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		splashScreenCreated = true;	
		markForDeath(true);
		setActivityTag("4");
		hasTimerFinished = false;
		hasConfigDownloaded = false;
		
		// Without this extra the config counts as already downloaded, and only the timer and the
		// push choice gate the dashboard.
		boolean needsConfig = this.getIntent().getBooleanExtra("com.torbera.JavaOne.extra.NeedsConfig", false);
		// If configuration is needed we will clear the cache and config if needed then fork off an asynchronous call to get configs
		if (needsConfig)
		{
			// Packaged config: clear it and the cache before downloading
			if (DBConfig.getInstance().isPackagedConfig()) 
			{
				// The cache is cleared before the download starts.
				AppController.getInstance().clearCacheAfterConfigRefresh();
				DBConfig.getInstance().removeConfigAndClearCache();
			}
			// We need the config, so download it
			DataServer.Instance().getConfiguration(false, new ConfigCommunicable(this));
		}
		else
		{
			hasConfigDownloaded = true;
		}
		
		// determine how long to wait before proceeding
		int minWaitTime = DBConfig.getInstance().getAppPropertyInt(AppProperty.SPLASH_SCREEN_MINIMUM_TIME);
		
		// if a minimum wait time is set, proceed only after the timer has completed
		if (minWaitTime != 0)
		{
			// display the splash screen for minWaitTime seconds before proceeding
			timer = new Timer();
			// The task runs on the timer's thread. It navigates only if the config is already in;
			// otherwise configDownloaded does it. It does nothing once the activity is disposed.
			timer.schedule(new TimerTask()
			{
				public void run()
				{
					synchronized (SplashActivity.class)
					{
					if (!isDisposed)
					{
						hasTimerFinished = true;
			
						if (hasConfigDownloaded && (needsConfig || processPushRegistration(SplashActivity.this)))
						{
							ScreenFlowManager.getInstance().showDashboard();
						}
					}
					}
				}
				
			},
			minWaitTime * 1000);
		}
		else
		{
			hasTimerFinished = true;
		}
	
		// Short-circuiting means the push prompt is shown only after both the config and the timer
		// are done.
		if (hasConfigDownloaded && hasTimerFinished && processPushRegistration(this))
		{
			ScreenFlowManager.getInstance().showDashboard();
		}
	}

	@Override
	public synchronized void dispose()
	{
		isDisposed =true;
		
		splashView = null;
		if (timer != null)
		{
			timer.cancel();
		}
		timer = null;
		
		super.dispose();
	}	
	
	/** Creates the SplashView for us. */
	@Override
	protected SplashView create(int viewID)
	{
		splashView = new SplashView(this);
		return splashView;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// no menu items to return, so return false.
		return false;
	}
	
	/**
	 * Back is swallowed so the user cannot leave the splash before the dashboard opens.
	 */
	@Override
 	public void onBackPressed()
 	{	
 		//do nothing and don't call super
 	}
	

	/**
	 * If the timer is done, go on unless a push prompt is pending. Otherwise mark the config ready
	 * for the timer task. processPushRegistration runs after the flag is set and may clear it
	 * again while its prompt waits, so the timer cannot navigate before the user answers.
	 */
	public void configDownloaded()
	{
		synchronized (SplashActivity.class)
		{
		if (hasTimerFinished)
		{
			if (processPushRegistration(this))
			{
				ScreenFlowManager.getInstance().showDashboard();
			}
		}
		else
		{
			hasConfigDownloaded = true;

			//touch splashView on UI thread
			this.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					// splashView is touched only on the UI thread.
					splashView.setStatusText(getString(R.string.splash_loading));
				}
			});
			
			processPushRegistration(this);
		}
		}
	}
	
	/**
	 * This method will register with Android's push infrastructure the first time the user
	 * opens the app and their config specifies that push is supported on Android.  This method should
	 * also be responsible for deregistering if the user opens the app and their config no longer supports
	 * Android push.
	 * 
	 * @return true if we can show the dashboard, false if not because still waiting for confirm dialog
	 */
	public final static boolean processPushRegistration(final BaseActivity activity)
	{
		// Returns false only while the push prompt is waiting for an answer; the dialog callbacks
		// then navigate.
		boolean canShowDashboard;
		
		final AppPreferences prefStore = AppPreferences.getInstance(AppPreferences.AUTH_PREFERENCE_STORE);
		String registerPushValue = prefStore.getPreference(AppPreferences.REGISTER_PUSH_CHOICE, null);
		
		boolean bUseAndroidPush;
		int nPushMode = Utilities.IntValue(DBConfig.getInstance().getAppPropertyString(AppProperty.PUSH_MODE));
		// Android push is used only when the AllDisabled bit is clear and the Android bit is set.
		if ((Enums.EPushMode.AllDisabled.getCode() & nPushMode) == 0 && (Enums.EPushMode.Android.getCode() & nPushMode) != 0)
		{
			bUseAndroidPush = true;
		}
		else
		{
			bUseAndroidPush = false;
		}
		
		// When push is off, the device is unregistered on every call, whatever choice is stored.
		if (bUseAndroidPush)
		{
			// push is enabled in the config on android
			
			if (registerPushValue == null)
			{
				// the user has never been asked about push; wait for the answer before proceeding
				hasConfigDownloaded = false;

				// prompt user for push support with registration dialog
				Runnable successAction = new Runnable()
				{
					public void run()
					{
						prefStore.setPreference(new Pair<String,String>(AppPreferences.REGISTER_PUSH_CHOICE, Utilities.getBooleanString(true)));
						// ...and actually register the device
						C2DMessaging.register(activity.getBaseContext(), DBConfig.getInstance().getAppPropertyString(AppProperty.PUSH_REGISTRATION_ACCOUNT));
						// push processing is done; proceed to the dashboard if the splash wait is over
						hasConfigDownloaded = true;
						// If the splash wait is not over, the timer task navigates instead, since
						// hasConfigDownloaded is now true.
						if (hasTimerFinished || !splashScreenCreated)
						{
							ScreenFlowManager.getInstance().showDashboard();
						}
					}
				};
				
				Runnable failAction = new Runnable()
				{
					public void run()
					{
						prefStore.setPreference(new Pair<String,String>(AppPreferences.REGISTER_PUSH_CHOICE, Utilities.getBooleanString(false)));
						// push processing is done; proceed to the dashboard if the splash wait is over
						hasConfigDownloaded = true;
						if (hasTimerFinished || !splashScreenCreated)
						{
							ScreenFlowManager.getInstance().showDashboard();
						}
					}
				};
				
				// The dialog is posted to the UI thread because callers may be on another thread.
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						activity.dismissProgressDialog();

						activity.showConfirmDialog("", activity.getString(com.torbera.JavaOne.R.string.push_description), successAction, failAction);
					}
				});
				
				// The user choice and activity navigation will happen in response to the dialog selection above.
				
				canShowDashboard = false;
			}
			else if (Utilities.BooleanValue(registerPushValue)) // check that boolean true was saved in registered push
			{
				// the user previously accepted push, so register the device
				C2DMessaging.register(activity.getBaseContext(), DBConfig.getInstance().getAppPropertyString(AppProperty.PUSH_REGISTRATION_ACCOUNT));

				// we're good to go; so don't wait, check for the dashboard
				canShowDashboard = true;
			}
			else
			{
				// The user declined earlier: no register or unregister call is made.
				canShowDashboard = true;
			}
		}
		else
		{
			// push disabled in config on android
			C2DMessaging.unregister(activity.getBaseContext());
			canShowDashboard = true;
		}
		
		return canShowDashboard;
	}
}
