/*
 * Runs MainFragment's web panel under Robolectric and drives the objects the fragment hands the
 * page, calling them directly as the page's JavaScript would. openPanel records every MediaPlayer
 * the fragment creates, stores the account and panel settings through savePrefs, launches the
 * fragment and takes the object registered as "Android" from the shadow WebView. Each test then
 * calls that object and checks the outcome through the shadows of Toast, MediaPlayer, Dialog,
 * WebView and TextToSpeech. The PIN dialog tests type digits with keyIn and read the four boxes
 * back with digits. The main looper is idled wherever the fragment's work runs as posted tasks or
 * timers.
 */
package com.cydaDex.bjSip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The page's side of MainFragment: its WebView and the objects it hands the page. */
public class WebPanelTest extends AppTestBase {
    private static final String URL = "http://127.0.0.1:8080/";
    /**
     * Filled by the create listener in creation order; tests take index 0 as the alarm player
     * because sosAlarm is the first call in those tests that makes one.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private WebView webview;
    private MainFragment.WebAppInterface android;

    @Before
    public void openPanel() {
        // a sound longer than the test: the shadow replays a looping sound as a busy loop at its end
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        // The test learns of the fragment's players only through this listener, since it has no
        // other handle on them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        savePrefs("REGIS", "REGIS", "ACCOUNT", "alice", "PWD", "secret", "DOMAIN", "127.0.0.1:9",
                "URL", URL, "RES", "R12");
        webview = launch().findViewById(R.id.webview);
        // Null if the fragment registered no object under "Android", and every test but the first
        // would then fail with a NullPointerException, not an assertion.
        android = (MainFragment.WebAppInterface) shadowOf(webview).getJavascriptInterface("Android");
    }

    /**
     * Always works on the newest dialog, so the dialog must already be open. It returns the dialog
     * so a test keeps its handle after the dialog closes and can assert isShowing on it.
     */
    private Dialog keyIn(int... keys) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int key : keys) {
            dialog.findViewById(key).performClick();
        }
        return dialog;
    }

    /**
     * Empty boxes add nothing, so typing 7, 8 and then delete reads back as "78", not a
     * four-character string.
     */
    private String digits(Dialog dialog) {
        String digits = "";
        for (int id : new int[]{R.id.input_1, R.id.input_2, R.id.input_3, R.id.input_4}) {
            digits += ((TextView) dialog.findViewById(id)).getText();
        }
        return digits;
    }

    private void openDialog(boolean modify) {
        if (modify) {
            android.sosModifyDialog();
        } else {
            android.sosDialog();
        }
        // Runs what the call left on the main looper, so that keyIn's lookup of the latest dialog
        // finds the dialog this call opened.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void panelLoadsWithJavaScriptAndItsInterfacesAndAsksForTheResIdWhenFinished() {
        ShadowWebView page = shadowOf(webview);
        assertEquals(URL, page.getLastLoadedUrl());
        assertTrue(webview.getSettings().getJavaScriptEnabled());
        assertNotNull(android);
        assertNotNull(page.getJavascriptInterface("Core"));

        // Finishing the page makes the fragment call the page's getResId with the saved RES value,
        // here "R12".
        page.getWebViewClient().onPageFinished(webview, URL);
        assertEquals("javascript:getResId(\"R12\")", page.getLastLoadedUrl());

        // the panel's own host gets the credentials, any other host a refusal
        List<String> answers = new ArrayList<>();
        // The first host is the one in URL, so it must be answered with proceed; any other host
        // must be answered with cancel. The answers list keeps both in order.
        for (String host : new String[]{"127.0.0.1", "other.test"}) {
            page.getWebViewClient().onReceivedHttpAuthRequest(webview, new HttpAuthHandler() {
                @Override
                public void proceed(String username, String password) {
                    answers.add(username);
                }

                @Override
                public void cancel() {
                    answers.add("cancelled");
                }
            }, host, "panel");
        }
        assertEquals(2, answers.size());
        assertNotEquals("cancelled", answers.get(0));
        assertEquals("cancelled", answers.get(1));
    }

    @Test
    public void showToastShowsTheText() {
        android.showToast("門已開啟");
        assertEquals("門已開啟", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sosAlarmLoopsOnceAndStopsAfterAMinute() {
        android.sosAlarm();
        android.sosAlarm();
        assertEquals(1, players.size());
        MediaPlayer alarm = players.get(0);
        assertTrue(alarm.isPlaying() && alarm.isLooping());

        // Still playing at 59 s and stopped by 61 s, which places the stop of the one-minute timer
        // between the two checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(alarm.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(alarm.isPlaying());
        assertFalse(MainFragment.isSos);
    }

    @Test
    public void sosDialogReleasesWithTheRightPinAndTellsThePanel() throws Exception {
        android.sosAlarm();
        openDialog(false);
        // The wrong PIN 1111 empties all four boxes but leaves the alarm playing.
        Dialog dialog = keyIn(R.id.sos1, R.id.sos1, R.id.sos1, R.id.sos1, R.id.sos_submit);
        assertEquals("密碼錯誤", ShadowToast.getTextOfLatestToast());
        assertEquals("", digits(dialog));
        assertTrue(players.get(0).isPlaying());

        // The listener is bound before the right PIN is typed, so the fragment's connection to
        // port 4660 finds it. The 5 s timeout makes accept fail instead of hanging if nothing
        // connects.
        try (ServerSocket panel = new ServerSocket(4660, 1, InetAddress.getByName("127.0.0.1"))) {
            panel.setSoTimeout(5000);
            keyIn(R.id.sos1, R.id.sos2, R.id.sos3, R.id.sos4, R.id.sos_submit);
            assertEquals("SOS解除", ShadowToast.getTextOfLatestToast());
            assertFalse(players.get(0).isPlaying());
            assertFalse(dialog.isShowing());
            try (Socket client = panel.accept(); InputStream in = client.getInputStream()) {
                // readAllBytes returns only when the fragment closes its socket, so this checks
                // that the whole message is exactly these bytes.
                assertEquals("#9004$", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
            }
        }
    }

    @Test
    public void keypadDeleteClearsTheLastDigitAndCancelStopsTheAlarm() {
        android.sosAlarm();
        openDialog(false);
        Dialog dialog = keyIn(R.id.sos7, R.id.sos8, R.id.sos9, R.id.sos_del);
        assertEquals("78", digits(dialog));
        keyIn(R.id.sos_cancel);
        assertFalse(players.get(0).isPlaying());
        assertFalse(MainFragment.isSos);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sosModifyDialogChecksTheCurrentPinAndSavesTheNewOne() {
        openDialog(true);
        // With no RELEASE preference stored, 1234 counts as the current PIN and 9999 is refused.
        keyIn(R.id.sos9, R.id.sos9, R.id.sos9, R.id.sos9, R.id.sos_submit);
        assertEquals("密碼錯誤", ShadowToast.getTextOfLatestToast());
        keyIn(R.id.sos1, R.id.sos2, R.id.sos3, R.id.sos4, R.id.sos_submit);
        // A submit with only 5 and 6 typed saves nothing and keeps the boxes filled, so 7 and 8
        // fill the last two boxes and the next submit saves "5678".
        Dialog dialog = keyIn(R.id.sos5, R.id.sos6, R.id.sos_submit);
        assertNull(pref("RELEASE"));
        assertTrue(dialog.isShowing());
        keyIn(R.id.sos7, R.id.sos8, R.id.sos_submit);
        assertEquals("密碼修改完成。", ShadowToast.getTextOfLatestToast());
        assertEquals("5678", pref("RELEASE"));

        // After the change, the old 1234 is refused and only the new 5678 releases the alarm.
        openDialog(false);
        keyIn(R.id.sos1, R.id.sos2, R.id.sos3, R.id.sos4, R.id.sos_submit);
        assertEquals("密碼錯誤", ShadowToast.getTextOfLatestToast());
        keyIn(R.id.sos5, R.id.sos6, R.id.sos7, R.id.sos8, R.id.sos_submit);
        assertEquals("SOS解除", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendMessageLoadsThePanelPages() {
        String[] pages = {"secure", "media", "notify", "manage", "meet"};
        // Each n from 2 to 6 picks pages[n - 2] as the URL fragment: for example, n = 4 gives
        // "#notify".
        for (int n = 2; n <= 6; n++) {
            android.sendMessage(n);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(URL + "/index/backend/panel.php#" + pages[n - 2], shadowOf(webview).getLastLoadedUrl());
        }
        assertTrue(webview.getSettings().getBuiltInZoomControls());
    }

    @Test
    public void coreSpeakSpeaksTheWord() throws Exception {
        Object core = shadowOf(webview).getJavascriptInterface("Core");
        // setAccessible lets the call through even when the class of the interface object is not
        // public.
        java.lang.reflect.Method speak = core.getClass().getMethod("speak", String.class);
        speak.setAccessible(true);
        speak.invoke(core, "有訪客");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("有訪客", tts.getLastSpokenText());
        // QUEUE_FLUSH drops whatever is still queued, so a new word cuts off the previous one.
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
    }
}
