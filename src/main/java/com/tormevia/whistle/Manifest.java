/*
 * Holds the app's custom permission names as string constants in a nested permission class, so
 * each can be referred to by field.
 */
package com.tormevia.whistle;

@SuppressWarnings("all")
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.tormevia.whistle.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "com.tormevia.whistle.permission.MAPS_RECEIVE";
    public static final String DEVICE_DATA = "com.tormevia.whistle.permission.DEVICE_DATA";
  }
}
