/*
 * Checks that signing in and starting MainActivity saves a Parse installation on the server. The
 * saved installation must carry this device's installation id, the user's phone as device_id, and
 * exactly the channels "Alerts" and "Contacts" in that order.
 */
package com.tormevia.whistle;

import com.parse.ParseInstallation;
import com.tormevia.whistle.activities.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class WhistleApplicationTest extends AppTest {

	@Test
	public void installationCarriesDeviceIdAndBothChannels() throws Exception {
		String phone = newPhone();
		signIn("Installed", phone);

		Robolectric.buildActivity(MainActivity.class).setup();
		String id = ParseInstallation.getCurrentInstallation().getInstallationId();
		JSONObject where = new JSONObject().put("installationId", id).put("device_id", phone);
		// The save happens in the background, so the test polls the server. It waits for both
		// channels, so that a record saved before its channels are set is not asserted on.
		idleUntil("the installation on the server", () -> {
			List<JSONObject> found = find("_Installation", where);
			return !found.isEmpty() && found.get(0).getJSONArray("channels").length() == 2;
		});
		List<JSONObject> found = find("_Installation", where);
		// Compares the array's JSON text, so both the channel order and the count must match.
		assertEquals("[\"Alerts\",\"Contacts\"]", found.get(0).getJSONArray("channels").toString());
	}
}
