/*
 * Shows the device's current location on the My Location page and saves each new fix. When the
 * view is created, it subscribes to GPS and network updates where those providers exist and shows
 * the newer of their last known fixes. Each update then refreshes the text and writes latitude,
 * longitude and the save time to the private preferences file named SharedPreferences. Updates are
 * removed when the view is destroyed.
 */
package com.tormevia.whistle.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormevia.whistle.R;

import java.util.List;

/* The "My Location" page: follows the device's location and keeps the last fix in the prefs */
public class HomeFragment extends Fragment implements LocationListener {

	private static final String TAG = "HomeFragment";
	/**
	 * Both limits are passed to requestLocationUpdates: at least 10000 ms between updates and 10 m
	 * of movement.
	 */
	private static final long MIN_TIME = 10000;
	private static final float MIN_DISTANCE = 10;

	private LocationManager locationManager;
	private TextView tvLocation;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.home_fragment, container, false);
		tvLocation = (TextView) v.findViewById(R.id.tvHomeLocation);
		tvLocation.setText("Waiting for location...");

		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = locationManager.getAllProviders();
		Location last = null;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (providers.contains(provider)) {
				locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
				Location known = locationManager.getLastKnownLocation(provider);
				// Compares fix times so the newest fix wins: a network fix from a minute ago beats
				// a GPS fix from an hour ago.
				if (known != null && (last == null || known.getTime() > last.getTime())) {
					last = known;
				}
			}
		}
		if (last != null) {
			showLocation(last);
		}
		return v;
	}

	@Override
	public void onDestroyView() {
		// Without this, the manager would keep calling this listener after tvLocation's view is
		// gone.
		locationManager.removeUpdates(this);
		super.onDestroyView();
	}

	private void showLocation(Location location) {
		tvLocation.setText("Latitude: " + location.getLatitude() + "\nLongitude: " + location.getLongitude());
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "Location: " + location.getLatitude() + ", " + location.getLongitude());
		showLocation(location);
		SharedPreferences.Editor editor = getActivity().getSharedPreferences(
				"SharedPreferences", Context.MODE_PRIVATE).edit();
		// Coordinates are stored as strings, and the stored time is the wall-clock time of saving,
		// not the fix time; apply writes asynchronously.
		editor.putString("Latitude", String.valueOf(location.getLatitude()));
		editor.putString("Longitude", String.valueOf(location.getLongitude()));
		editor.putLong("LatLongUpdateTime", System.currentTimeMillis());
		editor.apply();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
