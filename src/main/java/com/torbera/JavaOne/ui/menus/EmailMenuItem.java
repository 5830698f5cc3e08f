/*
 * Builds and launches a plain-text send intent from a menu item, with the menu item's field value
 * as the recipient. setupMenuItem reads the subject and body from the row's context values. The
 * getters fill any still-null value from the current view's default values the first time they are
 * called. run then puts recipient, subject and body into the intent.
 */
package com.torbera.JavaOne.ui.menus;

import android.content.Intent;

import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.ui.activity.BaseActivity;

public class EmailMenuItem extends SystemMenuItem {
	public static final String subjColName = "EmailSubject";
	public static final String bodyColName = "EmailBody";
	protected String mSubject;
	protected String mBody;

	public EmailMenuItem(String menuText, BaseActivity activity, IContextValues contextInfo, int arrayIndex,
			String contextFieldValue) {

		super(Enums.EMenuCommand.COMMAND_EMAIL, menuText, activity, contextInfo, arrayIndex, contextFieldValue);
	}

	@Override
	public void setupMenuItem(IContextValues values) {
		super.setupMenuItem(values);
		
		setSubjectAndBody(values);
	}
	
	/**
	 * A null values object leaves both fields untouched, so the getters' fallback to view defaults
	 * applies later.
	 */
	protected void setSubjectAndBody(IContextValues values)
	{
		if (values != null) {

			mSubject = values.getValue(subjColName);
			mBody = values.getValue(bodyColName);
		}

	}

	/**
	 * Lazily fills the subject from the current view config's default values and caches it, so
	 * later calls skip the lookup; it can still return null if neither source has it.
	 */
	public String getSubject() {
		if (mSubject == null)
			mSubject = mActivity.getCurrentViewConfig().getDefaultValues().get(subjColName);

		return mSubject;
	}

	public String getBody() {
		if (mBody == null)
			mBody = mActivity.getCurrentViewConfig().getDefaultValues().get(bodyColName);

		return mBody;
	}

	@Override
	public void run() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String tos[] = new String[] { this.getFieldValue() };

		// The recipient extra is only added when a field value exists; otherwise the send screen
		// opens with no address filled in.
		if (tos[0] != null) {
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, tos);
		}

		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getSubject());
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getBody());
		emailIntent.setType("text/plain");
		mActivity.startActivity(emailIntent);
	}

}
