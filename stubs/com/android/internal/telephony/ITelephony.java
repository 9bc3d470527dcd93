package com.android.internal.telephony;

import android.os.RemoteException;

/**
 * Stand-in, for compiling only: the hidden telephony interface of older Android, with the calls
 * AppStateMonitor makes. Android 15 no longer has them, and at run time the platform's own
 * ITelephony is loaded in its place.
 */
public interface ITelephony
{
	boolean endCall () throws RemoteException;

	void silenceRinger () throws RemoteException;

	void answerRingingCall () throws RemoteException;

	boolean showCallScreenWithDialpad (boolean showDialpad) throws RemoteException;
}
