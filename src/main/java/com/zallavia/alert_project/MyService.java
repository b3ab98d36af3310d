/*
 * Runs a foreground countdown service that shows the time left in an ongoing notification, sets
 * two exact wake-up alarms for AlarmReceiver (finish and halfway), and plays a looping sound when
 * started again with an audio extra. A start with no extras resets the settings, builds the
 * notification, enters the foreground, sets both alarms from the static seconds value and starts a
 * 100 ms updater. The updater rewrites the notification text until the trigger time passes, then
 * shows ready_Text. Clients talk to the service through a Messenger whose handler reads and writes
 * the same static fields the timer uses. STOP_SERVICE cancels the alarms, releases the wake lock
 * and stops the service.
 */
package com.zallavia.alert_project;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class MyService extends Service
{

// для mediaPlayer
    public static MediaPlayer mediaPlayer;
//для таймера
    public static String serviceStatus = "dead";
    /**
     * Countdown length in seconds; the default of 780 gives 13:00. It is read only when the alarms
     * are scheduled, so a change after start does not move a running countdown. The product
     * seconds * 1000 is computed in int, so values must stay at or below 2147483.
     */
    public static int seconds = 780;
    /**
     * Text shown in the notification and returned for GET_SECONDS: "MM:SS" while counting,
     * ready_Text once finished, and "" after StopAll.
     */
    public static String remainingTime = "";
    /**
     * The codes from here to 21 form the message protocol shared with the client, which must use
     * the same values; RECEIVE_* codes are only sent back as replies, never handled here.
     */
    static final int GET_SERVICE_STATUS = 1;
    static final int GET_SECONDS = 2;
    static final int STOP_SERVICE = 3;
    static final int RECEIVE_STATUS = 4;
    static final int RECEIVE_SECONDS = 5;
    static final int SET_LANGUAGE = 6;
    static final int SET_INITIAL_SECONDS = 7;
    static final int GET_INITIAL_SECONDS_FROM_SERVICE = 8;
    static final int RECEIVE_INITIAL_SECONDS_FROM_SERVICE = 9;
    static final int SET_METHOD = 10;
    static final int GET_METHOD = 11;
    static final int RECEIVE_METHOD_FROM_SERVICE = 12;
    static final int SET_DONENESS = 13;
    static final int GET_DONENESS = 14;
    static final int RECEIVE_DONENESS_FROM_SERVICE = 15;
    static final int SET_THICKNESS = 16;
    static final int GET_THICKNESS = 17;
    static final int RECEIVE_THICKNESS_FROM_SERVICE = 18;
    static final int SET_CUT = 19;
    static final int GET_CUT = 20;
    static final int RECEIVE_CUT_FROM_SERVICE = 21;
    /**
     * Wall-clock time in milliseconds when the finish alarm fires; the updater measures against
     * it, and StopAll sets it to 0.
     */
    public long triggerTimeMillis;

    /**
     * Built once in startNotification and reused by the audio start path for startForeground, so
     * that path relies on a plain start having built it first.
     */
    public static Notification notification;
    public static int index_Language;
    /**
     * Text shown once the countdown reaches zero; it stays "00:00" until SET_LANGUAGE picks a
     * phrase.
     */
    public static String ready_Text = "00:00";

    public static int milliseconds;


    /**
     * Partial wake lock acquired with no timeout in startNotification; StopAll and onDestroy
     * release it only while it is held, so a second release is skipped.
     */
    private PowerManager.WakeLock wakeLock;

    public long _triggerTimeMillis;

    private final int countdownMillis = 10000;

    /**
     * Created with no arguments during construction, so it posts to the looper of the thread that
     * builds the service, and the updater runs on that same thread.
     */
    private final Handler Timer_handler = new Handler();
    private Runnable countdownRunnable;
    private Handler handler;
    private Runnable timeUpdaterRunnable;


    /**
     * The four settings below are stored for clients through SET_* and GET_* messages; 111 is the
     * value they go back to on a plain start, on stop and on destroy.
     */
    private static int method = 111;
    private static int doneness = 111;
    private static int thickness = 111;
    private static int cut = 111;


    /**
     * Every client message arrives through this Messenger and is handled one at a time by
     * IncomingHandler.
     */
    final Messenger mMessenger = new Messenger( new IncomingHandler());


    public MyService()
    {
        // Each run computes the time left to triggerTimeMillis and reposts itself after 100 ms
        // while it is positive. Once it reaches zero or less, the run shows ready_Text and stops
        // reposting, so the loop ends on its own.
        timeUpdaterRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                long currentTime = System.currentTimeMillis();
                long timeLeft = triggerTimeMillis - currentTime;

                if (timeLeft > 0)
                {
                    // Example: timeLeft 125400 ms gives 125400 / 60000 = 2 minutes and (125400 /
                    // 1000) % 60 = 5 seconds, so "02:05". Minutes are not capped: 6000000 ms gives
                    // "100:00", because %02d sets only a minimum width.
                    int Minutes = (int) (timeLeft / (60 * 1000));
                    int SecondsInMinute = (int) ((timeLeft / 1000) % 60);
                    remainingTime = String.format("%02d:%02d", Minutes, SecondsInMinute);

                    // Обновляем уведомление с текущим оставшимся временем
                    updateNotification();

                    // Планируем следующее обновление
                    Timer_handler.postDelayed(this, 100);
                }
                else
                {
                    remainingTime = ready_Text;

                    // Обновляем уведомление с текущим оставшимся временем
                    updateNotification();
                }
            }
        };


    }


    /**
     * Binding clients get the Messenger's binder, so all of their requests go through
     * IncomingHandler.
     */
    public IBinder onBind(Intent intent)
    {
        return mMessenger.getBinder();
    }

    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);


    }

    public void onDestroy()
    {
        super.onDestroy();

        // Reset here as well as in StopAll, because the system can destroy the service without a
        // STOP_SERVICE message.
        serviceStatus = "dead";

        if (mediaPlayer != null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;

            Log.d(null, "The mediaPlayer is stopped and released");
        }

        method = 111;
        doneness = 111;
        thickness = 111;
        cut = 111;

        if (wakeLock != null && wakeLock.isHeld())
        {
            wakeLock.release();
        }

    }

    /**
     * Chooses one of two paths. A null intent or no extras counts as a plain start, which also
     * covers a START_STICKY restart; that restart runs a full new countdown from the current
     * seconds. An extra "_START_AUDIO" equal to "yes" switches the notification to the finished
     * text and starts the sound.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        // If we get killed, after returning from here, restart; the restart brings a null intent

        if(intent == null || intent.getExtras() == null)
        {
            method = 111;
            doneness = 111;
            thickness = 111;
            cut = 111;

            createNotificationChannel();
            startNotification();
            serviceStatus = "alive";

            Log.d(null, "The service is started");
        }
        else if (intent.getExtras() != null && "yes".equals(intent.getExtras().getString("_START_AUDIO")))
        {

            remainingTime = ready_Text;

            // Android 14 and later require a foreground service type to be passed to
            // startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            {
                // Выводим уведомление как foreground-сервис
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
            } else
            {
                // Выводим уведомление как foreground-сервис
                startForeground(NOTIFICATION_ID, notification);
            }


            remainingTime = ready_Text;
            Log.d(null, "ready_Text is - ");
            Log.d(null, ready_Text);
            // The stored notification still carries the empty text it was built with, so it is
            // reposted under the same id to show ready_Text.
            updateNotification();


            // init mediaPlayer
            mediaPlayer = MediaPlayer.create(this, R.raw.notification_sound);
            Log.d(null, "The audio is prepared");

            // start audio
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
            Log.d(null, "The mediaPlayer is started");
        }


        super.onCreate();

        // START_STICKY asks the system to restart the service after it is killed, and the restart
        // arrives with a null intent, which goes to the plain-start branch.
        return START_STICKY;
    }




    private static final String CHANNEL_ID = "MyServiceChannel";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Channels exist only on API 26 and later; the id doubles as the visible channel name, and low
     * importance keeps the ongoing timer quiet.
     */
    public void createNotificationChannel()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_ID,
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManagerCompat manager = NotificationManagerCompat.from(this);
            manager.createNotificationChannel(serviceChannel);
        }
    }




    /**
     * The order matters: the notification is built, the service enters the foreground, the alarms
     * and updater are scheduled, and then the wake lock is taken.
     */
    private void startNotification()
    {
        //Notification creation section
        // Build the notification for user selection
        Intent notificationIntent = new Intent();
        // The tap target is an activity in another package, addressed by explicit class name.
        notificationIntent.setClassName("com.zallavia.steaktimer", "com.unity3d.player.UnityPlayerActivity");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT matches reStartNotification, so both
        // notifications share one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Create the notification.
        notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Steak Timer")
                .setContentText("")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        {
            // Выводим уведомление как foreground-сервис
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        } else
        {
            // Выводим уведомление как foreground-сервис
            startForeground(NOTIFICATION_ID, notification);
        }



        scheduleAlarm();




        // Получение WakeLock
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp:MyServiceWakeLock");
        wakeLock.acquire();

    }

    /**
     * Example: with seconds = 780 the finish alarm fires at now + 780000 ms. It then sets the
     * halfway alarm and starts the updater.
     */
    private void scheduleAlarm()
    {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.putExtra("alarm_id", 0); // Идентификатор для первого таймера
        // Request code 0 keeps this alarm separate from the halfway alarm's code 1; StopAll
        // rebuilds both codes to cancel them. PendingIntent matching ignores extras, so the
        // alarm_id extra does not prevent that match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // Устанавливаем время срабатывания
        triggerTimeMillis = System.currentTimeMillis() + seconds * 1000;

        // On API 23 and later, setExactAndAllowWhileIdle also fires in Doze; on API 19 to 22
        // setExact keeps the time exact; on older versions set is already exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTimeMillis, pendingIntent);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTimeMillis, pendingIntent);
        }
        else
        {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTimeMillis, pendingIntent);

        }
        scheduleHalfTimeAlarm(triggerTimeMillis);

        // Запускаем обновление каждые 100 мс
        Timer_handler.postDelayed(timeUpdaterRunnable, 100);
    }

    /**
     * Example: with seconds = 780 the halfway alarm fires 390000 ms before the finish, at 6:30
     * after start; with 781 it fires 390500 ms before, so odd counts still split exactly.
     */
    private void scheduleHalfTimeAlarm(long originalTriggerTimeMillis) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent halfTimeIntent = new Intent(this, AlarmReceiver.class);
        halfTimeIntent.putExtra("alarm_id", 1); // Идентификатор для половины времени
        PendingIntent halfTimePendingIntent = PendingIntent.getBroadcast(this, 1, halfTimeIntent, PendingIntent.FLAG_IMMUTABLE);

        // Половина оставшегося времени
        long halfTimeTriggerTimeMillis = originalTriggerTimeMillis - seconds * 500;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, halfTimeTriggerTimeMillis, halfTimePendingIntent);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, halfTimeTriggerTimeMillis, halfTimePendingIntent);
        }
        else
        {
            alarmManager.set(AlarmManager.RTC_WAKEUP, halfTimeTriggerTimeMillis, halfTimePendingIntent);
        }
    }


    /**
     * Stops the updater first so it cannot repost the notification, then cancels both alarms,
     * releases the wake lock and resets the shared state. stopForeground(true) removes the
     * notification, and stopSelf leads to onDestroy, which frees the player.
     */
    private void StopAll()
    {
        triggerTimeMillis = 0;

        Timer_handler.removeCallbacks(timeUpdaterRunnable);


        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceiver.class);
        // Both PendingIntents must use the same class and request codes (0 and 1) as the
        // scheduling methods, or cancel finds no match.
        PendingIntent finishPendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        PendingIntent halfTimePendingIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(finishPendingIntent);
        alarmManager.cancel(halfTimePendingIntent);
        Log.d(null, "Alarm Intent is cancelled");


        if (wakeLock != null && wakeLock.isHeld())
        {
            wakeLock.release();
        }

        serviceStatus = "dead";
        remainingTime = "";

        method = 111;
        doneness = 111;
        thickness = 111;
        cut = 111;

        stopForeground(true);
        this.stopSelf();


        Log.d(null, "The service is stopped");
    }

    // Обновление уведомления
    private void updateNotification()
    {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.notify(NOTIFICATION_ID, reStartNotification());
    }



    //Capture Class to recive Message from Activity////////////////////////////////////////////////
    class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {


                case GET_SERVICE_STATUS:

                    Bundle bundle_status = new Bundle();
                    bundle_status.putString("stringValue", serviceStatus);
                    Message msg_status = Message.obtain(null, RECEIVE_STATUS,0,0);
                    msg_status.setData(bundle_status);
                    try
                    {
                        msg.replyTo.send(msg_status);
                    }
                catch
                    (RemoteException remoteException)
                    {
                        remoteException.printStackTrace();
                    }
                    break;

                case GET_SECONDS:

                    Bundle bundle_sec = new Bundle();
                    bundle_sec.putString("stringValue", remainingTime);
                    Message msg_sec = Message.obtain(null, RECEIVE_SECONDS,0,0);
                    msg_sec.setData(bundle_sec);
                    try
                    {
                        msg.replyTo.send(msg_sec);
                    }
                    catch
                    (RemoteException remoteException)
                    {
                        remoteException.printStackTrace();
                    }
                    break;

                case STOP_SERVICE:

                    serviceStatus = "dead";
                    // StopAll then overwrites this with "", so a later GET_SECONDS returns "".
                    remainingTime = " ";
                    StopAll();

                    break;

                case SET_LANGUAGE:

                    // Indexes 0 to 14 pick a phrase; any other value leaves the previous
                    // ready_Text. The new text appears the next time the countdown ends or the
                    // sound starts.
                    MyService.index_Language = msg.getData().getInt("intValue");

                    // If Russian
                    if(index_Language == 0)
                    {
                        MyService.ready_Text = "Стейк готов!";
                    }
                    // If English
                    else if(index_Language == 1)
                    {
                        MyService.ready_Text = "Steak is ready!";
                    }
                    // If Spanish
                    else if(index_Language == 2)
                    {
                        MyService.ready_Text = "La carne está lista!";
                    }
                    // If Italian
                    else if(index_Language == 3)
                    {
                        MyService.ready_Text = "La bistecca è pronta!";
                    }
                    // If French
                    else if(index_Language == 4)
                    {
                        MyService.ready_Text = "Le steak est prê!";
                    }
                    // If Deutsch
                    else if(index_Language == 5)
                    {
                        MyService.ready_Text = "Das Steak ist fertig!";
                    }
                    // If Polish
                    else if(index_Language == 6)
                    {
                        MyService.ready_Text = "Stek jest gotowy!";
                    }
                    // If Finnish
                    else if(index_Language == 7)
                    {
                        MyService.ready_Text = "Pihvi on valmis!";
                    }
                    // If Danish
                    else if(index_Language == 8)
                    {
                        MyService.ready_Text = "Biffen er klar!";
                    }
                    // If Swedish
                    else if(index_Language == 9)
                    {
                        MyService.ready_Text = "Biffen är klar!";
                    }
                    // If Turkish
                    else if(index_Language == 10)
                    {
                        MyService.ready_Text = "Steak hazır!";
                    }
                    // If Hindi
                    else if(index_Language == 11)
                    {
                        MyService.ready_Text = "स्टेक तैयार है!";
                    }
                    // If Chinese
                    else if(index_Language == 12)
                    {
                        MyService.ready_Text = "牛排已经准备好了!";
                    }
                    // If Korean
                    else if(index_Language == 13)
                    {
                        MyService.ready_Text = "스테이크가 준비되었습니다!";
                    }
                    // If Japanese
                    else if(index_Language == 14)
                    {
                        MyService.ready_Text = "ステーキができました!";
                    }




                    Log.d(null, "ready_Text is sent - ");
                    Log.d(null, ready_Text);

                    break;

                case SET_INITIAL_SECONDS:

                    // A message without data still yields a Bundle from getData, and getInt then
                    // returns 0; the same holds for every SET_* case.
                    MyService.seconds = msg.getData().getInt("intValue");

                    Log.d(null, "SET_INITIAL_SECONDS - ");
                    Log.d(null, String.valueOf(MyService.seconds));

                    break;


                case SET_METHOD:

                    MyService.method = msg.getData().getInt("intValue");

                    break;


                case GET_METHOD:

                    Bundle bundle_method = new Bundle();
                    bundle_method.putInt("intValue", MyService.method);
                    Message msg_method = Message.obtain(null, RECEIVE_METHOD_FROM_SERVICE,0,0);
                    msg_method.setData(bundle_method);
                    try
                    {
                        msg.replyTo.send(msg_method);
                    }
                    catch (RemoteException remoteException)
                    {
                        remoteException.printStackTrace();
                    }

                    break;


                case SET_DONENESS:

                    MyService.doneness = msg.getData().getInt("intValue");

                    break;


                case GET_DONENESS:

                    Bundle bundle_doneness = new Bundle();
                    bundle_doneness.putInt("intValue", MyService.doneness);
                    Message msg_doneness = Message.obtain(null, RECEIVE_DONENESS_FROM_SERVICE,0,0);
                    msg_doneness.setData(bundle_doneness);
                    try
                    {
                        msg.replyTo.send(msg_doneness);
                    }
                    catch (RemoteException remoteException)
                    {
                        remoteException.printStackTrace();
                    }

                    break;

                case SET_THICKNESS:

                    MyService.thickness = msg.getData().getInt("intValue");

                    break;


                case GET_THICKNESS:

                    Bundle bundle_thickness = new Bundle();
                    bundle_thickness.putInt("intValue", MyService.thickness);
                    Message msg_thickness = Message.obtain(null, RECEIVE_THICKNESS_FROM_SERVICE,0,0);
                    msg_thickness.setData(bundle_thickness);
                    try
                    {
                        msg.replyTo.send(msg_thickness);
                    }
                    catch (RemoteException remoteException)
                    {
                        remoteException.printStackTrace();
                    }

                    break;

                case SET_CUT:

                    MyService.cut = msg.getData().getInt("intValue");

                    break;

                case GET_CUT:

                    Bundle bundle_cut = new Bundle();
                    bundle_cut.putInt("intValue", MyService.cut);
                    Message msg_cut = Message.obtain(null, RECEIVE_CUT_FROM_SERVICE,0,0);
                    msg_cut.setData(bundle_cut);
                    try
                    {
                        msg.replyTo.send(msg_cut);
                    }
                    catch (RemoteException remoteException)
                    {
                        remoteException.printStackTrace();
                    }

                    break;


                default:
                    super.handleMessage(msg);

            }

        }
    }




    /**
     * Builds a fresh notification carrying the current remainingTime, matching startNotification
     * in everything else, including the shared PendingIntent.
     */
    Notification reStartNotification()
    {
        //Notification creation section
        // Build the notification for user selection
        Intent notificationIntent = new Intent();
        notificationIntent.setClassName("com.zallavia.steaktimer", "com.unity3d.player.UnityPlayerActivity");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Create the notification.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Steak Timer")
                .setContentText(remainingTime)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();
    }

}
