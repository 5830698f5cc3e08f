package com.torbera.JavaOne.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torbera.JavaOne.common.ErrorMessage;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.DataTableRow;
import com.torbera.JavaOne.exceptions.InvalidDatabaseException;
import com.torbera.JavaOne.sqlite.SQLiteHelper;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.util.PyxisLog;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * The answer to a data sync (snapshot): a SQLite file with the entity tables and a
 * METADATA(TableName, VersionString) table. With no local data yet it becomes PyxisData.db as it
 * is. Otherwise it is written to PyxisTempData.db and merged: each table whose version differs
 * from the local METADATA row is replaced by the downloaded one (recreated when its columns
 * changed) and its version recorded; other local tables stay. An empty body means nothing
 * changed. A body that is not SQLite is read as mpData XML for the server's error.
 */
public class DataSyncResponse extends DataServerResponse
{
	private static final long serialVersionUID = 3418893540981279213L;

	private static final String DATA_DB = "PyxisData.db";
	private static final String TEMP_DB = "PyxisTempData.db";
	private static final String TEMP_ALIAS = "tempPyxisData";
	private static final String METADATA = "METADATA";

	private boolean localDataChanged;

	public DataSyncResponse()
	{
	}

	/** True when the sync wrote new local data (a first download, or a table replaced). */
	public boolean localDataChanged()
	{
		return localDataChanged;
	}

	@Override
	public void setResponse(InputStream respStream, int length, boolean isCompressed)
	{
		localDataChanged = false;
		if (length == 0) {
			return;
		}
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(isCompressed ? new GZIPInputStream(respStream) : respStream);
			SQLiteHelper.validateSqliteFile(in);
			DataServer server = DataServer.Instance();
			if (!DataServer.localDataExists()) {
				SQLiteHelper.releaseInstance(DATA_DB);
				try {
					writeFile(in, DATA_DB);
				} catch (IOException e) {
					AppController.getAppContext().deleteFile(DATA_DB);
					throw e;
				}
				localDataChanged = true;
			} else {
				server.removeTempSyncDatabase();
				writeFile(in, TEMP_DB);
				try {
					localDataChanged = mergeDownload(server.getTempDatabaseFullName());
				} finally {
					server.removeTempSyncDatabase();
				}
			}
			PyxisLog.d("Pyxis", "Data sync stored; local data changed: " + localDataChanged);
		} catch (InvalidDatabaseException e) {
			parseResponse(in, length);
			if (getError() == null) {
				PyxisLog.e("Pyxis", "Error parsing data sync response", e);
				setError(new ErrorMessage(AppController.getString(R.string.indecipherable_response)));
			}
		} catch (Exception e) {
			PyxisLog.e("Pyxis", "Error storing data sync response", e);
			setError(new ErrorMessage(e.toString()));
		}
	}

	private static void writeFile(InputStream in, String name) throws IOException
	{
		FileOutputStream out = AppController.getAppContext().openFileOutput(name, Context.MODE_PRIVATE);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}

	/** Copies the tables whose version changed into PyxisData.db, in one transaction. */
	private static boolean mergeDownload(String tempPath) throws Exception
	{
		SQLiteHelper temp = SQLiteHelper.getInstance(TEMP_DB);
		Map<String, String> newVersions = readVersions(temp);
		List<String> downloadedTables = Arrays.asList(temp.getTables());
		SQLiteHelper db = SQLiteHelper.getInstance(DATA_DB);
		Map<String, String> oldVersions = readVersions(db);
		boolean changed = false;
		synchronized (db) {
			db.attachDatabase(tempPath, TEMP_ALIAS);
			try {
				db.beginTransaction();
				if (!db.containsTable(METADATA)) {
					db.executeRawSQL("CREATE TABLE METADATA (TableName TEXT, VersionString TEXT)");
				}
				for (Map.Entry<String, String> entry : newVersions.entrySet()) {
					String table = entry.getKey();
					if (entry.getValue().equals(oldVersions.get(table)) || !downloadedTables.contains(table)) {
						continue;
					}
					SQLiteHelper.SchemaCheckResult schema = db.hasSchemaChanged(TEMP_ALIAS, table);
					if (!schema.hasChanged) {
						db.truncateTable(table);
					} else {
						if (db.containsTable(table)) {
							db.dropTable(null, table);
						}
						db.executeRawSQL(schema.newSQL);
					}
					db.copyAllTableRecords(table, table, TEMP_ALIAS);
					db.delete(METADATA, "TableName = ?", new String[] { table });
					ContentValues version = new ContentValues(2);
					version.put("TableName", table);
					version.put("VersionString", entry.getValue());
					db.insert(METADATA, null, version, SQLiteDatabase.CONFLICT_NONE);
					changed = true;
				}
				db.setTransactionSuccessful();
			} finally {
				if (db.inTransaction()) {
					db.endTransaction();
				}
				db.detachDatabase(TEMP_ALIAS);
			}
		}
		return changed;
	}

	private static Map<String, String> readVersions(SQLiteHelper database)
	{
		HashMap<String, String> versions = new HashMap<String, String>();
		if (database.containsTable(METADATA)) {
			DataTable table = database.queryToDataTable("SELECT TableName, VersionString FROM METADATA", null);
			for (int i = 0; table != null && i < table.getRowCount(); i++) {
				DataTableRow row = table.getRow(i);
				String version = row.getValue("VersionString");
				versions.put(row.getValue("TableName"), version == null ? "" : version);
			}
		}
		return versions;
	}
}
