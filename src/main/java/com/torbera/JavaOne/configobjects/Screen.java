package com.torbera.JavaOne.configobjects;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.annotations.ConfigSection;
import com.torbera.JavaOne.configobjects.annotations.Field;
import com.torbera.JavaOne.constant.Enums.EBackGroundImageMode;
import com.torbera.JavaOne.constant.Enums.EComparePrefillMode;
import com.torbera.JavaOne.constant.Enums.EControlType;
import com.torbera.JavaOne.constant.Enums.EDataBehavior;
import com.torbera.JavaOne.constant.Enums.EEditMode;
import com.torbera.JavaOne.constant.Enums.EGNBMode;
import com.torbera.JavaOne.constant.Enums.EGlobalSearchAppMode;
import com.torbera.JavaOne.constant.Enums.EGlobalSearchScreenMode;
import com.torbera.JavaOne.constant.Enums.EGroupDropDownMode;
import com.torbera.JavaOne.constant.Enums.ELocalSearchMode;
import com.torbera.JavaOne.constant.Enums.EMenuCommand;
import com.torbera.JavaOne.constant.Enums.EScreenType;
import com.torbera.JavaOne.constant.Enums.EViewSelectionMode;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.util.ArrayList;
import java.util.Iterator;

@ConfigSection(name="ScreenConfig", primaryKey=Screen.screenIDName)
public class Screen extends ConfigBase
{
	private static final long serialVersionUID = 2723049268763876073L;

	/**
	 * Used as the section's primary key and as the key column and first sort column when loading
	 * views and menus.
	 */
	static final String screenIDName              = "ScreenID";
	private static final String screenNameName            = "ScreenName";
	private static final String entityIDName              = "EntityID";
	private static final String userGroupIDName           = "UserGroupID";
	private static final String screenTypeName            = "ScreenType";
	private static final String parentEntityIDName        = "ParentEntityID";
	private static final String additionalColumnIDName    = "AdditionalColumnID";
	
	private static final String menuItemImageIDName       = "MenuItemImageID";
	private static final String startupLoadName           = "StartupLoad";
	private static final String rotationLockName          = "RotationLock";
	private static final String editModeName              = "EditMode";
	private static final String dataBehaviorName          = "DataBehavior";
	private static final String comparePrefillModeName    = "ComparePrefillMode";
	private static final String cacheRefreshName          = "CacheRefresh";
	private static final String cacheAgeName              = "CacheAge";
	private static final String batchDownloadName         = "BatchDownload";
	private static final String addToBackStackName        = "AddToBackStack";
	private static final String addToRecentStackName      = "AddToRecentStack";
	private static final String persistCacheName          = "PersistCache";
	private static final String cacheDepthName            = "CacheDepth";
	private static final String findAcrossTerritoriesName = "FindAcrossTerritories";
	private static final String findBehaviorName          = "FindBehavior";
	private static final String markAsReadName            = "MarkAsRead";
	private static final String smartCachingName          = "SmartCaching";
	
	private static final String alternateRowColorsName    = "AlternateRowColors";
	private static final String horizontalIndicatorsName  = "HorizontalIndicators";
	private static final String verticalIndicatorName     = "VerticalIndicator";
	private static final String displayQuickFindName      = "DisplayQuickFind";
	private static final String quickFindLabelName        = "QuickFindLabel";
	private static final String groupListLabelName        = "GroupListLabel";
	private static final String graphicalNavBarModeName   = "GraphicalNavBarMode";
	private static final String hideTitleBarName          = "HideTitleBar";
	private static final String showEntityIconName        = "ShowEntityIcon";
	private static final String showRowCountName          = "ShowRowCount";
	private static final String groupDropDownModeName     = "GroupDropDownMode";
	private static final String titleStyleIDName          = "TitleStyleID";
	private static final String statusStyleIDName         = "StatusStyleID";
	private static final String displayAsPopupName        = "DisplayAsPopup";
	private static final String screenStyleIDName         = "ScreenStyleID";
	private static final String localSearchModeName       = "LocalSearchMode";
	private static final String globalSearchModeName      = "GlobalSearchMode";
	private static final String enableSaveUnconditionallyName = "EnableSaveUnconditionally";
	private static final String showViewDropDownOnAlternateName = "ShowViewDropdownOnAlternate";
	private static final String showGlobalSearchOnAlternateName = "ShowGlobalSearchOnAlternate";
	private static final String showQuickFindOnAlternateName = "ShowQuickFindOnAlternate";
	private static final String maxPopoverScreenHeightName = "MaxPopoverScreenHeight";
	
	private static final String viewDropDownModeName      = "ViewDropDownMode";
	private static final String viewSelectorStyleIDName   = "ViewSelectorStyleID";
	private static final String viewListLabelName         = "ViewListLabel";
	private static final String isAuthenticationScreenName = "IsAuthenticationScreen";
	private static final String authenticationScreenIDName = "AuthenticationScreenID";
	private static final String authTimeoutName           = "AuthTimeout";
	private static final String menuAliasName             = "MenuAlias";
	private static final String portraitBackgroundImageIDName = "PortraitBackgroundImageID";
	private static final String landscapeBackgroundImageIDName = "LandscapeBackgroundImageID";
	private static final String backgroundImageModeName   = "BackgroundImageMode";
	private static final String popoverScreenWidthName    = "PopoverScreenWidth";
	private static final String isStartupScreenName       = "IsStartupScreen";
	
	// Minimum column counts of the ScreenConfig table per config version
	private final Integer minScreenColumnsFor73 = 57;
	private final Integer minScreenColumnsFor72 = 56;
	private final Integer minScreenColumnsFor70 = 48;
	
	// Note that the user group id field is only present in packaged configs; so it needs to be protected 
	// by an isPackagedConfig() check 
	private String userGroupID;
	
	private EScreenType screenType;
	private int entityID;
	private int parentEntityID;
	private boolean alternateRowColors;
	private boolean batchDownload;
	private int cacheAge;
	private int cacheDepth;
	private boolean cacheRefresh;
	private EComparePrefillMode comparePrefillMode;
	private boolean displayQuickFind;
	private boolean findAcrossTerritories;
	private String groupListLabel;
	private boolean horizontalIndicators;
	private String quickFindLabel;
	private boolean requireFindBeforeAdd;
	private int startupLoad;
	private boolean verticalIndicators;
	private EViewSelectionMode viewDropDownMode;
	private String viewListLabel;
	private String[] additionalColumnID;
	private EGroupDropDownMode groupDropdownMode;
	private String menuAlias;
	private boolean persistCache;
	private EGNBMode graphicalNavBarMode;
	private boolean hideTitlebar;
	private boolean showEntityIcon;
	private boolean showRowCount;
	private int titleStyleID;
	private int statusStyleID;
	private boolean addToBackStack;
	private boolean addToRecentStack;
	private ELocalSearchMode localSearchMode;
	private boolean displayAsPopup;
	private EEditMode editMode;
	private boolean startupScreen;
	private int screenStyleID;
	private boolean enableSaveUnconditionally;
	private EGlobalSearchScreenMode globalSearchMode;
	private boolean isAuthenticationScreen;
	private int authenticationScreenID;
	private int contentAuthTimeout;
	private int viewSelectorStyleID;
	private EDataBehavior dataBehavior;
	private boolean showViewDropDownOnAlternate;
	private boolean showGlobalSearchOnAlternate;
	private boolean showQuickFindOnAlternate;
	private int landscapeBackgroundImageID;
	private int potraitBackgroundImageID;
	private EBackGroundImageMode backgroundImageMode;
	private int orientationPreference;
	private int popoverScreenWidth;
	private int maxPopoverScreenHeight;
		
	private String screenName;
	private int screenIconId;
	
	private ArrayConfigCollection<ViewConfig> views;
	private int[] viewIds;
	private ArrayConfigCollection<MenuConfig> menus;
	private Entity entity;
	private Entity parentEntity;
	
	protected boolean findInitialized = false;
	protected Screen findScreen;
	protected ViewConfig findView;
	protected ScreenAndView findScreenAndView;
	protected Control findField;
	protected boolean isQuickFind = false;
	protected boolean hasQuickFindChild = false;
	protected Screen globalSearchScreen;
	protected ViewConfig globalSearchView;
	protected ScreenAndView globalSearchScreenAndView;
	protected Control globalSearchField;
	
	protected boolean searchInitialized = false;
	protected  EGlobalSearchAppMode searchDisplayMode;

