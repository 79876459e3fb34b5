/*
 * Maps each call-handling choice to two behaviours: execute, which acts on an incoming call
 * through ITelephony and AudioManager, and activate_profile, which applies a Profile's stored
 * volumes and vibrate settings. Both paths go through the shared static helpers, which read the
 * current audio setting and write only when it differs. REJECT brackets endCall with
 * TempRing_Silence and TempRing_Restore, and HANGUP does its call work on a new thread. NONE,
 * OVERRIDE_BYPASS and the unused half of REJECT and HANGUP only log.
 */
package com.lorrolin;

import android.media.AudioManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

public enum Action
//single values are assigned indexes automatically from 0
{
	/**
	 * Both methods only log; no ringer, volume or call state is changed.
	 */
	NONE("N/A"){
		@Override
		public void execute(ITelephony t, AudioManager am, Profile p)
		{
			DebugLog("Execute NONE - ERROR", am, p);
		}
		
		@Override
		public void activate_profile(AudioManager am, Profile p) throws Exception
		{
			DebugLog("Activate NONE - ERROR", am, p);
		}
	},
	
	RING("Ring")
	{
		@Override
		public void execute(ITelephony t, AudioManager am, Profile p)
		{
			DebugLog("Execute RING", am, p);
			//Keep system and notification volumes as they are
	    	
	    	//YES- set to max
	    	SetRingerMode(am, AudioManager.RINGER_MODE_NORMAL);
	    	// The level comes from ConfigData.DefaultVolumes.vol_ring_max, not from the profile,
	    	// so a profile with a low ring volume still rings at that level when this action runs.
	    	SetStreamVolume(am, AudioManager.STREAM_RING, ConfigData.DefaultVolumes.vol_ring_max, 0);
	    	SetVibrateSetting(am, AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
		}
		
		@Override
		public void activate_profile(AudioManager am, Profile p)
		{
			DebugLog("Activate RING", am, p);
			// A ring volume of 0 selects silent mode and any other value selects normal mode; for
			// example, volumeRing 0 gives silent mode and then ring volume 0.
			if(p.volumeRing()==0)
			{
				SetRingerMode(am, AudioManager.RINGER_MODE_SILENT);
			}
			else
			{
				SetRingerMode(am, AudioManager.RINGER_MODE_NORMAL);
			}
		    // Volumes are written after the ringer mode, so the profile's values are the last ones
		    // written for each stream.
		    SetStreamVolume(am, AudioManager.STREAM_SYSTEM, p.volumeSystem(), 0);
		    SetStreamVolume(am, AudioManager.STREAM_NOTIFICATION, p.volumeNotif(), 0);
	    	SetStreamVolume(am, AudioManager.STREAM_RING, p.volumeRing(), 0);
	    	SetVibrateSetting(am, AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
	    	SetVibrateSetting(am, AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
		}
	},
	
	VIBRATE("Vibrate")
	{
		@Override
		public void execute(ITelephony t, AudioManager am, Profile p)
		{
			DebugLog("Execute VIBRATE", am, p);
			//Leave system and notification volumes alone

	    	//Vibrate only
			SetRingerMode(am, AudioManager.RINGER_MODE_VIBRATE);
			// Ring volume 0 together with vibrate mode leaves vibration as the only alert for the
			// call.
			SetStreamVolume(am, AudioManager.STREAM_RING, 0, 0);
	    	SetVibrateSetting(am, AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
		}
		
		@Override
		public void activate_profile(AudioManager am, Profile p)
		{
			DebugLog("Activate VIBRATE", am, p);
			SetRingerMode(am, AudioManager.RINGER_MODE_VIBRATE);
		    SetStreamVolume(am, AudioManager.STREAM_SYSTEM, p.volumeSystem(), 0);
		    SetStreamVolume(am, AudioManager.STREAM_NOTIFICATION, p.volumeNotif(), 0);
	    	SetStreamVolume(am, AudioManager.STREAM_RING, p.volumeRing(), 0);
	    	SetVibrateSetting(am, AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
	    	SetVibrateSetting(am, AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
		}
	},
	
	RING_AND_VIBRATE("Ring+Vibrate")
	{
		@Override
		public void execute(ITelephony t, AudioManager am, Profile p)
		{
			DebugLog("Execute RING & VIB", am, p);
			//Leave notification and system volumes alone

	    	//Set ring to max
			SetRingerMode(am, AudioManager.RINGER_MODE_NORMAL);
	    	// Same as RING's execute except that ringer vibration is switched on.
	    	SetStreamVolume(am, AudioManager.STREAM_RING, ConfigData.DefaultVolumes.vol_ring_max, 0);
	    	SetVibrateSetting(am, AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
		}
		
		@Override
		public void activate_profile(AudioManager am, Profile p)
		{
			DebugLog("Activate RING & VIB", am, p);
			SetRingerMode(am, AudioManager.RINGER_MODE_NORMAL);
	    	SetStreamVolume(am, AudioManager.STREAM_SYSTEM, p.volumeSystem(), 0);
	    	SetStreamVolume(am, AudioManager.STREAM_NOTIFICATION, p.volumeNotif(), 0);
	    	SetStreamVolume(am, AudioManager.STREAM_RING, p.volumeRing(), 0);
	    	SetVibrateSetting(am, AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
	    	SetVibrateSetting(am, AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
		}
	},
	
	SILENT("Silent")
	{
		@Override
		public void execute(ITelephony t, AudioManager am, Profile p)
		{
			DebugLog("Execute SILENT", am, p);
			//Leave system and notification volumes alone

	    	//Shut it all off
	    	SetRingerMode(am, AudioManager.RINGER_MODE_SILENT);
	    	// Ringer mode, ring volume and ringer vibration are all turned off, while system and
	    	// notification volumes stay as they were.
	    	SetStreamVolume(am, AudioManager.STREAM_RING, 0, 0);
	    	SetVibrateSetting(am, AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
		}
		
		@Override
		public void activate_profile(AudioManager am, Profile p)
		{
			DebugLog("Activate SILENT", am, p);
			SetRingerMode(am, AudioManager.RINGER_MODE_SILENT);
			SetStreamVolume(am, AudioManager.STREAM_SYSTEM, p.volumeSystem(), 0);
	    	SetStreamVolume(am, AudioManager.STREAM_NOTIFICATION, p.volumeNotif(), 0);
	    	SetStreamVolume(am, AudioManager.STREAM_RING, p.volumeRing(), 0);
	    	SetVibrateSetting(am, AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
	    	SetVibrateSetting(am, AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
		}
	},
	
	/**
	 * Both methods only log; activating this action leaves the current audio state untouched.
	 */
	OVERRIDE_BYPASS("Bypass")
	{		
		@Override
		public void execute(ITelephony t, AudioManager am, Profile p)
		{
			DebugLog("Execute BYPASS - ERROR", am, p);
		}
		
		@Override
		public void activate_profile(AudioManager am, Profile p)
		{
			DebugLog("Activate BYPASS - dont do anything", am, p);
		}
	},
	
	REJECT("Reject")
	{
		@Override
		public void execute(ITelephony t, AudioManager am, Profile p)
		{
			DebugLog("Execute REJECT", am, p);
			try
			{
				// The three streams are muted before endCall so the tail of the ring is not heard
				// while the call ends. They are unmuted after the 100 ms sleep, or at once if endCall
				// or the sleep throws, so the mute lasts only for the call.
				TempRing_Silence(am); //before reject! waiting for call ringing to END.
				t.endCall();
				Thread.sleep(100);
			}
			catch(Exception ex)
			{
				// Exceptions from endCall or the sleep are printed and swallowed, so REJECT's
				// execute never throws, and the finally block still unmutes the streams.
				ex.printStackTrace();
			}
			finally
			{
				TempRing_Restore(am); //after sleep!
			}
		}
		
		@Override
		public void activate_profile(AudioManager am, Profile p)
		{
			DebugLog("Activate REJECT - ERROR", am, p);
		}
	},
	
	HANGUP("Hangup")
	{
		@Override
		public void execute(final ITelephony t, AudioManager am, Profile p)
		{
			DebugLog("Execute HANGUP", am, p);
			//Answer the ringing call on a separate thread; end the call only if answering failed
			
			Thread async = new Thread()
			{
				@Override
				public void run()
				{
					boolean bAnswered = false;
					
					Log.d("Hangup Thread", "Answer");
					try
					{
						t.answerRingingCall();
						bAnswered = true;
					}
					catch(Exception ex)
					{
						Log.e("Hangup Thread", "Cannot Answer: "+ex.toString());
						ex.printStackTrace();
					}
				
					// endCall is reached only when answerRingingCall threw, since bAnswered
					// becomes true only after that call returns.
					if(bAnswered==false) //only execute if we weren't able to answer as first option
					{
						Log.d("Hangup Thread", "End Call");
						try
						{
							t.endCall(); //hangup call immediately
						}
						catch(Exception ex)
						{
							Log.e("Hangup Thread", "Cannot End Call: "+ex.toString());
							ex.printStackTrace();
						}
					}
				}
			};
			async.start();
		}
		
		@Override
		public void activate_profile(AudioManager am, Profile p)
		{
			DebugLog("Activate HANGUP - ERROR", am, p);
		}
	};
	
	/** Sets the action's display name and icon */
    private Action(String n)
    {
    	// Every constant uses this constructor, so icon() returns -1 for all of them.
    	this(n, -1);
    }

    private Action(String n, int i)
    {
		_name = n;
    	_icon = i;
    }
    
    public String actionName() { return _name; }
    public int icon() { return _icon; }
    public String toString() { return  _name; }
    
    /**
     * Declared abstract, so each constant must supply both methods.
     */
    public abstract void execute(ITelephony t, AudioManager am, Profile p) throws Exception;
    public abstract void activate_profile(AudioManager am, Profile p) throws Exception;
    
    /**
     * Each setter reads the current value first and writes only on a difference; for example, if
     * the ring stream is already at 5 and 5 is requested, setStreamVolume is not called. Every
     * caller passes 0 as the flags.
     */
    private static void SetRingerMode(AudioManager am, int ringer_mode)
    {
    	if(am.getRingerMode()!=ringer_mode)
    	{
    		am.setRingerMode(ringer_mode);
    	}
    }
    
    private static void SetStreamVolume(AudioManager am, int stream_id, int vol, int flags)
    {
    	if(am.getStreamVolume(stream_id)!=vol)
    	{
    		am.setStreamVolume(stream_id, vol, flags);
    	}
    }
    
    private static void SetVibrateSetting(AudioManager am, int vibrate_id, int vibrate_on_off)
    {
    	if(am.getVibrateSetting(vibrate_id)!=vibrate_on_off)
    	{
    		am.setVibrateSetting(vibrate_id, vibrate_on_off);
    	}
    }
    
    /**
     * The profile is printed as "null" when p or its name is null; am must not be null, because
     * its toString is called.
     */
    private static void DebugLog(String sName, AudioManager am, Profile p)
    {
    	String sProfile = "null";
    	if(p != null)
    	{
    		if(p.name() != null)
    		{
    			sProfile = p.name();
    		}
    	}
    	Log.d("Action", sName+" am="+am.toString()+" profile="+sProfile);
    }
    
    private static boolean SkipAudioManagerAction()
    {
    	return false;
    }
    
    //NOTE: caller MUST provide a sleep between call and restore to be useful.
    public static void TempRing_Silence(AudioManager am)
    {
    	am.setStreamMute(AudioManager.STREAM_SYSTEM, true);
		am.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
		am.setStreamMute(AudioManager.STREAM_RING, true);
    }
    public static void TempRing_Restore(AudioManager am)
    {
		am.setStreamMute(AudioManager.STREAM_SYSTEM, false);
		am.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
		am.setStreamMute(AudioManager.STREAM_RING, false);
    }

    private String _name;
    private int _icon;
}
