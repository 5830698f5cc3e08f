/*
 * Stand-in for the Kahlua Lua VM (se.krka.kahlua, no Maven artifact), written from this app's calls
 * (scripting/LuaScriptEngine, LuaLoader and the *ScriptWrapper classes). It hands the work to LuaJ 3.0.1.
 */
package se.krka.kahlua.vm;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaUserdata;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

import se.krka.kahlua.converter.LuaConverterManager;

/**
 * One Lua interpreter: a LuaJ Globals table, the libraries registered on it, and the conversion of
 * values between Java and Lua.
 */
public class LuaState
{
	private final Globals globals = new Globals();
	private final LuaJTable environment;
	private final Map<Class<?>, LuaValue> classMetatables = new HashMap<Class<?>, LuaValue>();
	private LuaConverterManager converters;

	/**
	 * @param out where the script's print writes to
	 */
	public LuaState(PrintStream out)
	{
		globals.STDOUT = out;
		environment = new LuaJTable(this, globals);
	}

	/**
	 * @return the global table, the environment compiled scripts run in
	 */
	public LuaTable getEnvironment()
	{
		return environment;
	}

	/**
	 * Calls fn with one argument. A Lua error is thrown as LuaJ's LuaError (a RuntimeException).
	 */
	public void call(LuaClosure fn, Object arg)
	{
		fn.function.invoke(toLua(arg));
	}

	/**
	 * Calls fn with three arguments. A Lua error is thrown as LuaJ's LuaError (a RuntimeException).
	 */
	public void call(LuaClosure fn, Object arg1, Object arg2, Object arg3)
	{
		fn.function.invoke(LuaValue.varargsOf(new LuaValue[] { toLua(arg1), toLua(arg2), toLua(arg3) }));
	}

	// ---- stand-in internals, used by the stand-in's other packages ----

	/** @return the LuaJ globals the libraries are loaded into */
	public Globals getGlobals()
	{
		return globals;
	}

	/** Sets the converters used for every value that crosses between Java and Lua. */
	public void setConverterManager(LuaConverterManager converters)
	{
		this.converters = converters;
	}

	/** Gives the Java objects of type (and its subclasses) the metatable that holds their Lua methods. */
	public void setClassMetatable(Class<?> type, LuaValue metatable)
	{
		classMetatables.put(type, metatable);
	}

	/**
	 * Java to Lua: null is nil; Boolean, Double and String are Lua values; a Lua table or function
	 * read earlier goes back as itself; a value with a converter is converted first (a Map from a
	 * converter becomes a new table); anything else is a userdata carrying the object, with the
	 * methods of its exposed class.
	 */
	public LuaValue toLua(Object value)
	{
		if (value == null)
		{
			return LuaValue.NIL;
		}
		if (value instanceof LuaValue)
		{
			return (LuaValue) value;
		}
		if (value instanceof Boolean)
		{
			return LuaValue.valueOf(((Boolean) value).booleanValue());
		}
		if (value instanceof Double)
		{
			return LuaValue.valueOf(((Double) value).doubleValue());
		}
		if (value instanceof String)
		{
			return LuaValue.valueOf((String) value);
		}
		if (value instanceof LuaJTable)
		{
			return ((LuaJTable) value).table;
		}
		if (value instanceof LuaClosure)
		{
			return ((LuaClosure) value).function;
		}
		if (converters != null)
		{
			Object converted = converters.toLuaForm(value);
			if (converted != value)
			{
				return converted instanceof Map && !(converted instanceof LuaJTable) ? tableOf((Map<?, ?>) converted) : toLua(converted);
			}
		}
		return LuaValue.userdataOf(value, metatableFor(value.getClass()));
	}

	/**
	 * Lua to Java: nil is null, a boolean a Boolean, a number a Double, a string a String, a table
	 * a LuaTable, a function a LuaClosure and a userdata the object it carries.
	 */
	public Object toJava(LuaValue value)
	{
		switch (value.type())
		{
			case LuaValue.TNIL:
			case LuaValue.TNONE:
				return null;
			case LuaValue.TBOOLEAN:
				return Boolean.valueOf(value.toboolean());
			case LuaValue.TNUMBER:
				return Double.valueOf(value.todouble());
			case LuaValue.TSTRING:
				return value.tojstring();
			case LuaValue.TTABLE:
				return new LuaJTable(this, (org.luaj.vm2.LuaTable) value);
			case LuaValue.TFUNCTION:
				return new LuaClosure((LuaFunction) value);
			case LuaValue.TUSERDATA:
				return ((LuaUserdata) value).touserdata();
			default:
				return value;
		}
	}

	/** @return the values of v in Java, in order */
	Object[] toJava(Varargs v)
	{
		Object[] result = new Object[v.narg()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = toJava(v.arg(i + 1));
		}
		return result;
	}

	private org.luaj.vm2.LuaTable tableOf(Map<?, ?> entries)
	{
		org.luaj.vm2.LuaTable table = new org.luaj.vm2.LuaTable();
		for (Map.Entry<?, ?> e : entries.entrySet())
		{
			table.rawset(toLua(e.getKey()), toLua(e.getValue()));
		}
		return table;
	}

	private LuaValue metatableFor(Class<?> type)
	{
		for (Class<?> c = type; c != null; c = c.getSuperclass())
		{
			LuaValue mt = classMetatables.get(c);
			if (mt != null)
			{
				return mt;
			}
		}
		return null;
	}
}
