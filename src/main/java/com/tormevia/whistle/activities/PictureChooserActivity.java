/*
 * Edits the signed-in Parse user's picture, name and phone. onCreate shows a bundled default
 * image, fills the fields from the user and fetches any stored picture in the background. A
 * picture picked from the gallery replaces it, and the picked flag stops a late-arriving stored
 * picture from overwriting that choice. save validates the fields and uploads the current bitmap
 * as a JPEG ParseFile. It then saves that file with the name and phone on the user, and only after
 * both saves succeed does it store the phone on the installation and return to MainActivity.
 */
package com.tormevia.whistle.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.tormevia.whistle.R;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/* Lets the signed-in user set the profile picture, name and phone */
public class PictureChooserActivity extends FragmentActivity implements View.OnClickListener {

	private static final String TAG = "PictureChooserActivity";
	private static final int PICK_IMAGE = 1;
	private static final int MAX_SIZE = 512;

	private ImageView picture;
	private EditText name;
	private EditText phone;
	private Bitmap bitmap;
	private boolean picked = false;
	private ParseUser user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_chooser);

		picture = (ImageView) findViewById(R.id.ivProfilePicture);
		name = (EditText) findViewById(R.id.etNameProfile);
		phone = (EditText) findViewById(R.id.etPhoneProfile);
		picture.setOnClickListener(this);
		findViewById(R.id.btnChoosePicture).setOnClickListener(this);
		findViewById(R.id.btnSaveProfile).setOnClickListener(this);

		// The user is used without a null check, so this screen expects someone to be signed in.
		user = ParseUser.getCurrentUser();
		// The default image is also kept in bitmap, so save uploads it when neither a stored nor a
		// picked picture has replaced it.
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_profilepic);
		picture.setImageBitmap(bitmap);

		ParseFile profilepic = user.getParseFile("profilepic");
		if (profilepic != null) {
			profilepic.getDataInBackground(new GetDataCallback() {
				public void done(byte[] data, ParseException e) {
					// Skipped once the user has picked a picture, so a slow download cannot
					// replace the new choice; undecodable data keeps the current image.
					if (e == null && data != null && !picked) {
						Bitmap current = BitmapFactory.decodeByteArray(data, 0, data.length);
						if (current != null) {
							bitmap = current;
							picture.setImageBitmap(bitmap);
						}
					} else if (e != null) {
						Log.e(TAG, "Loading profile picture failed: " + e.getMessage());
					}
				}
			});
		}

		if (user.getString("name") != null) {
			name.setText(user.getString("name"));
		}
		String userPhone = user.getString("phone");
		// A stored phone equal to "00000" is not shown, which leaves the field empty for the user
		// to fill.
		if (userPhone != null && !"00000".equals(userPhone)) {
			phone.setText(userPhone);
		}
	}

	@Override
	public void onClick(View v) {
		// The picture itself and the choose button both open the picker.
		if (v.getId() == R.id.btnSaveProfile) {
			save();
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, PICK_IMAGE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			try {
				// Only a successful decode sets picked; a null result or a read error keeps the
				// previous bitmap and flag.
				Bitmap chosen = decodeScaled(data.getData());
				if (chosen != null) {
					picked = true;
					bitmap = chosen;
					picture.setImageBitmap(bitmap);
				} else {
					Toast.makeText(this, "This picture can't be read", Toast.LENGTH_SHORT).show();
				}
			} catch (IOException e) {
				Log.e(TAG, "Reading picture failed: " + e.getMessage());
				Toast.makeText(this, "This picture can't be read", Toast.LENGTH_SHORT).show();
			}
		}
	}

	// Decodes the image, subsampled so that neither side is much larger than MAX_SIZE
	private Bitmap decodeScaled(Uri uri) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only reads the dimensions, without allocating pixels, and the stream is
		// reopened afterwards because that pass consumed it.
		options.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, options);
		in.close();

		int sample = 1;
		// Doubles the sample while both sides would still be at least MAX_SIZE: a 4000 x 3000
		// photo goes 1 to 2 (2000 x 1500) to 4 (1000 x 750), stops because 3000 / 8 < 512, and
		// decodes at 1000 x 750.
		while (options.outWidth / (sample * 2) >= MAX_SIZE && options.outHeight / (sample * 2) >= MAX_SIZE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		in = getContentResolver().openInputStream(uri);
		Bitmap result = BitmapFactory.decodeStream(in, null, options);
		in.close();
		return result;
	}

	private void save() {
		final String fullname = name.getText().toString();
		final String contact_num = phone.getText().toString();

		// Empty fields get their errors set together; the length and digit checks run only when
		// both fields are filled, so exactly 10 digits are required.
		if (fullname.isEmpty() || contact_num.isEmpty()) {
			if (fullname.isEmpty())
				name.setError("Please fill your name");
			if (contact_num.isEmpty())
				phone.setError("Please fill your Contact Number");
			return;
		} else if (contact_num.length() != 10) {
			phone.setError("Phone number should of 10 digits");
			return;
		} else if (!contact_num.matches("[0-9]+")) {
			phone.setError("Invalid phone number");
			return;
		}

		final ProgressDialog progress = new ProgressDialog(this);
		progress.setCancelable(false);
		progress.setMessage("Saving your profile");
		progress.show();

		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		// Compresses whatever bitmap is current, whether default, downloaded or picked, at JPEG
		// quality 50.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, blob);
		final ParseFile pprofilepic = new ParseFile("profilepic.jpeg", blob.toByteArray());
		pprofilepic.saveInBackground(new SaveCallback() {
			public void done(ParseException e) {
				if (e != null) {
					failed(progress, e);
					return;
				}
				// The user is updated only after the file upload has succeeded, so the user never
				// refers to an unsaved file.
				user.put("profilepic", pprofilepic);
				user.put("name", fullname);
				user.put("phone", contact_num);
				user.saveInBackground(new SaveCallback() {
					public void done(ParseException e) {
						if (e != null) {
							failed(progress, e);
							return;
						}
						progress.dismiss();
						ParseInstallation installation = ParseInstallation.getCurrentInstallation();
						// The phone is copied to the installation's device_id; that save runs in
						// the background, after the dialog has already been dismissed.
						installation.put("device_id", contact_num);
						installation.saveInBackground();

						Intent intent = new Intent(PictureChooserActivity.this, MainActivity.class);
						// CLEAR_TOP removes activities above an existing MainActivity in the task,
						// and finish() closes this screen as well.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				});
			}
		});
	}

	/**
	 * Shared by both saves: dismissing the dialog lets the user retry, and the fields keep what
	 * was typed.
	 */
	private void failed(ProgressDialog progress, ParseException e) {
		progress.dismiss();
		Log.e(TAG, "Saving profile failed: " + e.getMessage());
		Toast.makeText(this, "Server Error", Toast.LENGTH_SHORT).show();
	}
}
