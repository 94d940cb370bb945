/*
 * A Robolectric test follows a user whose stored phone is the placeholder "00000". After sign-in,
 * MainActivity sends this user to PictureChooserActivity with the phone field empty and the name
 * filled in. The test then answers the ACTION_PICK request with an in-memory PNG, enters a name
 * and a phone, and saves. Finally it checks that the activity returns to MainActivity, that the
 * _User row holds the new phone, name and picture, and that the current installation now carries
 * the phone as device_id.
 */
package com.tormevia.whistle.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.tormevia.whistle.AppTest;
import com.tormevia.whistle.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PictureChooserActivityTest extends AppTest {

	@Test
	public void userWithoutAPhoneSetsPicturePhoneAndName() throws Exception {
		String phone = newPhone(), email = phone + "@example.com";
		createUser(email, "secret", "Asha", "00000");
		ParseUser.logIn(email, "secret");
		// Building MainActivity with this user must start the chooser instead of showing the main
		// screen.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(PictureChooserActivity.class.getName(), chooser.getComponent().getClassName());

		PictureChooserActivity activity = Robolectric.buildActivity(PictureChooserActivity.class, chooser).setup().get();
		EditText phoneField = (EditText) activity.findViewById(R.id.etPhoneProfile);
		// The stored "00000" is not shown as a phone.
		assertEquals("", phoneField.getText().toString());
		assertEquals("Asha", ((EditText) activity.findViewById(R.id.etNameProfile)).getText().toString());

		activity.findViewById(R.id.btnChoosePicture).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 40 by 30 bitmap is encoded as PNG in memory to serve as the picked image.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri image = Uri.parse("content://media/external/images/media/7");
		// The supplier builds a new stream on every call, so the image can be opened more than
		// once.
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(image,
				() -> new ByteArrayInputStream(png.toByteArray()));
		// This delivers the pick as onActivityResult with RESULT_OK and the image URI as data.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));

		((EditText) activity.findViewById(R.id.etNameProfile)).setText("Asha Rao");
		phoneField.setText(phone);
		activity.findViewById(R.id.btnSaveProfile).performClick();
		// Saving is asynchronous, and the activity finishes only afterwards.
		idleUntil("the main screen", () -> activity.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		JSONObject user = find("_User", new JSONObject().put("username", email)).get(0);
		assertEquals(phone, user.getString("phone"));
		assertEquals("Asha Rao", user.getString("name"));
		// endsWith allows any prefix that the file store adds to the saved name.
		assertTrue(user.getJSONObject("profilepic").getString("name").endsWith("profilepic.jpeg"));
		assertEquals(phone, ParseInstallation.getCurrentInstallation().getString("device_id"));
	}
}
