/*
 * Tests the screen that follows a friend's help alert. follow creates two users, then starts a
 * LocationServiceReceiver as the friend, so the points it tracks belong to the friend. It then
 * signs in as "me" and opens the screen with the friend's name, phone and start time as extras.
 * The tests check markers, the track line, the camera and the address text. They also check that
 * Respond pushes to the friend and marks only the matching alert, that an already-answered alert
 * opens with Back, and that a closed screen stops updating. Addresses come from the Places shadow
 * of AlertFragmentTest.
 */
package com.tormevia.whistle.activities;

import android.content.Intent;
import android.graphics.Color;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseUser;
import com.tormevia.whistle.AppTest;
import com.tormevia.whistle.R;
import com.tormevia.whistle.fragments.AlertFragmentTest;
import com.tormevia.whistle.receivers.LocationServiceReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import static android.os.Looper.getMainLooper;
import static com.tormevia.whistle.fragments.AlertFragmentTest.alert;
import static com.tormevia.whistle.fragments.AlertFragmentTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = AlertFragmentTest.Places.class)
public class HelpAlertRespondActivityTest extends AppTest {

	/**
	 * One value serves both as the tracker's start time and, formatted as yyMMddHHmmss, as the
	 * screen's "date" extra.
	 */
	private final Date date = new Date();
	private String me, friend;
	private LocationServiceReceiver tracker;
	private ActivityController<HelpAlertRespondActivity> controller;
	private HelpAlertRespondActivity activity;
	private GoogleMap map;
	private TextView address;

	/** My friend's tracking began at date (the app's own writer); I open their alert. */
	private void follow(boolean responded) throws Exception {
		friend = newPhone();
		me = newPhone();
		createUser(friend + "@example.com", "secret", "Friend", friend);
		createUser(me + "@example.com", "secret", "Me" + me, me);
		// The tracker is initialized while the friend is signed in; only then does the test switch
		// to "me".
		ParseUser.logIn(friend + "@example.com", "secret");
		tracker = new LocationServiceReceiver();
		tracker.initializeUserRef(date);
		ParseUser.logIn(me + "@example.com", "secret");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpAlertRespondActivity.class)
				.putExtra("name", "Friend").putExtra("phone", friend).putExtra("responded", responded)
				.putExtra("date", new SimpleDateFormat("yyMMddHHmmss").format(date));
		activity = (controller = Robolectric.buildActivity(HelpAlertRespondActivity.class, intent).setup()).get();
		map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.responseMap)).getMap();
		address = (TextView) activity.findViewById(R.id.friendLocInfo);
	}

	@Test
	public void followsTheFriendLiveAndResponds() throws Exception {
		follow(false);
		tracker.trackLocation(12.5, 77.25);
		tracker.trackLocation(12.6, 77.35);
		// Address lookup completes after the points are drawn, so the test polls for the text of
		// the latest point.
		idleUntil("the latest address", () -> "12.6 North St, 77.35 East, Town, Land".equals(address.getText().toString()));
		// Two tracked points give two markers, with the newest last. The line joins them in order,
		// and the camera stays on the first point.
		assertEquals(2, map.getMarkers().size());
		assertEquals(new LatLng(12.6, 77.35), map.getMarkers().get(1).getPosition());
		assertEquals(Arrays.asList(new LatLng(12.5, 77.25), new LatLng(12.6, 77.35)), map.getPolylines().get(0).getPoints());
		assertEquals(Color.LTGRAY, map.getPolylines().get(0).getColor());
		assertEquals(new LatLng(12.5, 77.25), map.getCameraPosition().target);

		AlertFragmentTest.installation(friend);
		// Two alerts come from the same friend, the older one 86400000 ms (24 h) before date. Only
		// the one at date matches the opened screen, so only it may become responded.
		JSONObject older = alert(me, "Friend", friend, "Panic", new Date(date.getTime() - 86400000L));
		JSONObject opened = alert(me, "Friend", friend, "Panic", date);
		Button respond = (Button) activity.findViewById(R.id.btnRespond);
		assertEquals("Respond", respond.getText().toString());
		// The first click responds and turns the button into Back; the second click closes the
		// screen.
		respond.performClick();
		assertEquals("Back", respond.getText().toString());
		assertEquals(friend, AlertFragmentTest.pushed("Me" + me + " has responded to your request.")
				.getJSONArray("installations").getJSONObject(0).getString("device_id"));
		// The server update lands in the background; optBoolean reads false until the field is
		// set.
		idleUntil("the alert marked responded", () -> rows("objectId", opened.optString("objectId")).get(0).optBoolean("responded"));
		assertFalse(rows("objectId", older.getString("objectId")).get(0).getBoolean("responded"));
		respond.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void respondedAlertOpensWithBack() throws Exception {
		follow(true);
		Button back = (Button) activity.findViewById(R.id.btnRespond);
		assertEquals("Back", back.getText().toString());
		back.performClick();
		assertTrue(activity.isFinishing());
		controller.destroy();
		// The point is tracked after the first screen is destroyed. A new screen on the same
		// intent shows it, while the old map stays empty.
		tracker.trackLocation(12.5, 77.25);
		HelpAlertRespondActivity again = Robolectric.buildActivity(HelpAlertRespondActivity.class, activity.getIntent()).setup().get();
		GoogleMap seen = ((MapFragment) again.getFragmentManager().findFragmentById(R.id.responseMap)).getMap();
		idleUntil("the point", () -> seen.getMarkers().size() == 1);
		assertEquals(0, map.getMarkers().size()); // the closed screen no longer follows
	}

	@Test
	public void positionAtZeroGetsNoAddress() throws Exception {
		// Makes AsyncTask work run inline on the thread that executes it, instead of on a
		// background pool.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		follow(false);
		tracker.trackLocation(12.5, 77.25);
		idleUntil("the address", () -> address.getText().length() > 0);
		// A point at (0, 0) still gets a marker but no new address. The idle below lets any
		// pending update run before the old text is asserted.
		tracker.trackLocation(0, 0);
		idleUntil("the second marker", () -> map.getMarkers().size() == 2);
		shadowOf(getMainLooper()).idle();
		assertEquals("12.5 North St, 77.25 East, Town, Land", address.getText().toString());
		// The expected text for this point has no longitude part, only street, town and land.
		tracker.trackLocation(12.7, -1);
		idleUntil("the one-line address", () -> "12.7 North St, Town, Land".equals(address.getText().toString()));
	}
}
