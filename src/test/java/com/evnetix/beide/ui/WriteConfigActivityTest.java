package com.evnetix.beide.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.*;
import androidx.viewpager.widget.ViewPager;
import com.evnetix.beide.AppRun;
import com.evnetix.beide.R;
import com.evnetix.beide.app.App;
import com.evnetix.beide.bms.BmsStandIn;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 10: the parameter settings, opened from the settings page while connected to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WriteConfigActivityTest {
    private AppRun run;
    private BmsStandIn bms;
    private ActivityController<WriteConfigActivity> screen;
    private WriteConfigActivity cfg;
    private ExpandableListView lv;

    /** Connects, types the stored password on page 2, opens the screen and lets its 9-step read run. */
    private void open() {
        run = new AppRun();
        bms = run.connect();
        ((ViewPager) run.main.findViewById(R.id.viewpager)).setCurrentItem(1);
        ((EditText) run.main.findViewById(R.id.et_password)).setText("BD0000");
        run.main.findViewById(R.id.bt_parameter_settings).performClick();
        // The button only records an intent on the shadow. Building the activity from that same
        // intent hands it the extras the main screen put there, and setup() takes it through
        // create, start and resume.
        screen = Robolectric.buildActivity(WriteConfigActivity.class, shadowOf(run.main).getNextStartedActivity()).setup();
        cfg = screen.get();
        lv = cfg.findViewById(R.id.recycleDevicelist);
        AppRun.idle(10000);
    }

    /**
     * Group g is expanded first. The list creates child views only during layout, so it is then
     * measured and laid out at 1080 by 4000 px. getChildAt counts only visible children, so the
     * row's flat position is made relative to the first visible one. A row that falls outside
     * those 4000 px gives null.
     */
    private View row(int g, int c) {
        lv.expandGroup(g);
        lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 1080, 4000);
        return lv.getChildAt(lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)) - lv.getFirstVisiblePosition());
    }

    private static EditText field(View row, int i) {
        // The i-th field of a row is the i-th child of its ll_child_fields container; field 0 is
        // the first value in the group.
        return ((LinearLayout) row.findViewById(R.id.ll_child_fields)).getChildAt(i).findViewById(R.id.et_field_value);
    }

    private String shown(int g, int c, int i) {
        return field(row(g, c), i).getText().toString();
    }

    /**
     * sent is a count taken earlier from the same shadow list, so the result holds only the
     * intents broadcast after that mark.
     */
    private List<Intent> broadcastsSince(int sent) {
        List<Intent> all = shadowOf(run.app).getBroadcastIntents();
        return all.subList(sent, all.size());
    }

    private CheckBox mode(int g) {
        return row(g, 0).findViewById(R.id.cb_child_mode);
    }

    @Test
    public void readsRefreshesWritesAndRereads() {
        open();
        assertEquals("16", shown(0, 2, 0));       // 231C series count
        assertEquals("100", shown(0, 3, 0));      // 2318 capacity, 1000 tenths
        assertEquals("3650", shown(5, 0, 0));     // 2100 cell over-voltage
        assertEquals("3400", shown(5, 0, 1));
        assertTrue(mode(1).isChecked());          // sleep, D117 0x8200
        assertFalse(mode(3).isChecked());         // condensation

        // The register changes without any answer to the app, so seeing 15 after the refresh
        // proves the screen read it again rather than keeping the old value.
        bms.setRegister(0x231C, 15);
        cfg.findViewById(R.id.tv_settings).performClick();
        AppRun.idle(10000);
        assertEquals("15", shown(0, 2, 0));

        // Only the first field is edited. The check that 0x2101 still holds 3400 shows that the
        // write carried the second field's value unchanged.
        View r = row(5, 0);
        field(r, 0).setText("3640");
        r.findViewById(R.id.bt_child_write).performClick();
        AppRun.idle(500);
        assertEquals(3640, bms.register(0x2100));
        assertEquals(3400, bms.register(0x2101));
        assertEquals(cfg.getString(R.string.Parameter_setting_succeeded),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The check that the field shows 3640 needs the read that follows the write to have run.
        AppRun.idle(10000);
        assertEquals("3640", shown(5, 0, 0));
    }

    /** Leaving mid-read and coming back, or a second tap in a read's first second, still reads each step once, from the first. */
    @Test
    public void rereadRunsOneChainFromTheFirstStep() {
        open();
        bms.setRegister(0x2308, 1000);       // read in step 7
        cfg.findViewById(R.id.tv_settings).performClick();
        AppRun.idle(8500);                  // steps 0 to 7 sent
        // The screen is stopped in the middle of its read chain and brought back after 1.5 s. A
        // "100" in group 18 then shows that the step-7 read was done after the return.
        screen.pause().stop();
        AppRun.idle(1500);
        screen.restart().start().resume();
        AppRun.idle(10000);
        assertEquals("100", shown(18, 0, 0));

        // This marks the broadcast count. The second tap comes 500 ms after the first, inside the
        // first second of the read it started, and exactly one copy of that request frame may
        // follow the mark.
        int sent = shadowOf(run.app).getBroadcastIntents().size();
        cfg.findViewById(R.id.tv_settings).performClick();
        AppRun.idle(500);
        cfg.findViewById(R.id.tv_settings).performClick();
        AppRun.idle(20000);
        assertEquals(1, broadcastsSince(sent).stream().filter(i -> "0103231c00048e4b".equals(i.getStringExtra("DATA"))).count());
    }

    @Test
    public void badValueWritesNothing() {
        open();
        View r = row(5, 0);
        // "abc" is not a number and 70000 is larger than a 16-bit register holds. Each one must
        // give exactly one entererror toast.
        for (String bad : new String[]{"abc", "70000"}) {
            int toasts = ShadowToast.shownToastCount();
            field(r, 0).setText(bad);
            // The second field gets a valid value so that only the first field causes the refusal.
            field(r, 1).setText("3390");
            r.findViewById(R.id.bt_child_write).performClick();
            AppRun.idle(1500);
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(cfg.getString(R.string.entererror), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(3650, bms.register(0x2100));
        assertEquals(3400, bms.register(0x2101));
        // The registers are unchanged and no dialog was ever shown, so neither value reached the
        // device.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void modeBoxTogglesOnlyItsBit() {
        open();
        mode(3).performClick();
        AppRun.idle(500);
        // 0x8200 with 0x0040 added gives 0x8240, so every other bit in D117 is kept. Unchecking
        // the box takes it back to 0x8200.
        assertEquals(0x8240, bms.register(0xD117));
        AppRun.idle(10000);
        // The box stays checked after the next read, so its state comes from the register that was
        // read back, not only from the click.
        assertTrue(mode(3).isChecked());
        mode(3).performClick();
        AppRun.idle(500);
        assertEquals(0x8200, bms.register(0xD117));
    }

    @Test
    public void linkLossAsksForReconnect() {
        open();
        int sent = shadowOf(run.app).getBroadcastIntents().size();
        bms.dropLink();
        AppRun.idle(100);
        assertFalse(bms.isNotifying());
        AppRun.waitFor(bms::isNotifying);
        List<Intent> after = broadcastsSince(sent);
        // The reconnect shows up as a CONNECT broadcast that carries the same address, and App.BLE
        // still holds that address.
        assertTrue(after.stream().anyMatch(i -> "CONNECT".equals(i.getStringExtra("TYPE")) && AppRun.MAC.equals(i.getStringExtra("macAddress"))));
        assertEquals(AppRun.MAC, App.BLE);
    }
}
