/*
 * Callback for a config database download tied to one activity. On error it clears progress UI,
 * then either shows the dashboard when a config already exists or shows an error dialog and logs
 * the user out; on success it checks that the config database now exists and hands off to quick
 * login, the splash activity or the dashboard. Both paths clear ScreenFlowManager's
 * config-download flag, and the error path also clears the startup-load flag.
 */
package com.torbera.JavaOne.communications;

import android.content.DialogInterface;

import com.torbera.JavaOne.common.User;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.data.DataServerResponse;
import com.torbera.JavaOne.data.MessageEnvelope;
import com.torbera.JavaOne.ui.PyxDialog;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.ui.activity.SplashActivity;
import com.torbera.JavaOne.ui.views.BaseView;
import com.torbera.JavaOne.util.PyxisLog;

public class ConfigCommunicable implements ICommunicable {
	
	private final BaseActivity activity;
	
	public ConfigCommunicable(BaseActivity activity) {
		this.activity = activity;
	}
		
	@Override
	public synchronized boolean isDisposed() {
		// Never reports disposed, so CommWorker delivers both callbacks even after the activity
		// has gone away.
		return false;
	}
	
	@Override
	public void onDataResponseError(MessageEnvelope envelope) {
		DataServerResponse response = envelope.getDataServerResponse();
		PyxisLog.w("Pyxis", "Config download failed: " + response.getError());
		activity.dismissProgressDialog();
		BaseView rootBaseView = activity.getRootBaseView();

		if(rootBaseView!= null){
			rootBaseView.hideProgress();
		}
				
		if (DBConfig.configExists()) {
			ScreenFlowManager.getInstance().showDashboard();
		}
		else {		
			// Falls back to the generic unknown-error text when the response carries no error.
			String configFailedMessage = activity.getString(R.string.unknown_error);

			if(response.getError() != null){
				configFailedMessage = response.getError().getErrorMessage();
			}
			
			activity.showErrorDialog(activity.getString(R.string.config_failed), 
				configFailedMessage,
				new PyxDialog.ResultListener() {
					public void onResult(DialogInterface dialog, int result) {
						// Dismissing the dialog closes the activity only when it is the splash
						// screen.
						if (activity instanceof SplashActivity) {
							activity.finish();
						}
						
					}
				});
			User.Current().logout();
		}
		ScreenFlowManager.setConfigDownloadInProgress(false);
		if(ScreenFlowManager.isStartupLoadInProgress()){
			ScreenFlowManager.setStartupLoadInProgress(false);
		}
	}

	@Override
	public void onDataResponseSuccess(MessageEnvelope envelope) {
		activity.dismissProgressDialog();

		if (DBConfig.configExists()) {
			// When handleQuickLogin returns true it has taken over navigation, and nothing more is
			// done here.
			if(!ScreenFlowManager.getInstance().handleQuickLogin()){ //If quick login does not handle
				if (activity instanceof SplashActivity) {
					((SplashActivity)activity).configDownloaded();
				} else {
					ScreenFlowManager.getInstance().showDashboard();
				}
			}
		} else {
			//if we get 0 bytes back we will technically get a success but the database will be missing.
			PyxisLog.e("Pyxis", "Server returned success but config database is missing!  Did the server give us a 0-byte config file?");
			activity.showErrorDialog(activity.getString(R.string.error), activity.getString(R.string.config_missing),
				new PyxDialog.ResultListener() {
					public void onResult(DialogInterface dialog, int result) {
						activity.finish();
					}
			});
		}
		// Runs on every success, including the missing-database case.
		ScreenFlowManager.removeCachedLoginIfNecessary();
		ScreenFlowManager.setConfigDownloadInProgress(false);
		
	}

}
