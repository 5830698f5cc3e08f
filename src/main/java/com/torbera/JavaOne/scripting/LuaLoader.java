/*
 * Runs precompiled Lua bytecode in a LuaState so that its definitions land in the state's
 * environment for later scripts. The standard library comes from the classpath, and then each
 * ".lbc" file in the app's "scripts" asset folder is loaded. Load errors are logged rather than
 * thrown.
 */
package com.torbera.JavaOne.scripting;

import android.content.res.AssetManager;

import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.util.PyxisLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import se.krka.kahlua.vm.LuaPrototype;
import se.krka.kahlua.vm.LuaState;

public class LuaLoader
{
	private static final String STDLIB = "/stdlib.lbc";

	private LuaLoader()
	{
	}

	public static void loadLibraries(LuaState state)
	{
		InputStream in = LuaState.class.getResourceAsStream(STDLIB);
		try
		{
			PyxisLog.d("PyxisScripting", "Loading standard lua library");
			state.call(LuaPrototype.loadByteCode(in, state.getEnvironment()),
					null, null, null);
		}
		catch (IOException e)
		{
			PyxisLog.e("PyxisScripting", "Could not load standard lua library", e);
		}
		finally
		{
			closeQuietly(in);
		}
		// Asset scripts run only after the standard library, so their environment already holds
		// it. If one file fails, it is logged and the loop goes on to the next.
		AssetManager assets = AppController.getAppContext().getAssets();
		try
		{
			for (String filename : assets.list("scripts")) {
				if (filename.endsWith(".lbc")) {
					try
				{
						PyxisLog.d("PyxisScripting","Loading built in script with name: " + filename);
					in = assets.open("scripts" + File.separator + filename);
					state.call(
							LuaPrototype.loadByteCode(in,
									state.getEnvironment()), null, null, null);
				}
					catch (IOException e)
				{
						PyxisLog.e("PyxisScripting", "Could not load lua library with name: " + filename, e);
				}
					finally
				{
						closeQuietly(in);
				}
			}
		}
		}
		catch (IOException e)
		{
			PyxisLog.e("PyxisScripting", "Problem finding scripts in the assets directory.", e);
		}
	}

	private static void closeQuietly(InputStream stream)
	{
		// getResourceAsStream returns null when the resource is absent, so a null stream is
		// skipped here.
		if (stream == null)
		{
			return;
		}
		try
		{
			stream.close();
		}
		catch (IOException ignored)
		{
		}
	}
}
