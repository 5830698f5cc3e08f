package com.torbera.JavaOne.common.GPS;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/***
 * 
 * Gets a 1-time only location fix and uses a callback to notify of the result,
 * including a timeout after which the best last known location is returned.
 *
 * Normally you'd just call requestLocationUpdates(...) with a listener which will constantly
 * get fed the location, callback style. But for something like an activity which is only created
 * when it resumes, we need one-time, non-blocking call.
 *
 */
public class InstantGPSListener{
	
	Timer timeoutTimer;
	TimerTask timeoutTask;
	LocationManager lm;
	LocationResult locationResult;
	boolean usingGPS;
	boolean usingNetwork;
	long staleTime;
	private long gpsSyncDelta = 0;//Delta between the time a fix was received and the time of that fix
	
	/**
	 * The callback may receive null when no fix or last known location exists.
	 */
	public abstract static class LocationResult{
		public abstract void gotLocation(Location location);
	}
	
	/**
	 * True when either the GPS or the network provider is enabled; a provider whose check throws
	 * counts as disabled.
	 */
	public static Boolean isDeviceGPSEnabled(){
		boolean gps_enabled = false;
		boolean network_enabled = false;
		LocationManager locationManager = (LocationManager)AppController.getAppContext().getSystemService(Context.LOCATION_SERVICE);
		try{ gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); }catch(Exception ex){}
		try{ network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); }catch(Exception ex){}

		return gps_enabled || network_enabled;
	}
	
	/**
	 * 
	 * @param result - a callback that will get issued when the location event or timeout occurs
	 * @param accuracy - FINE listens to GPS, COARSE to the network (GPS if the network is disabled), LAST_KNOWN returns the best last known location at once
	 * @param waitTimeSeconds - how long to listen (in seconds) for a location change before returning the best last known location
	 * @param goodTimeMilli - stale time (in milliseconds) kept for the last known location lookup
	 * @return false if no suitable provider is enabled
	 */
	public boolean getLocation(LocationResult result, Enums.EGpsAccuracy accuracy, long waitTimeSeconds, long goodTimeMilli){
		// Timer.schedule rejects a negative delay, so negative waits are clamped to 0 and the
		// timeout fires at once.
		if (waitTimeSeconds < 0) { waitTimeSeconds = 0; }
		locationResult = result;
		staleTime = goodTimeMilli;
		if(lm == null){
			lm = (LocationManager) AppController.getAppContext().getSystemService(Context.LOCATION_SERVICE);
		}
		
		// Answers synchronously, before any provider check, so the callback runs before
		// getLocation returns; network fixes are accepted here.
		if (accuracy == Enums.EGpsAccuracy.LAST_KNOWN) {
			Location bestLocation = getBestLastKnownLocation(goodTimeMilli, false);
			locationResult.gotLocation(bestLocation);
			return true;
		}
		
		//exceptions will be thrown if provider is not permitted.
		boolean gps_enabled = false;
		boolean network_enabled = false;
		// A provider whose check throws is treated as disabled.
		try{gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){}
		try{network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){}
		//don't start listeners if no provider is enabled
		
		boolean isReturnImmediate = false;
		usingGPS = false;
		usingNetwork = false;
		
		switch (accuracy) {
		case FINE:
			if (gps_enabled) {
				usingGPS = true;
			} else {
				isReturnImmediate = true;
			}
			break;
		case COARSE:
			if (network_enabled) {
				usingNetwork = true;
			} else {
				// if no network never mind, just use GPS instead
				if (gps_enabled) {
					usingGPS = true;
				} else {
					isReturnImmediate = true;
				}
			}
			break;
		default:
			break;
		}
		
		if (isReturnImmediate){
			return false;
		}
		
		//If neither are enabled then never mind
		if((!usingGPS) && (!usingNetwork)){
			return false;
		}
				
		// Zero minimum time and distance so the first fix is delivered as soon as the provider has
		// one.
		if(usingGPS){
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
		}
		if(usingNetwork){
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
		}
		timeoutTimer = new Timer();
		// The delay is in milliseconds: 30 s gives 30000 ms. The fallback runs on the Timer's own
		// thread, not the thread that delivers fixes.
		timeoutTask = new GetLastLocation();
		timeoutTimer.schedule(timeoutTask, 1000*waitTimeSeconds);
		return true;
	}
	
	/***
	 * fires if the timer completes, and we have to use the best last known position
	 */
	class GetLastLocation extends TimerTask {
		@Override
		public void run() {
			
			// Both listeners are removed whichever was registered, ending the one-shot request.
			lm.removeUpdates(locationListenerGps);
			lm.removeUpdates(locationListenerNetwork);
			
			//No fix arrived in time, so fall back to the best last known location
			Location net_loc = getBestLastKnownLocation(staleTime, usingGPS);
			
			locationResult.gotLocation(net_loc);
		}
	}
	
	/***
	 * 
	 * @param maxTime - stale time in milliseconds (currently not applied)
	 * @param preferFineLocation - if true prefers the GPS location and never returns a network location
	 * @return the best permitted last know location
	 */
	private Location getBestLastKnownLocation(long maxTime, boolean preferFineLocation){
		Location gps_loc = null;
		Location net_loc = null;
		Location retLoc = null;
		// A lookup that throws leaves its own location null.
		try{
			gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}catch(Exception ex){}
		try{
			net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}catch(Exception ex){}
		
		if(gps_loc != null && net_loc != null){
			
			// GPS wins when preferred or strictly newer; equal times (both 5000 ms) return the
			// network fix.
			if(preferFineLocation || gps_loc.getTime() > net_loc.getTime()){
				retLoc = gps_loc;
			}else{
				retLoc = net_loc;
			}
		}
		else if(gps_loc != null) 
			retLoc = gps_loc;
		else if(net_loc != null && !preferFineLocation) 
			retLoc = net_loc;
		else
			retLoc = null;
		
		return retLoc;
	}
	
	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			
			if(location != null){
				Calendar currentTime = Calendar.getInstance();
				// Fix time subtracted from now: a fix stamped 10000 ms received at 10250 ms gives
				// 250.
				gpsSyncDelta = currentTime.getTimeInMillis() - location.getTime();
			}
			
			// Cancelling the timer stops the timeout fallback; both listeners are then removed,
			// ending the one-shot request.
			if (!timeoutTask.cancel()) {
				return;
			}
			timeoutTimer.cancel();
			locationResult.gotLocation(location);
			lm.removeUpdates(this);
			lm.removeUpdates(locationListenerNetwork);
		}
		public void onProviderDisabled(String provider) {
		}
		public void onProviderEnabled(String provider) {
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			
			if(location != null){
				Calendar currentTime = Calendar.getInstance();
				gpsSyncDelta = currentTime.getTimeInMillis() - location.getTime();
			}
			
			if (!timeoutTask.cancel()) {
				return;
			}
			timeoutTimer.cancel();
			locationResult.gotLocation(location);
			lm.removeUpdates(this);
			lm.removeUpdates(locationListenerGps);
		}
		public void onProviderDisabled(String provider) {
		}
		public void onProviderEnabled(String provider) {
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
}
