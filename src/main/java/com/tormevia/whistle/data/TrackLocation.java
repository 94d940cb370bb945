package com.tormevia.whistle.data;

import java.util.Date;

/**
 * One tracked position as stored in Firebase under Tracking/<phone>-<date>.
 */
public class TrackLocation {

	private double lat;
	private double lon;
	private Date date;

	// Firebase needs the no-argument form to read a position back
	public TrackLocation() {
	}

	public TrackLocation(double lat, double lon, Date date) {
		this.lat = lat;
		this.lon = lon;
		this.date = date;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public Date getDate() {
		return date;
	}
}
