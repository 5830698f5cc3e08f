/*
 * Stand-in for the Kahlua Lua VM (se.krka.kahlua, no Maven artifact), written from this app's calls.
 * It hands the work to LuaJ 3.0.1.
 */
package se.krka.kahlua.vm;

import org.luaj.vm2.LuaFunction;

/**
 * A Lua function ready to run: a loaded chunk (LuaPrototype.loadByteCode) or a function a script
 * handed to Java. Run it with LuaState.call.
 */
public class LuaClosure
{
	final LuaFunction function;

	LuaClosure(LuaFunction function)
	{
		this.function = function;
	}
}
