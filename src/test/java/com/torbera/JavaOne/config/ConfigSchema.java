package com.torbera.JavaOne.config;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: the CREATE TABLE statements of stubs/server/config-schema.sql, by table name.
 */
public final class ConfigSchema
{
	private static final Pattern TABLE_NAME = Pattern.compile("CREATE TABLE (\\w+)");

	private ConfigSchema()
	{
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
}
