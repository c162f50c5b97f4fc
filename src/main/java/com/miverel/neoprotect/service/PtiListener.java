/*
 * Callbacks for smartband and medallion connection changes, indoor/outdoor state, timer updates
 * and errors, and PTI status error codes.
 */
package com.miverel.neoprotect.service;

import java.util.List;

public interface PtiListener {
    void onSmartbandConnected();

    void onSmartbandLost();

    void onMedallionConnected();

    void onMedallionLost();

    void onIndoorDetected();

    void onOutdoorDetected();

    void onIndoorOutdoorUndefined();

    void onTimerUpdated(long remainingTime);

    void onTimerError();

    void onPtiStatusChanged(List<Integer> errorCodes);
}
