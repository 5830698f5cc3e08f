/*
 * Search form screen. Its FindView collects criteria. performFind validates them and runs the
 * view's on-save Lua script. Unless the script cancels the save, it turns the form values into
 * find parameters and either hands them to a calling association-list view or navigates to a
 * results screen. loadDataFromPreviousActivity pre-fills findParams when the caller was a
 * find-results view. create has to run before the find and menu methods, since they dereference
 * findView, and dispose nulls it under the same lock that the options-menu callbacks check.
 */
package com.torbera.JavaOne.ui.activity;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.torbera.JavaOne.common.User;
import com.torbera.JavaOne.configobjects.ArrayConfigCollection;
import com.torbera.JavaOne.configobjects.MenuConfig;
import com.torbera.JavaOne.configobjects.ScreenAndView;
import com.torbera.JavaOne.configobjects.Script;
import com.torbera.JavaOne.constant.Enums.EMenuCommand;
import com.torbera.JavaOne.scripting.IScriptEngine;
import com.torbera.JavaOne.scripting.LuaScriptEngine;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.controls.AbstractFormElement;
import com.torbera.JavaOne.ui.controls.AssociationControl;
import com.torbera.JavaOne.ui.controls.IFormElement;
import com.torbera.JavaOne.ui.controls.LookupControl;
import com.torbera.JavaOne.ui.menus.BaseMenuItem;
import com.torbera.JavaOne.ui.menus.SystemMenuItem;
import com.torbera.JavaOne.ui.views.BaseView;
import com.torbera.JavaOne.ui.views.FindView;
import com.torbera.JavaOne.ui.views.IFindResultsView;
import com.torbera.JavaOne.ui.views.IFormView;
import com.torbera.JavaOne.util.PyxisLog;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Hashtable;

public class FindActivity extends BaseActivity implements IFormActivity {

	/**
	 * This is the sentinel for "no screen or view ID set", and the back IDs start at this value.
	 */
	private final static int INVALID = -1;

	protected int backScreenID = INVALID;
	protected int backViewID = INVALID;
	protected String launchScreenID = null;
	
	/**
	 * Clear All empties every field of findView's current data view.
	 */
	protected final SystemMenuItem clearAll = new SystemMenuItem(EMenuCommand.COMMAND_CLEAR_ALL, "") {

		@Override
		public void run() {
			findView.currentDataView().clearAllFields();
		}
	};

	/**
	 * Cancel delegates to onBackPressed, so it behaves like the back key.
	 */
	protected final SystemMenuItem cancel = new SystemMenuItem(EMenuCommand.COMMAND_CANCEL, "") {

		@Override
		public void run() {
			onBackPressed();
		}
	};

	@Override
	protected void onResume() {
		markForDeath(false);
		super.onResume();
	}
	
	@Override
	protected void loadDataFromPreviousActivity() {
		// check to see if the activity which called this one
		// was a find results view.  If so, we want to prefill some of the
		// parameters
		
		BaseActivity callingActivity = ScreenFlowManager.getCallingActivity();

		
		// callingActivity is dereferenced without a check, so this path expects ScreenFlowManager
		// to hold a calling activity.
		BaseView callingView = callingActivity.getRootBaseView();

		// The caller is cleared right after it is read, so it is consumed only once.
		ScreenFlowManager.setCallingActivity(null);
		
		// A caller is remembered in mCallingView only when it is a find-results view; any other
		// caller leaves findParams as it was.
		if (callingView instanceof IFindResultsView) {
			mCallingView = callingView;
			HashMap<String, String> oldParams = mCallingView.getFindParams();

			// A null or empty map from the caller is ignored, and a non-empty one is copied into a
			// new map owned by this activity.
			if(oldParams != null && !oldParams.isEmpty()){
				findParams = new HashMap<String, String>(oldParams);
			}
		}

		super.loadDataFromPreviousActivity();
	}
	
	@Override
	public synchronized void dispose() {
		// The flag is set under the instance lock before the fields are nulled, so the
		// synchronized checks in the menu callbacks return early instead of touching a null
		// findView.
		isDisposed = true;
		findView = null;
		mCallingView = null;
		launchScreenID = null;
		super.dispose();
	}
	
	@Override
	public FindView create(int initialViewID) {
		findView = new FindView(this, screenConfig, initialViewID, null);
		return findView;
	}

	/**
	 * The target comes from the first form control whose action is COMMAND_FIND, skipping lookup
	 * and association controls. If there is none, it comes from the first screen menu with
	 * COMMAND_FIND. If neither exists, nothing happens.
	 */
	public void performFind() {
		// get all the form controls and see if any are 
		// of the EMenuCommand.COMMAND_FIND type
		ArrayList<IFormElement> controls = findView.getCurrentDataView().getAllFormControls();
		if (controls != null) {
			for (IFormElement control : controls) {
				if (control != null && control.getAction() == EMenuCommand.COMMAND_FIND) {
					// skip controls which handle their own find action (association or lookup)
					if (control instanceof LookupControl || control instanceof AssociationControl){
						continue;
					}
					performFind(control.getTargetScreenID(), control.getTargetViewID());
					return;
				}
			}
		}
		
		// didn't find a form control for find, look for a menu item
		ArrayConfigCollection<MenuConfig> menus = findView.getScreenConfig().getMenus();
		if (menus != null) {
			for (MenuConfig menu : menus) {
				if (menu != null && menu.getCommandID() == EMenuCommand.COMMAND_FIND) {
					performFind(menu.getTargetScreenID(), menu.getTargetViewID());
					return;
				}
			}
		}
	}
	
