/*
 * Callback interface that ShakeDetectActivity calls once for each detected shake.
 */
package com.tormevia.whistle.activities;

public interface ShakeDetectActivityListener {
	void shakeDetected();
}
