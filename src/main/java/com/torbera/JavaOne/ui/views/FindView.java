package com.torbera.JavaOne.ui.views;

import android.view.View;

import com.torbera.JavaOne.configobjects.ArrayConfigCollection;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.datatable.IDataTableRow;
import com.torbera.JavaOne.scripting.LuaScriptEngine;
import com.torbera.JavaOne.ui.PyxisGestureListener;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.controls.DataControl;
import com.torbera.JavaOne.ui.controls.FormControl;
import com.torbera.JavaOne.ui.controls.IFormElement;
import com.torbera.JavaOne.ui.controls.LookupControl;
import com.torbera.JavaOne.ui.controls.ScreenHostControl;
import com.torbera.JavaOne.util.PyxisLog;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Find screen view. It owns one FindDataView for the selected view config and a gesture listener
 * that supplies shortcut menu items for it.
 */
public class FindView extends BaseView implements IFormView
{
	protected IDataTableRow dataRow;
	protected FindDataView dataView;
	private PyxisGestureListener myDetector;

	public FindView(BaseActivity context, Screen screenConfig, int screenID, ScreenHostControl screenHost) 
	{
		super(context, screenConfig, screenID, screenHost);
		// A null config is rejected here, after the base constructor has already been given it.
		if(screenConfig == null)
		{
			throw new NullPointerException("Screen config is null");
		}

		myDetector = new PyxisGestureListener(null);
	}

	public synchronized void dispose()
	{
		// The view is marked disposed first. The touch listener is detached before the data view
		// is disposed, and all references are dropped afterwards.
		isDisposed = true;
		if(dataView != null)
		{
			dataView.getContentView().setOnTouchListener(null);
			dataView.dispose();
		}

		dataView = null;
		dataRow = null;
		myDetector = null;
		super.dispose();
	}

	//creates a DataView class for this view and calls prepare on it
	@Override
	protected IContentView createContentView(ViewConfig viewConfig)
	{		
		FindDataView view = new FindDataView(activity, this, screenConfig,viewConfig);

		dataView = view;
		view.setScrollable(true);
		view.prepare();

		view.getContentView().setOnTouchListener(myDetector);
		// Menu items start out without context values; updateData rebuilds them once a data row
		// supplies context values.
		myDetector.setMenuItems(activity.menuController.getShortcutsForScreen(screenConfig.getID(), null, viewConfig));		

		return view;
	}

	public FindDataView currentDataView()
	{
		return this.dataView;
	}

	//finds all the data controls on a screen and requests data on them
	@Override
	public void requestData(boolean reportProgress, HashMap<String,String> pushLabels, boolean isPushRequest)
	{
		hideRefreshAfterSnapshot();

		ViewConfig viewConfig = getCurrentViewConfig();
		if(viewConfig != null)
		{
			//loop through every control on the dataview, if it is a data control and able to have new data, it needs
			// new data requested
			ArrayConfigCollection<Control> controls = viewConfig.getControls();
			// Only association controls and lookup edit fields fetch their own data. Nested screen
			// hosts delegate to their base view, and all other controls are left alone.
			Iterator<Control> iter = controls.iterator();
			while (iter.hasNext())
			{
				Control conf = iter.next();

				Enums.EControlType ctrlType = conf.getType();
				if(ctrlType == Enums.EControlType.ASSOCIATION ||
						((ctrlType == Enums.EControlType.EDIT_FIELD) && (LookupControl.isLookupControl(conf)) ) )
				{
					DataControl control = (DataControl)dataView.getFormControlById(conf.getID());
					control.refreshData(reportProgress);
				}
				else if(ctrlType == Enums.EControlType.SCREEN_CONTAINER)
				{
					ScreenHostControl c;
					c = (ScreenHostControl) dataView.getFormControlById(conf.getID());
					// Hosts that are missing or set to GONE are skipped with a warning instead of
					// refreshed.
					if (c == null || c.getVisibility() == View.GONE)
					{
						PyxisLog.w("Pyxis", "Screen host was null or not of type base config; skipping refresh");
					}
					else
					{
						c.getBaseView().requestData(reportProgress);
					}
				}
			}

			// The on-load script runs once the requests are issued, not when data arrives, and
			// only when a view config exists.
			runOnLoadScript();
		}
	}


