/*
 * Runs ContactAccessor against a fake contacts provider registered under the contacts authority,
 * so loadContact and loadPhoneNumbers read fixed rows through a real ContentResolver. The test
 * then checks the contact map, the absent-contact case, the order and format of the phone list,
 * and setPhoneNumber copying a number into the map.
 */
package com.torbera.JavaOne.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.ui.views.BaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ContactAccessorTest
{
	/**
	 * A minimal BaseActivity whose create returns no view, used only as a Context with a content
	 * resolver and resources.
	 */
	public static class ContactScreen extends BaseActivity
	{
		@Override
		protected BaseView create(int currentViewID)
		{
			return null;
		}
	}

	/** Contact 7 "Ada Lovelace" with a mobile and a work number; contact 8 has one number. */
	public static class FakeContacts extends ContentProvider
	{
		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
		{
			// Contact URIs get a cursor of ID and display name that holds a row only for ID 7; any
			// other ID, such as 9, gets an empty cursor.
			if (uri.toString().startsWith(ContactsContract.Contacts.CONTENT_URI.toString())) {
				MatrixCursor contacts = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME });
				if (ContentUris.parseId(uri) == 7)
					contacts.addRow(new Object[] { 7L, "Ada Lovelace" });
				return contacts;
			}
			// Any other URI is treated as a phone query: the cursor uses the caller's projection
			// and keeps the rows whose contact ID equals the first selection argument, so "7"
			// yields the mobile number and then the work number and skips contact 8's.
			MatrixCursor phones = new MatrixCursor(projection);
			Object[][] all = { { "7", "+1 555-0100", Phone.TYPE_MOBILE }, { "8", "555-0199", Phone.TYPE_HOME },
					{ "7", "555 0101", Phone.TYPE_WORK } };
			for (Object[] phone : all) {
				if (phone[0].equals(args[0]))
					phones.addRow(new Object[] { phone[1], phone[2], null });
			}
			return phones;
		}

		@Override
		public String getType(Uri uri) { return null; }

		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }

		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void readsAContactAndItsTwoNumbers()
	{
		AppController.getInstance().init(RuntimeEnvironment.getApplication());
		Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
		BaseActivity activity = Robolectric.buildActivity(ContactScreen.class).get();
		ContactAccessor contacts = ContactAccessor.getInstance();

		HashMap<String, String> contact = contacts.loadContact(activity.getContentResolver(),
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7),
				new ArrayList<String>(Arrays.asList(ContactsContract.Contacts.DISPLAY_NAME, "Unknown")));
		assertEquals("7", contact.get("DEVICE_INTEGRATION_CONTACT_ID_COLUMN"));
		assertEquals("Ada Lovelace", contact.get(ContactsContract.Contacts.DISPLAY_NAME));
		assertNull(contact.get("Unknown"));
		// An empty contact cursor makes loadContact return null instead of a map.
		assertNull(contacts.loadContact(activity.getContentResolver(),
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 9), new ArrayList<String>()));

		ArrayList<String[]> numbers = contacts.loadPhoneNumbers(7, activity);
		assertEquals(2, numbers.size());
		String mobile = Phone.getTypeLabel(activity.getResources(), Phone.TYPE_MOBILE, null).toString();
		// Each entry holds the number as stored, the number with its spaces and dashes removed,
		// and the localised type label.
		assertEquals(Arrays.asList("+1 555-0100", "+15550100", mobile), Arrays.asList(numbers.get(0)));
		assertEquals("555 0101", numbers.get(1)[0]);

		// setPhoneNumber stores the chosen entry's first element, the number as stored, in the
		// contact map.
		contacts.setPhoneNumber(numbers.get(1), contact);
		assertEquals("555 0101", contact.get("DEVICE_INTEGRATION_PHONE_NUMBER_COLUMN"));
	}
}
