package com.lorrolin;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

/**
 * Keeps the active profile applied to the phone's sound settings and screens incoming calls with
 * the active profile's overrides.
 */
public class InCallListener extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final int NOTIFICATION_ID = 1;

	private TelephonyManager _telephony_manager;
	private AudioManager _audio_manager;
	private ITelephony _telephony;

	/**
	 * The active profile is looked up again at each ring, because the temporal stop or a schedule
	 * row may have passed since the last activate.
	 */
	private PhoneStateListener _call_listener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String number) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				try {
					// no profile chosen: the phone is left alone, as in activate()
					int id = ConfigData.activeProfile(InCallListener.this);
					if (id == -1) return;
					Profile p = new Profile(InCallListener.this, id);
					// _telephony stays null if the lookup in onCreate failed; exceptions are only
					// printed, so later calls are still screened.
					p.action(number).execute(_telephony, _audio_manager, p);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				// the call is over: undo its loud ring or silence
				activate();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		_audio_manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		_telephony_manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// the phone's hidden telephony interface, the only way to end or answer a call
			Method m = TelephonyManager.class.getDeclaredMethod("getITelephony");
			// getITelephony is not public, so it must be made accessible before it can be invoked.
			m.setAccessible(true);
			_telephony = (ITelephony)m.invoke(_telephony_manager);
		} catch (Exception e) {
			android.util.Log.e("InCallListener", "No telephony interface: "+e);
		}

		// Any preference change, whether manual, temporal or automatic, reapplies the profile and
		// refreshes the notification.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		// Posts the notification at once, so the service is in the foreground from creation.
		activate();
		_telephony_manager.listen(_call_listener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onDestroy() {
		// This undoes onCreate's registrations, so no callback reaches a service that is being
		// torn down.
		_telephony_manager.listen(_call_listener, PhoneStateListener.LISTEN_NONE);
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		stopForegroundCompat(NOTIFICATION_ID);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		activate();
	}

	// apply the active profile to the phone and show it in the notification and the widget
	private void activate() {
		int id = ConfigData.activeProfile(this);
		// With no active profile, the sound settings are left as they are; the notification still
		// reports it.
		if (id != -1) new Profile(this, id).activate(_audio_manager);

		String name = ConfigData.activeProfileName(this);
		Notification n = new Notification.Builder(this)
			.setSmallIcon(R.drawable.icon)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(name == null ? "No profile selected" : name)
			.build();
		// stopForegroundCompat in onDestroy removes the notification by this same id.
		startForegroundCompat(NOTIFICATION_ID, n);

		ProfileWidget.update(this);
	}
}
