/*
 * Tracks whether the screen is locked and posts or clears one app notification. startPhoneService
 * resets the lock flag, registers UnlockReceiver for screen-off and user-present broadcasts, and
 * caches the notification manager. The receiver then sets the static isLocked that isPhoneLocked
 * returns.
 */
package com.cydaDex.bjSip;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.cydaDex.bjSip.core.CoreControl;

/**
 * Static holder of the screen-lock state. startPhoneService must run before sendNotification and
 * removeNotification, because mainActivity and mNotificationManager are set only there.
 */
public class PhoneService {
    /**
     * Written by UnlockReceiver: true after a screen-off broadcast, false after the user unlocks.
     */
    public static boolean isLocked;
    private static CoreControl mainActivity;
    private static NotificationManager mNotificationManager;
    private static final int NOTIFICATION_ID = 222;

    public static void startPhoneService(CoreControl ctx) {
        isLocked = false;
        // ACTION_USER_PRESENT arrives once the keyguard is dismissed, so the flag clears on unlock
        // rather than on screen-on.
        IntentFilter mIntentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        mIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mainActivity = ctx;
        // Registered for the app, not the activity, so that it outlives a destroyed activity.
        mainActivity.getApplicationContext().registerReceiver(new UnlockReceiver(), mIntentFilter);
        mNotificationManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static boolean isPhoneLocked() {
        return isLocked;
    }

    public static void sendNotification(String msg) {
        Notification notification = new NotificationCompat.Builder(mainActivity, "FCM")
                .setSmallIcon(R.drawable.green_dot)
                .setContentText(msg)
                .build();
        // The fixed NOTIFICATION_ID means each call replaces the notification already shown
        // instead of adding another, and removeNotification cancels that same id.
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    public static void removeNotification() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    public static void phoneUnlocksEvent() {
    }

    public static class UnlockReceiver extends BroadcastReceiver {


        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_USER_PRESENT.equals(action)) {
                isLocked = false;
                phoneUnlocksEvent();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Reaches the power service through the static CoreControl.INS rather than the
                // cached mainActivity.
                PowerManager pwm = (PowerManager) CoreControl.INS.getSystemService(Context.POWER_SERVICE);
                // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired; it is
                // released on the next line, so nothing stays held afterwards.
                PowerManager.WakeLock wl = pwm.newWakeLock((PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK), "blk:bright");
                wl.acquire();
                wl.release();
                isLocked = true;
            }
            System.out.println("isLocked: " + Boolean.toString(isLocked));
        }
    }

}
