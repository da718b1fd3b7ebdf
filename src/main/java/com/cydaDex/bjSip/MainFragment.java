/*
 * Runs the main screen: a WebView for the panel pages, a LED for the proxy registration state, a
 * looping SOS alarm the page can raise, and four-digit PIN dialogs that either release the alarm
 * or change the stored PIN. Releasing the alarm also sends a release command to the panel host
 * over TCP. onResume reads the panel URL and resource id from PREF_DATA, posts message 37 so mh
 * loads the page, and registers a receiver that onPause unregisters. Page scripts open dialogs and
 * switch sections by posting messages to mh and mch. An update flow downloads an APK, checks its
 * signature against the installed app and opens the installer.
 */
package com.cydaDex.bjSip;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydaDex.bjSip.core.CoreControl;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;

import org.linphone.core.CoreListenerStub;
import org.linphone.core.RegistrationState;

/**
 * The fragment is the click listener for every PIN keypad button that sosdialog wires up. Its
 * long-click handler always returns false, so long presses are not consumed.
 */
public class MainFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener  {


    public static File[] files_mutter;
    /**
     * onResume reads this only for logging; when it is null, onResume logs path instead.
     */
    public static File[] files;
    /**
     * onResume resets this to /storage each time, before it creates a new FetchImg and calls
     * getImg.
     */
    public static String path;
    public static FetchImg fetchImg;
    public static File directory_mutter;
    public static File directory;
    public static ImageView sosBtn;
    public static ImageView call01Btn;
    public static ImageView call02Btn;
    public static ImageView call03Btn;
    public static ImageView call04Btn;
    public static ImageView call05Btn;
    public static String img_path;


    private static int REQUEST_CODE = 0;
    public static Boolean isScan = false;
    /**
     * Panel base URL from the URL preference, or null when that preference is empty. The page, the
     * panel sections, the update download and the SOS release host are all derived from it.
     */
    private static String web_url = "";
    /**
     * Set to true when an update download starts. Only openNewVersion sets it back to false, just
     * before launching the installer.
     */
    public static Boolean in_dwd = false;
    public static String manage_num = "";
    /**
     * Resource id handed to the page's getResId function after every page load; onResume refreshes
     * it from the RES preference.
     */
    public static String resId ="";
    /**
     * True while the alarm is sounding, and sosAlarm ignores new requests while it is set. The
     * cancel button, a correct release PIN or the 60 second timer clear it.
     */
    public static Boolean isSos = false;
    /**
     * Whether a PIN is stored under RELEASE, as last returned by restoreSosPrefs.
     */
    private static Boolean key_sos;
    /**
     * TCP port on the panel host that receives the SOS release command.
     */
    public static int cks_port = 4660;
    /**
     * PIN that entries are compared against: the RELEASE preference when one is stored, otherwise
     * set to 1234 just before the comparison.
     */
    private String release_sos;
    /**
     * The four single-digit boxes of whichever dialog sosdialog bound last. The keypad, both
     * submit handlers and storeSosPrefs all read these fields.
     */
    private TextView input_1;
    private TextView input_2;
    private TextView input_3;
    private TextView input_4;
    /**
     * Most recently opened PIN dialog; messages 17 and 23 replace it. The button handlers dismiss
     * whatever this field holds at click time.
     */
    private Dialog dialog;
    /**
     * Static, so the alarm player is shared across fragment instances; a new alarm releases the
     * previous player before creating another.
     */
    private static MediaPlayer sound_sos;
    /**
     * Status dot recolored by updateLed; it points at the view from the last onCreateView.
     */
    private static ImageView mLed;
    private static CoreListenerStub mCoreListener;
    /**
     * Broadcast action that the MainReceiver registered in onResume listens for.
     */
    public static final String MAIN_RECV = "MAIN_FRAG";
    private BroadcastReceiver mainReceiver;
    public static WebView webview;
    /**
     * Handler and runnable that stop the alarm after 60 seconds. Every path that silences the
     * alarm early removes the runnable and nulls sosH, so the timer cannot fire afterwards.
     */
    private static Handler sosH;
    private static Runnable sosRunnable;
    /**
     * Progress dialog for an update download; onPreExecute creates it and onPostExecute dismisses
     * it.
     */
    ProgressDialog bar;

