/*
 * Stand-in for the phone's hidden telephony interface (a device part, not rebuilt here): just the
 * two calls that Action makes. The phone, or a test, hands in the object that does the work.
 */
package com.android.internal.telephony;

public interface ITelephony {
	void endCall();

	void answerRingingCall();
}
