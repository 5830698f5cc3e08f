package com.torbera.JavaOne.ui.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.ArrayConfigCollection;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.controller.MenuController;
import com.torbera.JavaOne.ui.FormFactory;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.views.BaseView;
import com.torbera.JavaOne.ui.views.FormDataView;
import com.torbera.JavaOne.util.mpTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Controls as FormFactory builds them from a small configuration: a config database made from the
 * stand-in server's schema with a few rows, read through DBConfig.
 */
@RunWith(RobolectricTestRunner.class)
public class FormControlsTest
{
	private static final int SCREEN_ID = 100;
	private static final int VIEW_ID = 200;
	private static final int TEXT_ID = 301;
	private static final int READ_ONLY_TEXT_ID = 302;
	private static final int DATE_ID = 303;
	private static final int CHOICE_ID = 304;
	private static final int BUTTON_ID = 305;
	private static final int CHOICE_LIST_ID = 400;

	/** An activity with no view of its own; the test builds the form's data view itself. */
	public static class FormTestActivity extends BaseActivity
	{
		@Override
		protected BaseView create(int currentViewID)
		{
			return null;
		}
	}

	private BaseActivity activity;
	/** The controls FormFactory built */
	private FormControl[] built;

	@Before
	public void buildForm() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		writeConfig(context.getFileStreamPath("PyxisConfig.db"));

		activity = Robolectric.buildActivity(FormTestActivity.class).get();
		activity.menuController = new MenuController(activity);

