/*
 * Handles a broadcast carrying an int "alarm_id" extra. Id 0 asks MyService to start the alarm
 * audio, and id 1 plays the flip sound once through a MediaPlayer kept in a static field. A
 * missing extra reads as -1, which, like any other id, does nothing.
 */
package com.zallavia.alert_project;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Holds the player of the latest id 1 alarm; each such alarm replaces it with a newly created
     * instance.
     */
    public static MediaPlayer mediaPlayer;
    @Override
    public void onReceive(Context context, Intent intent) {

        int num_alarm = intent.getIntExtra("alarm_id", -1);

        switch (num_alarm) {
            case 0:
                // Ask the service to start the alarm audio
                Intent startAudioIntent = new Intent(context, MyService.class);
                startAudioIntent.putExtra("_START_AUDIO","yes");
                context.startService(startAudioIntent);
                Log.d(null,"Alarm_0 is triggered");
                break;
            case 1:
                // play the audio for alarm 1
                mediaPlayer = MediaPlayer.create(context, R.raw.flip) ;
                Log.d(null,"The halftime audio is prepared");
                mediaPlayer.setLooping(false);
                mediaPlayer.start();
                Log.d(null,"The halftime mediaPlayer is started");

                break;
            case -1:
                // Invalid alarm ID
                break;
            default:
                break;
        }
    }
}
