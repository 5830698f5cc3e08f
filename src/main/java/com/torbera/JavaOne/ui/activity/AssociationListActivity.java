package com.torbera.JavaOne.ui.activity;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.ArrayConfigCollection;
import com.torbera.JavaOne.configobjects.BadConfigException;
import com.torbera.JavaOne.configobjects.ConfigCollection;
import com.torbera.JavaOne.configobjects.MenuConfig;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.ui.controls.AssociationControl;
import com.torbera.JavaOne.ui.menus.BaseMenuItem;
import com.torbera.JavaOne.ui.menus.SystemMenuItem;
import com.torbera.JavaOne.util.PyxisLog;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;

/**
 * Lets the user pick associations; save() writes the picks back to the AssociationControl only
 * when validateOrdinality() passes.
 */
public class AssociationListActivity extends SelectableListActivity 
{
	/**
	 * The data control associated with the Association List Activity 
	 */
	private AssociationControl mAssocationControl;
	
	/**
	 * System menu item for saving association selections
	 */
	protected final SystemMenuItem saveSystemMenu = new SystemMenuItem(Enums.EMenuCommand.COMMAND_SAVE, "") 
	{
		@Override
		public void run() {
			save();
		}
	};	
	
	/**
	 * System menu item for selecting all associations
	 */
	protected final SystemMenuItem selectAllSystemMenu = new SystemMenuItem(Enums.EMenuCommand.COMMAND_SELECT_ALL, "") 
	{
		@Override
		public void run() {
			setAllSelected(true);
		}
	};	
	
	/**
	 * System menu item for clearing all selections
	 */
	protected final SystemMenuItem clearAllSystemMenu = new SystemMenuItem(Enums.EMenuCommand.COMMAND_CLEAR_ALL, "") 
	{
		@Override
		public void run() {
			setAllSelected(false);
		}
	};	
	
	/**
	 * System menu item for re-requesting data - refreshing the list
	 */
	protected final SystemMenuItem refreshDataScreen = new SystemMenuItem(Enums.EMenuCommand.COMMAND_REFRESH_SCREEN, 's', "", this)
	{
		@Override
		public void run() {
			mView.requestData(true);
		}			
	};
	
	@Override
	public synchronized void dispose()
	{
		isDisposed = true;
		mAssocationControl = null;
		super.dispose();
	}
	
	@Override
	protected void onCreateSetSelections() 
	{
		// This assumes mDataControl is an AssociationControl; any other type throws
		// ClassCastException here.
		mAssocationControl = (AssociationControl)mDataControl;
		HashMap<String, String> currentSelections = mAssocationControl.getCurrentSelections();
		
		if (currentSelections != null) {
			// Two separate copies, so later edits to the current selections change neither the
			// original map nor the control's own map.
			mCurrentSelections = new HashMap<String, String>(currentSelections);
			mOriginalSelections = new HashMap<String, String>(currentSelections);
		}
		else {
			// No selections from the control is treated as an empty selection.
			mCurrentSelections = new HashMap<String, String>();
			mOriginalSelections = new HashMap<String, String>();
		}
	}
	
	@Override
	public ConfigCollection<MenuConfig> filterConfiguredMenus(
			ConfigCollection<MenuConfig> menus) 
	{
		
		String orderBy = "ScreenID,MenuItemOrder";
		
		ArrayConfigCollection<MenuConfig> assocMenus = new ArrayConfigCollection<MenuConfig>(
				screenID, 
				"ScreenID", 
				MenuConfig.class,
				orderBy);
		
		assocMenus.CreateNewCollection(0);
		
		Screen targetScreenConfig = null;
		boolean findAdded = false;
		// Only navigation to the first FIND screen and refresh commands are kept; every other
		// command is dropped.
		for (MenuConfig menuitem : menus)
		{
			Enums.EMenuCommand command = menuitem.getCommandID();
			switch (command)
			{
				case COMMAND_NAVIGATION:	//	Only allow navigation to find screens
					
					//	If we find a Find screen then show the first one 
					targetScreenConfig = null;
					try {
						targetScreenConfig = DBConfig.getInstance().getScreenConfig(menuitem.getTargetScreenID());
					} catch (BadConfigException e) {
						// A bad screen config is logged and that menu item is skipped.
						PyxisLog.w("Pyxis", String.format(
								"Bad configuration found for Screen ID %d in association filter.", 
								menuitem.getTargetScreenID()));
					}
					
					if (targetScreenConfig!=null && 
						targetScreenConfig.getScreenType()==Enums.EScreenType.FIND && 
						!findAdded)
					{
						assocMenus.put(menuitem);
						findAdded = true;
					}
					
					break;
				case COMMAND_REFRESH_SCREEN:
					//	Allow re-request of data
					assocMenus.put(menuitem);
					break;
			}
		}
		
		return assocMenus;
	}
	
	@Override
	public EnumMap<Enums.EMenuCommand, BaseMenuItem> getValidMenuItems()
	{
		EnumMap<Enums.EMenuCommand, BaseMenuItem> menuitems = new EnumMap<Enums.EMenuCommand, BaseMenuItem>(Enums.EMenuCommand.class);
		
		menuitems.put(refreshDataScreen.getCommand(), refreshDataScreen);
		
		return menuitems;
	}
	
	@Override
	public ArrayList<BaseMenuItem> getSystemMenuItems() 
	{
		//	Create the special system menu items for the top menu bar
		ArrayList<BaseMenuItem> systemMenus = new ArrayList<BaseMenuItem>();
		// Save is offered only when there are unsaved changes.
		if (isDirty())
		{
			systemMenus.add(saveSystemMenu);
		}
		systemMenus.add(selectAllSystemMenu);
		systemMenus.add(clearAllSystemMenu);
		
		return systemMenus;
	}
	
	/**
	 * If 'allonoff' is true turn on all associations, otherwise turn them all off
	 * @param allonoff
	 */
	private void setAllSelected(boolean allonoff)
	{
		mView.setAllSelected(allonoff);
		// Bulk changes made in the view are copied into mCurrentSelections at once, so the map
		// keeps matching the screen.
		mView.updateCurrentSelections(mCurrentSelections);
	}
	
	@Override
	public void save() 
	{
		// Selections are pulled from the view before validation, so the check sees the latest
		// picks.
		mView.updateCurrentSelections(mCurrentSelections);
		
		if (validateOrdinality()) 
		{
			// If validation fails, nothing is written and the screen stays open.
			mAssocationControl.setCurrentSelections(mCurrentSelections);
			finish();
		}
	}
	
	/**
	 * When the selection status of an item in the field has changed. Here override 
	 * for associations needs to update the HashMap used to store the running list
	 * of SUBJECTIDs being viewed and selected.
	 */
	@Override
	public void selectionChanged() {
		mView.updateCurrentSelections(mCurrentSelections);
	}

	@Override
	public boolean isSearchBar() {
		return false;
	}
	
	
	public boolean validateOrdinality()
	{
		return mAssocationControl.validateOrdinality(this.mCurrentSelections);
	}

}