	/**
	 * The object is filled during construction through the inherited populate().
	 */
	public Screen(int screenID)
	{
		super(screenID);
		populate();
	}
	
	public String getUserGroupID() 
	{
		return userGroupID;
	}
	
	@Field(name=userGroupIDName, type="String")
	private void setUserGroupID(String userGroupdID) 
	{
		this.userGroupID = userGroupdID;
	}
	
	/**
	 * @return the screenType
	 */
	public EScreenType getScreenType()
	{
		return screenType;
	}

	/**
	 * @param screenType the screenType to set
	 */
	@Field(name=screenTypeName, type="String")
	public void setScreenType(String screenType)
	{
		this.screenType = EScreenType.convert(screenType);
	}

	/**
	 * @return the entityID
	 */
	public int getEntityID()
	{
		return entityID;
	}

	/**
	 * @param entityID the entityID to set
	 */
	@Field(name=entityIDName, type="int")
	public void setEntityID(int entityID)
	{
		this.entityID = entityID;
	}

	/**
	 * @return the parentEntityID
	 */
	public int getParentEntityID()
	{
		return parentEntityID;
	}

	/**
	 * @param parentEntityID the parentEntityID to set
	 */
	@Field(name=parentEntityIDName, type="int")
	public void setParentEntityID(int parentEntityID)
	{
		this.parentEntityID = parentEntityID;
	}

	/**
	 * @return the alternateRowColors
	 */
	public boolean isAlternateRowColors()
	{
		return alternateRowColors;
	}
	
	public int getAuthenticationScreenID() 
	{
		return authenticationScreenID;
	}
	@Field(name=authenticationScreenIDName, type="int")
	public void setAuthenticationScreenID(int authenticationScreenID) 
	{
		this.authenticationScreenID = authenticationScreenID;
	}
	
	public boolean isAuthenticationScreen() 
	{
		return isAuthenticationScreen;
	}
	@Field(name=isAuthenticationScreenName, type="boolean")
	public void setIsAuthenticationScreen(boolean isAuthenticationScreen) 
	{
		this.isAuthenticationScreen = isAuthenticationScreen;
	}	

	/**
	 * @param alternateRowColors the alternateRowColors to set
	 */
	@Field(name=alternateRowColorsName, type="boolean")
	public void setAlternateRowColors(boolean alternateRowColors)
	{
		this.alternateRowColors = alternateRowColors;
	}
	

	
	/**
	 * @return the addToBackStack
	 */
	public boolean isAddToBackStack() 
	{
		return addToBackStack;
	}

	/**
	 * @param addToBackStack the addToBackStack to set
	 */
	@Field(name=addToBackStackName, type="boolean")
	public void setAddToBackStack(boolean addToBackStack) 
	{
		this.addToBackStack = addToBackStack;
	}
		
	
	
	
	/**
	 * @return the batchDownload
	 */
	public boolean isBatchDownload()
	{
		return batchDownload;
	}

	/**
	 * @param batchDownload the batchDownload to set
	 */
	@Field(name=batchDownloadName, type="boolean")
	public void setBatchDownload(boolean batchDownload)
	{
		this.batchDownload = batchDownload;
	}

	/**
	 * @return the cacheAge
	 */
	public int getCacheAge()
	{
		return cacheAge;
	}

	/**
	 * @param cacheAge the cacheAge to set
	 */
	@Field(name=cacheAgeName, type="int")
	public void setCacheAge(int cacheAge)
	{
		this.cacheAge = cacheAge;
	}

	/**
	 * @return the cacheDepth
	 */
	public int getCacheDepth()
	{
		return cacheDepth;
	}

	/**
	 * @param cacheDepth the cacheDepth to set
	 */
	
	@Field(name=cacheDepthName, type="int")
	public void setCacheDepth(int cacheDepth)
	{
		this.cacheDepth = cacheDepth;
	}
	
	
	public boolean getFindBehavior()
	{
		return requireFindBeforeAdd;
	}

	@Field(name=findBehaviorName, type="boolean")
	public void setFindBehavior(boolean requireFindBeforeAdd)
	{
		this.requireFindBeforeAdd = requireFindBeforeAdd;
	}
	
	
	/**
	 * @return the cacheRefresh
	 */
	public boolean isCacheRefresh()
	{
		return cacheRefresh;
	}

	/**
	 * @param cacheRefresh the cacheRefresh to set
	 */
	@Field(name=cacheRefreshName, type="boolean")
	public void setCacheRefresh(boolean cacheRefresh)
	{
		this.cacheRefresh = cacheRefresh;
	}

	/**
	 * @return the comparePrefillMode
	 */
	public EComparePrefillMode getComparePrefillMode()
	{
		return comparePrefillMode;
	}

	/**
	 * @param comparePrefillMode the comparePrefillMode to set
	 */
	@Field(name=comparePrefillModeName, type="String")
	public void setComparePrefillMode(String comparePrefillMode)
	{
		this.comparePrefillMode = EComparePrefillMode.convert(comparePrefillMode);
	}

	/**
	 * @return the displayQuickFind
	 */
	public boolean isDisplayQuickFind()
	{
		return displayQuickFind;
	}

	/**
	 * @param displayQuickFind the displayQuickFind to set
	 */
	@Field(name=displayQuickFindName, type="boolean")
	public void setDisplayQuickFind(boolean displayQuickFind)
	{
		this.displayQuickFind = displayQuickFind;
	}

	/**
	 * @return the findAcrossTerritories
	 */
	public boolean isFindAcrossTerritories()
	{
		return findAcrossTerritories;
	}

	/**
	 * @param findAcrossTerritories the findAcrossTerritories to set
	 */
	@Field(name=findAcrossTerritoriesName, type="boolean")
	public void setFindAcrossTerritories(boolean findAcrossTerritories)
	{
		this.findAcrossTerritories = findAcrossTerritories;
	}

	/**
	 * @return the groupListLabel
	 */
	public String getGroupListLabel()
	{
		return groupListLabel;
	}

	/**
	 * @param groupListLabel the groupListLabel to set
	 */
	@Field(name=groupListLabelName, type="String")
	public void setGroupListLabel(String groupListLabel)
	{
		this.groupListLabel = groupListLabel;
	}

	/**
	 * @return the horizontalIndicators
	 */
	public boolean isHorizontalIndicators()
	{
		return horizontalIndicators;
	}

	/**
	 * @param horizontalIndicators the horizontalIndicators to set
	 */
	@Field(name=horizontalIndicatorsName, type="boolean")
	public void setHorizontalIndicators(boolean horizontalIndicators)
	{
		this.horizontalIndicators = horizontalIndicators;
	}

	/**
	 * @return the quickFindLabel
	 */
	public String getQuickFindLabel()
	{
		return quickFindLabel;
	}

	/**
	 * @param quickFindLabel the quickFindLabel to set
	 */
	@Field(name=quickFindLabelName, type="String")
	public void setQuickFindLabel(String quickFindLabel)
	{
		this.quickFindLabel = quickFindLabel;
	}

	/**
	 * @return the startupLoad
	 */
	public int getStartupLoad()
	{
		return startupLoad;
	}

	/**
	 * @param startupLoad the startupLoad to set
	 */
	@Field(name=startupLoadName, type="int")
	public void setStartupLoad(int startupLoad)
	{
		this.startupLoad = startupLoad;
	}

	/**
	 * @return the verticalIndicator
	 */
	public boolean isVerticalIndicator()
	{
		return verticalIndicators;
	}

	/**
	 * @param verticalIndicators the verticalIndicator to set
	 */
	@Field(name=verticalIndicatorName, type="boolean")
	public void setVerticalIndicator(boolean verticalIndicators)
	{
		this.verticalIndicators = verticalIndicators;
	}

	/**
	 * @return the viewDropDownMode
	 */
	public EViewSelectionMode getViewDropDownMode()
	{
		return viewDropDownMode;
	}

	/**
	 * @param viewDropDownMode the viewDropDownMode to set
	 */
	@Field(name=viewDropDownModeName, type="String")
	public void setViewDropDownMode(String viewDropDownMode)
	{
		this.viewDropDownMode = EViewSelectionMode.convert(viewDropDownMode);
	}

	/**
	 * @return the viewListLabel
	 */
	public String getViewListLabel()
	{
		return viewListLabel;
	}

