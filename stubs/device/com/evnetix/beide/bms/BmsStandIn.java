// A stand-in for the BMS device, for tests and the start under Robolectric.
// It attaches to Robolectric's Bluetooth shadows and answers Modbus-RTU frames from its registers.
package com.evnetix.beide.bms;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * The BMS as a device: it advertises its name and address to BLE scans, accepts a GATT connection
 * with the UART service (write characteristic 0002, notify characteristic 0003 with its CCC
 * descriptor), and answers read (03), write one (06) and write multiple (10) frames for address
 * 0x01 from a table of registers that starts as a plausible 16-cell pack. A request may come in
 * several packets; one with a bad CRC is ignored. Answers go out as notifications of at most 20
 * bytes while notifications are on; the 8-byte answer to a write as a lone 0x01 and then the 7
 * bytes left, as BleService reassembles it.
 *
 * It learns of the app's connectGatt through the device shadow's connection interceptor and of the
 * app's writes by standing between the gatt and the app's callback. Everything it does happens on
 * the main looper, which a Robolectric test runs by idling it.
 */
public class BmsStandIn {

    public static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID WRITE_CHAR = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID NOTIFY_CHAR = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The status a link loss reports (GATT_CONN_TIMEOUT). */
    private static final int LINK_LOST = 8;

    private final int[] registers = new int[0x10000];
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private long lastPacketAt;
    private byte[] lastRequest;

    /** The live link: the app's gatt, the app's callback and notify characteristic; null without. */
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notifyChar;
    private boolean notifying;

    private BmsStandIn() {
        fillPack();
    }

    /**
     * Puts a BMS with this name and MAC address in range: Bluetooth is turned on, scans started
     * before or after this see it, and connectGatt to it connects.
     */
    public static BmsStandIn putInRange(String name, String mac) {
        BmsStandIn bms = new BmsStandIn();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(bms::accept);

        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] advertisement = new byte[5 + nameBytes.length];
        advertisement[0] = 2;       // flags: LE general discoverable, no BR/EDR
        advertisement[1] = 0x01;
        advertisement[2] = 0x06;
        advertisement[3] = (byte) (nameBytes.length + 1);
        advertisement[4] = 0x09;    // complete local name
        System.arraycopy(nameBytes, 0, advertisement, 5, nameBytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -60,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return bms;
    }

    /** The register's value, 0 to 65535. */
    public int register(int addr) {
        return registers[addr & 0xffff];
    }

    /** Sets a register, as the BMS itself would (no answer is sent). */
    public void setRegister(int addr, int value) {
        registers[addr & 0xffff] = value & 0xffff;
    }

    /**
     * The last whole request frame for address 0x01 the app wrote, as received (CRC included, good
     * or bad); null before.
     */
    public byte[] lastRequest() {
        return lastRequest == null ? null : lastRequest.clone();
    }

    /** Whether a link is up and the app has turned its notifications on. */
    public boolean isNotifying() {
        return gatt != null && notifying;
    }

    /**
     * Sends these bytes as they are (no CRC added), in notifications of at most 20 bytes, while a
     * link is up and notifications are on (else nothing is sent).
     */
    public void sendRaw(byte[] bytes) {
        for (int i = 0; i < bytes.length; i += 20) {
            byte[] packet = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
            if (gatt == null || !notifying || shadowOf(gatt).isClosed()) {
                return;
            }
            notifyChar.setValue(packet);
            appCallback.onCharacteristicChanged(gatt, notifyChar, packet);
        }
    }

    /** A link loss: the app's gatt callback sees a disconnect (status 8). */
    public void dropLink() {
        if (gatt == null) {
            return;
        }
        BluetoothGatt lost = gatt;
        BluetoothGattCallback app = appCallback;
        gatt = null;
        app.onConnectionStateChange(lost, LINK_LOST, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** The app called connectGatt: offers the service, and the link comes up a moment later. */
    private void accept(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE_CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY_CHAR,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);

        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new Listener(app));
        handler.post(() -> {
            if (shadow.isClosed()) {
                return;
            }
            gatt = newGatt;
            appCallback = app;
            notifyChar = notify;
            notifying = false;
            incoming.reset();
            // The shadow's connect marks the gatt connected and reports STATE_CONNECTED.
            newGatt.connect();
        });
    }

