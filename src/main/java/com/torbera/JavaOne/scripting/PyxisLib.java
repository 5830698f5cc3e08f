package com.torbera.JavaOne.scripting;

import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.ui.views.BaseView;

import java.util.LinkedHashMap;
import java.util.Map;

import se.krka.kahlua.converter.LuaConverterManager;
import se.krka.kahlua.integration.annotations.LuaMethod;
import se.krka.kahlua.vm.LuaState;

/**
 * The global functions and enum tables of the app's scripts.
 *
 * Enum tables: ScreenType (thisview:getViewType()) and MenuCommand (thiscontrol:getAction() /
 * setAction()) map each constant's name to its code in constant.Enums, and the converters turn
 * those codes into the Java enums and back, so scripts write
 * {@code if thiscontrol:getAction() == MenuCommand.COMMAND_SAVE then ... end}.
 *
 * Global function (the @LuaMethod(global = true) method, exposed under its name by
 * LuaJavaClassExposer.exposeGlobalFunctions): cancelSave(), which stops the save an OnSave script
 * runs for.
 */
public class PyxisLib
{
	private static final PyxisLib library = new PyxisLib();

	private PyxisLib()
	{
	}

	public static PyxisLib library()
	{
		return library;
	}

	/** Told the view whose script runs (null for global scripts); no global function reads it now. */
	public void setCurrentView(BaseView view)
	{
	}

	/* ---------------------------------------------------------------- enums */

	public static void installEnumConverters(LuaConverterManager manager)
	{
		manager.addConverter(Enums.EScreenType.class, type -> Double.valueOf(type.getID()),
				code -> code instanceof Double ? Enums.EScreenType.convert(String.valueOf(((Double) code).intValue())) : null);
		manager.addConverter(Enums.EMenuCommand.class, command -> Double.valueOf(command.getID()),
				code -> code instanceof Double ? Enums.EMenuCommand.convert(((Double) code).intValue()) : null);
	}

	/** Sets the enum tables as globals (a Map becomes a Lua table through the manager's converters). */
	public static void exposeEnumerations(LuaState state, LuaConverterManager manager)
	{
		Map<String, Double> screenTypes = new LinkedHashMap<String, Double>();
		for (Enums.EScreenType type : Enums.EScreenType.values())
			screenTypes.put(type.name(), Double.valueOf(type.getID()));
		state.getEnvironment().rawset("ScreenType", screenTypes);

		Map<String, Double> commands = new LinkedHashMap<String, Double>();
		for (Enums.EMenuCommand command : Enums.EMenuCommand.values())
			commands.put(command.name(), Double.valueOf(command.getID()));
		state.getEnvironment().rawset("MenuCommand", commands);
	}

	/* ---------------------------------------------------------------- global function */

	/** Makes the save the running OnSave script belongs to stop after the script. */
	@LuaMethod(global = true)
	public void cancelSave()
	{
		LuaScriptEngine.getInstance().setStatus(IScriptEngine.ScriptStatus.SaveCancelled);
	}
}
