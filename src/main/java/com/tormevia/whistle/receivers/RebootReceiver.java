/*
 * On each broadcast it receives, switches Bluetooth on if it is off and starts BluetoothService.
 * When a network is available and a Parse user is signed in, it then looks up that user's Contacts
 * rows in the background. If there are none, it posts an ongoing notification asking the user to
 * add emergency contacts.
 */
package com.tormevia.whistle.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.tormevia.whistle.R;
import com.tormevia.whistle.WhistleApplication;
import com.tormevia.whistle.activities.MainActivity;
import com.tormevia.whistle.services.BluetoothService;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

public class RebootReceiver extends BroadcastReceiver {
	/**
	 * Holds the NotificationManager fetched by whichever notification method ran last; each method
	 * fetches it again before use.
	 */
	private NotificationManager notificationManger;
	private String TAG = "RebootReceiver";


	SharedPreferences sharedpreferences;
	@Override
	public void onReceive(final Context context, Intent intent) {

		BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter.isEnabled() == false) {
			// enable() turns the adapter on without asking the user and returns before the radio
			// is actually on, so the service below may start while Bluetooth is still switching
			// on.
			mBluetoothAdapter.enable();
		}

		Log.d(TAG, "BluetoothService is not active, Starting Bluetooth Service From RebootReceiver");
		Intent start = new Intent(context, BluetoothService.class);
		// Runs on every broadcast. If BluetoothService is already running, Android only delivers
		// another onStartCommand to it and does not create a second instance.
		context.startService(start);

		boolean isConnected = WhistleApplication.isNetworkAvailable(context);
		// Without a network the contacts check is skipped entirely, so no reminder is posted on an
		// offline start.
		if (isConnected) {
			ParseQuery<ParseObject> contact_query = ParseQuery.getQuery("Contacts");
			ParseUser cur_usr = ParseUser.getCurrentUser();
			if (cur_usr != null) {
				contact_query.whereEqualTo("userName", cur_usr.getUsername());
				contact_query.findInBackground(new FindCallback<ParseObject>() {

					@Override
					public void done(List<ParseObject> results, ParseException e) {
						// Only a successful query with zero rows posts the reminder; a failed
						// query is ignored.
						if (e == null && results.size() == 0) {
							generatNotification(context);
						}
					}


				});
			}
		}




	}

	/**
	 * Posts an ongoing notification saying the device is connected, under the fixed ID 0x82, so a
	 * repeat post replaces it.
	 */
	private void generatBluetoothServiceNotification(Context context){
		int icon = R.drawable.icon_small;     
		Intent intent = new Intent(context, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, intent, Intent.FLAG_ACTIVITY_CLEAR_TASK);
		NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(context);
		mBuilder.setContentTitle("Whistle SOS");
		mBuilder.setContentText("Whistle Device is connected");
		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("Whistle Device is connected"));

		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setSmallIcon(icon);
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_small));
		mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
		mBuilder.setOngoing(true);
		Notification notification=mBuilder.build();

		notificationManger=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		int BLUETOOTH_SERVICE_NOTIFY = 0x82;
		notificationManger.notify(BLUETOOTH_SERVICE_NOTIFY, notification);
	}
	/**
	 * Posts the reminder under the fixed ID 123, so repeated broadcasts replace one notification
	 * instead of stacking. setOngoing keeps the user from swiping it away. Request code 1 keeps
	 * its PendingIntent distinct from the one built with request code 2 above.
	 */
	public void generatNotification(Context context) {
		int icon = R.drawable.icon_small;     
		Intent intent = new Intent(context, MainActivity.class);
		// Tapping the reminder opens MainActivity carrying the action openEmergencyFragment.
		intent.setAction("openEmergencyFragment");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, 0);
		NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(context);
		mBuilder.setContentTitle("Whistle SOS");
		mBuilder.setContentText("You have not added any Emergency Contacts yet, add now... ");
		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("You have not added any Emergency Contacts, add now... "));

		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setSmallIcon(icon);
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_small));
		mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
		mBuilder.setOngoing(true);
		Notification notification=mBuilder.build();

		notificationManger=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		int SERVICE_NOTIFY = 123;
		notificationManger.notify(SERVICE_NOTIFY, notification);
	}
}
