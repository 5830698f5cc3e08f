package com.torbera.JavaOne.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.torbera.JavaOne.communications.ICommunicable;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.data.DataServer;
import com.torbera.JavaOne.data.MessageEnvelope;
import com.torbera.JavaOne.datatable.ContextValues;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.DataTableColumn;
import com.torbera.JavaOne.datatable.DataTableRow;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.LoginActivity;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class represents the methods associated to Push Notifications on Android. It handles events for both 
 * if the app is active or if it is in the background. It relies on the Google C2DM Receiver to help manage some of this.
 *
 */
public class C2DMReceiver extends C2DMBaseReceiver implements ICommunicable {
	/**
	 * Intent extra key under which the push message text arrives; onMessage reads it for both the
	 * log and the notification.
	 */
	private final String payload = "payload";
	
	public C2DMReceiver() {
		super ("com.torbera");
	}
	
	/**
	 * Handles the call to register a device. Updates the values that are stored for the current application / user and 
	 * store the ID given to the device from Google.
	 */
	@Override
	public void onRegistrered(Context context, String registrationId) {
		// The token is stored as the "PushDeviceToken" user preference. This receiver is passed as
		// the callback, so the outcome reaches onDataResponseSuccess or onDataResponseError.
		HashMap<String, String> pushProperties = new HashMap<String, String>();
		pushProperties.put("PushDeviceToken", registrationId);
		DataServer.Instance().setUserPreference(pushProperties, this);
		
		PyxisLog.v("Pyxis", "C2DMReceiver-onRegistered " + registrationId);
	}
	/**
	 * If the app is unregistered an empty push device token will be sent to the server. 
	 * This methods informs the user on a log that the action has occurred.
	 */
	@Override
	public void onUnregistered(Context context) {
		HashMap<String, String> pushProperties = new HashMap<String, String>();
		// Same key as in onRegistrered, but with a null value in place of a token.
		pushProperties.put("PushDeviceToken", null);
		DataServer.Instance().setUserPreference(pushProperties, this);
		PyxisLog.v("Pyxis", "C2DMReceiver-onUnregistered, unregistered!");
	}
	/**
	 * If an error occurs the message is captured on the log.
	 */
	@Override
	public void onError(Context context, String errorId) {
		PyxisLog.v("Pyxis", "C2DMReceiver-onError " + errorId);
	}
	/**
	 * Checks to see if the application is in the foreground or not. A notification is always shown; if the
	 * application is in the foreground, the user is also asked to accept or decline navigating to the screen.
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
	    boolean isAppInForeground = false;
	    for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
	        // Only this app's own process counts, and only at exactly IMPORTANCE_FOREGROUND; any
	        // other process or importance leaves the flag false.
	        if (processInfo.processName != null 
	        		&& processInfo.processName.equals(context.getApplicationInfo().processName)
	        		&& processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	            isAppInForeground = true;
	            
	        } else if (processInfo.processName != null 
	        		&& processInfo.processName.equals(context.getApplicationInfo().processName)
	        		&& processInfo.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	        	
	        }
	    }
	    
	    PyxisLog.v("Pyxis", "C2DMReceiver-onMessage received data: " + intent.getStringExtra(payload));
	    // A notification is posted in both cases; only a foreground app also gets the confirm
	    // dialog. The payload is parsed separately by each call.
	    if (isAppInForeground) {
	    	buildNotification(intent.getStringExtra(payload));
	    	navigateToScreen(intent.getStringExtra(payload));
	    	
	    } else {
	    	buildNotification(intent.getStringExtra(payload));
	    }
	}
	/**
	 * Handles the navigation action for the current application.
	 * Handles the user's ability to acception or decline the navigation. 
	 * @param payload: String with all relevant data required to navigate to screen (unparsed).
	 */
	private void navigateToScreen(String payload) {
		final PayloadInformation information = new PayloadInformation(payload);
		
		// Without a logged-in user, no dialog is shown. The target is stored on ScreenFlowManager
		// so navigation can happen after login.
		if (User.Current().isAuthenticated()) {
			Activity activity = ScreenFlowManager.getInstance().getCurrentActivity();
			
			// If the current activity cannot show a dialog, nothing happens here and the posted
			// notification stays.
			if (activity != null && activity instanceof BaseActivity) {
				Runnable callback = new Runnable() { 
				          public void run() { 
								NotificationManager notificationManager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
								// Id 1 matches NOTIFICATION_ID in buildNotification, so accepting removes
								// the notification for this push.
								notificationManager.cancel(1);
				        	  	
				        	  	ContextValues contextValues = getNavigationAfterContextValues(information.screenID, information.viewID, information.extraParameters);
								ScreenFlowManager.getInstance().navigateToNextScreen( 
										information.screenID, information.viewID, null, contextValues, false, null);
				          } 
				     };
				      
				// The Thread is handed to showConfirmDialog as the accept action; decline gets
				// null.
				Thread navigateThread = new Thread(callback, "C2DMNavigate");

				String displayConfirmationMessage = information.title + "\n" + information.description;

				((BaseActivity)activity).showConfirmDialog("", displayConfirmationMessage, navigateThread, null,
                    getString(R.string.push_register_positive_confirmation),                    
					getString(R.string.push_register_negative_confirmation));  
			}
			
		} else {
			ScreenFlowManager.getInstance().navigateAfterScreenID = information.screenID;
			ScreenFlowManager.getInstance().navigateAfterViewID = information.viewID;
			ScreenFlowManager.getInstance().shouldNavigateAfter = true;
			ScreenFlowManager.getInstance().navigateAfterParameters = information.extraParameters;
		}
	}
	
