/*
 * Runs ParsePushNotificationReceiver end to end. A push is posted to the Parse REST API and the
 * extras the backend records for it are replayed as a GCM RECEIVE broadcast. The @Before step
 * fakes Google services, resets Parse's push type, logs in and completes GCM registration, then
 * waits until the server installation carries the expected device token. Each push() replays the
 * broadcast through gcm(), which also runs the PushService that the broadcast starts, the role the
 * platform plays on a device. The tests then check the notification that results, contact rows
 * marked active, and the system volume.
 */
package com.tormevia.whistle.receivers;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;

import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.PushService;
import com.parse.ParseTestReset;
import com.tormevia.whistle.AppTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ParsePushNotificationReceiverTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
	/**
	 * Set in register(): my phone number and the id of this installation, which addresses every
	 * push.
	 */
	private String me, installation;

	/** GCM's part: the intent broadcast to the app, then the service its receiver starts, built and run. */
	private void gcm(Intent intent) {
		// The broadcast is limited to the app's package and carries the package name as its
		// category, which is how GCM intents reach the app's receiver.
		app.sendBroadcast(intent.setPackage(app.getPackageName()).addCategory(app.getPackageName()));
		idleUntil("PushService started", () -> shadowOf(app).peekNextStartedService() != null);
		// The service is built from the exact intent the receiver started and given a single start
		// command.
		Robolectric.buildService(PushService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}


	/** Signed in on a phone with Google services, registered with GCM. */
	@Before
	public void register() throws Exception {
		me = newPhone();
		createUser(me + "@example.com", "secret", "Me", me);
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		// An installed com.google.android.gsf package is what the app sees as Google services
		// being present on the phone.
		shadowOf(app.getPackageManager()).installPackage(gsf);
		// Runs after the package is installed and before login and registration.
		ParseTestReset.resetPushType();
		ParseUser.logIn(me + "@example.com", "secret");
		gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "gcm-" + me));
		installation = ParseInstallation.getCurrentInstallation().getInstallationId();
		// Registration finishes asynchronously, so the test waits until the server's installation
		// row holds the token.
		idleUntil("the device token", () -> !find("_Installation",
				new JSONObject().put("installationId", installation).put("deviceToken", "gcm-" + me)).isEmpty());
	}

	/** Sends a push to this phone and delivers the GCM extras the push stand-in recorded for it. */
	private void push(String header, String action, String title) throws Exception {
		// Pushes already recorded for this installation; the new push is the first entry past this
		// count.
		int sent = pushes(installation).size();
		// The action gets the app's package prefix. A null title is dropped by JSONObject.put, so
		// the PING push carries no titled key.
		rest("POST", "push", new JSONObject().put("where", new JSONObject().put("installationId", installation))
				.put("data", new JSONObject().put("header", header).put("action", "com.tormevia.whistle." + action)
						.put("titled", title)));
		idleUntil("the push", () -> pushes(installation).size() > sent);
		JSONObject extras = pushes(installation).get(sent).getJSONObject("extras");
		// push_id, time and data are copied as strings into the RECEIVE intent.
		gcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("push_id", extras.getString("push_id"))
				.putExtra("time", extras.getString("time")).putExtra("data", extras.getString("data")));
	}

	private Notification notification() {
		idleUntil("the notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
		// Returns the first posted notification, so each test expects just one.
		return shadowOf(notifications).getAllNotifications().get(0);
	}

	@Test
	public void locationRequestNotifiesAndPingMarksMyContactRowsActive() throws Exception {
		// A row owned by someone else that lists me as an inactive contact; the PING push below
		// must flip it.
		JSONObject row = rest("POST", "classes/Contacts", new JSONObject().put("userName", "friend-of-" + me)
				.put("contactNumber", me).put("isActive", false));
		push("Friend wants to know your location.", "UPDATE_STATUS", "LOCATIONREQUEST");
		Notification notification = notification();
		assertEquals("Whistle SOS", shadowOf(notification).getContentTitle());
		assertEquals("Friend wants to know your location.", shadowOf(notification).getContentText());
		// Tapping the notification sends an intent with this action.
		assertEquals("openAlertFragmentAndSendLocation", shadowOf(notification.contentIntent).getSavedIntent().getAction());

		push("PING_STATUS", "PING_STATUS", null);
		idleUntil("the row active", () -> rest("GET", "classes/Contacts/" + row.getString("objectId"), null)
				.getBoolean("isActive"));
	}

	@Test
	public void troubleNotificationRaisesTheVolume() throws Exception {
		AudioManager audio = app.getSystemService(AudioManager.class);
		// Starting the system stream at 0 makes the raise to its maximum visible.
		audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
		push("Friend is in trouble.", "UPDATE_STATUS", "Panic Alert");
		assertEquals("Panic Alert", shadowOf(notification()).getContentTitle());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
	}
}
