// Stand-in for Google Play services' LocationClient: hands location updates on to the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Play services, connect() marks the client connected at once and never calls the failure
 * listener it is given. Each listener is wrapped in a platform listener that asks for GPS and
 * network updates on high accuracy, or network updates otherwise.
 */
public class LocationClient {

	private final LocationManager manager;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();
	private boolean connected;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	public void connect() {
		connected = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (connected) {
					callbacks.onConnected(null);
				}
			}
		});
	}

	public boolean isConnected() {
		return connected;
	}

	public void disconnect() {
		for (android.location.LocationListener f : forwarders.values()) {
			manager.removeUpdates(f);
		}
		forwarders.clear();
		connected = false;
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(listener);
		android.location.LocationListener forwarder = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		forwarders.put(listener, forwarder);
		String[] providers = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
				? new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }
				: new String[] { LocationManager.NETWORK_PROVIDER };
		for (String provider : providers) {
			if (manager.getAllProviders().contains(provider) && manager.isProviderEnabled(provider)) {
				try {
					manager.requestLocationUpdates(provider, request.getInterval(), 0, forwarder,
							Looper.getMainLooper());
				} catch (IllegalArgumentException e) {
					// the provider is not on this device
				}
			}
		}
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener forwarder = forwarders.remove(listener);
		if (forwarder != null) {
			manager.removeUpdates(forwarder);
		}
	}
}
