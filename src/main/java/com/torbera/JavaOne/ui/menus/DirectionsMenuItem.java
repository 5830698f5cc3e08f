/*
 * Builds a driving-directions maps URL from a pipe-separated location string and opens it with an
 * ACTION_VIEW intent. run splits the field value and uses the first five parts as street, city,
 * state, zip and country. When fewer than six parts are present, it logs an error instead.
 */
package com.torbera.JavaOne.ui.menus;

import android.content.Intent;
import android.net.Uri;

import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.util.PyxisLog;

/**
 * This menu item class is responsible for the "Get Directions" command. 
 */
public class DirectionsMenuItem extends SystemMenuItem
{
	public DirectionsMenuItem(String title, BaseActivity activity, IContextValues values, int clickToColumnIndex, String actualControlData)
    {
        super(Enums.EMenuCommand.COMMAND_MAP, title, activity, values, clickToColumnIndex, actualControlData);
    }

    @Override
    public void run()
    {
    	// The -1 limit keeps trailing empty parts, so "a|b|c|d|e|" yields six elements and passes
    	// the length check even though the last part is blank.
    	String[] loc = getFieldValue().split("\\|", -1);
		if (loc.length > 5)
		{
            StringBuilder sb = new StringBuilder("http://maps.google.com/maps?f=d&daddr=");
            // The location string is in the following format:
            //    streetAddress|city|state|zip|country|...
            String addrLine = loc[0];
            String city = loc[1];
            String state = loc[2];
            String zip = loc[3];
            String country = loc[4];
            // Uri.encode with " " as the allowed set leaves spaces unescaped; the parts are joined
            // with ",+" after street and city and "+" before zip and country.
            sb.append(Uri.encode(addrLine, " ")).append(",+").append(Uri.encode(city, " ")).append(",+").append(Uri.encode(state, " "))
            .append("+").append(Uri.encode(zip, " ")).append("+").append(Uri.encode(country, " "));
            mActivity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, 
            Uri.parse(sb.toString())));
		}
		else
		{
			String error = "Error in map location format. Client expects at least " + 5 +
						   " pipe '|' characters. Found: " + (loc.length - 1) + " pipes.";
			PyxisLog.e("Pyxis",error);
		}
    }
}
