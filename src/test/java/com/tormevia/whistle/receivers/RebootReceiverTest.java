/*
 * Sends BOOT_COMPLETED to a signed-in user who has no emergency contacts. It expects Bluetooth to
 * be switched on, BluetoothService to be started, and notification 123 to ask for contacts and
 * open the Emergency page when tapped.
 */
package com.tormevia.whistle.receivers;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.tormevia.whistle.AppTest;
import com.tormevia.whistle.services.BluetoothService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RebootReceiverTest extends AppTest {

	@Test
	public void bootTurnsBluetoothOnStartsItsServiceAndAsksForContacts() throws Exception {
		String phone = newPhone();
		signIn("Booted", phone);
		Application app = RuntimeEnvironment.getApplication();
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		// Disabled first, so the enabled state asserted later can only come from handling the boot
		// broadcast.
		shadowOf(bluetooth).setEnabled(false);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification appears last, so once it exists the other effects are checked.
		idleUntil("the notification", () -> shadowOf(nm).getNotification(123) != null);

		assertTrue(bluetooth.isEnabled());
		// Reads the next started service, so BluetoothService must be the first service started
		// since the broadcast.
		assertEquals(BluetoothService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Notification n = shadowOf(nm).getNotification(123);
		assertEquals("You have not added any Emergency Contacts yet, add now... ", shadowOf(n).getContentText());
		assertEquals("openEmergencyFragment", shadowOf(n.contentIntent).getSavedIntent().getAction());
	}
}
