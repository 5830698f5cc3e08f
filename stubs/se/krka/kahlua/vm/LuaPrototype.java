/*
 * Stand-in for the Kahlua Lua VM (se.krka.kahlua, no Maven artifact), written from this app's calls.
 * It hands the work to LuaJ 3.0.1.
 */
package se.krka.kahlua.vm;

import java.io.IOException;
import java.io.InputStream;

import org.luaj.vm2.LoadState;
import org.luaj.vm2.Prototype;

/**
 * Loads compiled Lua chunks: the format LuaJ's compiler writes (org.luaj.vm2.compiler.DumpState),
 * as the configuration's scripts and /stdlib.lbc are.
 */
public class LuaPrototype
{
	private LuaPrototype()
	{
	}

	/**
	 * @param in the compiled chunk; it is read to its end and closed
	 * @param env the table the chunk's globals live in, a LuaState's environment
	 * @return the chunk as a function
	 * @throws IOException when in is null, is no compiled chunk or cannot be read
	 */
	public static LuaClosure loadByteCode(InputStream in, LuaTable env) throws IOException
	{
		if (in == null)
		{
			throw new IOException("No compiled Lua chunk to load");
		}
		try
		{
			Prototype p = LoadState.undump(in, "script");
			if (p == null)
			{
				throw new IOException("Not a compiled Lua chunk");
			}
			return new LuaClosure(new org.luaj.vm2.LuaClosure(p, ((LuaJTable) env).table));
		}
		finally
		{
			in.close();
		}
	}
}
