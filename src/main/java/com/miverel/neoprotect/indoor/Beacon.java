/*
 * Holds one BLE beacon's identity with a history of RSSI readings from which getRssi derives a
 * moving average. Equality uses the MAC alone and natural order uses that average, so an ascending
 * sort puts the strongest beacon last.
 */
package com.miverel.neoprotect.indoor;

import androidx.collection.CircularArray;

public class Beacon implements Comparable<Beacon> {
    private String mac;
    private String uuid;
    private int major;
    private int minor;
    private int average;
    private CircularArray<Integer> rssis;
    private int rssiCalibratedAt1m;
    private int timeout;
    private boolean elected = false;
    private int batteryLevel = -1;

    public Beacon() {
        // -1 marks a calibration value not yet set; batteryLevel uses -1 the same way.
        rssiCalibratedAt1m = -1;
    }

    public Beacon(String mac) {
        this();
        this.mac = mac;
    }

    public Beacon(String mac, String uuid, int major, int minor, int avg) {
        this();
        this.mac = mac;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        // A zero or negative avg becomes 1, meaning only the latest reading counts.
        average = avg > 0 ? avg : 1;
        rssis = new CircularArray<>(average);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Beacon other = (Beacon) obj;
        // Only the MAC decides equality; uuid, major and minor are not compared.
        return mac.equals(other.mac);

    }

    public int getRssi() {
        if (average == 0) {
            return rssis.getFirst();
        }
        // -100 is reported until enough readings exist, which sorts the beacon as weak.
        if (rssis.size() < average) {
            return -100;
        }
        int rssi = 0;
        // addFirst puts the newest reading at index 0, so this sums the newest readings and
        // ignores older ones still stored. Example: average 3 and readings -60, -70, -80 in
        // arrival order give -210 / 3 = -70.
        for (int i = 0; i < average; i++) {
            rssi += rssis.get(i);
        }
        return rssi / average;
    }

    public void setRssi(int value) {
        rssis.addFirst(value);
    }

    public int getRssiCalibratedAt1m() {
        return rssiCalibratedAt1m;
    }

    public void setRssiCalibratedAt1m(int value) {
        rssiCalibratedAt1m = value;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int value) {
        timeout = value;
    }

    @Override
    public int compareTo(Beacon other) {
        return ((Integer) this.getRssi()).compareTo(other.getRssi());
    }

    public boolean isElected() {
        return elected;
    }

    public void setElected(boolean elected) {
        this.elected = elected;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
