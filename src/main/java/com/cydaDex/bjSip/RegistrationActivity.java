/*
 * Shows the registration form in immersive full-screen mode. Once all six fields are filled, it
 * saves them in one commit and finishes with a result. If the REGIS marker already reads REGIS
 * when the activity resumes, it finishes straight away with the same result, so a registered user
 * never sees the form. The URL is saved without one trailing slash.
 */
package com.cydaDex.bjSip;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity version of the registration form, sharing the "PREF_DATA" file. It stores the account
 * under "ACCOUNT", as CoreControl reads it. On success it returns RESULT_OK with CODE=FILLED.
 */
public class RegistrationActivity extends AppCompatActivity {
    private Button buttonCheck;

    private Button buttonCancel;
    private EditText userTxt;
    private EditText domainTxt;
    private EditText pwdTxt;
    private EditText urlTxt;
    private EditText numTxt;
    private EditText resTxt;

    private String url;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration);

        userTxt = findViewById(R.id.inpAccount);
        pwdTxt = findViewById(R.id.inpPwd);
        domainTxt = findViewById(R.id.inpDomain);
        urlTxt = findViewById(R.id.inpUrl);
        numTxt = findViewById(R.id.inpNum);
        resTxt = findViewById(R.id.inpResId);

        buttonCancel = findViewById(R.id.cancelBtn);
        buttonCancel.setEnabled(false);

        buttonCheck = findViewById(R.id.btnConfirm);
        buttonCheck.setEnabled(true);

        buttonCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Any empty field shows the toast and leaves the preferences unchanged; spaces
                // count as content.
                if (userTxt.getText().toString().equals("") || domainTxt.getText().toString().equals("")
                        || pwdTxt.getText().toString().equals("") || urlTxt.getText().toString().equals("")
                        || numTxt.getText().toString().equals("") || resTxt.getText().toString().equals("")) {
                    showToast("請填妥設定資訊。");
                } else {

                    // The check above leaves at least one character, so length() - 1 is a valid
                    // index. For example, "a/b/" becomes "a/b", while "a/b//" keeps one slash.
                    if (urlTxt.getText().toString().charAt(urlTxt.getText().toString().length() - 1) == '/') {
                        url = removeTrailingSlash(urlTxt.getText().toString());
                    } else {
                        url = urlTxt.getText().toString();
                    }
                    // Saved before setResult and finish, so the caller can read the values as soon
                    // as the result arrives.
                    storePrefs();



                    Bundle bundle = new Bundle();
                    bundle.putString("CODE", "FILLED");
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Both branches hide the bars again, so every visibility change, including the
                // swipe that reveals them in immersive mode, puts the full-screen flags back.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    hideSystemUI();
                } else {
                    hideSystemUI();
                }
            }
        });



    }

    @Override
    protected void onResume() {
        super.onResume();
        String isREGIS = restoreSetPrefs("REGIS");


        // Only the exact marker REGIS matches; IN_PROGRESS, which RegisterFragment writes when it
        // is created, keeps the form open.
        if (isREGIS != null && isREGIS.equals("REGIS")) {
            Bundle bundle = new Bundle();
            bundle.putString("CODE", "FILLED");
            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private String restoreSetPrefs(String theKey) {
        String output = null;
        SharedPreferences settings = getSharedPreferences("PREF_DATA", MODE_PRIVATE);
        if (settings.getString(theKey, "").equals("") == false) {
            output = settings.getString(theKey, "");
        }
        return output;
    }

    /**
     * All seven keys go into one editor and one synchronous commit, so they are written together.
     */
    private void storePrefs() {
        SharedPreferences settings = getSharedPreferences("PREF_DATA", MODE_PRIVATE);
        settings.edit()
                .putString("ACCOUNT", userTxt.getText().toString())
                .putString("DOMAIN", domainTxt.getText().toString())
                .putString("PWD", pwdTxt.getText().toString())
                .putString("URL", url)
                .putString("NUM", numTxt.getText().toString())
                .putString("RES", resTxt.getText().toString())
                .putString("REGIS", "REGIS")
                .commit();
    }


    /**
     * Uses the application context and LENGTH_LONG, so the toast is not tied to this activity's
     * window.
     */
    public void showToast(String toast) {
        Toast appState = Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG);
        appState.show();

    }

    // Strips one trailing '/' from the given string
    public String removeTrailingSlash(String str) {
        // A null input returns null and an empty string comes back unchanged; only one slash is
        // ever removed.
        if (str == null) {
            return null;
        }
        if (str != null && str.length() > 0 && str.charAt(str.length() - 1) == '/') {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hideSystemUI();
    }


    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        // SYSTEM_UI_FLAG_IMMERSIVE, unlike IMMERSIVE_STICKY, clears these flags when the user
        // swipes the bars in; the listener set in onCreate then hides them again.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

}
