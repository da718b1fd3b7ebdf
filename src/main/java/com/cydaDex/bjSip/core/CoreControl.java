/*
 * Starts the SIP client screen: it checks notification-listener access, asks for runtime
 * permissions, creates a notification channel, starts LinphoneService and PhoneService, and shows
 * a one-page ViewPager. Once LinphoneService is ready, reached directly from onStart or through a
 * polling thread that posts back to mHandler, onServiceReady attaches a registration listener. It
 * then reads the stored "REGIS" flag from SharedPreferences and either configures the saved
 * account or posts message 3 to mh to overlay RegisterFragment. A "FIN" broadcast to
 * MainActivityReceiver reloads the stored account and configures it again. Account data, the built
 * proxy config and the activity itself sit in static fields, and onDestroy removes the receiver
 * and listener registered earlier.
 */
package com.cydaDex.bjSip.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cydaDex.bjSip.LinphoneService;
import com.cydaDex.bjSip.MainFragment;
import com.cydaDex.bjSip.PhoneService;
import com.cydaDex.bjSip.R;
import com.cydaDex.bjSip.RegisterFragment;
import com.cydaDex.bjSip.tool.NotificationService;
import com.cydaDex.bjSip.ui.ZoomOutPageTransformer;

import java.io.File;
import java.io.IOException;

import org.linphone.core.AccountCreator;
import org.linphone.core.AuthInfo;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;

