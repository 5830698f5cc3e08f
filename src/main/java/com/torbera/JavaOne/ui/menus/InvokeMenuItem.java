/*
 * Launches another installed app whose package name is the menu item's field value. It asks the
 * package manager for that package's launch intent and starts it. An empty value, a missing launch
 * intent and any exception from startActivity are only logged at debug level.
 */
package com.torbera.JavaOne.ui.menus;

import android.content.Intent;

import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.util.PyxisLog;

public class InvokeMenuItem extends SystemMenuItem {

	public InvokeMenuItem(Enums.EMenuCommand menuCommand, String menuText) {
		super(Enums.EMenuCommand.COMMAND_INVOKE, menuText);
	}

	public InvokeMenuItem(String menuText, BaseActivity activity, IContextValues contextDataTableRow,
			int controlArrayIndex, String contextFieldValue) {
		super(Enums.EMenuCommand.COMMAND_INVOKE, menuText, activity, contextDataTableRow, controlArrayIndex,
				contextFieldValue);
	}

	@Override
	public void run() {
		String command = getFieldValue();

		if (command != null && command.length() > 0) {
			// getLaunchIntentForPackage returns null when no launchable package has this name,
			// which is handled by the else branch below.
			Intent invoked = mActivity.getPackageManager().getLaunchIntentForPackage(command);
			if (invoked != null) {
				try {
					mActivity.startActivity(invoked);
				} catch (Exception ex) {
					PyxisLog.d("PyxisMenus", "Exception while invoking " + command + " " + ex.getMessage());
				}
			} else {
				PyxisLog.d("PyxisMenus", "Invoke can't find Intent for " + command);
			}
		} else {

			PyxisLog.d("PyxisMenus", "Invoke can't open, value is empty");
		}
	}

}
