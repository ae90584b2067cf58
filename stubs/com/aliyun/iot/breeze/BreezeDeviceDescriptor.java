// Replacement for the Breeze SDK's scan result: one BLE device seen by a scan.
package com.aliyun.iot.breeze;

public class BreezeDeviceDescriptor {

    private final String address;
    private final int rssi;

    public BreezeDeviceDescriptor(String address, int rssi) {
        this.address = address;
        this.rssi = rssi;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }
}
