package com.parse;

/**
 * Parse keeps its set-up in statics that outlive one Robolectric test; clearing them lets the next
 * test's WhistleApplication initialize Parse again.
 */
public class ParseTestReset {
	public static void reset() {
		PushRouter.resetInstance();
		Parse.destroy();
		resetPushType();
	}

	/** Lets Parse decide its push type again, e.g. once a test has installed the device's Google services. */
	public static void resetPushType() {
		ManifestInfo.setPushType(null);
	}
}