    /** Stands between the gatt and the app's callback: sees the writes, passes everything on. */
    private class Listener extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Listener(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g == gatt && newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt = null;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            if (g == gatt && WRITE_CHAR.equals(c.getUuid()) && c.getValue() != null) {
                received(c.getValue().clone());
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (g == gatt && CCC.equals(d.getUuid())) {
                byte[] value = d.getValue();
                notifying = value != null && value.length > 0 && (value[0] & 0x01) != 0;
            }
            app.onDescriptorWrite(g, d, status);
        }
    }

    /** Collects packets until a frame is complete by its length; a pause of 1 s drops a part frame. */
    private void received(byte[] packet) {
        long now = SystemClock.uptimeMillis();
        if (now - lastPacketAt > 1000) {
            incoming.reset();
        }
        lastPacketAt = now;
        incoming.write(packet, 0, packet.length);
        byte[] bytes = incoming.toByteArray();
        int length;
        if (bytes.length == 0 || bytes[0] != 0x01) {
            incoming.reset();               // not the start of a frame for this address
            return;
        } else if (bytes.length < 2) {
            return;
        } else if (bytes[1] == 0x03 || bytes[1] == 0x06) {
            length = 8;
        } else if (bytes[1] == 0x10) {
            if (bytes.length < 7) {
                return;
            }
            length = 9 + (bytes[6] & 0xff);
        } else {
            length = bytes.length;
        }
        if (bytes.length < length) {
            return;
        }
        incoming.reset();
        byte[] frame = Arrays.copyOf(bytes, length);
        handler.post(() -> answer(frame));
    }

    private void answer(byte[] f) {
        lastRequest = f;
        int n = f.length;
        if (n < 4 || crc(f, n - 2) != ((f[n - 2] & 0xff) | (f[n - 1] & 0xff) << 8)) {
            return;
        }
        int function = f[1] & 0xff;
        if (function == 0x03) {
            int start = word(f, 2);
            int count = word(f, 4);
            if (count < 1 || count > 125) {
                sendRaw(withCrc(new byte[]{0x01, (byte) 0x83, 0x03, 0, 0}));
                return;
            }
            sendRaw(readAnswer(start, count));
        } else if (function == 0x06) {
            setRegister(word(f, 2), word(f, 4));
            sendWriteAnswer(f.clone());
        } else if (function == 0x10) {
            int start = word(f, 2);
            int count = word(f, 4);
            if (count < 1 || (f[6] & 0xff) != 2 * count) {
                sendRaw(withCrc(new byte[]{0x01, (byte) 0x90, 0x03, 0, 0}));
                return;
            }
            for (int i = 0; i < count; i++) {
                setRegister(start + i, word(f, 7 + 2 * i));
            }
            sendWriteAnswer(withCrc(Arrays.copyOf(f, 8)));
        } else {
            sendRaw(withCrc(new byte[]{0x01, (byte) (function | 0x80), 0x01, 0, 0}));
        }
    }

    /** Its answer to a read of count registers from start: 01 03 <2 * count> <registers> <CRC>. */
    public byte[] readAnswer(int start, int count) {
        byte[] out = new byte[5 + 2 * count];
        out[0] = 0x01;
        out[1] = 0x03;
        out[2] = (byte) (2 * count);
        for (int i = 0; i < count; i++) {
            int value = register(start + i);
            out[3 + 2 * i] = (byte) (value >> 8);
            out[4 + 2 * i] = (byte) value;
        }
        return withCrc(out);
    }

    /** A write's 8-byte answer: a lone 0x01 first, then the other 7 bytes. */
    private void sendWriteAnswer(byte[] answer) {
        sendRaw(new byte[]{answer[0]});
        sendRaw(Arrays.copyOfRange(answer, 1, answer.length));
    }

    private static int word(byte[] b, int i) {
        return (b[i] & 0xff) << 8 | (b[i + 1] & 0xff);
    }