	/**
	 * Retrieves the ContextValues object based on the ID of the screen to navigate.
	 * @param: screenID: ID of the screen to navigate to.
	 * @param:  viewID: ViewID of the screen to navigate to.
	 * @param: The HashMap containing the values to navigate.
	 */
	private ContextValues getNavigationAfterContextValues(int screenID, int viewID,
			HashMap<String, String> additionalParameters) {
		
		// Builds a one-row table with one String column and one cell per extra parameter. An empty
		// map gives a row with no cells.
		DataTable dt = new DataTable();
		DataTableRow row  = dt.newRow();
		Screen screenConfig = DBConfig.getInstance().getScreenConfig(screenID);
		
		DataTableColumn column;
		
		Set<String> keySet = additionalParameters.keySet();
		Iterator<String> itr = keySet.iterator();
		
		String currentKey;
		while (itr.hasNext()) {
			currentKey = itr.next();
			column = dt.newColumn();
			column.setName(currentKey);
			column.setDataType(DataTableColumn.TYPE_STRING);
			row.newCell(currentKey).setValue(additionalParameters.get(currentKey));
		}
		
		//Find the primary column of the screen's entity and request its value.
		//If there is no present PK, pass in blank value.
		String primaryKey = "";
		// With no entity or primary column, the key stays "" and its value is looked up as "" in
		// the map.
		if (screenConfig.getEntity() != null && screenConfig.getEntity().getPrimaryColumn() != null) {
			primaryKey = screenConfig.getEntity().getPrimaryColumn();
		}
		
		// Relies on the row from newRow being row 0 of dt. The key value is null when the payload
		// did not carry that parameter.
		return dt.getRow(0).getContextValuesObject(null, primaryKey, 
				additionalParameters.get(primaryKey), screenConfig);
	}

	/**
	 * Builds the Android Notification action when a push notification is received.
	 * @param: String parameter with all relevant data required to navigate to the appropriate screen.
	 */
	private void buildNotification(String payload) {
		PayloadInformation information = new PayloadInformation(payload);

		// NotificationManager
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Intent to be used to handle what happens when the notification is clicked on.
		Intent notificationIntent = getIntent(information);

		// Intent to be used by the Notification builder.
		PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, 
				PendingIntent.FLAG_CANCEL_CURRENT);

		// Parameters used by the Notification Builder.
		int icon = R.drawable.notification_icon;
		CharSequence tickerText = information.description;
		long when = System.currentTimeMillis();

