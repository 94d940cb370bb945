/*
 * Drives the firmware update activity against Robolectric's Bluetooth shadows. connectAndOpen
 * starts BluetoothService and feeds its scan a device named SensorTag. It takes the GATT the
 * service opened, adds fake services, and reports the connection. It then wraps the GATT callback
 * so that every characteristic write is recorded in written and can be held on a semaphore. pick
 * writes a 64-byte image file and returns it as the document picker's result. The tests check the
 * exact bytes written, key notifications being switched off and on, and the pause and resume of
 * scanning. After each test the service is destroyed and the static scan flag is cleared, so the
 * next test's service can scan again.
 */
package com.tormevia.whistle.activities;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.*;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tormevia.whistle.AppTest;
import com.tormevia.whistle.R;
import com.tormevia.whistle.services.BluetoothService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

import static com.tormevia.whistle.data.DeviceDefinitions.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FwUpdateActivityTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<BluetoothService> service;
	private BluetoothAdapter adapter;
	/**
	 * The GATT the service opened when it saw the tag; each test gets a new one through
	 * connectAndOpen.
	 */
	private BluetoothGatt gatt;
	/** What the tag received: connection parameters, image identify, then the image blocks. */
	private final List<byte[]> written = new CopyOnWriteArrayList<>();
	/**
	 * Starts with no permits, so an acquire blocks the thread delivering the held write until the
	 * test calls release.
	 */
	private final Semaphore ack = new Semaphore(0);
	/**
	 * The 1-based write count at which the tag holds back its acknowledgment. The list size is at
	 * least 1 when compared, so -1 holds nothing.
	 */
	private volatile int holdAt = -1;

	@After
	public void stopService() {
		service.destroy();
		// The static flag outlives the destroyed service; left true, it would carry into the next
		// test's service.
		ReflectionHelpers.setStaticField(BluetoothService.class, "mScanning", false);
	}

	@Test
	public void updateProgramsTheImageInNumberedBlocks() throws Exception {
		FwUpdateActivity update = connectAndOpen(true);
		byte[] image = pick(update);
		// The expected text follows from the header fields pick writes into the image.
		assertEquals("Version: 3\nLength: 64 bytes\nImage type: B", text(update, R.id.tvFwImageInfo));
		update.findViewById(R.id.btnFwProgram).performClick();
		idleUntil("the end of programming", () -> text(update, R.id.tvFwStatus).equals("Programming finished"));

		// The 6 writes are 1 for connection parameters, 1 for image identify, and 4 blocks, since
		// 64 bytes / 16 per block = 4.
		assertEquals(6, written.size());
		assertArrayEquals(new byte[] {6, 0, 6, 0, 0, 0, 50, 0}, written.get(0));
		// The identify write carries the 12 image bytes from offset 4 up to offset 16.
		assertArrayEquals(Arrays.copyOfRange(image, 4, 16), written.get(1));
		// Each block write is 18 bytes: byte 0 holds the block number, byte 1 stays 0, and bytes
		// 2..17 hold 16 image bytes starting at block*16. For example, block 2 carries
		// image[32..47].
		for (int block = 0; block < 4; block++) {
			byte[] expected = new byte[18];
			expected[0] = (byte) block;
			System.arraycopy(image, block * 16, expected, 2, 16);
			assertArrayEquals(expected, written.get(block + 2));
		}
		// The progress bar counts blocks, so it ends at 4.
		assertEquals(4, ((ProgressBar) update.findViewById(R.id.pbFwProgress)).getProgress());
		// Once programming ends, key notifications are on again, and both OAD characteristics have
		// notifications enabled.
		assertKeys(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		for (UUID oad : new UUID[] {OAD_IMAGE_IDENTIFY, OAD_IMAGE_BLOCK})
			assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, gatt.getService(OAD_SERVICE_UUID)
					.getCharacteristic(oad).getDescriptor(CONFIG_DESCRIPTOR).getValue());
	}

	@Test
	public void cancelStopsProgrammingAndResumesKeysAndScanning() throws Exception {
		FwUpdateActivity update = connectAndOpen(true);
		pick(update);
		idleFor(10000); // the scan ends; the next is due in 30 s
		// The 4th write is params, identify, block 0 and block 1; its acknowledgment is held, so
		// no further block can follow until ack is released.
		holdAt = 4;
		update.findViewById(R.id.btnFwProgram).performClick();
		idleUntil("two blocks written", () -> written.size() == 4);
		// This runs past the 30 s point at which the next scan was due, so an empty callback list
		// shows that scanning stays paused while programming runs.
		idleFor(40000);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		// Key notifications are switched off during programming.
		assertKeys(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

		// Cancel is clicked before the held acknowledgment is released, so the app has the cancel
		// when that write completes, and the count stays at 4.
		update.findViewById(R.id.btnFwCancel).performClick();
		ack.release();
		idleUntil("the cancel", () -> text(update, R.id.tvFwStatus).equals("Programming cancelled"));
		assertEquals(4, written.size());
		assertKeys(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		// The service itself is registered as the LE scan callback again, which shows that
		// scanning resumed.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().contains(service.get()));
	}

	@Test
	public void tagWithoutOadServiceHasNothingToProgram() {
		FwUpdateActivity update = connectAndOpen(false);
		assertEquals("The connected device has no firmware update (OAD) service", text(update, R.id.tvFwStatus));
		assertFalse(update.findViewById(R.id.btnFwSelect).isEnabled());
		assertFalse(update.findViewById(R.id.btnFwProgram).isEnabled());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Advances the looper's clock by ms and runs every task that falls due in that time.
	 */
	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void assertKeys(byte[] value) {
		assertArrayEquals(value, gatt.getService(ST_KEYS_SERVICE).getCharacteristic(ST_KEYS_DATA)
				.getDescriptor(CONFIG_DESCRIPTOR).getValue());
	}

	/** The document picker returns an image of 4 blocks, version 3, type B. */
	private byte[] pick(FwUpdateActivity update) throws Exception {
		// A pattern of i*7 wrapped to a byte (i=40 gives 280, stored as 24) makes every block
		// differ, so a block sent from the wrong offset fails the comparison.
		byte[] image = new byte[64];
		for (int i = 0; i < image.length; i++)
			image[i] = (byte) (i * 7);
		// Overwrites bytes 4..7 with the header values the image info is read from.
		System.arraycopy(new byte[] {7, 0, 16, 0}, 0, image, 4, 4);
		File file = new File(app.getCacheDir(), "image.bin");
		Files.write(file.toPath(), image);
		update.findViewById(R.id.btnFwSelect).performClick();
		// The click must start an activity for a result with ACTION_GET_CONTENT; the same request
		// is then answered.
		Intent request = shadowOf(update).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		// Delivers RESULT_OK with a file: URI to the activity's onActivityResult, as the picker
		// would.
		shadowOf(update).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		return image;
	}

	/**
	 * Starts the service; its scan finds a SensorTag, which takes the connection; then opens the
	 * update as the tag's "Update firmware" menu item does.
	 */
	private FwUpdateActivity connectAndOpen(boolean oad) {
		// Flags 0 and start id 1 are passed to onStartCommand.
		service = Robolectric.buildService(BluetoothService.class, new Intent(app, BluetoothService.class)).create().startCommand(0, 1);
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		BluetoothDevice tag = adapter.getRemoteDevice("00:11:22:33:45:01");
		shadowOf(tag).setName("SensorTag");
		// Delivers the scan result to the one callback the service registered, at RSSI -60 with an
		// empty scan record.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(tag, -60, new byte[0]);
		gatt = shadowOf(tag).getBluetoothGatts().get(0);
		// Services are added before the connection is reported, so the discovery the app starts
		// will find them. Without oad, only the keys and device information services exist.
		gattService(ST_KEYS_SERVICE, ST_KEYS_DATA);
		gattService(UUID_DEVINFO_SERV, UUID_DEVINFO_FWREV);
		if (oad) {
			gattService(OAD_SERVICE_UUID, OAD_IMAGE_IDENTIFY, OAD_IMAGE_BLOCK);
			gattService(CC_SERVICE_UUID, CC_REQUEST_PARAMS);
		}
		shadowOf(gatt).notifyConnection(tag.getAddress());
		// From here the tag records each write and acknowledges it, holding one back if asked
		final BluetoothGattCallback toApp = shadowOf(gatt).getGattCallback();
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				// The characteristic object is the same for every write to it, so the clone keeps
				// this write's bytes.
				written.add(c.getValue().clone());
				// Blocks the delivering thread inside the callback, so the app receives no
				// acknowledgment for this write until ack.release().
				if (written.size() == holdAt)
					ack.acquireUninterruptibly();
				toApp.onCharacteristicWrite(g, c, status);
			}

			// Descriptor writes are forwarded without recording, so written holds characteristic
			// writes only.
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				toApp.onDescriptorWrite(g, d, status);
			}
		});
		// Runs the tasks already due, such as service discovery and notification setup, before the
		// activity opens.
		idleFor(0);
		return Robolectric.buildActivity(FwUpdateActivity.class, new Intent(app, FwUpdateActivity.class)).setup().get();
	}

	private void gattService(UUID uuid, UUID... characteristics) {
		BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (UUID c : characteristics) {
			// Each characteristic can be read, written and notified, and gets a configuration
			// descriptor. allowCharacteristicNotification lets the shadow accept notification
			// requests for it.
			BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(c, BluetoothGattCharacteristic.PROPERTY_READ
					| BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
			ch.addDescriptor(new BluetoothGattDescriptor(CONFIG_DESCRIPTOR, 0));
			s.addCharacteristic(ch);
			shadowOf(gatt).allowCharacteristicNotification(ch);
		}
		// Makes the service visible to the app's service discovery.
		shadowOf(gatt).addDiscoverableService(s);
	}
}
