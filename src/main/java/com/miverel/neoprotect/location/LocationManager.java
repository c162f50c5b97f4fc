/*
 * Wraps the fused location provider: starting it seeds the shared CurrentLocation from the last
 * cached fix, then requests periodic high-accuracy updates that overwrite CurrentLocation and are
 * forwarded to registered listeners. While running, two broadcast receivers and a 30-second timer
 * watch for location providers being toggled, for the Play services package being replaced, and
 * for Play services staying unavailable, and each reports through the same listener list. A
 * package replacement starts a second timer that re-requests updates with the stored request and
 * callback once Play services answers again. Calls must be paired, because stopLocationUpdates
 * unregisters exactly what the last successful start registered, using the same context.
 */
package com.miverel.neoprotect.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.CountDownTimer;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class LocationManager {

    private static final String TAG = LocationManager.class.getSimpleName();

    /**
     * The interval in seconds used by the running request, compared on the next start to decide
     * whether a restart is needed.
     */
    private int intervalInS;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    private LocationProviderReceiver locationProviderReceiver;
    private GmsPackageReplacedReceiver gmsPackageReplacedReceiver;

    /**
     * True only between a start that got past the permission check and the next stop.
     */
    private boolean isRunning = false;

    /**
     * Used as its own lock by every add, remove and notification loop, so listeners may be added
     * from other threads while callbacks iterate it.
     */
    private final List<ILocationListener> listeners = new ArrayList<>();
    private CountDownTimer timerCheckPlayServices;
    private CountDownTimer timerRestartLocationUpdates;
    /**
     * Counts consecutive failed Play services checks; it is reset only by a successful check, not
     * by start or stop, so a count carries over a restart.
     */
    private int cntCheckPlayServicesNotAvailable;

    public final void addListener(ILocationListener pListener) {
        synchronized (listeners) {
            listeners.add(pListener);
        }
    }

    public final void removeListener(ILocationListener pListener) {
        synchronized (listeners) {
            listeners.remove(pListener);
        }
    }

    @SuppressLint("MissingPermission")
    public boolean startLocationUpdates(final Context context, int intervalInS) {

        // A zero or negative interval is refused before any state changes.
        if (intervalInS <= 0) return false;
        // Same interval while running is a no-op that reports success; a different interval tears
        // everything down first, so at most one set of receivers and timers is ever registered.
        if (isRunning) {
            if (this.intervalInS != intervalInS) this.stopLocationUpdates(context);
            else return true;
        }
        Log.d(TAG, "Start location updates with update interval=" + intervalInS + "s");
        // Stored before the permission check, so a refused start still remembers the requested
        // interval even though updates are stopped.
        this.intervalInS = intervalInS;

        // Either fine or coarse permission is enough; with neither, false is returned and nothing
        // is registered.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // get last cached location
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        Task<Location> locationTask = fusedLocationClient.getLastLocation();
        // then set the current location
        locationTask.addOnSuccessListener(location -> {
            // The cached fix can be null when the device has no last location, in which case
            // CurrentLocation keeps its restored values.
            if (location != null) {
                CurrentLocation.getInstance().set(location);
            }
        });

        // set the location request parameters
        locationRequest = LocationRequest.create();
        // The request takes milliseconds, so an interval of 30 s becomes 30000 ms.
        locationRequest.setInterval(intervalInS * 1000L);
        // Lets the provider deliver fixes as often as once per second when they are available
        // sooner than the requested interval.
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // events when new locations are detected
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Called when new locations are detected
                Log.d(TAG, "new location is detected");
                // Every non-null fix in the batch is written in order, so the last one in the
                // result is what CurrentLocation and preferences hold afterwards.
                for (Location location : locationResult.getLocations()) {
                    if (location != null) {
                        // update the current location
                        CurrentLocation.getInstance().set(location);
                    }
                }
                // Listeners are notified only after CurrentLocation is updated, and this loop has
                // no null check, so they receive every entry of the batch.
                for (Location location : locationResult.getLocations()) {
                    // notify each listener
                    synchronized (listeners) {
                        // Callbacks run while the list is locked and being iterated, so a callback
                        // must not add or remove listeners on the same list.
                        for (LocationManager.ILocationListener listener : listeners) {
                            listener.onLocationUpdated(location);
                        }
                    }
                }
            }
        };

        // start requesting for location updates
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());

        // monitor the enabling of location providers
        locationProviderReceiver = new LocationProviderReceiver();
        // Fires whenever a provider is enabled or disabled; LocationProviderReceiver then checks
        // the combined state rather than which provider changed.
        context.registerReceiver(locationProviderReceiver, new IntentFilter(android.location.LocationManager.PROVIDERS_CHANGED_ACTION));

        // monitor the update of the google mobile services package
        gmsPackageReplacedReceiver = new GmsPackageReplacedReceiver();
        // The package data scheme is required for package broadcasts to match; the receiver itself
        // filters for the Play services package.
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        context.registerReceiver(gmsPackageReplacedReceiver, filter);

        // to detect that the play services is available
        timerCheckPlayServices = new CountDownTimer(Long.MAX_VALUE, 30000) {
            // A CountDownTimer delivers a tick as soon as it starts, then every 30 s, and the
            // Long.MAX_VALUE duration keeps it ticking until cancelled.
            public void onTick(long millisUntilFinished) {
                if (!isPlayServicesAvailable(context)) {
                    Log.d(TAG, "Play services are not working !");
                    cntCheckPlayServicesNotAvailable++;
                    // Equality rather than a threshold means listeners hear of the outage once, on
                    // the fifth consecutive failed check, and again only after a success resets
                    // the count.
                    if (cntCheckPlayServicesNotAvailable == 5) {
                        synchronized (listeners) {
                            for (LocationManager.ILocationListener listener : listeners) {
                                listener.onPlayServicesNotWorking();
                            }
                        }
                    }
                } else {
                    cntCheckPlayServicesNotAvailable = 0;
                }
            }
            public void onFinish() {
            }
        }.start();

        // Reached only after everything above is registered, so isRunning true means
        // stopLocationUpdates has something to release.
        isRunning = true;
        return true;
    }

    /**
     * Receivers and the timers are released only if present and then nulled, so a second call never
     * unregisters them twice.
     */
    public void stopLocationUpdates(Context context) {
        Log.d(TAG, "Stop location updates");

        // The client reference is kept, so the removal uses whichever callback the last start
        // created.
        if (fusedLocationClient != null) fusedLocationClient.removeLocationUpdates(locationCallback);
        if (locationProviderReceiver != null) {
            context.unregisterReceiver(locationProviderReceiver);
            locationProviderReceiver = null;
        }
        if (gmsPackageReplacedReceiver != null) {
            context.unregisterReceiver(gmsPackageReplacedReceiver);
            gmsPackageReplacedReceiver = null;
        }
        if (timerCheckPlayServices != null) {
            timerCheckPlayServices.cancel();
            timerCheckPlayServices = null;
        }
        if (timerRestartLocationUpdates != null) {
            timerRestartLocationUpdates.cancel();
            timerRestartLocationUpdates = null;
        }

        isRunning = false;
    }

    public boolean isLocationEnabled(Context context) {
        // The system LocationManager is named in full to avoid a clash with this class.
        android.location.LocationManager locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // for getting the gps status
        try {
            // Each provider is queried in its own try block so that an exception from one counts
            // as that provider being off without hiding the other.
            gps_enabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) { }

        // for getting the network status
        try {
            network_enabled = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) { }

        // Location counts as enabled when at least one of GPS or network is on.
        return (gps_enabled || network_enabled);
    }

    private boolean isPlayServicesAvailable(Context context) {
        return (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS);
    }

    /**
     * The provider callbacks come from the broadcast receiver, onLocationUpdated from the fused
     * provider callback, and onPlayServicesNotWorking from the 30-second timer.
     */
    public interface ILocationListener {
        void onLocationProvidersEnabled();
        void onLocationProvidersDisabled();
        void onLocationUpdated(Location location);
        void onPlayServicesNotWorking();
    }

    private class LocationProviderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reports the combined state at the time of the broadcast, so listeners may get the
            // same notification twice in a row.
            if (isLocationEnabled(context)) {
                Log.d(TAG, "location is enabled");
                synchronized (listeners) {
                    for (LocationManager.ILocationListener listener : listeners) {
                        listener.onLocationProvidersEnabled();
                    }
                }
            }
            else {
                Log.d(TAG, "location is disabled");
                synchronized (listeners) {
                    for (LocationManager.ILocationListener listener : listeners) {
                        listener.onLocationProvidersDisabled();
                    }
                }
            }
        }
    }

    /**
     * Also reacts to replacements of other packages, which are ignored by the data check below.
     */
    private class GmsPackageReplacedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches the package URI as text, so any replaced package whose name contains the
            // Play services package name qualifies.
            if ((intent.getData() != null) && intent.getData().toString().contains("com.google.android.gms")) {
                // to detect that the play services is available
                if (timerRestartLocationUpdates != null)
                    timerRestartLocationUpdates.cancel();
                // Any earlier restart timer is cancelled first so that only one polls at a time;
                // polling runs every 5 s, starting at once, until Play services answers.
                timerRestartLocationUpdates = new CountDownTimer(Long.MAX_VALUE, 5000) {
                    public void onTick(long millisUntilFinished) {
                        // The timer cancels itself on the first success, so updates are
                        // re-requested once per replacement, using the request and callback of the
                        // current run.
                        if (isPlayServicesAvailable(context)) {
                            this.cancel();
                            Log.d(TAG, "Restart location updates");
                            // restart location updates
                            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                        } else {
                            Log.d(TAG, "Play services are not working !");
                        }
                    }
                    public void onFinish() {
                    }
                }.start();
            }
        }
    }
}
