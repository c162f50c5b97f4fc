/*
 * Exposes the app's stored configuration as typed settings, plus ready-made widgets and server
 * lists built from it. A single lazily created instance holds no data of its own: isBlank, save
 * and delete work on the raw config string through Preferences, and every other getter asks
 * Preferences again on each call with a key path and a fallback, so a newly saved config shows up
 * on the next read. getButtons turns the "buttons" array into ProgressButton views whose long
 * press broadcasts an Intent. The server methods filter the shared "servers" array by node type,
 * channel and flags. The sensitivity methods clamp a level to 0..9 and use it to index per-level
 * values with built-in default tables.
 */
package com.miverel.neoprotect.model;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;

import com.miverel.neoprotect.app.App;
import com.miverel.neoprotect.app.Preferences;
import com.miverel.neoprotect.util.Vibrator;
import com.miverel.neoprotect.view.ProgressButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no copy of the config, so there is nothing to refresh or invalidate after save or delete;
 * callers only need the instance from getInstance.
 */
public class NeoProtectParameters {

    /**
     * Created on the first getInstance call and never replaced after that.
     */
    private static NeoProtectParameters neoProtectParameters;
    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private NeoProtectParameters() { }

    /**
     * Synchronized so that two threads making the first call cannot each build their own instance;
     * every later call returns the same object.
     */
    public static synchronized NeoProtectParameters getInstance() {
        if (neoProtectParameters == null)
            neoProtectParameters = new NeoProtectParameters();
        return neoProtectParameters;
    }

    /**
     * True when the stored config string has no characters, which is the state delete leaves
     * behind.
     */
    public boolean isBlank(Context context) {
        return Preferences.getConfig(context).isEmpty();
    }

    /**
     * Replaces the whole stored config string at once; the getters below read from whatever was
     * stored last.
     */
    public void save(Context context, String config) {
        Preferences.setConfig(context, config);
    }

    public void delete(Context context) {
        // Stores the empty string rather than removing the entry, which is exactly the value
        // isBlank tests for.
        Preferences.setConfig(context, "");
    }

    /**
     * From here on most getters take no Context and use App.getContext() instead; the array is a
     * key path, a single element meaning a top-level key, and the last argument is the value
     * returned when the key is missing.
     */
    public String getUpdateDate() {
        return Preferences.getConfigString(App.getContext(), new String[]{"updateDate"}, "");
    }

    public String getPtiName() {
        return Preferences.getConfigString(App.getContext(), new String[]{"ptiName"}, "");
    }

    public int getPtiStatusAfterBoot() {
        // Unlike the other top-level integers, this one falls back to 1, not 0.
        return Preferences.getConfigInt(App.getContext(), new String[]{"ptiStatusAfterBoot"}, 1);
    }
    
