/*
 * Reads device settings over BLE and shows them in an expandable list, using a timed chain of read
 * requests whose replies come back as broadcasts. refresh posts the runnable built by queryData;
 * each tick broadcasts one hex request and advances queryOrder, and at step 8 the list is
 * re-enabled. Replies reach DATAMsgReceiver, which passes them to updateUI. updateUI picks a
 * parser by the reply's third byte and, for replies of equal length, by queryOrder, then pushes
 * the decoded values into the adapter. onCreate must build the handler, runnable, adapter and
 * progress bar before onResume calls refresh.
 */
package com.evnetix.beide.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evnetix.beide.R;
import com.evnetix.beide.adapter.MyExpandableListViewAdapter;
import com.evnetix.beide.app.App;
import com.evnetix.beide.base.BaseActivity;
import com.evnetix.beide.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class WriteConfigActivity extends BaseActivity {
    private ExpandableListView mExpandableListView = null;
    private List<String> mGroupNameList = null;
    private List<List<String>> mItemNameList = null;
    private MyExpandableListViewAdapter mAdapter = null;

    private TextView tv_settings;
    private DATAMsgReceiver dataReceiver;
    private Runnable queryRunnable;
    private Handler mHandler;
    /**
     * Next step of the read chain, 0 to 8. It is advanced right after a request is sent, so while
     * a reply is being parsed it is one past the step that asked for it, and updateUI relies on
     * that to tell apart replies with the same third byte.
     */
    private int queryOrder = 0;
    public ProgressBar mProgressBar;

    private float chargeRefrenceCurrent;
    private float dischargeRefenceCurrent;
    private float chargeShortCurrent;
    private float dischargeShortCurrent;
    private int onetimePassword;
    private int permanentPassword;
    private int shortReserve;
    private int shortReserve2;

    private int sleepMode;
    private int balanceMode;
    private int coolMode;
    private int heatMode;
    private int mosRelayMode;

    private int  batteryCapacity;
    private int  loopCount;

    private int serialCount;
    private int resistanceValue;
    private int resistanceCount;
    private int preChargeDischargeTime;


    /**
     * Raw hex of the latest reply of each kind, kept whole so that step 8 can hand them to the
     * adapter together.
     */
    String bleData34, bleData41, bleData42, bleData43, bleData44, bleData45, bleData46, bleData47;

    /**
     * Cleared by every queryData call and set the first time the 13-row table reply is parsed.
     */
    private boolean isReadSafteyData;
    /**
     * Gates the runnable: true from onResume until onStop.
     */
    private boolean viewIsVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_config);
        // Registered with RECEIVER_NOT_EXPORTED, so only broadcasts sent from inside this app
        // reach it.
        dataReceiver = new DATAMsgReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.handerstarBMS.DATA");
        registerReceiver(dataReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        // initData must run first, because initView builds the adapter from the two lists it
        // fills.
        initData();
        initView();

        // Only creates the handler and runnable; nothing is posted here. The first tick is posted
        // by refresh from onResume, which runs after onCreate and needs mHandler, mAdapter and
        // mProgressBar to be set by then.
        queryData();

        mProgressBar = findViewById(R.id.progressbar);
        // The list stays disabled until the last step of a read cycle enables it.
        mExpandableListView.setEnabled(false);
    }

    private void queryData(){
        isReadSafteyData = false;

        // Each call replaces both the handler and the runnable, so refresh removes callbacks only
        // from the current pair. The handler binds to the calling thread, which for onCreate and
        // onReceive is the main thread, so the adapter and view updates in run happen there.
        mHandler = new Handler();
        queryRunnable = new Runnable() {
            @Override
            public void run() {
                // When the screen is stopped the chain ends without reposting; the refresh on
                // resume starts it again from step 0.
                if (viewIsVisible) {
                    String data = "0103d0000026fcd0";
                    Log.e("query","query older"  + queryOrder);
                    // Steps 0 to 7 each choose one request string, with step 0 also announcing to
                    // the home screen that a sync has started. Step 8 sends no request; instead it
                    // gives the adapter the stored raw replies and announces that the sync has
                    // ended.
                    switch (queryOrder) {
                        case 0:
                            data = "0103231c00048e4b";
                            Intent intent = new Intent("com.handstart.home");
                            intent.putExtra("TYPE","SYNC_CONFIG_START");
                            sendBroadcast(intent);
                            break;
                        case 1:
                            data = "0103d115000c6d37";
                            break;
                        case 2:
                            data = "010323180004cf8a";
                            break;
                        case 3:
                            data = "0103210000418fc6";
                            break;
                        case 4:
                            data = "0103232000184f8e";
                            break;
                        case 5:
                            data = "0103231000084e4d";
                            break;
                        case 6:
                            data = "0103230000084f88";
                            break;
                        case 7:
                            data = "010323080008ce4a";
                            break;
                        case 8:
                            mAdapter.setStringdata(bleData46, bleData34,bleData45, bleData41, bleData47,bleData44,bleData42);
                            mAdapter.notifyDataSetChanged();
                            Intent intent2 = new Intent("com.handstart.home");
                            intent2.putExtra("TYPE","SYNC_CONFIG_END");
                            sendBroadcast(intent2);
                            break;
                    }
                    // Step 8 falls through with the default string, so this guard keeps it from
                    // sending a request.
                    if(queryOrder < 8) {
                        Intent intent1 = new Intent("com.handerstarBMS.BLE");
                        intent1.putExtra("TYPE","WRITE");
                        intent1.putExtra("DATA",  data);
                        sendBroadcast(intent1);
                    }

                    // A cycle is nine ticks, one second apart. Because refresh waits 1 s before
                    // the first tick, step 0 runs at about 1 s and step 8 at about 9 s. After step
                    // 8, queryOrder wraps to 0 and nothing is reposted, which ends the chain.
                    queryOrder ++;
                    if (queryOrder > 8)
                    {
                        queryOrder = 0;
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mExpandableListView.setEnabled(true);
                    }
                    else
                    {
                        mHandler.postDelayed(this, 1000);
                    }
                }
            }
        };
    }

    @Override
    public void onStop() {
        // Clearing the flag makes the next tick return without reposting, so the chain halts while
        // the screen is stopped.
        viewIsVisible = false;
        super.onStop();
    }

    @Override
    public void onResume() {
        // Set before refresh so that the tick posted by refresh passes the visibility check.
        viewIsVisible = true;
        refresh();
        super.onResume();
    }
    /**
     * This clears the adapter before the rereads, shows progress, and starts the chain from step 0
     * after 1 s, dropping a run still queued. It is also called on every resume and on a
     * REFRESHWRITECONFIG broadcast.
     */
    private void refresh(){
        mAdapter.clearData();
        mProgressBar.setVisibility(View.VISIBLE);
        mHandler.removeCallbacks(queryRunnable);
        queryOrder = 0;
        mHandler.postDelayed(queryRunnable,1000);
    }

    /**
     * Decodes one reply hex string. The third byte selects the parser, and queryOrder decides
     * between replies that share that byte. Each parser stores its values in fields, forwards them
     * to the adapter and keeps the raw hex. Branches that return early skip the success and
     * failure checks at the end.
     */
    private void updateUI(String data) {
        byte[] resBytes = Utils.hexToBytes(data);
        int[] unasignByte = new int[resBytes.length];
        for(int i = 0; i< resBytes.length;i++){
            // Masking turns signed bytes into 0..255, so pairs combine as high*256+low; for
            // example bytes 0x01, 0x2C give 300.
            unasignByte[i]= resBytes[i] & 0xff;
        }
        int readValue;
        // Every check below reads byte 2, so shorter replies are dropped here.
        if (unasignByte.length < 3){
            return;
        }
        // The reply is read as 13 rows of 5 big-endian values. The last read is at i=12, j=4,
        // which uses indexes 120+3+8 = 131 and 132, so at least 133 bytes are needed.
        if(unasignByte[2] == 0x82 && unasignByte.length >= 133){
            for (int i = 0; i < 13; i ++) {
                for (int j = 0; j < 5; j++){
                    readValue = unasignByte[i*10 + 3 + j*2]*256 + unasignByte[i*10 + 4 + j*2];
                    mAdapter.setSafteValue(i,j,readValue);
                }
            }
            bleData41 = data;
            if(isReadSafteyData == false)
            {
                isReadSafteyData = true;

            }
        }
        if(unasignByte[2] == 0x18 && unasignByte.length >= 9){
            // Each mode keeps its masked bit rather than 0 or 1. For example, bytes 0x82 and 0x40
            // give modeFlags 0x8240, so sleepMode is 0x200, balanceMode is 0x8000, coolMode is
            // 0x40 and heatMode is 0. The swapped value 0x4082 gives mosRelayMode 0.
            int modeFlags = unasignByte[7] * 256 + unasignByte[8];
            sleepMode = modeFlags & 0x200;
            balanceMode = modeFlags & 0x8000;
            coolMode = modeFlags & 0x40;
            heatMode = modeFlags & 0x20;
            // the MOS/relay flag is read with the two bytes in swapped order
            mosRelayMode = (unasignByte[8] * 256 + unasignByte[7]) & 0x400;

            mAdapter.setMode(sleepMode,balanceMode,coolMode,heatMode,mosRelayMode);
            bleData34 = data;
            Log.e("data","read bledata34:" + data);
        }
        if(unasignByte[2] == 0x30){
            bleData47 = data;
            Log.e("data","read bledata47");
            return;
        }
        // The step 5 request is sent and then queryOrder becomes 6, so a reply that arrives before
        // the next tick is filed as bleData44. Step 6's reply lands here with queryOrder 7 in the
        // same way.
        if(unasignByte[2] == 0x10 && queryOrder == 6){
            bleData44 = data;
            Log.e("data","read bledata44");
            return;
        }
        if(unasignByte[2] == 0x10 && queryOrder == 7){
            bleData42 = data;
            Log.e("data","read bledata42");
            return;
        }

        // A reply arriving while queryOrder is 1 answers the step 0 request.
        if (unasignByte[2] == 8 && queryOrder == 1 && unasignByte.length >= 11) {
            serialCount = unasignByte[3]*256 + unasignByte[4];
            resistanceValue = unasignByte[5]*256 + unasignByte[6];
            resistanceCount = unasignByte[7]*256 + unasignByte[8];
            preChargeDischargeTime = unasignByte[9]*256 + unasignByte[10];
            mAdapter.set46(serialCount, resistanceValue, resistanceCount,preChargeDischargeTime);
            bleData46 = data;
            Log.e("data","read bledata46");
            return;
        }

        if (unasignByte[2] == 8 && queryOrder == 3 && unasignByte.length >= 7) {
            // Integer division drops the tenths, so a raw value of 1005 gives 100.
            batteryCapacity = (unasignByte[3]*256 + unasignByte[4])/10;
            loopCount = unasignByte[5]*256 + unasignByte[6];
            mAdapter.set45(batteryCapacity, loopCount);
            bleData45 = data;
            Log.e("data","read bledata45");
            return;
        }

        // Reached with queryOrder 8, which means the step 7 reply. It needs bytes up to index 18,
        // hence the minimum length of 19.
        if (unasignByte[2] == 0x10 && queryOrder == 8 && unasignByte.length >= 19) {
            // Dividing by 10.0f keeps one decimal place: a raw value of 1234 gives 123.4.
            chargeRefrenceCurrent = (unasignByte[3] * 256 + unasignByte[4]) / 10.0f;
            dischargeRefenceCurrent = (unasignByte[5] * 256 + unasignByte[6]) / 10.0f;
            chargeShortCurrent = (unasignByte[7] * 256 + unasignByte[8]) / 10.0f;
            dischargeShortCurrent = (unasignByte[9] * 256 + unasignByte[10]) / 10.0f;
            onetimePassword = unasignByte[11] * 256 + unasignByte[12];
            permanentPassword = unasignByte[13] * 256 + unasignByte[14];
            shortReserve = unasignByte[15] * 256 + unasignByte[16];
            shortReserve2 = unasignByte[17] * 256 + unasignByte[18];
            mAdapter.setShort(chargeRefrenceCurrent, dischargeRefenceCurrent, chargeShortCurrent, dischargeShortCurrent,
                    onetimePassword, permanentPassword, shortReserve, shortReserve2);
            bleData43 = data;
            Log.e("data","read bledata43");
        }

        // Only replies not caught by a returning branch above get this far. The second byte alone
        // decides whether the success or failure dialog is shown, and the Confirm item only closes
        // the dialog.
        if(unasignByte[1] == 0x10 || unasignByte[1] == 0x06){
            //Setting succeeded
            String[] strings = {getString(R.string.Confirm)};
            AlertDialog.Builder builder = new AlertDialog.Builder(WriteConfigActivity.this);
            builder.setTitle(getString(R.string.Parameter_setting_succeeded));
            builder.setItems(strings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        }

        if(unasignByte[1] == 0x90 || unasignByte[1] == 0x86){
            //Setting failed

            String[] strings = {getString(R.string.Confirm)};
            AlertDialog.Builder builder = new AlertDialog.Builder(WriteConfigActivity.this);
            builder.setTitle(getString(R.string.Parameter_setting_failed));
            builder.setItems(strings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        }


    }

    @Override
    public void onDestroy() {
        // Announces the end of a sync even if the cycle never reached step 8, so a start sent at
        // step 0 is always followed by an end.
        unregisterReceiver(dataReceiver);
        Intent intent1 = new Intent("com.handstart.home");
        intent1.putExtra("TYPE","SYNC_CONFIG_END");
        sendBroadcast(intent1);
        super.onDestroy();
    }

    @Override
    public void initData() {
        // Nineteen group titles. mItemNameList below is built in the same order, so group i and
        // child list i belong together.
        mGroupNameList = new ArrayList<>();
        mGroupNameList.add(getString(R.string.basic_setting));
        mGroupNameList.add(getString(R.string.Dormancy_function));
        mGroupNameList.add(getString(R.string.Heating_function));
        mGroupNameList.add(getString(R.string.Condensation_function));
        mGroupNameList.add(getString(R.string.Equilibrium_function));
        mGroupNameList.add(getString(R.string.Single_section_overvoltage));
        mGroupNameList.add(getString(R.string.Single_low_pressure));
        mGroupNameList.add(getString(R.string.Total_pressure_overvoltage));
        mGroupNameList.add(getString(R.string.Total_pressure_low));
        mGroupNameList.add(getString(R.string.Charge_overcurrent));
        mGroupNameList.add(getString(R.string.Discharge_overcurrent));
        mGroupNameList.add(getString(R.string.Over_temperature_charging));
        mGroupNameList.add(getString(R.string.Charging_low_temperature));
        mGroupNameList.add(getString(R.string.Discharge_over_temperature));
        mGroupNameList.add(getString(R.string.Discharge_low_temperature));
        mGroupNameList.add(getString(R.string.MOS_over_temperature));
        mGroupNameList.add(getString(R.string.Pressure_difference_is_too_large));
        mGroupNameList.add(getString(R.string.Low_electricity_consumption));
        mGroupNameList.add(getString(R.string.shortProtection));

        // The first group has eight child labels and each of the other eighteen groups has one.
        mItemNameList = new ArrayList<>();

        List<String> tempList = new ArrayList<>();
        tempList.add("mos继电器设置");
        tempList.add("电池设置");
        tempList.add("串数");
        tempList.add("电池包容量");
        tempList.add("循环次数");
        tempList.add("预充时间");
        tempList.add("采样电阻阻值");
        tempList.add("采样电阻数量");
        mItemNameList.add(tempList);

        tempList = new ArrayList<>();
        tempList.add("休眠功能");
        mItemNameList.add(tempList);

        tempList = new ArrayList<>();
        tempList.add("加热功能");
        mItemNameList.add(tempList);


        tempList = new ArrayList<>();
        tempList.add("冷凝功能");
        mItemNameList.add(tempList);


        tempList = new ArrayList<>();
        tempList.add("均衡功能");
        mItemNameList.add(tempList);


        tempList = new ArrayList<>();
        tempList.add("单节过压");
        mItemNameList.add(tempList);

        tempList = new ArrayList<>();
        tempList.add("单节低压");
        mItemNameList.add(tempList);

        tempList = new ArrayList<>();
        tempList.add("总压过压");
        mItemNameList.add(tempList);

        tempList = new ArrayList<>();
        tempList.add("总压低压");
        mItemNameList.add(tempList);

        tempList = new ArrayList<>();
        tempList.add("充电过流");
        mItemNameList.add(tempList);

        tempList = new ArrayList<>();
        tempList.add("放电过流");
        mItemNameList.add(tempList);

        tempList = new ArrayList<>();
        tempList.add("充电过温");
        mItemNameList.add(tempList);

        tempList = new ArrayList<>();
        tempList.add("充电低温");
        mItemNameList.add(tempList);

        tempList = new ArrayList<>();
        tempList.add("放电过温");
        mItemNameList.add(tempList);

        tempList = new ArrayList<>();
        tempList.add("放电低温");
        mItemNameList.add(tempList);

        tempList = new ArrayList<>();
        tempList.add("MOS过温");
        mItemNameList.add(tempList);

        tempList = new ArrayList<>();
        tempList.add("压差过大");
        mItemNameList.add(tempList);

        tempList = new ArrayList<>();
        tempList.add("电量过低");
        mItemNameList.add(tempList);

        tempList = new ArrayList<>();
        tempList.add("短路保护");
        mItemNameList.add(tempList);
    }

    @Override
    public void initView() {
        findViewById(R.id.back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tv_settings = findViewById(R.id.tv_settings);
        tv_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // queryOrder is 0 only between cycles and in a read's first second, so a tap during
                // a running cycle does nothing; refresh drops a run still queued.
                if (queryOrder == 0) {
                    refresh();
                }
            }
        });


        // Fixes the screen to portrait, so rotation does not recreate the activity and restart the
        // read cycle.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mExpandableListView = findViewById(R.id.recycleDevicelist);
        //去除group指示图标
        mExpandableListView.setGroupIndicator(null);
        mAdapter = new MyExpandableListViewAdapter(this, mGroupNameList, mItemNameList);
        mExpandableListView.setAdapter(mAdapter);
        //设置分组项的点击监听事件
        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {


                // Returning true marks the click as handled, so a group whose title is empty does
                // not expand.
                if (mGroupNameList.get(i).isEmpty()) {
                    return true;
                }

                return false;
            }
        });
        //设置子选项点击监听事件
        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {

                if (i1 == 9999) {
                    String[] strings = {getString(R.string.Confirm)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(WriteConfigActivity.this);
                    builder.setTitle(getString(R.string.Parameter_setting_failed));
                    builder.setItems(strings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }

                // Returning false leaves the default child-click handling in place.
                return false;
            }
        });
    }


    /**
     * Dispatches on the TYPE extra: connection changes, incoming reply data, refresh requests and
     * input-format errors.
     */
    private class DATAMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String type = intent.getStringExtra("TYPE");
                if (type.equals("CONNECT_STATUS_CHANGED")) {
                    String willConnectStatus = intent.getStringExtra("STATUS");
                    if (willConnectStatus.equals("CONNECTED")) {
                        // Rebuilds the handler and runnable but posts nothing, so a new read cycle
                        // starts only through refresh.
                        queryData();
                    }
                    // When a device address is stored, a disconnect triggers an immediate
                    // reconnect request for that address.
                    if (!(App.BLE.isEmpty())) {
                        if(willConnectStatus.equals("DISCONNECTED"))
                        {
                            Intent intent1 = new Intent("com.handerstarBMS.BLE");
                            intent1.putExtra("TYPE","CONNECT").putExtra("macAddress",App.BLE);
                            sendBroadcast(intent1);
                        }
                    }
                }
                if (type.equals("DID_UPDATE_DATA")) {
                    String hex = intent.getStringExtra("DATA");
                    // Each data broadcast carries one reply, which is decoded against the current
                    // queryOrder.
                    updateUI(hex);
                    Log.e("data","Read data2");
                }
                if(type.equals("REFRESHWRITECONFIG"))
                {
                    refresh();
                }
                if(type.equals("ERRORFORMAT"))
                {
                    // Shows a long toast whenever the ERRORFORMAT type is received.
                    Toast.makeText(WriteConfigActivity.this,getString(R.string.entererror),Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}
