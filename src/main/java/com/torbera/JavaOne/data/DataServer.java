package com.torbera.JavaOne.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;
import android.util.Pair;

import com.torbera.JavaOne.cache.AppPreferences;
import com.torbera.JavaOne.cache.DSResponseCacheManager;
import com.torbera.JavaOne.common.Device;
import com.torbera.JavaOne.common.ErrorMessage;
import com.torbera.JavaOne.common.User;
import com.torbera.JavaOne.communications.CommManager;
import com.torbera.JavaOne.communications.DataSyncCommunicable;
import com.torbera.JavaOne.communications.ICommunicable;
import com.torbera.JavaOne.communications.ILocalDataCommunicable;
import com.torbera.JavaOne.communications.LogoutCommunicable;
import com.torbera.JavaOne.config.BaseConfig;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.AppProperty;
import com.torbera.JavaOne.configobjects.ArrayConfigCollection;
import com.torbera.JavaOne.configobjects.Choice;
import com.torbera.JavaOne.configobjects.ChoiceList;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.Entity;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.constant.Enums.EAuthType;
import com.torbera.JavaOne.constant.Enums.ECachePolicy;
import com.torbera.JavaOne.constant.Enums.ECacheType;
import com.torbera.JavaOne.constant.Enums.EControlType;
import com.torbera.JavaOne.constant.Enums.EDataBehavior;
import com.torbera.JavaOne.constant.Enums.EDataDirection;
import com.torbera.JavaOne.constant.Enums.EEditableType;
import com.torbera.JavaOne.constant.Enums.EListBuilderChangeType;
import com.torbera.JavaOne.constant.Enums.ELocalAuthMode;
import com.torbera.JavaOne.constant.Enums.EMessagePriority;
import com.torbera.JavaOne.constant.Enums.ERequestType;
import com.torbera.JavaOne.constant.Enums.EUploadMode;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.DataTableColumn;
import com.torbera.JavaOne.datatable.DataTableRow;
import com.torbera.JavaOne.sqlite.QueryAndBinds;
import com.torbera.JavaOne.sqlite.SQLiteHelper;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.ui.views.LocalDataRequest;
import com.torbera.JavaOne.ui.views.LoginView;
import com.torbera.JavaOne.util.Profiler;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;
import com.torbera.JavaOne.util.mpTime;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Singleton that is the main bridge to the web server, and local data cache/DB.
 */
public class DataServer {

	/** Tag used for logging. */
	private static final String LOG_TAG = "Pyxis";

