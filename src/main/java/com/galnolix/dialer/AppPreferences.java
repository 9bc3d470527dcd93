/*
 * Shows the settings screen built from R.xml.settings and keeps MainActivity's static settings in
 * step with it. A listener, registered on the default SharedPreferences in onCreate and removed in
 * onDestroy, copies each changed key into the matching MainActivity setter, parsing numeric keys
 * from their stored strings. When a numeric field is left empty, setString writes a default back,
 * which fires the listener again with a usable value. The static getters read the same store for
 * other callers, falling back to MainActivity's current values for keys that were never saved.
 */
package com.galnolix.dialer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

public class AppPreferences extends PreferenceActivity
{
	/**
	 * Kept in a field because the platform holds change listeners only weakly, and because
	 * onDestroy must unregister this same instance.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener listener;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		// Dispatches on the changed key. Boolean keys go straight to MainActivity, string keys go
		// through after a null check, and numeric keys are parsed from text. A key matching no
		// branch is logged and otherwise ignored.
		listener=new SharedPreferences.OnSharedPreferenceChangeListener()
		{
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
			{
				// Also logs the second call caused by setString writing a default back.
				Log.i("Discador", "onSharedPreferenceChanged");
				try
				{
				if (key.contentEquals("useSharpEnter"))
					MainActivity.setUseSharpEnter(prefs.getBoolean("useSharpEnter", false));
				else if (key.contentEquals("noChargeCall"))
					MainActivity.setNoChargeCall(prefs.getBoolean("noChargeCall",false));
				else if (key.contentEquals("enableSpeaker"))
					MainActivity.setEnableSpeaker(prefs.getBoolean("enableSpeaker",false));
				else if (key.contentEquals("centralNumber"))
				{
					// An empty string is accepted here and passed on as is. Only a null read stops
					// the update.
					String number=prefs.getString("centralNumber", "");
					if (number==null) return;
					MainActivity.setCentralNumber(number);
				}
				else if (key.contentEquals("centralAreaCode"))
				{
					// An empty area code is not parsed. It is rewritten as "0", and the callback
					// for that write takes the else branch. Clearing the field therefore leaves
					// MainActivity with area code 0.
					String areaCode=prefs.getString("centralAreaCode", "0");
					if (areaCode==null || areaCode.equals(""))
						setString("centralAreaCode","0");
					else
						MainActivity.setCentralAreaCode(Integer.valueOf(areaCode));
				}
				else if (key.contentEquals("userAreaCode"))
				{
					// Same handling as the central area code. An empty field becomes "0", and the
					// following callback sets 0.
					String areaCode=prefs.getString("userAreaCode", "0");
					if (areaCode==null || areaCode.equals(""))
						setString("userAreaCode","0");
					else
						MainActivity.setUserAreaCode(Integer.valueOf(areaCode));
				}
				else if (key.contentEquals("dialRetries"))
				{
					// An empty value is replaced by the value MainActivity holds now. With 3 in
					// effect, clearing the field stores "3", and the re-entrant callback sets 3
					// again. Any text other than an integer makes Integer.valueOf throw a
					// NumberFormatException, and the catch below empties the field.
					String number=prefs.getString("dialRetries", String.valueOf(MainActivity.getDialRetries()));
					if (number==null || number.equals(""))
						setString("dialRetries",String.valueOf(MainActivity.getDialRetries()));
					else
						MainActivity.setDialRetries(Integer.valueOf(number));
				}
				else if (key.contentEquals("dialTimeout"))
				{
					// Uses the same empty-or-parse pattern as dialRetries. The getString default
					// is MainActivity's current value, so a key that is absent rather than empty
					// still sets the value already in force.
					String number=prefs.getString("dialTimeout", String.valueOf(MainActivity.getDialTimeout()));
					if (number==null || number.equals(""))
						setString("dialTimeout",String.valueOf(MainActivity.getDialTimeout()));
					else
						MainActivity.setDialTimeout(Integer.valueOf(number));
				}
				else if (key.contentEquals("callbackTimeout"))
				{
					// The callback timeout follows the dialRetries pattern. An empty field
					// restores the current value, and non-numeric text is emptied by the catch.
					String number=prefs.getString("callbackTimeout", String.valueOf(MainActivity.getCallbackTimeout()));
					if (number==null || number.equals(""))
						setString("callbackTimeout",String.valueOf(MainActivity.getCallbackTimeout()));
					else
						MainActivity.setCallbackTimeout(Integer.valueOf(number));
				}
				else if (key.contentEquals("answerDelay"))
				{
					String number=prefs.getString("answerDelay", String.valueOf(MainActivity.getAnswerDelay()));
					if (number==null || number.equals(""))
						setString("answerDelay",String.valueOf(MainActivity.getAnswerDelay()));
					else
						MainActivity.setAnswerDelay(Integer.valueOf(number));
				}
				else if (key.contentEquals("dtmfDelay"))
				{
					// Applies the dialRetries pattern to the DTMF timing keys, for this one and
					// the next two branches. Each parsed value is stored in MainActivity exactly
					// as entered, with no range check.
					String number=prefs.getString("dtmfDelay", String.valueOf(MainActivity.getDtmfDelay()));
					if (number==null || number.equals(""))
						setString("dtmfDelay",String.valueOf(MainActivity.getDtmfDelay()));
					else
						MainActivity.setDtmfDelay(Integer.valueOf(number));
				}
				else if (key.contentEquals("dtmfDuration"))
				{
					String number=prefs.getString("dtmfDuration", String.valueOf(MainActivity.getDtmfDuration()));
					if (number==null || number.equals(""))
						setString("dtmfDuration",String.valueOf(MainActivity.getDtmfDuration()));
					else
						MainActivity.setDtmfDuration(Integer.valueOf(number));
				}
				else if (key.contentEquals("dtmfPause"))
				{
					String number=prefs.getString("dtmfPause", String.valueOf(MainActivity.getDtmfPause()));
					if (number==null || number.equals(""))
						setString("dtmfPause",String.valueOf(MainActivity.getDtmfPause()));
					else
						MainActivity.setDtmfPause(Integer.valueOf(number));
				}
				else if (key.contentEquals("dtmfVolume"))
				{
					// Any int is passed through for the volume, including negative numbers.
					String number=prefs.getString("dtmfVolume", String.valueOf(MainActivity.getDtmfVolume()));
					if (number==null || number.equals(""))
						setString("dtmfVolume",String.valueOf(MainActivity.getDtmfVolume()));
					else
						MainActivity.setDtmfVolume(Integer.valueOf(number));
				}
				else if (key.contentEquals("messageTimeout"))
				{
					String number=prefs.getString("messageTimeout", String.valueOf(MainActivity.getMessageTimeout()));
					if (number==null || number.equals(""))
						setString("messageTimeout",String.valueOf(MainActivity.getMessageTimeout()));
					else
						MainActivity.setMessageTimeout(Integer.valueOf(number));
				}
				else if (key.contentEquals("messagePosition"))
				{
					// The message position is parsed like the other numeric keys. The meaning of
					// each number is left to MainActivity.
					String number=prefs.getString("messagePosition", String.valueOf(MainActivity.getMessagePosition()));
					if (number==null || number.equals(""))
						setString("messagePosition",String.valueOf(MainActivity.getMessagePosition()));
					else
						MainActivity.setMessagePosition(Integer.valueOf(number));
				}
				else if (key.contentEquals("messageSize"))
				{
					String number=prefs.getString("messageSize", String.valueOf(MainActivity.getMessageSize()));
					if (number==null || number.equals(""))
						setString("messageSize",String.valueOf(MainActivity.getMessageSize()));
					else
						MainActivity.setMessageSize(Integer.valueOf(number));
				}
				else if (key.contentEquals("smsUseCallback"))
					MainActivity.setSmsUseCallback(prefs.getBoolean("smsUseCallback", false));
				else if (key.contentEquals("smsServer"))
				{
					// String server and account keys only refuse null. An empty string is
					// forwarded, unlike empty numeric fields, which are replaced.
					String data=prefs.getString("smsServer", MainActivity.getSmsServer());
					if (data==null) return;
					MainActivity.setSmsServer(data);
				}
				else if (key.contentEquals("smsPort"))
				{
					// A port is parsed as a plain int, so out-of-range numbers such as 70000 still
					// reach setSmsPort.
					String number=prefs.getString("smsPort", String.valueOf(MainActivity.getSmsPort()));
					if (number==null || number.equals(""))
						setString("smsPort",String.valueOf(MainActivity.getSmsPort()));
					else
						MainActivity.setSmsPort(Integer.valueOf(number));
				}
				else if (key.contentEquals("smsSourceAddr"))
				{
					String data=prefs.getString("smsSourceAddr", MainActivity.getSmsSourceAddr());
					if (data==null) return;
					MainActivity.setSmsSourceAddr(data);
				}
				else if (key.contentEquals("smsUser"))
				{
					String data=prefs.getString("smsUser", MainActivity.getSmsUser());
					if (data==null) return;
					MainActivity.setSmsUser(data);
				}
				else if (key.contentEquals("smsPassword"))
				{
					String data=prefs.getString("smsPassword", MainActivity.getSmsPassword());
					if (data==null) return;
					MainActivity.setSmsPassword(data);
				}
				else if (key.contentEquals("callMode"))
				{
					// The call mode is stored as text but applied as an int, by the same
					// empty-or-parse pattern.
					String number=prefs.getString("callMode", String.valueOf(MainActivity.getCallMode()));
					if (number==null || number.equals(""))
						setString("callMode",String.valueOf(MainActivity.getCallMode()));
					else
						MainActivity.setCallMode(Integer.valueOf(number));
				}
				else if (key.contentEquals("callbackServer"))
				{
					String data=prefs.getString("callbackServer", MainActivity.getCallbackServer());
					if (data==null) return;
					MainActivity.setCallbackServer(data);
				}
				else if (key.contentEquals("callbackPort"))
				{
					// The callback port is handled like smsPort: empty restores the current port,
					// and non-numeric text is cleared by the catch.
					String number=prefs.getString("callbackPort", String.valueOf(MainActivity.getCallbackPort()));
					if (number==null || number.equals(""))
						setString("callbackPort",String.valueOf(MainActivity.getCallbackPort()));
					else
						MainActivity.setCallbackPort(Integer.valueOf(number));
				}
				else if (key.contentEquals("callbackSourceAddr"))
				{
					String data=prefs.getString("callbackSourceAddr", MainActivity.getCallbackSourceAddr());
					if (data==null) return;
					MainActivity.setCallbackSourceAddr(data);
				}
				else if (key.contentEquals("callbackUser"))
				{
					String data=prefs.getString("callbackUser", MainActivity.getCallbackUser());
					if (data==null) return;
					MainActivity.setCallbackUser(data);
				}
				else if (key.contentEquals("callbackPassword"))
				{
					String data=prefs.getString("callbackPassword", MainActivity.getCallbackPassword());
					if (data==null) return;
					MainActivity.setCallbackPassword(data);
				}
				}
				catch (NumberFormatException e)
				{
					// a number that does not fit an int is emptied, and the callback that follows puts
					// back the value in force, as for a field the user emptied
					setString(key, "");
				}
			}
		};
		// Registered on the default SharedPreferences, the same store the inflated preference
		// screen writes to. This is why edits on this screen reach the listener.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(listener);

		
		// The screen is inflated only after the listener is in place.
		super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
	
	@Override
	protected void onDestroy()
	{
		// Removes the listener before the activity goes away, so later writes from elsewhere no
		// longer call back into this finished instance.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(listener);
		super.onDestroy();
	}
	
	/**
	 * Writes one string key synchronously through commit. When called from inside the listener,
	 * the write fires the listener again for the same key. That nested call ends because a
	 * non-empty value takes the parse branch, which writes nothing.
	 */
	private void setString(String name, String value)
	{
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed=prefs.edit();
		ed.putString(name, value);
		ed.commit();		
	}
	

