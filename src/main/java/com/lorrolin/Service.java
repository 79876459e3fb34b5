package com.lorrolin;

import android.app.Notification;
import android.app.NotificationManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base class that supplies foreground start and stop across platform versions. It calls the newer
 * methods by reflection when they exist and falls back to setForeground plus a notification
 * otherwise.
 */
public abstract class Service extends android.app.Service {
	private NotificationManager _notification_manager;
    private Method _startForeground;
    private Method _stopForeground;

	@Override
	public void onCreate() {
		super.onCreate();
		
		//get the notification manager
	    _notification_manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	    
	    //save compat methods
	    try {
            // getMethod also finds public methods inherited from the platform Service, so this
            // succeeds wherever startForeground exists.
            _startForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
            _stopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
	    }
	    catch (NoSuchMethodException e) {
            //Running on an older platform
            _startForeground = _stopForeground = null;
	    }	
	}
	
	protected void startForegroundCompat(int id, Notification notification) {
	    //if platform supports it, call it
	    if (_startForeground != null)
	    {
	        try {
	            _startForeground.invoke(this, id, notification);
	        } catch (InvocationTargetException e) {
	            //should not happen
	        } catch (IllegalAccessException e) {
	            //should not happen
	        }
	    }
	    else
	    {
	        //Fall back to older api
	        setForeground(true);
	        _notification_manager.notify(id, notification);
	    }
	}
	
	protected void stopForegroundCompat(int id) {
	    //if platform supports it call it
	    if (_stopForeground != null)
	    {
	        try {
	            // Passing TRUE also removes the notification that startForeground posted.
	            _stopForeground.invoke(this, Boolean.TRUE);
	        } catch (InvocationTargetException e) {
	            //should not happen
	        } catch (IllegalAccessException e) {
	            //should not happen
	        }
	    }
	    else
	    {
	        //fall back to older api
	        _notification_manager.cancel(id);
	        setForeground(false);
	    }
	}
    
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static final Class[] mStartForegroundSignature = new Class[] {
		int.class, Notification.class};
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static final Class[] mStopForegroundSignature = new Class[] {
		boolean.class};
}
