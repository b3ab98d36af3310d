package com.zallavia.alert_project;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Test host, not part of the plugin: plays the part of Android that Robolectric does not play by
 * itself. One MyService instance serves bindService, each intent started for it reaches its
 * onStartCommand once, it is destroyed once it has stopped itself, alarms fire as the main
 * looper's clock advances, the two raw sounds are playable, and the user has granted
 * notifications and exact alarms. A plain Activity stands in for the Unity game's activity.
 */
final class AndroidHost {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final ServiceController<MyService> controller = Robolectric.buildService(MyService.class).create();
    final MyService service = controller.get();
    final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    private int startId, boundBefore;
    private boolean destroyed;

    AndroidHost() {
        // Every bindService for MyService gets this one binder, so all bindings reach the service
        // built above.
        application.setComponentNameAndServiceForBindService(
                new ComponentName(activity, MyService.class), service.onBind(null));
        application.setUnbindServiceCallsOnServiceDisconnected(false); // Android calls it only when the service dies
        ShadowAlarmManager.setAutoSchedule(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        application.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        for (int sound : new int[] {R.raw.flip, R.raw.notification_sound}) {
            // Durations are 400 and 1000 ms, with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(sound == R.raw.flip ? 400 : 1000, 0));
        }
        Bridge.receiveUnityActivity(activity);
    }

    /** Lets the given time pass, in steps of at most a second, as the device would. */
    void advance(Duration time) {
        // Duration.ZERO still runs one pass. 2.5 s idles 1, 1 and 0.5 s, and 2 s idles 1, 1 and 0
        // s, so every call ends with a delivery after its last idle.
        for (Duration left = time; !left.isNegative(); left = left.minusSeconds(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(left.compareTo(Duration.ofSeconds(1)) < 0 ? left : Duration.ofSeconds(1));
            deliverStartedIntents();
        }
    }

    private void deliverStartedIntents() {
        // Robolectric also records each bindService as a started intent; a binding starts nothing.
        int bindings = application.getBoundServiceConnections().size();
        // Unbinding lowers the count, so a drop is never taken for new bindings.
        int newBindings = Math.max(0, bindings - boundBefore);
        boundBefore = bindings;
        Intent intent;
        while ((intent = application.getNextStartedService()) != null) {
            // A record without extras counts against the bindings made since the last step. Every
            // other record, and any past that count, reaches onStartCommand.
            if (newBindings > 0 && intent.getExtras() == null) {
                newBindings--;
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
        }
        // Runs what onStartCommand posted within the same step.
        shadowOf(Looper.getMainLooper()).idle();
        // The flag is never cleared, so a host destroys its service at most once.
        if (shadowOf(service).isStoppedBySelf() && !destroyed) {
            destroyed = true;
            controller.destroy();
        }
    }

    /** The text of the timer's notification as the user sees it now, or "" with none shown. */
    String notificationText() {
        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
        // A shown notification without text reads "null", not "".
        return notification == null ? "" : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The alarms that are set now. */
    List<ScheduledAlarm> alarms() {
        return shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /** Ends the binding and the service so that the next test starts from nothing. */
    void shutDown() {
        // The stop is requested before the unbind. The closing step delivers it and destroys the
        // service if it stopped itself.
        Bridge.StopServiceAndRemoveFromForeground();
        Bridge.unbindService();
        advance(Duration.ZERO);
    }
}
