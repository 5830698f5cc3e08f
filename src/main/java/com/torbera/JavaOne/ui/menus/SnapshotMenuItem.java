/*
 * Menu command that starts a manual data snapshot after three guards. A snapshot already running,
 * or no communication, gives a toast. Failed or pending uploads give an error dialog that leads to
 * the upload status screen's failed view. Only when all guards pass does it snapshot, then refresh
 * the current screen or navigate to the target.
 */
package com.torbera.JavaOne.ui.menus;

import android.content.DialogInterface;

import com.torbera.JavaOne.common.Device;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.data.DataServer;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.ui.PyxDialog;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.R;

public class SnapshotMenuItem extends SystemMenuItem {

	public SnapshotMenuItem(String mTitle, IContextValues mContaxtValue, BaseActivity mActivity) {
		super(Enums.EMenuCommand.COMMAND_SNAPSHOT, mTitle, mActivity, mContaxtValue, 0, null);
	}

	@Override
	public void run() {

		// execute snapshot only if not already in progress
		// (protect from multiple snapshot clicks)
		if (DataServer.isSnapshotInProgress()) {
			if (mActivity != null) {
				mActivity.showToast(mActivity.getString(R.string.snapshot_in_progress));
			}
		} else {
			if (!Device.getInstance().isCommAvailable()) {
				if (mActivity != null) {
					mActivity.showToast(mActivity.getString(R.string.out_of_coverage));
				}
			} else {
				if (DataServer.Instance().getCommManager().areFailedOrPendingUploads()) {
					if (mActivity != null) {
						PyxDialog.ResultListener failedUploadsOnSnapshotListener = new PyxDialog.ResultListener() {
							// Fires for whichever button closes the dialog, and does nothing if
							// the upload status screen or its failed view is not configured.
							@Override
							public void onResult(DialogInterface dialog, int which) {
								// Go to the failed view of the upload status screen.
								Screen uploadStatusScreenConfig = DBConfig.getInstance().getUploadStatusScreen();

								if (uploadStatusScreenConfig != null)
								{
									ViewConfig uploadStatusFailedViewConfig = uploadStatusScreenConfig.getUploadFailedView();
									if (uploadStatusFailedViewConfig != null)
									{
										// A temporary navigation item with an empty title reaches
										// that screen and view through the standard navigation
										// path.
										NavigationMenuItem failedMenuItem = new NavigationMenuItem("", mActivity);
										failedMenuItem.setTargetScreenID(uploadStatusScreenConfig.getID());
										failedMenuItem.setTargetViewID(uploadStatusFailedViewConfig.getID());
										failedMenuItem.run();
									}
								}
							}
						};
						mActivity.showErrorDialog(mActivity.getString(R.string.error),
								mActivity.getString(R.string.pending_or_failed_uploads), failedUploadsOnSnapshotListener);
					}
				} else {
					DataServer.Instance().snapshot(Enums.ESnapshotActionType.MANUAL);

					int targetScreenId = 0;
					int targetViewId = 0;
					if (navValid) {
						targetScreenId = getTargetScreenID();
						targetViewId = getTargetViewID();
					}
					// Screen IDs below 10 refresh the current screen instead of navigating. With
					// navValid false both IDs stay 0, so this branch is taken.
					if (targetScreenId < 10) {
						mActivity.refreshScreen();
					} else {
						ScreenFlowManager.getInstance().navigateToNextScreen(targetScreenId, targetViewId, null, null, true, null);
					}
				}
			}
		}
	}
}
