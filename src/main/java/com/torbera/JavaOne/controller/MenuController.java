package com.torbera.JavaOne.controller;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.c2dm.C2DMessaging;
import com.torbera.JavaOne.config.BaseConfig;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.ArrayConfigCollection;
import com.torbera.JavaOne.configobjects.BadConfigException;
import com.torbera.JavaOne.configobjects.ConfigCollection;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.GNBConfig;
import com.torbera.JavaOne.configobjects.MenuConfig;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums.EDataBehavior;
import com.torbera.JavaOne.constant.Enums.EGNBMode;
import com.torbera.JavaOne.constant.Enums.EGestureType;
import com.torbera.JavaOne.constant.Enums.EMenuCommand;
import com.torbera.JavaOne.constant.Enums.EScreenType;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.DataTableColumn;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.FormActivity;
import com.torbera.JavaOne.ui.activity.GNBActivity;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.ui.activity.SelectableListActivity;
import com.torbera.JavaOne.ui.controls.AbstractFormElement;
import com.torbera.JavaOne.ui.menus.BaseMenuItem;
import com.torbera.JavaOne.ui.menus.BrowseMenuItem;
import com.torbera.JavaOne.ui.menus.ContentAuthLogoutMenuItem;
import com.torbera.JavaOne.ui.menus.DialMenuItem;
import com.torbera.JavaOne.ui.menus.EmailMenuItem;
import com.torbera.JavaOne.ui.menus.FindMenuItem;
import com.torbera.JavaOne.ui.menus.InvokeMenuItem;
import com.torbera.JavaOne.ui.menus.MapMenuItem;
import com.torbera.JavaOne.ui.menus.MyLocationMenuItem;
import com.torbera.JavaOne.ui.menus.NavigationMenuItem;
import com.torbera.JavaOne.ui.menus.PushRegistrationMenuItem;
import com.torbera.JavaOne.ui.menus.QRCodeScan;
import com.torbera.JavaOne.ui.menus.SMSMenuItem;
import com.torbera.JavaOne.ui.menus.SnapshotMenuItem;
import com.torbera.JavaOne.ui.menus.SystemMenuItem;
import com.torbera.JavaOne.ui.views.IContentView;
import com.torbera.JavaOne.util.PyxisLog;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * A controller class for menus which allows screens to populate and interact
 * with menus without needing to know the specifics.
 */
public class MenuController {
	
	/**
	 * Options and context menus are told apart only by comparing a menu against this reference
	 * with ==, so it must be set to the activity's options menu before any items are added.
	 */
	private BaseActivity activity;
	
	private Menu optionsMenu;
	private HashMap<Integer, BaseMenuItem> optionItems;
	private HashMap<Integer, BaseMenuItem> contextItems;
	/**
	 * Per-menu counters used as both item ID and display order. Both start at 0, so option and
	 * context IDs overlap and must be looked up in their own map.
	 */
	private int optionId = 0;
	private int contextId = 0;

	/**
	 * Constructor
	 * @param activity - the activity to use
	 */
	public MenuController(BaseActivity activity) {
		this.activity = activity;
		optionItems = new HashMap<Integer, BaseMenuItem>();
		contextItems = new HashMap<Integer, BaseMenuItem>();
	}
	
	/**
	 * Adds menu items to an option menu for the given screen.
	 * 
	 * @param screenID
	 *            - The screen ID to use.
	 * @param menu
	 *            - The option menu
	 * @param viewConfig - ViewConfig used to show the contents of the action bar.
	 */
	public void populateMenuForScreen(int screenID, final Menu menu, ViewConfig viewConfig) {
		populateMenuForScreen(screenID, menu, (IContextValues)null, viewConfig, true);
	}
	
