/*
 * Shows Bluetooth devices found by a scan as list rows, one row per device address. Scan results
 * go through update, which either refreshes a known row's RSSI or appends a new ScannedDevice to
 * the list given at construction, then tells the list view to redraw. getView fills each row from
 * that list with its image, name and address, and getScannedDevice reads the same list by
 * position.
 */
package com.miverel.neoprotect.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miverel.neoprotect.R;
import com.miverel.neoprotect.model.ScannedDevice;

import java.util.List;

public class ScannedDeviceAdapter extends ArrayAdapter<ScannedDevice> {

    private final LayoutInflater inflater;
    private final int resId;
    /**
     * The list passed to the constructor; update appends to it, and getView and getScannedDevice
     * read from it.
     */
    private final List<ScannedDevice> list;

    public ScannedDeviceAdapter(Context context, int resId, List<ScannedDevice> list) {
        super(context, resId, list);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resId = resId;
        this.list = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScannedDevice item = getItem(position);
        // A row handed back for reuse is refilled as it is; a new one is inflated without
        // attaching, since the list view adds it to the parent itself.
        if (convertView == null) {
            convertView = inflater.inflate(resId, parent, false);
        }
        ImageView image = convertView.findViewById(R.id.image);
        TextView title = convertView.findViewById(R.id.title);
        TextView descriptor = convertView.findViewById(R.id.descriptor);
        // The stored RSSI is not shown here; each row shows only the image, name and address.
        image.setImageResource(item.getImage());
        title.setText(item.getName());
        descriptor.setText(item.getAddress());
        return convertView;
    }

    /**
     * Reads the same list that getView draws from, so a position from a click on a row maps to
     * that row's device.
     */
    public ScannedDevice getScannedDevice(int position) {
        return list.get(position);
    }

    /**
     * Rows are keyed by device address. A known address only gets its RSSI refreshed, so the image
     * given at the first sighting is kept.
     */
    public void update(BluetoothDevice device, int image, int rssi, byte[] scanRecord) {

        // Scan results with no device or no address are dropped, since the address is the row key.
        if ((device == null) || (device.getAddress() == null)) {
            return;
        }

        boolean found = false;

        // Example: address A is seen at -60 and then at -72. The first call appends a row, and the
        // second finds A here and only sets its RSSI to -72.
        for (ScannedDevice scannedDevice : list) {
            if (device.getAddress().equals(scannedDevice.getDevice().getAddress())) {
                found = true;
                scannedDevice.setRssi(rssi);
                break;
            }
        }

        if (!found) {
            list.add(new ScannedDevice(device, image, rssi));
        }

        // Runs for both a new row and an RSSI refresh, so the list view always redraws after a
        // valid result.
        notifyDataSetChanged();

    }

}