	public void performFind(int targetScreenID, int targetViewID) {
		// A non-null validation message is shown as a toast and stops the find before any script
		// runs.
		String errorMsg = findView.currentDataView().validate();
		if (errorMsg != null) {
			showToast(errorMsg);
			return;
		}
		
		final FindView finalFindView = findView;
		Script s = getCurrentViewConfig().getOnSaveScript();
		final int finalTargetScreenID = targetScreenID;
		final int finalTargetViewID = targetViewID;
		// This runs after the on-save script, or directly when no script was queued, and it bails
		// out if the engine status shows that the script cancelled the save.
		Runnable performAfterOnSaveEvent = new Runnable() {
			@Override public void run() {
				//only navigate if the script did not cancel save
				if (LuaScriptEngine.getInstance().getStatus() == IScriptEngine.ScriptStatus.SaveCancelled) {
					return;
				}
				
				findParams = getFindParamsFromView();
				if(findParams != null){
					// Two values are added as strings: FindView holds the current view ID, and
					// AddTerrFilter is "true" or "false" from the current user's cross-territory
					// setting.
					findParams.put("FindView", String.valueOf(findView.getCurrentViewID()));
					findParams.put("AddTerrFilter", String.valueOf(User.Current().isFindsCrossTerritory()));
				}
				Hashtable<String, String> extras = new Hashtable<String,String>(1);
				extras.put("FindResultsRecentItemTitle", findView.getTitleForRecentItemList());

				// When the caller lives in an AssociationListActivity, the new parameters are
				// applied to that existing view, and this activity finishes instead of navigating.
				// The keyboard is hidden through runOnUiThread.
				if(mCallingView != null && ((BaseView)mCallingView).getActivity() instanceof AssociationListActivity){
					//hide the soft keyboard before finishing
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							InputMethodManager inputMethodManager = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
							if(inputMethodManager != null && getWindow() != null)
							{
								View decorView = getWindow().peekDecorView();
								if(decorView != null)
									inputMethodManager.hideSoftInputFromWindow(decorView.getWindowToken(),0);
							}
						}
					});
					
					mCallingView.setFindParams(findParams, true);
					mCallingView.performFind(true);
					finish();
				} else if (finalTargetScreenID >= 10) {
					//Turn off sticky finds if there is no search result view to go to
					int resultsViewID = finalTargetViewID;
					ScreenAndView target = new ScreenAndView(finalTargetScreenID, finalTargetViewID);
					// Values below 10 count as no ID. For example, with target view 5 the screen's
					// search result view ID is used; if that is also below 10, the target view's
					// own ID is used and sticky finds are turned off.
					if (resultsViewID < 10) {
						resultsViewID = target.getScreen().getSearchResultViewID();
					}
					
					if (resultsViewID < 10) {
						resultsViewID = target.getView().getID();
						extras.put("UseStickyFinds", String.valueOf(false));
					} else {
						extras.put("UseStickyFinds", String.valueOf(true));
					}
					
					// The chosen results view ID goes into the extras under FIND_LAUNCH:ViewID,
					// and navigation carries findParams and the parent context values.
					extras.put("FIND_LAUNCH:ViewID", String.valueOf(resultsViewID));
					ScreenFlowManager.getInstance().navigateToNextScreen(finalTargetScreenID, 
							resultsViewID, 
							extras,
							mParentContextValues,
							true,
							findParams);
				} else {
					// When the screen ID is below 10, only a log entry is written and no
					// navigation happens.
					PyxisLog.e("Pyxis", "There was no target screen for the find operation on " + FindActivity.this);
				}
			}
		};
		
		// runScript returns whether it queued the script; when it did, the engine runs
		// performAfterOnSaveEvent itself.
		boolean scriptAdded = LuaScriptEngine.getInstance().runScript(s, finalFindView, performAfterOnSaveEvent);
		if (!scriptAdded) {
			//No script was added, so go ahead and execute the post script ourselves
			performAfterOnSaveEvent.run();
		}
	}
	
	/**
	 * Get the current values from the find form
	 */
	public HashMap<String, String> getFindParamsFromView() {
		// The values are read from findView's current data view only.
		return findView.currentDataView().getFindParams();
	}

	@Override
	public boolean onCreateOptionsMenu (android.view.Menu menu) {
		// The disposal check uses the same lock as dispose; returning false means no options menu
		// is shown.
		synchronized (this) {
			if (isDisposed) {
				return false;
			}
		}
		menuController.setOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu (android.view.Menu menu) {
		synchronized (this) {
			if (isDisposed) {
				return false;
			}
		}
		// The menu is cleared and rebuilt on every prepare, from the screen ID, the current data
		// row and the current view config.
		menuController.clearMenu(menu);
		menuController.populateMenuForScreen(screenConfig.getID(), 
				menu, 
				findView.getDataRow(), 
				findView.getCurrentViewConfig(), 
				true);
		return true;
	}
	
	@Override
	public EnumMap<EMenuCommand, BaseMenuItem> getValidMenuItems() {
		// Clear All and Cancel are added to the base items, keyed by their command, and they
		// replace any base entry for the same command.
		EnumMap<EMenuCommand, BaseMenuItem> menuitems = super.getValidMenuItems();
		menuitems.put(clearAll.getCommand(), clearAll);
		menuitems.put(cancel.getCommand(), cancel);
		return menuitems;
	}
	
	@Override
	public AbstractFormElement getFormControlByID(int controlID) {
		// Lookup by control ID searches only the current data view.
		AbstractFormElement formControl = findView.currentDataView().getFormControlById(controlID);		
		return formControl;
	}

	@Override
	public IFormView getFormView() {
		return findView;
	}
}
