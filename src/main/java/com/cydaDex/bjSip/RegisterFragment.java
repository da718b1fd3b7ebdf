/*
 * Fragment form that collects six account settings, prefills them from the private PREF_DATA
 * preferences, and saves them once all are filled. Creating it marks REGIS as IN_PROGRESS.
 * Confirming overwrites REGIS with REGIS, stores the six values, broadcasts completion to the
 * activity and to the main fragment, then removes itself. Every preference access goes through
 * CoreControl.INS, which must exist before this fragment does.
 */
package com.cydaDex.bjSip;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cydaDex.bjSip.core.CoreControl;

public class RegisterFragment extends Fragment {
    private EditText inpAccount, inpPwd, inpDomain, inpUrl, inpNum, inpResId;
    private String account, pwd, domain, webUrl, num, resId;
    private Button btnConfirm;
    private String cksRegis;
    /**
     * Latest created instance, set in onCreate; the confirm handler removes whatever this points
     * to.
     */
    private static Fragment FRAG;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FRAG = this;
        // Committed synchronously, so the REGIS read in onCreateView right after this sees
        // IN_PROGRESS instead of null.
        storePrefs("REGIS", "IN_PROGRESS");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.registration, container, false);
        btnConfirm = view.findViewById(R.id.btnConfirm);

        inpAccount = view.findViewById(R.id.inpAccount);
        inpPwd = view.findViewById(R.id.inpPwd);
        inpDomain = view.findViewById(R.id.inpDomain);
        inpUrl = view.findViewById(R.id.inpUrl);
        inpNum = view.findViewById(R.id.inpNum);
        inpResId = view.findViewById(R.id.inpResId);
        cksRegis = restoreSetPrefs("REGIS");

        // Because onCreate has just stored a value under REGIS, the prefill branch runs even on a
        // first visit. Keys that were never saved come back as null from restoreSetPrefs.
        if (cksRegis == null || cksRegis.length() <= 0 || cksRegis == "") {
        } else {
            String cxtAccount, cxtPwd, cxtDomain, cxtUrl, cxtNum, cxtResId;
            cxtAccount = restoreSetPrefs("ACCOUNT");
            cxtPwd = restoreSetPrefs("PWD");
            cxtDomain = restoreSetPrefs("DOMAIN");
            cxtUrl = restoreSetPrefs("URL");
            cxtNum = restoreSetPrefs("NUM");
            cxtResId = restoreSetPrefs("RES");

            inpAccount.setText(cxtAccount);
            inpPwd.setText(cxtPwd);
            inpDomain.setText(cxtDomain);
            inpUrl.setText(cxtUrl);
            inpNum.setText(cxtNum);
            inpResId.setText(cxtResId);
        }

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                account = inpAccount.getText().toString();
                pwd = inpPwd.getText().toString();
                domain = inpDomain.getText().toString();
                webUrl = inpUrl.getText().toString();
                num = inpNum.getText().toString();
                resId = inpResId.getText().toString();

                if (account == null || pwd == null || domain == null || webUrl == null || num == null || resId == null) {
                    Toast.makeText(CoreControl.INS, "請填妥設定資訊。", Toast.LENGTH_SHORT).show();
                    Log.i("REGIS_FRAG-- ", "EMP**");
                } else if (!(account.length() > 0 && pwd.length() > 0 && domain.length() > 0 && webUrl.length() > 0 && num.length() > 0 && resId.length() > 0)) {
                    Toast.makeText(CoreControl.INS, "請填妥設定資訊。", Toast.LENGTH_SHORT).show();
                    Log.i("REGIS_FRAG-- ", "EMP**");
                } else {
                    Log.i("REGIS_FRAG-- ", "ALL_SET");
                    // REGIS=REGIS is the marker RegistrationActivity.onResume checks to skip its
                    // own form. Each put below is its own separate commit.
                    storePrefs("REGIS", "REGIS");
                    storePrefs("ACCOUNT", account);
                    storePrefs("PWD", pwd);
                    storePrefs("DOMAIN", domain);
                    storePrefs("URL", webUrl);
                    storePrefs("NUM", num);
                    storePrefs("RES", resId);

                    Log.i("REGIS_FRAG--", "FIN");
                    // Sends action receive_main_activity with extra REGIS=FIN, then action
                    // MAIN_FRAG with COMMAND=LOAD. Both are sent after the values are committed,
                    // so receivers can read them.
                    sendMainMsg("REGIS","FIN");
                    sendFragMsg("MAIN_FRAG","COMMAND","LOAD");
                    // Removes through the static FRAG, which is this instance unless another
                    // RegisterFragment was created later.
                    getFragmentManager().beginTransaction().remove(FRAG).commit();

                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Needs the fragment to be attached, because getActivity() returns null otherwise and the
     * broadcast call would throw.
     */
    private void sendMainMsg(String MSG_TITLE, String MSG_CODE) {
        Intent intent = new Intent("receive_main_activity");
        intent.putExtra(MSG_TITLE, MSG_CODE);
        Log.i("REGIS CAST--", "MainMsg");
        getActivity().sendBroadcast(intent);
    }

    /**
     * Uses the fragment name as the broadcast action, so only receivers filtering on that exact
     * string get MSG_TITLE=MSG_CODE.
     */
    private void sendFragMsg(String Frag_Name, String MSG_TITLE, String MSG_CODE) {
        Intent intent = new Intent(Frag_Name);
        intent.putExtra(MSG_TITLE, MSG_CODE);
        getActivity().sendBroadcast(intent);
    }

    public static void setAstTxt(int Ctg, String Msg) {
    }


    /**
     * Returns null for a missing key and also for a stored empty string, so the two cases look the
     * same to callers.
     */
    private String restoreSetPrefs(String theKey) {
        String output = null;
        SharedPreferences settings = CoreControl.INS.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
        if (settings.getString(theKey, "").equals("") == false) {
            output = settings.getString(theKey, "");
        }
        return output;
    }

    /**
     * commit() writes before returning, unlike apply(), so later reads in the same flow see the
     * value.
     */
    private void storePrefs(String the_title, String the_msg) {
        SharedPreferences settings = CoreControl.INS.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
        settings.edit()
                .putString(the_title, the_msg)
                .commit();
    }

    private void delPrefs(String key_ds) {
        SharedPreferences settings = CoreControl.INS.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
        settings.edit()
                .remove(key_ds)
                .commit();
    }

    /**
     * Created on the thread that builds the fragment and bound to that thread's Looper.
     */
    Handler handler = new Handler();
    int runCount = 0;
    /**
     * Once posted, it reschedules itself once after 150 ms. With runCount at 0 it posts again and
     * becomes 1; the next run sees 1 and stops, so it runs twice in all.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            if (runCount == 1) {
                handler.removeCallbacks(this);
                return;
            }
            handler.postDelayed(this, 150);
            runCount++;
        }
    };
}
