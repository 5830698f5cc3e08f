/*
 * Stand-in for the Kahlua Lua VM (se.krka.kahlua, no Maven artifact), written from this app's calls
 * (scripting/LuaScriptEngine). It hands the work to LuaJ 3.0.1.
 */
package se.krka.kahlua.converter;

/**
 * Lets Java's other number types cross to Lua as numbers and take Lua numbers: int, long, float,
 * short and byte (a Lua number is a Double; the others truncate it, 3.7 giving 3).
 */
public class LuaNumberConverter
{
	private LuaNumberConverter()
	{
	}

	public static void install(LuaConverterManager manager)
	{
		manager.addConverter(Integer.class, LuaNumberConverter::toDouble,
				v -> v instanceof Double ? Integer.valueOf(((Double) v).intValue()) : null);
		manager.addConverter(Long.class, LuaNumberConverter::toDouble,
				v -> v instanceof Double ? Long.valueOf(((Double) v).longValue()) : null);
		manager.addConverter(Float.class, LuaNumberConverter::toDouble,
				v -> v instanceof Double ? Float.valueOf(((Double) v).floatValue()) : null);
		manager.addConverter(Short.class, LuaNumberConverter::toDouble,
				v -> v instanceof Double ? Short.valueOf(((Double) v).shortValue()) : null);
		manager.addConverter(Byte.class, LuaNumberConverter::toDouble,
				v -> v instanceof Double ? Byte.valueOf(((Double) v).byteValue()) : null);
	}

	private static Object toDouble(Number n)
	{
		return Double.valueOf(n.doubleValue());
	}
}
