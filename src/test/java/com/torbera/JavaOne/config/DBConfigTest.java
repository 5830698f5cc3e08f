/*
 * Builds a configuration database with ConfigSchema in the app's files directory, then reads it
 * back through the DBConfig singleton. The rows hold one screen with two views and three controls,
 * one more view of another screen, and two app properties. screenWithItsViewsAndControls follows
 * the screen to its ordered views and controls and checks the defaults, fallbacks and filtering.
 * appPropertyFromItsRowOrTheDefault checks present and absent properties. Each test gets a fresh
 * file from setUp, and tearDown drops the cached helper and reader so the next test reads the new
 * file.
 */
package com.torbera.JavaOne.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.torbera.JavaOne.configobjects.ArrayConfigCollection;
import com.torbera.JavaOne.configobjects.BadConfigException;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.sqlite.SQLiteHelper;

import java.io.File;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * DBConfig reading a configuration file built from stubs/server/config-schema.sql.
 */
@RunWith(RobolectricTestRunner.class)
public class DBConfigTest
{
	@Before
	public void setUp() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		AppController.getInstance().init(app);
		SQLiteDatabase db = ConfigSchema.create(new File(app.getFilesDir(), "PyxisConfig.db"));
		// ScreenType 1 is what the test expects back as EScreenType.LIST.
		db.execSQL("INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType) VALUES (10, 'Accounts', 1)");
		// Screen 10 has views 21 (first by ViewOrder) and 20; view 30 belongs to another screen.
		// Enum columns hold Enums codes: CacheType 2 AUTO_POLL, GpsAccuracy 2 COARSE, Type 1 EDIT_FIELD
		// (99 is no type), Pane 1 HEADER, OnClickBehavior 29 COMMAND_DIAL.
		db.execSQL("INSERT INTO ViewConfig (ViewID, ScreenID, ViewOrder, ViewName, CacheType, GpsAccuracy) VALUES (20, 10, 2, 'Map', NULL, NULL)");
		// ViewOrder 1 puts view 21 ahead of view 20 (ViewOrder 2) despite its higher ID, so the
		// expected order 21, 20 shows the views are sorted by ViewOrder.
		db.execSQL("INSERT INTO ViewConfig (ViewID, ScreenID, ViewOrder, ViewName, CacheType, GpsAccuracy) VALUES (21, 10, 1, 'All', 2, 2)");
		// This row has ScreenID 11, so the expected view count of 2 for screen 10 shows views are
		// filtered by screen.
		db.execSQL("INSERT INTO ViewConfig (ViewID, ScreenID, ViewOrder, ViewName) VALUES (30, 11, 1, 'Other')");
		// Inserted before control 100 but given ControlOrder 2, so "Name" must still come first.
		db.execSQL("INSERT INTO ControlConfig (ControlID, ViewID, ControlOrder, ControlName, Type, OnClickBehavior) VALUES (101, 21, 2, 'Phone', 1, 29)");
		// Pane 1 makes controlsContainHeader true, and UploadDefault 'Smith' is the value later
		// found under "Name" and under the key "100".
		db.execSQL("INSERT INTO ControlConfig (ControlID, ViewID, ControlOrder, ControlName, Type, Pane, UploadDefault) VALUES (100, 21, 1, 'Name', 1, 1, 'Smith')");
		// Type 99 matches no control type, so this control is left out of the view's collection
		// and reports itself invalid.
		db.execSQL("INSERT INTO ControlConfig (ControlID, ViewID, ControlOrder, ControlName, Type) VALUES (102, 21, 3, 'Odd', 99)");
		// The value is stored as text; getAppPropertyInt(47) must parse it to 3.
		db.execSQL("INSERT INTO AppPropertyConfig (PropertyID, PropertyValue) VALUES (47, '3')");
		db.execSQL("INSERT INTO AppPropertyConfig (PropertyID, PropertyValue) VALUES (249, 'Loading...')");
		// Closed here so the tests reach the file only through DBConfig.
		db.close();
	}

	@After
	public void tearDown()
	{
		// Both the helper cached under the file name and the DBConfig singleton are released, so
		// the next test opens the newly built file.
		SQLiteHelper.releaseInstance("PyxisConfig.db");
		DBConfig.releaseInstance();
	}

	@Test
	public void screenWithItsViewsAndControls() throws Exception
	{
		Screen screen = DBConfig.getInstance().getScreenConfig(10);
		assertEquals(Enums.EScreenType.LIST, screen.getScreenType());

		ArrayConfigCollection<ViewConfig> views = screen.getViews();
		assertEquals(2, views.size());
		ViewConfig view = views.getItemAt(0);
		assertEquals(21, view.getID());
		assertEquals(20, views.getItemAt(1).getID());
		assertEquals(Enums.ECacheType.AUTO_POLL, view.getCacheType());
		assertEquals(Enums.EGpsAccuracy.COARSE, view.getGpsAccuracy());
		// Blank columns give the defaults.
		assertEquals(Enums.ECacheType.MANUAL_REFRESH, views.getItemAt(1).getCacheType());
		assertEquals(Enums.EGpsAccuracy.DISABLE_GPS, views.getItemAt(1).getGpsAccuracy());
		// A blank view text falls back to the app-wide default text.
		assertEquals("Loading...", view.getWaitingText());

		// Controls in ControlOrder; the one of unknown type is not loaded.
		ArrayConfigCollection<Control> controls = view.getControls();
		assertEquals(2, controls.size());
		assertEquals("Name", controls.getItemAt(0).getControlName());
		assertEquals(Enums.EControlType.EDIT_FIELD, controls.getItemAt(0).getType());
		assertEquals(Enums.EMenuCommand.COMMAND_DIAL, view.getControlByName("Phone").getOnClickBehavior());
		// One entry per loaded control in ControlOrder: "Name" has no click behaviour and gives 0,
		// "Phone" gives COMMAND_DIAL's ID.
		assertArrayEquals(new int[] { 0, Enums.EMenuCommand.COMMAND_DIAL.getID() }, view.getClickToCommands());
		assertTrue(view.controlsContainHeader());
		assertEquals("Smith", view.getDefaultValues().get("Name"));

		HashMap<String, String> findParams = new HashMap<String, String>();
		// Given the Phone control, only the other control's upload default is added, keyed by its
		// control ID as a string ("100"), so the map ends with one entry.
		view.addUploadDefaultsForFind(view.getControlByName("Phone"), findParams);
		assertEquals("Smith", findParams.get("100"));
		assertEquals(1, findParams.size());

		// Built and populated directly from the row that the view's collection skipped.
		Control odd = new Control(102);
		odd.populate();
		assertFalse(odd.isValid());

		assertEquals(21, DBConfig.getInstance().getViewConfig(21).getID());
		try
		{
			// No ViewConfig row has ID 99, so this must throw BadConfigException.
			DBConfig.getInstance().getViewConfig(99);
			fail("a missing view is a bad config");
		}
		catch (BadConfigException expected)
		{
		}
	}

	@Test
	public void appPropertyFromItsRowOrTheDefault()
	{
		DBConfig config = DBConfig.getInstance();
		assertEquals(3, config.getAppPropertyInt(47));
		// Property 150 has no row: the raw value is null and the int form is -1.
		assertNull(config.getAppProperty(150));
		assertEquals(-1, config.getAppPropertyInt(150));
		// The string form of a missing property is the empty string.
		assertEquals("", config.getAppPropertyString(5000));
	}
}
