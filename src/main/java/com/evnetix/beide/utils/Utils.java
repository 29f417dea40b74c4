package com.evnetix.beide.utils;

import com.evnetix.beide.ui.DeviceListActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Hex and number helpers shared by the BLE service and the screens.
 */
public class Utils {

    /**
     * "0103d0" gives {0x01, 0x03, (byte) 0xD0}. Upper and lower case digits are both accepted.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHexFun(byte[] bytes) {
        return DeviceListActivity.bytesToHexString(bytes);
    }

    public static String bytesToHexString(byte[] bytes) {
        return DeviceListActivity.bytesToHexString(bytes);
    }

    /**
     * The quotient as text with 3 decimal places, so cell millivolts over "1000" read as volts.
     */
    public static String div(String v1, String v2) {
        return div(v1, v2, 3);
    }

    public static String div(String v1, String v2, int scale) {
        return new BigDecimal(v1).divide(new BigDecimal(v2), scale, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Each pair of hex digits becomes one character, so "4254" gives "BT".
     */
    public static String convertHexToString(String hex) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            builder.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return builder.toString();
    }
}
