/*
 * Plays or stops the panic alarm on request. A start action (START_ALARM or "PanicAlarmStart")
 * either plays a looping sound at full music volume, after asking music players to pause, or
 * vibrates in a repeating pattern, depending on MainActivity.soundalarmbool. A stop action cancels
 * the alert notification with id 10, then releases the player or cancels vibration, choosing by
 * the same flag as read at stop time.
 */
package com.tormevia.whistle.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import com.tormevia.whistle.R;
import com.tormevia.whistle.activities.MainActivity;

/**
 * This class handles START_ALARM and STOP_ALARM requests
 */
public class PanicAlarmReceiver extends BroadcastReceiver {

    private final String TAG = getClass().getSimpleName();
    public static final String START_ALARM = "com.tormevia.whistle.receivers.START_ALARM";
    public static final String STOP_ALARM = "com.tormevia.whistle.receivers.STOP_ALARM";
    /**
     * Static, so a stop handled by another receiver instance can still release the player started
     * earlier.
     */
    static MediaPlayer mMediaPlayer;
    private Vibrator mVibrator;
    /**
     * Vibration timings in ms: wait 0, vibrate 200, pause 100, vibrate 300, pause 400, giving a
     * 1000 ms cycle that repeats from index 0.
     */
    private long[] pattern = {0, 200, 100, 300, 400};

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(START_ALARM) || action.equals("PanicAlarmStart")) {
            //Sound or vibrate the alarm if the start request is received
            if(MainActivity.soundalarmbool)
            {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if(audioManager.isMusicActive())
                {
                    // Broadcasts a pause command to the music service so the alarm does not play
                    // over running music.
                    Intent i = new Intent("com.android.music.musicservicecommand");
                    i.putExtra("command", "pause");
                    context.sendBroadcast(i);
                }
                // Raises the music stream to its maximum, with no UI flags; the MediaPlayer sound
                // plays on that stream by default.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                // Releases the player from an earlier start so repeated starts do not stack
                // sounds.
                if (mMediaPlayer != null)
                    mMediaPlayer.release();
                mMediaPlayer = MediaPlayer.create(context.getApplicationContext(), R.raw.panic_3_15sec);
                mMediaPlayer.start();
                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Returning false leaves the error unhandled, so MediaPlayer goes on to
                        // call its completion listener.
                        return false;
                    }
                });
                // Looping keeps the sound going until STOP_ALARM releases the player.
                mMediaPlayer.setLooping(true);
            }
            else {
                mVibrator = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
                // Repeat index 0 loops the pattern until cancel() is called.
                mVibrator.vibrate(pattern, 0);
            }

        } else if (action.equals(STOP_ALARM) || action.equals("PanicAlarmStop")) {
            //Stop the alarm if the stop request is received
            ((NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE)).cancel(10);
            if(MainActivity.soundalarmbool)
            {
                if (mMediaPlayer != null)
                    mMediaPlayer.release();
            }
            else {
                // A new receiver instance may handle the stop request
                if (mVibrator == null)
                    mVibrator = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
                mVibrator.cancel();
            }
        } else {
            Log.i(TAG, "Caught an unexpected request - " + action);
        }
    }
}
