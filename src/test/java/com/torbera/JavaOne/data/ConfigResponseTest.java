/*
 * Checks how ConfigResponse merges a downloaded configuration database into the one already on the
 * device. setUp writes the existing file: StyleConfig, BannerConfig and DateTime from the schema,
 * an EntityConfig in an older column layout, and timestamp rows including one for a section with
 * no table. Each test turns a database file or non-database text into a byte stream and passes it
 * to setResponse. It then reopens the device file read-only to check the merged result, or the
 * untouched one after a rejected download. Both tests also check that TempPyxisConfig.db is gone
 * afterwards.
 */
package com.torbera.JavaOne.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.torbera.JavaOne.config.ConfigSchema;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.sqlite.SQLiteHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A configuration download received while a configuration is already on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigResponseTest
{
	/**
	 * The device's configuration file, reopened read-only after each response to inspect the
	 * result.
	 */
	private File config;

	@Before
	public void setUp() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		AppController.getInstance().init(app);
		config = new File(app.getFilesDir(), "PyxisConfig.db");
		// The named tables come from the schema; EntityConfig is created by hand below with no
		// ClientImageID column, so its shape differs from the downloaded one.
		SQLiteDatabase db = ConfigSchema.create(config, "StyleConfig", "BannerConfig", "DateTime");
		// An older EntityConfig, without ClientImageID.
		db.execSQL("CREATE TABLE EntityConfig (EntityID INTEGER PRIMARY KEY, DisplayName TEXT, PluralEntityName TEXT, "
				+ "PrimaryColumn TEXT, NameColumn TEXT, IsCalendar INTEGER, BatchDownload INTEGER, TableName TEXT, "
				+ "ParentEntityID INTEGER, ChildEntityID INTEGER)");
		db.execSQL("INSERT INTO EntityConfig (EntityID, DisplayName) VALUES (10, 'Old entity')");
		db.execSQL("INSERT INTO StyleConfig (StyleID, StyleName) VALUES (10, 'Old style')");
		db.execSQL("INSERT INTO BannerConfig (ResourceID) VALUES (7)");
		// StyleConfig's timestamp 'old' is expected to become 'new'.
		db.execSQL("INSERT INTO DateTime (Section, DateTime, RowCount) VALUES ('StyleConfig', 'old', 1)");
		// 'Gone' names no table in the download, and the merge is expected to drop this row.
		db.execSQL("INSERT INTO DateTime (Section, DateTime, RowCount) VALUES ('Gone', 'old', 1)");
		db.close();
	}

	@After
	public void tearDown()
	{
		SQLiteHelper.releaseInstance("PyxisConfig.db");
		// The temporary database used during the merge is released too, in case a helper for it
		// stayed cached.
		SQLiteHelper.releaseInstance("TempPyxisConfig.db");
		DBConfig.releaseInstance();
	}

	private static long count(SQLiteDatabase db, String sql)
	{
		// Returns the first column of the first row as a long, so the queries below select one
		// value.
		return DatabaseUtils.longForQuery(db, sql, null);
	}

	@Test
	public void secondDownloadIsMergedTableByTable() throws Exception
	{
		File download = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download.db");
		// The download carries StyleConfig, a current-schema EntityConfig and DateTime, but no
		// BannerConfig, which must therefore survive unchanged.
		SQLiteDatabase db = ConfigSchema.create(download, "StyleConfig", "EntityConfig", "DateTime");
		db.execSQL("INSERT INTO StyleConfig (StyleID, StyleName) VALUES (11, 'New style')");
		db.execSQL("INSERT INTO EntityConfig (EntityID, DisplayName, ClientImageID) VALUES (12, 'New entity', 5)");
		db.execSQL("INSERT INTO DateTime (Section, DateTime, RowCount) VALUES ('StyleConfig', 'new', 1)");
		db.execSQL("INSERT INTO DateTime (Section, DateTime, RowCount) VALUES ('EntityConfig', 'new', 1)");
		db.close();
		// The raw file bytes are the response body, exactly as a server would send the database.
		byte[] bytes = Files.readAllBytes(download.toPath());

		ConfigResponse response = new ConfigResponse();
		response.setResponse(new ByteArrayInputStream(bytes), bytes.length, false);
		// A null error means the merge completed.
		assertNull(response.getError());

		db = SQLiteDatabase.openDatabase(config.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try
		{
			// Same schema: the rows are replaced by the downloaded ones.
			assertEquals("New style", DatabaseUtils.stringForQuery(db, "SELECT group_concat(StyleName) FROM StyleConfig", null));
			// Changed schema: the table is recreated as downloaded, with its rows.
			assertEquals(5, count(db, "SELECT ClientImageID FROM EntityConfig WHERE EntityID = 12"));
			// The old entity 10 is gone with the old table, leaving only the downloaded row.
			assertEquals(1, count(db, "SELECT count(*) FROM EntityConfig"));
			// Not in the download: kept as it was.
			assertEquals(7, count(db, "SELECT ResourceID FROM BannerConfig"));
			// Timestamps: updated, added, and dropped for a section that is no table.
			assertEquals("new", DatabaseUtils.stringForQuery(db, "SELECT DateTime FROM DateTime WHERE Section = 'StyleConfig'", null));
			// A timestamp row is added for a section that had none before.
			assertEquals(1, count(db, "SELECT count(*) FROM DateTime WHERE Section = 'EntityConfig'"));
			assertEquals(0, count(db, "SELECT count(*) FROM DateTime WHERE Section = 'Gone'"));
		}
		finally
		{
			db.close();
		}
		// The temporary merge file is deleted after a successful merge.
		assertFalse(new File(config.getParentFile(), "TempPyxisConfig.db").exists());
	}

	@Test
	public void downloadThatIsNoDatabaseIsRejected()
	{
		// Text that is not an SQLite file, as an error page from a proxy might be.
		byte[] bytes = "<html>Service unavailable</html>".getBytes(StandardCharsets.UTF_8);

		ConfigResponse response = new ConfigResponse();
		response.setResponse(new ByteArrayInputStream(bytes), bytes.length, false);

		assertNotNull(response.getError());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(config.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try
		{
			// The rejected download leaves the device's rows unchanged.
			assertEquals("Old style", DatabaseUtils.stringForQuery(db, "SELECT StyleName FROM StyleConfig", null));
		}
		finally
		{
			db.close();
		}
		// The temporary file is removed even after a failure, and the original configuration file
		// is kept.
		assertFalse(new File(config.getParentFile(), "TempPyxisConfig.db").exists());
		assertTrue(config.exists());
	}
}
