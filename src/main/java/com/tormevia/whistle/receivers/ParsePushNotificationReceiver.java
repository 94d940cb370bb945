/*
 * Handles two push broadcasts, and only while a Parse user is signed in. An UPDATE_STATUS push has
 * its JSON payload read for a header and a title, and becomes a status-bar notification. The title
 * LOCATIONREQUEST picks the variant whose tap asks MainActivity to send a location. A PING_STATUS
 * push finds the Contacts rows whose contactNumber equals this user's phone and saves them in the
 * background with isActive set to true. Both notification builders are public and static, so any
 * caller with a Context can post them.
 */
package com.tormevia.whistle.receivers;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.tormevia.whistle.R;
import com.tormevia.whistle.activities.MainActivity;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ParsePushNotificationReceiver extends BroadcastReceiver {
	/**
	 * Refreshed from the current Parse user on every broadcast and only read within onReceive.
	 */
	private ParseUser user;
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("Test", "onReceive");
		user = ParseUser.getCurrentUser();
		if (user != null) {

			if (intent.getAction().equals("com.tormevia.whistle.UPDATE_STATUS")) {
				Log.d("Test", "UPDATE_STATUS");
				// If your push is sending additional data it will be available via a JSON String in the "extras" bundle of the intent
				JSONObject obj;
				try {
					// The push payload arrives as a JSON string under the com.parse.Data extra.
					// Malformed JSON lands in the catch below, and no notification is shown. Each
					// default stands when its key is missing, so {"header":"Help"} gives the title
					// Whistle SOS and the text Help.
					obj = new JSONObject(intent.getExtras().getString("com.parse.Data"));
					String message = "New Alert!";
					if (obj.has("header")) {
						message = obj.getString("header");
					}
					String title = "Whistle SOS";
					if (obj.has("titled")) {
						title = obj.getString("titled");
					}
					// A location request keeps the payload header as its text but shows the fixed
					// title Whistle SOS. For example, {"titled":"LOCATIONREQUEST","header":"X"}
					// yields title Whistle SOS and text X.
					if (title.equals("LOCATIONREQUEST")) {
						generateCustomNotification(context, "Whistle SOS", message);
					} else {
						generateNotification(context, title, message);
					}
				} catch (JSONException e) {
					Log.d("ParsePushNotificationReceiver", "JSONException: " + e.getMessage());
				}
			}
			else if (intent.getAction().equals("com.tormevia.whistle.PING_STATUS")) {
				Log.d("Test", "PING_STATUS");
				ParseQuery<ParseObject> HitQuery = new ParseQuery<ParseObject>("Contacts");
				HitQuery.whereEqualTo("contactNumber", ParseUser.getCurrentUser().getString("phone"));
				HitQuery.findInBackground(new FindCallback<ParseObject>() {
					@Override
					public void done(List<ParseObject> results, ParseException e) {
						// The query runs off the main thread. A failed query or an empty result
						// leaves every row untouched.
						if (e == null && results.size() != 0) {
							for (int i = 0; i < results.size(); i++) {
								results.get(i).put("isActive", true);
							}
							// All matching rows are saved in one batch call after the flags are
							// set locally.
							ParseObject.saveAllInBackground(results);
						}

					}
				});
			}
		}
	}

	/**
	 * Builds the location-request notification. Tapping it opens MainActivity with the action
	 * openAlertFragmentAndSendLocation.
	 */
	public static void generateCustomNotification(Context context, String title, String message) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		Intent targetIntent = new Intent(context, MainActivity.class);
		targetIntent.setAction("openAlertFragmentAndSendLocation");
		PendingIntent.getActivity(context, 0, targetIntent, 0);
		NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		builder
		.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_small))
		.setSmallIcon(R.drawable.icon_small)
		.setContentTitle(title)
		.setContentText(message)
		.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.setAction("openAlertFragmentAndSendLocation");
		// Request code 0 is shared with generateNotification, but the two intents carry different
		// actions. Android therefore keeps them as separate PendingIntents rather than one
		// replacing the other.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, notificationIntent,
				0);

		builder.setContentIntent(pIntent);

		Notification notification = builder.build();
		// Set on the built object, these fields replace whatever the builder stored. DEFAULT_ALL
		// adds the default sound, vibration and lights, and FLAG_AUTO_CANCEL removes the
		// notification once it is tapped.
		notification.defaults = Notification.DEFAULT_ALL;
		notification.flags= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

		// Unique ID, or else only one notification is present
		int NOTIFICATION_ID = (int) System.currentTimeMillis();
		nManager.notify(NOTIFICATION_ID, notification);
	}

	@SuppressLint("NewApi")
	public static void generateNotification(Context context, String title, String message) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		AudioManager audiomanager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// A message ending exactly in "trouble." first raises the system stream to its maximum
		// volume, with flags 0 so no volume UI appears. "X is in trouble." triggers it; "X is in
		// trouble" does not.
		if(message.endsWith("trouble.")){
			audiomanager.setStreamVolume(AudioManager.STREAM_SYSTEM, audiomanager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), 0);
		}
		NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		builder
		.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_small))
		.setSmallIcon(R.drawable.icon_small)
		.setContentTitle(title)
		.setContentText(message)
		.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.setAction("openAlertFragment");
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, notificationIntent,
				0);

		builder.setContentIntent(pIntent);

		Notification notification = builder.build();
		notification.defaults = Notification.DEFAULT_ALL;
		notification.flags= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

		// Unique ID, or else only one notification is present
		int NOTIFICATION_ID = (int) System.currentTimeMillis();

		nManager.notify(NOTIFICATION_ID, notification);
	}
}
