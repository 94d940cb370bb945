// Stand-in for Google Play services' MarkerOptions: what a marker added to a GoogleMap shows.
package com.google.android.gms.maps.model;

/**
 * Holds a marker's title, position, icon and snippet, each null until set, for Marker to read
 * back.
 */
public final class MarkerOptions {

	private String title;
	private LatLng position;
	private BitmapDescriptor icon;
	private String snippet;

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public String getSnippet() {
		return snippet;
	}
}