    public boolean getAllowMenuWidgetsMoving() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"allowMenuWidgetsMoving"}, true);
    }

    public boolean getUpdatingWidget() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"updatingWidget"}, false);
    }

    public boolean getExitAppEnable() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"exitAppEnable"}, false);
    }

    /**
     * Builds one ProgressButton per object in the "buttons" array, in array order, and returns
     * them as a new list; the caller is responsible for adding them to a layout.
     */
    public List<ProgressButton> getButtons(Context context) {
        List<ProgressButton> progressButtonList = new ArrayList<>();
        // A null fallback means a missing array is told apart from an empty one; in both cases the
        // loop adds nothing and an empty list is returned.
        JSONArray buttonsArray = Preferences.getConfigJSONArray(context, new String[]{"buttons"}, null);
        if (buttonsArray != null) {
            for (int i = 0; i < buttonsArray.length(); i++) {
                // The try sits inside the loop, so a bad element at index i only drops that button
                // and the loop goes on with i + 1.
                try {
                    // getJSONObject throws JSONException when the element is not an object, for
                    // example a bare number, and that ends up in the catch below.
                    JSONObject jsonObject = buttonsArray.getJSONObject(i);
                    ProgressButton progressButton = new ProgressButton(context);
                    // Subtracting 0x1000000 from a 24-bit value sets the top byte to 0xFF in two's
                    // complement while keeping the low 24 bits, e.g. 0xFF0000 (16711680) becomes
                    // 0xFFFF0000; a missing key gives 0, so the color becomes 0xFF000000.
                    progressButton.setBackgroundColor(ColorStateList.valueOf(jsonObject.optInt("backgroundColor", 0) - 0x1000000));

                    // The same offset value is read again and run through getDarkerColor, so the
                    // progress fill is the background with each RGB channel scaled to 80%.
                    int darkerColor = getDarkerColor(jsonObject.optInt("backgroundColor", 0) - 0x1000000);
                    progressButton.setProgressColor(ColorStateList.valueOf(darkerColor));

                    // The title object is optional; without it no text or text color is set, and
                    // the button keeps whatever ProgressButton sets by default.
                    JSONObject jsonTitle = jsonObject.optJSONObject("title");
                    if (jsonTitle != null) {
                        progressButton.setText(jsonTitle.optString("text", ""));
                        // The title color gets the same 0x1000000 offset, but it is passed as a
                        // plain int, not wrapped in a ColorStateList.
                        progressButton.setTextColor(jsonTitle.optInt("color", 0) - 0x1000000);
                    }
                    
                    // A missing duration falls back to 1000.
                    progressButton.setDuration(jsonObject.optInt("duration", 1000));
                    String action = jsonObject.optString("action", "");
                    // With an empty or missing action no long-click handler is attached, yet the
                    // button is still added to the list.
                    if (!action.isEmpty()) {
                        // The handler keeps references to context, action and jsonObject, so the
                        // "alarm" flag is read when the action runs, not when the button is built.
                        progressButton.setOnLongClickListener(new ProgressButton.OnLongClickListener() {
                            @Override
                            public void doAction() {
                                // Vibrates for 100 before the broadcast goes out.
                                Vibrator.vibrate(context, 100L);
                                Intent intent = new Intent(action);
                                intent.putExtra("alarm", jsonObject.optBoolean("alarm", false));
                                // The broadcast uses the context captured when the list was built,
                                // so that context must still be usable when the button is pressed.
                                context.sendBroadcast(intent);
                            }
                        });
                    }
                    progressButtonList.add(progressButton);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return progressButtonList;
    }

    /**
     * A two-element path reaches one level down: the "failTimeInterval" key inside the "server"
     * object, falling back to 5.
     */
    public int getServerFailTimeInterval() {
        return Preferences.getConfigInt(App.getContext(), new String[]{"server", "failTimeInterval"}, 5);
    }

    public int getPrealarmDuration() {
        // The prealarm group falls back to 30 for duration, 0 for sound, 100 for volume and true
        // for both vibrator and flash.
        return Preferences.getConfigInt(App.getContext(), new String[]{"prealarm", "duration"}, 30);
    }

    public int getPrealarmSound() {
        return Preferences.getConfigInt(App.getContext(), new String[]{"prealarm", "sound"}, 0);
    }

    public boolean getPrealarmVibrator() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"prealarm", "vibrator"}, true);
    }

    public boolean getPrealarmFlash() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"prealarm", "flash"}, true);
    }

    public int getPrealarmVolume() {
        return Preferences.getConfigInt(App.getContext(), new String[]{"prealarm", "volume"}, 100);
    }

    public String getPrealarmPinCode() {
        // The pin code falls back to the empty string when absent.
        return Preferences.getConfigString(App.getContext(), new String[]{"prealarm", "pinCode"}, "");
    }

    public String getSosText() {
        return Preferences.getConfigString(App.getContext(), new String[]{"sos", "text"}, "");
    }

    public boolean getScreenSosEnable() {
        // Three-element paths reach two levels down, here "sos" then "screen" then "enable"; the
        // screen group falls back to false for enable.
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"sos", "screen", "enable"}, false);
    }

    public int getScreenSosCounter() {
        // The screen counter falls back to 4 and the timeout to 2000.
        return Preferences.getConfigInt(App.getContext(), new String[]{"sos", "screen", "counter"}, 4);
    }

    public int getScreenSosTimeout() {
        return Preferences.getConfigInt(App.getContext(), new String[]{"sos", "screen", "timeout"}, 2000);
    }

    public boolean getScreenSosVibrator() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"sos", "screen", "vibrator"}, true);
    }

    public boolean getScreenSosPrealarm() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"sos", "screen", "prealarm"}, false);
    }

    public boolean getScreenSosEnableDuringCall() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"sos", "screen", "enableDuringCall"}, false);
    }

    public boolean getShakeSosEnable() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"sos", "shake", "enable"}, false);
    }

    public int getShakeSosThreshold() {
        // The shake group falls back to 5 for threshold, 1000 for timeout, 500 for duration and 3
        // for counter.
        return Preferences.getConfigInt(App.getContext(), new String[]{"sos", "shake", "threshold"}, 5);
    }

    public int getShakeSosTimeout() {
        return Preferences.getConfigInt(App.getContext(), new String[]{"sos", "shake", "timeout"}, 1000);
    }

    public int getShakeSosDuration() {
        return Preferences.getConfigInt(App.getContext(), new String[]{"sos", "shake", "duration"}, 500);
    }

    public int getShakeSosCounter() {
        return Preferences.getConfigInt(App.getContext(), new String[]{"sos", "shake", "counter"}, 3);
    }

    public boolean getBadgeSosEnable() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"sos", "badge", "enable"}, false);
    }

    public boolean getMedallionSosEnable() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"sos", "medallion", "enable"}, false);
    }

    public boolean getMedallionSosConnectionLossSos() {
        // Connection-loss SOS and remote acknowledgement fall back to true for the medallion,
        // while enable falls back to false.
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"sos", "medallion", "connectionLossSos"}, true);
    }

    public int getMedallionSosAttemptsConnectionBeforeSos() {
        return Preferences.getConfigInt(App.getContext(), new String[]{"sos", "medallion", "attemptsConnectionBeforeSos"}, 5);
    }

    public int getMedallionSosCounter() {
        return Preferences.getConfigInt(App.getContext(), new String[]{"sos", "medallion", "counter"}, 3);
    }

    public boolean getMedallionSosRemoteAckSos() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"sos", "medallion", "remoteAckSos"}, true);
    }

    public boolean getSmartbandSosEnable() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"sos", "smartband", "enable"}, false);
    }

    public boolean getSmartbandSosConnectionLoss() {
        // This reads the "connectionLossSos" key, even though the method name has no "Sos" suffix.
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"sos", "smartband", "connectionLossSos"}, true);
    }

    public int getSmartbandSosThreshold() {
        return Preferences.getConfigInt(App.getContext(), new String[]{"sos", "smartband", "threshold"}, 100);
    }

    public int getSmartbandCardiacArrestThreshold() {
        // The cardiac arrest threshold falls back to 0, while the ordinary smartband threshold
        // falls back to 100.
        return Preferences.getConfigInt(App.getContext(), new String[]{"sos", "smartband", "thresholdCardiacArrest"}, 0);
    }

    public int getSmartbandSosAttemptsConnectionBeforeSos() {
        return Preferences.getConfigInt(App.getContext(), new String[]{"sos", "smartband", "attemptsConnectionBeforeSos"}, 5);
    }

    public boolean getKeySosEnable() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"sos", "key", "enable"}, false);
    }

    public boolean getKeySosVibrator() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"sos", "key", "vibrator"}, true);
    }

    public boolean getKeySosPrealarm() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"sos", "key", "prealarm"}, false);
    }

    public String getFallText() {
        return Preferences.getConfigString(App.getContext(), new String[]{"fall", "text"}, "");
    }

    public boolean getAlgoFallEnable() {
        // The fall group falls back to false for both detectors, with scale 5, tilt threshold 45
        // and tilt duration 30.
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"fall", "algo", "enable"}, false);
    }

    public int getAlgoFallScale() {
        return Preferences.getConfigInt(App.getContext(), new String[]{"fall", "algo", "scale"}, 5);
    }

    public boolean getTiltFallEnable() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"fall", "tilt", "enable"}, false);
    }

    public int getTiltFallThreshold() {
        return Preferences.getConfigInt(App.getContext(), new String[]{"fall", "tilt", "threshold"}, 45);
    }

    public int getTiltFallDuration() {
        return Preferences.getConfigInt(App.getContext(), new String[]{"fall", "tilt", "duration"}, 30);
    }

    public boolean getTiltFallEnableWhenCharging() {
        // The tilt detector falls back to true while charging, but the immobility one does not.
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"fall", "tilt", "enableWhenCharging"}, true);
    }

    public boolean getImmobilityEnable() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"immobility", "enable"}, false);
    }

    public int getImmobilityTimeout() {
        return Preferences.getConfigInt(App.getContext(), new String[]{"immobility", "timeout"}, 30);
    }

    public boolean getImmobilityPrealarmAckByMove() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"immobility", "prealarmAckByMove"}, true);
    }

    public boolean getImmobilityEnableWhenCharging() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"immobility", "enableWhenCharging"}, false);
    }

    public String getImmobilityText() {
        // The only string getter with a non-empty fallback: a fixed French message used when the
        // key is missing.
        return Preferences.getConfigString(App.getContext(), new String[]{"immobility", "text"}, "Envoi de l'alarme d'immobilité");
    }

    public int getImmobilityScale() {
        return Preferences.getConfigInt(App.getContext(), new String[]{"immobility", "scale"}, 2);
    }

    public boolean getTrackingEnable() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"tracking", "enable"}, false);
    }

    public int getTrackingTimeInterval() {
        // Tracking falls back to 600 for the time interval and 0 for the distance interval.
        return Preferences.getConfigInt(App.getContext(), new String[]{"tracking", "timeInterval"}, 600);
    }

    public int getTrackingDistanceInterval() {
        return Preferences.getConfigInt(App.getContext(), new String[]{"tracking", "distanceInterval"}, 0);
    }

    public boolean getNetworkMonitoringWarningProblemNetwork() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"networkMonitoring", "warningProblemNetwork"}, true);
    }

    public int getNetworkMonitoringNetworkLossTimeout() {
        // Network loss timeout falls back to 30.
        return Preferences.getConfigInt(App.getContext(), new String[]{"networkMonitoring", "networkLossTimeout"}, 30);
    }

    public boolean getAlarmEnable() {
        // Alarm enable falls back to true, and timeout and slider timeout to 0.
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"alarm", "enable"}, true);
    }

    public int getAlarmTimeout() {
        return Preferences.getConfigInt(App.getContext(), new String[]{"alarm", "timeout"}, 0);
    }

    public boolean getAlarmLoudspeaker() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"alarm", "loudspeaker"}, true);
    }

    public boolean getAlarmSosWithoutLoudspeaker() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"alarm", "sosWithoutLoudspeaker"}, false);
    }

    public boolean getAlarmFinishByUser() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"alarm", "finishByUser"}, false);
    }

    public int getAlarmNotificationInterval() {
        // Notification interval falls back to 30.
        return Preferences.getConfigInt(App.getContext(), new String[]{"alarm", "notificationInterval"}, 30);
    }

    public int getAlarmSliderFalseAlarmTimeout() {
        return Preferences.getConfigInt(App.getContext(), new String[]{"alarm", "sliderFalseAlarmTimeout"}, 0);
    }

    public boolean getLocationEnable() {
        // Location is enabled by default, with 120 as the interval and 15 as the fix timeout.
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"location", "enable"}, true);
    }

    public int getLocationTimeInterval() {
        return Preferences.getConfigInt(App.getContext(), new String[]{"location", "timeInterval"}, 120);
    }

    public int getLocationFixTimeout() {
        return Preferences.getConfigInt(App.getContext(), new String[]{"location", "fixTimeout"}, 15);
    }

    public boolean getLocationWarningLocationOff() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"location", "warningLocationOff"}, false);
    }

    public String getUrlConfidentiality() {
        // The three URL getters fall back to fixed addresses, not to the empty string.
        return Preferences.getConfigString(App.getContext(), new String[]{"url", "confidentiality"}, "https://vendor.example");
    }

    public String getUrlHelp() {
        return Preferences.getConfigString(App.getContext(), new String[]{"url", "help"}, "https://vendor.example/tuto");
    }

    public String getUrlCgu() {
        return Preferences.getConfigString(App.getContext(), new String[]{"url", "cgu"}, "https://vendor.example/cgu");
    }

    public boolean getIndoorSendLastTagOnly() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"indoor", "sendLastTagOnly"}, false);
    }

    public int getIndoorWifiScanInterval() {
        // Indoor Wi-Fi scan interval falls back to 0 and filters to the empty string.
        return Preferences.getConfigInt(App.getContext(), new String[]{"indoor", "wifi", "scanInterval"}, 0);
    }

    public String getIndoorWifiFilters() {
        return Preferences.getConfigString(App.getContext(), new String[]{"indoor", "wifi", "filters"}, "");
    }

    public boolean getIndoorBeaconEnable() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"indoor", "beacon", "enable"}, false);
    }

    public int getIndoorBeaconRssiThreshold() {
        // Beacon fallbacks are 0 for the RSSI threshold, 5 for the average and 2000 for the
        // timeout.
        return Preferences.getConfigInt(App.getContext(), new String[]{"indoor", "beacon", "rssiThreshold"}, 0);
    }

    public int getIndoorBeaconRssiAverage() {
        return Preferences.getConfigInt(App.getContext(), new String[]{"indoor", "beacon", "rssiAverage"}, 5);
    }

    public boolean getIndoorBeaconEventNoBeacon() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"indoor", "beacon", "eventNoBeacon"}, false);
    }

    public int getIndoorBeaconTimeout() {
        return Preferences.getConfigInt(App.getContext(), new String[]{"indoor", "beacon", "timeout"}, 2000);
    }

    public int getWarningSound() {
        // Warning sound falls back to 11.
        return Preferences.getConfigInt(App.getContext(), new String[]{"warning", "sound"}, 11);
    }

    public int getIndoorOutdoorDetectionMode() {
        // Detection mode falls back to 0, and the three indoor/outdoor texts to the empty string.
        return Preferences.getConfigInt(App.getContext(), new String[]{"indoorOutdoor", "detectionMode"}, 0);
    }

    public String getIndoorOutdoorIndoorText() {
        return Preferences.getConfigString(App.getContext(), new String[]{"indoorOutdoor", "indoorText"}, "");
    }

    public String getIndoorOutdoorOutdoorText() {
        return Preferences.getConfigString(App.getContext(), new String[]{"indoorOutdoor", "outdoorText"}, "");
    }

    public String getIndoorOutdoorUnknownText() {
        return Preferences.getConfigString(App.getContext(), new String[]{"indoorOutdoor", "unknownText"}, "");
    }

    public boolean getTimerEnable() {
        // The timer group falls back to disabled, with value 0, prealarm duration 3 and max time
        // 60.
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"timer", "enable"}, false);
    }

    public boolean getTimerTimerOnPhone() {
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"timer", "timerOnPhone"}, false);
    }

    public int getTimerValue() {
        return Preferences.getConfigInt(App.getContext(), new String[]{"timer", "value"}, 0);
    }

    public int getTimerPrealarmDuration() {
        return Preferences.getConfigInt(App.getContext(), new String[]{"timer", "prealarmDuration"}, 3);
    }

    public int getTimerMaxTime() {
        return Preferences.getConfigInt(App.getContext(), new String[]{"timer", "maxTime"}, 60);
    }

    //Serveurs d'enregistrement
    public List<HttpServerInfo> getRegistrationServers(String channelType) {
        // Each call re-reads the full "servers" array and builds a new list, so the lists below
        // are snapshots of the config at call time.
        List<HttpServerInfo> httpServerInfoList = new ArrayList<>();
        // The null fallback is what lets the method tell a missing "servers" array apart from an
        // array with no matching entry.
        JSONArray serversArray = Preferences.getConfigJSONArray(App.getContext(), new String[]{"servers"}, null);
        if (serversArray != null) {
            for (int i = 0; i < serversArray.length(); i++) {
                try {
                    JSONObject jsonObject = serversArray.getJSONObject(i);
                    // Keeps entries with registration true on the requested channel; nodeType is
                    // not checked. A null channelType matches nothing, because equals(null) is
                    // false.
                    if (jsonObject.optBoolean("registration", false) && jsonObject.optString("channelType").equals(channelType)) {
                        String address = jsonObject.optString("address");
                        int port = jsonObject.optInt("port", 443);
                        // Because the filter above demands registration true, this value is true
                        // for every entry that reaches the constructor.
                        boolean registration = jsonObject.optBoolean("registration", false);
                        boolean sendConfigurationOnDemand = jsonObject.optBoolean("sendConfigurationOnDemand", false);
                        boolean receiveEvent = jsonObject.optBoolean("receiveEvent", false);
                        // Configured servers fall back to a ping interval of 30, while the
                        // built-in fallback entry below uses 0.
                        int pingInterval = jsonObject.optInt("pingInterval", 30);
                        // Every match is labelled "primary", whatever nodeType the config gives
                        // it.
                        httpServerInfoList.add(new HttpServerInfo("primary", address, port, registration, sendConfigurationOnDemand, receiveEvent, pingInterval));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            // Used only when there is no "servers" array at all; an array with no matching entry
            // gives an empty list instead.
            httpServerInfoList.add(new HttpServerInfo("primary", "wso.vendor.example", 443, true, false, false, 0));
        }
        return httpServerInfoList;
    }

    //Serveurs primaires d'écoute d'événements
    public List<HttpServerInfo> getPrimaryEventServers(String channelType) {
        List<HttpServerInfo> httpServerInfoList = new ArrayList<>();
        JSONArray serversArray = Preferences.getConfigJSONArray(App.getContext(), new String[]{"servers"}, null);
        if (serversArray != null) {
            for (int i = 0; i < serversArray.length(); i++) {
                try {
                    JSONObject jsonObject = serversArray.getJSONObject(i);
                    // optBoolean without a default returns false for a missing key, so entries
                    // with no "receiveEvent" flag are left out.
                    if (jsonObject.optString("nodeType").equals("primary") && jsonObject.optString("channelType").equals(channelType) && jsonObject.optBoolean("receiveEvent")) {
                        String nodeType = jsonObject.optString("nodeType");
                        String address = jsonObject.optString("address");
                        int port = jsonObject.optInt("port", 443);
                        boolean registration = jsonObject.optBoolean("registration", false);
                        boolean sendConfigurationOnDemand = jsonObject.optBoolean("sendConfigurationOnDemand", false);
                        boolean receiveEvent = jsonObject.optBoolean("receiveEvent", false);
                        int pingInterval = jsonObject.optInt("pingInterval", 30);
                        // nodeType is passed through; after the filter above it can only be
                        // "primary".
                        httpServerInfoList.add(new HttpServerInfo(nodeType, address, port, registration, sendConfigurationOnDemand, receiveEvent, pingInterval));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // This method has no built-in fallback, so a missing array gives an empty list.
        return httpServerInfoList;
    }

    //Serveurs backup d'écoute d'événements
    public List<HttpServerInfo> getBackupEventServers(String channelType) {
        List<HttpServerInfo> httpServerInfoList = new ArrayList<>();
        JSONArray serversArray = Preferences.getConfigJSONArray(App.getContext(), new String[]{"servers"}, null);
        if (serversArray != null) {
            for (int i = 0; i < serversArray.length(); i++) {
                try {
                    JSONObject jsonObject = serversArray.getJSONObject(i);
                    // Same rules as the primary event list, but it keeps entries whose nodeType is
                    // "backup".
                    if (jsonObject.optString("nodeType").equals("backup") && jsonObject.optString("channelType").equals(channelType) && jsonObject.optBoolean("receiveEvent")) {
                        String nodeType = jsonObject.optString("nodeType");
                        String address = jsonObject.optString("address");
                        int port = jsonObject.optInt("port", 443);
                        boolean registration = jsonObject.optBoolean("registration", false);
                        boolean sendConfigurationOnDemand = jsonObject.optBoolean("sendConfigurationOnDemand", false);
                        boolean receiveEvent = jsonObject.optBoolean("receiveEvent", false);
                        int pingInterval = jsonObject.optInt("pingInterval", 30);
                        httpServerInfoList.add(new HttpServerInfo(nodeType, address, port, registration, sendConfigurationOnDemand, receiveEvent, pingInterval));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Also returns an empty list when there is no array.
        return httpServerInfoList;
    }

    //Serveurs primaires de notification (envoi d'infos)
    public List<HttpServerInfo> getPrimaryServers(String channelType) {
        List<HttpServerInfo> httpServerInfoList = new ArrayList<>();
        JSONArray serversArray = Preferences.getConfigJSONArray(App.getContext(), new String[]{"servers"}, null);
        if (serversArray != null) {
            for (int i = 0; i < serversArray.length(); i++) {
                try {
                    JSONObject jsonObject = serversArray.getJSONObject(i);
                    // No flag is checked here, so every primary entry on the channel is returned,
                    // whatever its registration, receiveEvent or sendConfigurationOnDemand values.
                    if (jsonObject.optString("nodeType").equals("primary") && jsonObject.optString("channelType").equals(channelType)) {
                        String address = jsonObject.optString("address");
                        int port = jsonObject.optInt("port", 443);
                        boolean registration = jsonObject.optBoolean("registration", false);
                        boolean sendConfigurationOnDemand = jsonObject.optBoolean("sendConfigurationOnDemand", false);
                        boolean receiveEvent = jsonObject.optBoolean("receiveEvent", false);
                        int pingInterval = jsonObject.optInt("pingInterval", 30);
                        httpServerInfoList.add(new HttpServerInfo("primary", address, port, registration, sendConfigurationOnDemand, receiveEvent, pingInterval));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns an empty list when there is no array.
        return httpServerInfoList;
    }

    //Serveurs primaires qui permettent d'envoyer la config sur demande
    public List<HttpServerInfo> getConfigServers(String channelType) {
        List<HttpServerInfo> httpServerInfoList = new ArrayList<>();
        JSONArray serversArray = Preferences.getConfigJSONArray(App.getContext(), new String[]{"servers"}, null);
        if (serversArray != null) {
            for (int i = 0; i < serversArray.length(); i++) {
                try {
                    JSONObject jsonObject = serversArray.getJSONObject(i);
                    // Needs all three conditions: nodeType "primary", a matching channel, and
                    // sendConfigurationOnDemand set to true.
                    if (jsonObject.optString("nodeType").equals("primary") && (jsonObject.optString("channelType").equals(channelType) && jsonObject.optBoolean("sendConfigurationOnDemand", false))) {
                        String address = jsonObject.optString("address");
                        int port = jsonObject.optInt("port", 443);
                        boolean registration = jsonObject.optBoolean("registration", false);
                        boolean sendConfigurationOnDemand = jsonObject.optBoolean("sendConfigurationOnDemand", false);
                        boolean receiveEvent = jsonObject.optBoolean("receiveEvent", false);
                        int pingInterval = jsonObject.optInt("pingInterval", 30);
                        httpServerInfoList.add(new HttpServerInfo("primary", address, port, registration, sendConfigurationOnDemand, receiveEvent, pingInterval));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            // The fallback entry differs from the registration fallback: registration is false and
            // sendConfigurationOnDemand is true.
            httpServerInfoList.add(new HttpServerInfo("primary", "wso.vendor.example", 443, false, true, false, 0));
        }
        return httpServerInfoList;
    }

    //Serveurs mqtt de push pour envoyer des messages
    public List<MqttServerInfo> getPushMqttServers() {
        // Takes no channel argument and reads the same "servers" array as the HTTP lists.
        List<MqttServerInfo> mqttInfoList = new ArrayList<>();
        JSONArray recordsArray = Preferences.getConfigJSONArray(App.getContext(), new String[]{"servers"}, null);
        if (recordsArray != null) {
            for (int i = 0; i < recordsArray.length(); i++) {
                try {
                    JSONObject jsonObject = recordsArray.getJSONObject(i);
                    // Either message flag is enough, but the channel must be the literal "mqtt"
                    // and the address must be non-empty; entries with no address are skipped.
                    if ((jsonObject.optBoolean("sendUserMessage") || jsonObject.optBoolean("sendCommand")) && jsonObject.optString("channelType").equals("mqtt") && !jsonObject.optString("address").isEmpty()) {
                        String address = jsonObject.optString("address");
                        // With no default given, a missing port becomes 0 here, not the 443 used
                        // for HTTP entries.
                        int port = jsonObject.optInt("port");
                        String user = jsonObject.optString("user");
                        // A missing user or password becomes the empty string.
                        String password = jsonObject.optString("password");
                        int pingInterval = jsonObject.optInt("pingInterval", 30);
                        // The argument order puts pingInterval third, before the credentials,
                        // which differs from the order the fields are read in.
                        mqttInfoList.add(new MqttServerInfo(address, port, pingInterval, user, password));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return mqttInfoList;
    }

    public boolean getHyperLog() {
        // Falls back to false.
        return Preferences.getConfigBoolean(App.getContext(), new String[]{"hyperLog"}, false);
    }

    //Convertit le niveau de sensibilité (0 = faible à 9 = forte)
    // vers le seuil de sensibilité relatif à la jauge (0 à 9)
    public double getEnergyShakeSosThreshold(int sensitivityLevel) {
        int value;
        int index;
        
        // The level is clamped to 0..9 first, because the tables below have exactly ten entries; a
        // level of 10 would otherwise throw ArrayIndexOutOfBoundsException.
        sensitivityLevel = reScaleSensitivity(sensitivityLevel);
        // Level 7 picks 36 from this table; level 15 is clamped to 9 and picks 40.
        int[] defaultTable = {15,18,21,24,27,30,33,36,39,40};
        index = sensitivityLevel;
        value = defaultTable[index];
        // The clamped level is passed as an index next to the table default for that level; the
        // int result is widened to double.
        return Preferences.getConfigInt(App.getContext(), new String[]{"xmlSCALES", "energyShakeSosThreshold", "item"}, index, value);
    }

    public int getScreenOff() {
        // Falls back to -1 when missing.
        return Preferences.getConfigInt(App.getContext(), new String[]{"xmlSCALES", "screenOff"}, -1);
    }

    public List<String> getAlgoFall2022Scales() {
        List<String> list = new ArrayList<>();
        // Returns one entry per key of the "algoFall2022" object; if that object is missing, the
        // list is empty.
        JSONObject jsonObject = Preferences.getConfigJSONObject(App.getContext(), new String[]{"xmlSCALES", "algoFall2022"}, null);
        if (jsonObject != null) {
            Iterator<String> scales = jsonObject.keys();
            while (scales.hasNext()) {
                String scale = scales.next();
                list.add(scale);
            }
        }
        return list;
    }

    public float getAlgoFall2022ScaleThreshold(String scale) {
        // The scale name becomes one element of the key path, so names from getAlgoFall2022Scales
        // can be passed in directly; falls back to -1.0f.
        return Preferences.getConfigFloat(App.getContext(), new String[]{"xmlSCALES", "algoFall2022", scale, "threshold"}, -1.0f);
    }

    public int getAlgoFall2022SamplesBuffer(int sensitivityLevel, String scale) {
        int value;
        int index;
        
        sensitivityLevel = reScaleSensitivity(sensitivityLevel);
        // Every level has the same default, so the level only makes a difference when the config
        // supplies its own item array.
        int[] defaultTable = {2000,2000,2000,2000,2000,2000,2000,2000,2000,2000};
        index = sensitivityLevel;
        value = defaultTable[index];
        return Preferences.getConfigInt(App.getContext(), new String[]{"xmlSCALES", "algoFall2022", scale, "samplesBuffer", "item"}, index, value);
    }

    public double getAlgoFall2022LevelThreshold(int sensitivityLevel, String scale) {
        int value;
        int index;
        
        sensitivityLevel = reScaleSensitivity(sensitivityLevel);
        // Level 4 picks 1066; a level of -2 is clamped to 0 and picks 800.
        int[] defaultTable = {800,866,933,1000,1066,1173,1280,1386,1493,1600};
        index = sensitivityLevel;
        value = defaultTable[index];
        // As with every getter below, the scale is placed between "algoFall2022" and the parameter
        // name in the path.
        return Preferences.getConfigInt(App.getContext(), new String[]{"xmlSCALES", "algoFall2022", scale, "levelThreshold", "item"}, index, value);
    }

    public int getAlgoFall2022PscalarInterval(int sensitivityLevel, String scale) {
        int value;
        int index;
        
        sensitivityLevel = reScaleSensitivity(sensitivityLevel);
        int[] defaultTable = {2000,2000,2000,2000,2000,2000,2000,2000,2000,2000};
        index = sensitivityLevel;
        value = defaultTable[index];
        return Preferences.getConfigInt(App.getContext(), new String[]{"xmlSCALES", "algoFall2022", scale, "pscalarInterval", "item"}, index, value);
    }

    public double getAlgoFall2022PscalarThreshold(int sensitivityLevel, String scale) {
        int value;
        int index;
        
        sensitivityLevel = reScaleSensitivity(sensitivityLevel);
        // The default falls with sensitivity: 20 for levels 0-3, 15 for 4-7 and 10 for 8-9.
        int[] defaultTable = {20,20,20,20,15,15,15,15,10,10};
        index = sensitivityLevel;
        value = defaultTable[index];
        return Preferences.getConfigInt(App.getContext(), new String[]{"xmlSCALES", "algoFall2022", scale, "pscalarThreshold", "item"}, index, value);
    }

    public double getAlgoFall2022FreeFallThreshold(int sensitivityLevel, String scale) {
        int value;
        int index;
        
        sensitivityLevel = reScaleSensitivity(sensitivityLevel);
        // The default is 6 for levels 0 and 1 and 5 for every higher level.
        int[] defaultTable = {6,6,5,5,5,5,5,5,5,5};
        index = sensitivityLevel;
        value = defaultTable[index];
        return Preferences.getConfigInt(App.getContext(), new String[]{"xmlSCALES", "algoFall2022", scale, "freeFallThreshold", "item"}, index, value);
    }

    public int getAlgoFall2022FreeFallMaxDuration(int sensitivityLevel, String scale) {
        int value;
        int index;
        
        sensitivityLevel = reScaleSensitivity(sensitivityLevel);
        int[] defaultTable = {220,220,220,220,220,220,220,220,220,220};
        index = sensitivityLevel;
        value = defaultTable[index];
        // A constant default of 220 at every level.
        return Preferences.getConfigInt(App.getContext(), new String[]{"xmlSCALES", "algoFall2022", scale, "freeFallMaxDuration", "item"}, index, value);
    }

    public long getAlgoFall2022FreeFallMinDuration(int sensitivityLevel, String scale) {
        int value;
        int index;
        
        sensitivityLevel = reScaleSensitivity(sensitivityLevel);
        int[] defaultTable = {10,10,10,10,10,10,10,10,10,10};
        index = sensitivityLevel;
        value = defaultTable[index];
        // The int read from the config is widened to long on return.
        return Preferences.getConfigInt(App.getContext(), new String[]{"xmlSCALES", "algoFall2022", scale, "freeFallMinDuration", "item"}, index, value);
    }

    public int getAlgoFall2022MinDelayBeforeCheckRotation(int sensitivityLevel, String scale) {
        int value;
        int index;
        
        sensitivityLevel = reScaleSensitivity(sensitivityLevel);
        int[] defaultTable = {0,0,0,0,0,0,0,0,0,0};
        index = sensitivityLevel;
        value = defaultTable[index];
        // Every level defaults to 0.
        return Preferences.getConfigInt(App.getContext(), new String[]{"xmlSCALES", "algoFall2022", scale, "minDelayBeforeCheckRotation", "item"}, index, value);
    }

    public int getAlgoFall2022PscalarTimeout(int sensitivityLevel, String scale) {
        int value;
        int index;
        
        sensitivityLevel = reScaleSensitivity(sensitivityLevel);
        int[] defaultTable = {1000,1000,1000,1000,1000,1000,1000,1000,1000,1000};
        index = sensitivityLevel;
        value = defaultTable[index];
        // A constant default of 1000.
        return Preferences.getConfigInt(App.getContext(), new String[]{"xmlSCALES", "algoFall2022", scale, "pscalarTimeout", "item"}, index, value);
    }

    public int getAlgoFall2022FallDetectionTimeout(int sensitivityLevel, String scale) {
        int value;
        int index;
        
        sensitivityLevel = reScaleSensitivity(sensitivityLevel);
        int[] defaultTable = {2500,2500,2500,2500,2500,2500,2500,2500,2500,2500};
        index = sensitivityLevel;
        value = defaultTable[index];
        // A constant default of 2500.
        return Preferences.getConfigInt(App.getContext(), new String[]{"xmlSCALES", "algoFall2022", scale, "fallDetectionTimeout", "item"}, index, value);
    }

    public double getAlgoFall2022ImmobilityThreshold(int sensitivityLevel, String scale) {
        int value;
        int index;
        
        sensitivityLevel = reScaleSensitivity(sensitivityLevel);
        int[] defaultTable = {5,5,5,5,5,5,5,5,5,5};
        index = sensitivityLevel;
        value = defaultTable[index];
        // Every level defaults to 5; the result is widened to double.
        return Preferences.getConfigInt(App.getContext(), new String[]{"xmlSCALES", "algoFall2022", scale, "immobilityThreshold", "item"}, index, value);
    }

    public long getAlgoFall2022ImmobilityMinDuration(int sensitivityLevel, String scale) {
        int value;
        int index;
        
        sensitivityLevel = reScaleSensitivity(sensitivityLevel);
        // The default is 0 up to level 6, then 500, 2000 and 5000 for levels 7, 8 and 9.
        int[] defaultTable = {0,0,0,0,0,0,0,500,2000,5000};
        index = sensitivityLevel;
        value = defaultTable[index];
        return Preferences.getConfigInt(App.getContext(), new String[]{"xmlSCALES", "algoFall2022", scale, "immobilityMinDuration", "item"}, index, value);
    }

    public int getAlgoFall2022MaxDelayForCheckLevel(int sensitivityLevel, String scale) {
        int value;
        int index;
        
        sensitivityLevel = reScaleSensitivity(sensitivityLevel);
        int[] defaultTable = {700,700,700,700,700,700,700,700,700,700};
        index = sensitivityLevel;
        value = defaultTable[index];
        // A constant default of 700, the same table as the area time interval below.
        return Preferences.getConfigInt(App.getContext(), new String[]{"xmlSCALES", "algoFall2022", scale, "maxDelayForCheckLevel", "item"}, index, value);
    }

    public int getAlgoFall2022AreaTimeInterval(int sensitivityLevel, String scale) {
        int value;
        int index;
        
        sensitivityLevel = reScaleSensitivity(sensitivityLevel);
        int[] defaultTable = {700,700,700,700,700,700,700,700,700,700};
        index = sensitivityLevel;
        value = defaultTable[index];
        // A constant default of 700 at every level.
        return Preferences.getConfigInt(App.getContext(), new String[]{"xmlSCALES", "algoFall2022", scale, "areaTimeInterval", "item"}, index, value);
    }

    /**
     * Darkens an ARGB color by scaling each RGB channel to 80% and keeping alpha, e.g. 0xFFFF0000
     * becomes 0xFFCC0000, because 255 * 0.8 truncates to 204.
     */
    private int getDarkerColor(int color) {
        final float factor = 0.80f;
        // The mask is needed because >> copies the sign bit: for 0xFF alpha, color >> 24 is -1,
        // and & 0xFF turns that into 255.
        int a = (color >> 24) & 0xFF;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;

        // The cast truncates toward zero, so a channel value of 1 becomes 0 and very dark colors
        // can lose their last bit of a channel.
        r = (int) (r * factor);
        g = (int) (g * factor);
        b = (int) (b * factor);

        // With alpha 255, a << 24 gives a negative int whose bits are the same as the ARGB value,
        // which is the form Android color ints use.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
    
    /**
     * Clamps to 0..9 so that every sensitivity table lookup stays in bounds; -3 becomes 0, 12
     * becomes 9, and 5 stays 5.
     */
    private int reScaleSensitivity(int sensitivityLevel) {
        if (sensitivityLevel < 0) {
            sensitivityLevel = 0;
        }
        else if (sensitivityLevel > 9) {
            sensitivityLevel = 9;
        }
        return sensitivityLevel;
    }
}
