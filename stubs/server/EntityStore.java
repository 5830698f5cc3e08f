/*
 * Stand-in for the app's data server (stubs/server): the rows it serves and keeps.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The entity rows (from /server/entities.sql, held in an in-memory SQLite database) and how the
 * pages read and change them. What a screen shows is read from the configuration the stand-in
 * serves: the screen's entity (EntityConfig: TableName, PrimaryColumn, NameColumn), its parent
 * entity, and the view's controls (ControlConfig), whose ControlName is the column they show.
 */
final class EntityStore
{
	/** Rows per page of a read; a fuller result carries NextID, the offset of the next page. */
	static final int PAGE_SIZE = 20;

	/** Error code of a refused login or content authentication. */
	static final int ERR_CREDENTIALS = 100;
	/** Error code of a request the configuration cannot serve (unknown screen, missing key...). */
	static final int ERR_REQUEST = 2;

	/** The code of Enums.EControlType.ASSOCIATION in ControlConfig.Type. */
	private static final int CONTROL_ASSOCIATION = 20;
	/** The code of Enums.EControlType.IMAGE: its column is sent as pictures. */
	private static final int CONTROL_IMAGE = 15;
	/** The fixed width of a picture column (the client measures none in text): the pictures' own. */
	private static final String PICTURE_WIDTH = "64";
	/** The click-to commands of Enums.EMenuCommand (DIAL 29 to PIN 38), sent as a column's "ct". */
	private static final int CLICK_TO_FIRST = 29;
	private static final int CLICK_TO_LAST = 38;
	/** Enums.EDataBehavior.LOCAL and PREFILL_AND_LOCAL. */
	private static final Object[] LOCAL_BEHAVIORS = {4, 5};

	/** The placeholder for the server's own address in image URLs of the data. */
	private static final String SERVER_MACRO = "{server}";

	private final Connection config;
	private final Connection data;
	/** Version of each table, sent in METADATA by the data sync; bumped by every save to it. */
	private final Map<String, Integer> versions = new HashMap<String, Integer>();
	/** Replies to the uploads already applied, by pyxUploadID, so a resent upload is applied once. */
	private final Map<String, String> uploads = new HashMap<String, String>();

	EntityStore(File configFile) throws SQLException, IOException
	{
		config = DriverManager.getConnection("jdbc:sqlite:" + configFile.getAbsolutePath());
		data = DriverManager.getConnection("jdbc:sqlite::memory:");
		ConfigBuilder.runScript(data, "/server/entities.sql");
	}

	synchronized void close() throws SQLException
	{
		config.close();
		data.close();
	}

	/* ------------------------------------------------------------------ users */

	/** @return the ServerUser row of the user (UserID, Password, FirstName, LastName), or null */
	synchronized Map<String, String> user(String userID) throws SQLException
	{
		return firstRow(data, "SELECT * FROM ServerUser WHERE UserID=? COLLATE NOCASE", userID);
	}

	/** @return the guest: the ServerUser row without a password, or null when there is none */
	synchronized Map<String, String> guest() throws SQLException
	{
		return firstRow(data, "SELECT * FROM ServerUser WHERE Password IS NULL");
	}

	/* ------------------------------------------------------------------ reads */

	/** Whether the view answers with an image: its GraphType is a graph other than NONE (code 0). */
	synchronized boolean isGraphView(int viewID) throws SQLException
	{
		Map<String, String> view = firstRow(config, "SELECT * FROM ViewConfig WHERE ViewID=?", viewID);
		String graph = view == null ? null : view.get("GraphType");
		return intValue(graph) != 0;
	}

	/** The view a request names, or the screen's first view. */
	synchronized int viewOf(Map<String, String> params) throws SQLException
	{
		int viewID = intValue(params.get("ViewID"));
		if (viewID >= 10)
		{
			return viewID;
		}
		Map<String, String> view = firstRow(config,
			"SELECT ViewID FROM ViewConfig WHERE ScreenID=? ORDER BY ViewOrder", intValue(params.get("action")));
		return view == null ? 0 : intValue(view.get("ViewID"));
	}

