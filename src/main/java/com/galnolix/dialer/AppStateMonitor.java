package com.galnolix.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A new receiver instance may handle each broadcast, so the call state, timer, toast and counter
 * are static. This lets them persist from one onReceive call to the next. The flow is: idle, then
 * detected (outgoing call to the central number), then dialing (off-hook, release timer armed),
 * then waiting (line idle again), then the callback rings and is answered, then answered (digits
 * sent), then back to idle.
 */
public class AppStateMonitor extends BroadcastReceiver {
	
	/*************************************************
	 * Constants
	 **************************************************/
	private static final int CALL_IDLE = 0;	// Call idle
	private static final int CALL_DETECTED = 1;	// Detected call being dialed
	private static final int CALL_DIALING = 2;	// Call is dialing
	private static final int CALL_WAITING = 3;	// Call is waiting
	private static final int CALL_ANSWERED = 4;		// Call is answered
	
	/*************************************************
	 * Variables
	 **************************************************/
	private static Context myContext;	// local context of application
	private static int callState = CALL_IDLE;	// detected actual call
	private static Timer timer;	// call release timer
	private static Toast toast = null;	// toast object
	private static CountDownTimer countTimer = null;	// counter for the message
	
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {		

		// sets the static context
		myContext = context;
		
		// gets the incoming parameters
		String action = intent.getAction();
		// The outgoing-call broadcast carries no state extra. The state checks below compare the
		// constant to the value, so a null state matches none of them.
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		
		// Traces the incoming call
		if (action != null)
			Log.i("Discador", "Action: " + action);
		if (state != null)
			Log.i("Discador", "State: " + state);

		/*****************************************************************************
		 *  Call is being dialed
		 ******************************************************************************/			
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
			// call automation is enabled
			if (MainActivity.getCallMode() == MainActivity.CALL_VOICE_MODE) {
				String phoneNumber = 
						intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
				if (phoneNumber != null) {	
					// This is a substring match, so a dialed number that merely contains the
					// central number also counts.
					if (phoneNumber.contains(MainActivity.getCentralNumber())) {
						callState = CALL_DETECTED;
						Log.i("Discador", "Call detected");
					}
				}
			}
		} 
		/*****************************************************************************
		 * Call is being received
		 ******************************************************************************/	
		else if (
				(TelephonyManager.EXTRA_STATE_RINGING).equals(state)
				) {
	        
			if (MainActivity.getCallMode() == MainActivity.CALL_VOICE_MODE) {

				// Call incoming
				Log.i("Discador", "Incoming call");
				
				// If the current state is waiting, it must be answered
		    	if (callState == CALL_WAITING) {
		    		// If answering fails, the state stays waiting. A later off-hook, for example a
		    		// manual answer, still leads to the digits being sent.
		    		try {
		    			answerCallHeadsetHook(context);
		    		} catch (Exception e) {
		    			Log.i("Discador", "Could not answer call");
		    		}
		    	}
		    	// else the state is set to idle
		    	else {
		    		Log.i("Discador", "Call idle");
		    		callState = CALL_IDLE;
		    	}

			}

			// sends the customized incoming call broadcast
			Intent incoming = new Intent("com.galnolix.dialer.incoming_call");
			// This is sent on every ringing state, whatever the call mode.
			context.sendBroadcast(incoming);
		}
		/*****************************************************************************
		 * Call is answered
		 ******************************************************************************/	
		else if (
				(TelephonyManager.EXTRA_STATE_OFFHOOK).equals(state)
				) {

			if (MainActivity.getCallMode() == MainActivity.CALL_VOICE_MODE) {

				// call dialing
				if (callState == CALL_DETECTED) {
					Log.i("Discador", "Call dialing");
					
					// off-hook while dialing: the call is released after the dial timeout
					
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							Log.i("Discador", "Release outgoing call...");
							// This runs on the Timer's own thread after onReceive has returned. It
							// therefore reads the static context, which holds whichever context
							// the latest broadcast stored.
							endCall(myContext);
							
						}
						
					};
					Log.i("Discador", "Waiting to release outgoing call..." + MainActivity.getDialTimeout());
					timer = new Timer();
					// release call in n seconds
					timer.schedule(task, MainActivity.getDialTimeout() * 1000);

					callState = CALL_DIALING;
					
				}
				// call is waiting
		    	else if (callState == CALL_WAITING) {
		    		Log.i("Discador", "Call answered");

		    		// show the dialpad
					try {
						showDialpad();
					} catch (Exception | NoSuchMethodError e) {
						Log.i("Discador", "Could not connect to telephony subsystem");
					}
		    		
		    		// The microphone is unmuted and the speaker turned on only when the speaker
		    		// option is enabled.
		    		if (MainActivity.getEnableSpeaker() == true) {
				    		// enable microphone
							enableMicrophone();
				    		// enable speaker
							enableSpeaker();
			    	}
					
			    	// gets the number to be sent
			    	String phoneNumber = MainActivity.getPhoneNumber();

			    	// the phone number is sent to the other party
			    	for (int i = 0; i < phoneNumber.length(); i++) {
						try {
							sendDtmf(phoneNumber.charAt(i));
						} catch (Exception e) {
							e.printStackTrace();
							Log.e("Discador", "Exception: DTMF not sent");
						}
			    	}
			    	
			    	// if the variable is true
			    	if (MainActivity.getUseSharpEnter() == true) {
			    		// the sharp(#) is required to be sent
						try {
							sendDtmf('#');
						} catch (Exception e) {
							e.printStackTrace();
							Log.e("Discador", "Exception: DTMF not sent");
						}
			    	}
		    		
		    		// The state becomes answered only after every digit has been attempted.
		    		// Individual digit failures are logged and do not stop the sequence.
		    		callState = CALL_ANSWERED;
		    		
		    	}
		    	// else the state is set to idle
		    	else {
		    		Log.i("Discador", "Call idle");
		    		callState = CALL_IDLE;
		    	}

			}

		}
		/*****************************************************************************
		 * Call ends
		 ******************************************************************************/	
		else if (
				(TelephonyManager.EXTRA_STATE_IDLE).equals(state)
				) {
			if (MainActivity.getCallMode() == MainActivity.CALL_VOICE_MODE) {

				// call is waiting
				if (callState == CALL_DIALING) {
					Log.i("Discador", "Call waiting");
					// cancels the release timer
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
					// sets the status to waiting
					callState = CALL_WAITING;
				}
				// otherwise the notification box is cancelled
				// and the state goes back to idle
				else {
					// answered call is now being completed
					if (callState == CALL_ANSWERED) {
						// cancels the toast notification
			    		if (toast != null) {
			    			toast.cancel();
			    			toast = null;
			    		}
			    		// cancels the counter
			    		if (countTimer != null) {
			    			countTimer.cancel();
			    			countTimer = null;
			    		}
			    		// switches the speaker off and leaves the in-call mode set by sendDtmf
			    		disableSpeaker();
			    		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			    		audioManager.setMode(AudioManager.MODE_NORMAL);
					}
					
					Log.i("Discador", "Call idle");
					// sets the status to idle
					callState = CALL_IDLE;
				}

			}

		}
	}
	
	/*************************************************
	 * end call
	 * releases the call
	 * 
	 * @param context
	 **************************************************/
	private static void endCall(Context context) {

		/*****************************************
		 * got the teleService
		 *****************************************/
		TelephonyManager tm = 
				(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
			Log.i("Discador", "Get getTeleService...");
			 // getITelephony is a non-public method of the TelephonyManager implementation, so it
			 // is looked up by reflection and made accessible. Any failure, including a missing
			 // method (NoSuchMethodError where the platform's ITelephony lacks endCall), is only
			 // logged and the call is left running.
			 Class<?> c = Class.forName(tm.getClass().getName());
			 Method m = c.getDeclaredMethod("getITelephony");
			 m.setAccessible(true);
			 ITelephony telephonyService;
			 telephonyService = (ITelephony)m.invoke(tm);
			 
			 telephonyService.endCall();
			 
		} catch (Exception | NoSuchMethodError e) {
			e.printStackTrace();
			Log.e("Discador", "FATAL ERROR: could not connect to telephony subsystem");
			Log.e("Discador", "Exception object: " + e);
		}
	}

	/*************************************************
	 * answer call
	 * answers the call
	 * 
	 * @param context
	 **************************************************/
	private static void answerCall(Context context) throws Exception {

		/*****************************************
		 * got the teleService
		 *****************************************/
		TelephonyManager tm = 
				(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
			Log.i("Discador", "Get getTeleService...");
			 Class<?> c = Class.forName(tm.getClass().getName());
			 Method m = c.getDeclaredMethod("getITelephony");
			 m.setAccessible(true);
			 ITelephony telephonyService = (ITelephony)m.invoke(tm);

			 
			 // The ringer is silenced before the call is answered. Failures are passed to the
			 // caller.
			 telephonyService.silenceRinger();
			 telephonyService.answerRingingCall();
			 
			 // shows a toast notification if call automation is enabled
			 if (MainActivity.getCallMode() == MainActivity.CALL_VOICE_MODE) {
				// shows the toast notification
				toast = Toast.makeText(context, 
						"Disque " + MainActivity.getPhoneNumber(), Toast.LENGTH_SHORT);
				// sets the position of toast
				switch (MainActivity.getMessagePosition()) {
				case 1:
					toast.setGravity(Gravity.CENTER, 0, 0);
					break;
				case 2:
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					break;
				case 0:
					toast.setGravity(Gravity.TOP, 0, 0);
					break;
				default:
					toast.setGravity(Gravity.TOP, 0, 0);
				}
				View view = toast.getView();
				// This assumes the default toast view is a LinearLayout whose first child is the
				// TextView. A different layout throws a ClassCastException. A size of 0 keeps the
				// default text size.
				if (MainActivity.getMessageSize() != 0) {
					TextView text = 
							(TextView) ((LinearLayout)view).getChildAt(0);
					text.setTextSize(MainActivity.getMessageSize());
				}
				LinearLayout layout = new LinearLayout(context);
				layout.addView(view);
				toast.setView(layout);
				toast.show();
				
				// sets up the counter
				countTimer = new CountDownTimer(MainActivity.getMessageTimeout() * 1000,
						1000) {
					
					@Override
					public void onTick(long millisUntilFinished) {
						toast.show();					
					}
					
					@Override
					public void onFinish() {
						// do nothing, a notification don't need to finish..	
					}
				};
				// starts the counter
				countTimer.start();
			}

			 
		} catch (Exception e) {
			// exception is not handled here
			// and is sent to the called method
			throw e;
		} 
	}


	/*************************************************
	 * answerCallHeadsetHook
	 * answers the call by simulating the headset hook key
	 * 
	 * @param context
	 **************************************************/
	private void answerCallHeadsetHook(Context context) {

        
		/*****************************************
		 * send key down for headsethook event
		 *****************************************/

		// create an intent to contains the event key
        Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // creates the event for the headsethook key down
        KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        // adds the event to the intent
        downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
        // sends the intent
        context.sendOrderedBroadcast(downIntent, "android.permission.CALL_PRIVILEGED");
        
		/*****************************************
		 * send key up for headset hook event
		 *****************************************/

		// create an intent to contains the event key
        Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // creates the event for the headsethook key up
        KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
        // adds the event to the intent
        upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
        // sends the intent
        context.sendOrderedBroadcast(upIntent, "android.permission.CALL_PRIVILEGED");
        
		 // shows a toast notification if call automation is enabled
		 if (MainActivity.getCallMode() == MainActivity.CALL_VOICE_MODE) {
			// shows the toast notification
			toast = Toast.makeText(context, 
					"Disque " + MainActivity.getPhoneNumber(), Toast.LENGTH_SHORT);
			// sets the position of toast
			switch (MainActivity.getMessagePosition()) {
			case 1:
				toast.setGravity(Gravity.CENTER, 0, 0);
				break;
			case 2:
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				break;
			case 0:
				toast.setGravity(Gravity.TOP, 0, 0);
				break;
			default:
				toast.setGravity(Gravity.TOP, 0, 0);
			}
			View view = toast.getView();
			// This assumes the default toast view is a LinearLayout whose first child is the
			// TextView. A size of 0 keeps the default text size.
			if (MainActivity.getMessageSize() != 0) {
				TextView text = 
						(TextView) ((LinearLayout)view).getChildAt(0);
				text.setTextSize(MainActivity.getMessageSize());
			}
			LinearLayout layout = new LinearLayout(context);
			layout.addView(view);
			toast.setView(layout);
			toast.show();
			
			// sets up the counter
			countTimer = new CountDownTimer(MainActivity.getMessageTimeout() * 1000,
					1000) {
				
				@Override
				public void onTick(long millisUntilFinished) {
					toast.show();					
				}
				
				@Override
				public void onFinish() {
					// do nothing, a notification don't need to finish..	
				}
			};
			// starts the counter
			countTimer.start();
		}
        
	}
	
	/*************************************************
	 * showDialpad
	 * shows the dialer keypad
	 **************************************************/
	private void showDialpad() throws Exception {

		/*****************************************
		 * got the teleService
		 *****************************************/
		TelephonyManager tm = 
				(TelephonyManager)myContext.getSystemService(Context.TELEPHONY_SERVICE);

        try {
			Log.i("Discador", "Get getTeleService...");
			 Class<?> c = Class.forName(tm.getClass().getName());
			 Method m = c.getDeclaredMethod("getITelephony");
			 m.setAccessible(true);
			 ITelephony telephonyService = (ITelephony)m.invoke(tm);

			 // forces the dial pad to be shown
			 telephonyService.showCallScreenWithDialpad(true);

		} catch (Exception e) {
			// exception is not handled here
			// and is sent to the called method
			throw e;
		} 

	}
	
	/*************************************************
	 * enable speaker
	 **************************************************/
	private void enableSpeaker() {

		AudioManager audioManager = (AudioManager) myContext.getSystemService(Context.AUDIO_SERVICE);
		// forces the speaker option
		audioManager.setSpeakerphoneOn(true);
						
	}

	/*************************************************
	 * disable speaker
	 **************************************************/
	private void disableSpeaker() {

		AudioManager audioManager = (AudioManager) myContext.getSystemService(Context.AUDIO_SERVICE);
		
		audioManager.setSpeakerphoneOn(false);
		
	}

	/*************************************************
	 * enable microphone
	 **************************************************/
	private void enableMicrophone() {

		AudioManager audioManager = (AudioManager) myContext.getSystemService(Context.AUDIO_SERVICE);
		// forces the microphone to be unmuted
		audioManager.setMicrophoneMute(false);

	}

	/*************************************************
	 * sendDtmf
	 * sends the DTMF sound via phone
	 * 
	 * @param tone
	 **************************************************/
	private void sendDtmf(char tone) throws Exception {

		// Shows the sending DTMF tone
		Log.i("Discador", "sendDtmf " + tone);

		AudioManager audioManager = (AudioManager) myContext.getSystemService(Context.AUDIO_SERVICE);
		// Switching to in-call mode also makes isCallActive return true until the answered call
		// ends and the idle state sets the mode back.
		audioManager.setMode(AudioManager.MODE_IN_CALL);

		/**************************************
		 * Method to be executed similar to:
		 * 
		 * CallManager cm = CallManager.getInstance();
		 * cm.startDtmf(DIGIT);
		 * cm.stopDtmf();
		 *  
		 **************************************/
		Class<?> callManagerClass;
		Method methodGetInstance = null;
		Method methodStartDtmf = null;
		Method methodStopDtmf = null;
		// defines the CallManager object as Callmanager
		callManagerClass = Class.forName("com.android.internal.telephony.CallManager");
		Log.i("Discador", "CallManager: Class loaded " + callManagerClass.toString());

		methodGetInstance = callManagerClass.getDeclaredMethod("getInstance");
		methodGetInstance.setAccessible(true);
		Log.i("Discador", "CallManager: Method loaded " + methodGetInstance.getName());

		// gets the CallManager instance
		Object callManager = methodGetInstance.invoke(null);
		Log.i("Discador", "CallManager: Object loaded " + callManager.getClass().getName());
		// creating startDtmf
		methodStartDtmf = callManagerClass.getDeclaredMethod("startDtmf", char.class);
		methodStartDtmf.setAccessible(true);
		Log.i("Discador", "CallManager: Method loaded " + methodStartDtmf.getName());
		// creating stopDtmf
		methodStopDtmf = callManagerClass.getDeclaredMethod("stopDtmf");
		methodStopDtmf.setAccessible(true);
		Log.i("Discador", "CallManager: Method loaded " + methodStopDtmf.getName());
		
		// maps the character to the tone generator tone
		int toneGen;
		// if the tone is numeric
		if (tone >= '0' && tone <= '9')
			toneGen = tone - '0';
		// or else if the tone is sharp
		else if (tone == '#')
			toneGen = ToneGenerator.TONE_DTMF_P;
		// or else if the tone is star
		else if (tone == '*')
			toneGen = ToneGenerator.TONE_DTMF_S;
		// or else any tone different than numeric
		// finishes sending the tone
		else {
			// Unsupported characters return here without sending anything. The reflection lookups
			// above have already run by this point.
			return;
		}

		// sets the tone generator volume; it is released once the tone is sent
		ToneGenerator generator = 
				new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 
						MainActivity.getDtmfVolume());
		try {
			// Starts the tone
			methodStartDtmf.invoke(callManager, tone);
			
			// The local tone and the network DTMF share the same duration. The sleep keeps the
			// network tone running that long before stopDtmf.
			generator.startTone(toneGen, MainActivity.getDtmfDuration());	
			Thread.sleep(MainActivity.getDtmfDuration());
			methodStopDtmf.invoke(callManager);
			// stops the tone
			generator.stopTone();

			// waits for tone sync
			Thread.sleep(MainActivity.getDtmfPause());

		} catch (Exception e) {
			// the failure is only logged
			Log.e("Discador", "DTMF not sent");			
		} finally {
			generator.release();
		}

	}

	/*************************************************
	 * isCallActive
	 * returns true if there is an active call happening
	 * 
	 * @param context
	 **************************************************/
	public static boolean isCallActive(Context context) {

		// This is true whenever the audio mode is MODE_IN_CALL, including after sendDtmf has set
		// that mode.
		AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// returns true if the audio mode is in a call 
		return manager.getMode() == AudioManager.MODE_IN_CALL;
	}

}