	/**
	 * Adds menu items to the given menu for the given screen
	 * @param screenID - the screen to get menu items for
	 * @param menu - the menu to add items to
	 * @param contextValues - the values to use as the data source
	 * @param viewConfig - ViewConfig used to show the contents of the action bar.
	 * @param includeContext - true if items that need data may be added to the options menu.
	 */
	public void populateMenuForScreen(int screenID, final Menu menu, IContextValues contextValues, ViewConfig viewConfig, boolean includeContext) {
		
		/* Safety check - if the menu to populate is null we cannot continue */
		PyxisLog.d("PyxisMenus", "Populating menu for screen #" + screenID);
		if( menu == null ) {
			throw new NullPointerException("Menu must not be null");
		}
		
		/* Cache this instance's menu items */
		EnumMap<EMenuCommand, BaseMenuItem> menuItems = activity.getValidMenuItems();
		
		/* Figure out whether we have List/Form or ListOnly/FormOnly */
		Screen screenConfig = DBConfig.getInstance().getScreenConfig(screenID);
		boolean isScreenViewForm = screenConfig.isFormScreen();
		
		/* Loop through menu configs, add items according to config */
		ConfigCollection<MenuConfig> menuConfigs = activity.filterConfiguredMenus(screenConfig.getMenus());
		boolean refreshAdded = false;
		for( MenuConfig mc : menuConfigs ) {
			
			IContextValues itemContextValues = contextValues;
			
			/* Safely get the command ID */
			EMenuCommand commandID;
			try {
				commandID = mc.getCommandID();
			} catch( IllegalArgumentException e ) {
				PyxisLog.w("PyxisMenus", e.getMessage());
				continue;
			}
			
			/* Generic menu items will be instantiated when the command 
			 * requires special behavior or arguments. Otherwise, items will 
			 * be taken as cached instances to avoid instantiating more than one. */
			BaseMenuItem menuData = null;
			
			/* Get the alias if supplied, otherwise use the associated screen ID */
			String alias = mc.getMenuAlias();
			// The alias falls back to the target screen ID as text; for example, a target of 12
			// gives "12". The title set later by setConfiguredFields still comes from the
			// configured alias, which may be null.
			if( alias == null && mc.getTargetScreenID() > 0 ) {
				alias = String.valueOf(mc.getTargetScreenID());
			}
			PyxisLog.d("PyxisMenus", "Menu item: " + commandID + " - " + alias);
			
			/* Initialize the menu items */
			switch( commandID ) {
				
			/* Create click-to items from the configured click-to commands and add them directly. */
			case COMMAND_MAP:
			case COMMAND_EMAIL:
			case COMMAND_BROWSE:
			case COMMAND_OUT_OF_APP_BROWSE:
			case COMMAND_DIAL:
			case COMMAND_SMS:
			case COMMAND_MMS:
			case COMMAND_INVOKE:
			case COMMAND_PIN:
				// Click-to items are added straight to the menu here. They skip the navigation,
				// context and options filtering applied to other items below.
				ArrayList<SystemMenuItem> menuDatas = getValidClickToItems(commandID, contextValues, viewConfig, isScreenViewForm);
				Iterator<SystemMenuItem> iterator = menuDatas.iterator();
				while (iterator.hasNext()) {
					SystemMenuItem clickToData = iterator.next();
					setConfiguredFields(clickToData, mc);
					/* Add the menu to the menu */
					addMenuItem(menu, clickToData);
				}
				break;
				
			/* Create a QRCodeScan instance. */
			case COMMAND_QRCODE_SCAN:
				menuData = new QRCodeScan(commandID, alias, activity);
				menuData.setTargetScreenID(mc.getTargetScreenID());
				menuData.setTargetViewID(mc.getTargetViewID());
				break;
				
			/* Check if push has been registered. If not, instantiate the special register item */
			case COMMAND_PUSH_REGISTER:
				if( !C2DMessaging.alreadyRegisteredForPush() ) {
					menuData = new PushRegistrationMenuItem(commandID, alias, activity);
				}
				break;
				
			/* Check if push has been registered. If so, instantiate the special unregister item */
			case COMMAND_PUSH_UNREGISTER:
				if( C2DMessaging.alreadyRegisteredForPush() ) {					
					menuData = new PushRegistrationMenuItem(commandID, alias, activity);
				}
				break;
				
			/* Create a snapshot item. */
			case COMMAND_SNAPSHOT:
				// This uses the configured alias, not the screen-ID fallback.
				menuData = new SnapshotMenuItem(mc.getMenuAlias(), contextValues, activity);
				menuData.setTargetScreenID(mc.getTargetScreenID());
				menuData.setTargetViewID(mc.getTargetViewID());
				break;
				
			/* Do not create anything for the other commands here... */
			case COMMAND_SEPARATOR:
			case COMMAND_UPLOAD_STATUS:
			case COMMAND_PENDING_UPLOADS:
			case COMMAND_VIEW_NOTE:
				break;
				
			/* Add refresh only if allowed */
			case COMMAND_REFRESH_SCREEN:
				// At most one configured refresh item is added per pass, and none on PREFILL
				// screens. The flag also stops the fallback refresh at the end of the method.
				if( !refreshAdded && screenConfig.getDataBehavior() != EDataBehavior.PREFILL ) {
					refreshAdded = true;
					menuData = menuItems.get(commandID);
				}
				break;
				
			/* Create the save menu item */
			case COMMAND_SAVE:
				if( (activity instanceof FormActivity && ((FormActivity)activity).isSaveShown()) || 
						(activity instanceof SelectableListActivity && ((SelectableListActivity)activity).isDirty())) {
					menuData = menuItems.get(commandID);
					menuData.setTargetScreenID(mc.getTargetScreenID());
					menuData.setTargetViewID(mc.getTargetViewID());
				}
				break;
				
			/* Create save and dial menu item */
			case COMMAND_SAVE_AND_DIAL:
				if( (activity instanceof FormActivity) && 
						((FormActivity)activity).isSaveShown() ) {
					menuData = menuItems.get(commandID);
					menuData.setTargetScreenID(mc.getTargetScreenID());
					menuData.setTargetViewID(mc.getTargetViewID());
				}
				break;
				
			case COMMAND_MY_LOCATION:
				// Index 0 and an empty value are passed because this item is not tied to a
				// click-to column.
				menuData = new MyLocationMenuItem(alias, activity, contextValues, 0, "");
				break;
				
			case COMMAND_NAVIGATION:
				
				/* When the GNB is shown, skip navigation items whose target 
				 * is already reachable from the GNB. */
				boolean shouldShow = true;
				if( ScreenFlowManager.getInstance().shouldShowGNB() ) {
					GNBActivity a = ScreenFlowManager.getInstance().getGNBActivity();
					// When the GNB should show but no GNB activity exists, navigation items are
					// dropped entirely.
					if( a == null ) {
						shouldShow = false;
					}
					else {
						Hashtable<String, GNBConfig> table = a.getGNBConfigTable();
						shouldShow = validateGNBMenuItem(screenConfig, mc.getTargetScreenID(), mc.getTargetViewID(), table);
					}
				}
				if( !shouldShow ) {
					break;
				}
				
				/* We will need to override the contextValues if the target screen is a find. */
				if( itemContextValues == null ) {
					try {
						Screen config = DBConfig.getInstance().getScreenConfig(mc.getTargetScreenID());
						if( config.getScreenType() == EScreenType.FIND ) {
							itemContextValues = activity.getParentContextValues();
						}
					}
					catch( BadConfigException e ) {
						// the menu item will be created as if it were not a find
					}
				}
				/* Create the navigation menu item. */
				menuData = new NavigationMenuItem(null, activity, menu != optionsMenu);
				menuData.setTargetScreenID(mc.getTargetScreenID());
				menuData.setTargetViewID(mc.getTargetViewID());
				break;
				
			case COMMAND_CONTENT_AUTH_LOGOUT:
				ContentAuthLogoutMenuItem item = getContentAuthLogoutItem(activity);
				item.setTargetScreenID(mc.getTargetScreenID());
				item.setTargetViewID(mc.getTargetViewID());
				if(item.isContentAuthLoggedIn()){
					menuData = item;
				}
				break;
				
			case COMMAND_FIND:
				menuData = activity.menuController.getFindItem(activity,null);
				menuData.setTargetScreenID(mc.getTargetScreenID());
				menuData.setTargetViewID(mc.getTargetViewID());
				break;
				
			default:
				menuData = menuItems.get(commandID);
				break;
			}
				
			/* Skip the item if it was not created; otherwise apply the 
			 * configured title, hot key, gesture and image. */
			if( menuData == null ) {
				continue;
			}
			else {
				setConfiguredFields(menuData, mc);
			}
			
			// itemContextValues is used rather than contextValues so that navigation to a FIND screen sees the
			// parent's values.
			menuData.setupMenuItem(itemContextValues);
			if( menuData.getTargetScreenID() > 0 ) {
				if( !menuData.isNavigationValid() ) {
					continue;
				}
				else {
					PyxisLog.d("PyxisMenus", "Navigation was validated");
				}
				/* Behavior for forms differs, as form menu items are a composite of context and option */
				if( screenConfig.getScreenType() != EScreenType.FORM ) {
					if( menuData.isDataNeeded() ) {
						/* This item needs data, so should only be added to the 
						 * context menu (if present). */
						if( menu == optionsMenu && !includeContext ) {
							PyxisLog.d("PyxisMenus", "Items that need data do not show on the options menu.");
							continue;
						}
					}
					else {
						/* This menu does not need data, it is safe to add to the options menu. */
						if( menu != optionsMenu ) {
							PyxisLog.d("PyxisMenus", "Only items that need data show in the context menu.");
							continue;
						}
					}
				}
				/* Find items only show in the context menu when the target screen prefills its data. */
				Screen screenForMenuData = menuData.getTargetScreenConfig();
				// Find targets appear in a context menu only when the target screen prefills its
				// data (PREFILL or PREFILL_AND_REFRESH).
				if( menu != optionsMenu && screenForMenuData.getScreenType() == EScreenType.FIND && 
							screenForMenuData.getDataBehavior() != EDataBehavior.PREFILL && 
							screenForMenuData.getDataBehavior() != EDataBehavior.PREFILL_AND_REFRESH ) {
					PyxisLog.d("PyxisMenus", "Find items do not normally show in the context menu.");
					continue;
				}
			}
			else if( menu != optionsMenu ) {
				PyxisLog.d("PyxisMenus", "Context menus should only contain click-to and navigation items.");
				continue;
			}
			
			/* Add the menu to the menu */
			addMenuItem(menu, menuData);
		}
		// System items are added after the configured ones, so their IDs and order come last. A
		// system refresh item also suppresses the fallback refresh.
		if( menu == optionsMenu ) {
			for (BaseMenuItem systemMenuItem : activity.getSystemMenuItems()) {
				if (systemMenuItem.getCommand() == EMenuCommand.COMMAND_REFRESH_SCREEN) {
					refreshAdded = true;
				}
				addMenuItem(menu, systemMenuItem);
			}
			/* If the refresh item was not explicitly added and the screen
			 * requires new data, make sure it is added if no data is present. */
			if( !refreshAdded && screenConfig.getDataBehavior() != EDataBehavior.PREFILL ) {
				// On this path viewConfig must be non-null. Refresh is added when the content view
				// has no table or no rows.
				IContentView cView = activity.getRootBaseView().getContentViewForConfig(viewConfig.getID());
	    		if( cView != null && (cView.getTable() == null || cView.getTable().getRowCount() == 0) ) {
	    			addMenuItem(menu, menuItems.get(EMenuCommand.COMMAND_REFRESH_SCREEN));
	    		}
			}
		}
		PyxisLog.d("PyxisMenus", "Added " + menu.size() + " menu items.");
	}
	
