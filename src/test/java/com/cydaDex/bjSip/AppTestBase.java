package com.cydaDex.bjSip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.cydaDex.bjSip.core.CoreControl;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Launches the app as Android does, and lets its main looper and threads run. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<CoreControl> activity;
    protected ServiceController<LinphoneService> service;

    /** The registration form's six inputs, as RegisterFragment and RegistrationActivity bind them. */
    protected static final int[] FORM = {R.id.inpAccount, R.id.inpPwd, R.id.inpDomain, R.id.inpUrl, R.id.inpNum, R.id.inpResId};

    /** Launches CoreControl, then starts LinphoneService as Android would on its startService. */
    protected CoreControl launch() {
        activity = Robolectric.buildActivity(CoreControl.class).setup();
        service = Robolectric.buildService(LinphoneService.class).create().startCommand(0, 0);
        runFor(200);
        return activity.get();
    }

    /** Types the values into the form's inputs, in FORM's order; fewer values leave the rest as they are. */
    protected void fillForm(Activity screen, String... values) {
        for (int i = 0; i < values.length; i++) {
            ((EditText) screen.findViewById(FORM[i])).setText(values[i]);
        }
    }

    protected void savePrefs(String... keysAndValues) {
        SharedPreferences.Editor editor = app.getSharedPreferences("PREF_DATA", 0).edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            editor.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        editor.commit();
    }

    protected String pref(String key) {
        return app.getSharedPreferences("PREF_DATA", 0).getString(key, null);
    }

    /** Runs the main looper in 20 ms steps, real time passing for the app's threads. */
    protected void runFor(long millis) {
        runUntil(() -> false, millis);
    }

    protected boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return done.getAsBoolean();
    }

    @After
    public void stopApp() {
        if (service != null) {
            service.destroy();
        }
        CoreControl.proxyConfig = null;
        MainFragment.isSos = false;
    }
}
