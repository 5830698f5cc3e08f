/*
 * Stand-in for the Kahlua Lua VM (se.krka.kahlua, no Maven artifact), written from this app's calls
 * (scripting/LuaScriptEngine). It hands the work to LuaJ 3.0.1.
 */
package se.krka.kahlua.integration.expose;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

import se.krka.kahlua.converter.LuaConverterManager;
import se.krka.kahlua.integration.annotations.LuaMethod;
import se.krka.kahlua.vm.LuaState;

/**
 * Makes Java methods marked @LuaMethod callable from scripts. An object of an exposed class is a
 * userdata whose methods a script calls with a colon, obj:name(args); global methods of an object
 * become global functions. Arguments and results go through the state's conversions and the
 * converter manager. A Java exception raised by the method becomes a Lua error, which the script
 * may catch with pcall and which otherwise reaches LuaState.call's caller.
 */
public class LuaJavaClassExposer
{
	private final LuaState state;
	private final LuaConverterManager converters;

	public LuaJavaClassExposer(LuaState state, LuaConverterManager converters)
	{
		this.state = state;
		this.converters = converters;
		state.setConverterManager(converters);
	}

	/** Makes the @LuaMethod methods (not global) of type callable on its objects, obj:name(args). */
	public void exposeClass(Class<?> type)
	{
		org.luaj.vm2.LuaTable methods = new org.luaj.vm2.LuaTable();
		for (Map.Entry<String, List<Method>> e : luaMethods(type, false).entrySet())
		{
			methods.rawset(e.getKey(), new JavaFunction(type, e.getKey(), e.getValue(), null));
		}
		org.luaj.vm2.LuaTable metatable = new org.luaj.vm2.LuaTable();
		metatable.rawset(LuaValue.INDEX, methods);
		state.setClassMetatable(type, metatable);
	}

	/** Makes the global @LuaMethod methods of library global functions, called on library. */
	public void exposeGlobalFunctions(Object library)
	{
		for (Map.Entry<String, List<Method>> e : luaMethods(library.getClass(), true).entrySet())
		{
			state.getGlobals().rawset(e.getKey(), new JavaFunction(library.getClass(), e.getKey(), e.getValue(), library));
		}
	}

	/** @return the public @LuaMethod methods of type with the given global flag, by Lua name */
	private static Map<String, List<Method>> luaMethods(Class<?> type, boolean global)
	{
		Map<String, List<Method>> byName = new LinkedHashMap<String, List<Method>>();
		for (Method m : type.getMethods())
		{
			LuaMethod a = m.getAnnotation(LuaMethod.class);
			if (a == null || a.global() != global || (!global && Modifier.isStatic(m.getModifiers())))
			{
				continue;
			}
			String name = a.name().length() > 0 ? a.name() : m.getName();
			List<Method> overloads = byName.get(name);
			if (overloads == null)
			{
				overloads = new ArrayList<Method>();
				byName.put(name, overloads);
			}
			overloads.add(m);
		}
		return byName;
	}

	/** A Lua function calling one of the overloads of a Java method. */
	private class JavaFunction extends VarArgFunction
	{
		private final Class<?> type;
		private final String luaName;
		private final List<Method> overloads;
		/** The object global functions are called on; null for methods, which take it as first argument. */
		private final Object target;

		JavaFunction(Class<?> type, String luaName, List<Method> overloads, Object target)
		{
			this.type = type;
			this.luaName = luaName;
			this.overloads = overloads;
			this.target = target;
		}

		@Override
		public Varargs invoke(Varargs args)
		{
			Object self = target;
			int first = 1;
			if (target == null)
			{
				Object o = state.toJava(args.arg1());
				if (!type.isInstance(o))
				{
					throw new LuaError("call " + luaName + " on a " + type.getSimpleName() + " with ':' (obj:" + luaName + "(...))");
				}
				self = o;
				first = 2;
			}
			List<Object> luaArgs = new ArrayList<Object>();
			for (int i = first; i <= args.narg(); i++)
			{
				luaArgs.add(state.toJava(args.arg(i)));
			}
			IllegalArgumentException mismatch = null;
			for (Method m : byArity(luaArgs.size()))
			{
				Object[] javaArgs;
				ReturnValues returns = null;
				try
				{
					Class<?>[] params = m.getParameterTypes();
					javaArgs = new Object[params.length];
					int p = 0;
					if (params.length > 0 && params[0] == ReturnValues.class)
					{
						returns = new ReturnValues();
						javaArgs[p++] = returns;
					}
					for (int i = 0; p < params.length; p++, i++)
					{
						javaArgs[p] = converters.toJava(i < luaArgs.size() ? luaArgs.get(i) : null, params[p]);
					}
				}
				catch (IllegalArgumentException e)
				{
					mismatch = e;
					continue;
				}
				return call(m, self, javaArgs, returns);
			}
			throw new LuaError("bad arguments to " + luaName + ": " + (mismatch == null ? "no such method" : mismatch.getMessage()));
		}

		/** @return the overloads, those taking exactly n Lua arguments first */
		private List<Method> byArity(int n)
		{
			List<Method> ordered = new ArrayList<Method>();
			List<Method> others = new ArrayList<Method>();
			for (Method m : overloads)
			{
				Class<?>[] params = m.getParameterTypes();
				int luaParams = params.length > 0 && params[0] == ReturnValues.class ? params.length - 1 : params.length;
				(luaParams == n ? ordered : others).add(m);
			}
			ordered.addAll(others);
			return ordered;
		}

		private Varargs call(Method m, Object self, Object[] javaArgs, ReturnValues returns)
		{
			Object result;
			try
			{
				result = m.invoke(self, javaArgs);
			}
			catch (InvocationTargetException e)
			{
				Throwable cause = e.getCause();
				if (cause instanceof LuaError)
				{
					throw (LuaError) cause;
				}
				throw new LuaError(cause);
			}
			catch (IllegalAccessException e)
			{
				throw new LuaError(luaName + ": " + e);
			}
			if (returns != null)
			{
				List<Object> values = returns.values();
				LuaValue[] lua = new LuaValue[values.size()];
				for (int i = 0; i < lua.length; i++)
				{
					lua[i] = state.toLua(values.get(i));
				}
				return LuaValue.varargsOf(lua);
			}
			return m.getReturnType() == void.class ? LuaValue.NONE : state.toLua(result);
		}
	}
}
