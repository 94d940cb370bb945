// Stand-in for Google Play services' Plus Person: the signed-in account's profile.
package com.google.android.gms.plus.model.people;

public class Person {

	public static class Image {
		// A device account carries no picture.
		public String getUrl() {
			return null;
		}
	}

	private final String displayName;
	private final Image image = new Image();

	public Person(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Image getImage() {
		return image;
	}

	// A device account carries no about-me text.
	public String getAboutMe() {
		return null;
	}
}
