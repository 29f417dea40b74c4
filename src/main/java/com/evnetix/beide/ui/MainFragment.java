/*
 * Shows live battery readings received over Bluetooth and keeps a local history of them in SQLite.
 * A 1.5 s handler tick broadcasts one of seven fixed read commands in turn to the BLE layer. Each
 * reply comes back as a hex string through DATAMsgReceiver into updateUI, which checks the CRC,
 * decodes the frame by its third byte into fields and redraws the screen. The same tick appends
 * text log rows and voltage/current samples to the database. HomeMsgReceiver answers other screens
 * by broadcasting the decoded fields or stored rows, and it sets flags that the tick reads later.
 */
package com.evnetix.beide.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SPUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.evnetix.beide.R;
import com.evnetix.beide.adapter.NewCellAdapter;
import com.evnetix.beide.adapter.TemperatureAdapter;
import com.evnetix.beide.ble.Constant;
import com.evnetix.beide.utils.Utils;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Both receivers are registered on the host activity while the view is created and unregistered in
 * onDestroy, so the activity must outlive this fragment's view for those calls to succeed.
 */
public class MainFragment extends Fragment {

    private TextView tv_voltage, tv_electricity, tv_electric_current, tv_battery_code, tv_conn_name;
    private RadioButton ra_heating_mos, ra_equilibrium, rachg, radsg;
    private View view;
    private TextView tv_info_1, tv_info_2, tv_info_3, tv_info_4, tv_info_5, tv_info_6;
    private DATAMsgReceiver dataReceiver;
    private IntentFilter filter;
    private int socCalib;
    /**
     * One-shot guards so each configuration reply is handled only once per connection; the
     * DISCONNECTED branch of DATAMsgReceiver clears both.
     */
    private boolean isOvervoltageSet = false;
    private boolean isProtectionlowVoltageRecoverySet = false;
    private boolean headRelayMode = false;
    private float soc, soh;
    /**
     * While true, the tick sends no read commands and writes no log rows, but it keeps counting
     * toward monitor samples.
     */
    private boolean isSyncConfig = false;
    private int voltageDifference;
    private float totalVoltage;
    private RecyclerView recyclerView, temperature_recycler_view;
    private int ADC;
    /**
     * Alarm flags as "0"/"1" strings, rebuilt from each 0x32 frame and broadcast on an ALARM
     * request.
     */
    private List<String> collectionList = new ArrayList<>();
    private NewCellAdapter cellAdapter;
    private LineChart mLineChart;
    private int curLogCount = 0;
    /**
     * One entry per monitorData row of the current day, stored as "voltage,current,timestamp", and
     * indexed by position as the chart's x value.
     */
    private List<String> monitorListArray = new ArrayList<>();
    private List<String> logListArray;
    /**
     * Index 0..6 of the next read command; it wraps after 6, so one full round takes seven ticks,
     * about 10.5 s.
     */
    private int queryOrder = 0;
    private float current;
    private int fullCapicity;
    private int factoryCapicity;
    private int availableCapicity;

    private SQLiteDatabase db;
    private float mosHighTemperature, mosLowTemperature, batteryLowTemperature, batteryHighTemperature, environmenTemperature2, environmenTemperature3;
    private float environmentTemperature1;


    /**
     * Status bytes copied from the 0x2a frame; each holds the raw byte value 0..255.
     */
    private int Client1, Wifi, APP;
    private int chgMOS, dsgMOS, preMOS;
    private int LCD;
    private int BALANCE;
    private int BLE;
    private int CAN;
    private int EEPcommunicate;
    private int SPI;
    private int Upper;
    private int AFE1, AFE2;
    private int thirdSafeystatus, thirdSafeystatusSecondbyte;

    /**
     * Alarm bits decoded from the 0x32 frame; each is 0 or 1.
     */
    private int Vbat_OV, Vcell_OV, HSE;
    private int Cellchg_OT, Celldsg_OT;

    private int Vcell_UV, Vbat_UV;
    private int Cellchg_UT, Celldsg_UT;

    private int CHG_OC, DSG_OC;
    private int Vdelta_OP, res, SOC_low_p, Tmos_OTP;
    private int Directshort, Res, res5, res6;
    private int EEPstorage, LSE, FLASH, COOL, HEAT;
    private int VcellMax, Vcellmin, VcellMaxPosition, VcellminPosition;
    private String logInterval;
    private String logStatus = "NO";
    private String searchDate;
    private List<String> temperatureArray = new ArrayList<>();
    private boolean isNeedForClearProtectRecord = false;


