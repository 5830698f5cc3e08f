/*
 * Base Activity for the app's configured screens: it registers itself with ScreenFlowManager,
 * reads the screen and view IDs from intent extras or saved state, and builds its content from the
 * root BaseView returned by the subclass's create(). When the process restarts with saved state it
 * sends the user back to LoginActivity. A rotation can hand the whole old activity over through
 * the non-configuration instance, so the new root view reuses its tables. Dialog text and
 * listeners are stored in fields by the show* methods; the framework-built dialogs read them in
 * onPrepareDialog and report back through delegators. Refresh tasks queued with addRefreshTask are
 * scheduled in onResume and cancelled in onPause, and the activity tag built from screen, view and
 * data-row IDs drives equals and hashCode.
 */
package com.torbera.JavaOne.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.torbera.JavaOne.R;
import com.torbera.JavaOne.cache.AppPreferences;
import com.torbera.JavaOne.cache.DSResponseCacheManager;
import com.torbera.JavaOne.common.Device;
import com.torbera.JavaOne.common.ErrorMessage;
import com.torbera.JavaOne.communications.ConfigCommunicable;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.AppProperty;
import com.torbera.JavaOne.configobjects.ConfigCollection;
import com.torbera.JavaOne.configobjects.Entity;
import com.torbera.JavaOne.configobjects.MenuConfig;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ScreenAndView;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.controller.MenuController;
import com.torbera.JavaOne.data.DataServer;
import com.torbera.JavaOne.datatable.ContextValues;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.localobjects.RecentItem;
import com.torbera.JavaOne.ui.PyxDialog;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.controls.IDataControl;
import com.torbera.JavaOne.ui.menus.BaseMenuItem;
import com.torbera.JavaOne.ui.menus.BrowseMenuItem;
import com.torbera.JavaOne.ui.menus.SystemMenuItem;
import com.torbera.JavaOne.ui.views.BaseView;
import com.torbera.JavaOne.ui.views.FindView;
import com.torbera.JavaOne.ui.views.FormView;
import com.torbera.JavaOne.ui.views.IContentView;
import com.torbera.JavaOne.ui.views.IFindResultsView;
import com.torbera.JavaOne.util.ParcelableMap;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * handles common Activity tasks and serves as parent to all of the other Pyxis
 * Activities
 * 
 */
public abstract class BaseActivity extends Activity {
	// runtime orientation constants
	protected int orientation = Configuration.ORIENTATION_UNDEFINED;
	/**
	 * Both values are captured in onCreate and compared against the live Configuration in
	 * checkConfigurationChanged, which triggers a relayout only when one of them differs.
	 */
	protected int screenLayout = Configuration.SCREENLAYOUT_SIZE_UNDEFINED;

	// activity result stuff
	private final HashMap<Integer, ActivityCallback> activityCallbacks = new HashMap<Integer, ActivityCallback>();
	/**
	 * Next request code handed out by startActivityForResult(Intent, ActivityCallback); starting
	 * above 1000 lets onActivityResult tell these codes apart from plain requests using 0 to 1000.
	 */
	private int callbackCounter = 1001;
	/**
	 * Keyed by title, so a second queued error with the same title replaces the first message;
	 * drained and cleared by showErrorsAfterCreate at the end of onCreate.
	 */
	private HashMap<String, String> errorToShowAfterCreate = new HashMap<String, String>();
	/**
	 * Holds at most one task per view ID (addRefreshTask drops duplicates); one-time tasks remove
	 * themselves after running, recurring ones stay and are rescheduled on each resume.
	 */
	private ArrayList<RefreshTask> activeTasks;
	/**
	 * Futures created by startRefreshDataTimers; cancelRefreshDataTimer cancels and clears them on
	 * every pause, so each resume starts from an empty list.
	 */
	private ArrayList<ScheduledFuture<?>> scheduledTasks;
	/**
	 * Set by showProgressDialog and read by onPrepareDialog; the progress dialog is built
	 * non-cancelable and only switched to cancelable when this is true.
	 */
	private boolean isProgressDialogCancelable;
	
	/**
	 * When true, onResume starts CookieSyncManager syncing and onPause forces a sync.
	 */
	private boolean containsWebView = false;
	
	/**
	 * True until the end of the first onResume, so code called during that first resume can tell
	 * it apart from later ones.
	 */
	protected boolean firstResume = true;
	
	/**
	 * Set only by finishFromBackstack, which finishes without going through this class's finish().
	 */
	private boolean finshedFromBackstack = false;
	/**
	 * Set under the activity's lock in dispose; menu handlers, onBackPressed and
	 * checkConfigurationChanged read it under the same lock and stop early once it is true.
	 */
	protected boolean isDisposed = false;
	/**
	 * Only stored, returned and printed in getBackstackDisplayInfo here; other code decides what a
	 * marked activity means.
	 */
	private boolean markedForDeath = false;
	/**
	 * Once true, every show* and dismiss* dialog method and showToast return immediately, so no UI
	 * is posted to an activity that is going away.
	 */
	private boolean finishing = false;
	/**
	 * Decided once in onCreate from whether the intent carries RecentItem.recentItemKey.
	 */
	private boolean invokedFromRecentItem = false;
	/**
	 * When true, the next onPrepareOptionsMenu rebuilds the menu even if the state string has not
	 * changed.
	 */
	public boolean updateOptionsMenu = false;
	private boolean refreshForGNBRoot = false; // Is set to true when refresh is pushed from GNB screen after save and then gets
											   // handled from onResume to execute the refresh on the root screen only
	
	private View routedTouchHandlerView = null;
	/**
	 * This field, routedTouchHandlerView and queuedOnTouchEvent are only stored and returned by
	 * their accessors in this class.
	 */
	private IDataControl lookupControl;
	private MotionEvent queuedOnTouchEvent;
	
	/**
	 * Stays -1 unless the intent extras or saved state supply a value; getInt on a bundle without
	 * the key yields 0.
	 */
	protected int screenID = -1;
	/**
	 * Loaded only when screenID is above 10, so it can be null; most getters below return null or
	 * a fallback when it is.
	 */
	protected Screen screenConfig;
	public MenuController menuController;
	/**
	 * Last value of createCurrentStateString used to build the options menu; null until the first
	 * build, so the first onPrepareOptionsMenu always builds.
	 */
	protected String lastOptionsMenuState;
	/**
	 * Used both as the intent extra carrying the parent's ContextValues and as the key for the
	 * same value in saved state.
	 */
	public static final String contextValuesKey = "com.torbera.JavaOne.contextValues";
	 
	/**
	 * Parent context taken from the intent extras, then replaced by the saved-state copy when one
	 * exists.
	 */
	protected ContextValues mParentContextValues;
	protected IFindResultsView mCallingView;
	
	// for find values
	public static final String findParamsKey = BaseActivity.class.getPackage().getName() + ".findParams";
	protected HashMap<String, String> findParams;
	protected FindView findView;
	
	// app settings
	protected DBConfig configManager;
	
	// saving state
	private static final String viewIdKey = "viewID";
	/**
	 * Keys for values written in onSaveInstanceState and read back in onCreate; statesKey holds
	 * the LocalActivityManager's bundle for child activities.
	 */
	private static final String screenIdKey = "screenID";
	private static final String statesKey = "com.torbera.JavaOne.states";
	private static final String progMsgKey = "progressMessage";
	private static final String errorTitleKey = "errorTitle";
	private static final String errorMsgKey = "errorMessage";
	private static final String infoTitleKey = "infoTitle";
	private static final String infoMsgKey = "infoMessage";
	private static final String confirmMsgKey = "confirmMessage";

	// dialogs
	private String progressMessage;
	/**
	 * Dialog text lives in fields because showDialog takes only an id; onPrepareDialog copies
	 * these into the dialog each time it is shown.
	 */
	private String errorTitle;
	private String errorMessage;
	private PyxDialog.ResultListener errorListener;
	/**
	 * The framework builds each dialog id once and reuses it, so the dialog keeps this delegator
	 * while the delegator forwards to whatever errorListener is current; the info delegator works
	 * the same way.
	 */
	private PyxDialog.ResultListener errorDelegator;	
	private String infoTitle;
	private String infoMessage;
	private PyxDialog.ResultListener infoListener;
	private PyxDialog.ResultListener infoDelegator;
	private String confirmTitle;
	private String confirmMessage;
	/**
	 * Started on the confirm button after confirmRunnable has been posted.
	 */
	private Thread confirmCallback;
	private Runnable confirmRunnable;
	private PyxDialog.ResultListener confirmDelegator;
	private String confirmPositiveButtonText;
	private String confirmNegativeButtonText;
	/**
	 * Set only by the four-argument showConfirmDialog; the other overloads leave it as it was.
	 */
	private Runnable cancelRunnable;
	
    // a subclass can override this method to decode images
    public Bitmap decodeImage(byte[] element) {
    	return Utilities.decodeImage(element);
    }
    
