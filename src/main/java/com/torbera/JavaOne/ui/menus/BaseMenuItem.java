package com.torbera.JavaOne.ui.menus;

import android.graphics.Bitmap;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.Entity;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.DataTableColumn;
import com.torbera.JavaOne.datatable.DataTableRow;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.ui.FormFactory;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.views.IFindResultsView;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

/**
 *
 * This is the base implementation of a menu item. Each menu item will be
 * render in the menu of the app user interface and will be able to do
 * something when the user does some type of gesture with the menu item.
 *
 * The {@link #run()} method is called when the user invokes the menu item.
 */


public abstract class BaseMenuItem
{
    protected Bitmap menuItemImageBitmap;

    /**
     * Stays null when the two-argument constructor is used, so setupMenuItem and setFieldValue
     * check it before touching the activity.
     */
    protected final BaseActivity mActivity;
    protected final Enums.EMenuCommand mCommand;
    protected String mTitle = "";
    protected String mControlData;
    protected int mColumnIndex;
    protected String mMenuAlias;
    protected String mFieldValue;

    protected IContextValues mContextValues;

    protected Screen targetScreenConfig;
    /**
     * Zero means no target; getTargetScreenConfig only looks up IDs above zero.
     */
    protected int targetScreenID = 0;
    protected int targetViewID = 0;
    protected int targetScreenHostID = 0;

    protected boolean shouldNavigate = true;

    protected char hotKey = '\0';
    protected Enums.EGestureType gesture = Enums.EGestureType.NONE;

    // precomputed meta data
    protected boolean navValid = false;
    /**
     * Set by setupMenuItem. True means the target screen reads data (a primary key or filter
     * fields) to fill itself.
     */
    protected boolean dataNeeded = false;

    /**
     * Does not run setupMenuItem, so navValid and dataNeeded stay false until a caller runs it.
     */
    public BaseMenuItem(Enums.EMenuCommand command, String title)
    {
        mActivity = null;
        mCommand = command;
        mTitle = title;
    }

    public BaseMenuItem(Enums.EMenuCommand command, String title, BaseActivity activity)
    {
        mActivity = activity;
        mCommand = command;
        mTitle = title;
    }

    /**
     * setupMenuItem runs before any setter and before subclass field initialisers. It therefore
     * sees targetScreenID 0 and a null mControlData, and the item must be set up again once these
     * are assigned.
     */
    public BaseMenuItem(Enums.EMenuCommand command, String title, BaseActivity activity, IContextValues values)
    {
        mActivity = activity;
        mCommand = command;
        // The title goes in first because setupAlias reads mTitle.
        this.setTitle(title);
        this.setupMenuItem(values);
    }