	/**
	 * Returns true if the navigation item should be shown. An item is hidden only when the GNB
	 * table already holds a tag for its target screen and view. FIND targets, targets of 0 or
	 * below, and NEVER_SHOW screens are always shown.
	 */
	private boolean validateGNBMenuItem(Screen currentScreenConfig, int targetScreenID, int targetViewID, Hashtable<String, GNBConfig> table) {
		if( currentScreenConfig.getGraphicalNavBarMode() == EGNBMode.NEVER_SHOW ) {
			return true;
		}
		else if( targetScreenID > 0 ) {
			Screen config = DBConfig.getInstance().getScreenConfig(targetScreenID);
			if( config != null && config.getScreenType() == EScreenType.FIND ) {
				return true;
			}
			if( targetViewID == 0 ) {
				// A view ID of 0 means the target screen's default view, so the tag matches the
				// one the GNB would build.
				targetViewID = DBConfig.getInstance().getScreenDefaultViewID(targetScreenID);
			}
			String gnbTag = GNBActivity.createGNBTag(targetScreenID, targetViewID, 0);
			if( table.containsKey(gnbTag) ) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Gets a list of menu items to use as shortcuts for the given screen
	 * @param screenID - the screen to get items for
	 * @param contextValues - the values to use as a data source
	 * @param viewConfig - the view config to take click-to commands from
	 * @return An ArrayList of the shortcut menu items
	 */
	public ArrayList<BaseMenuItem> getShortcutsForScreen(int screenID, IContextValues contextValues, ViewConfig viewConfig) {
		PyxisLog.d("PyxisMenus", "Getting shortcut items for screen #" + activity.getScreenConfig().getID());
		ArrayList<BaseMenuItem> shortcuts = new ArrayList<BaseMenuItem>();
		
		/* Cache this instance's menu items */
		EnumMap<EMenuCommand, BaseMenuItem> menuItems = activity.getValidMenuItems();
		
		/* Get the set of menu items for the given screen */
		Screen screenConfig = DBConfig.getInstance().getScreenConfig(screenID);
		boolean isScreenViewForm = screenConfig.isFormScreen();
		// Unlike populateMenuForScreen, this does not pass the configured menus through
		// activity.filterConfiguredMenus, and it does not catch an IllegalArgumentException from
		// getCommandID.
		ConfigCollection<MenuConfig> menuConfigs = screenConfig.getMenus();
		for( MenuConfig mc : menuConfigs ) {
			
			/* Get the command ID */
			EMenuCommand commandID = mc.getCommandID();
			
			/* Generic menu items will be instantiated when the command 
			 * requires special behavior or arguments. Otherwise, items will 
			 * be taken as cached instances to avoid instantiating more than one. */
			BaseMenuItem menuData = null;
			
			/* Get the alias if supplied, otherwise use the associated screen ID */
			String alias = mc.getMenuAlias();
			if( alias == null && mc.getTargetScreenID() > 0 ) {
				alias = String.valueOf(mc.getTargetScreenID());
			}
			PyxisLog.d("PyxisMenus", "Shortcut item: " + commandID + " - " + alias);
			
			/* If no gestures are present, do not add this item as a shortcut */
			if( mc.getGesture() == EGestureType.NONE && mc.getHotKey() == '\0') {
				PyxisLog.d("PyxisMenus", "No gesture or hotkey.");
				continue;
			}
				
			/* Initialize the menu items */
			switch( commandID ) {
				
			/* Create click-to items from the configured click-to commands and add them directly. */
			case COMMAND_MAP:
			case COMMAND_EMAIL:
			case COMMAND_BROWSE:
			case COMMAND_OUT_OF_APP_BROWSE:
			case COMMAND_DIAL:
			case COMMAND_SMS:
			case COMMAND_MMS:
			case COMMAND_INVOKE:
			case COMMAND_PIN:
				ArrayList<SystemMenuItem> menuDatas = getValidClickToItems(commandID, contextValues, viewConfig, isScreenViewForm);
				Iterator<SystemMenuItem> iterator = menuDatas.iterator();
				while (iterator.hasNext()) {
					menuData = iterator.next();
					setConfiguredFields(menuData, mc);
					/* Add the menu to the menu */
					shortcuts.add(menuData);
				}
				// continue, not break, so click-to shortcuts bypass the null check, setupMenuItem
				// and navigation validation below.
				continue;
				
			/* Do not create anything for the other commands here... */
			case COMMAND_SEPARATOR:
			case COMMAND_UPLOAD_STATUS:
			case COMMAND_PENDING_UPLOADS:
			case COMMAND_VIEW_NOTE:
				continue;
				
			/* Create the save menu item */
			case COMMAND_SAVE:
				// Unlike the menu, a save shortcut is offered only on form activities whose save
				// is shown.
				if( activity instanceof FormActivity && ((FormActivity)activity).isSaveShown() ) {
					menuData = menuItems.get(commandID);
				}
				break;
					
            /* Create save and dial menu item */
	        case COMMAND_SAVE_AND_DIAL:
	            if( (activity instanceof FormActivity) && 
	                    ((FormActivity)activity).isSaveShown() ) {
	                menuData = menuItems.get(commandID);
	                menuData.setTargetScreenID(mc.getTargetScreenID());
	                menuData.setTargetViewID(mc.getTargetViewID());
	            }
	            break;

			case COMMAND_NAVIGATION:
				/* Create the navigation menu item. */
				menuData = new NavigationMenuItem(null, activity);
				menuData.setTargetScreenID(mc.getTargetScreenID());
				menuData.setTargetViewID(mc.getTargetViewID());
				break;
				
			case COMMAND_CONTENT_AUTH_LOGOUT:
				ContentAuthLogoutMenuItem item = getContentAuthLogoutItem(activity);
				item.setTargetScreenID(mc.getTargetScreenID());
				item.setTargetViewID(mc.getTargetViewID());
				if(item.isContentAuthLoggedIn()){
					menuData = item;
				}
				break;
				
			default:
				menuData = menuItems.get(commandID);
				break;
			}
			
			/* Skip the item if it was not created; otherwise apply the 
			 * configured title, hot key, gesture and image. */
			if( menuData == null ) {
				continue;
			}
			else {
				setConfiguredFields(menuData, mc);
			}
			
			/* Initialize the navigation items with the header values */
			menuData.setupMenuItem(contextValues);
			if( menuData.getTargetScreenID() > 0 ) {
				if( !menuData.isNavigationValid() ) {
					continue;
				}
				else {
					PyxisLog.d("PyxisMenus", "Navigation was validated");
				}
			}
			
			/* Add the menu to the menu */
			PyxisLog.d("PyxisMenus", "Adding shortcut item: " + menuData);
			shortcuts.add(menuData);
		}
		PyxisLog.d("PyxisMenus", "Added " + shortcuts.size() + " shortcut items.");
		return shortcuts;
	}
	
	/**
	 * Config values overwrite whatever the item already had, including a null alias or image.
	 */
	private void setConfiguredFields(BaseMenuItem menuItem, MenuConfig menuConfig){
		if(menuItem != null && menuConfig != null){
			menuItem.setTitle(menuConfig.getMenuAlias());
			menuItem.setHotKey(menuConfig.getHotKey());
			menuItem.setGesture(menuConfig.getGesture());
			menuItem.setMenuItemImageBitmap(menuConfig.getMenuItemImageBitmap());
		}
	}
	
	/**
	 * Adds an item to the given menu using the item data given
	 * @param menu
	 * @param menuData
	 * @return the added menu item, or null if menuData was null
	 */
	public MenuItem addMenuItem(Menu menu, BaseMenuItem menuData) {
		MenuItem item = null;
		if( menuData == null ) {
			PyxisLog.w("PyxisMenus", "Menu data was null when trying to add a menu item");
		}
		else {
			PyxisLog.d("PyxisMenus", "Adding menu item: " + menuData);
			// The alias and icon must be set up before menu.add, which reads getAlias for the
			// title.
			menuData.setupAlias();
			menuData.setupMenuIcon();
		
			if( menu == optionsMenu ) {
				// Normal way to add a menu item
				item = menu.add(Menu.NONE, optionId, optionId, menuData.getAlias());
				// Use the configured image as the icon if present, otherwise the default menu icon if enabled.
				Bitmap imageBitmap = menuData.getMenuItemImageBitmap();
				if (null != imageBitmap){
					// The application context's resources are used so the drawable is scaled for
					// the device density.
					BitmapDrawable bitmapDrawable = new BitmapDrawable(AppController.getAppContext().getResources(), imageBitmap);
					item.setIcon(bitmapDrawable);
				}
				else if (BaseConfig.shouldDisplayDefaultMenuItem()){
					item.setIcon(R.drawable.menu_icon);
				}
				
				// '\0' means no hot key, and '\\' and '^' mark the drilldown item (see
				// getDrilldownItem). Neither is registered as a shortcut.
				if( menuData.getHotKey() != '\0' && menuData.getHotKey() != '\\' && menuData.getHotKey() != '^') { 
					// '\0' means no hot key; '\\' and '^' are reserved for drilldown.
					// Anything else is a literal hot key.
					item.setAlphabeticShortcut(menuData.getHotKey());
				}
				optionItems.put(Integer.valueOf(optionId), menuData);
				optionId++;
			}
			else {
				item = menu.add(Menu.NONE, contextId, contextId, menuData.getAlias());
				contextItems.put(Integer.valueOf(contextId), menuData);
				contextId++;
			}
		}
		return item; 
	}
	
	/**
	 * Removes the menu item indicated by the given id
	 * @param menu
	 * @param itemID
	 * @return the data of the removed item
	 */
	public BaseMenuItem removeMenuItem(Menu menu, int itemID) {
		BaseMenuItem menuData;
		// The map is picked by menu identity, so the ID must come from the same kind of menu. An
		// unknown ID returns null, but menu.removeItem is still called.
		if( menu == optionsMenu ) {
			// Remove the data from the hash table
			menuData = optionItems.remove(Integer.valueOf(itemID));
		}
		else {
			menuData = contextItems.remove(Integer.valueOf(itemID));
		}
		// Remove the menu item from the menu
		menu.removeItem(itemID);
		return menuData;
	}
	
	/**
	 * Convenience method to remove all menu items
	 * @param menu
	 */
	public void clearMenu(Menu menu) {
		// addMenuItem always uses group Menu.NONE, so this removes every item it added. Counters
		// reset so IDs restart at 0 for the next population.
		menu.removeGroup(Menu.NONE);
		if( menu == optionsMenu ) {
			optionItems.clear();
			optionsMenu.clear();
			optionId = 0;
		}
		else {
			contextItems.clear();
			contextId = 0;
		}
	}
	
	/**
	 * @return the optionsMenu
	 */
	public Menu getOptionsMenu() {
		return optionsMenu;
	}

	
	/**
	 * @param optionsMenu the optionsMenu to set
	 */
	public void setOptionsMenu(Menu optionsMenu) {
		this.optionsMenu = optionsMenu;
	}

	/**
	 * Runs the options menu item matching the given item.
	 * @param item
	 * @return true if a matching item was found
	 */
	public boolean runOptionItem(MenuItem item) {
		// Exceptions from run are logged and swallowed. The call still returns true, so the caller
		// treats the selection as handled.
		BaseMenuItem menuData = optionItems.get(item.getItemId());
		if( menuData != null ) {
			try {
				menuData.run();
			} catch( Exception e ) {
				PyxisLog.e("PyxisMenus", "Error while trying to execute menu item", e);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * This is the same as runOptionItem but looks up items added to a non-options menu.
	 */
	public boolean runContextItem(MenuItem item) {
		BaseMenuItem menuData = contextItems.get(item.getItemId());
		if( menuData != null ) {
			try {
				menuData.run();
			} catch( Exception e ) {
				PyxisLog.e("PyxisMenus", "Error while trying to execute menu item", e);
			}
			return true;
		}
		return false;
	}
	
	public NavigationMenuItem getNavigationItem(IContextValues contextValues, String title, int targetScreenID, int targetViewID) {
		return getNavigationItem(contextValues, title, targetScreenID, targetViewID, null);
	}
	
	public NavigationMenuItem getNavigationItem(IContextValues contextValues, String title, int targetScreenID, int targetViewID, String value) {
		// setupMenuItem runs last, after the target and control data are set.
		NavigationMenuItem navigationItem = new NavigationMenuItem(title, activity);
		navigationItem.setTargetScreenID(targetScreenID);
		navigationItem.setTargetViewID(targetViewID);
		navigationItem.setControlData(value);
		navigationItem.setupMenuItem(contextValues);
		return navigationItem;
	}
	
	/**
	 * Convenience method to fetch the item required by the drilldown API.
	 * @param parentID
	 * @param contextValues
	 * @param viewConfig
	 * @return the first shortcut with a tap gesture or drilldown hot key, or null
	 */
	public BaseMenuItem getDrilldownItem(int parentID, IContextValues contextValues, ViewConfig viewConfig) {
		// Returns the first qualifying shortcut in configuration order, and null if none has a TAP
		// gesture or a '\\' or '^' hot key.
		ArrayList<BaseMenuItem> shortcuts = getShortcutsForScreen(parentID, contextValues, viewConfig);
		for( BaseMenuItem item : shortcuts ) {
			if( item.getGesture() == EGestureType.TAP || 
				item.getHotKey() == '\\' || item.getHotKey() == '^' ) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Helper method to figure out what index the given MenuCommand has 
	 * in the given table, if existent.
	 * @param menuType - the menu type to be checked
	 * @param table - the table from which the configured ClickTos are taken
	 * @param screenConfig - the screen the table belongs to
	 * @param viewConfig - the view whose controls must match the columns on form screens
	 * @return the index requested, or -1 if not found
	 */
	public static final int indexOfFirstClickTo(EMenuCommand menuType, DataTable table, Screen screenConfig, ViewConfig viewConfig) {
		// Returns the column index of the first non-zero click-to matching menuType. An SMS or MMS
		// click-to also matches a DIAL, SMS or MMS request. For example, if the click-tos are 0,
		// then an SMS code, then a DIAL code, asking for DIAL returns 1. On form screens the
		// column's name must also match a control name in viewConfig; with no viewConfig, form
		// screens always return -1.
		int index = -1;
		if( !EMenuCommand.isClickTo(menuType) ) {
			return index;
		}
		if( viewConfig == null && screenConfig.isFormScreen()) {
			return index;
		}
		int[] clickTos = table.getClickTos();
		for( int i = 0; i < clickTos.length; i++ ) {
			if( clickTos[i] != 0 ) {
				if( screenConfig.isFormScreen() ) {
					boolean hasValue = false;
					DataTableColumn column = table.getColumn(i);
					if( column != null ) {
						String cName = column.getName();
						ArrayConfigCollection<Control> vConfigs = viewConfig.getControls();
						for( Control vc : vConfigs ) {
							if( vc.getControlName().equals(cName) ) {
								hasValue = true;
								break;
							}
						}
					}
					if( !hasValue ) {
						continue;
					}
				}
				EMenuCommand command;
				try {
					command = EMenuCommand.convert(clickTos[i]);
				} catch( IllegalArgumentException e ) {
					PyxisLog.w("PyxisMenus", e.getMessage());
					continue;
				}
				if( command == menuType || ((command == EMenuCommand.COMMAND_MMS || 
					command == EMenuCommand.COMMAND_SMS) && (menuType == EMenuCommand.COMMAND_DIAL ||
					menuType == EMenuCommand.COMMAND_MMS || menuType == EMenuCommand.COMMAND_SMS))) {
					index = i;
					break;
				}
			}
		}
		return index;
	}
	
	/**
	 * Builds the click-to items matching the given command from the configured 
	 * click-to commands, skipping those without a value.
	 * @param command - the menu type to be checked
	 * @param contextValues - the values to use as the data source
	 * @param viewConfig - the view config to take click-to commands and controls from
	 * @param isScreenViewForm - true if the screen is a form screen
	 * @return the list of valid click-to items
	 */
	public ArrayList<SystemMenuItem> getValidClickToItems(EMenuCommand command, IContextValues contextValues, ViewConfig viewConfig, boolean isScreenViewForm) {
		ArrayList<SystemMenuItem> returnList= new ArrayList<SystemMenuItem>();
		int[] clickTos = null;
		boolean usingValues = false;
		// Non-form screens take click-tos from the context values and read values by position.
		// Otherwise the view config's click-to commands are used and values are read by control
		// name.
		if( contextValues != null && !isScreenViewForm ) {
			clickTos = contextValues.getClickTos();
			usingValues = true;
		}
		else if( viewConfig != null ){
			clickTos = viewConfig.getClickToCommands();
		}
		// Returns an empty list when there is no source, no click-to array, or the command is not
		// a click-to.
		if( ( contextValues != null || viewConfig != null) && EMenuCommand.isClickTo(command) && clickTos != null) {
			for( int i = 0; i < clickTos.length; i++ ) {
				if( clickTos[i] != 0 ) {
					EMenuCommand menuCommand;
					try {
						menuCommand = EMenuCommand.convert(clickTos[i]);
					} catch( IllegalArgumentException e ) {
						PyxisLog.w("PyxisMenus", e.getMessage());
						continue;
					}
					if( menuCommand == command || ((menuCommand == EMenuCommand.COMMAND_MMS || 
						menuCommand == EMenuCommand.COMMAND_SMS) && (command == EMenuCommand.COMMAND_DIAL ||
								command == EMenuCommand.COMMAND_MMS || command == EMenuCommand.COMMAND_SMS)  )) {
						
						//For this ClickTo command, get the matching control config and resulting value
						// and check to see if a value exists. Skip the ClickTo command if one doesn't exist
						int goodIndex = i;
						// The control at position i may point at another control through its
						// target screen host ID. That control supplies the value, and its position
						// becomes goodIndex.
						if (viewConfig != null){
							ArrayConfigCollection<Control> controls = viewConfig.getControls();
							if (controls.getItemAt(i) != null){
								//found a control with the ClickTo index
								//get the hostID
								int hostID = controls.getItemAt(i).getTargetScreenHostID();
								for (int j = 0; j < controls.size(); j++){
									Control c = controls.getItemAt(j);
									if (hostID == c.getID()){
										//target control found
										goodIndex = j;
										break;
									}
								}
							}
						}
						String value = null;
						if (usingValues) {
							value = contextValues.getValue(i);
						}
						else {
							Control c = viewConfig.getControls().getItemAt(goodIndex);
							if (null != c){
								String cName = c.getControlName();
								if (contextValues != null){
									value = contextValues.getValue(cName);
								}
								// An empty context value falls back to the root view's default
								// value for the control. Otherwise goodIndex is replaced by the
								// column index of that name in the context values.
								if (value == null || value.length() < 1) {
									value = activity.getRootBaseView().getDefaultValues().get(cName);
								}
								else {
									goodIndex = contextValues.getIndex(cName);
								}
							}
						}
						
						// Click-tos whose resolved value is null or empty produce no item.
						if (null != value && value.length() > 0){
							SystemMenuItem clicktoItem = getClickToItem(command, "", contextValues, goodIndex, value);
							if (null != clicktoItem){
								returnList.add(clicktoItem);
							}
						}
					}
				}
			}
			
			//If the command is COMMAND_EMAIL and returnList is empty, 
			// add a generic email MenuItem to offer the capability of emailing a generic user
			if (command == EMenuCommand.COMMAND_EMAIL && returnList.isEmpty()){
				SystemMenuItem item = getClickToItem(EMenuCommand.COMMAND_EMAIL, "", contextValues, -1, null);
				returnList.add(item);
			}
		}
		return returnList;
	}
	
	/**
	 * Returns null for commands not listed below. QRCodeScan ignores the context values, index and
	 * value.
	 */
	public SystemMenuItem getClickToItem(EMenuCommand commandID, String alias, IContextValues contextValues, int goodIndex, String value){
		SystemMenuItem item = null;
		switch (commandID) {
		case COMMAND_EMAIL:
			item = new EmailMenuItem(alias, this.activity, contextValues, goodIndex, value);
			break;
		case COMMAND_BROWSE:
		case COMMAND_OUT_OF_APP_BROWSE:
			item = new BrowseMenuItem(alias, this.activity, contextValues, goodIndex, value);
			break;
		case COMMAND_DIAL:
			item = new DialMenuItem(alias, this.activity, contextValues, goodIndex, value);
			break;
		case COMMAND_SMS:
		case COMMAND_MMS:
			item = new SMSMenuItem(alias, this.activity, contextValues, goodIndex, value);
			break;
		case COMMAND_INVOKE:
			item = new InvokeMenuItem(alias, this.activity, contextValues, goodIndex, value);
			break;
		case COMMAND_MAP:
			item = new MapMenuItem(alias, this.activity, contextValues, goodIndex, value);
			break;
		case COMMAND_QRCODE_SCAN:
			/* Create a QRCodeScan instance. */
			item = new QRCodeScan(commandID, alias, this.activity);
			break;
		case COMMAND_MY_LOCATION:
			item = new MyLocationMenuItem(alias, this.activity, contextValues, goodIndex, value);
		default:
			break;
		}
		return item;
	}
	
	public ContentAuthLogoutMenuItem getContentAuthLogoutItem(BaseActivity activity){
		return new ContentAuthLogoutMenuItem(EMenuCommand.COMMAND_CONTENT_AUTH_LOGOUT,"",activity);
	}
	
	public FindMenuItem getFindItem(BaseActivity activity, AbstractFormElement control){
		return new FindMenuItem("", activity, control);
	}
	
	public PushRegistrationMenuItem getPushItem(EMenuCommand command, BaseActivity activity){
		return new PushRegistrationMenuItem(command, "", activity);
	}
	
}
