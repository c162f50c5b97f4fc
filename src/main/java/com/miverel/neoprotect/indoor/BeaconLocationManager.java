package com.miverel.neoprotect.indoor;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class to detect BLE beacon iBeacon and advertising (according to settings) and to update beacons list view
 * periodically.
 *
 */
public class BeaconLocationManager implements BeaconDetector.IBeaconListener {

    /**
     * One logging tag shared by every message of this class.
     */
    private static final String TAG = BeaconLocationManager.class.getSimpleName();

    /**
     * Tick of the monitoring thread. Beacon timeouts are counted in these ticks, not in
     * milliseconds.
     */
    private static final int PERIOD_UPDATE_BEACONS_THREAD_MS = 500;

    private boolean isRunning = false;
    private Thread monitoringThread;

    private List<Beacon> beacons;
    private BeaconDetector beaconDetector;
    private CountDownTimer initTimer;
    private BeaconSettings settings;
    /**
     * Guards the beacons list, which the detector callbacks and the monitoring thread both change.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Listener list is guarded by its own monitor, separate from the beacons lock.
     */
    private final List<IBeaconLocationListener> listeners = new ArrayList<>();
    private final Context context;

    public interface IBeaconLocationListener {

        /**
         * Called when the current iBeacon is updated
         *
         * @param uuidMax iBeacon UUID.
         * @param batteryLevel Battery level.
         */
        void onLocationUpdated(String uuidMax, int batteryLevel);

        /**
         * Called when no iBeacon has been received for a certain period.
         */
        void onNoBeaconDetected();

        /**
         * Called when battery level change is detected for the electedBeacon.
         *
         * @param uuidMax iBeacon UUID of electedBeacon.
         * @param batteryLevel Battery level.
         */
        void onBatteryLevelUpdated(String uuidMax, int batteryLevel);
    }

    /**
     * BeaconLocationManager constructor.
     */
    public BeaconLocationManager(Context context) {
        this.context = context;
    }

    /**
     * Convert the timeout into a number of monitoring periods.
     *
     * @return timeout in monitoring periods
     */
    private int getBeaconTimeout() {
        // Integer division: a 3000 ms timeout gives 6 ticks, and anything below 500 ms gives 0, so
        // such a beacon is dropped on the next tick.
        return settings.getTimeout() / PERIOD_UPDATE_BEACONS_THREAD_MS;
    }

    /**
     * Add a new listener.
     *
     * @param listener The listener to add.
     */
    public final void addListener(IBeaconLocationListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Remove a listener.
     *
     * @param listener The listener to remove.
     */
    public final void removeListener(IBeaconLocationListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Start the iBeacon monitoring by entering settings.
     *
     * @param scanPeriod     Duration to detect iBeacon in ms.
     * @param rssiThreshold  Minimum signal strength to consider an iBeacon valid (must be negative if is different from "0")
     * @param averagedSample Number of last RSSI samples stacked on which the average will be calculated.
     * @param timeout        Maximum time that an iBeacon is kept in cache after its last detection (in ms).
     */
    public boolean start(int scanPeriod, int rssiThreshold, int averagedSample, int timeout) {

        BeaconSettings settings = new BeaconSettings(scanPeriod, rssiThreshold, averagedSample, timeout);

        // check params validity
        if (!settings.areValid())
            return false;

        // A running manager with equal settings is left as it is. Different settings cause a full
        // stop and restart with a new list and thread.
        if (isRunning) {

            if (settings.equals(this.settings))
                return true;
            else
                stop();
        }

        // save settings
        this.settings = settings;

        // initialize variables
        beacons = new ArrayList<>();
        // Set before the thread starts, because its loop exits as soon as it reads false.
        isRunning = true;

        // start monitoring thread that manage list of available beacons
        monitoringThread = new Thread(runnableMonitoring);
        monitoringThread.start();

        // start iBeacon detector
        if (beaconDetector == null)
            beaconDetector = BeaconDetector.create(context, this, scanPeriod);
        // stop() clears the detector, so after a stop a new one is built and takes the new
        // scanPeriod. Otherwise the existing one is reused.
        beaconDetector.start();

        // always warned if no Beacon is detected during first 10s
        initTimer = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Log.d(TAG, "Init timer before detection of no beacon has expired");
                synchronized (listeners) {
                    for (IBeaconLocationListener listener : listeners) {
                        listener.onNoBeaconDetected();
                    }
                }
            }
        }.start();

        Log.d(TAG, "Start location by beacons");

        return true;
    }


