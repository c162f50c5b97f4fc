/*
 * Keeps one process-wide Location that is seeded from saved preferences on first use and persists
 * its latitude, longitude and time again on every update, so the last known fix survives a
 * restart. Only those three values are restored, so a fresh instance keeps Location's zero
 * altitude, speed and bearing.
 */
package com.miverel.neoprotect.location;

import android.annotation.SuppressLint;
import android.location.Location;

import com.miverel.neoprotect.app.App;
import com.miverel.neoprotect.app.Preferences;

public class CurrentLocation extends Location {

    private static CurrentLocation currentLocation;

    @SuppressLint("MockLocation")
    private CurrentLocation() {
        super("dummyprovider");
    }

    public static CurrentLocation getInstance() {
        if (currentLocation == null) {
            currentLocation = new CurrentLocation();
            currentLocation.setLatitude(Preferences.getLatitude(App.getContext()));
            currentLocation.setLongitude(Preferences.getLongitude(App.getContext()));
            currentLocation.setTime(Preferences.getTime(App.getContext()));
        }
        return currentLocation;
    }

    @Override
    public void set(Location location) {
        super.set(location);
        // The casts to float mean a restored coordinate keeps less precision than the double held
        // in memory until the next update.
        Preferences.setLatitude(App.getContext(), (float) location.getLatitude());
        Preferences.setLongitude(App.getContext(), (float) location.getLongitude());
        Preferences.setTime(App.getContext(), location.getTime());
    }
}
