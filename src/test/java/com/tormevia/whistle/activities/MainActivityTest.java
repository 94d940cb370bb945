/*
 * Robolectric tests for MainActivity cover its tabs and title, the guided tour, the panic button
 * countdown, the alarm sound or vibration, shake alerts, and the redirect when nobody is signed
 * in. The checks look at the services the app starts and stops, its notifications, pushes,
 * AlertsList rows, tracked positions and SMS. The @Before method resets static state and the
 * LocalBroadcastManager singleton, signs a fresh phone in, and records every MediaPlayer the app
 * creates. panicReady and panic set up contacts and run the countdown out. serve and stopped match
 * each recorded service start or stop with a ServiceController, so tests must consume the queued
 * intents in the order the app issues them. Time moves only when the main looper is idled, so
 * every delay is stepped with idle or polled with idleUntil.
 */
package com.tormevia.whistle.activities;

import android.app.ActionBar;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.parse.ParseUser;
import com.tormevia.whistle.AppTest;
import com.tormevia.whistle.R;
import com.tormevia.whistle.WhistleApplication;
import com.tormevia.whistle.data.TrackLocation;
import com.tormevia.whistle.receivers.LocationServiceReceiver;
import com.tormevia.whistle.services.BluetoothService;
import com.tormevia.whistle.services.LocationListenerService;
import com.tormevia.whistle.services.ShakeDetectService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

	private Application app;
	private String phone;
	private String friend;
	private final List<String> friends = new ArrayList<>();
	private LocationManager lm;
	private NotificationManager nm;
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void signIn() throws Exception {
		// Static fields are not reset when a new activity is built, so alarm, timer and key state
		// left by an earlier test would change how the panic button behaves here.
		WhistleApplication.isPanicAlarmActive = WhistleApplication.isTimerActive = WhistleApplication.isKeyPressed = false;
		WhistleApplication.first = LocationServiceReceiver.request = true;
		MainActivity.check = 0;
		// Clearing the cached instance makes the next getInstance build a fresh manager, so
		// receivers registered by an earlier test's activity cannot get this test's broadcasts; if
		// the support library renames the private field, getDeclaredField throws and every test
		// fails in setup.
		Field local = LocalBroadcastManager.class.getDeclaredField("mInstance"); // one per process: here one per test
		local.setAccessible(true);
		local.set(null, null);
		app = RuntimeEnvironment.getApplication();
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		phone = newPhone();
		signIn("Main", phone);
		// False keeps the tour from starting; the tour test sets it back to true before building
		// its activity.
		prefs().edit().putBoolean("showcaseViewKey", false).commit();
		// Every player the app creates lands in players, so tests count alarms with players.size()
		// and look up each one's state by index.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Registers the raw panic sound with a 15000 ms duration and no preparation delay, so
		// ShadowMediaPlayer can prepare and play that resource.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.tormevia.whistle/" + R.raw.panic_3_15sec),
				new ShadowMediaPlayer.MediaInfo(15000, 0));
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
	}

	/**
	 * idleFor moves the looper clock forward and runs every task that falls due; idle(0) runs only
	 * the tasks already due.
	 */
	private static void idle(int seconds) {
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}


	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Builds the next service the app started, as Android would; checks its class. */
	private <T extends Service> ServiceController<T> serve(Class<T> cls) {
		// Takes the oldest queued startService intent, so calls must follow the app's start order;
		// when nothing is queued this returns null and getComponent throws.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// Flags 0 and start id 1 match a first start; the panic test later sends start id 2 as a
		// second start.
		return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
	}

	/** Two contacts with the app (installations on the Alerts channel), the main screen and its Bluetooth service. */
	private MainActivity panicReady() throws Exception {
		// Each pass creates one contact: a new number, an installation on the Alerts channel and a
		// Contacts row under the signed-in user's userName. friend ends as the second number,
		// while friends holds both.
		for (int i = 0; i < 2; i++) {
			friends.add(friend = newPhone());
			rest("POST", "installations", new JSONObject().put("installationId", UUID.randomUUID().toString())
					.put("deviceType", "android").put("pushType", "gcm").put("deviceToken", "t" + friend).put("device_id", friend).put("channels", new JSONArray().put("Alerts")));
			rest("POST", "classes/Contacts", new JSONObject().put("userName", phone + "@example.com")
					.put("contactName", "Friend").put("contactNumber", friend));
		}
		// With both providers off, the tabs test shows the Location Services dialog, so GPS is
		// turned on here to keep that dialog away.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// setup starts BluetoothService first; consuming it leaves the tracking service as the
		// next start a test sees.
		serve(BluetoothService.class);
		// Dropping this stop means stopped() will find the tracking service's stop as the next
		// one.
		shadowOf(app).getNextStoppedService(); // the shake service: shake to alert is off
		return a;
	}

	/** Presses the panic button and lets the countdown run out. */
	private void panic(MainActivity a) {
		a.findViewById(R.id.btnPanic).performClick();
		// The click posts its work, and idle(0) runs it so the countdown dialog exists before it
		// is fetched.
		idle(0);
		Dialog countdown = ShadowDialog.getLatestDialog();
		assertTrue(countdown.isShowing());
		// Ten seconds of looper time let the countdown finish and close its dialog.
		idle(10);
		assertFalse(countdown.isShowing());
	}

	@Test
	public void tabsTitlesPagesBadgeLocationDialogAndIntents() throws Exception {
		// Two Panic rows addressed to this phone, dated now, are what the badge should count.
		for (int i = 0; i < 2; i++)
			rest("POST", "classes/AlertsList", new JSONObject().put("toNum", phone).put("fromName", "Friend").put("request", "Panic")
					.put("date", new JSONObject().put("__type", "Date").put("iso", Instant.now().toString())));
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// The openEmergencyFragment action opens on page 1 instead of page 0.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent("openEmergencyFragment")).setup();
		MainActivity a = c.get();
		assertEquals("Location Services is not enabled. Please turn it on.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(1, a.pager.getCurrentItem());
		// The count loads asynchronously, so it is polled.
		idleUntil("the alert count", () -> "2".equals(a.countText.getText().toString()));
		// An UPDATE_STATUS broadcast raises the badge from 2 to 3 with no new row stored.
		a.sendBroadcast(new Intent("com.tormevia.whistle.UPDATE_STATUS").putExtra("com.parse.Data", "{}"));
		idle(0);
		assertEquals("3", a.countText.getText().toString());

		ActionBar bar = a.getActionBar();
		assertEquals(4, bar.getTabCount());
		String[] titles = { "My Location", "Emergency Contacts", "Devices", "Profile settings" };
		String[] pages = { "HomeFragment", "EmergencyFragment", "ManageDevicesFragment", "ProfileSettingsFragment" };
		// Page 1 is already selected, so walking down from 3 makes every selectTab a real change.
		for (int i = 3; i >= 0; i--) {
			bar.selectTab(bar.getTabAt(i));
			idle(0);
			assertEquals(i, a.pager.getCurrentItem());
			assertEquals(titles[i], a.title.getText().toString());
			// "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
			// fragments, so this finds the fragment shown at page i.
			assertEquals(pages[i], a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i)
					.getClass().getSimpleName());
		}
		a.pager.setCurrentItem(3); // where a swipe ends
		idle(0);
		// Moving the pager must also move the selected action bar tab and the title.
		assertEquals(3, bar.getSelectedNavigationIndex());
		assertEquals("Profile settings", a.title.getText().toString());
		assertEquals("Main", text(a, R.id.tvProfileName));
		assertEquals(phone, text(a, R.id.tvProfilePhone));
		a.findViewById(R.id.btnEditProfile).performClick();
		assertEquals(PictureChooserActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// newIntent hands a second intent to the running activity; a second of looper time lets
		// the fragment be added, and the action bar is hidden while it shows.
		c.newIntent(new Intent("openAlertFragment"));
		idle(1);
		assertTrue(a.getSupportFragmentManager().findFragmentByTag("AlertFragment").isAdded());
		assertFalse(bar.isShowing());
	}

	@Test
	public void tourWalksSevenStepsAndIsSavedAsDone() {
		prefs().edit().putBoolean("showcaseViewKey", true).commit();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each click on the showcase button moves the tour one step; the array gives the page
		// expected after each of the seven clicks.
		for (int page : new int[] { 0, 0, 1, 2, 3, 3, 0 }) {
			a.showcaseView.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button).performClick();
			assertEquals(page, a.pager.getCurrentItem());
		}
		idle(1);
		assertFalse(a.showcaseView.isShowing());
		// The default here is true, so the check passes only if the tour wrote false.
		assertFalse(prefs().getBoolean("showcaseViewKey", true));
	}

	@Test
	public void panicSoundsTracksAlertsStopsAndOfflineTexts() throws Exception {
		MainActivity a = panicReady();
		panic(a);
		// LocationListenerService starts only once the countdown has run out.
		ServiceController<LocationListenerService> tracking = serve(LocationListenerService.class);
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());
		idle(0);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(12.5);
		fix.setLongitude(77.25);
		// The simulated GPS position reaches the Home page's listener, which prints both
		// coordinates.
		shadowOf(lm).simulateLocation(fix);
		idle(0);
		assertEquals("Latitude: 12.5\nLongitude: 77.25", text(a, R.id.tvHomeLocation));
		idleUntil("the ping", () -> pushes(friend).size() == 1);
		// The first push to a contact is a PING_STATUS, sent before the alert itself.
		assertEquals("PING_STATUS", pushes(friend).get(0).getJSONObject("data").getString("header"));
		// Each poll also moves the looper clock a second, so delayed work can run until the second
		// push and notification 10 show up.
		idleUntil("the alert", () -> {
			idle(1);
			return pushes(friend).size() == 2 && shadowOf(nm).getNotification(10) != null;
		});
		assertEquals("Main is in trouble.", pushes(friend).get(1).getJSONObject("data").getString("header"));
		assertEquals("Your friends have been alerted.", shadowOf(shadowOf(nm).getNotification(10)).getContentText());
		JSONObject where = new JSONObject().put("fromNum", phone).put("toNum", friend).put("request", "Panic");
		idleUntil("the alert row", () -> find("AlertsList", where).size() == 1);

		// The tracking node key is the phone, a dash, and the alert row's time as yyMMddHHmmss in
		// the default time zone, so the node is found from the stored date.
		Date date = Date.from(Instant.parse(find("AlertsList", where).get(0).getJSONObject("date").getString("iso")));
		List<DataSnapshot> track = new ArrayList<>();
		new Firebase(WhistleApplication.firebaseUrl).child("Tracking/" + phone + "-" + new SimpleDateFormat("yyMMddHHmmss").format(date))
				.addListenerForSingleValueEvent(new ValueEventListener() {
					public void onDataChange(DataSnapshot snap) {
						track.add(snap);
					}

					public void onCancelled(FirebaseError error) {
					}
				});
		idleUntil("the tracked position", () -> !track.isEmpty());
		// Only the one simulated position was stored, and its longitude is read back as 77.25.
		assertEquals(1, track.get(0).getChildrenCount());
		assertEquals(77.25, track.get(0).getChildren().iterator().next().getValue(TrackLocation.class).getLon(), 0);
		for (String f : friends) { // one ping, one alert and one row each, whatever the number of contacts
			assertEquals(2, pushes(f).size());
			assertEquals(1, find("AlertsList", where.put("toNum", f)).size());
		}

		// Two listeners are registered: the Home page's and the tracking service's.
		assertEquals(2, shadowOf(lm).getLocationUpdateListeners().size());
		// A press during the alarm ends the player and requests the tracking stop.
		a.findViewById(R.id.btnPanic).performClick();
		idle(0);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		stopped(tracking);

		// a later panic offline texts the Home page's last fix to the cached contacts
		idleUntil("the cached contacts", () -> prefs().getInt("contactsNumber", 0) == 2);
		// A null active network makes the app see no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		panic(a);
		tracking = serve(LocationListenerService.class);
		idle(0);
		// The text reuses the Home page's last position, 12.5 and 77.25, and is addressed to one
		// of the two contacts.
		assertTrue(friends.contains(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress()));
		assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().contains("q=12.5,77.25 "));
		assertEquals("Your friends have been alerted by SMS.", shadowOf(shadowOf(nm).getNotification(10)).getContentText());
		tracking.startCommand(0, 2); // a second start stops it
		assertTrue(shadowOf(tracking.get()).isStoppedBySelf());
	}

	/** Checks that the tracking was stopped, not started again, and stops it as Android would. */
	private void stopped(ServiceController<LocationListenerService> tracking) {
		// Null means no new start was queued after the stop.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(LocationListenerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Destroying the service removes its location listener and leaves only the Home page's.
		tracking.destroy();
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size()); // the Home page's
	}

	@Test
	public void withNobodySignedInTheIntroOpensInstead() {
		ParseUser.logOut();
		prefs().edit().putBoolean("showcaseViewKey", true).commit(); // a first start
		// Only create is run, because the activity opens IntroActivity and finishes itself without
		// a signed-in user.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
		assertEquals(IntroActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(c.get().isFinishing());
		c.destroy();
	}

	@Test
	public void stopInTheCountdownCancelsTheAlarm() throws Exception {
		MainActivity a = panicReady();
		a.findViewById(R.id.btnPanic).performClick();
		idle(0);
		Dialog countdown = ShadowDialog.getLatestDialog();
		// Stopping inside the countdown must leave no player and no started service, even once the
		// full ten seconds have passed.
		countdown.findViewById(R.id.btnCountDownStop).performClick();
		idle(10);
		assertFalse(countdown.isShowing());
		assertTrue(players.isEmpty());
		assertNull(shadowOf(app).getNextStartedService());
		a.findViewById(R.id.btnPanic).performClick();
		idle(0);
		// A new press builds a new countdown dialog rather than showing the stopped one again.
		assertNotSame(countdown, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void soundOffVibratesUntilPressedAgain() throws Exception {
		MainActivity a = panicReady();
		a.findViewById(R.id.cbSoundAlarm).performClick(); // on the Profile settings page
		// One click toggles the checked default to off, and the pref records false.
		assertFalse(prefs().getBoolean("SoundAlarmKey", true));
		panic(a);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// With sound off the alarm vibrates and creates no player; the next press stops the
		// vibration.
		assertTrue(shadowOf(vibrator).isVibrating());
		assertTrue(players.isEmpty());
		a.findViewById(R.id.btnPanic).performClick();
		idle(0);
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void shakeChosenInTheSettingsAlarmsPanicWithinTenSecondsSendsNothingAndTheNextShakeTracksTillPanic() {
		MainActivity.cnt = 0;
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before the activity is built, so it is present when the shake
		// detector asks for it.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		serve(BluetoothService.class);
		assertNull(shadowOf(app).getNextStartedService()); // shake to alert is off until chosen
		shadowOf(app).getNextStoppedService();
		a.findViewById(R.id.cbShakeAlert).performClick(); // on the Profile settings page
		assertTrue(prefs().getBoolean("ShakeDetectKey", false) && MainActivity.shakeboxbool);
		ServiceController<ShakeDetectService> detector = serve(ShakeDetectService.class); // at once
		// The first shake is stopped 3 s into its 10 s window and sends nothing; the second is
		// left to run out and starts tracking.
		for (int shake = 1; shake <= 2; shake++) {
			shake(sensors, accelerometer);
			assertEquals("Your friends will be alerted in 10 Seconds.", shadowOf(shadowOf(nm).getNotification(10)).getContentText());
			assertEquals(shake, players.size());
			assertTrue(players.get(shake - 1).isPlaying());
			// Nothing is started during the shake's 10 s window.
			assertNull(shadowOf(app).getNextStartedService());
			if (shake == 1) {
				idle(3);
				a.findViewById(R.id.btnPanic).performClick();
				idle(10);
				assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
				assertNull(shadowOf(app).getNextStartedService()); // no tracking: nothing is sent
				shadowOf(app).getNextStoppedService();
			}
		}
		// Ten more seconds end the second shake's window, and only then does tracking start.
		idle(10);
		ServiceController<LocationListenerService> tracking = serve(LocationListenerService.class);
		assertEquals(2, shadowOf(lm).getLocationUpdateListeners().size());

		a.findViewById(R.id.btnPanic).performClick();
		idle(0);
		assertEquals(2, players.size());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
		// Stopping also removes notification 10.
		assertNull(shadowOf(nm).getNotification(10));
		stopped(tracking);

		// a shake during a panic alarm: one player sounds, and a stop within the shake's 10 s stops the tracking too
		panic(a);
		tracking = serve(LocationListenerService.class);
		shake(sensors, accelerometer);
		// A shake during the panic alarm ends the panic's player (index 2) and starts its own
		// (index 3), which the next press ends.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(2)).getState());
		a.findViewById(R.id.btnPanic).performClick();
		idle(0);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(3)).getState());
		stopped(tracking);

		a.findViewById(R.id.cbShakeAlert).performClick(); // off: shakes no longer alert
		assertEquals(ShakeDetectService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The detector is destroyed as Android would, so the shake below must raise no
		// notification and start nothing.
		detector.destroy();
		shake(sensors, accelerometer);
		idle(10);
		assertNull(shadowOf(nm).getNotification(10));
		assertNull(shadowOf(app).getNextStartedService());
	}

	private static void shake(SensorManager sensors, Sensor accelerometer) {
		idle(1); // shakes closer than half a second count once
		// Each axis reads 30 m/s², a magnitude of about 52 m/s², far above the 9.81 of gravity
		// alone.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setTimestamp(1).setValues(new float[] { 30, 30, 30 }).build());
		idle(0);
	}
}