    /**
     * Stop the beacon monitoring.
     */
    public boolean stop() {

        Log.d(TAG, "Stop location by beacons");

        // Cleared first so the monitoring loop ends even if it misses the interrupt.
        isRunning = false;

        // Read once: the monitoring thread may clear the field meanwhile.
        CountDownTimer timer = initTimer;
        if (timer != null) {
            timer.cancel();
            initTimer = null;
        }

        // stop monitoring thread
        if (monitoringThread != null)
            monitoringThread.interrupt();

        // stop iBeacon detector
        if (beaconDetector != null) {
            beaconDetector.stop();
            beaconDetector = null;
        }

        return true;
    }

    /**
     * Thread for monitoring presence of all iBeacon's already detected. This allows to update the list of beacons
     * or to remove an iBeacon when it has timed out.
     */
    private final Runnable runnableMonitoring = new Runnable() {

        @Override
        public void run() {
            final Handler handler = new Handler(Looper.getMainLooper());

            // One pass per 500 ms: age every beacon, drop expired ones, then re-elect the top
            // beacon.
            while (isRunning) {

                Log.d(TAG, "Update list of beacons views");

                try {
                    Thread.sleep(PERIOD_UPDATE_BEACONS_THREAD_MS);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set and ends the thread, which is how stop() ends
                    // it.
                    Thread.currentThread().interrupt();
                    Log.d(TAG, "Monitoring thread was interrupted");
                    return;
                }

                lock.lock();

                // Taken before expiry so "no beacon" is reported once, on the change from some
                // beacons to none, not on every empty pass.
                boolean wasEmpty = beacons.isEmpty();

                // Update timeout value
                Iterator<Beacon> iterator = beacons.iterator();
                while (iterator.hasNext()) {
                    Beacon beacon = iterator.next();
                    // A beacon with 0 ticks left is removed. Positive counts go down by one, and
                    // negative counts are neither decremented nor removed.
                    if (beacon.getTimeout() == 0)
                        iterator.remove();
                    else if (beacon.getTimeout() > 0)
                        beacon.setTimeout(beacon.getTimeout() - 1);
                }

                if (beacons.isEmpty() && !wasEmpty) {
                    // There is no more beacon detected
                    handler.post(new Runnable() {
                        public void run() {
                            synchronized (listeners) {
                                for (IBeaconLocationListener listener : listeners) {
                                    listener.onNoBeaconDetected();
                                }
                            }
                        }
                    });
                } else {
                    if (!beacons.isEmpty()) {
                        CountDownTimer timer = initTimer;
                        if (timer != null) {
                            timer.cancel();
                            initTimer = null;
                        }
                    }

                    // Sort list in descending order
                    Collections.sort(beacons);
                    // Descending by Beacon's natural order, so index 0 is the candidate for
                    // election.
                    Collections.reverse(beacons);

                    // Take the first beacon if it is not already elected
                    String uuidMax = "";
                    int batteryLevel = -1;
                    try {
                        // With an empty list this throws and is caught, so nothing is reported.
                        Beacon beacon = beacons.get(0);
                        // Only a change of the top beacon is reported. While the same beacon stays
                        // first, uuidMax stays empty and no callback is made.
                        if (!beacon.isElected()) {
                            uuidMax = beacon.getUuid();
                            batteryLevel = beacon.getBatteryLevel();
                            // Reset all elected flags
                            for (Beacon b : beacons) {
                                b.setElected(false);
                            }
                            // Set the new elected beacon
                            beacons.get(0).setElected(true);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }

                    if (!uuidMax.isEmpty()) {
                        // Call the listener to report the new location of the device
                        final String finalUuidMax = uuidMax;
                        final int finalBatteryLevel = batteryLevel;
                        handler.post(new Runnable() {
                            public void run() {
                                synchronized (listeners) {
                                    for (IBeaconLocationListener listener : listeners) {
                                        listener.onLocationUpdated(finalUuidMax, finalBatteryLevel);
                                    }
                                }
                            }
                        });
                    }
                }

                lock.unlock();
            }
        }
    };


    @Override
    public void onIBeaconPacketReceived(String mac, String uuid, int major, int minor, int power, int rssi) {

        Log.d(TAG, "iBeacon frame detected : "
                + "mac=" + mac
                + " uuid=" + uuid
                + " major=" + major
                + " minor=" + minor
                + " power=" + power
                + " rssi=" + rssi);

        // Check UUID
        if (!uuid.matches("NEOSAFE-[0-9A-Z]{8}"))
            return;

        // Check rssi filter
        if (!(settings.getRssiThreshold() == 0 || rssi >= settings.getRssiThreshold()))
            return;

        lock.lock();

        int indexBeacon;

        // Build the UUID from major and minor for the generic beacon UUID
        if (uuid.equals("MIVEREL-02017160") && (major != 0 || minor != 0))
            uuid = "MIVEREL-0" + String.format(Locale.US, "%03d%04d", major, minor);

        // Create a beacon to search for it in the list
        Beacon beacon = new Beacon(mac, uuid, major, minor, settings.getRssiAverage());

        // Find the beacon already in the list
        indexBeacon = beacons.indexOf(beacon);

        // A new or known beacon gets its timeout reset to the full tick count on every accepted
        // frame.
        if (indexBeacon == -1) {
            // Beacon is not already in the list, add it
            // Update rssi
            beacon.setRssi(rssi);
            // update calibrated power for rssi at 1m
            beacon.setRssiCalibratedAt1m(power);
            // Update timeout value
            beacon.setTimeout(getBeaconTimeout());
            beacons.add(beacon);
        } else {
            // Update rssi
            beacons.get(indexBeacon).setRssi(rssi);
            // update calibrated power for rssi at 1m
            beacons.get(indexBeacon).setRssiCalibratedAt1m(power);
            // Update timeout value
            beacons.get(indexBeacon).setTimeout(getBeaconTimeout());
        }

        // Called while the lock is still held, so the list cannot change while it is logged.
        logBeacons();

        lock.unlock();
    }


    @Override
    public void onAdvertisingPacketReceived(String mac, int model, int serial, int battery) {

        Log.d(TAG, "Advertising frame detected : "
                + "mac=" + mac
                + " model=" + model
                + " serial=" + serial
                + " battery=" + battery);

        String uuid = "";

        // The probe carries only the MAC, so battery frames update only beacons already added
        // through iBeacon frames.
        lock.lock();

        // Create a beacon to search for it in the list
        Beacon beacon = new Beacon(mac);

        // Find the beacon already in the list
        int indexBeacon = beacons.indexOf(beacon);

        // Listeners are called only when the level differs from the stored one.
        if (indexBeacon != -1) {
            // Beacon is already in the list
            if (beacons.get(indexBeacon).getBatteryLevel() != battery) {
                // Battery changed
                beacons.get(indexBeacon).setBatteryLevel(battery);
                uuid = beacons.get(indexBeacon).getUuid();
            }
        }

        lock.unlock();

        // Called after the lock is released, on the caller's thread, not posted to the main
        // thread.
        if (!uuid.isEmpty()) {
            // Call the listener to report the new battery level of the device
            synchronized (listeners) {
                for (IBeaconLocationListener listener : listeners) {
                    listener.onBatteryLevelUpdated(uuid, battery);
                }
            }
        }
    }

    /**
     * Log for debug the beacons list.
     */
    private void logBeacons() {

        Log.d(TAG, "List of beacons in view :" + beacons.size() + "\r\n");

        for (Beacon beacon : beacons)
            Log.d(TAG, "UUID:" + beacon.getUuid() + " rssi=" + beacon.getRssi() + " elected:" + beacon.isElected() + "\r\n");
    }
}
