/*
 * Holds one menu item's configuration, read from a database cursor row by populate and exposed
 * through getters. populate reads each column by name and passes it through a setter, so the
 * conversions live in the setters. The command number becomes an enum, falling back to
 * COMMAND_NONE. The gesture text becomes an enum, and the hot-key and default-flag text pass
 * through helpers inherited from ConfigBase. The image is kept only as a resource ID and is
 * fetched from the DBConfig singleton on each request.
 */
package com.torbera.JavaOne.configobjects;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.annotations.ConfigSection;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

@ConfigSection(name="MenuConfig", primaryKey="CommandID")
public class MenuConfig extends ConfigBase 
{

	private static final long serialVersionUID = 8885759912226632153L;
	/**
	 * Column names read by populate; each must match a column in the menu config row.
	 */
	private static final String screenIDName="ScreenID";
	private static final String commandIDName="CommandID";
	private static final String menuAliasName="MenuAlias";
	private static final String targetScreenIDName="TargetScreenID";
	private static final String targetViewIDName="TargetViewID";
	private static final String hotKeyName="HotKey";
	private static final String isDefaultName="IsDefault";
	private static final String gestureName="Gesture";
	private static final String menuImageIDName="MenuItemImageID";
	private static final String menuItemOrderName = "MenuItemOrder";
	private static final String transitionStyleName="TransitionStyle";

	private int ScreenID;
	private Enums.EMenuCommand CommandID;
	private String MenuAlias;
	private int TargetScreenID;
	private int TargetViewID;
	private char HotKey;
	private boolean Default;
	private Enums.EGestureType Gesture;
	private int MenuItemImageID;
	private int menuItemOrder;
	
	/**
	 * The ID given here is what getID reports, which toString prints.
	 */
	public MenuConfig(int configID) 
	{
		super(configID);
	}

	/**
	 * @return the screenID
	 */
	public int getScreenID() {
		return ScreenID;
	}

	/**
	 * @param screenID the screenID to set
	 */
	public void setScreenID(int screenID) {
		ScreenID = screenID;
	}

	/**
	 * @return the commandID
	 */
	public Enums.EMenuCommand getCommandID() 
	{
		return CommandID;
	}

	/**
	 * @param commandID the commandID to set
	 */
	public void setCommandID(int commandID) 
	{
		// An unknown command number makes convert throw IllegalArgumentException. The item is then
		// logged and kept as COMMAND_NONE instead of failing the whole load.
		try 
		{
			this.CommandID = Enums.EMenuCommand.convert(commandID);
		} catch (IllegalArgumentException e) 
		{
			PyxisLog.e("PyxisMenus","Error creating menu, setting to none"+e.getMessage());
			this.CommandID = Enums.EMenuCommand.COMMAND_NONE;
		}
	}

	/**
	 * @return the menuAlias
	 */
	public String getMenuAlias() {
		return MenuAlias;
	}
	
	/**
	 * @param menuAlias the menuAlias to set
	 */
	public void setMenuAlias(String menuAlias) {
		MenuAlias = menuAlias;
	}

	/**
	 * @return the targetScreenID
	 */
	public int getTargetScreenID() {
		return TargetScreenID;
	}

	/**
	 * @param targetScreenID the targetScreenID to set
	 */
	public void setTargetScreenID(int targetScreenID) {
		TargetScreenID = targetScreenID;
	}

	/**
	 * @return the targetViewID
	 */
	public int getTargetViewID() {
		return TargetViewID;
	}

	/**
	 * @param targetViewID the targetViewID to set
	 */
	public void setTargetViewID(int targetViewID) {
		TargetViewID = targetViewID;
	}

	/**
	 * @return the hotKey
	 */
	public char getHotKey() {
		return HotKey;
	}

	/**
	 * @param hotKey the hotKey to set
	 */
	public void setHotKey(char hotKey) {
		HotKey = hotKey;
	}

	/**
	 * @return the default
	 */
	public boolean isDefault() {
		return Default;
	}

	/**
	 * @param isDefault the default to set
	 */
	public void setDefault(boolean isDefault) {
		Default = isDefault;
	}

	/**
	 * @return the gesture
	 */
	public Enums.EGestureType getGesture() {
		return Gesture;
	}

	/**
	 * @param gesture the gesture to set
	 */
	public void setGesture(String gesture) {
		Gesture = Enums.EGestureType.convert(gesture);
	}

	/**
	 * @return the menuItemImage
	 */
	public byte[] getMenuItemImage() {
		// Not cached here: each call asks DBConfig for the resource bytes by MenuItemImageID.
		return DBConfig.getInstance().getResourceByID(MenuItemImageID);
	}

	/**
	 * @return the menuItemImage as a bitmap
	 */
	public Bitmap getMenuItemImageBitmap() {
		// Unlike getMenuItemImage, this goes through DBConfig's cached image lookup and returns a
		// Bitmap.
		return DBConfig.getInstance().getCachedImageResource(MenuItemImageID);
	}
	
	/**
	 * @param menuItemImageID the menuItemImageID to set
	 */
	public void setMenuItemImageID(int menuItemImageID) {
		MenuItemImageID = menuItemImageID;
	}

	/**
	 * @return the menuItemOrder
	 */
	public int getMenuItemOrder() {
		return menuItemOrder;
	}

	/**
	 * @param value the menuItemOrder to set
	 */
	public void setMenuItemOrder(int value) {
		this.menuItemOrder = value;
	}

	@Override
	public String toString()
	{
		// For ID 5 on screen 2 with alias File this gives "Menu #5 on Screen #2 (File)".
		return String.format("Menu #%d on Screen #%d (%s)", getID(),getScreenID(), getMenuAlias());
	}

	@Override
	public void populate(Cursor configCursor) throws BadConfigException 
	{
		// Rows with fewer than 9 columns are logged and rejected with BadConfigException before
		// any field is set, so a rejected object keeps its prior values.
		if(configCursor.getColumnCount()<9)
		{
			PyxisLog.e("Pyxis", "Bad config trying to populate the menu config");
			throw new BadConfigException("Menu with fewer than 9 columns");
		}
		
        // Each value is read using the column-name constants above and routed through its setter,
        // so that setter's conversion applies.
        setScreenID(Utilities.getColumnIntValue(configCursor, screenIDName));
        setCommandID(Utilities.getColumnIntValue(configCursor, commandIDName));
        setMenuAlias(Utilities.getColumnStringValue(configCursor, menuAliasName));
        setTargetScreenID(Utilities.getColumnIntValue(configCursor, targetScreenIDName));
        setTargetViewID(Utilities.getColumnIntValue(configCursor, targetViewIDName));
        // The hot-key and default columns arrive as text and are converted by ConfigBase's getChar
        // and getBoolean.
        setHotKey(getChar(Utilities.getColumnStringValue(configCursor, hotKeyName)));
        setDefault(getBoolean(Utilities.getColumnStringValue(configCursor, isDefaultName)));
        setGesture(Utilities.getColumnStringValue(configCursor, gestureName));
        setMenuItemImageID(Utilities.getColumnIntValue(configCursor, menuImageIDName));
        setMenuItemOrder(Utilities.getColumnIntValue(configCursor, menuItemOrderName));
	}
}
