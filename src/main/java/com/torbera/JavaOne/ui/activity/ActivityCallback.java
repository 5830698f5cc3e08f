/*
 * Receives an activity's result, with its source activity, request code and data.
 */
package com.torbera.JavaOne.ui.activity;

import android.content.Intent;

public interface ActivityCallback 
{
	public void onActivityResult(BaseActivity source, int requestCode, Intent data);
}
