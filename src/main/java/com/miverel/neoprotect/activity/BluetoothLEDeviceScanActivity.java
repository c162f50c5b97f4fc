/*
 * Finds nearby Bluetooth LE devices with the legacy startLeScan API and lists those whose names
 * start with known prefixes, each with its own icon. Tapping a listed device stores its address in
 * Preferences as the SOS medallion (names starting "V.ALRT") or as the smartband, whose name is
 * stored as well. onResume asks for Bluetooth to be enabled, builds a fresh list and starts a
 * scan; onPause stops it. scanLeDevice keeps the scan, the floating button and the snackbar in
 * step: the button shows only while idle, and the snackbar only while scanning. A menu action,
 * after confirmation, clears all stored devices.
 */
package com.miverel.neoprotect.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.miverel.neoprotect.R;
import com.miverel.neoprotect.app.Preferences;
import com.miverel.neoprotect.model.ScannedDevice;
import com.miverel.neoprotect.util.ScannedDeviceAdapter;

import java.util.ArrayList;

public class BluetoothLEDeviceScanActivity extends AppCompatActivity {

    /**
     * Request code for the enable-Bluetooth dialog, checked in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    // Stops scanning after 10 seconds
    private static final long SCAN_PERIOD = 10_000;

    private BluetoothAdapter mBluetoothAdapter;
    private Handler mHandler;
    private ScannedDeviceAdapter mScannedDeviceAdapter;
    private FloatingActionButton fab;
    private Snackbar snackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ble_scan);

        // Created in onCreate on the main thread, so the delayed stop posted by scanLeDevice runs
        // there too, where it can touch the button and snackbar.
        mHandler = new Handler();

        // Use this to check Bluetooth LE is supported on the device
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, getResources().getString(R.string.ble_not_supported) + " !", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Initialize Bluetooth
        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, getResources().getString(R.string.bt_not_supported) + " !", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Clears the list before rescanning so that devices no longer in range disappear.
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(v -> {
            mScannedDeviceAdapter.clear();
            scanLeDevice(true);
        });

        // Indefinite, so it stays up for the whole scan; its Stop action ends the scan early.
        snackbar = Snackbar.make(findViewById(R.id.layout), getResources().getString(R.string.search_bt_devices) + " ...", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(getResources().getString(R.string.stop), view -> scanLeDevice(false));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ble_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the delete item opens a dialog; every item still returns true.
        if (item.getItemId() == R.id.action_delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.removing_bt_devices) + " ?");
            builder.setCancelable(true);
            builder.setPositiveButton(getResources().getString(R.string.delete),
                    (dialog, which) -> {
                        // Empty strings mean no device is stored, for the medallion and the
                        // smartband alike.
                        Preferences.setMedallionSos(BluetoothLEDeviceScanActivity.this, "");
                        Preferences.setSmartbandSos(BluetoothLEDeviceScanActivity.this, "");
                        Preferences.setNameSmartbandSos(BluetoothLEDeviceScanActivity.this, "");

                        Toast.makeText(this, getResources().getString(R.string.remove_bt_devices), Toast.LENGTH_SHORT).show();

                        dialog.cancel();
                    });

            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    (dialog, which) -> dialog.cancel());

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ensures Bluetooth is enabled on the device
        // If Bluetooth is not currently enabled, launches a dialog requesting user permission to enable Bluetooth
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        ListView listView = findViewById(R.id.lv_scanning_devices);
        if (listView != null) {
            // A new adapter on each resume, so the list starts empty every time the screen
            // returns.
            mScannedDeviceAdapter = new ScannedDeviceAdapter(BluetoothLEDeviceScanActivity.this, R.layout.item_menu, new ArrayList<>());
            listView.setAdapter(mScannedDeviceAdapter);
            mScannedDeviceAdapter.clear();
            listView.setOnItemClickListener((parent, view, position, id) -> {
                ScannedDevice scannedDevice = mScannedDeviceAdapter.getItem(position);
                if (scannedDevice != null) {
                    BluetoothDevice device = mScannedDeviceAdapter.getScannedDevice(position).getDevice();
                    if (device == null) {
                        return;
                    }

                    // The list accepts any name starting "SWR12", but a tap stores a smartband
                    // only for the exact name "SWR12". A device named "SWR12X" is listed but gets
                    // the unknown-type toast.
                    if (device.getName().startsWith("V.ALRT")) {
                        // Any stored medallion is cleared first and then replaced by the tapped
                        // device's address.
                        if (!Preferences.getMedallionSos(this).isEmpty()) {
                            Preferences.setMedallionSos(BluetoothLEDeviceScanActivity.this, "");
                        }

                        Preferences.setMedallionSos(BluetoothLEDeviceScanActivity.this, device.getAddress());
                    }
                    else if (device.getName().equals("SWR12") || device.getName().startsWith("Polar OH1") || device.getName().startsWith("Polar Sense")) {
                        // The smartband's name is stored along with its address.
                        Preferences.setNameSmartbandSos(BluetoothLEDeviceScanActivity.this, device.getName());
                        Preferences.setSmartbandSos(BluetoothLEDeviceScanActivity.this, device.getAddress());
                    }
                    else {
                        Toast.makeText(this, getResources().getString(R.string.unknown_device_type), Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Starts a scan on every resume, after the list has been reset.
            scanLeDevice(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User chose not to enable Bluetooth
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            finish();
            return;
        }

        // Other results, and a successful enable, take the normal path.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();

        scanLeDevice(false);
    }

    /**
     * Unnamed devices and names matching no prefix are dropped; for each match the adapter is
     * updated and refreshed. The work is posted to the UI thread because the list adapter is
     * touched.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            runOnUiThread(() -> {
                if (!TextUtils.isEmpty(device.getName())) {
                    if (device.getName().startsWith("V.ALRT")) {
                        mScannedDeviceAdapter.update(device, R.drawable.valrt, rssi, scanRecord);
                        mScannedDeviceAdapter.notifyDataSetChanged();
                    }
                    else if (device.getName().startsWith("SWR12")) {
                        mScannedDeviceAdapter.update(device, R.drawable.smartband2, rssi, scanRecord);
                        mScannedDeviceAdapter.notifyDataSetChanged();
                    }
                    else if (device.getName().startsWith("Polar OH1") || device.getName().startsWith("Polar Sense")) {
                        mScannedDeviceAdapter.update(device, R.drawable.polar_oh1, rssi, scanRecord);
                        mScannedDeviceAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    /**
     * With true it posts a stop after SCAN_PERIOD, starts scanning and swaps the button for the
     * snackbar. With false it cancels any pending stop, ends the scan and swaps them back. A fab
     * tap at 0 s stops the scan by itself at 10 s.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(() -> {
                scanLeDevice(false);
            }, SCAN_PERIOD);

            mBluetoothAdapter.startLeScan(mLeScanCallback);
            fab.hide();
            snackbar.show();
        } else {
            // A pending stop would otherwise end the next scan early.
            mHandler.removeCallbacksAndMessages(null);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            fab.show();
            snackbar.dismiss();
        }
        // Asks for the options menu to be rebuilt after each start or stop.
        invalidateOptionsMenu();
    }
}
