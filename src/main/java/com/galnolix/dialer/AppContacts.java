package com.galnolix.dialer;

import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Contatos tab: the contacts that have a phone number. A tap sends the number to the dial tab, a
 * long tap to the message tab.
 */
public class AppContacts extends ListActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, new int[] { android.R.id.text1, android.R.id.text2 }, 0));
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				sendNumber("com.galnolix.dialer.message_number", position, 1);
				return true;
			}
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// lê a lista de novo cada vez que a aba é mostrada
		((SimpleCursorAdapter)getListAdapter()).changeCursor(getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, Phone.DISPLAY_NAME));
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		sendNumber("com.galnolix.dialer.dial_number", position, 0);
	}
	
	private void sendNumber(String action, int position, int tab)
	{
		Cursor cursor = (Cursor)getListAdapter().getItem(position);
		Intent intent = new Intent(action);
		intent.putExtra("number", cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
		sendBroadcast(intent);
		((TabActivity)getParent()).getTabHost().setCurrentTab(tab);
	}
}
