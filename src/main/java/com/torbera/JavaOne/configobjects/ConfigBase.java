package com.torbera.JavaOne.configobjects;

import android.database.Cursor;

import com.torbera.JavaOne.configobjects.annotations.ConfigSection;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.exceptions.DatabaseNotFoundException;
import com.torbera.JavaOne.exceptions.InvalidDatabaseException;
import com.torbera.JavaOne.sqlite.SQLiteHelper;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.util.PyxisLog;

import java.io.Serializable;

/**
 * Description:<BR><BR>
 * The base class that all pyxis config objects must extend
 * <BR><BR>
 * Assumptions:<BR><BR>
 * The class extending this base class must have a @ConfigSection annotation
 * <BR>
 */
public abstract class ConfigBase implements Serializable
{
	
	/**
     * Variables 
     */
	private static final long serialVersionUID = -3609304827668721371L;
	/**
	 * Shared handle to the config database. It stays null if the database is missing or invalid,
	 * and populate() locks on it, marking the config invalid when it is null.
	 */
	protected SQLiteHelper sqliteHelper;
	private String configSection = null;	// Gets the config section
	private String primaryKey = null;
	protected final int id;		// Primary key value of this config record
	private boolean valid;		// Indicates wheather this config is valid.
	private String error;		// Error message
    
    /**
     * Methods 
     */
    /**
     * Constructor 
     */
    public ConfigBase(int primarykeyValue)
    {
    	// Only need to get the reference to the db instance once
    	try 
        {
    		// Lookup failures are only logged; the object is still built, with sqliteHelper left
    		// null.
    		sqliteHelper = SQLiteHelper.getInstance("PyxisConfig.db");
		} 
        catch (DatabaseNotFoundException e) 
        {
			PyxisLog.w("Pyxis", "Pyxis config database not found.");
		}
        catch (InvalidDatabaseException e) 
        {
			PyxisLog.w("Pyxis", "Invalid sqlite database.");
		}
    	
		// A new object starts invalid, with a "not populated" error, until populate() succeeds.
		id = primarykeyValue;
    	valid = false;
    	// toString() runs here before subclass fields are set, so an Entity with id 5 yields
    	// "Entity #5 (null)" in this text.
    	error = AppController.getString(R.string.config_not_populated, this.toString());
    }

    /**
     * Returns the value of the id
     * @return int The id of this object.
     */
    public int getID()
    {
    	return id;
    }
    
    /**
     * Returns the config table name for this object
     * @return 
     *	String The config table name.
     */
    protected String getConfigSection()
    {
    	if (configSection == null)
    	{
	    	// The subclass must carry @ConfigSection; without it getAnnotation returns null and
	    	// the next line throws NullPointerException.
	    	ConfigSection annotation = this.getClass().getAnnotation(ConfigSection.class);
	    	configSection = annotation.name();
    	}
    	
    	return configSection;
    }
    
    protected String getPrimaryKey()
    {
    	if (primaryKey == null)
    	{
	    	ConfigSection annotation = this.getClass().getAnnotation(ConfigSection.class);
	    	primaryKey= annotation.primaryKey();
    	}
    	
    	return primaryKey;
    }
    
    /**
     * Returns all the config data for the given config section
     * @param configSection The config section name.
     * @return 
     * Cursor The cursor pointing to all columns for this config section.
     * <BR><BR>
     * NOTE: It is up to the caller to close the cursor.
     */
    public Cursor getConfigData(String configSection)
    {
    	Cursor configCursor = null;
    	
    	try
    	{
    		// Restricted to this record by getWhereClause. A null clause applies no filter and
    		// returns every row of the section. Returns null if the query throws.
    		configCursor = sqliteHelper.executeQuery(configSection, null, getWhereClause(), null, null, null, null, null);
    	}
    	catch (Exception e)
    	{
    		PyxisLog.w("Pyxis", "Error retrieving configuration for section:" + configSection);
    		
    		if (configCursor != null)
    			configCursor.close();
    	}
    	
    	return configCursor;
    }
    
    private String getWhereClause()
    {    	
    	String whereClause = null;
    	String pk = getPrimaryKey();
    	if(pk != null && pk.length() > 0)
    	{
    		// For example, primary key "EntityID" and id 5 give "EntityID=5". A null or empty key
    		// gives a null clause.
    		whereClause = pk + "=" + this.id;
    	}
    	
    	return whereClause;
    }
    
