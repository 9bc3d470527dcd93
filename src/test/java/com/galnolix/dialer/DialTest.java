/*
 * Drives the Discar tab and the voice-mode call flow: dialing stores the destination and calls the
 * central, a tel: link fills the field, empty input places no call, numbers get their prefixes,
 * and the central's call back is answered with the destination played as DTMF. Phone states arrive
 * as broadcasts, each followed by an idle of the main looper.
 */
package com.galnolix.dialer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.List;

public class DialTest extends Host
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void network()
	{
		// Every test runs with the same network operator code set on the telephony shadow.
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("72402");
	}

	/** MainActivity started, then set for voice mode with a local central number. */
	private static MainActivity launchVoice(Intent intent)
	{
		MainActivity main = launch(intent);
		// The call settings are static, so they are set after the launch, which loads the saved
		// ones.
		MainActivity.setCallMode(MainActivity.CALL_VOICE_MODE);
		MainActivity.setCentralNumber("33334444");
		MainActivity.setCentralAreaCode(0);
		MainActivity.setUserAreaCode(0);
		MainActivity.setNoChargeCall(true);
		return main;
	}

	@Test
	public void dialCallsTheCentralAndStoresTheDestination()
	{
		MainActivity main = launchVoice(new Intent(Intent.ACTION_MAIN));
		dial(main, "99998888");
		Intent call = shadowOf((Activity)main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// With both area codes 0 and no-charge on, central 33334444 is expected to be dialled as
		// 909033334444.
		assertEquals("tel:909033334444", call.getDataString());
		assertEquals("99998888", MainActivity.getPhoneNumber());
	}

	@Test
	public void telLinkFillsTheDialTabOnce()
	{
		MainActivity main = launchVoice(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:55554444")));
		shadowOf(Looper.getMainLooper()).idle();
		EditText edit = dial(main, null);
		assertEquals("55554444", edit.getText().toString());
		dial(main, "11112222");
		// back from the call screen
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		assertEquals("11112222", MainActivity.getPhoneNumber());
	}

	@Test
	public void emptyNumberPlacesNoCall()
	{
		MainActivity main = launchVoice(new Intent(Intent.ACTION_MAIN));
		dial(main, "");
		assertEquals("Número inválido", ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf((Activity)main).getNextStartedActivity();
		assertTrue(next == null || !Intent.ACTION_CALL.equals(next.getAction()));
	}

	@Test
	public void numberRules()
	{
		launchVoice(new Intent(Intent.ACTION_MAIN));
		MainActivity.setNoChargeCall(false);
		MainActivity.setCentralAreaCode(11);
		MainActivity.setUserAreaCode(21);
		// Central area 11 differs from the user's 21, so 11 is expected between a 041 prefix and
		// the number.
		assertEquals("0411133334444", MainActivity.getCentralNumber());
		MainActivity.setCentralNumber("");
		assertEquals("", MainActivity.getCentralNumber());
		MainActivity.setCentralNumber("01133334444");
		// A number already given with 0 and its area code comes out the same.
		assertEquals("0411133334444", MainActivity.getCentralNumber());
		MainActivity.setNoChargeCall(true);
		// No-charge adds a leading 9.
		assertEquals("90411133334444", MainActivity.getCentralNumber());
		MainActivity.setUserAreaCode(11);
		MainActivity.setCentralNumber("33334444");
		assertEquals("909033334444", MainActivity.getCentralNumber());
		MainActivity.setPhoneNumber("+5511999998888");
		// The +55 country code is dropped and 0 and the area code put in front; a bare number gets
		// 0 and the user's area 11.
		assertEquals("011999998888", MainActivity.getPhoneNumber());
		MainActivity.setPhoneNumber("99998888");
		assertEquals("01199998888", MainActivity.getPhoneNumber());
	}

	private void phone(String state)
	{
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
		// Idling runs the receivers on each state before the next is sent, keeping them in order.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Integer> callback(String dialled)
	{
		// Mimics calling the central, its hangup, then its call back ringing and being answered.
		app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, dialled));
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
		phone(TelephonyManager.EXTRA_STATE_IDLE);
		phone(TelephonyManager.EXTRA_STATE_RINGING);
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
		List<Integer> tones = new ArrayList<>();
		for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones())
			tones.add(tone.type());
		return tones;
	}

	@Test
	public void callbackIsAnsweredAndTheNumberSentAsDtmf()
	{
		launchVoice(new Intent(Intent.ACTION_MAIN));
		MainActivity.setNoChargeCall(false);
		MainActivity.setPhoneNumber("123");
		MainActivity.setUseSharpEnter(true);
		MainActivity.setMessagePosition(1);
		MainActivity.setDtmfDuration(1);
		MainActivity.setDtmfPause(1);
		List<Integer> tones = callback("33334444");
		// A media-button broadcast is expected as the way the ringing call is answered.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())));
		Toast toast = ShadowToast.getLatestToast();
		assertEquals("Disque 123", ShadowToast.getTextOfLatestToast());
		assertEquals(Gravity.CENTER, toast.getGravity());
		// DTMF digit constants 1 to 3 equal their digits; TONE_DTMF_P, the pound key, follows
		// because sharp-enter is on.
		assertEquals(List.of(1, 2, 3, ToneGenerator.TONE_DTMF_P), tones);
		assertEquals(AudioManager.MODE_IN_CALL, ((AudioManager)app.getSystemService(Context.AUDIO_SERVICE)).getMode());
		phone(TelephonyManager.EXTRA_STATE_IDLE);
		// Going idle must cancel the toast still showing.
		assertTrue(shadowOf(toast).isCancelled());
	}

	@Test
	public void callToAnotherNumberIsLeftAlone()
	{
		launchVoice(new Intent(Intent.ACTION_MAIN));
		MainActivity.setPhoneNumber("123");
		// A call to a number other than the central gets no tones and no toast.
		assertEquals(List.of(), callback("77776666"));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void unansweredCallIsReleasedWithoutKillingTheTimer() throws InterruptedException
	{
		launchVoice(new Intent(Intent.ACTION_MAIN));
		MainActivity.setDialTimeout(1);
		List<Throwable> uncaught = new ArrayList<>();
		// Exceptions on any thread land in the list, so a timer thread that throws fails the test.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "909033334444"));
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
		Thread.sleep(1500);
		// Resetting the handler keeps later tests unaffected.
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals(List.of(), uncaught);
	}
}