    public Enums.EMenuCommand getCommand()
    {
        return mCommand;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public String getControlData()
    {
        return mControlData;
    }

    public void setControlData(String value)
    {
        mControlData = value;
    }

    public int getColumnIndex()
    {
        return mColumnIndex;
    }

    public void setColumnIndex(int columnIndex) {
		mColumnIndex = columnIndex;
	}

    public String getAlias()
    {
    	return mMenuAlias;
    }

    /** field value is the string used by the specific menu item for its actual
    * action.
    */
    public String getFieldValue()
    {
        return mFieldValue;
    }

    public Screen getTargetScreenConfig()
    {
        // The config is cached once found. A later setTargetScreenID does not clear it, so the
        // cached screen wins over the new ID.
        if (targetScreenConfig == null && this.getTargetScreenID() > 0) {
            targetScreenConfig = DBConfig.getInstance().getScreenConfig(this.getTargetScreenID());
        }
        return targetScreenConfig;
    }

    public int getTargetScreenID() {
        return targetScreenID;
    }

    public void setTargetScreenID(int screenID) {
        targetScreenID = screenID;
    }

    public int getTargetViewID() {
        return targetViewID;
    }

    public void setTargetViewID(int viewID) {
        targetViewID = viewID;
    }

    public char getHotKey()
    {
        return hotKey;
    }

    public void setHotKey(char value)
    {
        hotKey = value;
    }

    public Enums.EGestureType getGesture()
    {
        return gesture;
    }

    public void setGesture(Enums.EGestureType value)
    {
        gesture = value;
    }

    /**
    * After calling {@link #setupMenuItem(IContextValues)}, this will let you know if this menu item points to a valid
    * target screen.
    */
    public boolean isNavigationValid() {
        return navValid;
    }

    /**
    * After calling {@link #setupMenuItem(IContextValues)}, this will let you know if this menu item points to a valid
    * target screen, and whether or not if it can get any data for the target screens fields/tables.
    */
    public boolean isDataNeeded() {
        return dataNeeded;
    }

    /**
     * Recomputes navValid and dataNeeded from the target screen and the given values. Both are
     * reset first, so every early return leaves the item not navigable. An early return, or an
     * unsupported screen, skips the updates at the end, so the context values, field value and
     * alias keep what an earlier call set.
     */
    public void setupMenuItem(IContextValues values)
    {
        this.dataNeeded = false;
        this.navValid = false;
        // only support menu items when it points to supported screens.
        if (FormFactory.isSupportedScreen(this.getTargetScreenID())) {
            Screen targetScreen = getTargetScreenConfig();
            if (targetScreen != null) {
                // check the root activity if it did the find required for the menu item landing screen
                if (targetScreen.getFindBehavior() && targetScreen.getScreenType() == Enums.EScreenType.ADD) {
                	if (mActivity == null){
    					this.navValid = false;
                		return;
                	}
                    if (!(mActivity.getRootBaseView() instanceof IFindResultsView)){
                		//current view is not a result list view
                		this.navValid = false;
                		return;
                    }
                    //check result view docked if not infer current view is the result view.
                    IFindResultsView findRes = mActivity.getRootBaseView();
                    Screen currScreen = mActivity.getScreenConfig();
                    // The screen's own search result view is checked first; without one, the
                    // current view is taken as the results view.
                    int viewId = currScreen.getSearchResultViewID();
                    if (viewId<=0) viewId = mActivity.getRootBaseView().getCurrentViewID(); //if no results view in this screen, current view must be result view.

                    if (!findRes.wasFindPerformed(viewId))
                    {
                        this.navValid = false;
                        return;
                    }
                }

                // The key comes from the parent entity's column for non-FORM screens that have a
                // parent, else from the target entity's column. With no values, an ADD screen with
                // a parent asks the parent activity for it.
                String primaryKey = null;
                Entity targetEnt = targetScreen.getEntity();
                Entity parentEnt = targetScreen.getParentEntity();
                if (values != null) {
                    if (parentEnt != null && targetScreen.getScreenType() != Enums.EScreenType.FORM) {
                        primaryKey = values.getValue(parentEnt.getPrimaryColumn());
                    } else if (targetEnt != null) {
                        primaryKey = values.getValue(targetEnt.getPrimaryColumn());
                    }
                } else if (targetScreen.getScreenType() == Enums.EScreenType.ADD && parentEnt != null) {
                    String key = parentEnt.getPrimaryColumn();
                    primaryKey = ScreenFlowManager.getInstance().getCurrentActivity().getValueFromParent(key);
                    if (primaryKey != null) {
                        // load a one-row DataTable holding the primary key so it can be used as "values"
                        DataTable dt = new DataTable();
                        DataTableColumn pkColumn = dt.newColumn();
                        pkColumn.setName(key);
                        DataTableRow row = dt.newRow();
                        row.setValue(key, primaryKey);
                        values = row;
                    }
                }
                if (this.mControlData != null && this.mControlData.length() > 0) {
                    // control data takes precedence as the primary key
                    primaryKey = this.mControlData;
                }
                // With no key, a FORM screen whose entity has a primary column is rejected unless
                // this is a find command. Any screen with a parent entity is also rejected, by the
                // two branches below taken together. In every case dataNeeded is set, marking that
                // data, not configuration, is missing.
                if (primaryKey == null || primaryKey.length() == 0) {
                    if (targetScreen.getScreenType() == Enums.EScreenType.FORM) {
                        String targetPK = targetEnt.getPrimaryColumn();
                        if (targetPK != null && targetPK.length() > 0 && mCommand!=Enums.EMenuCommand.COMMAND_FIND) {
                            PyxisLog.d("PyxisMenus", "Does not have required primary key: " + primaryKey + " for item: " + this);
                            this.dataNeeded = true;
                            this.navValid = false;
                            return;
                        }
                    }
                    if (parentEnt != null  && targetScreen.getScreenType() != Enums.EScreenType.ADD) {
                        PyxisLog.d("PyxisMenus", "Does not have required primary key: " + primaryKey + " for item: " + this);
                        this.dataNeeded = true;
                        this.navValid = false;
                        return;
                    } else if (targetScreen.getScreenType() == Enums.EScreenType.ADD && parentEnt != null) {
                        PyxisLog.d("PyxisMenus", "Does not have required primary key: " + primaryKey + " for item: " + this);
                        this.dataNeeded = true;
                        this.navValid = false;
                        return;
                    }
                } else {
                    this.dataNeeded = true;
                }

                // Filter fields need context values, or a single field that control data alone can
                // fill. The first field takes mControlData when set and the rest come from values.
                // Example: fields {A, B} with control data "7" give A = "7" and B =
                // values.getValue("B").
                String[] filterFields = targetScreen.getAdditionalColumnID();
                if (filterFields != null && filterFields.length > 0) {
                    this.dataNeeded = true;
                    boolean canNavigate = false;
                    if (values != null) {
                        canNavigate = true;
                    } else if (filterFields.length == 1 && mControlData != null) {
                        canNavigate = true;
                    }
                    if (!canNavigate) {
                        PyxisLog.d("PyxisMenus", "Does not have any data for the required filter fields for item: " + this);
                        this.navValid = false;
                        return;
                    }
                    for (int i=0; i<filterFields.length; i++) {
                        String data;
                        if (i == 0 && mControlData != null) {
                            data = mControlData;
                        } else {
                            data = values.getValue(filterFields[i]);
                        }
                        if (data == null || data.length() == 0) {
                            PyxisLog.d("PyxisMenus", "Does not have required filter field: " + filterFields[i] + " for item: " + this);
                            this.navValid = false;
                            return;
                        }
                    }
                }

                // this menu item is probably valid
                this.navValid = true;
            } else {
                // The target ID passed the support check but has no screen config.
                this.dataNeeded = false;
                this.navValid = false;
            }

            // This may be the one-row table built above rather than the caller's values.
            mContextValues = values;

            setFieldValue(values);
            setMenuAlias(values);
        }
    }

    /**
     * Control data wins. Otherwise the value at mColumnIndex is used when 0 <= index <
     * getValueCount(); if that is empty, the root view's default for that column is used. An index
     * of -1 skips the lookup.
     */
    protected void setFieldValue(IContextValues values)
    {
        mFieldValue = mControlData;
        if ((mFieldValue == null || mFieldValue.length()<1) && values!=null && mColumnIndex>-1 && mColumnIndex<values.getValueCount()) {
            mFieldValue = values.getValue(mColumnIndex);
            if ((mFieldValue==null || mFieldValue.length()<1) && mActivity!=null) {
                String columnName = values.getColumnName(mColumnIndex);
                mFieldValue = mActivity.getRootBaseView().getDefaultValues().get(columnName);
            }
        }
    }

    protected void setMenuAlias(IContextValues values)
    {
        // Cleared first so setupAlias derives a fresh alias rather than keeping the previous one.
        mMenuAlias = null;
        String menuTitle = setupAlias(); // call the method that can be overridden
        if (menuTitle != null && menuTitle.length() > 0) {
            // The macros are expanded over the string setupAlias returned.
            mMenuAlias = Utilities.replaceMacros(menuTitle, values, mColumnIndex, mControlData);
        }
    }

    /**
    * Setup the menu alias. Called in the constructor. Override this to change the
    * manner in which you create your menu alias. Sometimes you might want to use some menu alias
    * format to create menu items without any resources.
    */
    public String setupAlias()
    {
        if (mMenuAlias != null && mMenuAlias.length() > 0) {
        } else if (mTitle == null) {
            Screen screenConfig = getTargetScreenConfig();
            if (screenConfig != null) {
                if (targetViewID != 0 && getCommand() == Enums.EMenuCommand.COMMAND_NAVIGATION) {
                    // use the view's name if this screen has the same view more than once
                    ViewConfig viewConfig = screenConfig.getView(this.getTargetViewID());
                    if (viewConfig != null) {
                        mMenuAlias = viewConfig.getDisplayName();
                    }
                } else {
                    mMenuAlias = screenConfig.getMenuAlias();
                }
            } else {
                mMenuAlias = "";
            }
        } else {
            mMenuAlias = mTitle;
        }
        return mMenuAlias;
    }

    public abstract void run();

    public String toString()
    {
        // Null until setupMenuItem has produced an alias.
        return mMenuAlias;
    }

    public void setNavigationInvalid() {
        navValid = false;
    }

    public void setMenuItemImageBitmap(Bitmap bitmap){
        // A null bitmap is ignored and the previous image is kept.
        if (bitmap != null) this.menuItemImageBitmap = bitmap;
    }

    public Bitmap getMenuItemImageBitmap(){
        return this.menuItemImageBitmap;
    }

    public void setupMenuIcon(){

    }

    public void setTargetScreenHostID(int targetScreenHostID) {
        this.targetScreenHostID = targetScreenHostID;
    }

    public void setShouldNavigate(boolean shouldNavigate){
        this.shouldNavigate = shouldNavigate;
    }
}
