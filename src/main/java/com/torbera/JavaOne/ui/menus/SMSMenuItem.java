/*
 * Menu command that opens the platform SMS composer addressed to the numbers in the item's field
 * value. The message body comes from the context row's SMSBody column or, if that is empty, from
 * the root view's default values.
 */
package com.torbera.JavaOne.ui.menus;

import android.content.Intent;

import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.util.Utilities;

public class SMSMenuItem extends SystemMenuItem {
	 public static final String BODY_COL_NAME    = "SMSBody";
	 private static final String ANDROID_ADDRESS  = "address";      
	 private static final String ANDROID_SMS_BODY = "sms_body";
	 private String mMessageBody;
	 
	 public SMSMenuItem(String title, BaseActivity activity, IContextValues contaxtValue, 
			    int clickToColumnIndex, String controlData)
	 {
		 super(Enums.EMenuCommand.COMMAND_SMS, title, activity, contaxtValue, clickToColumnIndex, controlData);		
	 }
	 
	@Override
	public void run() {
	 
		String number = null;
		// Entries are split on ';', each is passed through getDigitsFromString, and they are
		// rejoined with ';'. A separator is added only once the joined string is non-empty.
		String[] phones = getFieldValue().split(";");
		for (String phone : phones)
		{
			if(number != null && number.length() > 0)
				number = number + ";" + Utilities.getDigitsFromString(phone);
			else
				number = Utilities.getDigitsFromString(phone);
		}
		final Intent send = new Intent(("android.intent.action.VIEW"));
		send.setType("vnd.android-dir/mms-sms");
		send.putExtra(ANDROID_ADDRESS, number);
		if (mMessageBody != null)
		{
		  send.putExtra(ANDROID_SMS_BODY, mMessageBody);
		}
		mActivity.startActivity(send);
	}
	
	/**
	 * Runs from SystemMenuItem's constructor, before this class's own initialisers, so
	 * mMessageBody must keep no field initialiser or it would wipe the body set here.
	 */
	@Override
	public void setupMenuItem(IContextValues contaxtValue)
	{
		super.setupMenuItem(contaxtValue);		
		setMessageBody(contaxtValue);
	}
	
	protected void setMessageBody(IContextValues contaxtValue)
	{	
		if (contaxtValue != null)
			mMessageBody = contaxtValue.getValue(BODY_COL_NAME);
		if (mMessageBody == null || mMessageBody.length() < 1)
		{
		  mMessageBody = mActivity.getRootBaseView().getDefaultValues().get(BODY_COL_NAME);
		}
	}
}
