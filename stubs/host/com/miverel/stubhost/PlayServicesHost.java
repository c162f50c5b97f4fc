/*
 * Shadows that route the app's Play services location calls to the GPS provider of LocationManager
 * through dynamic proxies, and report availability from a settable field that the Robolectric
 * reset restores.
 */
package com.miverel.stubhost;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A plain stand-in for the Google Play services host, which this machine lacks: Robolectric shadows
 * of the entry points the app calls (fused location, location settings, availability), backed by
 * Android's LocationManager, so that a location simulated on its GPS provider reaches the app.
 * Only the members the app calls are served; the others throw UnsupportedOperationException.
 */
public class PlayServicesHost {

    @Implements(LocationServices.class)
    public static class LocationServicesShadow {
        private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return (FusedLocationProviderClient) Proxy.newProxyInstance(PlayServicesHost.class.getClassLoader(),
                    new Class<?>[] {FusedLocationProviderClient.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getLastLocation":
                                // Only the GPS provider's last known fix is returned, unlike the
                                // real fused client, which draws on several location sources.
                                return Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                            case "requestLocationUpdates": {
                                LocationRequest request = (LocationRequest) args[0];
                                LocationCallback callback = (LocationCallback) args[1];
                                LocationListener listener = (Location location) ->
                                        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                                listeners.put(callback, listener);
                                // Only the request's interval is used: its priority is ignored and
                                // the minimum distance is fixed at zero.
                                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getIntervalMillis(), 0,
                                        listener, (Looper) args[2]);
                                return Tasks.forResult(null);
                            }
                            case "removeLocationUpdates": {
                                LocationListener listener = listeners.remove(args[0]);
                                if (listener != null) manager.removeUpdates(listener);
                                return Tasks.forResult(null);
                            }
                            default:
                                throw new UnsupportedOperationException(method.getName());
                        }
                    });
        }

        @Implementation
        protected static SettingsClient getSettingsClient(Context context) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return (SettingsClient) Proxy.newProxyInstance(PlayServicesHost.class.getClassLoader(),
                    new Class<?>[] {SettingsClient.class}, (proxy, method, args) -> {
                        if (!method.getName().equals("checkLocationSettings"))
                            throw new UnsupportedOperationException(method.getName());
                        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        if (!gps)
                            return Tasks.forException(new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
                        // The settings states are fixed flags whatever the device, whereas the
                        // real response reflects the actual settings.
                        return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS,
                                new LocationSettingsStates(true, true, false, false, false, false))));
                    });
        }
    }

    @Implements(GoogleApiAvailability.class)
    public static class GoogleApiAvailabilityShadow {
        /** What Play services report: a run sets SERVICE_UPDATING while they are being updated. */
        public static int status = ConnectionResult.SUCCESS;

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // The context is ignored and the field is returned as it is, unlike the real class,
            // which checks the installed Play services.
            return status;
        }

        @Resetter
        public static void reset() {
            status = ConnectionResult.SUCCESS;
        }
    }
}
