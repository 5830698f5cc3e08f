package com.torbera.JavaOne.configobjects;

import android.database.Cursor;

import com.torbera.JavaOne.configobjects.annotations.ConfigSection;

/**
 * Description:
 * <BR>
 * 
 * <code>EventScript</code>: Override; Read all the Event Ids from EventScriptConfig <br>
 * 
 * Assumptions: <BR>
 * <BR>
 * 
 * <code>EventScript</code>: Only reading data from EventScriptConfig <br>
 * <BR>
 * Functional Limitations:
 * <BR>
 * 
 * <code>EventScript</code>: ScriptName is the script ID as text.
 * <BR>
 */
@ConfigSection(name = "EventScriptConfig", primaryKey = "EventScriptIntID")
public class EventScript extends Script
{
	/**
	 * Variables
	 */
	private static final long serialVersionUID = 7203810849956075994L;

	public EventScript(int primarykeyValue)
	{
		// Unlike Entity, this does not load itself; populate() must be called afterwards, e.g. by
		// ConfigCollection.
		super(primarykeyValue);
	}

	@Override
	public void populate(Cursor configCursor) throws BadConfigException
	{
		// Adds no columns of its own to the parent's population.
		super.populate(configCursor);
	}

	@Override
	public String getScriptName()
	{
		// The name is the numeric script ID as text, e.g. script ID 42 gives "42".
		return Integer.toString(getScriptID());
	}

	@Override
	public ScriptType getScriptType()
	{
		return ScriptType.Event;
	}
}
