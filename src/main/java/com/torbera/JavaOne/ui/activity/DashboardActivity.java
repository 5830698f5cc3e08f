/*
 * Dashboard screen built on ListActivity: the create hook returns a DashboardView made from the
 * inherited screenConfig and the requested initial view ID, and context menus are suppressed by
 * leaving onCreateContextMenu empty.
 */
package com.torbera.JavaOne.ui.activity;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;

import com.torbera.JavaOne.ui.views.DashboardView;

public class DashboardActivity extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public DashboardView create(int initialViewID) {
		return new DashboardView(this, screenConfig, initialViewID);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// No context menu on dashboard
	}
}
