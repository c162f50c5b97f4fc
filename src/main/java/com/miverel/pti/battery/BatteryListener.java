package com.miverel.pti.battery;

/** Battery listener interface. Each call reports a change, never the state found at start. */
public interface BatteryListener {
    /**
     * The level has fallen to the low level or below.
     */
    void onBatteryLow();
    /**
     * The battery has become full.
     */
    void onBatteryFull();
    void onBatteryChanged(int batteryLevelPercent);
    void onPowerConnected();
    void onPowerDisconnected();
}
