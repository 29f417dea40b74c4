package com.evnetix.beide.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evnetix.beide.AppRun;
import com.evnetix.beide.R;
import com.evnetix.beide.bms.BmsStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    private static final String MAC2 = "AA:BB:CC:DD:EE:02";
    private final AppRun run = new AppRun();

    /** Job 2: the home's control disconnects and opens the list, which shows each "BT" name once. */
    @Test
    public void scanListsEachBtNameOnce() {
        BmsStandIn.putInRange(AppRun.NAME, AppRun.MAC);
        BmsStandIn.putInRange("Other-1", "AA:BB:CC:DD:EE:09");
        run.main.findViewById(R.id.ble_devices).performClick();
        assertTrue(sent("DISCONNECT", null));
        Intent next = shadowOf(run.main).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, next).setup().get();
        AppRun.idle(2000);
        BmsStandIn.putInRange(AppRun.NAME, AppRun.MAC);    // reported again
        BmsStandIn.putInRange(AppRun.NAME, MAC2);          // the same name from another address
        AppRun.idle(1000);
        assertEquals(List.of(AppRun.NAME + " 0%"), rows(list));
    }

    /** Job 3: bt_queding filters by part of the name; an empty field does nothing; clearing it shows all; a tap takes the device shown. */
    @Test
    public void filterByName() {
        BmsStandIn.putInRange("BT-A1", AppRun.MAC);
        BmsStandIn.putInRange("BT-B2", MAC2);
        DeviceListActivity list = run.openDeviceList();
        EditText field = list.findViewById(R.id.et_input_name);
        View ok = list.findViewById(R.id.bt_queding);
        ok.performClick();
        assertEquals(List.of("BT-A1 0%", "BT-B2 0%"), rows(list));
        field.setText("B2");
        ok.performClick();
        assertEquals(List.of("BT-B2 0%"), rows(list));
        field.setText("A1");
        ok.performClick();
        assertEquals(List.of("BT-A1 0%"), rows(list));
        field.setText("");
        assertEquals(List.of("BT-A1 0%", "BT-B2 0%"), rows(list));
        for (String part : new String[]{"B2", "A1"}) {
            field.setText(part);
            ok.performClick();
            AppRun.tap(list, 0);
        }
        assertTrue(sent("CONNECT", MAC2) && sent("CONNECT", AppRun.MAC)); // a tap takes the device shown
    }

    /** Job 4: once the scan ends (at 21.5 s), each row is filled in with its device's level. */
    @Test
    public void rowsShowEachDevicesLevel() {
        BmsStandIn a = BmsStandIn.putInRange("BT-A1", AppRun.MAC);
        BmsStandIn b = BmsStandIn.putInRange("BT-B2", MAC2);
        a.setRegister(0xD034, 55);
        b.setRegister(0xD034, 76);
        DeviceListActivity list = run.openDeviceList();
        AppRun.idle(19000);
        assertEquals(List.of("BT-A1 0%", "BT-B2 0%"), rows(list));
        AppRun.idle(3000);
        assertEquals(List.of("BT-A1 55%", "BT-B2 76%"), rows(list));
        assertEquals("0103d0340001fd04", AppRun.hex(b.lastRequest()));
    }

    /** Job 5: a tap connects through BleService; the list closes and the home shows the name. */
    @Test
    public void tapConnectsAndCloses() {
        BmsStandIn.putInRange(AppRun.NAME, AppRun.MAC);
        DeviceListActivity list = run.openDeviceList();
        AppRun.tap(list, 0);
        AppRun.idle(1000);
        assertTrue(sent("CONNECT", AppRun.MAC));
        assertTrue(list.isFinishing());
        assertEquals(AppRun.NAME, ((TextView) run.main.findViewById(R.id.tv_conn_name)).getText().toString());
    }

    /** Job 5, failure: a device that never answers the connect; after the 10 s timeout a toast, and the list stays. */
    @Test
    public void failedConnectToastsAndStays() {
        BmsStandIn.putInRange(AppRun.NAME, AppRun.MAC);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(AppRun.MAC)).setGattConnectionInterceptor(gatt -> { });
        DeviceListActivity list = run.openDeviceList();
        AppRun.tap(list, 0);
        AppRun.idle(9000);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        AppRun.idle(2000);
        assertEquals("连接失败请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());
        assertEquals("", ((TextView) run.main.findViewById(R.id.tv_conn_name)).getText().toString());
    }

    private boolean sent(String type, String mac) {
        for (Intent i : shadowOf(run.app).getBroadcastIntents()) {
            if (type.equals(i.getStringExtra("TYPE")) && (mac == null || mac.equals(i.getStringExtra("macAddress")))) return true;
        }
        return false;
    }

    /** Each row's name and level as shown, sorted (the scan shadow reports in no fixed order). */
    private static List<String> rows(DeviceListActivity list) {
        ViewGroup rows = AppRun.rows(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            out.add(((TextView) row.findViewById(R.id.tv_devices_name)).getText() + " " + ((TextView) row.findViewById(R.id.tv_electric_quantity)).getText());
        }
        out.sort(null);
        return out;
    }
}
