package com.cydaDex.bjSip;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Sticky service; when it is destroyed it asks SensorRestarterBroadcastReceiver to start it again.
 */
public class SensorService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("SENSOR_SERV--", "onStartCommand");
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
