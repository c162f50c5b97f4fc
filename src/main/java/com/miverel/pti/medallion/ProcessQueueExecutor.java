package com.miverel.pti.medallion;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the queued GATT requests one after the other. Android's BluetoothGatt accepts one pending
 * operation at a time, and BluetoothLEService tells this thread nothing when one completes, so a
 * fixed pause follows each request.
 */
public class ProcessQueueExecutor extends Thread {

    private final static String TAG = ProcessQueueExecutor.class.getSimpleName();

    /**
     * Pause after each request, long enough for a write to complete on a usual connection interval.
     */
    private static final long DELAY_BETWEEN_REQUESTS_MS = 200;

    /**
     * Static, as BluetoothLEService adds requests without a reference to its executor. Requests
     * queued while no executor runs wait for the next one.
     */
    private static final BlockingQueue<BluetoothGattCharacteristicRequest> queue = new LinkedBlockingQueue<>();

    public static void addProcess(BluetoothGattCharacteristicRequest request) {
        queue.add(request);
    }

    @Override
    public void run() {
        try {
            // Ends when the service interrupts the thread, while waiting or pausing.
            while (!isInterrupted()) {
                BluetoothGattCharacteristicRequest request = queue.take();
                switch (request.getType()) {
                    case BluetoothGattCharacteristicRequest.TYPE_READ_CHAR:
                        request.getGatt().readCharacteristic(request.getCharacteristic());
                        break;
                    case BluetoothGattCharacteristicRequest.TYPE_WRITE_CHAR:
                        // The value queued with the request goes on the characteristic now.
                        request.getCharacteristic().setValue(request.getValue());
                        request.getGatt().writeCharacteristic(request.getCharacteristic());
                        break;
                    case BluetoothGattCharacteristicRequest.TYPE_WRITE_DESCRIPTOR:
                        request.getGatt().writeDescriptor(request.getDescriptor());
                        break;
                    case BluetoothGattCharacteristicRequest.TYPE_NOTIFICATION:
                        // The request gives no access to its enable flag, and every caller asks to
                        // enable, so notifications are always turned on here.
                        request.getGatt().setCharacteristicNotification(request.getCharacteristic(), true);
                        break;
                    default:
                        Log.w(TAG, "Unknown request type " + request.getType());
                }
                sleep(DELAY_BETWEEN_REQUESTS_MS);
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "Queue executor is stopped");
        }
    }
}
