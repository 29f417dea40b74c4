/*
 * Works the settings page of a freshly built launcher: the password in front of
 * WriteConfigActivity, changing it, the logging interval and the logging switch, all stored in
 * SPUtils. Helpers click a view and report what followed: the activity it started, or the single
 * toast it showed. logLines() reads back the text lines the home writes while polling. The logging
 * test connects after the settings are saved, then checks logData before and after logging is
 * switched off.
 */
package com.evnetix.beide.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import androidx.viewpager.widget.ViewPager;
import com.blankj.utilcode.util.SPUtils;
import com.evnetix.beide.AppRun;
import com.evnetix.beide.R;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 11: the settings page, page 2 of the launcher. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private AppRun run;

    @Before
    public void start() {
        // Each test starts on the second page of the view pager.
        run = new AppRun();
        ((ViewPager) run.main.findViewById(R.id.viewpager)).setCurrentItem(1);
    }

    /** SPUtils keeps the first test's preferences for the whole run: leave them as found. */
    @After
    public void forget() {
        SPUtils.getInstance().clear();
    }

    private void type(int id, String text) {
        ((EditText) run.main.findViewById(id)).setText(text);
    }

    private String opened(int button) {
        run.main.findViewById(button).performClick();
        Intent next = shadowOf(run.main).getNextStartedActivity();
        // Null when the click started nothing, as with a refused password.
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Clicks and returns the toast the click showed. */
    private String toast(int button) {
        int before = ShadowToast.shownToastCount();
        run.main.findViewById(button).performClick();
        // Each click must show exactly one toast.
        assertEquals(before + 1, ShadowToast.shownToastCount());
        return ShadowToast.getTextOfLatestToast();
    }

    /** Lines of logData that are written log lines, not raw frames. */
    private List<String> logLines() {
        // Only text lines contain Total voltage; raw frames do not.
        return run.column("select logDataItem from logData").stream().filter(l -> l.contains("Total voltage")).collect(Collectors.toList());
    }

    @Test
    public void passwordPasswordChangeLoggingIntervalLog() {
        String config = WriteConfigActivity.class.getName();
        // BD0000 is the stored password before any change, as refusals() checks.
        type(R.id.et_password, "BD0000");
        assertEquals(config, opened(R.id.bt_parameter_settings));
        type(R.id.et_new_password, "4321");
        assertEquals(run.app.getString(R.string.settings_saved), toast(R.id.bt_change_password));
        // Once changed, the old password no longer opens the config screen.
        assertNull(opened(R.id.bt_parameter_settings));
        type(R.id.et_password, "4321");
        assertEquals(config, opened(R.id.bt_parameter_settings));

        type(R.id.et_log_interval, "2");
        assertEquals(run.app.getString(R.string.settings_saved), toast(R.id.bt_log_interval));
        assertEquals("2", SPUtils.getInstance().getString("TimeInterval"));
        run.main.findViewById(R.id.cb_log).performClick();
        assertEquals("YES", SPUtils.getInstance().getString("isLogOn"));
        // The launcher is paused and resumed before connecting, so the home polls with the new
        // settings.
        run.launcher.pause().resume();
        run.connect();
        AppRun.idle(15000);
        List<String> lines = logLines();
        assertTrue(lines.stream().anyMatch(l -> l.contains("cell 1: 3.301 V") && l.contains("SOC:76")));

        run.main.findViewById(R.id.cb_log).performClick();
        assertEquals("NO", SPUtils.getInstance().getString("isLogOn"));
        run.launcher.pause().resume();
        AppRun.idle(15000);
        // With logging off, the line count stays the same through 15 more seconds of polling.
        assertEquals(lines.size(), logLines().size());

        assertEquals(LogActivity.class.getName(), opened(R.id.bt_log));
    }

    @Test
    public void refusals() {
        String wrong = run.app.getString(R.string.settings_wrong_password);
        // Both an empty and a wrong password are refused with a toast and open nothing.
        for (String bad : new String[]{"", "BD0001"}) {
            type(R.id.et_password, bad);
            assertEquals(wrong, toast(R.id.bt_parameter_settings));
            assertNull(shadowOf(run.main).getNextStartedActivity());
        }
        type(R.id.et_new_password, "");
        assertEquals(run.app.getString(R.string.settings_empty_password), toast(R.id.bt_change_password));
        // An empty new password leaves the stored one unchanged.
        assertEquals("BD0000", SPUtils.getInstance().getString("password"));

        String interval = SPUtils.getInstance().getString("TimeInterval");
        // A non-number, a negative and a fraction are each refused, and the stored interval stays
        // as it was.
        for (String bad : new String[]{"abc", "-1", "1.5"}) {
            type(R.id.et_log_interval, bad);
            assertEquals(run.app.getString(R.string.settings_wrong_interval), toast(R.id.bt_log_interval));
        }
        assertEquals(interval, SPUtils.getInstance().getString("TimeInterval"));
    }
}
