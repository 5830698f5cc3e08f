/*
 * Shows the video container view in a full-screen, landscape-only window. Its one piece of state,
 * the container, is dropped on dispose.
 */
package com.torbera.JavaOne.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;

import com.torbera.JavaOne.ui.views.VideoViewContainer;

public class VideoActivity extends BaseActivity
{
	private VideoViewContainer videoViewContainer;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		// landscape, full screen playback
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Orientation and full-screen flags are set ahead of super.onCreate, so the window is
		// configured before the base class's setup runs.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
	                  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public synchronized void dispose()
	{
		isDisposed =true;
		
		//Outstanding items disposed by super
		videoViewContainer = null;
		
		super.dispose(); 
	}	

	@Override
	protected VideoViewContainer create(int viewID)
	{
		videoViewContainer = new VideoViewContainer(this, screenConfig, viewID, null);
		return videoViewContainer;
	}
}
