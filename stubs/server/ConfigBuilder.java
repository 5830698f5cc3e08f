/*
 * Stand-in for the app's data server (stubs/server): builds the configuration file it serves.
 */
package server;

import org.luaj.vm2.Prototype;
import org.luaj.vm2.compiler.DumpState;
import org.luaj.vm2.compiler.LuaC;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the configuration, a SQLite file, from the plain text the stand-in keeps on the classpath:
 * the schema (/server/config-schema.sql), the rows (/server/config-data.sql) and the Lua sources
 * (/server/scripts/global-&lt;GlobalScriptIntID&gt;.lua, /server/scripts/event-&lt;EventScriptIntID&gt;.lua),
 * which are compiled with LuaJ into the Bytecode columns, as a real server ships compiled scripts.
 * The DateTime table gets one row per section present, stamped with the build time.
 */
final class ConfigBuilder
{
	/** The sections the app asks for, in the order of its "sec" parameter. */
	static final String[] SECTIONS = {"AppPropertyConfig", "ScreenConfig", "ViewConfig", "EntityConfig",
		"MenuConfig", "ControlConfig", "ChoiceListConfig", "BannerConfig", "AboutImageConfig",
		"TitleBackgroundImageConfig", "WordmarkConfig", "StyleConfig", "TitleIconConfig", "GraphicalNavConfig",
		"BinaryResourceConfig", "GraphicalNavSelectionConfig", "GlobalScriptConfig", "EventScriptConfig"};

	/** The file built, its bytes, and "DateTime,RowCount" of each section (as the app sends them back). */
	final File file;
	final byte[] bytes;
	final Map<String, String> sectionStamps = new LinkedHashMap<String, String>();

	private ConfigBuilder(File file) throws IOException, SQLException
	{
		this.file = file;
		Files.deleteIfExists(file.toPath());
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath()))
		{
			runScript(db, "/server/config-schema.sql");
			runScript(db, "/server/config-data.sql");
			compileScripts(db, "GlobalScriptConfig", "GlobalScriptIntID", "global");
			compileScripts(db, "EventScriptConfig", "EventScriptIntID", "event");
			stampSections(db);
		}
		bytes = Files.readAllBytes(file.toPath());
	}

	/** Builds the configuration into file (replacing it). */
	static ConfigBuilder build(File file) throws IOException, SQLException
	{
		return new ConfigBuilder(file);
	}

	private static void compileScripts(Connection db, String table, String idColumn, String prefix)
		throws SQLException, IOException
	{
		List<Integer> ids = new ArrayList<Integer>();
		try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery("SELECT " + idColumn + " FROM " + table))
		{
			while (rs.next())
			{
				ids.add(rs.getInt(1));
			}
		}
		try (PreparedStatement update = db.prepareStatement("UPDATE " + table + " SET Bytecode=? WHERE " + idColumn + "=?"))
		{
			for (int id : ids)
			{
				String name = prefix + "-" + id + ".lua";
				update.setBytes(1, compileLua(resourceText("/server/scripts/" + name), name));
				update.setInt(2, id);
				update.executeUpdate();
			}
		}
	}

	/** Lua source → LuaJ 3.0.1 bytecode (a binary chunk, debug information kept for messages). */
	static byte[] compileLua(String source, String chunkName) throws IOException
	{
		Prototype prototype = LuaC.instance.compile(
			new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)), "@" + chunkName);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DumpState.dump(prototype, out, false);
		return out.toByteArray();
	}

	private void stampSections(Connection db) throws SQLException
	{
		if (!tableExists(db, "DateTime"))
		{
			return;
		}
		String stamp = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US).format(new Date());
		try (Statement st = db.createStatement())
		{
			st.executeUpdate("DELETE FROM DateTime");
		}
		try (PreparedStatement insert = db.prepareStatement("INSERT INTO DateTime (Section, DateTime, RowCount) VALUES (?, ?, ?)"))
		{
			for (String section : SECTIONS)
			{
				if (!tableExists(db, section))
				{
					continue;
				}
				int count;
				try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + section))
				{
					count = rs.getInt(1);
				}
				insert.setString(1, section);
				insert.setString(2, stamp);
				insert.setInt(3, count);
				insert.executeUpdate();
				sectionStamps.put(section, stamp + "," + count);
			}
		}
	}

	static boolean tableExists(Connection db, String table) throws SQLException
	{
		try (PreparedStatement st = db.prepareStatement("SELECT 1 FROM sqlite_master WHERE type='table' AND name=? COLLATE NOCASE"))
		{
			st.setString(1, table);
			try (ResultSet rs = st.executeQuery())
			{
				return rs.next();
			}
		}
	}

	/** Runs every statement of a SQL file on the classpath. */
	static void runScript(Connection db, String resource) throws IOException, SQLException
	{
		try (Statement st = db.createStatement())
		{
			for (String sql : splitStatements(resourceText(resource)))
			{
				try
				{
					st.executeUpdate(sql);
				}
				catch (SQLException e)
				{
					throw new SQLException(resource + ": " + e.getMessage() + "\n" + sql, e);
				}
			}
		}
	}

	/** Splits SQL text at the semicolons outside quotes and comments; comments are dropped. */
	static List<String> splitStatements(String text)
	{
		List<String> statements = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		int i = 0;
		int n = text.length();
		while (i < n)
		{
			char ch = text.charAt(i);
			if (ch == '-' && i + 1 < n && text.charAt(i + 1) == '-')
			{
				while (i < n && text.charAt(i) != '\n')
				{
					i++;
				}
			}
			else if (ch == '/' && i + 1 < n && text.charAt(i + 1) == '*')
			{
				int end = text.indexOf("*/", i + 2);
				i = end < 0 ? n : end + 2;
			}
			else if (ch == '\'' || ch == '"' || ch == '[' || ch == '`')
			{
				char close = ch == '[' ? ']' : ch;
				int end = i + 1;
				while (end < n && text.charAt(end) != close)
				{
					end++;
				}
				end = Math.min(end + 1, n);
				current.append(text, i, end);
				i = end;
			}
			else if (ch == ';')
			{
				addStatement(statements, current);
				i++;
			}
			else
			{
				current.append(ch);
				i++;
			}
		}
		addStatement(statements, current);
		return statements;
	}

	private static void addStatement(List<String> statements, StringBuilder current)
	{
		String sql = current.toString().trim();
		if (sql.length() > 0)
		{
			statements.add(sql);
		}
		current.setLength(0);
	}

	static String resourceText(String name) throws IOException
	{
		try (InputStream in = ConfigBuilder.class.getResourceAsStream(name))
		{
			if (in == null)
			{
				throw new IOException("Missing resource " + name);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
