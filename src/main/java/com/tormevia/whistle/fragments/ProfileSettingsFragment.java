/*
 * Shows the signed-in user's name and phone, opens the profile editor, and holds two alarm
 * switches. onCreateView sets each checkbox from the private "MyPrefs" preferences. It then
 * attaches listeners that write every change back to the preferences and copy it into a
 * MainActivity static; a shake change also calls the host's startShakeServiceTask. onResume fills
 * the name and phone fields from the current Parse user each time the page comes back. It relies
 * on the fields set in onCreateView, which runs first in the fragment lifecycle.
 */
package com.tormevia.whistle.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.tormevia.whistle.R;
import com.tormevia.whistle.activities.MainActivity;
import com.tormevia.whistle.activities.PictureChooserActivity;
import com.parse.ParseUser;

/* The "Profile settings" page: the user's name and phone, profile editing and the alarm settings */
public class ProfileSettingsFragment extends Fragment {

	/**
	 * Kept as fields so that onResume, not onCreateView, can refill them and show the latest
	 * values of the current user.
	 */
	private TextView tvName;
	private TextView tvPhone;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.profile_settings_fragment, container, false);
		tvName = (TextView) v.findViewById(R.id.tvProfileName);
		tvPhone = (TextView) v.findViewById(R.id.tvProfilePhone);
		Button editProfile = (Button) v.findViewById(R.id.btnEditProfile);
		CheckBox cbShake = (CheckBox) v.findViewById(R.id.cbShakeAlert);
		CheckBox cbSound = (CheckBox) v.findViewById(R.id.cbSoundAlarm);

		final SharedPreferences prefs = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		// When a key is absent, shake detection defaults to off and the sound alarm to on. The
		// boxes are set before the listeners are attached, so these first values neither rewrite
		// the preferences nor start the shake service.
		cbShake.setChecked(prefs.getBoolean("ShakeDetectKey", false));
		cbSound.setChecked(prefs.getBoolean("SoundAlarmKey", true));

		editProfile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), PictureChooserActivity.class));
			}
		});

		// The cast in this listener assumes the host activity is a MainActivity; any other host
		// throws ClassCastException on the first change.
		cbShake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("ShakeDetectKey", isChecked).apply();
				// Updates the static as well as the preferences, so both hold the same value after
				// each change.
				MainActivity.shakeboxbool = isChecked;
				((MainActivity) getActivity()).startShakeServiceTask();
			}
		});

		cbSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("SoundAlarmKey", isChecked).apply();
				MainActivity.soundalarmbool = isChecked;
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		ParseUser user = ParseUser.getCurrentUser();
		// With no one signed in, both fields keep whatever text the layout gives them.
		if (user != null) {
			tvName.setText(user.getString("name"));
			tvPhone.setText(user.getString("phone"));
		}
	}
}
