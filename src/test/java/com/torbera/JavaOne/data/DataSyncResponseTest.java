/*
 * Checks that DataSyncResponse replaces a local table only when its version in the METADATA table
 * differs from the downloaded one. makeDatabase writes the same two-table layout both for the
 * local PyxisData.db and for the download, with versions and a marker value per table. The first
 * response should replace only Accounts and report a change. A second, identical response should
 * report none.
 */
package com.torbera.JavaOne.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.sqlite.SQLiteHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A data sync download merged into the local data by the versions in METADATA.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSyncResponseTest
{
	/**
	 * Releases the helper cached for the data file so other tests open it afresh.
	 */
	@After
	public void tearDown()
	{
		SQLiteHelper.releaseInstance("PyxisData.db");
	}

	@Test
	public void onlyTablesWhoseVersionChangedAreReplaced() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		AppController.getInstance().init(app);
		File local = app.getFileStreamPath("PyxisData.db");
		// Locally both tables are at version 1 and hold "local".
		makeDatabase(local, "1", "local", "1", "local");
		// The download keeps Orders at version 1 but moves Accounts to 2, both holding "server".
		byte[] download = makeDatabase(new File(app.getCacheDir(), "sync.db"), "1", "server", "2", "server");

		DataSyncResponse response = new DataSyncResponse();
		response.setResponse(new ByteArrayInputStream(download), download.length, false);
		assertNull(response.getError());
		// True because at least one table, Accounts, was replaced.
		assertTrue(response.localDataChanged());
		// The helper's connection is released before the file is opened directly for the checks.
		SQLiteHelper.releaseInstance("PyxisData.db");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(local.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			// Orders' version did not change, so the local row is kept despite the server's
			// different value.
			assertEquals("local", DatabaseUtils.stringForQuery(db, "SELECT Name FROM Orders", null));
			assertEquals("server", DatabaseUtils.stringForQuery(db, "SELECT Name FROM Accounts", null));
			// The replaced table's new version is recorded, which is why the second response finds
			// nothing to change.
			assertEquals("2", DatabaseUtils.stringForQuery(db, "SELECT VersionString FROM METADATA WHERE TableName = 'Accounts'", null));
		} finally {
			db.close();
		}
		// The temporary sync database is deleted after the merge.
		assertFalse(app.getFileStreamPath("PyxisTempData.db").exists());

		response = new DataSyncResponse();
		response.setResponse(new ByteArrayInputStream(download), download.length, false);
		// Both versions now match the download, so no table is replaced.
		assertFalse(response.localDataChanged());
	}

	/** Orders and Accounts with one row each, and their versions in METADATA. */
	private static byte[] makeDatabase(File file, String ordersVersion, String orders, String accountsVersion, String accounts)
			throws Exception
	{
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE METADATA (TableName TEXT, VersionString TEXT)");
		db.execSQL("CREATE TABLE Orders (ID TEXT, Name TEXT)");
		db.execSQL("CREATE TABLE Accounts (ID TEXT, Name TEXT)");
		db.execSQL("INSERT INTO Orders VALUES ('1', ?)", new Object[] { orders });
		db.execSQL("INSERT INTO Accounts VALUES ('1', ?)", new Object[] { accounts });
		// One statement inserts both version rows, binding the two versions in order.
		db.execSQL("INSERT INTO METADATA VALUES ('Orders', ?), ('Accounts', ?)", new Object[] { ordersVersion, accountsVersion });
		db.close();
		return Files.readAllBytes(file.toPath());
	}
}
