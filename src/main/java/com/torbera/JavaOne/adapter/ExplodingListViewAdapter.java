/*
 * Builds the rows of a configurable list as ListExplodingRowView instances, with a column header
 * at position 0 when headers are shown and the "more" button at the last position when the data
 * adapter wants more. Every row it constructs is kept in rows, so that disposal, display and size
 * changes, and async image requests can be passed on to all live rows. getItemViewType decides
 * whether a row is built with a header pane or a form pane, and getView reads the basicHeader flag
 * that call sets. For list-builder lists, rows also get a long-press delete menu and touch routing
 * to the activity, and each row's control state is restored from per-position references.
 */
package com.torbera.JavaOne.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.IDataTableRow;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.ui.controls.ButtonControl;
import com.torbera.JavaOne.ui.controls.ConfiguredFormElement;
import com.torbera.JavaOne.ui.menus.SystemMenuItem;
import com.torbera.JavaOne.ui.views.ListBuilderView;
import com.torbera.JavaOne.ui.views.ListExplodingRowView;
import com.torbera.JavaOne.ui.views.ListGridView;
import com.torbera.JavaOne.util.Profiler;
import com.torbera.JavaOne.util.PyxisLog;

import java.util.ArrayList;
import java.util.List;

public class ExplodingListViewAdapter extends ListViewAdapter 
{
	/**
	 * Prefix for the profiler task name; getView appends the position, so row 3 is timed as "New
	 * Row #3".
	 */
	protected static final String NEW_ROW_TASK = "New Row #";

	/**
	 * Used by getView only when performance logging is enabled.
	 */
	protected final Profiler profiler = new Profiler();
	protected Enums.EExtendedDataMode mode;	
    /**
     * Holds each row view built in getView; recycled views are rebound but not added again, so
     * each row appears once.
     */
    protected ArrayList<ListExplodingRowView> rows;
    
    /**
     * View type ids; TYPE_STICKY_ROW is only reported when getViewTypeCount returns 2.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_STICKY_ROW = 1;
    
	/**
	 * Set to true by getItemViewType when position 0 is shown as a basic header; getView then
	 * builds that row with an empty ViewConfig(0).
	 */
	private boolean basicHeader = false;
    
    /**
     * mode is only stored here, and rows start empty with padding enabled.
     */
    public ExplodingListViewAdapter(BaseActivity activity, Enums.EExtendedDataMode mode, Screen screenConfig, ViewConfig viewConfig, DataTableAdapter dataTableAdapter, ButtonControl moreButton, ListGridView listGridView) {
    	super(activity, screenConfig, viewConfig, dataTableAdapter, moreButton, listGridView);
    	this.mode = mode;
		if (dataTableAdapter != null) {
			dataTableAdapter.getCount();
		}
		rows = new ArrayList<ListExplodingRowView>();                                               
		paddingEnabled = true;
	}

	@Override
	public synchronized void dispose() 
	{
		// Rows are disposed before the list is cleared, and rows is set to null so the null checks
		// in the other fan-out methods skip the loop.
		if (rows!=null) 
		{
			for (ListExplodingRowView entry : rows) 
			{
				entry.dispose();
			}
		}

		isDisposed = true;
		rows=null;
		super.dispose();
	}
	
	/**
	 * When true, newly built rows get rowPadding as their top and bottom padding.
	 */
	protected boolean paddingEnabled;
	public boolean isPaddingEnabled()
	{
		return paddingEnabled;
	}
	public void setPaddingEnabled(boolean paddingEnabled)
	{
		this.paddingEnabled = paddingEnabled;
	}


	/**
	 * Synchronized like dispose, so this loop cannot run while dispose is disposing and clearing
	 * rows.
	 */
	public synchronized void resetAllAsyncImageControls() 
	{
		if (rows != null) 
		{
			for (ListExplodingRowView entry : rows)
			{
				entry.resetAllAsyncImageControls();
			}
		}
	}

	
	/**
	 * Asks every created row to request its async images.
	 */
	public void requestAsyncImages() 
	{
		if (rows != null) 
		{
			for (ListExplodingRowView entry : rows) 
			{
				entry.requestAsyncImages();
			}
		}
	}
	
	@Override
	public int getViewTypeCount() {
		// TYPE_STICKY_ROW is a valid type only when this returns 2, that is, when the view
		// config's controls contain a header or basic headers are enabled.
		return ((viewConfig != null)
				&& viewConfig.controlsContainHeader()) || listGridView.hasBasicHeadersEnabled() ? 2 : 1;
	}

	@Override
	public int getItemViewType(int position) {
		 int typeValue = TYPE_ITEM;
	        //If Sticky Row positioning is turned on
	        if(isStickyRow(position)){
	            typeValue=TYPE_STICKY_ROW;
	        }
	        //Else, there is no sticky row so we should be using the basic headers.
	        else if(position ==0 && listGridView.hasBasicHeadersEnabled()){
	            basicHeader=true;
	            typeValue = TYPE_STICKY_ROW;
	        }else{
	        	typeValue = TYPE_ITEM;
	        }
	          
	        
	        return typeValue;
	}