	/**
	 * @param viewListLabel the viewListLabel to set
	 */
	@Field(name=viewListLabelName, type="String")
	public void setViewListLabel(String viewListLabel)
	{
		this.viewListLabel = viewListLabel;
	}

	/**
	 * @return the additionalColumnID
	 */
	public String[] getAdditionalColumnID()
	{
		return additionalColumnID;
	}

	/**
	 * @param additionalColumnID the additionalColumnID to set
	 */
	@Field(name=additionalColumnIDName, type="String")
	public void setAdditionalColumnID(String additionalColumnID)
	{
		// Null or empty input leaves the current array untouched, which is null on a fresh object.
		// Parts are not trimmed, and String.split drops trailing empty parts. For example, "12,
		// 34,," gives {"12", " 34"}.
		if(additionalColumnID != null && additionalColumnID.length() > 0){
			String[] tAdd = additionalColumnID.split(",");
			this.additionalColumnID = new String[tAdd.length];
			for (int i =0;i<tAdd.length;i++){
				this.additionalColumnID[i]=tAdd[i];
			}
		}
	}

	/**
	 * @return the groupDropdownMode
	 */
	public EGroupDropDownMode getGroupDropdownMode()
	{
		return groupDropdownMode;
	}

	/**
	 * @param groupDropdownMode the groupDropdownMode to set
	 */
	@Field(name="GroupDropdownMode", type="String")
	public void setGroupDropdownMode(String groupDropdownMode)
	{
		this.groupDropdownMode = EGroupDropDownMode.convert(groupDropdownMode);
	}

	/**
	 * @return the menuAlias
	 */
	public String getMenuAlias()
	{
		return menuAlias;
	}

	/**
	 * @param menuAlias the menuAlias to set
	 */
	@Field(name=menuAliasName, type="String")
	public void setMenuAlias(String menuAlias)
	{
		// Null is stored as an empty string, so the endsWith checks in the contact methods and
		// toString never see null.
		this.menuAlias = menuAlias == null ? "" : menuAlias;
	}

	/**
	 * @return the persistCache
	 */
	public boolean isPersistCache()
	{
		return persistCache;
	}

	/**
	 * @param persistCache the persistCache to set
	 */
	@Field(name=persistCacheName, type="boolean")
	public void setPersistCache(boolean persistCache)
	{
		this.persistCache = persistCache;
	}

	/**
	 * @return the graphicalNavBarMode
	 */
	public EGNBMode getGraphicalNavBarMode()
	{
		return graphicalNavBarMode;
	}

	/**
	 * @param graphicalNavBarMode the graphicalNavBarMode to set
	 */
	@Field(name=graphicalNavBarModeName, type="String")
	public void setGraphicalNavBarMode(String graphicalNavBarMode)
	{
		this.graphicalNavBarMode = EGNBMode.convert(graphicalNavBarMode);
	}

	/**
	 * @return the hideTitlebar
	 */
	public boolean isHideTitlebar()
	{
		return hideTitlebar;
	}

	/**
	 * @param hideTitlebar the hideTitlebar to set
	 */
	@Field(name="HideTitlebar", type="boolean")
	public void setHideTitlebar(boolean hideTitlebar)
	{
		this.hideTitlebar = hideTitlebar;
	}

	/**
	 * @return the showEntityIcon
	 */
	public boolean isShowEntityIcon()
	{
		return showEntityIcon;
	}

	/**
	 * @param showEntityIcon the showEntityIcon to set
	 */
	@Field(name=showEntityIconName, type="boolean")
	public void setShowEntityIcon(boolean showEntityIcon)
	{
		this.showEntityIcon = showEntityIcon;
	}

	/**
	 * @return the titleStyleID
	 */
	public int getTitleStyleID()
	{
		return titleStyleID;
	}

	/**
	 * @param titleStyleID the titleStyleID to set
	 */
	@Field(name=titleStyleIDName, type="int")
	public void setTitleStyleID(int titleStyleID)
	{
		this.titleStyleID = titleStyleID;
	}

	/**
	 * @return the statusStyleID
	 */
	public int getStatusStyleID()
	{
		return statusStyleID;
	}

	/**
	 * @param statusStyleID the statusStyleID to set
	 */
	@Field(name=statusStyleIDName, type="int")
	public void setStatusStyleID(int statusStyleID)
	{
		this.statusStyleID = statusStyleID;
	}
	
	/**
	 * @return the localSearchMode
	 */
	public ELocalSearchMode getLocalSearchMode()
	{
		return localSearchMode;
	}

	/**
	 * @param localSearchMode the localSearchMode to set
	 */
	@Field(name=localSearchModeName, type="String")
	public void setLocalSearchMode(String localSearchMode)
	{
		this.localSearchMode = ELocalSearchMode.convert(localSearchMode);
	}
	
	/**
	 * @return the displayAsPopup
	 */
	public boolean isDisplayAsPopup()
	{
		return displayAsPopup;
	}

	/**
	 * @param displayAsPopup the displayAsPopup to set
	 */
	@Field(name=displayAsPopupName, type="boolean")
	public void setDisplayAsPopup(boolean displayAsPopup)
	{
		this.displayAsPopup = displayAsPopup;
	}

	/**
	 * @return the editMode
	 */
	public EEditMode getEditMode()
	{
		return editMode;
	}

	/**
	 * @param editMode the editMode to set
	 */
	@Field(name=editModeName, type="String")
	public void setEditMode(String editMode)
	{
		this.editMode = EEditMode.convert(editMode);
	}
	
	/**
	 * @return the startupScreen
	 */
	public boolean isStartupScreen()
	{
		return startupScreen;
	}

	/**
	 * @param startupScreen the startupScreen to set
	 */
	@Field(name=isStartupScreenName, type="boolean")
	public void setIsStartupScreen(boolean startupScreen)
	{
		this.startupScreen = startupScreen;
	}
	
	/**
	 * @return the screenStyleID
	 */
	public int getScreenStyleID()
	{
		return screenStyleID;
	}

	/**
	 * @param screenStyleID the screenStyleID to set
	 */
	@Field(name=screenStyleIDName, type="int")
	public void setScreenStyleID(int screenStyleID)
	{
		this.screenStyleID = screenStyleID;
	}
	
	/**
	 * @return the enableSaveUnconditionally
	 */
	public boolean isEnableSaveUnconditionally()
	{
		return enableSaveUnconditionally;
	}

	/**
	 * @param enableSaveUnconditionally the enableSaveUnconditionally to set
	 */
	@Field(name=enableSaveUnconditionallyName, type="boolean")
	public void setEnableSaveUnconditionally(boolean enableSaveUnconditionally)
	{
		this.enableSaveUnconditionally = enableSaveUnconditionally;
	}

	/**
	 * Loads the views once, ordered by ScreenID then ViewOrder, and caches them until resetViews.
	 * A BadConfigException is only printed. The collection is kept in whatever state populate left
	 * it and is not retried on later calls.
	 */
	public ArrayConfigCollection<ViewConfig> getViews()
	{
		if(views == null)
		{
			String orderBy = screenIDName + ", ViewOrder";
			views = new ArrayConfigCollection<ViewConfig>(getID(), screenIDName, ViewConfig.class, orderBy);
			try
			{
				views.populate();
			}
			catch (BadConfigException be)
			{
				be.printStackTrace();
			}
			// viewIds mirrors views by position, so viewIds[i] is the ID of getItemAt(i).
			// indexOfView depends on this.
			int size = views.size();
			viewIds = new int[size];
			for(int i = 0; i < size; i++)
			{
				viewIds[i] = views.getItemAt(i).getID();
			}
		}
		return views;
	}
	
	public ViewConfig getView(int id)
	{
		return getViews().getItem(id);
	}
	
	public ViewConfig getViewAt(int index)
	{
		return getViews().getItemAt(index);
	}
	
	/**
	 * Attempts to return the specified view, but will return the default view if that
     * view doesn't exist or the id is below 10.  If there are no views at all, returns null!    
	 */
	public ViewConfig getViewOrDefault(int id)
	{
		ViewConfig view = null;
		ArrayConfigCollection<ViewConfig> views = getViews();
		
		// Callers in this class pass 9, which always skips the ID lookup and yields the first
		// view. A missing ID also falls back to the first view.
		if(id >= 10)
		{
			view = views.getItem(id);
		}
		if(view == null && views.size() > 0)
		{
			view = views.getItemAt(0);
		}
		return view;
	}
	
