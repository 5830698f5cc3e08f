/*
 * Stand-in for the Kahlua Lua VM (se.krka.kahlua, no Maven artifact), written from this app's calls
 * (scripting/LuaScriptEngine). It hands the work to LuaJ 3.0.1.
 */
package se.krka.kahlua.luaj.compiler;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

import se.krka.kahlua.vm.LuaState;

/**
 * Lets scripts compile Lua source while they run: LuaJ's compiler behind load, and
 * loadstring(source [, chunkname]), which gives the compiled function, or nil and the error
 * message. Register BaseLib first.
 */
public class LuaCompiler
{
	private LuaCompiler()
	{
	}

	public static void register(LuaState state)
	{
		final Globals g = state.getGlobals();
		LuaC.install(g);
		LoadState.install(g);
		g.rawset("loadstring", new VarArgFunction()
		{
			@Override
			public Varargs invoke(Varargs args)
			{
				String text = args.checkjstring(1);
				try
				{
					return g.load(text, args.optjstring(2, text));
				}
				catch (LuaError e)
				{
					return varargsOf(NIL, valueOf(e.getMessage()));
				}
			}
		});
	}
}
