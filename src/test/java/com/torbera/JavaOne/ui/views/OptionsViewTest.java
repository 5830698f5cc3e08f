package com.torbera.JavaOne.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import com.torbera.JavaOne.AppDriver;
import com.torbera.JavaOne.cache.AppPreferences;
import com.torbera.JavaOne.config.BaseConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.ui.activity.OptionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Options edited on the Options screen and read back by BaseConfig. */
@RunWith(RobolectricTestRunner.class)
public class OptionsViewTest
{
	@Test
	public void savedOptionsAreWhatBaseConfigReads()
	{
		AppPreferences.init(RuntimeEnvironment.getApplication());
		AppController.getInstance().init(RuntimeEnvironment.getApplication());
		OptionsActivity activity = Robolectric.buildActivity(OptionsActivity.class).setup().get();
		OptionsView options = (OptionsView) activity.getRootBaseView();
		assertFalse(options.isDirty());

		List<EditText> fields = new ArrayList<EditText>();
		List<Spinner> spinners = new ArrayList<Spinner>();
		for (Object v : AppDriver.views(activity.getWindow().getDecorView()))
		{
			if (v instanceof EditText)
				fields.add((EditText) v);
			else if (v instanceof Spinner)
				spinners.add((Spinner) v);
		}
		// Server URL, Application ID, then Authentication Mode (standard, then each EAuthType).
		fields.get(0).setText("http://server.example:8080/app");
		fields.get(1).setText("Field");
		spinners.get(0).setSelection(1 + Enums.EAuthType.INTEGRATED.ordinal());
		assertTrue(options.isDirty());

		options.saveData();
		assertFalse(options.isDirty());
		assertEquals("http://server.example:8080/app/", BaseConfig.getBaseURI());
		assertEquals("Field", BaseConfig.getAppID());
		assertEquals(Enums.EAuthType.INTEGRATED, BaseConfig.getAuthType());

		// Clearing a field makes BaseConfig fall back to its install value.
		fields.get(1).setText("");
		options.saveData();
		assertEquals("", BaseConfig.getAppID());
	}
}
