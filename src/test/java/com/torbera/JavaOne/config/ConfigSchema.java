package com.torbera.JavaOne.config;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.views.BaseView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: a configuration built from the CREATE TABLE statements of
 * stubs/server/config-schema.sql. create() makes a database file with some or all of the tables;
 * an instance is the app's PyxisConfig.db with the whole schema and the rows a test inserts, read
 * through DBConfig.
 */
public final class ConfigSchema
{
	private static final Pattern TABLE_NAME = Pattern.compile("CREATE TABLE (\\w+)");

	/** An activity without a view of its own; tests build their views themselves. */
	public static class TestActivity extends BaseActivity
	{
		@Override
		protected BaseView create(int currentViewID)
		{
			return null;
		}
	}

	/** Codes of Enums.EControlType, as ControlConfig.Type holds them. */
	public static final int EDIT_FIELD = 1, SIGNATURE = 18, ASSOCIATION = 20, LIST_BUILDER = 21;

	private final SQLiteDatabase db;

	/** The app's PyxisConfig.db, new, with the whole schema; DBConfig reads it on its next getInstance. */
	public ConfigSchema() throws IOException
	{
		Context context = RuntimeEnvironment.getApplication();
		AppController.getInstance().init(context);
		DBConfig.releaseInstance();
		File file = context.getFileStreamPath("PyxisConfig.db");
		file.delete();
		db = create(file);
	}

	public static Map<String, String> statements() throws IOException
	{
		StringBuilder sql = new StringBuilder();
		for (String line : Files.readAllLines(new File("stubs/server/config-schema.sql").toPath(), StandardCharsets.UTF_8))
		{
			int comment = line.indexOf("--");
			sql.append(comment >= 0 ? line.substring(0, comment) : line).append('\n');
		}
		Map<String, String> statements = new LinkedHashMap<String, String>();
		for (String statement : sql.toString().split(";"))
		{
			Matcher m = TABLE_NAME.matcher(statement);
			if (m.find())
			{
				statements.put(m.group(1), statement.trim());
			}
		}
		return statements;
	}

	/**
	 * Creates a database file with the named tables of the schema (all of them when none is named).
	 */
	public static SQLiteDatabase create(File file, String... tables) throws IOException
	{
		Map<String, String> statements = statements();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		if (tables.length == 0)
		{
			tables = statements.keySet().toArray(new String[0]);
		}
		for (String table : tables)
		{
			db.execSQL(statements.get(table));
		}
		return db;
	}

	/**
	 * Inserts a row from column/value pairs, leaving out columns the table lacks; a column named
	 * again takes the later value.
	 */
	public ConfigSchema insert(String table, Object... pairs)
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
	public ConfigSchema screen(int screenID, int screenType, int dataBehavior, int viewID)
	{
		insert("ScreenConfig", "ScreenID", screenID, "ScreenName", "S" + screenID, "MenuAlias", "S" + screenID,
				"ScreenType", screenType, "DataBehavior", dataBehavior, "EntityID", 0, "ParentEntityID", 0,
				"HideTitleBar", "0", "ViewDropDownMode", 0, "GlobalSearchMode", 0, "LocalSearchMode", 0,
				"DisplayQuickFind", "0", "BackgroundImageMode", 0, "ScreenStyleID", 0, "GroupDropDownMode", 0);
		return insert("ViewConfig", "ViewID", viewID, "ScreenID", screenID, "ViewOrder", 1, "ViewName", "V" + viewID,
				"DisplayName", "V" + viewID, "IsSearchResult", "0", "IsVideoView", "0", "IsFailedUploadView", "0",
				"ShowHeaderRow", "0", "GroupByFirstSort", "0", "EnableGps", "0", "GraphType", 0);
	}

	/** A visible control of a view (type as an Enums.EControlType code); more pairs add or override columns. */
	public ConfigSchema control(int controlID, int viewID, int order, int type, String name, Object... more)
	{
		Object[] pairs = new Object[] { "ControlID", controlID, "ViewID", viewID, "ControlOrder", order, "Type", type,
				"ControlName", name, "Label", name, "Visible", 1, "SectionControlID", 0, "OnClickBehavior", 0,
				"LaunchScreenID", 0, "LaunchViewID", 0, "HideIfEmpty", "0", "SendOnUpload", "0", "IsStatusText", "0" };
		Object[] all = new Object[pairs.length + more.length];
		System.arraycopy(pairs, 0, all, 0, pairs.length);
		System.arraycopy(more, 0, all, pairs.length, more.length);
		return insert("ControlConfig", all);
	}

	public void close()
	{
		db.close();
	}
}