    /**
     * Runs on the thread that constructed the fragment and performs the UI work behind each
     * message code. Codes 3, 11, 13 and 21 overlay the start layout on the activity window, 17
     * opens the SOS release dialog, 23 opens the PIN change dialog, and 37 configures the WebView
     * and loads the panel URL.
     */
    @SuppressLint("HandlerLeak")
    public Handler mh = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 3) {
                // The start layout is added over the existing window content at full width and
                // height, rather than replacing it.
                LayoutInflater inflater = getLayoutInflater();
                View tmpView = inflater.inflate(R.layout.start, null);
                Log.i("INFLATE**", "OK");
                CoreControl.INS.getWindow().addContentView(tmpView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            // Same overlay as code 3; openRepair posts this code.
            if (msg.what == 11) {
                LayoutInflater inflater = getLayoutInflater();
                View tmpView = inflater.inflate(R.layout.start, null);
                Log.i("INFLATE**", "OK");
                CoreControl.INS.getWindow().addContentView(tmpView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            // Same overlay again; openScan posts this code.
            if (msg.what == 13) {
                LayoutInflater inflater = getLayoutInflater();
                View tmpView = inflater.inflate(R.layout.start, null);
                Log.i("INFLATE**", "OK");
                CoreControl.INS.getWindow().addContentView(tmpView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            // Posted by each call0NScan method after it stores in SCAN_CALL which call the scan
            // belongs to.
            if (msg.what == 21) {
                LayoutInflater inflater = getLayoutInflater();
                View tmpView = inflater.inflate(R.layout.start, null);
                Log.i("INFLATE**", "OK");
                CoreControl.INS.getWindow().addContentView(tmpView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            // Release dialog: the submit button runs sosFreeOnClickListener. Cancel stops the
            // alarm and its timer and clears isSos, without checking the PIN or contacting the
            // panel.
            if (msg.what == 17){
                dialog = new Dialog(CoreControl.INS);
                dialog.setContentView(R.layout.warn);
                Button sos_cancel = dialog.findViewById(R.id.sos_cancel);
                Button sos_submit = dialog.findViewById(R.id.sos_submit);
                sos_submit.setOnClickListener(sosFreeOnClickListener);

                sos_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (sound_sos != null) { sound_sos.stop(); }

                        if (sosH != null) {
                            sosH.removeCallbacks(sosRunnable);
                            sosH = null;
                        }

                        isSos = false;
                        dialog.dismiss();
                    }
                });
                // sosdialog must run before show, so the keypad fills this dialog's boxes rather
                // than those of an earlier dialog.
                sosdialog(dialog);
                dialog.show();
            }

            // Change dialog: reuses the warn layout with its texts replaced. Its submit handler
            // works in two stages: it first checks the current PIN, and on a match replaces itself
            // with a handler that saves the four boxes as the new PIN.
            if (msg.what == 23){
                dialog = new Dialog(CoreControl.INS);
                dialog.setContentView(R.layout.warn);
                TextView sos_name = dialog.findViewById(R.id.sos_name);
                TextView sos_txt01 = dialog.findViewById(R.id.sos_txt01);
                TextView sos_txt02 = dialog.findViewById(R.id.sos_txt02);

                sos_name.setText("SOS密碼設定");
                sos_txt01.setText("請輸入目前密碼");
                sos_txt02.setText("");

                Button sos_cancel = dialog.findViewById(R.id.sos_cancel);
                Button sos_submit = dialog.findViewById(R.id.sos_submit);
                sos_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                sos_submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Nothing happens until all four boxes hold a digit, so a partial entry is
                        // simply ignored.
                        int len_1 = input_1.getText().length();
                        int len_2 = input_2.getText().length();
                        int len_3 = input_3.getText().length();
                        int len_4 = input_4.getText().length();

                        if (len_1 > 0 && len_2 > 0 && len_3 > 0 && len_4 > 0) {
                            String key1, key2, key3, key4, input_key;
                            key1 = input_1.getText().toString();
                            key2 = input_2.getText().toString();
                            key3 = input_3.getText().toString();
                            key4 = input_4.getText().toString();
                            input_key = key1 + key2 + key3 + key4;
                            // Rereads RELEASE on every submit, so the comparison always uses the
                            // latest stored PIN.
                            key_sos = restoreSosPrefs();

                            if (key_sos) {
                                // On a match the boxes are cleared and the same submit button is
                                // rebound, so the next press stores a new PIN instead of checking
                                // again.
                                if (release_sos.equals(input_key)) {
                                    showToast("密碼正確。");
                                    sos_txt01.setText("請輸入新密碼");
                                    sos_txt02.setText("");
                                    input_1.setText("");
                                    input_2.setText("");
                                    input_3.setText("");
                                    input_4.setText("");
                                    // Replaces the checking listener; the dialog stays in the
                                    // new-PIN stage until it is dismissed.
                                    sos_submit.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The new PIN needs all four digits, as the current one does.
                                            if (input_1.getText().length() > 0 && input_2.getText().length() > 0
                                                    && input_3.getText().length() > 0 && input_4.getText().length() > 0) {
                                                storeSosPrefs();
                                                showToast("密碼修改完成。");
                                                dialog.dismiss();
                                            }
                                        }
                                    });
                                } else {
                                    // A wrong PIN clears all four boxes, so the keypad starts
                                    // again at the first box.
                                    showToast("密碼錯誤");
                                    input_1.setText("");
                                    input_2.setText("");
                                    input_3.setText("");
                                    input_4.setText("");
                                }
                            } else {

                                // With no stored PIN, the current PIN is taken as 1234, so
                                // entering 1234 unlocks the change; the rest mirrors the branch
                                // above.
                                release_sos = "1234";

                                if (release_sos.equals(input_key)) {
                                    showToast("密碼正確。");
                                    sos_txt01.setText("請輸入新密碼");
                                    sos_txt02.setText("");
                                    input_1.setText("");
                                    input_2.setText("");
                                    input_3.setText("");
                                    input_4.setText("");
                                    sos_submit.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The new PIN needs all four digits, as the current one does.
                                            if (input_1.getText().length() > 0 && input_2.getText().length() > 0
                                                    && input_3.getText().length() > 0 && input_4.getText().length() > 0) {
                                                storeSosPrefs();
                                                showToast("密碼修改完成。");
                                                dialog.dismiss();
                                            }
                                        }
                                    });
                                } else {
                                    showToast("密碼錯誤");
                                    input_1.setText("");
                                    input_2.setText("");
                                    input_3.setText("");
                                    input_4.setText("");
                                }
                            }
                        }
                    }
                });
                sosdialog(dialog);
                dialog.show();
            }

            // Posted from onResume and for the LOAD command. It looks the view up through
            // getView(), so the fragment's view must exist when the message is handled.
            if (msg.what == 37) {
                Log.i("MAIN_FRAG-- ", "37_WEB** " + web_url);
                webview = getView().findViewById(R.id.webview);
                WebSettings webSettings = webview.getSettings();
                webSettings.setDomStorageEnabled(true);
                // Application cache limit of 1024 * 1024 * 8 = 8,388,608 bytes.
                webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
                webSettings.setAllowFileAccess(true);
                webSettings.setAppCacheEnabled(true);
                webSettings.setJavaScriptEnabled(true);

                // setMediaPlaybackRequiresUserGesture exists from API 17 (JELLY_BEAN_MR1) on, so
                // older devices skip it. Setting it to false lets the page start audio without a
                // tap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    webSettings.setMediaPlaybackRequiresUserGesture(false);
                }

                // Page scripts see WebAppInterface as the global object Android and
                // SpeechInterface as Core.
                webview.addJavascriptInterface(new WebAppInterface(CoreControl.INS), "Android");
                webview.addJavascriptInterface(new SpeechInterface(), "Core");
                webview.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                        // Only the panel's own host gets the credentials.
                        if (host.equalsIgnoreCase(Uri.parse(web_url).getHost())) {
                            handler.proceed("HTTP_AUTH_USER", "HTTP_AUTH_PASSWORD");
                        } else {
                            handler.cancel();
                        }
                    }

                    // After every page load, including the section switches done by mch, the
                    // resource id is passed to the page by running getResId through a javascript:
                    // URL. The id is wrapped in double quotes as a JavaScript string literal.
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        String call = "javascript:getResId(\"" + resId + "\")";

                        if (webview != null) {
                            webview.loadUrl(call);
                        }
                    }
                });


                webview.setWebChromeClient(new WebChromeClient());
                webview.loadUrl(web_url);

                // resumeTimers acts on every WebView in the process, undoing any earlier
                // pauseTimers.
                webview.resumeTimers();


            }

            super.handleMessage(msg);
        }
    };

    /**
     * Handles section switches requested by the page through WebAppInterface.sendMessage. Codes 2
     * to 6 each clear the cache and history, then load panel.php with a different fragment. It
     * uses the static webview, which onCreateView sets.
     */
    @SuppressLint("HandlerLeak")
    public Handler mch = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                webview.clearCache(true);
                webview.clearHistory();
                webview.loadUrl(web_url + "/index/backend/panel.php#secure");
            }
            if (msg.what == 3) {
                webview.clearCache(true);
                webview.clearHistory();
                webview.loadUrl(web_url + "/index/backend/panel.php#media");
            }
            if (msg.what == 4) {
                webview.clearCache(true);
                webview.clearHistory();
                webview.loadUrl(web_url + "/index/backend/panel.php#notify");
            }
            if (msg.what == 5) {
                webview.clearCache(true);
                webview.clearHistory();
                webview.loadUrl(web_url + "/index/backend/panel.php#manage");
            }

            if (msg.what == 6) {
                webview.clearCache(true);
                webview.clearHistory();
                // Only the meet section turns on built-in zoom. The setting stays on the WebView,
                // so sections loaded after it keep the zoom controls.
                webview.getSettings().setBuiltInZoomControls(true);
                webview.loadUrl(web_url + "/index/backend/panel.php#meet");
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("MAIN_FRAG-- " , "onCreate");
    }


    /**
     * Inflates the main layout, records in INTENT_FRAG that this fragment is showing, and caches
     * the WebView and status dot in static fields for the handlers and the receiver.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.activity_main, container, false);
        storePrefs("INTENT_FRAG", "MAIN_FRAG");
        webview = view.findViewById(R.id.webview);
        mLed = view.findViewById(R.id.state_dot);
        return view;

    }

    /**
     * Order matters here. The URL and resource id are read before message 37 is posted, since its
     * handler uses them. The receiver is registered before the CALL_STATE query goes out, so a
     * MAIN_FRAG broadcast that follows the query can be caught.
     */
    @Override
    public void onResume() {
        super.onResume();

        web_url = restoreSetPrefs("URL");
        resId = restoreSetPrefs("RES");
        storePrefs("INTENT_FRAG", "MAIN_FRAG");
        RegistrationState state;

        // The LED is refreshed only when CoreControl has a proxyConfig. Its state is passed by
        // enum name; for example Ok turns the dot green.
        if (CoreControl.proxyConfig != null) {
            state = CoreControl.proxyConfig.getState();
            updateLed(String.valueOf(state));
        }

        Log.i("MAIN_FRAG-- ", "onResume** " + web_url);

        // restoreSetPrefs returns null rather than an empty string when the URL is unset, so the
        // null test is what prevents loading a page with no URL stored.
        if (web_url != null && web_url.length() > 0 && !web_url.equals("")) {
            Message msg =new Message();
            msg.what = 37;
            mh.sendMessage(msg);
        }


        path = "/storage";
        fetchImg = new FetchImg();
        fetchImg.getImg();

        if (files != null) {
            Log.d("Files", "Size: "+ files.length);

            for (int i=0; i < files.length; i++)
            {
                Log.d("Files", "FileName:" + files[i].getName());
            }
        } else {
            Log.d("Path--", path);
        }
        IntentFilter intentFilter = new IntentFilter(MAIN_RECV);
        // A new receiver object is registered on every resume, and onPause must unregister that
        // same object. Registering again without that unregister would leave two receivers
        // running.
        mainReceiver = new MainReceiver();
        CoreControl.INS.registerReceiver(mainReceiver, intentFilter);
        sendServMsg("QUERY", "CALL_STATE");

    }

    /**
     * Pairs with the registration in onResume. Unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    @Override
    public void onPause() {
        super.onPause();
        CoreControl.INS.unregisterReceiver(mainReceiver);
    }

    /**
     * Returns the PREF_DATA string for tag, or null when it is missing or empty, so callers test
     * for null.
     */
    private String restoreSetPrefs(String tag) {
        String v = null;
        SharedPreferences settings = CoreControl.INS.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
        if (!settings.getString(tag, "").equals("")) {

            v = settings.getString(tag, "");
        }
        return v;
    }

    /**
     * commit writes synchronously and returns once the value is stored, so a read right after it
     * sees the new value.
     */
    private void storePrefs(String tag, String v) {
        SharedPreferences settings = CoreControl.INS.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
        settings.edit().putString(tag, v).commit();
    }

    /**
     * Maps a RegistrationState name to the dot's color: Progress is yellow, Ok green and Failed
     * red. Cleared, None and any other name leave the dot unchanged.
     */
    private void updateLed(String state) {
        org.linphone.core.tools.Log.i("REGIS_STATE--", "state** " + state);
        switch(state) {
            case "Progress":
                mLed.setImageResource(R.drawable.yellow_dot);
                break;
            case "Ok":
                mLed.setImageResource(R.drawable.green_dot);
                break;
            case "Cleared":
                break;
            case "Failed":
                mLed.setImageResource(R.drawable.red_dot);
                break;
            case "None":
                break;
            default:
                break;
        }
    }


    /**
     * Broadcasts an ACTION intent carrying extra tag with value token, both system-wide and
     * through LocalBroadcastManager, so receivers registered either way get it. For example, QUERY
     * and CALL_STATE produce extra QUERY=CALL_STATE. It needs getActivity() to be attached.
     */
    private void sendServMsg(String tag, String token) {
        Intent intent = new Intent();
        intent.setAction("ACTION");
        intent.putExtra(tag, token);
        getActivity().sendBroadcast(intent);
        LocalBroadcastManager.getInstance(CoreControl.INS).
                sendBroadcast(intent);
        Log.i("MAIN--" , "sendServMsg");
    }

    /**
     * Confirmation before updating: the positive button starts DownloadNewVersion, and the
     * negative button only closes the dialog.
     */
    private void confirmDialog() {
        new AlertDialog.Builder(CoreControl.INS)
                .setMessage("確定更新APP為最新版本?")
                .setPositiveButton("確定",new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        new DownloadNewVersion().execute();

                    }
                }).setNegativeButton("取消",new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        }).show();
    }


    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    /**
     * Posts code 13, which overlays the start layout.
     */
    private void openScan(){
        Message msg = new Message();
        msg.what = 13;
        mh.sendMessage(msg);
    }

    /**
     * Stores MAIN_DOOR under SCAN_CALL, then posts code 17, which opens the SOS release PIN
     * dialog.
     */
    private void mainScan(){
        storePrefs("SCAN_CALL", "MAIN_DOOR");
        Message msg = new Message();
        msg.what = 17;
        mh.sendMessage(msg);
    }

    /**
     * Each call0NScan method stores its own tag under SCAN_CALL and posts code 21; the stored tag
     * is the only difference between them.
     */
    private void call01Scan(){
        storePrefs("SCAN_CALL", "CALL01");
        Message msg = new Message();
        msg.what = 21;
        mh.sendMessage(msg);
    }

    private void call02Scan(){
        storePrefs("SCAN_CALL", "CALL02");
        Message msg = new Message();
        msg.what = 21;
        mh.sendMessage(msg);
    }

    private void call03Scan(){
        storePrefs("SCAN_CALL", "CALL03");
        Message msg = new Message();
        msg.what = 21;
        mh.sendMessage(msg);
    }

    private void call04Scan(){
        storePrefs("SCAN_CALL", "CALL04");
        Message msg = new Message();
        msg.what = 21;
        mh.sendMessage(msg);
    }

    private void call05Scan(){
        storePrefs("SCAN_CALL", "CALL05");
        Message msg = new Message();
        msg.what = 21;
        mh.sendMessage(msg);
    }

    /**
     * Posts code 11, which overlays the start layout.
     */
    private void openRepair(){
        Message msg = new Message();
        msg.what = 11;
        mh.sendMessage(msg);
    }

    /**
     * Builds an install intent for upd.apk inside location. From API 24 (N), file URIs cannot be
     * shared with other apps, so a FileProvider content URI with a read grant is used.
     * getUriForFile throws IllegalArgumentException if the file is outside that provider's paths.
     * Older versions use a plain file URI with the APK MIME type.
     */
    void openNewVersion(String location) {
        in_dwd = false;
        Uri apkUri;
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            apkUri = FileProvider.getUriForFile(CoreControl.INS, "android.support.multidex.fileprovider", new File(location + "/upd.apk"));
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(apkUri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            apkUri = Uri.fromFile(new File(location + "/upd.apk"));
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);

    }

    /**
     * Appends fileName directly onto the external cache path with no separator, so the name must
     * begin with a slash. Example: /Download gives <external cache>/Download.
     */
    public static File filePath(Context context, String fileName) {
        File outputFile = new File(context.getExternalCacheDir() + fileName);
        return outputFile;
    }

    /**
     * Accepts the APK only if it parses, carries signatures, declares this app's package name, and
     * has exactly the installed app's set of signatures. Sets ignore order, so the same signers
     * listed differently still match. Every failure returns false.
     */
    private static boolean hasAppSignature(Context context, File apk) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] own = installed.signatures;
            return own != null && own.length > 0
                    && new HashSet<>(Arrays.asList(own)).equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Loads the account values into CoreControl and the static fields only when all six checked
     * preferences are non-empty. Otherwise it changes nothing and returns false.
     */
    private boolean restoreInstPrefs() {
        SharedPreferences settings = CoreControl.INS.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
        if (!settings.getString("USER", "").equals("") && !settings.getString("DOMAIN", "").equals("")&& !settings.getString("PWD", "").equals("") && !settings.getString("URL", "").equals("")&& !settings.getString("NUM", "").equals("") && !settings.getString("RES", "").equals("")) {

            CoreControl.account = settings.getString("ACCOUNT", "");
            CoreControl.domain = settings.getString("DOMAIN", "");
            CoreControl.pwd = settings.getString("PWD", "");
            web_url = settings.getString("URL", "");
            manage_num = settings.getString("NUM", "");
            resId = settings.getString("RES", "");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads the stored PIN into release_sos and returns true. When RELEASE is missing or empty, it
     * returns false and leaves release_sos as it was.
     */
    private boolean restoreSosPrefs() {
        SharedPreferences settings = CoreControl.INS.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);

        if (!settings.getString("RELEASE", "").equals("")) {
            release_sos = settings.getString("RELEASE","");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Joins the four boxes in order into the PIN string and commits it under RELEASE; for example
     * 5, 2, 0 and 9 become 5209.
     */
    private void storeSosPrefs() {
        SharedPreferences settings = CoreControl.INS.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);

        String key1, key2, key3, key4, input_key;

        key1 = input_1.getText().toString();
        key2 = input_2.getText().toString();
        key3 = input_3.getText().toString();
        key4 = input_4.getText().toString();

        input_key = key1 + key2 + key3 + key4;

        settings.edit().putString("RELEASE", input_key).commit();

        if (!settings.getString("DIRC2", "").equals("")) {
            showToast("速撥02儲存成功");
        }
    }

    public void showToast(String toast) {
        Toast.makeText(CoreControl.INS.getApplicationContext(), toast,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Binds input_1 to input_4 to the given dialog and routes its ten digit keys and delete key to
     * this fragment's onClick. Every later keypad press, submit check and storeSosPrefs call uses
     * these boxes.
     */
    public void sosdialog(Dialog pinDialog){
        input_1 = pinDialog.findViewById(R.id.input_1);
        input_2 = pinDialog.findViewById(R.id.input_2);
        input_3 = pinDialog.findViewById(R.id.input_3);
        input_4 = pinDialog.findViewById(R.id.input_4);

        Button del = pinDialog.findViewById(R.id.sos_del);
        del.setOnClickListener(this);
        Button sos_zero = pinDialog.findViewById(R.id.sos0);
        sos_zero.setOnClickListener(this);
        Button sos_one = pinDialog.findViewById(R.id.sos1);
        sos_one.setOnClickListener(this);
        Button sos_two = pinDialog.findViewById(R.id.sos2);
        sos_two.setOnClickListener(this);
        Button sos_three = pinDialog.findViewById(R.id.sos3);
        sos_three.setOnClickListener(this);
        Button sos_four = pinDialog.findViewById(R.id.sos4);
        sos_four.setOnClickListener(this);
        Button sos_five = pinDialog.findViewById(R.id.sos5);
        sos_five.setOnClickListener(this);
        Button sos_six = pinDialog.findViewById(R.id.sos6);
        sos_six.setOnClickListener(this);
        Button sos_seven = pinDialog.findViewById(R.id.sos7);
        sos_seven.setOnClickListener(this);
        Button sos_eight = pinDialog.findViewById(R.id.sos8);
        sos_eight.setOnClickListener(this);
        Button sos_nine = pinDialog.findViewById(R.id.sos9);
        sos_nine.setOnClickListener(this);
    }

    /**
     * Release submit: acts only when all four boxes are filled, comparing the entry with the
     * stored PIN, or with 1234 when none is stored. On a match it stops the alarm and its timer,
     * clears isSos, sends #9004$ to the panel host on cks_port in the background, and closes the
     * dialog. On a mismatch it clears the boxes.
     */
    View.OnClickListener sosFreeOnClickListener = new View.OnClickListener() {
        public void onClick(View arg0) {
            int len_1 = input_1.getText().length();
            int len_2 = input_2.getText().length();
            int len_3 = input_3.getText().length();
            int len_4 = input_4.getText().length();

            if (len_1 > 0 && len_2 > 0 && len_3 > 0 && len_4 > 0) {
               String key1, key2, key3, key4, input_key;
               key1 = input_1.getText().toString();
               key2 = input_2.getText().toString();
               key3 = input_3.getText().toString();
               key4 = input_4.getText().toString();
               input_key = key1 + key2 + key3 + key4;
               key_sos = restoreSosPrefs();
               if (key_sos) {
                   if (release_sos.equals(input_key)) {

                       String cks_url = web_url.replaceFirst("http://","");
                       String cks_sign = ":";
                       if(cks_url.contains(cks_sign)){
                           System.out.println("Eureka we've found Java!");
                           int chr_index = cks_url.indexOf(cks_sign);
                           cks_url = cks_url.substring(0, chr_index);
                           Log.i("Panel Url--", cks_url);
                       }

                       if (sound_sos != null) { sound_sos.stop(); }

                       if (sosH != null) {
                           sosH.removeCallbacks(sosRunnable);
                           sosH = null;
                       }

                       isSos = false;

                       // The command is sent on an AsyncTask because socket I/O is not allowed on
                       // the main thread. Failures are only logged, and the toast and dismiss
                       // happen regardless of the outcome.
                       MyClientTask myClientTask = new MyClientTask(cks_url, cks_port);
                       myClientTask.execute("#9004$");
                       org.linphone.mediastream.Log.i("SOCKET--->", "OK #9004");
                       showToast("SOS解除");
                       dialog.dismiss();
                   } else {
                       showToast("密碼錯誤");
                       input_1.setText("");
                       input_2.setText("");
                       input_3.setText("");
                       input_4.setText("");
                   }
               } else {

                   // Same steps as the branch above, with 1234 as the PIN to match when none is
                   // stored.
                   release_sos = "1234";
                   if (release_sos.equals(input_key)) {

                       String cks_url = web_url.replaceFirst("http://", "");
                       String cks_sign = ":";
                       int chr_index;
                       if (cks_url.contains(cks_sign)) {
                           System.out.println("Eureka we've found Java!");
                           chr_index = cks_url.indexOf(cks_sign);
                           cks_url = cks_url.substring(0, chr_index);
                           Log.i("Panel Url--", cks_url);
                       }

                       if (sound_sos != null) {
                           sound_sos.stop();
                       }

                       if (sosH != null) {
                           sosH.removeCallbacks(sosRunnable);
                           sosH = null;
                       }

                       isSos = false;

                       MyClientTask myClientTask = new MyClientTask(cks_url, cks_port);
                       myClientTask.execute("#9004$");
                       org.linphone.mediastream.Log.i("SOCKET--->", "OK #9004");
                       showToast("SOS解除");
                       dialog.dismiss();
                       } else {
                            showToast("密碼錯誤");
                            input_1.setText("");
                            input_2.setText("");
                            input_3.setText("");
                            input_4.setText("");
                       }
                   }
               }
           }
    };

    /**
     * Keypad handler: maps the button id to a digit or to del. A digit goes into the first empty
     * box, and del clears the last filled box. Example: with boxes 4, 7, empty, empty, pressing 2
     * fills the third box and del then clears it. A digit pressed while all four boxes are full is
     * dropped.
     */
    @Override
    public void onClick(View view){
        String sos_num = null;
        switch(view.getId()){

            case  R.id.sos0 :
                sos_num = "0";
                break;
            case  R.id.sos1 :
                sos_num = "1";
                break;
            case  R.id.sos2 :
                sos_num = "2";
                break;
            case  R.id.sos3 :
                sos_num = "3";
                break;
            case  R.id.sos4 :
                sos_num = "4";
                break;
            case  R.id.sos5 :
                sos_num = "5";
                break;
            case  R.id.sos6 :
                sos_num = "6";
                break;
            case  R.id.sos7 :
                sos_num = "7";
                break;
            case  R.id.sos8 :
                sos_num = "8";
                break;
            case  R.id.sos9 :
                sos_num = "9";
                break;
            case  R.id.sos_del :
                sos_num = "del";
                break;
        }

        // input_1 is null until sosdialog has run, and the keypad does nothing in that case.
        if (input_1 != null) {
            int len_1 = input_1.getText().length();
            int len_2 = input_2.getText().length();
            int len_3 = input_3.getText().length();
            int len_4 = input_4.getText().length();

            if (sos_num != null) {
                if (sos_num.equals("del") || sos_num.equals("submit") || sos_num.equals("cancel")) {
                    if(sos_num.equals("del")) {
                        if (len_4 > 0) {
                            input_4.setText("");
                        } else if (len_3 > 0) {
                            input_3.setText("");
                        } else if (len_2 > 0) {
                            input_2.setText("");
                        } else if (len_1 > 0) {
                            input_1.setText("");
                        }
                    }
                } else {
                    Log.i("Num--", sos_num);

                    if (len_1 <= 0) {
                        input_1.setText(sos_num);
                    } else if (len_2 <= 0) {
                        input_2.setText(sos_num);
                    } else if (len_3 <= 0) {
                        input_3.setText(sos_num);
                    } else if (len_4 <= 0) {
                        input_4.setText(sos_num);
                    }
                }
            }
        }
    }

    /**
     * Sends one command string to dstAddress:dstPort. It connects with a 10 second timeout, writes
     * the bytes of params[0] in the platform default charset, and flushes. A reader is opened and
     * closed without reading, so no reply is consumed. Exceptions are logged, and the finally
     * block closes the socket.
     */
    public class MyClientTask extends AsyncTask<String, Void, Void> {

        String dstAddress;
        int dstPort;
        String response;
        MyClientTask(String addr, int port){
            dstAddress = addr;
            dstPort = port;
        }

        @Override
        protected Void doInBackground(String... params) {
            org.linphone.mediastream.Log.i("Background--", "YES");
            Socket client = new Socket();
            InetSocketAddress isa = new InetSocketAddress(dstAddress, dstPort);

            if (isa != null) {
                try {
                    org.linphone.mediastream.Log.i("SOCKET--->", "Try Connect");
                    client.connect(isa, 10000);

                    BufferedOutputStream out = new BufferedOutputStream(client.getOutputStream());
                    out.write(params[0].getBytes());
                    out.flush();
                    BufferedReader br = new BufferedReader(new InputStreamReader(client.getInputStream()));

                    if (br != null) { Log.i("SOCKET-->", "RESPONSE"); }
                    br.close();
                    out.close();
                } catch (UnknownHostException e) {
                    Log.i("NN: Panel--", "Socket Host問題 !");
                    System.out.println("IOException :" + e.toString());
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.i("NN: Panel--", "Socket連線有問題 !");
                    Log.i("NN: Panel IOException--", e.toString());
                } finally {
                    try { client.close(); } catch (IOException e) { }
                }
            }
            return null;
        }
    }

    /**
     * Page scripts call these methods as Android.name. The calls arrive off the UI thread, so
     * dialog and navigation requests are passed to mh or mch as messages.
     */
    public class WebAppInterface {
        Context mContext;
        WebAppInterface(Context c) { mContext = c; }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        /**
         * Starts the looping alarm and a 60,000 ms auto-stop, unless isSos shows one is already
         * running. Repeated page calls therefore do not stack players or timers.
         */
        @JavascriptInterface
        public void sosAlarm() {

            if (!isSos) {
                // The previous player is released before a new one is created, freeing its
                // resources.
                if (sound_sos != null) { sound_sos.release(); }
                sound_sos = MediaPlayer.create(CoreControl.INS, R.raw.alarm);
                sound_sos.setLooping(true);
                sound_sos.start();

                sosH = new Handler();
                sosRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.i("CLOSE_SOS--", "SOS_OFF");
                        if (sound_sos != null) { sound_sos.stop(); }

                        if (sosH != null) {
                            sosH.removeCallbacks(sosRunnable);
                            sosH = null;
                        }

                        isSos = false;
                    }
                };
                sosH.postDelayed(sosRunnable, 60000);
                isSos = true;
            }
        }

        /**
         * Opens the release PIN dialog by posting code 17 to mh.
         */
        @JavascriptInterface
        public void sosDialog(){
            Message msg = new Message();
            msg.what = 17;
            mh.sendMessage(msg);
        }

        /**
         * Opens the PIN change dialog by posting code 23 to mh.
         */
        @JavascriptInterface
        public void sosModifyDialog(){
            Message msg = new Message();
            msg.what = 23;
            mh.sendMessage(msg);
        }


        /**
         * Only the values 2 to 6 are forwarded to mch, and any other number is ignored. For
         * example, sendMessage(4) loads the notify section.
         */
        @JavascriptInterface
        public void sendMessage(int message){
            if (message == 2) {
                Message msg = new Message();
                msg.what = 2;
                mch.sendMessage(msg);
            }

            if (message == 3) {
                Message msg = new Message();
                msg.what = 3;
                mch.sendMessage(msg);
            }

            if (message == 4) {
                Message msg = new Message();
                msg.what = 4;
                mch.sendMessage(msg);
            }

            if (message == 5) {
                Message msg = new Message();
                msg.what = 5;
                mch.sendMessage(msg);
            }

            if (message == 6) {
                Message msg = new Message();
                msg.what = 6;
                mch.sendMessage(msg);
            }
        }

    }

    /**
     * Exposed to page script as Core; each speak call hands the text to MyTtsTalker with false as
     * its second argument.
     */
    private class SpeechInterface {
        MyTtsTalker talker = new MyTtsTalker(CoreControl.INS);

        @JavascriptInterface
        public void speak(String word) { // JavascriptInterface calls do not run on the UI thread
            talker.speak(word, false);
        }
    }

    /**
     * Handles MAIN_FRAG broadcasts. A non-empty STATE extra updates the LED, and COMMAND LOAD
     * rereads the URL from preferences and posts code 37 to reload the page. Both extras can
     * arrive in the same intent.
     */
    public class MainReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String state  = intent.getStringExtra("STATE");
            String command  = intent.getStringExtra("COMMAND");
            Log.i("MAIN_RECV--", "main** "+ state);
            if (state != null && state.length() > 0 && state != "") {
                updateLed(state);
            }

            if (command != null && command.length() > 0
                    && command != "" && command.equals("LOAD")) {
                Log.i("MAIN_RECV_-- ", "CMD_LOAD**");
                web_url = restoreSetPrefs("URL");
                Message msg =new Message();
                msg.what = 37;
                mh.sendMessage(msg);
            }
        }
    }

    /**
     * Downloads web_url/upd.apk into the Download folder of the external cache while reporting
     * percent progress. It opens the installer only when the file's signatures match the installed
     * app. The pre, progress and post callbacks run on the main thread and drive the dialog, while
     * doInBackground does the I/O.
     */
    class DownloadNewVersion extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            in_dwd = true;
            bar = new ProgressDialog(CoreControl.INS);
            bar.setCancelable(false);
            bar.setMessage("Downloading...");
            bar.setIndeterminate(true);
            bar.setCanceledOnTouchOutside(false);
            bar.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // The first progress update switches the dialog from indeterminate to a bar from 0 to
            // 100.
            bar.setIndeterminate(false);
            bar.setMax(100);
            bar.setProgress(progress[0]);
            String msg = "";
            // Values above 99 show Finishing. The percentage can exceed 100 when the fallback size
            // below is smaller than the real file.
            if (progress[0] > 99) {
                msg = "Finishing... ";
            } else {
                msg = "Downloading... ";
            }
            bar.setMessage(msg);
        }

        /**
         * A true result means the signature matched and the installer was started. False covers
         * any exception or a signature mismatch.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            bar.dismiss();
            if (result) {
                Toast.makeText(CoreControl.INS, "Update Done", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(CoreControl.INS, "Error: Try Again", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            Boolean flag = false;

            try {
                String APK_URL = web_url + "/upd.apk";
                URL url = new URL(APK_URL);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();
                // file and PATH name the same folder, <external cache>/Download; PATH is the
                // string form that openNewVersion takes.
                File file = filePath(CoreControl.INS, "/Download");
                String PATH = CoreControl.INS.getExternalCacheDir() + "/Download";
                file.mkdirs();
                File outputFile = new File(file, "/upd.apk");
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                FileOutputStream fos = new FileOutputStream(outputFile);
                InputStream is = c.getInputStream();
                // When the server sends no Content-Length, getContentLength returns -1 and the
                // fixed fallback size is used, so the percentage still has a positive divisor.
                int total_size = c.getContentLength() > 0 ? c.getContentLength() : 1431692;//size of apk
                byte[] buffer = new byte[1024];
                int len1 = 0;
                int per = 0;
                int downloaded = 0;
                while ((len1 = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len1);
                    downloaded += len1;
                    // Multiplying by 100L does the math in long: in int, 25,000,000 bytes * 100
                    // would exceed 2,147,483,647 and wrap. Example: 700,000 of 1,400,000 bytes
                    // gives 50.
                    per = (int) (downloaded * 100L / total_size);
                    publishProgress(per);
                }
                fos.close();
                is.close();
                // Only an APK signed like the installed app reaches the installer; any other file
                // is deleted and false is returned.
                if (hasAppSignature(CoreControl.INS, outputFile)) {
                    openNewVersion(PATH);
                    flag = true;
                } else {
                    outputFile.delete();
                    Log.e("UPD**", "Update Error: package signature mismatch");
                    flag = false;
                }
            } catch (Exception e) {
                // Any exception, such as a network or file error, is logged and reported as a
                // false result.
                Log.e("UPD**", "Update Error: " + e.getMessage());
                flag = false;
            }
            return flag;
        }
    }


}
