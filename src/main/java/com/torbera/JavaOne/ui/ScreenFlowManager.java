package com.torbera.JavaOne.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.torbera.JavaOne.cache.DSResponseCacheManager;
import com.torbera.JavaOne.common.Device;
import com.torbera.JavaOne.common.ErrorMessage;
import com.torbera.JavaOne.common.User;
import com.torbera.JavaOne.communications.DataGuardCommunicable;
import com.torbera.JavaOne.communications.LogoutCommunicable;
import com.torbera.JavaOne.config.BaseConfig;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.AppProperty;
import com.torbera.JavaOne.configobjects.ArrayConfigCollection;
import com.torbera.JavaOne.configobjects.BadConfigException;
import com.torbera.JavaOne.configobjects.GNBConfig;
import com.torbera.JavaOne.configobjects.MenuConfig;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ScreenAndView;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.controller.ScreenBackstack;
import com.torbera.JavaOne.data.DataServer;
import com.torbera.JavaOne.datatable.ContextValues;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.DataTableColumn;
import com.torbera.JavaOne.datatable.DataTableRow;
import com.torbera.JavaOne.datatable.IDataTableRow;
import com.torbera.JavaOne.scripting.LuaScriptEngine;
import com.torbera.JavaOne.ui.activity.AboutActivity;
import com.torbera.JavaOne.ui.activity.AssociationListActivity;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.CrashActivity;
import com.torbera.JavaOne.ui.activity.DashboardActivity;
import com.torbera.JavaOne.ui.activity.FindActivity;
import com.torbera.JavaOne.ui.activity.FormActivity;
import com.torbera.JavaOne.ui.activity.GNBActivity;
import com.torbera.JavaOne.ui.activity.GlobalSearchActivity;
import com.torbera.JavaOne.ui.activity.ListActivity;
import com.torbera.JavaOne.ui.activity.LoginActivity;
import com.torbera.JavaOne.ui.activity.LookupSearchActivity;
import com.torbera.JavaOne.ui.activity.OptionsActivity;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.ui.activity.SelectableListActivity;
import com.torbera.JavaOne.ui.activity.SplashActivity;
import com.torbera.JavaOne.ui.activity.UploadStatusActivity;
import com.torbera.JavaOne.ui.activity.VideoActivity;
import com.torbera.JavaOne.ui.views.BaseView;
import com.torbera.JavaOne.ui.views.FormView;
import com.torbera.JavaOne.ui.views.IContentView;
import com.torbera.JavaOne.ui.views.RelativeDataView;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

/**
 * Singleton that manages the flow between the application's various screens.
 */
public class ScreenFlowManager {
    
    /**
     * This is cleared by exitApplication, so the next getInstance starts over.
     */
    private static ScreenFlowManager screenFlowManager = null;
   
    /**
     * This is static, so it outlives the activity that set it.
     */
    private static BaseActivity sCallingActivity = null;
    
    private static IDataTableRow[] sCallingViewsData = null;
    
    private BaseActivity currentActivity;
    
    private Timer myTimer;
    private ScreenBackstack backStack;
    /**
     * This is the initial capacity until Init applies app property 47.
     */
    private static final int BACKSTACK_MAX_SIZE = 6;
    
    private boolean handlingUnAuthorizedResponse;
    private static final Object quickLoginLock = new Object();
    private boolean quickLogin = false;
    private Intent quickLoginIntent = null;
    /**
     * A one-shot flag consumed by the next call to setCurrentActivity with a new activity.
     */
    private boolean refreshNextScreen = false;
   
    private boolean runRefreshAfterSave;
    private boolean refreshForGNBRoot;
    
    private GNBActivity gnbActivity;

    private boolean timerRunning = false;

    private ScheduledFuture<?> dataGuardTask;
    
    /** Stores screen id to navigate to AFTER login success (for alerts etc) */
    public int navigateAfterScreenID = 0;
    /** Stores view id to navigate to AFTER login success (for alerts etc) */
    public int navigateAfterViewID = 0;
    /** Stores whether we should be navigating somewhere  after login (for alerts etc) */
    public boolean shouldNavigateAfter = false;
    /** Stores parameters for form to navigate to after login success (for alerts etc) */
    public HashMap<String, String> navigateAfterParameters = null;
    
    /**
     * Used to track the time of the last time a screen has been 
     * resumed.
     */
    private volatile long lastResumeTicker;
    
    /**
     * 15 000 ms, or 15 s, of pause with no resume before services are stopped.
     */
    private static final long PAUSE_DELAY = 15000L;

    /** 
     * When true an attempt is currently in progress
     * to resync user data after automatic login.
     */
    private static boolean dataSyncAttemptInProgress = false;
    
	/** 
     * Target of a content authentication navigation, saved here
     * to navigate to it after the protecting screen's auth request
     * is successful.
     */
    private ScreenAndView authRequestScreen;
    
    /**
     * Store the screen ID of the auth screen we are currently trying.
     */
    private int currentAuthScreen;
    
    /**
     * Used in loading the config.
     **/
    private static boolean configDownloadInProgress;
    
    /**
     * Used in loading the config.  Boolean to let UI know we are ready to 
     * start using the config.
     **/
    private static boolean startupLoadInProgress;
    
    /** Content Auth protection is timing out.  Save screen so we can ensure it's cleared from the backstack **/
    private int contentAuthTimeoutProtectingScreen = -1; 
    
    private Runnable runAfterNewIntent = null;
    
    private ScreenFlowManager() {
    	backStack = new ScreenBackstack(BACKSTACK_MAX_SIZE);
    }

    /** Get the instance of this singleton. */
    public final static ScreenFlowManager getInstance() {
        // The instance is built on first use and again after exitApplication.
        if (screenFlowManager == null) {
            screenFlowManager = new ScreenFlowManager();
        }
        return screenFlowManager;
    }
    
    public synchronized BaseActivity getCurrentActivity() {
        return currentActivity;
    }
    
    public synchronized void setCurrentActivity(BaseActivity currentActivity) {
        if (currentActivity == null)
            throw new NullPointerException("Current activity must NEVER be null.");
        // Setting the same activity again does nothing, so the refresh and quick-login checks run
        // once per switch.
        if (this.currentActivity != currentActivity) {
            
            // Find and selectable-list screens keep the previously current activity as the calling
            // activity; any other screen clears it.
            if (currentActivity instanceof FindActivity || currentActivity instanceof SelectableListActivity)
                setCallingActivity(this.currentActivity);
            else
                setCallingActivity(null);

            this.currentActivity = currentActivity;
            
            // This flag is set by handleQuickLogin. The first screen to become current afterwards
            // requests data, and the flag is cleared so only that screen refreshes.
            if (refreshNextScreen) {
                refreshNextScreen = false;
                BaseView baseView = currentActivity.getRootBaseView();
                if (baseView != null)
                    baseView.requestData(true);
            }
            
            // quickLogin stays set while LoginActivity or SplashActivity is current. It is cleared
            // once any other screen becomes current.
            synchronized (quickLoginLock) {
            	if (quickLogin) {
            		if (currentActivity instanceof LoginActivity) {
            			// The re-login toast is skipped when app property 124 is true.
            			boolean isAutoLogin = DBConfig.getInstance().getAppPropertyBoolean(AppProperty.AUTO_LOGIN);            			
            			if (!isAutoLogin)
            				currentActivity.showToast(AppController.getString(R.string.log_in_again));
            		}
            		else if (!(currentActivity instanceof SplashActivity)) {
            			quickLogin = false;
            		}
                }
            }
        }
    }
    
    /**
     *	Updates the backstack size using the local backstack size property, and resets the 
     *	backstack to remove any activities leftover from the previous config package and clear any quick login and navigate to the login screen.  
     *  Call after entering new app config.
     *  @param  clearBackstack  true to clear the backstack, false otherwise
     *
     */
    
