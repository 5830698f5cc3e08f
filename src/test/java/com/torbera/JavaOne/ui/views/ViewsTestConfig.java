package com.torbera.JavaOne.ui.views;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.ui.activity.BaseActivity;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A small configuration for the view tests: the stand-in server's config schema
 * (stubs/server/config-schema.sql) with the rows a test inserts, written as the app's
 * PyxisConfig.db and read through DBConfig.
 */
class ViewsTestConfig
{
	/** An activity without a view of its own; tests build their views themselves. */
	public static class TestActivity extends BaseActivity
	{
		@Override
		protected BaseView create(int currentViewID)
		{
			return null;
		}
	}

	private final SQLiteDatabase db;

	ViewsTestConfig() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		AppController.getInstance().init(context);
		DBConfig.releaseInstance();
		File file = context.getFileStreamPath("PyxisConfig.db");
		file.delete();
		db = SQLiteDatabase.openOrCreateDatabase(file, null);
		String schema = new String(Files.readAllBytes(new File("stubs/server/config-schema.sql").toPath()), StandardCharsets.UTF_8);
		for (String statement : schema.split(";"))
		{
			if (statement.replaceAll("--[^\n]*", "").trim().length() > 0)
			{
				db.execSQL(statement);
			}
		}
	}

	/**
	 * Inserts a row from column/value pairs, leaving out columns the table lacks; a column named
	 * again takes the later value.
	 */
	ViewsTestConfig insert(String table, Object... pairs)
	{
		Set<String> columns = new HashSet<String>();
		Cursor info = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (info.moveToNext())
		{
			columns.add(info.getString(1).toLowerCase(Locale.ROOT));
		}
		info.close();
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2)
		{
			String name = ((String) pairs[i]).toLowerCase(Locale.ROOT);
			if (columns.contains(name))
			{
				row.put(name, pairs[i + 1]);
			}
		}
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		ArrayList<Object> values = new ArrayList<Object>();
		for (Map.Entry<String, Object> column : row.entrySet())
		{
			names.append(names.length() > 0 ? "," : "").append(column.getKey());
			marks.append(marks.length() > 0 ? ",?" : "?");
			values.add(column.getValue());
		}
		db.execSQL("INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")", values.toArray());
		return this;
	}

	/** A screen (type and data behavior as Enums codes) with one view. */
	ViewsTestConfig screen(int screenID, int screenType, int dataBehavior, int viewID)
	{
		insert("ScreenConfig", "ScreenID", screenID, "ScreenName", "S" + screenID, "MenuAlias", "S" + screenID,
				"ScreenType", screenType, "DataBehavior", dataBehavior, "EntityID", 0, "ParentEntityID", 0,
				"HideTitleBar", "0", "ViewDropDownMode", 0, "GlobalSearchMode", 0, "LocalSearchMode", 0,
				"DisplayQuickFind", "0", "BackgroundImageMode", 0, "ScreenStyleID", 0, "GroupDropDownMode", 0);
		return insert("ViewConfig", "ViewID", viewID, "ScreenID", screenID, "ViewOrder", 1, "ViewName", "V" + viewID,
				"DisplayName", "V" + viewID, "IsSearchResult", "0", "IsVideoView", "0", "IsFailedUploadView", "0",
				"ShowHeaderRow", "0", "GroupByFirstSort", "0", "EnableGps", "0", "GraphType", 0);
	}

	/** Codes of Enums.EControlType, as ControlConfig.Type holds them. */
	static final int EDIT_FIELD = 1, SIGNATURE = 18, ASSOCIATION = 20, LIST_BUILDER = 21;

	/** A visible control of a view (type as an Enums.EControlType code). */
	ViewsTestConfig control(int controlID, int viewID, int order, int type, String name, Object... more)
	{
		Object[] pairs = new Object[] { "ControlID", controlID, "ViewID", viewID, "ControlOrder", order, "Type", type,
				"ControlName", name, "Label", name, "Visible", 1, "SectionControlID", 0, "OnClickBehavior", 0,
				"LaunchScreenID", 0, "LaunchViewID", 0, "HideIfEmpty", "0", "SendOnUpload", "0", "IsStatusText", "0" };
		Object[] all = new Object[pairs.length + more.length];
		System.arraycopy(pairs, 0, all, 0, pairs.length);
		System.arraycopy(more, 0, all, pairs.length, more.length);
		return insert("ControlConfig", all);
	}

	/** Gives every flag left out its default (the UPDATE statements of stubs/server/config-data.sql). */
	void close() throws Exception
	{
		String data = new String(Files.readAllBytes(new File("stubs/server/config-data.sql").toPath()), StandardCharsets.UTF_8);
		for (String statement : data.replaceAll("--[^\n]*", "").split(";"))
		{
			if (statement.trim().startsWith("UPDATE"))
			{
				db.execSQL(statement);
			}
		}
		db.close();
	}
}