	/**
	 * A read of mdmController.aspx: the rows of the screen's entity that the context key, the find
	 * parameters and the page (NextID) select. The view's controls come first as columns; every
	 * other column of the table follows hidden (w="0"), so the row carries its keys and values on
	 * to the next screen. An association read (op=A|E|V) adds "Selected" for the rows associated
	 * with the record of the entity SelectedType.
	 */
	synchronized String read(Map<String, String> params, String baseURL) throws SQLException, IOException
	{
		int screenID = intValue(params.get("action"));
		Map<String, String> screen = screen(screenID);
		if (screen == null)
		{
			return MpData.error(ERR_REQUEST, "Unknown screen " + screenID);
		}
		int viewID = viewOf(params);
		MpData reply = new MpData().url("mdmController.aspx?action=" + screenID + "&ViewID=" + viewID);
		Map<String, String> entity = entity(intValue(screen.get("EntityID")));
		// An authentication screen's rows are the credentials it checks: never sent.
		if (entity == null || empty(entity.get("TableName")) || intValue(screen.get("IsAuthenticationScreen")) != 0)
		{
			return reply.toXml();
		}
		String table = entity.get("TableName");
		Map<String, String> columns = columns(table);

		// Columns: the view's controls, then the rest of the table hidden.
		List<String> names = new ArrayList<String>();
		List<String> pictures = new ArrayList<String>();
		for (Map<String, String> control : controls(viewID))
		{
			String name = column(columns, control.get("ControlName"));
			if (name != null && !names.contains(name))
			{
				names.add(name);
				int command = intValue(control.get("OnClickBehavior"));
				boolean picture = intValue(control.get("Type")) == CONTROL_IMAGE;
				if (picture)
				{
					pictures.add(name);
				}
				reply.column(name, labelOf(control), "0".equals(control.get("Visible")) ? "0" : picture ? PICTURE_WIDTH : "R",
					command >= CLICK_TO_FIRST && command <= CLICK_TO_LAST ? command : 0,
					picture ? MpData.TYPE_PICTURE : MpData.TYPE_STRING);
			}
		}
		for (String name : columns.values())
		{
			if (!names.contains(name))
			{
				names.add(name);
				reply.column(name, name, "0");
			}
		}

		// Selection: context keys by equality, find fields by prefix.
		StringBuilder where = new StringBuilder();
		List<Object> binds = new ArrayList<Object>();
		Map<String, String> parent = entity(intValue(screen.get("ParentEntityID")));
		List<String> keys = new ArrayList<String>();
		keys.add(entity.get("PrimaryColumn"));
		if (parent != null)
		{
			keys.add(parent.get("PrimaryColumn"));
		}
		if (!empty(screen.get("AdditionalColumnID")))
		{
			for (String field : screen.get("AdditionalColumnID").split(","))
			{
				keys.add(field.trim());
			}
		}
		for (String key : keys)
		{
			String column = column(columns, key);
			String value = column == null ? null : params.get(key);
			if (!empty(value))
			{
				and(where).append('[').append(column).append("]=?");
				binds.add(value);
			}
		}
		for (Map.Entry<String, String> param : params.entrySet())
		{
			Map<String, String> control = findControl(param.getKey());
			String column = control == null ? null : column(columns, control.get("ControlName"));
			if (column != null && !empty(param.getValue()))
			{
				and(where).append('[').append(column).append("] LIKE ?");
				binds.add(param.getValue() + "%");
			}
		}

		String op = params.get("op");
		boolean association = "A".equals(op) || "E".equals(op) || "V".equals(op);
		String selectedSql = null;
		Object selectedKey = null;
		if (association)
		{
			reply.column("Selected", "Selected", "0");
			Map<String, String> owner = entity(intValue(params.get("SelectedType")));
			Map<String, String> cross = owner == null ? null : crossEntity(owner, entity);
			String ownerKey = owner == null ? null : params.get(owner.get("PrimaryColumn"));
			if (cross != null && !"A".equals(op) && !empty(ownerKey))
			{
				selectedSql = "SELECT 1 FROM [" + cross.get("TableName") + "] WHERE [" + owner.get("PrimaryColumn")
					+ "]=? AND [" + entity.get("PrimaryColumn") + "]=?";
				selectedKey = ownerKey;
			}
		}

		int offset = Math.max(0, intValue(params.get("NextID")));
		String order = column(columns, entity.get("NameColumn"));
		if (order == null)
		{
			order = column(columns, entity.get("PrimaryColumn"));
		}
		StringBuilder sql = new StringBuilder("SELECT * FROM [").append(table).append(']');
		if (where.length() > 0)
		{
			sql.append(" WHERE ").append(where);
		}
		if (order != null)
		{
			sql.append(" ORDER BY [").append(order).append(']');
		}
		sql.append(" LIMIT ? OFFSET ?");
		binds.add(PAGE_SIZE + 1);
		binds.add(offset);

		List<Map<String, String>> rows = rows(data, sql.toString(), binds.toArray());
		boolean more = rows.size() > PAGE_SIZE;
		if (more)
		{
			rows = rows.subList(0, PAGE_SIZE);
		}
		// Every row of a page carries the page's NextID: the client orders pages by the first
		// row's value and asks for more with the last row's.
		if (more || offset > 0)
		{
			reply.column("NextID", "NextID", "0");
		}
		String nextID = more ? String.valueOf(offset + PAGE_SIZE) : "";
		for (Map<String, String> row : rows)
		{
			List<String> cells = new ArrayList<String>();
			for (String name : names)
			{
				String value = row.get(name);
				cells.add(value == null ? null : pictures.contains(name) ? picture(value) : value.replace(SERVER_MACRO, baseURL));
			}
			if (association)
			{
				boolean selected = selectedSql != null
					&& firstRow(data, selectedSql, selectedKey, row.get(entity.get("PrimaryColumn"))) != null;
				cells.add(selected ? "1" : "");
			}
			if (more || offset > 0)
			{
				cells.add(nextID);
			}
			reply.row(cells.toArray(new String[0]));
		}
		return reply.toXml();
	}

