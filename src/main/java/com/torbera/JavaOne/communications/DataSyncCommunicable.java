/*
 * Callback for a data snapshot sync that keeps the snapshot action type and whether sync data
 * existed when the request was made. On error it warns about a failed initial load, now or after
 * the next new intent when the current screen is splash, login or unknown, clears the startup flag
 * for startup snapshots, toasts for manual snapshots and ends the snapshot as failed. On success
 * it clears the data-sync-attempt flag, ends the snapshot as successful and, when local data
 * changed, may show a snapshot notification on the current root view.
 */
package com.torbera.JavaOne.communications;

import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.data.DataServer;
import com.torbera.JavaOne.data.DataServerResponse;
import com.torbera.JavaOne.data.DataSyncResponse;
import com.torbera.JavaOne.data.MessageEnvelope;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.LoginActivity;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.ui.activity.SplashActivity;
import com.torbera.JavaOne.ui.views.BaseView;
import com.torbera.JavaOne.util.PyxisLog;

public class DataSyncCommunicable implements ICommunicable {

	private final Enums.ESnapshotActionType type;
	/**
	 * Read only by shouldNotify, to decide whether a startup snapshot should notify.
	 */
	private final boolean syncDataExists;
	
	public DataSyncCommunicable(Enums.ESnapshotActionType type, boolean syncDataExists) {
		this.type = type;
		this.syncDataExists = syncDataExists;
	}
	
	public Enums.ESnapshotActionType getSnapshotActionType() {
		return type;
	}
	
	public synchronized boolean isDisposed() {
		return false;
	}
	
	@Override
	public void onDataResponseError(MessageEnvelope envelope) {
		DataServerResponse response = envelope.getDataServerResponse();
		PyxisLog.w("Pyxis", "Data sync failed: " + response.getError());

		if(DataServer.localDataExists() == false && DataServer.isStartupSnapshot()){

			BaseActivity activity = ScreenFlowManager.getInstance().getCurrentActivity();
			// A null current activity, or a splash or login screen, defers the toast through
			// setRunnableAfterNewIntent; any other screen shows it immediately.
			if(activity != null && (activity instanceof SplashActivity == false && activity instanceof LoginActivity == false)){
				dataSyncFailedOnLoginToast();
			}else{
				ScreenFlowManager.getInstance().setRunnableAfterNewIntent(DataSyncCommunicable.getDataSyncFailedOnLoginRunnable());				
			}
			
		}
		if(type == Enums.ESnapshotActionType.STARTUP){
			ScreenFlowManager.setStartupLoadInProgress(false);
		}

		if(DataServer.isManualSnapshot()){
			BaseActivity activity = ScreenFlowManager.getInstance().getCurrentActivity();
			if(activity != null){
				activity.showToast(AppController.getString(R.string.snapshot_failed));
			}
		}
		// Passing false marks the snapshot as ended without success.
		DataServer.setSnapshotEnded(false);
	}

	private static void dataSyncFailedOnLoginToast(){
		BaseActivity activity = ScreenFlowManager.getInstance().getCurrentActivity();
		if(activity != null){
			activity.showToast(AppController.getString(R.string.snapshot_failed_on_login));
		}
	}
	
	public static Runnable getDataSyncFailedOnLoginRunnable(){
		return new Runnable() {				
			
			@Override
			public void run() {
				dataSyncFailedOnLoginToast();
			}
		};
	}
	
	@Override
	public void onDataResponseSuccess(MessageEnvelope envelope) {

		ScreenFlowManager.setDataSyncAttemptInProgress(false);
		if (!DataServer.localDataExists()) {
			//if we get 0 bytes back we will technically get a success but the database will be missing.
			PyxisLog.e("Pyxis", "Server returned success but local database is missing!  Did the server give us a 0-byte SQLite file?");
		}
		if(type == Enums.ESnapshotActionType.STARTUP){
			ScreenFlowManager.setStartupLoadInProgress(false);
		}
		DataServer.setSnapshotEnded(true);
		// The cast requires the envelope to carry a DataSyncResponse; any other response type
		// throws ClassCastException here.
		DataSyncResponse dataSyncResponse = (DataSyncResponse) envelope.getDataServerResponse();
		if (dataSyncResponse != null && dataSyncResponse.localDataChanged()) {
			if(shouldNotify()){
				BaseActivity activity =
					ScreenFlowManager.getInstance().getCurrentActivity();					
				if(activity != null){ 
					BaseView rBaseView = activity.getRootBaseView();
					if(rBaseView != null)
						rBaseView.showSnapshotNotification();
				}
			}
		}					
	}

	/**
	 * Manual and interval snapshots always notify; a startup snapshot notifies only when sync data
	 * already existed, so a first-time load with syncDataExists false shows nothing.
	 */
	private boolean shouldNotify() {
		return (type == Enums.ESnapshotActionType.MANUAL || type == Enums.ESnapshotActionType.INTERVAL) ||
			(type == Enums.ESnapshotActionType.STARTUP && syncDataExists); // only notify for startup snapshot if data already exists
	}
	
}
