/*
 * Presents a spinner for choosing among a BaseView's view configs and shows the chosen content
 * view in a frame below it, with an optional ListHeaderViewCollection layered on top. The
 * constructor builds the selector pane, an empty header pane used for styling, and the frame.
 * Selections from the spinner listener or setSelection go to onSelectorChanged, which asks
 * baseView.onPreNavigate before finishOnSelectorChanged swaps the frame content and notifies the
 * BaseView. mCurrentViewID records the shown view so that picking it again is ignored, and dispose
 * drops listeners, the adapter and all children.
 */
package com.torbera.JavaOne.ui.views;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.torbera.JavaOne.adapter.ChoiceFieldAdapter;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.StyleConfig;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.ui.StyleFactory;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.controls.StyledTextView;
import com.torbera.JavaOne.ui.layouts.HorizontalLayout;
import com.torbera.JavaOne.ui.layouts.VerticalLayout;
import com.torbera.JavaOne.util.Utilities;

public class DropDownView extends VerticalLayout implements ISelectorView
{
	private HorizontalLayout		viewSelectorPane;			// holds the drop down label and the selector spinner
	private VerticalLayout			headerPane;					// get the holder pane for the header view, useful for styling
	private FrameLayout				frameLayout;				// replacable content view
	private Spinner					viewSelector;				// drop down selector
	protected ListHeaderViewCollection	headerView;				// pointer to the full featured HeaderView control
	private final BaseActivity			activity;				// host activity
	private final BaseView				baseView;				// host BaseView
	
	protected boolean		isDisposed		= false;				// flag to determine if this view has been disposed or not (ie recycled)
	/**
	 * True until the first setSelection, which calls onSelectorChanged directly instead of relying
	 * only on the spinner listener.
	 */
	private boolean			firstView		= true;
	/**
	 * Starts at 0, so a view config whose ID is 0 is treated as already shown and is never
	 * switched to.
	 */
	protected int							mCurrentViewID	= 0;
	private ChoiceFieldAdapter adapter;				// used dropdown list
	
	public DropDownView(BaseActivity context, BaseView baseView, ListHeaderViewCollection headerView)
	{
		super(context);
		activity = context;
		this.baseView = baseView;
		this.headerView = headerView;
		addViewSelector();
		addSelectorViewStyle();
	}

	@Override
	public synchronized void dispose()
	{
		isDisposed = true;
		
		if( viewSelectorPane != null )
			viewSelectorPane.setBackgroundDrawable(null);
		viewSelectorPane = null;

		if( headerPane != null )
			headerPane.setBackgroundDrawable(null);
		headerPane = null;

		frameLayout = null;

		if( viewSelector != null ) {
			// Listener and adapter are detached before the references are nulled, so the spinner
			// holds no link back to this view.
			viewSelector.setOnItemSelectedListener(null);
			viewSelector.setAdapter(null);
		}
		if( adapter != null )
			adapter.clear();
		adapter = null;
		
		viewSelector = null;
		
		this.removeAllViews();
	}

	public synchronized boolean isDisposed()
	{
		return isDisposed;
	}

	private void addViewSelector()
	{
		LinearLayout.LayoutParams paramsFillWrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams paramsFillFill = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		
		// Must exist before addSelectorViewStyle runs in the constructor, since that method styles
		// this pane.
		headerPane = new VerticalLayout(activity);	// is for static styling purposes
		
		viewSelectorPane = new HorizontalLayout(activity);
		this.addView(viewSelectorPane);

		// show the label if we have one
		String labelText = baseView.getScreenConfig().getViewListLabel();
		if( labelText != null )
		{
			StyledTextView viewSelectorLabel = new StyledTextView(activity, DBConfig.getInstance().getSpecialFieldStyleConfig(), null);
			viewSelectorLabel.setText(labelText);
			viewSelectorLabel.setStyle(false);	// we do pane, we do not do style
			viewSelectorLabel.setSingleLine();
			viewSelectorLabel.setEllipsize(TextUtils.TruncateAt.END);
			
			viewSelectorPane.addView(viewSelectorLabel);
		}

		viewSelector = new Spinner(activity);
		viewSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Every user pick notifies the BaseView.
				onSelectorChanged(position, true);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		viewSelectorPane.addView(viewSelector, paramsFillWrap);

		if( headerView != null )
		{
			headerView.prepare();
			// The header scrolls to its visible view only when it actually has form controls.
			if( headerView.getAllFormControls() != null && headerView.getAllFormControls().size() > 0 )
				headerView.scrollToVisibleView();
		}
		// Added after the selector pane and before the frame, so the styled band sits between the
		// spinner and the content.
		this.addView(headerPane, paramsFillWrap);
	
		frameLayout = new FrameLayout(activity);
		if( headerView != null )
			frameLayout.addView(headerView, paramsFillFill);	//add the existing list header view instead of getting a new one
		this.addView(frameLayout, paramsFillFill);

		// Column 0 holds the view ID string that setSelection later looks up with
		// adapter.getPosition.
		String[][] displayList = getDisplayList();
		adapter  = new ChoiceFieldAdapter(activity, displayList, DBConfig.getInstance().getSpecialFieldStyleConfig(), null, false, true);
		viewSelector.setAdapter(adapter);
	}
	
