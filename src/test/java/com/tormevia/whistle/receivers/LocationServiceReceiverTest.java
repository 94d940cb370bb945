package com.tormevia.whistle.receivers;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.tormevia.whistle.AppTest;
import com.tormevia.whistle.R;
import com.tormevia.whistle.data.TrackLocation;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LocationServiceReceiverTest extends AppTest {

	@Test
	public void trackedPositionReachesTheFollowersPath() throws Exception {
		String phone = newPhone();
		signIn("Tracked", phone);

		LocationServiceReceiver receiver = new LocationServiceReceiver();
		Date date = new Date();
		receiver.initializeUserRef(date);

		// The path HelpAlertRespondActivity listens to
		String path = "Tracking/" + phone + "-" + new SimpleDateFormat("yyMMddHHmmss").format(date);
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
		long before = System.currentTimeMillis();
		receiver.trackLocation(12.5, 77.25);

		idleUntil("the tracked position", () -> !positions.isEmpty());
		assertEquals(12.5, positions.get(0).getLat(), 0);
		assertEquals(77.25, positions.get(0).getLon(), 0);
		assertTrue(positions.get(0).getDate().getTime() >= before - 1000);
	}
}
