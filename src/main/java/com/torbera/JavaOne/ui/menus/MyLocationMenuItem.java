/*
 * Shows the device's current position on a map. run chooses GPS accuracy, wait time and stale time
 * from the current view config if that view enables GPS, or else from app properties when the
 * device uses global GPS. With neither enabled it does nothing. It asks an InstantGPSListener for
 * a fix and shows a progress dialog while the fix is pending. The listener callback builds the map
 * address with getMapURI, starts the map and dismisses the dialog.
 */
package com.torbera.JavaOne.ui.menus;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.torbera.JavaOne.common.Device;
import com.torbera.JavaOne.common.GPS.InstantGPSListener;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.AppProperty;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.util.PyxisLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MyLocationMenuItem extends SystemMenuItem {

	public MyLocationMenuItem(String menuText, BaseActivity activity, IContextValues contextDataTableRow,
			int controlArrayIndex, String contextFieldValue) {
		super(Enums.EMenuCommand.COMMAND_MY_LOCATION, menuText, activity, contextDataTableRow, controlArrayIndex,
				contextFieldValue);
	}

	@Override
	public void run() {
		// Get system settings
		// Determine GPS settings
		ViewConfig curViewConf = mActivity.getCurrentViewConfig();
		boolean isGpsRequired = curViewConf.isGPSEnabled();
		// Captured in a local so the asynchronous callback below refers to the activity that
		// started the request.
		BaseActivity currentActivity = mActivity;

		// Get default GPS settings.
		Enums.EGpsAccuracy accuracy = Enums.EGpsAccuracy.DISABLE_GPS;
		long waitTime = 0l;
		long staleTime = 0l;
		if (isGpsRequired) {
			accuracy = curViewConf.getGpsAccuracy();
			waitTime = curViewConf.getGpsWaitTime();
			staleTime = curViewConf.getGpsStaleTime();
		} else if (Device.getInstance().isUsingGlobalGPS()) {
			DBConfig dbConfig = DBConfig.getInstance();
			accuracy = Enums.EGpsAccuracy.convert(dbConfig.getAppPropertyString(AppProperty.GPS_LOCATION_ENABLED));
			waitTime = dbConfig.getAppPropertyLong(AppProperty.GPS_TIMEOUT);
			staleTime = dbConfig.getAppPropertyLong(AppProperty.GPS_STALE_TIME);
		}

		if (isGpsRequired || Device.getInstance().isUsingGlobalGPS()) {
			// Get current location
			InstantGPSListener gpsListener = new InstantGPSListener();
			InstantGPSListener.LocationResult locationResult = new InstantGPSListener.LocationResult() {
				@Override
				public synchronized void gotLocation(Location location) {
					// A null location still opens the map, just without a position, via the
					// fallback address in getMapURI.
					if (location == null) {
						PyxisLog.d("PyxisGPS", "Did not get a GPS location. Loading map without 'My Location'.");
					} else {
						Calendar locationTime = Calendar.getInstance();
						locationTime.setTimeInMillis(location.getTime());
						SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
						String fixTimeString = formatter.format(locationTime.getTime());
						String msg = "Got a new location: Now at [" + location.getLatitude() + "] by ["
								+ location.getLongitude() + "] at " + fixTimeString;
						PyxisLog.d("PyxisGPS", msg);
					}

					// Start Google Map
					currentActivity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri
							.parse(getMapURI(location))));
					currentActivity.dismissProgressDialog();
				}
			};
			// A true result means a fix is pending and the callback will dismiss this dialog; with
			// false no dialog is shown and the map opens at once.
			if (gpsListener.getLocation(locationResult, accuracy, waitTime, staleTime)) {
				String dialogToShow = mActivity.getCurrentViewConfig().getGpsWaitingMessage();

				// An empty or missing waiting message in the view config falls back to the
				// built-in string resource.
				if (dialogToShow == null || dialogToShow.length() <= 0) {
					dialogToShow = currentActivity.getString(R.string.updating_current_location);
				}

				currentActivity.showProgressDialog(dialogToShow);
			}
			// if can't get a GPS connection, just invoke the maps intent
			else {
				// Start Google Map
				currentActivity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(getMapURI(null))));
			}

		}
	}

/**
 * Builds a geo address centred on the fix, or the plain maps web address when there is none, and
 * always appends zoom 19; e.g. latitude 51.5 and longitude -0.1 give "geo:51.5,-0.1?z=19".
 */
protected String getMapURI(Location location) {
		StringBuilder mapURI = new StringBuilder();
		if (location == null) {
			mapURI.append("http://maps.google.com/maps");
		} else {
			mapURI.append("geo:" + String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude()));
		}
		mapURI.append("?z=" + String.valueOf(19));
		return mapURI.toString();
	}
}
