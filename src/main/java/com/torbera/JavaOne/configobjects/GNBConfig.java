package com.torbera.JavaOne.configobjects;

import android.database.Cursor;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.annotations.ConfigSection;
import com.torbera.JavaOne.configobjects.annotations.Field;
import com.torbera.JavaOne.util.PyxisLog;

/**
 * Description:<BR><BR>
 * Holds all information for a single Graphical Navigation Button (GNB).
 * <BR>
 */
@ConfigSection (name = "GraphicalNavConfig", primaryKey = "DisplayName")
public class GNBConfig extends ConfigBase
{
	/**
	 * Variables
	 */
	private static final long serialVersionUID = 2043722907640664818L;
	private int screenID;
	private int viewID;
	private String displayName;
	private int selectedIconID;
	private int unselectedIconID;
	
	/**
	 * Methods
	 */
	public GNBConfig(int configID){
		// Does not load itself; populate() must be called afterwards, e.g. by ConfigCollection.
		super(configID);
	}
	
	/**
	 * Sets the screenID value.
	 * @param sc_id
	 */
	@Field (name = "ScreenID", type = "int")
	public void setScreenID(int sc_id){
		screenID = sc_id;
	}
	
	/**
	 * Returns the screenID value
	 * @return Integer
	 */
	public int getScreenID(){
		return screenID;
	}
	
	/**
	 * Sets the viewID value.
	 * @param v_id
	 */
	@Field (name = "ViewID", type = "int")
	public void setViewID(int v_id){
		viewID = v_id;
	}
	
	/**
	 * Returns the viewID value
	 * @return Integer
	 */
	public int getViewID(){
		return viewID;
	}
	
	/**
	 * Returns the displayName value
	 * @return String
	 */
	public String getDisplayName()
	{
		return displayName;
	}
	
	/**
	 * Sets the displayName value
	 * @param name
	 */
	@Field(name = "DisplayName", type = "String")
	public void setDisplayName(String name)
	{
		displayName = name;
	}	
	
	/**
	 * Sets the selectedIconID value
	 * @param img_id
	 */
	@Field(name = "SelectedIconID", type = "int")
	public void setSelectedIconID(int img_id)
	{
		selectedIconID = img_id;
	}
	
	/**
	 * Returns the selectedIcon value
	 * @return byte[]
	 */
	public byte[] getSelectedIcon()
	{
		// Icon bytes are fetched from DBConfig by id on every call.
		return DBConfig.getInstance().getResourceByID(selectedIconID);
	}
	
	/**
	 * Sets the unselectedIconID value
	 * @param img_id
	 */
	@Field(name = "UnselectedIconID", type = "int")
	public void setUnselectedIconID(int img_id)
	{
		unselectedIconID = img_id;
	}
	
	/**
	 * Returns the unselectedIcon value
	 * @return byte[]
	 */
	public byte[] getUnselectedIcon()
	{
		return DBConfig.getInstance().getResourceByID(unselectedIconID);
	}
	
	/**
	 * Populates all the values
	 * @throws BadConfigException 
	 */
	@Override
	public void populate(Cursor configCursor) throws BadConfigException
	{
		// At least five columns are required; extra columns are ignored.
		if(configCursor.getColumnCount()<5){
			PyxisLog.e("Pyxis", "Bad config trying to populate the cursor");
			throw new BadConfigException("Control with fewer than 5 columns");
		}
		
		// Columns are read by position, so the cursor must supply ScreenID, ViewID, DisplayName,
		// SelectedIconID and UnselectedIconID in that order.
		setScreenID(configCursor.getInt(0));
		setViewID(configCursor.getInt(1));
		setDisplayName(configCursor.getString(2));
		setSelectedIconID(configCursor.getInt(3));
		setUnselectedIconID(configCursor.getInt(4));
	}
}
