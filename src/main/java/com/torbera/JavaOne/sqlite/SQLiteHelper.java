package com.torbera.JavaOne.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.DataTableColumn;
import com.torbera.JavaOne.datatable.DataTableRow;
import com.torbera.JavaOne.exceptions.DatabaseNotFoundException;
import com.torbera.JavaOne.exceptions.InvalidDatabaseException;
import com.torbera.JavaOne.util.PyxisLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Named SQLite databases of the app (the configuration PyxisConfig.db, the local data PyxisData.db,
 * the script property store, and their temporary downloads), one shared open instance per name.
 * Every file lives in the app's files directory, where the downloads are written with
 * Context.openFileOutput.
 */
public class SQLiteHelper
{
	private static final String TAG = "Pyxis";

	/**
	 * First 16 bytes of every SQLite 3 database file.
	 */
	private static final byte[] SQLITE_HEADER = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Open instances by database name.
	 */
	private static final Map<String, SQLiteHelper> instances = new HashMap<String, SQLiteHelper>();

	private final String name;
	private final SQLiteDatabase database;

	/**
	 * Outcome of comparing a table of an attached database with the table of the same name here.
	 */
	public static class SchemaCheckResult
	{
		/** True when the table is missing here or its columns differ. */
		public boolean hasChanged;
		/** The CREATE TABLE statement of the attached table; null when that table does not exist. */
		public String newSQL;
	}

	private SQLiteHelper(String name, SQLiteDatabase database)
	{
		this.name = name;
		this.database = database;
	}

	/**
	 * Returns the open instance for an existing database file.
	 * @throws DatabaseNotFoundException when the file does not exist
	 * @throws InvalidDatabaseException when the file is not a readable SQLite database
	 */
	public static synchronized SQLiteHelper getInstance(String dbName) throws DatabaseNotFoundException, InvalidDatabaseException
	{
		SQLiteHelper helper = instances.get(dbName);
		if (helper != null && helper.isOpen())
		{
			return helper;
		}
		File file = getDatabaseFile(dbName);
		if (!file.exists())
		{
			throw new DatabaseNotFoundException();
		}
		helper = new SQLiteHelper(dbName, open(file, false));
		instances.put(dbName, helper);
		return helper;
	}

	/**
	 * Returns the instance for a database, creating the file first when createIfMissing is set.
	 * A database that cannot be opened gives an instance whose isOpen() is false, so the caller
	 * can report it and try again later.
	 */
	public static synchronized SQLiteHelper getInstance(String dbName, boolean createIfMissing)
	{
		SQLiteHelper helper = instances.get(dbName);
		if (helper != null && helper.isOpen())
		{
			return helper;
		}
		File file = getDatabaseFile(dbName);
		try
		{
			if (!file.exists() && !createIfMissing)
			{
				throw new DatabaseNotFoundException();
			}
			helper = new SQLiteHelper(dbName, open(file, createIfMissing));
			instances.put(dbName, helper);
			return helper;
		}
		catch (Exception e)
		{
			PyxisLog.w(TAG, "Could not open database " + dbName, e);
			return new SQLiteHelper(dbName, null);
		}
	}

	/**
	 * Closes and forgets the shared instance of a database, so its file can be replaced or deleted.
	 */
	public static synchronized void releaseInstance(String dbName)
	{
		SQLiteHelper helper = instances.remove(dbName);
		if (helper != null && helper.database != null && helper.database.isOpen())
		{
			helper.database.close();
		}
	}

	public static boolean exists(String dbName)
	{
		return getDatabaseFile(dbName).exists();
	}

	/**
	 * The folder of the database files, with a trailing separator so a file name can be appended.
	 */
	public static String getOSDatabaseLocation()
	{
		return AppController.getAppContext().getFilesDir().getAbsolutePath() + File.separator;
	}

