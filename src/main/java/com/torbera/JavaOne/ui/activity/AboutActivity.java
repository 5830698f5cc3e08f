/*
 * Builds an AboutView in create and, when the current user is authenticated, fills the options
 * menu with three commands: reload configuration through that view, clear cached data, and a
 * confirmed delete of all records. The menu is cleared and rebuilt on each prepare, so its items
 * follow the current authentication state.
 */
package com.torbera.JavaOne.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;

import com.torbera.JavaOne.R;
import com.torbera.JavaOne.common.User;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.ui.PyxDialog;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.menus.SystemMenuItem;
import com.torbera.JavaOne.ui.views.AboutView;

public class AboutActivity extends BaseActivity 
{
	private AboutView aboutView;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActivityTag("2");
			
	}

	@Override
	public AboutView create(int UnUsed) {
		
		// The view is kept in a field so the reload menu action can reach it later.
		aboutView = new AboutView(this);		
		
		markForDeath(true);
		return aboutView;
	}

	@Override
	public synchronized void dispose()
	{
		isDisposed = true;
		// The view reference is dropped before the base class runs its own disposal.
		aboutView = null;
		super.dispose();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuController.setOptionsMenu(menu);
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		//	Populate the about activity menu
	
		menuController.clearMenu(menu);
		
		// For a user who is not authenticated, no items are added and the menu stays as cleared
		// above.
		if (User.Current().isAuthenticated())
		{
			// Reload configuration
			menuController.addMenuItem(menu,
				new SystemMenuItem(Enums.EMenuCommand.COMMAND_NEW_CONFIG, getString(R.string.about_new_config)) 
				{
					@Override
					public void run() {
						// Uses the view created in create.
						aboutView.newConfiguration();
					}
				});
			
			// Purge all cached data
			menuController.addMenuItem(menu,
				new SystemMenuItem(Enums.EMenuCommand.COMMAND_CLEAR_CACHE, getString(R.string.about_clear_cache)) 
				{
					@Override
					public void run() {
						AppController.getInstance().clearSystemCacheAsync(Enums.EClearDataPolicy.CACHE);
					}
				});
			
			// Disable cookies and purge all records data
			menuController.addMenuItem(menu,
				new SystemMenuItem(Enums.EMenuCommand.COMMAND_DELETE_ALL_RECORDS, getString(R.string.about_delete_all_records)) 
				{
					@Override
					public void run() 
					{
						// Only the positive button acts, so cancelling leaves cookies and records
						// untouched.
						PyxDialog.ResultListener deleteRecordsListener = new PyxDialog.ResultListener() {
							@Override
							public void onResult(DialogInterface dialog, int result) {
								if (result == DialogInterface.BUTTON_POSITIVE) {
									// Cookies are disabled, then the user is logged out, then
									// clearing of all records is requested, and finally this
									// activity closes.
									AppController.getInstance().setCookiesEnabled(false);
									ScreenFlowManager.getInstance().logoutAndExit();
									AppController.getInstance().clearSystemCacheAsync(Enums.EClearDataPolicy.ALL_RECORDS, true);
									finish();										
								}
							}
						};
						
						Dialog warnDialog = PyxDialog.create(
								AboutActivity.this,  
								getString(R.string.delete_records_dialog_title), 
								getString(R.string.delete_records_dialog_message),
								PyxDialog.MESSAGE_ALERT,
								PyxDialog.DIALOG_OK_CANCEL,
								deleteRecordsListener);
						// Nothing is deleted here; the work runs only from the listener once the
						// user answers.
						warnDialog.show();
					}
				});
				
		}
		
		// Returning true lets the menu be shown even when it is empty.
		return true;
	}
	
}
