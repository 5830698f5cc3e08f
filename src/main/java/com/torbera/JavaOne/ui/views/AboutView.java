package com.torbera.JavaOne.ui.views;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torbera.JavaOne.common.Device;
import com.torbera.JavaOne.common.User;
import com.torbera.JavaOne.communications.ConfigCommunicable;
import com.torbera.JavaOne.config.BaseConfig;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.AppProperty;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.data.DataServer;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.ui.ScreenFlowManager;
import com.torbera.JavaOne.ui.activity.AboutActivity;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.util.Utilities;

/**
 * The About screen: the configured header and footer texts (app properties 107 and 106),
 * the app's name and version, the server's version, the user and the server database of the
 * login, and the device ID, with the about image and the copyright text (property 108) below.
 * {@link #newConfiguration()} downloads a fresh configuration that replaces the one on the device.
 */
public class AboutView extends BaseView
{
	private TextView firstLine;

	public AboutView(AboutActivity activity)
	{
		super(activity);
		this.doNotCreateTitle = true;
	}

	@Override
	protected IContentView createContentView(ViewConfig config)
	{
		int padding = Utilities.getScaledPixels(10.0F);
		DBConfig db = DBConfig.getInstance();

		LinearLayout lines = new LinearLayout(activity);
		lines.setOrientation(LinearLayout.VERTICAL);
		lines.setPadding(padding, padding, padding, padding);

		addLine(lines, db.getAppPropertyString(AppProperty.ABOUT_SCREEN_HEADER));
		firstLine = addLine(lines, activity.getString(R.string.app_name) + " " + BaseConfig.getClientVersion());
		addLine(lines, "Server version: " + orEmpty(BaseConfig.getServerVersion()));
		addLine(lines, "User: " + orEmpty(User.Current().getUserID()));
		addLine(lines, "Database: " + orEmpty(BaseConfig.getDatabase()));
		addLine(lines, "Device ID: " + orEmpty(Device.getInstance().getDeviceId()));
		addLine(lines, db.getAppPropertyString(AppProperty.ABOUT_SCREEN_FOOTER));

		// shown below the content by addStatusView
		addAboutImage();
		addCopyrightView(padding);

		ScrollView scroll = new ScrollView(activity);
		scroll.addView(lines, new ScrollView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return new ContentViewWrapper(scroll);
	}

	private static String orEmpty(String value)
	{
		return (value != null) ? value : "";
	}

	/** Adds a centred line of text; empty text adds nothing. */
	private TextView addLine(LinearLayout lines, String text)
	{
		if (text == null || text.length() == 0)
		{
			return null;
		}
		TextView line = new TextView(activity);
		line.setText(text);
		line.setGravity(Gravity.CENTER_HORIZONTAL);
		lines.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return line;
	}

	/**
	 * Downloads the whole configuration again, replacing the one on the device; while a download
	 * runs, only says so.
	 */
	public void newConfiguration()
	{
		if (ScreenFlowManager.isConfigDownloadInProgress())
		{
			activity.showToast(activity.getString(R.string.config_in_progress));
			return;
		}
		showProgress(activity.getString(R.string.updating_config));
		ScreenFlowManager.setConfigDownloadInProgress(true);
		DataServer.Instance().getConfiguration(true, new ConfigCommunicable(activity));
	}

	@Override
	protected void setBackgroundAndStyle()
	{
		// no screen configuration: the about screen keeps the activity's background
	}

	@Override
	protected void onPrepareFinish()
	{
		// nothing to request: everything shown is known on the device
	}

	@Override
	public void updateData(DataTable table)
	{
		// the about screen shows no server data
	}

	@Override
	public View getFocusChild()
	{
		return firstLine;
	}
}