/**
 * The static fields below are overwritten by each new onCreate, onServiceReady or "FIN" broadcast,
 * so they always hold the values from the latest of these calls, not per-instance state.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class CoreControl extends FragmentActivity {
    /**
     * Request code used by every permission request in this file; onRequestPermissionsResult only
     * has a case for 100, so results for code 1 pass through its switch with no action.
     */
    private final static int PERMISSION_ALL = 1;
    /**
     * Returned by getCount; with one page the pager's current item stays 0, which decides the
     * branch in onBackPressed.
     */
    private static final int NUM_PAGES = 1; //number of fragment
    private ViewPager mPager;   //view page
    private PagerAdapter pagerAdapter;  //create PagerAdapter
    /**
     * Set in onCreate and used as the Context for the registration toasts.
     */
    public static CoreControl INS;
    private Handler mHandler;
    /**
     * Non-null once onServiceReady has run; it doubles as the "already set up" flag there and as
     * the condition for removing it in onDestroy.
     */
    private CoreListenerStub mCoreListener;
    private AccountCreator mAccountCreator;
    public static String account;
    public static String pwd;
    public static String domain;
    /**
     * Holds the stored "REGIS" preference; onServiceReady treats only the exact value "REGIS" as a
     * finished registration.
     */
    public static String REGIS;
    /**
     * Replaced on every configureAccount call.
     */
    public static ProxyConfig proxyConfig;
    public static AuthInfo authInfo;
    /**
     * Filled by stateCallback.onOpened after openCamera succeeds.
     */
    public static CameraDevice mCameraDevice;
    /**
     * Set by setupCamera to the first camera that is not front-facing.
     */
    public static String mCameraId;
    private MainActivityReceiver mReceiver;

    protected TextView stateID;
    /**
     * The only request code handled in onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 100;
    /**
     * Broadcast action MainActivityReceiver is registered for; senders put "REGIS" and "STATE"
     * extras on it.
     */
    public static final String RECEIVE_MAIN_ACTIVITY = "receive_main_activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("CREATED--", "CORE_CONTROL HERE");

        // The layout must contain R.id.pager, which is looked up later in this method.
        setContentView(R.layout.activity_screen_slide); //child page
        mHandler = new Handler();
        String[] PERMISSIONS = {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_NOTIFICATION_POLICY,
        };
        IntentFilter intentFilter =
                new IntentFilter(RECEIVE_MAIN_ACTIVITY);
        mReceiver =
                new MainActivityReceiver();
        // Paired with unregisterReceiver in onDestroy; the receiver lives only as long as this
        // activity.
        CoreControl.this.registerReceiver(mReceiver, intentFilter);
        Log.i("NOTIFICATION_SET-- ", "START_SET**");
        // The secure setting is one string listing the enabled notification listeners; the test
        // below is a substring match on NotificationService's class name, and a null or
        // non-matching value opens the system page where the user grants access.
        String settingsVal = Settings.Secure.getString(getContentResolver(),"enabled_notification_listeners");
        System.out.println("zyf 已经允许使用通知权的应用:" + settingsVal);
        if (settingsVal == null || !settingsVal.contains(NotificationService.class.getName())) {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            startActivity(intent);
        }   //通知權限設定

        Intent serviceIntent = new Intent(this, LinphoneService.class); //啟動LinphoneService的Service
        // hasPermissions checks the whole array on each pass, and requestPermissions answers
        // asynchronously, so if any of the 4 permissions is missing the same request is issued 4
        // times in this loop.
        for (int i = 0; i < PERMISSIONS.length; i++) { //動態權限
            if (!hasPermissions(this, PERMISSIONS)) {
                Log.i("PERMISSION--", PERMISSIONS[i]);
                ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
            }
        }
        // The service starts here only if CAMERA is already granted; the re-check after the
        // asynchronous request sees the same state, and onStart starts the service anyway when it
        // is not ready.
        if (hasPermissions(this, Manifest.permission.CAMERA)) { //權限驗證
            startService(serviceIntent);
            Log.i("CORE_C-- ", "startService");
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
            if (hasPermissions(this, Manifest.permission.CAMERA)) {
                startService(serviceIntent);
                Log.i("CORE_C-- ", "startService");
            }
        }

        // NotificationChannel exists only from API 26, matching the annotation on
        // createNotificationChannel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {   //API 26以上要建立Notification Channel
            String ANDROID_CHANNEL_ID = "FCM";
            String ANDROID_CHANNEL_NAME = "FCM_NOTIFY";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            createNotificationChannel(ANDROID_CHANNEL_ID, ANDROID_CHANNEL_NAME, importance);// 建立通知
            Log.i("VERSION: ", "v -O");
        }

        INS = this; //此Activity的INS
        PhoneService.startPhoneService(this);
        mPager = findViewById(R.id.pager);  //viewPager
        // The adapter and the overlay fragments added by mh share the support FragmentManager.
        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());    //設置Adapter
        mPager.setAdapter(pagerAdapter);
        mPager.setPageTransformer(true, new ZoomOutPageTransformer());  //設置frame轉場動畫

    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground; onServiceReady guards itself so repeated
        // calls do nothing.
        if (LinphoneService.isReady()) {    //LinphoneService若已啟動,開始onServiceReady()
            onServiceReady();
        } else {
            // If first time, start the service, and wait for it to be ready
            startService(new Intent().setClass(this, LinphoneService.class));    //LinphoneService還沒啟動
            // Wait for Service to be ready
            new ServiceWaitThread().start();
        }

    }

    private void onServiceReady() {
        // Once per activity: a later onStart must not show the form or configure the account again.
        if (mCoreListener != null) {
            return;
        }
        // configureAccount uses this creator, so it relies on this line having run, both from this
        // method and from MainActivityReceiver.
        mAccountCreator = LinphoneService.getCore().createAccountCreator(null);
        mCoreListener =
                new CoreListenerStub() {
                    @Override
                    public void onRegistrationStateChanged(
                            Core core,
                            ProxyConfig cfg,
                            RegistrationState state,
                            String message) {
                        // Only Ok and Failed show a toast; every other registration state is
                        // ignored.
                        if (state == RegistrationState.Ok) {
                            Toast.makeText(INS, "註冊成功。", Toast.LENGTH_SHORT)
                                    .show();
                        }
                        if (state == RegistrationState.Failed) {
                            Toast.makeText(INS, "註冊失敗。", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                };
        LinphoneService.getCore().addListener(mCoreListener);
        // restoreSetPrefs turns a missing or empty value into null, so the null branch covers both
        // cases and shows the registration page (message 3), as does a stored value other than
        // "REGIS" (a registration that was left before its submit).
        REGIS = restoreSetPrefs("REGIS");
        Log.i("CREATED--","MAIN--" + REGIS);
        // A single Message is built and sent from whichever branch shows the registration page.
        Message msg = new Message();
        if(REGIS != null){
            if(REGIS.length()>0 && REGIS !=  ""){
                //註冊過->configureAccount
                if (REGIS.equals("REGIS")) {
                    // restoreSetPrefs returns null for a missing or empty key, so any of these
                    // three may be null when passed to configureAccount.
                    account = restoreSetPrefs("ACCOUNT");
                    pwd = restoreSetPrefs("PWD");
                    domain = restoreSetPrefs("DOMAIN");
                    Log.i("ACCOUNT--", "ID-" + account);
                    // The password is logged only as "***" or null, never in clear text.
                    Log.i("PWD--", "PWD-" + (pwd != null ? "***" : null));
                    Log.i("DOMAIN--", "DOMAIN-" + domain);
                    configureAccount(account,pwd,domain);
                } else {
                    msg.what = 3;
                    mh.sendMessage(msg);
                }
            } else {
                //預設沒有建立記錄建立
                msg.what = 3;
                Log.i("START_REGIS-- ","EMP");
                mh.sendMessage(msg);
            }
        } else {
            //預設沒有建立記錄建立
            msg.what = 3;
            Log.i("START_REGIS-- ","EMP");
            mh.sendMessage(msg);
        }
    }
    /**
     * Created during field initialisation on the main thread, so messages are handled there.
     * Message 1 shows MainFragment and message 3 shows RegisterFragment. Both go into an overlay
     * that fills the window above the pager, under the tag "START".
     */
    @SuppressLint("HandlerLeak")
    public Handler mh = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each handled message inflates a new overlay and adds it to the window, so a second
            // message stacks another layer instead of replacing the first.
            if (msg.what == 1) {
                LayoutInflater inflater = getLayoutInflater();
                View tmpView = inflater.inflate(R.layout.start, null);
                Log.i("INFLATE**", "OK");
                CoreControl.this.getWindow().addContentView(tmpView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                MainFragment mainFragment = new MainFragment();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.startFrame, mainFragment,"START");
                // Being on the back stack, the fragment is popped by super.onBackPressed before
                // the activity finishes; the inflated overlay view stays in the window.
                fragmentTransaction.addToBackStack(null);
                try {
                    // commitAllowingStateLoss lets the transaction go through even after the state
                    // has been saved, as can happen when ServiceWaitThread posts late; any
                    // exception is dropped and the fragment is not shown.
                    fragmentTransaction.commitAllowingStateLoss();
                } catch (Exception e) {}
            }
            if (msg.what == 3) {
                LayoutInflater inflater = getLayoutInflater();
                View tmpView = inflater.inflate(R.layout.start, null);
                Log.i("INFLATE**", "OK");
                CoreControl.this.getWindow().addContentView(tmpView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                RegisterFragment registerFragment = new RegisterFragment();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.startFrame, registerFragment,"START");
                fragmentTransaction.addToBackStack(null);
                try {
                    fragmentTransaction.commitAllowingStateLoss();
                } catch (Exception e) {
                }
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Returns false at the first permission not granted; a null context, a null array or an empty
     * list all give true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {

        if (context != null && permissions != null) {

            for (String permission : permissions) {

                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the first entry of grantResults is checked; an empty array, as on a cancelled
            // request, counts as a denial.
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    // permission denied: return a result and close this activity
                    Bundle bData = new Bundle();
                    // The caller receives RESULT_OK with CODE "CATCH" as its sign that the
                    // permission was refused, after which this activity finishes.
                    bData.putString("CODE", "CATCH");
                    Intent intent = new Intent();
                    intent.putExtras(bData);
                    setResult(RESULT_OK, intent);
                    Log.i("Main--", "End");
                    finish();
                }
                return;
            }
        }
    }
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelID, String channelNAME, int level) {
        // Uses high importance with a red light, public lock-screen visibility and the vibration
        // pattern 100 ms wait, 100 ms on, 200 ms off.
        NotificationChannel channel = new NotificationChannel(channelID, channelNAME, level);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        channel.setShowBadge(true);
        channel.enableLights(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        channel.setBypassDnd(true);
        channel.setVibrationPattern(new long[]{100, 100, 200});
        notificationManager.createNotificationChannel(channel);
    }
    @Override
    protected void onDestroy() {
        // What onCreate and onServiceReady registered would keep this activity reachable.
        unregisterReceiver(mReceiver);
        // onServiceReady may never have run, for example if the activity is destroyed before the
        // service is ready.
        if (mCoreListener != null) {
            LinphoneService.getCore().removeListener(mCoreListener);
        }
        super.onDestroy();
    }

    /**
     * Polls instead of blocking the main thread; it ends only when the service becomes ready or
     * the sleep is interrupted.
     */
    private class ServiceWaitThread extends Thread {
        @Override
        public void run() {
            while (!LinphoneService.isReady()) {
                try {
                    sleep(30);
                } catch (InterruptedException e) {
                    // An interrupt ends the thread with this exception, and onServiceReady is then
                    // not posted.
                    throw new RuntimeException("waiting thread sleep() has been interrupted");
                }
            }
            mHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            onServiceReady();
                        }
                    });
        }
    }
    /**
     * True for both mounted and mounted read-only media.
     */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }
    /**
     * Only fully mounted media count as writable; read-only media give false.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
    /**
     * The name is appended to the cache path with no separator, so inFile must start with "/", as
     * in "/SipAppLog".
     */
    public static File filePath(Context context, String inFile) {
        File file = new File(context.getExternalCacheDir() + inFile);
        return file;
    }

    //輸出logcats log
    public static void saveLogcatToFile(Context context) {
        // Builds <external cache>/SipAppLog/log/logcats<millis>.txt; mkdir makes only one level,
        // so the parent is created before the log directory.
        File fmk = filePath(context, "/SipAppLog");
        File filedir = new File(fmk + "/log");

        // The millisecond timestamp gives each call its own file name.
        File file = new File(filedir, "logcats" + System.currentTimeMillis() + ".txt");
        if (!fmk.exists()) {
            fmk.mkdir();
            Log.i("Persona--", "mkdir");
        }
        if (!filedir.exists()) {
            filedir.mkdir();
            Log.i("Persona--", "LogDir");
        }
        try {
            //產生終端進程來執行命令(logcat 命令)
            Runtime.getRuntime().exec("logcat -f " + file.getAbsolutePath());
        } catch (IOException e) {
            Log.i("File_Out--", String.valueOf(e));
        }
    }
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void setupCamera() {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // Front-facing cameras are skipped, so the first other camera is taken and the loop
            // stops there.
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }

                mCameraId = cameraId;
                // Camera.open needs an int id, so the camera2 id string is parsed with
                // Integer.parseInt.
                Camera.open(Integer.parseInt(cameraId));
                return;
            }

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
    private void openCamera() {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // Without CAMERA permission this returns quietly and mCameraDevice stays unchanged.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // The camera id is fixed at "1"; a null handler makes the callbacks arrive on the
            // calling thread's looper.
            manager.openCamera("1", stateCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
    /**
     * Only onOpened changes state; disconnect and error leave mCameraDevice as it was.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mCameraDevice = camera;
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {

        }
    };
    /**
     * Reads from "PREF_DATA" in MODE_PRIVATE. A missing or empty value both come back as
     * null.
     */
    private String restoreSetPrefs(String v) {
        String name = null;
        //讀取Preferences
        SharedPreferences prefs =
                getSharedPreferences("PREF_DATA", MODE_PRIVATE);
        // Both reads default to "", so a missing key and an empty stored value give the same null
        // result.
        if(!prefs.getString(v,"").equals("")) {
            name = prefs.getString(v,"");
        }
        return name;
    }
    private void storePrefs(String v, String name) {
        //寫入Preferences
        SharedPreferences prefs =
                getSharedPreferences("PREF_DATA", MODE_PRIVATE);
        // commit writes synchronously before returning; its boolean result is not checked.
        prefs.edit().putString(v, name).commit();   //將name放入prefs中，v為key
    }

    @Override
    public void onBackPressed() {
        // With one page the current item is 0, so Back always goes to the system, which first pops
        // any overlay fragment added by mh.
        if (mPager.getCurrentItem() == 0) { //如果在第一個負責滑動的frame
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        } else {
            // Otherwise, select the previous step.
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    /**
     * A simple pager adapter that shows MainFragment as its single page.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each call creates a new MainFragment; positions other than 0 return null, and getCount
         * keeps the pager from asking for them.
         */
        @Override
        public Fragment getItem(int position) {
            Log.i("POSITION-- ",String.valueOf(position));
            switch (position) {
                case 0: //選中第一個frame
                    return new MainFragment(); //根據position return指定的fragment
            }
            return null;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
    /**
     * Username, domain and password must be set before createProxyConfig, which builds the config
     * from them. The new config is kept in the static proxyConfig, which MainFragment reads.
     */
    private void configureAccount(String s,String p,String d) {
        mAccountCreator.setUsername(s);    //setting ID
        mAccountCreator.setDomain(d);   //setting domain
        mAccountCreator.setPassword(p); //setting password
        // Transport is fixed to UDP; the other settings come from the arguments.
        mAccountCreator.setTransport(TransportType.Udp);    //setting protocol(UDP or TCP)
        proxyConfig = mAccountCreator.createProxyConfig();  //create proxyConfig(配置伺服器代理)
        LinphoneService.mLinphoneCore.setDefaultProxyConfig(proxyConfig); //在core預設proxyConfig
    }

    /**
     * Receives registration broadcasts; when registration is finished the saved account is configured.
     */
    public class MainActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Either extra may be missing, which leaves that value null and skips its branch.
            String regisFrag = intent.getStringExtra("REGIS");
            String regisState = intent.getStringExtra("STATE");
            if (regisFrag != null) {
                // Only "FIN" triggers a reload; unlike onServiceReady, any non-empty stored REGIS
                // value, not only "REGIS", leads to configureAccount here.
                if (regisFrag.equals("FIN")) {
                    REGIS = restoreSetPrefs("REGIS");
                    if(REGIS != null){
                        if(REGIS.length()>0 && REGIS !=  ""){
                            //註冊過->configureAccount
                            account = restoreSetPrefs("ACCOUNT");
                            pwd = restoreSetPrefs("PWD");
                            domain = restoreSetPrefs("DOMAIN");
                            configureAccount(account,pwd,domain);
                        }
                    }
                }
            }
            Log.i("CORE_RECV--","STATE");
            // STATE is only logged and does not change any state.
            if (regisState != null) {
                Log.i("CORE_RECV--",regisState);
            }
        }
    }
}
