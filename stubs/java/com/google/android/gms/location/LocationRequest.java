// Stand-in for Google Play services' LocationRequest: how often, and how precisely, a LocationClient asks for positions.
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private int priority;
	private long interval;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	// The platform LocationManager takes one interval only, so a fastest interval has nothing to set.
	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	public int getPriority() {
		return priority;
	}

	public long getInterval() {
		return interval;
	}
}