    private boolean isConnected;
    private boolean isCurrentUpdated;
    private boolean isVoltageUpdated;
    /**
     * Counts ticks toward the next monitor sample; with monitorSeconds at 1 a sample is due once
     * it passes 10.
     */
    private int monitorInterval = 0;
    private int monitorSeconds = 1;
    /**
     * Per-cell values for up to 32 cells, kept so that writeLog can print them without going back
     * to the adapter.
     */
    private int[] serialVoltage = new int[32];
    private int[] serialBalance = new int[32];
    private TemperatureAdapter temperatureAdapter;
    /**
     * Display strings for the temperature grid: probe values, then environment values, then a
     * final "MOS n" entry.
     */
    private List<String> temperatureSensor = new ArrayList<>();
    private ConstraintLayout electricity_pointer_layout;
    private HomeMsgReceiver homeReceiver;


    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            temperatureSensor.clear();
            temperatureAdapter.setSerialTemperature(temperatureSensor);
        }
    };


    /**
     * initData must run before initView, because initView attaches the adapters and calls
     * resetCount on the cell adapter that initData creates.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main, container, false);
        initData();
        initView();
        return view;
    }


    /**
     * Registers both receivers, starts the polling tick and opens the database, then fills the
     * adapters with zero placeholders so the grids have content before the first frame arrives.
     */
    private void initData() {
        dataReceiver = new DATAMsgReceiver();
        filter = new IntentFilter();
        filter.addAction("com.handerstarBMS.DATA");
        getActivity().registerReceiver(dataReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        homeReceiver = new HomeMsgReceiver();
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("com.handstart.home");
        getActivity().registerReceiver(homeReceiver, filter2, Context.RECEIVER_NOT_EXPORTED);

        initSendMsg();

        cellAdapter = new NewCellAdapter(getActivity());
        // Seeds all 32 cell slots with voltage "0", balance 0 and temperature 0 so the grid has
        // every position from the start.
        for (int i = 0; i < 32; i++) {
            cellAdapter.setSerialVoltage(i, "0");
            cellAdapter.setBalance(i, 0);
            cellAdapter.setSerialTemperature(i, 0.0f);
        }
        temperatureAdapter = new TemperatureAdapter(getActivity());
        // Six placeholder entries, the last shaped like the MOS label that updateUI appends after
        // each 0x32 frame.
        temperatureSensor.add("0");
        temperatureSensor.add("0");
        temperatureSensor.add("0");
        temperatureSensor.add("0");
        temperatureSensor.add("0");
        temperatureSensor.add("MOS 0");
        temperatureAdapter.setSerialTemperature(temperatureSensor);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reread on every resume, so logging settings changed on another screen apply without
        // rebuilding the fragment.
        logStatus = SPUtils.getInstance().getString(Constant.IS_LOGON);
        // The stored interval goes through Integer.valueOf and back to text, with "5" as the
        // default; a stored value that is not an integer throws here.
        logInterval = String.valueOf(Integer.valueOf(SPUtils.getInstance().getString(Constant.TIME_INTERVAL, "5")));

    }

    private Handler mHandler;
    private Runnable monitorTask;

    /**
     * Builds the repeating tick on the main looper, posts it once, and then opens the database;
     * the first tick runs 1.5 s later, after initSql has already run.
     */
    private void initSendMsg() {
        mHandler = new Handler();
        monitorTask = new Runnable() {
            @Override
            public void run() {
                // Polling, the clear-protection write and log writing are all skipped during a
                // config sync; only the monitor sampling below still runs.
                if (!isSyncConfig) {
                    // Fallback command; the switch below replaces it for each queryOrder value
                    // from 0 to 6.
                    String order = "0103d0000026fcd0";
                    switch (queryOrder) {
                        case 0:
                            order = "0103d0000026fcd0";
                            break;
                        case 1:
                            order = "0103d02600195d0b";
                            break;
                        case 2:
                            order = "0103d115000c6d37";
                            break;
                        case 3:
                            order = "0103d1000015bd39";
                            break;
                        case 4:
                            order = "0103231000084e4d";
                            break;
                        case 5:
                            order = "0103210000418fc6";
                            break;
                        case 6:
                            order = "0103c0020030d81e";
                            break;
                        default:
                            break;
                    }
                    // The command is broadcast only while connected, but queryOrder still
                    // advances, so the rotation keeps moving while disconnected.
                    if (isConnected) {
                        Intent intent = new Intent("com.handerstarBMS.BLE");
                        intent.putExtra("TYPE", "WRITE");
                        intent.putExtra("DATA", order);
                        if (getActivity() != null) {
                            getActivity().sendBroadcast(intent);
                        }
                    }
                    // The flag is consumed on the first tick after a CLEARPROTECTION request. The
                    // write is posted 500 ms later, which puts it between this tick's read command
                    // and the next tick.
                    if (isNeedForClearProtectRecord) {
                        isNeedForClearProtectRecord = false;
                        Handler handlerClear = new Handler(Looper.getMainLooper());
                        handlerClear.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent("com.handerstarBMS.BLE");
                                intent.putExtra("TYPE", "WRITE");
                                intent.putExtra("DATA", "0106100100011d0a");
                                if (getActivity() != null) {
                                    getActivity().sendBroadcast(intent);
                                }
                            }
                        }, 500);

                    }

                    // Example: with logInterval "5", curLogCount reaches 6 on the sixth connected
                    // tick, so a summary row is written about every 9 s when logStatus is "YES".
                    // The counter resets even when logging is off.
                    if (isConnected) {
                        curLogCount++;
                        if (curLogCount > Integer.valueOf(logInterval)) {
                            if (logStatus.equals("YES"))
                                writeLog();
                            curLogCount = 0;
                        }
                    }
                    queryOrder++;
                    if (queryOrder > 6) {
                        queryOrder = 0;
                    }
                }


                // Example: the counter goes above 10 on the eleventh tick, so a voltage/current
                // row is inserted about every 16.5 s. Rows are inserted only once both values have
                // arrived since the last connect.
                monitorInterval++;
                if (monitorInterval > 10 * monitorSeconds) {
                    monitorInterval = 0;
                    if (isConnected & isCurrentUpdated & isVoltageUpdated) {
                        insertMonitorData(String.valueOf(totalVoltage), String.valueOf(current));
                    }
                }
                // Re-posting itself keeps the tick going until onDestroy removes monitorTask from
                // mHandler.
                mHandler.postDelayed(this, 1500);
            }
        };
        mHandler.postDelayed(monitorTask, 1500);
        initSql();

    }

    private void initView() {
        ra_equilibrium = view.findViewById(R.id.ra_equilibrium);
        radsg = view.findViewById(R.id.ra_dsg);
        rachg = view.findViewById(R.id.ra_chg);
        tv_info_1 = view.findViewById(R.id.tv_info_1);
        tv_info_2 = view.findViewById(R.id.tv_info_2);
        tv_info_3 = view.findViewById(R.id.tv_info_3);
        tv_info_4 = view.findViewById(R.id.tv_info_4);
        tv_info_5 = view.findViewById(R.id.tv_info_5);
        tv_info_6 = view.findViewById(R.id.tv_info_6);
        tv_electricity = view.findViewById(R.id.tv_electricity);

        tv_battery_code = view.findViewById(R.id.tv_battery_code);
        ra_heating_mos = view.findViewById(R.id.ra_heating_mos);
        tv_voltage = view.findViewById(R.id.tv_voltage);
        TextView tv_app_version_code = view.findViewById(R.id.tv_app_version_code);
        tv_app_version_code.setText(getString(R.string.version) + "V 1.0.0");
        tv_conn_name = view.findViewById(R.id.tv_conn_name);
        recyclerView = view.findViewById(R.id.cell_recycler_view);
        temperature_recycler_view = view.findViewById(R.id.temperature_recycler_view);
        TextView tv_time = view.findViewById(R.id.tv_time);
        tv_time.setText(getTime());

        // The cell grid uses five columns; 32 cells fill seven rows.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 5);
        mLayoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(mLayoutManager);
        // Called before setAdapter so the adapter starts from its reset count when the view is
        // rebuilt.
        cellAdapter.resetCount();
        recyclerView.setAdapter(cellAdapter);

        // The temperature grid uses four columns for the variable-length temperatureSensor list.
        GridLayoutManager mLayoutManager2 = new GridLayoutManager(getActivity(), 4);
        mLayoutManager2.setSmoothScrollbarEnabled(true);
        temperature_recycler_view.setHasFixedSize(true);
        temperature_recycler_view.setNestedScrollingEnabled(false);
        temperature_recycler_view.setLayoutManager(mLayoutManager2);
        temperature_recycler_view.setAdapter(temperatureAdapter);
        mLineChart = view.findViewById(R.id.hLineChart);
        initChart();

        // The current link is dropped by broadcast before the device list opens.
        View ble_devices = view.findViewById(R.id.ble_devices);//蓝牙搜索页面跳转
        ble_devices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.handerstarBMS.BLE");
                intent.putExtra("TYPE", "DISCONNECT");

                getActivity().sendBroadcast(intent);
                getActivity().startActivity(new Intent(getActivity(), DeviceListActivity.class));
            }
        });
    }

    /**
     * Decodes one reply frame given as hex text. It masks the bytes to 0..255, rejects frames
     * under 3 bytes or with a wrong CRC, and then branches on data[2]; a frame may match more than
     * one branch. Each decoded value lands in fields and views, and refreshNewUI then redraws the
     * derived displays. This method runs after every valid frame.
     */
    private void updateUI(String log) {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timestamp = sdf.format(date);
        Log.e("HOME", log);
        // Each byte is masked with 0xff so that later hi*256+lo sums are unsigned; for example
        // bytes 0x0C,0xE4 give 3300, not a negative value.
        byte[] sGroup = Utils.hexToBytes(log);
        int[] data = new int[sGroup.length];
        for (int b = 0; b < sGroup.length; b++) {
            data[b] = sGroup[b] & 0xff;
        }
        /*长度小于3,就返回*/
        if (data.length < 3) {
            Log.e("data", "length <3");
            return;
        }
        /*循环CRC校验*/
        int Crc = 0xFFFF;
        // Reflected CRC-16 with seed 0xFFFF and polynomial 0xA001 over every byte except the
        // trailing two.
        for (int pos = 0; pos < data.length - 2; pos++) {
            Crc ^= data[pos] & 0xFF;     // XOR byte into least sig. byte of crc
            for (int i = 8; i != 0; i--) {   // Loop over each bit
                if ((Crc & 0x0001) != 0) {    // If the LSB is set
                    Crc >>= 1;
                    // Shift right and XOR 0xA001
                    Crc ^= 0xA001;
                } else {   // Else LSB is not set
                    Crc >>= 1;              // Just shift right
                }
            }
        }
        // The split checks the low byte against the second-to-last byte and the high byte against
        // the last. For example Crc 0x1234 must arrive as ...34 12.
        int H = Crc / 256;
        int L = Crc - H * 256;
        boolean b1 = H != (data[data.length - 1] & 0xff);
        boolean b2 = L != (data[data.length - 2] & 0xff);
        if (b1 | b2) {
            Log.e("Main", "crc error");
            return;
        }

        // Status frame: copies single status bytes into fields and rebuilds the protection list
        // read by PROTECTION requests.
        if (data[2] == 0x2a & data.length > 20) {
            CAN = data[23];
            EEPcommunicate = data[24];
            SPI = data[25];
            Upper = data[26];
            Client1 = data[27];
            LCD = data[28];
            Wifi = data[29];
            BLE = data[30];
            cbc_CHG = data[32];
            APP = data[31];
            AFE1 = data[21];
            AFE2 = data[22];
            EEPstorage = data[33];
            HSE = data[34];
            LSE = data[35];
            FLASH = data[36];
            BALANCE = data[37];
            ADC = data[38];
            HEAT = data[39];
            COOL = data[40];
            cbc_DSG = data[41];
            // The MOS and relay flags come from the most recent 0x18 frame. If any is set, both
            // cbc values are forced to 0.
            if (preMOS > 0 | chgMOS > 0 | dsgMOS > 0 | preRelay > 0 | chgRelay > 0 | dsgRelay > 0 | mainRelay > 0) {
                cbc_CHG = 0;
                cbc_DSG = 0;
            }
            // Twelve entries taken in groups of three, four bytes apart: bytes 9,13,17, then
            // 10,14,18, then 11,15,19, then 12,16,20.
            protectionArray.clear();
            protectionArray.add(String.valueOf(data[9]));
            protectionArray.add(String.valueOf(data[13]));
            protectionArray.add(String.valueOf(data[17]));

            protectionArray.add(String.valueOf(data[10]));
            protectionArray.add(String.valueOf(data[14]));
            protectionArray.add(String.valueOf(data[18]));

            protectionArray.add(String.valueOf(data[11]));
            protectionArray.add(String.valueOf(data[15]));
            protectionArray.add(String.valueOf(data[19]));

            protectionArray.add(String.valueOf(data[12]));
            protectionArray.add(String.valueOf(data[16]));
            protectionArray.add(String.valueOf(data[20]));
        }

        // Cell voltage frame. The raw hex line is stored in logData with its timestamp before
        // decoding, so the log holds raw frames as well as the writeLog summaries.
        if (data[2] == 0x4c & data.length > 74) {
            insertLogData(timestamp + "  " + log + "\n");
            voltageDifference = data[75] * 256 + data[76];
            tv_info_4.setText(Utils.div(voltageDifference + "", "1000", 3) + "V");

            // Example: bytes 0x14,0x82 give 5250, and 5250*10/1000 gives 52.5 for the total
            // voltage shown as volts.
            totalVoltage = data[77] * 256 + data[78];
            Log.e("hdx", "totalVoltage===" + totalVoltage);
            totalVoltage = totalVoltage * 10 / 1000;
            // When current arrived first, pushing monitorInterval to 10 makes the next tick count
            // 11 and insert a sample at once instead of waiting a full period.
            if ((isCurrentUpdated & !isVoltageUpdated)) {
                monitorInterval = 10 * monitorSeconds;
            }
            isVoltageUpdated = true;

            // The highest and lowest cell values and their positions are each read from two-byte
            // pairs at bytes 67 to 74.
            VcellMax = data[67] * 256 + data[68];
            Vcellmin = data[69] * 256 + data[70];
            tv_info_1.setText(Utils.div(VcellMax + "", "1000") + "v");
            tv_info_2.setText(Utils.div(Vcellmin + "", "1000") + "v");
            VcellMaxPosition = data[71] * 256 + data[72];
            VcellminPosition = data[73] * 256 + data[74];

            // The average label is derived as (max+min)/2, then passed through the same 1000
            // divisor used for the max and min labels.
            tv_info_3.setText(Utils.div(Utils.div((VcellMax + Vcellmin) + "", "2", 2), "1000") + "v");
            // Cell i is read from bytes 3+2i and 4+2i, so the 32 cells cover bytes 3 to 66; the
            // length check above keeps these reads in range.
            for (int i = 0; i < 32; i++) {
                int currentCell = (data[3 + i * 2] & 0xff) * 256 + data[3 + (i * 2) + 1];
                serialVoltage[i] = currentCell;
                cellAdapter.setSerialVoltage(i, String.valueOf(currentCell));
            }
            cellAdapter.notifyDataSetChanged();
        }
        /*设置休眠电压*/
        // Only a read answer: the echo of the clear-protection write (01 06 10 01 ...) has 0x10 there too.
        if (data[1] == 0x03 && data[2] == 0x10) {
            // Only the first such reply per connection is passed on; later ones are just logged.
            if (!isOvervoltageSet) {
                isOvervoltageSet = true;
                setSleepOverVoltage(log);
            }
            Log.e("data", "read bledata44");
        }
        /*低电压保护回复设置*/
        if (data[2] == 0x82) {
            // As with the 0x10 reply, only the first 0x82 reply per connection is handled; its
            // five values are two-byte pairs at bytes 13 to 22.
            if (!isProtectionlowVoltageRecoverySet) {
                isProtectionlowVoltageRecoverySet = true;
                int under_voltage_cutoff = data[13] * 256 + data[14];
                int under_voltage_recovery = data[15] * 256 + data[16];
                int soc_calibration = data[17] * 256 + data[18];
                int voltage_calibration = data[19] * 256 + data[20];
                int soc_capicity = data[21] * 256 + data[22];
                setProtectionlowVoltageRecovery(under_voltage_cutoff, under_voltage_recovery, soc_calibration, voltage_calibration, soc_capicity);
            }
            Log.e("data", "read bledata41");
        }
        // Balance, SOC and temperature frame; it also drives the alarm list and the monitor
        // sampling trigger.
        if (data[2] == 0x32 & data.length > 30) {
            Log.e("data", "data32");
            // Two 16-bit masks of balancing cells; any set bit checks the balance indicator.
            int higher16 = data[49] * 256 + data[50];
            int lower16 = data[51] * 256 + data[52];
            if (higher16 > 0 || lower16 > 0) {
                ra_equilibrium.setChecked(true);
            } else {
                ra_equilibrium.setChecked(false);
            }
            int currentIndex = 1;
            // Bit k of higher16 marks cell k and bit k of lower16 marks cell k+16; for example
            // higher16 = 0x0005 marks cells 0 and 2.
            for (int i = 0; i < 16; i++) {
                serialBalance[i] = ((higher16 & currentIndex) > 0) ? 1 : 0;
                cellAdapter.setBalance(i, ((higher16 & currentIndex) > 0) ? 1 : 0);
                currentIndex <<= 1;
            }
            currentIndex = 1;
            for (int i = 0; i < 16; i++) {
                serialBalance[i + 16] = ((lower16 & currentIndex) > 0) ? 1 : 0;
                cellAdapter.setBalance(i + 16, ((lower16 & currentIndex) > 0) ? 1 : 0);
                currentIndex <<= 1;
            }
            // SOC and SOH are kept as raw two-byte values; displaySoc shows soc directly as a
            // percentage.
            this.soc = data[31] * 256 + data[32];
            this.soh = data[33] * 256 + data[34];
            int a = data[23] * 256;
            int b = data[24];
            // Temperatures are sent with an offset of 400 in tenths of a degree; for example raw
            // 650 gives (650-400)/10 = 25.0.
            batteryHighTemperature = (a + b - 400) / (float) 10;
            a = data[25] * 256;
            b = data[26];
            batteryLowTemperature = (a + b - 400) / (float) 10;

            tv_info_5.setText(batteryHighTemperature + "°C");
            tv_info_6.setText(batteryLowTemperature + "°C");

            // Three environment readings from bytes 15 to 20 and the MOS reading from bytes 21 to
            // 22, converted with the same offset.
            float T1 = data[15] * 256 + data[16];
            float T2 = data[17] * 256 + data[18];
            float T3 = data[19] * 256 + data[20];
            int T_MOS = data[21] * 256 + data[22];
            environmentTemperature1 = (T1 - 400) / 10;
            environmenTemperature2 = (T2 - 400) / 10;
            environmenTemperature3 = (T3 - 400) / 10;
            temperatureArray.clear();
            temperatureSensor.clear();
            // The six probe values come from bytes 3 to 14 and use integer division. A raw 0 gives
            // -40 and is dropped, while raw 1 gives -39 and is kept, so the grid only shrinks for
            // zero readings.
            for (int i = 0; i < 6; i++) {
                int current = (data[3 + i * 2] * 256) + data[3 + i * 2 + 1];
                int temperature = (current - 400) / 10;
                if (temperature > -40) {
                    temperatureSensor.add(temperature + "");
                }
            }

            // The environment values are floats, so raw 0 gives -40.0 and is dropped, while raw 1
            // gives -39.9 and is kept.
            if (environmentTemperature1 > -40) {
                temperatureSensor.add(environmentTemperature1 + "");
            }
            if (environmenTemperature2 > -40) {
                temperatureSensor.add(environmenTemperature2 + "");
            }
            if (environmenTemperature3 > -40) {
                temperatureSensor.add(environmenTemperature3 + "");
            }
            // The MOS entry is always appended last, even when its raw value is zero, in which
            // case it shows "MOS -40".
            temperatureSensor.add("MOS " + ((T_MOS - 400) / 10));
            temperatureAdapter.setSerialTemperature(temperatureSensor);
            a = data[37] * 256;
            b = data[38];
            // Capacities are the two-byte value times ten; for example 0x01,0xF4 gives 5000.
            fullCapicity = 10 * (a + b);

            a = data[35] * 256;
            b = data[36];
            availableCapicity = 10 * (a + b) + 1;
            a = data[39] * 256;
            b = data[40];
            factoryCapicity = 10 * (a + b);
            a = data[41] * 256;
            b = data[42];
            batteryLoopCount = a + b;
            a = data[27] * 256;
            b = data[28];
            // Charge and discharge currents are in tenths; for example raw 253 gives 25.3.
            currentChg = (float) (a + b) / 10;
            a = data[29] * 256;
            // Mirror of the voltage branch: if voltage was already in, the next tick takes a
            // monitor sample at once.
            if (!isCurrentUpdated & isVoltageUpdated) {
                monitorInterval = 10 * monitorSeconds;
            }
            isCurrentUpdated = true;
            b = data[30];
            currentDsg = (float) (a + b) / 10;

            // Two status bytes unpacked bit by bit into 0/1 alarm fields, from bit 0 upward in the
            // order of the lines below.
            thirdSafeystatus = data[47] & 0xff;
            thirdSafeystatusSecondbyte = data[48] & 0xff;
            Vcell_OV = (thirdSafeystatusSecondbyte & 0b00000001) > 0 ? 1 : 0;
            Vcell_UV = (thirdSafeystatusSecondbyte & 0b00000010) > 0 ? 1 : 0;
            Vbat_OV = (thirdSafeystatusSecondbyte & 0b00000100) > 0 ? 1 : 0;
            Vbat_UV = (thirdSafeystatusSecondbyte & 0b00001000) > 0 ? 1 : 0;
            CHG_OC = (thirdSafeystatusSecondbyte & 0b00010000) > 0 ? 1 : 0;
            DSG_OC = (thirdSafeystatusSecondbyte & 0b00100000) > 0 ? 1 : 0;
            Cellchg_OT = (thirdSafeystatusSecondbyte & 0b01000000) > 0 ? 1 : 0;
            Celldsg_OT = (thirdSafeystatusSecondbyte & 0b10000000) > 0 ? 1 : 0;

            Cellchg_UT = (thirdSafeystatus & 0b00000001) > 0 ? 1 : 0;
            Celldsg_UT = (thirdSafeystatus & 0b00000010) > 0 ? 1 : 0;
            Vdelta_OP = (thirdSafeystatus & 0b00000100) > 0 ? 1 : 0;
            res = (thirdSafeystatus & 0b00001000) > 0 ? 1 : 0;
            SOC_low_p = (thirdSafeystatus & 0b00010000) > 0 ? 1 : 0;
            Tmos_OTP = (thirdSafeystatus & 0b00100000) > 0 ? 1 : 0;
            // The alarm list answers ALARM: one entry per flag, in the order writeLog prints them.
            collectionList.clear();
            for (int flag : new int[]{Vcell_OV, Vcell_UV, Vbat_OV, Vbat_UV, CHG_OC, DSG_OC, Cellchg_OT, Cellchg_UT,
                    Celldsg_OT, Celldsg_UT, Vdelta_OP, res, Tmos_OTP, SOC_low_p}) {
                collectionList.add(String.valueOf(flag));
            }
        }

        // MOS and relay state frame. Bits 0 to 7 of byte 4 become the start-up, MOS and relay
        // flags, and bit 0 of byte 3 drives the heating indicator.
        if (data[2] == 0x18) {

            int I1 = data[3];
            int I2 = data[4];

            int res5 = I1 & 1;
            startUp = (I2 & 0b00000001) > 0 ? 1 : 0;
            preMOS = (I2 & 0b00000010) > 0 ? 1 : 0;
            chgMOS = (I2 & 0b00000100) > 0 ? 1 : 0;
            dsgMOS = (I2 & 0b00001000) > 0 ? 1 : 0;
            preRelay = (I2 & 0b00010000) > 0 ? 1 : 0;

            chgRelay = (I2 & 0b00100000) > 0 ? 1 : 0;
            dsgRelay = (I2 & 0b01000000) > 0 ? 1 : 0;
            mainRelay = (I2 & 0b10000000) > 0 ? 1 : 0;

            headRelayMode = (I1 & 0b00000001) > 0;
            if (res5 > 0) {
                ra_heating_mos.setChecked(true);
            } else {
                ra_heating_mos.setChecked(false);
            }

            // The charge indicator is on if the charge MOS or the charge relay is on.
            int chg = (chgMOS == 1 || chgRelay == 1) ? 1 : 0;
            if (chg == 1) {
                rachg.setChecked(true);
            } else {
                rachg.setChecked(false);
            }

            // The discharge indicator is on if the discharge MOS, the discharge relay or the main
            // relay is on.
            int dsg = (dsgMOS == 1 || dsgRelay == 1 || mainRelay == 1) ? 1 : 0;
            if (dsg == 1) {
                radsg.setChecked(true);
            } else {
                radsg.setChecked(false);
            }
        }
        /*获取电池的型号*/
        if (data[2] == 0x60 && log.length() > 30 && getActivity() != null) {
            // Six hex characters skip the three header bytes, and the next 64 characters are 32
            // bytes of text converted for the battery code label.
            String substring = log.substring(6, 6 + 64);
            String hexStr = Utils.convertHexToString(substring);
            tv_battery_code.setText(getActivity().getString(R.string.battery_code) + hexStr);
        }
        // Runs for every frame that passed the CRC check, whichever branch matched.
        cellAdapter.notifyDataSetChanged();
        refreshNewUI();
    }

    /**
     * Set from the 0x32 frame; refreshNewUI picks one of the two as the displayed current.
     */
    private float currentChg;
    float currentDsg;
    private float batteryLoopCount;
    private int preRelay;
    private int chgRelay;
    private int dsgRelay;
    private int mainRelay;
    private int isRelayMode = 0;
    private int startUp;


    /**
     * Redraws the derived displays from the current fields. Each call reloads today's monitor rows
     * and rebuilds the chart before the gauges are updated, so the database is read once per valid
     * frame.
     */
    private void refreshNewUI() {
        if (getActivity() == null) return;
        sendTemperatureData();
        DecimalFormat df = new DecimalFormat("#.##");
        String s = df.format(totalVoltage);
        tv_voltage.setText(s + " V");

        tv_electric_current = view.findViewById(R.id.tv_electric_current);
        Log.e("hdx_beide", "currentChg===" + currentChg + "      currentDsg==" + currentDsg);
        // Charge is shown as a positive value only when no discharge current is reported.
        // Otherwise the discharge value is shown with a minus sign, but current keeps a positive
        // magnitude in both cases.
        if (currentChg >= 0 && currentDsg == 0) {
            current = currentChg;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_electric_current.setText(currentChg + "A");
                }
            });
        } else {
            current = currentDsg;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_electric_current.setText("-" + currentDsg + "A");
                }
            });
        }
        ImageView ivV1 = view.findViewById(R.id.pointer_v_1_img);
        ImageView ivA1 = view.findViewById(R.id.pointer_a_1_img);
        TextView tv_chart_1 = view.findViewById(R.id.tv_chart_1);
        TextView tv_chart_2 = view.findViewById(R.id.tv_chart_2);
        ConstraintLayout chart_layout_1 = view.findViewById(R.id.chart_layout_1);
        ConstraintLayout chart_layout_2 = view.findViewById(R.id.chart_layout_2);
        tv_chart_2.setText(decFormat(current) + "A");
        tv_chart_1.setText(totalVoltage + "V");

        // Voltage needle angle. Example: 52.5 V gives 52.5/3.93*7.93 ≈ 105.9, truncated to 105
        // degrees about the pivot (80,20).
        float v = (totalVoltage / 3.93f) * 7.93f;

        ivV1.setPivotX(80);
        ivV1.setPivotY(20);
        ivV1.setRotation((int) v);

        // Current needle angle. Example: 20 A gives 20/14.5*7.38 ≈ 10.2, truncated to 10 degrees.
        float a = (current / 14.5f) * 7.38f;
        ivA1.setPivotX(80);
        ivA1.setPivotY(20);
        ivA1.setRotation((int) a);

        displaySoc(soc);
    }

    private void displaySoc(float soc) {
        tv_electricity.setText(soc + "%");
        electricity_pointer_layout = view.findViewById(R.id.electricity_pointer_layout);
        // SOC needle angle: soc/2.5 scaled by 6.75, so 80 % turns 216 degrees and anything above
        // 100 is capped at 270 degrees.
        float pointerVoltage = soc > 100 ? 40 : (float) (soc / 2.5);
        float v = 6.75f * pointerVoltage;
        electricity_pointer_layout.setRotation(v);
    }

    /**
     * Reads the configuration fields from a 0x10 reply and assembles a frame from them. The
     * low-cutoff, low-recovery, over-voltage, calibration and ch_k values are carried over, the
     * third value is replaced with 3000, and the result is logged next to the original line.
     */
    private void setSleepOverVoltage(String log) {
        byte[] bytes = Utils.hexToBytes(log);
        int[] I = new int[bytes.length];

        for (int b1 = 0; b1 < bytes.length; b1++) {
            I[b1] = bytes[b1] & 0xff;
        }

        // Two-byte fields from the reply body, bytes 3 to 16; abm_no and soc_calib are single
        // bytes at 7 and 8.
        int voltage_low_cutoff = I[3] * 256 + I[4];
        int voltage_low_recovery = I[5] * 256 + I[6];
        int abm_no = I[7];
        int soc_calib = I[8];
        int over_voltage_cutoff = I[9] * 256 + I[10];     //超压保护
        int over_voltage_recovery = I[11] * 256 + I[12];   //超压保护恢复
        int cap_calib = I[13] * 256 + I[14];
        int ch_k = I[15] * 256 + I[16];

        byte[] newData = new byte[25];
        String header = log.substring(0, 6);
        newData[0] = 0x01;
        newData[1] = 0x10;
        newData[2] = 0x23;
        newData[3] = 0x10;
        newData[4] = 0x00;
        newData[5] = 0x08;
        newData[6] = 0x10;
        // Copies the reply body first, then overwrites bytes 7 to 20 with the re-encoded values
        // below; bytes 21 and 22 keep the copied body bytes 17 and 18.
        for (int i = 0; i < 16; i++) {
            newData[7 + i] = bytes[3 + i];
        }
        newData[7] = (byte) getHighByte(voltage_low_cutoff);
        newData[8] = (byte) getLowByte(voltage_low_cutoff);
        newData[9] = (byte) getHighByte(voltage_low_recovery);
        newData[10] = (byte) getLowByte(voltage_low_recovery);
        // getHighByte(3000) is 11 and getLowByte(3000) is 3000-11*256 = 184, so these two bytes
        // are 0x0B,0xB8.
        newData[11] = (byte) getHighByte(3000);
        newData[12] = (byte) getLowByte(3000);
        newData[13] = (byte) getHighByte(over_voltage_cutoff);
        newData[14] = (byte) getLowByte(over_voltage_cutoff);
        newData[15] = (byte) getHighByte(over_voltage_recovery);
        newData[16] = (byte) getLowByte(over_voltage_recovery);
        newData[17] = (byte) getHighByte(cap_calib);
        newData[18] = (byte) getLowByte(cap_calib);
        newData[19] = (byte) getHighByte(ch_k);
        newData[20] = (byte) getLowByte(ch_k);


        // The text starts with the reply's first six hex characters, and then each of the eight
        // two-byte words from newData[7..22] is appended.
        for (int i = 0; i < 8; i++) {
            byte[] byte1 = new byte[2];
            byte1[0] = newData[7 + i * 2];
            byte1[1] = newData[7 + i * 2 + 1];
            header += Utils.bytesToHexString(byte1);
        }
        // Skipping 38 characters drops the 3 header bytes and the 16 body bytes, leaving the rest
        // of the original line, including its CRC characters.
        String t = log.substring(38, log.length());
        header += t;

        Log.e("adapter", log);
        Log.e("adapter", header);

    }

    /**
     * Works for 0..65535; for example 5250/256 = 20 (0x14).
     */
    private int getHighByte(long input) {
        return (int) (input / 256);
    }

    /**
     * The remainder after removing the high byte; for example 5250-20*256 = 130 (0x82).
     */
    private int getLowByte(long input) {
        long H = input / 256;
        return (int) (input - H * 256);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Twelve protection values in the grouped order built by the 0x2a branch; they are sent as-is
     * on a PROTECTION request.
     */
    private List<String> protectionArray = new ArrayList<>();

    /**
     * Stopping the tick before unregistering means no further commands or database writes start
     * from this fragment after it is destroyed.
     */
    @Override
    public void onDestroy() {
        if (mHandler != null && monitorTask != null) {
            mHandler.removeCallbacks(monitorTask);
        }
        getActivity().unregisterReceiver(dataReceiver);
        getActivity().unregisterReceiver(homeReceiver);
        Log.e("home", "destory");
        super.onDestroy();
    }

    /**
     * Rebuilds the two-line chart from monitorListArray. Voltage is divided by 30 and current by
     * 60 so both fit one 0..5 scale, and the formatters multiply back for labels.
     */
    private void initChart() {

        // 创建一个数据集
        ArrayList<Entry> values = new ArrayList<>();
        final int size = monitorListArray.size();
        mLineChart.resetZoom();
        for (int i = 0; i < size; i++) {
            String data = monitorListArray.get(i);
            String[] split = data.split(",");
            // Example: 52.5 V is plotted at 1.75, and its value label shows 1.75*30 = 52.5.
            Entry entry = new Entry(i, Float.valueOf(split[0]) / 30);
            values.add(entry);
        }

        mLineChart.setDragEnabled(true);// 是否可以拖拽
        mLineChart.setScaleEnabled(false);// 是否可以缩放
        mLineChart.setTouchEnabled(true); //设置是否可以触摸
        mLineChart.setHorizontalScrollBarEnabled(true);////滚动条
        mLineChart.setHighlightPerTapEnabled(false);//设置点击不高亮
        mLineChart.setHighlightPerDragEnabled(false);//设置拖动不高亮
        LineDataSet set1 = new LineDataSet(values, "");
        set1.setDrawValues(true);
        set1.setColor(getActivity().getColor(R.color.blue));// 线条颜色
        set1.setValueTextColor(Color.WHITE);//文字颜色
        set1.setDrawCircles(false);// 设置是否展示圆点
        if (getActivity() != null) {
            set1.setColor(getActivity().getColor(R.color.blue));
        }
        set1.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                DecimalFormat df2 = new DecimalFormat("#.0");
                return df2.format(value * 30);
            }
        });

        ArrayList<Entry> values2 = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            String data = monitorListArray.get(i);
            String[] split = data.split(",");
            // Example: 30 A is plotted at 0.5, and its value label shows 0.5*60 = 30.0.
            Entry entry = new Entry(i, Float.valueOf(split[1]) / 60);
            values2.add(entry);
        }
        LineDataSet set2 = new LineDataSet(values2, "");
        set2.setDrawValues(true);
        set2.setValueTextColor(getActivity().getColor(R.color.theme_color));//文字颜色
        set2.setColor(Color.parseColor("#f603c8"));// 线条颜色
        set2.setValueTextColor(Color.WHITE);
        set2.setDrawCircles(false);// 设置是否展示圆点

        if (getActivity() != null) {
            set2.setColor(getActivity().getColor(R.color.theme_color));// 线条颜色
        }
        set2.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                DecimalFormat df2 = new DecimalFormat("0.0");
                return df2.format(value * 60);
            }
        });

        // 创建一条线，并添加创建的数据集
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);
        dataSets.add(set2);
        // 为图表添加线
        LineData lineData = new LineData(dataSets);

        mLineChart.setData(lineData);
        mLineChart.getAxisLeft().setDrawAxisLine(true);
        Description description = new Description();
        description.setXOffset(50);
        description.setYOffset(0);
        description.setText("");
        description.setTextColor(Color.WHITE);
        mLineChart.setDescription(description);
        //获取此图表的x轴
        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM); //设置x轴位置（默认在上方）
        xAxis.setDrawGridLines(false);          //是否绘制与x轴相关的线。
        xAxis.enableGridDashedLine(10f, 10f, 0);//设置x轴上的网格线为虚线模式：
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // The x value is the row index; its label is the last eight characters of that
                // row's "yyyy-MM-dd HH:mm:ss" stamp, i.e. HH:mm:ss. Values outside the list show
                // "-".
                int index = (int) value;
                String time = "-";
                if (index >= 0 && index < monitorListArray.size()) {
                    String s1 = monitorListArray.get(index);
                    String[] split = s1.split(",");
                    time = split[2];
                    time = time.substring(time.length() - 8, time.length());
                }
                return time;
            }
        });
        xAxis.setLabelRotationAngle(0);   //设置坐标轴翻转角度
        xAxis.setTextColor(Color.WHITE);
        xAxis.setTextSize(8);//设置轴标签的大小
        // The x range runs from 0 to the row count, one unit per stored sample.
        xAxis.setAxisMaximum(size);//最大刻度
        xAxis.setAxisMinimum(0);//最小刻度
        xAxis.setAxisLineColor(Color.WHITE);
        xAxis.setAxisLineWidth(1f);//设置坐标轴线的宽度
        xAxis.setCenterAxisLabels(false);//左边起始位置从0点开始不移位
        xAxis.setLabelCount(0);
        // Y轴默认显示左Y轴, 右Y轴不显示, 和开启dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);一样
        YAxis yAxisR = mLineChart.getAxisRight();
        yAxisR.setEnabled(true);

        yAxisR.setAxisMinimum(0);//最小刻度
        // A top of 5 on the right axis corresponds to 300 A after the ×60 label formatter.
        yAxisR.setAxisMaximum(5);//最大刻度
        yAxisR.setTextSize(8);
        yAxisR.setAxisLineColor(Color.WHITE);
        yAxisR.setTextColor(Color.WHITE);
        yAxisR.enableGridDashedLine(10f, 10f, 0);//设置Y轴上的网格线为虚线模式：
        yAxisR.setDrawAxisLine(true);//设置坐标线
        yAxisR.setAxisLineWidth(1);// 坐标轴线宽度
        yAxisR.setDrawGridLines(true);//网格线条
        yAxisR.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Tick labels multiply back by 60; for example 2.0 is shown as "120.0A".
                return value * 60 + "A";
            }
        });
        yAxisR.setLabelCount(5);
        //获取此图表的左侧Y轴
        final YAxis yAxisL = mLineChart.getAxisLeft();
        yAxisL.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Left-axis ticks multiply back by 30, so the top value 5 reads "150.0V".
                return value * 30 + "V";
            }
        });
        yAxisL.setAxisMinimum(0);//最小刻度
        yAxisL.setAxisMaximum(5);//最大刻度
        yAxisL.setTextSize(8);
        yAxisL.setAxisLineColor(Color.WHITE);
        yAxisL.setTextColor(Color.WHITE);
        yAxisL.enableGridDashedLine(10f, 10f, 0);//设置Y轴上的网格线为虚线模式：
        yAxisL.setDrawAxisLine(true);//设置坐标线
        yAxisL.setAxisLineWidth(1);// 坐标轴线宽度
        yAxisL.setDrawGridLines(true);//网格线条
        yAxisL.setLabelCount(5);

        mLineChart.setScaleEnabled(false);
        // Moving to size-5 with a visible range of 5 points keeps the newest five samples in view.
        int index = monitorListArray.size() - 5;
        mLineChart.moveViewToX(index);
        mLineChart.setVisibleXRangeMaximum(5);
        // 刷新表格内容
        mLineChart.invalidate();
    }

    private int cbc_CHG;
    private int cbc_DSG;

    /**
     * Date only; queryMonitorFileList uses it as the LIKE prefix that selects the current day's
     * rows.
     */
    public String getTime() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(c.getTime());
    }

    /**
     * Broadcast to this app's package only. The list order is soc, soh, available, full and
     * factory capacity, then cycle count, all as strings.
     */
    private void sendSocData() {
        Intent intent = new Intent("com.aashop.homeya.broadcast");
        intent.putExtra("TYPE", "SOC_DATA");
        intent.setPackage(getActivity().getPackageName());

        String[] socData = {String.valueOf(soc), String.valueOf(soh),
                String.valueOf(availableCapicity),
                String.valueOf(fullCapicity),
                String.valueOf(factoryCapicity),
                String.valueOf(batteryLoopCount)};
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) (Arrays.asList(socData)));
        intent.putExtra("bundle", bundle);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Sends collectionList in the flag order built by the 0x32 branch.
     */
    private void sendAlarmData() {
        Intent intent = new Intent("com.aashop.homeya.broadcast");
        intent.putExtra("TYPE", "GET_ARARM");
        intent.setPackage(getActivity().getPackageName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) collectionList);
        intent.putExtra("bundle", bundle);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Returns at most the first 500 logData rows in the order SQLite yields them, using column 1
     * (logDataItem) of each row.
     */
    public void queryLogFileList() {
        if (getActivity() == null) return;
        logListArray = new ArrayList<>();
        String query = "select * from logData limit 500 OFFSET 0 ";
        Cursor cursor = db.rawQuery(query, null);
        Log.e("zsylog", "开始查询");
        if (cursor.moveToFirst()) {
            for (int index = 0; index < cursor.getCount(); index++) {
                cursor.moveToPosition(index);
                String item = cursor.getString(1);
                logListArray.add(item);
            }
        }
        cursor.close();
        Log.e("zsylog", "logListArray=" + logListArray.size());
        Intent intent = new Intent("com.aashop.homeya.broadcast");
        intent.putExtra("TYPE", "RETURNLOGDATA");
        intent.setPackage(getActivity().getPackageName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) logListArray);
        intent.putExtra("bundle", bundle);
        getActivity().sendBroadcast(intent);
    }

    private void sendProtectionData() {
        Intent intent = new Intent("com.aashop.homeya.broadcast");
        intent.putExtra("TYPE", "GET_PROTECTION");
        intent.setPackage(getActivity().getPackageName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) protectionArray);
        intent.putExtra("bundle", bundle);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Removes every logData row; monitorData is left untouched.
     */
    private void delete() {
        Log.e("delete", "delete from logData");
        db.execSQL("delete from logData");
    }

    /**
     * Reloads today's samples and rebuilds the chart; refreshNewUI calls it after each valid
     * frame.
     */
    private void sendTemperatureData() {
        queryMonitorFileList(getTime(), getCurtime());
        initChart();
    }

    /**
     * Replaces monitorListArray with every monitorData row whose logTime starts with queryDate.
     * Stored stamps begin with "yyyy-MM-dd", so a date prefix matches exactly that day.
     */
    public void queryMonitorFileList(String queryDate, String curDate) {
        //  获得数据库里面的数据，并放在数组中
        String query = "select * from monitorData  where  logTime like ?";

        Log.e("insert2", query);
        // the whole day is re-read on every call
        monitorListArray.clear();
        // Example: "2020-01-05%" matches the stamp "2020-01-05 13:04:55".
        Cursor cursor = db.rawQuery(query, new String[]{queryDate + "%"});
        if (cursor.moveToFirst()) {
            for (int index = 0; index < cursor.getCount(); index++) {
                cursor.moveToPosition(index);
                String voltage = cursor.getString(1);
                String current = cursor.getString(2);
                String insertTime = cursor.getString(3);
                monitorListArray.add(voltage + "," + current + "," + insertTime);
            }
        }
        cursor.close();
        Log.e("Main", "queryMonitorList:" + queryDate + " ,found " + monitorListArray.size());
    }

    /**
     * Builds one summary line from the latest decoded fields and stores it in logData. It is
     * skipped when the fragment is not attached, because getString needs a context.
     */
    private void writeLog() {
        if (!isAdded()) return;
        String cellVoltage = "";
        for (int i = 0; i < 32; i++) {
            int voltageCell = serialVoltage[i];
            // Only cells whose value is between 1000 and 61000 are listed, so zero slots and
            // values near 65535 are left out; for example 3300 is included.
            if (voltageCell < 61000 && voltageCell > 1000) {
                cellVoltage += " cell " + (i + 1) + ": " + Utils.div(serialVoltage[i] + "", "1000") + " V";
            }
        }
        String log = getCurtime();
        log += " CBC_chg:" + cbc_CHG + " CBC_dsg:" + cbc_DSG + " " + cellVoltage;
        log += "Total voltage " + totalVoltage + "V CCHG" + currentChg + "CDSG" + currentDsg + "A ";
        log += " SOC:" + soc + "% Residual capacity:" + availableCapicity + "mAh ";
        log += "Prefill MOS: " + preMOS + " Charge MOS: " + chgMOS + " Discharge MOS: " + dsgMOS;
        for (int i = 0; i < temperatureSensor.size(); i++) {
            log += " " + getString(R.string.Temperature_probes) + i + ": " + temperatureSensor.get(i) + "℃";
        }
        log += " ambient temperature1: " + environmentTemperature1 + "℃";
        log += " ambient temperature2: " + environmenTemperature2 + "℃";
        log += " ambient temperature3: " + environmenTemperature3 + "℃";
        log += " MaxTMos: " + mosHighTemperature + "℃";
        log += " MinTMos: " + mosLowTemperature + "℃";
        log += " OV_Cell: " + Vcell_OV + " UV_Cell: " + Vcell_UV + " OV_Bat: " + Vbat_OV + " UV_Bat: " + Vbat_UV + " OC_CHG: " + CHG_OC + " OC_DSG: " + DSG_OC + " OT_CHG: " + Cellchg_OT + " UT_CHG: " + Cellchg_UT + " OT_DSG: " + Celldsg_OT + " UT_DSG: " + Celldsg_UT + " Vdelta_0p: " + Vdelta_OP + " Prepare: " + res + " OT_MOS: " + Tmos_OTP + " Low SOC: " + SOC_low_p;
        log += "\n";
        insertLogData(log);
        Log.e("home", "writelog" + log);
    }

    /**
     * Opens or creates bdbms.db in the app's database directory, creating the parent folder first
     * if it is missing. It then creates both tables if they do not already exist.
     */
    private void initSql() {
        File databasePath = getActivity().getDatabasePath("bdbms.db");
        File file = databasePath.getParentFile();
        if (!file.exists()) {
            file.mkdirs();
        }
        String databasePath2 = file.getPath() + "/bdbms.db";
        Log.e("zsy", file.getPath());
        db = SQLiteDatabase.openOrCreateDatabase(databasePath2, null);
        String audioTable = "create table if not exists logData(_id integer primary key autoincrement,logDataItem text ," +
                "logTime varchar(30))";
        db.execSQL(audioTable);
        //实时电量
        String monitorData = "create table if not exists monitorData(_id integer primary key autoincrement,voltage varchar (30) ,current varchar (30) ,logTime varchar(30))";
        db.execSQL(monitorData);
    }

    /**
     * The text is bound as a parameter and stamped with the current time, so the text may contain
     * any characters.
     */
    private void insertLogData(String logData) {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timestamp = sdf.format(date);
        Log.e("md", "时间sim为： " + timestamp);
        Object[] bindArgs = {logData, timestamp};
        String sql = "insert into logData(logDataItem, logTime) values(?,?)";
        Log.e("insert", sql);
        db.execSQL(sql, bindArgs);
    }

    /**
     * Values are stored as text, so the chart parses them back with Float.valueOf; the stamp
     * format is what the date-prefix query relies on.
     */
    private void insertMonitorData(String voltage, String current) {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timestamp = sdf.format(date);
        Log.e("md", "时间sim为： " + timestamp);
        Object[] bindArgs = {voltage, current, timestamp};
        String sql = "insert into monitorData(voltage,current, logTime) values(?,?,?)";
        Log.e("insert2", sql + "    " + voltage + current + timestamp);
        db.execSQL(sql, bindArgs);
    }

    /**
     * At most one decimal and no trailing zero; for example 25.30 is shown as "25.3".
     */
    private String decFormat(float temperature) {
        DecimalFormat decimalFormat = new DecimalFormat("#.#");
        return decimalFormat.format(temperature);
    }


    private String getCurtime() {
        Date curDate = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(curDate);
    }

    /*低电压保护恢复设置*/
    private void setProtectionlowVoltageRecovery(int under_voltage_cutoff, int under_voltage_recovery, int soc_calibration, int voltage_calibration, int soc_capicity) {

        // Builds a 19-byte frame from the five values, each written high byte first; for example
        // 3000 becomes 0x0B,0xB8 at its two positions.
        byte[] newData = new byte[19];
        newData[0] = 0x01;
        newData[1] = 0x10;
        newData[2] = 0x21;
        newData[3] = 0x00;
        newData[4] = 0x00;
        newData[5] = 0x05;
        newData[6] = 0x0A;
        newData[3] = 0x05;
        newData[7] = (byte) getHighByte(under_voltage_cutoff);
        newData[8] = (byte) getLowByte(under_voltage_cutoff);
        newData[9] = (byte) getHighByte(under_voltage_recovery);
        newData[10] = (byte) getLowByte(under_voltage_recovery);
        newData[11] = (byte) getHighByte(soc_calibration);
        newData[12] = (byte) getLowByte(soc_calibration);
        newData[13] = (byte) getHighByte(voltage_calibration);
        newData[14] = (byte) getLowByte(voltage_calibration);
        newData[15] = (byte) getHighByte(soc_capicity);
        newData[16] = (byte) getLowByte(soc_capicity);
    }

    /**
     * Handles traffic from the BLE layer: data frames go to updateUI, and connection changes
     * update the flags that control polling, sampling and the one-shot configuration handling.
     */
    private class DATAMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String type = intent.getStringExtra("TYPE");
                if (type == null) return;
                if (type.equals("DID_UPDATE_DATA")) {
                    String data = intent.getStringExtra("DATA");
                    Log.e("data", "Read data: " + data);
                    updateUI(data);
                }
                if (type.equals("CONNECT_STATUS_CHANGED")) {
                    String status = intent.getStringExtra("STATUS");
                    if (status.equals("CONNECTED")) {
                        String name = intent.getStringExtra("NAME");
                        Log.e("ble", "device connected");
                        isConnected = true;
                        if (name != null && isAdded()) {
                            SPUtils.getInstance().put("blename", name);
                            tv_conn_name.setText(name);
                        }
                        // Clearing both update flags on connect means no monitor sample is stored
                        // until fresh voltage and current frames arrive from the new link.
                        isVoltageUpdated = false;
                        isCurrentUpdated = false;
                    }
                    try {
                        if (status.equals("DISCONNECTED")) {
                            isConnected = false;
                            if (isAdded())
                                tv_conn_name.setText("");
                            isVoltageUpdated = false;
                            // Resetting the one-shot guards lets the configuration replies be
                            // handled again after the next connection.
                            isProtectionlowVoltageRecoverySet = false;
                            isCurrentUpdated = false;
                            isOvervoltageSet = false;
                        }
                    } catch (Exception e) {
                        Toast.makeText(context, "e" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                }

            }
        }
    }

    /**
     * Answers request broadcasts from other screens. Data requests are answered at once from
     * fields or the database, while CLEARPROTECTION and the sync messages only set flags that the
     * next tick acts on.
     */
    private class HomeMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String type = intent.getStringExtra("TYPE");
                Log.e("intent", "intent:" + type);
                if (type.equals("SOC")) {
                    sendSocData();
                }

                if (type.equals("ALARM")) {
                    sendAlarmData();
                }
                //获取日志数据
                if (type.equals("LOG")) {
                    queryLogFileList();
                }

                if (type.equals("PROTECTION")) {
                    sendProtectionData();
                }

                if (type.equals("CLEARLOG")) {
                    delete();
                }

                if (type.equals("CLEARPROTECTION")) {
                    // Only a flag is set here; the next tick that is not syncing posts the clear
                    // write 500 ms after its read command.
                    isNeedForClearProtectRecord = true;
                }

                if (type.equals("SYNC_CONFIG_START")) {
                    Log.e("hdx_zsy", "SYNC_CONFIG_START");
                    // Polling pauses until SYNC_CONFIG_END, so the command rotation resumes from
                    // the same queryOrder.
                    isSyncConfig = true;
                }

                if (type.equals("SYNC_CONFIG_END")) {
                    Log.e("hdx_zsy", "SYNC_CONFIG_END");
                    isSyncConfig = false;
                }
            }
        }
    }


}