	/** The Current DataServer instance. */
	private static DataServer currentServer;
	/** Data Sync Variables. */
	private static boolean snapshotInProgress;
	private static Enums.ESnapshotActionType snapshotActionType;
	private ScheduledFuture<?> snapshotScheduledRunnable = null;
	private boolean snapshotIntervalAttemptedWhileOutOfCoverage = false;
	/**
	 * Listeners waiting for the current snapshot to end, guarded by the class lock.
	 */
	private static ArrayList<IDataSyncListener> snapshotListners;
	/**
	 * Word boundaries and case-insensitive matching: "where" matches, "NOWHERE" does not.
	 */
	private static final Pattern WHERE_PATTERN = Pattern.compile("\\bWHERE\\b",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern GROUP_PATTERN = Pattern.compile("\\b(GROUP)\\b",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern ORDER_PATTERN = Pattern.compile("\\b(ORDER)\\b",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern LIMIT_PATTERN = Pattern.compile("\\b(LIMIT)\\b",
			Pattern.CASE_INSENSITIVE);

	private static Profiler myProfiler;

	/** The one and only SQL WHERE token. */
	private static final String WHERE_TOKEN = "WHERE";

	/** Whether the EULA acceptance should be sent with requests. */
	private static boolean sendEulaResponse = false;

	/** Names of the possible configuration sections. */
	private static final String[] CONFIG_SECTION_NAMES = { 
		"AppPropertyConfig", 
		"ScreenConfig", 
		"ViewConfig", 
		"EntityConfig",
		"MenuConfig", 
		"ControlConfig", 
		"ChoiceListConfig", 
		"BannerConfig", 
		"AboutImageConfig", 
		"TitleBackgroundImageConfig",
		"WordmarkConfig", 
		"StyleConfig", 
		"TitleIconConfig", 
		"GraphicalNavConfig", 
		"BinaryResourceConfig", 
		"GraphicalNavSelectionConfig", 
		"GlobalScriptConfig", 
		"EventScriptConfig" 
							};
	
	/** Date and Time of most recent successful snapshot. */
	private static Calendar snapshotDateTime = null;
	
	/**
	 * Maps a table name to the time of its last local write. Hashtable methods are synchronized,
	 * so executor threads can write entries while other threads read them.
	 */
	public static Hashtable<String, Date> updatedEntityTimes = new Hashtable<String, Date>();
	
	/** Whether a data sync upload is in transaction. */
	private static boolean syncUploadInTransaction = false;
	
	/**
	 * Constructor for the server, but made private to only allow one instance
	 * per application.
	 */
	private DataServer() {

	}

	/**
	 * Returns the current instance of server.
	 * 
	 * @return The server instance
	 */
	public static DataServer Instance() {
		// Created and initialised on the first call; init also starts the communication manager.
		if (null == currentServer) {
			currentServer = new DataServer();
			currentServer.init();
		}

		return currentServer;
	}

	private DSResponseCacheManager cacheMgr;
	private CommManager commMgr;

	@SuppressWarnings("nls")
	private void init() {
		cacheMgr = DSResponseCacheManager.Instance();
		commMgr = getCommManager();
		
		myProfiler = new Profiler();
	}
	
	@SuppressWarnings("nls")
    public DataServerRequest createRequest(String requestedService, ERequestType type, EDataDirection direction, EMessagePriority priority, ECachePolicy cachePolicy, boolean forceRefresh, boolean persistResponse, boolean isImage, ICommunicable requestor) {
        return new DataServerRequest(requestedService, type, direction, priority, cachePolicy, forceRefresh, persistResponse, isImage, requestor);
	}
	
	/**
	 * Logs the user out of the server.
	 */
	@SuppressWarnings("nls")
	public void logoutUser(LogoutCommunicable caller) {
		// With local auth ALWAYS, no logoff request is sent at all. Logoff does not check guest
		// access: PROPRIETARY and INTEGRATED always use the custom page.
		final ELocalAuthMode localAuthMode = ELocalAuthMode.convert(DBConfig.getInstance().getAppPropertyString(AppProperty.LOCAL_AUTH_MODE));
		if (localAuthMode != ELocalAuthMode.ALWAYS) {
            String loginURL = "mp_login.aspx"; // NON-NLS
            if (BaseConfig.getAuthType() == EAuthType.PROPRIETARY || BaseConfig.getAuthType() == EAuthType.INTEGRATED) {
                loginURL = "mp_CustomLogin.aspx"; // NON-NLS
            }

            // forceRefresh with NO_CACHE, so logoff is never answered from the cache.
            final DataServerRequest request = createRequest(loginURL, ERequestType.LOGIN, EDataDirection.DOWN, EMessagePriority.USER, ECachePolicy.NO_CACHE, true, false, false, caller);
            request.addRequestParam("AppID", BaseConfig.getAppID());
            request.addRequestParam("logoff", "true"); // NON-NLS
            request.addRequestParam("Version", BaseConfig.getClientVersion());

	    	final DataServerResponse response = new LoginResponse(request, true);
	    	MessageEnvelope envelope = new MessageEnvelope(request, response);
	    	getData(envelope);
		}
	}
	
	@SuppressWarnings("nls")
    public void loginUser(String userName, String password, LoginView caller, boolean isGuestAccess) {
        //Re-initialize the user with new values
        User user = User.Current();
        user.ReInitialize(userName, password);

        String loginURL = "mp_login.aspx";

        // Guest access under PROPRIETARY auth uses the standard login page; INTEGRATED always uses
        // the custom one.
        if((BaseConfig.getAuthType() == EAuthType.PROPRIETARY && !isGuestAccess) || BaseConfig.getAuthType() == EAuthType.INTEGRATED) {
            loginURL = "mp_CustomLogin.aspx";
        }

        final DataServerRequest request = createRequest(loginURL, ERequestType.LOGIN, EDataDirection.DOWN, EMessagePriority.USER, ECachePolicy.NO_CACHE, false, true, false, caller);
        
        //Account for Local Auth
        UpdateRequestForLocalAuth(request);
        
        BaseActivity currentActivity = caller.getActivity();

        //attach user params
        if(user.getPassword() != null && user.getPassword().length() > 0 && !isGuestAccess) {
            // The password is sent only when it is non-empty and this is not guest access, and
            // always in encrypted form.
            request.addRequestParam("Password", user.getEncryptedPassword());
        }

        //attach developer params
        request.addRequestParam("AppID", BaseConfig.getAppID());
        request.addRequestParam("Version", BaseConfig.getClientVersion());

        //attach device info params
        request.addRequestParam("Height", currentActivity.getAbsoluteHeight());
        request.addRequestParam("Width", currentActivity.getAbsoluteWidth());
        request.addRequestParam("devModel", android.os.Build.MODEL);
        request.addRequestParam("Locale", BaseConfig.getLocaleString());
        request.addRequestParam("OSVersion", android.os.Build.VERSION.RELEASE);
        // Raw offset in milliseconds, excluding daylight saving; e.g. a zone five hours behind UTC
        // sends -18000000. UseDaylightTime below reports whether the zone has daylight saving at
        // all.
        request.addRequestParam("TimezoneOffset", TimeZone.getDefault().getRawOffset());

        // Runs before isPackagedConfig is read, both here and in the timestamp check below.
        DBConfig.getInstance().determineIfPackageConfig();

        if(DBConfig.getInstance().isPackagedConfig()){   	
            request.addRequestParam("packagedConfig", "true");
            request.addRequestParam("ConfigVersion", DBConfig.getInstance().getAppPropertyString(AppProperty.CONFIG_VERSION));
        }
        else
        {
            request.addRequestParam("packagedConfig", "false");
        }
        String useDayLightSavings;
        if ( TimeZone.getDefault().getDSTSavings() > 0 ) {
            useDayLightSavings = "1";
        } else {
            useDayLightSavings = "0";
        }
        
        request.addRequestParam("UseDaylightTime", useDayLightSavings);
        
        Device device = Device.getInstance();
        
        request.addRequestParam("NetworkName", device.getNetworkName());
        request.addRequestParam("NetworkType", device.getNetworkType());
        request.addRequestParam("DeviceID", Device.getInstance().getDeviceId());
        request.addRequestParam("sec", getConfigSectionNames());
        
        if(!DBConfig.getInstance().isPackagedConfig())
        {
        	insertConfigTimestampString(request);
        }
        
        // A screen size above 2 sends idiom 1; anything else sends 2.
        if (Device.getInstance().getScreenSize() > 2) {
            request.addRequestParam("idiom", 1);
        } else {
            request.addRequestParam("idiom", 2);
        }
        if(DBConfig.getInstance().getAppPropertyBoolean(AppProperty.GUEST_ACCESS_ENABLED) && isGuestAccess)
        request.addRequestParam("GuestAccess", "1");

        final DataServerResponse response = new LoginResponse(request, false);
		MessageEnvelope envelope = new MessageEnvelope(request, response);
    	getData(envelope);
    }
	
	public void getConfiguration(boolean newConfig, ICommunicable caller){
		final BaseActivity currentActivity = ScreenFlowManager.getInstance().getCurrentActivity();
		final DataServerRequest request = createRequest("mpc_getConfig.aspx", ERequestType.CONFIG, EDataDirection.DOWN, EMessagePriority.USER, ECachePolicy.NO_CACHE, true, false, false, caller);
		request.addRequestParam("sec", getConfigSectionNames());
		
		DBConfig.getInstance().determineIfPackageConfig();
		
		// Section timestamps are left out for a new config and for a packaged config.
		if(!newConfig && !DBConfig.getInstance().isPackagedConfig())
        {
        	insertConfigTimestampString(request);
        }
		
		request.addRequestParam("CanReorient", "true");
		
		if(DBConfig.getInstance().isPackagedConfig())
        {        	
        	request.addRequestParam("packagedConfig", "true");
        	request.addRequestParam("ConfigVersion", DBConfig.getInstance().getAppPropertyString(AppProperty.CONFIG_VERSION));
        }
        else
        {
            request.addRequestParam("packagedConfig", "false");
        }
		
		if (Device.getInstance().getScreenSize() > 2) {
			request.addRequestParam("idiom", 1);
		} else {
			request.addRequestParam("idiom", 2);
		}
		request.addRequestParam("Height", currentActivity.getAbsoluteHeight());
        request.addRequestParam("Width", currentActivity.getAbsoluteWidth());

		final DataServerResponse response = new ConfigResponse(newConfig);
		MessageEnvelope envelope = new MessageEnvelope(request, response);
    	getData(envelope);
	}

	/**
	 * Performs an asynchronous web service call to synchronize data between the device and server.
	 * 
	 * @param caller The requestor that will receive the response.
	 * @return True if the sync has started, otherwise false.
	 */
	@SuppressWarnings("nls")
	public boolean syncData(DataSyncCommunicable caller) {
		boolean syncStarted = false;
		
		// A zero snapshot interval blocks every non-manual snapshot but still lets a manual one
		// run. Pending or failed uploads also block the sync, so local changes are not overwritten
		// before they are sent.
		if (DBConfig.getInstance().getAppPropertyLong(AppProperty.SNAPSHOT_TIMER_INTERVAL) == 0 &&
				caller.getSnapshotActionType() != Enums.ESnapshotActionType.MANUAL) {
			// Don't allow an automatic snapshot when the interval is empty
			PyxisLog.v(LOG_TAG, "Ignore Data Sync Request - Disabled."); //NonNls
		} else if (isSnapshotInProgress()) {
			PyxisLog.v(LOG_TAG, "Ignore Data Sync Request - already running."); //NonNls
		} else if (getCommManager().areFailedOrPendingUploads()) {
			PyxisLog.v(LOG_TAG, "Ignore Data Sync Request - pending or failed uploads."); //NonNls
		} else {
			// Marked as started before the request goes out, so a second call sees the snapshot as
			// in progress.
			setSnapshotStarted(caller.getSnapshotActionType());
			final DataServerRequest request = createRequest("mp_dataSync.aspx", ERequestType.DATA_SYNC, EDataDirection.DOWN, EMessagePriority.USER, ECachePolicy.NO_CACHE, true, false, false, caller);
			// Each local table's version is sent as "pyx_<TableName>"; e.g. table Orders at
			// version "12" adds pyx_Orders=12. Without a local database the metadata is null and
			// no versions are sent.
			final DataTable metadata = getDataSyncMetaData();
			if (null != metadata) {
				for(int rowIndex = 0; rowIndex < metadata.getRowCount(); rowIndex++) {
					final String tableName = metadata.getRow(rowIndex).getValue("TableName");
					final String versionString = metadata.getRow(rowIndex).getValue("VersionString");
					request.addRequestParam("pyx_" + tableName, versionString);
				}
			}
			final DataServerResponse response = new DataSyncResponse();
			MessageEnvelope envelope = new MessageEnvelope(request, response);
	    	getData(envelope);
	    	// True only when a request was submitted. snapshot() relies on false to clear the
	    	// startup loading flag.
	    	syncStarted = true;
		}
		
		return syncStarted;
	}

	/** 
	 * Returns whether or not a snapshot is currently in progress.
	 * 
	 * @return True if a snapshot is in progress, false otherwise.
	 */
	public static final synchronized boolean isSnapshotInProgress() {
		return snapshotInProgress;
	}
	
	/**
	 * Returns whether or not the client needs to wait for the
	 * snapshot to finish (i.e. there is no local data). 
	 * 
	 * @return True if we should wait for the snapshot, false otherwise.
	 */
	public static final synchronized boolean shouldWaitForSnapshot() {
		return !localDataExists();
	}
	
	/**
	 * Returns whether or not the currently running snapshot was manually started;
	 * 
	 * @return True if the current snapshot was started by the user, false otherwise.
	 */
	public static final synchronized boolean isManualSnapshot() {
		// The action type is not reset when a snapshot ends, so this and isStartupSnapshot are
		// meaningful only while isSnapshotInProgress is true.
		return (snapshotActionType == Enums.ESnapshotActionType.MANUAL);
	}
	
	/**
	 * Returns whether we are just waiting for startup data.
	 * 
	 * @return True if the current snapshot was started by the app
	 * when launched, false otherwise.
	 */
	public static final synchronized boolean isStartupSnapshot() {
		return (snapshotActionType == Enums.ESnapshotActionType.STARTUP);
	}
	

	/**
	 *  Retrieves the most recent snapshot date and time.
	 *  
	 * @return The most recent snapshot date and time, or null if no snapshot has been
	 * successfully performed.
	 */
	public static final synchronized Calendar getSnapshotDateTime(){
		return snapshotDateTime;
	}

	/** 
	 * Set the internal flag the snapshot is in progress.
	 * 
	 * @param snapshotActionType Describes the action type that started
	 *        the snapshot.
	 */
	public static final synchronized void setSnapshotStarted(Enums.ESnapshotActionType snapshotActionType) {
		// If a snapshot is not in progress, we allow setting the action type. 
		// This keeps a UI action from being hidden if another snapshot 
		// interval occurs while the first one is still in progress.
		if(!snapshotInProgress)
		{
		    DataServer.snapshotActionType = snapshotActionType;
		}
		snapshotInProgress = true;
	}

	/**
	 * Set the snapshot complete flag. 
	 * 
	 * All registered listeners are informed in the order they were registered
	 * and removed after calling them. 
	 * 
	 * @param success Whether the snapshot operation succeeded or not.
	 */
	public static final synchronized void setSnapshotEnded(boolean success) {
		// Listeners are copied and the list cleared before any is called. A listener that
		// registers again during its callback therefore waits for the next snapshot. Only a
		// successful snapshot stores the time and resets the timer; a failure keeps the current
		// schedule.
		snapshotInProgress = false;
		
		if (null != snapshotListners) {
			ArrayList<IDataSyncListener> tempArray = new ArrayList<IDataSyncListener>(snapshotListners);
			snapshotListners.clear();
			
			for (IDataSyncListener listener : tempArray) {
				// Listeners run while the class lock is held, so they must not wait on another
				// thread that needs that lock.
				listener.onDataSyncEnded(success);
			}
		}

		if(success)
		{
			snapshotDateTime = Calendar.getInstance();
		    
		    // Cache this date/time in the prefs
			AppPreferences prefStore = AppPreferences.getInstance("AuthPreference");
		    // Stored as epoch milliseconds; scheduleSnapshot reads it back after a restart.
		    prefStore.setPreference(new Pair<String, String>("SnapshotTimestamp", String.valueOf(snapshotDateTime.getTimeInMillis())));
			
			// Setup the timer for next snapshot
	    	Instance().scheduleSnapshot(Enums.ESnapshotScheduleType.RESET);
		}
	}
	
	/**
	 * Start a snapshot (i.e. data sync) if no other data sync is already running. 
	 * 
	 * @param snapshotActionType Describes the action type that started
	 *        the snapshot.
	 */
	public void snapshot(Enums.ESnapshotActionType snapshotActionType) {
		// Locks the class object, the same lock the static synchronized snapshot methods use. The
		// in-progress check and setSnapshotStarted inside syncData therefore cannot be split by
		// another thread.
		synchronized (getClass()) 
		{   	
			if(!isSnapshotInProgress())
		    {
				boolean dataSyncRequested = syncData( new DataSyncCommunicable(snapshotActionType, localDataExists()));
			
		    	//If the dataSync request was never actually made,
		    	//then we need to unset the Loading flag.
		    	if(!dataSyncRequested && ScreenFlowManager.isStartupLoadInProgress())
		    	{
		    		ScreenFlowManager.setStartupLoadInProgress(false);
		    	}
		    }    
			else 
			{
				PyxisLog.v(LOG_TAG, "Ignore Data Sync Request - already running."); //NonNls
			}
		}
	}
	
	
    /**
     * Synchronized method that clears the file database and sync timestamp
     */
    public synchronized void removeSyncDatabase() {
    	final Context context = AppController.getAppContext();
    	final String fullpath = getDatabaseFullName();
    	final File file = new File(fullpath);
    	
    	// Release the file handle so we can delete the DB.
    	SQLiteHelper.releaseInstance("PyxisData.db");
    	
    	// The timestamp is cleared only if the file existed; the helper instance is released
    	// either way.
    	if (file.exists()) {
	    	// Delete the file system data.
	    	context.deleteFile("PyxisData.db");
	    	// Clear stored values for the timestamp
	    	clearSyncTimestamp();
    	}
    }

    /**
     * Clears the sync timestamp from the preferences and in memory
     */
    public synchronized void clearSyncTimestamp() {
    	// Clear the values from the class
    	snapshotDateTime = null;
    	
    	// Clear the values from preferences
    	AppPreferences.getInstance("AuthPreference").removePreference("SnapshotTimestamp");
    }
    
    /**
     * Synchronized method that drops the temp database
     */
    public synchronized void removeTempSyncDatabase() {
    	final Context context = AppController.getAppContext();
    	final String fullpath = getTempDatabaseFullName();
    	final File file = new File(fullpath);

    	// Release the file handle so we can delete the DB.
    	SQLiteHelper.releaseInstance("PyxisTempData.db");
    	
    	if (file.exists()) {
	    	// Delete the file system data.
	    	context.deleteFile("PyxisTempData.db");
    	}
    }
    
    /** 
     * Get the full path to the data sync database.
     * 
     * @return the full path to the data sync database.
     */
    public String getDatabaseFullName() {
    	// The location is concatenated without a separator, so it must end with one.
    	return SQLiteHelper.getOSDatabaseLocation() + "PyxisData.db";
    }

    /** 
     * Get the full path to the temp database used for sync.
     * 
     * @return the full path to the temp database.
     */
    public String getTempDatabaseFullName() {
    	return SQLiteHelper.getOSDatabaseLocation() + "PyxisTempData.db";
    }	
    
	
	/**
	 * Starts and/or resets/restarts the snapshot timer. Based on property value
	 * for snapshot interval.
	 * 
	 * @param scheduleType 
	 * 	Reset schedules the next run one full interval from now.
	 * <p>
	 * 	Now schedules the next run immediately, regardless of the interval.
	 */
	public void scheduleSnapshot(Enums.ESnapshotScheduleType scheduleType) {
		// Grab interval in minutes
		long interval = DBConfig.getInstance().getAppPropertyLong(AppProperty.SNAPSHOT_TIMER_INTERVAL);

		// If the interval is empty the snapshot will not occur
		// Otherwise it will do a snapshot at the specified interval
		if (interval >= 1)
		{
		    // An interval below 1 schedules nothing and leaves any existing timer running. When
		    // out of coverage, the task only sets a flag; notifyConnected uses that flag to run a
		    // snapshot once the connection returns.
		    Runnable runnable = new Runnable() {
		    	public void run() {
		    		try {
		    			if (Device.getInstance().isCommAvailable()){
							// PERFORM SYNC
							PyxisLog.v(LOG_TAG, "Timer: Running Data Sync Task");
							DataServer.Instance().snapshot(Enums.ESnapshotActionType.INTERVAL);
		    			} else {
		    				// Skipping data sync attempt, out of coverage
		    				PyxisLog.v(LOG_TAG, "Timer: Skipping Data Sync Task - out of coverage.");
		    				snapshotIntervalAttemptedWhileOutOfCoverage = true;
		    			}
		    		} catch (Exception e) {
		    			// If the timer task throws an exception, timer will die, so
		    			// catch all exceptions and log.
		    			PyxisLog.e(LOG_TAG, "Data Sync task failed.", e); //NonNls
		    		}
		    	}
		    };

			// Convert minutes to seconds...
			interval *= 60;
			// The interval is now in seconds, e.g. 15 minutes becomes 900. NOW starts at once,
			// RESET waits one full interval, and any other type waits for whatever remains of the
			// interval since the last snapshot.
			long startAfter = 0;
			
			// Determine timer startup delay and interval
			if (scheduleType == Enums.ESnapshotScheduleType.NOW){

				startAfter = 0;
				
			} else if (scheduleType == Enums.ESnapshotScheduleType.RESET) {
				startAfter = interval;
				
			} else {
			    // Check if snapshotDateTime is already populated,
			    // otherwise retrieve snapshotDateTime if it's existing
			    if(snapshotDateTime == null)
			    {
			        // After a restart, the last snapshot time is read back from preferences, where
			        // setSnapshotEnded stores it as epoch milliseconds. With no stored time the
			        // difference stays 0, so the first run waits a full interval.
			        AppPreferences prefStore = AppPreferences.getInstance(
			        		"AuthPreference");
				    long snapshotTimeInMills = Utilities.longValue(prefStore.getPreference("SnapshotTimestamp", String.valueOf(0)));
				    
			        long differenceInSeconds = 0;
			        
				    if(snapshotTimeInMills > 0)
				    {
				    	Calendar cal = Calendar.getInstance();
				    	cal.setTimeInMillis(snapshotTimeInMills);
				    	cal.setTimeZone(TimeZone.getDefault());		
				    	
				    	snapshotDateTime = cal;
				    	
				    	differenceInSeconds = ((Calendar.getInstance().getTimeInMillis() - snapshotDateTime.getTimeInMillis())/1000);
				    	
				    }
	
					// Example: with a 900 second interval and the last snapshot 600 seconds ago,
					// the first run starts in 300 seconds. If it was 1000 seconds ago, it starts
					// at once.
					if (differenceInSeconds > interval)
					{
					    //Otherwise use 0
					    startAfter = 0;
					} else {
						// Is set to varying values based on when the last snapshot ran.
						startAfter = (interval-differenceInSeconds);						
					}
			    }
			    else
			    {
			        // Calculate the snapshot time difference
			        if(snapshotScheduledRunnable == null || snapshotScheduledRunnable.isCancelled()){
    				    // Recomputed only when no timer is live. A live schedule is kept, so
    				    // repeated calls do not push the next run back.
    				    long differenceInSeconds = ((Calendar.getInstance().getTimeInMillis() - snapshotDateTime.getTimeInMillis())/1000);

    					if (differenceInSeconds > interval){
    					    //Otherwise use 0
    					    startAfter = 0;
    					} else {
    						// Is set to varying values based on when the last snapshot ran.
    						startAfter = (interval-differenceInSeconds);	
    					}
			        }
			        else
			        {
			            return;
			        }
			    }
			}
			
			PyxisLog.d(LOG_TAG, String.format("Data Sync: Schedule. Start %s, Interval %s.", String.valueOf(startAfter), String.valueOf(interval)));
			
			// cancel(false) lets a run already executing finish; only later runs are stopped.
			if (null != snapshotScheduledRunnable) {
				snapshotScheduledRunnable.cancel(false);
			}

			// Runs repeat every interval from the start. A run that lands while a snapshot is in
			// progress is ignored by snapshot().
			snapshotScheduledRunnable = AppController.getPublicScheduledExecutor().scheduleAtFixedRate(runnable, startAfter, interval, TimeUnit.SECONDS);
		}
	}	

	
	/***
	 * Updates the server call for the current user preference settings.
	 */
	@SuppressWarnings("nls")
	public void setUserPreference(HashMap<String, String> values, ICommunicable caller) {
		DataServerRequest request = createRequest("mp_setUserPreferences.aspx", ERequestType.SET_USER_PREFS, EDataDirection.UP, EMessagePriority.USER, ECachePolicy.NO_CACHE, false, false, false, caller);
		
		//attach params
		if (null != values) {
			for (java.util.Map.Entry<String, String> ent : values.entrySet()) {
				request.addRequestParam(ent.getKey(), ent.getValue());
		    }
		}

		DataServerResponse response = new DataResponse();
		MessageEnvelope envelope = new MessageEnvelope(request, response);
    	getData(envelope);
	}

    /**
     * Create the appropriate response object for the incoming request.
     * 
     * @param request The request object for which a response is needed.
     * @param isImage Whether the request if for an image or not.
     * @param isAsync Whether the request is for an asynchronous image.
     * @return The response object.
     */
    public DataServerResponse createDataResponse(final DataServerRequest request, boolean isImage,
    											 boolean isAsync) {
    	DataServerResponse response = null;
    	// Async takes precedence over image when both are set.
    	if (isAsync) {
            response = new AsyncImageResponse(request);
    	} else if (isImage) {
            response = new ImageResponse(request);
    	} else {
    		response = new DataResponse(request);
    	}
        
        return response;
    }

	
    /**
     * Uploads and stores locally on the device
     * 
     * @param screenConfig - The screen entity for the upload
     * @param viewConfig - The view to upload
     * @param title - The title for the screen.
     * @param icon - The icon for the menu.
     * @param uploadIntent - The Intent containing the upload data.
     * @param pushMessageTag - The tag passed along with the message envelope.
     * @param params - Part of the parameters sent on the upload request.
     * @param values - Part of the parameters sent on the upload request.
     * @param postData - The parameters to be posted.
     * @param isAuth - Whether this upload is an authentication upload.
     * @param location - The current location.
     * @param caller - The object that initiated the request.
     * @param isFromUploadStatus - Upload is initiated from upload status screen
     */
	public void uploadData(final Screen screenConfig, final ViewConfig viewConfig, final String title, final byte[] icon, Intent uploadIntent, 
			String pushMessageTag, HashMap<String, String> params, final HashMap<String, String> values,final HashMap<String, String> postData, 
			final boolean isAuth, final Location location, ILocalDataCommunicable caller, boolean isFromUploadStatus)
	{
	    boolean persistResponse = false;
	    EUploadMode uploadMode = viewConfig.getUploadMode();
	    String requestURL = "mdmController.aspx";
	    
	    if (isAuth)
	    {
	        requestURL = "mp_ContentAuth.aspx";
	    }
	    
	    // Local-data screens are written to the local database on this thread before the upload is
	    // queued. The upload still goes to the server afterwards.
	    if (screenConfig.getDataBehavior() == EDataBehavior.LOCAL || screenConfig.getDataBehavior() == EDataBehavior.PREFILL_AND_LOCAL)
	    {
	        //Local DB influenced request
	        
	        //Prevent uploading local while a snapshot is in progress.
    		if (DataServer.isSnapshotInProgress()) {
    			caller.onLocalDataError(AppController.getString(R.string.snapshot_in_progress_cant_save));
    			return;
    		}
    		
	        InsertOrUpdateOutput output = this.insertOrUpdate(screenConfig, viewConfig, params, values, postData, location, caller, isFromUploadStatus);
	        // params is replaced by the map the local write used, with "_old" entries removed for
	        // resubmitted inserts.
	        params = output.getParams();
	        
	        //Apply changes made locally but not yet uploaded
	        Iterator<Entry<String, String>> iterator = output.getUploadValueReplacements().entrySet().iterator();
	        // Replacements, such as a list-builder value with generated keys, overwrite only keys
	        // already present in values or postData.
	        while(iterator.hasNext()) {
	            Entry<String, String> replaceItem = iterator.next();
	            
	            if(values != null && values.containsKey(replaceItem.getKey()))
	            {
	                values.put(replaceItem.getKey(), replaceItem.getValue());
	            }
	            if(postData != null && postData.containsKey(replaceItem.getKey()))
	            {
	                postData.put(replaceItem.getKey(), replaceItem.getValue());
	            }
	        }
	        
	        //Apply additions made locally but not yet uploaded (e.g. adding a newly generated primary key)
	        iterator = output.getUploadValueAdditions().entrySet().iterator();
	        while(iterator.hasNext()) {
	            Entry<String, String> addItem = iterator.next();
	            
	            // Additions, such as a generated primary key, always go into values, so values
	            // must not be null when a key is generated. They are removed from postData so the
	            // key is sent once, as a query parameter.
	            values.put(addItem.getKey(), addItem.getValue());
	            if(postData != null && postData.containsKey(addItem.getKey()))
                {
                    postData.remove(addItem.getKey());
                }
	        }
	        
	        // A local failure is reported only after the maps are updated, and no server request
	        // is made.
	        if (!output.isSuccess())
	        {
	            caller.onLocalDataError(null);
	            return;
	        }
	    }
	    
		final DataServerRequest request = createRequest(requestURL, convertUploadModeToRequestType(uploadMode), EDataDirection.UP, EMessagePriority.UPLOAD, ECachePolicy.NO_CACHE, true, persistResponse, false, caller);
		request.setTitle(title);
		request.setIcon(icon);
		
		final HashMap<String, String> getParams = (HashMap<String, String>) Utilities.mergeMaps(params, values);
		// Screen host -1 and sizes 0 leave those parameters out, but the two size headers are
		// still sent.
		setupRequest(request, getParams, postData, screenConfig.getID(), viewConfig.getID(), -1, 0, 0, true, false, location);
        DataServerResponse response = createDataResponse(request, false, false);
		MessageEnvelope envelope = new MessageEnvelope(request, response, uploadIntent, pushMessageTag);
    	getData(envelope);
	}
	
    /**
     * Result of a local write. The two change maps are copied; params is the caller's own map, as
     * modified by the task.
     */
    private final class InsertOrUpdateOutput{
        private final boolean succeeded;
        private final String errorMessage;
        private final HashMap<String, String> uploadValueReplacements;
        private final HashMap<String, String> uploadValueAdditions;
        private final HashMap<String, String> params;
        
        public InsertOrUpdateOutput(boolean succeeded, String errorMessage, HashMap<String, String> uploadValueReplacements, HashMap<String, String> uploadValueAdditions, HashMap<String, String> params){
            this.succeeded = succeeded;
            this.errorMessage = errorMessage;
            this.uploadValueReplacements = new HashMap<String, String>(0);
            if(uploadValueReplacements != null)
            {
                this.uploadValueReplacements.putAll(uploadValueReplacements);
            }
            this.uploadValueAdditions = new HashMap<String, String>(0);
            if(uploadValueAdditions != null)
            {
                this.uploadValueAdditions.putAll(uploadValueAdditions);
            }
            this.params = params;
        }
        
        public boolean isSuccess(){
            return this.succeeded;
        }
        
        public HashMap<String, String> getParams(){
            return this.params;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
        
        public HashMap<String, String> getUploadValueReplacements(){
            return this.uploadValueReplacements;
        }
        
        public HashMap<String, String> getUploadValueAdditions(){
            return this.uploadValueAdditions;
        }
    }
	
	public InsertOrUpdateOutput insertOrUpdate(
			Screen screenConfig, 
			ViewConfig viewConfig, 
			HashMap<String, String> params,
			HashMap<String, String> values, 
			HashMap<String, String> postData,
			Location location,
			ICommunicable caller,
			boolean isFromUploadStatus) 
	{
		UpdateTask task = new UpdateTask(screenConfig, viewConfig, params, values, postData, isFromUploadStatus);
		boolean localSuccess = task.executeTask();

		return new InsertOrUpdateOutput(localSuccess, task.getErrorMessage(), task.getUploadValueReplacements(), task.getUploadValueAdditions(), task.params);
	}
	
	/**
	 * Undo the previous insert or update as best we can (on the background thread).
	 */
	public void undoInsertOrUpdate(Screen screenConfig, ViewConfig viewConfig, HashMap<String, String> data, HashMap<String, String> params) 
	{
		// Runs on the shared executor, so this returns before the local rows are restored. data
		// holds the values that were written; the "_old" entries in params are the values to
		// return to.
		UpdateTask task = new UpdateTask(screenConfig, viewConfig, params, data, null, true, false);
		AppController.getPublicExecutor().execute(task);
	}

    public void requestData(final int screenHostID, final Screen screenConfig, final ViewConfig viewConfig, final ECacheType cacheType, final boolean forceRefresh, 
            final HashMap<String, String> values, final HashMap<String, String> findParams,
            final boolean sendViewId, final boolean isSharedData, final boolean isImage, final int contentHeight, 
            final int contentWidth, final Location location, IDataSyncCommunicable caller){
        boolean persistResponse = false;
        // Local-data screens are served from SQLite; all others go to the server. On the server
        // branch, screenConfig and viewConfig must not be null.
        if(screenConfig != null && (screenConfig.getDataBehavior() == EDataBehavior.LOCAL || screenConfig.getDataBehavior() == EDataBehavior.PREFILL_AND_LOCAL) )
        {
            // Local Cached Data Request.
            getLocalData(caller, screenConfig, viewConfig, values, findParams, location);
        }
        else
        {
            // Web Service Repository Data Request.
            final HashMap<String, String> getParams = (HashMap<String, String>) Utilities.mergeMaps(values, findParams);
            final DataServerRequest request = createRequest("mdmController.aspx", ERequestType.MDM, EDataDirection.DOWN, EMessagePriority.USER,
            		convertTypeToPolicy(cacheType), forceRefresh, persistResponse, isImage, caller);
            setupRequest(request, getParams, null, screenConfig.getID(), viewConfig.getID(), screenHostID, contentHeight, contentWidth, sendViewId, isSharedData, location);
            DataServerResponse response = createDataResponse(request, isImage, false);
            MessageEnvelope envelope = new MessageEnvelope(request, response);
            getData(envelope);
        }
    }
    
    /**
     * performs an asynchronous web service call for popular screen or view data
     * @param values A map of parameters to send to the service (may be null).
     * @param caller A reference to the requestor
     */
    public void requestData(final int screenHostID, final Screen screenConfig, final ViewConfig viewConfig, final ECacheType cacheType, 
    								final boolean forceRefresh, final HashMap<String, String> values, 
    								final HashMap<String, String> findParams, IDataSyncCommunicable caller){
        
        // Defaults: send the view ID, no content size, not shared, not an image. The location
        // comes from the device when global GPS is on.
        Device device = Device.getInstance();
        Location location = null;
        //If GPS usage is enabled in the device property and GPS is enabled on the device, use it.
        if(device.isUsingGlobalGPS())
            location = device.getLocation();
        
        final int contentHeight = 0;
        final int contentWidth = 0;
		final boolean sendViewId = true;
		final boolean isSharedData = false;
		final boolean isImage = false;
		
		requestData(screenHostID, screenConfig, viewConfig, cacheType, forceRefresh, values, findParams, sendViewId, isSharedData, isImage, contentHeight, contentWidth, location, caller);
    }
    
    /**
     * Gets async data and returns it as an image.
     * 
     * @param requestURL
     * @param cacheType
     * @param forceRefresh
     * @param caller
     */
    @SuppressWarnings("nls")
    public void requestAsyncImage(final String requestURL, final ECacheType cacheType, final boolean forceRefresh, final ICommunicable caller) {
        boolean persistResponse = false;
        
    	final DataServerRequest request = createRequest(
    			requestURL, 
    			ERequestType.DIRECT, 
    			EDataDirection.DOWN, 
    			EMessagePriority.USER,
    			convertTypeToPolicy(cacheType), 
    			forceRefresh, 
    			persistResponse, 
    			false, 
    			caller);
    	
    	final DataServerResponse response = createDataResponse(request, false, true);
    	MessageEnvelope envelope = new MessageEnvelope(request, response);
    	getData(envelope);
    }

    public void requestDataForCache(
    		final ECacheType cacheType, 
    		final boolean forceRefresh,
    		final String requestURL, 
    		final Map<String, String> requestParams, 
    		final Map<String, String> requestHeaders, 
    		final boolean isSharedData, 
    		final boolean isImage, 
    		final ICommunicable caller) 
    {
    	// Cache-filling requests go at BATCH priority, and their responses are never persisted.
    	final DataServerRequest request = createRequest(requestURL, ERequestType.MDM, EDataDirection.DOWN, EMessagePriority.BATCH, convertTypeToPolicy(cacheType), forceRefresh, false, isImage, caller);
		request.addAllRequestParams(requestParams);
		request.addAllHeaderParams(requestHeaders);
		request.setSharedDataRequest(isSharedData);
		
		final DataServerResponse response = createDataResponse(request, isImage, false);
		MessageEnvelope envelope = new MessageEnvelope(request, response);
		getData(envelope);
    }
	
	/**
	 * Attaches the appropriate parameters to the given request.
	 * @param request The request that needs to be set up
	 * @param getParams The extra parameters that should be added to the URL query
	 * @param postParams The extra parameters that should be added to the post body
	 * @param screenID The screenID of the screen being requested
	 * @param viewID The viewID of the view being requested
	 * @param screenHostID The screenHostID of the activity
	 * @param contentHeight The height of the view being requested
	 * @param contentWidth The width of the view being requested
	 * @param sendViewID Whether the viewID should be included in the request
	 * @param isSharedData Whether the request is for shared data
	 * @param location - The location to use if this is an upload request.
	 * @return DataServerRequest
	 */
	@SuppressWarnings("nls")
    public DataServerRequest setupRequest(DataServerRequest request, Map<String, String> getParams, Map<String, String> postParams, int screenID, int viewID, 
	                                 int screenHostID, int contentHeight, int contentWidth, boolean sendViewID, boolean isSharedData, Location location)
    {
        // Screen and view IDs below 10 are not sent. With sendViewID false, the view ID is kept on
        // the request instead of in the parameters.
        if(screenID >= 10)
        {
            request.addRequestParam("action",Integer.toString(screenID));
        }

        if (viewID >= 10)
        {
            if (sendViewID)
            {
                request.addRequestParam("ViewID",Integer.toString(viewID));
            }
            else
            {
                request.setViewId(String.valueOf(viewID));
            }
        }
        
        // -1 means there is no screen host.
        if (screenHostID != -1)
        {
            request.addRequestParam("ScreenHostID",Integer.toString(screenHostID));
        }

        if (getParams != null)
        {
        	// Add in the GET parameters.
        	for (java.util.Map.Entry<String, String> ent : getParams.entrySet())
        	{
        		request.addRequestParam(ent.getKey(), ent.getValue());
            }
        }
        
        if (postParams != null)
        {
        	// Add in the POST parameters.
        	for (java.util.Map.Entry<String, String> ent : postParams.entrySet())
        	{
        		request.addPostParameter(ent.getKey(), ent.getValue());
            }
        }
        
        // Set the GPS location (some requests won't have this)
        Device device = Device.getInstance();
    
        //If GPS usage is enabled in the device property and GPS is enabled on the device, use it.
        if(device.isUsingGlobalGPS())
            location = device.getLocation();
        
		// When global GPS is in use, the device location replaces any location passed in. The fix
		// time is sent in ticks converted from epoch milliseconds.
		if (null != location)
		{
			String latitude = Double.toString(location.getLatitude());
			String longitude = Double.toString(location.getLongitude());
			String ticks = Long.toString(mpTime.convertMillisecondsToTicks(location.getTime()));
			Log.d("PyxisGPS", String.format("Sending Location: Lat %s - Long %s - Fix Tick %s. ", latitude, longitude, ticks)); //NonNls				
			
			request.addHeaderParam("PyxLat", latitude);
			request.addHeaderParam("PyxLong", longitude);
			request.addHeaderParam("PyxLocationFixTime", ticks);
			
		}
		// Always sent, as 0 when the caller gave no size.
		request.addHeaderParam("mpScreenHeight", contentHeight);
		request.addHeaderParam("mpScreenWidth", contentWidth);
		request.setSharedDataRequest(isSharedData);
		
        return request;
    }
	
	/** 
	 * Extract data from the supplied envelope, which encapsulates a web service 
	 * request and it's response.
	 * 
	 * Cached data from the DSResponseCacheManager is returned where the
	 * request's cache rules allow it; otherwise the request is submitted to
	 * the communication manager.
	 */
	public void getData(MessageEnvelope envelope) {
		DataServerRequest request = envelope.getDataServerRequest();
		// Profiled per request digest; stopProfilerFor ends the measurement using the same key.
		myProfiler.start(createTaskName(request.getMessageDigest()));
		boolean isCachedDataPreferred = cachedDataPreferred(request);
		boolean liveRequestNeeded = true; // default is action is needed

		boolean isError = false;
		MessageEnvelope cacheEnvelopeToReturn = null;

		final ICommunicable requestor = request.getRequestor();
		
		if (null == requestor) {
			PyxisLog.e(LOG_TAG, "No requestor to return the response to"); //NonNls
		} else {
	    	// The EULA flag is added before the cache lookup, so it is also present on any live
	    	// request that follows.
	    	if (User.Current().isEulaAccepted() && shouldSendEulaResponse()) {
	    		//Send "1" to server!
	    		request.addRequestParam("EULAAccepted", "1");
	    	}
	    	
	    	if (isCachedDataPreferred){
				// Determine if we can provide cached data
				liveRequestNeeded = false; 
				DataServerResponse response = envelope.getDataServerResponse();
	    		DataServerResponse cachedResponse = DSResponseCacheManager.Instance().getCachedResponse(response.getCacheCategory(), request.getRequestType(), response.getCacheKey());
	    		
	    		if (cachedResponse != null) {
	    			cacheEnvelopeToReturn = new MessageEnvelope(request, cachedResponse);
	    			cacheEnvelopeToReturn.setResponseFromCache(true);
	    			
	    			//Determine if we need to return cached data and then make an actual request
	    			if (!request.isForceCache() && request.getCachePolicy() == ECachePolicy.INTEL_REFRESH) {
	    				// With INTEL_REFRESH, cached data is returned first and a live request
	    				// still follows, unless force cache is set.
	    				liveRequestNeeded = true;
	    			}	    			
	    		} else if (request.isForceCache()) {
	    			// Force cache with nothing cached returns the original envelope as an error
	    			// carrying the no-cache message. No live request is made.
	    			envelope.setResponseFromCache(true);
	    			cacheEnvelopeToReturn = envelope;
	    			isError = true;

	    			ErrorMessage currentError = cacheEnvelopeToReturn.getDataServerResponse().getError();
	    			if(null == currentError){
						BaseActivity currentActivity = ScreenFlowManager.getInstance().getCurrentActivity();	
	    				currentError = new ErrorMessage(currentActivity.getString(R.string.no_cache_record));
	    				cacheEnvelopeToReturn.getDataServerResponse().setError(currentError);
	    			}
				} else {
	    			// No cached response found, send live request
	    			liveRequestNeeded = true;
	    		}

	    		// Force-cache replies run on the calling thread before getData returns. Other
	    		// cached replies run on a new thread, so the live request is submitted without
	    		// waiting.
	    		if(null != cacheEnvelopeToReturn){
	    			if (request.isForceCache()) {
	    				sendSyncReply(requestor, isError, cacheEnvelopeToReturn);
	    			} else {
	    				sendAsyncReply(requestor, isError, cacheEnvelopeToReturn);
	    			}
	    		}
			}
			
			// Only submit a live request if we need to.
			if (liveRequestNeeded) {
				getCommManager().submitRequest(envelope);
			}
		}
	}
	
	public void getLocalData(IDataSyncCommunicable requestor, Screen screen, ViewConfig view, HashMap<String, String> values, HashMap<String, String> findParams, Location viewLocation) {
		
		// Validate information
		if (null == requestor) {
			PyxisLog.e(LOG_TAG, "No requestor to return the response to"); //NonNls
			
		} else if ((null == view) || 
				  (null == view.getClientSideSQL()) ||
				  (view.getClientSideSQL().length() == 0)) {
			
			// A missing query is answered synchronously, on the calling thread, as an error with
			// code -1.
			String error = "The local data query for this view is missing: " + view; //NonNls
			PyxisLog.e(LOG_TAG, error); 
			
			LocalDataRequest request = new LocalDataRequest(requestor, view); 
			LocalDataResponse response = new LocalDataResponse();
			MessageEnvelope toReturn = new MessageEnvelope(request, response);
			response.setError(new ErrorMessage(-1, error));
			Instance().sendSyncReply(requestor, true, toReturn);	
		} else {
			//Local Cached Data Request.

			SelectTask task = new SelectTask(requestor, screen, view, view.getClientSideSQL(), values, findParams, viewLocation);
			// During a snapshot with no local database, the query waits for the snapshot to end
			// and runs only if it succeeded. With local data it runs at once; for a manual
			// snapshot, the requestor is also told the sync began and is notified when it ends.
			if (isSnapshotInProgress())
			{	
				// If there is no local data yet, wait for the snapshot to launch the task. 
				boolean hasData = !shouldWaitForSnapshot();
				if (!hasData)
				{
		            registerSnapshotListener(new DataSyncWaitListener(task));
		            
				} else {
					// launch without delay, but 
					// if it's a manual snapshot, register a listener so the 
					// "in progress" flag can be set correctly.
					if (isManualSnapshot()) {
						requestor.onDataSyncBegin();
			            registerSnapshotListener(new DataSyncNotifyListener(requestor));
			            
					}
					AppController.getPublicExecutor().execute(task);
				}
				
			} else {
				// Launch immediately w/no listener, as there is no
				// snapshot in progress.
				AppController.getPublicExecutor().execute(task);
			}
		}
	}
	
	/**
	 * Returns whether cached data is preferred over a live request in the situation where 
	 * we have cached data that would satisfy the request.  If a live request is needed 
	 * regardless, we'll also return false.
	 * 
	 * If force cache is enabled, this will take precedence over force refresh.
	 * 
	 * @param request The request being verified for cache preference.
	 * @return True if a live request isn't need in the situation of a viable cache record,
	 * 			false if a live request is needed or there isn't a viable cache record.
	 */
	private boolean cachedDataPreferred(DataServerRequest request) {
		boolean cachedDataPreferred = true;
		
		// The business rules for determining whether cached data is preferred
		if(request.isForceCache()) {
			cachedDataPreferred = true;
		} else if(request.isForceRefresh()) {
			// Force refresh which means a live request regardless of caching rules
			cachedDataPreferred = false;
		} else {
			// NO_CACHE and any policy not listed fall to the default, which always goes live.
			switch (request.getCachePolicy()){
				case CACHE_AND_REFRESH:
					cachedDataPreferred = false; 
					break;
				case CACHE:
					// Cache only policy
					cachedDataPreferred = true;
					break;
				case INTEL_REFRESH:
					// We may or may not have cached data available
					cachedDataPreferred = true;
					break;
				case AUTO_POLL:
					// Only to be sent to pull server for new content, no cached content required
					cachedDataPreferred = false;
					break;
				default:
					// Applied to anything that we don't know how to handle
					cachedDataPreferred = false;
					break;
			}
		}
		
		return cachedDataPreferred;
	}

	/**
	 * Clears the Data Cache and any upload 'Waiting for Connection'
	 * notifications.
	 */
	public synchronized void clearDataCache() {
		cacheMgr.clearDataCache();
		getCommManager().clearUploadWaitingCache();
		AppController.getInstance().clearNotifications();
	}
	
	private static final class SelectTask implements Runnable {

		private final ICommunicable requestor;
		private final Screen screen;
		private final ViewConfig view;
		private final String query;
		private final HashMap<String, String> values;
		private final HashMap<String, String> findParams;
		private final Location location;
		
		public SelectTask(ICommunicable requestor, Screen screen, ViewConfig view, String query, HashMap<String, String> values, HashMap<String, String> findParams, Location viewLocation) {
			this.requestor = requestor;
			this.screen = screen;
			this.view = view;
			this.query = query;
			this.values = values;
			this.findParams = findParams;
			this.location = viewLocation;
		}
		
		@SuppressWarnings("nls")
		@Override
		public void run() {
			int capacity = (values == null ? 0 : values.size()) + (findParams == null ? 0 : findParams.size());
			ArrayList<String> binds = new ArrayList<String>(capacity);
			// Macros are replaced first and their binds come first; find binds are added after
			// them. The bind list must follow the order of the ? placeholders in the final query.
			QueryAndBinds qb = Utilities.replaceMacros(this.query, values, location);
			String preparedQuery = qb.getQuery();
			binds.addAll(qb.getBinds());
			qb = modifyForFind(preparedQuery, screen, findParams);
			preparedQuery = qb.getQuery();
			binds.addAll(qb.getBinds());
			
			LocalDataRequest request = new LocalDataRequest(requestor, view); 
			LocalDataResponse response = new LocalDataResponse();
			MessageEnvelope toReturn = new MessageEnvelope(request, response);
			boolean isError;
			
			try {
				isError = false;
				PyxisLog.i(LOG_TAG, "Performing database query...\n" + preparedQuery + '\n' + binds); //NonNls
				SQLiteHelper database = SQLiteHelper.getInstance("PyxisData.db");
				
				// An empty bind list is passed as null rather than as a zero-length array.
				DataTable parsedResponse = database.queryToDataTable(preparedQuery, binds.size() == 0 ? null : binds.toArray(new String[binds.size()]));
				// A null table is an error: code -6 while the startup load is still running,
				// otherwise -1.
				if (null == parsedResponse)
				{
					String error;
					int code = -1;
					
					if (ScreenFlowManager.isStartupLoadInProgress())
					{	
						error = "The data for this screen is downloading. Please wait.";
						code = -6;
					}
					else
					{
						error = "Unable to extract data from the local database."; //NonNls
					}
					
					PyxisLog.e(LOG_TAG, error);
					response.setError(new ErrorMessage(code, error));
					isError = true;
					
				} else {
					
					ArrayList<String> headerNames = new ArrayList<String>();
					String firstGroupByColumn = null;
					
					for (DataTableColumn column : parsedResponse.getColumns()) {
						// Use a default raw width of 60 for each column
						column.setRawWidth("60");
						column.parseRawWidth(parsedResponse.getRowCount());
						
						Control controlConfig = view.getControlByName(column.getName());
						
						if(controlConfig != null)
						{
							// For image columns, an input mask of 10 or more is used as a choice
							// list ID. Each cell value is looked up among the choices, and the
							// matching choice's resource image is added to the table and linked by
							// index. Cells with no matching choice or no resource keep their text.
							if (controlConfig.getType() == EControlType.IMAGE && controlConfig.getInputMask() >= 10) {
								ChoiceList choiceListConfig = new ChoiceList(controlConfig.getInputMask());
								if (null != choiceListConfig) {
									HashMap<String, Choice> choicesByValue = new HashMap<String, Choice>(choiceListConfig.size());
									for (Choice choice : choiceListConfig.getChoices()) {
										choicesByValue.put(choice.getChoiceValue(), choice);
									}
									for (int rowIndex = 0; rowIndex < parsedResponse.getRowCount(); rowIndex++) {
										DataTableRow row = parsedResponse.getRow(rowIndex);
										String choiceValue = row.valueAtIndex(column.getIndex());
										Choice choiceConfig = choicesByValue.get(choiceValue);
										if (null != choiceConfig) {
											byte[] imageValue = DBConfig.getInstance().getResourceByID(choiceConfig.getResourceID());
											if (null != imageValue) {
												int imageIndex = parsedResponse.addImage(imageValue);
												row.cellAtIndex(column.getIndex()).setImageIndex(imageIndex);
											}
										}
									}
								}
							}
							else if (controlConfig.getPane() == Enums.EPane.HEADER)
		                    {
		        			    headerNames.add(column.getName());

		        			    if(controlConfig.getIsStickyHeaderValue())
			        			    firstGroupByColumn = column.getName();
		                    }
							
                            // Columns with a click-to behavior carry its command ID. All others,
                            // including columns with no matching control, get 0.
                            if(Enums.EMenuCommand.isClickTo(controlConfig.getOnClickBehavior()))
                            {
                                column.setClickTo(controlConfig.getOnClickBehavior().getID());
                            }
                            else
                            {
                                column.setClickTo(0);
                            }
						}
						else
						{
						    column.setClickTo(0);
						}
					}
					
					// Inserts a header row before each row whose group value differs,
					// case-insensitively, from the previous one. The header row holds only the
					// header-pane values and PyxFreezeRow "1". Example: group values A, A, B give
					// rows H(A), A, A, H(B), B.
					if(headerNames != null && headerNames.size() > 0)
					{
						DataTableColumn stickyHeaderColumn = parsedResponse.newColumn();
						stickyHeaderColumn.setName("PyxFreezeRow");
						
						String currentHeaderColumn;
						
						// Starting from "" means the first row gets a header unless its own group
						// value is empty.
						String lastGroupByValue = "";
						
						for(int rowIndex = 0; rowIndex < parsedResponse.getRowCount(); rowIndex++) {
							DataTableRow currentRow = parsedResponse.getRow(rowIndex);
							
							if(null != currentRow) {
							
								String currentRowGroupByValue = currentRow.getValue(firstGroupByColumn);
								if(lastGroupByValue != null 
								  && !lastGroupByValue.equalsIgnoreCase(currentRowGroupByValue)) {
									lastGroupByValue = currentRowGroupByValue;
									
									DataTableRow newRow = parsedResponse.newRow(rowIndex);
									
									for (java.util.Iterator<String> headerIterator = headerNames.iterator(); headerIterator.hasNext();) {
										currentHeaderColumn = headerIterator.next();
										
										newRow.setValue(currentHeaderColumn, currentRow.getValue(currentHeaderColumn));
									}
									
									newRow.setValue("PyxFreezeRow", "1"); //NonNls
								}
							}
						}
						
						// Rows were inserted, so row indexes are rebuilt before the table is
						// handed on.
						parsedResponse.reIndexRows();
					}
					
					response.setParsedResponse(parsedResponse);
					response.applyDeviceContactIntegration();
				}
			} catch (Exception e) {
				String error = "Problem while extracting data from the local database."; //NonNls
				PyxisLog.e(LOG_TAG, error, e);
				response.setError(new ErrorMessage(-1, error, e.toString()));
				isError = true;
			}

			// The reply is sent on the executor thread running this task, whether or not an error
			// occurred.
			Instance().sendSyncReply(requestor, isError, toReturn);
		} 
		
		/*
		 * Check if the find params cause modifications to the query and
		 * add binds if necessary.
		 */
		@SuppressWarnings("nls")
		private static final QueryAndBinds modifyForFind(String query, Screen screen, HashMap<String, String> findParams) {
			// Returns the query with one "[column] LIKE ?" condition per usable find parameter,
			// plus the binds for them in placeholder order. A null query gives an empty query with
			// no binds. With no entity or no find parameters, the query comes back unchanged with
			// an empty bind list. Example: "SELECT * FROM T WHERE a=1 ORDER BY b" with a find of
			// "Sm" on column Name gives "SELECT * FROM T WHERE (  a=1  ) AND [Name] LIKE ? ORDER
			// BY b" and the bind "Sm%".
			QueryAndBinds binds;
			if (query == null) {
				binds = new QueryAndBinds("", null);
			} else {
				String newQuery = query; 
				ArrayList<String> findBinds = new ArrayList<String>(findParams == null ? 0 : findParams.size());
				Entity entity = screen.getEntity();
				if (entity != null && findParams != null && findParams.size() > 0) {
					try {
						SQLiteHelper database = SQLiteHelper.getInstance("PyxisData.db");
						String table = entity.getTableName();
						String[] columnNames = database.getColumnNames(table);
						
						StringBuilder whereClause = new StringBuilder();
						boolean addAnd = false;
						for (java.util.Map.Entry<String, String> entry : findParams.entrySet()) {
							String key = entry.getKey();
							// don't want to pass these over.
							if ("FindView".equals(key) || "AddTerrFilter".equals(key) || key.endsWith("_2094387543198571")) {
								continue;
							}
							Control ctrl = null; 
							// Keys are control IDs as text. Only IDs of 10 or more that populate
							// to a valid control count, and the control name must be a column of
							// the entity table. Anything else is logged and skipped.
							int id = Utilities.IntValue(entry.getKey());
							if (id >= 10) {
								ctrl = new Control(id);
								ctrl.populate();
								if (!ctrl.isValid()) {
									ctrl = null;
								}
							}
							
							if (null == ctrl) {
								PyxisLog.e(LOG_TAG, "Invalid control ID for update: " + key); //NonNls
								continue;
							}
							String name = ctrl.getControlName();
							if (Utilities.indexOf(name, columnNames) < 0) {
								PyxisLog.e(LOG_TAG, "No matching column for control name: " + name); //NonNls
								continue;
							}
							
							// Conditions are joined with AND. Each column name is wrapped in
							// square brackets so that names that are SQL keywords still parse.
							if (addAnd) {
								whereClause.append("AND [");
							} else {
								whereClause.append('[');
							}
							addAnd = true;
							whereClause.append(name).append("] LIKE ? ");
							// The trailing '%' makes this a prefix match: "Sm" matches "Smith" but
							// not "Osmond".
							findBinds.add(entry.getValue() + '%');
						}
						
						// The insertion point is the position of WHERE if one exists, otherwise
						// the first GROUP, ORDER or LIMIT keyword. A value of -1 means none of
						// these was found.
						boolean whereExists = false;
						int index;
						Matcher whereMatcher = WHERE_PATTERN.matcher(query);
						if (whereMatcher.find()) {
							whereExists = true;
							index = whereMatcher.start(0);
						} else {
							index = getNonWhereIndex(query);
						}
						
						if (index > -1) {
							StringBuilder sb = new StringBuilder();
							sb.append(query.substring(0, index));
							if (whereExists) {
								// The existing WHERE conditions run up to the next GROUP, ORDER or
								// LIMIT keyword. If that keyword comes before the WHERE, or is
								// absent, the conditions run to the end of the query.
								int existingClauseIndex = getNonWhereIndex(query);
								if (existingClauseIndex < index) {
									existingClauseIndex = query.length();
								}
								if (existingClauseIndex > index) {
									// The existing conditions are wrapped in parentheses so an OR
									// inside them cannot bind more loosely than the AND added
									// after them. Example: "a=1 OR b=2" becomes "( a=1 OR b=2 )
									// AND [Name] LIKE ?".
									String existingClause = query.substring(index, existingClauseIndex);
									// The pattern is case-insensitive, so compare in upper case
									index = existingClause.toUpperCase(Locale.ROOT).indexOf(WHERE_TOKEN);
									index += WHERE_TOKEN.length();
									existingClause = existingClause.substring(index);
									sb.append("WHERE ( " + existingClause + " )");
								}
								if (whereClause.length() > 0) {
									sb.append(" AND ").append(whereClause);
								}
								// The rest of the query resumes at the GROUP, ORDER or LIMIT
								// keyword, or at the end of the query when there is none.
								index = existingClauseIndex;
							} else if(whereClause.length() > 0) {
								sb.append(" WHERE ").append(whereClause);
							}
							sb.append(query.substring(index));
							newQuery = sb.toString();
						} else if (whereClause.length() > 0) {
							newQuery = query + " WHERE " + whereClause.toString();
						}
					} catch (Exception e) {
						String error = "Problem while executing a find on the local database."; //NonNls
						PyxisLog.e(LOG_TAG, error, e);
					}
				}

				binds = new QueryAndBinds(newQuery, findBinds);
			}
			
			return binds;
		}
	}

	/**
	 * Returns the start of the first whole-word GROUP, otherwise ORDER, otherwise LIMIT, matched
	 * case-insensitively, or -1 if none appears. GROUP wins even if an ORDER appears earlier,
	 * because it is checked first. A column name or string literal spelled as one of these words
	 * also matches.
	 */
	public static final int getNonWhereIndex(String query) {
		int index = -1;
		
		Matcher groupMatcher = GROUP_PATTERN.matcher(query);
		if (groupMatcher.find()) {
			index = groupMatcher.start(1);
		} else {
			Matcher orderMatcher = ORDER_PATTERN.matcher(query);
			if (orderMatcher.find()) {
				index = orderMatcher.start(1);
			} else {
				Matcher limitMatcher = LIMIT_PATTERN.matcher(query);
				if (limitMatcher.find()) {
					index = limitMatcher.start(1);
				}
			}
		}
		
		return index;
	}
	
	/**
	 * Gets the communication manager for this server.
	 * @return The communication manager.
	 */
	public synchronized CommManager getCommManager() {
		// Created and started once, on first use. Synchronized so two threads cannot start two
		// managers.
		CommManager myCom = commMgr;
		if (null == myCom) {
			myCom = new CommManager();
			myCom.start();
			commMgr = myCom;
		}
		return myCom;
	}

    /**
     * Sends the cached reply to the requestor on a new thread.
     * 
     * @param requestor - The requestor
     * @param errorOccured - whether the request has encountered an error
     * @param toSendBack - The MessageEnvelope object that was passed
     */
    @SuppressWarnings("nls")
	private void sendAsyncReply(final ICommunicable requestor, final boolean errorOccured, final MessageEnvelope toSendBack) {
		Runnable callback = createCacheReply(requestor, errorOccured, toSendBack);
		String name = toSendBack.getDataServerRequest().getMessageDigest();
        // The thread name carries the request digest so cached replies can be told apart.
        Thread t = new Thread(callback, "CachedData Response For: " + name);
        t.start();
    }
    
    private void sendSyncReply(final ICommunicable requestor, final boolean errorOccured, final MessageEnvelope toSendBack) {
		Runnable callback = createCacheReply(requestor, errorOccured, toSendBack);
        callback.run();
    }

	private Runnable createCacheReply(final ICommunicable requestor, final boolean errorOccured, final MessageEnvelope toSendBack) {
		return new Runnable() {
            @Override
            public void run() {
				// postParseResponse runs even when the requestor has been disposed; only the
				// callbacks are skipped.
				toSendBack.getDataServerResponse().postParseResponse();
				
                if(!requestor.isDisposed())
                {
                    if(errorOccured)
                    {    
                        requestor.onDataResponseError(toSendBack);
                    }
                    else
                    {
                        requestor.onDataResponseSuccess(toSendBack);
                    }
                }
            }
        };
	}
	
	/**
	 * Returns the appropriate cache policy for the given cache type.
	 * 
	 * @param type The cache type currently being used.
	 * @return The corresponding cache policy for the provided cache type.
	 */
	private ECachePolicy convertTypeToPolicy(ECacheType type) {
		// MANUAL_REFRESH maps to cache only; unknown types fall back to CACHE_AND_REFRESH.
		ECachePolicy policy = ECachePolicy.CACHE_AND_REFRESH;
		
		switch(type) {
			case INTEL_REFRESH:
			case INTEL_REFRESH_NO_UI:
				policy = ECachePolicy.INTEL_REFRESH;
				break;
			case AUTO_POLL:
				policy = ECachePolicy.AUTO_POLL;
				break;
			case MANUAL_REFRESH:
				policy = ECachePolicy.CACHE;
				break;
			default:	
				// Applied to anything that we don't know how to handle
				policy = ECachePolicy.CACHE_AND_REFRESH;
				break;
		}
		return policy;
	}

	/**
	 * Returns the appropriate request type given the desired upload mode
	 * 
	 * @param mode The upload mode desired.
	 * @return The corresponding request type for the provided upload mode
	 */
	private ERequestType convertUploadModeToRequestType(EUploadMode mode){
		// Both best-available modes share BEST_EFFORT; any other mode stays MDM.
		ERequestType type = ERequestType.MDM;
		  
		switch (mode)
		{
			case ASYNCHRONOUS:
				type = ERequestType.ASYNC_UPLOAD;
				break;
			case BEST_AVAILABLE:
				type = ERequestType.BEST_EFFORT;
				break;
			case BEST_AVAILABLE_WITH_POPUP:
				type = ERequestType.BEST_EFFORT;
				break;
			default:
				break;
		}
		
		return type;
	}

	/**
	 * Setup the request object with settings related to local auth.
	 * 
	 * @param request
	 */
	private void UpdateRequestForLocalAuth(DataServerRequest request)
	{
        // Overrides the cache flags that createRequest set from its arguments, so it must run
        // after createRequest. Force cache in getData answers only from the stored response, with
        // an error if none is stored.
        final ELocalAuthMode localAuthMode = ELocalAuthMode.convert(DBConfig.getInstance().getAppPropertyString(AppProperty.LOCAL_AUTH_MODE));
        
        switch(localAuthMode){
        	//local auth mode off
	        case OFF:
	            request.setCachePolicy(ECachePolicy.NO_CACHE);
	            request.setForceCache(false);
	            request.setForceRefresh(true); 
				break;
				
			//local auth mode always	
	        case ALWAYS:
	        	request.setCachePolicy(ECachePolicy.CACHE);
	        	if (User.IsCachedForLocalAuth()){
	        		// If all of the conditions were met we'll use local authentication
		        	request.setForceRefresh(false);
		            request.setForceCache(true);
	        	} else {
	        		// Otherwise we need to go live
		        	request.setForceRefresh(true);
		            request.setForceCache(false);
	         	}
	        	break;
				
			//local auth mode offline
	        case OFFLINE:
				// If the user has been logged in to the device before, and there is no service connection
	        	request.setCachePolicy(ECachePolicy.CACHE);
	        	// OFFLINE uses local authentication only when the user was cached before and there
	        	// is no connection right now.
	        	if (User.IsCachedForLocalAuth() && !Device.getInstance().isCommAvailable()) {
					// Make sure that we pass through isForceCache but do not pass through isForceRefresh
					request.setForceCache(true);
					request.setForceRefresh(false);
    	        // Otherwise default to the normal behavior which is live authentication only.
        	    } else {
        		  	// release any requirement for local auth
	                request.setForceCache(false);
	                request.setForceRefresh(true);
		        }
	        	break;
	        
	        default:
	        	// This should not occur
				request.setCachePolicy(ECachePolicy.NO_CACHE);
	            request.setForceCache(false);
	            request.setForceRefresh(true);
				break;
         }
	}

	public void onApplicationPaused() {
        PyxisLog.i(LOG_TAG, "Application is paused, shutting down background services"); //NonNls
		if (null != commMgr) {
			commMgr.onApplicationPaused();
		}
	}
	
	@SuppressWarnings("nls")
    public void onApplicationResumed() {
	    // commMgr is set by init() when the instance is created, so it is non-null by the time the
	    // app resumes.
	    PyxisLog.i(LOG_TAG, "Application is resuming, starting back up background services");
		// Re-initialize the communication manager
		commMgr.init();
	}
	
	/**
	 * Returns whether the EULA acceptance should be sent with requests.
	 */
	public static boolean shouldSendEulaResponse() {
		return sendEulaResponse;
	}

	/**
	 * Sets whether the EULA acceptance should be sent with requests.
	 */
	public static void setSendEulaResponse(boolean eulaResponseSent) {
		sendEulaResponse = eulaResponseSent;
	}

	public void notifyConnected() {
		CommManager cm = commMgr;
		if (cm != null) {
    		// Notify comm mgr that we have a connection
    		cm.notifyCommMgr();
    	}

    	// Makes up for an interval run skipped while out of coverage by scheduling a snapshot now.
    	// The flag is cleared first, so only one catch-up is scheduled.
    	if (snapshotIntervalAttemptedWhileOutOfCoverage) {

    		snapshotIntervalAttemptedWhileOutOfCoverage = false;
    		scheduleSnapshot(Enums.ESnapshotScheduleType.NOW);
    	}
	}
	
	public void stopProfilerFor(String cacheKey) {
        final String task = createTaskName(cacheKey);
		myProfiler.stop(task);
		myProfiler.logStats(task);
	}

	@SuppressWarnings("nls")
    private String createTaskName(String cacheKey) {
		return "RequestDataFor:" + cacheKey;
	}

	/**
	 * Builds a comma separated list of the configuration section names.
	 * 
	 * @return The configuration section names.
	 */
	@SuppressWarnings("nls")
	private String getConfigSectionNames() {
		// Joins all names in array order with commas and no spaces:
		// "AppPropertyConfig,ScreenConfig,...,EventScriptConfig". The array is non-empty, so index
		// 0 always exists.
		StringBuilder configSecNames = new StringBuilder(CONFIG_SECTION_NAMES[0]);
		for (int i = 1; i < CONFIG_SECTION_NAMES.length; i++) {
			configSecNames.append(",").append(CONFIG_SECTION_NAMES[i]);
		}
		return configSecNames.toString();
	}

	/**
	 * Adds the stored timestamp of each configuration section to the request.
	 * 
	 * @param request The request to add the timestamps to.
	 */
	@SuppressWarnings("nls")
	private void insertConfigTimestampString(DataServerRequest request) {
		Hashtable<String, String> timestamps = DBConfig.getInstance().getTimeStampsFromDB();
		// With no stored timestamps, nothing is added. Otherwise every section is sent, using the
		// fixed default for sections without a stored timestamp.
		if (null != timestamps) {
			for (String configSecName : CONFIG_SECTION_NAMES) {
				if (timestamps.containsKey(configSecName)) {
					request.addRequestParam(configSecName, timestamps.get(configSecName));
				} else {
					// Default timestamp for sections without a stored one
					request.addRequestParam(configSecName, "01/01/0001 12:00:00 AM,0");
				}
			}
		}
	}

	/**
	 * Executes a query to extract metadata from the local database, which is
	 * used by the sync process.
	 * 
	 * @return The metadata, or null if there is no local data or the query failed.
	 */
	@SuppressWarnings("nls")
	private DataTable getDataSyncMetaData() {
		DataTable result = null;
		
		// Ordered by name so the version parameters go out in a stable order.
		final String query = "SELECT TableName, VersionString FROM METADATA ORDER BY TableName";
		
		if (localDataExists()) {
			try {
				final SQLiteHelper database = SQLiteHelper.getInstance("PyxisData.db");
				// An exception returns null, the same as having no database, so the sync goes
				// ahead without versions.
				result = database.queryToDataTable(query, null);
			} catch (Exception e) {
				// Errors are ignored and null is returned.
			}
		}
		
		return result;
	}

	/**
	 * Registers a listener to be notified when the snapshot ends.
	 */
	private static synchronized void registerSnapshotListener(IDataSyncListener listener) {
		// Created lazily; setSnapshotEnded clears it after each notification.
		if (null == snapshotListners) {
			snapshotListners = new ArrayList<IDataSyncListener>(1);;
		}
		
		snapshotListners.add(listener);
	}
	
	/**
	 * Helper to determine whether there is already a local data file. If so,
	 * the application should not wait for Data Sync to run before retrieving
	 * local data for a screen.
	 * 
	 * @return Whether the database file exists or not.
	 */
	public static final boolean localDataExists() {
		// Check to see if the database file exists.
	    return SQLiteHelper.exists("PyxisData.db");
	}
	
    /**
     * Writes one screen's submitted data into its entity table, inside a transaction, together
     * with its association and list-builder child rows. With undo set, the same input reverses an
     * earlier write. An insert becomes a delete by primary key, and the old and new values of
     * association and list-builder controls are swapped.
     */
    private static final class UpdateTask implements Runnable {

    	private boolean isFromUploadStatus = false;
        private String errorMessage = null;        
		private final Screen screen;
		private final ViewConfig view;
		private final HashMap<String, String> params;
		private final HashMap<String, String> data;
		private final HashMap<String, String> blobs;
		private final boolean undo;
		private final HashMap<String, String> uploadValueReplacements;
        private final HashMap<String, String> uploadValueAdditions;
		
		public UpdateTask(Screen screen, ViewConfig view, HashMap<String, String> params, HashMap<String, String> data, HashMap<String, String> blobs, boolean undo, boolean isFromUploadStatus) {
			this.screen = screen;
			this.view = view;
			this.params = params;
			this.data = data;
			this.blobs = blobs;
			this.undo = undo;
			this.uploadValueReplacements = new HashMap<String, String>(0);
            this.uploadValueAdditions = new HashMap<String, String>(0);
            this.isFromUploadStatus = isFromUploadStatus;
		}

		public UpdateTask(Screen screen, ViewConfig view, HashMap<String, String> params, HashMap<String, String> data, HashMap<String, String> blobs, boolean isFromUploadStatus) {
			this(screen, view, params, data, blobs, false, isFromUploadStatus);
		}

		@Override
		public void run() {
			executeTask();
		}
		
		/**
		 * Insert the given data into the local database table specified by the given screen & view.
		 * 
		 * @return True if the insert was successful, false otherwise.
		 */
		@SuppressWarnings("nls")
		public boolean executeTask(){
			boolean result = true;
			
			errorMessage = null;

			Entity entity = screen.getEntity();
			String table = entity.getTableName();
			String pk = entity.getPrimaryColumn();
			String pkValue = params.get(pk);
			// params must contain "op". The value "I" means insert; any other value is handled as
			// an update. A null op throws at compareTo.
			String opCode = params.get("op");
			
			boolean isInsertOpcode;
			if(opCode.compareTo("I") == 0)
			{
			    isInsertOpcode = true;
			}
			else
			{
			    isInsertOpcode = false;
			}
			
			// An insert resubmitted from the upload status screen already has its local row, so it
			// is handled as an update by primary key.
			boolean insert = isInsertOpcode && !this.isFromUploadStatus;
			SQLiteHelper database = null;
            try {
                database = SQLiteHelper.getInstance("PyxisData.db");
            } catch (Exception e) {
                PyxisLog.e(LOG_TAG, "Error getting database : " + "PyxisData.db", e);
            }
            // Writes lock the shared database helper, so two tasks cannot interleave their
            // transactions.
            synchronized (database) {
                try {
                    // endTransaction in the finally block runs on every path, including the early
                    // returns below. Those returns skip setTransactionSuccessful.
                    database.beginTransaction();
                    int size = (data == null ? 0 : data.size()) + (blobs == null ? 0 : blobs.size());
                    String[] columnNames = database.getColumnNames(table);
                    ContentValues values = new ContentValues(size);
                    String whereClause = null;
                    String[] whereArgs = new String[1];
                    
                    if (!insert) { //i.e. update or delete
                        if (pk == null || pk.length() == 0) {
                            this.errorMessage = "Missing primary key for update"; //NonNls
                            PyxisLog.e(LOG_TAG, this.errorMessage);
                            return false;
                        }
                        if(pkValue == null || pkValue.length() == 0)
                        {
                        	this.errorMessage = "Missing primary key for update"; //NonNls
                            PyxisLog.e(LOG_TAG, this.errorMessage);
                            return false;
                        }
                        
                        whereClause = pk + " = ?"; //NonNls
                        whereArgs[0] = pkValue;
                    } else { //Insert required
                        if(!undo)
                        { 
                            // Each new row gets a fresh UUID key. The key is also recorded as an
                            // upload addition, so the server receives the same key as the local
                            // row.
                            pkValue = UUID.randomUUID().toString();
                            if(Utilities.indexOf(pk, columnNames) > -1)
                            {
                                values.put("[" + pk + "]", pkValue);
                                uploadValueAdditions.put(pk, pkValue);
                            }
                            else
                            {
                                // Without a key column the insert still proceeds; only the message
                                // is set, and result stays true.
                                this.errorMessage = "No matching column for primary key: " + pk; //NonNls
                                PyxisLog.e(LOG_TAG, this.errorMessage);
                            }
                            
                            //Ensure the parent key is populated (if it exists)
                            Entity parentEntity = screen.getParentEntity();
                            if(parentEntity != null)
                            {
                                String parentPK = parentEntity.getPrimaryColumn();
                                
                                // The parent key is copied from params only when the child table
                                // has that column and a non-blank value was passed.
                                if(parentPK != null && parentPK.trim().length() > 0 && Utilities.indexOf(parentPK, columnNames) > -1)
                                {
                                    String parentPKValue = params.get(parentPK);
                                    if(parentPKValue != null && parentPKValue.trim().length() > 0)
                                    {
                                        values.put("[" + parentPK + "]", parentPKValue);
                                    }
                                }
                            }
                        }
                        else
                        {
                        	// Undoing an insert deletes the row by the key generated for it, so
                        	// that key value must be present in params.
                        	if (pk == null || pk.length() == 0) {
                            	this.errorMessage = "Missing primary key for update"; //NonNls
                            	PyxisLog.e(LOG_TAG, this.errorMessage);
                            	return false;
                            }
                        	
                            if(pkValue == null || pkValue.length() < 1){
                                this.errorMessage = "Missing primary key value to delete the previous insert from local data."; //NonNls
                                PyxisLog.e(LOG_TAG, this.errorMessage);
                                return false;
                            }
                            
                            whereClause = pk + " = ?"; //NonNls
                            whereArgs[0] = pkValue;
                        }
                    }
                    
                    
                    ArrayConfigCollection<Control> controls = view.getControls();
                    ArrayList<AssociationChange> assocationChanges = null;
                    ArrayList<ListBuilderChange> listBuilderChanges = null;
                    
                    // Handle string-based data
                    if (data != null && controls != null) {
                        for (Control ctrl : controls) {
                            String key = Integer.toString(ctrl.getID());
                            String name = ctrl.getControlName();
                            // Is there a value we can use for this control?
                            if (data.containsKey(key)) {
                            	// Association and list-builder controls have no column in this
                            	// table. Their values become child-row changes, applied after the
                            	// main write.
                            	if(ctrl.getType() == EControlType.ASSOCIATION){
                            		ArrayList<AssociationChange> assocationControlChanges = getAssocationChanges(ctrl, data.get(key), params, entity.getID(), undo);
                            		if(assocationControlChanges != null){
                            			if(assocationChanges == null){
                            				assocationChanges = new ArrayList<AssociationChange>(0);
                            			}
                            			assocationChanges.addAll(assocationControlChanges);
                            		}
                            	}
                            	else if(ctrl.getType() == EControlType.LIST_BUILDER){
                            		ArrayList<ListBuilderChange> listBuilderControlChanges = getListBuilderChanges(ctrl, data.get(key), params, undo);
                            		if(listBuilderControlChanges != null){
                            			if(listBuilderChanges == null){
                            				listBuilderChanges = new ArrayList<ListBuilderChange>(0);
                            			}
                            			listBuilderChanges.addAll(listBuilderControlChanges);
                            		}
                            	}
                            	else{                            
                                    // Can we put it in the right column?
                                    if (Utilities.indexOf(name, columnNames) > -1) {
                                        values.put("[" + name + "]", data.get(key));
                                    } else {
                                        PyxisLog.e(LOG_TAG, "No matching column for control name: " + name); //NonNls
                                    }
                            	}
                            } else if (ctrl.getUploadDefault() != null
									&& ctrl.isValidForUploadDefault()
                                    && (!ctrl.isVisible()                                            
                                            || ctrl.getEditable() != EEditableType.NONEDITABLE)) {
								// There's no submitted value, but this control
								// has a default we can use
								String defaultValue = Utilities
										.replaceGlobalMacroValue(ctrl
												.getUploadDefault());

								// Can we put it in the right column?
								if (Utilities.indexOf(name, columnNames) > -1) {
									values.put("[" + name + "]", defaultValue);
								}
							}
                        }
                    }
                    
                    // Handle binary data
                    if (blobs != null) {
                        for (java.util.Map.Entry<String, String> entry : blobs.entrySet()) {
                            String key = entry.getKey();
                            Control ctrl = null; 
                            int id = Utilities.IntValue(entry.getKey());
                            // Blob keys are control IDs of this view. Values are Base64 text,
                            // decoded to bytes before storing.
                            if (id >= 10) {
                                ctrl = controls.getItem(id);
                            }
                            
                            if (null == ctrl) {
                                PyxisLog.e(LOG_TAG, "Invalid control ID for update: " + key); //NonNls
                                continue;
                            }
                            String name = ctrl.getControlName();
                            // Can we put it in the right column?
                            if (Utilities.indexOf(name, columnNames) > -1) {
								byte[] image = Utilities.fromBase64String(entry.getValue());
                                values.put("[" + name + "]", image);
                            } else {
                                PyxisLog.e(LOG_TAG, "No matching column for control name: " + name); //NonNls
                            }
                        }
                    }
                    
                    // When there are no column values, association and list-builder changes can
                    // still be applied against the existing key. With none of those either, the
                    // write fails with a message.
                    if(values.size() <= 0 && (!undo || !insert))
                    {
                    	if(  (assocationChanges != null && assocationChanges.size() > 0) 
                    	  || (listBuilderChanges != null && listBuilderChanges.size() > 0) )
                    	{
                    		// Handle the update.
                            if (null != assocationChanges && assocationChanges.size() > 0) {
                                executeAssociationChanges(database, assocationChanges, pk, pkValue);
                            }  
                            
                            if (null != listBuilderChanges && listBuilderChanges.size() > 0) {
                                executeListBuilderChanges(database, listBuilderChanges, pk, pkValue);
                            }
                            
                            database.setTransactionSuccessful();
                    	}
                    	else
                    	{
                            this.errorMessage = "There are no initial values for an insert on " + screen + ", " + view + ". This probably means your control names didn't match any of your entity columns.";
                            PyxisLog.e(LOG_TAG, this.errorMessage);
                            result = false;
                    	}
                    }
                    else
                    {
	                    if (insert) {
	                    	if (!undo){
	                            PyxisLog.i(LOG_TAG, "Performing database insert...\nINSERT INTO " + table + '\n' + values); //NonNls
	                            if (database.insert(table, null, values, SQLiteDatabase.CONFLICT_ROLLBACK) < 0) {
	                                result = false;
	                            }
	                    	} else {
	                            PyxisLog.i(LOG_TAG, "Performing database delete...\nDELETE FROM " + table + "\nwhere clause: " + whereClause + "\nwhere args: " + Utilities.prettyPrint(whereArgs)); //NonNls
	                            if (database.delete(table, whereClause, whereArgs) < 0) {
	                                result = false;
	                            }
	                    	}
	                    } else {
	
	                        // Handle the update.
	                        PyxisLog.i(LOG_TAG, "Performing database update...\nUPDATE " + table + '\n' + values + "\nwhere clause: " + whereClause + "\nwhere args: " + Utilities.prettyPrint(whereArgs)); //NonNls
	                        if (database.update(table, values, whereClause, whereArgs, SQLiteDatabase.CONFLICT_IGNORE) < 0) {
	                            result = false;
	                        }
	                    }
	
	                    // Child changes run only after the main row write reports success, so they
	                    // refer to a row that exists.
	                    if (result) {
	                        executeAssociationChanges(database, assocationChanges, pk, pkValue);
	                        // Handle the list builder changes.
	                        executeListBuilderChanges(database, listBuilderChanges, pk, pkValue);
	                    }
	                    database.setTransactionSuccessful();
	                    // Records when this table was last written locally.
	                    DataServer.updatedEntityTimes.put(table, new Date());
                    }
                    
                } catch (Exception e) {
                    this.errorMessage = "Problem while inserting data into the local database."; //NonNls
                    PyxisLog.e(LOG_TAG, this.errorMessage , e);
                    result = false;
                } finally {
                    if (database != null) {
                        database.endTransaction();
                    }
                }
            }
			
            // For a resubmitted insert, "_old" parameters are removed from the caller's own params
            // map, which uploadData then sends. The entries are copied first because removing
            // entries while iterating the map's own entry set would throw.
            if(isInsertOpcode && isFromUploadStatus && params != null){
            	// Remove the old-value params
            	Set<Entry<String, String>> tempSet = new HashSet<Entry<String,String>>(params.entrySet());
            	for(Entry<String, String> param : tempSet){
            		if(param.getKey().endsWith("_old")){
            			params.remove(param.getKey());
            		}
            	}
            }
            return result;
		}

		/**
		 * Many-to-many changes insert or delete a cross-table row holding both keys. Other changes
		 * set or clear the parent key column on the child row; clearing stores "" rather than
		 * NULL.
		 */
		private void executeAssociationChanges(SQLiteHelper database, ArrayList<AssociationChange> assocationChanges, String parentEntityPKName, String parentEntityPKValue)
		{
		    if(assocationChanges == null || assocationChanges.size() < 1 || database == null){
		        return;
		    }
		    
		    ContentValues values;
            String whereClause;
            String[] whereArgs;
            for (AssociationChange assocChange : assocationChanges) {
				if (assocChange.isManyToMany()) {
					if (assocChange.isAdd()) {
						values = new ContentValues(2);
						values.put("[" + parentEntityPKName + "]",
								parentEntityPKValue);
						values.put(
								"[" + assocChange.getAssocPrimaryKeyName()
										+ "]",
								assocChange.getAssocPrimaryKeyValue());
						PyxisLog.i(
								LOG_TAG,
								String.format(
										"Performing database insert... INSERT INTO %s %s",
										assocChange.getTableName(), values));
						database.insert(assocChange.getTableName(), null,
								values, SQLiteDatabase.CONFLICT_ROLLBACK);
					} else {
						whereClause = String.format("%s = ? AND %s = ?",
								parentEntityPKName,
								assocChange.getAssocPrimaryKeyName());
						whereArgs = new String[] { parentEntityPKValue,
								assocChange.getAssocPrimaryKeyValue() };
						PyxisLog.i(
								LOG_TAG,
								String.format(
										"Performing database delete... DELETE FROM %s where clause: %s nwhere args: %s",
										assocChange.getTableName(), whereClause,
										Utilities.prettyPrint(whereArgs)));
						database.delete(assocChange.getTableName(),
								whereClause, whereArgs);
					}
				} else {
					values = new ContentValues(1);

					whereClause = String.format(
							"%s = ?",
							assocChange.getAssocPrimaryKeyName());
					whereArgs = new String[] { assocChange
							.getAssocPrimaryKeyValue() };

					if (assocChange.isAdd()) {
						values.put("[" + parentEntityPKName + "]",
								parentEntityPKValue);
					} else {
						values.put("[" + parentEntityPKName + "]", "");
					}

					PyxisLog.i(
							LOG_TAG,
							String.format(
									"Performing database update... UPDATE %s %s where clause: %s nwhere args: %s",
									assocChange.getTableName(), values,
									whereClause, Utilities.prettyPrint(whereArgs)));
					database.update(
							assocChange.getTableName(),
							values,
							whereClause,
							whereArgs,
							SQLiteDatabase.CONFLICT_IGNORE);
				}

				// Mark the time of the child table's most recent update
				DataServer.updatedEntityTimes.put(assocChange.getTableName(),
						new Date());
			}
		}
		
		/**
		 * ADD inserts a child row with the parent key, its own key and the values of columns that
		 * exist in the child table. DELETE removes a row by its key. Any other type updates the
		 * row by key, setting the parent key and the existing columns. Unknown columns are logged
		 * at debug level and left out.
		 */
		private void executeListBuilderChanges(SQLiteHelper database, ArrayList<ListBuilderChange> listBuilderChanges, String parentEntityPKName, String parentEntityPKValue)
		{
		    if(listBuilderChanges == null || listBuilderChanges.size() < 1 || database == null){
		        return;
		    }
		    ContentValues values;
            String whereClause;
            String[] whereArgs;
            for (ListBuilderChange listBuilderChange : listBuilderChanges) {
            	String[] relevantColumns = database.getColumnNames(listBuilderChange.getTableName());
            	if (listBuilderChange.getChangeType() == EListBuilderChangeType.ADD) {
            		values = new ContentValues(listBuilderChange.getColumnValues().size() + 2);
				
            		values.put("[" + parentEntityPKName + "]", parentEntityPKValue);
            		values.put("[" + listBuilderChange.getPrimaryKeyName() + "]", listBuilderChange.getPrimaryKeyValue());
            		
            		for(java.util.Map.Entry<String, String> item : listBuilderChange.getColumnValues().entrySet())
            		{
            		    if(Utilities.indexOf(item.getKey(), relevantColumns) > -1)
            		        values.put("[" + item.getKey() + "]", item.getValue());
            		    else
            		        PyxisLog.d(LOG_TAG, "The following key does not exist: " + item.getKey());
					}
            		
            		PyxisLog.i(
            				LOG_TAG,
            				String.format(
            						"Performing database insert... INSERT INTO %s %s",
            						listBuilderChange.getTableName(), values));

            		// Add this item to the record
            		database.insert(listBuilderChange.getTableName(), null, values, SQLiteDatabase.CONFLICT_ROLLBACK);
				}
            	else if (listBuilderChange.getChangeType() == EListBuilderChangeType.DELETE) {
    				whereClause = String.format("%s = ?", listBuilderChange.getPrimaryKeyName());
    				whereArgs = new String[] {listBuilderChange.getPrimaryKeyValue()};
    				
    				PyxisLog.i(LOG_TAG,
    						String.format("Performing database delete... DELETE FROM %s where clause: %s nwhere args: %s",
    								listBuilderChange.getTableName(), whereClause, Utilities.prettyPrint(whereArgs)));

    				// Delete this item from the record
    				database.delete(listBuilderChange.getTableName(), whereClause, whereArgs);
				}
            	else {	
            		values = new ContentValues(1);

            		whereClause = String.format("%s = ?", listBuilderChange.getPrimaryKeyName());
            		whereArgs = new String[] {listBuilderChange.getPrimaryKeyValue()};
            		values.put("[" + parentEntityPKName + "]", parentEntityPKValue);

            		for(java.util.Map.Entry<String, String> item : listBuilderChange.getColumnValues().entrySet())
            		{
            		    if(Utilities.indexOf(item.getKey(), relevantColumns) > -1)
            		        values.put("[" + item.getKey() + "]", item.getValue());
            		    else
            		        PyxisLog.d(LOG_TAG, "The following key does not exist: " + item.getKey());
					}
					
            		PyxisLog.i(
            				LOG_TAG,
            				String.format(
            						"Performing database update... UPDATE %s %s where clause: %s nwhere args: %s",
            						listBuilderChange.getTableName(), values, whereClause, Utilities.prettyPrint(whereArgs)));

            		// Update this item to the record
            		database.update(listBuilderChange.getTableName(), values, whereClause, whereArgs, SQLiteDatabase.CONFLICT_IGNORE);
				}
				
				// Mark the time of the child table's most recent update
            	DataServer.updatedEntityTimes.put(listBuilderChange.getTableName(), new Date());
			}
		}
		
		/**
		 * Gets the error message if there is one.
		 * 
		 * @return The Error Message or null if the operation was successful.
		 */
		public String getErrorMessage(){
			return this.errorMessage;
		}
		
		/**
         * Gets the upload value replacements that were made locally.
         * 
         * @return the upload value replacements that were made locally.
         */
		public HashMap<String, String> getUploadValueReplacements(){
		    return this.uploadValueReplacements;
		}
		
        /**
         * Gets the upload value additions that were made locally, but NOT yet
         * uploaded.
         * 
         * @return The upload value additions that were made locally, but NOT yet
         *         uploaded.
         */
		public HashMap<String, String> getUploadValueAdditions(){
		    return this.uploadValueAdditions;
		}
		
		/**
		 * Gets the association crud changes to be made for this view's specified association control (if any).
		 * 
		 * @param assocControl The control that represents the association.
		 * @param newValuesString The new values in a string format.
		 * @param uploadParams The upload parameters holding the string of old values that were passed.
		 * @param parentEntityID The entity ID of the current screen.
		 * @param undo Whether the old and new values should be swapped.
		 * @return The changes made to the association or null if none were made.
		 */
		private final ArrayList<AssociationChange> getAssocationChanges(Control assocControl, String newValuesString, HashMap<String, String> uploadParams, int parentEntityID, boolean undo){
            // Values are comma-separated child keys. The old list comes from the "<controlID>_old"
            // upload parameter, e.g. "57_old" for control 57. Example: old "a,b" and new "b,c"
            // give a delete of a and an insert of c; b is left alone. Empty tokens are dropped.
            ArrayList<AssociationChange> list = null;

            if(assocControl != null && assocControl.getType() == EControlType.ASSOCIATION) {
            	//Get old values from uploadParams depending on whether or not we're undoing the change.
            	String assocOldControlIDParam = String.format("%d%s", assocControl.getID(), "_old");
            	String oldValuesString;
            	// Undo swaps the lists so that the earlier change is reversed.
            	if(undo) {
            		oldValuesString = newValuesString;
            		newValuesString = uploadParams.get(assocOldControlIDParam);
            	} else {
            		oldValuesString = uploadParams.get(assocOldControlIDParam);
            	}
            	
            	ArrayList<String> oldValues = new ArrayList<String>(0);
            	ArrayList<String> newValues = new ArrayList<String>(0);
            	
            	ArrayList<String> deleteValues = new ArrayList<String>(0);
            	ArrayList<String> insertValues = new ArrayList<String>(0);
            	
            	if(newValuesString != null){
            		StringTokenizer newList = new StringTokenizer(newValuesString, ",", false);
            		while(newList.hasMoreTokens()){
            			String id = newList.nextToken();
            			if(id != null){
            				newValues.add(id);
            			}
            		}
            	}
            	
            	//Add items to be deleted
            	if(oldValuesString != null){
            		StringTokenizer oldList = new StringTokenizer(oldValuesString, ",", false);
            		while(oldList.hasMoreTokens()){
            			String id = oldList.nextToken();
                		if(id != null) {
                			oldValues.add(id);
                			if(!newValues.contains(id)){
                				deleteValues.add(id);
                			}
                		}
            		}
            	}
            	
            	//Add items to be inserted
            	for(String id : newValues){
            		if(!oldValues.contains(id)){
            			insertValues.add(id);
            		}
            	}
	        
            	// Returns null when nothing changed, or when the launch screen or its entity
            	// cannot be found.
            	if(insertValues.size() >= 1 || deleteValues.size() >= 1) {
	                Screen assocScreen = DBConfig.getInstance().getScreenConfig(assocControl.getLaunchScreenID());
	                if(assocScreen == null){
	                	return list;
	                }
        
	                Entity childEntity = DBConfig.getInstance().getEntity(assocScreen.getEntityID());
	                
	                if(childEntity == null){
	                	return list;
	                }
	                
	                String childPKName = childEntity.getPrimaryColumn();
	                boolean isManyToMany = false;
	                String tableName = null;
	                
	                // A cross entity between the parent and the child makes the association
	                // many-to-many, and changes go to the cross table. Otherwise they go to the
	                // child table itself.
	                Entity crossEntity = DBConfig.getInstance().getCrossEntity(parentEntityID, childEntity.getID());
	                if(crossEntity != null){
	                	isManyToMany = true;
	                	tableName = crossEntity.getTableName();
	                } else {
	                	tableName = childEntity.getTableName();
	                }
        
	                // Deletes are listed before inserts, and executeAssociationChanges applies
	                // them in that order.
	                list = new ArrayList<AssociationChange>(deleteValues.size() + insertValues.size());
	                
                	for(String childPKValue : deleteValues){
                		AssociationChange assocChange = new AssociationChange(false, isManyToMany, tableName, childPKName, childPKValue);
                		list.add(assocChange);
                	}

	                for(String childPKValue : insertValues){
	                	AssociationChange assocChange = new AssociationChange(true, isManyToMany, tableName, childPKName, childPKValue);
	                	list.add(assocChange);
	                }
	            }
            }
            
            return list;
		}
		
		/**
		 * The raw value is a list of columns separated by ";". Each column is "<control
		 * ID><sep><row values>", where <sep> is the character with code ID_VALUE_TOKEN and row
		 * values are separated by "^". Row i is made of the i-th value of every column. Example:
		 * if control 30 is the key column, "30<sep>k1^k2;31<sep>x^y" describes the rows (k1, x)
		 * and (k2, y).
		 */
		private final ArrayList<ListBuilderChange> getListBuilderChanges(Control listBuilderControl, String rawListBuilderString, HashMap<String, String> uploadParams, boolean undo){
		    ArrayList<ListBuilderChange> list = null;

		    if(listBuilderControl != null && listBuilderControl.getType() == EControlType.LIST_BUILDER) {
				Screen listBuilderScreen = DBConfig.getInstance().getScreenConfig(listBuilderControl.getLaunchScreenID());
		        if(listBuilderScreen == null){
		        	return list;
		        }
				
		        Entity childEntity = DBConfig.getInstance().getEntity(listBuilderScreen.getEntityID());
				if(childEntity == null){
					return list;
				}
				
				ViewConfig listBuilderViewConfig = listBuilderScreen.getView(listBuilderControl.getLaunchViewID());
				if(listBuilderViewConfig == null){
					return list;
				}
				
				String childPKName = childEntity.getPrimaryColumn();
				int pkControlID = -1;
				
				//Get old values from uploadParams depending on whether or not we're undoing the change.
				String listBuilderOldControlIDParam = String.format("%d%s", listBuilderControl.getID(), "_old");
				String oldValuesString;
				if(undo) {
					oldValuesString = rawListBuilderString;
					rawListBuilderString = uploadParams.get(listBuilderOldControlIDParam);
				} else {
					oldValuesString = uploadParams.get(listBuilderOldControlIDParam);
				}
				
				HashMap<Integer, ListBuilderColumnValues> oldValues = new HashMap<Integer, ListBuilderColumnValues>(0);
				HashMap<Integer, ListBuilderColumnValues> newValues = new HashMap<Integer, ListBuilderColumnValues>(0);
				
				// The row count comes from the first valid column parsed. Every other column is
				// read at the same indexes.
				int newRowCount = -1;
				
				if (rawListBuilderString != null && rawListBuilderString.trim().length() > 0) {
					//Separate list items
					String[] columnValuesList = rawListBuilderString.split(";");
					for(String newColumnValues: columnValuesList){
						if(newColumnValues != null){
							ListBuilderColumnValues columnValues = new ListBuilderColumnValues(newColumnValues);
							if(columnValues.getColumnControlID() >= 1){
								Control controlConfig = listBuilderViewConfig.getControls().getItem(columnValues.getColumnControlID());
								if (controlConfig != null) {
									columnValues.setColumnControlName(controlConfig.getControlName());
									// The key column is the one whose control name equals the
									// child entity's primary column. If no column matches, no
									// changes are produced.
									columnValues.setPK(childPKName.equals(controlConfig.getControlName()));
									if(columnValues.isPK()){
										pkControlID = columnValues.getColumnControlID();
									}
								}
								newValues.put(columnValues.getColumnControlID(), columnValues);
								if(newRowCount < 0){
									newRowCount = columnValues.getValues().size();
								}
							}
						}
					}
				} else {
					newRowCount = 0;
				}
				
				int oldRowCount = -1;
				if (oldValuesString != null && oldValuesString.trim().length() > 0) {
					//Add items to be deleted
					String[] oldColumnList = oldValuesString.split(";");
					for(String oldColumnValues : oldColumnList){
						if(oldColumnValues != null) {
							ListBuilderColumnValues columnValues = new ListBuilderColumnValues(oldColumnValues);
							if(columnValues.getColumnControlID() >= 1){
								Control controlConfig = listBuilderViewConfig.getControls().getItem(columnValues.getColumnControlID());
								if (controlConfig != null) {
									columnValues.setColumnControlName(controlConfig.getControlName());
									columnValues.setPK(childPKName.equals(controlConfig.getControlName()));
									if(columnValues.isPK()){
										pkControlID = columnValues.getColumnControlID();
									}
								}
									oldValues.put(columnValues.getColumnControlID(), columnValues);
									if(oldRowCount < 0){
										oldRowCount = columnValues.getValues().size();
									}
							}
						}
					}
				} else {
					oldRowCount = 0;
				}
				
				if(pkControlID < 0){
					return list;
				}
				
				String tableName = childEntity.getTableName();
				
				ListBuilderColumnValues newPKValues = newValues.get(pkControlID);
				ListBuilderColumnValues oldPKValues = oldValues.get(pkControlID);
				for(int newRowIndexItem = 0; newRowIndexItem < newRowCount; newRowIndexItem++){
					EListBuilderChangeType changeType =  EListBuilderChangeType.ADD;

					String childPKValue = newPKValues.getValues().get(newRowIndexItem);
					// A new row whose key is in the old key list becomes an UPDATE. A blank key
					// gets a generated UUID and becomes an ADD. Any other key is an ADD.
					if(oldPKValues != null && oldPKValues.getValues().contains(childPKValue)){
						changeType = EListBuilderChangeType.UPDATE;
					} else if (childPKValue == null || childPKValue.trim().length() < 1){
						//If there's no value for the PK, generate one and set it in the newValues collection so it can be updated
		                childPKValue = UUID.randomUUID().toString();
		                // The generated key is written back into the column values, so
		                // getNewRawString includes it below.
		                newPKValues.getValues().set(newRowIndexItem, childPKValue);
					}
					
					HashMap<String, String> rowValues = null;
					for(java.util.Map.Entry<Integer, ListBuilderColumnValues> item : newValues.entrySet()){
						if(!item.getValue().isPK()){
							if(rowValues == null){
								rowValues = new HashMap<String, String>(0);
							}
							rowValues.put(item.getValue().getColumnControlName(), item.getValue().getValues().get(newRowIndexItem));
						}
					}
					if(list == null){
						list = new ArrayList<ListBuilderChange>(0);
					}
					list.add(new ListBuilderChange(changeType, tableName, childPKName, childPKValue, rowValues));
				}

				// Old rows whose key is absent from the new list become DELETEs carrying their old
				// column values.
				for(int oldRowIndexItem = 0; oldRowIndexItem < oldRowCount; oldRowIndexItem++){
					String childPKValue = oldPKValues.getValues().get(oldRowIndexItem);
					
					if(newPKValues == null || !newPKValues.getValues().contains(childPKValue)){
						EListBuilderChangeType changeType = EListBuilderChangeType.DELETE;
						HashMap<String, String> rowValues = null;
						for(java.util.Map.Entry<Integer, ListBuilderColumnValues> item : oldValues.entrySet()){
							if(!item.getValue().isPK()){
								if(rowValues == null){
									rowValues = new HashMap<String, String>(0);
								}
								rowValues.put(item.getValue().getColumnControlName(), item.getValue().getValues().get(oldRowIndexItem));
							}
						}
						if(list == null){
							list = new ArrayList<ListBuilderChange>(0);
						}
						list.add(new ListBuilderChange(changeType, tableName, childPKName, childPKValue, rowValues));
					}
				}
				
				//Determine whether the raw list builder string was modified (i.e. if the pk was missing and generated locally) and apply necessary local changes
				if (!undo && newPKValues != null) {
					// replace swaps every occurrence of the original key column text.
					String modifiedRawListBuilderString = rawListBuilderString.replace(newPKValues.getRawString(), newPKValues.getNewRawString());
					if (!modifiedRawListBuilderString.equals(rawListBuilderString)) {
						uploadValueReplacements.put(listBuilderControl.getID() + "", modifiedRawListBuilderString);
					}
				}
		    }
			
		    return list;
		}
		
		public class AssociationChange {

			private final boolean isAdd;
			private final boolean isManyToMany;
			private final String tableName;
			private final String primaryKeyName;
			private final String primaryKeyValue;
			
			public AssociationChange(boolean isAdd, boolean isManyToMany, String tableName, String assocPrimaryKeyName, String assocPrimaryKeyValue){
				this .isAdd = isAdd;
				this.isManyToMany = isManyToMany;
				this.tableName = tableName;
				this.primaryKeyName = assocPrimaryKeyName;
				this.primaryKeyValue = assocPrimaryKeyValue;
			}

			public boolean isAdd() {
				return isAdd;
			}

			public boolean isManyToMany() {
				return isManyToMany;
			}

			public String getTableName() {
				return tableName;
			}

			public String getAssocPrimaryKeyName() {
				return primaryKeyName;
			}

			public String getAssocPrimaryKeyValue() {
				return primaryKeyValue;
			}
		}
		
		public class ListBuilderChange {
			private final EListBuilderChangeType changeType;
			private final String tableName;
			private final String primaryKeyName;
			private final String primaryKeyValue;
			private final HashMap<String, String> columnValues;
			
			public ListBuilderChange(EListBuilderChangeType changeType, String tableName, String listBuilderPrimaryKeyName, String listBuilderPrimaryKeyValue, HashMap<String, String> listBuilderColumnValues){
				this.changeType = changeType;
				this.tableName = tableName;
				this.primaryKeyName = listBuilderPrimaryKeyName;
				this.primaryKeyValue = listBuilderPrimaryKeyValue;
				this.columnValues = new HashMap<String, String>(0);
				if (null != listBuilderColumnValues) {
					this.columnValues.putAll(listBuilderColumnValues);
				}
			}
			
			public EListBuilderChangeType getChangeType() {
				return changeType;
			}

			public String getTableName(){
				return this.tableName;
			}

			public String getPrimaryKeyName() {
				return primaryKeyName;
			}

			public String getPrimaryKeyValue() {
				return primaryKeyValue;
			}

			public HashMap<String, String> getColumnValues() {
				return columnValues;
			}
		}
		
		/**
		 * Parses one column, "<control ID><sep><v1>^<v2>...". A blank string, or one without the
		 * separator, gets control ID 0 and null values; callers skip IDs below 1. A non-numeric ID
		 * prefix throws NumberFormatException.
		 */
		public class ListBuilderColumnValues {
			public static final int ID_VALUE_TOKEN = 126;
			public static final String VALUES_TOKEN = "^";

			private final String rawString;
			private final Integer columnControlID;
			private final ArrayList<String> values;
			private String columnControlName = null;
			private boolean isPK = false;
			
			public ListBuilderColumnValues(String columnString){
				this.rawString = columnString;
				
				if(columnString == null || columnString.trim().length() < 1){
					this.columnControlID = 0;
					this.values = null;
				}
				else
				{
					int separatorIndex = columnString.indexOf(ID_VALUE_TOKEN);
					if(separatorIndex < 0) {
						this.columnControlID = 0;
						this.values = null;
					}
					else {
						this.columnControlID = Integer.valueOf(columnString.substring(0, separatorIndex));
						
						// The -1 limit keeps empty values, trailing ones included: "v1^^" gives
						// three values, "v1", "" and "".
						String[] valueList = columnString.substring(separatorIndex + 1).split("\\" + VALUES_TOKEN, -1);
						this.values = new ArrayList<String>(0);
						
						for(String value: valueList){
							this.values.add(value);
						}
					}
				}
			}

			public String getRawString(){
				return rawString;
			}
			
			/**
			 * Rebuilds the column text from the current values, for example after a key was
			 * generated. Null values are written as empty.
			 */
			public String getNewRawString(){
				boolean first = true;
				
				StringBuilder sb = new StringBuilder();
				sb.append(columnControlID).append((char) ID_VALUE_TOKEN);
				
				for(String value: values){
					if(!first){
						sb.append(VALUES_TOKEN);
					}
					else
					{
						first = false;
					}
					
					if (null != value) {
						sb.append(value);
					}
				}
				
				return sb.toString();
			}
			
			public Integer getColumnControlID(){
				return this.columnControlID;
			}
			
			public ArrayList<String> getValues(){
				return this.values;
			}

			public void setColumnControlName(String columnControlName){
				this.columnControlName = columnControlName;
			}
			
			public String getColumnControlName(){
				return this.columnControlName;
			}

			public void setPK(boolean isPK){
				this.isPK = isPK;
			}

			public boolean isPK(){
				return this.isPK;
			}
		}
    }
	
	
	public void logToServer(String message, ICommunicable caller){

        String logURL = "mp_insLogMessage.aspx";

        // Sent best effort with the response persisted; the message goes as a query parameter.
        final DataServerRequest request = createRequest(logURL, ERequestType.BEST_EFFORT, EDataDirection.UP, EMessagePriority.USER, ECachePolicy.NO_CACHE, false, true, false, caller);
        
        request.addRequestParam("Message", message);
        
        final DataServerResponse response = new DataResponse(request);
        MessageEnvelope envelope = new MessageEnvelope(request, response);
        getData(envelope);
    }
	
	/** 
	 * Checks whether a data sync upload process is in transaction.
	 * 
	 * @return		True if the data sync/upload process started is in transaction, false otherwise.
	 */
	public static final synchronized boolean isSyncUploadInTransaction() {
		return syncUploadInTransaction;
	}
	
	/** 
	 * Sets a flag that the data sync is in transaction.
	 * 
	 * @param start		The boolean flag that identifies whether data sync process is in progress or not.
	 */
	public static final synchronized void setSyncUploadInTransaction(boolean start) {
		syncUploadInTransaction = start;
	}
	
	private class DataSyncWaitListener implements IDataSyncListener { 
        private final SelectTask task;

        public DataSyncWaitListener(SelectTask task) {
            this.task = task;
        }

        @Override
        public void onDataSyncEnded(boolean success) {
            // On failure the task is not run; the requestor gets an error reply instead.
            if (success) {
                PyxisLog.d(LOG_TAG, "Request Data After Data Sync Completed Successfully.");
                AppController.getPublicExecutor().execute(task);
                
            } else {
                LocalDataRequest request = new LocalDataRequest(task.requestor, task.view);
                LocalDataResponse response = new LocalDataResponse();
                MessageEnvelope toReturn = new MessageEnvelope(request, response);
                response.setError(new ErrorMessage(-1, "Unable to extract data from the local database.")); //NonNls
                sendAsyncReply(task.requestor, true, toReturn);
            }
        }
	}	
	
	/**
	 * Data Sync Listener used for updating the UI.
	 */
	private class DataSyncNotifyListener implements IDataSyncListener {
		private final IDataSyncCommunicable requestor;

		public DataSyncNotifyListener(IDataSyncCommunicable requestor) {
		    this.requestor = requestor;
		}

		@Override
		public void onDataSyncEnded(boolean success) {
			PyxisLog.d(LOG_TAG, "Remove Status After Data Sync Completed Successfully."); //NonNls
			// Called for success and failure alike, so the requestor's in-progress state always
			// ends.
			requestor.onDataSyncEnded();
		}
	}

}
