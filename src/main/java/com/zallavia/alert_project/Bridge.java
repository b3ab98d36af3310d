/*
 * Lets Unity code drive MyService through a bound Messenger. After receiveUnityActivity supplies
 * the activity, StartForegroundService starts and binds the service. The setters push int values;
 * the getters send requests whose replyTo is mMessenger, so replies land in IncomingHandler on the
 * main looper and overwrite static fields that the Update_ methods return when polled. Those reply
 * values are static and shared by all Bridge instances, and 111 marks an int not yet received. The
 * class also reports notification permission, opens notification settings and checks whether exact
 * alarms may be scheduled.
 */
package com.zallavia.alert_project;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

public class Bridge {
    /**
     * Becomes true as soon as bindService is called, before the connection arrives, which is why
     * the senders also check mService.
     */
    static boolean mIsBound;
    final Messenger mMessenger = new Messenger(new IncomingHandler(Looper.getMainLooper())); // receives the replies sent back by the service

    static Messenger mService = null; // set to the service's Messenger in onServiceConnected

    AlertDialog.Builder builder;

    static Activity unityActivity; // set from Unity through receiveUnityActivity
    /**
     * Latest values replied by the service. Strings start as empty or "Br_unknown" and ints at
     * 111, which unbindService, StopServiceAndRemoveFromForeground and StartForegroundService
     * restore as the not-yet-received marker.
     */
    private static String service_Seconds="";
    private static String service_Status = "Br_unknown";
    private static int service_Seconds_Initial ;
    private static int method = 111;
    private static int doneness = 111;
    private static int thickness = 111;
    private static int cut = 111;
    private PowerManager.WakeLock wakeLock;

    private int seconds;

