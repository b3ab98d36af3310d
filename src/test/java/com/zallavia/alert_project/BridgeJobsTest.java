/*
 * Each test builds a fresh AndroidHost and Bridge, calls Bridge the way the game does, then lets
 * the host's clock run with advance so that started intents reach the service and the main looper
 * drains. Only after that are results read. Get_ calls are requests whose answers are read later
 * through the static Update_ methods, so an advance always sits between the two. The start helper
 * binds, sets the length and starts, advancing after each step. tearDown shuts the host down so
 * that a binding or running service does not carry into the next test.
 */
package com.zallavia.alert_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/** Each of the plugin's jobs through Bridge, as the game calls it, with AndroidHost as the device. */
@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {
    private AndroidHost host;
    private Bridge bridge;

    @Before
    public void setUp() {
        // The field is static, so it is reset here; otherwise the null check and assertPlaying
        // could see a player left by an earlier test.
        AlarmReceiver.mediaPlayer = null;
        host = new AndroidHost();
        bridge = new Bridge();
    }

    @After
    public void tearDown() {
        // shutDown stops, unbinds and advances once, so a service that stopped itself is also
        // destroyed.
        host.shutDown();
    }

    @Test
    public void resourcesAndComponentsAreWired() throws Exception {
        Resources resources = host.activity.getResources();
        // getResourceName resolves each ID to its name in the package, showing the resources are
        // packaged under the expected names.
        assertEquals("com.zallavia.alert_project:mipmap/ic_launcher", resources.getResourceName(R.mipmap.ic_launcher));
        assertEquals("com.zallavia.alert_project:raw/flip", resources.getResourceName(R.raw.flip));
        assertEquals("com.zallavia.alert_project:raw/notification_sound", resources.getResourceName(R.raw.notification_sound));
        // getServiceInfo and getReceiverInfo throw NameNotFoundException for a component missing
        // from the manifest, which fails the test through the throws clause.
        host.activity.getPackageManager().getServiceInfo(new ComponentName(host.activity, MyService.class), 0);
        host.activity.getPackageManager().getReceiverInfo(new ComponentName(host.activity, AlarmReceiver.class), 0);
    }

    @Test
    public void startRunsTheCountdownInTheForegroundWithBothAlarms() {
        start(90 * 60);
        host.advance(Duration.ofSeconds(1));

        Notification notification = shadowOf(host.service).getLastForegroundNotification();
        assertEquals("Steak Timer", notification.extras.getString(Notification.EXTRA_TITLE));
        // 90 * 60 = 5400 s; one second later 5399 s is 89 min 59 s, hence "89:59".
        assertEquals("89:59", host.notificationText()); // minutes are not capped at 59
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The alarm helper picks alarms by PendingIntent request code: 0 is the finish, 1 is half
        // time.
        ScheduledAlarm finish = alarm(0), halfTime = alarm(1);
        assertEquals(host.service.triggerTimeMillis, finish.getTriggerAtMs());
        assertEquals(0, shadowOf(finish.operation).getSavedIntent().getIntExtra("alarm_id", -1));
        // Half of 90 minutes is 45, so half time falls 45 * 60 * 1000 ms before the finish.
        assertEquals(finish.getTriggerAtMs() - 45 * 60 * 1000, halfTime.getTriggerAtMs());
        assertEquals(1, shadowOf(halfTime.operation).getSavedIntent().getIntExtra("alarm_id", -1));
    }

    @Test
    public void restartWithTheNullIntentOfStartStickyStartsTheTimer() {
        // Android passes a null intent when it restarts a START_STICKY service; the test expects
        // the timer to start anyway and set both alarms.
        assertEquals(Service.START_STICKY, host.service.onStartCommand(null, 0, 1));
        Bridge.bindService();
        host.advance(Duration.ofSeconds(1));
        bridge.Get_Service_Status();
        host.advance(Duration.ZERO);
        assertEquals("alive", Bridge.Update_ServiceStatus());
        assertEquals(2, host.alarms().size());
    }

    @Test
    public void pollsStatusAndTimeLeftUntilUnbound() {
        start(60);
        host.advance(Duration.ofSeconds(2));
        bridge.Get_Service_Status();
        bridge.Get_Seconds();
        host.advance(Duration.ZERO);
        assertEquals("alive", Bridge.Update_ServiceStatus());
        // A 60 s timer two seconds in has 58 s left, shown as "00:58".
        assertEquals("00:58", Bridge.Update_Seconds());

        Bridge.unbindService();
        // No advance is needed here: once unbound, the status reads "dead" and the time "" at
        // once.
        assertEquals("dead", Bridge.Update_ServiceStatus());
        assertEquals("", Bridge.Update_Seconds());
    }

    @Test
    public void requestsWhileUnboundAreDropped() {
        start(60);
        Bridge.unbindService();
        // While unbound, the test expects Set_Method, Get_Method and the stop to be dropped rather
        // than queued. The method stays 111, both alarms stay set and the service has not stopped
        // itself.
        bridge.Set_Method(3);
        bridge.Get_Method();
        Bridge.StopServiceAndRemoveFromForeground();
        host.advance(Duration.ZERO);

        assertEquals(111, Bridge.Update_Method());
        assertEquals("dead", Bridge.Update_ServiceStatus());
        assertEquals(2, host.alarms().size());
        assertFalse(shadowOf(host.service).isStoppedBySelf());
        Bridge.bindService();
        host.advance(Duration.ZERO);
        // After rebinding, the method still reads 111, so the earlier Set_Method(3) never reached
        // the service.
        bridge.Get_Method();
        host.advance(Duration.ZERO);
        assertEquals(111, Bridge.Update_Method());
    }

    @Test
    public void steakSettingsAreSetAndReadBack() {
        start(60);
        getSettings();
        // 111 is the value each setting reads back before any Set_ call.
        assertSettings(111, 111, 111, 111);

        bridge.Set_Method(1);
        bridge.Set_Doneness(2);
        bridge.Set_Thickness(3);
        bridge.Set_Cut(4);
        getSettings();
        assertSettings(1, 2, 3, 4);
    }

    @Test
    public void languageOutsideTheRangeKeepsTheReadyText() {
        start(1);
        // Language 2 is set first; 15 is out of range, so the test expects language 2's ready text
        // to stay in use.
        bridge.Set_Language(2);
        bridge.Set_Language(15);
        // Two seconds is past the end of a one-second timer, so Update_Seconds returns the ready
        // text instead of a time.
        host.advance(Duration.ofSeconds(2));
        bridge.Get_Seconds();
        host.advance(Duration.ZERO);
        assertEquals("La carne está lista!", Bridge.Update_Seconds());
    }

    @Test
    public void halfTimeAlarmPlaysTheFlipSoundOnce() {
        // alarm_id 1 is the half-time alarm: the flip sound, played once without looping.
        host.activity.sendBroadcast(new Intent(host.activity, AlarmReceiver.class).putExtra("alarm_id", 1));
        host.advance(Duration.ZERO);
        assertPlaying(AlarmReceiver.mediaPlayer, R.raw.flip, false);
    }

    @Test
    public void alarmWithoutAKnownIdDoesNothing() {
        // One broadcast has no alarm_id extra and one has the unknown id 7; the test expects
        // neither sound to start.
        host.activity.sendBroadcast(new Intent(host.activity, AlarmReceiver.class));
        host.activity.sendBroadcast(new Intent(host.activity, AlarmReceiver.class).putExtra("alarm_id", 7));
        host.advance(Duration.ZERO);
        assertNull(AlarmReceiver.mediaPlayer);
        assertNull(MyService.mediaPlayer);
    }

    @Test
    public void finishLoopsTheSoundAndShowsTheReadyText() {
        start(2);
        bridge.Set_Language(1);
        // Advancing the full two seconds reaches the finish; the looping sound and the ready text
        // in language 1 are expected.
        host.advance(Duration.ofSeconds(2));
        assertPlaying(MyService.mediaPlayer, R.raw.notification_sound, true);
        assertEquals("Steak is ready!", host.notificationText());
    }

    @Test
    public void stopCancelsTheAlarmsAndEndsTheService() {
        start(600);
        // Method 3 is set and fetched before the stop. Afterwards Update_Method is expected to
        // read 111 again, along with no alarms, a released wake lock and a self-stopped service.
        bridge.Set_Method(3);
        bridge.Get_Method();
        host.advance(Duration.ZERO);
        Bridge.StopServiceAndRemoveFromForeground();
        host.advance(Duration.ZERO);

        assertTrue(host.alarms().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertTrue(shadowOf(host.service).isStoppedBySelf());
        assertEquals("dead", Bridge.Update_ServiceStatus());
        assertEquals(111, Bridge.Update_Method());
    }

    @Test
    public void notificationPermissionDeniedComesBeforeBlocked() {
        // Return codes: 1 when allowed, 5 when blocked in settings, 2 when the permission is
        // denied. At the last check both conditions hold and 2 wins.
        assertEquals(1, bridge.areNotificationsEnabled());
        shadowOf(bridge.getNotificationManager()).setNotificationsEnabled(false);
        assertEquals(5, bridge.areNotificationsEnabled());
        host.application.denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(2, bridge.areNotificationsEnabled());
    }

    @Test
    public void notificationSettingsOpenTheChannelOrTheApp() {
        bridge.showNotificationSettings("MyServiceChannel");
        Intent channel = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals("MyServiceChannel", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // A null or empty channel id falls back to the app's notification settings screen.
        for (String none : new String[] {null, ""}) {
            bridge.showNotificationSettings(none);
            Intent app = shadowOf(host.activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, app.getAction());
            assertEquals("com.zallavia.alert_project", app.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        }
    }

    @Test
    public void exactAlarmsFollowTheSystemUnlessTheManifestSaysZero() {
        assertTrue(bridge.canScheduleExactAlarms());
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // A new Bridge is built after each change before the check is repeated.
        assertFalse(new Bridge().canScheduleExactAlarms());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Bundle metaData = new Bundle();
        // Meta-data exact_scheduling = 0 is expected to give false even though the system allows
        // exact alarms.
        metaData.putInt("com.zallavia.alert_project.exact_scheduling", 0);
        // Writes the meta-data into the package info that Robolectric's package manager returns
        // for this package.
        shadowOf(host.activity.getPackageManager()).getInternalMutablePackageInfo("com.zallavia.alert_project")
                .applicationInfo.metaData = metaData;
        assertFalse(new Bridge().canScheduleExactAlarms());
    }

    /** Binds, sets the length and starts the timer as the game does. */
    private void start(int seconds) {
        Bridge.bindService();
        // Advancing after the bind lets the binding connect before the length is sent; the second
        // advance delivers the start intent to the service.
        host.advance(Duration.ZERO);
        bridge.Set_Initial_Seconds(seconds);
        Bridge.StartForegroundService();
        host.advance(Duration.ZERO);
    }

    private void getSettings() {
        bridge.Get_Method();
        bridge.Get_Doneness();
        bridge.Get_Thickness();
        bridge.Get_Cut();
        host.advance(Duration.ZERO);
    }

    private static void assertSettings(int method, int doneness, int thickness, int cut) {
        assertEquals(method, Bridge.Update_Method());
        assertEquals(doneness, Bridge.Update_Doneness());
        assertEquals(thickness, Bridge.Update_Thickness());
        assertEquals(cut, Bridge.Update_Cut());
    }

    private void assertPlaying(MediaPlayer sound, int raw, boolean looping) {
        // The data source is built just as AndroidHost registers the sounds, so a match proves the
        // intended raw resource is the one playing.
        assertEquals(DataSource.toDataSource("android.resource://com.zallavia.alert_project/" + raw),
                shadowOf(sound).getDataSource());
        assertTrue(sound.isPlaying());
        assertEquals(looping, sound.isLooping());
    }

    private ScheduledAlarm alarm(int requestCode) {
        // orElseThrow fails the test with NoSuchElementException when no alarm carries that
        // request code.
        return host.alarms().stream().filter(alarm -> shadowOf(alarm.operation).getRequestCode() == requestCode).findFirst().orElseThrow();
    }
}
