package com.torbera.JavaOne.ui.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads and picks device contacts for the form's contact screens, through Android's contacts
 * provider.
 *
 * A loaded contact maps field names to values: "DEVICE_INTEGRATION_CONTACT_ID_COLUMN" to the
 * contact's id, each asked-for name that is a column of the contact (display_name, ...) to its
 * value, and, once a number is chosen, "DEVICE_INTEGRATION_PHONE_NUMBER_COLUMN" and
 * "DEVICE_INTEGRATION_PHONE_TYPE_COLUMN" to the number and its type label.
 */
public class ContactAccessor
{
	private static final String CONTACT_ID_FIELD = "DEVICE_INTEGRATION_CONTACT_ID_COLUMN";
	private static final String PHONE_NUMBER_FIELD = "DEVICE_INTEGRATION_PHONE_NUMBER_COLUMN";
	private static final String PHONE_TYPE_FIELD = "DEVICE_INTEGRATION_PHONE_TYPE_COLUMN";

	private static ContactAccessor instance;

	private ContactAccessor()
	{
	}

	public static synchronized ContactAccessor getInstance()
	{
		if (instance == null) {
			instance = new ContactAccessor();
		}
		return instance;
	}

	/** Lets the user pick a contact; the result's data is the contact's uri. */
	public Intent getPickContactIntent()
	{
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	}

	/** Opens the contacts application on a new contact. */
	public Intent getAddContactIntent()
	{
		return new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
	}

	/**
	 * @param contactUri a contact's uri (ContactsContract.Contacts)
	 * @param fieldNames the names to fill where the contact has a column of that name
	 * @return the contact's fields, null when no contact has this uri
	 */
	public HashMap<String, String> loadContact(ContentResolver resolver, Uri contactUri, ArrayList<String> fieldNames)
	{
		if (contactUri == null)
			return null;
		Cursor cursor = resolver.query(contactUri, null, null, null, null);
		if (cursor == null)
			return null;
		try {
			if (!cursor.moveToFirst())
				return null;
			HashMap<String, String> contact = new HashMap<String, String>();
			contact.put(CONTACT_ID_FIELD, cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID)));
			for (String name : fieldNames) {
				int column = cursor.getColumnIndex(name);
				if (column >= 0 && !cursor.isNull(column))
					contact.put(name, cursor.getString(column));
			}
			return contact;
		} finally {
			cursor.close();
		}
	}

	/**
	 * @return one {number as stored, number without separators, type label ("Mobile"...)} for each
	 *         phone number of the contact
	 */
	public ArrayList<String[]> loadPhoneNumbers(long contactID, BaseActivity activity)
	{
		ArrayList<String[]> numbers = new ArrayList<String[]>();
		Cursor cursor = activity.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.NUMBER, Phone.TYPE, Phone.LABEL },
				Phone.CONTACT_ID + " = ?", new String[] { String.valueOf(contactID) }, null);
		if (cursor == null)
			return numbers;
		try {
			while (cursor.moveToNext()) {
				String number = cursor.getString(0);
				CharSequence type = Phone.getTypeLabel(activity.getResources(), cursor.getInt(1), cursor.getString(2));
				numbers.add(new String[] { number, PhoneNumberUtils.stripSeparators(number), String.valueOf(type) });
			}
		} finally {
			cursor.close();
		}
		return numbers;
	}

	/** Puts the chosen number (an entry of loadPhoneNumbers) into the contact's fields. */
	public void setPhoneNumber(String[] phoneNumberSet, HashMap<String, String> contactInfo)
	{
		contactInfo.put(PHONE_NUMBER_FIELD, phoneNumberSet[0]);
		contactInfo.put(PHONE_TYPE_FIELD, phoneNumberSet[2]);
	}
}