    /** CRC-16 (poly 0xA001, init 0xFFFF) of the first length bytes, as frames carry it low byte first. */
    public static int crc(byte[] b, int length) {
        int crc = 0xffff;
        for (int n = 0; n < length; n++) {
            crc ^= b[n] & 0xff;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xa001 : crc >> 1;
            }
        }
        return crc;
    }

    /** Fills the last two bytes with the CRC of the others, low byte first. */
    private static byte[] withCrc(byte[] b) {
        int crc = crc(b, b.length - 2);
        b[b.length - 2] = (byte) crc;
        b[b.length - 1] = (byte) (crc >> 8);
        return b;
    }

    private void set(int addr, int... values) {
        for (int i = 0; i < values.length; i++) {
            setRegister(addr + i, values[i]);
        }
    }

    /** A 16-cell LFP pack of 100 Ah at 76 %, discharging 12.5 A at about 25 °C, no faults. */
    private void fillPack() {
        // D000: cells 1-16 in mV (17-32 not fitted), then max, min, their positions (cell
        // numbers), the difference in mV and the total in 10 mV.
        int[] cells = {3301, 3305, 3298, 3310, 3302, 3299, 3307, 3303, 3300, 3296, 3308, 3304, 3301, 3306, 3297, 3302};
        int max = 0, min = 0, sum = 0;
        for (int i = 0; i < cells.length; i++) {
            setRegister(0xD000 + i, cells[i]);
            max = cells[i] > cells[max] ? i : max;
            min = cells[i] < cells[min] ? i : min;
            sum += cells[i];
        }
        set(0xD020, cells[max], cells[min], max + 1, min + 1, cells[max] - cells[min], sum / 10);
        // D026: six cell temperatures, ambient 1-3 (2 and 3 not fitted), MOS, highest, lowest
        // (°C * 10 + 400); charge and discharge current (0.1 A); SOC and SOH (%); remaining, full
        // and design capacity (10 mAh); cycles; D03A-D03B unused; status bits; balance bits.
        set(0xD026, 651, 653, 649, 655, 650, 652, 645, 0, 0, 680, 655, 649,
                0, 125, 76, 98, 7600, 10000, 10000, 123, 0, 0, 0, 0, 0);
        // D100-D114: fault counts and flags, all clear.
        // D115: start-up, charge and discharge MOS on; D117: sleep and balance functions on.
        set(0xD115, 0x000D, 0x0000, 0x8200);
        // C002: the battery code, 32 ASCII characters.
        byte[] code = "BD16S100AH-LFP-48V-2024-00000001".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < code.length; i += 2) {
            setRegister(0xC002 + i / 2, (code[i] & 0xff) << 8 | (code[i + 1] & 0xff));
        }
        // 2100: 13 protection groups of protect value, recover value, alarm value, protect delay
        // (s) and recover delay (s): cell over/under voltage (mV), total over/under voltage
        // (10 mV), charge/discharge over-current (0.1 A), charge high/low, discharge high/low and
        // MOS temperature (°C * 10 + 400), cell difference (mV), low SOC (%).
        set(0x2100,
                3650, 3400, 3600, 2, 2,
                2500, 2900, 2700, 2, 2,
                5840, 5440, 5760, 2, 2,
                4000, 4640, 4320, 2, 2,
                1100, 1000, 1050, 5, 60,
                1500, 1300, 1400, 5, 60,
                950, 900, 920, 2, 2,
                400, 450, 420, 2, 2,
                1050, 1000, 1020, 2, 2,
                200, 250, 220, 2, 2,
                1300, 1200, 1250, 2, 2,
                500, 300, 400, 5, 5,
                5, 10, 10, 5, 5);
        // 2300: heat on/off and cool on/off (°C * 10 + 400), balance start (mV) and difference (mV).
        set(0x2300, 400, 500, 850, 750, 3400, 30, 0, 0);
        // 2308: charge and discharge reference current, charge and discharge short-circuit current
        // (0.1 A), one-time and permanent password, two reserved.
        set(0x2308, 1000, 1000, 3000, 3000, 0, 0, 0, 0);
        // 2310: sleep below/recover above (mV), 0, over-voltage cut/recover (mV), calibrations.
        set(0x2310, 3000, 3100, 0, 3600, 3500, 0, 0, 0);
        // 2318: capacity (0.1 Ah) and cycles; 231C: series count, sampling resistor value and
        // count, pre-charge time (ms). 2320 (24 registers, passed along by the app) stays 0.
        set(0x2318, 1000, 123, 0, 0, 16, 100, 1, 500);
    }
}
