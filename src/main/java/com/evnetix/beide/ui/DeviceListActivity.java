/*
 * Lists nearby Bluetooth LE devices whose name contains "BT", lets the user narrow the list by
 * name, and hands a tapped device's address to another receiver by broadcast. The scan starts 1.5
 * s after creation. When it finishes, the handler works through bleDeviceList one device at a
 * time: it connects, writes a fixed query and reads a battery value from the reply into the shown
 * list. The scan callbacks, the GATT callbacks and the handler share mAll, mFiltered,
 * bleDeviceList, ble and sendcount, and pass control to each other through message codes 2 to 5.
 */
package com.evnetix.beide.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.evnetix.beide.R;
import com.evnetix.beide.adapter.DeviceAdapter;
import com.evnetix.beide.base.BaseActivity;
import com.evnetix.beide.ble.BleDevices;
import com.evnetix.beide.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DeviceListActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private DeviceAdapter mDeviceAdapter;
    private ProgressBar mProgressbar;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private DATAMsgReceiver dataReceiver;
    /**
     * Also tells the item click which list the tapped position indexes.
     */
    public boolean isFiltered = false;
    /**
     * Names already accepted from the scan. Duplicates are found by name, so two devices with the
     * same name but different addresses appear only once.
     */
    private List<String> deviceList = new ArrayList<>();
    /**
     * Every accepted scan result, in discovery order, with battery "0" until a query for that
     * device succeeds.
     */
    private ArrayList<BleDevices> mAll = new ArrayList<>();
    private ArrayList<BleDevices> mFiltered = new ArrayList<>();
    private BluetoothGattService mWriteService;
    private BluetoothGattCharacteristic mWriteCharacteristic, mNotifyCharacteristic;
    /**
     * Queue of devices still waiting for a battery query. Message 2 connects to the head, and
     * every outcome of that query removes the device from the queue.
     */
    public List<BleDevice> bleDeviceList = new ArrayList<BleDevice>();
    /**
     * Device of the latest successful connection; initsend writes to it.
     */
    private BleDevice ble;
    public Boolean connSt = false;
    /**
     * Becomes false on the first tap and is never reset, so message 2 starts no further battery
     * connections after the user has chosen a device.
     */
    public boolean noDeviceTapped = true;
    private final static String DEVICE_NAME_VB = "BT";  //蓝牙设备名称
    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;

    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // Starts from no connections, so the battery queue is the only thing connecting while the
        // screen is open.
        BleManager.getInstance().disconnectAllDevice();

        mProgressbar = findViewById(R.id.progressbar);
        findViewById(R.id.back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        EditText et_input_name = findViewById(R.id.et_input_name);
        et_input_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // An empty filter drops the filtered list and shows every scanned device again.
                // Setting isFiltered to false lets scan results refresh the adapter.
                if (charSequence.toString().equals("")){
                    mFiltered.clear();
                    isFiltered = false;
                    mDeviceAdapter.addDevices(mAll);
                    mDeviceAdapter.notifyDataSetChanged();
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        Button queDing = findViewById(R.id.bt_queding);
        queDing.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onClick(View v) {
                // An empty input leaves the list unchanged. Matching is a case-sensitive substring
                // test and skips unnamed devices, so "BT1" matches "BT12" and "XBT1" but not
                // "bt1".
                if (!et_input_name.getText().toString().isEmpty()){
                    mFiltered.clear();
                    for (BleDevices ble2:mAll){
                        if (ble2.getDeviceName() !=null){
                            if (ble2.getDeviceName().contains(et_input_name.getText().toString())){
                                mFiltered.add(ble2);
                            }

                        }
                    }
                    // While isFiltered is true, onScanning and onScanFinished add new devices only
                    // to mAll and do not replace the filtered list on screen.
                    isFiltered = true;
                    mDeviceAdapter.addDevices(mFiltered);
                    mDeviceAdapter.notifyDataSetChanged();
                }

            }
        });
        recyclerView = findViewById(R.id.recycleDevicelist);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter starts on mAll; later calls to addDevices swap the list it shows.
        mDeviceAdapter = new DeviceAdapter(mAll,this);
        recyclerView.setAdapter(mDeviceAdapter);

        mDeviceAdapter.setOnItemClickListener(new DeviceAdapter.OnItemClickListener(){
            @Override
            public void onClick(int position) {
                noDeviceTapped = false;
                // Cancelling the scan and dropping all connections also stops any battery query in
                // progress, because its GATT link is closed.
                BleManager.getInstance().cancelScan();
                BleManager.getInstance().disconnectAllDevice();
                Intent intent = new Intent("com.handerstarBMS.BLE");
                intent.putExtra("TYPE", "CONNECT");
                // The position refers to the list on screen, so the filtered list must be used
                // while a filter is active.
                intent.putExtra("macAddress",(isFiltered ? mFiltered : mAll).get(position).getDeviceAddress());
                sendBroadcast(intent);

                mProgressbar.setVisibility(View.VISIBLE);
                    // Message 5 hides the progress bar after 10 s unless the screen closes first;
                    // onStop clears pending messages.
                    handler.sendEmptyMessageDelayed(5,10000);

            }

        });
        dataReceiver = new DATAMsgReceiver();
        IntentFilter intentFilterUPDATE = new IntentFilter();
        intentFilterUPDATE.addAction("com.handerstarBMS.DATA");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver, which
        // carries the connect result.
        registerReceiver(dataReceiver, intentFilterUPDATE,  Context.RECEIVER_NOT_EXPORTED);
        checkBluetoothPermission();
        // Message 4 runs initConfigBle after the delay.
        handler.sendEmptyMessageDelayed(4,1500);
    }
    @SuppressLint("NotifyDataSetChanged")
    private void initConfigBle(){
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {

            }

            @Override
            public void onScanning(BleDevice bleDevice) {

                if (bleDevice.getName() !=null){
                    Log.e("zsy",bleDevice.getName());
                }


                // Accepts a device only if its name is non-null, contains "BT" (case-sensitive)
                // and has not been seen. "BT-01" passes; "bt-01" and an unnamed device do not.
                if (bleDevice != null && !deviceList.contains(bleDevice.getName()) && bleDevice.getName() !=null && bleDevice.getName().contains(DEVICE_NAME_VB)){
                    BleDevices devices = new BleDevices();
                    devices.setDeviceName(bleDevice.getName());
                    devices.setDeviceAddress(bleDevice.getMac());
                    devices.setRSSI(bleDevice.getRssi()+"");
                    devices.setBattery("0");
                    mAll.add(devices);
                    // The same device joins the battery queue so its entry can be updated later.
                    bleDeviceList.add(bleDevice);
                    deviceList.add(bleDevice.getName());

                    // While a filter is active the adapter keeps showing mFiltered.
                    if (!isFiltered){
                        mDeviceAdapter.addDevices(mAll);
                    }

                }

            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                for (BleDevice bleDevice : scanResultList) {
                    // Repeats the acceptance test on the full result list. Names already taken in
                    // onScanning are skipped through deviceList, so only devices not seen there
                    // are added.
                    if (bleDevice != null && !deviceList.contains(bleDevice.getName()) && bleDevice.getName() !=null && bleDevice.getName().contains(DEVICE_NAME_VB)){

                        BleDevices devices = new BleDevices();
                        devices.setDeviceName(bleDevice.getName());
                        devices.setDeviceAddress(bleDevice.getMac());
                        devices.setRSSI(bleDevice.getRssi()+"");
                        devices.setBattery("0");
                        mAll.add(devices);
                        bleDeviceList.add(bleDevice);
                        deviceList.add(bleDevice.getName());

                        if (!isFiltered){
                            mDeviceAdapter.addDevices(mAll);
                        }

                    }
                }
                // The listed devices are then asked for their battery level one after another.
                handler.sendEmptyMessage(2);
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
            }
        });
    }


    /**
     * Queries one device for its battery level. Once connected, it looks up the write service,
     * writes the query and subscribes to notifications. Each ending (connect failure, missing
     * service, a valid reply, or three sends without a reply) removes the device from
     * bleDeviceList and posts message 2, which moves on to the next device.
     */
    private  void initConnect(BleDevice bleDevice){
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {

            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Log.e("zsy",exception.toString());
                // Dropping the failed device keeps message 2 from reconnecting to the same head
                // forever.
                bleDeviceList.remove(bleDevice);
                handler.sendEmptyMessage(2);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Only GATT_SUCCESS goes on; any other status does nothing here.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    ble = bleDevice;
                    // A device without this service is taken out of the queue in the else branch.
                    if (gatt !=null && gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")) != null) {
                        mWriteService = gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
                        mWriteCharacteristic = mWriteService.getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));

                        // The first query write counts as one send whatever its result, and
                        // schedules a resend through message 3 after 500 ms. A reply cancels that
                        // resend.
                        BleManager.getInstance().write(
                                bleDevice,
                                mWriteService.getUuid().toString(),
                                mWriteCharacteristic.getUuid().toString(),
                                Utils.hexToBytes("0103d0340001fd04"),

                                new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        Log.e("zsy", "写入成功");
                                        sendcount++;
                                        handler.sendEmptyMessageDelayed(3, 500);
                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {
                                        Log.e("zsy", "写入失败");
                                        sendcount++;
                                        handler.sendEmptyMessageDelayed(3, 500);
                                    }
                                });


                        mNotifyCharacteristic = mWriteService.getCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"));
                        // The subscription is requested right after the write is issued, without
                        // waiting for the write result.
                        BleManager.getInstance().notify(bleDevice,mWriteService.getUuid().toString(),mNotifyCharacteristic.getUuid().toString(), new BleNotifyCallback(){

                            @Override
                            public void onNotifySuccess() {

                                Log.e("zsy", "onNotify成功");
                            }

                            @Override
                            public void onNotifyFailure(BleException exception) {
                                // Notify failure ends the device only once three sends have been
                                // counted. Below that, the resend loop in initsend keeps going and
                                // ends it itself at three.
                                if (sendcount >= 3){
                                    handler.removeMessages(3);
                                    Log.e("zsy", "onNotify失败");
                                    sendcount = 0;
                                    BleManager.getInstance().disconnect(bleDevice);
                                    handler.sendEmptyMessage(2);
                                }
                            }

                            @Override
                            public void onCharacteristicChanged(byte[] data) {
                                // Any notification, even an empty one, restarts the send count.
                                sendcount = 0;
                                if (bytesToHexString(data).isEmpty()){

                                }else {
                                    handler.removeMessages(3);
                                    Log.e("zsy", bytesToHexString(data)+"");
                                    String hex = bytesToHexString(data);
                                    // The hex text has two characters per byte, so substring(4,6)
                                    // is the third byte and substring(8,10) the fifth, read in
                                    // base 16. For example, "010302005A" passes the check and sets
                                    // the battery to "90".
                                    if (hex.length() > 6 && hex.substring(4,6).equals("02")){
                                        String electric = hex.substring(8,10);
                                        // Every entry with this device's name gets the value;
                                        // because names are deduplicated, that is one entry.
                                        for (BleDevices ble:mAll){
                                            if (bleDevice.getName() !=null && bleDevice.getName().equals(ble.getDeviceName())){
                                                ble.setBattery(Integer.valueOf(electric, 16)+"");
                                            }

                                        }
                                        mDeviceAdapter.notifyDataSetChanged();
                                        BleManager.getInstance().disconnect(bleDevice);
                                        bleDeviceList.remove(bleDevice);
                                        handler.sendEmptyMessage(2);
                                    }
                                }

                            }
                        });
                    }else {
                        // ble was set to this device above, so this removes the current device
                        // from the queue.
                        bleDeviceList.remove(ble);
                        BleManager.getInstance().disconnectAllDevice();
                        handler.sendEmptyMessage(2);
                    }


                }

            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {


            }
        });

    }



    /**
     * Message codes: 2 queries the next device's battery level while no device was tapped, 3
     * resends the query, 4 starts the scan, 5 hides the progress bar. Returning false lets
     * Handler.handleMessage run as well.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {

            switch (msg.what){
                case 2:
                    // A finished device has been removed from bleDeviceList, so the next is first.
                    if (noDeviceTapped && !bleDeviceList.isEmpty()){
                        initConnect(bleDeviceList.get(0));
                    }
                    break;
                case 3:

                    initsend();
                    break;
                case 4:

                    initConfigBle();
                    break;
                case 5:
                    mProgressbar.setVisibility(View.INVISIBLE);

                    break;

            }


            return false;
        }
    });

    /**
     * Writes sent to the current device since its last reply. It is reset to 0 by a reply or when
     * it reaches three.
     */
    public int sendcount = 0;

    /**
     * Resends the query to ble, using the service and characteristic found in initConnect, so it
     * needs a successful initConnect first. Each write result adds one send: below three it
     * schedules another resend after 500 ms, and at three it disconnects and moves the queue on.
     * Counting the first write in initConnect, a silent device gets at most three writes, 500 ms
     * apart.
     */
    private void initsend(){

        if (ble != null){
            BleManager.getInstance().write(
                    ble,
                    mWriteService.getUuid().toString(),
                    mWriteCharacteristic.getUuid().toString(),
                    Utils.hexToBytes("0103d0340001fd04"),

                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            Log.e("zsy", "写入成功");
                            sendcount++;
                            if (sendcount < 3){
                                handler.sendEmptyMessageDelayed(3, 500);
                            }else if (sendcount >= 3){
                                sendcount = 0;
                                handler.removeMessages(3);
                                BleManager.getInstance().disconnect(ble);
                                bleDeviceList.remove(ble);
                                handler.sendEmptyMessage(2);
                            }

                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            Log.e("zsy", "写入失败=="+ble.getName());
                            sendcount++;
                            if (sendcount < 3){
                                handler.sendEmptyMessageDelayed(3, 500);
                            }else if (sendcount >= 3){
                                sendcount = 0;
                                handler.removeMessages(3);
                                BleManager.getInstance().disconnect(ble);
                                bleDeviceList.remove(ble);
                                handler.sendEmptyMessage(2);
                            }
                        }
                    });
        }

    }
    /**
     * Masks each byte with 0xFF so negative bytes become 00 to FF, and pads with a leading zero to
     * two uppercase digits. For example, {0x0A, -1} gives "0AFF", and an empty array gives "".
     */
    public static String bytesToHexString(byte[] src) {

        StringBuffer buffer = new StringBuffer(src.length);
        for (int i = 0; i < src.length; i++) {
            String hv = Integer.toHexString(src[i] & 0xFF);
            if (hv.length() < 2) {
                buffer.append(0);
            }
            buffer.append(hv.toUpperCase());
        }
        return buffer.toString();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes every pending message, so no scan start, resend or queue step fires while the
        // screen is stopped. The queue walk halts because it advances only through message 2.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(dataReceiver);
    }
    /**
     * 动态获取权限
     */
    private void checkBluetoothPermission() {
        // 检测权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Only coarse location is requested, and no result callback is handled here.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ACCESS_COARSE_LOCATION);
        }
    }
    /**
     * Acts only on "CONNECT_STATUS_CHANGED". "CONNECTED" closes the screen, "CONNECTIONFAILED"
     * shows a toast, and other statuses are ignored.
     */
    private class DATAMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null){
                String type = intent.getStringExtra("TYPE");
                switch (type){
                    case "CONNECT_STATUS_CHANGED":
                        String status = intent.getStringExtra("STATUS");
                        if (status.equals("CONNECTED")){
                            finish();

                        }
                        if (status.equals("CONNECTIONFAILED")){
                            Toast.makeText(context,"连接失败请重试",Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back disconnects every device before closing. Returning true consumes every key, not
        // just back.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            BleManager.getInstance().disconnectAllDevice();
            this.finish();
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home arrow closes the screen without the disconnect that the back key
        // does.
        if (item.getItemId() == android.R.id.home) {
            //执行销毁当前Activity
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