    /**
     * Registers the callback under the current counter value and starts the child activity with it
     * as request code; onActivityResult later finds the callback by that code. Example: the first
     * call uses 1001, the next 1002.
     */
    public void startActivityForResult(Intent intent, ActivityCallback callback) throws ActivityNotFoundException {
    	if(intent == null || callback == null)
    		throw new IllegalArgumentException("Intent and callback must not be null.");
    	
    	try {
    		// The callback is stored before the start so a result can always find it under its
    		// code.
    		activityCallbacks.put(callbackCounter, callback);
    		startActivityForResult(intent, callbackCounter);
    	} finally {
    		// The increment sits in finally, so the counter advances even when
    		// startActivityForResult throws. Past Integer.MAX_VALUE it wraps to Integer.MIN_VALUE
    		// and counts up through the negatives; on reaching 0 it returns to 1001, so every
    		// issued code is either above 1000 or negative.
    		callbackCounter++;
    		
    		// reset the callback counter if it's bigger than a 32 bit integer
    		// can handle
    		if(callbackCounter == 0)
    			callbackCounter = 1001;    		
    	}
    }
    
	/**
	 * Steps run in a fixed order: register with ScreenFlowManager, handle a process restart, read
	 * IDs from extras and then saved state, set orientation and tag, build and prepare the root
	 * view, set it as content, create the dialog delegators, and finally show queued errors.
	 */
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // initialize runtime orientation values
	    Configuration configuration = getResources().getConfiguration();
	    orientation = configuration.orientation;
	    screenLayout = configuration.screenLayout;
	
		ScreenFlowManager manager = ScreenFlowManager.getInstance();
	    BaseActivity currActivity = manager.getCurrentActivity();
	    
	    // A null current activity means ScreenFlowManager has been reset, so AppController is
	    // initialised again before this activity registers itself.
	    if (currActivity == null) {
			// the ScreenManager has been reset
		    AppController controller = AppController.getInstance();
			controller.init(getApplicationContext());
		}
	    manager.setCurrentActivity(this);
	   
	    // the process was restarted with a saved state - send the user back to the LoginActivity
	    if (savedInstanceState != null && currActivity == null) {
	        PyxisLog.i("Pyxis", "Process restarted!");
	        AppPreferences prefStore = AppPreferences.getInstance(AppPreferences.AUTH_PREFERENCE_STORE);

	        // The crash flag defaults to "false" and is removed straight after reading, so it
	        // affects only this one restart.
	        String crashedStr = prefStore.getPreference(AppPreferences.APP_CRASHED_KEY, String.valueOf(false));
	        prefStore.removePreference(AppPreferences.APP_CRASHED_KEY);
	        
	        boolean crashed = Utilities.BooleanValue(crashedStr);
	        LoginActivity.setCrashed(crashed);
	        // LoginActivity itself goes on creating normally; any other screen starts
	        // LoginActivity with CLEAR_TOP and returns early, leaving baseView null, which is why
	        // later lifecycle methods check it.
	        if (getClass() != LoginActivity.class) {
		        PyxisLog.i("Pyxis", "Switching to Login Activity...");
		        
	        	Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        
		        startActivity(intent);
				return;
	        }
	    }
	    
		// An intent with the Redirect extra stops here, after registration but before any view is
		// built, so baseView stays null.
		Intent intent = getIntent();
		
		// If this Activity was supposed to redirect, stop here.
		if(intent.getBooleanExtra("com.torbera.JavaOne.extra.Redirect", false))
			return;
		
		if(intent.hasExtra(RecentItem.recentItemKey))
			invokedFromRecentItem = true;
		else
			invokedFromRecentItem = false;
	
		// Child activities hosted inside this one are restored from the bundle that
		// onSaveInstanceState stored under statesKey, or created fresh when there is none.
		activityManager = new LocalActivityManager(this, true);
		activityManager.dispatchCreate(savedInstanceState != null 
				? savedInstanceState.getBundle(statesKey) : null);
		
		// this should be done before any UI is set
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		configManager = DBConfig.getInstance();
		
		// Ends up as the view to show: ViewID extra, replaced by RVI_SELECTED_VIEW when present,
		// then by the resolved view's ID, and finally by the saved-state value.
		int initialVID = 0;
		
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			screenID = extras.getInt("ScreenID");
			initialVID = extras.getInt("ViewID");
			// -1 marks the extra as absent; any other value wins over ViewID and the key is
			// removed from the extras bundle.
			int newView = extras.getInt("RVI_SELECTED_VIEW", -1);
			
			if (newView != -1) {
				initialVID = newView;
				extras.remove("RVI_SELECTED_VIEW");
			}
			
			// Only IDs above 10 load a screen config; when getViewOrDefault returns a view, its
			// own ID replaces initialVID.
			if (screenID > 10) {
				screenConfig = configManager.getScreenConfig(screenID);
				ViewConfig viewConfig = screenConfig.getViewOrDefault(initialVID);
				
				if (viewConfig != null) {
					initialVID = viewConfig.getID();
				}
			}
			