    public void Init( boolean clearBackstack ) {
		// The packaged config is rebuilt only when both conditions hold. The flag is reset so this
		// happens once.
		if(BaseConfig.shouldRebuildPackageConfig() && DBConfig.packagedConfig ){
    		DBConfig.getInstance().removeConfigAndClearCache();
    		BaseConfig.setShouldRebuildPackageConfig(false);
    	}
		
	    // The backstack size comes from app property 47 and is capped at that property's default
	    // when one exists. A value of 20 with a default of 10 gives 10.
	    int backQueueSize = DBConfig.getInstance().getAppPropertyInt( AppProperty.BACKSTACK_SIZE );
	    String backstackDefault = AppProperty.defaults.get( AppProperty.BACKSTACK_SIZE );
	    if( backstackDefault != null ) {
	    	int maxBackstackSize = Integer.valueOf( backstackDefault );
	    	backQueueSize = ( backQueueSize > maxBackstackSize ) ? maxBackstackSize : backQueueSize;
	    }  
	    
	    // A size of 0 or less leaves the backstack unchanged. The else belongs to the inner if, so
	    // a new backstack is built only for a positive size when none exists.
	    if( backQueueSize > 0 )
	    	if( backStack != null )
	    		backStack.setMaxSize( backQueueSize );
	    	else{
	    		backStack = new ScreenBackstack( backQueueSize );
	    	}  
		    	
		// Clearing also drops quick login, so the reset stack holds only the login reference with
		// nothing to restore.
		if( clearBackstack ) {
			quickLogin = false;
			resetBackStack();
		}
    }
    
    /**
     * Returns the BaseActivity from the front of the backstack.
     * @return
     */
    public BaseActivity getLastActivity() {
        return backStack.peek();
    }

    /**
     * Determine whether the current FormActivity needs to prompt 
     * the user to save prior to navigation.
     * @return true if the action should be aborted pending save decision
     */
    public boolean isLeavingDirtySaveScreen() {
        if (!(currentActivity instanceof FormActivity))
            return false;
        return ((FormActivity) currentActivity).shouldPromptToSave();
    }
    