	/**
	 * An image control's cell: the picture in base64. A URL of one of the stand-in's own images
	 * ({server}...png?w=&h=) gives that image as its .png page serves it; any other value is a
	 * picture a form's image control saved, already in base64.
	 */
	private static String picture(String value) throws IOException
	{
		if (!value.startsWith(SERVER_MACRO))
		{
			return value;
		}
		URI uri = URI.create(value.substring(SERVER_MACRO.length()));
		Map<String, String> params = new LinkedHashMap<String, String>();
		DataServerStub.addForm(params, uri.getRawQuery());
		String page = uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
		return Base64.getEncoder().encodeToString(DataServerStub.image(page, params));
	}

	/* ------------------------------------------------------------------ saves */

	/**
	 * A save of mdmController.aspx (op=I inserts, op=U updates): each &lt;controlID&gt; parameter goes
	 * to the column its control names; an association control's value (child keys, comma
	 * separated) replaces the rows of the cross entity. An update finds its row by the entity's
	 * PrimaryColumn; an insert takes the parent's key (the parent's PrimaryColumn) and, from a
	 * local-data screen, the key the device made.
	 */
	synchronized String save(Map<String, String> params) throws SQLException
	{
		String uploadID = params.get("pyxUploadID");
		if (!empty(uploadID) && uploads.containsKey(uploadID))
		{
			return uploads.get(uploadID);
		}
		int screenID = intValue(params.get("action"));
		Map<String, String> screen = screen(screenID);
		Map<String, String> entity = screen == null ? null : entity(intValue(screen.get("EntityID")));
		if (entity == null || empty(entity.get("TableName")) || empty(entity.get("PrimaryColumn")))
		{
			return MpData.error(ERR_REQUEST, "Screen " + screenID + " has no entity to save");
		}
		String table = entity.get("TableName");
		Map<String, String> columns = columns(table);
		String pk = column(columns, entity.get("PrimaryColumn"));
		if (pk == null)
		{
			return MpData.error(ERR_REQUEST, "Table " + table + " has no column " + entity.get("PrimaryColumn"));
		}

		Map<String, String> values = new LinkedHashMap<String, String>();
		Map<Map<String, String>, String> associations = new LinkedHashMap<Map<String, String>, String>();
		for (Map.Entry<String, String> param : params.entrySet())
		{
			Map<String, String> control = findControl(param.getKey());
			if (control == null)
			{
				continue;
			}
			if (intValue(control.get("Type")) == CONTROL_ASSOCIATION)
			{
				associations.put(control, param.getValue());
			}
			else if (column(columns, control.get("ControlName")) != null)
			{
				values.put(column(columns, control.get("ControlName")), param.getValue());
			}
		}

		String key;
		if ("U".equals(params.get("op")))
		{
			key = params.get(entity.get("PrimaryColumn"));
			if (empty(key))
			{
				return MpData.error(ERR_REQUEST, "No " + pk + " to update");
			}
			if (!values.isEmpty())
			{
				StringBuilder sql = new StringBuilder("UPDATE [").append(table).append("] SET ");
				List<Object> binds = new ArrayList<Object>();
				for (Map.Entry<String, String> value : values.entrySet())
				{
					sql.append(binds.isEmpty() ? "[" : ", [").append(value.getKey()).append("]=?");
					binds.add(value.getValue());
				}
				sql.append(" WHERE [").append(pk).append("]=?");
				binds.add(key);
				if (update(data, sql.toString(), binds.toArray()) == 0)
				{
					return MpData.error(ERR_REQUEST, "No " + entity.get("DisplayName") + " " + key);
				}
			}
		}
		else if ("I".equals(params.get("op")))
		{
			Map<String, String> parent = entity(intValue(screen.get("ParentEntityID")));
			String parentKey = parent == null ? null : column(columns, parent.get("PrimaryColumn"));
			if (parentKey != null && !empty(params.get(parent.get("PrimaryColumn"))))
			{
				values.put(parentKey, params.get(parent.get("PrimaryColumn")));
			}
			key = params.get(entity.get("PrimaryColumn"));
			if (empty(key) && !isIntegerKey(table, pk))
			{
				key = UUID.randomUUID().toString();
			}
			if (!empty(key))
			{
				values.put(pk, key);
			}
			StringBuilder sql = new StringBuilder("INSERT INTO [").append(table).append("] (");
			StringBuilder marks = new StringBuilder();
			for (String column : values.keySet())
			{
				sql.append(marks.length() == 0 ? "[" : ", [").append(column).append(']');
				marks.append(marks.length() == 0 ? "?" : ", ?");
			}
			if (values.isEmpty())
			{
				sql.setLength(0);
				sql.append("INSERT INTO [").append(table).append("] DEFAULT VALUES");
			}
			else
			{
				sql.append(") VALUES (").append(marks).append(')');
			}
			update(data, sql.toString(), values.values().toArray());
			if (empty(key))
			{
				key = firstRow(data, "SELECT last_insert_rowid() AS k").get("k");
			}
		}
		else
		{
			return MpData.error(ERR_REQUEST, "Unknown op " + params.get("op"));
		}

		for (Map.Entry<Map<String, String>, String> association : associations.entrySet())
		{
			saveAssociation(entity, key, association.getKey(), association.getValue());
		}
		bump(table);
		String reply = new MpData().column("Message", "Message", "R").column(pk, pk, "0")
			.row(entity.get("DisplayName") + " saved", key).toXml();
		if (!empty(uploadID))
		{
			uploads.put(uploadID, reply);
		}
		return reply;
	}

