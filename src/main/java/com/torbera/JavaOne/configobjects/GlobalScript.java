/*
 * Holds a script from one GlobalScriptConfig row, keyed by GlobalScriptIntID. populate(Cursor)
 * requires exactly three columns and copies the ID, display name and bytecode by column name. A
 * wrong column count throws BadConfigException instead. getScriptName returns the stored display
 * name, and getScriptType reports Global.
 */
package com.torbera.JavaOne.configobjects;

import android.database.Cursor;

import com.torbera.JavaOne.configobjects.annotations.ConfigSection;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

/**
 * Description:<BR>
 * <BR>
 * <code>GlobalScript</code>: A script read from GlobalScriptConfig.
 * <BR>
 * <BR>
 * Assumptions:<BR>
 * <BR>
 * <code>GlobalScript</code>: Note: Not using it as an singleton class
 * <BR>
 */
@ConfigSection (name = "GlobalScriptConfig", primaryKey = "GlobalScriptIntID")
public class GlobalScript extends Script
{
	/**
	 * Variables
	 */
	private static final long serialVersionUID = -6573972195291786369L;
	private static final String globalScriptIntIDName = "GlobalScriptIntID";
	private static final String displayNameName = "DisplayName";
	private static final String bytecodeName = "Bytecode";
	// Filled only by populate(Cursor) from the DisplayName column, so it stays null until a row is
	// loaded.
	private String scriptName;
	
	/**
	 * Methods
	 */
	public GlobalScript(int primarykeyValue) 
	{
		// The row is not loaded here; it stays empty until populate() or populate(Cursor) runs.
		super(primarykeyValue);
	}
	
	@Override
	public void populate(Cursor configCursor) throws BadConfigException
	{
		// An exact count, so a row with an extra column is rejected as well as one missing a
		// column.
		if (configCursor.getColumnCount() != 3) {
			PyxisLog.e("Pyxis", "Bad config trying to populate " + getConfigSection());
			throw new BadConfigException(getConfigSection() +  " without 3 columns"); 
		}
		else
		{
			setScriptID(Utilities.getColumnIntValue(configCursor, globalScriptIntIDName));	
			setScriptName(Utilities.getColumnStringValue(configCursor, displayNameName));
			setBytecode(Utilities.getColumnBinaryValue(configCursor, bytecodeName));
		}
	}

	@Override
	public String getScriptName() 
	{
		return scriptName;
	}
	
	public void setScriptName(String name)
	{
		scriptName = name;
	}
	
	@Override
	public ScriptType getScriptType() 
	{
		return ScriptType.Global;
	}	 	
}
