/*
 * Stand-in for the Kahlua Lua VM (se.krka.kahlua, no Maven artifact), written from this app's calls
 * (scripting/LuaScriptEngine). It hands the work to LuaJ 3.0.1.
 */
package se.krka.kahlua.converter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The conversions of Java values that Lua does not know by itself. Without any, Lua sees strings,
 * booleans and Doubles as its own values and every other object as a userdata; a Java parameter
 * takes a Lua value whose Java form (String, Boolean, Double, LuaTable, or the userdata's object)
 * is an instance of its type. LuaNumberConverter, LuaTableConverter and the app's enum converters
 * add the rest through addConverter.
 */
public class LuaConverterManager
{
	private final Map<Class<?>, Function<Object, Object>> toLua = new LinkedHashMap<Class<?>, Function<Object, Object>>();
	private final Map<Class<?>, Function<Object, Object>> toJava = new LinkedHashMap<Class<?>, Function<Object, Object>>();

	public LuaConverterManager()
	{
	}

	/**
	 * Adds the conversion of javaType (its subclasses included) in both directions.
	 * @param toLuaValue gives the value Lua sees: a String, Boolean, Double, null, a Map (a new
	 *        table with those entries) or any object the other conversions handle
	 * @param toJavaValue gives the javaType value of a Lua value in its Java form (String, Boolean,
	 *        Double, LuaTable, or the userdata's object), or null when it cannot be converted
	 */
	@SuppressWarnings("unchecked")
	public <T> void addConverter(Class<T> javaType, Function<? super T, Object> toLuaValue,
			Function<Object, ? extends T> toJavaValue)
	{
		toLua.put(javaType, (Function<Object, Object>) toLuaValue);
		toJava.put(javaType, (Function<Object, Object>) toJavaValue);
	}

	// ---- stand-in internals, used by LuaState and LuaJavaClassExposer ----

	/**
	 * @return value converted by the converter of its class or nearest supertype, or value itself
	 *         when none applies
	 */
	public Object toLuaForm(Object value)
	{
		for (Class<?> c = value.getClass(); c != null; c = c.getSuperclass())
		{
			Function<Object, Object> f = toLuaConverterOf(c);
			if (f != null)
			{
				return f.apply(value);
			}
		}
		return value;
	}

	/** @return the converter of type or of one of its interfaces, or null */
	private Function<Object, Object> toLuaConverterOf(Class<?> type)
	{
		Function<Object, Object> f = toLua.get(type);
		for (int i = 0; f == null && i < type.getInterfaces().length; i++)
		{
			f = toLuaConverterOf(type.getInterfaces()[i]);
		}
		return f;
	}

	/**
	 * @param value a Lua value in its Java form
	 * @param type the Java type wanted (a primitive type takes its boxed converter)
	 * @return value as type
	 * @throws IllegalArgumentException when value cannot be given as type
	 */
	public Object toJava(Object value, Class<?> type)
	{
		Class<?> boxed = box(type);
		if (value == null)
		{
			if (type.isPrimitive())
			{
				throw new IllegalArgumentException("nil given for a " + type.getName());
			}
			return null;
		}
		if (boxed.isInstance(value))
		{
			return value;
		}
		Function<Object, Object> f = toJava.get(boxed);
		Object converted = f == null ? null : f.apply(value);
		if (converted == null)
		{
			throw new IllegalArgumentException("a Lua " + luaTypeName(value) + " is no " + type.getSimpleName());
		}
		return converted;
	}

	private static String luaTypeName(Object value)
	{
		if (value instanceof String) return "string";
		if (value instanceof Double) return "number";
		if (value instanceof Boolean) return "boolean";
		if (value instanceof Map) return "table";
		return value.getClass().getSimpleName();
	}

	private static Class<?> box(Class<?> type)
	{
		if (!type.isPrimitive()) return type;
		if (type == int.class) return Integer.class;
		if (type == long.class) return Long.class;
		if (type == double.class) return Double.class;
		if (type == float.class) return Float.class;
		if (type == boolean.class) return Boolean.class;
		if (type == short.class) return Short.class;
		if (type == byte.class) return Byte.class;
		if (type == char.class) return Character.class;
		return Void.class;
	}
}
