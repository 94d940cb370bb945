/*
 * Turns broadcasts from the device service into the app's own broadcasts and alarm actions.
 * Connection events (detected, connected, disconnected, failure) are re-sent under this class's
 * DEVICE_* actions, with NAME, ADDRESS and STATUS extras. Key-press notifications flip the shared
 * WhistleApplication.isKeyPressed flag. When the stored "appActiveKey" preference is false, the
 * receiver starts or stops the alarm itself; otherwise it forwards the key as a DEVICE_DATA
 * broadcast. Starting the alarm broadcasts PanicAlarmReceiver.START_ALARM and starts
 * LocationListenerService, and stopping reverses both, cancels the shake timer and resets
 * MainActivity.cnt.
 */
package com.tormevia.whistle.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.tormevia.whistle.WhistleApplication;
import com.tormevia.whistle.activities.MainActivity;
import com.tormevia.whistle.data.DeviceDefinitions;
import com.tormevia.whistle.services.LocationListenerService;
import com.tormevia.whistle.services.ShakeDetectService;

/**
 * This class receives device broadcasts and processes the request accordingly
 */
public class EmergencyReceiver extends BroadcastReceiver {

    private final String TAG = getClass().getSimpleName();

    /**
     * Extra keys for the broadcasts this receiver sends: STATUS carries one of the STATE_* values
     * and DATA carries the key string.
     */
    public static final String UUID = "com.tormevia.whistle.receivers.UUID";
    public static final String NAME = "com.tormevia.whistle.receivers.NAME";
    public static final String ADDRESS = "com.tormevia.whistle.receivers.ADDRESS";
    public static final String STATUS = "com.tormevia.whistle.receivers.STATUS";
    public static final String DATA = "com.tormevia.whistle.receivers.DATA";
    /**
     * STATE_UNKNOWN is the fallback when the incoming status extra is missing; connected is 0 and
     * disconnected is 1.
     */
    public static final int STATE_UNKNOWN = -1;
    public static final int STATE_DISCONNECTED = 1;
    public static final int STATE_CONNECTED = 0;
    /**
     * Actions handled directly by onReceive, so other components can start or stop the alarm
     * through this receiver.
     */
    public static final String PANIC_ALARM_START = "com.tormevia.whistle.receivers.PANIC_ALARM_START";
    public static final String PANIC_ALARM_STOP = "com.tormevia.whistle.receivers.PANIC_ALARM_STOP";
    /**
     * Actions this receiver sends back out; each device event keeps its meaning but moves to this
     * receiver's own action names.
     */
    public static final String DEVICE_FAILURE_DISCONNECTED = "com.tormevia.whistle.receivers.DEVICE_FAILURE_DISCONNECTED";
    public static final String DEVICE_DISCONNECTED = "com.tormevia.whistle.receivers.DEVICE_DISCONNECTED";
    public static final String DEVICE_CONNECT = "com.tormevia.whistle.receivers.DEVICE_CONNECT";
    public static final String DEVICE_CONNECTED = "com.tormevia.whistle.receivers.DEVICE_CONNECTED";
    public static final String DEVICE_DATA = "com.tormevia.whistle.receivers.DEVICE_DATA";
    public static final String DEVICE_DETECTED = "com.tormevia.whistle.receivers.DEVICE_DETECTED";
    /**
     * Both are static, but both are reloaded at the start of every onReceive, so they only hold
     * the values read for the latest broadcast.
     */
    private static SharedPreferences sharedPreferences = null;
    private static boolean mIsAppActive = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // With the default of true, key presses are forwarded to the app rather than toggling the
        // alarm here until the preference is written.
        mIsAppActive = sharedPreferences.getBoolean("appActiveKey", true);
        Log.i(TAG, "appActiveKey = " + mIsAppActive);

