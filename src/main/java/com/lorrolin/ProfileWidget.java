/*
 * Home-screen widget that shows the active profile's name, with "til HH:mm" when a temporal
 * profile is set or " (A)" when an automatic schedule is set, and "Tap to select profile" when
 * there is no active name. Tapping the icon or the widget opens Launcher2. update() is static and
 * shares one RemoteViews and the last title with the callbacks. It does nothing until onEnabled or
 * onUpdate creates the views, and it pushes to the home screen only when the title text changes.
 */
package com.lorrolin;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ProfileWidget extends AppWidgetProvider
{			
	/**
	 * Shared by every caller of update(); null means the widget is disabled or not yet built.
	 */
	public static RemoteViews _views;
	/**
	 * The last title pushed. Resetting it to "" forces the next update() to push even if the text
	 * is unchanged.
	 */
	private static String _lastWidgetTitle = "";
	
	@Override
	public void onEnabled(Context context){
		super.onEnabled(context);
		
		Log.log(this.getClass().getName(),"onEnabled");
		
		_views = new RemoteViews(context.getPackageName(), R.layout.profile_widget);	
		_lastWidgetTitle = "";
		update(context);
	}
	
	@Override
	public void onDisabled(Context context){
		super.onDisabled(context);
		Log.log(this.getClass().getName(),"onDisabled");
		// With the views gone, later update() calls return without doing anything.
		_views = null;
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		Log.log(this.getClass().getName(),"onUpdate");
		
		_views = new RemoteViews(context.getPackageName(), R.layout.profile_widget);
		_lastWidgetTitle = "";
		update(context);
	}
	
	public static void update(Context context){		
		try 
		{
			if (_views != null){
				android.util.Log.d("Widget Update", "Widget Update start");				
				
				// Load configuration
				SharedPreferences pr = PreferenceManager.getDefaultSharedPreferences(context);
				int t = pr.getInt(Profile.PREFERENCE_TEMPORAL, -1);
				int a = pr.getInt("automatic", -1);
																
				String sWidgetTitle = ConfigData.activeProfileName(context);
				
				// A null active profile name shows the tap prompt instead.
				if (sWidgetTitle != null){
			    	if (t != -1){
			    		// Temporal profile enabled
			    		DateFormat df = new SimpleDateFormat("HH:mm");
			    		// The stop time in milliseconds is formatted as a 24-hour clock time.
			    		// Example: a profile named Work stopping at 18:30 shows "Work\ntil 18:30".
			    		String sTimeUntil = df.format(new Date(pr.getLong("temporal-stop", -1)));
			    		sWidgetTitle += "\ntil " + sTimeUntil; 
			    	} else {
			    		if ( a != -1){
			    			// Automatic profile enabled
			    			sWidgetTitle += " (A)";
			    		}
			    	}
				} else {
					// Defaults to Manual invitation
					sWidgetTitle = "Tap to select profile";
				}
				
				// An unchanged title skips rebuilding the click intent and the home-screen push.
				if (!_lastWidgetTitle.equals(sWidgetTitle)){					
					
		    		android.util.Log.d("Widget Update", "Widget Update title: "+_lastWidgetTitle+" -> "+sWidgetTitle);
					// update is needed						
					_lastWidgetTitle = sWidgetTitle;
					
					_views.setViewVisibility(R.id.label, View.VISIBLE);
		        	_views.setTextViewText(R.id.label, sWidgetTitle);
		        	
	
		    		// Register onClick
		    		// Create an Intent to launch Launcher2
		    		Intent intent = new Intent(context, Launcher2.class);
		    		// Request code 0 with FLAG_UPDATE_CURRENT makes each update reuse the same
		    		// pending intent.
		    		PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    		
		    		// Attach the on-click intent to the icon and the whole widget
		    		_views.setOnClickPendingIntent(R.id.icon, pending);
		            _views.setOnClickPendingIntent(R.id.profile_widget, pending);
		    		            
		        	// Push update for this widget to the home screen
		    		ComponentName thisWidget = new ComponentName(context, ProfileWidget.class);
		    		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		    		// Every placed instance of this widget gets the same views.
		    		manager.updateAppWidget(manager.getAppWidgetIds(thisWidget), _views);
				}										
				android.util.Log.d("Widget Update", "Widget Update end");
			}
		}
		catch (Exception ex){
			// Failures are logged and swallowed, so the widget keeps its previous content.
			android.util.Log.e("Widget Update", "Widget Update error: "+ex.getMessage());
			ex.printStackTrace();			
		}
	}
}
