package com.torbera.JavaOne.ui.views;

import android.text.InputType;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torbera.JavaOne.cache.AppPreferences;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.ui.activity.OptionsActivity;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.util.ArrayList;

/**
 * The Options screen: the app's own settings, kept in the "OptionsPreference" store of
 * {@link AppPreferences} and read by config.BaseConfig and PyxisLog: Server URL, Application ID,
 * Authentication Mode (standard, or an EAuthType name) and Log Level. The Device ID override is
 * kept in the "DevicePreference" store, where common.Device reads it. A field changed from its
 * stored value makes the view dirty; {@link #saveData()} stores every field.
 */
public class OptionsView extends BaseView
{
	/** Shown for "no authentication mode set" (the standard login). */
	private static final String STANDARD_AUTH = "Standard";
	/** Log level names PyxisLog.setLogLevel() reads; "" keeps its default. */
	private static final String[] LOG_LEVELS = { "", "Verbose", "Debug", "Info", "Warn", "Error", "Assert", "None" };

	private EditText serverUrl;
	private EditText applicationId;
	private Spinner authMode;
	private Spinner logLevel;
	private EditText deviceIdOverride;
	private String[] authModes;

	/** Stored values when the screen opened (or was last saved), in the order of {@link #currentValues()}. */
	private String[] savedValues;

	public OptionsView(OptionsActivity activity)
	{
		super(activity);
		this.doNotCreateTitle = true;
	}

	private static AppPreferences options()
	{
		return AppPreferences.getInstance(AppPreferences.OPTIONS_PREFERENCE_STORE);
	}

	private static AppPreferences device()
	{
		return AppPreferences.getInstance(AppPreferences.DEVICE_PREFERENCE_STORE);
	}

	@Override
	protected IContentView createContentView(ViewConfig config)
	{
		int padding = Utilities.getScaledPixels(10.0F);
		LinearLayout form = new LinearLayout(activity);
		form.setOrientation(LinearLayout.VERTICAL);
		form.setPadding(padding, padding, padding, padding);

		serverUrl = textField(form, AppPreferences.SERVER_URL, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		applicationId = textField(form, AppPreferences.APP_ID, InputType.TYPE_CLASS_TEXT);

		Enums.EAuthType[] types = Enums.EAuthType.values();
		authModes = new String[types.length + 1];
		authModes[0] = STANDARD_AUTH;
		for (int i = 0; i < types.length; i++)
		{
			authModes[i + 1] = types[i].name();
		}
		authMode = spinner(form, AppPreferences.AUTH_MODE, authModes);
		logLevel = spinner(form, AppPreferences.LOG_LEVEL, LOG_LEVELS);
		deviceIdOverride = textField(form, "Device ID override", InputType.TYPE_CLASS_TEXT);

		load();

		ScrollView scroll = new ScrollView(activity);
		scroll.setFillViewport(true);
		scroll.addView(form, new ScrollView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return new ContentViewWrapper(scroll);
	}

	private EditText textField(LinearLayout form, String label, int inputType)
	{
		TextView title = new TextView(activity);
		title.setText(label);
		form.addView(title);
		EditText field = new EditText(activity);
		field.setSingleLine(true);
		field.setInputType(inputType);
		form.addView(field, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return field;
	}

	private Spinner spinner(LinearLayout form, String label, String[] choices)
	{
		TextView title = new TextView(activity);
		title.setText(label);
		form.addView(title);
		Spinner spinner = new Spinner(activity);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, choices);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		form.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return spinner;
	}

	/** Fills the fields from the stores. */
	private void load()
	{
		AppPreferences options = options();
		serverUrl.setText(options.getPreference(AppPreferences.SERVER_URL, ""));
		applicationId.setText(options.getPreference(AppPreferences.APP_ID, ""));
		authMode.setSelection(indexOf(authModes, options.getPreference(AppPreferences.AUTH_MODE, "")));
		logLevel.setSelection(indexOf(LOG_LEVELS, options.getPreference(AppPreferences.LOG_LEVEL, "")));
		deviceIdOverride.setText(device().getPreference(AppPreferences.DEVICE_ID_OVERRIDE, ""));
		savedValues = currentValues();
	}

	/** Position of a stored value among the choices (any letter case); 0 when absent. */
	private static int indexOf(String[] choices, String value)
	{
		for (int i = 0; value != null && i < choices.length; i++)
		{
			if (choices[i].equalsIgnoreCase(value.trim()))
			{
				return i;
			}
		}
		return 0;
	}

	/** The values to store: server URL, application ID, auth mode, log level, device ID override. */
	private String[] currentValues()
	{
		String auth = (String) authMode.getSelectedItem();
		return new String[] {
				serverUrl.getText().toString().trim(),
				applicationId.getText().toString().trim(),
				STANDARD_AUTH.equals(auth) ? "" : auth,
				(String) logLevel.getSelectedItem(),
				deviceIdOverride.getText().toString().trim() };
	}

	/** True when a field differs from its stored value. */
	@Override
	public boolean isDirty()
	{
		if (savedValues == null)
		{
			return false;
		}
		String[] current = currentValues();
		for (int i = 0; i < current.length; i++)
		{
			if (!current[i].equals(savedValues[i]))
			{
				return true;
			}
		}
		return false;
	}

	/** Stores every field; the new log level applies at once. */
	public void saveData()
	{
		String[] values = currentValues();
		ArrayList<Pair<String, String>> optionValues = new ArrayList<Pair<String, String>>();
		optionValues.add(new Pair<String, String>(AppPreferences.SERVER_URL, values[0]));
		optionValues.add(new Pair<String, String>(AppPreferences.APP_ID, values[1]));
		optionValues.add(new Pair<String, String>(AppPreferences.AUTH_MODE, values[2]));
		optionValues.add(new Pair<String, String>(AppPreferences.LOG_LEVEL, values[3]));
		options().setPreference(optionValues, false);
		if (values[4].length() > 0)
		{
			device().setPreference(new Pair<String, String>(AppPreferences.DEVICE_ID_OVERRIDE, values[4]));
		}
		else
		{
			device().removePreference(AppPreferences.DEVICE_ID_OVERRIDE);
		}
		savedValues = values;
		PyxisLog.setLogLevel();
	}

	@Override
	protected void setBackgroundAndStyle()
	{
		// no screen configuration: the form keeps the activity's background
	}

	@Override
	protected void onPrepareFinish()
	{
		// the options come from the preference stores, not from a data request
	}

	@Override
	public void updateData(DataTable table)
	{
		// the options are not server data
	}

	@Override
	public View getFocusChild()
	{
		return serverUrl;
	}
}