	private void saveAssociation(Map<String, String> owner, String ownerKey, Map<String, String> control, String value)
		throws SQLException
	{
		Map<String, String> launched = screen(intValue(control.get("LaunchScreenID")));
		Map<String, String> child = launched == null ? null : entity(intValue(launched.get("EntityID")));
		Map<String, String> cross = child == null ? null : crossEntity(owner, child);
		if (cross == null)
		{
			return;
		}
		String sqlTable = "[" + cross.get("TableName") + "]";
		String ownerColumn = "[" + owner.get("PrimaryColumn") + "]";
		update(data, "DELETE FROM " + sqlTable + " WHERE " + ownerColumn + "=?", ownerKey);
		for (String childKey : String.valueOf(value).split(","))
		{
			if (childKey.trim().length() > 0)
			{
				update(data, "INSERT INTO " + sqlTable + " (" + ownerColumn + ", [" + child.get("PrimaryColumn") + "]) VALUES (?, ?)",
					ownerKey, childKey.trim());
			}
		}
		bump(cross.get("TableName"));
	}

	/**
	 * mp_ContentAuth.aspx: the credentials sent from an authentication screen are accepted when a
	 * row of that screen's entity holds every value sent (each &lt;controlID&gt; to its column).
	 */
	synchronized boolean contentAuth(Map<String, String> params) throws SQLException
	{
		Map<String, String> screen = screen(intValue(params.get("action")));
		Map<String, String> entity = screen == null ? null : entity(intValue(screen.get("EntityID")));
		if (entity == null || empty(entity.get("TableName")))
		{
			return false;
		}
		Map<String, String> columns = columns(entity.get("TableName"));
		StringBuilder where = new StringBuilder();
		List<Object> binds = new ArrayList<Object>();
		for (Map.Entry<String, String> param : params.entrySet())
		{
			Map<String, String> control = findControl(param.getKey());
			String column = control == null ? null : column(columns, control.get("ControlName"));
			if (column != null)
			{
				and(where).append('[').append(column).append("]=?");
				binds.add(param.getValue());
			}
		}
		return binds.size() > 0 && firstRow(data, "SELECT 1 FROM [" + entity.get("TableName") + "] WHERE " + where,
			binds.toArray()) != null;
	}