		ViewConfig viewConfig = DBConfig.getInstance().getViewConfig(VIEW_ID);
		ArrayConfigCollection<Control> controls = viewConfig.getControls();
		FormDataView dataView = new FormDataView(activity, null, null, viewConfig);
		built = FormFactory.addControls(controls, dataView, activity, null, controls.getItem(TEXT_ID).getPane());
	}

	private FormControl byId(int id)
	{
		for (FormControl control : built)
		{
			if (control.getID() == id)
			{
				return control;
			}
		}
		return null;
	}

	@Test
	public void textControlKeepsValueDirtyFlagAndRequiredRule()
	{
		TextControl text = (TextControl) byId(TEXT_ID);
		assertTrue(text.isRequired());
		assertTrue(text.getInnerControl() instanceof EditText);

		text.setCleanValue("Smith");
		assertEquals("Smith", text.getValue());
		assertFalse(text.isDirty());

		// A user edit marks the control dirty.
		((TextView) text.getInnerControl()).setText("Smithers");
		assertEquals("Smithers", text.getValue());
		assertTrue(text.isDirty());

		// A non-editable field is neither required nor an edit box, and keeps its label.
		TextControl readOnly = (TextControl) byId(READ_ONLY_TEXT_ID);
		assertFalse(readOnly.isRequired());
		assertFalse(readOnly.getInnerControl() instanceof EditText);
		assertTrue(readOnly.getLabelView().getText().toString().startsWith("Account"));
	}

	@Test
	public void dateControlStoresTicksAndFormatsItsBounds()
	{
		DatePickerControl date = (DatePickerControl) byId(DATE_ID);
		long minTicks = Long.parseLong(date.getControlConfig().getMinValue());
		long maxTicks = Long.parseLong(date.getControlConfig().getMaxValue());
		assertTrue(minTicks < maxTicks);

		String inRange = String.valueOf(mpTime.convertMillisecondsToTicksGMT(
				(mpTime.convertTicksToMillisecondsGMT(minTicks) + mpTime.convertTicksToMillisecondsGMT(maxTicks)) / 2));
		date.setValue(inRange);
		assertEquals(inRange, date.getValue());
		// The shown text and the bounds in the must_be_after / must_be_before messages use the
		// configured mask ("yyyy").
		assertEquals(date.getTicksAsFormattedString(Long.parseLong(inRange)), date.getDisplayValue());
		assertEquals("2000", date.getTicksAsFormattedString(minTicks));
		assertEquals("2030", date.getTicksAsFormattedString(maxTicks));
	}

	@Test
	public void spinnerOffersTheConfiguredChoices()
	{
		SpinnerControl spinner = (SpinnerControl) byId(CHOICE_ID);
		String[][] choices = spinner.getChoices();
		assertEquals(2, choices.length);
		assertEquals("A", choices[0][0]);
		assertEquals("Alpha", choices[0][1]);
		assertEquals("B", choices[1][0]);
		// A choice without a display name shows its value.
		assertEquals("B", choices[1][1]);

		spinner.setValue("Alpha", true);
		assertEquals("A", spinner.getValue());
		spinner.setValue("B", false);
		assertEquals("B", spinner.getValue());
		// An unknown value falls back to the first row, the "no value" placeholder.
		spinner.setValue("Z", false);
		assertNull(spinner.getValue());
	}

	@Test
	public void buttonClickRunsItsActionItem()
	{
		ButtonControl button = (ButtonControl) byId(BUTTON_ID);
		assertNotNull(button.getInnerControl());

		button.getInnerControl().performClick();

		// The configured e-mail action hands an ACTION_SEND intent to the system.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(Intent.ACTION_SEND, started.getAction());
	}

	/**
	 * Creates the config database from stubs/server/config-schema.sql and adds the test screen.
	 * Only the listed columns that the schema has are filled.
	 */
	private static void writeConfig(File file) throws Exception
	{
		file.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		try
		{
			String schema = new String(Files.readAllBytes(new File("stubs/server/config-schema.sql").toPath()), StandardCharsets.UTF_8);
			for (String statement : schema.split(";"))
			{
				if (statement.trim().length() > 0)
				{
					db.execSQL(statement);
				}
			}
			insert(db, "ScreenConfig", "ScreenID", SCREEN_ID, "ScreenName", "Contact", "ScreenType", 2);
			insert(db, "ViewConfig", "ViewID", VIEW_ID, "ScreenID", SCREEN_ID, "ViewOrder", 1, "ViewName", "Main");
			// ControlType: EDIT_FIELD 1, DATE_FIELD 2, CHOICE_FIELD 3, BUTTON 10. Editable: REQUIRED 2,
			// NONEDITABLE 1. OnClickBehavior 32 is COMMAND_EMAIL.
			control(db, TEXT_ID, 1, "LastName", "Last name", 2, 1, null, null, 0);
			control(db, READ_ONLY_TEXT_ID, 1, "Account", "Account", 1, 2, null, null, 0);
			control(db, DATE_ID, 2, "Due", "Due", 0, 3, String.valueOf(ticks(2000)), String.valueOf(ticks(2030)), 0);
			control(db, CHOICE_ID, 3, "Kind", "Kind", 0, 4, null, null, 0);
			control(db, BUTTON_ID, 10, "Mail", "Mail", 0, 5, null, null, 32);
			insert(db, "ChoiceListConfig", "ChoiceListID", CHOICE_LIST_ID, "ChoiceValue", "A", "DisplayName", "Alpha", "ChoiceOrder", 1, "ChildChoiceListID", 0);
			insert(db, "ChoiceListConfig", "ChoiceListID", CHOICE_LIST_ID, "ChoiceValue", "B", "DisplayName", null, "ChoiceOrder", 2, "ChildChoiceListID", 0);
		}
		finally
		{
			db.close();
		}
	}

	private static void control(SQLiteDatabase db, int id, int type, String name, String label, int editable,
			int order, String minValue, String maxValue, int onClick)
	{
		insert(db, "ControlConfig", "ControlID", id, "ViewID", VIEW_ID, "ControlType", type, "ControlName", name,
				"Label", label, "Editable", editable, "ControlOrder", order, "Visible", 1, "IsVisible", 1,
				"MinValue", minValue, "MaxValue", maxValue, "OnClickBehavior", onClick,
				"InputMask", type == 3 ? CHOICE_LIST_ID : 0, "InputMaskString", type == 2 ? "yyyy" : null,
				"Pane", 0, "ShowLabel", 0, "SectionControlID", 0);
	}

	private static long ticks(int year)
	{
		java.util.Calendar cal = new java.util.GregorianCalendar(java.util.TimeZone.getTimeZone("GMT"));
		cal.clear();
		cal.set(year, java.util.Calendar.JUNE, 15);
		return mpTime.convertMillisecondsToTicksGMT(cal.getTimeInMillis());
	}

	/** Inserts a row with the given column/value pairs, skipping columns the table lacks. */
	private static void insert(SQLiteDatabase db, String table, Object... pairs)
	{
		Set<String> columns = new HashSet<String>();
		Cursor info = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (info.moveToNext())
		{
			columns.add(info.getString(1).toLowerCase(Locale.ROOT));
		}
		info.close();

		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		java.util.ArrayList<Object> values = new java.util.ArrayList<Object>();
		for (int i = 0; i < pairs.length; i += 2)
		{
			if (columns.contains(((String) pairs[i]).toLowerCase(Locale.ROOT)))
			{
				names.append(names.length() > 0 ? "," : "").append(pairs[i]);
				marks.append(marks.length() > 0 ? ",?" : "?");
				values.add(pairs[i + 1]);
			}
		}
		db.execSQL("INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")", values.toArray());
	}
}
