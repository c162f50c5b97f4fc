/*
 * Tracks the Wi-Fi access point with the strongest signal whose SSID passes optional
 * comma-separated filters, and tells registered listeners when that BSSID changes or when Wi-Fi is
 * switched on or off. start registers one receiver for Wi-Fi state and scan-result broadcasts and
 * asks for a first scan. Each scan-results broadcast picks the strongest access point and restarts
 * a countdown whose expiry requests the next scan, so scanning repeats every scanInterval seconds
 * while Wi-Fi stays on. Turning Wi-Fi off cancels the countdown, and turning it on requests a new
 * scan, which restarts the cycle.
 */
package com.miverel.neoprotect.indoor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This class detects the strongest wifi access point (according to settings) and reports its BSSID
 * periodically.
 */
public class WifiDetector {

    public interface IWifiListener {

        void onWifiEnabled();

        void onWifiDisabled();

        /**
         * Called when a new bssid is detected
         *
         * @param bssid BSSID of the detected access point.
         */
        void onWifiDetected(String bssid);
    }

    private static final String TAG = WifiDetector.class.getSimpleName();

    /**
     * Set only after start finishes its setup; while it is true, a start with equal settings does
     * nothing and a start with different settings first calls stop.
     */
    private boolean isRunning = false;

    /**
     * Obtained in start and then used by the receiver and the countdown, so start must run before
     * either of them.
     */
    private WifiManager wm;
    private CountDownTimer timer;
    protected WifiSettings settings;
    private final List<IWifiListener> listeners = new ArrayList<>();
    /**
     * Non-null only while registered; stop sets it to null so a second stop does not unregister it
     * again.
     */
    private WifiReceiver wifiReceiver;
    private Context context;

    /**
     * The last BSSID reported to listeners; start resets it to empty so the first result after a
     * restart is reported even if the access point has not changed.
     */
    private String bssid = "";
    private boolean wifi = false;

    /**
     * WifiDetector constructor.
     */
    public WifiDetector(Context context) {
        this.context = context;
    }

