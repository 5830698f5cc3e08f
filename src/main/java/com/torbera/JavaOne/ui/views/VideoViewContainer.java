package com.torbera.JavaOne.ui.views;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.DataTableRow;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.datatable.IDataTableRow;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.controls.ScreenHostControl;

/**
 * Full-size view that plays one video URL on a black background, without banner or title.
 */
public class VideoViewContainer extends BaseView
{
	public VideoViewContainer(BaseActivity activity, Screen screenConfig, int initialViewID, ScreenHostControl screenHostControl)
	{
		super(activity, screenConfig, initialViewID, screenHostControl);

		// center the content on a black background
		setUpContainer();
	}
	
	@Override
	public synchronized void dispose()
	{
		isDisposed = true;
		
		// clear up my references to clear leaks
		videoView = null;
		
		super.dispose();
	}
	
	private void setUpContainer()
	{
		setGravity(Gravity.CENTER_HORIZONTAL);
		setBackgroundColor(Color.BLACK);
	}
	
	@Override
	protected synchronized void addContentView()
	{
		// add the content view
		RelativeLayout.LayoutParams params = generateContentParams();
		// createContentView here ignores its config argument, so null is passed.
		View theView = createContentView(null).getContentView();
		addView(theView, params);
	}
	
	@Override
    protected RelativeLayout.LayoutParams generateContentParams()
	{
		return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
	}
	
	@Override 
	protected void addBannerView()
	{
		// no banner for the video viewer
	}
	
	@Override
	protected void addTitleView()
	{
		// no title for the video viewer
	}
	
	@Override
	protected IContentView createContentView(ViewConfig theConfig) 
	{
		// set video for the view
		videoView = new PyxisVideoView(activity);
		return new ContentViewWrapper(videoView);
	}
	
	@Override
	public void updateData(DataTable currentDataTable) 
	{
		if (currentDataTable != null)
		{
			// Only the first row is used.
			DataTableRow videoControlRow = currentDataTable.getRow(0);	
			updateData(videoControlRow);
		}
	}
	
	public void updateData(IContextValues row)
	{
		// get the config of the view
		String url = null;
		// url stays null unless a row and a video control are both present, and then setUrl is
		// skipped, leaving the player unchanged.
		String headerText = null;
		
		// if there is a row then set the url from the row and the video control 
		if (row != null)
		{
			Control videoControl = getCurrentViewConfig().getVideoControlConfig();
			
			// check if there is a video control setup
			if (videoControl != null)
			{
				// The control's upload default is the fallback; a non-empty row value replaces it.
				url = videoControl.getUploadDefault();
				String videoURL = row.getValue(videoControl.getControlName());
				
				if (videoURL != null && !videoURL.equals(""))
				{
					url = videoURL;
				}
			}
			
			Control firstTextControl = getCurrentViewConfig().getFirstTextControlConfig();
			
			// check if there is a first text control to use
			if (firstTextControl != null)
			{
				// Header text follows the same rule: default first, a non-empty row value wins.
				headerText = firstTextControl.getUploadDefault();
				String firstTextValue = row.getValue(firstTextControl.getControlName());
				
				if (firstTextValue != null && !firstTextValue.equals(""))
				{
					headerText = firstTextValue;
				}
			}
		}
		
		// check if there is a url
		if (url != null)
		{
			// set the video view to play the url and set the header if it is available
			videoView.setUrl(url, headerText);
		}
	}
	
	@Override
	public View getFocusChild()
	{
		// Null until the content view is created and again after dispose.
		return videoView;
	}
	
	@Override
	public void onPrepareFinish()
	{
		// data requested will get called to populate the view to see if there is data to be displayed
				
		// this will make sure that the view figures out its data properly
		requestData(false);
	}
	
	@Override
	public void requestData(boolean refreshGraphs) 
	{
		hideRefreshAfterSnapshot();
		
		switch(getScreenConfig().getDataBehavior())
		{
			case PREFILL:
			{
				// PREFILL takes its values from the parent context instead of requesting them.
				updateData(activity.getParentContextValues());
				break;
			}
			case SERVER:
			case SHARE_VIEW_DATA:
			{
				// request data at the parent level
				super.requestData(refreshGraphs);
				break;
			}
			// The cast picks the row overload; with a null row no URL is set, so playback is not
			// changed.
			default:
			{
				// the default is to skip requesting data
				updateData((IDataTableRow)null);
				break;
			}
		}
	}

	// member variables
	private PyxisVideoView videoView;
}
