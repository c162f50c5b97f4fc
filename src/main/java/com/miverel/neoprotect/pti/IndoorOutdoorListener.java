/*
 * Callbacks through which the detector reports indoor, outdoor, undefined and beacon-location
 * changes.
 */
package com.miverel.neoprotect.pti;

public interface IndoorOutdoorListener {
    void onIndoorDetected(String location);
    void onOutdoorDetected();
    void onUndefinedDetected();
    void onLocationUpdated(String location);
}
