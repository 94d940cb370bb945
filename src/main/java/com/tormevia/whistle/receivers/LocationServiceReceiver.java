/*
 * Handles LOCATION_UPDATE broadcasts, turning each position into remote tracking data and alerts
 * to the user's emergency contacts. With a network, the first update (while
 * WhistleApplication.first is true) sends a ping push to the contacts and creates a Firebase path
 * for this session. Every online update is then appended under that path and re-broadcast as
 * DISPLAY_TRACKING_DATA. The first ping callback schedules sendFilteredNotification, which pushes
 * the real alert, records AlertsList entries and marks the contacts inactive; Parse query or push
 * failures fall back to texting the contacts stored in "MyPrefs". Without a network, the first
 * update texts those contacts directly, and every SMS path reads the lat and lon fields.
 */
package com.tormevia.whistle.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.telephony.SmsManager;
import android.util.Log;

import com.tormevia.whistle.R;
import com.tormevia.whistle.WhistleApplication;
import com.tormevia.whistle.data.TrackLocation;
import com.firebase.client.Firebase;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SendCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationServiceReceiver extends BroadcastReceiver {

    /**
     * Wait of 10000 ms (10 s) between the first ping callback and the alert query.
     */
    private final static long PING_DELAY = 10000;
    /**
     * Static, so it gates across receiver instances: once the first online update or the offline
     * SMS clears it, the offline branch of onReceive sends no more texts, and nothing in this
     * class sets it back to true.
     */
    public static boolean request=true;
    public static final String FIREBASE_URL = "https://sos-tracker.firebaseio.example/";
    SharedPreferences prefs;
    List<ParseObject> ResetObjects = new ArrayList<>();
    /**
     * Reused for every update; its lat and lon extras are overwritten each time.
     */
    private Intent dispIntent = new Intent("DISPLAY_TRACKING_DATA");
    private Firebase ref = new Firebase(WhistleApplication.firebaseUrl);
    /**
     * Null until initializeUserRef runs; trackLocation depends on it, which is why onReceive sets
     * it up before the first trackLocation call.
     */
    private Firebase userRef;
    /**
     * Latest coordinates. SMS texts built later in callbacks use whatever values these hold when
     * the callback runs, not the position at the time the request was made.
     */
    private double lat;
    private double lon;
    private boolean alertScheduled; // the alert goes to all contacts after the first ping, sent or failed
    private boolean smsSent; // a failed alert texts all contacts, once

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("LOCATION_UPDATE")) {
            // Missing extras default to 0, so such an update is tracked and texted as 0,0.
            lat = intent.getDoubleExtra("latitude", 0);
            lon = intent.getDoubleExtra("longitude", 0);
            Log.i("TEST", "Track :" + lat + "," + lon);
            if (WhistleApplication.isNetworkAvailable(context)) {
                if (WhistleApplication.first) {
                    // Clearing request here stops a later offline update from also texting
                    // contacts, since alerting has already started online.
                    request=false;
                    Log.d("test", "Internet ON, Parse Changes");
                    // One Date is shared, so the Firebase path name and the AlertsList entries
                    // created later carry the same timestamp.
                    final Date date = new Date();
                    sendPushNotifications(date, context);
                    initializeUserRef(date);
                    // Cleared only after both calls, so session setup runs once; later updates go
                    // straight to trackLocation.
                    WhistleApplication.first = false;
                }
                trackLocation(lat, lon);
                dispIntent.putExtra("lat", lat);
                dispIntent.putExtra("lon", lon);
                // Lets the UI show each tracked point.
                context.sendBroadcast(dispIntent);
            }else if (request){
                request=false;
                Log.i("nTest", "1");
                android.support.v4.app.NotificationCompat.Builder builder1 = new android.support.v4.app.NotificationCompat.Builder(context);
                builder1.setContentTitle("Whistle SOS");
                builder1.setContentText("Your friends have been alerted by SMS.");
                builder1.setSmallIcon(R.drawable.icon_small);
                builder1.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_small));

                Notification notification = builder1.build();
                notification.defaults = Notification.DEFAULT_ALL;
                notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                // Id 10 is shared by every alert notification here, so each one replaces the
                // previous one; PanicAlarmReceiver cancels id 10 when the alarm stops.
                notificationManager.notify(10, notification);
                prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                // Contacts are stored as a count under "contactsNumber" plus numbers under
                // "contactNumber_0" up to the count minus one. With a count of 3 the loop reads
                // indexes 0, 1 and 2; with 0 it sends nothing.
                int size = prefs.getInt("contactsNumber", 0);
                SmsManager sms = SmsManager.getDefault();
                for (int i = 0; i < size; i++) {
                    // The message embeds the current lat and lon as a maps query.
                    sms.sendTextMessage(prefs.getString("contactNumber_" + i, null), null, "I'm in danger. Location: maps.google.com/maps?q=" + lat + "," + lon + " via Whistle SOS App - http://sos-app.example/get", null, null);
                }
            }
        }
    }

    /**
     * Sets isActive to false on every Contacts row of the current user and saves them in the
     * background; a failed or empty query changes nothing.
     */
    private void inValidateContacts(Context context) {
        ParseQuery<ParseObject> emg_query = ParseQuery.getQuery("Contacts");
        emg_query.whereEqualTo("userName", ParseUser.getCurrentUser().getUsername());
        emg_query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null && objects.size() != 0) {

                    for (int i = 0; i < objects.size(); i++) {
                        objects.get(i).put("isActive", false);
                    }
                    ParseObject.saveAllInBackground(objects);
                }
            }
        });

    }

    public void initializeUserRef(Date date) {
        // The path becomes Tracking/<phone>-<stamp>, where the stamp is twelve digits running from
        // a two-digit year down to seconds, so each alarm session gets its own node.
        SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
        userRef = ref.child("Tracking/" + ParseUser.getCurrentUser().getString("phone") + "-" + df.format(date));
    }

    public void trackLocation(double lat, double lon) {
        // push() adds a child with a generated, time-ordered key, so points accumulate in arrival
        // order instead of overwriting each other.
        Firebase locRef = userRef.push();
        locRef.setValue(new TrackLocation(lat, lon, new Date(System.currentTimeMillis())));
    }

    /**
     * Finds the user's contacts and sends a PING_STATUS push to each contact's "Alerts"
     * installations. The first send callback schedules the real alert, and a failed contacts query
     * texts all stored contacts instead. With no contacts, no push is sent, so no callback fires
     * and sendFilteredNotification is never scheduled.
     */
    public void sendPushNotifications(final Date date, final Context context) {

        ParseQuery<ParseObject> emg_query = ParseQuery.getQuery("Contacts");
        emg_query.whereEqualTo("userName", ParseUser.getCurrentUser().getUsername());
        emg_query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    for (ParseObject obj : objects) {
                        ParseQuery<ParseInstallation> pingQuery = ParseInstallation.getQuery();
                        // Installations are matched by a device_id equal to the contact's phone
                        // number, limited to those subscribed to the "Alerts" channel.
                        pingQuery.whereEqualTo("device_id", obj.getString("contactNumber"));
                        pingQuery.whereEqualTo("channels", "Alerts");
                        // Send push notification to query
                        ParsePush pingPush = new ParsePush();
                        JSONObject data = null;
                        try {
                            // The ping payload carries only a header and an action string for the
                            // receiving app.
                            data = new JSONObject("{\"header\": \"PING_STATUS\", \"action\": \"com.tormevia.whistle.PING_STATUS\"}");
                            pingPush.setQuery(pingQuery); // Set our Installation query
                            pingPush.setData(data);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        pingPush.sendInBackground(new SendCallback() {

                            @Override
                            public void done(ParseException e) {
                                // Each contact's push calls back here, and only the first callback
                                // arranges the delayed alert.
                                if (!alertScheduled) {
                                    alertScheduled = true;
                                    // A Handler created here is bound to the looper of the thread
                                    // running this callback and runs the alert PING_DELAY (10 s)
                                    // later.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendFilteredNotification(date, context);
                                        }
                                    }, PING_DELAY);
                                }
                            }
                        });
                    }
                } else {
                    // The contacts query failed, so every stored contact is texted instead.
                    sendSmsToAll(context);
                }
            }
        });
    }

    /**
     * Texts every stored contact, but shows the notification only when there was at least one,
     * unlike the offline branch in onReceive, which notifies regardless.
     */
    private void sendSmsToAll(Context context) {

        prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        int size = prefs.getInt("contactsNumber", 0);
        SmsManager sms = SmsManager.getDefault();
        for (int i = 0; i < size; i++) {
            sms.sendTextMessage(prefs.getString("contactNumber_" + i, null), null, "I'm in danger. Location: maps.google.com/maps?q=" + lat + "," + lon + " via Whistle SOS App - http://sos-app.example/get", null, null);
        }
        if (size > 0) {
            Log.i("nTest", "2");
            android.support.v4.app.NotificationCompat.Builder builder1 = new android.support.v4.app.NotificationCompat.Builder(context);
            builder1.setContentTitle("Whistle SOS");
            builder1.setContentText("Your friends have been alerted by SMS.");
            builder1.setSmallIcon(R.drawable.icon_small);
            builder1.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_small));

            Notification notification = builder1.build();
            notification.defaults = Notification.DEFAULT_ALL;
            notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
            notificationManager.notify(10, notification);
        }
    }


    /**
     * For each of the user's contacts, looks up a matching user by phone (only logged), pushes the
     * "<name> is in trouble." alert to the contact's installations and saves an AlertsList record.
     * After the loop all contacts are marked inactive; if the contacts query fails, they are
     * marked inactive and texted.
     */
    private void sendFilteredNotification(final Date date, final Context context) {
        ParseQuery<ParseObject> emg_query = ParseQuery.getQuery("Contacts");
        emg_query.whereEqualTo("userName", ParseUser.getCurrentUser().getUsername());
        emg_query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    for (final ParseObject obj : objects) {
                        final String number = obj.getString("contactNumber");
                        // isActive is read from the already fetched row, before inValidateContacts
                        // sets it to false.
                        final boolean appActiveFlag = obj.getBoolean("isActive");
                        ParseQuery<ParseUser> queryd = ParseUser.getQuery();
                        queryd.whereEqualTo("phone", number);
                        queryd.findInBackground(new FindCallback<ParseUser>() {
                            @Override
                            public void done(List<ParseUser> list, ParseException e) {
                                // This lookup only logs why a contact might need an SMS; it sends
                                // nothing.
                                if (e == null && list != null) {
                                    if (list.size() == 0) {

                                        Log.d("AlertCheck", "SMS no USER");
                                    } else if (!appActiveFlag) {
                                        Log.d("AlertCheck", "SMS app not active");
                                    }

                                }
                            }
                        });

                        // Create a new ParseQuery for ParseInstallation
                        ParseQuery<ParseInstallation> query2 = ParseInstallation.getQuery();
                        // Set the query to get Installations associated to the phone of the contact
                        query2.whereEqualTo("device_id",
                                obj.getString("contactNumber"));
                        // Same installation filter as the ping: device_id equal to the contact
                        // number and subscribed to "Alerts".
                        query2.whereEqualTo("channels", "Alerts");
                        // Send push notification to query
                        ParsePush push = new ParsePush();
                        JSONObject data = null;
                        // The header reads as the user's name followed by " is in trouble.".
                        String messagepush = ParseUser.getCurrentUser().getString("name");
                        messagepush += " is in trouble.";
                        try {
                            data = new JSONObject();
                            data.put("header", messagepush);
                            data.put("action", "com.tormevia.whistle.UPDATE_STATUS");
                            push.setQuery(query2); // Set our Installation query
                            push.setData(data);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        // Each contact's send result is handled separately: a success shows the
                        // cancellable notification, and the first failure texts everyone.
                        push.sendInBackground(new SendCallback() {

                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    Log.i("nTest", "3");
                                    android.support.v4.app.NotificationCompat.Builder builder1 = new android.support.v4.app.NotificationCompat.Builder(context);
                                    builder1.setContentTitle("Whistle SOS");
                                    builder1.setContentText("Your friends have been alerted.");
                                    builder1.setSmallIcon(R.drawable.icon_small);
                                    builder1.setPriority(Notification.PRIORITY_HIGH);
                                    builder1.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_small));
                                    Intent alarmIntent = new Intent(PanicAlarmReceiver.STOP_ALARM);
                                    // The action broadcasts STOP_ALARM so the alarm can be stopped
                                    // from the notification; FLAG_CANCEL_CURRENT replaces any
                                    // earlier pending intent with request code 0.
                                    builder1.addAction(R.drawable.ic_cancel, "Cancel Alarm",
                                            PendingIntent.getBroadcast(context, 0,
                                                    alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT));

                                    Notification notification = builder1.build();
                                    notification.defaults = Notification.DEFAULT_ALL;
                                    notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
                                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                                    notificationManager.notify(10, notification);
                                } else if (!smsSent) {
                                    smsSent = true;
                                    prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                                    int size = prefs.getInt("contactsNumber", 0);
                                    SmsManager sms = SmsManager.getDefault();
                                    for (int i = 0; i < size; i++) {
                                        sms.sendTextMessage(prefs.getString("contactNumber_" + i, null), null, "I'm in danger. Location: maps.google.com/maps?q=" + lat + "," + lon + " via Whistle SOS App - http://sos-app.example/get", null, null);
                                    }
                                    if (size > 0) {
                                        Log.i("nTest", "4");
                                        android.support.v4.app.NotificationCompat.Builder builder1 = new android.support.v4.app.NotificationCompat.Builder(context);
                                        builder1.setContentTitle("Whistle SOS");
                                        builder1.setContentText("Your friends have been alerted by SMS.");
                                        builder1.setSmallIcon(R.drawable.icon_small);
                                        builder1.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_small));


                                        Notification notification = builder1.build();
                                        notification.defaults = Notification.DEFAULT_ALL;
                                        notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
                                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                                        notificationManager.notify(10, notification);
                                    }
                                }
                            }
                        });

                        // An AlertsList record is saved for every contact regardless of the push
                        // outcome, marked as not responded and stamped with the session date.
                        ParseObject push1 = new ParseObject("AlertsList");
                        push1.put("userObjectId", ParseUser.getCurrentUser().getObjectId());
                        push1.put("fromName", ParseUser.getCurrentUser().getString("name"));
                        push1.put("fromNum", ParseUser.getCurrentUser().getString("phone"));
                        push1.put("toNum", obj.getString("contactNumber"));
                        push1.put("request", "Panic");
                        push1.put("date", date);
                        push1.put("responded", false);
                        ParseFile prof = ParseUser.getCurrentUser().getParseFile("profilepic");
                        // imgUrl is only set when the user has a profile picture.
                        if (prof != null)
                            push1.put("imgUrl", prof.getUrl());
                        push1.saveInBackground();
                    }
                    // Runs once, after the loop has read each row's isActive value.
                    inValidateContacts(context);

                } else {
                    inValidateContacts(context);
                    sendSmsToAll(context);
                }
            }
        });
    }

}
