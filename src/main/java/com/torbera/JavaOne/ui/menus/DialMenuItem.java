/*
 * Starts the phone dialer with the item's field value as a tel: URI, leaving the user to place the
 * call.
 */
package com.torbera.JavaOne.ui.menus;

import android.content.Intent;
import android.net.Uri;

import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.ui.activity.BaseActivity;

/**
 * This menu item class is responsible for the "Dial Phone" command. 
 */

public class DialMenuItem extends SystemMenuItem
{
    public DialMenuItem(String title, BaseActivity activity, IContextValues values, int clickToColumnIndex, String actualControlData)
    {
        super(Enums.EMenuCommand.COMMAND_DIAL, title, activity, values, clickToColumnIndex, actualControlData);
    }

    @Override
    public void run()
    {	
    	// The field value is appended without any change, so its formatting reaches the dialer as
    	// typed.
    	mActivity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getFieldValue())));
    }
}
