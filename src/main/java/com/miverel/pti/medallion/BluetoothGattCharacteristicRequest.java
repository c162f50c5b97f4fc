/*
 * Bundles one GATT operation for ProcessQueueExecutor: the connection it runs on, its kind as a
 * TYPE_ constant and its target. Each constructor fills only the fields its kind needs. A
 * descriptor request has a null characteristic, a characteristic request has a null descriptor,
 * and value stays null except in the byte-array form.
 */
package com.miverel.pti.medallion;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class BluetoothGattCharacteristicRequest {

    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattDescriptor descriptor;
    private BluetoothGatt gatt;
    private int type;
    private boolean enable;
    private byte[] value;

    /**
     * Callers pass one of these as type. Nothing here checks that the type matches the constructor
     * used, so a descriptor request must be built with TYPE_WRITE_DESCRIPTOR.
     */
    public static final int TYPE_READ_CHAR = 1;
    public static final int TYPE_WRITE_CHAR = 2;
    public static final int TYPE_WRITE_DESCRIPTOR = 3;
    public static final int TYPE_NOTIFICATION = 4;

    public BluetoothGattCharacteristicRequest(BluetoothGattCharacteristic characteristic, BluetoothGatt gatt, int type) {
        this.characteristic = characteristic;
        this.gatt = gatt;
        this.type = type;
    }

    public BluetoothGattCharacteristicRequest(BluetoothGattCharacteristic characteristic, BluetoothGatt gatt, int type, boolean enable) {
        this.characteristic = characteristic;
        this.gatt = gatt;
        this.type = type;
        this.enable = enable;
    }

    /**
     * Only characteristic write requests use this form; value holds the bytes to write.
     */
    public BluetoothGattCharacteristicRequest(BluetoothGattCharacteristic characteristic, BluetoothGatt gatt, int type, byte[] value) {
        this.characteristic = characteristic;
        this.gatt = gatt;
        this.type = type;
        this.value = value;
    }

    /**
     * BluetoothLEService builds this descriptor form with the descriptor's value already set.
     */
    public BluetoothGattCharacteristicRequest(BluetoothGattDescriptor descriptor, BluetoothGatt gatt, int type) {
        this.descriptor = descriptor;
        this.gatt = gatt;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public BluetoothGattDescriptor getDescriptor() {
        return descriptor;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public byte[] getValue() {
        return value;
    }
}
