package com.cydaDex.bjSip;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Sticky foreground service; when it is destroyed it asks SensorRestarterBroadcastReceiver to start it again.
 */
public class SensorService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("SENSOR_SERV--", "onStartCommand");
        // Started by startForegroundService, so it shows its notification at once, on the "FCM"
        // channel that CoreControl creates.
        startForeground(223, new NotificationCompat.Builder(this, "FCM").setSmallIcon(R.drawable.green_dot).build());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sendBroadcast(new Intent(this, SensorRestarterBroadcastReceiver.class).setAction("RestartSensor"));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