	/* ------------------------------------------------------------------ sync */

	/**
	 * mp_dataSync.aspx: a SQLite file of the tables of the local-data screens (DataBehavior LOCAL
	 * or PREFILL_AND_LOCAL), with METADATA(TableName, VersionString). Empty (nothing new) when the
	 * device sent pyx_&lt;TableName&gt;=&lt;version&gt; equal to every current version.
	 */
	synchronized byte[] sync(Map<String, String> params) throws SQLException, IOException
	{
		List<String> tables = new ArrayList<String>();
		for (Map<String, String> row : rows(config, "SELECT DISTINCT e.TableName FROM ScreenConfig s JOIN EntityConfig e "
			+ "ON e.EntityID=s.EntityID WHERE s.DataBehavior IN (?, ?) ORDER BY e.TableName", LOCAL_BEHAVIORS))
		{
			String table = row.get("TableName");
			if (!empty(table) && ConfigBuilder.tableExists(data, table))
			{
				tables.add(table);
			}
		}
		boolean current = true;
		for (String table : tables)
		{
			current &= version(table).equals(params.get("pyx_" + table));
		}
		if (current)
		{
			return new byte[0];
		}
		File file = File.createTempFile("server-sync", ".db");
		Files.delete(file.toPath());
		try
		{
			update(data, "ATTACH DATABASE ? AS sync", file.getAbsolutePath());
			try
			{
				update(data, "CREATE TABLE sync.METADATA (TableName TEXT, VersionString TEXT)");
				for (String table : tables)
				{
					String create = firstRow(data, "SELECT sql FROM sqlite_master WHERE type='table' AND name=?", table).get("sql");
					update(data, create.replaceFirst("(?i)^CREATE TABLE\\s+", "CREATE TABLE sync."));
					update(data, "INSERT INTO sync.[" + table + "] SELECT * FROM main.[" + table + "]");
					update(data, "INSERT INTO sync.METADATA (TableName, VersionString) VALUES (?, ?)", table, version(table));
				}
			}
			finally
			{
				update(data, "DETACH DATABASE sync");
			}
			return Files.readAllBytes(file.toPath());
		}
		finally
		{
			Files.deleteIfExists(file.toPath());
		}
	}

	private String version(String table)
	{
		Integer v = versions.get(table.toLowerCase());
		return String.valueOf(v == null ? 1 : v);
	}

