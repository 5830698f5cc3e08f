/*
 * Opens the item's field value as a web address. run reads the value and stops on null or empty.
 * Otherwise it prefixes a scheme when none is present and hands the result to the activity as an
 * ACTION_VIEW intent.
 */
package com.torbera.JavaOne.ui.menus;

import android.content.Intent;
import android.net.Uri;

import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.ui.activity.BaseActivity;

/**
 * This menu item class is responsible for the "URL Browse To" command. 
 */

public class BrowseMenuItem extends SystemMenuItem
{
    public BrowseMenuItem(String title, BaseActivity activity, IContextValues values, int clickToColumnIndex, String actualControlData)
    {
        super(Enums.EMenuCommand.COMMAND_BROWSE, title, activity, values, clickToColumnIndex, actualControlData);
    }

    @Override
    public void run()
    {
        String url = this.getFieldValue();
        if (url == null || url.length() == 0) {
            return;
        }
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        final Uri uri = Uri.parse(url);

        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
