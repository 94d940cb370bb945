/*
 * Exercises BluetoothService together with the Devices page of MainActivity, using Robolectric's
 * Bluetooth shadows in place of a SensorTag. @Before builds the activity, takes the
 * BluetoothService start it requested and runs it. Helpers then report scan results (found),
 * accept the newest GATT connection with key and device-info services (connected), notify key
 * presses (press), or send device reports as broadcasts (relay). Every helper ends by running the
 * main looper, and idleFor moves its clock to reach scan timeouts and debounce windows. Checks
 * cover list rows, the saved device preference, broadcasts, and started services.
 */
package com.tormevia.whistle.services;

import android.app.Application;
import android.bluetooth.*;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.parse.ParseUser;
import com.tormevia.whistle.AppTest;
import com.tormevia.whistle.R;
import com.tormevia.whistle.WhistleApplication;
import com.tormevia.whistle.activities.FwUpdateActivity;
import com.tormevia.whistle.activities.MainActivity;
import com.tormevia.whistle.fragments.ManageDevicesFragment;
import com.tormevia.whistle.receivers.EmergencyReceiver;
import com.tormevia.whistle.receivers.PanicAlarmReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import static com.tormevia.whistle.data.DeviceDefinitions.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BluetoothServiceTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> main;
	private ServiceController<BluetoothService> service;
	private BluetoothAdapter adapter;

	@Before
	public void startApp() throws Exception {
		String phone = newPhone();
		signIn("Keyholder", phone);
		// Committed before the activity is built, so the flag is already stored when MainActivity
		// starts.
		prefs().edit().putBoolean("showcaseViewKey", false).commit();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent started;
		// Skips other services the activity started until the BluetoothService intent appears. If
		// none was started, the null intent makes this fail.
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!started.getComponent().getClassName().equals(BluetoothService.class.getName()));
		service = Robolectric.buildService(BluetoothService.class, started).create().startCommand(0, 1);
		// Taken from the system BluetoothManager; this is the adapter whose scan callbacks found()
		// drives.
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// The media host plays the alarm sound
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 0));
	}

	@After
	public void stopService() {
		// The service is destroyed before the statics are reset, and all four flags go back to
		// false so the next test starts in the same state.
		service.destroy();
		// Statics outlive the service in one JVM; a new process starts with them cleared
		ReflectionHelpers.setStaticField(BluetoothService.class, "mScanning", false);
		WhistleApplication.isKeyPressed = WhistleApplication.isPanicAlarmActive = WhistleApplication.isTimerActive = false;
	}

	@Test
	public void foundTagIsConnectedListedAndItsKeyStartsTheCountdown() throws Exception {
		// The service itself is the LE scan callback, and the scan progress bar shows while it
		// scans.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().contains(service.get()));
		assertEquals(View.VISIBLE, view(R.id.BleScanProgressBar).getVisibility());

		// A device named SensorTag with no saved device is connected at once and its address
		// becomes myDeviceKey.
		BluetoothGatt gatt = connected(found("00:11:22:33:44:01", "SensorTag"));
		assertEquals("00:11:22:33:44:01", prefs().getString("myDeviceKey", null));
		BluetoothGattCharacteristic keys = gatt.getService(ST_KEYS_SERVICE).getCharacteristic(ST_KEYS_DATA);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, keys.getDescriptor(CONFIG_DESCRIPTOR).getValue());
		// The firmware revision "1.4" that connected() put on the device-info characteristic is
		// read back during connection.
		assertEquals("1.4", new String(shadowOf(gatt).getLatestReadBytes()));
		assertRow(0, "Connected");
		// The row shows a fixed product name, not the advertised "SensorTag".
		assertEquals("WhistleSOS Device", ((TextView) row(0).findViewById(R.id.tvDeviceName)).getText().toString());

		// The first press opens the countdown dialog, and a second press a second later closes it.
		press(gatt);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		idleFor(1000);
		press(gatt);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// A further 10 s of clock ends the automatic scan: the progress bar hides and the callback
		// is removed. A manual scan can then start, and a second request while it runs is refused.
		idleFor(10000);
		assertEquals(View.GONE, view(R.id.BleScanProgressBar).getVisibility());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		click(view(R.id.manualSearchBLE));
		assertEquals("Scan Started", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, view(R.id.bleSearchProgressBar).getVisibility());
		click(view(R.id.manualSearchBLE));
		assertEquals("Scan already ongoing...", ShadowToast.getTextOfLatestToast());

		click(view(R.id.getDevice));
		assertEquals("You will be contacted shortly", ((TextView) view(R.id.getDevice)).getText().toString());
		String path = "users/" + ParseUser.getCurrentUser().getObjectId();
		// The isInterested flag is written to the server asynchronously, so the test waits for it.
		idleUntil("isInterested on the server", () -> rest("GET", path, null).optBoolean("isInterested"));
	}

	@Test
	public void onlyANamedDeviceThatIsTheSavedOneIsConnectedOthersAreListed() {
		// An unnamed device is neither connected nor listed.
		assertTrue(shadowOf(found("00:11:22:33:44:02", null)).getBluetoothGatts().isEmpty());
		// The saved address belongs to a device not yet seen, so the next named device is only
		// listed.
		prefs().edit().putString("myDeviceKey", "00:11:22:33:44:04").commit(); // saved, away
		BluetoothDevice other = found("00:11:22:33:44:03", "SensorTag");
		assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
		assertRow(0, "Disconnected"); // listed while no device is connected
		// The saved device gets a single connection request as soon as it is found.
		assertEquals(1, shadowOf(found("00:11:22:33:44:04", "SensorTag")).getBluetoothGatts().size());
		click(row(0).findViewById(R.id.btnDeviceConnect));
		// Clicking Connect on the listed row issues a new request to that device, which
		// connected() takes as the latest GATT.
		connected(other);
		assertRow(0, "Connected");
	}

	@Test
	public void devicesPageConnectsDisconnectsAndDeletes() {
		BluetoothGatt first = connected(found("00:11:22:33:44:05", "SensorTag"));
		found("00:11:22:33:44:06", "SensorTag");
		assertRow(1, "Disconnected");
		// Rebinding the list must leave the data unchanged.
		assertEquals(0, rebindChanges((ListView) view(R.id.lvDevices))); // binding the rows again changes no data
		menu(1, R.id.deleteMenu);
		assertEquals(1, ((ListView) view(R.id.lvDevices)).getCount());
		// Deleting the second, unconnected row still sets the saved device to EMPTY.
		assertEquals("EMPTY", prefs().getString("myDeviceKey", null));
		BluetoothDevice second = found("00:11:22:33:44:06", "SensorTag"); // forgotten: new again
		assertRow(1, "Disconnected");

		click(row(1).findViewById(R.id.btnDeviceConnect));
		// Connecting another device disconnects the first, leaving one connection at a time.
		assertFalse(shadowOf(first).isConnected());
		assertRow(0, "Disconnected");
		BluetoothGatt gatt = connected(second);
		assertRow(1, "Connected");
		assertEquals(second.getAddress(), prefs().getString("myDeviceKey", null));

		// A click on a connected row disconnects it and clears the saved device; a further click
		// reconnects.
		click(row(1).findViewById(R.id.btnDeviceConnect));
		assertFalse(shadowOf(gatt).isConnected());
		assertRow(1, "Disconnected");
		assertEquals("EMPTY", prefs().getString("myDeviceKey", null));
		click(row(1).findViewById(R.id.btnDeviceConnect));
		connected(second);
		assertRow(1, "Connected");
		menu(1, R.id.updateFirmware);
		assertEquals(FwUpdateActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

		menu(1, R.id.deleteMenu);
		menu(0, R.id.deleteMenu);
		// With both rows deleted the switcher shows its empty child.
		assertEquals(1, ((ViewSwitcher) view(R.id.viewSwitcherDevice)).getDisplayedChild());
	}

	@Test
	public void deleteAfterDisconnectAndConnectDropsJustThatDevice() {
		BluetoothDevice tag = found("00:11:22:33:44:08", "SensorTag");
		connected(tag);
		found("00:11:22:33:44:09", "SensorTag");
		// The first click disconnects and the second reconnects, which sends a fresh request that
		// connected() answers.
		click(row(0).findViewById(R.id.btnDeviceConnect)); // Disconnect
		click(row(0).findViewById(R.id.btnDeviceConnect)); // Connect
		connected(tag);
		menu(0, R.id.deleteMenu);
		assertEquals(1, ((ListView) view(R.id.lvDevices)).getCount());
		assertEquals("EMPTY", prefs().getString("myDeviceKey", null));
		// The address of 09 is still known, so reporting it again adds no row, while the deleted
		// 08 is listed anew; the count is 2.
		found("00:11:22:33:44:09", "SensorTag"); // still known: not listed twice
		found("00:11:22:33:44:08", "SensorTag"); // forgotten: new again
		assertEquals(2, ((ListView) view(R.id.lvDevices)).getCount());

		android.support.v4.app.FragmentManager fm = main.get().getSupportFragmentManager();
		android.support.v4.app.Fragment page = fm.getFragments().stream().filter(f -> f instanceof ManageDevicesFragment).findFirst().get();
		// Detaching and reattaching rebuilds the page's view while keeping the fragment; a new
		// device must still show the list, not the empty view.
		fm.beginTransaction().detach(page).commitNow(); // its view is rebuilt, the page is kept
		fm.beginTransaction().attach(page).commitNow();
		found("00:11:22:33:44:0A", "SensorTag");
		assertEquals(0, ((ViewSwitcher) view(R.id.viewSwitcherDevice)).getDisplayedChild());
	}

	@Test
	public void rowsTheServiceNoLongerKnowsAndRowsWithoutNameOrAddress() {
		// A report with no address is not listed; the two reports with addresses make the count of
		// 2 below.
		relay(EmergencyReceiver.DEVICE_DETECTED, null, 1);
		relay(EmergencyReceiver.DEVICE_DETECTED, "00:11:22:33:44:0B", 0); // unnamed, from an earlier service
		relay(EmergencyReceiver.DEVICE_DETECTED, "00:11:22:33:44:0C", 1);
		assertEquals(2, ((ListView) view(R.id.lvDevices)).getCount());
		row(0).findViewById(R.id.btnDeviceSettings).performClick();
		// The row for 0B, reported without a name, has no firmware update item.
		assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.updateFirmware));
		click(row(0).findViewById(R.id.btnDeviceConnect)); // Disconnect, while the service has no connection
		click(row(1).findViewById(R.id.btnDeviceConnect));
		connected(adapter.getRemoteDevice("00:11:22:33:44:0C"));
		assertRow(1, "Connected");
		// After 40 s the next scan broadcasts ACTION_DEVICE_DETECTED for the service's devices
		// once, and 40 s more adds no second broadcast.
		idleFor(40000); // the next scan reports the service's devices once
		assertEquals(1, broadcasts(BluetoothService.ACTION_DEVICE_DETECTED));
		idleFor(40000);
		assertEquals(1, broadcasts(BluetoothService.ACTION_DEVICE_DETECTED));
		menu(1, R.id.deleteMenu);
		menu(0, R.id.deleteMenu);
		// A failure report for an address already deleted must not bring back a row.
		relay(EmergencyReceiver.DEVICE_FAILURE_DISCONNECTED, "00:11:22:33:44:0C", 1);
		assertEquals(1, ((ViewSwitcher) view(R.id.viewSwitcherDevice)).getDisplayedChild());
	}

	/** A device report as EmergencyReceiver hands it on to the Devices page, with no name. */
	private void relay(String action, String address, int status) {
		// idleFor(0) runs the pending broadcast delivery before the caller checks the list.
		app.sendBroadcast(new Intent(action).putExtra(EmergencyReceiver.ADDRESS, address).putExtra(EmergencyReceiver.STATUS, status));
		idleFor(0);
	}

	@Test
	public void keyOutsideTheAppTogglesAlarmAndTrackingAndBouncesAreDropped() {
		BluetoothGatt gatt = connected(found("00:11:22:33:44:07", "SensorTag"));
		// With the activity paused and stopped, key presses take the background path of alarm plus
		// tracking.
		main.pause().stop();
		press(gatt);
		// The second press comes at the same clock time as the first, so it is dropped: one alarm
		// start, no stop.
		press(gatt);
		assertEquals(1, broadcasts(PanicAlarmReceiver.START_ALARM));
		assertEquals(0, broadcasts(PanicAlarmReceiver.STOP_ALARM));
		assertEquals(1, trackingStarts());
		// After 600 ms a press counts again. It stops the alarm, and tracking stops with it, so no
		// second tracking start happens.
		idleFor(600);
		press(gatt);
		assertEquals(1, broadcasts(PanicAlarmReceiver.STOP_ALARM));
		assertEquals(1, trackingStarts()); // the stop stops the tracking: no second start
	}

	private View view(int id) {
		return main.get().findViewById(id);
	}

	private View row(int position) {
		return ((ListView) view(R.id.lvDevices)).getChildAt(position);
	}

	private void assertRow(int position, String status) {
		assertEquals(status, ((TextView) row(position).findViewById(R.id.tvDeviceStat)).getText().toString());
	}

	private void menu(int position, int item) {
		row(position).findViewById(R.id.btnDeviceSettings).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the popup's listener directly with the item, then idles so the result is applied
		// to the page.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		idleFor(0);
	}

	private void click(View view) {
		view.performClick();
		idleFor(0);
	}

	private void idleFor(long ms) {
		// Moves the main looper clock forward by ms, running every task that falls due; 0 runs
		// only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private long broadcasts(String action) {
		// Counts every broadcast the app has sent since the test began, so a value covers the
		// whole test, not a single step.
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
	}

	private long trackingStarts() {
		// Each LocationListenerService start intent counts as one tracking start.
		return shadowOf(app).getAllStartedServices().stream()
				.filter(i -> LocationListenerService.class.getName().equals(i.getComponent().getClassName())).count();
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
	}

	/** The adapter reports a device to the running scan. */
	private BluetoothDevice found(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		// Reported with rssi -60 and an empty scan record. getSingleLeScanCallback expects exactly
		// one registered callback, so a scan must be running.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
		idleFor(0);
		return device;
	}

	/** The SensorTag takes the app's latest connection request and offers its keys and device information. */
	private BluetoothGatt connected(BluetoothDevice device) {
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		// The latest GATT is the one from the app's most recent connectGatt on this device.
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		gattService(gatt, ST_KEYS_SERVICE, ST_KEYS_DATA);
		gattService(gatt, UUID_DEVINFO_SERV, UUID_DEVINFO_FWREV).getCharacteristic(UUID_DEVINFO_FWREV).setValue("1.4");
		// The services are added before the connection is reported, so the app's service discovery
		// finds the keys and firmware characteristics.
		shadowOf(gatt).notifyConnection(device.getAddress());
		idleFor(0);
		return gatt;
	}

	private BluetoothGattService gattService(BluetoothGatt gatt, UUID uuid, UUID characteristic) {
		BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		// Readable and notifiable, with the configuration descriptor the app writes to enable
		// notifications.
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(characteristic, BluetoothGattCharacteristic.PROPERTY_READ
				| BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		c.addDescriptor(new BluetoothGattDescriptor(CONFIG_DESCRIPTOR, 0));
		s.addCharacteristic(c);
		shadowOf(gatt).addDiscoverableService(s);
		return s;
	}

	/** The tag notifies a key press. */
	private void press(BluetoothGatt gatt) {
		BluetoothGattCharacteristic keys = gatt.getService(ST_KEYS_SERVICE).getCharacteristic(ST_KEYS_DATA);
		// Value 1 as the key state, delivered through the app's own GATT callback.
		keys.setValue(new byte[] {1});
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, keys);
		idleFor(0);
	}
}
