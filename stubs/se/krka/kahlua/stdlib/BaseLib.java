/*
 * Stand-in for the Kahlua Lua VM (se.krka.kahlua, no Maven artifact), written from this app's calls
 * (scripting/LuaScriptEngine). It hands the work to LuaJ 3.0.1.
 */
package se.krka.kahlua.stdlib;

import org.luaj.vm2.Globals;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.TableLib;

import se.krka.kahlua.vm.LuaState;

/**
 * Lua's basic functions (print, pairs, pcall, tostring, ...), from LuaJ. The engine registers no
 * table library of its own, so the table functions come with them; LuaJ's package table, which its
 * other libraries record themselves in, too. Register this first.
 */
public class BaseLib
{
	private BaseLib()
	{
	}

	public static void register(LuaState state)
	{
		Globals g = state.getGlobals();
		g.load(new org.luaj.vm2.lib.BaseLib());
		g.load(new PackageLib());
		g.load(new TableLib());
	}
}
