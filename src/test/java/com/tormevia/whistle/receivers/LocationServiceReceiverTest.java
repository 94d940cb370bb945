/*
 * Checks LocationServiceReceiver's two outgoing paths with real network calls. One test starts a
 * tracking session, listens on the Firebase path built from the phone and start time, and expects
 * the reported latitude, longitude and a current timestamp to arrive there. The other stores one
 * emergency contact both on the server and in preferences, starts the alert, ends the session
 * mid-way, and expects an SMS to that contact anyway. The second test depends on the order of
 * calls: the looper is idled first, then the alert is sent, and the session is ended only after
 * the alert has posted work to the main looper.
 */
package com.tormevia.whistle.receivers;

import android.app.Application;
import android.os.Looper;
import android.telephony.SmsManager;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.tormevia.whistle.AppTest;
import com.tormevia.whistle.R;
import com.tormevia.whistle.data.TrackLocation;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationServiceReceiverTest extends AppTest {

	@Test
	public void trackedPositionReachesTheFollowersPath() throws Exception {
		String phone = newPhone();
		signIn("Tracked", phone);

		LocationServiceReceiver receiver = new LocationServiceReceiver();
		Date date = new Date();
		// The same Date is passed here and used below, so both sides build the same session path.
		receiver.initializeUserRef(date);

		// The path HelpAlertRespondActivity listens to
		String path = "Tracking/" + phone + "-" + new SimpleDateFormat("yyMMddHHmmss").format(date);
		// Only additions are recorded. Each new child is read as a TrackLocation; the other
		// callbacks ignore changes, moves, removals and cancellation.
		final List<TrackLocation> positions = new ArrayList<>();
		new Firebase(RuntimeEnvironment.getApplication().getString(R.string.firebase_url)).child(path)
				.addChildEventListener(new ChildEventListener() {
					public void onChildAdded(DataSnapshot snap, String previous) {
						positions.add(snap.getValue(TrackLocation.class));
					}

					public void onChildChanged(DataSnapshot snap, String previous) {
					}

					public void onChildRemoved(DataSnapshot snap) {
					}

					public void onChildMoved(DataSnapshot snap, String previous) {
					}

					public void onCancelled(FirebaseError error) {
					}
				});
		// Taken before the call, so the stored timestamp must be no older than this, minus 1 s of
		// slack for clock differences.
		long before = System.currentTimeMillis();
		receiver.trackLocation(12.5, 77.25);

		idleUntil("the tracked position", () -> !positions.isEmpty());
		assertEquals(12.5, positions.get(0).getLat(), 0);
		assertEquals(77.25, positions.get(0).getLon(), 0);
		assertTrue(positions.get(0).getDate().getTime() >= before - 1000);
	}

	@Test
	public void aPingTheServerRefusesStillAlertsBySms() throws Exception {
		String phone = newPhone(), friend = newPhone();
		signIn("Tracked", phone);
		rest("POST", "classes/Contacts", new JSONObject().put("userName", phone + "@example.com")
				.put("contactName", "Friend").put("contactNumber", friend));
		Application app = RuntimeEnvironment.getApplication();
		// The SMS fallback reads contacts from these preferences: a count plus one
		// contactNumber_<index> key per contact, here index 0.
		app.getSharedPreferences("MyPrefs", 0).edit().putInt("contactsNumber", 1).putString("contactNumber_0", friend).commit();
		LocationServiceReceiver receiver = new LocationServiceReceiver();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Drained first, so that isIdle below turns false only because of work posted by
		// sendPushNotifications.
		looper.idle();
		receiver.sendPushNotifications(new Date(), app);
		// Polls every 10 ms for at most 1500 rounds, that is about 15 s, while the main looper
		// stays idle.
		for (int i = 0; i < 1500 && looper.isIdle(); i++) // till the contacts are found; then the session ends before the ping
			Thread.sleep(10);
		endSession();
		idleUntil("the SMS", () -> {
			// Each poll advances the main looper clock by one second, so delayed tasks posted by
			// the receiver get to run.
			looper.idleFor(Duration.ofSeconds(1));
			return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null;
		});
		assertEquals(friend, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
	}
}
