/*
 * Holds the medallion's Bluetooth address as detector settings. Two settings match when the
 * superclass check passes and the addresses are equal.
 */
package com.miverel.pti.medallion;

import android.bluetooth.BluetoothAdapter;

import com.miverel.pti.PtiDetectorSettings;

public class MedallionSettings extends PtiDetectorSettings {

    private final String deviceAddress;

    public String getDeviceAddress() {
        return deviceAddress;
    }


    public MedallionSettings(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    @Override
    public boolean equals(Object object) {
        if (super.equals(object)) {
            return ((MedallionSettings) object).deviceAddress.equals(deviceAddress);
        }
        return false;
    }

    @Override
    public boolean areValid() {
        // checkBluetoothAddress accepts only the upper-case, colon-separated form, so a lower-case
        // or null address makes MedallionDetector.start return false.
        return BluetoothAdapter.checkBluetoothAddress(deviceAddress);
    }
}