    // Connection that keeps the service's Messenger while the service is bound
    private static ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }

    };

    /**
     * Binds with BIND_AUTO_CREATE, so binding alone creates the service if needed. It dereferences
     * unityActivity, so receiveUnityActivity must run first. A second call binds nothing because
     * of the mIsBound guard.
     */
    public static void bindService() {
        if (!mIsBound) {
            unityActivity.bindService(new Intent(unityActivity, MyService.class), mConnection, Context.BIND_AUTO_CREATE);

            mIsBound = true;

            Log.d(null,"The service is bound");
        }
    }

    /**
     * Does nothing when not bound. Otherwise it drops the connection and resets every cached reply
     * so pollers stop seeing stale values. Status reads "unbound" here, but Update_ServiceStatus
     * reports "dead" once mIsBound is false.
     */
    public static void unbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            unityActivity.unbindService(mConnection);
            mIsBound = false;
            mService = null; // the next binding's onServiceConnected sets the new service's Messenger
            service_Status = "unbound"; //set the service status to "unbound"
            service_Seconds = ""; // clean the last second

            method = 111;
            doneness = 111;
            thickness = 111;
            cut = 111;

            Log.d(null,"The service is unbound");
        }
    }

    private static class IncomingHandler extends Handler {//the Subclass of Handler used to handle messages returned from service

        public IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Dispatches on msg.what, reading string replies from the "stringValue" key and int
            // replies from "intValue", the same key the setters use. An int reply lacking its key
            // stores 0, and any other code goes to the base Handler.
            switch (msg.what) {
                case MyService.RECEIVE_STATUS: {
                    service_Status = msg.getData().getString("stringValue");
                    break;
                }

                case MyService.RECEIVE_SECONDS: {
                    service_Seconds = msg.getData().getString("stringValue");
                    break;
                }

                case MyService.RECEIVE_METHOD_FROM_SERVICE: { // method
                    method = msg.getData().getInt("intValue");
                    break;
                }

                case MyService.RECEIVE_DONENESS_FROM_SERVICE: { // doneness
                    doneness = msg.getData().getInt("intValue");
                    break;
                }

                case MyService.RECEIVE_THICKNESS_FROM_SERVICE: { // thickness
                    thickness = msg.getData().getInt("intValue");
                    break;
                }

                case MyService.RECEIVE_CUT_FROM_SERVICE: { // cut
                    cut = msg.getData().getInt("intValue");
                    break;
                }

                default:
                    super.handleMessage(msg);
            }
        }
    }

    // to send a request to get service status to the service
    public void Get_Service_Status() {
        // Does nothing while unbound or before onServiceConnected has delivered mService. The
        // reply arrives later through mMessenger, so the matching Update_ getter keeps returning
        // the old value until IncomingHandler stores the new one. A RemoteException is only
        // printed.
        if (mIsBound && mService != null ){
            Message msg = Message.obtain(null, MyService.GET_SERVICE_STATUS, 0, 0);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // to send a request to get seconds to the service
    public void Get_Seconds() {
        // Same pattern as Get_Service_Status, asking for the reply that IncomingHandler stores in
        // service_Seconds.
        if (mIsBound && mService != null){
            Message msg = Message.obtain(null, MyService.GET_SECONDS, 0, 0);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // to send the language to the Service
    public void Set_Language( int Language_Code ) {
        // Setters carry their value under "intValue" and set no replyTo, so no answer is routed to
        // IncomingHandler. Like the getters, they are dropped without error when not connected.
        if (mIsBound && mService != null){
            Bundle bundle = new Bundle();
            bundle.putInt("intValue", Language_Code);
            Message msg = Message.obtain(null, MyService.SET_LANGUAGE, 0, 0);
            msg.setData(bundle);
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // to send the intial seconds to the Service
    public void Set_Initial_Seconds( int initial_service_Seconds ){
        if (mIsBound && mService != null){
            Bundle bundle = new Bundle();
            bundle.putInt("intValue", initial_service_Seconds);
            Message msg = Message.obtain(null, MyService.SET_INITIAL_SECONDS, 0, 0);
            msg.setData(bundle);
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // to set method
    public void Set_Method( int initial_method ){
        // Method, doneness, thickness and cut each use the same set and get pair. For example,
        // Set_Method(2) sends SET_METHOD with intValue 2, and a later Get_Method whose reply
        // carries intValue 2 makes Update_Method return 2 instead of 111.
        if (mIsBound && mService != null){
            Bundle bundle = new Bundle();
            bundle.putInt("intValue", initial_method);
            Message msg = Message.obtain(null, MyService.SET_METHOD, 0, 0);
            msg.setData(bundle);
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // to request method
    public void Get_Method(){
        if (mIsBound && mService != null){
            Message msg = Message.obtain(null, MyService.GET_METHOD, 0, 0);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // to set doneness
    public void Set_Doneness( int initial_doneness ){
        if (mIsBound && mService != null){
            Bundle bundle = new Bundle();
            bundle.putInt("intValue", initial_doneness);
            Message msg = Message.obtain(null, MyService.SET_DONENESS, 0, 0);
            msg.setData(bundle);
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // to request doneness
    public void Get_Doneness(){
        if (mIsBound && mService != null){
            Message msg = Message.obtain(null, MyService.GET_DONENESS, 0, 0);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // to set thickness
    public void Set_Thickness( int initial_thickness ){
        if (mIsBound && mService != null){
            Bundle bundle = new Bundle();
            bundle.putInt("intValue", initial_thickness);
            Message msg = Message.obtain(null, MyService.SET_THICKNESS, 0, 0);
            msg.setData(bundle);
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // to request thickness
    public void Get_Thickness(){
        if (mIsBound && mService != null){
            Message msg = Message.obtain(null, MyService.GET_THICKNESS, 0, 0);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // to set cut
    public void Set_Cut( int initial_cut ){
        if (mIsBound && mService != null){
            Bundle bundle = new Bundle();
            bundle.putInt("intValue", initial_cut);
            Message msg = Message.obtain(null, MyService.SET_CUT, 0, 0);
            msg.setData(bundle);
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // to request cut
    public void Get_Cut(){
        if (mIsBound && mService != null){
            Message msg = Message.obtain(null, MyService.GET_CUT, 0, 0);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // to update service status
    public static String Update_ServiceStatus() {
        if (!mIsBound) { // when not bound, the service is reported as dead
            service_Status = "dead";
        }
        // While bound this is the last stored status; after a stop and restart it stays "dead"
        // until a new status reply arrives.
        return service_Status;
    }

    // to update seconds
    public static String Update_Seconds() {
        // Returns the seconds as the string the service sent. It is empty after unbindService and
        // a single space after StopServiceAndRemoveFromForeground.
        return service_Seconds;
    }

    // to update method
    public static int Update_Method() {
        return method;
    }

    // to update doneness
    public static int Update_Doneness() {
        return doneness;
    }

    // to update thickness
    public static int Update_Thickness() {
        return thickness;
    }

    // to update cut
    public static int Update_Cut() {
        return cut;
    }

    /**
     * Sends STOP_SERVICE before unbinding, because unbindService clears mService and the message
     * could not be sent afterwards. When not bound it returns without sending anything.
     */
    public static void StopServiceAndRemoveFromForeground() {
        if (!mIsBound) {
            return;
        }

        // ask the service to stop itself
        Message msg = Message.obtain(null, MyService.STOP_SERVICE, 0, 0);
        if (mService != null) {
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        unbindService(); // unbind the service

        // Initialize all the transferred variables to "stopped" state
        service_Status = "dead";
        service_Seconds = " ";
        method =111;
        doneness =111;
        thickness =111;
        cut =111;


    }

    /**
     * Must be called before any other method, since every service and system call here goes
     * through this activity.
     */
    public static void receiveUnityActivity ( Activity ua ) {
        unityActivity = ua;
    }

    /**
     * Resets the four int values to 111 so pollers do not show the previous session's values,
     * starts the service in the foreground (a call available from API 26), then binds. Because
     * bindService already skips when mIsBound is true, this only binds when not yet bound, even if
     * mService is still null.
     */
    public static void StartForegroundService() {
        method =111;
        doneness =111;
        thickness =111;
        cut =111;
        unityActivity.startForegroundService(new Intent(unityActivity, MyService.class));

        // Double check that the service is still unbound here
         if (!mIsBound || mService == null) {
             bindService();
         }
    }

    /***
     * Status for {@link #areNotificationsEnabled()}. - Notifications are allowed.
     */
    private static final int PERMISSION_STATUS_ALLOWED = 1;

    /***
     * Status for {@link #areNotificationsEnabled()}. - User has denied the permission.
     */
    private static final int PERMISSION_STATUS_DENIED = 2;

    /***
     * Status for {@link #areNotificationsEnabled()}.
     * - Notifications are blocked for the whole app due to the user managing app settings.
     */
    private static final int PERMISSION_STATUS_NOTIFICATIONS_BLOCKED_FOR_APP = 5;

    /**
     * Below API 33 POST_NOTIFICATIONS does not exist, so permission counts as granted. The
     * permission check comes first: on API 34 with permission denied the result is 2 even if
     * notifications are on. With permission granted but notifications turned off it is 5, and with
     * both allowed it is 1.
     */
    public int areNotificationsEnabled() {
        boolean permissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU // API 33
                     || unityActivity.checkCallingOrSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                                == PackageManager.PERMISSION_GRANTED;
        boolean enabled = getNotificationManager().areNotificationsEnabled();
        if (!permissionGranted)
            return PERMISSION_STATUS_DENIED;

        if (!enabled) {
            return PERMISSION_STATUS_NOTIFICATIONS_BLOCKED_FOR_APP;
        }

        return PERMISSION_STATUS_ALLOWED;
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) unityActivity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * On API 25 and below this opens the app details screen. From API 26, a non-empty channelId
     * opens that channel's notification settings, while null or "" opens the app's notification
     * settings.
     */
    public void showNotificationSettings(final String channelId) {
            Intent appSystemSettings;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { // API 26
            appSystemSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            appSystemSettings.setData(Uri.fromParts("package", unityActivity.getPackageName(), null));
        } else {
            if (channelId != null && channelId.length() > 0) {
                appSystemSettings = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                appSystemSettings.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            } else {
                appSystemSettings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            }
            appSystemSettings.putExtra(Settings.EXTRA_APP_PACKAGE, unityActivity.getPackageName());
        }

        appSystemSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        unityActivity.startActivity(appSystemSettings);
    }

    /**
     * Cached manifest meta-data flag: -1 means not read yet, 0 disables exact alarms and any other
     * value allows them. It stays -1, and is re-read on each call, while the metadata lookup
     * returns null.
     */
    private int mExactSchedulingSetting = -1;

    /**
     * Returns false below API 23. On API 30 a missing flag reads the default 1 and returns true,
     * and a null metadata bundle leaves -1, which also returns true. Flag 0 returns false on any
     * level. From API 31 the answer comes from AlarmManager.canScheduleExactAlarms, which follows
     * the user's exact-alarm access setting.
     */
    private boolean canScheduleExactAlarms(AlarmManager alarmManager) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) // API 23
            return false;

        if (mExactSchedulingSetting < 0) { // Not Checked
            Bundle metaData = getAppMetadata();

            if (null != metaData) {
                mExactSchedulingSetting = metaData.getInt("com.zallavia.alert_project.exact_scheduling", 1); // default is "enabled"
            }
        }

        if (0 == mExactSchedulingSetting)
            return false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) // API 31
            return true;

        return alarmManager.canScheduleExactAlarms(); // API 31
    }

    public boolean canScheduleExactAlarms() {
        AlarmManager alarmManager = (AlarmManager)unityActivity.getSystemService(Context.ALARM_SERVICE);
        return canScheduleExactAlarms(alarmManager);
    }

    /**
     * Reads the application's manifest meta-data bundle. It returns null when the package lookup
     * fails, and applicationInfo.metaData is itself null when the manifest declares no meta-data.
     */
    private Bundle getAppMetadata() {
        PackageManager packageManager = unityActivity.getPackageManager();
        try {

            String packageName = unityActivity.getPackageName();

            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            return applicationInfo.metaData;
        }
        catch (PackageManager.NameNotFoundException notFound) {
        return null;
        }
    }

}