		// Build the Notification.
		Notification notification = new Notification(icon, tickerText, when);
		// Adds the default sound, vibration and lights.
		notification.defaults |= Notification.DEFAULT_ALL;
		// Badge count, taken from the sixth payload field.
		notification.number = information.unreadCount;

		Context context = getBaseContext();
		CharSequence contentTitle = information.title;
		CharSequence contentText = information.description;

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		// Used to cancel the current notification.
		final int NOTIFICATION_ID = 1;

		// Show the Notification using the NotificationManager
		notificationManager.notify(NOTIFICATION_ID, notification);		
	}
	/**
	 * Creates an instance of the intent object.
	 * @param information parsed payload of the push notification
	 * @return intent that opens the login screen and navigates afterwards
	 */
	private Intent getIntent(PayloadInformation information) {

		// Tapping always opens LoginActivity, which gets the target screen and view plus the flag
		// to navigate on.
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		intent.putExtra("ScreenID", information.screenID);
		intent.putExtra("ViewID", information.viewID);
		intent.putExtra("NavigateAfterLogin", true);

		if(information.extraParameters != null && information.extraParameters.size() > 0) {
			Iterator<Map.Entry<String, String>> it = information.extraParameters.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> pairs = it.next();

				// Each extra parameter gets a prefix, e.g. "OrderID=7" becomes extra
				// "NextToNavigationQueryStringPrefix_OrderID" with value "7".
				intent.putExtra("NextToNavigationQueryStringPrefix_" + pairs.getKey(), pairs.getValue());
			}
		}

		return intent;
	}  

	/**
	 * Handles a Successful response from setting a user's preferences.
	 */
	@Override
	public void onDataResponseSuccess(MessageEnvelope env) {
		PyxisLog.v("Pyxis", "Successfully saved RegistrationID for device/user.");
	}

	/**
	 * Handles a error response from setting a user's preferences.
	 */
	@Override
	public void onDataResponseError(MessageEnvelope env) {
		PyxisLog.v("Pyxis", "Erro on call back from Set RegistrationID.");
	}

	/**
	 * Always reports this receiver as disposed.
	 */
	@Override
	public boolean isDisposed() {
		return true;
	}

	/**
	 * Payload layout is pipe-separated: 0 title, 1 description, 2 navigation string, 5 unread
	 * count; fields 3 and 4 are not read.
	 */
	private class PayloadInformation {
		public String title;
		public String description;
		public HashMap<String, String> extraParameters = new HashMap<String, String>();
		public int screenID;
		public int viewID;
		public int unreadCount;

		public PayloadInformation(String payload) {
			// "|" is escaped because split takes a regex. String.split drops trailing empty
			// fields, so a missing or empty unread count counts as 0.
			String[] data = payload.split("\\|");
			String navigationInformation = data[2];
			title = data[0];
			description = data[1];
			unreadCount = data.length > 5 ? Utilities.IntValue(data[5]) : 0;
					
			// For example, "12&ViewID=3&OrderID=7" gives screen "12", view "3" and extras
			// {OrderID=7}. The bare first token has no "=", so it is not added as an extra.
			String[] navigationInformationSplit = navigationInformation.split("&");
			screenID = Utilities.IntValue(navigationInformationSplit[0]);
			viewID = 0;

			for (int i = 0; i < navigationInformationSplit.length; i++) {
				String[] navigationInformationPrameterSplit = navigationInformationSplit[i].split("=");
				
				// Only a token whose key is exactly "ViewID" with one "=" sets the view id.
				if (navigationInformationPrameterSplit.length == 2 && navigationInformationPrameterSplit[0].equals("ViewID")) {
					viewID = Utilities.IntValue(navigationInformationPrameterSplit[1]);
				}
				else{
					// Tokens without exactly one "=" are skipped; "a=" also splits to one part and
					// is skipped.
					if(navigationInformationPrameterSplit.length == 2)
						extraParameters.put(navigationInformationPrameterSplit[0], navigationInformationPrameterSplit[1]);
				}
			}
		}
	}
}
