/*
 * Receives medallion connection, disconnection-count and SOS events from MedallionDetector.
 */
package com.miverel.pti.medallion;

public interface MedallionListener {
    void onMedallionConnected();

    void onMedallionDisconnected(int nbOfLostConnections);

    void onMedallionSosDetected();
}
