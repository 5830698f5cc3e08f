package com.torbera.JavaOne.ui.views;

import android.view.View;
import android.view.ViewParent;

import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.ui.ImageProperty;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.ui.activity.SplashActivity;

/**
 * Splash screen view with no banner, title or content; it only shows the background and a
 * configuring-app progress message.
 */
public class SplashView  extends BaseView
{
	// member variables
	SplashActivity activity = null;
	
	public SplashView(SplashActivity activity)
	{
		super(activity);
		
		this.activity = activity;
	}

	@Override
	public synchronized void dispose()
	{
		isDisposed = true;
		
		// clear up my references to clear leaks
		activity = null;
		
		super.dispose();
	}
	
	@Override
    protected IContentView createContentView(ViewConfig theConfig) 
	{
		// The splash view has no content view, and addContentView below adds nothing.
		return null;
	}
	
	@Override 
	protected void addBannerView()
	{
		// no banner on the splash view
	}
	
	@Override
	protected void addTitleView()
	{
		// do nothing on title i.e. no title
	}
	
	/**
	 * Resource id 0 clears this view's own background first, so it shows none unless the splash
	 * image ends up set on it directly below.
	 */
	@Override
	protected void setBackgroundAndStyle()
    {
		// set the background image i.e. position the background image 
    	setBackgroundResource(0);
    	
    	int splashBackgroundID = ImageProperty.getImageProperty(Enums.EImagePropertyType.SPLASH_BACKGROUND);
    	
    	// Only a positive resource id is applied; zero or below leaves the background cleared.
    	if (splashBackgroundID > 0)
    	{
    		// is there a parent
    		ViewParent parent = getParent();
    		if (parent != null)
    		{
    			// set background on parent
    			((View)parent).setBackgroundResource(splashBackgroundID);
    		}
    		else
    		{
        		// no parents yet, so completely fill up your space
        		setBackgroundResource(splashBackgroundID);	
    		}
    	}
    }
	
	@Override
	protected synchronized void addContentView()
	{
	}

	@Override
	public void onPrepareFinish()
	{
		showProgressMessage(activity.getString(R.string.configuring_app));
	}

	@Override
	public void updateData(DataTable currentDataTable) {
	}

	@Override
	public View getFocusChild() {
		return null;
	}
}
