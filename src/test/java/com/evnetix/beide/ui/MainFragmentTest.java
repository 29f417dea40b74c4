/*
 * Exercises the home page end to end. start() connects a fresh AppRun to a BmsStandIn, and
 * AppRun.idle advances the clock so the home polls. Views, the monitorData and logData tables, and
 * the home's com.aashop.homeya.broadcast answers are then checked against registers read back with
 * reg(). home() sends com.handstart.home broadcasts, and listen() collects their replies into
 * answers. Polls come about every 1.5 s, as the idle times assume, and settings put into SPUtils
 * before start() shape logging.
 */
package com.evnetix.beide.ui;

import static org.junit.Assert.*;

import android.content.*;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.evnetix.beide.AppRun;
import com.evnetix.beide.R;
import com.evnetix.beide.bms.BmsStandIn;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;

/** The home page (MainFragment) run through the app, BleService and the BMS stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainFragmentTest {
    /**
     * Seven queries at about 1.5 s each take 10.5 s; 11 s covers the whole cycle.
     */
    private static final int POLLS_7 = 11000; // ms: each of the seven queries answered
    /**
     * TEXT keeps the written text lines, which contain CBC_chg; the other rows are raw frames.
     */
    private static final String LOG = "select logDataItem from logData", TEXT = LOG + " where logDataItem like '%CBC_chg%'";
    private AppRun run;
    private BmsStandIn bms;
    /**
     * Filled only after listen(); data() looks up replies here.
     */
    private final List<Intent> answers = new ArrayList<>();

    private void start() { run = new AppRun(); bms = run.connect(); }

    @After
    public void forgetSettings() { SPUtils.getInstance().clear(); } // SPUtils' cache outlives a test's app

    @Test
    public void homeShowsLiveDataFromTheBms() {
        start();
        bms.setRegister(0xD000, 3350);   // cell 1
        bms.setRegister(0xD034, 50);     // SOC
        bms.setRegister(0xD115, 0x0105); // heating on; start-up and charge MOS on, discharge MOS off
        bms.setRegister(0xD03E, 0x0004); // cell 3 balancing
        AppRun.idle(POLLS_7);

        // Rows come in order, so row i shows register 0xD000 + i in volts.
        List<String> cells = texts(R.id.cell_recycler_view, R.id.cell_value);
        assertEquals(16, cells.size()); // cell 1 shows 3.350v
        for (int i = 0; i < 16; i++) assertEquals(volts(reg(0xD000 + i)) + "v", cells.get(i));
        // Expected: D020, D021 and their integer mean in volts; D024; D025 at two decimals; D033
        // at one decimal after a minus sign; SOC; D030 and D031 as (raw − 400) at one decimal; the
        // device name.
        assertEquals(Arrays.asList(volts(reg(0xD020)) + "v", volts(reg(0xD021)) + "v", volts((reg(0xD020) + reg(0xD021)) / 2) + "v",
                volts(reg(0xD024)) + "V", BigDecimal.valueOf(reg(0xD025), 2) + " V", "-" + BigDecimal.valueOf(reg(0xD033), 1) + "A", "50.0%",
                BigDecimal.valueOf(reg(0xD030) - 400, 1) + "°C", BigDecimal.valueOf(reg(0xD031) - 400, 1) + "°C", AppRun.NAME),
                Arrays.asList(text(R.id.tv_info_1), text(R.id.tv_info_2), text(R.id.tv_info_3), text(R.id.tv_info_4), text(R.id.tv_voltage),
                        text(R.id.tv_electric_current), text(R.id.tv_electricity), text(R.id.tv_info_5), text(R.id.tv_info_6), text(R.id.tv_conn_name)));
        // The pointer turns 6.75° per 2.5 % of SOC, so 50 % gives 135°.
        assertEquals(6.75f * 50 / 2.5f, run.main.findViewById(R.id.electricity_pointer_layout).getRotation(), 0.01f);
        List<String> temps = new ArrayList<>(); // sensors 1-6 in whole degrees, ambient 1, MOS
        // Integer division truncates, so a raw 655 shows as 25°C, while T7 keeps one decimal.
        for (int i = 0; i < 6; i++) temps.add("T" + (i + 1) + " " + (reg(0xD026 + i) - 400) / 10 + "°C");
        Collections.addAll(temps, "T7 " + BigDecimal.valueOf(reg(0xD02C) - 400, 1) + "°C", "MOS " + (reg(0xD02F) - 400) / 10 + "°C");
        assertEquals(temps, texts(R.id.temperature_recycler_view, R.id.tv_temperature_item));
        assertEquals(Arrays.asList(true, false, true, true),
                Arrays.asList(checked(R.id.ra_chg), checked(R.id.ra_dsg), checked(R.id.ra_heating_mos), checked(R.id.ra_equilibrium)));
        // Bytes 3 to 34 of a 16-register answer are its 32 data bytes, read as ASCII after the
        // battery_code label.
        String code = new String(Arrays.copyOfRange(bms.readAnswer(0xC002, 16), 3, 35), StandardCharsets.US_ASCII);
        assertEquals(run.main.getString(R.string.battery_code) + code, text(R.id.tv_battery_code));
    }

    @Test
    public void frameWithBadCrcIsIgnored() {
        start();
        AppRun.idle(POLLS_7);
        bms.setRegister(0xD034, 10);
        // 25 registers from 0xD026 run to 0xD03E, so this answer carries the SOC at 0xD034.
        // Resetting the register to 76 means only this frame can show 10 %.
        byte[] frame = bms.readAnswer(0xD026, 25); // a D026 answer saying SOC 10 %
        bms.setRegister(0xD034, 76);
        // The answer is 3 + 50 + 2 = 55 bytes; index 54 is the CRC's high byte, which comes after
        // the low one.
        frame[54] ^= 1; // only the high CRC byte wrong
        bms.sendRaw(frame);
        AppRun.idle(0);
        // Still the polled 76 %, so the corrupted frame changed nothing.
        assertEquals("76.0%", text(R.id.tv_electricity));
        frame[54] ^= 1; // the same frame, good: shown, so the bad one was only dropped
        bms.sendRaw(frame);
        AppRun.idle(0);
        assertEquals("10.0%", text(R.id.tv_electricity));
    }

    @Test
    public void linkLossClearsNameAndStopsQueries() {
        start();
        AppRun.idle(3000);
        assertEquals(AppRun.NAME, text(R.id.tv_conn_name));
        bms.dropLink();
        // Link loss empties the name without waiting for a poll.
        AppRun.idle(0);
        assertEquals("", text(R.id.tv_conn_name));
        byte[] last = bms.lastRequest();
        AppRun.idle(6000); // four polls
        // No request goes out over the next four poll periods.
        assertArrayEquals(last, bms.lastRequest());
    }

    @Test
    public void chartDrawsTodaysStoredVoltageAndCurrent() {
        start();
        // 30 s of polling stores at least two monitorData rows.
        AppRun.idle(30000);
        List<String> rows = column("select voltage || ',' || current || ',' || logTime from monitorData");
        assertTrue(rows.size() >= 2);
        // D025 / 100 and D033 / 10 as floats, then today's date and a time.
        String row = (reg(0xD025) / 100f) + "," + (reg(0xD033) / 10f) + "," + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        for (String r : rows) assertTrue(r, r.startsWith(row) && r.matches(".* \\d\\d:\\d\\d:\\d\\d")); // the time labels the x axis
        List<ILineDataSet> sets = ((LineChart) run.main.findViewById(R.id.hLineChart)).getData().getDataSets();
        float[] scaled = {reg(0xD025) / 100f / 30, reg(0xD033) / 10f / 60}; // voltage / 30, current / 60
        for (int k = 0; k < 2; k++) {
            // One entry per stored row, each at the same scaled value, since the registers do not
            // change.
            assertEquals(rows.size(), sets.get(k).getEntries().size());
            for (Entry e : sets.get(k).getEntries()) assertEquals(scaled[k], e.getY(), 1e-4);
        }
    }

    @Test
    public void loggingOnWritesTextLinesEveryIntervalAndRawFrames() {
        SPUtils.getInstance().put("isLogOn", "YES");
        // Set before start(), so both values are in place when the home begins.
        SPUtils.getInstance().put("TimeInterval", "2");
        start();
        AppRun.idle(POLLS_7);
        int before = column(TEXT).size();
        // Twelve more polls at 1.5 s each.
        AppRun.idle(12 * 1500);
        List<String> text = column(TEXT);
        // TimeInterval 2 over 12 polls: a line once the count passes the interval, every 3 polls
        assertTrue(text.size() - before >= 4 && text.size() - before <= 6);
        String last = text.get(text.size() - 1);
        // The newest line carries the current registers: cells to three decimals, D025 / 100 and
        // D034 as a float.
        assertTrue(last, last.contains(" cell 1: " + volts(reg(0xD000)) + " V cell 2: " + volts(reg(0xD001)) + " V"));
        assertTrue(last, last.contains("Total voltage " + reg(0xD025) / 100f + "V") && last.contains("SOC:" + (float) reg(0xD034) + "%"));
        assertRawFrames(column(LOG + " where logDataItem not like '%CBC_chg%'"));
    }

    @Test
    public void homeApiAnswersSocAlarmProtectionLogAndClearsLog() {
        start();
        bms.setRegister(0xD03C, 0x1040); // OT_CHG (low byte bit 6) and low SOC (high byte bit 4)
        // The protection answer reports 0x0203 as 2 in the first place and 3 in the fourth.
        bms.setRegister(0xD103, 0x0203);
        AppRun.idle(POLLS_7);
        listen();
        for (String t : new String[]{"SOC", "ALARM", "PROTECTION", "LOG"}) home(t);
        List<String> soc = new ArrayList<>(data("SOC_DATA"));
        soc.remove(2); // the remaining capacity, which the home reports as 10 * D036 + 1
        // D034, D035 and D039 come back as floats, and D037 and D038 as ten times their raw value.
        assertEquals(Arrays.asList((float) reg(0xD034) + "", (float) reg(0xD035) + "", 10 * reg(0xD037) + "", 10 * reg(0xD038) + "", (float) reg(0xD039) + ""), soc);
        // OV_Cell UV_Cell OV_Bat UV_Bat OC_CHG OC_DSG OT_CHG UT_CHG OT_DSG UT_DSG Vdelta Prepare OT_MOS LowSOC
        assertEquals(Arrays.asList("0", "0", "0", "0", "0", "0", "1", "0", "0", "0", "0", "0", "0", "1"), data("GET_ARARM"));
        assertEquals(Arrays.asList("2", "0", "0", "3", "0", "0", "0", "0", "0", "0", "0", "0"), data("GET_PROTECTION"));
        List<String> log = column(LOG);
        assertFalse(log.isEmpty());
        // The LOG answer lists the rows in the order the query returns them.
        assertEquals(log, data("RETURNLOGDATA"));
        home("CLEARLOG");
        assertEquals(0, column(LOG).size());
    }

    @Test
    public void homeApiClearsProtectionRecordAndPausesPolling() {
        start();
        AppRun.idle(3000);
        home("CLEARPROTECTION");
        // Function 06 writing 1 to register 0x1001, followed by its CRC.
        byte[] clear = {1, 6, 0x10, 1, 0, 1, 0x1d, 0x0a};
        // Waits up to 2 s in 100 ms steps for the clear request to be the last one sent.
        for (int i = 0; i < 20 && !Arrays.equals(clear, bms.lastRequest()); i++) AppRun.idle(100);
        assertArrayEquals(clear, bms.lastRequest());
        assertEquals(1, reg(0x1001));
        home("SYNC_CONFIG_START");
        byte[] last = bms.lastRequest();
        AppRun.idle(6000);
        // While paused, nothing new goes out over four poll periods.
        assertArrayEquals(last, bms.lastRequest());
        home("SYNC_CONFIG_END");
        AppRun.idle(1500);
        // One poll period after SYNC_CONFIG_END, a new request has gone out.
        assertFalse(Arrays.equals(last, bms.lastRequest()));
    }

    /** After the screen is recreated (a rotation) only the new home answers the home API. */
    @Test
    public void recreatedHomeAloneAnswers() {
        start();
        // Recreating replaces the home; a single SOC request must get exactly one reply.
        run.launcher.recreate();
        AppRun.idle(POLLS_7);
        listen();
        home("SOC");
        assertEquals(1, answers.size());
    }

    /** Each line is a raw D000 answer as the stand-in sends it, after a timestamp. */
    private void assertRawFrames(List<String> lines) {
        StringBuilder hex = new StringBuilder();
        // Uppercase hex of the full 38-register answer, as the log stores it.
        for (byte b : bms.readAnswer(0xD000, 38)) hex.append(String.format("%02X", b));
        assertFalse(lines.isEmpty());
        // Timestamp, two spaces, the frame, then a newline kept in the row.
        for (String l : lines) assertTrue(l, l.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d  " + hex + "\n"));
    }

    private int reg(int addr) { return bms.register(addr); }

    /**
     * Scale 3 reads millivolts as volts, so 3350 becomes 3.350; toPlainString avoids exponent
     * form.
     */
    private static String volts(int mv) { return BigDecimal.valueOf(mv, 3).toPlainString(); }

    private String text(int id) { return ((TextView) run.main.findViewById(id)).getText().toString(); }

    private boolean checked(int id) { return ((CompoundButton) run.main.findViewById(id)).isChecked(); }

    private List<String> texts(int list, int id) {
        List<String> out = new ArrayList<>();
        ViewGroup rows = run.main.findViewById(list);
        for (int i = 0; i < rows.getChildCount(); i++) out.add(((TextView) rows.getChildAt(i).findViewById(id)).getText().toString());
        return out;
    }

    private List<String> column(String sql) { return run.column(sql); }

    private void listen() {
        run.app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter("com.aashop.homeya.broadcast"), Context.RECEIVER_NOT_EXPORTED);
    }

    private void home(String type) {
        run.app.sendBroadcast(new Intent("com.handstart.home").putExtra("TYPE", type));
        AppRun.idle(0);
    }

    private List<String> data(String type) {
        for (Intent i : answers) {
            // The first reply of that type; its bundle's data entry is a list of strings.
            if (type.equals(i.getStringExtra("TYPE"))) return (List<String>) i.getBundleExtra("bundle").getSerializable("data");
        }
        throw new AssertionError("no answer " + type);
    }
}