	/**
	 * Checks that the stream starts with the SQLite 3 header. The stream is reset to where it was,
	 * so it can still be read in full whatever the outcome.
	 * @throws InvalidDatabaseException when the data is not a SQLite database
	 */
	public static void validateSqliteFile(BufferedInputStream stream) throws InvalidDatabaseException
	{
		byte[] header = new byte[SQLITE_HEADER.length];
		int read = 0;
		try
		{
			stream.mark(header.length);
			while (read < header.length)
			{
				int count = stream.read(header, read, header.length - read);
				if (count < 0)
				{
					break;
				}
				read += count;
			}
			stream.reset();
		}
		catch (IOException e)
		{
			throw new InvalidDatabaseException("Unreadable database stream: " + e.getMessage());
		}
		if (read < header.length || !Arrays.equals(header, SQLITE_HEADER))
		{
			throw new InvalidDatabaseException("Not a SQLite database");
		}
	}

	private static File getDatabaseFile(String dbName)
	{
		return new File(getOSDatabaseLocation() + dbName);
	}

	/**
	 * Opens a database file and reads its schema once, so a file that is not a database fails
	 * here. A corrupt file is left in place (Android's default handler would delete it).
	 */
	private static SQLiteDatabase open(File file, boolean create) throws InvalidDatabaseException
	{
		int flags = SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS;
		if (create)
		{
			flags |= SQLiteDatabase.CREATE_IF_NECESSARY;
		}
		SQLiteDatabase db = null;
		try
		{
			db = SQLiteDatabase.openDatabase(file.getPath(), null, flags, dbObj -> { });
			DatabaseUtils.longForQuery(db, "SELECT count(*) FROM sqlite_master", null);
			return db;
		}
		catch (SQLiteException e)
		{
			if (db != null)
			{
				db.close();
			}
			throw new InvalidDatabaseException("Invalid database " + file.getName() + ": " + e.getMessage());
		}
	}

	/**
	 * Quotes an identifier (table, column or database alias) for SQL text.
	 */
	private static String quote(String identifier)
	{
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}

	private SQLiteDatabase db()
	{
		if (!isOpen())
		{
			throw new IllegalStateException("Database " + name + " is not open");
		}
		return database;
	}

	private SQLiteDatabase checkedDb() throws InvalidDatabaseException
	{
		if (!isOpen())
		{
			throw new InvalidDatabaseException("Database " + name + " is not open");
		}
		return database;
	}

	public boolean isOpen()
	{
		return database != null && database.isOpen();
	}

	// -------------------------------------------------------------------------
	// Queries
	// -------------------------------------------------------------------------

