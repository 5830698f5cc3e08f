package com.torbera.JavaOne.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;

import com.torbera.JavaOne.cache.AppPreferences;
import com.torbera.JavaOne.common.GPS.PollingGPSListener;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.AppProperty;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.data.DataServer;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Singleton, the use is to store information about the device itself, such as the location, model
 * etc.
 *
 */
public class Device extends BroadcastReceiver {
	private static Device _instance = null;
	
	private DisplayMetrics displayMetrics = null;
	/**
	 * -1 means not set up yet; setupScreenSize fills it once.
	 */
	private int screenSize = -1;
	private TelephonyManager tm;
	private ConnectivityManager cm;
	private AtomicReference<String> networkType; //Values are "WIFI", "MOBILE", "", etc...
	private AtomicBoolean backgroundDataAllowed;
	private AtomicBoolean commIsAvailable;
	private Locale locale;
	private String deviceID = null;
	/**
	 * When true, the network getters return values cached by onReceive. When false, they query
	 * ConnectivityManager on every call.
	 */
	private volatile boolean amListeningForUpdates;
	
	
	//Private constructor - use getInstance() to get the instance of the singleton 
	private Device() {
		
	}
	
	/**
	 * Call this to initialize the singleton. 
	 */
	public void init() {
		// The atomics must exist before setBackgroundDataAllowed and setCommAvailbilityAndType
		// run, since both write into them.
		networkType = new AtomicReference<String>("");
		backgroundDataAllowed = new AtomicBoolean(true);
		commIsAvailable = new AtomicBoolean(false);

		// AppController must have its context before the first getInstance call.
		Context appCtx = AppController.getAppContext();
		locale = appCtx.getResources().getConfiguration().locale;
		tm = (TelephonyManager)appCtx.getSystemService(Context.TELEPHONY_SERVICE);
		cm = (ConnectivityManager)appCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		setBackgroundDataAllowed();
		setCommAvailbilityAndType();
		
		if(isUsingGlobalGPS()){
			PollingGPSListener gpsListener = PollingGPSListener.getInstance();
			 gpsListener.init();
			// This flag also gates the cached network getters, so it stays false until
			// startListening registers the receiver.
			amListeningForUpdates = false;
		
		} else {
			PollingGPSListener.getInstance().stopListeningToLocation();
			amListeningForUpdates = false;
		}
	}
	/**
	 * Retrieves an instance of the singleton. 
	 */
	public static final Device getInstance() {
		// Lazily created; init runs only on the first call.
		if(_instance == null) {
			_instance = new Device();
			_instance.init();
		}
		
		return _instance;
	}

	/**
	 * Logging only; no state is changed. Densities other than low, medium and high are logged as
	 * the raw dpi number, e.g. 320.
	 */
	public static final void printDeviceInfo(Context ctx) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		int density = metrics.densityDpi;
	
		switch (density) {
		case DisplayMetrics.DENSITY_LOW:
			Log.i("Pyxis", "The density of this device is: ldpi");
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			Log.i("Pyxis", "The density of this device is: mdpi");
			break;
		case DisplayMetrics.DENSITY_HIGH:
			Log.i("Pyxis", "The density of this device is: hdpi");
			break;
		default:
			Log.i("Pyxis", "The density of this device is: " + density);
			break;
		}
	
		// Density relative to units of 160 dpi (aka 1dp)
		Log.i("Pyxis", "Density scaling factor for images is: " + metrics.density);
	
		// This is the factor that text is scaled by.
		Log.i("Pyxis", "Density scaling factor for fonts is: " + metrics.scaledDensity);
	
		// Physical density of the screen
		Log.i("Pyxis", "Pixel density: " + metrics.xdpi + " x " + metrics.ydpi);
		Log.i("Pyxis", "Screen resolution: " + metrics.widthPixels + " x " + metrics.heightPixels);

		Configuration conf = ctx.getResources().getConfiguration();
		int screenLayout = conf.screenLayout;
		// Keeps only the size bits of screenLayout.
		int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
				
