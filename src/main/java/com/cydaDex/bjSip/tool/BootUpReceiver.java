/*
 * Whenever a broadcast reaches this receiver, it starts the CoreControl activity, adding the
 * new-task flag because a receiver's context has no activity task.
 */
package com.cydaDex.bjSip.tool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cydaDex.bjSip.core.CoreControl;

public class BootUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive( Context context, Intent intent) {

        Intent i = new Intent(context, CoreControl.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);

    }

}