	/**
	 * A SELECT built from its parts, as SQLiteDatabase.query. Errors are thrown to the caller.
	 * NOTE: It is up to the caller to close the cursor.
	 */
	public Cursor executeQuery(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit)
	{
		return db().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	/**
	 * Runs a SQL statement with its bound values and returns the cursor, or null (logged) when the
	 * statement fails. The statement is run at once, so one that returns no rows (a DELETE) takes
	 * effect here.
	 */
	public Cursor executeRawQuery(String sql, String[] selectionArgs)
	{
		return executeRawQuery(sql, selectionArgs, false);
	}

	/**
	 * As executeRawQuery(String, String[]); with throwErrors the SQL error reaches the caller
	 * instead of giving null.
	 */
	public Cursor executeRawQuery(String sql, String[] selectionArgs, boolean throwErrors)
	{
		Cursor cursor = null;
		try
		{
			cursor = db().rawQuery(sql, selectionArgs);
			cursor.getCount();
			if (cursor.getColumnCount() == 0)
			{
				// A statement without result columns (DELETE, UPDATE...) has nothing to read.
				cursor.close();
			}
			return cursor;
		}
		catch (SQLException e)
		{
			if (cursor != null)
			{
				cursor.close();
			}
			if (throwErrors)
			{
				throw e;
			}
			PyxisLog.e(TAG, "Query failed on " + name + ": " + sql, e);
			return null;
		}
	}

	/**
	 * Runs a statement that returns no rows. SQL errors are thrown.
	 * @throws InvalidDatabaseException when the database is not open
	 */
	public void executeRawSQL(String sql) throws DatabaseNotFoundException, InvalidDatabaseException
	{
		checkedDb().execSQL(sql);
	}

	/**
	 * Runs a statement that returns no rows. With throwErrors a SQL error (or a closed database)
	 * reaches the caller; otherwise it is logged.
	 */
	public void executeRawSQL(String sql, boolean throwErrors)
	{
		try
		{
			if (!isOpen())
			{
				throw new SQLiteException("Database " + name + " is not open");
			}
			database.execSQL(sql);
		}
		catch (SQLException e)
		{
			if (throwErrors)
			{
				throw e;
			}
			PyxisLog.e(TAG, "Statement failed on " + name + ": " + sql, e);
		}
	}

	/**
	 * Runs a query and returns its rows as a DataTable (columns named after the result columns; a
	 * BLOB cell becomes an image of the table), or null when the query fails.
	 */
	public DataTable queryToDataTable(String sql, String[] selectionArgs)
	{
		Cursor cursor = null;
		try
		{
			cursor = db().rawQuery(sql, selectionArgs);
			DataTable table = new DataTable();
			int columnCount = cursor.getColumnCount();
			for (int i = 0; i < columnCount; i++)
			{
				DataTableColumn column = table.newColumn();
				column.setName(cursor.getColumnName(i));
				column.setLabel(cursor.getColumnName(i));
				column.setDataType(DataTableColumn.TYPE_STRING);
			}
			while (cursor.moveToNext())
			{
				DataTableRow row = table.newRow();
				for (int i = 0; i < columnCount; i++)
				{
					switch (cursor.getType(i))
					{
						case Cursor.FIELD_TYPE_NULL:
							break;
						case Cursor.FIELD_TYPE_BLOB:
							table.getColumn(i).setDataType(DataTableColumn.TYPE_BYTE_ARRAY);
							row.cellAtIndex(i).setImageIndex(table.addImage(cursor.getBlob(i)));
							break;
						default:
							row.cellAtIndex(i).setValue(cursor.getString(i));
							break;
					}
				}
			}
			table.onCompleted();
			return table;
		}
		catch (Exception e)
		{
			PyxisLog.e(TAG, "Query failed on " + name + ": " + sql, e);
			return null;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	// -------------------------------------------------------------------------
	// Writes (the return value is negative on failure)
	// -------------------------------------------------------------------------

	/**
	 * @param conflictAlgorithm one of SQLiteDatabase.CONFLICT_*
	 * @return the new row id, or -1 when the insert failed
	 */
	public int insert(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm)
	{
		try
		{
			long rowId = db().insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
			return rowId > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) rowId;
		}
		catch (SQLException e)
		{
			PyxisLog.e(TAG, "Insert into " + table + " failed", e);
			return -1;
		}
	}

	/**
	 * @return the number of rows changed, or -1 when the update failed
	 */
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs, int conflictAlgorithm)
	{
		try
		{
			return db().updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
		}
		catch (SQLException e)
		{
			PyxisLog.e(TAG, "Update of " + table + " failed", e);
			return -1;
		}
	}

	/**
	 * @return the number of rows deleted, or -1 when the delete failed
	 */
	public int delete(String table, String whereClause, String[] whereArgs)
	{
		try
		{
			return db().delete(table, whereClause, whereArgs);
		}
		catch (SQLException e)
		{
			PyxisLog.e(TAG, "Delete from " + table + " failed", e);
			return -1;
		}
	}

	// -------------------------------------------------------------------------
	// Transactions
	// -------------------------------------------------------------------------

	public void beginTransaction() throws DatabaseNotFoundException, InvalidDatabaseException
	{
		checkedDb().beginTransaction();
	}

	public void setTransactionSuccessful() throws DatabaseNotFoundException, InvalidDatabaseException
	{
		checkedDb().setTransactionSuccessful();
	}

	/**
	 * Commits the transaction if it was marked successful, otherwise rolls it back.
	 */
	public void endTransaction()
	{
		if (inTransaction())
		{
			database.endTransaction();
		}
	}

	public boolean inTransaction()
	{
		return isOpen() && database.inTransaction();
	}

	// -------------------------------------------------------------------------
	// Schema
	// -------------------------------------------------------------------------

	public boolean containsTable(String table)
	{
		return isOpen() && DatabaseUtils.longForQuery(database,
				"SELECT count(*) FROM sqlite_master WHERE type='table' AND name=? COLLATE NOCASE",
				new String[] { table }) > 0;
	}

	/**
	 * The names of the app's tables (SQLite's and Android's own tables left out).
	 */
	public String[] getTables()
	{
		ArrayList<String> tables = new ArrayList<String>();
		Cursor cursor = db().rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' "
				+ "AND name <> 'android_metadata' ORDER BY name", null);
		try
		{
			while (cursor.moveToNext())
			{
				tables.add(cursor.getString(0));
			}
		}
		finally
		{
			cursor.close();
		}
		return tables.toArray(new String[tables.size()]);
	}

