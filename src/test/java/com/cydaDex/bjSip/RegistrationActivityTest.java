/*
 * Runs RegistrationActivity as a standalone form: after gaining focus it hides the system UI,
 * refuses an incomplete form, and saves a complete one to the preferences before finishing with
 * CODE FILLED. A later CoreControl launch must then register the saved account with a
 * TestRegistrar. An install already marked REGIS finishes at once without showing the form.
 */
package com.cydaDex.bjSip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class RegistrationActivityTest extends AppTestBase {

    @Test
    public void filledFormIsSavedForCoreControlToRegister() throws Exception {
        try (TestRegistrar registrar = new TestRegistrar("bob", "pw")) {
            // windowFocusChanged(true) is needed because the fullscreen and immersive flags are
            // checked only after the window gains focus.
            ActivityController<RegistrationActivity> controller =
                    Robolectric.buildActivity(RegistrationActivity.class).setup().windowFocusChanged(true);
            RegistrationActivity form = controller.get();
            // On a first run, cancel stays disabled, so the form cannot be left empty.
            assertFalse(form.findViewById(R.id.cancelBtn).isEnabled());
            assertTrue((form.getWindow().getDecorView().getSystemUiVisibility()
                    & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE)) != 0);

            // Only five of the six values, so the resource id stays empty and confirm is refused;
            // the URL's double trailing slash is stored as a single one.
            fillForm(form, "bob", "pw", registrar.domain(), "http://127.0.0.1:8080//", "100");
            form.findViewById(R.id.btnConfirm).performClick();
            assertEquals("請填妥設定資訊。", ShadowToast.getTextOfLatestToast());
            assertFalse(form.isFinishing());

            ((EditText) form.findViewById(R.id.inpResId)).setText("R12");
            // With all six inputs filled, confirm finishes the activity instead of showing the
            // toast.
            form.findViewById(R.id.btnConfirm).performClick();
            assertTrue(form.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
            assertEquals("FILLED", shadowOf(form).getResultIntent().getStringExtra("CODE"));
            assertEquals("http://127.0.0.1:8080/", pref("URL"));
            assertEquals("bob", pref("ACCOUNT"));

            // The launch reads the saved preferences, and the registrar accepting that user shows
            // that the saved values were the ones used.
            launch();
            assertTrue(runUntil(() -> ShadowToast.showedToast("註冊成功。"), 6000));
            assertEquals("bob", registrar.lastAuthorizedUser);
        }
    }

    @Test
    public void registeredInstallReturnsAtOnce() {
        // REGIS alone is enough for the form to return at once.
        savePrefs("REGIS", "REGIS");
        RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        assertTrue(form.isFinishing());
        assertEquals("FILLED", shadowOf(form).getResultIntent().getStringExtra("CODE"));
    }
}
