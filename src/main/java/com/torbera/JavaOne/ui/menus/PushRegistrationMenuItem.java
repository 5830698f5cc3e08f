/*
 * Turns push messaging on or off from a menu command. It stores the choice in the auth preference
 * store and registers with the configured account or unregisters through C2DMessaging. It then
 * flags the options menu for rebuilding and refreshes the controls of the displayed view so they
 * reflect the new state. Any command other than register or unregister skips the first two steps
 * but still does the refresh.
 */
package com.torbera.JavaOne.ui.menus;

import android.util.Pair;

import com.google.android.c2dm.C2DMessaging;
import com.torbera.JavaOne.cache.AppPreferences;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.AppProperty;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.ui.FormFactory;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.views.BaseView;
import com.torbera.JavaOne.ui.views.IContentView;
import com.torbera.JavaOne.ui.views.RelativeDataView;
import com.torbera.JavaOne.util.Utilities;

public class PushRegistrationMenuItem extends SystemMenuItem {

	public PushRegistrationMenuItem(Enums.EMenuCommand menuCommand, String menuText, BaseActivity activity) {
		super(menuCommand, menuText, activity, null, 0, null);
	}

	@Override
	public void run() {

		// The choice is saved before the C2DMessaging call, so it is stored even if registration
		// does not finish.
		AppPreferences prefStore = AppPreferences.getInstance(AppPreferences.AUTH_PREFERENCE_STORE);

		if (mCommand == Enums.EMenuCommand.COMMAND_PUSH_REGISTER) {
			// set the preference setting to register
			prefStore.setPreference(new Pair<String, String>(AppPreferences.REGISTER_PUSH_CHOICE, Utilities
					.getBooleanString(true)));
			// The sender account for registration comes from the PUSH_REGISTRATION_ACCOUNT app
			// property.
			C2DMessaging.register(mActivity.getBaseContext(), DBConfig.getInstance().getAppPropertyString(
					AppProperty.PUSH_REGISTRATION_ACCOUNT));

		} else if (mCommand == Enums.EMenuCommand.COMMAND_PUSH_UNREGISTER) {
			// set the preference setting not to register
			prefStore.setPreference(new Pair<String, String>(AppPreferences.REGISTER_PUSH_CHOICE, Utilities
					.getBooleanString(false)));
			C2DMessaging.unregister(mActivity.getBaseContext());
		}

		// Tells the activity its options menu must be rebuilt, since the register/unregister
		// entries depend on the saved choice.
		mActivity.updateOptionsMenu = true;

		// refresh the controls of the current view
		BaseView currentView = mActivity.getRootBaseView();
		if (currentView != null) {

			IContentView currentlyDisplayed = currentView.getCurrentContentView();
			if (currentlyDisplayed != null) {
				// Only a RelativeDataView is refreshed; other content views keep their current
				// controls until they are rebuilt.
				if (currentlyDisplayed instanceof RelativeDataView) {
					RelativeDataView relativeView = ((RelativeDataView) currentlyDisplayed);
					// Force a refresh
					FormFactory.refreshAllControls(currentView.getCurrentViewConfig().getControls(), relativeView);
					// Refresh layout
					relativeView.relayout();
				}
			}
		}
	}

}
