package com.miverel.pti.polaroh1;

/** Polar OH1 listener interface */
public interface PolarOH1Listener {
    /**
     * The heart rate has reached the SOS threshold; called again only after it fell below.
     */
    void onStressDetected();
    /**
     * The heart rate has fallen below the cardiac arrest threshold; called again only after it
     * rose back.
     */
    void onCardiacArrestDetected();
    void onPolarOH1Connected();
    /**
     * The connection has just dropped; reconnection is being tried.
     */
    void onPolarOH1Disconnected();
    /**
     * Still not reconnected one retry period after the drop.
     */
    void onPolarOH1Lost();
    void onPolarOH1BatteryLow();
    /**
     * Still not reconnected after the connection loss timeout; called once per loss.
     */
    void onPolarOH1ConnectionLostTimeout();
}