    /**
     * Navigate to the next screen.
     * @param screenID The ID of the screen to navigate to.
     * @param viewID The ID of the view to navigate to.
     * @param extras Extras to be passed to the intent.
     * @param contextValues The values from the previous activity, which will set the context of
     * the next activity.
     */
    public void navigateToNextScreen(int screenID,
                                     int viewID,
                                     Hashtable<String, String> extras,
                                     ContextValues contextValues,
                                     boolean forceActivityRecreate, HashMap<String,String> findParams) {
  
        ScreenAndView target = new ScreenAndView(screenID, viewID);
 
        boolean isAssociationSelectionList = false;
        // Association and lookup selection lists bypass the dirty-save prompt below. These keys
        // must be read before createIntent removes them from extras.
        if (extras != null && extras.containsKey("association")) {
            isAssociationSelectionList = true;
        }
        boolean isLookupSelectionList = false;
        if (extras != null && extras.containsKey("lookup")) {
            isLookupSelectionList = true;
        }
        
        // currentActivity must be set here. The keyboard dismissal and the error dialogs below
        // dereference it.
        ScreenFlowManager.dismissSoftKeyboardSafely(currentActivity);
        
        // hide snapshot notification
        if(currentActivity!= null){
        	BaseView rootView = currentActivity.getRootBaseView();
        	if(rootView!= null){
        		rootView.hideSnapshotNotification();
        	}
        }
        	
        if (target.getScreen() == null) {
            currentActivity.showErrorDialog("Configuration Error", String.format("Navigation aborted.  " +
                                                                                 "No configuration for screen:%d",
                                                                                 screenID));
        } else if (target.getView() == null) {
            currentActivity.showErrorDialog("Configuration Error", String.format("Navigation aborted.  " +
                                                                                 "No configuration for view:%d",
                                                                                 viewID));
        } else if (isLeavingDirtySaveScreen() && !isAssociationSelectionList && !isLookupSelectionList) {
            // The request is parked on the form through setNextNavigation, and dialog 2 is shown
            // on the UI thread. No move happens from this call.
            final FormActivity form = (FormActivity) currentActivity;
            form.setNextNavigation(screenID, viewID, extras, contextValues, false, true);
            ScreenFlowManager.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    form.showDialog(PyxDialog.SAVE_DIALOG);
                }
            });
         
        } else {
            
            Enums.EEditMode mode = null;
            
            if (target != null)
                mode = target.getScreen().getEditMode();
        
            // An empty table replaces null because createIntent reads and removes keys from it.
            if (extras == null)
            	extras = new Hashtable<String, String>();
            
            // getDetours returns the target, the protecting auth screen, or null when the user was
            // sent to login; null skips the move. The edit mode still comes from the original
            // target's screen.
            ScreenAndView detourTarget = getDetours(target, extras);
            if (detourTarget != null)
            	moveToNextScreen(detourTarget, extras, mode, contextValues, forceActivityRecreate, findParams);
            
            // This runs after the move, so the pruning also covers the activity pushed onto the
            // backstack by this navigation. It is a no-op when no timeout was recorded.
            handleContentAuthTimeout();
        }
    }
    
    /**
     * Check if target screen needs to be protected or if 
     * detour is necessary to reach target.
     * @param target Target for navigation
     * @param extras any existing navigation parameters.
     * @return new target for navigation
     */
    public ScreenAndView getDetours(ScreenAndView target, Hashtable<String, String> extras) {    	
    	return getContentAuthDetour(target, extras);
    }
    
    /**
     * Routine to find content auth detour.  If target requires auth
     * navigate just to the right before navigating to target so that
     * content auth is done.
     * @param target Target for navigation
     * @param extras any existing navigation parameters.
     * @return Auth screen and view if detour needed or target if no detour needed.
     */
    public ScreenAndView getContentAuthDetour(ScreenAndView target, Hashtable<String, String> extras) {
        
        // If the screen we are navigating to needs authentication, then we will redirect the user to the
    	// appropriate screen to log in.  We check whether auth has been given for that case screen by checking
    	// the DSResponseCache
    	
        ScreenAndView realTarget = target;
    	
    	// Only IDs of 10 or more count as protecting screens. A cached auth response for that
    	// screen means no detour.
    	int protectingScreen = target.getScreen().getAuthenticationScreenID();
    	if (protectingScreen >= 10 && !DSResponseCacheManager.Instance().containsAuthScreen(protectingScreen ) ) {
    		// The auth screen is absent from containsAuthScreen but found by
    		// containsAuthScreenWithOutUpdate; that combination is treated as a timed-out
    		// authentication.
    		boolean timedOut = DSResponseCacheManager.Instance().containsAuthScreenWithOutUpdate(protectingScreen);
    		// If auth has timed out and the app property asks for it, get the user to a login screen.
    		if (timedOut) {
    			// Recorded so handleContentAuthTimeout prunes the protected screens once this
    			// navigation has moved on.
    			contentAuthTimeoutProtectingScreen = protectingScreen;
    			
    			// When app property 265 is true, protected screens and the cached auth are dropped
    			// and the user goes to login. The null return makes navigateToNextScreen skip the
    			// move.
    			boolean showLoginScreen = DBConfig.getInstance().getAppPropertyBoolean(265);
    			if (showLoginScreen) {
    				// invalidate all those content auth screens on the backstack
                    getInstance().removeProtectedScreens(protectingScreen);
                    DSResponseCacheManager.Instance().removeAuthScreen(protectingScreen);

                    logUserOutAndShowLogin(false, "", false);
                    return null;
    			}
    		}
    	
        	// Otherwise the real target is saved for finishContentAuthSuccess and the protecting
        	// screen is shown instead. View 0 means createIntent adds no ViewID extra.
        	prepareForContentAuthNavigation(target);
        	realTarget = new ScreenAndView(protectingScreen, 0);
            PyxisLog.d("Pyxis", "Detouring for Content Auth to " + realTarget.getScreen());
        }
    	return realTarget;    
    }
    
    protected void handleContentAuthTimeout() {
    	if (contentAuthTimeoutProtectingScreen > -1) {
    		// cached auth response has timed out. get user to the target, but along the way ensure that the auth response is removed/invalid
    		getInstance().removeProtectedScreens(contentAuthTimeoutProtectingScreen);
    		contentAuthTimeoutProtectingScreen = -1;
    	}
    }
    
    /**
     * Save information about the content auth navigation.  Needed so we know where to go after we get the auth response.
     * @param target Target for navigation
     */
    public void prepareForContentAuthNavigation(ScreenAndView target) {
        authRequestScreen = target;
    }
    
    /**
     * Continue with the content authentication success response by navigating
     * to the target that was requested.
     * @param fromScreenID Screen ID of the protecting screen. 
     */
    public void finishContentAuthSuccess(int fromScreenID) {
        
    	// The protecting screen is cached as authenticated before navigating, so the repeat pass
    	// through getContentAuthDetour finds it and goes straight to the saved target.
    	setCurrentAuthScreen(-1);
    	DSResponseCacheManager.Instance().addAuthScreen(fromScreenID);
    	
    	// A pending quick login takes priority, and then the saved target is not visited.
    	// authRequestScreen must already be set by prepareForContentAuthNavigation.
    	if (!handleQuickLogin()) {    	
    		navigateToNextScreen(authRequestScreen.getScreen().getID(), authRequestScreen.getView().getID(), null, 
    				currentActivity.getParentContextValues(), false, null);
    	}
    }
    
    
    /** 
     * This is the mainflow for navigation.  All navigation should go through this
     * routine.
     * @param target The ScreenAndView to move to next
     * @param extras extra parameters, will be written to the intent
     * @param mode The edit mode of the next screen
     * @param contextValues Parent context of the next activity
     */
    public void moveToNextScreen(ScreenAndView target, Hashtable<String, String> extras, Enums.EEditMode mode, ContextValues contextValues, boolean forceActivityRecreate, HashMap<String,String> findParams) {
        boolean isAssociationSelectionList = false;
        if (extras != null && extras.containsKey("association")) {
            isAssociationSelectionList = true;
        }
        boolean isLookupSelectionList = false;
        if (extras != null && extras.containsKey("lookup")) {
            isLookupSelectionList = true;
        }
        // Identifies the data shown by the target activity
        int dataRowID = 0;
        // dataRowID identifies the data the target shows and goes into its activity tag. Startup
        // screens without find params use 0, association lists use 100 and lookup lists use 200.
        // With find params and a context the value is contextHash*31 + findParamsHash, wrapping on
        // int overflow; a context hash of 2 and find hash of 5 give 67.
        if (target.getScreen().isStartupScreen() && findParams == null)
            dataRowID = 0;
        else if (isAssociationSelectionList) 
            dataRowID = 100;
        else if (isLookupSelectionList)
            dataRowID = 200;
        else if (findParams != null)
        {
            if (contextValues != null)
              dataRowID = (contextValues.hashCode()*31)+findParams.hashCode();
            else
              dataRowID = findParams.hashCode();  
        }
        else if (contextValues != null)
            dataRowID = contextValues.hashCode();
            
        // ACTION_ONLY screens are never shown. Their form is saved without a visible screen, and
        // the save target is navigated to.
        if (mode == Enums.EEditMode.ACTION_ONLY) {
            performActionMenuItem(target.getView().getID(), target.getScreen(), contextValues);
        } else {
        	
            Intent i = createIntent(target.getScreen().getID(), target.getView().getID(), extras, findParams, contextValues);
    	    // The tag combines screen, view and dataRowID. startActivity matches it against the
    	    // backstack to reuse an existing entry.
    	    String activityTag = BaseActivity.createActivityTag(target.getScreen(), target.getView(), dataRowID);
            if (i != null)
                startActivity(i, dataRowID, forceActivityRecreate, activityTag);
        }
    }
    
    /**
     * Perform an action-only screen by saving its form data without showing it,
     * then navigate to the save target.
     * 
     * @param viewID View of the action-only screen
     */
    private void performActionMenuItem(int viewID, Screen config, ContextValues contextValues) {
        if (viewID == 0) {
            viewID = DBConfig.getInstance().getScreenDefaultViewID(config.getID());
        }
        // The view is built on the current activity and kept GONE. It only holds and saves the
        // form data.
        FormView myView = new FormView(currentActivity, config, viewID, null);

        myView.setVisibility(View.GONE);
        // An action-only screen's content view must be a RelativeDataView for this cast.
        IContentView content = myView.createContentView(myView.getViewConfig(viewID));
        ((RelativeDataView)content).updateData(contextValues);
        
        // Figure out next screen
        int saveTargetScreen = 0;
        int saveTargetView = 0;
        boolean markMeForDeath = false;
        boolean navigateBack = false;
        
        // The first SAVE menu command supplies the target; later ones are ignored.
        for (MenuConfig c : config.getMenus()) {
            if (c != null && c.getCommandID() == Enums.EMenuCommand.COMMAND_SAVE) {
                saveTargetScreen = c.getTargetScreenID();
                saveTargetView = c.getTargetViewID();
                break;
            }
		}
        
        // With no save target the action navigates back. If the current screen stays on the
        // backstack, or is the startup screen, the target is the current screen with its parent
        // context. Otherwise it is the last backstack entry with the action's context values, and
        // it stays 0 when the backstack is empty.
        if (saveTargetScreen == 0) {
        	navigateBack = true;
        	if ((!currentActivity.isMarkedForDeath() && currentActivity.getScreenConfig().isAddToBackStack()) || currentActivity.isStartupScreen()) {
	            saveTargetScreen = currentActivity.getScreenConfig().getID();
	            saveTargetView = currentActivity.getCurrentViewConfig().getID();

                contextValues = currentActivity.getParentContextValues();
            } else {
                BaseActivity lastActivity = getLastActivity();
                if (lastActivity != null) {
                	
		            saveTargetScreen = lastActivity.getScreenConfig().getID();
		            saveTargetView = lastActivity.getCurrentViewConfig().getID();
		            
                }
            }
        }
        
        myView.setNextNavigation(saveTargetScreen, saveTargetView, null, contextValues, markMeForDeath, true, navigateBack);
        myView.saveFormData();
    }
    
      public void afterSaveCallback() {
        // A positive app property 41 arms one refresh on a later resume, using the same value as
        // its delay.
        int refreshTime = DBConfig.getInstance().getAppPropertyInt(AppProperty.REFRESH_TIME_AFTER_EDIT_OR_ADD);
          if(refreshTime > 0) {
              runRefreshAfterSave = true;
          }   
      }
      
    
    public Intent createDashboardIntent() {
        return new Intent(currentActivity, DashboardActivity.class);
    }

    /**
     * Create an intent for the next screen.  
     * This is still part of the Controller
     * @param screenID The ID of the screen to navigate to.
     * @param viewID The ID of the view to navigate to.
     * @param extras Extras to be passed to the intent.
     * @param findParams If the intent leads to the FindActivity, these are the default values set.
     * @param previousScreenValues The values from the previous activity, which will set the context of
     * the next activity.
     */
    public Intent createIntent(int screenID, int viewID, Hashtable<String, String> extras,  HashMap<String,String> findParams,
                        ContextValues previousScreenValues) {

        // screenID must have a config. A null screen type or a missing current activity throws
        // BadConfigException.
        Screen config = DBConfig.getInstance().getScreenConfig(screenID);
        Intent i = null;
        Enums.EScreenType type = config.getScreenType();
        if (type == null) {
            String msg = "Cannot create intent: Invalid config for screen #" + screenID;
            PyxisLog.e("Pyxis", msg);
            throw new BadConfigException(msg);

        } else if (currentActivity == null) {
            String msg = "Cannot create intent: Bad State";
            PyxisLog.e("Pyxis", msg);
            throw new BadConfigException(msg);
        }
        
        Enums.EListActivityType listType = Enums.EListActivityType.LIST;     //default type if no extras passed in
        if (extras != null) {
            // The marker keys are removed so they are not copied into the intent, and the type is
            // forced to LIST to pick the list activity. The caller's table is modified.
            if (extras.containsKey("association")) {             //determine if and association is being requested
                listType = Enums.EListActivityType.ASSOCIATION;;        //set type
                type = Enums.EScreenType.LIST;                       //override screen type to use right Activity 
                extras.remove("association");                       //clean up so value is not added to intent
            } else if (extras.containsKey("lookup")) {           //determine if a lookup is being requested
                listType = Enums.EListActivityType.LOOKUP;
                type = Enums.EScreenType.LIST;                       //override screen type to use right Activity 
                extras.remove("lookup");
            }
        }

        // Create the intent corresponding to the destination screen type
        switch(type) {
        
        case LIST:
        case REPORT:
            if (listType == Enums.EListActivityType.ASSOCIATION)
            	i = new Intent(currentActivity, AssociationListActivity.class);
            else if (listType == Enums.EListActivityType.LOOKUP)
                i = new Intent(currentActivity, LookupSearchActivity.class);
            else
                i = new Intent(currentActivity, ListActivity.class);
            break;

        case FORM:
            ViewConfig viewConfig = config.getViewOrDefault(viewID);
            // The video flag is read again by startActivity, which keeps video forms out of the
            // GNB tabs.
            if( viewConfig != null && viewConfig.isVideoView() ) {
                // Set destination activity
                i = new Intent(currentActivity, VideoActivity.class);
                i.putExtra("VIDEO", true);
            } else {
                i = new Intent(currentActivity, FormActivity.class);
            }
            break;

        case ADD:
            i = new Intent(currentActivity, FormActivity.class);
            break;

        case FIND:
            i = new Intent(currentActivity, FindActivity.class);
            break;
            
        case GLOBAL_SEARCH_RESULT:
            i = new Intent(currentActivity, GlobalSearchActivity.class);
            break;

        case UPLOAD_STATUS:
            i = new Intent(currentActivity, UploadStatusActivity.class);
            break;

        // Unsupported types leave the intent null and end in the BadConfigException below.
        default:
            break;
        }

        if (i != null) {
            i.putExtra("ScreenID", screenID);
            // ViewID is only added when positive, so receivers see no ViewID for 0.
            if (viewID > 0) {
                i.putExtra("ViewID", viewID);
            }
            //-- Add any extra key/values that were passed in
            if (extras != null) {
                // Extras are written after ScreenID and ViewID, so a same-named key in extras
                // overwrites them.
                for (Map.Entry<String, String> value : extras.entrySet()) {
                    i.putExtra(value.getKey(), value.getValue());
                }
            }
            
            if (findParams != null)
            {
                i.putExtra(FindActivity.findParamsKey, findParams);
            }
            
            if (previousScreenValues != null) {
                // The context values must be Parcelable for this cast to succeed.
                i.putExtra("com.torbera.JavaOne.contextValues", (Parcelable)previousScreenValues);
            }
                
        } else {
            String msg = "Cannot create intent: Unsupported screen type (" + type + ") for screen #" + screenID;
            PyxisLog.e("Pyxis", msg);
            throw new BadConfigException(msg);
        }

        return i;
    }

    public void startActivity(Intent intent, int dataRowID, boolean forceActivityRecreate){
        startActivity(intent, dataRowID, false, false, forceActivityRecreate, null);
    }
    
    public void startActivity(Intent intent, int dataRowID, boolean forceActivityRecreate, String activityTag){
        startActivity(intent, dataRowID, false, false, forceActivityRecreate, activityTag);
    }
        
    private void startActivity(Intent intent, final int dataRowID, boolean staticScreen, final boolean fromBackStack, final boolean forceActivityRecreate) {
    	startActivity(intent, dataRowID, staticScreen, fromBackStack, forceActivityRecreate, null);
    }
    
    private void startActivity(Intent intent, final int dataRowID, boolean staticScreen, final boolean fromBackStack, final boolean forceActivityRecreate, final String activityTag) {
        final Bundle extras = intent.getExtras();

        // The current activity is pushed before it is left, except while a quick login is pending
        // or when the navigation comes from the backstack, which would push it a second time.
        if(!isQuickLogin() && (!fromBackStack)) {
            backStack.push(currentActivity);
        }
 
        // Only when a GNB host exists does it handle the screen, in its tabs and on the UI thread.
        // Static screens (about, options, splash, quick-login GNB start), video forms and intents
        // without extras skip this path.
        if (isGNBEnabled() && !staticScreen && extras != null && !extras.getBoolean("VIDEO")) {
            final Intent i = intent;
            currentActivity.runOnUiThread(new Runnable () {
                @Override
                public void run() {
                    gnbActivity.setSelected(i, dataRowID, fromBackStack, forceActivityRecreate, activityTag);
                }
            });
            
        } else { //GNB not enabled, popping to screen in backstack if neccessary and correct
            // Without GNB, an activity with the same tag already on the backstack makes the stack
            // prune back to it, with restart, before the new start. contains returns -1 when the
            // tag is absent.
            if (!isGNBEnabled() && backStack.contains(activityTag) != -1) {
                 pruneBackStackFromScreen(activityTag, true); 
            }
        	currentActivity.startActivity(intent);
        }
    }

    public void runRunnableAfterNewIntent() {
        // The runnable runs at most once and is then cleared.
        if (runAfterNewIntent != null) {
            runAfterNewIntent.run();
            runAfterNewIntent = null;
        }
    }
    
    public void setRunnableAfterNewIntent(Runnable runnable) {
        runAfterNewIntent = runnable;
    }
    
    /** pop the last activity off the stack and start it
     * @param activity : the calling activity (ie... should pop this off the stack and go to the next)
     * @param suppressRefresh : true if we do not want to do a refresh
     */
    public void startLastActivity(BaseActivity activity, boolean suppressRefresh) {
        // Calls from any activity other than the current one are ignored. peek leaves the entry on
        // the stack, and fromBackStack true keeps it from being pushed again.
        if (currentActivity == activity) { //verify we are the top activity
            BaseActivity lastActivity = backStack.peek();
            
            // If we are about to end up with just the login Activity on the stack
            // then get rid of the GNB.
            if (lastActivity != null && !(lastActivity instanceof LoginActivity)) {
            	
            	lastActivity.checkConfigurationChanged();
            	int dataRowID = lastActivity.getDataRowID();
            	String tag = lastActivity.getActivityTag();
                Intent intent = lastActivity.getIntent();
                // SINGLE_TOP reuses the instance when it is already on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (suppressRefresh)
                    intent.putExtra("PYXIS_SUPPRESS_REFRESH", true);
                startActivity(intent, dataRowID, false, true, false, tag);
                
            } else if (gnbActivity != null) {
                // When only the login screen or nothing remains, the GNB host is finished.
                gnbActivity.finish();
                gnbActivity = null;
            }
        }
    }

    /** Navigate to the about activity. */
    public void showAbout() {
        Intent i = new Intent(currentActivity, AboutActivity.class);
        // staticScreen true keeps these screens out of the GNB tabs.
        startActivity(i, 0, true, false, false);
    }
    
    /** Show Options Sceen*/
    public void showOptions() {
        Intent i = new Intent(currentActivity, OptionsActivity.class);
        startActivity(i, 0, true, false, false);
    }
    
    public void showSplashScreen(boolean configNeeded) {
        Intent i = new Intent(currentActivity, SplashActivity.class);
        i.putExtra("com.torbera.JavaOne.extra.NeedsConfig", configNeeded);
        startActivity(i, 0, true, false, false);
    }
    
    /** Show the startup screen (or the GNB) after initializing data guard
     * and loading startup data.
     */
    public void showDashboard() {
        
        // DataGuard is set up and startup data loaded on the calling thread; screen choice runs on
        // the UI thread.
        initializeDataGuard();
        // Load the app configuration if the config exists to prepare for downloading
        // fresh data, and make sure configuration is loaded in memory
        if (DBConfig.configExists())
            startupLoad();
        currentActivity.runOnUiThread(new Runnable () {
            
            @Override
            public void run() {
           
                final DBConfig dbConfig = DBConfig.getInstance();
                Integer startupScreenID = dbConfig.getStartupScreenID();
                Integer startupViewID = dbConfig.getStartupViewID();
                // The checks run in this order: version mismatch, missing startup IDs, unsupported
                // screen type. Each one shows a dialog whose result exits the app.
                if (dbConfig.isVersionMismatched()) {
                    ScreenFlowManager.this.exitOnDashboardError(R.string.invalid_config, R.string.incompatible_version);
                }
                else if (startupScreenID == null || startupViewID == null) {
                    ScreenFlowManager.this.exitOnDashboardError(R.string.invalid_config, R.string.missing_startup_screen);
                }
                else if (!isSupportedScreenType(startupScreenID)) {
                    ScreenFlowManager.this.exitOnDashboardError(R.string.invalid_config, R.string.invalid_startup_screen);
                }
                else {
                    
                    // The old GNB host is finished and the backstack reset before the startup
                    // screen starts.
                    if (ScreenFlowManager.this.gnbActivity != null)  {
                        ScreenFlowManager.this.gnbActivity.finish();
                        ScreenFlowManager.this.gnbActivity = null;
                    }
                    resetBackStack();
                    Intent i;
                    
                    // If GNB is on and we have GNBConfig objects present, prepare to navigate to GNB rather 
                    // than the startup screen, which will then bring us the startup screen
                    if (shouldShowGNB()) {
                        i = new Intent(currentActivity, GNBActivity.class);
                        i.putExtra("ScreenID", startupScreenID);
                        i.putExtra("ViewID", startupViewID);
                    } else if (startupScreenID != null && startupViewID!= null) {
                        // No GNB, so just navigate to the regular startup screen
                        i = createIntent(startupScreenID, startupViewID, null, null, null);
                    } else {
                        i = createDashboardIntent();
                    }
                
                    // If we are coming fresh from Splash Screen, then get rid of it.
                    // Close it here so it doesn't get added to the backstack
                    if (currentActivity instanceof SplashActivity)
                        currentActivity.finish();
            	
                    if (i != null) {
                        // gnbActivity was cleared above, so startActivity takes the plain path
                        // here even for the GNB intent.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i, 0, false);
                    }
                
                    // Global scripts run on every showDashboard call, after the startup navigation
                    // starts.
                    LuaScriptEngine.getInstance().executeScriptsInCollection(DBConfig.getInstance().getGlobalScripts());
                }
            }
        });
    }
  
    private void initializeDataGuard() {

        // DataGuard is on only when app property 94 is at least 5 and app property 143 is
        // positive.
        AppController.getInstance().setDataGuardEnabled((DBConfig.getInstance().getAppPropertyInt(94) >= 5 &&
                DBConfig.getInstance().getAppPropertyInt(143) > 0));

        if (AppController.getInstance().isDataGuardEnabled()) {
            AppController.getInstance().setDataguardTickCount(0);
            
            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    if (!AppController.getInstance().isDataGuardEnabled())
                        return;
                    // Each run either pings or advances the tick count, never both.
                    if(AppController.getInstance().getDataguardTickCount() >= DBConfig.getInstance().getAppPropertyInt(
                                                       94)) {
                        //time to ping
                        DataGuardCommunicable dataGuard = new DataGuardCommunicable();
                        if (Device.getInstance().isCommAvailable()) {    
                            DataServer.Instance().logToServer("Android DataGuard server ping.", dataGuard);
                        }
                        else {
                            // Without connectivity the error callback is called directly with a
                            // null response.
                            dataGuard.onDataResponseError(null);
                        }
                    } else {
                        //keep ticking
                        AppController.getInstance().iterateDataguardTickCount();
                    }
                }
            };
            
            // The task runs every 60 seconds starting at once, and the counter was reset to 0
            // above. With app property 94 at 5, the runs at 0 to 240 s count up to 5 and the run
            // at 300 s pings.
            if (dataGuardTask != null) {
                dataGuardTask.cancel(false);
            }
            dataGuardTask = AppController.getPublicScheduledExecutor().scheduleAtFixedRate(callback, 0, 60, TimeUnit.SECONDS);
        }
    }
    
    /** Load the startup data, taking a snapshot if no local data exists. */
    public void startupLoad() {
        // This locks the class object, the same monitor as the static synchronized progress
        // accessors.
        synchronized (this.getClass()) {
            
            // We need to be able to keep track here that we have started the 
            // network snapshot running, to prevent from any of the UI-triggered
            // events from doing a network snapshot when all we are trying to do
            // is a restore from local.
            
            if (!isStartupLoadInProgress())
                setStartupLoadInProgress(true);
                
            // With no local data a startup snapshot runs, and the in-progress flag stays set until
            // cleared elsewhere. With local data the flag is cleared here.
            boolean startupDataExists = DataServer.localDataExists();
            if (!startupDataExists) {
                DataServer.Instance().snapshot(Enums.ESnapshotActionType.STARTUP);
            }
            else {
                setStartupLoadInProgress(false);
                
                // Even if we have data, trigger a restore from local so that any data
                // could be started to be resynched up to the server
            }

            // A restore is scheduled in both cases.
            DataServer.Instance().scheduleSnapshot(Enums.ESnapshotScheduleType.RESTORE_STATE);
        }
    }
    
    public static final synchronized boolean isConfigDownloadInProgress() {
        return configDownloadInProgress;
    }

    public static final synchronized void setConfigDownloadInProgress(boolean configDownloadInProgress) {
        ScreenFlowManager.configDownloadInProgress = configDownloadInProgress;
    }

    public static final synchronized boolean isStartupLoadInProgress() {
        return startupLoadInProgress;
    }

    public static final synchronized void setStartupLoadInProgress(boolean startupLoadInProgress) {
        ScreenFlowManager.startupLoadInProgress = startupLoadInProgress;
    }

    /**
     * Function should be called to navigate to a screen after login.
     */
    public void navigateAfter() {
        // This only runs off the login and splash screens. The flag is cleared before navigating,
        // so a failure does not repeat it.
        if (shouldNavigateAfter && !(currentActivity instanceof LoginActivity) && !(currentActivity instanceof SplashActivity)) {
            try {
                ContextValues contextValues = getNavigationAfterContextValues();
                // navigateAfterParameters must be non-null whenever shouldNavigateAfter is true.
                shouldNavigateAfter = false;
                navigateToNextScreen(navigateAfterScreenID, navigateAfterViewID, null, contextValues, false, null);
            } catch (BadConfigException e) {
                // Failed to create context, clean up navigating after and show dashboard
                shouldNavigateAfter = false;
                // A context that cannot be built discards the pending target, and the dashboard is
                // shown.
                navigateAfterScreenID = 0;
                navigateAfterViewID = 0;
                showDashboard();
            }
        }
    }
    
    /**
     * Each parameter becomes a String column and a cell in one row. The context is built for the
     * target screen.
     */
    private ContextValues getNavigationAfterContextValues() {
        // merge the navigate-after parameters into a table.
        DataTable dt = new DataTable();
        DataTableRow row = dt.newRow();
        Screen screenConfig = DBConfig.getInstance().getScreenConfig(navigateAfterScreenID);
        
        Set<String> keySet = navigateAfterParameters.keySet();
        Iterator<String> itr = keySet.iterator();
        String currentKey;
        
        while(itr.hasNext()) {
            currentKey = itr.next();
            DataTableColumn column = dt.newColumn();
            column.setName(currentKey);
            column.setDataType("String");
            row.newCell(currentKey).setValue(navigateAfterParameters.get(currentKey));
        }
        
        return Utilities.buildContextForScreen(dt, screenConfig);
    }
    
    /**
     * Some of the initial dashboard screen logic needs some information 
     * in the GNB tag file to determine the screen to show.
     * @return  true if we have GNB configs, false otherwise
     */
    public boolean shouldShowGNB() {
        // App property 133 must be nonzero and at least one GNB config must exist.
        int displayGNB = DBConfig.getInstance().getAppPropertyInt(AppProperty.GRAPHICAL_NAV_BAR_DISPLAY_MODE);
        ArrayConfigCollection<GNBConfig> allGNBConfig = DBConfig.getInstance().getGNBConfig();
        return (displayGNB != 0 && allGNBConfig != null && allGNBConfig.size() > 0);
    }
    
    private void exitOnDashboardError(int title, int message) {
        // Any dialog result exits. With no current activity no dialog is shown and the app does
        // not exit.
        PyxDialog.ResultListener listener = new PyxDialog.ResultListener() {
            public void onResult(DialogInterface dialog, int result) {
                getInstance().exitApplication();
            }
        };
        
        if (currentActivity != null) {
            currentActivity.showErrorDialog(currentActivity.getString(title), currentActivity.getString(message), listener);
        }
    }
    
    /**
     * Screen types that can be handled, regardless of the config.
     * Used to validate config at dashboard.
     */
    private boolean isSupportedScreenType(Integer screenID) {
        boolean result = false;
        
        // Any exception, such as a missing config, yields false. The accepted types match the
        // cases createIntent can open.
        try {
            Screen config = DBConfig.getInstance().getScreenConfig(screenID);
            Enums.EScreenType screenType = config.getScreenType();
            
            if (screenType == Enums.EScreenType.LIST ||
                screenType == Enums.EScreenType.REPORT ||
                screenType == Enums.EScreenType.FORM ||
                screenType == Enums.EScreenType.ADD ||
                screenType == Enums.EScreenType.FIND ||
                screenType == Enums.EScreenType.GLOBAL_SEARCH_RESULT ||
                screenType == Enums.EScreenType.UPLOAD_STATUS) {
                
                result = true;
            }
            
        } catch (Exception e) {
            
        }
        
        return result;
    }
    
    /**
     * Show a web browser with the provided URL.
     * @param URI The URI to show in the web browser.
     */
    public void showBrowser(String URI)
    {
        if( URI != null && URI.length() > 0 )
        {
            Intent browseIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( URI ) );
            currentActivity.startActivity(browseIntent);
        }
    }
    
    /**
     * Show an error dialog on the current screen, with a listener for the result of the dialog.
     * @param title The dialog's title.
     * @param message The dialog's message.
     * @param listener The listener that should be triggered by the dialog's result.
     */
    public void showErrorDialog(String title, String message, PyxDialog.ResultListener listener) {
        currentActivity.showErrorDialog(title, message, listener);
    }
    
    /**
     * Show an error dialog on the current screen.
     * @param title The dialog's title.
     * @param message The dialog's message.
     */
    public void showErrorDialog(String title, String message) {
        currentActivity.showErrorDialog(title, message);
    }

    public void showErrorDialog(ErrorMessage error) {
        currentActivity.showErrorDialog(error);
    }

    public void dismissErrorDialog() {
        currentActivity.dismissProgressDialog();
    }

    /**
     * Show a progress dialog on the current screen.
     * @param message The dialog's message.
     */
    public void showProgressDialog(String message) {
        currentActivity.showProgressDialog(message);
    }

    /**
     * Dismisses a progress dialog that is currently being shown, if there is one.
     */
    public void dismissProgressDialog() {
        currentActivity.dismissProgressDialog();
    }
    
    /**
     * Show a Toast on the current activity with the given message.
     * @param message
     */
    public void showToast(String message) {
        currentActivity.showToast(message);
    }
  
    /**
     * Attempt to log out the user before exiting the application.  Log out is asynchronous,
     * so there is really no guarantee that the session on the server was closed properly
     * before the application exits.
     */
    public void logoutAndExit() {
        // Logout is sent without waiting, and the local user and app are closed at once.
        DataServer.Instance().logoutUser(new LogoutCommunicable());
        User.Current().logout();
        exitApplication();
    }
    
    /** 
     * Exit the application.
     */
    public void exitApplication() {
        
		// Services stop first. App property 221 also clears content auth, prunes protected screens
		// and flags the current screen and the GNB roots to clear their UI data on resume.
		AppController.getInstance().stopServices();   
		if( DBConfig.getInstance().getAppPropertyBoolean(221) ) {
			// invalidate all those content auth screens on the backstack
	    	DSResponseCacheManager.Instance().clearContentAuthScreens();
	    	if (currentActivity.getScreenConfig() != null)
	    		if (currentActivity.getScreenConfig().getAuthenticationScreenID() >= 10) {
				    getInstance().removeProtectedScreens(currentActivity.getScreenConfig().getAuthenticationScreenID());
				    currentActivity.getIntent().putExtra("CLEAR_UI_DATA_ON_RESUME", true);
	    		}
	    	if (getInstance() != null)
	    		if (getInstance().getGNBActivity() != null)
	    			getInstance().getGNBActivity().setClearUIExtraOnAllProtectedRoots();
		}   
		LoginActivity.setCrashed(false);
		
        // Only the GNB host is finished when it exists; otherwise the current activity is
        // finished.
        if (gnbActivity != null) {
        	gnbActivity.finish();
            gnbActivity = null;
        }
        else
            currentActivity.finish();
        currentActivity = null;
        backStack.clearAndFinish();
        // The singleton is dropped, so the next getInstance builds a fresh one with a new
        // backstack.
        screenFlowManager = null;
        User.Current().setAuthenticated(false);
        
        // The thread pool is disposed last, after the screens and user state are cleared.
        AppController.disposeThreadPoolExecutor();
    }
    
    /**
     * Ends application and shows fatal error dialog with information about the error.
     * @param error - throwable containing info about error
     */
    public void fatalError(Throwable error) {
        Context ctxt = AppController.getAppContext();
        PyxisLog.e("Pyxis", "Executing fatalError method");
        Intent intent = new Intent(ctxt, CrashActivity.class);
        intent.putExtra("com.torbera.JavaOne.extra.Error", error);
        // NEW_TASK is required when starting an activity from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctxt.startActivity(intent);
    }

    /**
     * Return to the Login screen if we get unauthorized response
     */
    public void handleUnauthorizedResponse(boolean isForce, boolean isDownload, String errorString) {
       
    	// The current screen's auth entry is dropped from the cache, so its next visit needs
    	// authentication again.
    	int authScreenID = 0;
        if (currentActivity != null) {
            Screen scr = currentActivity.getScreenConfig();
            if (scr != null) {
                authScreenID = scr.getAuthenticationScreenID();
            }
        }
    	if (authScreenID > 0) {
    		DSResponseCacheManager.Instance().removeAuthScreen(authScreenID);
    	}
    	
    	
    	// App property 265 sends the user to login without the current screen. A non-forced
    	// response on a protected screen re-navigates to that screen. Anything else goes to login
    	// with the current screen passed along.
    	boolean showLoginScreen = DBConfig.getInstance().getAppPropertyBoolean(265);
    	if (showLoginScreen) {
    		logUserOutAndShowLogin(isForce, errorString, false);
    		
    	} else if (!isForce && authScreenID > 0) {
    		
            int currentScreenID = currentActivity.getScreenConfig().getID();
            int currentViewID = currentActivity.getCurrentViewID();
            
            // The screen is marked for death before re-navigating to itself. With its auth entry
            // removed above, getContentAuthDetour routes this navigation to the protecting screen.
            currentActivity.markForDeath(true);
            
            Hashtable<String, String> extras = new  Hashtable<String, String>(1);
            if (errorString != null && errorString.length() > 0) {
            	extras.put("com.torbera.JavaOne.extra.Error", errorString);
            }
            
            navigateToNextScreen(currentScreenID, currentViewID, extras, currentActivity.getParentContextValues(), false, null);
           
    	} else {
    		logUserOutAndShowLogin(isForce, errorString, true);
    	}
        
    }
    
    /**
     * Log the user out and send them to the login Activity.  
     * @param isForce  Force login without passing current screen.
     * @param errorString Error message to display to user.
     * @param passCurrentActivityToLogin If false current activity won't be passed to the login screen
     */
    public void logUserOutAndShowLogin(boolean isForce, String errorString, boolean passCurrentActivityToLogin) {
    	// The check and the setting of quickLogin share quickLoginLock with handleQuickLogin and
    	// setCurrentActivity. Only one login screen is started while quickLogin is set.
    	synchronized (quickLoginLock) {
			// Don't start a login activity if the last activity (which would be behind the login activity)
			// is the current one, unless a data sync attempt is in progress.
			if (!quickLogin && getInstance().getLastActivity() != null && (dataSyncAttemptInProgress || !getInstance().getLastActivity().equals(currentActivity))) {
				setDataSyncAttemptInProgress(false);
				// This stays true until handleQuickLogin, a non-login screen becoming current, or
				// Init(true) clears it.
				quickLogin = true;                
				handlingUnAuthorizedResponse = true;
				User.Current().logout();
				
				//clear any cached login
				DSResponseCacheManager.Instance().clearLocalAuthCache();
				
				Intent intent = new Intent(currentActivity, LoginActivity.class);
				// When the current screen is passed, its intent is kept to be restored after
				// login, and a forced login also resets the backstack. Otherwise the screen is
				// finished, the GNB host is finished and nothing is restored.
				if (passCurrentActivityToLogin) {
					quickLoginIntent = currentActivity.getIntent();           

					if (isForce) {
						getInstance().resetBackStack();
					}

					addQuickLoginExtras(intent);

				} else {
					currentActivity.finishFromBackstack();
					
					if (gnbActivity != null) {
						gnbActivity.finish();
					}
					quickLoginIntent = null;
					getInstance().resetBackStack();
				}
				if (errorString != null && errorString.length() > 0) {
					intent.putExtra("com.torbera.JavaOne.extra.Error", errorString);
				}
				currentActivity.startActivity(intent);

			}
		}    	
		
    }
    
    private void addQuickLoginExtras(Intent intent)
    {
        intent.putExtra("ScreenID", currentActivity.getScreenConfig().getID());
        intent.putExtra("ViewID", currentActivity.getCurrentViewID());

        intent.putExtra("NavigateAfterLogin", true); 
        
        // quickLoginIntent must be set before this call. Its extras are added last, so its own
        // ScreenID and ViewID win over the values written above.
        intent.putExtras(quickLoginIntent.getExtras());
    
        ContextValues contextValues = currentActivity.getParentContextValues();
        if (contextValues != null)
        {
            // Each parent context column is passed as "NextToNavigationQueryStringPrefix_" plus
            // the column name.
            String[] columnNames = contextValues.getAllColumnNames();
            for (String columnName : columnNames)
                intent.putExtra("NextToNavigationQueryStringPrefix_" + columnName, contextValues.getValue(columnName));
        }
               	
    }
   
    /**
     * Log the user out and send them to the login Activity.  
     * @param isForce  Force login without passing current screen.
     * @param isDownload Is this from a download request, or from a logging request.     
     */
    public void handleUnauthorizedResponse(boolean isForce, boolean isDownload) {
    	handleUnauthorizedResponse(isForce, isDownload, null);
        return;
    }
   
    /**
     * If we are running in Quick-Login mode (for data auth scenario) we log back in here and recover
     * the previous state.
     * @return true if we log in again using Quick Login.
     */
    public boolean handleQuickLogin() {
    	boolean wasQuickLogin = false;
        synchronized (quickLoginLock) {
        	// The flag is checked and cleared under the lock, so only one caller restores state.
        	// While SplashActivity is current the flag is left set.
        	if (quickLogin && !(currentActivity instanceof SplashActivity)) {
        		quickLogin = false;
        		wasQuickLogin = true;

        	}
        }
        
        if (wasQuickLogin) {
            dismissProgressDialog();
            User.Current().setAuthenticated(true);
            // The saved screen is restored only when LoginActivity is current and an intent was
            // kept. Otherwise the dashboard is shown.
            if (currentActivity instanceof LoginActivity && quickLoginIntent != null)
            {
            	// Don't need to save state with the backstack if we get to this point
                currentActivity.finish();
                
                // A missing ID reads as -1.
                int screenID = quickLoginIntent.getIntExtra("ScreenID", -1);
                int viewID = quickLoginIntent.getIntExtra("ViewID", -1);
                
                // If we are navigating to a screen that does not exist, then navigate
                // to the dashboard instead.  This will cause the screen to show GNB, if present
                try {
                    Assert.assertNotNull(DBConfig.getInstance().getScreenConfig(screenID));
                } catch(Throwable e) {
                    showDashboard();
                    return true;
                }
                
                // When GNB is wanted but not running, it starts with the saved screen. Otherwise
                // refreshNextScreen makes the next screen to become current reload its data.
                if (shouldShowGNB() && gnbActivity == null) {
                    // We don't have GNB yet, but we should show it so save this
                    // screen for later.
                    Intent i = new Intent(currentActivity, GNBActivity.class);
                    i.putExtra("ScreenID", screenID);
                    i.putExtra("ViewID", viewID);
                    
                    if (i != null) {
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i, 0, true);
                    }
                } else {
                    // We already have GNB, so refresh the screen we were on.
                    refreshNextScreen = true;
                }
            } else {
                showDashboard();
            }
            return true;
        }
        return false;
    }

    /**
     * Return the value of the quick login flag.
     * @return  True if this is a quick login.
     */
    synchronized public boolean isQuickLogin() {
        return quickLogin;
    }
    
    /**
     * Set the value of the quick login flag.
     * @param bool Value to set flag to.
     */
    synchronized public void setQuickLogin(boolean bool)
    {
    	quickLogin = bool;
    }
   
    synchronized public boolean isHandlingUnAuthResponse() {
    	return handlingUnAuthorizedResponse;
    }
    
    synchronized public void setHandlingAuthResponse(boolean bool) {
    	handlingUnAuthorizedResponse = bool;
    }
    
    
    /**
     * Called when an activity is resumed, so that the ScreenFlowManager 
     * can do appropriate bookkeeping as far as GNB and NetworkServices
     * @param resumed The resumed activity.
     */
    public void onActivityResume(BaseActivity resumed) {
    	synchronized (this) {
    		synchronized (this) {
    			
				// The time comes from the elapsed-realtime clock, which is monotonic and counts
				// deep sleep. getLastStartTicks reads it without the lock, hence volatile.
				lastResumeTicker = SystemClock.elapsedRealtime();
				if (!AppController.getInstance().areServicesRunning()) { //comes back from blocked pause, still running
		            AppController.getInstance().startServices();
		        }
				
				// This cancels the pause timer, so services keep running when the user returns
				// within PAUSE_DELAY.
				if (myTimer != null) {
					timerRunning = false;
					myTimer.cancel();
				}
				// The refresh after a save waits for the first resumed screen whose data behavior
				// is neither LOCAL nor PREFILL_AND_LOCAL. It stays armed until such a screen
				// resumes.
				if (runRefreshAfterSave)
				{
				    Screen currentScreen = resumed.getScreenConfig();
				    if (currentScreen != null && currentScreen.getDataBehavior() != Enums.EDataBehavior.LOCAL && currentScreen.getDataBehavior() != Enums.EDataBehavior.PREFILL_AND_LOCAL) {
				        int refreshTime = DBConfig.getInstance().getAppPropertyInt(AppProperty.REFRESH_TIME_AFTER_EDIT_OR_ADD);
						
						resumed.addRefreshTask(refreshTime, true);
				        runRefreshAfterSave = false;
				    }
				} else if (refreshForGNBRoot) {
				    // The GNB root refresh applies only when no refresh after a save is pending.
				    resumed.setRefreshForGNBRoot(true);
				    refreshForGNBRoot = false;
				}
			}
		}
    }

    synchronized public void onActivityPause(BaseActivity baseActivity) {
    	
    	dismissSoftKeyboardSafely(baseActivity);
    	
    	// No timer is started for activities finished from the backstack or when services are
    	// already stopped.
    	if (baseActivity != null
    			&& !baseActivity.isFinishedFromBackstack()
                && AppController.getInstance().areServicesRunning()) {
            //this timer will be cancelled if screen is resumed within the PAUSE_DELAY time frame
            //so it will be proper for the PauseRunningServices's runnable to assume that unless there
            //is at least 'PAUSE_DELAY' elapsed ms since the last resume, the user is not around
            
            //if there is already one running, lets cancel it, cleanup and restart.
            
            if (timerRunning && myTimer != null){
            	// An existing timer is cancelled before a new one replaces it, so only the latest
            	// pause counts.
            	cleanupTimer();             
            }
    	    
            timerRunning = true;
            // Each pause creates a new non-daemon timer thread. If no resume cancels it within 15
            // s, services are stopped.
            myTimer = new Timer("PauseWatchTimer", false);
            myTimer.schedule(new PauseRunningServices(), PAUSE_DELAY);
        }
    }
    
    private void cleanupTimer() {
    	Timer t = myTimer;  
        if (t != null) {
            t.cancel();
            // purge drops cancelled tasks from the timer's queue.
            t.purge();
        }
    }
   
    public void onShake() {
        if (currentActivity != null && !(currentActivity instanceof LoginActivity)) {
            currentActivity.refreshConfig();
        }
    }
    
    public long getLastStartTicks() {
        return lastResumeTicker;
    }

    public void setGNBActivity(GNBActivity gnbActivity) {
        this.gnbActivity = gnbActivity;
    }
   
    public void setGNBVisbility(int visibility) {
        if (gnbActivity != null ) {
                gnbActivity.setTabVisibility(visibility);
        }
    }
    
    public int getGNBVisibility() {
        if (gnbActivity != null ) {
            return gnbActivity.getTabVisibility();
        }
        return View.GONE;
    }
   
    public GNBActivity getGNBActivity() {
    	return gnbActivity;
    }
    
    public boolean isGNBEnabled() {
        return (gnbActivity != null);
    }// End isGNBEnabled()
    
    /** Add an activity to the backstack. */
    public void addToBackStack(BaseActivity baseActivity) {
	    backStack.push(baseActivity );
	}

	/** Removes the current activity from the stack
	 * and prunes any activities above the current activity, if they exist.
	 * @param lastViewedTabTag : tag of current activity*/
    public void pruneBackStackFromScreen(String lastViewedTabTag, boolean restartActivities){
	    // Tags of GNB roots are never pruned.
	    if (gnbActivity != null && gnbActivity.getGNBRoots() != null
	            && gnbActivity.getGNBRoots().contains(lastViewedTabTag)) {
	        // if the tag matches a gnb root, do nothing here
	    }
	    else {
	        backStack.pruneFromScreenTag(lastViewedTabTag, restartActivities);
	    }
	}
	
	/** Remove a specific BaseActivity from the backstack. */
	public void removeFromBackstack(BaseActivity baseActivity) {
		backStack.remove(baseActivity);
	}
	
	/**
	 * Empty the backstack and set it to only contain a reference to LoginActivity.
	 */
	public void resetBackStack() {
	    // After a reset the backstack holds only the login screen reference.
	    backStack.resetBackstackToLoginScreen();
	}
	
	/** Clears any activities from the stack that require content authorization to a specific screen*/
	public void removeProtectedScreens(int authScreenID) {
	    backStack.pruneProtectedScreens(authScreenID);
	}
	
	
	
	/**
	 * The work is posted to the activity's UI thread.
	 */
	public static final void dismissSoftKeyboardSafely(final Activity activity) {
	    activity.runOnUiThread(new Runnable() {
	       @Override
	       public void run(){
	    	   InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    	   if (imm != null && activity.getWindow() != null) {
	    		   // peekDecorView returns null before a decor exists, and then nothing is done.
	    		   View decorView = activity.getWindow().peekDecorView();
                   if (decorView != null && decorView instanceof ViewGroup) {
                       // Focus a temporary EditText to hide the soft input from its window
                       ViewGroup vg = (ViewGroup)decorView;
                       // A temporary EditText is added to the decor view and focused to get a
                       // window token for hiding. It is removed again afterwards.
                       EditText myText = new EditText(activity);
                       vg.addView(myText);
                       myText.requestFocus();
                       
                       // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED
                       // visible.
                       imm.hideSoftInputFromWindow(myText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                       vg.removeView(myText);
                   }
	    	   }
	       }
	    });
	}
	
	/* Triggered from Timer. Changes in here should keep synchronization in mind...*/
	private class PauseRunningServices extends TimerTask {

        @Override
        public void run() {
        		// This locks the same monitor as onActivityResume and onActivityPause.
        		synchronized (ScreenFlowManager.this) {
					// Services are stopped only if still running, and the timer is released either
					// way.
					if (AppController.getInstance().areServicesRunning()) { //else we paused again, services already stopped. all is good.
						AppController.getInstance().stopServices();
					}else{
						PyxisLog.e("Pyxis", "This shouldn't happen: timer executed but services were already stopped");
					}
					timerRunning = false;
					cleanupTimer();
				}
        }
	}
	
	public static BaseActivity getCallingActivity() {
        return sCallingActivity;
    }

    public static void setCallingActivity( BaseActivity callingActivity) {
        sCallingActivity = callingActivity;
    }
    
    public static IDataTableRow[] getCallingViewsData() {
        return sCallingViewsData;
    }

    public static void setCallingViewsData( IDataTableRow[] callingViewsData) {
        sCallingViewsData = callingViewsData;
    }
    
    /**
     * Get the number of activities on the backstack.
     * @return  The number of activities on the backstack.
     */
    public int getBackstackCount() {
        return backStack.getSize();
    }
    
    /** 
     * Get the EScreenType of the activity prior to the specified activity on the backstack
     * @param activity  The activity next in the backstack to the one we care about
     * @return EScreenType of the preceding activity
     */
    public Enums.EScreenType getPreviousBackStackType(BaseActivity activity) {
    	// The activity must have an entry before it on the backstack.
    	BaseActivity previousActivity = backStack.getActivityBefore(activity);
    	Screen screen = previousActivity.getScreenConfig();
    	if (screen != null) {
    		return screen.getScreenType(); 
    	} else {
    		return Enums.EScreenType.NONE;
    	}

    }
    
    public static void removeCachedLoginIfNecessary() {
		// remove cached auth if the configuration doesn't permit offline auth
		Enums.ELocalAuthMode localAuthMode = Enums.ELocalAuthMode.convert(DBConfig.getInstance().getAppPropertyString(AppProperty.LOCAL_AUTH_MODE));
		// Only an OFF mode in app property 131 clears the cached login.
		if (localAuthMode == Enums.ELocalAuthMode.OFF)
			User.userIsCachedForLocalAuth(false);
    }
    /**
     * This repeats the timeout steps in getContentAuthDetour without the app property check.
     */
    public static void contentAuthTimeoutShowLogin(int authScreenID)
    {
        			// invalidate all those content auth screens on the backstack
                    getInstance().removeProtectedScreens(authScreenID);
                    DSResponseCacheManager.Instance().removeAuthScreen(authScreenID);

                    getInstance().logUserOutAndShowLogin(false, "", false);
    }
    
    public static void setDataSyncAttemptInProgress(boolean syncAttempt) {
        dataSyncAttemptInProgress = syncAttempt;
    }
    
    public void setCurrentAuthScreen(int id) {
    	currentAuthScreen = id;
    }
    
    public int getCurrentAuthScreen() {
    	return currentAuthScreen;
    }
   
    public void setRefreshForGNBRoot(boolean value) {
        refreshForGNBRoot = value;
    }
    
} // End ScreenFlowManager class
