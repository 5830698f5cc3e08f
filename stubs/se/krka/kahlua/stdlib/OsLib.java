/*
 * Stand-in for the Kahlua Lua VM (se.krka.kahlua, no Maven artifact), written from this app's calls
 * (scripting/LuaScriptEngine). It hands the work to LuaJ 3.0.1.
 */
package se.krka.kahlua.stdlib;

import se.krka.kahlua.vm.LuaState;

/**
 * Lua's os library (os.time, os.date, os.clock, ...), from LuaJ. Register BaseLib first.
 */
public class OsLib
{
	private OsLib()
	{
	}

	public static void register(LuaState state)
	{
		state.getGlobals().load(new org.luaj.vm2.lib.jse.JseOsLib());
	}
}