		switch (screenSize) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			Log.i("Pyxis", "Physical screen size is: small");
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			Log.i("Pyxis", "Physical screen size is: normal");
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			Log.i("Pyxis", "Physical screen size is: large");
			break;
		default:
			Log.i("Pyxis", "Physical screen size is: undefined");
			break;
		}
			
		// Keeps only the long/not-long bits of screenLayout.
		int aspectRatio = screenLayout & Configuration.SCREENLAYOUT_LONG_MASK;
			
		switch (aspectRatio) {
		case Configuration.SCREENLAYOUT_LONG_NO:
			Log.i("Pyxis", "Screen aspect ratio is: not long");
			break;
		case Configuration.SCREENLAYOUT_LONG_YES:
			Log.i("Pyxis", "Screen aspect ratio is: long");
			break;
		default:
			Log.i("Pyxis", "Screen aspect ratio is: undefined");
			break;
		}
			
		switch (conf.keyboard) {
		case Configuration.KEYBOARD_NOKEYS:
			Log.i("Pyxis", "Hardware keyboard type is: none");
			break;
		case Configuration.KEYBOARD_QWERTY:
			Log.i("Pyxis", "Hardware keyboard type is: QWERTY");
			break;
		case Configuration.KEYBOARD_12KEY:
			Log.i("Pyxis", "Hardware keyboard type is: 12-key");
			break;
		default:
			Log.i("Pyxis", "Hardware keyboard type is: undefined");
			break;
		}
	
		switch (conf.navigation) {
		case Configuration.NAVIGATION_NONAV:
			Log.i("Pyxis", "Hardware navigation type is: none");
			break;
		case Configuration.NAVIGATION_DPAD:
			Log.i("Pyxis", "Hardware navigation type is: D-pad");
			break;
		case Configuration.NAVIGATION_TRACKBALL:
			Log.i("Pyxis", "Hardware navigation type is: trackball");
			break;
		case Configuration.NAVIGATION_WHEEL:
			Log.i("Pyxis", "Hardware navigation type is: wheel");
			break;
		default:
			Log.i("Pyxis", "Hardware navigation type is: undefined");
			break;
		}
			
		switch (conf.touchscreen) {
		case Configuration.TOUCHSCREEN_NOTOUCH:
			Log.i("Pyxis", "Touchscreen type is: none");
			break;
		case Configuration.TOUCHSCREEN_STYLUS:
			Log.i("Pyxis", "Touchscreen type is: stylus");
			break;
		case Configuration.TOUCHSCREEN_FINGER:
			Log.i("Pyxis", "Touchscreen type is: finger");
			break;
		default:
			Log.i("Pyxis", "Touchscreen type is: undefined");
			break;
		}
			
		Log.i("Pyxis", "We are working with locale " + conf.locale + " on mobile network " + conf.mnc + " in country " + conf.mcc);
	}
	
	/**
	 * Stops the onReceive method from being called. 
	 */
	public synchronized void stopListening(Context ctx){
		// Android throws IllegalArgumentException when the receiver was never registered, so call
		// this only after startListening.
		ctx.unregisterReceiver(this);
		if(amListeningForUpdates){			
			PollingGPSListener.getInstance().stopListeningToLocation();
			amListeningForUpdates = false;
		}
	}
	/**
	 * Registers the broadcast recivers. 
	 */
	public synchronized void startListening(Context ctx){
		IntentFilter iF = new IntentFilter();
		iF.addAction(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
		iF.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		ctx.registerReceiver(this, iF);
		// Set whether or not GPS is used, so the network getters switch to the cached values.
		amListeningForUpdates = true;
		
		if(isUsingGlobalGPS()){			
			PollingGPSListener.getInstance().startListeningToLocation();
		}
	}
	/**
	 * Retrieves the value for the device's model, such as ATRIX, etc...
	 */
	public String getModel() {
		return Build.MODEL;
	}
	/**
	 * Retrieves the screen size category of the device, or -1 if it has not been set up yet.
	 */
	public int getScreenSize() {
		return screenSize;
	}
	
	/**
	 * Only the first call computes the size; later calls, even with another Context, change
	 * nothing.
	 */
	public void setupScreenSize(Context ctx) {
		if(screenSize == -1) {
			Configuration conf = ctx.getResources().getConfiguration();
			int screenLayout = conf.screenLayout;
			screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		}		
	}
	
	/**
	 * Retrieves the name of the cellular network that the device is sitting on.
	 */
	public String getNetworkName() {
		// Null when no TelephonyManager was obtained.
		String networkName = null;

		if(tm != null) {
			networkName = tm.getNetworkOperatorName();
		}
		return networkName;
	}
	
	/**
	 * Held in memory only and not written to preferences. A null or empty value makes getDeviceId
	 * resolve again.
	 */
	public void overrideDeviceIDValue(String deviceIDValue){
		this.deviceID = deviceIDValue;
	}
	
	/** 
	 Retrieves a unique device identifier. This method also 
	 stores the ID in the device preferences in order to reuse it.
	 */
	public String getDeviceId() {
		// Lookup order: the in-memory value, then the "DeviceIDOverride" preference, then
		// "DeviceID", then the telephony device id, then a random UUID.
		String deviceIDInit = "";
		String IDPreferenceName = AppPreferences.DEVICE_ID;
		String IDOverridePreferenceName = AppPreferences.DEVICE_ID_OVERRIDE;
		
		if (deviceID == null || deviceID.length() == 0) {
			AppPreferences devicePrefs = AppPreferences.getInstance(AppPreferences.DEVICE_PREFERENCE_STORE);
			deviceIDInit = devicePrefs.getPreference(IDOverridePreferenceName, null);
			deviceID = deviceIDInit;
			
			if (deviceID == null || deviceID.length() == 0) {
				deviceIDInit = devicePrefs.getPreference(IDPreferenceName, null);
				deviceID = deviceIDInit;	
			}
			
			if( (deviceID == null || deviceID.length() == 0) && tm != null)
				deviceID = tm.getDeviceId();
			
			//Null or empty device ID? then create our own...									
			if(deviceID == null || deviceID.length() == 0 || deviceID.equals("000000000000000"))
				deviceID = UUID.randomUUID().toString();
			

			// deviceIDInit holds the last preference read, so only telephony or UUID values get
			// written to "DeviceID". The override preference is never written here.
			if (!deviceID.equals(deviceIDInit)) {
				devicePrefs.setPreference(new Pair<String, String>(IDPreferenceName, deviceID));
			}
		}

		return deviceID;
	}
	
	/**
	 * Retrieves the type of network, such as WIFI, Mobile, N/A, etc...
	 */
	public String getNetworkType() {
		if (amListeningForUpdates) {
			return this.networkType.get();
		} else {
			this.setCommAvailbilityAndType();
			return this.networkType.get();
		}
	}
	
	/**
	 * The following methods are use to retrieve the screen display metrics to display proper sizes of each element on the screen.
	 */	
	public int getScreenHeight() {
		if (this.displayMetrics == null) {
			Context appCtx = AppController.getAppContext();
			this.initializeDisplayMetrics(appCtx);
		}
		return displayMetrics.heightPixels;
	}

	public int getScreenWidth() {
		if(this.displayMetrics == null) {
			Context appCtx = AppController.getAppContext();
			this.initializeDisplayMetrics(appCtx);
		}
		return displayMetrics.widthPixels;
	}
	
	public DisplayMetrics getDisplayMetrics() {
		if (this.displayMetrics == null) {
			Context appCtx = AppController.getAppContext();
			this.initializeDisplayMetrics(appCtx);
		}
		return this.displayMetrics; 
	}
	
	/**
	 * Call this function to get the display metrics for the device. Note that this method is not required, 
	 * but should be called prior to getting the metrics.
	 */
	public void initializeDisplayMetrics(Context ctx) {
		// Logs device info only on the first initialization. Later calls replace the metrics
		// silently.
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		
		if(displayMetrics == null) {
			printDeviceInfo(ctx);
		}
		this.displayMetrics = metrics;
	}
	
	/**
	 * Retrieves whether or not networks are available so the application can make a request for data. 
	 */
	public boolean isCommAvailable() {
		if (amListeningForUpdates) {
			return this.commIsAvailable.get();
		} else {
			this.setCommAvailbilityAndType();
			return this.commIsAvailable.get();
		}
	}
	
	/**
	 * Is comms allowed while in the background?
	 */
	public boolean isBackgroundCommAllowed() {
		if (amListeningForUpdates) {
			return this.backgroundDataAllowed.get();
		} else {
			this.setBackgroundDataAllowed();
			return this.backgroundDataAllowed.get();
		}
	}

	/**
	 * Handles connectivity and background data setting broadcasts. When the background data setting 
	 * changes, the cache service is restarted.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// A null action matches neither branch and is ignored.
		if(ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(action)) {
			this.setCommAvailbilityAndType();
		
		} else if(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED.equalsIgnoreCase(action)) {
			this.setBackgroundDataAllowed();
			// The cache service restarts on every change of the setting, whether data became
			// allowed or not.
			AppController.getInstance().stopCacheService();
			AppController.getInstance().startCacheService();
		}
	}

	/**
	 * Updates whether a network connection is available and the type of the active network. 
	 * The DataServer is notified when a connection is available.
	 */
	private void setCommAvailbilityAndType() {
		NetworkInfo ni = null;
		if(cm != null) {
			ni = cm.getActiveNetworkInfo();
		}
		// Available only when an active network exists and reports connected.
		this.commIsAvailable.set(ni != null && ni.isConnected());
		// With no active network the previous type, e.g. "WIFI", is kept, so check commIsAvailable
		// rather than the type.
		if(ni != null) {
			this.networkType.set(ni.getTypeName());
		}
		// Called on every check that finds a connection, not only on a change.
		if(this.commIsAvailable.get()) {
			DataServer.Instance().notifyConnected();
		}
	}

	/**
	 * Determines if it is allowed to send or recieve data while in a background state. 
	 */
	private void setBackgroundDataAllowed() {
		// Without ConnectivityManager, background data counts as allowed.
		if(cm != null) {
			this.backgroundDataAllowed.set(cm.getBackgroundDataSetting());
		}else {
			this.backgroundDataAllowed.set(true);
		}
	}

	/**
	 * Retrieves the device's locale.
	 */
	public Locale getLocale(){
		return this.locale;		
	}

	/**
	 * Retrieves the latitude value which is used for Locations and GPS awareness. 
	 */
	public double getLatitude() {
		// Needs a location to be present; getGPSCoords and getLocation are the variants that
		// return null instead.
		Location l = PollingGPSListener.getInstance().getLocation(); 
		return l.getLatitude();
	}
	
	/**
	 * Retrieves the longitude value which is used for Locations and GPS awareness.
	 */
	public double getLongitude() {
		Location l = PollingGPSListener.getInstance().getLocation(); 
		return l.getLongitude();
	}
	
	/**
	 * Determines the time when the position of the device was updated. 
	 */
	public long getPositionUpdateTime() {
		Location l = PollingGPSListener.getInstance().getLocation(); 
		return l.getTime();
	}
	
	/**
	 * Should the pos values (lat/lng) be using GPS, or are they set by the page?
	 */
	public boolean isUsingGlobalGPS(){
		// Any value that does not convert to DISABLE_GPS counts as GPS enabled.
		String gpsAccString = DBConfig.getInstance().getAppPropertyString(AppProperty.GPS_LOCATION_ENABLED);
		Enums.EGpsAccuracy gpsAccuracy = Enums.EGpsAccuracy.convert(gpsAccString);
		return gpsAccuracy != Enums.EGpsAccuracy.DISABLE_GPS;
	}
	
	/**
	 * Returns an Object Array, which contains the lattitude, longitude, and timestamp
	 */
	public Object[] getGPSCoords(){
		// Null when GPS is disabled or no location exists. Otherwise the array holds boxed
		// latitude, longitude and time, in that order.
		Object[] retVal = null;
		if(isUsingGlobalGPS()){
			Location l = PollingGPSListener.getInstance().getLocation();
			if(l != null)
				retVal = new Object[] {l.getLatitude(), l.getLongitude(), l.getTime()}; 
		}
		return retVal;
	}
	
	/**
	 * Returns the location - or null if GPS not configured for global use
	 */
	public Location getLocation(){
		return isUsingGlobalGPS() ? PollingGPSListener.getInstance().getLocation() : null;		
	}
}
