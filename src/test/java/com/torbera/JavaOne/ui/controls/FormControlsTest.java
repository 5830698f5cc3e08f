package com.torbera.JavaOne.ui.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.torbera.JavaOne.config.ConfigSchema;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.FormActivity;
import com.torbera.JavaOne.ui.views.FormView;
import com.torbera.JavaOne.util.mpTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
	private static final int HTML_ID = 306;
	private static final int CHOICE_LIST_ID = 400;

	private BaseActivity activity;
	/** The controls FormFactory built */
	private AbstractFormElement[] built;

	@Before
	public void buildForm() throws Exception
	{
		writeConfig();
		Context context = RuntimeEnvironment.getApplication();

		// The form screen's activity, created as the app opens a screen.
		Intent intent = new Intent(context, FormActivity.class).putExtra("ScreenID", SCREEN_ID).putExtra("ViewID", VIEW_ID);
		activity = Robolectric.buildActivity(FormActivity.class, intent).create().get();
		built = ((FormView) activity.getRootBaseView()).getCurrentDataView().getFormControls();
	}

	private AbstractFormElement byId(int id)
	{
		for (AbstractFormElement control : built)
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

	/** FormView's check before a save: the date must not be before its MinValue or after its MaxValue. */
	@Test
	public void formRefusesADateOutsideItsBounds()
	{
		FormView form = (FormView) activity.getRootBaseView();
		DatePickerControl date = (DatePickerControl) byId(DATE_ID);
		byId(TEXT_ID).setValue("Smith");

		date.setValue(String.valueOf(ticks(1990)));
		assertFalse("must_be_after", form.areFieldsValid());
		date.setValue(String.valueOf(ticks(2040)));
		assertFalse("must_be_before", form.areFieldsValid());
		// A bound itself is allowed.
		date.setValue(String.valueOf(ticks(2030)));
		assertTrue(form.areFieldsValid());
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

	@Test
	public void htmlControlFollowsLinksOnItsOwnSiteOnly()
	{
		WebViewControl html = (WebViewControl) byId(HTML_ID);
		WebView view = (WebView) html.getInnerControl();
		WebViewClient client = shadowOf(view).getWebViewClient();
		ScreenFlowManager.getInstance().setCurrentActivity(activity);
		html.setValue("http://news.example/today.html");

		client.shouldOverrideUrlLoading(view, "http://news.example/older.html");
		assertEquals("http://news.example/older.html", view.getUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A link to another site opens in the browser instead.
		client.shouldOverrideUrlLoading(view, "http://elsewhere.example/");
		assertEquals("http://news.example/older.html", view.getUrl());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://elsewhere.example/", started.getDataString());
	}

	/** The config database from stubs/server/config-schema.sql with the test screen. */
	private static void writeConfig() throws Exception
	{
		ConfigSchema config = new ConfigSchema();
		config.insert("EntityConfig", "EntityID", 50, "DisplayName", "Contact", "NameColumn", "LastName");
		config.insert("ScreenConfig", "ScreenID", SCREEN_ID, "ScreenName", "Contact", "ScreenType", 2, "EntityID", 50);
		config.insert("ViewConfig", "ViewID", VIEW_ID, "ScreenID", SCREEN_ID, "ViewOrder", 1, "ViewName", "Main");
		// Type and Editable hold Enums codes (EDIT_FIELD 1, DATE_FIELD 2, CHOICE_FIELD 3, BUTTON 10, HTML 16;
		// NONEDITABLE 1, REQUIRED 2); InputMask holds the choice list ID or the date format.
		// OnClickBehavior 32 is COMMAND_EMAIL.
		control(config, TEXT_ID, 1, "LastName", "Last name", 2, 1, null, null, 0, null);
		control(config, READ_ONLY_TEXT_ID, 1, "Account", "Account", 1, 2, null, null, 0, null);
		control(config, DATE_ID, 2, "Due", "Due", null, 3, String.valueOf(ticks(2000)), String.valueOf(ticks(2030)), 0, "yyyy");
		control(config, CHOICE_ID, 3, "Kind", "Kind", null, 4, null, null, 0, String.valueOf(CHOICE_LIST_ID));
		control(config, BUTTON_ID, 10, "Mail", "Mail", null, 5, null, null, 32, null);
		control(config, HTML_ID, 16, "News", "News", null, 6, null, null, 0, null);
		config.insert("ChoiceListConfig", "ChoiceListID", CHOICE_LIST_ID, "ChoiceValue", "A", "DisplayName", "Alpha", "ChoiceOrder", 1, "ChildChoiceListID", 0);
		config.insert("ChoiceListConfig", "ChoiceListID", CHOICE_LIST_ID, "ChoiceValue", "B", "DisplayName", null, "ChoiceOrder", 2, "ChildChoiceListID", 0);
		config.close();
	}

	private static void control(ConfigSchema config, int id, int type, String name, String label, Integer editable,
			int order, String minValue, String maxValue, int onClick, String inputMask)
	{
		config.control(id, VIEW_ID, order, type, name, "Label", label, "Editable", editable,
				"MinValue", minValue, "MaxValue", maxValue, "OnClickBehavior", onClick, "InputMask", inputMask);
	}

	private static long ticks(int year)
	{
		java.util.Calendar cal = new java.util.GregorianCalendar(java.util.TimeZone.getTimeZone("GMT"));
		cal.clear();
		cal.set(year, java.util.Calendar.JUNE, 15);
		return mpTime.convertMillisecondsToTicksGMT(cal.getTimeInMillis());
	}
}
