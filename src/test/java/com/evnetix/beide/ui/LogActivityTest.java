/*
 * Checks that the log screen reads the logData table of bdbms.db, hides the raw frames stored
 * there, and saves or clears the log. The log is filled by switching logging on in preferences
 * before the app starts and letting the home poll a connected BMS for 20 s.
 */
package com.evnetix.beide.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.evnetix.beide.AppRun;
import com.evnetix.beide.R;
import com.evnetix.beide.bms.BmsStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** The log screen over the log the home recorded while polling the BMS. */
@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

    /** SPUtils keeps the first test's preferences for the whole run: leave them as found. */
    @After
    public void forget() {
        SPUtils.getInstance().clear();
    }

    @Test
    public void showsTheLogWithoutRawFramesSavesAndClearsIt() throws Exception {
        // Set before AppRun is built, so logging is on when the home starts polling.
        SPUtils.getInstance().put("isLogOn", "YES");
        AppRun run = new AppRun();
        BmsStandIn bms = run.connect();
        AppRun.idle(20000);         // 13 polls: two text lines (every 6th poll) and raw cell frames
        bms.dropLink();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(run.app.getDatabasePath("bdbms.db").getPath(), null, 0);
        // Raw frames follow two spaces; 01 03 4C heads the answer to a 38-register read, 0x4C = 76
        // data bytes.
        assertTrue(DatabaseUtils.longForQuery(db, "select count(*) from logData where logDataItem like '%  01034C%'", null) > 0);

        LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
        AppRun.idle(0);
        TextView text = log.findViewById(R.id.textViewLogContent);
        String shown = text.getText().toString();
        assertTrue(shown, shown.contains("CBC_chg:") && shown.contains("SOC:76.0%"));
        // The screen shows the text lines but none of the raw frames stored beside them.
        assertFalse(shown, shown.contains("01034C"));

        File saved = new File(Environment.getExternalStorageDirectory(), "log.txt");
        log.findViewById(R.id.tv_save).performClick();
        // Each displayed line must appear somewhere in log.txt on external storage.
        String file = new String(Files.readAllBytes(saved.toPath()));
        for (String line : shown.split("\n")) {
            assertTrue(line, file.contains(line));
        }

        log.findViewById(R.id.tv_clean).performClick();
        AppRun.idle(0);
        assertEquals("", text.getText().toString());
        // Clearing empties both the view and the table, then leaves a dialog titled clearLog
        // showing.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "logData"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(log.getString(R.string.clearLog), shadowOf(dialog).getTitle().toString());
    }
}
