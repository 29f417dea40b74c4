/*
 * Drives BleService through its broadcast and Messenger interfaces against a BmsStandIn reached
 * over Robolectric's Bluetooth shadows. connect() first pauses the home's polling, so the only
 * requests the BMS sees are the test's own. It then asks for a connection and waits until
 * notifications are on. Commands go in as com.handerstarBMS.BLE broadcasts through send(), which
 * idles 100 ms for the answer. Results are read back from the recorded com.handerstarBMS.DATA
 * broadcasts through out() and frames().
 */
package com.evnetix.beide.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.content.*;
import android.os.*;

import com.evnetix.beide.AppRun;
import com.evnetix.beide.app.App;
import com.evnetix.beide.bms.BmsStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.*;
import java.util.stream.Collectors;

/** BleService's broadcast API and bound-service messages, with the launcher running and the home's polling paused. */
@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own app.
     */
    private final AppRun run = new AppRun();

    @Test
    public void commandsReachTheBmsAndAnswersComeBackAsFrames() {
        BmsStandIn bms = connect();
        Intent connected = out("CONNECT_STATUS_CHANGED").get(0);
        assertEquals("CONNECTED", connected.getStringExtra("STATUS"));
        assertEquals(AppRun.NAME, connected.getStringExtra("NAME"));

        // 0xD025 is offset 37 from 0xD000, so its two bytes sit at 3 + 37 × 2 = 77 and 78, after
        // the address, function and count bytes.
        bms.setRegister(0xD025, 5312);
        send("WRITE", "0103d0000026fcd0");      // 38 registers: an 81-byte answer in 5 notifications
        assertEquals("0103d0000026fcd0", AppRun.hex(bms.lastRequest()));
        // 3 header bytes + 38 × 2 data bytes + 2 CRC bytes = 81, and they arrive as a single
        // DID_UPDATE_DATA entry.
        byte[] f = hex(frames().get(0));
        assertEquals(81, f.length);
        assertEquals(5312, (f[77] & 0xff) << 8 | (f[78] & 0xff));
        // The CRC covers the 79 bytes before it and is stored low byte first, at 79 and 80.
        assertEquals(BmsStandIn.crc(f, 79), (f[79] & 0xff) | (f[80] & 0xff) << 8);

        bms.sendRaw(Arrays.copyOf(f, 10));      // a frame cut off
        AppRun.idle(0);
        // RESET_DATA sits between the fragment and a complete 7-byte answer; the check below shows
        // the fragment made no frame and did not join the next one.
        send("RESET_DATA", null);
        bms.sendRaw(hex("010302004cb9b1"));
        AppRun.idle(0);
        assertEquals(List.of(AppRun.hex(f), "010302004cb9b1"), frames());

        send("WRITECRC", "010623000258ffff");   // CRC placeholder
        // Function 06 with the CRC filled in writes 0x0258 = 600 to register 0x2300.
        assertEquals(600, bms.register(0x2300));

        send("DISCONNECT", null);
        // out() keeps every status broadcast in order: index 0 is CONNECTED, index 1 is this one.
        assertEquals("DISCONNECTED", out("CONNECT_STATUS_CHANGED").get(1).getStringExtra("STATUS"));
        assertFalse(bms.isNotifying());
    }

    @Test
    public void writeCrcOver20BytesGoesIn20ByteChunks100msApart() {
        BmsStandIn bms = connect();
        // The last GATT made for the device is the one connect() opened. Its callback is wrapped
        // to log each write with the uptime and then hand it to the original, so the BMS still
        // receives it.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(AppRun.MAC)).getBluetoothGatts();
        ShadowBluetoothGatt gatt = shadowOf(gatts.get(gatts.size() - 1));
        BluetoothGattCallback standIn = gatt.getGattCallback();
        List<String> packets = new ArrayList<>();
        gatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                packets.add(SystemClock.uptimeMillis() + " " + AppRun.hex(c.getValue()));
                standIn.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                standIn.onDescriptorWrite(g, d, status);
            }
        });
        long t = SystemClock.uptimeMillis();
        // 2308: write 8 registers, 25 bytes with the CRC
        send("WRITECRC", "01102308000810044c04b00c1c0c800001000200000000" + "0000");
        AppRun.idle(300);
        // 25 bytes are 50 hex digits, split at 40: a 20-byte chunk at t and a 5-byte chunk at t +
        // 100.
        String frame = "01102308000810044c04b00c1c0c800001000200000000aaaf";
        assertEquals(List.of(t + " " + frame.substring(0, 40), (t + 100) + " " + frame.substring(40)), packets);
        assertEquals(frame, AppRun.hex(bms.lastRequest()));
        // Function 0x10 from 0x2308: the first word 0x044C = 1100, the fourth 0x0C80 = 3200 lands
        // in 0x230B, and the sixth, 2, lands in 0x230D.
        assertEquals(1100, bms.register(0x2308));
        assertEquals(3200, bms.register(0x230B));
        assertEquals(2, bms.register(0x230D));
    }

    @Test
    public void boundClientHearsConnectedThenDisconnectedOnLinkLoss() {
        // Cleared first, so the last check shows that connecting stored the MAC and link loss kept
        // it.
        App.BLE = "";
        List<Integer> states = new ArrayList<>();
        // Any other message is logged as -1, so an unexpected one breaks the list comparison.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), m -> states.add(m.what == BleService.MSG_STATE_CHANGED ? m.arg1 : -1)));
        Message register = Message.obtain(null, BleService.MSG_REGISTER);
        register.replyTo = client;
        run.app.bindService(new Intent(run.app, BleService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    new Messenger(service).send(register);
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);

        BmsStandIn bms = run.connect();
        bms.dropLink();
        AppRun.idle(100);
        assertEquals(List.of(BleService.State.CONNECTED.ordinal(), BleService.State.DISCONNECTED.ordinal()), states);
        assertEquals(AppRun.MAC, App.BLE);
    }

    /** Pauses the home's polling, then connects through CONNECT. */
    private BmsStandIn connect() {
        // Polling is stopped so that lastRequest() and the frames seen afterwards come from this
        // test's commands alone.
        run.app.sendBroadcast(new Intent("com.handstart.home").putExtra("TYPE", "SYNC_CONFIG_START"));
        BmsStandIn bms = BmsStandIn.putInRange(AppRun.NAME, AppRun.MAC);
        run.app.sendBroadcast(new Intent("com.handerstarBMS.BLE").putExtra("TYPE", "CONNECT").putExtra("macAddress", AppRun.MAC));
        AppRun.waitFor(bms::isNotifying);
        return bms;
    }

    private void send(String type, String data) {
        run.app.sendBroadcast(new Intent("com.handerstarBMS.BLE").putExtra("TYPE", type).putExtra("DATA", data));
        AppRun.idle(100);
    }

    private List<Intent> out(String type) {
        // Every broadcast the app sent, in order, kept to the service's DATA action with the given
        // TYPE.
        return shadowOf(run.app).getBroadcastIntents().stream()
                .filter(i -> "com.handerstarBMS.DATA".equals(i.getAction()) && type.equals(i.getStringExtra("TYPE")))
                .collect(Collectors.toList());
    }

    private List<String> frames() {
        // Lowercased to match the lowercase hex used in the assertions.
        return out("DID_UPDATE_DATA").stream().map(i -> i.getStringExtra("DATA").toLowerCase()).collect(Collectors.toList());
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        // Two hex digits make one byte; a trailing odd digit is dropped.
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
