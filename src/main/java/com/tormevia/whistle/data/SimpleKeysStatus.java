/*
 * Enumerates every on/off pairing of two two-state values.
 */
package com.tormevia.whistle.data;

public enum SimpleKeysStatus {
    OFF_OFF, OFF_ON, ON_OFF, ON_ON
}
