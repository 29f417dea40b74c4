/*
 * Each button reads its own field and works on the shared preferences through SPUtils. The login
 * field is compared with the stored PASSWORD before WriteConfigActivity starts. A non-empty new
 * password replaces PASSWORD, and a whole number of zero or more replaces TIME_INTERVAL. The log
 * checkbox writes IS_LOGON as "YES" or "NO" on every change. Successes and refusals are reported
 * as short toasts.
 */
package com.evnetix.beide.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.SPUtils;
import com.evnetix.beide.R;
import com.evnetix.beide.ble.Constant;

/**
 * The pager's second page: opens the parameter settings behind the stored password, changes that
 * password, turns log recording on and off, sets the log interval and opens the log screen.
 * MainFragment reads the log settings in its onResume.
 */
public class SettingsFragment extends Fragment {

    /**
     * Inflated root, assigned in onCreateView before initView runs, so initView can look up its
     * widgets.
     */
    private View view;
    private EditText et_password, et_new_password, et_log_interval;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings, container, false);
        initView();
        return view;
    }

    private void initView() {
        et_password = view.findViewById(R.id.et_password);
        et_new_password = view.findViewById(R.id.et_new_password);
        et_log_interval = view.findViewById(R.id.et_log_interval);
        // Shows the stored interval as text, or "5" when the key is absent.
        et_log_interval.setText(SPUtils.getInstance().getString(Constant.TIME_INTERVAL, "5"));

        // The stored state is shown before the listener is set, so showing it stores nothing.
        CheckBox cb_log = view.findViewById(R.id.cb_log);
        // Any stored value other than exactly "YES", including no value, shows the box unchecked.
        cb_log.setChecked("YES".equals(SPUtils.getInstance().getString(Constant.IS_LOGON)));
        cb_log.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SPUtils.getInstance().put(Constant.IS_LOGON, isChecked ? "YES" : "NO");
            }
        });

        view.findViewById(R.id.bt_parameter_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = et_password.getText().toString();
                // An empty field is refused even if the stored password were empty.
                if (!password.isEmpty() && password.equals(SPUtils.getInstance().getString(Constant.PASSWORD))) {
                    // Reached only on an exact, case-sensitive match with the stored text.
                    startActivity(new Intent(getActivity(), WriteConfigActivity.class));
                } else {
                    toast(R.string.settings_wrong_password);
                }
            }
        });

        view.findViewById(R.id.bt_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = et_new_password.getText().toString();
                // An empty entry is refused, so the stored password is never blanked; any other
                // text is stored exactly as typed, spaces included.
                if (password.isEmpty()) {
                    toast(R.string.settings_empty_password);
                    return;
                }
                SPUtils.getInstance().put(Constant.PASSWORD, password);
                toast(R.string.settings_saved);
            }
        });

        view.findViewById(R.id.bt_log_interval).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int interval;
                try {
                    // Trimmed first, so " 10 " is accepted; empty text, letters or a value beyond
                    // int range throw and become -1.
                    interval = Integer.parseInt(et_log_interval.getText().toString().trim());
                } catch (NumberFormatException e) {
                    interval = -1;
                }
                // Negative input and the -1 from a failed parse are both refused, while zero
                // passes; for example "abc" gives -1 and shows the wrong-interval toast.
                if (interval < 0) {
                    toast(R.string.settings_wrong_interval);
                    return;
                }
                // Stored in the form MainFragment's Integer.valueOf reads back.
                SPUtils.getInstance().put(Constant.TIME_INTERVAL, String.valueOf(interval));
                toast(R.string.settings_saved);
            }
        });

        view.findViewById(R.id.bt_log).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), LogActivity.class));
            }
        });
    }

    /**
     * Shows a string resource by id as a short toast in the hosting activity's context.
     */
    private void toast(int text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }
}
