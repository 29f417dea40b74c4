// A small stand-in replacement for the fastble library, written from this app's calls.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scans, connects, writes in packets and turns notifications on, over android.bluetooth. Calls may
 * come from any thread: the work runs on the main thread, and every callback is posted to it. One
 * link per device address; its GATT writes (characteristic packets and CCC descriptors) go out one
 * at a time, each after the previous one's completion.
 */
public class BleManager {

    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    private Application context;
    private Handler handler = new Handler(Looper.getMainLooper());
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private boolean enableLog;
    private int reConnectCount;
    private long reConnectInterval;
    private int operateTimeout;
    private int splitWriteNum = 20;
    private long connectOverTime = 10000L;

    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private Scan scan;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts afresh: links and a scan left from before are forgotten.
     */
    public void init(Application app) {
        context = app;
        handler = new Handler(Looper.getMainLooper());
        links.clear();
        scan = null;
    }

    /** Kept only; this stand-in logs nothing. */
    public BleManager enableLog(boolean enable) {
        enableLog = enable;
        return this;
    }

    /** Kept only; this stand-in does not reconnect by itself. */
    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setSplitWriteNum(int num) {
        if (num > 0) {
            splitWriteNum = num;
        }
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    /** Kept only; an operation waits for its completion callback. */
    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    // ---- scan ----

    public void scan(final BleScanCallback callback) {
        onMain(() -> {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
            if (scan != null || scanner == null) {
                post(() -> callback.onScanStarted(false));
                return;
            }
            Scan s = new Scan(scanner, callback);
            scan = s;
            post(() -> callback.onScanStarted(true));
            // The scan has no filters and uses only the scan rule's timeout, with its autoConnect
            // read later by connect. fastble also uses that rule to match device names, addresses
            // and service UUIDs, so devices it would leave out reach onLeScan and onScanning here.
            scanner.startScan(null, new ScanSettings.Builder().build(), s);
            handler.postDelayed(s.timeout, scanRule.getScanTimeOut());
        });
    }

    public void cancelScan() {
        onMain(() -> {
            if (scan != null) {
                stopScan(scan);
            }
        });
    }

    private void stopScan(Scan s) {
        if (scan != s) {
            return;
        }
        scan = null;
        handler.removeCallbacks(s.timeout);
        try {
            s.scanner.stopScan(s);
        } catch (IllegalStateException e) {
            // Bluetooth was turned off meanwhile: the scan has ended anyway.
        }
        List<BleDevice> all = new ArrayList<>(s.found);
        post(() -> s.callback.onScanFinished(all));
    }

    private class Scan extends ScanCallback {
        final BluetoothLeScanner scanner;
        final BleScanCallback callback;
        final List<BleDevice> found = new ArrayList<>();
        final Runnable timeout = () -> stopScan(this);

        Scan(BluetoothLeScanner scanner, BleScanCallback callback) {
            this.scanner = scanner;
            this.callback = callback;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            post(() -> {
                if (scan != this) {
                    return;
                }
                BleDevice device = new BleDevice(result.getDevice(), result.getRssi());
                callback.onLeScan(device);
                for (BleDevice d : found) {
                    if (d.getMac().equals(device.getMac())) {
                        return;
                    }
                }
                found.add(device);
                callback.onScanning(device);
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            post(() -> stopScan(this));
        }
    }

    // ---- connect ----

    public void connect(final BleDevice bleDevice, final BleGattCallback callback) {
        onMain(() -> startConnect(bleDevice, callback));
    }

    public void connect(final String mac, final BleGattCallback callback) {
        onMain(() -> {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
                post(() -> callback.onConnectFail(null, new BleException(BleException.ERROR_CODE_OTHER,
                        "no Bluetooth or not a device address: " + mac)));
                return;
            }
            startConnect(new BleDevice(adapter.getRemoteDevice(mac), 0), callback);
        });
    }

    private void startConnect(BleDevice device, BleGattCallback callback) {
        Link old = links.get(device.getMac());
        if (old != null) {
            close(old);
        }
        Link link = new Link(device, callback);
        links.put(device.getMac(), link);
        post(callback::onStartConnect);
        link.gatt = device.getDevice().connectGatt(context, scanRule.isAutoConnect(), link,
                BluetoothDevice.TRANSPORT_LE);
        if (link.gatt == null) {
            fail(link, BleException.ERROR_CODE_GATT, "connectGatt gave no gatt");
            return;
        }
        handler.postDelayed(() -> {
            if (!link.ready) {
                fail(link, BleException.ERROR_CODE_TIMEOUT, "no connection within " + connectOverTime + " ms");
            }
        }, connectOverTime);
    }

    public void disconnect(final BleDevice bleDevice) {
        onMain(() -> {
            Link link = linkOf(bleDevice);
            if (link != null) {
                close(link);
            }
        });
    }

    public void disconnectAllDevice() {
        onMain(() -> {
            for (Link link : new ArrayList<>(links.values())) {
                close(link);
            }
        });
    }

    /**
     * BluetoothProfile.STATE_CONNECTED once onConnectSuccess is due, STATE_CONNECTING before,
     * STATE_DISCONNECTED when there is no link.
     */
    public int getConnectState(BleDevice bleDevice) {
        Link link = linkOf(bleDevice);
        if (link == null) {
            return BluetoothProfile.STATE_DISCONNECTED;
        }
        return link.ready ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_CONNECTING;
    }

    /**
     * The link of this BleDevice: the one handed out by scan or onConnectSuccess for the link, not
     * an older one of the same address (a stale caller then gets a failure, not the new link).
     */
    private Link linkOf(BleDevice bleDevice) {
        Link link = bleDevice == null ? null : links.get(bleDevice.getMac());
        return link != null && link.device == bleDevice ? link : null;
    }

    /**
     * Ends a link: onDisConnected for an established one, onConnectFail with code and why for one
     * still connecting.
     */
    private void end(Link link, boolean active, int code, String why) {
        if (links.get(link.device.getMac()) != link) {
            return;
        }
        links.remove(link.device.getMac());
        if (link.gatt != null) {
            link.gatt.disconnect();
            link.gatt.close();
        }
        if (link.ready) {
            post(() -> link.callback.onDisConnected(active, link.device, link.gatt, 0));
        } else {
            post(() -> link.callback.onConnectFail(link.device, new BleException(code, why)));
        }
    }

    private void close(Link link) {
        end(link, true, BleException.ERROR_CODE_OTHER, "disconnected while connecting");
    }

    private void fail(Link link, int code, String why) {
        end(link, false, code, why);
    }

    // ---- write and notify ----

    public void write(final BleDevice bleDevice, final String uuidService, final String uuidWrite,
                      final byte[] data, final BleWriteCallback callback) {
        onMain(() -> {
            Link link = linkOf(bleDevice);
            BluetoothGattCharacteristic characteristic = characteristic(link, uuidService, uuidWrite);
            if (characteristic == null || data == null || data.length == 0) {
                post(() -> callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER,
                        characteristic == null ? "not connected, or no such characteristic" : "nothing to write")));
                return;
            }
            int total = (data.length + splitWriteNum - 1) / splitWriteNum;
            for (int i = 0; i < total; i++) {
                Op op = new Op();
                op.characteristic = characteristic;
                op.value = Arrays.copyOfRange(data, i * splitWriteNum, Math.min(data.length, (i + 1) * splitWriteNum));
                op.write = callback;
                op.current = i + 1;
                op.total = total;
                link.ops.add(op);
            }
            next(link);
        });
    }

