/*
 * Robolectric tests for the alerts list opened from MainActivity's action bar. The Places shadow
 * gives the Geocoder a fixed address for every point, so shared location text can be predicted.
 * Static helpers write AlertsList rows and installations, query rows and wait for pushes; they are
 * public, so other tests can reuse them. Each test signs a fresh phone in and builds the main
 * screen. It then opens the list with openAlerts, acts on a row by click, refresh, back or swipe,
 * and checks the rows shown, the activity started, the toasts, and the rows and pushes stored.
 */
package com.tormevia.whistle.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.tormevia.whistle.AppTest;
import com.tormevia.whistle.R;
import com.tormevia.whistle.activities.HelpAlertRespondActivity;
import com.tormevia.whistle.activities.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = AlertFragmentTest.Places.class)
public class AlertFragmentTest extends AppTest {

	/** The host's geocoder: one address per point, naming the point; west of 0 in one line. */
	@Implements(Geocoder.class)
	public static class Places {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			Address a = new Address(Locale.UK);
			a.setAddressLine(0, lat + " North St");
			if (lon > 0)
				a.setAddressLine(1, lon + " East");
			a.setLocality("Town");
			a.setCountryName("Land");
			return Collections.singletonList(a);
		}
	}

	/** An AlertsList row as the app writes it; more holds further field/value pairs. */
	public static JSONObject alert(String to, String fromName, String from, String request, Date date, String... more)
			throws Exception {
		// responded starts false, and the date uses the typed {"__type":"Date","iso":…} form, so
		// it is stored as a date rather than a string.
		JSONObject row = new JSONObject().put("fromName", fromName).put("fromNum", from).put("toNum", to)
				.put("request", request).put("responded", false)
				.put("date", new JSONObject().put("__type", "Date").put("iso", iso(date)));
		// more is read in pairs, so an odd count throws ArrayIndexOutOfBoundsException on the last
		// key.
		for (int i = 0; i < more.length; i += 2)
			row.put(more[i], more[i + 1]);
		// The returned object carries the new row's objectId, which tests use to check deletion.
		return rest("POST", "classes/AlertsList", row);
	}

	private static String iso(Date date) {
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		// UTC keeps the trailing Z correct; the share test compares this string with the date
		// stored on the Shared row.
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		return iso.format(date);
	}

	public static List<JSONObject> rows(String key, String value) throws Exception {
		return find("AlertsList", new JSONObject().put(key, value));
	}

	/** The first push the push stand-in records with this text. */
	public static JSONObject pushed(String text) throws Exception {
		// Pushes arrive asynchronously, so this polls until one with this text exists.
		idleUntil("the push " + text, () -> !pushes(text).isEmpty());
		return pushes(text).get(0);
	}

	/** The phone's device, subscribed to "Alerts" as the app subscribes it. */
	public static void installation(String phone) throws Exception {
		rest("POST", "installations", new JSONObject().put("deviceType", "android").put("deviceToken", "t" + phone)
				.put("installationId", UUID.randomUUID().toString()).put("device_id", phone)
				.put("channels", new JSONArray().put("Alerts")));
	}

	private String me;
	private MainActivity main;

	@Before
	public void signIn() throws Exception {
		me = newPhone();
		signIn("Me" + me, me);
		// False stops the tour from starting over the screen under test.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
				.putBoolean("showcaseViewKey", false).commit();
		// check is static, so it is reset for every test as MainActivityTest does.
		ReflectionHelpers.setStaticField(MainActivity.class, "check", 0);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Taps the action bar's alert button; the list once it shows n rows. */
	private ListView openAlerts(int n) {
		main.getActionBar().getCustomView().findViewById(R.id.alertImageButton).performClick();
		// Running the looper lets the fragment transaction finish before the list is looked up.
		shadowOf(getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(R.id.lvHelpAlerts);
		// Rows come from an asynchronous query, so the count of child views is polled; with n at 0
		// the wait ends at once.
		idleUntil(n + " rows", () -> list.getChildCount() == n);
		return list;
	}

	private static String text(View row) {
		// Joins the name, the time and the message of one row with "|", so one assertion checks
		// all three.
		return ((TextView) row.findViewById(R.id.tvPushName)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.tvHelpAlertTime)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.tvPushTime)).getText();
	}

	@Test
	public void listsMyAlertsNewestFirstAndOpensAPanic() throws Exception {
		// The picture is saved first so it has a URL to store as Bob's imgUrl.
		ParseFile pic = new ParseFile("pic.png", Files.readAllBytes(Paths.get("src/main/res/drawable-nodpi/intro1.png")));
		pic.save();
		// old is 3 × 86400000 = 259200000 ms, three days back, so it shows a day and month instead
		// of "Today".
		Date old = new Date(System.currentTimeMillis() - 3 * 86400000L), now = new Date();
		String bob = newPhone();
		alert(me, "Sam", newPhone(), "Shared", old, "responseData", "1 Road, Town\n");
		alert(me, "Ann", newPhone(), "Location", now);
		alert(me, "Bob", bob, "Panic", now, "imgUrl", pic.getUrl());
		// Eve's row is addressed to another number, so only three rows are listed.
		alert("0" + me, "Eve", newPhone(), "Panic", now);

		ListView list = openAlerts(3);
		String today = "Today\n" + new SimpleDateFormat("hh:mm a").format(now);
		assertEquals("Bob|" + today + "|Needs help, Click to view Location.", text(list.getChildAt(0)));
		assertEquals("Ann|" + today + "|Wants to know your Location, Click to Share.", text(list.getChildAt(1)));
		assertEquals("Sam|" + new SimpleDateFormat("dd-MM\nhh:mm a").format(old) + "|1 Road, Town\nSwipe to Dismiss.",
				text(list.getChildAt(2)));
		ImageView face = (ImageView) list.getChildAt(0).findViewById(R.id.ivPushProfilePic);
		// The picture loads asynchronously, so the image's bitmap is polled until its width is
		// 240.
		idleUntil("Bob's picture", () -> ((BitmapDrawable) face.getDrawable()).getBitmap().getWidth() == 240);

		alert(me, "Dan", newPhone(), "Location", new Date());
		main.findViewById(R.id.refresh).performClick();
		// Refresh queries again, so the new Location row makes four.
		idleUntil("the refreshed list", () -> list.getAdapter().getCount() == 4);

		// After the refresh, Dan's newer row is at position 0, so position 1 is Bob's Panic.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent follow = shadowOf(main).getNextStartedActivity();
		assertEquals(HelpAlertRespondActivity.class.getName(), follow.getComponent().getClassName());
		assertEquals("Bob", follow.getStringExtra("name"));
		assertEquals(bob, follow.getStringExtra("phone"));
		// The date extra uses the same yyMMddHHmmss form as the tracking keys.
		assertEquals(new SimpleDateFormat("yyMMddHHmmss").format(now), follow.getStringExtra("date"));
		assertFalse(follow.getBooleanExtra("responded", true));

		// The action bar is hidden once 300 ms of looper time have passed with the list open.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(main.getActionBar().isShowing());
		main.findViewById(R.id.backButton).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(main.getActionBar().isShowing());
		assertNull(main.getSupportFragmentManager().findFragmentByTag("AlertFragment"));
		// The badge counts all four rows addressed to this phone after the list closes.
		assertEquals("4", ((TextView) main.getActionBar().getCustomView()
				.findViewById(R.id.actionbar_notifcation_textview)).getText().toString());
	}

	@Test
	public void sharesMyLocationWithTheRequester() throws Exception {
		String ann = newPhone();
		// Ann needs an installation so the share push has a device to go to.
		installation(ann);
		Date asked = new Date();
		JSONObject request = alert(me, "Ann", ann, "Location", asked);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(12.5);
		// A negative longitude leaves the address with one line, see Places.
		here.setLongitude(-77.25);
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

		ListView list = openAlerts(1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The clicked request leaves the adapter at once, before the stored rows change.
		assertEquals(0, list.getAdapter().getCount());
		idleUntil("the Shared row", () -> rows("toNum", ann).size() == 1);
		String address = "12.5 North St, Town, Land\n";
		JSONObject shared = rows("toNum", ann).get(0);
		assertEquals("Shared", shared.getString("request"));
		assertEquals(address, shared.getString("responseData"));
		assertEquals(me, shared.getString("fromNum"));
		// The Shared row keeps the request's date, not the time of sharing.
		assertEquals(iso(asked), shared.getJSONObject("date").getString("iso"));
		assertEquals("Location Shared", ShadowToast.getTextOfLatestToast());
		JSONObject push = pushed("Me" + me + " has shared their location.");
		assertEquals(address, push.getJSONObject("data").getString("header"));
		assertEquals(ann, push.getJSONArray("installations").getJSONObject(0).getString("device_id"));
		// The request row is deleted asynchronously after the share.
		idleUntil("the request deleted", () -> rows("objectId", request.optString("objectId")).isEmpty());
	}

	@Test
	public void withoutALocationARequestSharesNothing() throws Exception {
		alert(me, "Ann", newPhone(), "Location", new Date());
		ListView list = openAlerts(1);
		// No position was simulated, so the click only shows a toast and the row stays.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("Location not available", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void showsTheEmptyLayoutWithoutAlerts() {
		openAlerts(0);
		View empty = main.findViewById(R.id.noAlertsLayout);
		idleUntil("the empty layout", () -> empty.getVisibility() == View.VISIBLE);
		// The progress bar is hidden once the empty query has finished.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.progressBar1).getVisibility());
	}

	@Test
	public void swipeDismissesAndDeletesOnlyItsRow() throws Exception {
		String ann = newPhone();
		// Being a minute older, kept sorts below swiped, so row 0 is the one swiped.
		JSONObject kept = alert(me, "Ann", ann, "Location", new Date(System.currentTimeMillis() - 60000));
		JSONObject swiped = alert(me, "Ann", ann, "Location", new Date());
		ListView list = openAlerts(2);
		View row = list.getChildAt(0);
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// The drag starts at x 20 and moves in 100 px steps to 600, stamped at t plus x/5, which
		// is 20 to 120 ms, and ends at 150 ms: a 580 px sideways swipe across the row's middle.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
		for (int x = 100; x <= 600; x += 100)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + x / 5, MotionEvent.ACTION_MOVE, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 600, y, 0));
		shadowOf(getMainLooper()).idle();

		assertEquals(1, list.getAdapter().getCount());
		// Only the swiped row is deleted from the store, and kept is still found by its objectId.
		idleUntil("the swiped row deleted", () -> rows("objectId", swiped.optString("objectId")).isEmpty());
		assertEquals(1, rows("toNum", me).size());
		assertEquals(kept.getString("objectId"), rows("toNum", me).get(0).getString("objectId"));
	}
}
