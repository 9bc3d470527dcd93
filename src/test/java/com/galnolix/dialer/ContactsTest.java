/*
 * Checks the app against an in-memory contacts provider: the central's contact is created once,
 * the Contatos tab hands a number to the Discar and message tabs, and a contact picked from the
 * message dialog fills its phone field.
 */
package com.galnolix.dialer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ContactsTest extends Host
{
	private final Application app = RuntimeEnvironment.getApplication();

	/** Adds a contact as the phone's own apps do; returns its phone row's id. */
	private long addContact(String name, String number)
	{
		ContentResolver resolver = app.getContentResolver();
		ContentValues values = new ContentValues();
		values.putNull(RawContacts.ACCOUNT_NAME);
		// The raw contact is inserted with a null account name, and the id parsed from its
		// returned URI links the data rows to it.
		values.put(Data.RAW_CONTACT_ID, ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values)));
		// The account key is dropped before the same values are reused for the data rows.
		values.remove(RawContacts.ACCOUNT_NAME);
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.DISPLAY_NAME, name);
		resolver.insert(Data.CONTENT_URI, values);
		// StructuredName.DISPLAY_NAME and Phone.NUMBER both map to the data1 column, so the number
		// overwrites the name in these values.
		values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, number);
		return ContentUris.parseId(resolver.insert(Data.CONTENT_URI, values));
	}

	private static String messageNumber()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Reads the phone field of the latest alert dialog, the one the message tab shows.
		return ((EditText)dialog.findViewById(R.id.phone_edit)).getText().toString();
	}

	@Test
	public void centralContactIsAddedOnce()
	{
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("centralNumber", "33334444").commit();
		launch();
		launch();
		Cursor cursor = app.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);
		// Two launches with a central number saved must leave one phone row, with the app's
		// contact name and that number.
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("Discador Inteligente", cursor.getString(0));
		assertEquals("33334444", cursor.getString(1));
	}

	@Test
	public void contactsTabSendsNumbersToDialAndMessage()
	{
		addContact("Bruno", "21 5555-6666");
		addContact("Ana", "(11) 3333-4444");
		MainActivity main = launch();
		main.getTabHost().setCurrentTab(2);
		ListView list = ((AppContacts)tab(main, "Contacts")).getListView();
		// Rows are sorted by display name, so Ana is position 0 and Bruno position 1.
		assertEquals(2, list.getAdapter().getCount());

		shadowOf(list).performItemClick(0);
		// Idling delivers the broadcast sent on the tap before the field is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, main.getTabHost().getCurrentTab());
		assertEquals("(11) 3333-4444", ((EditText)((AppDial)tab(main, "Dial")).findViewById(R.id.number_edit)).getText().toString());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, main.getTabHost().getCurrentTab());
		// The message field keeps digits only: 21 5555-6666 becomes 2155556666.
		assertEquals("2155556666", messageNumber());
	}

	@Test
	public void pickedContactFillsTheMessageNumber()
	{
		long id = addContact("Carla", "+55 11 4444-5555");
		MainActivity main = launch();
		main.getTabHost().setCurrentTab(1);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.contact_button).performClick();
		Intent pick = shadowOf((Activity)main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(Phone.CONTENT_TYPE, pick.getType());
		// the picker answers with the chosen row
		((AppMessage)tab(main, "Message")).onActivityResult(AppMessage.PICK_CONTACT_REQUEST, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(Data.CONTENT_URI, id)));
		// The provider answers a data URI ending in digits by _id; the plus and spaces are
		// dropped, leaving 551144445555.
		assertEquals("551144445555", messageNumber());
	}
}