			mParentContextValues = (ContextValues)extras.getParcelable(contextValuesKey);
		}
	
		// Restores the find parameters saved under findParamsKey; if the stored map is not a
		// HashMap the cast fails, the error is logged and findParams keeps its previous value.
		if(savedInstanceState != null) {
			ParcelableMap pmap = (ParcelableMap)savedInstanceState.getParcelable(findParamsKey);

			// this should get back our param list!
			if(pmap != null) {
				try {
					findParams = (HashMap<String, String>)pmap.getMap();
				} catch(ClassCastException ex) {
					PyxisLog.e("Pyxis", "Class cast exception restoring data from previous instance.");
				}
			}
		}
	
	    // This is the previous instance returned by onRetainNonConfigurationInstance across a
	    // configuration change; its root view's tables are reused below.
	    BaseActivity restored = (BaseActivity)getLastNonConfigurationInstance();
	    
		// Saved state overrides the values taken from the extras; the saved view ID is used as is,
		// without going through getViewOrDefault.
		if (savedInstanceState != null) {
	    	progressMessage = savedInstanceState.getString(progMsgKey);    	
	    	errorTitle = savedInstanceState.getString(errorTitleKey);
	    	errorMessage = savedInstanceState.getString(errorMsgKey);    	
	    	infoMessage = savedInstanceState.getString(infoMsgKey);
	    	infoTitle = savedInstanceState.getString(infoTitleKey);    	
	    	confirmMessage = savedInstanceState.getString(confirmMsgKey);
	    	initialVID = savedInstanceState.getInt(viewIdKey);
	    	screenID = savedInstanceState.getInt(screenIdKey);

	    	mParentContextValues = (ContextValues)savedInstanceState.getParcelable(contextValuesKey);
	    	
	    	if (screenID > 10) {
	    		screenConfig = configManager.getScreenConfig(screenID);
	    	}
	    	
	    	// Display metrics are rebuilt on restore, as the saved state may come from a different
	    	// display configuration.
	    	Device device = Device.getInstance();
	    	device.initializeDisplayMetrics(getApplicationContext());
	    	
			PyxisLog.d("PyxisScreens", "*** Rebuilding " + getScreenName() + " screen from a saved instance. ***");				
		}
		
		setPyxisOrientation();
		
		// The tag is built only once; with screen 42, view 7 and a data row ID of 0 it becomes
		// "42,7,0".
		if (activityTag == null) {
			setActivityTag(createActivityTag(screenID, initialVID));
		}
		
		PyxisLog.d("PyxisScreens", "*** Creating " + getScreenName() + " screen. ***");
				
		loadDataFromPreviousActivity();

		menuController = new MenuController(this);	
		// The subclass builds the root view here, after screenID, screenConfig, initialVID and the
		// parent context have all been settled.
		baseView = create(initialVID);
		
		// When a previous instance still has a root view, its tables are handed over and the
		// initial data request is suppressed, so the same data is not fetched again.
		if (restored != null && restored.getRootBaseView() != null) {
			BaseView restoredRoot = restored.getRootBaseView();
			baseView.preventInitialRequest();
			baseView.setRestoredTables(restoredRoot.getAllTables());
		}
		
		// prepare runs before setContentView, so the view is set up before it is attached.
		baseView.prepare();
		setContentView(baseView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	
		// for managing our own dialogs
		// default the listener to null, but use the delegator
		errorDelegator = new PyxDialog.ResultListener() {
			public void onResult(DialogInterface dialog, int resultCode) {
				if(errorListener != null)
					errorListener.onResult(dialog, resultCode);
			}
		};
		
		// BUTTON_POSITIVE runs onConfirmCallback and BUTTON_NEGATIVE runs onCancelCallback; any
		// other result code does nothing.
		confirmDelegator = new PyxDialog.ResultListener() {
			public void onResult(DialogInterface dialog, int resultCode) {
				if(resultCode == DialogInterface.BUTTON_POSITIVE)
					BaseActivity.this.onConfirmCallback();
				else if (resultCode == DialogInterface.BUTTON_NEGATIVE)
					BaseActivity.this.onCancelCallback();
			}
		};
	
		infoDelegator = new PyxDialog.ResultListener() {
			public void onResult(DialogInterface dialog, int resultCode) {
				if(infoListener != null)
					infoListener.onResult(dialog, resultCode);
			}
		};
		
		Device.getInstance().setupScreenSize(this);
		
		// Queued errors are shown last because onCreateDialog hands errorDelegator to the error
		// dialog it builds, and the delegator only exists from this point.
		showErrorsAfterCreate();
	}

	/**
	 * Shows every queued title and message through showErrorDialog, then empties the queue; each
	 * call overwrites errorTitle and errorMessage before the dialog is prepared.
	 */
	public void showErrorsAfterCreate() {
		for (Map.Entry<String, String> pairs : errorToShowAfterCreate.entrySet()) {
			showErrorDialog(pairs.getKey(), pairs.getValue());
		}
		
		// Clearing keeps a later call from showing the same errors again.
		errorToShowAfterCreate.clear();
	}
	
	@Override 
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		 
		// baseView is null when onCreate returned early for a restart or redirect.
		if (baseView != null) {
			 baseView.onPostCreate();
		}
	}
	
	@Override 
	protected void onRestart(){
		super.onRestart();
		// Orientation is requested again on restart, since the screen's preference may differ from
		// the configuration the activity returns to.
		setPyxisOrientation();
		PyxisLog.d("PyxisScreens", "*** Restarting " + getScreenName() + " screen. ***");
		
		if (baseView != null) {
			baseView.onRestart();
		}
	}
	
	@Override 
	protected void onStart() {
	    super.onStart();
		PyxisLog.d("PyxisScreens", "*** Starting " + getScreenName() + " screen. ***");
	}
	
	/**
	 * Registers this activity as current first, so ScreenFlowManager's post-resume runnables and
	 * navigation at the end run against it; firstResume is cleared only after all of that.
	 */
	@Override 
	protected void onResume() {
		super.onResume();
		PyxisLog.d("PyxisScreens", "*** Resuming " + getScreenName() + " screen. ***");		

		ScreenFlowManager.getInstance().setCurrentActivity(this);
		ScreenFlowManager.getInstance().onActivityResume(this);

		// resume sub activities
		if(activityManager != null)
			activityManager.dispatchResume();
		
		// run the refresh that was requested from a GNB screen
		if (refreshForGNBRoot) {
			// The pending refresh runs before the view's own onResume, and the flag is cleared so
			// it runs once.
			refreshScreen();
			refreshForGNBRoot = false;
		}
		
		// restart the content view
		if(baseView != null) {
			baseView.onResume();
		}
		
		setPyxisOrientation();	
		// Schedules every queued refresh task; onPause cancels them, so timers run only while the
		// activity is resumed.
		startRefreshDataTimers();
		
		ScreenFlowManager.getInstance().runRunnableAfterNewIntent();
		ScreenFlowManager.getInstance().navigateAfter();
		firstResume = false;
		
		if(isContainsWebView() == true)
			CookieSyncManager.getInstance().startSync();
	}

	@Override 
	protected void onPause() {
	    super.onPause();
	    
	    if(isContainsWebView() == true)
	    	CookieSyncManager.getInstance().sync();
	    
	    PyxisLog.d("PyxisScreens", "*** Pausing " + getScreenName() + " screen. ***");
	    // ScreenFlowManager is told about the pause before child activities and the root view are
	    // stopped.
	    ScreenFlowManager.getInstance().onActivityPause(this);
		
	    // pause sub activities
	    if(activityManager != null)
	    	activityManager.dispatchDestroy(true);
		
		// stop the view
		if(baseView != null)
		   baseView.onPause();
		
		// Cancels every refresh timer so no background refresh touches the view while the activity
		// is paused.
		cancelRefreshDataTimer();
	}

	@Override 
	protected void onStop() {
		// Deregisters the response cache keyed by this screen's ID as a string, e.g. "42", before
		// the framework stop runs.
		DSResponseCacheManager.Instance().deregisterCache(Integer.toString(screenID));
	    super.onStop();
		PyxisLog.d("PyxisScreens", "*** Stopping " + getScreenName() + " screen. ***");
	}
	
	/**
	 * onDestroy runs on the UI thread, and runOnUiThread runs a runnable at once when called from
	 * that thread, so dispose finishes before super.onDestroy.
	 */
	@Override 
	protected void onDestroy() {
		PyxisLog.d("PyxisScreens", "*** Destroying " + getScreenName() + " screen. ***");
		
		// dispose on the UI thread
		runOnUiThread(new Runnable() { public void run() { dispose(); } });
		
		super.onDestroy();
		System.gc();
	}

	// marks the activity as finishing and removes it from the back stack
	public void finish() {
		finishing = true;
		// The activity leaves ScreenFlowManager's back stack before the framework finish;
		// finishFromBackstack skips this step.
		ScreenFlowManager.getInstance().removeFromBackstack(this);
		super.finish();
	}
	
	/**
	 * Synchronized so the isDisposed checks that other methods make under the same lock see a
	 * consistent state; after this, methods that use baseView or menuController unguarded cannot
	 * run safely, which is why the menu handlers check isDisposed first.
	 */
	public synchronized void dispose() {
		isDisposed = true;
		
		// just set thems to null!			
		configManager = null;
		activityManager = null;
		screenConfig = null;
		mParentContextValues = null; 
		menuController = null;
		
		if (baseView != null) {
			baseView.dispose();
		}
		baseView = null;
		
		if (activityCallbacks != null) {
			activityCallbacks.clear();
		}
		
		progressMessage = null;
		
		errorTitle = null;
		errorMessage = null;
		errorDelegator = null;
		errorListener = null;
		
		infoTitle = null;
		infoMessage = null;
		infoDelegator = null;
		infoListener = null;
		
		confirmTitle = null;
		confirmMessage = null;
		confirmDelegator = null;
		confirmCallback = null;
		
		PyxisLog.d("Pyxis", String.format("TEST: Activity Destroyed, Tag = %s.", activityTag)); 
	}
	
	public synchronized boolean isDisposed() {
		return isDisposed;
	}

	public boolean isFirstResume() {
		return firstResume;
	}
	
	/**
	 * Asks the root view to reset its asynchronous image controls and then requests a garbage
	 * collection; does nothing when there is no root view.
	 */
	public synchronized void resetAllAsyncImageControls() {
		if(baseView != null) {
			baseView.resetAllAsyncImageControls();
			System.gc();
		}
	}
	
	/**
	 * The body is empty, so nothing is released here when memory is low.
	 */
	@Override 
	public void onLowMemory() {
	}
	
	/**
	 * Writes everything onCreate reads back when saved state is present; with no root view the
	 * view ID is omitted and onCreate reads 0 for it.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		PyxisLog.d("PyxisScreens", "*** Saving an instance of " + getScreenName() + " screen. ***");

		if(baseView != null)
			outState.putInt(BaseActivity.viewIdKey, baseView.getCurrentViewID());
		outState.putInt(screenIdKey, screenID);
		outState.putString(progMsgKey, progressMessage);
		outState.putString(errorTitleKey, errorTitle);
		outState.putString(errorMsgKey, errorMessage);
		outState.putString(infoMsgKey, infoMessage);
		outState.putString(infoTitleKey, infoTitle);
		outState.putString(confirmMsgKey, confirmMessage);
		
		outState.putParcelable(contextValuesKey, mParentContextValues);
		
		if(activityManager != null) {
			Bundle state = activityManager.saveInstanceState();
			if(state != null) 
				outState.putBundle(statesKey, state);
		}
		
		if(findView != null) {
			// findParams is refreshed from the find view's current data view, so what is saved
			// matches what the user sees now, not what was restored.
			findParams = findView.currentDataView().getFindParams();
			outState.putParcelable(findParamsKey, new ParcelableMap(findParams));
		}
	}

	@Override
	public void onBackPressed() {
		synchronized (this) {
			if (isDisposed) {
				return;
			}
		}
		
		// The root view decides first; only when it returns true does the framework's back
		// handling run.
		if (baseView.onBackPressed()) {
		    super.onBackPressed();
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		// Search handling is delegated entirely to the root view.
		return baseView.onSearchRequested();
	}
	
	/**
	 * Subclasses build the root view here, for the view ID settled in onCreate; it is called once
	 * per onCreate.
	 */
	protected abstract BaseView create(int currentViewID);

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The whole activity is retained, so the next instance can take the tables from its root
		// view in onCreate.
		return this;
	}
	
	/**
	 * Runs only for configuration changes the activity handles itself; display metrics are
	 * refreshed before the comparison so the relayout uses the new size.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Device device = Device.getInstance();
		device.initializeDisplayMetrics(getApplicationContext());
		checkConfigurationChanged();
	}
	
	/**
	 * Uses the screen's own preference unless this is LoginActivity, there is no screen config, or
	 * the preference is 3; in those cases the app property DEFAULT_ROTATION_LOCK decides. 0
	 * follows the sensor, 1 locks landscape and 2 locks portrait; any other value leaves the
	 * requested orientation unchanged.
	 */
	public void setPyxisOrientation() {
		int screenOrientation;
		
		if ((this instanceof LoginActivity) == false &&
			this.screenConfig != null && screenConfig.getOrientationPreference() != 3) {
			screenOrientation = screenConfig.getOrientationPreference();
		}
		else {
			screenOrientation = DBConfig.getInstance().getAppPropertyInt(AppProperty.DEFAULT_ROTATION_LOCK);
		}
		
		switch (screenOrientation) {
      	case 0:
      		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
      		break;
      	case 1:
			// The sensor-based landscape and portrait constants exist from API level 9, so API 8
			// and below get the fixed orientation; for example, preference 1 on API 10 gives
			// SENSOR_LANDSCAPE.
			if (Build.VERSION.SDK_INT > 8)
				super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else
				super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      		break;
      	case 2:
			if (Build.VERSION.SDK_INT > 8)
				super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			else		    
				super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
      	default:
      		break;
    }
	}
	
	/**
	 * Reads the live configuration rather than the one passed to onConfigurationChanged, updates
	 * both stored values, and relays out when either one changed.
	 */
	public void checkConfigurationChanged() {
		Configuration newConfig = getResources().getConfiguration();
		boolean relayout = false;
		
		// has rotation occurred?
		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
			relayout = true;
		}
		
		// Checking the orientation isn't enough, we have to check the screenLayout
		// in case we transition between different screens that have the same orientation.
		if (screenLayout != newConfig.screenLayout) {
			screenLayout = newConfig.screenLayout;
			relayout = true;
		}
	
		synchronized (this) {
			// skip the relayout once the activity has been disposed
			if(relayout && !isDisposed) {
				onDisplayChanged();
			}
		}
	}
	
	/**
	 * Tells the root view about the new display, then forces a new layout and a redraw.
	 */
	public void onDisplayChanged() {
		if(baseView != null) {
			baseView.onDisplayChanged();
			baseView.requestLayout();
			baseView.invalidate();
		}
	}

    /**
     * Created in onCreate and set to null in dispose; the local-activity methods below use it
     * without a null check, so they need a live, undisposed activity.
     */
    protected LocalActivityManager activityManager;
    public Window startLocalActivity(String id, Intent intent) throws ActivityNotFoundException {
    	return activityManager.startActivity(id, intent);
    }
    
    public Activity getLocalActivity(String id) {
    	return activityManager.getActivity(id);
    }
    
    /**
     * Starts the child with SINGLE_TOP under the given id, then returns whatever activity the
     * manager holds under that id, cast to T.
     */
    public <T extends Activity> T getOrCreateLocalActivity(String id, Class<T> activityClass) {
    	Activity act = null;
    	
    	Intent intent = new Intent(getApplicationContext(), activityClass);
	    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    activityManager.startActivity(id, intent);
	    act = activityManager.getActivity(id);	    
    	return (T)act;
    }
    
    /**
     * Set once in onCreate (or earlier through setActivityTag) and never rebuilt; equals and
     * hashCode both rely on it.
     */
    private String activityTag;
	protected BaseView baseView;
    
	// the relevant Screen config
	public Screen getScreenConfig() { 
		return screenConfig;
	}
	
	// the relevant Entity for the context
	public Entity getEntity() { 
		return screenConfig != null ? screenConfig.getEntity() : null;
	}
	
	// the relevant Parent Entity for the context
	public Entity getParentEntity() { 
		return screenConfig != null ? screenConfig.getParentEntity() : null;
	}
	
	// the relevant entity primary key
	public String getEntityPrimaryKey() {
		Entity entity = getEntity();
		return entity != null ? entity.getPrimaryColumn() : null;
	}
	
	// the current view entity primary key value
	public String getCurrentViewEntityPrimaryKeyValue() {
		// Asks the root view first; if that yields nothing, it falls back to the parent context's
		// value under the same primary column name. When the entity has no primary column, the
		// root view is not asked.
		String value = null;
		String primaryKey = getEntityPrimaryKey();
		
		if (primaryKey != null) {
			BaseView baseview = getRootBaseView();
			
			if (baseview != null) {
				value = baseview.getCurrentViewEntityPrimaryKeyValue();
			}
		}
		
		if (value == null && mParentContextValues != null) {
			value = mParentContextValues.getValue(getEntityPrimaryKey());
		}
		
		return value;
	}
	
	// a unique name for this screen instance
	public String getScreenName() {
		// Uses the menu alias, or the class name when there is no config, plus the identity hash
		// in hex, e.g. "LoginActivity (1b6d3586)", so two instances of one screen log differently.
		StringBuilder name;
		
		if (screenConfig == null) {
			name = new StringBuilder(getClass().getSimpleName());			
		}
		else {
			name = new StringBuilder(screenConfig.getMenuAlias()); 
		}
	
		name.append(" (")
			.append(Integer.toHexString(System.identityHashCode(this)))
			.append(")");
		
		return name.toString();
	}
	
	// find support for the screen
	public Screen getFindScreen() { 
		return screenConfig != null ? screenConfig.getFindScreen() : null;
	}
	
	 // find support for the view
	public ViewConfig getFindView() { 
		return screenConfig != null ? screenConfig.getFindView() : null;
	}
	
	// find support for the screen and view
	public ScreenAndView getFindScreenAndView() { 
		return screenConfig != null ? screenConfig.getFindScreenAndView() : null;
	}
	
	// the display mode for finds - OFF when there is no screen config
	public Enums.EGlobalSearchAppMode getSearchDisplayMode() {
		return screenConfig != null ? screenConfig.getSearchDisplayMode() : Enums.EGlobalSearchAppMode.OFF;
	} 
	
	public int getCurrentViewID() {
		// Returns 0 when there is no root view, such as after a redirect or after dispose.
		return baseView == null ? 0 : baseView.getCurrentViewID();
	}
	
	public ViewConfig getCurrentViewConfig() { 
		return baseView.getCurrentViewConfig();
	}
	
	public BaseView getRootBaseView() { 
		return baseView; 
	}
	
	// the parent context - should be the calling activity
	public ContextValues getParentContextValues() {
		return mParentContextValues;
	}
	
	public String getValueFromParent(String column) {
		return mParentContextValues == null ? null : mParentContextValues.getValue(column);
	}
	
	// activities should do this on the onCreate lifecycle
	protected void loadDataFromPreviousActivity() {
		// By default this only clears the calling activity and calling views' data held statically
		// in ScreenFlowManager.
		ScreenFlowManager.setCallingActivity(null);
		ScreenFlowManager.setCallingViewsData(null);
	}
	
	public int getOrientation() { 
		return orientation; 
	}

	public int getScaledPixels(int pixels) {
		return Utilities.getScaledPixels(pixels);
	}

	public int getHeight() { 
		return Device.getInstance().getScreenHeight(); 
	}
	
	public int getWidth() { 
		return Device.getInstance().getScreenWidth(); 
	}

	public int getAbsoluteHeight() {
		// Returns the screen height in portrait and the screen width otherwise; e.g. with a device
		// reporting a width of 800 and a height of 480 in landscape, this returns 800.
		return orientation == Configuration.ORIENTATION_PORTRAIT ? Device.getInstance().getScreenHeight() : Device.getInstance().getScreenWidth();		
	}
	
	public int getAbsoluteWidth() {
		return orientation == Configuration.ORIENTATION_PORTRAIT ? Device.getInstance().getScreenWidth() : Device.getInstance().getScreenHeight();		
	}
	
	// descriptor built from the screen ID and the current view ID
	public String getMyActivityDescriptor() {
		int vid = -1;
		if(baseView != null)
			vid = baseView.getCurrentViewID();
		
		// With screen 42 and view 7 the descriptor is "(S=42:7"; the view part is -1 when there is
		// no root view.
		String descriptor = BaseActivity.CreateActivityDiscriptor(screenID, vid);
		return descriptor;
	}
	
	// create our descriptor
	public static String CreateActivityDiscriptor(int screenID, int viewID) {
		String cds;
		cds = "(S=" + Integer.toString(screenID) + ":" + Integer.toString(viewID);
		return cds;
	}
	
	// provides override and is used for activity discrimination
	@Override
	public String toString() {
		// Gives e.g. "(S=Orders,V=Open)" from the alias and view display name, or "(S=42)" when
		// there is neither a screen config nor a current view config.
		StringBuilder sb = new StringBuilder("(S=");
		if(screenConfig != null)
			sb.append(screenConfig.getMenuAlias());
		else
			sb.append(screenID);
		
		if(baseView != null) {
			ViewConfig currView = baseView.getCurrentViewConfig();
			if(currView != null)
				sb.append(",V=").append(currView.getDisplayName());
		}
		sb.append(")");
		
		return sb.toString();
	}

	/*
	 * runs the framework back handling without asking the root view first.
	 */
	public final void noCheckBackPress() {
		super.onBackPressed();
	}
	
	// this seems redundant however some activities can be ontop of the BaseActivty stack and not be the current one!!
	public boolean isCurrentScreen(int screenID, int viewID)
	{
		// True only when both the screen ID and the root view's current view ID match; always
		// false without a root view.
		if(this.screenID == screenID && baseView != null && baseView.getCurrentViewID() == viewID)
			return true;
		
		return false;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The framework calls this once per id and reuses the dialog, so each dialog keeps the
		// delegator that existed when it was built; ask dialogs keep their default cancelability.
		Dialog dialog;
		// The ids are progress, error, confirm, info, ask (yes/no) and ask-cancel (yes/no/cancel).
		// Their text is filled in by onPrepareDialog each time they are shown.
		switch(id) {
			case PyxDialog.PROGRESS_DIALOG: {
				dialog = new ProgressDialog(this);
				dialog.setCancelable(false);
				break;
			}
			case PyxDialog.ERROR_DIALOG:
				dialog = PyxDialog.create(this, PyxDialog.MESSAGE_ERROR, PyxDialog.DIALOG_OK, errorDelegator);
				dialog.setCancelable(true);
				break;
			case PyxDialog.CONFIRM_DIALOG:
				dialog = PyxDialog.create(this, PyxDialog.MESSAGE_INFO, PyxDialog.DIALOG_OK_CANCEL, confirmDelegator);
				dialog.setCancelable(true);
				break;
			case PyxDialog.INFO_DIALOG:
				dialog = PyxDialog.create(this, PyxDialog.MESSAGE_INFO, PyxDialog.DIALOG_OK, infoDelegator);
				dialog.setCancelable(true);
				break;
			case PyxDialog.ASK_DIALOG:
				dialog = PyxDialog.create(this, PyxDialog.MESSAGE_INFO, PyxDialog.DIALOG_YES_NO, infoDelegator);		
				break;
			case PyxDialog.ASK_CANCEL_DIALOG:
				dialog = PyxDialog.create(this, PyxDialog.MESSAGE_INFO, PyxDialog.DIALOG_YES_NO_CANCEL, infoDelegator);		
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs every time a dialog is shown, copying the current field values into the reused
		// dialog.
		switch(id) {
			case PyxDialog.PROGRESS_DIALOG:
				ProgressDialog pd = (ProgressDialog)dialog;
				pd.setMessage(progressMessage);
				// allow cancelling only when it was requested
				if(isProgressDialogCancelable) {
					dialog.setCancelable(true);
				}
				break;
			case PyxDialog.ERROR_DIALOG:
				dialog.setTitle(errorTitle);
				((AlertDialog)dialog).setMessage(errorMessage);
				break;
			case PyxDialog.CONFIRM_DIALOG:
				dialog.setTitle(confirmTitle);
				((AlertDialog)dialog).setMessage(confirmMessage);
				
				// Button texts are replaced only when given; a null leaves the dialog's buttons
				// unchanged.
				if(confirmPositiveButtonText != null)
					((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setText(confirmPositiveButtonText);
				
				if(confirmNegativeButtonText != null)
					((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE).setText(confirmNegativeButtonText);
				
				break;
			case PyxDialog.INFO_DIALOG:
			case PyxDialog.ASK_DIALOG:
			case PyxDialog.ASK_CANCEL_DIALOG:
				dialog.setTitle(infoTitle);
				((AlertDialog)dialog).setMessage(infoMessage);
				break;

		}
	}
	
	/**
	 * Stores the cancel action, then routes through the full overload with no Thread and default
	 * button texts.
	 */
	public void showConfirmDialog(String title, String message, Runnable confirmRunnable, Runnable cancelRunnable) {
		this.cancelRunnable = cancelRunnable;
		showConfirmDialog(title, message, null, confirmRunnable, null, null);
	}
	
	public void showConfirmDialog(String title, String message, Thread callback) {
		showConfirmDialog(title, message, callback, null, null, null);
	}
	
	/**
	 * Stores title, message, callbacks and button texts before posting showDialog, so
	 * onPrepareDialog can read them when the dialog appears.
	 */
	public void showConfirmDialog(
			String title, String message, 
			Thread callback, Runnable runnable,
			String positiveButtonText, String negativeButtonText) {
		if(finishing)
			return;

		confirmPositiveButtonText = positiveButtonText;
		confirmNegativeButtonText = negativeButtonText;
		
		confirmTitle = title;
		confirmMessage = message;
		confirmCallback = callback;
		confirmRunnable = runnable;
		
		this.runOnUiThread(new Runnable() {
			public void run() {
				BaseActivity.this.showDialog(PyxDialog.CONFIRM_DIALOG);
			}
		});
	}
	
	/**
	 * Runs on the UI thread from the dialog click, so posting confirmRunnable runs it at once,
	 * before the callback thread starts.
	 */
	protected void onConfirmCallback() {
		if(confirmRunnable != null) {
			runOnUiThread(confirmRunnable);
		}
		else{
			PyxisLog.w("Pyxis", "Nothing to run before the new thread but after the confirm dialog");
		}
		
		if(confirmCallback != null) {
			// A Thread can be started only once; passing the same Thread to a second confirm makes
			// this start throw IllegalThreadStateException.
			confirmCallback.start();
		}
		else{
			PyxisLog.w("Pyxis", "Nothing to run after confirm dialog");
		}
	}
	
	protected void onCancelCallback() {
		if(cancelRunnable != null)
			runOnUiThread(cancelRunnable);
	}
	
	public void showInfoDialog(String title, String message) {
		showInfoDialog(title, message, null);
	}
	
	/**
	 * A null title is replaced by the string R.string.info. The info, yes/no and yes/no/cancel
	 * dialogs share infoTitle, infoMessage and infoListener, so only the most recent call's
	 * listener receives results.
	 */
	public void showInfoDialog(String title, String message, PyxDialog.ResultListener listener) {
		if(finishing)
			return;

		if (title != null)
			this.infoTitle = title;
		else
			this.infoTitle = AppController.getString(R.string.info);
		
		this.infoMessage = message;
		this.infoListener = listener;
		runOnUiThread(new Runnable() {
			public void run() {
				BaseActivity.this.showDialog(PyxDialog.INFO_DIALOG);
			}
		});
	}
	
	public void showYesNoDialog(String title, String message, PyxDialog.ResultListener listener) {
		if(finishing)
			return;

		if (title != null)
			this.infoTitle = title;
		else
			this.infoTitle = AppController.getString(R.string.info);
		
		this.infoMessage = message;
		this.infoListener = listener;
		runOnUiThread(new Runnable() {
			public void run() {
				BaseActivity.this.showDialog(PyxDialog.ASK_DIALOG);
			}
		});
	}

	public void showYesNoCancelDialog(String title, String message, PyxDialog.ResultListener listener) {
		if(finishing)
			return;

		if (title != null)
			this.infoTitle = title;
		else
			this.infoTitle = AppController.getString(R.string.info);
		
		this.infoMessage = message;
		this.infoListener = listener;
		runOnUiThread(new Runnable() {
			public void run() {
				BaseActivity.this.showDialog(PyxDialog.ASK_CANCEL_DIALOG);
			}
		});
	}
			
	// handle error messages
	public void showErrorDialog(ErrorMessage error) {
		showErrorDialog(error, null);
	}
	
	public void showErrorDialog(ErrorMessage error, PyxDialog.ResultListener listener) {
		// A null error is rejected with NullPointerException; an error whose code is -3 is neither
		// logged nor shown, and any other is shown with a null title.
		if (error == null)
			throw new NullPointerException();
			
		if (error.getErrorCode() != -3) {
			PyxisLog.w("Pyxis", "Error: " + error.toString());
			showErrorDialog(null, error.getErrorMessage(), listener);
		}
	}	
	
	public void showErrorDialog(String title, String message) {
		showErrorDialog(title, message, null);
	}
	
	/**
	 * The listener is kept in errorListener, where the error dialog's delegator forwards the
	 * result.
	 */
	public void showErrorDialog(String title, String message, PyxDialog.ResultListener listener) {
		if(finishing)
			return;

		this.errorTitle = title;
		this.errorMessage = message;
		this.errorListener = listener;			
		runOnUiThread(new Runnable() {
			public void run() {
				BaseActivity.this.showDialog(PyxDialog.ERROR_DIALOG);
			}
		});
	}
	
	public void showErrorDialogAfterCreate(String title, String message) {
		// The entry is skipped only when the message is already stored as some value and the title
		// is already a key. Example: after ("A","x"), another ("A","x") is skipped, ("A","y")
		// replaces "x" under "A", and ("B","x") adds a new entry.
		if (errorToShowAfterCreate.containsValue(message) == false ||
			errorToShowAfterCreate.containsKey(title) == false) {
			errorToShowAfterCreate.put(title, message);
		}
	}
	
	public void dismissErrorDialog() {
		if(finishing)
			return;
		
		this.runOnUiThread(new Runnable() {
			public void run() {
				// dismissDialog throws IllegalArgumentException when the dialog was never shown,
				// which can happen because showing is posted to the UI thread.
				try {
					BaseActivity.this.dismissDialog(PyxDialog.ERROR_DIALOG);
				} catch (IllegalArgumentException e) {
					// this is common the dismmissDialog call is asynchronous!
				}
			}
		});
	}
	
	public void showProgressDialog(String message) {
		showProgressDialog(message, false);
	}
	
	/**
	 * Stores the cancelable flag and message before posting showDialog, so onPrepareDialog sees
	 * both.
	 */
	public void showProgressDialog(String message, boolean isCancelable) {
		if(finishing)
			return;
		
		this.isProgressDialogCancelable = isCancelable;
		this.progressMessage = message;
		runOnUiThread(new Runnable() {
			public void run() {
				BaseActivity.this.showDialog(PyxDialog.PROGRESS_DIALOG);
			}
		});		
	}
	
	public void dismissProgressDialog() {
		if(finishing)
			return;
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					BaseActivity.this.dismissDialog(PyxDialog.PROGRESS_DIALOG);
				} catch (IllegalArgumentException e) {
					// this is common the dismmissDialog call is asynchronous!
				}
			}
		});
	}
	
	public void showToast(final String message) {
		showToast(message, Toast.LENGTH_SHORT);
	}
	
	/**
	 * The toast is made with the application context and posted to the UI thread, so it can be
	 * called from any thread.
	 */
	public void showToast(final String message, final int toastDuration) {
		if(finishing)
			return;

		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplication(), message, toastDuration).show();
			}
		});
	}
	
	/**
	 * Builds "screen:view:tableHash", e.g. "42:7:123456", with -3 for any part that is missing;
	 * the screen part comes from screenConfig, not the screenID field, and baseView must be
	 * non-null.
	 */
	protected String createCurrentStateString() {
		StringBuilder sb = new StringBuilder();
		int screenID = -3;
	
		// make a state string that will let us know if something we are interested in
		// changed on the call to onPrepareOptionsMenu
		if (screenConfig != null) {
			screenID = screenConfig.getID();
		}
		
		int currentviewID = -3;
		ViewConfig vc = baseView.getCurrentViewConfig();
		
		if (vc != null) {
			currentviewID = vc.getID();
		}
		
		int hashCode = -3;
		IContentView rootBV = baseView.getCurrentContentView();
		DataTable topTable = rootBV == null ? null : rootBV.getTable();
		
		if (topTable != null) {
			hashCode = topTable.hashCode();		
		}			
	
		sb.append(screenID)
		  .append(":")
		  .append(currentviewID)
		  .append(":")
		  .append(hashCode);
		
		return sb.toString();
	}

	/***********************************************/
	/** Begin Options Menu handling **/
	/***********************************************/
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		synchronized (this) {
			if (isDisposed) {
				return false;
			}
		}
		
		super.onCreateOptionsMenu(menu);
		
		updateOptionsMenu = false;
		return true;
	}
	
	// this initializes the options menu when the menu is created or updated
	protected void initOptionsMenu(Menu menu) {
		menuController.setOptionsMenu(menu);
		menuController.clearMenu(menu);
		menuController.populateMenuForScreen(screenID, menu, baseView.getCurrentViewConfig());
		lastOptionsMenuState = createCurrentStateString();
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		synchronized (this) {
			if (isDisposed) {
				return false;
			}
		}
		
		String currentState = createCurrentStateString();
		// Rebuilds only when the screen, view or top table changed since the last build, or a
		// rebuild was requested through updateOptionsMenu.
		if (currentState.equals(lastOptionsMenuState) == false || updateOptionsMenu == true) {
			lastOptionsMenuState = currentState;
			initOptionsMenu(menu);
			updateOptionsMenu = false;
		}
		
		super.onPrepareOptionsMenu(menu);
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		synchronized (this) {
			if (isDisposed) {
				return false;
			}
		}
		
		// The menu controller gets the first chance; only items it does not handle reach the
		// framework.
		if(menuController.runOptionItem(item)) 
			return true;
		
	    return super.onOptionsItemSelected(item);
    }    
    
	/**
	 * Returns the collection unchanged here, so every configured menu is kept unless a subclass
	 * filters it.
	 */
	public ConfigCollection<MenuConfig> filterConfiguredMenus(ConfigCollection<MenuConfig> menuConfig) {
		return menuConfig;
	}

    /***********************************************/
	/** End Options Menu handling **/
	/***********************************************/

	/***********************************************/
	/** Begin Context Menu handling **/
	/***********************************************/
	
    // this is called after the long click & context menu creation
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	synchronized (this) {
			if (isDisposed) {
				return false;
			}
		}
    	
		// The menu controller handles configured context items first, as with the options menu.
		if(menuController.runContextItem(item))
			return true;
        
    	return super.onContextItemSelected(item);
    }   
	
    @Override
    public void onContextMenuClosed(Menu menu) {
    	synchronized (this) {
			if (isDisposed) {
				return;
			}
		}
    	
    	// Clears the context menu each time it closes, so the next one is built from scratch.
    	menuController.clearMenu(menu); 
    }       
    
	/***********************************************/
	/** End Context Menu handling **/
	/***********************************************/
    
	public EnumMap<Enums.EMenuCommand, BaseMenuItem> getValidMenuItems() {
		// Keyed by each item's command, so every command maps to exactly one item; with the three
		// items here the map has three entries if their commands differ.
		EnumMap<Enums.EMenuCommand, BaseMenuItem> menuitems = new EnumMap<Enums.EMenuCommand, BaseMenuItem>(Enums.EMenuCommand.class);	
		menuitems.put(exit.getCommand(), exit);
		menuitems.put(refreshScreen.getCommand(), refreshScreen);
		menuitems.put(about.getCommand(), about);
		
		return menuitems;
	}

	public ArrayList<BaseMenuItem> getSystemMenuItems() {
		ArrayList<BaseMenuItem> systemMenus = new ArrayList<BaseMenuItem>();
		
		// Only the startup screen gets the config refresh and exit items; other screens get an
		// empty list. screenConfig must be non-null here.
		if (screenConfig.isStartupScreen()) {
			systemMenus.add(refreshConfig);
			exit.setupAlias();
			systemMenus.add(exit);
		}
		
		return systemMenus;
	}
	
	// menu actions
	protected final SystemMenuItem refreshScreen = new SystemMenuItem(Enums.EMenuCommand.COMMAND_REFRESH_SCREEN, 's', "", this) {		
		@Override
		public void run() {
			// Only a FormView that wants to prompt and has non-empty prompt text shows the save
			// prompt; every other case goes straight to refreshScreen.
			if (baseView != null && baseView instanceof FormView) {
				FormView fv = (FormView)baseView;
				
				if (fv.shouldPromptToSave() && 
						fv.getCurrentViewConfig().getSavePromptText() != null &&  
						fv.getCurrentViewConfig().getSavePromptText().length() > 0) {
					// A save prompt takes the place of the refresh. SAVE_ON_REFRESH_DIALOG is not among
					// the ids this class's onCreateDialog builds, so a subclass must supply it.
					showDialog(PyxDialog.SAVE_ON_REFRESH_DIALOG);
					return;
				}
			}
			
			refreshScreen();
		}
	};
	
	protected final SystemMenuItem refreshConfig = new SystemMenuItem(Enums.EMenuCommand.COMMAND_REFRESH_CONFIG, 'c', "", this) {
		@Override
		public void run() {
			// A second request while a download is running only shows a toast; otherwise the flag
			// is set before the request is sent, which blocks About, Exit and further refreshes.
			if (ScreenFlowManager.isConfigDownloadInProgress()) {
				showToast(BaseActivity.this.getString(R.string.config_in_progress));
				return;
			}
			else {
				if (baseView != null) {
					baseView.showProgress(BaseActivity.this.getString(R.string.updating_config));
				}
			}
			
			ScreenFlowManager.setConfigDownloadInProgress(true);
	 		DataServer server = DataServer.Instance();
			server.getConfiguration(false, new ConfigCommunicable(BaseActivity.this));		
		}
	};
	
	protected final SystemMenuItem about = new SystemMenuItem(Enums.EMenuCommand.COMMAND_ABOUT, "") {
		@Override
		public void run() {
			// Does nothing while a configuration download is in progress; the exit item below
			// follows the same rule.
			if (!ScreenFlowManager.isConfigDownloadInProgress()) {
				ScreenFlowManager.getInstance().showAbout();
			}
		}
	};
	
	protected final SystemMenuItem exit = new SystemMenuItem(Enums.EMenuCommand.COMMAND_EXIT, "") {
		@Override
		public void run() {
			if (!ScreenFlowManager.isConfigDownloadInProgress()) {
				ScreenFlowManager.getInstance().logoutAndExit();
			}
		}
	};
	
	public void markForDeath(boolean value) {
		this.markedForDeath = value;
	}
	
	public void refreshConfig() {
		// Runs the refresh-config menu action directly, with the same in-progress guard.
		refreshConfig.run();
	}

	public boolean isMarkedForDeath() {
		return this.markedForDeath;
	}
	
	public String getActivityTag() {
		// Returns "" when no tag was set, so equals never sees null; two untagged activities
		// therefore compare equal.
		return activityTag == null ? "" : activityTag;
	}
	
	public void setActivityTag(String value) {
		activityTag = value;
	}
	
	public int getDataRowID() {
		// Starts from the parent context's hash (skipped on the startup screen) and mixes in the
		// find parameters' hash as row * 31 + params. Example: a context hash of 10 and params
		// hash of 5 give 315; int overflow wraps. screenConfig must be non-null when a parent
		// context exists.
		int dataRowID = 0;
		
		if (mParentContextValues != null && screenConfig.isStartupScreen() == false) {
			dataRowID = mParentContextValues.hashCode();
		}
		
		if(getIntent().hasExtra(FindActivity.findParamsKey)) {
			Serializable o = getIntent().getExtras().getSerializable(FindActivity.findParamsKey);
			if(o instanceof HashMap<?, ?>) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> params = (HashMap<String, String>)o;
				if(params != null)
					dataRowID = dataRowID * 31 + params.hashCode();
			}
		}
		
		return dataRowID;
	}
	
	protected String createActivityTag(int screenID, int viewID) {
		int dataRowID = getDataRowID();
		return createActivityTag(screenID, viewID, dataRowID);
	}
	
	public static String createActivityTag(int screenID, int viewID, int dataRowID) {
		// For screen 42, view 7 and row 0 the tag is "42,7,0".
		String activityTag = screenID + "," + viewID + "," + dataRowID;
		return activityTag;
	}
	
	/**
	 * Prefers the screen and view IDs looked up by name in DBConfig, so tags built from different
	 * config objects for the same names match; falls back to the configs' own IDs when either name
	 * is empty, and gives "-1,-1,row" when either config is null.
	 */
	public static String createActivityTag(Screen screenConfig, ViewConfig viewConfig, int dataRowID) {
		String activityTag;
		
		if (screenConfig == null || viewConfig == null) {
			activityTag = "-1,-1," + dataRowID;
		}
		else {
			String screenName = screenConfig.getScreenName();
			String viewName = viewConfig.getViewName();
			
			if (screenName != null && screenName.length() > 0 &&
				viewName != null && viewName.length() > 0) {
				int sid = DBConfig.getInstance().getScreenIDByName(screenName);
				int vid = DBConfig.getInstance().getViewIDByName(viewName);
				activityTag = sid + "," + vid + "," + dataRowID;
			}
			else {
				int screenID = screenConfig.getID();
				int viewID = viewConfig.getID();
				activityTag = screenID + "," + viewID + "," + dataRowID;
			}
		}
		
		return activityTag;
	}
	
	@Override
	public boolean equals(final Object obj) {
		boolean result = false;
		
		// Two activities are equal exactly when their tags match, and hashCode below uses the same
		// tag, so the two stay consistent.
		if (obj instanceof BaseActivity) {
			BaseActivity other = (BaseActivity)obj;
			String otherActivityTag = other.getActivityTag();
			String myActivityTag = getActivityTag();
			
			result = myActivityTag.equals(otherActivityTag);
		}
		
		return result;
	}
	
	@Override
	public int hashCode() {
		int hashCode = getActivityTag().hashCode();
		return hashCode;
	}
	
	// this is for debugging output when listing the back stack
	public String getBackstackDisplayInfo() {
		// Example output: "42,7,0:die=false:add=true"; the add part is omitted without a screen
		// config.
		StringBuilder sb = new StringBuilder();
		sb.append(activityTag).append(":")
		  .append("die=").append(markedForDeath);
		if(screenConfig != null) {
			sb.append(":add=").append(screenConfig.isAddToBackStack());
		}

		return sb.toString();
	}

	public boolean isPyxisFinishing() {
		return finishing;
	}
	
	public void setPyxisFinishing(boolean value) {
		finishing = value;
	}
	
	public boolean isFinishedFromBackstack() {
		return finshedFromBackstack;
	}
	
	public void setFinishedFromBackstack(boolean value) {
		finshedFromBackstack = value;
	}
	
	public boolean isInvokedFromRecentItem() {
		return invokedFromRecentItem;
	}

	/**
	 * Calls the framework finish directly, so unlike finish() it does not remove the activity from
	 * ScreenFlowManager's back stack.
	 */
	public void finishFromBackstack() {
		finshedFromBackstack = true;
		this.finishing = true;
		super.finish();
	}

	public boolean isStartupScreen() {
		return screenConfig != null ? screenConfig.isStartupScreen() : false; 
	}
	
	public boolean isStaticScreen() {
		// True for a screen without config unless it is LoginActivity.
		return screenConfig == null && getClass() != LoginActivity.class;
	}

	public void addRefreshTask(int refreshInterval) {
		addRefreshTask(refreshInterval, false);
	}

	public void addRefreshTask(int refreshInterval, boolean forceUpdate) {
		BaseView viewToUse = getRootBaseView();
		// Tasks added this way run once, on the root view.
		addRefreshTask(viewToUse, refreshInterval, false, forceUpdate);
	}

	public void addRefreshTask(BaseView viewToUse, int refreshInterval, boolean recurring) {
		addRefreshTask(viewToUse, refreshInterval, recurring, false);
	}
	
	/**
	 * The task records the view's current view ID at the time it is added; a later task with the
	 * same view ID is dropped even if its interval or recurrence differs. Nothing is scheduled
	 * until startRefreshDataTimers runs in onResume.
	 */
	public void addRefreshTask(BaseView viewToUse, int refreshInterval, boolean recurring, boolean forceUpdate) {
		RefreshTask taskToAdd = new RefreshTask();
		taskToAdd.viewToRunOn = viewToUse;
		taskToAdd.viewID = viewToUse.getCurrentViewID();
		taskToAdd.interval = refreshInterval;
		taskToAdd.recurring = recurring;
		taskToAdd.forceRefresh = forceUpdate;
		
		if (this.activeTasks == null)
			this.activeTasks = new ArrayList<RefreshTask>();
		
		// check for duplicates
		for (int ii = 0; ii < this.activeTasks.size(); ++ii) {
			if (this.activeTasks.get(ii).viewID == taskToAdd.viewID)
				return;
		}
		
		this.activeTasks.add(taskToAdd);
	}

	public void startRefreshDataTimers() {
		if (activeTasks == null) {
			return;
		}
		
		for (int ii = 0; ii < activeTasks.size(); ++ii) {
			RefreshTask task = activeTasks.get(ii);
			PyxisLog.v("Pyxis", String.format("Timer: Scheduling RefreshTask for ViewID %d ", task.viewID));
			
			ScheduledFuture<?> scheduledRunnable;
			
			// A recurring task first runs after its interval and then every interval seconds, e.g.
			// 30 gives runs at 30 s, 60 s, 90 s; a one-time task ignores the interval and runs at
			// once.
			if (task.recurring) {
				scheduledRunnable = 
					AppController.getPublicScheduledExecutor()
						.scheduleAtFixedRate(task.getRunnable(), task.interval, task.interval, TimeUnit.SECONDS);
			}
			else {
				scheduledRunnable = 
					AppController.getPublicScheduledExecutor()
						.schedule(task.getRunnable(), 0, TimeUnit.SECONDS);
			}
			
			if (scheduledTasks == null) {
				scheduledTasks = new ArrayList<ScheduledFuture<?>>();
			}
			
			scheduledTasks.add(scheduledRunnable);
		}
	}
	
	public void cancelRefreshDataTimer() {
		if (scheduledTasks != null) {
			for (int ii = 0; ii < scheduledTasks.size(); ++ii) {
				PyxisLog.v("Pyxis", String.format("Timer: Disabling a timer task for the activity %s", activityTag));
				// cancel(false) stops future runs without interrupting one already running; the
				// list is then cleared.
				scheduledTasks.get(ii).cancel(false);
			}
			
			scheduledTasks.clear();
		}
	}
	
	public HashMap<String, String> getFindParams() {
		return findParams;		
	}
	
	// Ask view to request data
	public void refreshScreen() {
		// Passes true to the root view's data request; nothing happens without a root view.
		if (baseView != null) {
			baseView.requestData(true);
		}
	}
	
	public boolean isUploadStatusActivity() {
		Intent intent = getIntent();
		
		if (intent == null) {
			return false;
		}
		
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return false;
		}
		
		// Only the presence of the UPLD_STAT_EXTRA_INTENT key matters here;
		// getUploadStatusCacheKey returns its string value.
		return extras.containsKey("UPLD_STAT_EXTRA_INTENT");
	}
	
	public String getUploadStatusCacheKey() {
		Intent intent = getIntent();
		
		if (intent == null) {
			return null;
		}
		
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return null;
		}
		
		if (extras.containsKey("UPLD_STAT_EXTRA_INTENT") == false) {
			return null;
		}
		
		return extras.getString("UPLD_STAT_EXTRA_INTENT");
	}	
	
	/**
	 * Returns quietly when no upload-status screen or failed view is configured. With one upload
	 * the text is the upload_failed string plus ": " and the error when given; with more than one
	 * it is the description string plus e.g. " (3)". Posting under the same notification id
	 * replaces any earlier one.
	 */
	public void notifyUploadFailed(int uploads ,String errorMessage) {
		Screen uploadStatusScreenConfig = DBConfig.getInstance().getUploadStatusScreen();
		if(uploadStatusScreenConfig == null)
			return;
		
		ViewConfig uploadStatusFailedViewConfig = uploadStatusScreenConfig.getUploadFailedView();
		if(uploadStatusFailedViewConfig == null)
			return;
		
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent intent = getNavigationIntent(uploadStatusScreenConfig.getID(), uploadStatusFailedViewConfig.getID());	    
	    // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the notification carries the
	    // latest screen and view IDs.
	    PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);		
		
		String notificationTitle = AppController.getString(R.string.app_name);
		String notificationScrollText = AppController.getString(R.string.upload_failed);
		
		if (errorMessage != null && errorMessage.length() > 0) {
			notificationScrollText += ": " + errorMessage;
		}
		
		String notificationText = notificationScrollText;
		if (uploads > 1) {
			notificationText = AppController.getString(R.string.upload_failed_notification_description) +
					String.format(" (%d)", uploads);
		}
		
		Notification notification = new Notification(R.drawable.notification_failed_upload_icon, notificationScrollText, System.currentTimeMillis());
		notification.defaults |= Notification.DEFAULT_ALL;
		notification.number = 0;
		notification.setLatestEventInfo(getBaseContext(), notificationTitle, notificationText, contentIntent);
		nm.notify(2, notification);
		
		PyxisLog.d("Pyxis", String.format("Upload Status: Notify Failed Upload. ScreenID=%d, ViewID=%d, Error=%s", uploadStatusScreenConfig.getID(), uploadStatusFailedViewConfig.getID(), notificationText));
	}
	
	private Intent getNavigationIntent(int screenID, int viewID) {
		// Navigation goes through LoginActivity, which gets the target screen and view plus
		// NavigateAfterLogin.
		Intent result = new Intent(getApplicationContext(), LoginActivity.class);				
		result.putExtra("ScreenID", screenID);
		result.putExtra("ViewID", viewID);
		result.putExtra("NavigateAfterLogin", true);		
		
		return result;
	}
	
	public void setRoutedTouchHandlerView(View viewToUse) {
		this.routedTouchHandlerView = viewToUse;
	}
	
	public View getRoutedTouchHandlerView() {
		return this.routedTouchHandlerView;
	}
		
	public void setLookupControl(IDataControl control) {
		this.lookupControl = control;
	}
	
	public IDataControl getLookupControl() {
		return this.lookupControl;
	}
	
	public void setOnTouchEvent(MotionEvent e) {
		this.queuedOnTouchEvent = e;
	}
	
	public MotionEvent getOnTouchEvent() {
		return this.queuedOnTouchEvent;
	}
	
	public void setContainsWebView(boolean value) {
		containsWebView = value;
	}
	
	public boolean isContainsWebView() {
		return containsWebView;
	}
	
	// if the return intent is used to scan barcode, place the new screen here.
	private int targetScanScreenID;
	
	/**
	 * Read in onActivityResult; while it stays below 10 (the default is 0), scan results update
	 * the root view instead of opening a screen.
	 */
	public void setScanTargetScreen(int screenID) {
		targetScanScreenID = screenID;
	}
	
	private int targetScanViewID;
	
	public void setScanTargetView(int viewID) {
		targetScanViewID = viewID;
	}
	
	
	public void setRefreshForGNBRoot(boolean value) {
		// The flag is consumed by the next onResume, which refreshes once and clears it.
		refreshForGNBRoot = value;
	}
	
	// if this activity was invoked from other activity as a result - there may be some 
	// extras on it and we need to hanlde them
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {  	
		// first check if the activity result came from a custom callback
		// please use startActivityForResult when firing off a child
		// activity result so we can get these guys
		if (requestCode < 0 || requestCode > 1000) {
			// Codes outside 0 to 1000 came from startActivityForResult(Intent, ActivityCallback)
			// and go to their stored callback; the scan check below still runs for every result.
			ActivityCallback callback = activityCallbacks.get(requestCode);
			
			if(callback != null) {
				callback.onActivityResult(this, resultCode, intent);
			}
		}
				
		// parseActivityResult returns null for results that are not barcode scans; URL contents
		// open through BrowseMenuItem and stop here, other contents are parsed into a table.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if(scanResult != null) {
			if (Utilities.isURL(scanResult.getContents())) {
				BrowseMenuItem browseMenuItem = new BrowseMenuItem(null, this, null, 0, scanResult.getContents());
				browseMenuItem.run();
	    		return;
			}
			
			DataTable table = Utilities.parseQRScanResults(scanResult.getContents());
			
			if(targetScanScreenID >= 10) {
				ContextValues ctx = Utilities.buildContextForScreen(table, DBConfig.getInstance().getScreenConfig(targetScanScreenID));
				
				// Empty scan contents do nothing; otherwise an info dialog reports a context with
				// no columns, and navigation to the target screen and view follows.
				if(scanResult.getContents() != null && scanResult.getContents().length() > 0) {
					if (ctx == null || ctx.getAllColumnNames() == null || ctx.getAllColumnNames().length <= 0) {
						showInfoDialog(
							"", 
							getString(R.string.qrcode_incorrect_format)
						);
					}
					
					ScreenFlowManager.getInstance().navigateToNextScreen(targetScanScreenID, targetScanViewID, null, ctx, false, null);
				}
			}
			else if(baseView != null) {				
				baseView.updateData(table);
			}
		}
	}
	
	/**
	 * An inner class so its runnable can read the activity's isDisposed, screen config and
	 * activeTasks.
	 */
	public class RefreshTask
	{
		public RefreshTask() {
			createRunnable();
		}

		/**
		 * Copies the view, interval, recurrence and view ID, and builds a runnable of its own.
		 */
		public RefreshTask(RefreshTask taskToClone) {
			this.viewToRunOn = taskToClone.viewToRunOn;
			this.interval = taskToClone.interval;
			this.recurring = taskToClone.recurring;
			this.viewID = taskToClone.viewID;

			createRunnable();
		}
		
		/**
		 * The executor thread only posts the work to the UI thread, so every check and the data
		 * request run on the UI thread; an exception from posting is logged.
		 */
		private void createRunnable() {
			runnable = new Runnable() {
				public void run() {
					try {
						BaseActivity.this.runOnUiThread(
							new Runnable() {
								public void run() {
									PyxisLog.v("Pyxis", String.format("Timer: Running RefreshTask with ViewID = %d", viewID));
									// Stops when the activity or the target view is disposed, or
									// when there is no communication.
									if (isDisposed == true) {
										return;
									}
									
									if (viewToRunOn == null || viewToRunOn.isDisposed() == true) {
										return;
									}
									
									Device device = Device.getInstance();
									if (device.isCommAvailable() == false) {
										return;
									}
									
									// We don't want to attempt to do anything from any List view on the Add screen
									// so why create lots of requests if we know this is happening on the Add screen
									Screen screen = getScreenConfig();
									
									// Refreshes are skipped entirely on ADD screens.
									if(screen.getScreenType() == Enums.EScreenType.ADD) {	
										return;
									}
									
									if (viewToRunOn != null && 
										viewToRunOn.isDisposed() == false &&
										viewToRunOn.getPreventRefreshRequest() == false) {
										viewToRunOn.showUIOnRequest = false;
										viewToRunOn.requestData(forceRefresh);
									}
									
									// After running, the first one-time task on the same view is
									// removed, so it is not scheduled again on the next resume;
									// recurring tasks stay.
									int itemToRemove = -1;
									for (int ii = 0; ii < activeTasks.size(); ++ii) {
										if (activeTasks.get(ii).viewToRunOn == viewToRunOn &&
											activeTasks.get(ii).recurring == false) {
											// Remove one-time refresh tasks once they have run
											itemToRemove = ii;
											break;
										}
									}
									
									if(itemToRemove != -1) {
										activeTasks.remove(itemToRemove);
									}
								}
							}
						);
					}
					catch (Exception e) {
						PyxisLog.e("Pyxis","Request Data after Save Failed.", e);
					}
				}
			};
		}

		public BaseView viewToRunOn;
		/**
		 * The interval is in seconds, as startRefreshDataTimers schedules with TimeUnit.SECONDS;
		 * forceRefresh is passed to requestData.
		 */
		public int interval = 0;
		public boolean recurring = false;
		public int viewID = 0;
		private Runnable runnable = null;
		public Runnable getRunnable() { return runnable; }
		private boolean forceRefresh = false;
	}
}
