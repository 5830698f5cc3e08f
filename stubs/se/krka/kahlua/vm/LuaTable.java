/*
 * Stand-in for the Kahlua Lua VM (se.krka.kahlua, no Maven artifact), written from this app's calls.
 * It hands the work to LuaJ 3.0.1.
 */
package se.krka.kahlua.vm;

/**
 * A Lua table seen from Java, such as the global environment of a LuaState. Keys and values are
 * Java values, converted as LuaState.toLua / toJava do.
 */
public interface LuaTable
{
	Object rawget(Object key);

	/** Sets key to value; a null value removes the key (Lua nil). */
	void rawset(Object key, Object value);
}
