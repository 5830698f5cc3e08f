/*
 * Opens a map for a pipe-delimited location held in the menu item's field value. Fields 0–4 are
 * the address lines, postcode and country, and field 5 is a display name. Fields 6–7 hold optional
 * latitude and longitude, and field 9 an optional zoom level. The result is a maps query address
 * started with a view intent.
 */
package com.torbera.JavaOne.ui.menus;

import android.content.Intent;
import android.net.Uri;

import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

public class MapMenuItem extends SystemMenuItem {
	public MapMenuItem(String menuText, BaseActivity activity, IContextValues contextDataTableRow,
			int controlArrayIndex, String contextFieldValue) {
		super(Enums.EMenuCommand.COMMAND_MAP, menuText, activity, contextDataTableRow, controlArrayIndex,
				contextFieldValue);
	}

	@Override
	public void run() {
		// Split the pipe-delimited location into its fields
		String[] tokens = getFieldValue().split("\\|", -1);
		// Needs at least six fields. Trailing empty fields are kept, so every pipe is counted.
		if (tokens.length > 5) {
			StringBuilder mapURI = new StringBuilder("http://maps.google.com/maps?q=");
			String gpsAddress = null;
			if (tokens.length > 7) {
				String gpsLatitude = tokens[6].trim();
				String gpsLongitude = tokens[7].trim();

				// A coordinate is used only when both parts are present and neither parses to
				// zero, so 0 is treated as "no fix".
				if (gpsLatitude.length() > 0 && gpsLongitude.length() > 0 && Utilities.floatValue(gpsLatitude) != 0
						&& Utilities.floatValue(gpsLongitude) != 0) {
					gpsAddress = gpsLatitude + "," + gpsLongitude;
					mapURI.append(gpsAddress);
				}
			}

			String addressName = tokens[5].trim();

			// The postal address is added when there is no GPS fix or no name. With a fix it goes
			// in parentheses as a label: "51.5,-0.1+(a,+b,+c+d+e)".
			if (gpsAddress == null || addressName.length() == 0) {
				if (gpsAddress != null) {
					mapURI.append("+(");
				}

				String addrLine1 = tokens[0];
				String addrLine2 = tokens[1];
				String addrLine3 = tokens[2];
				String postcode = tokens[3];
				String country = tokens[4];

				// Uri.encode with " " as the allowed set leaves spaces as they are and
				// percent-encodes other reserved characters.
				mapURI.append(Uri.encode(addrLine1, " ")).append(",+").append(Uri.encode(addrLine2, " ")).append(",+").append(Uri.encode(addrLine3, " ")).append("+")
						.append(Uri.encode(postcode, " ")).append("+").append(Uri.encode(country, " "));

				if (gpsAddress != null) {
					mapURI.append(")");
				}
			}

			// A name gives the label instead, e.g. fields "a|b|c|d|e|Home|51.5|-0.1" give
			// "51.5,-0.1+(Home)" with no address.
			if (addressName.length() > 0) {
				mapURI.append("+(").append(Uri.encode(addressName, " ")).append(")");
			}

			// see if we should have a map zoom level
			if (tokens.length > 9) {
				String zoomLevel = tokens[9].trim();
				if (zoomLevel.length() > 0)
					mapURI.append("&z=").append(zoomLevel);
			}

			mActivity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(mapURI.toString())));
		} else {
			String error = "Error in map location format. Client expects at least 5 pipe '|' characters. Found: "
					+ (tokens.length - 1) + " pipes.";
			PyxisLog.e("Pyxis", error);
		}

	}
}
