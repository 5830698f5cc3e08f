/*
 * Stand-in for the Kahlua Lua VM (se.krka.kahlua, no Maven artifact), written from this app's calls.
 * It hands the work to LuaJ 3.0.1.
 */
package se.krka.kahlua.vm;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

/**
 * A LuaJ table behind the LuaTable interface. It is also a read-only Map view of the table, so the
 * converters can copy its entries.
 */
class LuaJTable extends AbstractMap<Object, Object> implements LuaTable
{
	final LuaState state;
	final org.luaj.vm2.LuaTable table;

	LuaJTable(LuaState state, org.luaj.vm2.LuaTable table)
	{
		this.state = state;
		this.table = table;
	}

	@Override
	public Object rawget(Object key)
	{
		return state.toJava(table.rawget(state.toLua(key)));
	}

	@Override
	public void rawset(Object key, Object value)
	{
		table.rawset(state.toLua(key), state.toLua(value));
	}

	@Override
	public Set<Entry<Object, Object>> entrySet()
	{
		Set<Entry<Object, Object>> entries = new LinkedHashSet<Entry<Object, Object>>();
		LuaValue key = LuaValue.NIL;
		while (true)
		{
			Varargs next = table.next(key);
			key = next.arg1();
			if (key.isnil())
			{
				return entries;
			}
			entries.add(new SimpleImmutableEntry<Object, Object>(state.toJava(key), state.toJava(next.arg(2))));
		}
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof LuaJTable && ((LuaJTable) o).table == table;
	}

	@Override
	public int hashCode()
	{
		return System.identityHashCode(table);
	}
}
