package com.torbera.JavaOne.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.torbera.JavaOne.ui.PyxisMapView;

/**
 * The local activity that the dynamic maps of a screen belong to (a map library ties its maps to
 * such an activity). ListGridView starts it again when it has been finished.
 */
public class PyxisMapActivity extends Activity
{
	/** True while no map activity is alive. */
	private static boolean finished = true;

	private PyxisMapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		finished = false;
	}

	@Override
	protected void onDestroy()
	{
		finished = true;
		if (mapView != null)
			mapView.dispose();
		super.onDestroy();
	}

	public static boolean isFinished()
	{
		return finished;
	}

	/** The map shown for this activity; null when it was released. */
	public void setMapView(PyxisMapView mapView)
	{
		this.mapView = mapView;
	}
}