    /**
     * Turns the characteristic's notifications on; its notifications go to this callback from now
     * on, in place of an earlier one.
     */
    public void notify(final BleDevice bleDevice, final String uuidService, final String uuidNotify,
                       final BleNotifyCallback callback) {
        onMain(() -> {
            Link link = linkOf(bleDevice);
            BluetoothGattCharacteristic characteristic = characteristic(link, uuidService, uuidNotify);
            if (characteristic == null || !link.gatt.setCharacteristicNotification(characteristic, true)) {
                post(() -> callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER,
                        characteristic == null ? "not connected, or no such characteristic" : "notification refused")));
                return;
            }
            link.notifiers.put(characteristic.getUuid(), callback);
            BluetoothGattDescriptor ccc = characteristic.getDescriptor(CCC_DESCRIPTOR);
            if (ccc == null) {
                post(callback::onNotifySuccess);
                return;
            }
            Op op = new Op();
            op.descriptor = ccc;
            op.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            op.notify = callback;
            link.ops.add(op);
            next(link);
        });
    }

    private BluetoothGattCharacteristic characteristic(Link link, String uuidService, String uuidCharacteristic) {
        if (link == null || !link.ready) {
            return null;
        }
        BluetoothGattService service = link.gatt.getService(UUID.fromString(uuidService));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
    }

    /** Starts the link's next GATT write unless one is under way. */
    private void next(Link link) {
        if (link.busy || link.ops.isEmpty()) {
            return;
        }
        Op op = link.ops.peek();
        boolean started;
        if (op.descriptor != null) {
            op.descriptor.setValue(op.value);
            started = link.gatt.writeDescriptor(op.descriptor);
        } else {
            op.characteristic.setValue(op.value);
            started = link.gatt.writeCharacteristic(op.characteristic);
        }
        link.busy = started;
        if (!started) {
            done(link, false);
        }
    }

    /** The link's current GATT write has ended: reports it and starts the next one. */
    private void done(Link link, boolean ok) {
        if (links.get(link.device.getMac()) != link) {
            return;
        }
        Op op = link.ops.poll();
        link.busy = false;
        if (op == null) {
            return;
        }
        if (op.write != null && ok) {
            post(() -> op.write.onWriteSuccess(op.current, op.total, op.value));
        } else if (op.write != null) {
            // The packets left of the same write are not sent.
            link.ops.removeIf(o -> o.write == op.write);
            post(() -> op.write.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT,
                    "packet " + op.current + " of " + op.total + " not written")));
        } else if (ok) {
            post(op.notify::onNotifySuccess);
        } else {
            post(() -> op.notify.onNotifyFailure(new BleException(BleException.ERROR_CODE_GATT,
                    "notification descriptor not written")));
        }
        next(link);
    }

    /** One GATT write: a packet of a characteristic write, or the CCC descriptor of a notify. */
    private static class Op {
        BluetoothGattCharacteristic characteristic;
        BluetoothGattDescriptor descriptor;
        byte[] value;
        BleWriteCallback write;
        int current;
        int total;
        BleNotifyCallback notify;
    }

    /** One connection to one device, and the gatt callback that drives it. */
    private class Link extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifiers = new HashMap<>();
        final ArrayDeque<Op> ops = new ArrayDeque<>();
        BluetoothGatt gatt;
        volatile boolean ready;
        boolean busy;

        Link(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        private boolean current() {
            return links.get(device.getMac()) == this;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            post(() -> {
                if (!current()) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && !ready) {
                    if (status != BluetoothGatt.GATT_SUCCESS || !gatt.discoverServices()) {
                        fail(this, BleException.ERROR_CODE_GATT, "connected with status " + status + ", but services not discovered");
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (!ready) {
                        fail(this, BleException.ERROR_CODE_GATT, "disconnected while connecting, status " + status);
                        return;
                    }
                    links.remove(device.getMac());
                    gatt.close();
                    callback.onDisConnected(false, device, gatt, status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(() -> {
                if (!current() || ready) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(this, BleException.ERROR_CODE_GATT, "service discovery status " + status);
                    return;
                }
                ready = true;
                callback.onConnectSuccess(device, gatt, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            post(() -> done(this, status == BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            post(() -> done(this, status == BluetoothGatt.GATT_SUCCESS));
        }

        /** Android 13 and later. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            deliver(c.getUuid(), value.clone());
        }

        /** Before Android 13. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            byte[] value = c.getValue();
            deliver(c.getUuid(), value == null ? new byte[0] : value.clone());
        }

        private void deliver(UUID uuid, byte[] value) {
            post(() -> {
                BleNotifyCallback notify = notifiers.get(uuid);
                if (current() && notify != null) {
                    notify.onCharacteristicChanged(value);
                }
            });
        }
    }

    // ---- threads ----

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    private void post(Runnable r) {
        handler.post(r);
    }
}