	//this function is called when the data requested from requestData finally returns and locks down
	// the find screen
	@Override    
	public synchronized void updateData(DataTable newDataTable)
	{         
		// Data table may have changed if the screen was trying to load when
		// the user moved to a different form.  In this case,
		// ignore the new data from the previous form.
		if (dataView.dataTable.quickEquals(newDataTable))
		{
			// Only row 0 is shown; any further rows in the table are ignored.
			dataRow = newDataTable.getRow(0);
			dataView.updateData(dataRow);
			// Shortcuts are rebuilt with the new context values, replacing the context-free ones
			// set in createContentView.
			myDetector.setMenuItems(activity.menuController.getShortcutsForScreen(screenConfig.getID(), dataView.getContextValues(), dataView.getViewConfig()));
		}
	}

	@Override
	protected void onPrepareFinish()
	{
		super.onPrepareFinish();
		// The on-load script runs here as well as after each requestData call.
		runOnLoadScript();
	}	
	private void runOnLoadScript()
	{
		LuaScriptEngine.getInstance().runScript(getCurrentViewConfig().getOnLoadScript(), this, null);
	}

	public IDataTableRow getDataRow()
	{
		return this.dataRow;
	}

	@Override
	public synchronized void onViewSelectionChanged(int viewConfigID) 
	{
		// dataView is switched to the selected config's content view before the base class handles
		// the change.
		dataView = (FindDataView) getContentViewForConfig(viewConfigID);
		super.onViewSelectionChanged(viewConfigID);
	}


	@Override
	public void onDisplayChanged()
	{
		super.onDisplayChanged();
		dataView.onDisplayChanged();
	}

	//this function is here just to implement an IFormView method
	@Override
	public RelativeDataView getCurrentDataView()
	{
		return dataView;
	}

	//get the primary key of the screen
	@Override
	// Overridden to search through the fields in the find screen
	public String getCurrentViewEntityPrimaryKeyValue() {
		ViewConfig myCurrentView = getCurrentViewConfig();
		if (myCurrentView != null)
		{
			//now that we have the field name, find the field id on the find screen with that name
			String primKeyName = activity.getEntityPrimaryKey();

			// find the control id

			int keyControlID = -1;
			// The first control whose name matches the entity's primary key name wins.
			for (int i = 0; i < myCurrentView.getControls().size(); i++) {
				Control c = myCurrentView.getControls().getItemAt(i);
				if (c.getControlName() != null && c.getControlName().equals(primKeyName)) {
					keyControlID = c.getID();
					break;
				}
			}

			// Get the form control if it exists so we do not have to duplicate the logic here
			// to get the value of the control.
			if (keyControlID < 10) {
				// IDs below 10, including the -1 left when no name matched, return null without
				// looking further.
				return null;
			}

			FormControl ctrl = dataView.getFormControlById(keyControlID);
			if (ctrl != null) {
				return ctrl.getValue();
			}

			// Now get the context value, in case the primary key field is invisible.
			IContextValues cv = dataView.getContextValues();
				if (cv != null) return cv.getValue(primKeyName);

			}
		//couldnt find a key on the screen
		return null;
	}

	@Override
	protected void addSearchView() {
		// do nothing - no search view in find
	}


	/*
	 * used to create the string for the find screen recent item link
	 */
	public String getTitleForRecentItemList()
	{
		// Null params give "". Exactly one param gives "Search for <value>". Otherwise each
		// numeric key with a known control adds label=value, e.g. two matches give "Search for
		// Name=Smith ,City=Austin", and an empty map gives just "Search for".
		HashMap<String,String> findParams = dataView.getFindParams();
		if(findParams == null || findParams.keySet().size() != 1)
		{
			String title = "Search for";
			if(findParams == null){
				return "";
			}

			boolean firstTime = true;       
			for(String key : findParams.keySet())
			{
				try
				{
					// Keys that are not integer control IDs are skipped silently.
					int id = Integer.parseInt(key);
					FormControl control = dataView.getFormControlById(id);

					if(control != null)
					{
						title = title.concat(String.format(" %s%s=%s", firstTime ? "" : ",",control.getLabel(), control.getDisplayValue()));
						firstTime = false;
					}
				}
				catch(NumberFormatException e)
				{
					//don't do anything
				}
			}            
			return title;
		}

		String title = "Search for";

		// With a single entry the raw param value is shown, not the control label.
		String key = findParams.keySet().iterator().next();
		if(key != null)
		{
			title = title.concat(String.format(" %s", findParams.get(key)));
		}

		return title;
	}

	@Override
	public View getFocusChild(){
		// Focus goes to the inner control of the first form control, or null when there are none.
		if(dataView != null && dataView.getAllFormControls() != null && dataView.getAllFormControls().size() > 0){
			IFormElement formControl = dataView.getAllFormControls().get(0);
			if(formControl != null){
				return formControl.getInnerControl();
			}
		}
		return null;
	}
}