	/**
	 * The column names of a table, in table order; empty when the table does not exist.
	 */
	public String[] getColumnNames(String table)
	{
		ArrayList<String[]> columns = tableInfo("main", table);
		String[] names = new String[columns.size()];
		for (int i = 0; i < names.length; i++)
		{
			names[i] = columns.get(i)[0];
		}
		return names;
	}

	/**
	 * Each column of a table as {name, type, notnull, default, pk}.
	 */
	private ArrayList<String[]> tableInfo(String schema, String table)
	{
		ArrayList<String[]> columns = new ArrayList<String[]>();
		Cursor cursor = db().rawQuery("SELECT name, type, \"notnull\", dflt_value, pk FROM pragma_table_info(?, ?) ORDER BY cid",
				new String[] { table, schema });
		try
		{
			while (cursor.moveToNext())
			{
				columns.add(new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2),
						cursor.getString(3), cursor.getString(4) });
			}
		}
		finally
		{
			cursor.close();
		}
		return columns;
	}

	private String createStatement(String schema, String table)
	{
		Cursor cursor = db().rawQuery("SELECT sql FROM " + quote(schema) + ".sqlite_master WHERE type='table' AND name=? COLLATE NOCASE",
				new String[] { table });
		try
		{
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
		finally
		{
			cursor.close();
		}
	}

	/**
	 * Compares a table of an attached database with the table of the same name in this one:
	 * changed when it is missing here or any column differs in name, order, type, NOT NULL,
	 * default or primary key.
	 */
	public SchemaCheckResult hasSchemaChanged(String attachedAlias, String table) throws DatabaseNotFoundException, InvalidDatabaseException
	{
		checkedDb();
		SchemaCheckResult result = new SchemaCheckResult();
		result.newSQL = createStatement(attachedAlias, table);
		ArrayList<String[]> newColumns = tableInfo(attachedAlias, table);
		ArrayList<String[]> oldColumns = tableInfo("main", table);
		result.hasChanged = oldColumns.isEmpty() || oldColumns.size() != newColumns.size();
		for (int i = 0; !result.hasChanged && i < oldColumns.size(); i++)
		{
			result.hasChanged = !Arrays.equals(oldColumns.get(i), newColumns.get(i));
		}
		return result;
	}

	/**
	 * Attaches another database file under an alias, for statements across both.
	 * @throws DatabaseNotFoundException when the file does not exist (SQLite would create it)
	 */
	public void attachDatabase(String path, String alias) throws DatabaseNotFoundException, InvalidDatabaseException
	{
		if (!new File(path).exists())
		{
			throw new DatabaseNotFoundException();
		}
		try
		{
			checkedDb().execSQL("ATTACH DATABASE ? AS " + quote(alias), new Object[] { path });
		}
		catch (SQLiteException e)
		{
			throw new InvalidDatabaseException("Cannot attach " + path + ": " + e.getMessage());
		}
	}

	public void detachDatabase(String alias)
	{
		try
		{
			db().execSQL("DETACH DATABASE " + quote(alias));
		}
		catch (RuntimeException e)
		{
			PyxisLog.w(TAG, "Could not detach " + alias + " from " + name, e);
		}
	}

	/**
	 * Drops a table if it exists.
	 * @param schema the database alias the table belongs to; null for this database
	 */
	public void dropTable(String schema, String table) throws DatabaseNotFoundException, InvalidDatabaseException
	{
		checkedDb().execSQL("DROP TABLE IF EXISTS " + (schema == null ? "" : quote(schema) + ".") + quote(table));
	}

	/**
	 * Deletes every row of a table.
	 */
	public void truncateTable(String table) throws DatabaseNotFoundException, InvalidDatabaseException
	{
		checkedDb().execSQL("DELETE FROM " + quote(table));
	}

	/**
	 * Copies every row of a table of an attached database into a table of this one, column by
	 * column name (columns only one side has are left out).
	 */
	public void copyAllTableRecords(String destTable, String sourceTable, String sourceAlias) throws DatabaseNotFoundException, InvalidDatabaseException
	{
		checkedDb();
		ArrayList<String[]> destColumns = tableInfo("main", destTable);
		StringBuilder columns = new StringBuilder();
		for (String[] source : tableInfo(sourceAlias, sourceTable))
		{
			for (String[] dest : destColumns)
			{
				if (dest[0].equalsIgnoreCase(source[0]))
				{
					columns.append(columns.length() > 0 ? "," : "").append(quote(source[0]));
					break;
				}
			}
		}
		if (columns.length() == 0)
		{
			PyxisLog.w(TAG, "No common columns to copy from " + sourceAlias + "." + sourceTable + " to " + destTable);
			return;
		}
		database.execSQL("INSERT INTO main." + quote(destTable) + " (" + columns + ") SELECT " + columns
				+ " FROM " + quote(sourceAlias) + "." + quote(sourceTable));
	}

	/**
	 * Creates a table here with the definition the table of the same name has in another open
	 * database (during a config merge: the downloaded configuration). Nothing is created, and a
	 * warning is logged, when no open database has that table.
	 */
	public void createTable(String table)
	{
		String sql = null;
		synchronized (SQLiteHelper.class)
		{
			for (SQLiteHelper other : instances.values())
			{
				if (other != this && other.isOpen() && other.containsTable(table))
				{
					sql = other.createStatement("main", table);
					break;
				}
			}
		}
		if (sql == null)
		{
			PyxisLog.w(TAG, "No definition found to create table " + table + " in " + name);
			return;
		}
		db().execSQL(sql);
	}

	/**
	 * Writes each row of the cursor into a table: a row whose key matches an existing row updates
	 * it, any other is inserted. The key is the table's primary key, or the cursor's first column
	 * when the table has none. Columns the table lacks are left out.
	 */
	public void upsertTable(String table, Cursor rows)
	{
		if (rows == null)
		{
			return;
		}
		ArrayList<String> columns = new ArrayList<String>();
		ArrayList<String> keys = new ArrayList<String>();
		for (String[] column : tableInfo("main", table))
		{
			columns.add(column[0]);
			if (!"0".equals(column[4]))
			{
				keys.add(column[0]);
			}
		}
		if (keys.isEmpty() && rows.getColumnCount() > 0)
		{
			keys.add(rows.getColumnName(0));
		}
		StringBuilder where = new StringBuilder();
		for (int i = 0; i < keys.size(); i++)
		{
			where.append(i > 0 ? " AND " : "").append(quote(keys.get(i))).append("=?");
		}
		rows.moveToPosition(-1);
		while (rows.moveToNext())
		{
			ContentValues values = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(rows, values);
			for (String column : new ArrayList<String>(values.keySet()))
			{
				if (!columns.contains(column))
				{
					values.remove(column);
				}
			}
			String[] whereArgs = new String[keys.size()];
			for (int i = 0; i < keys.size(); i++)
			{
				whereArgs[i] = values.getAsString(keys.get(i));
			}
			if (Arrays.asList(whereArgs).contains(null))
			{
				PyxisLog.w(TAG, "Row without a key skipped while merging " + table);
				continue;
			}
			if (db().update(table, values, where.toString(), whereArgs) == 0)
			{
				database.insert(table, null, values);
			}
		}
	}

	@Override
	public String toString()
	{
		return "SQLiteHelper(" + name + (isOpen() ? "" : ", closed") + ")";
	}
}
