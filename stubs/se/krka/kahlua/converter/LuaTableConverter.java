/*
 * Stand-in for the Kahlua Lua VM (se.krka.kahlua, no Maven artifact), written from this app's calls
 * (scripting/LuaScriptEngine). It hands the work to LuaJ 3.0.1.
 */
package se.krka.kahlua.converter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets Java maps and lists cross to Lua as new tables (a list's items at keys 1, 2, ...), and a
 * Lua table be taken as a Map (a copy of its entries in their Java forms).
 */
public class LuaTableConverter
{
	private LuaTableConverter()
	{
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void install(LuaConverterManager manager)
	{
		manager.addConverter(Map.class, m -> new LinkedHashMap<Object, Object>(m),
				v -> v instanceof Map ? new HashMap((Map) v) : null);
		manager.addConverter(List.class, LuaTableConverter::entriesOf, v -> null);
	}

	private static Object entriesOf(List<?> list)
	{
		Map<Object, Object> entries = new LinkedHashMap<Object, Object>();
		for (int i = 0; i < list.size(); i++)
		{
			entries.put(Double.valueOf(i + 1), list.get(i));
		}
		return entries;
	}
}
