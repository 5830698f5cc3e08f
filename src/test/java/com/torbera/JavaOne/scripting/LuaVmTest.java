package com.torbera.JavaOne.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.luaj.vm2.Prototype;
import org.luaj.vm2.compiler.DumpState;
import org.luaj.vm2.compiler.LuaC;

import se.krka.kahlua.converter.LuaConverterManager;
import se.krka.kahlua.converter.LuaNumberConverter;
import se.krka.kahlua.converter.LuaTableConverter;
import se.krka.kahlua.integration.annotations.LuaClass;
import se.krka.kahlua.integration.annotations.LuaMethod;
import se.krka.kahlua.integration.expose.LuaJavaClassExposer;
import se.krka.kahlua.integration.expose.ReturnValues;
import se.krka.kahlua.luaj.compiler.LuaCompiler;
import se.krka.kahlua.stdlib.BaseLib;
import se.krka.kahlua.stdlib.StringLib;
import se.krka.kahlua.vm.LuaPrototype;
import se.krka.kahlua.vm.LuaState;

/**
 * The Kahlua stand-in on LuaJ, set up as LuaScriptEngine.initialize does: chunks compiled by LuaJ run
 * and call Java objects exposed with @LuaMethod; script errors reach the caller.
 */
public class LuaVmTest
{
	@LuaClass
	public static class Probe
	{
		String value;

		@LuaMethod
		public void setValue(Object value)
		{
			this.value = value.toString();
		}

		@LuaMethod(name = "read")
		public String getValue()
		{
			return value;
		}

		@LuaMethod
		public void check(ReturnValues returns, int n)
		{
			returns.push(n > 0, "n=" + n);
		}

		@LuaMethod
		public HashMap<String, Integer> getSize()
		{
			HashMap<String, Integer> size = new HashMap<String, Integer>();
			size.put("width", 40);
			return size;
		}

		@LuaMethod(global = true, name = "twice")
		public int twice(int n)
		{
			return 2 * n;
		}

		@LuaMethod
		public void fail()
		{
			throw new IllegalStateException("probe failed");
		}
	}

	private LuaState state;
	private Probe probe;

	@Before
	public void setUp() throws IOException
	{
		state = new LuaState(new PrintStream(new ByteArrayOutputStream()));
		LuaConverterManager m = new LuaConverterManager();
		LuaNumberConverter.install(m);
		LuaTableConverter.install(m);
		LuaJavaClassExposer exposer = new LuaJavaClassExposer(state, m);
		BaseLib.register(state);
		StringLib.register(state);
		LuaCompiler.register(state);
		exposer.exposeGlobalFunctions(new Probe());
		exposer.exposeClass(Probe.class);
		state.call(LuaPrototype.loadByteCode(LuaState.class.getResourceAsStream("/stdlib.lbc"), state.getEnvironment()),
				null, null, null);
		probe = new Probe();
		state.getEnvironment().rawset("probe", probe);
	}

	@Test
	public void compiledChunkCallsExposedJavaObjects() throws IOException
	{
		run("probe:setValue('x')\n"
				+ "local ok, msg = probe:check(3)\n"
				+ "local a, b = unpack({ probe:read(), probe:getSize().width })\n"
				+ "result = a .. ':' .. tostring(ok) .. ':' .. msg .. ':' .. b .. ':' .. twice(21)\n");

		assertEquals("x", probe.value);
		assertEquals("x:true:n=3:40:42", state.getEnvironment().rawget("result"));
		// A number crosses to Java as a Double, nil clears the global.
		run("probe:setValue(5)");
		assertEquals("5.0", probe.value);
		state.getEnvironment().rawset("result", null);
		assertEquals(null, state.getEnvironment().rawget("result"));
	}

	@Test
	public void scriptErrorsReachTheCaller() throws IOException
	{
		assertThrowsWith("probe failed", "probe:fail()");
		assertThrowsWith("setValue", "probe.setValue('no colon')");
		assertThrowsWith("nil", "local t = nil; t.x = 1");
		// A Lua error caught by the script itself stays in the script.
		run("ok = pcall(function() probe:fail() end)");
		assertEquals(Boolean.FALSE, state.getEnvironment().rawget("ok"));
		try
		{
			LuaPrototype.loadByteCode(new ByteArrayInputStream("print('source')".getBytes(StandardCharsets.UTF_8)),
					state.getEnvironment());
			fail("Lua source loaded as a compiled chunk");
		}
		catch (IOException expected)
		{
			// expected
		}
	}

	private void assertThrowsWith(String message, String source) throws IOException
	{
		try
		{
			run(source);
			fail("no error from: " + source);
		}
		catch (RuntimeException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	/** Compiles source with LuaJ, as the server does, and runs the chunk through the stand-in. */
	private void run(String source) throws IOException
	{
		Prototype p = LuaC.instance.compile(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)), "test");
		ByteArrayOutputStream chunk = new ByteArrayOutputStream();
		DumpState.dump(p, chunk, true);
		state.call(LuaPrototype.loadByteCode(new ByteArrayInputStream(chunk.toByteArray()), state.getEnvironment()), null);
	}
}
