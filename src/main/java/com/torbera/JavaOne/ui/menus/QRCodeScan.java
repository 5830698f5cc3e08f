/*
 * Menu command that stores the item's target screen and view on the activity, then starts the
 * ZXing barcode scanner, whose result comes back to that activity later.
 */
package com.torbera.JavaOne.ui.menus;

import com.google.zxing.integration.android.IntentIntegrator;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.ui.activity.BaseActivity;

public class QRCodeScan extends SystemMenuItem {

	public QRCodeScan(Enums.EMenuCommand eMenuCommand, String title, BaseActivity activity) {
		super(eMenuCommand, title, activity, null, 0, null);
	}

	@Override
	public void run() {
		mActivity.setScanTargetScreen(getTargetScreenID());
		mActivity.setScanTargetView(getTargetViewID());
		new IntentIntegrator(mActivity).initiateScan();
	}
}
