/*
 * Foreground service that runs a SolsaVikBot on its own worker thread. onStartCommand posts a
 * low-importance notification, enters the foreground, and takes the bot from the serialized
 * "solsaVikBot" intent extra. The worker reports the account's counts, hands the bot its shared
 * preferences, then calls new_auto_mod repeatedly until it returns true. The service then stops
 * itself, and onDestroy interrupts the worker.
 */
package com.solsavik.mvapp.mvbot;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.solsavik.mvapp.InstagramAccount;
import com.solsavik.mvapp.MainActivity;
import com.solsavik.mvapp.R;
import com.solsavik.mvapp.utils.SolsaVikUtils;

public class MvService extends Service {
    public SolsaVikBot solsaVikBot;
    private Thread thread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Only the notification text uses this static account; the worker uses the bot's own
        // account. A null currentItem throws before the service reaches the foreground.
        InstagramAccount instagramAccount=InstagramAccount.currentItem;
        Intent notificationIntent = new Intent(this, MainActivity.class);

        // Request code 0 and no flags: the tap opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);


        // Android 8 and later refuse a notification whose channel does not exist.
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder(
                "mvServiceChannel", NotificationManagerCompat.IMPORTANCE_LOW).setName("Servicio SolsaVik").build());
        Notification notification =
                new NotificationCompat.Builder(this,"mvServiceChannel")
                        .setContentTitle("Servicio SolsaVik activo")
                        .setContentText(instagramAccount.getEnvoltura_uname())
                        .setSmallIcon(R.drawable.ic_show_chart_black_24dp)
                        .setContentIntent(pendingIntent)
                        .build();

        // The id must be non-zero for startForeground; 1 also keeps one notification for repeated
        // starts.
        startForeground(1, notification);



        // The intent must carry this extra. A second start replaces the field while an earlier
        // worker still reads it.
        solsaVikBot = (SolsaVikBot) intent.getSerializableExtra("solsaVikBot");

        thread = new Thread()
        {
            @Override
            public void run() {

                InstagramAccount instagramAccount = solsaVikBot.getInstagramAccount();

                SolsaVikUtils.send_loginok(
                        instagramAccount.getPid(),
                        instagramAccount.getInstagramId(),
                        instagramAccount.getFollower(),
                        instagramAccount.getFollowing(),
                        instagramAccount.getActual_post_count()
                );

                final SharedPreferences myPreferences = getSharedPreferences("shared_login_data", Context.MODE_PRIVATE);
                // Preferences are handed over before the loop because each new_auto_mod call also
                // receives them.
                solsaVikBot.initializeSharedPreferences(myPreferences);

                // Keep running the bot until it reports that it has finished
                while (!this.isInterrupted()) {

                    if(solsaVikBot.new_auto_mod(myPreferences)){
                        System.out.println("***ENDSERVICE***");
                        // Setting the interrupt flag on itself lets the current pass finish and
                        // fails the loop check on the next one.
                        this.interrupt();
                    }

                }
                // Runs on the worker; onDestroy then interrupts a thread that is already ending.
                stopSelf();
            }
        };
        thread.setName("masventasthread");
        thread.start();

        // After the process is killed the service is not recreated on its own, so no restart
        // arrives with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The bot must not outlive its service: its loop ends on the interrupt.
        if (thread != null) {
            thread.interrupt();
        }
        super.onDestroy();
    }
}
