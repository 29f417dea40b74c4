/*
 * Serializable holder for one scanned BLE device: address, name, signal strength text, bind flag,
 * code, battery text and a power-acquisition flag, all set and read through plain accessors.
 */
package com.evnetix.beide.ble;

import java.io.Serializable;

public class BleDevices implements Serializable {
    private boolean PowerAcquisitionConnection;
    private String deviceAddress;
    private String deviceName;
    private String RSSI;
    private boolean isBind;
    private String code;
    /**
     * Starts at "0" so a device with no reported level shows 0% and still parses in DeviceAdapter,
     * which compares this text with "0" and passes it to Integer.valueOf; any value set here must
     * stay a decimal integer string.
     */
    private String battery="0";

    public boolean isPowerAcquisitionConnection() {
        return PowerAcquisitionConnection;
    }

    public void setPowerAcquisitionConnection(boolean powerAcquisitionConnection) {
        PowerAcquisitionConnection = powerAcquisitionConnection;
    }

    public String getBattery() {
        return battery;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public String getDeviceAddress() {

        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;

    }

    public void setRSSI(String RSSI) {
        this.RSSI = RSSI;
    }

    public boolean isBind() {
        return isBind;
    }

    public void setBind(boolean bind) {
        isBind = bind;
    }

    public String getCode() {
        return code;
    }

    public String getRSSI() {
        return RSSI;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        // Lists every field except the power-acquisition flag, under the label BleDevice.
        return "BleDevice{" +
                "deviceAddress='" + deviceAddress + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", RSSI='" + RSSI + '\'' +
                ", isBind=" + isBind +
                ", code='" + code + '\'' +
                ", battery='" + battery + '\'' +
                '}';
    }

}
