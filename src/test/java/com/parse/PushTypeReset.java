package com.parse;

/** Lets Parse decide its push type again, once the test has installed the device's Google services. */
public class PushTypeReset {
	public static void reset() {
		ManifestInfo.setPushType(null);
	}
}
