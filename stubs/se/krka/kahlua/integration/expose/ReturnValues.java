/*
 * Stand-in for the Kahlua Lua VM (se.krka.kahlua, no Maven artifact), written from this app's calls
 * (DatastoreScriptWrapper, ControlScriptWrapper). It hands the work to LuaJ 3.0.1.
 */
package se.krka.kahlua.integration.expose;

import java.util.ArrayList;
import java.util.List;

/**
 * The values an exposed method returns to Lua, in push order. A method whose first parameter is a
 * ReturnValues gets a fresh one and returns to the script what it pushed (several values, e.g.
 * false and an error message).
 */
public class ReturnValues
{
	private final List<Object> values = new ArrayList<Object>();

	ReturnValues()
	{
	}

	/** Adds one value; null is nil. */
	public void push(Object value)
	{
		values.add(value);
	}

	/** Adds two values; null is nil. */
	public void push(Object first, Object second)
	{
		values.add(first);
		values.add(second);
	}

	List<Object> values()
	{
		return values;
	}
}
