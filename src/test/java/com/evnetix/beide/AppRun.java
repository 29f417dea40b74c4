package com.evnetix.beide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evnetix.beide.ble.BleService;
import com.evnetix.beide.bms.BmsStandIn;
import com.evnetix.beide.ui.DeviceListActivity;
import com.evnetix.beide.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: runs the app as its host and a user do, with the BMS stand-in in range.
 */
public class AppRun {
    public static final String NAME = "BT-BMS-01";
    public static final String MAC = "AA:BB:CC:DD:EE:01";

    public final Application app = RuntimeEnvironment.getApplication();
    public final BleService service = Robolectric.buildService(BleService.class).create().get();
    public final ActivityController<MainActivity> launcher;
    public final MainActivity main;

    /** The host's part (BleService for the launcher's bind), then the launcher. */
    public AppRun() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), service.onBind(null));
        launcher = Robolectric.buildActivity(MainActivity.class).setup();
        main = launcher.get();
        idle(0);
    }

    /** Taps the home's device button and opens the device list it starts, after its scan has run. */
    public DeviceListActivity openDeviceList() {
        main.findViewById(R.id.ble_devices).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, next).setup().get();
        idle(2000);
        return list;
    }

    /** Taps row i of the list. */
    public static void tap(DeviceListActivity list, int i) {
        rows(list).getChildAt(i).performClick();
    }

    /** The list's rows, laid out as the screen shows them. */
    public static RecyclerView rows(DeviceListActivity list) {
        RecyclerView rows = list.findViewById(R.id.recycleDevicelist);
        rows.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 720, 1280);
        return rows;
    }

    /** Puts a BMS in range, connects to it as a user does, and waits until its answers reach the app. */
    public BmsStandIn connect() {
        BmsStandIn bms = BmsStandIn.putInRange(NAME, MAC);
        DeviceListActivity list = openDeviceList();
        tap(list, 0);
        waitFor(bms::isNotifying);
        return bms;
    }

    /** The first column of a query on the home's database. */
    public List<String> column(String sql) {
        List<String> out = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("bdbms.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    /** Lower-case hex, two digits a byte. */
    public static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    /** Runs the main looper for this much of its time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets real time pass too (BleService's notify loop sleeps on its own thread) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