        String action = intent.getAction();
        if (action.equals("com.tormevia.whistle.services.ACTION_DEVICE_DETECTED")) {
            String name = intent.getStringExtra("com.tormevia.whistle.services.EXTRA_NAME");
            String address = intent.getStringExtra("com.tormevia.whistle.services.EXTRA_ADDRESS");
            // An absent status extra yields STATE_UNKNOWN (-1).
            int status = intent.getIntExtra("com.tormevia.whistle.services.EXTRA_STATUS", STATE_UNKNOWN);
            Log.i(TAG, "name = " + name + ", address = " + address + ", status = " + status);
            // The same three values are re-sent under DEVICE_DETECTED; the other connection
            // branches differ only in the outgoing action.
            updateDeviceInfo(context, DEVICE_DETECTED, name, address, status);
        } else if (action.equals("com.tormevia.whistle.services.ACTION_DEVICE_CONNECTED")) {
            String name = intent.getStringExtra("com.tormevia.whistle.services.EXTRA_NAME");
            String address = intent.getStringExtra("com.tormevia.whistle.services.EXTRA_ADDRESS");
            int status = intent.getIntExtra("com.tormevia.whistle.services.EXTRA_STATUS", STATE_UNKNOWN);
            Log.i(TAG, "name = " + name + ", address = " + address + ", status = " + status);
            updateDeviceInfo(context, DEVICE_CONNECTED, name, address, status);
        } else if (action.equals("com.tormevia.whistle.services.ACTION_DEVICE_DISCONNECTED")) {
            String name = intent.getStringExtra("com.tormevia.whistle.services.EXTRA_NAME");
            String address = intent.getStringExtra("com.tormevia.whistle.services.EXTRA_ADDRESS");
            int status = intent.getIntExtra("com.tormevia.whistle.services.EXTRA_STATUS", STATE_UNKNOWN);
            Log.i(TAG, "name = " + name + ", address = " + address + ", status = " + status);
            updateDeviceInfo(context, DEVICE_DISCONNECTED, name, address, status);
        } else if (action.equals("com.tormevia.whistle.services.ACTION_DEVICE_FAILURE_DISCONNECTED")) {
            String name = intent.getStringExtra("com.tormevia.whistle.services.EXTRA_NAME");
            String address = intent.getStringExtra("com.tormevia.whistle.services.EXTRA_ADDRESS");
            int status = intent.getIntExtra("com.tormevia.whistle.services.EXTRA_STATUS", STATE_UNKNOWN);
            Log.i(TAG, "name = " + name + ", address = " + address + ", status = " + status);
            updateDeviceInfo(context, DEVICE_FAILURE_DISCONNECTED, name, address, status);
        } else if (action.equals("com.tormevia.whistle.services.ACTION_DEVICE_DATA_NOTIFY")) {
            String uuidStr = intent.getStringExtra("com.tormevia.whistle.services.EXTRA_UUID");
            String key = null;
            // Both known characteristics toggle the same static flag, so presses alternate. From
            // false, the first press yields ON_OFF and sets true, and the next yields OFF_ON and
            // sets false. Because the flag lives on WhistleApplication, the alternation carries
            // over between broadcasts.
            if (uuidStr.equals(DeviceDefinitions.ST_KEYS_DATA.toString())) {
                if (!WhistleApplication.isKeyPressed) {
                    key = "ON_OFF";
                    Log.d(TAG, key);
                    WhistleApplication.isKeyPressed = true;
                } else {
                    key = "OFF_ON";
                    Log.d(TAG, key);
                    WhistleApplication.isKeyPressed = false;
                }
            } else if (uuidStr.equals(DeviceDefinitions.KeyPressCharacteristic.toString())) {
                if (!WhistleApplication.isKeyPressed) {
                    key = "ON_OFF";
                    Log.d(TAG, key);
                    WhistleApplication.isKeyPressed = true;
                } else {
                    key = "OFF_ON";
                    Log.d(TAG, key);
                    WhistleApplication.isKeyPressed = false;
                }
            } else {
                // key stays null here, so neither alarm branch below runs, and an active app
                // receives DEVICE_DATA with a null DATA extra.
                Log.e(TAG, "Unknown characteristic: " + uuidStr);
            }
            //toggle the alarm directly when the app is not active, otherwise hand the key press to the app
            if(!mIsAppActive) {
                Log.d(TAG, "App is not active!");
                if ("ON_OFF".equals(key)) {
                    startAlarm(context);
                }else if ("OFF_ON".equals(key)){
                    stopAlarm(context);
                }
            }else {
                Log.d(TAG, "App is active!");
                // Forwards "ON_OFF" or "OFF_ON" under DATA for the app to act on.
                updateDeviceData(context, DEVICE_DATA, key);
            }

        } else if (action.equals(PANIC_ALARM_START)) {
            Log.i(TAG, "PANIC_ALARM_START");
            startAlarm(context);
        } else if (action.equals(PANIC_ALARM_STOP)) {
            Log.i(TAG, "PANIC_ALARM_STOP");
            stopAlarm(context);
        } else {
            Log.i(TAG, "Caught an unexpected request - " + action);
        }
    }

    private void startAlarm(Context context) {
        Log.i(TAG, "startAlarm()");
        // The flag is set before the broadcast is sent, so it already reads true when
        // PanicAlarmReceiver handles START_ALARM.
        WhistleApplication.isPanicAlarmActive = true;
        Intent startSafeIntent = new Intent(PanicAlarmReceiver.START_ALARM);
        context.sendBroadcast(startSafeIntent);
        //Start Location Tracking
        Intent startTracking = new Intent(context, LocationListenerService.class);
        // Location tracking runs alongside the sound or vibration; stopAlarm stops the same
        // service.
        context.startService(startTracking);
    }

    private void stopAlarm(Context context) {
        Log.i(TAG, "stopAlarm()");
        // Clears the flag and asks PanicAlarmReceiver to silence the alarm, then stops the
        // countdown and the tracking.
        WhistleApplication.isPanicAlarmActive = false;
        Intent stopSafeIntent = new Intent(PanicAlarmReceiver.STOP_ALARM);
        context.sendBroadcast(stopSafeIntent);
        //Stop the shake's countdown before it starts the tracking, and Location Tracking
        if (ShakeDetectService.timer != null) {
            ShakeDetectService.timer.cancel();
            ShakeDetectService.timer = null;
        }
        Intent stopTracking = new Intent(context, LocationListenerService.class);
        context.stopService(stopTracking);
        MainActivity.cnt = 0; // the next shake may start the alarm again
    }

    /**
     * The status parameter is the outgoing action string and state is the int sent under STATUS;
     * for example, DEVICE_CONNECTED with state 0 (STATE_CONNECTED) reports a connection.
     */
    private void updateDeviceInfo(Context context, String status, String name, String address, int state) {
        Intent intent = new Intent(status);
        intent.putExtra(NAME, name);
        intent.putExtra(ADDRESS, address);
        intent.putExtra(STATUS, state);
        context.sendBroadcast(intent);
    }

    /**
     * Here status is again the action (DEVICE_DATA), and value is null when the characteristic was
     * not recognised.
     */
    private void updateDeviceData(Context context, String status, String value) {
        Log.e(TAG, "Value: " + value);
        Intent intent = new Intent(status);
        intent.putExtra(DATA, value);
        context.sendBroadcast(intent);
    }
}
