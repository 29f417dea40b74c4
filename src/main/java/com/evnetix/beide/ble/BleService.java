/*
 * Runs a bound Android service that keeps one BLE link through the FastBle BleManager, writes hex
 * commands to it, and rebuilds notification packets into whole frames. Broadcasts drive connect,
 * write, CRC write, buffer reset and disconnect. Connection callbacks set connectedDevice and the
 * GATT service and characteristic fields, which the write methods and the notify polling thread
 * then read. Binding starts the polling thread, which calls notify again every 1.5 s while a link
 * exists. Clients that registered a reply Messenger get each state change as MSG_STATE_CHANGED,
 * with the State ordinal in arg1.
 */
package com.evnetix.beide.ble;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.evnetix.beide.app.App;
import com.evnetix.beide.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Bridges app broadcasts and the BLE link. Commands arrive as "com.handerstarBMS.BLE" broadcasts
 * keyed by the TYPE extra. Results go out as "com.handerstarBMS.DATA" broadcasts. Only one device
 * is tracked, in connectedDevice.
 */
public class BleService extends Service {

    public static final String TAG = "BleService";

    public static final String  KEY_LIST_ALLDEVICES = "KEY_LIST_ALLDEVICES";
    /**
     * Message codes for Messenger clients. In this class, IncomingHandler handles MSG_REGISTER and
     * getStateMessage sends MSG_STATE_CHANGED.
     */
    public static final int MSG_DEVICE_FOUND            = 5;//查到设备
    public static final int MSG_STATE_CHANGED           = 4;
    public static final int MSG_REGISTER                = 1;
    public static final int MSG_DEVICE_DISCONNECTED = 0x48;
    public static final int MSG_CLICK_SUCCESS = 0x49;
    public static final int MSG_UNBIND_UI = 0x27;
    public static final  int MSG_LOCK_CONNECTFAIL = 0x54;
    public static final  int MSG_LOCK_STARTCONNECT = 0x4E;

