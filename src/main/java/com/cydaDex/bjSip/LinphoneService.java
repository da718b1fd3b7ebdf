/*
 * Builds the SIP core, its registration listener, the query receiver and the 20 ms iteration loop
 * in onCreate, but starts nothing there; the first onStartCommand records the instance, starts the
 * core and posts the first iteration, and onDestroy stops them. Other classes reach the core
 * through the static fields, using isReady to tell a started service from one that is only created
 * or already destroyed. Registration changes and answered queries both go out through sendState,
 * so every listener gets the same broadcasts.
 */
package com.cydaDex.bjSip;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.cydaDex.bjSip.core.CoreControl;

import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;

/**
 * Holds the SIP core while it lives: iterates it on the main thread every 20 ms, broadcasts each
 * registration state as STATE on MAIN_FRAG and receive_main_activity, and answers MainFragment's
 * QUERY=CALL_STATE with the default account's state. Ready once started.
 */
public class LinphoneService extends Service {
    /**
     * Set only by the first onStartCommand and cleared in onDestroy, so it marks a started service
     * and not merely a created one.
     */
    private static LinphoneService sInstance;
    /**
     * Assigned in onCreate and not cleared in onDestroy, so getCore still returns the stopped core
     * after the service is destroyed.
     */
    public static Core mLinphoneCore;
    private Handler mHandler;
    private Runnable mIterate;
    private BroadcastReceiver mQueryReceiver;

    public static boolean isReady() {
        return sInstance != null;
    }

    public static Core getCore() {
        return mLinphoneCore;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created with no configuration files and this service as context; it is not started until
        // onStartCommand.
        mLinphoneCore = Factory.instance().createCore(null, null, this);
        mLinphoneCore.addListener(new CoreListenerStub() {
            @Override
            public void onRegistrationStateChanged(Core core, ProxyConfig cfg, RegistrationState state, String message) {
                Log.i("LINPHONE_SERV--", state + " " + message);
                sendState(state);
            }
        });
        mQueryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // With no default account configured yet, cfg is null and the query gets no reply,
                // so the asking screen keeps whatever state it last showed.
                ProxyConfig cfg = mLinphoneCore.getDefaultProxyConfig();
                if ("CALL_STATE".equals(intent.getStringExtra("QUERY")) && cfg != null) {
                    sendState(cfg.getState());
                }
            }
        };
        // Registered in onCreate and unregistered in onDestroy, so a query is only answered while
        // the service exists.
        registerReceiver(mQueryReceiver, new IntentFilter("ACTION"));
        mHandler = new Handler();
        mIterate = new Runnable() {
            @Override
            public void run() {
                mLinphoneCore.iterate();
                // Each run reposts itself, which keeps the core iterating every 20 ms on the
                // handler's looper until onDestroy removes the pending run.
                mHandler.postDelayed(this, 20);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start command, for example after a restart of a sticky service, would otherwise
        // start the core again and post a second loop, doubling the iteration rate.
        if (sInstance == null) {
            sInstance = this;
            mLinphoneCore.start();
            mHandler.post(mIterate);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes the pending iteration before stopping the core, so iterate is never called on a
        // stopped core.
        mHandler.removeCallbacks(mIterate);
        unregisterReceiver(mQueryReceiver);
        mLinphoneCore.stop();
        sInstance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void sendState(RegistrationState state) {
        // The state goes out by name, so RegistrationState.Ok arrives as the STATE extra "Ok" in
        // both broadcasts.
        for (String action : new String[]{MainFragment.MAIN_RECV, CoreControl.RECEIVE_MAIN_ACTIVITY}) {
            Intent intent = new Intent(action);
            intent.putExtra("STATE", state.name());
            sendBroadcast(intent);
        }
    }
}
