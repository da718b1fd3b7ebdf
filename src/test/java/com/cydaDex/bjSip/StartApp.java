/*
 * Launches through the same path as the tests, prints the visible view tree, and prints it again
 * after waiting up to 6 seconds for either registration toast. The wait runs whether or not a form
 * was submitted, so a saved account's registration also shows in the second print.
 */
package com.cydaDex.bjSip;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydaDex.bjSip.core.CoreControl;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, Robolectric, and prints what the screen shows (README). With
 * -Daccount= -Dpwd= -Ddomain= -Durl= -Dnum= -Dres= it also fills and submits the first-run form.
 * Not one of the tests: surefire runs it only when asked for by name.
 */
public class StartApp extends AppTestBase {
    /**
     * Same order as FORM, so values[i] lands in FORM[i]; a property that is not set is entered as
     * an empty string.
     */
    private static final String[] PROPERTIES = {"account", "pwd", "domain", "url", "num", "res"};

    @Test
    public void start() {
        CoreControl core = launch();
        show(core, "launched");
        // The confirm button is absent when no form is shown, as on an already registered install,
        // and then nothing is filled.
        if (System.getProperty("account") != null && core.findViewById(R.id.btnConfirm) != null) {
            String[] values = new String[PROPERTIES.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = System.getProperty(PROPERTIES[i], "");
            }
            fillForm(core, values);
            core.findViewById(R.id.btnConfirm).performClick();
        }
        runUntil(() -> ShadowToast.showedToast("註冊成功。") || ShadowToast.showedToast("註冊失敗。"), 6000);
        show(core, "after registration");
    }

    private void show(CoreControl core, String when) {
        System.out.println("==== screen, " + when + " ====");
        print(core.getWindow().getDecorView(), "");
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }

    private void print(View view, String indent) {
        // Skips invisible and gone views together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        // Views without an id have a non-positive id and are printed without a resource name.
        if (view.getId() > 0) {
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        }
        // Covers TextView subclasses such as EditText and Button, printing the text and any hint.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            line += " \"" + text.getText() + "\"" + (text.getHint() != null ? " (hint: " + text.getHint() + ")" : "");
        } else if (view instanceof WebView) {
            line += " loaded " + shadowOf((WebView) view).getLastLoadedUrl();
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            // Only drawables that were loaded from a resource are named.
            line += res > 0 ? " shows " + view.getResources().getResourceEntryName(res) : "";
        }
        System.out.println(line);
        // Recurses into children, indenting two more spaces per level.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