	/**
	 * Finds the upload failed view for this screen. If the view cannot be found, null may be returned.
	 * @return the upload failure view for the screen
	 */
	public ViewConfig getUploadFailedView()
	{
		ViewConfig view = null;
		ArrayConfigCollection<ViewConfig> views = getViews();

		if(views != null)
		{
			// The first view flagged as a failed upload view wins. Otherwise the first view is
			// used, and null comes back only when there are no views.
			for(ViewConfig v : views)
			{
				if(v.isFailedUploadView())
				{
					view = v;
					break;
				}
			}
			if(view == null && views.size() > 0)
			{
				view = views.getItemAt(0);
			}
		}
		else 
		{
			return null;
		}
		
		return view;
	}
	
	/**
	 * Provides the index in the collection of the specified view, or -1 if the view
	 * is not contained in this screen. If the views have not been loaded, this
	 * function will load them. 
	 * @param id The id of the view
	 * @return The index of the view in the views collection, or -1 if the view is not found
	 */
	public int indexOfView(int id)
	{
		// Loading through getViews also rebuilds viewIds, which the loop below reads. Both are
		// null after resetViews.
		if(this.views == null)
		{
			getViews();
		}
		int i;
		for (i = 0; i < viewIds.length; i++)
		{
			if(viewIds[i] == id)
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Both are cleared together so the next getViews or indexOfView reloads them as a pair. Find
	 * and global search results already computed from the old views stay cached.
	 */
	public void resetViews()
	{
		this.views = null;
		viewIds = null;
	}
	
	/**
	 * Loads the menus once, ordered by ScreenID then MenuItemOrder, and caches them until
	 * resetMenus. Load errors are only printed, as in getViews.
	 */
	public ArrayConfigCollection<MenuConfig> getMenus()
	{
		if(menus == null)
		{
			String orderBy = screenIDName + ",MenuItemOrder";
			menus = new ArrayConfigCollection<MenuConfig>(getID(), screenIDName, MenuConfig.class, orderBy);
			try
			{
				menus.populate();
			}
			catch (BadConfigException be)
			{
				be.printStackTrace();
			}
		}
		return menus;
	}
	
	public void resetMenus()
	{
		menus = null;
	}
	
	/**
	 * Entity IDs below 10 mean no entity, and null is returned. Otherwise the entity is fetched
	 * once and cached until resetEntities. If DBConfig returns null, the next call fetches again.
	 */
	public Entity getEntity() throws BadConfigException
	{
		Entity entity = null;
		if(entityID < 10)
		{
			// No entity assigned; return null
		}
		else
		{
			if(this.entity == null)
			{
				this.entity = DBConfig.getInstance().getEntity(entityID);
			}
			entity = this.entity;
		}
		return entity;
	}
	
	/**
	 * Follows the same rules as getEntity: IDs below 10 mean none, and the result is cached until
	 * resetEntities.
	 */
	public Entity getParentEntity() throws BadConfigException
	{
		Entity entity = null;
		if(parentEntityID < 10)
		{
			// No parent entity assigned; return null
		}
		else
		{
			if(parentEntity == null)
			{
				parentEntity = DBConfig.getInstance().getEntity(parentEntityID);
			}
			entity = parentEntity;
		}
		return entity;
	}
	
	public void resetEntities()
	{
		entity = null;
		parentEntity = null;
	}

	/**
	 * @param viewSelectorStyleID the viewSelectorStyleID to set
	 */
	public void setViewSelectorStyleID(int viewSelectorStyleID)
	{
		this.viewSelectorStyleID = viewSelectorStyleID;
	}

	/**
	 * @return the viewSelectorStyleID
	 */
	public int getViewSelectorStyleID()
	{
		return viewSelectorStyleID;
	}

	/**
	 * @param dataBehavior the dataBehavior to set
	 */
	public void setDataBehavior(String dataBehavior)
	{
		this.dataBehavior = EDataBehavior.convert(dataBehavior);
	}

	/**
	 * @return the dataBehavior
	 */
	public EDataBehavior getDataBehavior()
	{
		return dataBehavior;
	}

	/**
	 * @return the globalSearchMode
	 */
	public EGlobalSearchScreenMode getGlobalSearchMode()
	{
		return globalSearchMode;
	}

	/**
	 * @param sGlobalSearchMode the globalSearchMode to set
	 */
	public void setGlobalSearchMode(String sGlobalSearchMode)
	{
		this.globalSearchMode = EGlobalSearchScreenMode.convert(sGlobalSearchMode);
	}
	
	/**
	 * @return the ShowViewDropDownOnAlternate
	 */
	public boolean isShowViewDropDownOnAlternate() 
	{
		return showViewDropDownOnAlternate;
	}

	/**
	 * @param showViewDropDownOnAlternate the ShowViewDropDownOnAlternate to set
	 */
	public void setShowViewDropDownOnAlternate(boolean showViewDropDownOnAlternate) 
	{
		this.showViewDropDownOnAlternate = showViewDropDownOnAlternate;
	}
		
	/**
	 * @return the ShowGlobalSearchOnAlternate
	 */
	public boolean isShowGlobalSearchOnAlternate() 
	{
		return showGlobalSearchOnAlternate;
	}

	/**
	 * @param showGlobalSearchOnAlternate the ShowGlobalSearchOnAlternate to set
	 */
	public void setShowGlobalSearchOnAlternate(boolean showGlobalSearchOnAlternate) 
	{
		this.showGlobalSearchOnAlternate = showGlobalSearchOnAlternate;
	}
		
	/**
	 * @return the ShowQuickFindOnAlternate
	 */
	public boolean isShowQuickFindOnAlternate() 
	{
		return showQuickFindOnAlternate;
	}

	/**
	 * @param showQuickFindOnAlternate the ShowQuickFindOnAlternate to set
	 */
	public void setShowQuickFindOnAlternate(boolean showQuickFindOnAlternate) 
	{
		this.showQuickFindOnAlternate = showQuickFindOnAlternate;
	}
		
	/**
	 * @param orientation The orientation to return a background Image for 
	 * @return either a potrait or landscape background image based on requested orientation 
	 */
	public Bitmap getBackgroundImage(int orientation)
	{
		// Only 2 selects landscape. Every other value, including 1, gets the portrait image.
		Bitmap bgImageBitmap;
		switch(orientation)
		{
			//landscape
			case Configuration.ORIENTATION_LANDSCAPE:
				bgImageBitmap = getLandscapeBackgroundImageBitmap();
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				bgImageBitmap = getPotraitBackgroundImageBitmap();
				break;
			default:
				bgImageBitmap = getPotraitBackgroundImageBitmap();
				break;
		}
		return bgImageBitmap;
	}
	
	/**
	 * @return the potrait background image
	 */
	public byte[] getPotraitBackgroundImage()
	{
		return DBConfig.getInstance().getResourceByID(potraitBackgroundImageID); 
	}
	
	/**
	 * @return the potrait background image bitmap, leverages a DBConfig cache
	 */
	public Bitmap getPotraitBackgroundImageBitmap()
	{
		return DBConfig.getInstance().getCachedImageResource(potraitBackgroundImageID);
	}
	
	/**
	 * @param potraitBackgroundImageID the portrait background image id for the screen
	 */
	public void setPotraitBackgroundImageID(int potraitBackgroundImageID)
	{
		this.potraitBackgroundImageID = potraitBackgroundImageID;
	}
	
	/**
	 * @return the landscape background image
	 */
	public byte[] getLandscapeBackgroundImage()
	{
		return DBConfig.getInstance().getResourceByID(landscapeBackgroundImageID); 
	}
	
	/**
	 * @return the landscape background image bitmap, leverages a DBConfig cache
	 */
	public Bitmap getLandscapeBackgroundImageBitmap()
	{
		return DBConfig.getInstance().getCachedImageResource(landscapeBackgroundImageID);
	}
	
	/**
	 * @param landscapeBackgroundImageID the landscape background image id for the screen
	 */
	public void setLandscapeBackgroundImageID(int landscapeBackgroundImageID)
	{
		this.landscapeBackgroundImageID = landscapeBackgroundImageID;
	}
	
	/**
	 * @return the background image mode to use.
	 */
	public EBackGroundImageMode getBackgroundImageMode()
	{
		return backgroundImageMode;
	}

	/**
	 * @param backgroundImageMode the background image mode for the screen
	 */
	public void setBackgroundImageMode(String backgroundImageMode)
	{
		this.backgroundImageMode = EBackGroundImageMode.convert(backgroundImageMode);
	}

	/**
	 * @return the preference for this screen to add to the recent stack
	 */
	public boolean shouldAddToRecentStack() {
		return addToRecentStack;
	}

	/**
	 * @param addToRecentStack the preference for this screen to add to the recent stack
	 */
	public void setAddToRecentStack(boolean addToRecentStack) {
		this.addToRecentStack = addToRecentStack;
	}

	/**
	 * @return the showRowCount
	 */
	public boolean isShowRowCount() {
		return showRowCount;
	}

	/**
	 * @param showRowCount the showRowCount to set
	 */
	public void setShowRowCount(boolean showRowCount) {
		this.showRowCount = showRowCount;
	}

	/**
	 * @return the popoverScreenWidth
	 */
	public int getPopoverScreenWidth() {
		return popoverScreenWidth;
	}

	/**
	 * @param popoverScreenWidth the popoverScreenWidth to set
	 */
	public void setPopoverScreenWidth(int popoverScreenWidth) {
		this.popoverScreenWidth = popoverScreenWidth;
	}

	/**
	 * @return the maxPopoverScreenHeight
	 */
	public int getMaxPopoverScreenHeight() {
		return maxPopoverScreenHeight;
	}

	/**
	 * @param maxPopoverScreenHeight the maxPopoverScreenHeight to set
	 */
	public void setMaxPopoverScreenHeight(int maxPopoverScreenHeight) {
		this.maxPopoverScreenHeight = maxPopoverScreenHeight;
	}

	public void setContentAuthTimeout(int seconds) 
	{
		contentAuthTimeout = seconds;
	}
	public int getContentAuthTimeout() 
	{
		return contentAuthTimeout;
	}
	
	/**
	 * @param sName the screenName to set
	 */
	public void setScreenName(String sName) {
		screenName = sName;
	}
	
	/**
	 * @return the screenName
	 */
	public String getScreenName() {
		return screenName;
	}
	
	/**
	 * @param iconID the screenIconId value to set
	 */
	public void setScreenIconId(int iconID) {
		screenIconId = iconID;
	}
	
	/**
	 * @return the screen icon id
	 */
	public int getScreenIconId() {
		return screenIconId;
	}
	
	/**
	 * 
	 * @return the screen icon resource byte array 
	 */
	public byte[] getScreenIcon()
	{
		return DBConfig.getInstance().getResourceByID(screenIconId);
	}
	
	/**
	 * 
	 * @return the screen icon resource bitmap, leverages a DBConfig cache
	 */
	public Bitmap getScreenIconBitmap()
	{
		return DBConfig.getInstance().getCachedImageResource(screenIconId);
	}
	
	/**
	 * @param orientation the orientation to apply to the screen for the application.
	 */
	public void setOrientationPreference(int orientation)
	{
		orientationPreference = orientation;
	}
	
	/**
	 * @return the approprite preference
	 */
	public int getOrientationPreference(){
		return orientationPreference;
	}
	
	/**
	 * Determine if this Screen is a Form Screen. The Screen Types can be divided into
	 * two separate classes: those that show a form and those that don't.
	 * @return true if this Screen is a Form Screen
	 */
	public boolean isFormScreen()
	{
		return ((screenType == EScreenType.FORM)    || 
				(screenType == EScreenType.ADD)     ||
				(screenType == EScreenType.FIND)    ||
				(screenType == EScreenType.GLOBAL_SEARCH_RESULT));
	}
	
	
    /**
     * @return true if this screen would be a child-type screen (a FORM screen or one
     * 			with a parent entity); note that this does not indicate how the screen is launched.
     */
	public boolean isChildScreen()
	{
		// This uses greater than 0, while getParentEntity treats IDs below 10 as unset. A parent
		// entity ID from 1 to 9 makes this true while getParentEntity returns null.
		return ((screenType == EScreenType.FORM) ||
								(parentEntityID > 0));
	}
	
	/**
	 * @return true if this screen is the device contact adder.
	 */
	public boolean isContactAdder()
	{
		// The adder suffix is checked with endsWith. An alias ending in "_DeviceContactsADD" does
		// not end in "_DeviceContacts", so adder and picker never both match.
		return (screenType == EScreenType.ADD && menuAlias.endsWith("_DeviceContactsADD"));
	}
	
	/**
	 * @return true if this screen is the device contact picker.
	 */
	public boolean isContactPicker()
	{
		return (screenType == EScreenType.ADD && menuAlias.endsWith("_DeviceContacts"));
	}
	
	/**
	 * @return true if this screen is the device contact adder or picker.
	 */
	public boolean isContactScreen()
	{
		// This is true exactly when isContactAdder or isContactPicker is true.
		return (screenType == EScreenType.ADD && 
				(menuAlias.endsWith("_DeviceContacts") || menuAlias.endsWith("_DeviceContactsADD")));
	}
	
	/**
	 * Determine what the id is of the Default search view for this screen.
	 * @return  The id of the default search view.  0 if no default view is found
	 */
	public int getSearchResultViewID()
	{
		// The first view in ViewOrder flagged as a search result wins.
		ArrayConfigCollection<ViewConfig> views = getViews();
		int searchResultViewID = 0;
		if(views != null)
		{
			for(ViewConfig view : views)
			{
				if(view.isSearchResult())
				{
					searchResultViewID = view.getID();
					break;
				}
			}
		}
		else
		{
			searchResultViewID = 0;
		}
		return searchResultViewID;
	}
	
	
	// ----------------------------------------------------------
	//   Composite Screen Support 

	/**
	 * Find the Find screen to make drill-down search work
	 * @return a Screen or null
	 */
	public Screen getFindScreen()
	{
		if(!findInitialized)
		{
			locateFindView();
		}
		return findScreen;
	}
	
	/**
	 * Find the Find view to make drill-down search work
	 * @return a ViewConfig or null
	 */
	public ViewConfig getFindView()
	{
		if(!findInitialized)
		{
			locateFindView();
		}
		return findView;
	}
	
	/**
	 * Find the Find screen and view to make drill-down search work
	 * @return a ScreenAndView or null
	 */
	public ScreenAndView getFindScreenAndView()
	{
		if(!findInitialized)
		{
			locateFindView();
		}
		return findScreenAndView;
	}
	
	/**
	 * Find the Find screen & view's Find field
	 * @return a Control or null
	 */
	public Control getFindField()
	{
		if(!findInitialized)
		{
			locateFindView();
		}
		return findField;
	}
	
	public Screen getGlobalSearchScreen()
	{
		if(!findInitialized)
		{
			locateFindView();
		}
		return globalSearchScreen;
	}
	
	public ViewConfig getGlobalSearchView()
	{
		if(!findInitialized)
		{
			locateFindView();
		}
		return globalSearchView;
	}
	
	public ScreenAndView getGlobalSearchScreenAndView()
	{
		if(!findInitialized)
		{
			locateFindView();
		}
		return globalSearchScreenAndView;
	}
	
	public Control getGlobalSearchField()
	{
		if(!findInitialized)
		{
			locateFindView();
		}
		return globalSearchField;
	}
	
	public boolean isQuickFind()
	{
		if(!findInitialized)
		{
			locateFindView();
		}
		return isQuickFind;
	}
	
	public boolean isQuickFindOrHasQuickFindChild()
	{
		if(!findInitialized)
		{
			locateFindView();
		}
		return (isQuickFind || hasQuickFindChild);
	}

	/**
	 * Recomputes every find and global search result from scratch, clearing them all first so a
	 * second run leaves nothing from the first. LIST and REPORT screens look for their own FIND
	 * target. Every other type borrows the find results of its first direct LIST or REPORT
	 * composite child. Both paths end by setting findInitialized, and nothing in this class clears
	 * it, so the results are computed once per object.
	 */
	protected void locateFindView()
	{
		findScreen = null;
		findView = null;
		findScreenAndView = null;
		findField = null;
		globalSearchScreen = null;
		globalSearchView = null;
		globalSearchScreenAndView = null;
		globalSearchField = null;
		
		isQuickFind = false;
		hasQuickFindChild = false;
		
		EScreenType type = this.getScreenType();
		if((type == EScreenType.LIST) || (type == EScreenType.REPORT))
		{
			// This case is simpler than the case for composite screens. In this case, simply locate the 
			// Menu for the screen that has an Find Screen as its destination, get its ID, and then collect
			// the screen and the view it belongs to
			ArrayConfigCollection<MenuConfig> menus = getMenus();
			// Menus are scanned in MenuItemOrder. A navigation target that is a FIND screen sets
			// findScreen even when it has no views. The scan then goes on, so a later FIND target
			// can replace it. Only a FIND target with at least one view stops the loop.
			for(MenuConfig menuConfig : menus)
			{
				EMenuCommand command = menuConfig.getCommandID();
				if(command == EMenuCommand.COMMAND_NAVIGATION)
				{
					int targetID = menuConfig.getTargetScreenID();
					Screen targetScreen = null;
					try
					{
						targetScreen = DBConfig.getInstance().getScreenConfig(targetID);
					}
					catch (BadConfigException e)
					{
						PyxisLog.e("Pyxis", "Missing screen #" + targetID + " for " + menuConfig);
					}
					if(targetScreen != null)
					{
						// This reuses type for the target screen. Nothing later in this branch
						// reads this screen's own type.
						type = targetScreen.getScreenType();
						if(type == EScreenType.FIND)
						{
							findScreen = targetScreen;
							ArrayConfigCollection<ViewConfig> views = targetScreen.getViews();
							if(views.size() > 0)
							{
								/* 
								 * Since this case obtains the FIND screen & view from a Command,
								 * and since Commands don't specify views, we simply take the first 
								 * (and presumably only) view 
								 */
								findView = views.getItemAt(0);
								findScreenAndView = new ScreenAndView(targetScreen.getID(), findView.getID());								
								// This exits only the menu loop. The find field search below still
								// runs on the chosen view.
								break;  /* Since this is no more than an educated guess, stop looking! */
							}
						}
					}
				}
			}
			if(findView != null)
			{
// The labeled block lets the first control flagged as a find field end the search at once. If no
// control is flagged, findField stays null and isQuickFind stays false here.
outer:			{
					ArrayConfigCollection<Control>controls = findView.getControls();
					for(Control ctrl : controls)
					{
						if(ctrl.isFindField())
						{
							findField = ctrl;
							isQuickFind = true;
							break outer;
						}
					}
				}
			}
			
			// Searching on all fields counts as quick find even when no find view or find field
			// was located.
			if (getLocalSearchMode() == ELocalSearchMode.SEARCH_ON_ALL_FIELDS)
			{
				isQuickFind = true;
			}
			// A list screen's global search target is its own find target, so both sets of getters
			// return the same objects.
			globalSearchScreen = findScreen;
			globalSearchView = findView;
			globalSearchScreenAndView = findScreenAndView;
			globalSearchField = findField;
			
			findInitialized = true;
			return;
		}
				
		// Determine if the current screen contains any composite screens.
		ArrayList<Screen> composites = getCompositeScreens(null);
		Screen subScreen;
		Screen firstListScreen = null;
		for(int i = 0; i < composites.size(); i++)
		{
			subScreen = composites.get(i);
			type = subScreen.getScreenType();
			if((type == EScreenType.LIST) || (type == EScreenType.REPORT))
			{
				// Found a List screen inside this Form screen.
				firstListScreen = subScreen;
				break;
			}
		}
		if(firstListScreen != null)
		{
			// These calls run the child's own locateFindView. The child is a LIST or REPORT
			// screen, so it takes the first branch and does not recurse further.
			globalSearchScreen = firstListScreen.getFindScreen();
			globalSearchView = firstListScreen.getFindView();
			globalSearchScreenAndView = firstListScreen.getFindScreenAndView();
			globalSearchField = firstListScreen.getFindField();
			// This is set whenever a list child exists, even if that child has no find field.
			hasQuickFindChild = true;
		}

		findInitialized = true;
	}

	public EGlobalSearchAppMode getSearchDisplayMode()
	{
		if(!searchInitialized)
		{
			setUpGlobalSearch();
		}
		return searchDisplayMode;
	}
	
	/**
	 * The mode starts as OFF. SHOW_GLOBAL_SEARCH maps to TOP, and every mode other than
	 * APP_DEFAULT stays OFF. The result is cached once per object through searchInitialized.
	 */
	protected void setUpGlobalSearch()
	{
		this.searchDisplayMode = EGlobalSearchAppMode.OFF;
		
		EGlobalSearchScreenMode displayMode = getGlobalSearchMode();
		switch (displayMode)
		{
			case APP_DEFAULT:
				// App property 177 holds the application-wide global search mode
				String code = DBConfig.getInstance().getAppPropertyString(AppProperty.GLOBAL_SEARCH_MODE);
				this.searchDisplayMode = EGlobalSearchAppMode.convert(code);
				break;
			case SHOW_GLOBAL_SEARCH:
				this.searchDisplayMode = EGlobalSearchAppMode.TOP;
				break;
			default:
				this.searchDisplayMode = EGlobalSearchAppMode.OFF;
				break;
		}
		this.searchInitialized = true;
	}
	
	/**
	 * Determine what the next/previous navigation state is for this Screen
	 * @return {@code true} if this screen supports Next/Previous navigation. 
	 */
	public boolean menuHasNextPrevious() 
	{
		// Any menu item with a Next or Previous command is enough. Null items are skipped.
		ArrayConfigCollection<MenuConfig> menus = getMenus();
		MenuConfig menu;
		for(int i = 0; i < menus.size(); i++)
		{
			menu = menus.getItemAt(i);	
			if(menu != null && (menu.getCommandID() == EMenuCommand.COMMAND_NEXT || menu.getCommandID() == EMenuCommand.COMMAND_PREVIOUS))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Determine what the next/previous navigation state is for this Form Screen.  This Next/Previous can
	 * be in the Menu, or in the View.
	 * 
	 * @return {@code true} if this Form Screen supports Next/Previous.
	 */
	public boolean supportsNextPrevious()
	{
		boolean supportsNextPrevious = false;
		
		// Only FORM screens can support Next/Previous. Other types always get false.
		if(screenType == EScreenType.FORM)
		{
			supportsNextPrevious = menuHasNextPrevious();  // Menu can indicated T or F
			
			// ids below 10 select the default view
			ViewConfig view = getViewOrDefault(9);
			ArrayConfigCollection<Control> controls = (view == null) ? null : view.getControls(); 
		
			if(controls != null)
			{
				Control currentControl;
				// The loop condition stops the scan as soon as support is found, so a menu hit
				// skips the control scan entirely.
				for (Iterator<Control> iterator = controls.iterator(); iterator.hasNext()
						&& supportsNextPrevious == false;)
				{
					currentControl = iterator.next();
					if (currentControl != null
							&& (currentControl.getOnClickBehavior() == EMenuCommand.COMMAND_NEXT || currentControl
									.getOnClickBehavior() == EMenuCommand.COMMAND_PREVIOUS))
					{
						supportsNextPrevious = true;
					}
				}
			}
		}

		return supportsNextPrevious;
	}
	
	/**
	 * Determines the Name and ID columns for a given entity in the specified DataTable.
	 * 
	 * This function will return the column names for the ID and NAME columns for this Entity.
	 * If the columns don't exist (i.e. they were not selected by the config?, or we were unable
	 * to locate them for some reason), then we just use the best guess values.
	 * 
	 * @return The to String arrays @{ID, NAME}.
	 */
	public String[] determineEntityColumnNames(DataTable table)
	{
		// These defaults are used independently for the ID and the name. Each is replaced only
		// when the entity names a column and that name is in the table's column list. A null table
		// leaves both defaults.
		String entityID = "EntityID";
		String entityNAME = "EntityName";
		int entityIDColumnIndex = -1;
		int entityNAMEColumnIndex = -1;
		Entity entityConfig = getEntity();
		
		String nameColumnName = (entityConfig == null) ? null : entityConfig.getNameColumn();
		if(nameColumnName != null && table != null)
		{
			entityNAMEColumnIndex = table.getColumnNames().indexOf(nameColumnName);
		}
		String pkColumnName =  (entityConfig == null) ? null : entityConfig.getPrimaryColumn();
		if(pkColumnName != null && table != null)
		{
			entityIDColumnIndex = table.getColumnNames().indexOf(pkColumnName);
		}
		
		if(pkColumnName != null && entityIDColumnIndex >= 0)
		{
			entityID = table.getColumn(entityIDColumnIndex).getName();
		}
		if(nameColumnName != null && entityNAMEColumnIndex >= 0)
		{
			entityNAME = table.getColumn(entityNAMEColumnIndex).getName();
		}
		return new String[]{entityID, entityNAME};
	}
	
	
	


	/**
	 * @return An ArrayList contains Field which are required for this screen and all its composite screens
	 */
	
	public ArrayList<String> getAllCompositeRequiredFields () 
	{
		// Screens whose data behavior is any prefill mode contribute no required fields, and
		// neither do their composites. Each composite's own list is merged in with duplicates
		// dropped, so a field required by several screens appears once.
		if (getDataBehavior() == EDataBehavior.PREFILL || getDataBehavior() == EDataBehavior.PREFILL_AND_REFRESH 
				|| getDataBehavior() == EDataBehavior.PREFILL_AND_LOCAL)
		{
			return null;
		}
		ArrayList<String> result = (getRequiredFields () == null) ? null : new ArrayList<String>(getRequiredFields ());
		if (result == null) 
		{
			result = new ArrayList<String>();
		}
		ArrayList<Screen> compositeScreens = getAllCompositeScreens(null);
		
		
		
		for (int ii = 0; ii < compositeScreens.size(); ii++)
		{
			Screen currentScreen = compositeScreens.get(ii);
			
			if(currentScreen != null)
			{
				ArrayList<String> requireFieldScratch = currentScreen.getAllCompositeRequiredFields();
				if(requireFieldScratch != null)
				{
					for(int jj = 0 ; jj < requireFieldScratch.size(); jj++)
					{
						if (!result.contains(requireFieldScratch.get(jj)))
						{
							result.add(requireFieldScratch.get(jj));
						}
					}
				}
			}
		}
		
		return result;
	}
	
	private ArrayList<String> mRequiredFields = null ; 
	
	/**
	 * @return An ArrayList contains Field which are required for this screen
	 */
	
	public ArrayList<String> getRequiredFields () 
	{
		// A computed list is cached in mRequiredFields. The prefill case returns null without
		// caching, so it is checked again on every call.
		if (this.mRequiredFields != null)
		{
			return mRequiredFields;
		}
		else if (dataBehavior == EDataBehavior.PREFILL || dataBehavior == EDataBehavior.PREFILL_AND_REFRESH
				|| dataBehavior == EDataBehavior.PREFILL_AND_LOCAL)
		{
			this.mRequiredFields = null;
			return null;
		}
		
		String targetPkField = null;
		String targetNameField = null;
		String targetParentPkField =  null;
		String targetParentNameField =  null;
		
		if (this.getEntity() != null)
		{
			targetPkField = this.getEntity().getPrimaryColumn();
			targetNameField = this.getEntity().getNameColumn();
		}
		
		if (this.getParentEntity() != null)
		{
			targetParentPkField = this.getParentEntity().getPrimaryColumn();
			targetParentNameField = this.getParentEntity().getNameColumn(); 
		}
		// This is only the initial capacity. For example, a FORM with a parent entity and two
		// additional columns starts at 1 + 1 + 2 = 4, although up to six entries can be added.
		int mayHaveSize = ( this.screenType == EScreenType.FORM  ? 1 :   0 );
		mayHaveSize += ( (this.getParentEntity() != null )  ? 1 :   0 );
		mayHaveSize += (this.additionalColumnID == null  ? 0 : this.additionalColumnID.length );
		this.mRequiredFields = new ArrayList<String>(mayHaveSize);
		
		// Fields are added in this order: entity columns for FORM screens, then parent entity
		// columns, then the additional column IDs. Duplicates are skipped throughout. Null or
		// empty entity column names are skipped, but additional column IDs are added as they are.
		if ( this.screenType == EScreenType.FORM )
		{
			if ( targetPkField != null && targetPkField.length() > 0  && !this.mRequiredFields.contains(targetPkField))
			{
				this.mRequiredFields.add(targetPkField);
			}
			if ( targetNameField != null && targetNameField.length() > 0  && !this.mRequiredFields.contains(targetNameField))
			{
				this.mRequiredFields.add(targetNameField);
			}
		}
		
		if ( this.getParentEntity() != null )
		{
			if ( targetParentPkField != null && targetParentPkField.length() > 0 && !this.mRequiredFields.contains(targetParentPkField))
			{
				this.mRequiredFields.add(targetParentPkField);
			}
			if ( targetParentNameField != null && targetParentNameField.length() > 0  && !this.mRequiredFields.contains(targetParentNameField))
			{
				this.mRequiredFields.add(targetParentNameField);
			}
		}
		
		if ((this.additionalColumnID != null) && (this.additionalColumnID.length > 0))
		{
			for (int i = 0; i< this.additionalColumnID.length; i++)
			{
				if(! this.mRequiredFields.contains(this.additionalColumnID[i]) )
				{
					this.mRequiredFields.add(this.additionalColumnID[i]);
				}
			}
		}
		return mRequiredFields;
	}
	
	// ----------------------------------------------------------
	//   Composite Screen Support 
	
	/**
	 * Method similar to  {@code getCompositeScreens()}, buth this method will recursively
	 * check any composite screens found.  Any screen found is added to the passed in list.
	 */
	public ArrayList<Screen> getAllCompositeScreens(ArrayList<Screen> screens)
	{
		// Walks depth-first, adding each container's screen before that screen's own children.
		// There is no visited set. A screen reached through two containers is listed twice, and
		// container screens are assumed to form no cycle. Screens that fail to load are logged and
		// skipped.
		if(screens == null)
		{
			screens = new ArrayList<Screen>();
		}
		// ids below 10 select the default view
		ViewConfig view = getViewOrDefault(9);
		if(view != null)
		{
			DBConfig dbc = DBConfig.getInstance();
			ArrayConfigCollection<Control> controls = view.getControls(); 
			
			for (int i = 0; i < controls.size(); i++)
			{
				Control ctrl = controls.getItemAt(i);
				if((ctrl.getType() == EControlType.SCREEN_CONTAINER))
				{
					Screen subScreen = null;
					try
					{
						subScreen = dbc.getScreenConfig(ctrl.getLaunchScreenID());
					}
					catch (BadConfigException e)
					{
						PyxisLog.e("Pyxis", "Missing screen #" + ctrl.getLaunchScreenID());
					}
					if(subScreen != null)
					{
						screens.add(subScreen);
						subScreen.getAllCompositeScreens(screens);
					}
				}
			}
		}
		return screens;
	}
	
	/**
	 * Collects only the direct SCREEN_CONTAINER children of the default view, appending them to
	 * the given list or to a new one when null is passed.
	 */
	public ArrayList<Screen> getCompositeScreens(ArrayList<Screen> screens)
	{
		if(screens == null)
		{
			screens = new ArrayList<Screen>();
		}
		// ids below 10 select the default view
		ViewConfig view = getViewOrDefault(9);
		if(view != null)
		{
			DBConfig dbc = DBConfig.getInstance();
			ArrayConfigCollection<Control> controls = view.getControls(); 
			
			for (int i = 0; i < controls.size(); i++)
			{
				Control ctrl = controls.getItemAt(i);
				if((ctrl.getType() == EControlType.SCREEN_CONTAINER))
				{
					Screen subScreen = null;
					try
					{
						subScreen = dbc.getScreenConfig(ctrl.getLaunchScreenID());
					}
					catch (BadConfigException e)
					{
						PyxisLog.e("Pyxis", "Missing screen #" + ctrl.getLaunchScreenID());
					}
					if(subScreen != null)
					{
						screens.add(subScreen);
					}
				}
			}
		}
		return screens;
	}
	
	@Override
	public String toString() {
		// Prints the menu alias, which is an empty string rather than null after populate.
		return String.format("Screen #%d (%s)", this.getID(), this.getMenuAlias());
	}

	@Override
	public void populate(Cursor configCursor) throws BadConfigException
	{
		String sValue;
		// The checks run from the oldest threshold upward, so the message names the oldest version
		// the cursor falls short of. For example, 50 columns passes the 48 check but fails the 56
		// check, giving the pre-7.2 message. Any count below 57 throws before a single field is
		// set.
		int cursorSize = configCursor.getColumnCount();
		
		if (cursorSize < minScreenColumnsFor70)
		{
			String msg = "Screen with fewer than " + minScreenColumnsFor70 + " columns; is this a pre-7.0 config?";
			PyxisLog.e("Pyxis", "Bad ScreenConfig: " + msg );
			throw new BadConfigException(msg);
		}
		if (cursorSize < minScreenColumnsFor72)
		{
			String msg = "Screen with fewer than " + minScreenColumnsFor72 + " columns; is this a pre-7.2 config?";
			PyxisLog.e("Pyxis", "Bad ScreenConfig: " + msg );
			throw new BadConfigException(msg);
		}
		if (cursorSize < minScreenColumnsFor73)
		{
			String msg = "Screen with fewer than " + minScreenColumnsFor73 + " columns; is this a pre-7.3 config?";
			PyxisLog.e("Pyxis", "Bad ScreenConfig: " + msg );
			throw new BadConfigException(msg);
		}
		// The RotationLock column is what fills the orientation preference.
		int intValue = Utilities.getColumnIntValue(configCursor, rotationLockName);
		this.setOrientationPreference(intValue);
		sValue = Utilities.getColumnStringValue(configCursor, addToRecentStackName);
		this.setAddToRecentStack(getBoolean(sValue));
		intValue = Utilities.getColumnIntValue(configCursor, popoverScreenWidthName);
		this.setPopoverScreenWidth(intValue);
		intValue = Utilities.getColumnIntValue(configCursor, maxPopoverScreenHeightName);
		this.setMaxPopoverScreenHeight(intValue);
		intValue = Utilities.getColumnIntValue(configCursor, authTimeoutName);
		this.setContentAuthTimeout(intValue);
		
		sValue = Utilities.getColumnStringValue(configCursor, screenNameName);
		this.setScreenName(sValue);
		intValue = Utilities.getColumnIntValue(configCursor, menuItemImageIDName);
		this.setScreenIconId(intValue);
		
		// On configs that are not packaged, userGroupID stays null.
		if (DBConfig.getInstance().isPackagedConfig()) 
		{
			sValue = Utilities.getColumnStringValue(configCursor, userGroupIDName);
			this.setUserGroupID(sValue);
		}
		
		sValue = Utilities.getColumnStringValue(configCursor, screenTypeName);
		this.setScreenType(sValue);
		
		intValue = Utilities.getColumnIntValue(configCursor, entityIDName);
		this.setEntityID(intValue);
		
		intValue = Utilities.getColumnIntValue(configCursor, parentEntityIDName);
		this.setParentEntityID(intValue);
		
		sValue = Utilities.getColumnStringValue(configCursor, alternateRowColorsName);
		this.setAlternateRowColors(getBoolean(sValue));
		sValue = Utilities.getColumnStringValue(configCursor, batchDownloadName);
		this.setBatchDownload(getBoolean(sValue));
		intValue = Utilities.getColumnIntValue(configCursor, cacheAgeName);
		this.setCacheAge(intValue);
		intValue = Utilities.getColumnIntValue(configCursor, cacheDepthName);
		this.setCacheDepth(intValue);
		sValue = Utilities.getColumnStringValue(configCursor, cacheRefreshName);
		this.setCacheRefresh(getBoolean(sValue));
		sValue = Utilities.getColumnStringValue(configCursor, comparePrefillModeName);
		this.setComparePrefillMode(sValue);
		sValue = Utilities.getColumnStringValue(configCursor, displayQuickFindName);
		this.setDisplayQuickFind(getBoolean(sValue));
		sValue = Utilities.getColumnStringValue(configCursor, findAcrossTerritoriesName);
		this.setFindAcrossTerritories(getBoolean(sValue));
		sValue = Utilities.getColumnStringValue(configCursor, groupListLabelName);
		this.setGroupListLabel(sValue);
		sValue = Utilities.getColumnStringValue(configCursor, horizontalIndicatorsName);
		this.setHorizontalIndicators(getBoolean(sValue));
		sValue = Utilities.getColumnStringValue(configCursor, quickFindLabelName);
		this.setQuickFindLabel(sValue);

		sValue = Utilities.getColumnStringValue(configCursor, dataBehaviorName);
		this.setDataBehavior(sValue);
		sValue = Utilities.getColumnStringValue(configCursor, findBehaviorName);
		this.setFindBehavior(getBoolean(sValue));

		intValue = Utilities.getColumnIntValue(configCursor, startupLoadName);
		this.setStartupLoad(intValue);
		sValue = Utilities.getColumnStringValue(configCursor, verticalIndicatorName);
		this.setVerticalIndicator(getBoolean(sValue));
		sValue = Utilities.getColumnStringValue(configCursor, viewDropDownModeName);
		this.setViewDropDownMode(sValue);
		sValue = Utilities.getColumnStringValue(configCursor, viewListLabelName);
		this.setViewListLabel(sValue);
		sValue = Utilities.getColumnStringValue(configCursor, additionalColumnIDName);
		this.setAdditionalColumnID(sValue);

		sValue = Utilities.getColumnStringValue(configCursor, groupDropDownModeName);
		this.setGroupDropdownMode(sValue);
		sValue = Utilities.getColumnStringValue(configCursor, menuAliasName);
		this.setMenuAlias(sValue);
		sValue = Utilities.getColumnStringValue(configCursor, persistCacheName);
		this.setPersistCache(getBoolean(sValue));

		sValue = Utilities.getColumnStringValue(configCursor, graphicalNavBarModeName);
		this.setGraphicalNavBarMode(sValue);
		sValue = Utilities.getColumnStringValue(configCursor, hideTitleBarName);
		this.setHideTitlebar(getBoolean(sValue));
		sValue = Utilities.getColumnStringValue(configCursor, showEntityIconName);
		this.setShowEntityIcon(getBoolean(sValue));
		intValue = Utilities.getColumnIntValue(configCursor, titleStyleIDName);
		this.setTitleStyleID(intValue);
		intValue = Utilities.getColumnIntValue(configCursor, statusStyleIDName);
		this.setStatusStyleID(intValue);
		sValue = Utilities.getColumnStringValue(configCursor, addToBackStackName);
		this.setAddToBackStack(getBoolean(sValue));
		sValue = Utilities.getColumnStringValue(configCursor, localSearchModeName);
		this.setLocalSearchMode(sValue);
		sValue = Utilities.getColumnStringValue(configCursor, displayAsPopupName);
		this.setDisplayAsPopup(getBoolean(sValue));
		sValue = Utilities.getColumnStringValue(configCursor, editModeName);
		this.setEditMode(sValue);
		sValue = Utilities.getColumnStringValue(configCursor, isStartupScreenName);
		this.setIsStartupScreen(getBoolean(sValue));
		intValue = Utilities.getColumnIntValue(configCursor, screenStyleIDName);
		this.setScreenStyleID(intValue);
		sValue = Utilities.getColumnStringValue(configCursor, enableSaveUnconditionallyName);
		this.setEnableSaveUnconditionally(getBoolean(sValue));
		sValue = Utilities.getColumnStringValue(configCursor, globalSearchModeName);
		this.setGlobalSearchMode(sValue);
		sValue = Utilities.getColumnStringValue(configCursor, isAuthenticationScreenName);
		this.setIsAuthenticationScreen(getBoolean(sValue));
		intValue = Utilities.getColumnIntValue(configCursor, authenticationScreenIDName);
		this.setAuthenticationScreenID(intValue);
		intValue = Utilities.getColumnIntValue(configCursor, viewSelectorStyleIDName);
		this.setViewSelectorStyleID(intValue);
		sValue = Utilities.getColumnStringValue(configCursor, showViewDropDownOnAlternateName);
		this.setShowViewDropDownOnAlternate(getBoolean(sValue));
		sValue = Utilities.getColumnStringValue(configCursor, showGlobalSearchOnAlternateName);
		this.setShowGlobalSearchOnAlternate(getBoolean(sValue));
		sValue = Utilities.getColumnStringValue(configCursor, showQuickFindOnAlternateName);
		this.setShowQuickFindOnAlternate(getBoolean(sValue));
		intValue = Utilities.getColumnIntValue(configCursor, portraitBackgroundImageIDName);
		this.setPotraitBackgroundImageID(intValue);
		intValue = Utilities.getColumnIntValue(configCursor, landscapeBackgroundImageIDName);
		this.setLandscapeBackgroundImageID(intValue);
		sValue = Utilities.getColumnStringValue(configCursor, backgroundImageModeName);
		this.setBackgroundImageMode(sValue);
		sValue = Utilities.getColumnStringValue(configCursor, showRowCountName);
		this.setShowRowCount(getBoolean(sValue));
		
	}
}
