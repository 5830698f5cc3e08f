/*
 * Keeps one shared, continuously updated device location for the app. init reads the accuracy and
 * polling interval from DBConfig, gets the LocationManager and seeds the location from the newest
 * last-known fix of any provider. startListeningToLocation picks the best enabled provider for
 * that accuracy and registers this object for updates on the main looper. Each onLocationChanged
 * overwrites the location that getLocation returns, and every provider callback restarts the
 * subscription, which first unregisters the existing one.
 */
package com.torbera.JavaOne.common.GPS;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.AppProperty;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.util.PyxisLog;

import java.util.Calendar;
import java.util.List;

public class PollingGPSListener implements LocationListener {

	private static PollingGPSListener _instance;
	private LocationManager lm;
	private Enums.EGpsAccuracy accuracy;
	private volatile long pollingTime;
	private volatile long staleTime;
	
	private volatile boolean listeningToGPS;
	private volatile Location location;
	/**
	 * Fix time in milliseconds of the previous update; stays 0 until the first update and only
	 * feeds the interval shown in the debug log.
	 */
	private long lastPositionUpdateTime;
	private long gpsSyncDelta = 0;//Delta between the time a fix was received and the time of that fix
	
	
	private PollingGPSListener() {
	}
	
	/**
	 * Creates the instance on the first call, so every caller afterwards shares the same manager,
	 * subscription and location.
	 */
	public static PollingGPSListener getInstance() {
		if (_instance == null) {
			_instance = new PollingGPSListener();
		}
		return _instance;
	}
	
	/** call after config is loaded, sets up options and GPS manager */
	public void init() {
		DBConfig dbConfig = DBConfig.getInstance();
		
		String gpsAccString = dbConfig.getAppPropertyString(AppProperty.GPS_LOCATION_ENABLED);
		accuracy = Enums.EGpsAccuracy.convert(gpsAccString);
		pollingTime = dbConfig.getAppPropertyLong(AppProperty.GPS_POLLING_TIME);
		
		staleTime = dbConfig.getAppPropertyLong(AppProperty.GPS_STALE_TIME);
		
		//Get a location manager
		lm = (LocationManager) AppController.getAppContext().getSystemService(Context.LOCATION_SERVICE);
		// Seeding here lets getLocation return a value before the first live update arrives.
		setInitialLocation();
	}
	
	/** grabs the "best" last location from any provider, regardless of accuracy */
	public void setInitialLocation() {
		if (lm == null) {
			PyxisLog.e("Pyxis", "Error, set initial location called with null location manger, turning off GPS");
			listeningToGPS = false;
		} else {
			 
			List<String> providers = lm.getAllProviders();
			
			long lastTime = 0;
			
			for (String provider : providers) {
				Location loc = lm.getLastKnownLocation(provider);
				// Keeps the newest fix across providers; for example a GPS fix at time 1000 and a
				// network fix at 2000 selects the network one. Because the comparison is strict, a
				// tie keeps the provider listed first.
				if (loc != null && loc.getTime() > lastTime) {
					location = loc;
					lastTime = loc.getTime();
					PyxisLog.w("PyxisGPS", "Initial location=[" + location.getLatitude() + "][" + location.getLongitude() + "]" +
							" from: [" + provider + "] " + ((System.currentTimeMillis() - lastTime)/1000.0) + " seconds ago");
				}
			}
			// lastTime stays 0 only when no provider had a fix, and then location is left as it
			// was, possibly null.
			if (lastTime <= 0) {
				PyxisLog.w("PyxisGPS", "GPS Enabled, but can't get a base location");
			}
		}
	}
	
	
	public void startListeningToLocation() { 
		if (lm == null) {
			// Allows starting before init was called by initialising on demand.
			init();
		}

		//Kill any already listening just in case
		stopListeningToLocation();
		
		//Decide on what options we want to listen for
		Criteria cr = new Criteria();
		if (accuracy == Enums.EGpsAccuracy.FINE) {
			cr.setAccuracy(Criteria.ACCURACY_FINE);
		} else {
			cr.setAccuracy(Criteria.ACCURACY_COARSE);
		}
		
		// With enabledOnly set to true, only enabled providers are considered; null means none
		// match the criteria.
		String provider = lm.getBestProvider(cr, true);
		
		if (provider == null || "".equals(provider)) {
			PyxisLog.d("PyxisGPS", "No providers available");
			return;
		}
		
		PyxisLog.i("PyxisGPS", "Starting to listen to locations from: " + provider + " every: " + pollingTime + "s");
		try {
			// pollingTime is in seconds, so 30 becomes a 30000 ms minimum interval, combined with
			// a 10 meter minimum distance.
			lm.requestLocationUpdates(provider,
					// configured polling interval
					pollingTime * 1000,
					// 10 meters
					10,
					// listen here
					this, 
					Looper.getMainLooper());
			
			// Set only after registration succeeds, so after a failed request
			// stopListeningToLocation does nothing.
			listeningToGPS = true;
		} catch (IllegalArgumentException iae) {
			PyxisLog.e("PyxisGPS", "Illegal Arugment starting location service" + iae.getMessage());
		} catch (SecurityException se) {
			PyxisLog.e("PyxisGPS", "Error starting location service" + se.getMessage());
		}
	}
	
	@Override
	public synchronized void onLocationChanged(Location newLocation) {
		if (newLocation != null) {
			location = newLocation;
			
			Calendar currentTime = Calendar.getInstance();
			gpsSyncDelta = currentTime.getTimeInMillis() - newLocation.getTime();
		}
		long newTime = newLocation.getTime();
		
		String msg = "Got a new location, now at:[" + newLocation.getLatitude() +
			"] by [" + newLocation.getLongitude() + "]";
		
		//A bit of debugging
		if (lastPositionUpdateTime != 0) {
			// Integer division gives whole seconds between fix times; 65000 ms logs as "after
			// 65s".
			msg += ", after " + ((newTime - lastPositionUpdateTime)/1000) + "s";
		}
		PyxisLog.d("PyxisGPS", msg);
		lastPositionUpdateTime = newTime;
	}
	
	public void stopListeningToLocation() { 
		if (lm != null && listeningToGPS) {
			PyxisLog.d("PyxisGPS", "Unregistering GPS");
			lm.removeUpdates(this); 	
			listeningToGPS = false;
		} 		
	}

	/**
	 * Restarting makes getBestProvider choose again, so listening moves to another enabled
	 * provider, or stops when none remain.
	 */
	public void onProviderDisabled(String provider) {
		PyxisLog.d("PyxisGPS", "Location provider change: " + provider + " disabled.");
		//Gps could be turned off
		startListeningToLocation(); 			
	}

	public void onProviderEnabled(String provider) { 
		PyxisLog.d("PyxisGPS", "Location provider change: " + provider + " enabled");
		startListeningToLocation(); 	
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		PyxisLog.d("PyxisGPS", "Location provider change: " + provider + " now=" + status);
		// Each status report also unregisters and re-registers the listener.
		startListeningToLocation(); 	
	}
	
	/** When requested, gives away the last know location */
	public Location getLocation() { 
		// Null until any fix is found; the field is volatile, so callers on other threads see the
		// latest value written by the callback.
		return location; 
	}
	
	/** gives the last know location for the about screen */
	public Location getLocationForAbout() {
		return getLocation();
	}
	
	public boolean isListeningToGPS() { 
		return listeningToGPS; 
	}
}