	@Override
	public View getView(final int position, View convertRow, ViewGroup parent) 
	{                                                           
		String taskName = null;
		boolean profiling = PyxisLog.isPerformanceLoggable();
		if (profiling) 
		{
			taskName = NEW_ROW_TASK + position;
			profiler.start(taskName);
		}

		ListExplodingRowView row = null;
		View view;
		if ((position == 0) && showHeaders) 
		{
			view = createColumnHeaders();
		}
		else 
		{
			if ((dataTableAdapter.wantsMore()) && (position == (getCount() - 1)) && (moreButton != null)) 
			{
				view = moreButton.getButtonView();
			}
			else                                                 
			{
				IDataTableRow dtr = getItem(position);
				int type = getItemViewType(position);
				// A recycled row only gets a new id, position and context values; it keeps the
				// pane and view config it was built with.
				if (convertRow != null && convertRow instanceof ListExplodingRowView) 
				{
					row = (ListExplodingRowView) convertRow;
					row.setId(position);
					row.setPosition(position);
					row.setContextValues(dtr);
				}
				else 
				{ 
					
					// Header-type positions get the HEADER pane and all others the FORM pane.
					Enums.EPane paneTypeToUse=Enums.EPane.FORM;
					if(type==TYPE_STICKY_ROW)
					   paneTypeToUse = Enums.EPane.HEADER;
					//IF This row is stickied and there isn't a sticked header, grab the basics constructor
					if(basicHeader && type == TYPE_STICKY_ROW)
					{
						//Use the basic constructor
						if(basicHeader&& type == TYPE_STICKY_ROW)
							row = new ListExplodingRowView(activity, listGridView, this, screenConfig,new ViewConfig(0), dtr, position, isListBuilder,paneTypeToUse); 
					}
					else
					{
						// Rows other than basic headers use the list's current view config, not
						// the viewConfig passed to the constructor.
						row = new ListExplodingRowView(activity, listGridView, this, screenConfig,listGridView.getCurrentViewConfig(), dtr, position, isListBuilder, paneTypeToUse);
					}
					
			
					if (paddingEnabled) 
					{
						// Only the top and bottom padding are replaced; the row's left and right
						// padding are kept.
						row.setPadding(row.getPaddingLeft(), rowPadding, row.getPaddingRight(), rowPadding);
					}
					// The row is prepared before its controls are read below, so the first built
					// row's named controls become the list builder's initial row controls, and
					// only once.
					row.prepare();
					if(listGridView instanceof ListBuilderView){
						if (((ListBuilderView)listGridView).getInitialRowControls() == null) {							
							((ListBuilderView)listGridView).setInitialRowControls(row.getAllFormControlsWithName());	
							
						}
					}
					rows.add(row);
				}
				// Runs for recycled and new rows alike, so data from an earlier position does not
				// stay on a recycled row.
				row.updateData(dtr,true);	
				if(listGridView instanceof ListBuilderView){
					if (((ListBuilderView)listGridView).getInitialRowControls() != null){
					ArrayList<ArrayList<ConfiguredFormElement>> references = ((ListBuilderView)listGridView).getRowControlReferences();
					// The references are indexed by adapter position, so this expects one entry
					// per position up to this one.
					ArrayList<ConfiguredFormElement> currentReference = references.get(position);
					row.applyRefrenceState(currentReference);					
				}
				}
				row.setStopUpdateAdapterOnControls(false);
				
				// The view returned here, not row, is what gets the listeners and is returned, so
				// it must still be a ListExplodingRowView.
				ListExplodingRowView alternateRow = (ListExplodingRowView) setAlternateRowColor(screenConfig, position, row, isListTargetingScreenHost);
				
				if (addSelectorColor) 
				{
					addSelectorColor=false;                         //needs to be only called once
					listGridView.setSelectorColor(alternateRow);
				}
				
				// A touch listener is added only when the parent screen host contains height or
				// its control config has a min value.
				if (isListBuilder) 
				{
					if(!((ListBuilderView)listGridView).disableAddDelete){
						alternateRow.setOnLongClickListener(new OnExplodedListLongViewClickListener(position));
						if(listGridView != null && listGridView.getParentScreenHost() != null && (listGridView.getParentScreenHost().parentContainsHeight() || (listGridView.getParentScreenHost().getControlConfig() != null && listGridView.getParentScreenHost().getControlConfig().getMinValue() != null)))
							alternateRow.setOnTouchListener(new OnExplodedListTouchListener());
					}
				}	
				if (profiling) 
				{                                                                                                                                                                                  
					profiler.stop(taskName);         
					profiler.logStats(taskName);
				}
				view = alternateRow;
			}
		}      
		return view;
	}
	
