/*
 * Runs as a started service that streams the device's location to the app as a local broadcast
 * with the action LOCATION_UPDATE. The first start registers a LocationServiceReceiver for that
 * action and connects a Play Services LocationClient. Once connected, the client is asked for
 * high-accuracy updates. A cached position from SharedPreferences is broadcast at once if it is
 * under five minutes old, and every later fix goes out on the same reused intent. Starting the
 * service while it runs stops it instead.
 */
package com.tormevia.whistle.services;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.tormevia.whistle.WhistleApplication;
import com.tormevia.whistle.receivers.LocationServiceReceiver;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.Date;

public class LocationListenerService extends Service implements
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener{

	// Milliseconds per second
	private static final int MILLISECONDS_PER_SECOND = 1000;
	// Update frequency in seconds
	public static final int UPDATE_INTERVAL_IN_SECONDS = 30;
	// Update frequency in milliseconds
	private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
	// The fastest update frequency, in seconds
	private static final int FASTEST_INTERVAL_IN_SECONDS = 10;
	// A fast frequency ceiling in milliseconds
	private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;
	// Holds accuracy and frequency parameters for location updates
	LocationRequest mLocationRequest;
	// Stores the current instantiation of the location client in this object
	LocationClient mLocationClient;
	/**
	 * Local-broadcast action for both the cached and the live positions; only receivers registered
	 * through LocalBroadcastManager in this process see it.
	 */
	public static final String BROADCAST_ACTION = "LOCATION_UPDATE";
	/**
	 * Toggle read by onStartCommand. False means the next start begins tracking; true means the
	 * next start stops the service.
	 */
	private boolean isLocationServiceRunning = false;
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	private static final String TAG = "LocationListenerService";
	private SharedPreferences prefs;
	/**
	 * One intent reused for every broadcast; each send overwrites the latitude and longitude
	 * extras left by the previous one.
	 */
	private Intent bIntent;
	private LocationServiceReceiver receiver;

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// Updates are removed only while the client is connected. Disconnecting, unregistering the
		// receiver and resetting both static flags run either way.
		if (mLocationClient.isConnected()) {
			Log.d(TAG, "removedUpdates");
			mLocationClient.removeLocationUpdates(this);	
		}
		mLocationClient.disconnect();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		WhistleApplication.first = true;
		LocationServiceReceiver.request = true;


	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStart");
		 // Example: a first start runs onStartStartCmd and sets the flag. A second start calls
		 // onStartStopCmd, which stops the service and so leads to onDestroy. START_NOT_STICKY
		 // means Android does not recreate the service after killing it.
		 if (isLocationServiceRunning == false) {
			Log.d(TAG, "LocationListenerService is not active");
			onStartStartCmd();
		} else {
			Log.d(TAG, "LocationListenerService is active");
			onStartStopCmd();
		}
		return START_NOT_STICKY;
	}

	private void onStartStopCmd() {
		Log.d(TAG, "onStart Stop");
		isLocationServiceRunning = false;
		stopSelf();
	}

	/**
	 * Reports whether any running service has the given class name, by scanning the full list
	 * ActivityManager returns.
	 */
	private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private void onStartStartCmd() {
		Log.d(TAG, "onStartStart Start");
		bIntent = new Intent(BROADCAST_ACTION);
		receiver = new LocationServiceReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BROADCAST_ACTION);
		// The receiver is registered before anything is sent, so the cached position broadcast at
		// the end of this method already reaches it.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		isLocationServiceRunning = true;

		mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setInterval(UPDATE_INTERVAL);
		mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

		// connect() is asynchronous, so updates are requested in onConnected rather than here.
		mLocationClient = new LocationClient(this, this, this);

		mLocationClient.connect();
		prefs = getSharedPreferences( "SharedPreferences", Context.MODE_PRIVATE);
		Long locationExpire = 0L;
		Date date = new Date(System.currentTimeMillis());
		Long newDate = date.getTime();
		Double latVal = 0.0;
		Double lonVal = 0.0;
		String tempLat = prefs.getString("Latitude", "");
		String tempLon = prefs.getString("Longitude","" );
		// With no latitude stored, both values stay 0.0 and the cached broadcast below is skipped.
		// A stored latitude of exactly 0.0 is skipped the same way.
		if (!"".equals(tempLat)) {
			latVal = Double.parseDouble(tempLat);
			lonVal = Double.parseDouble(tempLon);
		}
		int normalTrigger = (5*60*1000);
		locationExpire = prefs.getLong("LatLongUpdateTime", 0);
		// A cached fix stays usable for 5*60*1000 = 300000 ms after LatLongUpdateTime. A stored
		// time of 1000000 gives an expiry of 1300000, so a start at 1200000 broadcasts the fix and
		// one at 1400000 does not. A missing time reads as 0, which makes any current clock exceed
		// the expiry.
		locationExpire = normalTrigger + locationExpire;
		if (latVal != 0.0 && newDate < locationExpire) {
			bIntent.putExtra("latitude", latVal);
			bIntent.putExtra("longitude", lonVal);
			LocalBroadcastManager.getInstance(this).sendBroadcast(bIntent);
			Log.d("test", "sent");
		}
		Log.d(TAG, "onStartStart Stop");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onConnected(Bundle dataBundle) {
		Log.d(TAG, "onConnected");
		// Uses the 30000 ms interval and 10000 ms fastest interval set in onStartStartCmd, with
		// this service as the listener.
		mLocationClient.requestLocationUpdates(mLocationRequest,this);
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "locationChanged");
		// Each new fix goes to the receiver registered in onStartStartCmd.
		bIntent.putExtra("latitude", location.getLatitude());
		bIntent.putExtra("longitude", location.getLongitude());
		LocalBroadcastManager.getInstance(this).sendBroadcast(bIntent);
	}

	/**
	 * Wraps a dialog handed in through setDialog so it can be shown as a DialogFragment. If
	 * setDialog was never called, onCreateDialog returns null.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		// Global field to contain the error dialog
		private Dialog mDialog = null;

		public void setDialog(Dialog dialog) {
			mDialog = dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return mDialog;
		}

	}


}
