/*
 * Runs once per process before any activity. It configures Parse from string resources, keeps the
 * Firebase URL in a static field, gives Firebase its context and subscribes the current
 * installation to the push channels. The public static flags are process-wide state with no
 * locking, and isNetworkAvailable is a stateless helper.
 */
package com.tormevia.whistle;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.firebase.client.Firebase;
import com.parse.Parse;
import com.parse.ParseInstallation;

import java.util.Arrays;

/**
 * Sets up Parse and Firebase from the settings in res/values/settings.xml and holds the app-wide
 * alarm state.
 */
public class WhistleApplication extends Application {

	public static boolean isTimerActive = false;
	public static boolean isPanicAlarmActive = false;
	public static boolean isKeyPressed = false;
	public static boolean first = true;
	public static String firebaseUrl;

	@Override
	public void onCreate() {
		super.onCreate();
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_app_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url)).build());
		firebaseUrl = getString(R.string.firebase_url);
		Firebase.setAndroidContext(this);
		// Every push the app sends targets installations on one of these channels
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		// addAllUnique keeps each channel at most once, so repeating this on every launch adds no
		// duplicates; the save runs in the background and nothing waits for it.
		installation.addAllUnique("channels", Arrays.asList("Alerts", "Contacts"));
		installation.saveInBackground();
	}

	/**
	 * Returns false both when there is no active network (a null NetworkInfo) and when one exists
	 * but is not connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
