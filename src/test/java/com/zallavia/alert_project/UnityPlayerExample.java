package com.zallavia.alert_project;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Stands in for the Unity steak-timer game, which is not rebuilt: it calls Bridge in the order the
 * game's scripts do, once a frame, and prints what the game would read back. AndroidHost plays the
 * device. Run: mvn -q test -Dtest=UnityPlayerExample [-Dseconds=10] [-Dlanguage=1]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerExample {
    private AndroidHost host;
    private MediaPlayer halfTimeSound, finishSound;

    @Test
    public void playTheGame() {
        // Read from system properties, with 10 seconds and language 1 when they are not given.
        int seconds = Integer.getInteger("seconds", 10);
        int language = Integer.getInteger("language", 1);
        host = new AndroidHost();
        Bridge bridge = new Bridge();

        System.out.println("areNotificationsEnabled: " + bridge.areNotificationsEnabled());
        System.out.println("canScheduleExactAlarms: " + bridge.canScheduleExactAlarms());
        Bridge.bindService();
        // The binding is delivered before the length and language are set.
        frame();
        bridge.Set_Initial_Seconds(seconds);
        bridge.Set_Language(language);
        frame();
        Bridge.StartForegroundService();
        frame();
        bridge.Set_Method(1);
        bridge.Set_Doneness(2);
        bridge.Set_Thickness(3);
        bridge.Set_Cut(4);
        bridge.Get_Method();
        bridge.Get_Doneness();
        bridge.Get_Thickness();
        bridge.Get_Cut();
        // The four Get_ answers arrive in this frame and are read below.
        frame();
        System.out.println("method " + Bridge.Update_Method() + ", doneness " + Bridge.Update_Doneness()
                + ", thickness " + Bridge.Update_Thickness() + ", cut " + Bridge.Update_Cut());

        // Two seconds past the finish: Robolectric doubles a looping sound's events on each loop.
        for (int second = 0; second <= seconds + 2; second++) {
            bridge.Get_Service_Status();
            bridge.Get_Seconds();
            frame();
            System.out.println("second " + second + ": status " + Bridge.Update_ServiceStatus() + ", seconds \""
                    + Bridge.Update_Seconds() + "\", notification \"" + host.notificationText() + "\"");
            // Time passes after the print, so each line shows the state at the start of that
            // second. With 10 seconds the loop runs 13 times.
            host.advance(Duration.ofSeconds(1));
        }

        Bridge.StopServiceAndRemoveFromForeground();
        // The frame delivers the stop before the results are read.
        frame();
        System.out.println("after stop: status " + Bridge.Update_ServiceStatus() + ", method " + Bridge.Update_Method()
                + ", alarms left " + host.alarms().size()
                + ", finish sound playing " + (MyService.mediaPlayer != null));
        bridge.showNotificationSettings("MyServiceChannel");
        // Shows the intent that the settings request started, in URI form.
        System.out.println("settings screen: " + shadowOf(host.activity).getNextStartedActivity().toUri(0));
    }

    /** One frame of the game: the device runs what is due, and a sound that has started since is told. */
    private void frame() {
        host.advance(Duration.ZERO);
        // Players are compared by reference, so a new player object counts as a new sound. Nothing
        // is reported while the player stays null.
        if (AlarmReceiver.mediaPlayer != halfTimeSound) {
            halfTimeSound = AlarmReceiver.mediaPlayer;
            System.out.println("half-time sound (flip) started: " + describe(halfTimeSound));
        }
        // A cleared finish sound is not reported as started.
        if (MyService.mediaPlayer != finishSound && MyService.mediaPlayer != null) {
            finishSound = MyService.mediaPlayer;
            System.out.println("finish sound (notification_sound) started: " + describe(finishSound));
        }
    }

    private static String describe(MediaPlayer sound) {
        return shadowOf(sound).getState() + ", looping " + sound.isLooping();
    }
}
