package com.evnetix.beide.bms;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.*;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** Throwaway: the fastble stand-in against the BMS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BleStandInsTest {
    static final HexFormat HEX = HexFormat.of().withUpperCase();
    final List<String> seen = new ArrayList<>();
    final BleManager ble = BleManager.getInstance();
    final String svc = BmsStandIn.SERVICE.toString();
    BleDevice dev;

    @Test
    public void scanConnectReadWriteLoseLink() {
        ble.init(RuntimeEnvironment.getApplication());
        ble.initScanRule(new BleScanRuleConfig.Builder().setScanTimeOut(5000).build());
        BmsStandIn bms = BmsStandIn.putInRange("BT-BMS-01", "11:22:33:44:55:66");
        ble.scan(new BleScanCallback() {
            public void onScanStarted(boolean ok) { seen.add("started " + ok); }
            public void onScanning(BleDevice d) { dev = d; seen.add(d.getName()); }
            public void onScanFinished(List<BleDevice> all) { seen.add("finished " + all.size()); }
        });
        check(6000, "started true", "BT-BMS-01", "finished 1");
        ble.connect(dev, new BleGattCallback() {
            public void onStartConnect() {}
            public void onConnectFail(BleDevice d, BleException e) { seen.add("fail " + e); }
            public void onConnectSuccess(BleDevice d, BluetoothGatt g, int s) { seen.add("connected"); }
            public void onDisConnected(boolean active, BleDevice d, BluetoothGatt g, int s) { seen.add("lost " + !active); }
        });
        check(100, "connected");
        ble.notify(dev, svc, BmsStandIn.NOTIFY_CHAR.toString(), new BleNotifyCallback() {
            public void onNotifySuccess() { seen.add("notify on"); }
            public void onNotifyFailure(BleException e) { seen.add("notify " + e); }
            public void onCharacteristicChanged(byte[] data) { seen.add(HEX.formatHex(data)); }
        });
        check(100, "notify on");
        write("0103D0340001FD04");
        check(100, "1/1", crc("010302004C"));
        String write10 = crc("01102300000810" + "01A40000000000000000000000000000");
        write(write10);
        check(100, "1/2", "2/2", "01", crc("011023000008").substring(2));
        assertEquals(0x01A4, bms.register(0x2300));
        assertEquals(write10, HEX.formatHex(bms.lastRequest()));
        bms.dropLink();
        check(100, "lost true");
    }

    void write(String hex) {
        ble.write(dev, svc, BmsStandIn.WRITE_CHAR.toString(), HEX.parseHex(hex), new BleWriteCallback() {
            public void onWriteSuccess(int current, int total, byte[] b) { seen.add(current + "/" + total); }
            public void onWriteFailure(BleException e) { seen.add("write " + e); }
        });
    }

    void check(long millis, String... expected) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        assertEquals(List.of(expected), seen);
        seen.clear();
    }

    static String crc(String hex) {
        byte[] b = HEX.parseHex(hex + "0000");
        int crc = BmsStandIn.crc(b, b.length - 2);
        return hex + String.format("%02X%02X", crc & 0xff, crc >> 8);
    }
}
