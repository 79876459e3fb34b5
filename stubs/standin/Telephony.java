/*
 * Stand-in for the phone's side of the hidden telephony interface (a device part, not rebuilt
 * here): it keeps what was done to the ringing call, how often it was ended and answered. A test
 * or a run hands it in with TelephonyManager.setupITelephonyForTest.
 */
package standin;

import com.android.internal.telephony.ITelephony;

public class Telephony implements ITelephony {
	public volatile int ended;
	public volatile int answered;

	/**
	 * Counts only; ends no call.
	 */
	public void endCall() {
		ended++;
	}

	public void answerRingingCall() {
		answered++;
	}
}