    private static final byte[] TRYVALUE = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xAA};
    /**
     * The write and notify service UUIDs are equal, so one GATT service holds both
     * characteristics; the code looks both up under UUID_WRITE_SERVICE.
     */
    private final static UUID UUID_WRITE_SERVICE =
            UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private final static UUID UUID_NOTIFY_SERVICE =
            UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private final static UUID UUID_WRITE_CHAR =
            UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private final static UUID UUID_NOTIFY_CHAR =
            UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * Filled in onConnectSuccess from the connected GATT. The write methods and the notify loop
     * read them once connectedDevice is non-null.
     */
    private BluetoothGattService mWriteService;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private BluetoothGattCharacteristic mNotifyCharacteristic;

    private BLEMsgReceiver bleReceiver;
    /**
     * Non-null only between a successful connect and the next connect failure or disconnect; null
     * makes the write methods return at once.
     */
    public BleDevice connectedDevice;


    /**
     * Frame reassembly state, shared by the notify callback and the RESET_DATA command. A
     * dataLength of -1 means no frame is in progress, tempDataLength counts the bytes received so
     * far, and wholeData holds them as hex text.
     */
    private int dataLength = -1;
    private int tempDataLength = 0;
    private String wholeData = "";

    @Override
    public void onCreate() {
        bleReceiver = new BLEMsgReceiver();
        IntentFilter UIIntentFilter = new IntentFilter();
        UIIntentFilter.addAction("com.handerstarBMS.BLE");
        // Not exported, so only broadcasts from this app reach the receiver; onDestroy unregisters
        // it.
        registerReceiver(bleReceiver, UIIntentFilter, Context.RECEIVER_NOT_EXPORTED);

        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e("zsy","service binded");
        // The polling thread starts at bind time, not in onCreate; onDestroy interrupts it.
        readData();
        return mMessenger.getBinder();
    }

    /**
     * The weak reference lets the service be collected even while the handler is still queued in
     * the Messenger.
     */
    private final IncomingHandler mHandler = new IncomingHandler(this);

    private final Messenger mMessenger = new Messenger(mHandler);

    /**
     * Clients that sent MSG_REGISTER with a replyTo Messenger; each state change is sent to them.
     */
    private final List<Messenger> mClients = new ArrayList<>();


    private static class IncomingHandler extends Handler {
        private final WeakReference<BleService> mService;
        public IncomingHandler(BleService service) {
            mService = new WeakReference<BleService>(service);
        }

        @Override
        public void handleMessage(final Message msg) {
            BleService service = mService.get();
            // Other message codes, or MSG_REGISTER without replyTo, are ignored. Duplicates are
            // not checked, so a client that registers twice gets every state message twice.
            if (service != null && msg.what == MSG_REGISTER && msg.replyTo != null) {
                service.mClients.add(msg.replyTo);
            }
        }
    }

    private class BLEMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent){
                // Each branch compares TYPE with one command name, and a value that matches none
                // does nothing.
                String typestr = intent.getStringExtra("TYPE");

                if(typestr.equals("CONNECT")){
                    Log.e("zsy", "接收来自Activity的消息 开始连接");
                    String address = intent.getStringExtra("macAddress");
                    connect(address);
                }
                if(typestr.equals("WRITE")){
                    String writeString = intent.getStringExtra("DATA");
                    sendCommand(writeString);
                }
                if(typestr.equals("WRITECRC")){
                    String crcStr = intent.getStringExtra("DATA");
                    writeDataCrc(crcStr);
                }
                if(typestr.equals("RESET_DATA")){
                    // Drops any partial frame, so the next packet starting with 0x01 begins a new
                    // one.
                    dataLength = -1;
                    tempDataLength = 0;
                    wholeData = "";
                }
                if(typestr.equals("DISCONNECT")){
                    disConnect();
                }
            }

        }
    }


    /**
     * Any current link is dropped first, so at most one device is connected through this method;
     * the outcome arrives as a CONNECT_STATUS_CHANGED broadcast with STATUS set.
     */
    public void connect(String macAddress){

        if(connectedDevice != null){
            BleManager.getInstance().disconnect(connectedDevice);
        }
        // Kept so that a screen can ask for a reconnect to the same device after a link loss.
        App.BLE = macAddress;

        BleManager.getInstance().connect(macAddress, new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                // Clearing connectedDevice turns later writes and the notify loop into no-ops until
                // a new connect succeeds.
                Log.e("zsy","连接失败222"+exception.toString());
                connectedDevice = null;
                Intent intent = new Intent("com.handerstarBMS.DATA");
                intent.putExtra("TYPE","CONNECT_STATUS_CHANGED");
                intent.putExtra("STATUS","CONNECTIONFAILED");
                sendBroadcast(intent);
                setState(State.DISCONNECTED);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Any other status does nothing here: no broadcast is sent, no state change
                // happens, and connectedDevice stays unchanged.
                if(status == BluetoothGatt.GATT_SUCCESS){

                    Log.e("zsy","连接成功");

                    connectedDevice = bleDevice;

                    Intent intent = new Intent("com.handerstarBMS.DATA");
                    intent.putExtra("TYPE","CONNECT_STATUS_CHANGED");
                    intent.putExtra("STATUS","CONNECTED");
                    // NAME falls back to the name of the GATT's own device when the BleDevice has
                    // none.
                    if (bleDevice.getName() != null){
                        intent.putExtra("NAME",bleDevice.getName());
                    }else {
                        intent.putExtra("NAME",gatt.getDevice().getName());
                    }
                    // connectedDevice is already set at this point, so until onDisConnected clears
                    // it, a device without the service still passes the null checks in the write
                    // methods.
                    mWriteService = gatt.getService(UUID_WRITE_SERVICE);
                    // A device without the BMS service is dropped; onDisConnected follows.
                    if (mWriteService == null) {
                        BleManager.getInstance().disconnect(bleDevice);
                        return;
                    }
                    mWriteCharacteristic = mWriteService.getCharacteristic(UUID_WRITE_CHAR);
                    mNotifyCharacteristic = mWriteService.getCharacteristic(UUID_NOTIFY_CHAR);
                    sendBroadcast(intent);
                    setState(State.CONNECTED);
                }
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                connectedDevice = null;
                Log.e("zsy","断开连接222");
                Intent intent = new Intent("com.handerstarBMS.DATA");
                intent.putExtra("TYPE","CONNECT_STATUS_CHANGED");
                intent.putExtra("STATUS","DISCONNECTED");
                sendBroadcast(intent);
                setState(State.DISCONNECTED);
            }
        });
    }

    /**
     * command is hex text that Utils.hexToBytes turns into bytes; without a link the call does
     * nothing, and the write result is only logged.
     */
    public void sendCommand(String command){

        Log.e("zsy", command);

        if (connectedDevice == null){
            return;
        }
        BleManager.getInstance().write(
                connectedDevice,
                mWriteService.getUuid().toString(),
                mWriteCharacteristic.getUuid().toString(),
                Utils.hexToBytes(command),
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.e("zsy", "写入成功");
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.e("zsy", "写入失败"+exception.toString()+"     "+BleManager.getInstance().getConnectState(connectedDevice));
                    }
                });
    }

    /**
     * Writes raw bytes unchanged. writeDataCrc uses it for a whole packet or for each 20-byte
     * chunk.
     */
    public void sendCommandCRC(byte[] bytes){
        if (connectedDevice == null){
            return;
        }
        BleManager.getInstance().write(
                connectedDevice,
                mWriteService.getUuid().toString(),
                mWriteCharacteristic.getUuid().toString(),
                bytes,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.e("zsy", "写入成功");
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.e("zsy", "写入失败");
                    }
                });
    }

    /**
     * Each pass sleeps 1.5 s, then, if linked, calls notify again with a new callback. Frames can
     * only be received after the first pass.
     */
    public void readData(){

        notifyThread = new Thread(new Runnable() {
            @Override public void run() {
                while(true){
                    try {
                        Thread.sleep(1500L);
                    } catch (InterruptedException e) {
                        // onDestroy ends the loop
                        return;
                    }

                    if (connectedDevice == null || mNotifyCharacteristic == null){
                        continue;
                    }
                    BleManager.getInstance().notify(
                            connectedDevice,
                            mWriteService.getUuid().toString(),
                            mNotifyCharacteristic.getUuid().toString(),

                            new BleNotifyCallback() {
                                @Override
                                public void onNotifySuccess() {
                                }

                                @Override
                                public void onNotifyFailure(BleException exception) {

                                }

                                @Override
                                public void onCharacteristicChanged(byte[] data) {

                                    String str = Utils.bytesToHexFun(data);
                                    // A frame starts with 0x01; its expected total length is taken from the header
                                    if (data[0] == 0x01 && dataLength == -1){
                                        if(data.length == 1){
                                            dataLength = 8;
                                            wholeData = "";
                                        }else {
                                            // A 0x01 packet with a second byte other than 0x03, or
                                            // with three bytes or fewer, leaves dataLength at -1,
                                            // so that packet is dropped.
                                            if(data[1] ==0x03 && data.length > 3) {
                                                dataLength = data[2]&0xFF;
                                                dataLength += 5;
                                            }
                                        }
                                    }

                                    // Packets that arrive while no frame is in progress are
                                    // ignored. Example: with 21 bytes expected, packets of 20 and
                                    // 5 bytes reach 25 ≥ 21, and all 25 bytes are broadcast,
                                    // including the 4 extra ones.
                                    if (dataLength > 0){
                                        wholeData += str;
                                        tempDataLength = tempDataLength + data.length;
                                        if (tempDataLength >= dataLength){
                                            Intent intent = new Intent("com.handerstarBMS.DATA");
                                            intent.putExtra("TYPE","DID_UPDATE_DATA");
                                            intent.putExtra("DATA",wholeData);
                                            sendBroadcast(intent);
                                            tempDataLength = 0;
                                            dataLength = -1;
                                            wholeData = "";
                                        }
                                    }
                                }
                            });
                }
            }
        });

        notifyThread.start();
    }

    private Thread notifyThread;

    /**
     * str must hold the packet's hex text, including two trailing bytes of at least 2 bytes in
     * total; those last two bytes are overwritten with the CRC.
     */
    private void writeDataCrc(String str){
        Log.e("zsy", str);
        byte[] crcByte = hexToBytes(str);
        // CRC-16 (poly 0xA001, init 0xFFFF) written little-endian into the last two bytes
        int crc = 0xffff;
        int polynom = 0xa001;
        // The last two bytes are left out of the sum because they will receive the CRC.
        for(int n = 0; n < crcByte.length - 2;n ++) {
            crc ^= (0xff & crcByte[n]);
            for(int i = 0; i < 8;++i) {
                if((crc & 0x01) == 1)
                    crc = (crc >> 1) ^ polynom;
                else
                    crc = (crc >> 1);
            }
        }

        // Splits the CRC into high (crcHigh) and low bytes. Example: crc 0x1234 gives 0x34 then 0x12
        // at the end of the packet.
        int crcHigh = crc/256;
        crcByte[crcByte.length - 2] = (byte)(crc - crcHigh *256);
        crcByte[crcByte.length - 1] = (byte)crcHigh;

        // Packets of up to 20 bytes go out in one write.
        if(crcByte.length <= 20){
            sendCommandCRC(crcByte);
        }else{
            // Longer packets are sent in 20-byte chunks, 100 ms apart
            Log.e("writeDateWithCRC", "length:"+crcByte.length);
            // At most three chunks are built: bytes 0–19, 20–39, and 40 onward. Example: 45 bytes
            // are sent as 20, 20 and 5, and 25 bytes as 20 and 5.
            byte[] tempDataFirst20Bytes = new byte[20];
            final byte[] tempDataSecond20Bytes = new byte[crcByte.length <= 40 ? crcByte.length - 20 : 20];
            final byte[] tempDataThird20Bytes = new byte[crcByte.length <= 40 ? 0 : crcByte.length - 40];
            for(int i = 0; i < crcByte.length; i++){
                if(i < 20){
                    tempDataFirst20Bytes[i] = crcByte[i];
                }else if(i < 40){
                    tempDataSecond20Bytes[i - 20] = crcByte[i];
                }else{
                    tempDataThird20Bytes[i - 40] = crcByte[i];
                }
            }
            sendCommandCRC(tempDataFirst20Bytes);
            // Both delays run on the main looper, so the second chunk goes out about 100 ms after
            // the first and the third about 200 ms after the first.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendCommandCRC(tempDataSecond20Bytes);

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A frame of 40 bytes or fewer has no third chunk.
                            if (tempDataThird20Bytes.length > 0) {
                                sendCommandCRC(tempDataThird20Bytes);
                            }
                        }
                    }, 100);
                }
            }, 100);
        }
    }

    private byte[] hexToBytes(String hex) {
        return Utils.hexToBytes(hex);
    }

    /**
     * Starts as UNKNOWN. setState notifies clients only on a real change, so a connect failure
     * followed by a disconnect sends DISCONNECTED once.
     */
    private State  mState = State.UNKNOWN;
    private void setState(State state) {
        if (mState != state) {
            mState = state;
            Message message = getStateMessage();
            if (message != null) {
                sendMessage(message);
            }
        }
    }

    private Message getStateMessage() {
        // The message has no target; sendMessage copies it for each client.
        Message message = Message.obtain(null, MSG_STATE_CHANGED);

        if (message != null) {
            // Clients read the state back by ordinal, so changing the order of State changes the
            // numbers they get.
            message.arg1 = mState.ordinal();
        }
        return message;
    }
    /**
     * In this class, setState is only called with CONNECTED and DISCONNECTED.
     */
    public enum State {
        UNKNOWN,
        IDLE,
        SCANNING,
        BLUETOOTH_OFF,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED,
    }

    /**
     * Disconnects every device known to BleManager, not only connectedDevice.
     */
    private void disConnect(){
        Log.e("zsy", "1111111111111111111111111111");
        BleManager.getInstance().disconnectAllDevice();
    }

    @Override
    public void onDestroy(){
        // The receiver goes first so no new command arrives during teardown. The interrupt wakes
        // the thread from its sleep, and its catch block returns.
        unregisterReceiver(bleReceiver);
        if (notifyThread != null) {
            notifyThread.interrupt();
        }
        disConnect();
        super.onDestroy();
    }

    /**
     * Each client gets its own copy from Message.obtain, because a Message can be sent only once.
     * A client that throws RemoteException is logged and stays in the list.
     */
    private void sendMessage(Message message){
        for (Messenger client : mClients) {
            try {
                client.send(Message.obtain(message));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

}
