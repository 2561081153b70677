// Stand-in for OKBLE's OKBLEBeacon (com.a1anwang.okble, not served here): one iBeacon sighting.
package com.a1anwang.okble.beacon;

public class OKBLEBeacon {
    private final int major, minor, rssi;

    public OKBLEBeacon(int major, int minor, int rssi) {
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRssi() {
        return rssi;
    }
}
