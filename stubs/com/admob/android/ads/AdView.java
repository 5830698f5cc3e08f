/*
 * Stand-in for the AdMob ads library (com.admob.android.ads, not served by any registry), written
 * from this app's calls (ui/views/BaseView.addAdvertisementView). It requests and shows no ads.
 */
package com.admob.android.ads;

import android.content.Context;
import android.view.View;

/**
 * The place an ad would show in: an empty view.
 */
public class AdView extends View
{
	private int requestIntervalSeconds;

	public AdView(Context context)
	{
		super(context);
	}

	/** @param seconds how often a new ad would be asked for (app property 236) */
	public void setRequestInterval(int seconds)
	{
		this.requestIntervalSeconds = seconds;
	}
}
