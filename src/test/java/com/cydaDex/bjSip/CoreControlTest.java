/*
 * Runs CoreControl under Robolectric with the real SIP core from LinphoneService. The core talks
 * either to a TestRegistrar on loopback or to a port with nothing listening, and the tests check
 * toasts, the drawable in the state dot, saved preferences, started activities and fragments.
 * Registration travels over real UDP on the app's own threads, so each test launches through
 * AppTestBase.launch and then polls with runUntil rather than idling once. The base class resets
 * the shared static state after each test.
 */
package com.cydaDex.bjSip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.cydaDex.bjSip.core.CoreControl;
import com.cydaDex.bjSip.tool.NotificationService;

import org.junit.Test;
import org.linphone.core.RegistrationState;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CoreControlTest extends AppTestBase {

    /**
     * Returns the drawable resource the dot was created from, so assertions compare against
     * R.drawable ids; an empty dot gives 0, which the tests use as a baseline after clearing it.
     */
    private int dot(CoreControl core) {
        ImageView dot = core.findViewById(R.id.state_dot);
        return dot.getDrawable() == null ? 0 : shadowOf(dot.getDrawable()).getCreatedFromResId();
    }

    /**
     * Drains the shadow's queue of started activity intents, so a second call on the same activity
     * sees only activities started after the first call.
     */
    private List<String> startedActions(CoreControl core) {
        List<String> actions = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(core).getNextStartedActivity()) != null; ) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** Fills the first-run form and submits it; returns once registration has ended. */
    private void submitForm(CoreControl core, String... values) {
        fillForm(core, values);
        core.findViewById(R.id.btnConfirm).performClick();
        // Waits up to 6 seconds for either registration toast, so a lost reply cannot hang the
        // test and a slow reply does not fail it early; the caller then asserts which toast
        // appeared.
        runUntil(() -> ShadowToast.showedToast("註冊成功。") || ShadowToast.showedToast("註冊失敗。"), 6000);
    }

    @Test
    public void launchOpensListenerSettingsAsksPermissionsAndShowsTheFormOnceTheServiceIsReady() {
        CoreControl core = launch();
        // containsAll ignores the order of the starts and any other activities the launch opened.
        assertTrue(startedActions(core).containsAll(Arrays.asList(
                Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, PackageManager.ACTION_REQUEST_PERMISSIONS)));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("FCM"));
        assertEquals(LinphoneService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(core.getSupportFragmentManager().findFragmentById(R.id.pager) instanceof MainFragment);
        assertTrue(core.getSupportFragmentManager().findFragmentByTag("START") instanceof RegisterFragment);

        // Marks NotificationService as an enabled listener, in the package/class form that setting
        // uses; a freshly built activity must then no longer open the listener settings.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotificationService.class.getName());
        CoreControl again = Robolectric.buildActivity(CoreControl.class).setup().get();
        assertFalse(startedActions(again).contains(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
    }

    @Test
    public void filledFormIsStoredRegisteredAndLoadsThePanel() throws Exception {
        try (TestRegistrar registrar = new TestRegistrar("alice", "secret")) {
            CoreControl core = launch();
            // Submitting the empty form must show the fill-in toast, and at that point REGIS
            // already reads IN_PROGRESS.
            core.findViewById(R.id.btnConfirm).performClick();
            assertEquals("請填妥設定資訊。", ShadowToast.getTextOfLatestToast());
            assertEquals("IN_PROGRESS", pref("REGIS"));

            // The domain is the registrar's loopback host:port; the URL is the page the web view
            // must load once registration succeeds.
            submitForm(core, "alice", "secret", registrar.domain(), "http://127.0.0.1:8080/", "100", "R12");
            assertTrue(ShadowToast.showedToast("註冊成功。"));
            assertEquals(R.drawable.green_dot, dot(core));
            assertEquals(RegistrationState.Ok, CoreControl.proxyConfig.getState());
            assertEquals("alice", registrar.lastAuthorizedUser);
            assertEquals("REGIS", pref("REGIS"));
            // Joins four stored preferences into one string so a single assertion covers them all.
            assertEquals("alice secret 100 R12", pref("ACCOUNT") + " " + pref("PWD") + " " + pref("NUM") + " " + pref("RES"));
            assertEquals("http://127.0.0.1:8080/", shadowOf((WebView) core.findViewById(R.id.webview)).getLastLoadedUrl());
            // The form fragment is still found by its tag but is no longer added once the panel
            // loads.
            assertFalse(core.getSupportFragmentManager().findFragmentByTag("START").isAdded());
        }
    }

    @Test
    public void wrongPasswordFailsWithTheRedDot() throws Exception {
        try (TestRegistrar registrar = new TestRegistrar("alice", "secret")) {
            CoreControl core = launch();
            submitForm(core, "alice", "wrong", registrar.domain(), "http://127.0.0.1:8080/", "100", "R12");
            assertTrue(ShadowToast.showedToast("註冊失敗。"));
            assertFalse(ShadowToast.showedToast("註冊成功。"));
            assertEquals(R.drawable.red_dot, dot(core));
        }
    }

    @Test
    public void registeredInstallConfiguresTheSavedAccountAndFailsWhereNothingAnswers() throws Exception {
        // Binding to a free port and closing the socket at once gives a port that most likely has
        // nothing listening, so the saved account's REGISTER gets no registrar reply and ends
        // Failed.
        int closedPort;
        try (DatagramSocket probe = new DatagramSocket()) {
            closedPort = probe.getLocalPort();
        }
        savePrefs("REGIS", "REGIS", "ACCOUNT", "alice", "PWD", "secret", "DOMAIN", "127.0.0.1:" + closedPort);
        CoreControl core = launch();
        // With REGIS saved, the launch adds no form and configures the saved account straight
        // away.
        assertNull(core.getSupportFragmentManager().findFragmentByTag("START"));
        runUntil(() -> ShadowToast.showedToast("註冊失敗。"), 6000);
        assertEquals(RegistrationState.Failed, LinphoneService.getCore().getDefaultProxyConfig().getState());
        assertEquals(R.drawable.red_dot, dot(core));
    }

    @Test
    public void leftRegistrationShowsTheFormAgainWithTheSavedValues() {
        savePrefs("REGIS", "IN_PROGRESS", "ACCOUNT", "alice", "URL", "http://127.0.0.1:8080/");
        CoreControl core = launch();
        assertTrue(core.getSupportFragmentManager().findFragmentByTag("START") instanceof RegisterFragment);
        assertEquals("alice", ((EditText) core.findViewById(R.id.inpAccount)).getText().toString());
        assertEquals("http://127.0.0.1:8080/", ((EditText) core.findViewById(R.id.inpUrl)).getText().toString());
    }

    @Test
    public void startingAgainShowsNoSecondFormAndDestroyUnregistersTheReceiver() {
        CoreControl core = launch();
        // The restart cycle runs onStart and onResume again; exactly one form must remain
        // afterwards.
        activity.pause().stop().restart().resume();
        runFor(100);
        int forms = 0;
        for (Fragment fragment : core.getSupportFragmentManager().getFragments()) {
            forms += fragment instanceof RegisterFragment ? 1 : 0;
        }
        assertEquals(1, forms);

        // After destroy, no CoreControl.MainActivityReceiver may stay registered on the
        // application.
        activity.pause().stop().destroy();
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(registered.broadcastReceiver instanceof CoreControl.MainActivityReceiver);
        }
    }

    @Test
    public void dotShowsTheStateOnResumeFromTheServiceQueryAndFromTheConfig() throws Exception {
        try (TestRegistrar registrar = new TestRegistrar("alice", "secret")) {
            savePrefs("REGIS", "REGIS", "ACCOUNT", "alice", "PWD", "secret", "DOMAIN", registrar.domain());
            CoreControl core = launch();
            assertTrue(runUntil(() -> ShadowToast.showedToast("註冊成功。"), 6000));
            ImageView dot = core.findViewById(R.id.state_dot);

            // With proxyConfig cleared, the green dot can only come from LinphoneService answering
            // the CALL_STATE query; the second half restores the config and destroys the service,
            // so the dot must then come from the config.
            org.linphone.core.ProxyConfig config = CoreControl.proxyConfig;
            CoreControl.proxyConfig = null;
            dot.setImageDrawable(null);
            activity.pause().resume();
            runFor(100);
            assertEquals(R.drawable.green_dot, dot(core));

            CoreControl.proxyConfig = config;
            // Cleared so stopApp does not destroy the service a second time.
            service.destroy();
            service = null;
            dot.setImageDrawable(null);
            activity.pause().resume();
            runFor(100);
            assertEquals(R.drawable.green_dot, dot(core));
        }
    }

    @Test
    public void backFinishesAndADeniedPermission100ReturnsCatch() {
        // Saved as already registered, so the launch skips the form.
        savePrefs("REGIS", "REGIS", "ACCOUNT", "alice", "PWD", "secret", "DOMAIN", "127.0.0.1:9");
        CoreControl core = launch();
        String[] permissions = {android.Manifest.permission.CAMERA};
        // Request code 100 with a granted result keeps the activity running; the empty grant array
        // that follows finishes it with RESULT_OK and CODE CATCH.
        core.onRequestPermissionsResult(100, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(core.isFinishing());
        core.onRequestPermissionsResult(100, permissions, new int[0]);
        assertTrue(core.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(core).getResultCode());
        assertEquals("CATCH", shadowOf(core).getResultIntent().getStringExtra("CODE"));

        // A separate instance, because the first is already finishing and would pass the
        // back-press check without it.
        CoreControl other = Robolectric.buildActivity(CoreControl.class).setup().get();
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }
}
