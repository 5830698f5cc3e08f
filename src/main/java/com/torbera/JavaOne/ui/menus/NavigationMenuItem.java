/*
 * Navigates from a menu item to a target screen and view. setupMenuItem must run first (or
 * setExtras must be called), because it creates mExtras and captures the root view's current find
 * parameters that run passes on. run builds the context values for the target and shares the row's
 * table rows with ScreenFlowManager. When a screen host on the current form is targeted, the
 * hosted view is reloaded in place instead. Otherwise the menu icon is attached as a Base64 PNG
 * extra and ScreenFlowManager navigates.
 */
package com.torbera.JavaOne.ui.menus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torbera.JavaOne.config.BaseConfig;
import com.torbera.JavaOne.configobjects.Entity;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ScreenAndView;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.datatable.ContextValues;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.datatable.IDataTableRow;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.ui.controls.FormControl;
import com.torbera.JavaOne.ui.controls.ScreenHostControl;
import com.torbera.JavaOne.ui.views.BaseView;
import com.torbera.JavaOne.ui.views.FormView;
import com.torbera.JavaOne.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Defines an item of a menu that performs navigation to another view.
 */
public class NavigationMenuItem extends BaseMenuItem {
	protected Hashtable<String, String> mExtras;
	protected HashMap<String, String> findParams;
	/**
	 * Static, so the default icon is decoded and encoded at most once and then shared by every
	 * instance.
	 */
	private static String default_icon_base64String = null;
	/**
	 * Context-menu items get the extra validity check in setupMenuItem.
	 */
	private final boolean isContextMenu;

	public NavigationMenuItem(String title, BaseActivity activity) {
		super(Enums.EMenuCommand.COMMAND_NAVIGATION, title, activity);
		isContextMenu = false;
	}
	
	public NavigationMenuItem(String title, BaseActivity activity, boolean isContextMenu) {
		super(Enums.EMenuCommand.COMMAND_NAVIGATION, title, activity);
		this.isContextMenu = isContextMenu;
	}
	
	@Override
	public void setupMenuItem(IContextValues values) {
		super.setupMenuItem(values);
		mExtras = new Hashtable<String, String>();
		
		setPreviousFind();
		
		
		// For context menus, a list or add screen with no additional filter columns and no parent
		// entity gets no row data, so the item is marked invalid and as needing no data; a target
		// screen that cannot be resolved also makes the item invalid.
		if(isNavigationValid() && this.isContextMenu){
		
			Screen targetScreen = getTargetScreenConfig();
			if(targetScreen!=null){
			Entity parentEnt = targetScreen.getParentEntity();
			String[] filterFields=targetScreen.getAdditionalColumnID();
			if((filterFields==null || filterFields.length<1) && parentEnt==null){
				if(targetScreen!=null && (targetScreen.getScreenType()==Enums.EScreenType.LIST||(targetScreen.getScreenType()==Enums.EScreenType.ADD))){
						dataNeeded=false;
						navValid=false;
					}
				}	
			}else
			{
				navValid=false;
			}
			
		}
		
	}

	
	
	/**
	 * Keeps the root view's current find parameters, or null when there is no root view, so the
	 * next screen receives the same search.
	 */
	private void setPreviousFind() {
		BaseView baseView = mActivity.getRootBaseView();

		if (baseView != null) {
			findParams = baseView.getFindParams();
		} else {
			findParams = null;
		}

	}

	@Override
	public void run() {
		String entPKColName = mActivity.getEntityPrimaryKey();
		String selectedID = mActivity.getCurrentViewEntityPrimaryKeyValue();

		ContextValues contextValuesToUse = null;
		// Merges the view's default values, the selected entity key and the target screen config
		// into a new context; it stays null without context values.
		if (mContextValues != null) {
			contextValuesToUse = mContextValues.getContextValuesObject(
					mActivity.getRootBaseView().getDefaultValues(), entPKColName, selectedID,
					getTargetScreenConfig());
		}

		if( mContextValues instanceof IDataTableRow){
			
			IDataTableRow row=(IDataTableRow)mContextValues;
			
			ScreenFlowManager.setCallingViewsData(row.getTableRows());
			
		}
		

		// A targeted screen host reloads inside the current form with the new context and returns
		// early, so no screen navigation and icon encoding happen.
		if (targetScreenHostID > 0) {
			// get the target screen host control
			BaseView baseView = mActivity.getRootBaseView();
			if (baseView instanceof FormView) {
				FormView formView = (FormView) baseView;
				FormControl targetFormControl = formView.getCurrentDataView().getFormControlById(targetScreenHostID);

				if (targetFormControl != null && targetFormControl instanceof ScreenHostControl) {
					ScreenHostControl targetScreenHostControl = (ScreenHostControl) targetFormControl;

					ScreenAndView targetScreenView = new ScreenAndView(targetScreenID, targetViewID);
					if (targetScreenView != null) {

						// set up the context to drill down into another form
						// and lookup the selected ID
						targetScreenHostControl.setRequestContextValues(contextValuesToUse);

						// and tell it to execute whatever it has previously set
						// up to do now that it has context
						targetScreenHostControl.getBaseView().requestData(false);
						return;
					}
				}
			}
		}

		if (shouldNavigate == true) {
			ByteArrayOutputStream processedImage = new ByteArrayOutputStream();
			if (menuItemImageBitmap != null) {
				// Quality 100 is required by the API but has no effect on lossless PNG; the bytes
				// are Base64 encoded so they fit in a string extra.
				menuItemImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, processedImage);
				String base64MenuImage = Utilities.toBase64String(processedImage.toByteArray());
				mExtras.put("com.torbera.JavaOne.extra.MenuIcon", base64MenuImage);
			} else {
				// The default icon is only built when the config asks for one; otherwise no icon
				// extra is added.
				if (default_icon_base64String == null && BaseConfig.shouldDisplayDefaultMenuItem()) {
					Bitmap defaultIcon = BitmapFactory.decodeResource(AppController.getAppContext().getResources(),
							R.drawable.menu_icon);
					defaultIcon.compress(Bitmap.CompressFormat.PNG, 100, processedImage);
					default_icon_base64String = Utilities.toBase64String(processedImage.toByteArray());
				}
				if (default_icon_base64String != null) {
					mExtras.put("com.torbera.JavaOne.extra.MenuIcon", default_icon_base64String);
				}
			}

			ScreenFlowManager.getInstance().navigateToNextScreen(targetScreenID, targetViewID, mExtras,
					contextValuesToUse, true, findParams);
		}
	}

	public void setExtras(Hashtable<String, String> extras) {
		mExtras = extras;
	}

	/**
	 * Returns true only when the host control on the current form is configured to launch exactly
	 * this item's target screen and view; any missing form, control or mismatch gives false.
	 */
	public boolean isTargetingScreenHost() {
		if (targetScreenHostID > 0) {
			// get the target screen host control
			BaseView baseView = mActivity.getRootBaseView();
			if (baseView instanceof FormView) {
				FormView formView = (FormView) baseView;
				FormControl targetFormControl = formView.getCurrentDataView().getFormControlById(targetScreenHostID);

				if (targetFormControl != null && targetFormControl instanceof ScreenHostControl) {
					ScreenHostControl targetScreenHostControl = (ScreenHostControl) targetFormControl;

					ScreenAndView targetScreenView = new ScreenAndView(targetScreenID, targetViewID);
					if (targetScreenView != null
							&& targetScreenView.getScreen().getID() == targetScreenHostControl.getControlConfig().getLaunchScreenID()
							&& targetScreenView.getView().getID() == targetScreenHostControl.getControlConfig()
									.getLaunchViewID()) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