	@Override
	public void onDisplayChanged() 
	{
		super.onDisplayChanged();

		int size = rows.size();
		for (int i = 0; i < size; ++i) 
		{
			ListExplodingRowView row = rows.get(i);
			row.onDisplayChanged();
		}
	}

	@Override
	public void onSizeChanged(int w, int h) 
	{
		super.onSizeChanged(w, h);
		int size = rows.size();
		for (int i = 0; i < size; ++i) 
		{
			ListExplodingRowView row = rows.get(i);
			row.onSizeChanged(w, h);
			row.setRulesChanged(true);
		}
	}
	
	/**
	 * Dialog listener that deletes the row view it was built for, whichever item was chosen; the
	 * stored position is not read.
	 */
	private class OnDeleteSelectedListener implements DialogInterface.OnClickListener {
		private int mPosition;
        private View actOnView;

		/**
		 * Initializes an OnDeleteSelectedListener which deletes the given row view when the delete item is chosen.
		 */
		public OnDeleteSelectedListener(int position, View actOnView) {
			this.mPosition = position;
            this.actOnView = actOnView;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
            if (actOnView instanceof ListExplodingRowView) {
                ((ListExplodingRowView)actOnView).deleteMe();
            }
		}
		
	}
	
	private class OnExplodedListLongViewClickListener implements View.OnLongClickListener {
		private int mPosition;

		/**
		 * Intializes an OnExplodedViewLongClickListener which will respond to a long touch of the exploded view.
		 */
		public OnExplodedListLongViewClickListener(int position) {
			this.mPosition = position;
		}


		@Override
		public boolean onLongClick(final View currentView) {
            // Rows marked un-deletable use up the long press without a menu, so no other
            // long-click handling runs.
            if (isListBuilder && !((ListBuilderView)listGridView).isRowDeletable(mPosition)) {
                PyxisLog.w("Pyxis", "Row is set as un-deletable.");
                return true;
            }
			PyxisLog.d("Pyxis", "Row long clicked with position of: " + Integer.toString(mPosition));

			// Store current focused selection before creating menu, otherwise all bindings will get cleared.
			((ListBuilderView)listGridView).updateCurrentFocusBindingValues();

			// run() is empty: the item only supplies the menu label, and OnDeleteSelectedListener
			// does the deletion.
			SystemMenuItem deleteMenuItem = new SystemMenuItem(Enums.EMenuCommand.COMMAND_DELETE_LIST_BUILDER_ROW, activity.getString(R.string.list_builder_delete)) {

				@Override
				public void run() {
				}
			};

			List<String> itemNames = new ArrayList<String>();
			itemNames.add(deleteMenuItem.setupAlias());

			// Forces white background and black text on the menu item views regardless of theme.
			ArrayAdapter<String> items = new ArrayAdapter<String>(activity, android.R.layout.simple_expandable_list_item_1, itemNames) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View result = super.getView(position, convertView, parent);
					if (result instanceof TextView) {
						TextView textView = ((TextView) result);
						textView.setBackgroundColor(Color.WHITE);
						textView.setTextColor(Color.BLACK);
					}
					return result;
				}
			};

			AlertDialog.Builder fakeContextMenu = new AlertDialog.Builder(activity);
			// The menu holds one item, so any selection deletes the long-pressed view.
			fakeContextMenu.setAdapter(items, new OnDeleteSelectedListener(mPosition, currentView));
			fakeContextMenu.show();


			return true;
		}

	}

	private class OnExplodedListTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v instanceof ListExplodingRowView) {
				ListExplodingRowView checkView = (ListExplodingRowView)v;
				PyxisLog.v("Pyxis", "Touched row " + Integer.toString(checkView.position));
				PyxisLog.v("Pyxis", "EventAction " + Integer.toString(event.getAction()));
			}

			// Every touch on the row points the activity's routed touch handler at the list's
			// adapter view.
			activity.setRoutedTouchHandlerView(listGridView.getAdapterView());

			// Hand a copy of the initial down event to the activity for touch routing.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// MotionEvent.obtain makes a copy because the framework recycles the event after
				// dispatch.
				activity.setOnTouchEvent(MotionEvent.obtain(event));
			}

			// Returning false lets the row and the list go on handling the touch.
			return false;
		}
	}


	/**
		 * Writes the given UI values back into the data table adapter at the given position.
		 */
		public void updateAdapter(IDataTableRow currentUIValues, int position){
			dataTableAdapter.replaceCellValues(currentUIValues, position);
		}
		
		/**
		 * returns true when the list's exploded row's list has regions
		 */
		public boolean explodedRowContainsRegions(){
			boolean hasRegions = false;
			if(rows!=null && rows.size()>0){
				ListExplodingRowView rowView = rows.get(0);
				hasRegions = rowView.formRegionsArray.size() > 0;
			}
			return hasRegions;
		}
}
