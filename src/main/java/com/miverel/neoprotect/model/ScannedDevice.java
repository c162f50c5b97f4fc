package com.miverel.neoprotect.model;

import android.bluetooth.BluetoothDevice;

/**
 * One entry of a Bluetooth scan result. Only the RSSI can change after construction.
 */
public class ScannedDevice{

    private static final String UNKNOWN = "Unknown";

    private BluetoothDevice mBluetoothDevice;
    private String name;
    private String address;

    private int rssi;
    private int image;

    /** Constructor. A ScannedDevice must have a Bluetooth device
     * @param device is the Bluetooth device
     * @param image is the picture to display on the screen
     * @param rssi is the received signal strength
     */
    public ScannedDevice(BluetoothDevice device, int image, int rssi) {

        if (device == null) {
            throw new IllegalArgumentException("BluetoothDevice is null");
        }

        mBluetoothDevice = device;
        this.name = device.getName();
        // A device reporting a null or empty name is shown as "Unknown", so getName never returns
        // null or empty.
        if(this.name == null || this.name.length() == 0)
            this.name = UNKNOWN;
        this.rssi = rssi;
        this.image = image;
        // The address is read once here, while getDevice still returns the BluetoothDevice itself.
        address = device.getAddress();
    }

    public BluetoothDevice getDevice() {
        return mBluetoothDevice;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getImage() {
        return image;
    }

}
