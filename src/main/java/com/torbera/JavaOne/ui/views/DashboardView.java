/*
 * Builds a dashboard screen on ListGridView whose prepare step adds a word-mark image, the content
 * view, an about image and a status view, in that order.
 */
package com.torbera.JavaOne.ui.views;

import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.ui.activity.BaseActivity;

public class DashboardView extends ListGridView
{
	public DashboardView(BaseActivity context, Screen screenConfig, int viewID)
	{
		super(context, screenConfig, viewID, null, false); 
	}

	@Override
	public void prepare()
	{
		this.addWordMarkImage();
		this.addContentView();
		this.addAboutImage();
		this.addStatusView();
	}

}
