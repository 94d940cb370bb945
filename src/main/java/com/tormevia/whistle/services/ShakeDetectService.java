/*
 * Keeps a shake detector alive as a sticky background service and turns detected shakes into a
 * panic-alarm flow. Each shake posts a notification. When MainActivity.cnt is even, the shake also
 * broadcasts PanicAlarmStart or PanicAlarmStop, chosen by MainActivity.shakeboxbool, to this app's
 * PanicAlarmReceiver. It then starts a 10-second countdown that ends by starting
 * LocationListenerService. State is shared through static fields on MainActivity and
 * WhistleApplication and through the public timer.
 */
package com.tormevia.whistle.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.tormevia.whistle.R;
import com.tormevia.whistle.WhistleApplication;
import com.tormevia.whistle.activities.MainActivity;
import com.tormevia.whistle.activities.ShakeDetectActivity;
import com.tormevia.whistle.activities.ShakeDetectActivityListener;
import com.tormevia.whistle.receivers.PanicAlarmReceiver;

public class ShakeDetectService extends Service
{
    
	private String TAG = "ShakeDetectService";
    ShakeDetectActivity shakeDetectActivity;
    /**
     * Null until a countdown starts and set back to null when it finishes, so a non-null value
     * means the countdown has not finished.
     */
    public static CountDownTimer timer;
    /**
     * Registered once in onStartCommand and unregistered in onDestroy, so it receives the panic
     * actions only while this service lives.
     */
    private PanicAlarmReceiver pReceiver = new PanicAlarmReceiver(); 
  
    
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
   
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	Log.d(TAG, "onStart()");
    	if (shakeDetectActivity != null)
    		return START_STICKY; // already listening: a second start registers nothing again
	    // The detector receives this service as its context, and its listener forwards every
	    // detected shake to triggerShakeDetected.
	    shakeDetectActivity = new ShakeDetectActivity(this);
	    shakeDetectActivity
	        .addListener(new ShakeDetectActivityListener()
	        {
	            @Override
	            public void shakeDetected()
	            {
	            	triggerShakeDetected();
	            }
	        });   
	    
	    IntentFilter filter = new IntentFilter();
		filter.addAction("PanicAlarmStart");
		filter.addAction("PanicAlarmStop");
		registerReceiver(pReceiver, filter);
	    // START_STICKY asks Android to restart the service after it is killed. The new instance
	    // reruns this method and sets up a fresh detector.
	    return START_STICKY;
    
    }
    
    /**
     * Every call reposts notification ID 10, replacing the previous one. The alarm broadcast and
     * countdown below run only on even counts.
     */
    public void triggerShakeDetected(){
    	
		Log.i(TAG, "DETECTED");
		Notification notification;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentTitle("Whistle SOS");
		builder.setContentText("Your friends will be alerted in 10 Seconds.");
		builder.setSmallIcon(R.drawable.icon_small);
		builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon_small));        
		
		
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,0);

		builder.setContentIntent(contentIntent);
		notification = builder.build();
    	notification.defaults = Notification.DEFAULT_ALL;
    	notification.flags= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
		
		((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(10, notification);	    		
		
		// Example: at cnt 0 the broadcast is sent, cnt becomes 1 and the timer starts. A shake at
		// cnt 1 only reposts the notification, and this continues until cnt is even again.
		if(MainActivity.cnt%2==0){
			Intent intent = new Intent();
		 	if (MainActivity.shakeboxbool) {
		 		intent.setAction("PanicAlarmStart");
		 		WhistleApplication.isPanicAlarmActive = WhistleApplication.isKeyPressed = true;
	        } else {
	        	intent.setAction("PanicAlarmStop");
	        }
		 	MainActivity.cnt++;
			// Limiting the broadcast to this package keeps it inside the app, where the pReceiver
			// registered in onStartCommand picks it up.
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
			if (MainActivity.panic != null) {
				MainActivity.panic.setBackgroundResource(R.drawable.round_panic_selector_green);
			}
			// Runs 10000 ms in 1000 ms ticks with nothing done per tick, matching the ten seconds
			// promised in the notification.
			timer = new CountDownTimer(10000,1000) {

				@Override
				public void onTick(long millisUntilFinished) {
					
				}

				@Override
				public void onFinish() {
					timer = null;
					Intent intent = new Intent(getApplicationContext(),LocationListenerService.class);
					// LocationListenerService toggles on each start. This call starts tracking if
					// that service is not running; if it is already running, the call stops it.
					startService(intent);	
					if (MainActivity.panic != null) {
						MainActivity.panic.setBackgroundResource(R.drawable.round_panic_selector_green);
					}
				}
			};         
			timer.start();
		}
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG,"Destroyed");
        unregisterReceiver(pReceiver);
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(shakeDetectActivity);
    }
}
