/*
 * Receives a broadcast, logs its action and full intent URI, starts SensorService through the
 * foreground-service path, and shows the same log text as a long toast.
 */
package com.cydaDex.bjSip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

public class SensorRestarterBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "MyBroadcastReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // URI_INTENT_SCHEME serialises the action, extras and component into a single intent:
        // string.
        String url = intent.toUri(Intent.URI_INTENT_SCHEME);
        String lg = "Action: " + action + "\n";
        lg += "URI: " + url + "\n";
        Log.d(TAG, lg);

        // From Android 8 an app in the background may start a service only in the foreground.
        ContextCompat.startForegroundService(context, new Intent(context, SensorService.class));
        Toast.makeText(context, lg, Toast.LENGTH_LONG).show();

    }
}