	/**
	 * The boolean getters fall back to MainActivity's current flag. Until the user saves this key,
	 * the static state decides the result.
	 */
	public static boolean getUseSharpEnter(Context ctx)
	{
	    return(PreferenceManager.getDefaultSharedPreferences(ctx)
	    		.getBoolean("useSharpEnter", MainActivity.getUseSharpEnter()));
	}
	
	public static boolean getEnableSpeaker(Context ctx)
	{
	    return(PreferenceManager.getDefaultSharedPreferences(ctx)
	    		.getBoolean("enableSpeaker", MainActivity.getEnableSpeaker()));
	}
	
	/**
	 * The central number has a fixed fallback of "" rather than a MainActivity value.
	 */
	public static String getCentralNumber(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("centralNumber", "");
	}

	/**
	 * Parses the stored text on every call. An absent key gives 0, and stored text that is not an
	 * integer makes Integer.valueOf throw NumberFormatException to the caller.
	 */
	public static int getCentralAreaCode(Context ctx)
	{
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("centralAreaCode", "0"));
	}
	
	public static int getUserAreaCode(Context ctx)
	{
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("userAreaCode", "0"));
	}
	
	public static boolean getNoChargeCall(Context ctx)
	{
	    return(PreferenceManager.getDefaultSharedPreferences(ctx)
	    		.getBoolean("noChargeCall", MainActivity.getNoChargeCall()));
	}
	
	/**
	 * The fallback is MainActivity's value turned into text and parsed back. For example, 3
	 * becomes "3" and then 3, so an unsaved key returns the value in force. A saved value wins
	 * over MainActivity's value, even when MainActivity has been changed by other code.
	 */
	public static int getDialRetries(Context ctx)
	{
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("dialRetries", String.valueOf(MainActivity.getDialRetries())));
	}
	
	public static int getDialTimeout(Context ctx)
	{
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("dialTimeout", String.valueOf(MainActivity.getDialTimeout())));
	}
	
	public static int getCallbackTimeout(Context ctx)
	{
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("callbackTimeout", String.valueOf(MainActivity.getCallbackTimeout())));
	}
	
	/**
	 * The answer delay follows the same read-and-parse path as getDialRetries.
	 */
	public static int getAnswerDelay(Context ctx)
	{
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("answerDelay", String.valueOf(MainActivity.getAnswerDelay())));
	}
	
	public static int getDtmfDelay(Context ctx)
	{
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("dtmfDelay", String.valueOf(MainActivity.getDtmfDelay())));
	}
	
	public static int getDtmfDuration(Context ctx)
	{
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("dtmfDuration", String.valueOf(MainActivity.getDtmfDuration())));
	}
	
	public static int getDtmfPause(Context ctx)
	{
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("dtmfPause", String.valueOf(MainActivity.getDtmfPause())));
	}
	
	public static int getDtmfVolume(Context ctx)
	{
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("dtmfVolume", String.valueOf(MainActivity.getDtmfVolume())));
	}
	
	/**
	 * The message position is parsed like the other int getters, with the current MainActivity
	 * position as the fallback.
	 */
	public static int getMessagePosition(Context ctx)
	{
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("messagePosition", String.valueOf(MainActivity.getMessagePosition())));
	}
	
	public static int getMessageTimeout(Context ctx)
	{
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("messageTimeout", String.valueOf(MainActivity.getMessageTimeout())));
	}
	
	public static int getMessageSize(Context ctx)
	{
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("messageSize", String.valueOf(MainActivity.getMessageSize())));
	}
	
	/**
	 * Reads the flag the listener also copies into MainActivity, with that copy as the fallback.
	 */
	public static boolean getSmsUseCallback(Context ctx)
	{
	    return(PreferenceManager.getDefaultSharedPreferences(ctx)
	    		.getBoolean("smsUseCallback", MainActivity.getSmsUseCallback()));
	}
	
	/**
	 * The string getters return the stored text unparsed. An empty saved value is returned as "",
	 * not replaced by the fallback.
	 */
	public static String getSmsServer(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("smsServer", MainActivity.getSmsServer());
	}
	
	/**
	 * Parsed on each call. Like the other int getters, it throws on stored text that is not an
	 * integer.
	 */
	public static int getSmsPort(Context ctx)
	{
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("smsPort", String.valueOf(MainActivity.getSmsPort())));
	}
	
	public static String getSmsSourceAddr(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("smsSourceAddr", MainActivity.getSmsSourceAddr());
	}
	
	public static String getSmsUser(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("smsUser", MainActivity.getSmsUser());
	}
	
	public static String getSmsPassword(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("smsPassword", MainActivity.getSmsPassword());
	}
	
	/**
	 * The call mode is read back as an int, by the same path as the other numeric settings.
	 */
	public static int getCallMode(Context ctx)
	{
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("callMode", String.valueOf(MainActivity.getCallMode())));
	}
	
	public static String getCallbackServer(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("callbackServer", MainActivity.getCallbackServer());
	}
	
	/**
	 * The callback port falls back to MainActivity's current port when the key was never saved.
	 */
	public static int getCallbackPort(Context ctx)
	{
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("callbackPort", String.valueOf(MainActivity.getCallbackPort())));
	}
	
	public static String getCallbackSourceAddr(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("callbackSourceAddr", MainActivity.getCallbackSourceAddr());
	}
	
	public static String getCallbackUser(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("callbackUser", MainActivity.getCallbackUser());
	}
	
	/**
	 * Returns the stored text directly, falling back to MainActivity's current value only when the
	 * key is absent.
	 */
	public static String getCallbackPassword(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("callbackPassword", MainActivity.getCallbackPassword());
	}
}