    /**
     * Add a new listener.
     *
     * @param listener The listener to add.
     */
    public final void addListener(IWifiListener listener) {
        // Adding and removing lock the same list that the notification loops lock, so a change
        // cannot interleave with a notification pass.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Remove a listener.
     *
     * @param listener The listener to remove.
     */
    public final void removeListener(IWifiListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Return the wifi availability.
     *
     * @return The wifi status.
     */
    public boolean isWifi() {
        return wifi;
    }

    /**
     * Start the Wifi monitoring by entering settings.
     *
     * @param scanInterval Scan interval in s
     * @param filters      SSID filters separated by commas
     */
    public boolean start(int scanInterval, String filters) {

        // Validation only requires a positive scan interval, and invalid settings return false
        // before any state is touched.
        WifiSettings settings = new WifiSettings(scanInterval, filters);

        // check params validity
        if (!settings.areValid())
            return false;

        if (isRunning) {

            if (settings.equals(this.settings))
                return true;
            else
                stop();
        }

        Log.i(TAG, "Start location by WIFI (scan every " + scanInterval + "s)");

        // save settings
        this.settings = settings;

        // initialize variables
        bssid = "";

        // get wifi manager
        wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Register wifi intents
        wifiReceiver = new WifiReceiver();
        // One receiver serves both actions: state changes drive the enable and disable handling,
        // and scan results drive the selection and the next countdown.
        IntentFilter intentWifiFilter = new IntentFilter();
        intentWifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentWifiFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        context.registerReceiver(wifiReceiver, intentWifiFilter);

        // If Wifi is disabled
        if (!wm.isWifiEnabled()) {
            wifi = false;
            // Before Android 10 the detector turns Wi-Fi on itself, and the resulting enabled
            // broadcast starts the first scan; from Android 10 on, apps cannot toggle Wi-Fi, so
            // listeners are only told that it is off.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                setWifiEnabled();
            else
                synchronized (listeners) {
                    for (IWifiListener listener : listeners) {
                        listener.onWifiDisabled();
                    }
                }
        } else {
            wifi = true;
            // The results of this scan arrive as a broadcast, and that broadcast starts the
            // periodic countdown.
            wm.startScan();
        }

        isRunning = true;

        return true;
    }


    /**
     * Stop the wifi monitoring.
     */
    public boolean stop() {

        Log.i(TAG, "Stop location by WIFI");

        if (wifiReceiver != null) {
            context.unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }

        if (timer != null)
            timer.cancel();

        isRunning = false;

        return true;
    }

    /**
     * Broadcast receiver for wifi events.
     */
    private class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case WifiManager.WIFI_STATE_CHANGED_ACTION:
                        // If the extra is missing, the default 0 matches neither of the handled
                        // states, so nothing happens.
                        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                            wifi = true;
                            synchronized (listeners) {
                                for (IWifiListener listener : listeners) {
                                    listener.onWifiEnabled();
                                }
                            }
                            // Requesting a scan here restarts the periodic cycle that stopped when
                            // Wi-Fi went off.
                            wm.startScan();
                        } else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                            wifi = false;
                            // Stop timer during wifi is disabled
                            if (timer != null)
                                timer.cancel();
                            synchronized (listeners) {
                                for (IWifiListener listener : listeners) {
                                    listener.onWifiDisabled();
                                }
                            }
                        }
                        break;
                    case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                        List<ScanResult> scanResults = wm.getScanResults();
                        String strongestBssid = "";
                        // This floor sits below the levels that scans report, so the first result
                        // that qualifies becomes the candidate.
                        int strongestRssi = -1000;
                        Log.i(TAG, "Wifi scan results :");
                        for (ScanResult result : scanResults) {

                            Log.i(TAG, result.SSID + " " + result.BSSID + " " + result.level);

                            // Ignore BSSID with all zero
                            if (result.BSSID.equals("00:00:00:00:00:00"))
                                continue;

                            // Ignore results without signal level
                            if (result.level == 0)
                                continue;

                            // The filter is only checked for results stronger than the current
                            // best, so a weaker matching network never replaces a stronger one
                            // already chosen; an empty filter string accepts every SSID, while a
                            // non-empty one skips results with an empty SSID.
                            if (result.level > strongestRssi) { // keep the strongest access point
                                String ssid = settings.getFilters();
                                if (ssid.equals("")) { // no filtering for SSID because no filter was entered
                                    strongestBssid = result.BSSID;
                                    strongestRssi = result.level;
                                } else if (!result.SSID.equals("")) { // SSID  available to filter
                                    // Check each comma separated filter against the SSID
                                    while (!ssid.equals("")) {
                                        // Each pass splits one token off the front of the filter
                                        // list, and the result is accepted if its SSID contains
                                        // that token; a match ends the loop. With filters
                                        // home,office and SSID office-2, home fails and then
                                        // office matches.
                                        int index = ssid.indexOf(',');
                                        String nextSsid = "";
                                        if (index != -1) {
                                            String firstSsid = ssid.substring(0, index);
                                            nextSsid = ssid.substring(index + 1);
                                            ssid = firstSsid;
                                        }
                                        if (result.SSID.contains(ssid)) {
                                            strongestBssid = result.BSSID;
                                            strongestRssi = result.level;
                                            nextSsid = "";
                                        }
                                        ssid = nextSsid;
                                    }
                                }
                            }
                        }

                        // Listeners only hear of a change; when no result qualifies, the previous
                        // BSSID stays and nothing is reported.
                        if (!strongestBssid.equals(bssid) && !strongestBssid.equals("")) {
                            bssid = strongestBssid;
                            synchronized (listeners) {
                                for (IWifiListener listener : listeners) {
                                    listener.onWifiDetected(bssid);
                                }
                            }
                        }

                        // Runs after every scan-results broadcast, whoever requested the scan; an
                        // interval of 30 s gives a 30000 ms countdown.
                        startTimer(settings.getScanInterval() * 1000);
                        break;
                    default:
                }
            }
        }
    }

    /**
     * Timer to trigger the wifi scanner.
     *
     * @param milliseconds Timer duration.
     */
    private void startTimer(int milliseconds) {

        // Cancelling first keeps at most one countdown pending.
        if (timer != null) {
            timer.cancel();
        }

        // Ticks are ignored and only the finish matters: its scan produces the results broadcast
        // that starts the next countdown.
        timer = new CountDownTimer(milliseconds, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Log.i(TAG, "Timeout for WIFI is elapsed");
                wm.startScan();
            }
        }.start();
    }

    /**
     * Enable Wifi if was off.
     */
    private void setWifiEnabled() {
        // Enable wifi
        if (wm != null)
            wm.setWifiEnabled(true);
    }
}