    /**
     * Indicates whether this config is valid.
     * @return 
     * boolean Indicates whether the config is valid.
     */
    public boolean isValid()
    {
    	return valid;
    }
    
    /**
     * If this config is not valid, then this will contain the reason.
     * @return
     * 	String The reason for any error. (null if no error).
     */
    public String getError()
    {
    	return error;
    }
    
    /**
     * Populates this object with the data in the given cursor.
     * @param configCursor The cursor with the data for this object.
     * @throws BadConfigException
     */
    public abstract void populate(Cursor configCursor) throws BadConfigException;
    
    /**
     * Populates this config from the database.
     */
    public void populate()
    {
    	if (sqliteHelper == null)
    	{
    		valid = false;
    		error = AppController.getString(R.string.error_populating_config, this.toString());
    		PyxisLog.e("Pyxis", error);
    		return;
    	}
    	
    	// Lock db access
    	synchronized(sqliteHelper)
    	{
    		// Locking on the shared helper serialises population across all config objects using
    		// it.
    		Cursor configCursor = null;
    		// Each failure branch sets valid to false and an error and marks failed; only an
    		// untouched flag lets the object become valid.
    		boolean failed = false;
    		
    		try
    		{
    			configCursor = getConfigData(getConfigSection());
    			// Only the first row is used; an empty result is reported as a missing record.
    			if (configCursor != null && configCursor.moveToFirst())
        		{
    				populate(configCursor);
        		}
        		else
        		{
        			// No config record exists for this id
        			valid = false;
        			error = AppController.getString(R.string.missing_config_record, Integer.valueOf(id));
        			failed = true;
        		}
    		}
    		catch (BadConfigException e)
    		{
    			valid = false;
    			error = AppController.getString(R.string.bad_config_version);
    			PyxisLog.e("Pyxis", error);
    			failed = true;
    		}
    		catch (Exception e)
    		{
    			valid = false;
    			error = AppController.getString(R.string.error_populating_config, this.toString());
    			PyxisLog.e("Pyxis", "Error while populating config object", e);
    			failed = true;
    		}
    		finally
    		{
    			// The cursor is closed here, so populate(Cursor) implementations must not keep a
    			// reference to it.
    			if (configCursor != null)
    				configCursor.close();
    		}
    		
    		if (!failed)
    		{
    			// Everything was successful
    			valid = true;
    			error = null;
    		}
    	}
    }
    
    /**
     * Determines the equality of two objects
     * 
     * @param o 
     *            - Object to be compared to this object
     * 
     * @return boolean
     */
    @Override
	public boolean equals(Object o) {
	    // Check if these are the same objects in memory
		if (this == o)
			return true;
		else if (o == null)
			return false;
		else if (getClass() != o.getClass())
			return false;
	
		// Compare the ids of both objects
		return this.id == ((ConfigBase) o).id;
    }
    
    @Override
    public int hashCode()
    {
    	return id;
    }
    
    /**
     * Get the boolean value of a string 
     * @return boolean - indicates the value of the passed in string 
     */
	public boolean getBoolean(String value)
	{
		if (value != null)
		{
			// Any non-null value other than "0" counts as true, so "1" and "" both give true.
			return (!value.equals("0"));
		}
		else
			return false;
	}
    
    /**
     * Get the first character of a string 
     * @return char - the first character of the passed in string, or 0 if there is none 
     */
	public char getChar(String value)
	{
		if (value != null && value.length() > 0)
		{
			return value.charAt(0);
		}
		
		// The NUL char (0) is returned for null or empty input.
		return 0;
	}

    
    /**
     * Get the int value of a string
     * @param value
     * @param defaultValue - if the value cannot be parsed to an int, return this value. 
     */
	protected int getInt(String value, int defaultValue)
	{
		if (value != null && value.length() >= 1)
		{
			try
			{
				// "12" gives 12. "1.5", text with spaces, or values outside the int range throw
				// and fall back to defaultValue.
				return Integer.parseInt(value);
			}
			catch (NumberFormatException e)
			{
				return defaultValue;
			}
		}
		else
			return defaultValue;
		
	}
	
    
    /**
     * Get the int value of a string. 
     * Return a default value of 0.
     */
	protected int getInt(String value)
	{
		return getInt(value, 0);
	}

    /**
     * Determines whether or not the current version should run with previous configuration versions.
     */
    public static final boolean runOnOldVersions = false;
}
