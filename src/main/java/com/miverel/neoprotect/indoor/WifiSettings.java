package com.miverel.neoprotect.indoor;

/**
 * Settings for wifi scanning.
 */
public class WifiSettings {

    /**
     * Scan interval in s.
     */
    public int getScanInterval() {
        return scanInterval;
    }

    public void setScanInterval(int scanInterval) {
        this.scanInterval = scanInterval;
    }

    /**
     * SSID filters, separated by commas.
     */
    public String getFilters() {
        return filters;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }

    // parameters for the wifi scan
    private int scanInterval;
    private String filters;

    /**
     * Constructor
     *
     * @param scanInterval Scan interval in s
     * @param filters      SSID filters separated by commas
     */
    public WifiSettings(int scanInterval, String filters) {
        this.scanInterval = scanInterval;
        this.filters = filters;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        WifiSettings other = (WifiSettings) obj;

        // BSSID-independent. WifiDetector.start() skips a restart only when both the interval and
        // the filter text are equal.
        if (other.scanInterval != scanInterval
                || !other.filters.equals(filters))
            return false;

        return true;
    }

    /**
     * Check parameters validity.
     *
     * @return true if settings are valid, false otherwise
     */
    public boolean areValid() {
        // The interval is multiplied by 1000 for the scan timer, so it must be positive.
        return scanInterval > 0;
    }
}