	// rows of { view ID, display name }
	public String[][] getDisplayList()
	{
		// Example: configs with IDs 5 and 7 named "A" and "B" give {{"5","A"},{"7","B"}}. Row
		// order follows getViewConfigs, so a spinner position maps back through getViewConfigAt.
		ViewConfig[] viewConfigs = baseView.getViewConfigs();
		String[][] displayList = new String[viewConfigs.length][2];
		int i=0;
		for (ViewConfig viewConfig : viewConfigs)
		{
			displayList[i][1] = viewConfig.getDisplayName();
			displayList[i][0] = new Integer(viewConfig.getID()).toString();
			i++;
		}
		return displayList;
	}

	@Override
	public void setSelection(int viewID, boolean notifyChanged)
	{
		// The spinner position is found from the ID string, not from the view ID itself.
		int position = adapter.getPosition(new Integer(viewID).toString());
		if( firstView ) {
			// Later calls only move the spinner and leave the switch to its listener.
			viewSelector.setSelection(position);
			onSelectorChanged(position, notifyChanged);
			firstView = false;
		}
		else
			viewSelector.setSelection(position);
	}

	@Override
	public View getTabControl()
	{
		return this; 
	}

	@Override
	public int getTabHeight()
	{
		// The height of the selector row alone, not counting the header pane or the frame.
		return Utilities.getRelativeLayoutHeight(viewSelectorPane);
	}
	
	public void onSelectorChanged( int position, boolean notifyBaseView ) { 
		ViewConfig viewConfig = baseView.getViewConfigAt(position);
		// A null config or the already shown view ends here without navigating.
		if( viewConfig == null || viewConfig.getID() == mCurrentViewID ) return;
		// The switch completes here only when onPreNavigate returns false.
		if (! baseView.onPreNavigate(position, this))
			finishOnSelectorChanged(position, notifyBaseView);
	}
	
	public void finishOnSelectorChanged(int position, boolean notifyBaseView) {
		ViewConfig	viewConfig = baseView.getViewConfigAt(position);
		IContentView childView = baseView.getContentViewAt(position);
		View dataView = null;
		// A content view already held by the BaseView at this position is reused; otherwise a new
		// one is built from the config.
		if( childView == null )
			dataView = baseView.newContentView(viewConfig);
		else
			dataView = childView.getContentView();
		// Clearing the frame also removes the header, which is re-added after the content so that
		// it is drawn on top.
		frameLayout.removeAllViews();
		frameLayout.addView(dataView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		if( headerView != null )
			frameLayout.addView(headerView);
		// Updated even when notifyBaseView is false, so later reselection checks still see the
		// current view.
		mCurrentViewID = viewConfig.getID();
		if (notifyBaseView) {
			//Disable any pending Image loaders in the previous view
			baseView.resetAllAsyncImageControls();
			//Notify Baseview that the view has changed
			baseView.onViewSelectionChanged(mCurrentViewID);
			
			// An explicit garbage-collection request follows each notified switch, after the old
			// view was dropped from the frame.
			System.gc();
		}
		
	}

	@Override
	public void swapContent(int configID, IContentView savedView)
	{
		// just do nothing, this applies to the tabview implementation
	}

	public int getCurrentViewID()
	{
		return mCurrentViewID;
	}
	
	private void addSelectorViewStyle()
	{
		DBConfig dBConfig = DBConfig.getInstance();
		int styleID = baseView.getScreenConfig().getViewSelectorStyleID();
		// A style ID of 0 means no selector style; otherwise only the background colour is used,
		// for both colour arguments.
		if(styleID != 0){
			StyleConfig styleConfig = dBConfig.getStyleConfig(styleID);
			StyleFactory.setBackgroundStyle(headerPane, styleConfig.getBackgroundColor(), styleConfig.getBackgroundColor(), 0, false);
		}
	}
	
	//Nothing to clear for the drop down selector
	public void clearAllViewData(){
	}	
	
	// get the maximum calculated height, less the tab height
	@Override
	public int getMaximumFrameHeight()
	{
		// Depends on the frame having been measured; before layout the measured height is 0 and
		// the result may be negative.
		return frameLayout.getMeasuredHeight() - getTabHeight();
	}
	
	@Override
	public void removeHeaderView()
	{
		frameLayout.removeView(headerView);
	}

	@Override
	public void addHeaderView(ViewConfig viewConfig)
	{
		// The header is re-prepared for the new config before it goes back into the frame over the
		// content.
		if( headerView != null ) {
			headerView.setViewConfig(viewConfig);
			headerView.prepare();
			frameLayout.addView(headerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		}
	}
}
