/*
 * Stand-in for the phone's hidden telephony interface (a device part, not rebuilt here): just the
 * two calls that Action makes. The phone hands in the object that does the work (standin.Telephony
 * stands in for it).
 */
package com.android.internal.telephony;

public interface ITelephony {
	void endCall();

	void answerRingingCall();
}
