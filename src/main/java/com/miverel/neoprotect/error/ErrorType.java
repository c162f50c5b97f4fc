/*
 * Gathers the error codes ErrorManager stores: each constant is a string resource id, so an
 * error's code is also the id of its message text.
 */
package com.miverel.neoprotect.error;

import com.miverel.neoprotect.R;

public class ErrorType {
    public static final int ERROR_AIRPLANE_MODE             = R.string.error_airplane_mode;
    public static final int ERROR_CONFIG                    = R.string.error_config;
    public static final int ERROR_DATA_DISCONNECTED         = R.string.error_data_disconnected;
    public static final int ERROR_INDOOR_OUTDOOR_UNDEFINED  = R.string.error_indoor_outdoor_undefined;
    public static final int ERROR_LOCATION_OFF              = R.string.error_location_off;
    public static final int ERROR_MEDALLION_LOST            = R.string.error_medallion_lost;
    public static final int ERROR_OVERLAY_DISABLED          = R.string.error_overlay_permission_disabled;
    public static final int ERROR_PLAY_SERVICES             = R.string.error_play_services;
    public static final int ERROR_SERVERS                   = R.string.error_servers;
    public static final int ERROR_SMARTBAND_LOST            = R.string.error_smartband_lost;
}
