/*
 * Checks that settings edited on the preference tab reach MainActivity at once, that invalid
 * numbers are rejected, and that saved preferences take effect at the next launch.
 */
package com.galnolix.dialer;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends Host
{
	/**
	 * Default preferences of the test application, the store the settings tab writes to.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void changesOnTheTabReachMainActivity()
	{
		MainActivity main = launch();
		// Values are set opposite to the edits below so each change is visible.
		MainActivity.setUseSharpEnter(false);
		MainActivity.setCallMode(MainActivity.CALL_DATA_MODE);
		main.getTabHost().setCurrentTab(3);
		AppPreferences settings = tab(main, "Settings");
		EditTextPreference dialTimeout = (EditTextPreference)settings.findPreference("dialTimeout");
		dialTimeout.setText("25");
		((EditTextPreference)settings.findPreference("smsServer")).setText("sms.local");
		((CheckBoxPreference)settings.findPreference("useSharpEnter")).setChecked(true);
		((ListPreference)settings.findPreference("callMode")).setValue("0");
		assertEquals(25, MainActivity.getDialTimeout());
		assertEquals("sms.local", MainActivity.getSmsServer());
		assertTrue(MainActivity.getUseSharpEnter());
		// List value 0 is expected to select voice mode.
		assertEquals(MainActivity.CALL_VOICE_MODE, MainActivity.getCallMode());

		// an emptied number, or one too long for an int, is put back to the value in force
		for (String text : new String[] {"", "99999999999"})
		{
			// 99999999999 is beyond int's 2147483647, so it fails to parse like the empty text.
			dialTimeout.setText(text);
			assertEquals("25", prefs.getString("dialTimeout", null));
			assertEquals(25, MainActivity.getDialTimeout());
		}
	}

	@Test
	public void savedSettingsAreInForceAtTheNextStart()
	{
		// Static values are set apart from the saved ones so the assertions prove the launch
		// reread them.
		MainActivity.setMessageTimeout(30);
		MainActivity.setEnableSpeaker(false);
		prefs.edit().putString("messageTimeout", "7").putString("dtmfVolume", "60").putBoolean("enableSpeaker", true)
				.putString("callbackServer", "cb.local").putString("messagePosition", "2").commit();
		launch();
		// Numbers are saved as strings and expected back parsed as ints.
		assertEquals(7, MainActivity.getMessageTimeout());
		assertEquals(60, MainActivity.getDtmfVolume());
		assertTrue(MainActivity.getEnableSpeaker());
		assertEquals("cb.local", MainActivity.getCallbackServer());
		assertEquals(2, MainActivity.getMessagePosition());
	}
}