	private void bump(String table)
	{
		versions.put(table.toLowerCase(), Integer.parseInt(version(table)) + 1);
	}

	/* ------------------------------------------------------------------ configuration */

	private Map<String, String> screen(int screenID) throws SQLException
	{
		return screenID < 10 ? null : firstRow(config, "SELECT * FROM ScreenConfig WHERE ScreenID=?", screenID);
	}

	private Map<String, String> entity(int entityID) throws SQLException
	{
		return entityID < 10 ? null : firstRow(config, "SELECT * FROM EntityConfig WHERE EntityID=?", entityID);
	}

	/** The many-to-many entity whose Parent/ChildEntityID are the pair, either way round. */
	private Map<String, String> crossEntity(Map<String, String> a, Map<String, String> b) throws SQLException
	{
		return firstRow(config, "SELECT * FROM EntityConfig WHERE (ParentEntityID=? AND ChildEntityID=?) "
			+ "OR (ParentEntityID=? AND ChildEntityID=?)", a.get("EntityID"), b.get("EntityID"), b.get("EntityID"), a.get("EntityID"));
	}

	private List<Map<String, String>> controls(int viewID) throws SQLException
	{
		return rows(config, "SELECT * FROM ControlConfig WHERE ViewID=? ORDER BY ControlOrder", viewID);
	}

	/** The control a parameter name (a control ID of 10 or more) stands for, or null. */
	private Map<String, String> findControl(String name) throws SQLException
	{
		if (name == null || !name.matches("[0-9]{2,9}"))
		{
			return null;
		}
		return firstRow(config, "SELECT * FROM ControlConfig WHERE ControlID=?", Integer.parseInt(name));
	}

	private static String labelOf(Map<String, String> control)
	{
		String label = control.get("Label");
		return empty(label) ? control.get("ControlName") : label;
	}

	/* ------------------------------------------------------------------ SQL helpers */

	/** The table's columns, by name in any case, to the name as declared. */
	private Map<String, String> columns(String table) throws SQLException
	{
		Map<String, String> columns = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (Map<String, String> row : rows(data, "SELECT name FROM pragma_table_info(?)", table))
		{
			columns.put(row.get("name"), row.get("name"));
		}
		return columns;
	}

	/** The declared name of a column of the table, or null (also for no name). */
	private static String column(Map<String, String> columns, String name)
	{
		return name == null ? null : columns.get(name);
	}

	private boolean isIntegerKey(String table, String column) throws SQLException
	{
		Map<String, String> info = firstRow(data, "SELECT type FROM pragma_table_info(?) WHERE name=? COLLATE NOCASE", table, column);
		return info != null && "INTEGER".equalsIgnoreCase(info.get("type"));
	}

	private static StringBuilder and(StringBuilder where)
	{
		return where.length() == 0 ? where : where.append(" AND ");
	}

	static Map<String, String> firstRow(Connection db, String sql, Object... binds) throws SQLException
	{
		List<Map<String, String>> rows = rows(db, sql, binds);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Rows as maps of column name (any case) to text value. */
	static List<Map<String, String>> rows(Connection db, String sql, Object... binds) throws SQLException
	{
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		try (PreparedStatement st = db.prepareStatement(sql))
		{
			for (int i = 0; i < binds.length; i++)
			{
				st.setObject(i + 1, binds[i]);
			}
			try (ResultSet rs = st.executeQuery())
			{
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next())
				{
					Map<String, String> row = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
					for (int i = 1; i <= meta.getColumnCount(); i++)
					{
						row.put(meta.getColumnLabel(i), rs.getString(i));
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	static int update(Connection db, String sql, Object... binds) throws SQLException
	{
		try (PreparedStatement st = db.prepareStatement(sql))
		{
			for (int i = 0; i < binds.length; i++)
			{
				st.setObject(i + 1, binds[i]);
			}
			return st.executeUpdate();
		}
	}

	static int intValue(String text)
	{
		try
		{
			return text == null ? 0 : Integer.parseInt(text.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	static boolean empty(String text)
	{
		return text == null || text.length() == 0;
	}
}
