package com.miverel.neoprotect.service;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.hypertrack.hyperlog.HyperLog;
import com.miverel.neoprotect.R;
import com.miverel.neoprotect.activity.AlarmActivity;
import com.miverel.neoprotect.activity.CalibrationActivity;
import com.miverel.neoprotect.activity.KeySosActivity;
import com.miverel.neoprotect.activity.MainActivity;
import com.miverel.neoprotect.activity.PrealarmActivity;
import com.miverel.neoprotect.api.HttpServer;
import com.miverel.neoprotect.api.HttpServerRequest;
import com.miverel.neoprotect.api.HttpServerResponse;
import com.miverel.neoprotect.app.EncryptedPreferences;
import com.miverel.neoprotect.app.Preferences;
import com.miverel.neoprotect.database.DatabaseResultReceiver;
import com.miverel.neoprotect.database.EventDatabaseHandler;
import com.miverel.neoprotect.database.PushMessageDatabaseHandler;
import com.miverel.neoprotect.error.ErrorListener;
import com.miverel.neoprotect.error.ErrorManager;
import com.miverel.neoprotect.indoor.BeaconLocationManager;
import com.miverel.neoprotect.indoor.CurrentBeacon;
import com.miverel.neoprotect.indoor.WifiDetector;
import com.miverel.neoprotect.location.LocationManager;
import com.miverel.neoprotect.model.Event;
import com.miverel.neoprotect.model.EventType;
import com.miverel.neoprotect.model.HttpServerInfo;
import com.miverel.neoprotect.model.MqttServerInfo;
import com.miverel.neoprotect.model.NeoProtectParameters;
import com.miverel.neoprotect.network.MqttServer;
import com.miverel.neoprotect.network.ServersReachabilityMonitoring;
import com.miverel.neoprotect.pti.BadgeSos;
import com.miverel.neoprotect.pti.BadgeSosCoordinates;
import com.miverel.neoprotect.pti.IndoorOutdoorDetector;
import com.miverel.neoprotect.pti.IndoorOutdoorListener;
import com.miverel.neoprotect.pti.ScreenOffBlocker;
import com.miverel.neoprotect.receiver.ShutdownReceiver;
import com.miverel.neoprotect.telephony.PhoneStateListenerExtended;
import com.miverel.neoprotect.telephony.TelephonyCallbackExtended;
import com.miverel.neoprotect.util.Log;
import com.miverel.neoprotect.util.PackageUtils;
import com.miverel.neoprotect.util.PtiNotification;
import com.miverel.neoprotect.util.PushMessageParser;
import com.miverel.neoprotect.util.Vibrator;
import com.miverel.neoprotect.util.Wakelock;
import com.miverel.pti.algofall2022.AlgoFall2022Detector;
import com.miverel.pti.algofall2022.AlgoFall2022Listener;
import com.miverel.pti.algofall2022.AlgoFall2022Settings;
import com.miverel.pti.battery.BatteryListener;
import com.miverel.pti.battery.BatteryMonitor;
import com.miverel.pti.calibrator.Calibrator;
import com.miverel.pti.calibrator.CalibratorListener;
import com.miverel.pti.immobility.ImmobilityDetector;
import com.miverel.pti.immobility.ImmobilityListener;
import com.miverel.pti.medallion.MedallionDetector;
import com.miverel.pti.medallion.MedallionListener;
import com.miverel.pti.polaroh1.PolarOH1Listener;
import com.miverel.pti.polaroh1.PolarOH1Monitor;
import com.miverel.pti.screensos.ScreenSosDetector;
import com.miverel.pti.shakesos.ShakeSosDetector;
import com.miverel.pti.shakesos.ShakeSosListener;
import com.miverel.pti.shakesos.ShakeSosSettings;
import com.miverel.pti.tiltfall.TiltFallDetector;
import com.miverel.pti.tracker.Tracker;
import com.miverel.pti.tracker.TrackerListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens to shared-preference changes while protection is on, so a newly saved configuration
 * or accessory pairing is applied without restarting the service.
 */
public class PtiService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private static final String TAG = "PtiService";

    /**
     * Public so other components can broadcast it; DisablePtiReceiver is registered for it as not
     * exported, so other apps cannot deliver it.
     */
    public static final String ACTION_LOGOUT = "com.miverel.neoprotect.action.LOGOUT";
    /**
     * The one action registered on an exported receiver, so another app can raise an SOS by
     * broadcasting it; it shares SosReceiver with the in-app actions.
     */
    private static final String ACTION_ESAFEME_SOS = "com.miverel.esafeme.loneworker.SOS";
    /**
     * In-app menu actions handled by SosReceiver: the SOS action raises an alarm directly, while
     * BP1 to BP5 send a button event that becomes an alarm only if alarms are enabled and the
     * intent carries a true "alarm" extra.
     */
    private final static String ACTION_BUTTON_SOS = "com.miverel.neoprotect.action.BUTTON_SOS";
    private final static String ACTION_BUTTON_BP1 = "com.miverel.neoprotect.action.BUTTON_BP1";
    private final static String ACTION_BUTTON_BP2 = "com.miverel.neoprotect.action.BUTTON_BP2";
    private final static String ACTION_BUTTON_BP3 = "com.miverel.neoprotect.action.BUTTON_BP3";
    private final static String ACTION_BUTTON_BP4 = "com.miverel.neoprotect.action.BUTTON_BP4";
    private final static String ACTION_BUTTON_BP5 = "com.miverel.neoprotect.action.BUTTON_BP5";

    /**
     * Local countdown mirroring the server-side timer; it is non-null while counting down and set
     * back to null on finish or by stopLocalTimer, which is what isTimerRunning reports.
     */
    private CountDownTimer timer;
    /**
     * Repeats the "alarm in progress" notification at the configured interval while in Alarm;
     * cancelled in exitAlarm.
     */
    private CountDownTimer alarmNotificationsTimer;
    /**
     * Optional automatic end of an alarm after the configured number of minutes; it posts
     * StopAlarm with the metadata "timeout".
     */
    private CountDownTimer alarmTimer;
    /**
     * Polls the draw-over-other-apps permission every 5 seconds while DetectionOn is active, on
     * Android 10 and later.
     */
    private CountDownTimer overlayTimer;

    /**
     * Partial wake lock acquired when leaving Off and released when entering Off again, so the CPU
     * keeps running detectors while protection is on.
     */
    private Wakelock wakelock;

    /**
     * Receivers are created lazily and set back to null after unregistering, so a later start
     * registers a fresh one and register/unregister calls stay paired.
     */
    private DisablePtiReceiver disablePtiReceiver;
    private ShutdownReceiver shutdownReceiver;
    private SosReceiver sosReceiver;
    private SosReceiver esafemeSosReceiver;

    /**
     * On-screen SOS badge overlay; its taps arrive as BadgeSos.ACTION_BADGE_SOS broadcasts through
     * sosReceiver.
     */
    private BadgeSos badgeSos;

    /**
     * Function and detector objects below are all created on first use and set to null when their
     * feature is switched off, so a null field means that feature is not running.
     */
    private BatteryMonitor batteryMonitor;
    private LocationManager locationManager;
    private Tracker tracker;
    private WifiDetector wifiDetector;
    private BeaconLocationManager beaconLocationManager;
    private IndoorOutdoorDetector indoorOutdoorDetector;
    private ScreenOffBlocker screenOffBlocker;
    private ErrorManager errorManager;
    private Calibrator calibrator;
    private MedallionDetector medallionSosDetector;
    private PolarOH1Monitor polarOH1Monitor;

    private ScreenSosDetector screenSosDetector;
    private ShakeSosDetector shakeSosDetector;
    private AlgoFall2022Detector algoFall2022Detector;
    private TiltFallDetector tiltFallDetector;
    private ImmobilityDetector immobilityDetector;

    private ServersReachabilityMonitoring serversReachabilityMonitoring;

    /**
     * Open MQTT push connections; update() keeps this list in step with the configured push
     * servers and entryOff disconnects and empties it.
     */
    private final List<MqttServer> mqttServers = new ArrayList<>();

    /**
     * Created in Off without running Off's entry hook; its state hooks call the private entry and
     * exit methods of this service.
     */
    private final PtiStateMachine ptiStateMachine = new PtiStateMachine(this);

    /**
     * Last known accessory connection states, set by the accessory callbacks and replayed to
     * listeners by getMedallionSosStatus and getSmartbandStatus.
     */
    private boolean medallionConnected;
    private boolean smartbandConnected;
    /**
     * Call-state watchers registered on entering Alarm: the callback form on Android 12 and later,
     * the older PhoneStateListener below that; exitAlarm unregisters whichever was used.
     */
    private TelephonyCallbackExtended telephonyCallbackExtended;
    private PhoneStateListenerExtended phoneStateListenerExtended;

    /**
     * Listener list guarded by its own monitor; the notification loops in this class synchronize
     * on it, so adding or removing from another thread cannot disturb an iteration in progress.
     */
    protected final List<PtiListener> listeners = new ArrayList<>();
    public void addListener(final PtiListener listener) { synchronized (listeners) { listeners.add(listener); } }
    public void removeListener(final PtiListener listener) { synchronized (listeners) { listeners.remove(listener); } }

    /**
     * True from startLocalTimer until the countdown finishes or stopLocalTimer cancels it;
     * startDetectors uses it to hold off server reachability monitoring during a timer.
     */
    public boolean isTimerRunning() { return timer != null; }

    /**
     * Binder returned to in-process clients, which call getService() to reach this instance
     * directly.
     */
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(final Intent intent) {
        // Clients binding get the LocalBinder, so they can register as PtiListener and call the
        // status methods.
        return binder;
    }

    @Override
    public void onCreate() {
        // Runs once per service instance, before the first onStartCommand, so the reports below
        // are not repeated when protection is restarted on the same instance.
        super.onCreate();
        Log.d(TAG, "onCreate");

        //Send to MiveRel server info
        sendInfo(NeoProtectParameters.getInstance().getPrimaryServers("https"));

        //Send to MiveRel server push token
        sendPushToken(NeoProtectParameters.getInstance().getPrimaryServers("https"));

        // Resends events that a previous run stored locally; the read is asynchronous, so this
        // returns before any send happens.
        sendOldEvents();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Every start request ends in startPti; only the Off state handles StartPti, so repeated
        // starts while protection is already on change nothing.
        Log.d(TAG, "onStartCommand with startId " + startId + ": " + intent);
        startPti();
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand and thus startPti again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only drops the foreground notification; detectors, receivers and MQTT connections are
        // released by entryOff, not here.
        super.onDestroy();
        stopForeground(true);
    }

    /**
     * Downloads the configuration from the head of the server list and saves it through
     * NeoProtectParameters. The list object is consumed by the callbacks: failures remove entries
     * and recurse, and once it is empty the else branch waits and starts over with a new config
     * server list.
     */
    private void getConfig(final List<HttpServerInfo> servers) {
        if ((servers != null) && !servers.isEmpty()) {
            final HttpServerRequest.Builder builder = HttpServerRequest.getConfigBuilder();
            // Only servers.get(0) is tried; later entries are reached solely through the removals
            // in the callbacks.
            builder.address(servers.get(0).getAddress()).port(servers.get(0).getPort());
            HttpServer.get(PtiService.this, builder.build(), new HttpServerResponse() {
                // Network-level failure: drop the head server and try the next; when that removal
                // empties the list, the recursive call lands in the delayed-retry branch.
                @Override
                public void onFailure() {
                    Log.d(TAG, "Reading of config failure !");
                    servers.remove(0);
                    getConfig(servers);
                }

                @Override
                public void onSuccess(final int responseCode, final String response) {
                    Log.d(TAG, "Reading of config success");
                    try {
                        // Parsing then re-serialising checks that the body is a JSON object; a
                        // non-JSON body throws JSONException, nothing is saved and no retry is
                        // scheduled.
                        final String neoProtectConfig = new JSONObject(response).toString();
                        if (!TextUtils.isEmpty(neoProtectConfig))
                            NeoProtectParameters.getInstance().save(PtiService.this, neoProtectConfig);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(final int responseCode, final String errorMessage) {
                    Log.d(TAG, "Reading of config error ! (code=" + responseCode + " error=" + errorMessage + ")");
                    // 5xx moves on to the next server. 401 and 429 clear the whole list, so the
                    // next try waits the fail interval instead of hitting the remaining servers;
                    // other codes such as 404 end this attempt with no retry.
                    if ((responseCode >= 500) && (responseCode < 600)) {
                        servers.remove(0);
                        getConfig(servers);
                    } else if ((responseCode == 429) || (responseCode == 401)) {
                        servers.clear();
                        getConfig(servers);
                    }
                }
            });
        } else {
            // Empty or null list: a one-shot wait of getServerFailTimeInterval seconds, e.g. 30
            // gives 30000 ms with the tick interval equal to the duration, then a new attempt with
            // the server list returned by getConfigServers.
            new CountDownTimer((long) NeoProtectParameters.getInstance().getServerFailTimeInterval() * 1000,
                    (long) NeoProtectParameters.getInstance().getServerFailTimeInterval() * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    //Without use
                }
                @Override
                public void onFinish() {
                    getConfig(NeoProtectParameters.getInstance().getConfigServers("https"));
                }
            }.start();
        }
    }

    /**
     * Fetches the terms-of-use text with the same head-first failover as getConfig and stores the
     * raw response body in Preferences without parsing it.
     */
    private void getCgu(final List<HttpServerInfo> servers) {
        if ((servers != null) && !servers.isEmpty()) {
            HttpServerRequest.Builder builder = null;
            try {
                // Builder creation can throw MalformedURLException; the catch below abandons this
                // attempt without scheduling a retry.
                builder = HttpServerRequest.getCguBuilder();
                builder.address(servers.get(0).getAddress()).port(servers.get(0).getPort());
                HttpServer.get(PtiService.this, builder.build(), new HttpServerResponse() {
                    @Override
                    public void onFailure() {
                        Log.d(TAG, "Reading of CGU failure !");
                        servers.remove(0);
                        getCgu(servers);
                    }

                    @Override
                    public void onSuccess(final int responseCode, final String response) {
                        Log.d(TAG, "Reading of CGU success");
                        // Storing the text can trigger onSharedPreferenceChanged with KEY_CGU
                        // while protection is on, which resets the user's acceptance flag.
                        Preferences.setCgu(PtiService.this, response);
                    }

                    @Override
                    public void onError(final int responseCode, final String errorMessage) {
                        Log.d(TAG, "Reading of CGU error ! (code=" + responseCode + " error=" + errorMessage + ")");
                        if ((responseCode >= 500) && (responseCode < 600)) {
                            servers.remove(0);
                            getCgu(servers);
                        } else if ((responseCode == 429) || (responseCode == 401)) {
                            servers.clear();
                            getCgu(servers);
                        }
                    }
                });
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else {
            new CountDownTimer((long) NeoProtectParameters.getInstance().getServerFailTimeInterval() * 1000,
                    (long) NeoProtectParameters.getInstance().getServerFailTimeInterval() * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    //Without use
                }
                @Override
                public void onFinish() {
                    try {
                        // After the wait the server list is rebuilt from the host of the terms URL
                        // with port 443, rather than taken from a configured server list.
                        final URL url = new URL(NeoProtectParameters.getInstance().getUrlCgu());
                        final HttpServerInfo httpServerInfo = new HttpServerInfo("", url.getHost(), 443, false, false, false, 0);
                        final List<HttpServerInfo> servers = new ArrayList<>();
                        servers.add(httpServerInfo);
                        getCgu(servers);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Posts the stored push token to the primary servers. An empty token is treated like an empty
     * server list, so the method keeps rescheduling itself every fail interval until a token is
     * stored, then posts it once.
     */
    private void sendPushToken(final List<HttpServerInfo> servers) {
        if ((servers != null) && !servers.isEmpty() && !Preferences.getPushToken(PtiService.this).isEmpty()) {
            HttpServerRequest.Builder builder = null;
            try {
                // Building the request can throw JSONException, which ends this attempt without a
                // scheduled retry.
                builder = HttpServerRequest.getSendPushTokenBuilder(this);
                builder.address(servers.get(0).getAddress()).port(servers.get(0).getPort());

                HttpServer.post(this, builder.build(), new HttpServerResponse() {
                    @Override
                    public void onFailure() {
                        Log.d(TAG, "Sending of push token failure !");
                        servers.remove(0);
                        sendPushToken(servers);
                    }

                    @Override
                    public void onSuccess(final int responseCode, final String response) {
                        Log.d(TAG, "Sending of push token success");
                    }

                    @Override
                    public void onError(final int responseCode, final String errorMessage) {
                        Log.d(TAG, "Sending of push token error ! (code=" + responseCode + " error=" + errorMessage + ")");
                        // Same reply policy as getConfig: 5xx fails over to the next server, 401
                        // and 429 clear the list to force the delayed retry, other codes stop.
                        if ((responseCode >= 500) && (responseCode < 600)) {
                            servers.remove(0);
                            sendPushToken(servers);
                        } else if ((responseCode == 429) || (responseCode == 401)) {
                            servers.clear();
                            sendPushToken(servers);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            new CountDownTimer((long) NeoProtectParameters.getInstance().getServerFailTimeInterval() * 1000,
                    (long) NeoProtectParameters.getInstance().getServerFailTimeInterval() * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    //Without use
                }
                @Override
                public void onFinish() {
                    // The retry asks NeoProtectParameters for the primary servers again rather
                    // than reusing the list consumed by earlier callbacks.
                    sendPushToken(NeoProtectParameters.getInstance().getPrimaryServers("https"));
                }
            }.start();
        }
    }

    /**
     * Posts device information to the primary servers using the same head-first failover and
     * delayed retry as sendPushToken, without the token check.
     */
    private void sendInfo(final List<HttpServerInfo> servers) {
        if ((servers != null) && !servers.isEmpty()) {
            HttpServerRequest.Builder builder = null;
            try {
                // A JSONException while building the request ends this attempt without scheduling
                // a retry.
                builder = HttpServerRequest.getSendInfoBuilder();
                builder.address(servers.get(0).getAddress()).port(servers.get(0).getPort());
                HttpServer.post(this, builder.build(), new HttpServerResponse() {
                    @Override
                    public void onFailure() {
                        Log.d(TAG, "Sending of infos failure !");
                        servers.remove(0);
                        sendInfo(servers);
                    }

                    @Override
                    public void onSuccess(final int responseCode, final String response) {
                        Log.d(TAG, "Sending of infos success");
                    }

                    @Override
                    public void onError(final int responseCode, final String errorMessage) {
                        Log.d(TAG, "Sending of infos error ! (code=" + responseCode + " error=" + errorMessage + ")");
                        // 5xx moves to the next server; 401 and 429 empty the list so the retry
                        // waits the fail interval; any other error code ends the attempt.
                        if ((responseCode >= 500) && (responseCode < 600)) {
                            servers.remove(0);
                            sendInfo(servers);
                        } else if ((responseCode == 429) || (responseCode == 401)) {
                            servers.clear();
                            sendInfo(servers);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            new CountDownTimer((long) NeoProtectParameters.getInstance().getServerFailTimeInterval() * 1000,
                    (long) NeoProtectParameters.getInstance().getServerFailTimeInterval() * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    //Without use
                }
                @Override
                public void onFinish() {
                    sendInfo(NeoProtectParameters.getInstance().getPrimaryServers("https"));
                }
            }.start();
        }
    }

    /**
     * Reads locally stored events asynchronously and calls send on each one in the order returned;
     * the error branch only logs.
     */
    private void sendOldEvents() {
        EventDatabaseHandler.read(this, new DatabaseResultReceiver.ResultReceiverCallBack<List<Event>>() {
            @Override
            public void onSuccess(List<Event> events) {
                // The callback receives the list read from the database, and each event is resent
                // with a null second argument, as elsewhere in this class.
                Log.d(TAG, events.size() + " old events to send");
                for(Event event:events) {
                    event.send(PtiService.this, null);
                }
            }

            @Override
            public void onError(Exception e) {
                Log.d(TAG, "error reading old events or no old events");
            }
        });
    }

    /**
     * Registered in exitOff and removed in entryOff, so it reacts only while protection is on. A
     * configuration change reruns update(), new terms text clears acceptance, and a medallion or
     * smartband pairing change reruns UpdatedSettings so accessories connect or disconnect.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(key.equals(Preferences.KEY_CONFIG)) {
            Log.d(TAG, "Settings are updated");
            update();
        } else if(key.equals(Preferences.KEY_CGU)) {
            Log.d(TAG, "CGU are updated");
            //Flag global d'acceptation des CGU à faux
            Preferences.setAcceptCgu(this, false);
        } else if(key.equals(Preferences.KEY_MEDALLION_SOS) || key.equals(Preferences.KEY_SMARTBAND_SOS)) {
            updatedSettings();
        }
    }

    /**
     * Applies the current configuration: post-boot status, optional file logging, MQTT push
     * connections, fall-algorithm scale and calibration, the key-SOS activity component, then
     * detectors through updatedSettings. Called from exitOff and on each configuration change.
     */
    public void update() {
        // Copies the configured post-boot status into encrypted preferences, where it can be read
        // at boot without the full configuration.
        EncryptedPreferences.setPtiStatusAfterBoot(this, NeoProtectParameters.getInstance().getPtiStatusAfterBoot());

        // File logging through the HyperLog library at VERBOSE level when enabled; the disabled
        // branch only logs and leaves an earlier initialisation in place.
        if(NeoProtectParameters.getInstance().getHyperLog()) {
            Log.d(TAG, "HyperLog is enabled");
            HyperLog.initialize(this);
            HyperLog.setLogLevel(android.util.Log.VERBOSE);
        } else {
            Log.d(TAG, "HyperLog is disabled");
        }


        //Gestion de la liste des serveurs MQTT
        final Iterator<MqttServer> mqttServerIterator = mqttServers.iterator();
        // First pass over open connections: one whose address, port, ping interval, username and
        // password no longer match a configured entry is disconnected and removed, so a changed
        // password means disconnect here and reconnect as a new server below.
        while (mqttServerIterator.hasNext()) {
            final MqttServer mqttServer = mqttServerIterator.next();

            boolean found = false;
            for (final MqttServerInfo mqttServerInfo : NeoProtectParameters.getInstance().getPushMqttServers()) {
                // The match builds a MqttServerInfo from the live connection, so equality is
                // whatever MqttServerInfo.equals compares.
                if (mqttServerInfo.equals(new MqttServerInfo(mqttServer.getAddress(), mqttServer.getPort(), mqttServer.getPingInterval(), mqttServer.getUsername(), mqttServer.getPassword()))) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                //Le serveur MQTT n'est plus dans la liste à récupérer, il faut le déconnecter
                //(même non connecté, pour annuler sa reconnexion en attente)
                mqttServer.disconnect();

                // Removing through the iterator keeps the loop valid while mqttServers shrinks.
                mqttServerIterator.remove();
            }
        }
        // Second pass: configured entries without a matching open connection get a new MqttServer,
        // added to mqttServers before connecting so the next update recognises it as existing.
        if(!NeoProtectParameters.getInstance().getPushMqttServers().isEmpty()) {
            //Liste de nouveaux serveurs MQTT, connexion de ceux qui sont nouveaux
            for (final MqttServerInfo mqttServerInfo : NeoProtectParameters.getInstance().getPushMqttServers()) {
                boolean found = false;

                //Détermine si ze serveur MQTT est une nouvelle cible à atteindre
                for (final MqttServer mqttServer : mqttServers) {
                    if (mqttServerInfo.equals(new MqttServerInfo(mqttServer.getAddress(), mqttServer.getPort(), mqttServer.getPingInterval(), mqttServer.getUsername(), mqttServer.getPassword()))) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    //Le serveur MQTT est nouveau, on se connecte à lui
                    final MqttServer mqttServer = new MqttServer(PtiService.this, mqttServerInfo.getAddress(), mqttServerInfo.getPort(), mqttServerInfo.getUsername(), mqttServerInfo.getPassword(), mqttServerInfo.getPingInterval());
                    mqttServers.add(mqttServer);
                    Log.d(TAG, "Trying to connect to MQTT server " + mqttServer.getAddress() + ":" + mqttServer.getPort() + " ...");
                    // Connection callbacks come from the MQTT client; messageArrived is where push
                    // frames are acknowledged, stored and parsed.
                    mqttServer.connect(new MqttCallbackExtended() {
                        @Override
                        public void connectComplete(boolean reconnect, String serverURI) {
                            Log.d(TAG, "MQTT server " + serverURI + " connected");
                        }

                        @Override
                        public void connectionLost(Throwable cause) {
                            Log.d(TAG, "MQTT server " + mqttServer.getAddress() + " connection lost");
                        }

                        @Override
                        public void messageArrived(String topic, MqttMessage message) throws Exception {
                            // Payload bytes are decoded with the platform default charset.
                            final String msg = new String(message.getPayload());
                            Log.d(TAG, "message received from MQTT server " + mqttServer.getAddress() + ": " + msg);

                            //Parsing of JSON message
                            try {
                                final JSONObject jsonObject = new JSONObject(msg);

                                // Only JSON messages with a non-empty PushId are handled as push
                                // frames; other JSON and non-JSON payloads are dropped silently.
                                final String id = jsonObject.optString("PushId");
                                if (!id.isEmpty()) {
                                    //Trame PUSH
                                    final String topicAck = "D2S/" + mqttServer.getUsername() + "/" + Preferences.getLicense(PtiService.this) + "/PROTECTAND/ACK";
                                    // The acknowledgement topic combines the connection's username
                                    // with the stored license, and sendMsg is given the PushId and
                                    // that topic.
                                    mqttServer.sendMsg(id, topicAck);

                                    // A missing CorrelId is replaced by a random long; a CorrelId
                                    // that is not numeric makes parseLong throw, so the frame is
                                    // acknowledged but neither stored nor parsed.
                                    final String correlId = jsonObject.optString("CorrelId", String.valueOf(Math.abs(new Random().nextLong())));
                                    try {
                                        PushMessageDatabaseHandler.create(PtiService.this, Long.parseLong(correlId), msg, new DatabaseResultReceiver.ResultReceiverCallBack<Long>() {
                                            @Override
                                            public void onSuccess(Long itemId) {
                                                Log.d(TAG, "push message with id=" + itemId + " saved in database");

                                                // Parsing happens only after the database write
                                                // succeeds, so a frame whose write fails is
                                                // acknowledged but not acted on.
                                                final PushMessageParser pushMsgParser = new PushMessageParser();
                                                pushMsgParser.parse(PtiService.this, jsonObject);
                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                Log.d(TAG, "error writing of push message to database !");
                                            }
                                        });
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (JSONException e) {
                                //Message ignoré s'il n'est pas au format JSON
                            }
                        }

                        @Override
                        public void deliveryComplete(IMqttDeliveryToken token) {
                            Log.d(TAG, "MQTT delivery message completed");
                        }
                    });
                }
            }
        }

        //Gestion de l'échelle de l'algo de chute 2022
        if(NeoProtectParameters.getInstance().getAlgoFall2022Scales().size() == 1) {
            // A single configured scale is used as is, and any running calibrator is stopped
            // because there is nothing to choose between.
            final String defaultScale = NeoProtectParameters.getInstance().getAlgoFall2022Scales().get(0);
            Log.d(TAG, "one scale used for algo fall 2022: " + defaultScale);
            Preferences.setAlgoFall2022Scale(this, defaultScale);
            if(calibrator != null) {
                calibrator.stop();
                calibrator = null;
            }
        } else {
            //Affichage de l'indication sur la validité de la calibration
            if(!Preferences.getCalibrationUnderstood(this)) {
                // With several scales, the calibration notice opens on each update until the user
                // marks it understood; NEW_TASK is needed to start an activity from a service.
                final Intent intent = new Intent(this, CalibrationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            String algoFall2022Scale = Preferences.getAlgoFall2022Scale(this);
            // No stored scale yet: a reading of 0 is passed, so only a scale with a threshold
            // below zero other than -1 can be picked; the calibrator's measured maximum can later
            // choose a better one.
            if(algoFall2022Scale.isEmpty()) {
                algoFall2022Scale = getAlgoFall2022Scale(NeoProtectParameters.getInstance().getAlgoFall2022Scales(), 0);
                Log.d(TAG, "initial scale used for algo fall 2022: " + algoFall2022Scale);
                Preferences.setAlgoFall2022Scale(this, algoFall2022Scale);
            } else {
                Log.d(TAG, "scale used for algo fall 2022: " + Preferences.getAlgoFall2022Scale(this));
            }

            // The calibrator is created once and kept across updates, while start(2, 5) is called
            // on every update that has several scales.
            if(calibrator == null) {
                calibrator = new Calibrator(this);
                calibrator.addListener(new CalibratorListener() {
                    @Override
                    public void onScreenOnSamplingPeriodMeasured(double period) {
                        Log.d(TAG, "measured accelerometer sampling period during screen ON = " + period + "ms");
                    }

                    @Override
                    public void onScreenOffSamplingPeriodMeasured(double period) {
                        Log.d(TAG, "measured accelerometer sampling period during screen OFF = " + period + "ms");
                    }

                    // Adopts the scale chosen for the measured peak when its threshold is strictly
                    // higher than the stored scale's. E.g. thresholds 8, 16 and 32 with a peak of
                    // 20 pick 16: a stored 8 is replaced and detectors are reconfigured, a stored
                    // 32 is kept.
                    @Override
                    public void onMaxAccDetected(float maxAcc) {
                        Log.d(TAG, "max accelerometer value detected " + maxAcc);

                        //Si l'accéléromètre a un max plus faible alors change l'échelle à utiliser. Pas d'upscale, car ce serait prendre le risque de générer des fausses alarmes.
                        final float currentScaleSensitivity = NeoProtectParameters.getInstance().getAlgoFall2022ScaleThreshold(Preferences.getAlgoFall2022Scale(PtiService.this));
                        // The float peak is truncated to int before the lookup, e.g. 19.9 becomes
                        // 19.
                        final String newScale = getAlgoFall2022Scale(NeoProtectParameters.getInstance().getAlgoFall2022Scales(), (int) maxAcc);
                        if (NeoProtectParameters.getInstance().getAlgoFall2022ScaleThreshold(newScale) > currentScaleSensitivity) {
                            //Mise à jour de l'échelle utilisée
                            Log.d(TAG, "new default scale used: " + newScale);
                            Preferences.setAlgoFall2022Scale(PtiService.this, newScale);

                            //Mettre à jour les paramètres de l'algo
                            updatedSettings();
                        }
                    }
                });
            }
            calibrator.start(2, 5);
        }

        //Activation ou désactivation de l'activité SOS par touche
        if (NeoProtectParameters.getInstance().getKeySosEnable())
            getPackageManager().setComponentEnabledSetting(new ComponentName(this, KeySosActivity.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        else
            getPackageManager().setComponentEnabledSetting(new ComponentName(this, KeySosActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        //Mise à jour des fonctions, détecteurs et accessoires
        updatedSettings();
    }

    //PTI state machine management
    public void startPti() { ptiStateMachine.startPti(); }
    /**
     * StopPti is handled by DetectionOn, Prealarm and Alarm, each exiting to Off; in Off it is
     * ignored. The wrappers on these lines each post one event, and a state that does not name an
     * event in its switch ignores it.
     */
    public void stopPti() { ptiStateMachine.stopPti(); }
    /**
     * StartPrealarm is handled only in DetectionOn, so a detection during a prealarm or alarm is
     * dropped; this also makes the timer's repeated calls each second harmless.
     */
    public void startPrealarm(final Event eventSrc, final int prealarmDuration) { ptiStateMachine.startPrealarm(eventSrc, prealarmDuration); }
    /**
     * StopPrealarm is handled only in Prealarm; it returns to DetectionOn, which restarts the
     * detectors.
     */
    public void stopPrealarm() { ptiStateMachine.stopPrealarm(); }
    /**
     * StartAlarm is honoured in DetectionOn and Prealarm; in Off or during an alarm the call is
     * ignored and the event is neither shown nor sent.
     */
    public void startAlarm(final Event eventSrc) { ptiStateMachine.startAlarm(eventSrc); }
    /**
     * Only Alarm handles StopAlarm; the metadata, e.g. "timeout" or "call", ends up in the
     * ALARM_STOP event built by exitAlarm.
     */
    public void stopAlarm(final String metadata) { ptiStateMachine.stopAlarm(metadata); }
    /**
     * RestartDetectors acts only in DetectionOn, so unplugging the charger during an alarm does
     * not bring detectors back early.
     */
    public void restartDetectors() { ptiStateMachine.restartDetectors(); }
    /**
     * UpdatedSettings acts only in DetectionOn, running functions, then detectors, then
     * accessories, each step gated on the previous one succeeding.
     */
    public void updatedSettings() { ptiStateMachine.updatedSettings(); }
    /**
     * A duration of 0 is dropped before reaching the state machine; otherwise only DetectionOn
     * forwards the request to the server.
     */
    public void startTimer(final int durationInMin) { if(durationInMin != 0) ptiStateMachine.startTimer(durationInMin); }
    /**
     * StopTimer is handled only in DetectionOn; dismissing a timer prealarm stops the timer
     * through the Prealarm state instead.
     */
    public void stopTimer() { ptiStateMachine.stopTimer(); }

    /**
     * Flat state machine built on enum constants: the current state's process picks the
     * transition, calling exitAll or exit and then enterState, and returns false for events it
     * does not name. Data for a transition is written onto the enum constants themselves just
     * before dispatching.
     */
    private static class PtiStateMachine
    {
        /**
         * Event constants carry payload fields that the wrapper methods overwrite before posting;
         * as enum constants are singletons, process sees the values of the most recent call.
         */
        enum Event
        {
            StartPti, StopPti,
            StartPrealarm, StopPrealarm,
            StartAlarm, StopAlarm,
            RestartDetectors, UpdatedSettings, StartTimer, StopTimer,
            ;

            /**
             * Fields used by StartPrealarm and StartAlarm (source event, duration), StopAlarm
             * (metadata) and StartTimer (minutes).
             */
            private com.miverel.neoprotect.model.Event eventSrc;
            private String metadata = "";
            private int prealarmDuration = 0;
            private int timerDuration = 0;
        }

        /**
         * State constants hold the source event, prealarm duration and alarm metadata set before
         * entering them; every constant passes null as parent, so exitAll exits just the current
         * state.
         */
        enum State
        {
            /**
             * Initial state, and the state StopPti leads to from the other three states; StartPti
             * is the only event it handles.
             */
            Off(null)
                    {
                        @Override
                        void entry(final PtiStateMachine sm) {
                            // Off entry tears everything down and ends with stopSelf.
                            sm.context.entryOff();
                        }
                        @Override
                        void exit(final PtiStateMachine sm) {
                            // Leaving Off is where the service goes foreground, fetches its
                            // configuration and starts functions, before DetectionOn's entry
                            // starts detectors.
                            sm.context.exitOff();
                        }
                        @Override
                        boolean process(final PtiStateMachine sm, final Event event) {
                            boolean result = false;
                            switch (event) {
                                case StartPti:
                                    // exitAll runs exitOff first, then enterState runs
                                    // entryDetectionOn, so functions are up before detectors and
                                    // accessories start.
                                    sm.exitAll(sm.state, this);
                                    sm.enterState(DetectionOn);
                                    result = true;
                                    break;
                            }
                            return result;
                        }
                    },
            /**
             * Normal watching state: detectors, SOS receivers and accessories are active, and
             * settings and timer requests are handled here.
             */
            DetectionOn(null)
                    {
                        @Override
                        void entry(final PtiStateMachine sm) {
                            sm.context.entryDetectionOn();
                        }

                        @Override
                        void exit(final PtiStateMachine sm) {
                            sm.context.exitDetectionOn();
                        }

                        @Override
                        boolean process(final PtiStateMachine sm, final Event event) {
                            boolean result = false;
                            switch (event) {
                                case StopPti:
                                    sm.exitAll(sm.state, this);
                                    sm.enterState(Off);
                                    result = true;
                                    break;
                                case StartPrealarm:
                                    sm.exitAll(sm.state, this);
                                    // The payload is copied from the event constant onto the
                                    // target state before enterState, because the Prealarm entry
                                    // hook reads it back through sm.getState().
                                    Prealarm.setEventSrc(event.eventSrc);
                                    Prealarm.setPrealarmDuration(event.prealarmDuration);
                                    sm.enterState(Prealarm);
                                    result = true;
                                    break;
                                case StartAlarm:
                                    // Leaving DetectionOn runs exitDetectionOn, so detectors are
                                    // stopped for the whole alarm and restarted when StopAlarm
                                    // returns to DetectionOn.
                                    sm.exitAll(sm.state, this);
                                    Alarm.setEventSrc(event.eventSrc);
                                    sm.enterState(Alarm);
                                    result = true;
                                    break;
                                case RestartDetectors:
                                    // Restarting reuses startDetectors, which registers missing
                                    // receivers and starts detectors with current parameters,
                                    // without going through exit and entry.
                                    sm.context.startDetectors();
                                    result = true;
                                    break;
                                case UpdatedSettings:
                                    // Nested checks: detectors start only if functions started
                                    // without error, and accessories only if detectors did, so a
                                    // failing step leaves the later ones as they were.
                                    if(sm.context.startFunctionsRunning())
                                        if(sm.context.startDetectors()) {
                                            sm.context.connectAccessories();
                                        }
                                    result = true;
                                    break;
                                case StartTimer:
                                    // The server list is requested from NeoProtectParameters on
                                    // each call, because the timer requests remove entries from
                                    // the list they are given.
                                    sm.context.startRemoteTimer(event.timerDuration, NeoProtectParameters.getInstance().getPrimaryServers("https"));
                                    result = true;
                                    break;
                                case StopTimer:
                                    sm.context.stopRemoteTimer(NeoProtectParameters.getInstance().getPrimaryServers("https"));
                                    result = true;
                                    break;
                            }
                            return result;
                        }
                    },
            /**
             * Entered from DetectionOn only; detectors are already stopped while the prealarm
             * screen decides between alarm and return.
             */
            Prealarm(null)
                    {
                        @Override
                        void entry(final PtiStateMachine sm) {
                            // Opens the prealarm screen for the source event and duration that
                            // DetectionOn stored on this constant.
                            sm.context.startPrealarmActivity(sm.getState().getEventSrc(), sm.getState().getPrealarmDuration());
                        }

                        @Override
                        void exit(final PtiStateMachine sm) {
                            sm.context.exitPrealarm();
                        }

                        @Override
                        boolean process(final PtiStateMachine sm, final Event event) {
                            boolean result = false;
                            switch (event) {
                                case StopPti:
                                    sm.exitAll(sm.state, this);
                                    sm.enterState(Off);
                                    result = true;
                                    break;
                                case StartAlarm:
                                    // Prealarm to Alarm uses a single exit instead of exitAll;
                                    // with null parents both exit just this state, and DetectionOn
                                    // was already left on entering Prealarm.
                                    sm.exit(this);
                                    Alarm.setEventSrc(event.eventSrc);
                                    sm.enterState(Alarm);
                                    result = true;
                                    break;
                                case StopPrealarm:
                                    // Dismissing a timer-acknowledge prealarm also stops the local
                                    // countdown, which restarts detectors, and asks the server to
                                    // delete its timer; entering DetectionOn then starts detectors
                                    // again.
                                    if(sm.getState().getEventSrc().getType() == EventType.TIMER_ACK) {
                                        sm.context.stopLocalTimer();
                                        sm.context.stopRemoteTimer(NeoProtectParameters.getInstance().getPrimaryServers("https"));
                                    }
                                    sm.exit(this);
                                    sm.enterState(DetectionOn);
                                    result = true;
                                    break;
                            }
                            return result;
                        }
                    },
            Alarm(null)
                    {
                        @Override
                        void entry(final PtiStateMachine sm) {
                            // Alarm entry reads the source event stored on this constant by
                            // DetectionOn or Prealarm.
                            sm.context.entryAlarm(sm.getState().getEventSrc());
                        }

                        @Override
                        void exit(final PtiStateMachine sm) {
                            // Exit passes both the source event and the metadata stored by
                            // StopAlarm, so the ALARM_STOP event can reference what triggered the
                            // alarm and why it ended.
                            sm.context.exitAlarm(sm.getState().getEventSrc(), sm.getState().getMetadata());
                        }

                        @Override
                        boolean process(final PtiStateMachine sm, final Event event) {
                            boolean result = false;
                            switch (event) {
                                case StopPti:
                                    sm.exitAll(sm.state, this);
                                    sm.enterState(Off);
                                    result = true;
                                    break;
                                case StopAlarm:
                                    // Metadata is stored on this Alarm constant before exit,
                                    // because exitAlarm reads it back through sm.getState().
                                    metadata = event.metadata;
                                    sm.exit(this);
                                    sm.enterState(DetectionOn);
                                    result = true;
                                    break;
                            }
                            return result;
                        }
                    };

            /**
             * Each constant decides its own transitions; entry and exit default to doing nothing.
             */
            abstract boolean process(final PtiStateMachine sm, final Event event);
            void entry(final PtiStateMachine sm) {}
            void exit(final PtiStateMachine sm) {}
            private com.miverel.neoprotect.model.Event eventSrc;
            private int prealarmDuration = 0;

            /**
             * Written only by the StopAlarm branch and read by exitAlarm; the other states keep
             * the empty default.
             */
            String metadata = "";

            public com.miverel.neoprotect.model.Event getEventSrc() {
                return eventSrc;
            }
            public void setEventSrc(com.miverel.neoprotect.model.Event eventSrc) {
                this.eventSrc = eventSrc;
            }
            public int getPrealarmDuration() {
                return prealarmDuration;
            }
            public void setPrealarmDuration(int prealarmDuration) {
                this.prealarmDuration = prealarmDuration;
            }
            public String getMetadata() {
                return metadata;
            }

            State(final State parent) {
                this.parent = parent;
            }
            /**
             * Parent link walked by exitAll; null for every constant here.
             */
            State parent;
        }

        private final PtiService context;
        private State state;

        PtiStateMachine(final PtiService context) {
            this.context = context;
            // Starting in Off by assignment skips Off's entry hook, so constructing the machine
            // does not run the teardown or stopSelf.
            state = State.Off;
        }

        /**
         * Each wrapper hands one event to the current state's process; the boolean result is not
         * used.
         */
        private void startPti() { state.process(this, Event.StartPti); }
        private void stopPti() { state.process(this, Event.StopPti); }
        /**
         * Writes the source and duration into the shared StartPrealarm constant, then dispatches
         * it.
         */
        private void startPrealarm(final com.miverel.neoprotect.model.Event eventSrc, final int prealarmDuration) { Event startPrealarmEvent = Event.StartPrealarm; startPrealarmEvent.eventSrc = eventSrc; startPrealarmEvent.prealarmDuration = prealarmDuration; state.process(this, startPrealarmEvent); }
        private void stopPrealarm() { state.process(this, Event.StopPrealarm); }
        private void startAlarm(final com.miverel.neoprotect.model.Event eventSrc) { Event startAlarmEvent = Event.StartAlarm; startAlarmEvent.eventSrc = eventSrc; state.process(this, startAlarmEvent); }
        /**
         * Writes the metadata into the shared StopAlarm constant, then dispatches it.
         */
        private void stopAlarm(final String metadata) { Event stopAlarmEvent = Event.StopAlarm; stopAlarmEvent.metadata = metadata; state.process(this, stopAlarmEvent); }
        private void restartDetectors() { state.process(this, Event.RestartDetectors); }
        private void updatedSettings() { state.process(this, Event.UpdatedSettings); }
        /**
         * Writes the minutes into the shared StartTimer constant, then dispatches it.
         */
        private void startTimer(int timerDuration) { Event startTimerEvent = Event.StartTimer; startTimerEvent.timerDuration = timerDuration; state.process(this, startTimerEvent); }
        private void stopTimer() { state.process(this, Event.StopTimer); }

        State getState() { return state; }

        private void enterState(final State... states) {
            // The current state is set before entry hooks run, so a hook calling sm.getState()
            // reads the state being entered; with varargs the last argument becomes current and
            // hooks run outer to inner.
            state = states[states.length - 1];
            for (final State stateToEntry : states) {
                Log.d(TAG, "entry state " + stateToEntry);
                stateToEntry.entry(this);
            }
        }

        private void exit(final State stateToExit) {
            Log.d(TAG, "exit state " + stateToExit);
            stateToExit.exit(this);
        }

        //Sortie des états depuis l'état courant jusqu'au super état inclus
        private void exitAll(final State currentState, final State superState) {
            // Exits from the current state upward through parents until superState has been
            // exited; superState must be the current state or one of its ancestors for the walk to
            // stop.
            State current = currentState;
            while (true) {
                exit(current);
                if (current == superState)
                    return;
                current = current.parent;
            }
        }
    }

    //PTI state machine Off entry and exit methods
    private void entryOff() {
        // Off entry, reached by StopPti from any other state; detectors were stopped earlier when
        // DetectionOn was left, so this releases functions, accessories, the preference listener,
        // errors, receivers, MQTT connections and the wake lock.
        stopFunctionsRunning();

        disconnectAccessories();

        //Sauvegarde dans le journal et envoi au serveur de l'évènement que l'application est désactivée
        new Event(EventType.STOP).send(this, null);

        // With the change listener removed, configuration saves made while protection is off no
        // longer run update().
        Preferences.removeListener(this, this);

        // From here until exitOff errorManager is null; null-checked callers skip error reporting
        // in that window.
        if(errorManager != null) {
            errorManager.removeAll();
            errorManager = null;
        }

        if (disablePtiReceiver != null) {
            unregisterReceiver(disablePtiReceiver);
            disablePtiReceiver = null;
        }

        if (shutdownReceiver != null) {
            unregisterReceiver(shutdownReceiver);
            shutdownReceiver = null;
        }

        // MQTT connections are disconnected and the list cleared so that update() on the next
        // start sees none as existing and reconnects them all.
        for (final MqttServer mqttServer : mqttServers) {
            mqttServer.disconnect();
        }
        //Serveurs MQTT reconnectés par update() au prochain démarrage
        mqttServers.clear();

        if(wakelock != null) {
            wakelock.release();
            wakelock = null;
        }

        // Asks the system to stop the service; it stays alive while clients remain bound.
        stopSelf();
    }

    /**
     * Runs while leaving Off on StartPti, before DetectionOn's entry. Order matters: wake lock and
     * foreground first, then configuration, preference listener, remote fetches, error manager,
     * functions, timer resume and receivers.
     */
    private void exitOff() {
        //Notify listener that PTI status change
        synchronized (listeners) {
            // An empty error list tells listeners protection is on with no problems, the same
            // signal onNoError sends.
            for (final PtiListener pl : listeners) {
                pl.onPtiStatusChanged(new ArrayList<>());
            }
        }

        // Reuses an existing Wakelock object and acquires it on every exit from Off.
        if(wakelock == null) {
            //Acquisition du wakelock
            wakelock = new Wakelock(this);
        }
        wakelock.acquire(PowerManager.PARTIAL_WAKE_LOCK);

        final PtiNotification ptiNotification = new PtiNotification(this);
        // Foreground status with the "safety enabled" notification; error and alarm notifications
        // later reuse the same id to replace it.
        startForeground(ptiNotification.getId(), ptiNotification.buildNotification(getResources().getString(R.string.safety_is_enabled)));

        // Speaks the "safety enabled" message through SpeechService.
        Intent intent = new Intent(this, SpeechService.class);
        intent.putExtra(SpeechService.EXTRA_MESSAGE, getResources().getString(R.string.safety_is_enabled));
        startService(intent);

        //Sauvegarde dans le journal et envoi au serveur de l'évènement que l'application est activée
        new Event(EventType.START).send(this, null);

        //Get user parameters
        update();

        // update() above runs before this registration, so its own Preferences writes do not call
        // back into onSharedPreferenceChanged; the UpdatedSettings it posts is ignored because the
        // machine is still in Off during this hook.
        Preferences.addListener(this, this);

        //Get the config
        getConfig(NeoProtectParameters.getInstance().getConfigServers("https"));

        //Get CGU
        try {
            // The terms server is derived from the host of the configured terms URL on port 443; a
            // malformed URL skips the fetch, with no retry.
            final URL url = new URL(NeoProtectParameters.getInstance().getUrlCgu());
            final HttpServerInfo httpServerInfo = new HttpServerInfo("", url.getHost(), 443, false, false, false, 0);
            final List<HttpServerInfo> servers = new ArrayList<>();
            servers.add(httpServerInfo);
            getCgu(servers);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // Created after update() and before startFunctionsRunning, which adds and removes errors
        // on it without a null check.
        errorManager = new ErrorManager(this);
        errorManager.addListener(new ErrorListener() {
            @Override
            public void onErrorDetected(final List<Integer> errors) {
                // Any error replaces the foreground notification with the error messages and a
                // warning icon under the same id, and listeners get the resource ids.
                final PtiNotification ptiNotification = new PtiNotification(PtiService.this);
                final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                final List<String> messages = new ArrayList<>();
                for (final Integer error : errors)
                    messages.add(getResources().getString(error));
                notificationManager.notify(ptiNotification.getId(), ptiNotification.buildNotification(messages, R.drawable.ic_warning));

                synchronized (listeners) {
                    for (final PtiListener pl : listeners)
                        pl.onPtiStatusChanged(errors);
                }
            }

            @Override
            public void onNoError() {
                // No error restores the "safety enabled" notification and sends listeners an empty
                // list.
                final PtiNotification ptiNotification = new PtiNotification(PtiService.this);
                final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(ptiNotification.getId(), ptiNotification.buildNotification(getResources().getString(R.string.safety_is_enabled)));

                synchronized (listeners) {
                    for (final PtiListener pl : listeners)
                        pl.onPtiStatusChanged(new ArrayList<>());
                }
            }
        });

        // Functions start here; detectors and accessories follow in entryDetectionOn once this
        // hook returns. The boolean result is not checked.
        startFunctionsRunning();

        // Asks the primary servers whether a timer is already running, so a countdown started
        // before a restart resumes locally.
        getRemoteTimer(NeoProtectParameters.getInstance().getPrimaryServers("https"));

        //Enregistrement de la diffusion spécifique remontée lors de l'arrêt du device
        if (shutdownReceiver == null) {
            // Registered once per protection session for the system shutdown broadcast and
            // unregistered in entryOff.
            shutdownReceiver = new ShutdownReceiver();
            registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
        }

        //Enregistrement de la diffusion spécifique remontée lors de la désactivation du PTI par l'utilisateur
        if (disablePtiReceiver == null) {
            // Registered as not exported, so only this app can trigger the logout handling.
            disablePtiReceiver = new DisablePtiReceiver();
            ContextCompat.registerReceiver(this, disablePtiReceiver, new IntentFilter(ACTION_LOGOUT), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    //PTI state machine DetectionOn entry and exit methods
    private void entryDetectionOn() {
        // DetectionOn entry, also reached when a prealarm or alarm ends: detectors and accessories
        // are started again with current settings.
        startDetectors();

        connectAccessories();

        //Vérification de l'autorisation d'afficher au dessus des autres fenêtres, seulement à partir d'Android 10
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (overlayTimer == null)) {
            // Overlay check every 5000 ms with a duration of Long.MAX_VALUE, so it only ends when
            // exitDetectionOn cancels it; it adds or removes the overlay_disabled error on each
            // tick.
            overlayTimer = new CountDownTimer(Long.MAX_VALUE, 5000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (!Settings.canDrawOverlays(PtiService.this)) {
                        if(errorManager != null) {
                            errorManager.add(R.string.overlay_disabled);
                        }
                    } else {
                        if(errorManager != null) {
                            errorManager.remove(R.string.overlay_disabled);
                        }
                    }
                }
                @Override
                public void onFinish() {
                    //Without use
                }
            };
            overlayTimer.start();
        }
    }

    /**
     * Runs on every move out of DetectionOn, including into Prealarm and Alarm, so detectors, SOS
     * receivers, badge and reachability monitoring are off while a prealarm or alarm is shown;
     * accessories stay connected.
     */
    private void exitDetectionOn() {
        stopDetectors();

        if (overlayTimer != null) {
            overlayTimer.cancel();
            overlayTimer = null;
        }
        if(errorManager != null) {
            // Clearing the overlay error avoids a stale warning once the periodic check no longer
            // runs.
            errorManager.remove(R.string.overlay_disabled);
        }
    }

    //PTI state machine Prealarm entry and exit methods
    private void entryPrealarm() {
    }

    /**
     * Prealarm exit hook; its body is empty, and the timer handling for a dismissed timer prealarm
     * is done in Prealarm.process before the exit.
     */
    private void exitPrealarm() {
    }

    //PTI state machine Alarm entry and exit methods
    private void entryAlarm(final Event eventSrc) {
        // Alarm entry: opens the alarm screen with the source event, arms the optional timeout,
        // watches call state to set speaker and volume, and starts the repeated alarm
        // notification.
        final Intent intent = new Intent(this, AlarmActivity.class);
        intent.putExtra(AlarmActivity.EXTRA_EVENT, eventSrc);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        // A timeout of 0 means the alarm waits for a stop or a call; e.g. 5 gives 5 * 60 * 1000 =
        // 300000 ms, ticking every second.
        if(NeoProtectParameters.getInstance().getAlarmTimeout() != 0) {
            //Il y a un timeout avant d'arrêter automatiquement l'alarme
            alarmTimer = new CountDownTimer((long) NeoProtectParameters.getInstance().getAlarmTimeout() * 60 * 1000, 1000) { //in milliseconds, interval
                @Override
                public void onTick(long millisUntilFinished) {
                    //Without use
                }
                @Override
                public void onFinish() {
                    Log.d(TAG, "Timeout for mode alarm is elapsed");
                    stopAlarm("timeout");
                }
            };
            alarmTimer.start();
        }

        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            telephonyCallbackExtended = new TelephonyCallbackExtended(state -> {
                // Speaker rule: with loudspeaker enabled, an SOS alarm with the
                // SOS-without-loudspeaker option gets volume 0 and no speaker; otherwise speaker
                // on and volume left unchanged (-1). With loudspeaker disabled both stay
                // unchanged.
                boolean enableSpeaker = false;
                int volume = -1;

                if(NeoProtectParameters.getInstance().getAlarmLoudspeaker()) {
                    if(eventSrc != null && eventSrc.getType() == EventType.SOS && NeoProtectParameters.getInstance().getAlarmSosWithoutLoudspeaker()) {
                        volume = 0;
                    }
                    else {
                        enableSpeaker = true;
                    }
                }
                onCallStateChanged(state, enableSpeaker, volume);
            });
            // Callbacks run on the main executor, so onCallStateChanged executes on the main
            // thread.
            telephonyManager.registerTelephonyCallback(getMainExecutor(), telephonyCallbackExtended);
        }
        else {
            phoneStateListenerExtended = new PhoneStateListenerExtended(state -> {
                boolean enableSpeaker = false;
                int volume = -1;

                if(NeoProtectParameters.getInstance().getAlarmLoudspeaker()) {
                    if(eventSrc != null && eventSrc.getType() == EventType.SOS && NeoProtectParameters.getInstance().getAlarmSosWithoutLoudspeaker()) {
                        volume = 0;
                    }
                    else {
                        enableSpeaker = true;
                    }
                }
                onCallStateChanged(state, enableSpeaker, volume);
            });
            // Before Android 12 the older listener API is used for call-state changes.
            telephonyManager.listen(phoneStateListenerExtended, PhoneStateListener.LISTEN_CALL_STATE);
        }

        if(NeoProtectParameters.getInstance().getAlarmNotificationInterval() > 0) {
            // The interval setting is in seconds, e.g. 30 gives a notification every 30000 ms, for
            // a duration of Long.MAX_VALUE until exitAlarm cancels it.
            alarmNotificationsTimer = new CountDownTimer(Long.MAX_VALUE, (long)NeoProtectParameters.getInstance().getAlarmNotificationInterval() * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    final PtiNotification ptiNotification = new PtiNotification(PtiService.this);
                    final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(ptiNotification.getId(), ptiNotification.buildNotification(getResources().getString(R.string.alarm_in_progress)));
                }

                @Override
                public void onFinish() {
                    //Without use
                }
            };
            alarmNotificationsTimer.start();
        }
    }

    private void exitAlarm(final Event eventSrc, final String metadata) {
        // Tells the alarm screen to close, whether the alarm ended by timeout, call, user or
        // StopPti.
        sendBroadcast(new Intent(AlarmActivity.ACTION_FINISH_ALARM_ACTIVITY));

        // Cancelling the timeout keeps it from posting StopAlarm after the alarm has already
        // ended.
        if(alarmTimer != null)
            alarmTimer.cancel();

        // Acknowledges the SOS on a connected medallion.
        if (medallionSosDetector != null) {
            medallionSosDetector.acknowledgeSos();
        }

        // ALARM_STOP metadata takes the form {"eventsrc": "license,type,UTC
        // yyyyMMddHHmmss,metadata"}, e.g. a source created at 14:03:07 UTC ending by timeout
        // yields a timestamp ending in 140307 and the word timeout.
        Event ackAlarmEvent = new Event(EventType.ALARM_STOP);
        if(eventSrc != null) {
            try {
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                final String eventDate = dateFormat.format(eventSrc.getCreatedAt());
                ackAlarmEvent.setMetadata("{\"eventsrc\": \"" + Preferences.getLicense(PtiService.this) +"," + eventSrc.getType().getValue() + "," + eventDate + "," + metadata + "\"}");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        ackAlarmEvent.send(this, null);

        // Unregisters the call watcher added on alarm entry, matching the platform version used to
        // register it.
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(telephonyCallbackExtended != null) {
                telephonyManager.unregisterTelephonyCallback(telephonyCallbackExtended);
            }
        } else {
            if(phoneStateListenerExtended != null) {
                telephonyManager.listen(phoneStateListenerExtended, PhoneStateListener.LISTEN_NONE);
            }
        }

        // The notification is reset to "safety enabled" only when the repeat timer was created;
        // otherwise the current notification is left as it is.
        if(alarmNotificationsTimer != null) {
            alarmNotificationsTimer.cancel();

            //Reset notification
            final PtiNotification ptiNotification = new PtiNotification(this);
            final NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(ptiNotification.getId(), ptiNotification.buildNotification(getResources().getString(R.string.safety_is_enabled)));
        }
    }

    //Manage others functions
    private boolean startFunctionsRunning() {
        // Builds or reconfigures location, battery, tracking, Wi-Fi tags, beacons, indoor/outdoor
        // detection and screen-sleep blocking from configuration. A start that returns false sets
        // error, reported as configuration_error, and the method returns false.
        boolean error = false;

        //Location manager
        if(NeoProtectParameters.getInstance().getLocationEnable()) {
            // The manager and its listener are created once, and the initial LOCATION_ON or
            // LOCATION_OFF event is sent only at that moment.
            if(locationManager == null) {
                locationManager = new LocationManager();
                locationManager.addListener(new LocationManager.ILocationListener() {
                    @Override
                    public void onLocationProvidersEnabled() {
                        new Event(EventType.LOCATION_ON).send(PtiService.this, null);
                        if(errorManager != null)
                            errorManager.remove(R.string.location_disabled);
                    }

                    @Override
                    public void onLocationProvidersDisabled() {
                        new Event(EventType.LOCATION_OFF).send(PtiService.this, null);
                        // A disabled location provider is always logged as an event but raised as
                        // an error only when the warning option is set.
                        if(NeoProtectParameters.getInstance().getLocationWarningLocationOff()) {
                            if (errorManager != null)
                                errorManager.add(R.string.location_disabled);
                        }
                    }

                    @Override
                    public void onPlayServicesNotWorking() {
                        if (errorManager != null)
                            errorManager.add(R.string.play_services_not_working);
                    }

                    @Override
                    public void onLocationUpdated(Location location) {
                        //Without use
                    }
                });

                if(locationManager.isLocationEnabled(this)) {
                    new Event(EventType.LOCATION_ON).send(this, null);
                }
                else {
                    new Event(EventType.LOCATION_OFF).send(this, null);
                }
            }

            // Location updates are started on every pass, not only on creation, with the current
            // interval.
            if(!locationManager.startLocationUpdates(this, NeoProtectParameters.getInstance().getLocationTimeInterval())) {
                error = true;
            }
        }
        else {
            // Disabling location stops updates and drops the manager, so re-enabling sends a fresh
            // initial location event.
            if(locationManager != null) {
                locationManager.stopLocationUpdates(this);
                locationManager = null;
            }
        }

        //Battery manager
        if(batteryMonitor == null) {
            // The battery monitor is not tied to a setting; it is created once and restarted on
            // every pass.
            batteryMonitor = new BatteryMonitor(this);
            batteryMonitor.addListener(new BatteryListener() {
                @Override
                public void onBatteryLow() {
                    Log.d(TAG, "battery is low");
                    new Event(EventType.BATT_LOW).send(PtiService.this, null);
                }

                @Override
                public void onBatteryFull() {
                    Log.d(TAG, "battery is full");
                    new Event(EventType.BATT_FULL).send(PtiService.this, null);
                }

                @Override
                public void onBatteryChanged(final int batteryLevelPercent) {

                }

                @Override
                public void onPowerConnected() {
                    Log.d(TAG, "power is connected");
                    new Event(EventType.BATT_POWER_OK).send(PtiService.this, null);

                    // Plugging in drops the immobility and tilt-fall detectors unless each is
                    // allowed while charging; unplugging posts RestartDetectors, which recreates
                    // them while in DetectionOn.
                    if(immobilityDetector != null && !NeoProtectParameters.getInstance().getImmobilityEnableWhenCharging()) {
                        immobilityDetector.stop();
                        immobilityDetector = null;
                    }
                    if(tiltFallDetector != null && !NeoProtectParameters.getInstance().getTiltFallEnableWhenCharging()) {
                        tiltFallDetector.stop();
                        tiltFallDetector = null;
                    }
                }

                @Override
                public void onPowerDisconnected() {
                    Log.d(TAG, "power is disconnected");
                    new Event(EventType.BATT_POWER_NOK).send(PtiService.this, null);
                    restartDetectors();
                }
            });
        }
        if(!batteryMonitor.start(20)) {
            error = true;
        }

        //Tracker
        if(NeoProtectParameters.getInstance().getTrackingEnable() && (NeoProtectParameters.getInstance().getTrackingTimeInterval() > 0 || NeoProtectParameters.getInstance().getTrackingDistanceInterval() > 0)) {
            // Tracking runs when enabled and a time or distance interval is positive; the tracker
            // is started with the time interval and each detection sends a POSITION event.
            if(tracker == null) {
                tracker = new Tracker();
                tracker.addListener(new TrackerListener() {
                    @Override
                    public void onTrackDetected() {
                        Log.d(TAG, "tracking is requested");
                        new Event(EventType.POSITION).send(PtiService.this, null);
                    }

                    @Override
                    public void onTrackEnded() {
                        Log.d(TAG, "tracking is ended");
                    }
                });
            }
            if(!tracker.start(NeoProtectParameters.getInstance().getTrackingTimeInterval())) {
                error = true;
            }
        }
        else {
            if(tracker != null) {
                tracker.stop();
                tracker = null;
            }
        }

        //WIFI tag manager
        if (NeoProtectParameters.getInstance().getIndoorWifiScanInterval() > 0) {
            // Wi-Fi tag scanning runs when the scan interval is positive, with the configured
            // filters.
            if (wifiDetector == null) {
                wifiDetector = new WifiDetector(this);
                wifiDetector.addListener(new WifiDetector.IWifiListener() {
                    @Override
                    public void onWifiDetected(String wifiTag) {
                        Log.d(TAG, "new hotspot WIFI is detected: " + wifiTag);
                        // Colons are removed and only 12-character results are used, the tag id
                        // being the last 8 characters; e.g. AA:BB:CC:DD:EE:FF gives AABBCCDDEEFF,
                        // then CCDDEEFF.
                        final String uuid = wifiTag.replaceAll(":", "");
                        if (uuid.length() == 12) {
                            // With last-tag-only, stored TAG events are deleted asynchronously
                            // before the new one is sent, so queued older tags give way to the
                            // newest.
                            if (NeoProtectParameters.getInstance().getIndoorSendLastTagOnly()) {
                                EventDatabaseHandler.delete(PtiService.this, EventType.TAG, new DatabaseResultReceiver.ResultReceiverCallBack<Integer>() {
                                    @Override
                                    public void onSuccess(Integer rows) {
                                        Log.d(TAG, rows + " events " + EventType.TAG + " deleted from database events table");
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                    }
                                });
                            }

                            final Event event = new Event(EventType.TAG);
                            event.setTagId(uuid.substring(4));
                            event.send(PtiService.this, null);
                        }
                    }

                    @Override
                    public void onWifiDisabled() {
                        Log.d(TAG, "WIFI is disabled");
                        Toast.makeText(PtiService.this, getResources().getString(R.string.wifi_not_enabled), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onWifiEnabled() {
                        Log.d(TAG, "WIFI is enabled");
                    }
                });
            }
            if (!wifiDetector.start(NeoProtectParameters.getInstance().getIndoorWifiScanInterval(), NeoProtectParameters.getInstance().getIndoorWifiFilters()))
                error = true;
        } else {
            if (wifiDetector != null) {
                wifiDetector.stop();
                wifiDetector = null;
            }
        }

        //Beacon tag manager
        if (NeoProtectParameters.getInstance().getIndoorBeaconEnable()) {
            // The beacon manager and its listener are created once and restarted on every pass
            // with the current RSSI threshold, averaging and timeout.
            if (beaconLocationManager == null) {
                beaconLocationManager = new BeaconLocationManager(this);
                beaconLocationManager.addListener(new BeaconLocationManager.IBeaconLocationListener() {
                    @Override
                    public void onLocationUpdated(final String beaconTag, final int batteryLevel) {
                        // A beacon counts as new only when its tag has at least 10 characters and
                        // differs from CurrentBeacon's; the log shows the tag from index 9 on.
                        if (beaconTag != null && beaconTag.length() >= 10 && !beaconTag.equals(CurrentBeacon.getInstance().getUuid())) {
                            Log.d(TAG, "new beacon location B" + beaconTag.substring(9));

                            // Stored in CurrentBeacon, shared with IndoorOutdoorDetector, which
                            // received the same instance.
                            CurrentBeacon.getInstance().setUuid(beaconTag);

                            if (NeoProtectParameters.getInstance().getIndoorSendLastTagOnly()) {
                                EventDatabaseHandler.delete(PtiService.this, EventType.TAG, new DatabaseResultReceiver.ResultReceiverCallBack<Integer>() {
                                    @Override
                                    public void onSuccess(Integer rows) {
                                        Log.d(TAG, rows + " events " + EventType.TAG + " deleted from database events table");
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                    }
                                });
                            }

                            // TAG events are held back only while an indoor/outdoor detector
                            // exists and is still Undefined.
                            if (indoorOutdoorDetector == null || (indoorOutdoorDetector != null && indoorOutdoorDetector.getState() != IndoorOutdoorDetector.State.Undefined)) {
                                final Event event = new Event(EventType.TAG);
                                event.setTagId(CurrentBeacon.getInstance().getTagId());
                                // A battery level of -1 sends the TAG without beacon metadata.
                                if (batteryLevel != -1) {
                                    event.setMetadata("{\"beacon\": " + batteryLevel + "}");
                                }
                                event.send(PtiService.this, null);
                            }

                        }
                    }

                    @Override
                    public void onBatteryLevelUpdated(final String beaconTag, final int batteryLevel) {
                        if (beaconTag != null && beaconTag.length() >= 10) {
                            Log.d(TAG, "update of battery level " + batteryLevel + "% for beacon B" + beaconTag.substring(9));
                            final String beaconTagEnding = CurrentBeacon.getInstance().getUuid();
                            if (beaconTag.equals(beaconTagEnding)) {
                                if (indoorOutdoorDetector == null || (indoorOutdoorDetector != null && indoorOutdoorDetector.getState() != IndoorOutdoorDetector.State.Undefined)) {
                                    final Event event = new Event(EventType.TAG);
                                    // A battery update for the current beacon sends a TAG with the
                                    // level; a level of -1 sends nothing.
                                    if (batteryLevel != -1) {
                                        event.setTagId(CurrentBeacon.getInstance().getTagId());
                                        event.setMetadata("{\"beacon\": " + batteryLevel + "}");
                                        event.send(PtiService.this, null);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onNoBeaconDetected() {
                        Log.d(TAG, "no more beacons detected");

                        // With the no-beacon option off, the current beacon stays recorded and no
                        // NO_BEACON event is sent.
                        if(NeoProtectParameters.getInstance().getIndoorBeaconEventNoBeacon()) {
                            if (indoorOutdoorDetector == null || (indoorOutdoorDetector != null && indoorOutdoorDetector.getState() != IndoorOutdoorDetector.State.Undefined)) {
                                final Event event = new Event(EventType.NO_BEACON);
                                event.setTagId(CurrentBeacon.getInstance().getTagId());
                                event.send(PtiService.this, null);
                            }
                            // Clearing the current beacon makes the next detected beacon count as
                            // new.
                            CurrentBeacon.getInstance().setUuid("");
                        }
                    }
                });
            }
            if(!beaconLocationManager.start(500, NeoProtectParameters.getInstance().getIndoorBeaconRssiThreshold(), NeoProtectParameters.getInstance().getIndoorBeaconRssiAverage(), NeoProtectParameters.getInstance().getIndoorBeaconTimeout())) {
                error = true;
            }
        } else {
            if (beaconLocationManager != null) {
                beaconLocationManager.stop();
                beaconLocationManager = null;
            }
            // Cleared when beacons are disabled so that re-enabling reports the first beacon as
            // new.
            CurrentBeacon.getInstance().setUuid("");
        }

        //Indoor / outdoor detection
        if(NeoProtectParameters.getInstance().getIndoorOutdoorDetectionMode() > 0) {
            // Indoor/outdoor mode above 0 turns the detector on; it is created once, and later
            // passes leave an existing detector as it is.
            if(indoorOutdoorDetector == null) {
                // The initial state comes from Preferences, so the last indoor/outdoor status
                // survives a restart; each callback writes the new state back.
                indoorOutdoorDetector = new IndoorOutdoorDetector(this, CurrentBeacon.getInstance(), Preferences.getIndoorOutdoorState(this), new IndoorOutdoorListener() {
                    @Override
                    public void onIndoorDetected(final String tagId) {
                        new Event(EventType.INDOOR).send(PtiService.this, null);

                        if(NeoProtectParameters.getInstance().getIndoorOutdoorDetectionMode() > 0) {
                            synchronized (listeners) {
                                for (final PtiListener pl : listeners) {
                                    pl.onIndoorDetected();
                                }
                            }
                        }

                        // An indoor result with a tag id also sends a TAG event for that id.
                        if (!TextUtils.isEmpty(tagId)) {
                            final Event event = new Event(EventType.TAG);
                            event.setTagId(tagId);
                            event.send(PtiService.this, null);
                        }

                        Preferences.setIndoorOutdoorState(PtiService.this, IndoorOutdoorDetector.State.Indoor);

                        errorManager.remove(R.string.indoor_outdoor_status_undefined);
                    }

                    @Override
                    public void onOutdoorDetected() {
                        new Event(EventType.OUTDOOR).send(PtiService.this, null);

                        if(NeoProtectParameters.getInstance().getIndoorOutdoorDetectionMode() > 0) {
                            synchronized (listeners) {
                                for (final PtiListener pl : listeners) {
                                    pl.onOutdoorDetected();
                                }
                            }
                        }

                        Preferences.setIndoorOutdoorState(PtiService.this, IndoorOutdoorDetector.State.Outdoor);

                        errorManager.remove(R.string.indoor_outdoor_status_undefined);
                    }

                    @Override
                    public void onUndefinedDetected() {
                        if(NeoProtectParameters.getInstance().getIndoorOutdoorDetectionMode() > 0) {
                            synchronized (listeners) {
                                for (final PtiListener pl : listeners) {
                                    pl.onIndoorOutdoorUndefined();
                                }
                            }
                        }
                        Preferences.setIndoorOutdoorState(PtiService.this, IndoorOutdoorDetector.State.Undefined);

                        // An undefined status is raised as an error and cleared by the next indoor
                        // or outdoor result.
                        errorManager.add(R.string.indoor_outdoor_status_undefined);
                    }

                    @Override
                    public void onLocationUpdated(String locationTag) {
                        //Without use
                    }
                });
            }
        }
        else {
            if(indoorOutdoorDetector != null) {
                indoorOutdoorDetector.stop();
                indoorOutdoorDetector = null;
            }
            // Turning detection off resets the stored state and clears the undefined warning.
            Preferences.setIndoorOutdoorState(PtiService.this, IndoorOutdoorDetector.State.Undefined);
            errorManager.remove(R.string.indoor_outdoor_status_undefined);
        }

        //Blocage de la mise en veille de l'écran
        if(NeoProtectParameters.getInstance().getScreenOff() == 0) {
            // Screen-sleep setting 0 blocks sleep and 1 lets the screen sleep; other values leave
            // the blocker as it was.
            if(screenOffBlocker == null)
                screenOffBlocker = new ScreenOffBlocker(this);
            screenOffBlocker.start();
        }
        else if(NeoProtectParameters.getInstance().getScreenOff() == 1) {
            if(screenOffBlocker != null) {
                screenOffBlocker.stop();
                screenOffBlocker = null;
            }
        }

        // The configuration error reflects this pass only; startDetectors performs the same add or
        // remove for its own result.
        if (error) {
            errorManager.add(R.string.configuration_error);
        } else {
            errorManager.remove(R.string.configuration_error);
        }

        return !error;
    }

    /**
     * Tears down what startFunctionsRunning creates, plus the calibrator created by update();
     * setting the fields to null lets the next start build fresh objects.
     */
    private void stopFunctionsRunning() {
        if(locationManager != null) {
            locationManager.stopLocationUpdates(this);
            locationManager = null;
        }

        if(batteryMonitor != null) {
            batteryMonitor.stop();
            batteryMonitor = null;
        }

        if(tracker != null) {
            tracker.stop();
            tracker = null;
        }

        if(wifiDetector != null) {
            wifiDetector.stop();
            wifiDetector = null;
        }

        if(beaconLocationManager != null) {
            beaconLocationManager.stop();
            beaconLocationManager = null;
        }

        // The current beacon is cleared before the detector stops, and the stored state is reset
        // to Undefined for the next start.
        CurrentBeacon.getInstance().setUuid("");
        if(indoorOutdoorDetector != null) {
            indoorOutdoorDetector.stop();
            indoorOutdoorDetector = null;
        }

        Preferences.setIndoorOutdoorState(this, IndoorOutdoorDetector.State.Undefined);

        if(screenOffBlocker != null) {
            screenOffBlocker.stop();
            screenOffBlocker = null;
        }

        if(calibrator != null) {
            calibrator.stop();
            calibrator = null;
        }
    }

    /**
     * Called from DetectionOn entry, RestartDetectors, UpdatedSettings and stopLocalTimer.
     * Receivers are registered only while their field is null, so repeated calls do not register
     * twice, while enabled detectors are restarted with current parameters and disabled ones
     * dropped.
     */
    private boolean startDetectors() {
        boolean error = false;

        if (sosReceiver == null) {
            sosReceiver = new SosReceiver();
            // One not-exported receiver covers the menu SOS, BP1 to BP5, badge taps and the
            // dedicated key action.
            final IntentFilter filter = new IntentFilter(ACTION_BUTTON_SOS);
            filter.addAction(ACTION_BUTTON_BP1);
            filter.addAction(ACTION_BUTTON_BP2);
            filter.addAction(ACTION_BUTTON_BP3);
            filter.addAction(ACTION_BUTTON_BP4);
            filter.addAction(ACTION_BUTTON_BP5);
            filter.addAction(BadgeSos.ACTION_BADGE_SOS); //SOS by clicking on the badge
            filter.addAction("com.miverel.neoprotect.action.KEY_SOS"); //SOS by dedicated key
            ContextCompat.registerReceiver(this, sosReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if (esafemeSosReceiver == null) {
            esafemeSosReceiver = new SosReceiver();
            final IntentFilter esafemeFilter = new IntentFilter(ACTION_ESAFEME_SOS); //SOS by clicking on eSafeMe SOS
            // A second SosReceiver instance is registered as exported for the external SOS action.
            ContextCompat.registerReceiver(this, esafemeSosReceiver, esafemeFilter, ContextCompat.RECEIVER_EXPORTED);
        }

        //Détection du SOS par secousse
        if (NeoProtectParameters.getInstance().getShakeSosEnable()) {
            // The shake detector and its listener are created once; the settings below are rebuilt
            // and applied on every pass.
            if (shakeSosDetector == null) {
                shakeSosDetector = new ShakeSosDetector(this);
                shakeSosDetector.addListener(new ShakeSosListener() {
                    @Override
                    public void onShakeSosDetected() {
                        Log.d(TAG, "shake SOS is detected");
                        final Event event = new Event(EventType.SOS);
                        final JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("sos", getResources().getString(R.string.sos_by_shaking));
                            event.setMetadata(jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Shake SOS goes through a prealarm when a positive duration is set, then
                        // an alarm if enabled, else the event is sent and the SOS text spoken.
                        if (NeoProtectParameters.getInstance().getPrealarmDuration() > 0)
                            startPrealarm(event, NeoProtectParameters.getInstance().getPrealarmDuration());
                        else {
                            if (NeoProtectParameters.getInstance().getAlarmEnable())
                                startAlarm(event);
                            else {
                                event.send(PtiService.this, null);
                                Intent intent = new Intent(PtiService.this, SpeechService.class);
                                intent.putExtra(SpeechService.EXTRA_MESSAGE, NeoProtectParameters.getInstance().getSosText());
                                startService(intent);
                            }
                        }
                    }

                    @Override
                    public void onShakeSosLog(String s) {

                    }
                });
            }
            final ShakeSosSettings shakeSosSettings = new ShakeSosSettings();
            shakeSosSettings.setNbPeaks(NeoProtectParameters.getInstance().getShakeSosCounter());
            // The configured threshold is 1-based and shifted to an index for the energy lookup,
            // e.g. setting 3 uses entry 2; peaks must lie between 100 and 300 apart, in
            // ShakeSosSettings' units.
            shakeSosSettings.setHighLevel((float)NeoProtectParameters.getInstance().getEnergyShakeSosThreshold(NeoProtectParameters.getInstance().getShakeSosThreshold() - 1));
            shakeSosSettings.setMinPeakDistance(100);
            shakeSosSettings.setMaxPeakDistance(300);
            error = !shakeSosDetector.start(shakeSosSettings);
        } else {
            if(shakeSosDetector != null) {
                shakeSosDetector.stop();
                shakeSosDetector = null;
            }
        }

        //Détecteur SOS écran ON/OFF
        if (NeoProtectParameters.getInstance().getScreenSosEnable()) {
            // The screen SOS detector and its listener are created once and restarted with the
            // current count and timeout.
            if (screenSosDetector == null) {
                screenSosDetector = new ScreenSosDetector(this);
                screenSosDetector.addListener(() -> {
                    Log.d(TAG, "screen SOS is detected");

                    final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // During an active call a screen-button SOS is ignored unless the option to
                    // allow it during calls is set.
                    if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK && !NeoProtectParameters.getInstance().getScreenSosEnableDuringCall()) //No alarm during a call
                        return;

                    if (NeoProtectParameters.getInstance().getScreenSosVibrator())
                        Vibrator.vibrate(PtiService.this, 1500);

                    final Event event = new Event(EventType.SOS);
                    final JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("sos", getResources().getString(R.string.sos_by_button_onoff));
                        event.setMetadata(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // This source uses a prealarm only when both its own prealarm option is set
                    // and the duration is positive.
                    if (NeoProtectParameters.getInstance().getScreenSosPrealarm() && NeoProtectParameters.getInstance().getPrealarmDuration() > 0)
                        startPrealarm(event, NeoProtectParameters.getInstance().getPrealarmDuration());
                    else {
                        if (NeoProtectParameters.getInstance().getAlarmEnable())
                            startAlarm(event);
                        else {
                            event.send(PtiService.this, null);
                            Intent intent = new Intent(PtiService.this, SpeechService.class);
                            intent.putExtra(SpeechService.EXTRA_MESSAGE, NeoProtectParameters.getInstance().getSosText());
                            startService(intent);
                        }
                    }
                });
            }
            if (!screenSosDetector.start(NeoProtectParameters.getInstance().getScreenSosCounter(), NeoProtectParameters.getInstance().getScreenSosTimeout()))
                error = true;
        } else {
            if(screenSosDetector != null) {
                screenSosDetector.stop();
                screenSosDetector = null;
            }
        }

        //Affichage du badge SOS
        if (NeoProtectParameters.getInstance().getBadgeSosEnable()) {
            // The badge is created only when absent, so position or alpha changes need
            // showBadgeSos, which recreates it.
            final int dimenBadgeSosRectangle = BadgeSosCoordinates.getDimension(this);
            if (badgeSos == null) {
                badgeSos = new BadgeSos(this, dimenBadgeSosRectangle, dimenBadgeSosRectangle, Preferences.getAlphaBadgeSos(this));
                badgeSos.show(BadgeSosCoordinates.getX(this), BadgeSosCoordinates.getY(this));
            }
        } else {
            if(badgeSos != null) {
                badgeSos.remove();
                badgeSos = null;
            }
        }

        //Détection de chute sur accéléromètre alternatif AlgoFall
        if (NeoProtectParameters.getInstance().getAlgoFallEnable()) {
            // The fall detector and its listener are created once; its settings are rebuilt from
            // configuration on every pass.
            if (algoFall2022Detector == null) {
                algoFall2022Detector = new AlgoFall2022Detector(this);
                algoFall2022Detector.addListener(new AlgoFall2022Listener() {
                    @Override
                    public void onAlgoFall2022Detected() {
                        Log.d(TAG, "fall is detected");

                        final Event event = new Event(EventType.FALL);
                        if (NeoProtectParameters.getInstance().getPrealarmDuration() > 0)
                            startPrealarm(event, NeoProtectParameters.getInstance().getPrealarmDuration());
                        else {
                            if (NeoProtectParameters.getInstance().getAlarmEnable())
                                startAlarm(event);
                            else {
                                event.send(PtiService.this, null);
                                Intent intent = new Intent(PtiService.this, SpeechService.class);
                                intent.putExtra(SpeechService.EXTRA_MESSAGE, NeoProtectParameters.getInstance().getFallText());
                                startService(intent);
                            }
                        }
                    }

                    @Override
                    public void onAlgoFall2022Log(String s) {

                    }
                });
            }
            // Configured sensitivity is inverted as 10 minus the value, e.g. 7 gives 3; a result
            // outside 0..9, such as 10 from a setting of 0, falls back to 5.
            final int algoFallScale = 10 - NeoProtectParameters.getInstance().getAlgoFallScale();
            Log.d(TAG, "Sensibility of algofall 2022: " + (algoFallScale < 0 || algoFallScale > 9 ? 5 : algoFallScale));
            final AlgoFall2022Settings algoFall2022Settings = new AlgoFall2022Settings();
            // Each parameter is looked up by that sensitivity index and the stored fall-algorithm
            // scale label, so a scale change by the calibrator alters every value below.
            algoFall2022Settings.setSamplesBuffer(NeoProtectParameters.getInstance().getAlgoFall2022SamplesBuffer(algoFallScale < 0 || algoFallScale > 9 ? 5 : algoFallScale, Preferences.getAlgoFall2022Scale(PtiService.this)));
            algoFall2022Settings.setFallDetectionTimeout(NeoProtectParameters.getInstance().getAlgoFall2022FallDetectionTimeout(algoFallScale < 0 || algoFallScale > 9 ? 5 : algoFallScale, Preferences.getAlgoFall2022Scale(PtiService.this)));
            algoFall2022Settings.setLevelThreshold(NeoProtectParameters.getInstance().getAlgoFall2022LevelThreshold(algoFallScale < 0 || algoFallScale > 9 ? 5 : algoFallScale, Preferences.getAlgoFall2022Scale(PtiService.this)));
            algoFall2022Settings.setPscalarInterval(NeoProtectParameters.getInstance().getAlgoFall2022PscalarInterval(algoFallScale < 0 || algoFallScale > 9 ? 5 : algoFallScale, Preferences.getAlgoFall2022Scale(PtiService.this)));
            algoFall2022Settings.setPscalarThreshold(NeoProtectParameters.getInstance().getAlgoFall2022PscalarThreshold(algoFallScale < 0 || algoFallScale > 9 ? 5 : algoFallScale, Preferences.getAlgoFall2022Scale(PtiService.this)));
            algoFall2022Settings.setFreeFallThreshold(NeoProtectParameters.getInstance().getAlgoFall2022FreeFallThreshold(algoFallScale < 0 || algoFallScale > 9 ? 5 : algoFallScale, Preferences.getAlgoFall2022Scale(PtiService.this)));
            algoFall2022Settings.setFreeFallMinDuration(NeoProtectParameters.getInstance().getAlgoFall2022FreeFallMinDuration(algoFallScale < 0 || algoFallScale > 9 ? 5 : algoFallScale, Preferences.getAlgoFall2022Scale(PtiService.this)));
            algoFall2022Settings.setFreeFallMaxDuration(NeoProtectParameters.getInstance().getAlgoFall2022FreeFallMaxDuration(algoFallScale < 0 || algoFallScale > 9 ? 5 : algoFallScale, Preferences.getAlgoFall2022Scale(PtiService.this)));
            algoFall2022Settings.setMinDelayBeforeCheckRotation(NeoProtectParameters.getInstance().getAlgoFall2022MinDelayBeforeCheckRotation(algoFallScale < 0 || algoFallScale > 9 ? 5 : algoFallScale, Preferences.getAlgoFall2022Scale(PtiService.this)));
            algoFall2022Settings.setImmobilityThreshold(NeoProtectParameters.getInstance().getAlgoFall2022ImmobilityThreshold(algoFallScale < 0 || algoFallScale > 9 ? 5 : algoFallScale, Preferences.getAlgoFall2022Scale(PtiService.this)));
            algoFall2022Settings.setImmobilityMinDuration(NeoProtectParameters.getInstance().getAlgoFall2022ImmobilityMinDuration(algoFallScale < 0 || algoFallScale > 9 ? 5 : algoFallScale, Preferences.getAlgoFall2022Scale(PtiService.this)));
            algoFall2022Settings.setPscalarTimeout(NeoProtectParameters.getInstance().getAlgoFall2022PscalarTimeout(algoFallScale < 0 || algoFallScale > 9 ? 5 : algoFallScale, Preferences.getAlgoFall2022Scale(PtiService.this)));
            algoFall2022Settings.setMaxDelayForCheckLevel(NeoProtectParameters.getInstance().getAlgoFall2022MaxDelayForCheckLevel(algoFallScale < 0 || algoFallScale > 9 ? 5 : algoFallScale, Preferences.getAlgoFall2022Scale(PtiService.this)));
            algoFall2022Settings.setAreaTimeInterval(NeoProtectParameters.getInstance().getAlgoFall2022AreaTimeInterval(algoFallScale < 0 || algoFallScale > 9 ? 5 : algoFallScale, Preferences.getAlgoFall2022Scale(PtiService.this)));
            if (!algoFall2022Detector.start(algoFall2022Settings))
                error = true;
        } else {
            if(algoFall2022Detector != null) {
                algoFall2022Detector.stop();
                algoFall2022Detector = null;
            }
        }

        //Détection de chute sur inclinaison
        if (NeoProtectParameters.getInstance().getTiltFallEnable() &&
                (NeoProtectParameters.getInstance().getTiltFallEnableWhenCharging() || (batteryMonitor != null && !batteryMonitor.isPlugged()))) {
            // Tilt fall runs when enabled and either allowed while charging or the battery monitor
            // reports unplugged; with no battery monitor, it runs only if allowed while charging.
            if (tiltFallDetector == null) {
                tiltFallDetector = new TiltFallDetector(this);
                tiltFallDetector.addListener(() -> {
                    Log.d(TAG, "tilt fall is detected");

                    final Event event = new Event(EventType.FALL);
                    if (NeoProtectParameters.getInstance().getPrealarmDuration() > 0)
                        startPrealarm(event, NeoProtectParameters.getInstance().getPrealarmDuration());
                    else {
                        if (NeoProtectParameters.getInstance().getAlarmEnable())
                            startAlarm(event);
                        else {
                            event.send(PtiService.this, null);
                            Intent intent = new Intent(PtiService.this, SpeechService.class);
                            intent.putExtra(SpeechService.EXTRA_MESSAGE, NeoProtectParameters.getInstance().getFallText());
                            startService(intent);
                        }
                    }
                });
            }
            // The detector is restarted with the current threshold and duration on every pass.
            if (!tiltFallDetector.start(NeoProtectParameters.getInstance().getTiltFallThreshold(), NeoProtectParameters.getInstance().getTiltFallDuration()))
                error = true;
        } else {
            if(tiltFallDetector != null) {
                tiltFallDetector.stop();
                tiltFallDetector = null;
            }
        }

        //Détection d'immobilité
        if (NeoProtectParameters.getInstance().getImmobilityEnable() &&
                (NeoProtectParameters.getInstance().getImmobilityEnableWhenCharging() || (batteryMonitor != null && !batteryMonitor.isPlugged()))) {
            // Immobility uses the same charging rule as tilt fall, and its events can go through a
            // prealarm.
            if (immobilityDetector == null) {
                immobilityDetector = new ImmobilityDetector(this);
                immobilityDetector.addListener(new ImmobilityListener() {
                    @Override
                    public void onImmobilityDetected() {
                        Log.d(TAG, "immobility is detected");

                        final Event event = new Event(EventType.IMMOBILITY);
                        if (NeoProtectParameters.getInstance().getPrealarmDuration() > 0)
                            startPrealarm(event, NeoProtectParameters.getInstance().getPrealarmDuration());
                        else {
                            if (NeoProtectParameters.getInstance().getAlarmEnable())
                                startAlarm(event);
                            else {
                                event.send(PtiService.this, null);
                                Intent intent = new Intent(PtiService.this, SpeechService.class);
                                intent.putExtra(SpeechService.EXTRA_MESSAGE, NeoProtectParameters.getInstance().getImmobilityText());
                                startService(intent);
                            }
                        }
                    }
                });
            }
            // Restarted with the current timeout and scale on every pass.
            if (!immobilityDetector.start(NeoProtectParameters.getInstance().getImmobilityTimeout(), NeoProtectParameters.getInstance().getImmobilityScale()))
                error = true;
        } else {
            if(immobilityDetector != null) {
                immobilityDetector.stop();
                immobilityDetector = null;
            }
        }

        //Surveillance de la disponibilité des serveurs et du réseau
        if (NeoProtectParameters.getInstance().getNetworkMonitoringWarningProblemNetwork() && !isTimerRunning()) {
            // Reachability monitoring runs only when warnings are enabled and no local timer is
            // counting down; startLocalTimer stops it and stopLocalTimer's call to this method
            // brings it back.
            if (serversReachabilityMonitoring == null) {
                serversReachabilityMonitoring = new ServersReachabilityMonitoring(this);
                serversReachabilityMonitoring.addListener(new ServersReachabilityMonitoring.IServersReachabilityListener() {
                    @Override
                    public void onServersReachable() {
                        Log.d(TAG, "servers are reachable");
                        errorManager.remove(R.string.unreachable_servers);
                    }

                    @Override
                    public void onServersUnreachable() {
                        Log.d(TAG, "servers are unreachable");
                        errorManager.add(R.string.unreachable_servers);
                    }

                    @Override
                    public void onAirplaneModeOn() {
                        Log.d(TAG, "airplane mode is on");
                        errorManager.add(R.string.airplane_mode_on);
                    }

                    @Override
                    public void onAirplaneModeOff() {
                        Log.d(TAG, "airplane mode is off");
                        errorManager.remove(R.string.airplane_mode_on);
                    }

                    @Override
                    public void onDataConnected() {
                        Log.d(TAG, "data connected");
                        errorManager.remove(R.string.network_disconnected);
                    }

                    @Override
                    public void onDataDisconnected() {
                        Log.d(TAG, "data disconnected");
                        errorManager.add(R.string.network_disconnected);
                    }
                });
            }
            // Watched servers are the primary then the backup event servers, merged into a new
            // list.
            final List<HttpServerInfo> servers = new ArrayList<>();
            servers.addAll(NeoProtectParameters.getInstance().getPrimaryEventServers("https"));
            servers.addAll(NeoProtectParameters.getInstance().getBackupEventServers("https"));

            serversReachabilityMonitoring.start(servers, NeoProtectParameters.getInstance().getNetworkMonitoringNetworkLossTimeout());
        } else {
            if(serversReachabilityMonitoring != null) {
                serversReachabilityMonitoring.stop();
                serversReachabilityMonitoring = null;
            }
        }

        // Reports this method's own result on the shared configuration_error entry, overwriting
        // what startFunctionsRunning set.
        if (error) {
            errorManager.add(R.string.configuration_error);
        } else {
            errorManager.remove(R.string.configuration_error);
        }

        return !error;
    }

    /**
     * Undoes startDetectors: unregisters both SOS receivers and stops and clears each detector,
     * the badge and reachability monitoring; accessories are left connected.
     */
    private void stopDetectors() {
        if(sosReceiver != null) {
            unregisterReceiver(sosReceiver);
            sosReceiver = null;
        }

        if(esafemeSosReceiver != null) {
            unregisterReceiver(esafemeSosReceiver);
            esafemeSosReceiver = null;
        }

        if(shakeSosDetector != null) {
            shakeSosDetector.stop();
            shakeSosDetector = null;
        }

        if(screenSosDetector != null) {
            screenSosDetector.stop();
            screenSosDetector = null;
        }

        if(badgeSos != null) {
            badgeSos.remove();
            badgeSos = null;
        }

        if(algoFall2022Detector != null) {
            algoFall2022Detector.stop();
            algoFall2022Detector = null;
        }

        if(tiltFallDetector != null) {
            tiltFallDetector.stop();
            tiltFallDetector = null;
        }

        if(immobilityDetector != null) {
            immobilityDetector.stop();
            immobilityDetector = null;
        }

        if(serversReachabilityMonitoring != null) {
            serversReachabilityMonitoring.stop();
            serversReachabilityMonitoring = null;
        }
    }

    /**
     * Connects the medallion and smartband when enabled and paired, and stops them otherwise. A
     * failed medallion start returns false before the smartband is considered.
     */
    private boolean connectAccessories() {
        //Connexion au médaillon si associé
        if(NeoProtectParameters.getInstance().getMedallionSosEnable() && !Preferences.getMedallionSos(this).isEmpty()) {
            // The medallion detector is created once, for the stored address; changing the pairing
            // triggers UpdatedSettings, which reaches this method again.
            if (medallionSosDetector == null) {
                // Reset before connecting, so status queries report lost until the connected
                // callback fires.
                medallionConnected = false;
                medallionSosDetector = new MedallionDetector(this);
                medallionSosDetector.addListener(new MedallionListener() {
                    @Override
                    public void onMedallionSosDetected() {
                        Log.d(TAG, "SOS by medallion is detected");
                        final Event event = new Event(EventType.SOS);
                        final JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("sos", getResources().getString(R.string.sos_by_medallion));
                            event.setMetadata(jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Medallion SOS skips the prealarm: alarm if enabled, otherwise send and
                        // speak.
                        if (NeoProtectParameters.getInstance().getAlarmEnable())
                            startAlarm(event);
                        else {
                            event.send(PtiService.this, null);
                            Intent intent = new Intent(PtiService.this, SpeechService.class);
                            intent.putExtra(SpeechService.EXTRA_MESSAGE, NeoProtectParameters.getInstance().getSosText());
                            startService(intent);
                        }
                    }

                    @Override
                    public void onMedallionConnected() {
                        Log.d(TAG, "medallion is connected");
                        medallionConnected = true;

                        synchronized (listeners) {
                            for (PtiListener listener : listeners)
                                listener.onMedallionConnected();
                        }

                        if(errorManager != null)
                            errorManager.remove(R.string.medallion_disconnected);
                    }

                    @Override
                    public void onMedallionDisconnected(int attempts) {
                        Log.d(TAG, "medallion is disconnected");
                        medallionConnected = false;

                        synchronized (listeners) {
                            for (PtiListener listener : listeners)
                                listener.onMedallionLost();
                        }

                        // Connection-loss SOS fires on exactly the configured attempt count, e.g.
                        // 3: the disconnect callback with attempts equal to 3 raises the SOS, and
                        // others do not.
                        if (NeoProtectParameters.getInstance().getMedallionSosConnectionLossSos() && (attempts == NeoProtectParameters.getInstance().getMedallionSosAttemptsConnectionBeforeSos())) {
                            //On est à la X ème déconnexion et donc on émet un SOS après le nombre de tentatives de connexion
                            final Event event = new Event(EventType.SOS);
                            final JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("sos", getResources().getString(R.string.sos_by_medallion_lost));
                                event.setMetadata(jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (NeoProtectParameters.getInstance().getAlarmEnable())
                                startAlarm(event);
                            else {
                                event.send(PtiService.this, null);
                                Intent intent = new Intent(PtiService.this, SpeechService.class);
                                intent.putExtra(SpeechService.EXTRA_MESSAGE, NeoProtectParameters.getInstance().getSosText());
                                startService(intent);
                            }
                        }

                        // Each medallion disconnect raises the medallion_disconnected error until
                        // the next connect clears it.
                        errorManager.add(R.string.medallion_disconnected);
                    }
                });

                if (!medallionSosDetector.start(Preferences.getMedallionSos(this))) {
                    return false;
                }
            }
        } else
            stopMedallionSos();

        //Connexion à la smartband si associée
        if (NeoProtectParameters.getInstance().getSmartbandSosEnable() && !Preferences.getSmartbandSos(this).isEmpty()) {
            // The smartband monitor is used only when the paired device name starts with one of
            // the two prefixes; other names start nothing.
            if (Preferences.getNameSmartbandSos(this).startsWith("Polar OH1") || Preferences.getNameSmartbandSos(this).startsWith("Polar Sense")) {
                if (polarOH1Monitor == null) {
                    // Reset before connecting, so status queries report lost until the connected
                    // callback fires.
                    smartbandConnected = false;
                    polarOH1Monitor = new PolarOH1Monitor(this);
                    polarOH1Monitor.addListener(new PolarOH1Listener() {
                        @Override
                        public void onStressDetected() {
                            Log.d(TAG, "stress is detected");
                            final Event event = new Event(EventType.SOS);
                            final JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("sos", getResources().getString(R.string.sos_by_stress));
                                event.setMetadata(jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (NeoProtectParameters.getInstance().getAlarmEnable())
                                startAlarm(event);
                            else {
                                event.send(PtiService.this, null);
                                Intent intent = new Intent(PtiService.this, SpeechService.class);
                                intent.putExtra(SpeechService.EXTRA_MESSAGE, NeoProtectParameters.getInstance().getSosText());
                                startService(intent);
                            }
                        }

                        @Override
                        public void onCardiacArrestDetected() {
                            Log.d(TAG, "cardiac arrest is detected");
                            final Event event = new Event(EventType.SOS);
                            final JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("sos", getResources().getString(R.string.sos_by_cardiac_arrest));
                                event.setMetadata(jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (NeoProtectParameters.getInstance().getPrealarmDuration() > 0)
                                startPrealarm(event, NeoProtectParameters.getInstance().getPrealarmDuration());
                            else {
                                if (NeoProtectParameters.getInstance().getAlarmEnable())
                                    startAlarm(event);
                                else {
                                    event.send(PtiService.this, null);
                                    Intent intent = new Intent(PtiService.this, SpeechService.class);
                                    intent.putExtra(SpeechService.EXTRA_MESSAGE, NeoProtectParameters.getInstance().getSosText());
                                    startService(intent);
                                }
                            }
                        }

                        @Override
                        public void onPolarOH1Connected() {
                            Log.d(TAG, "smartband is connected");
                            smartbandConnected = true;

                            synchronized (listeners) {
                                for (PtiListener listener : listeners)
                                    listener.onSmartbandConnected();
                            }

                            if(errorManager != null)
                                errorManager.remove(R.string.smartband_disconnected);
                        }

                        @Override
                        public void onPolarOH1Disconnected() {
                            Log.d(TAG, "smartband is disconnected");
                            smartbandConnected = false;

                            synchronized (listeners) {
                                for (PtiListener listener : listeners)
                                    listener.onSmartbandLost();
                            }

                            if(errorManager != null)
                                errorManager.remove(R.string.smartband_disconnected);
                        }

                        @Override
                        public void onPolarOH1Lost() {
                            Log.d(TAG, "smartband is lost");
                            smartbandConnected = false;

                            synchronized (listeners) {
                                for (PtiListener listener : listeners)
                                    listener.onSmartbandLost();
                            }

                            errorManager.add(R.string.smartband_disconnected);
                        }

                        @Override
                        public void onPolarOH1BatteryLow() {
                            Log.d(TAG, "smartband low battery is detected");
                            new Event(EventType.BATT_LOW_MEDAL).send(PtiService.this, null);
                        }

                        @Override
                        public void onPolarOH1ConnectionLostTimeout() {
                            // After the connection-loss timeout an SOS is raised only when that
                            // option is set.
                            if (NeoProtectParameters.getInstance().getSmartbandSosConnectionLoss()) {
                                final Event event = new Event(EventType.SOS);
                                final JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("sos", getResources().getString(R.string.sos_by_smartband_lost));
                                    event.setMetadata(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (NeoProtectParameters.getInstance().getAlarmEnable())
                                    startAlarm(event);
                                else {
                                    event.send(PtiService.this, null);
                                    Intent i = new Intent(PtiService.this, SpeechService.class);
                                    i.putExtra(SpeechService.EXTRA_MESSAGE, NeoProtectParameters.getInstance().getSosText());
                                    startService(i);
                                }
                            }
                        }
                    });
                    // The connection-loss window is attempts times 10000, e.g. 3 attempts give
                    // 30000, with 10000 passed as the last argument.
                    if (!polarOH1Monitor.start(Preferences.getSmartbandSos(this), NeoProtectParameters.getInstance().getSmartbandSosThreshold(), NeoProtectParameters.getInstance().getSmartbandCardiacArrestThreshold(), NeoProtectParameters.getInstance().getSmartbandSosAttemptsConnectionBeforeSos() * 10000, 10000))
                        return false;
                }
            }
        } else
            stopSmartband();

        return true;
    }

    /**
     * Accessory teardown for Off entry; stopMedallionSos also tells listeners the medallion is
     * lost.
     */
    private void disconnectAccessories() {
        //Déconnexion du médaillon
        stopMedallionSos();

        //Déconnexion de la smartband
        stopSmartband();
    }

    //Utils
    private void startPrealarmActivity(final Event eventSrc, final int prealarmDuration) {
        // Builds the prealarm screen per source type: SOS, FALL and IMMOBILITY pass a PREALARM_*
        // event with the source as the finish event, while TIMER_ACK passes TIMER_ACK as slider
        // event and TIMER_NACK as finish event. Other types open the screen with no extras.
        Intent intent = new Intent(this, PrealarmActivity.class);
        if(eventSrc.getType() == EventType.SOS) {
            intent.putExtra(PrealarmActivity.EXTRA_TITLE, getResources().getString(R.string.sos_detected));
            final Event eventPrealarm = new Event(EventType.PREALARM_SOS);
            intent.putExtra(PrealarmActivity.EXTRA_PREALARM_EVENT, eventPrealarm);
            intent.putExtra(PrealarmActivity.EXTRA_FINISH_EVENT, eventSrc);
            intent.putExtra(PrealarmActivity.EXTRA_DURATION, prealarmDuration);
        } else if(eventSrc.getType() == EventType.FALL) {
            intent.putExtra(PrealarmActivity.EXTRA_TITLE, getResources().getString(R.string.fall_detected));
            final Event eventPrealarm = new Event(EventType.PREALARM_FALL);
            intent.putExtra(PrealarmActivity.EXTRA_PREALARM_EVENT, eventPrealarm);
            intent.putExtra(PrealarmActivity.EXTRA_FINISH_EVENT, eventSrc);
            intent.putExtra(PrealarmActivity.EXTRA_DURATION, prealarmDuration);
        } else if(eventSrc.getType() == EventType.IMMOBILITY) {
            intent.putExtra(PrealarmActivity.EXTRA_TITLE, getResources().getString(R.string.immobility_detected));
            final Event eventPrealarm = new Event(EventType.PREALARM_IMMOBILITY);
            intent.putExtra(PrealarmActivity.EXTRA_PREALARM_EVENT, eventPrealarm);
            intent.putExtra(PrealarmActivity.EXTRA_FINISH_EVENT, eventSrc);
            intent.putExtra(PrealarmActivity.EXTRA_DURATION, prealarmDuration);
        } else if(eventSrc.getType() == EventType.TIMER_ACK) {
            // For a timer prealarm the finish event is TIMER_NACK and no prealarm event is passed.
            intent.putExtra(PrealarmActivity.EXTRA_TITLE, getResources().getString(R.string.end_of_timer));
            intent.putExtra(PrealarmActivity.EXTRA_SLIDER_EVENT, new Event(EventType.TIMER_ACK));
            final Event eventPrealarm = new Event(EventType.TIMER_NACK);
            intent.putExtra(PrealarmActivity.EXTRA_FINISH_EVENT, eventPrealarm);
            intent.putExtra(PrealarmActivity.EXTRA_DURATION, prealarmDuration);
        }
        // NEW_TASK is needed to open an activity from the service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Asks the server to start a timer of durationInMin minutes and starts the local countdown
     * from the reply. Unlike background requests, an empty server list or a non-retryable error
     * ends in a toast rather than a delayed retry.
     */
    private void startRemoteTimer(final int durationInMin, final List<HttpServerInfo> servers) {
        if ((servers != null) && !servers.isEmpty()) {
            HttpServerRequest.Builder builder = null;
            try {
                builder = HttpServerRequest.getStartTimerBuilder(durationInMin);
                builder.address(servers.get(0).getAddress()).port(servers.get(0).getPort());
                HttpServer.post(this, builder.build(), new HttpServerResponse() {
                    @Override
                    public void onFailure() {
                        Log.d(TAG, "Sending of start timer failure !");
                        servers.remove(0);
                        startRemoteTimer(durationInMin, servers);
                    }

                    @Override
                    public void onSuccess(int responseCode, String response) {
                        Log.d(TAG, "Sending of start timer success");

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String start = jsonObject.getString("start");
                            int duration = jsonObject.getInt("duration");
                            int delta = jsonObject.getInt("delta");

                            // E.g. start 10 minutes ago, duration 30 and delta 5 give about 20
                            // minutes left, so the local timer runs about 1200000 ms and the
                            // prealarm begins once fewer than 300000 ms remain.
                            long timeLeftMillis = getTimeLeftFromDateInMillis(start, duration);
                            // A reply within a second of its end stops the local timer instead of
                            // starting one.
                            if(timeLeftMillis > 1000) {
                                startLocalTimer(timeLeftMillis, delta * 60 * 1000L);
                            } else {
                                stopLocalTimer();
                            }
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int responseCode, String errorMessage) {
                        Log.d(TAG, "Sending of start timer error ! (code=" + responseCode + " error=" + errorMessage + ")");
                        // 400 is reported as an invalid duration; 5xx fails over to the next
                        // server; other codes report the start as failed.
                        if(responseCode == 400) {
                            Toast.makeText(PtiService.this, getResources().getString(R.string.invalid_duration) + " !", Toast.LENGTH_SHORT).show();
                        } else if ((responseCode >= 500) && (responseCode < 600)) {
                            servers.remove(0);
                            startRemoteTimer(durationInMin, servers);
                        } else {
                            Toast.makeText(PtiService.this, getResources().getString(R.string.failed_start_timer) + ". " + getResources().getString(R.string.connection_too_weak_or_server_not_reachable), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(PtiService.this, getResources().getString(R.string.failed_start_timer) + ". " + getResources().getString(R.string.unreachable_servers), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes the server timer with head-first failover; success and 404 both stop the local
     * countdown, so a timer already gone on the server still ends locally.
     */
    private void stopRemoteTimer(final List<HttpServerInfo> servers) {
        if ((servers != null) && !servers.isEmpty()) {
            HttpServerRequest.Builder builder = HttpServerRequest.getStopTimerBuilder();
            builder.address(servers.get(0).getAddress()).port(servers.get(0).getPort());
            HttpServer.delete(this, builder.build(), new HttpServerResponse() {
                @Override
                public void onFailure() {
                    Log.d(TAG, "Sending of stop timer failure !");
                    servers.remove(0);
                    stopRemoteTimer(servers);
                }

                @Override
                public void onSuccess(int responseCode, String response) {
                    Log.d(TAG, "Sending of stop timer success");
                    // Stopping the local timer also restarts detectors, which brings reachability
                    // monitoring back.
                    stopLocalTimer();
                }

                @Override
                public void onError(int responseCode, String errorMessage) {
                    Log.d(TAG, "Sending of stop timer error ! (code=" + responseCode + " error=" + errorMessage + ")");
                    if(responseCode == 404) {
                        stopLocalTimer();
                    } else if ((responseCode >= 500) && (responseCode < 600)) {
                        servers.remove(0);
                        stopRemoteTimer(servers);
                    } else {
                        Toast.makeText(PtiService.this, getResources().getString(R.string.failed_stop_timer) + ". " + getResources().getString(R.string.connection_too_weak_or_server_not_reachable), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Toast.makeText(PtiService.this, getResources().getString(R.string.failed_stop_timer) + ". " + getResources().getString(R.string.unreachable_servers), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Startup check for a timer still running on the server; 404 means none and ends the check,
     * while other failures follow the delayed-retry policy of the background requests.
     */
    private void getRemoteTimer(final List<HttpServerInfo> servers) {
        if ((servers != null) && !servers.isEmpty()) {
            final HttpServerRequest.Builder builder = HttpServerRequest.getTimerBuilder();
            builder.address(servers.get(0).getAddress()).port(servers.get(0).getPort());
            HttpServer.get(PtiService.this, builder.build(), new HttpServerResponse() {
                @Override
                public void onFailure() {
                    Log.d(TAG, "Sending of get timer failure !");
                    servers.remove(0);
                    getRemoteTimer(servers);
                }

                @Override
                public void onSuccess(final int responseCode, final String response) {
                    Log.d(TAG, "Sending of get timer success");

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String start = jsonObject.getString("start");
                        int duration = jsonObject.getInt("duration");
                        int delta = jsonObject.getInt("delta");

                        long timeLeftMillis = getTimeLeftFromDateInMillis(start, duration);
                        // Only a timer with more than a second left is resumed; an expired one is
                        // ignored without a local stop.
                        if(timeLeftMillis > 1000) {
                            startLocalTimer(timeLeftMillis, delta * 60 * 1000L);
                        }
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(final int responseCode, final String errorMessage) {
                    Log.d(TAG, "Sending of get timer error ! (code=" + responseCode + " error=" + errorMessage + ")");
                    if(responseCode == 404) {
                        Log.d(TAG, "Not found or no timer in progress");
                    } else if ((responseCode >= 500) && (responseCode < 600)) {
                        servers.remove(0);
                        getRemoteTimer(servers);
                    } else if ((responseCode == 429) || (responseCode == 401)) {
                        servers.clear();
                        getRemoteTimer(servers);
                    }
                }
            });
        } else {
            new CountDownTimer((long) NeoProtectParameters.getInstance().getServerFailTimeInterval() * 1000,
                    (long) NeoProtectParameters.getInstance().getServerFailTimeInterval() * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    //Without use
                }
                @Override
                public void onFinish() {
                    getRemoteTimer(NeoProtectParameters.getInstance().getPrimaryServers("https"));
                }
            }.start();
        }
    }

    /**
     * Both values must be positive or nothing starts and false is returned; a running countdown is
     * cancelled and replaced, and reachability monitoring is stopped.
     */
    private boolean startLocalTimer(final long timeLeftBeforeEndInMilliseconds, final long realFuturePrealarmInMilliSeconds) {
        if(timeLeftBeforeEndInMilliseconds > 0 && realFuturePrealarmInMilliSeconds > 0) {
            // Logged in whole minutes, e.g. 1200000 ms with a 300000 ms window logs 20 min with
            // prealarm in 15 min.
            Log.d(TAG, "Timer is started fired in " + timeLeftBeforeEndInMilliseconds / (60 * 1000) + " min (prealarm in " + (timeLeftBeforeEndInMilliseconds - realFuturePrealarmInMilliSeconds) / (60 * 1000) + " min)");
            if (timer != null)
                timer.cancel();

            //Classe principale du timer
            timer = new CountDownTimer(timeLeftBeforeEndInMilliseconds, 1000) {
                // Ticks each second: listeners get the remaining ms and, below the prealarm
                // window, startPrealarm is posted with the remaining seconds, e.g. 299000 ms gives
                // 299; after the first, the repeats are ignored outside DetectionOn.
                @Override
                public void onTick(long millisUntilFinished) {
                    //Notify listener that the timer is updated
                    synchronized (listeners) {
                        for (final PtiListener pl : listeners)
                            pl.onTimerUpdated(millisUntilFinished);
                    }

                    //Affichage du préalarm
                    if(millisUntilFinished < realFuturePrealarmInMilliSeconds)
                        startPrealarm(new Event(EventType.TIMER_ACK), (int) (millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "Timer is elapsed");
                    // Finishing on its own only clears the field; restarting reachability
                    // monitoring is left to stopLocalTimer.
                    timer = null;
                }
            };

            //Démarrage du timer
            timer.start();

            //Arrêt de la surveillance de la connectivité réseau pendant le déroulement du timer
            if (serversReachabilityMonitoring != null) {
                // Server reachability warnings are suspended while the countdown runs.
                serversReachabilityMonitoring.stop();
                serversReachabilityMonitoring = null;
            }

            return true;
        }
        else
            return false;
    }

    private void stopLocalTimer() {
        // Listeners get 0 to clear their display, and startDetectors runs regardless of the state
        // machine's state to restore reachability monitoring.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        //Notify listener that the timer is updated
        synchronized (listeners) {
            for (final PtiListener pl : listeners)
                pl.onTimerUpdated(0);
        }

        //Redémarrage des détecteurs, dont la surveillance de la connectivité réseau, à la fin du timer
        startDetectors();
    }

    private long getTimeLeftFromDateInMillis(String startDateIso, int durationInMin) {
        // Parses the start in UTC with the given pattern; parse(String) stops at the end of the
        // pattern, so trailing text such as a zone suffix is ignored.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A parse failure leaves 0, which callers treat as nothing to run because it is not above
        // 1000.
        long timeLeftInMillis = 0;
        try {
            //String to date
            Date startDate = dateFormat.parse(startDateIso);

            //Add timer duration
            long endDateDefinedInMinutes = startDate.getTime() + (durationInMin * 60 * 1000);
            Date endDate = new Date(endDateDefinedInMinutes);

            //Current date
            Date now = new Date();

            // Negative when the timer has already ended, e.g. a start 40 minutes ago with duration
            // 30 gives about -600000.
            timeLeftInMillis = endDate.getTime() - now.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return timeLeftInMillis;
    }

    /**
     * Call-state handling during an alarm. Off-hook sets normal audio mode, optionally speaker and
     * volume, and without an alarm timeout ends the alarm with "call"; ringing waits and then
     * answers if the permission is granted.
     */
    private void onCallStateChanged(final int state, final boolean speaker, final int volume) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Log.d(TAG, "idle");
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.d(TAG, "offhook");

                final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Normal mode is set before the speaker and volume changes below.
                audioManager.setMode(AudioManager.MODE_NORMAL);

                // If the given companion package is installed, speaker mode is requested from it
                // by broadcast; otherwise the speakerphone is set directly.
                if(speaker) {
                    //Mise sur haut-parleur
                    if (PackageUtils.isPackageInstalled(this, "com.miverel.neophone")) {
                        Log.d(TAG, "Request speaker ON to NeoPhone");
                        sendBroadcast(new Intent("com.miverel.esafemepro.SPEAKER_ON"));
                    } else {
                        audioManager.setSpeakerphoneOn(true);
                    }
                }

                //Réglage du volume de l'appel
                if(volume != -1) audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);

                // With no alarm timeout configured, the call itself ends the alarm; with a timeout
                // the alarm continues until it expires or is stopped.
                if(NeoProtectParameters.getInstance().getAlarmTimeout() == 0)
                    stopAlarm("call");
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Log.d(TAG, "ringing");
                // Waits 3000 ms above Android 8.0 and 100 ms otherwise before answering; the sleep
                // blocks the thread delivering the callback, the main thread on Android 12 and
                // later.
                final long SLEEP_INTERVAL_DECROCHER = Build.VERSION.SDK_INT > Build.VERSION_CODES.O ? 3000 : 100;
                try {
                    Thread.sleep(SLEEP_INTERVAL_DECROCHER);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                TelecomManager tm = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
                Objects.requireNonNull(tm, "tm == null");
                // acceptRingingCall needs Android 8.0 and the ANSWER_PHONE_CALLS permission;
                // without the permission the call keeps ringing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                        break;
                    }
                    tm.acceptRingingCall();
                }
                break;
        }
    }

    //Statuses methods
    public void getPtiStatus() {
        // Sends listeners the current error list; errorManager exists only between exitOff and
        // entryOff, so this is meant for use while protection is on.
        synchronized (listeners) {
            for (final PtiListener pl : listeners)
                pl.onPtiStatusChanged(errorManager.getErrors());
        }
    }

    /**
     * Replays the last medallion state to listeners, for a client that has just bound.
     */
    public void getMedallionSosStatus() {
        if (medallionConnected) {
            synchronized (listeners) {
                for (final PtiListener pl : listeners) {
                    pl.onMedallionConnected();
                }
            }
        } else {
            synchronized (listeners) {
                for (final PtiListener pl : listeners) {
                    pl.onMedallionLost();
                }
            }
        }
    }

    /**
     * Replays the last smartband state to listeners in the same way.
     */
    public void getSmartbandStatus() {
        if (smartbandConnected) {
            synchronized (listeners) {
                for (final PtiListener pl : listeners) {
                    pl.onSmartbandConnected();
                }
            }
        } else {
            synchronized (listeners) {
                for (final PtiListener pl : listeners) {
                    pl.onSmartbandLost();
                }
            }
        }
    }

    /**
     * Also reached from connectAccessories when the medallion is disabled or unpaired, so
     * listeners are told it is lost on each such settings pass.
     */
    public void stopMedallionSos() {
        if (medallionSosDetector != null) {
            medallionSosDetector.stop();
            medallionSosDetector = null;
        }

        if(errorManager != null)
            errorManager.remove(R.string.medallion_disconnected);

        synchronized (listeners) {
            for (final PtiListener pl : listeners)
                pl.onMedallionLost();
        }

        medallionConnected = false;
    }

    /**
     * Stops the smartband monitor and clears its error; unlike stopMedallionSos, it leaves
     * smartbandConnected and the listeners untouched.
     */
    public void stopSmartband() {
        if (polarOH1Monitor != null) {
            polarOH1Monitor.stop();
            polarOH1Monitor = null;
        }

        if(errorManager != null)
            errorManager.remove(R.string.smartband_disconnected);
    }

    /**
     * Logout handling: deletes stored events, stops protection, wipes tokens, license and saved
     * parameters, then shows the main screen.
     */
    private class DisablePtiReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals(ACTION_LOGOUT)) {
                Log.d(TAG, "PTI disabling is received");

                // Stored events are deleted asynchronously, so the delete and the STOP event
                // queued by stopPti are not ordered against each other.
                EventDatabaseHandler.delete(context, new DatabaseResultReceiver.ResultReceiverCallBack<Integer>() {
                    @Override
                    public void onSuccess(Integer rows) {
                        Log.d(TAG, rows + " event(s) deleted from database events table");
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });

                // stopPti runs before the tokens, license and parameters are cleared.
                stopPti();

                Preferences.setAccessToken(context, "");
                Preferences.setRefreshToken(context, "");
                Preferences.setLicense(context, "");

                NeoProtectParameters.getInstance().delete(context);

                Toast.makeText(PtiService.this, getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.has_been_disabled), Toast.LENGTH_LONG).show();

                //Retour à l'écran principal
                final Intent intentMainActivity = new Intent(context, MainActivity.class);
                // NEW_TASK is needed from a receiver context; CLEAR_TOP brings an existing main
                // screen to the top.
                intentMainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intentMainActivity);
            }
        }
    }

    /**
     * Static, so it holds no service reference; it reaches the service by casting the receiving
     * Context to PtiService, which relies on being registered from the service.
     */
    private static class SosReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // An intent without an action is ignored.
            if (intent.getAction() != null) {
                if (intent.getAction().equals(ACTION_BUTTON_SOS)) {
                    //SOS by button in menu app
                    Log.d(TAG, "SOS by menu is detected");
                    final Event event = new Event(EventType.SOS);
                    final JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("sos", context.getResources().getString(R.string.sos_by_menu));
                        event.setMetadata(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Menu SOS goes straight to an alarm if enabled, skipping the prealarm;
                    // otherwise it sends the event and speaks the SOS text.
                    if (NeoProtectParameters.getInstance().getAlarmEnable())
                        ((PtiService)context).startAlarm(event);
                    else {
                        event.send(context, null);
                        Intent i = new Intent(context, SpeechService.class);
                        i.putExtra(SpeechService.EXTRA_MESSAGE, NeoProtectParameters.getInstance().getSosText());
                        context.startService(i);
                    }
                } else if (intent.getAction().equals(ACTION_BUTTON_BP1)) {
                    //Button BP1 in menu app
                    Log.d(TAG, "BP1 by menu is detected");
                    final Event event = new Event(EventType.BP1);
                    // A button event becomes an alarm only when alarms are enabled and the
                    // intent's "alarm" extra is true; otherwise it is just sent, without speech.
                    if (NeoProtectParameters.getInstance().getAlarmEnable() && intent.getBooleanExtra("alarm", false))
                        ((PtiService)context).startAlarm(event);
                    else
                        event.send(context, null);
                } else if (intent.getAction().equals(ACTION_BUTTON_BP2)) {
                    //Button BP2 in menu app
                    Log.d(TAG, "BP2 by menu is detected");
                    final Event event = new Event(EventType.BP2);
                    if (NeoProtectParameters.getInstance().getAlarmEnable() && intent.getBooleanExtra("alarm", false))
                        ((PtiService)context).startAlarm(event);
                    else
                        event.send(context, null);
                } else if (intent.getAction().equals(ACTION_BUTTON_BP3)) {
                    //Button BP3 in menu app
                    Log.d(TAG, "BP3 by menu is detected");
                    final Event event = new Event(EventType.BP3);
                    if (NeoProtectParameters.getInstance().getAlarmEnable() && intent.getBooleanExtra("alarm", false))
                        ((PtiService)context).startAlarm(event);
                    else
                        event.send(context, null);
                } else if (intent.getAction().equals(ACTION_BUTTON_BP4)) {
                    //Button BP4 in menu app
                    Log.d(TAG, "BP4 by menu is detected");
                    final Event event = new Event(EventType.BP4);
                    if (NeoProtectParameters.getInstance().getAlarmEnable() && intent.getBooleanExtra("alarm", false))
                        ((PtiService)context).startAlarm(event);
                    else
                        event.send(context, null);
                } else if (intent.getAction().equals(ACTION_BUTTON_BP5)) {
                    //Button BP5 in menu app
                    Log.d(TAG, "BP5 by menu is detected");
                    final Event event = new Event(EventType.BP5);
                    if (NeoProtectParameters.getInstance().getAlarmEnable() && intent.getBooleanExtra("alarm", false))
                        ((PtiService)context).startAlarm(event);
                    else
                        event.send(context, null);
                } else if (intent.getAction().equals(BadgeSos.ACTION_BADGE_SOS)) {
                    //SOS by clicking on the badge
                    Log.d(TAG, "SOS by badge is detected");
                    final Event event = new Event(EventType.SOS);
                    final JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("sos", context.getResources().getString(R.string.sos_by_badge));
                        event.setMetadata(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (NeoProtectParameters.getInstance().getAlarmEnable())
                        ((PtiService)context).startAlarm(event);
                    else {
                        event.send(context, null);
                        Intent i = new Intent(context, SpeechService.class);
                        i.putExtra(SpeechService.EXTRA_MESSAGE, NeoProtectParameters.getInstance().getSosText());
                        context.startService(i);
                    }
                } else if (intent.getAction().equals("com.miverel.neoprotect.action.KEY_SOS")) {
                    //SOS by dedicated key
                    Log.d(TAG, "SOS by key is detected");

                    // Key SOS can vibrate for 1500 ms and goes through a prealarm when the key-SOS
                    // prealarm option is set and the duration is positive.
                    if (NeoProtectParameters.getInstance().getKeySosVibrator())
                        Vibrator.vibrate(context, 1500);

                    final Event event = new Event(EventType.SOS);
                    final JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("sos", context.getResources().getString(R.string.sos_by_dedicated_key));
                        event.setMetadata(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (NeoProtectParameters.getInstance().getKeySosPrealarm() && NeoProtectParameters.getInstance().getPrealarmDuration() > 0)
                        ((PtiService)context).startPrealarm(event, NeoProtectParameters.getInstance().getPrealarmDuration());
                    else {
                        if (NeoProtectParameters.getInstance().getAlarmEnable())
                            ((PtiService)context).startAlarm(event);
                        else {
                            event.send(context, null);
                            Intent i = new Intent(context, SpeechService.class);
                            i.putExtra(SpeechService.EXTRA_MESSAGE, NeoProtectParameters.getInstance().getSosText());
                            context.startService(i);
                        }
                    }
                } else if (intent.getAction().equals(ACTION_ESAFEME_SOS)) {
                    //SOS by clicking on eSafeMe SOS
                    Log.d(TAG, "SOS by eSafeMe SOS is detected");

                    // The external SOS reuses the key-SOS vibration and prealarm options.
                    if (NeoProtectParameters.getInstance().getKeySosVibrator())
                        Vibrator.vibrate(context, 1500);

                    final Event event = new Event(EventType.SOS);
                    final JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("sos", context.getResources().getString(R.string.sos_by_esafeme_sos));
                        event.setMetadata(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (NeoProtectParameters.getInstance().getKeySosPrealarm() && NeoProtectParameters.getInstance().getPrealarmDuration() > 0)
                        ((PtiService)context).startPrealarm(event, NeoProtectParameters.getInstance().getPrealarmDuration());
                    else {
                        if (NeoProtectParameters.getInstance().getAlarmEnable())
                            ((PtiService)context).startAlarm(event);
                        else {
                            event.send(context, null);
                            Intent i = new Intent(context, SpeechService.class);
                            i.putExtra(SpeechService.EXTRA_MESSAGE, NeoProtectParameters.getInstance().getSosText());
                            context.startService(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Binder that hands in-process clients the service instance.
     */
    public class LocalBinder extends Binder {
        public PtiService getService() {
            return PtiService.this;
        }
    }
    //Gestion de l'affichage du badge SOS à la demande
    public void showBadgeSos() {
        // Removes any current badge, then shows a new one when enabled, picking up the current
        // size, alpha and position.
        if(badgeSos != null) {
            badgeSos.remove();
            badgeSos = null;
        }

        if (NeoProtectParameters.getInstance().getBadgeSosEnable()) {
            final int dimenBadgeSosRectangle = BadgeSosCoordinates.getDimension(this);

            badgeSos = new BadgeSos(this, dimenBadgeSosRectangle, dimenBadgeSosRectangle, Preferences.getAlphaBadgeSos(this));
            badgeSos.show(BadgeSosCoordinates.getX(this), BadgeSosCoordinates.getY(this));
        }
    }

    /**
     * Returns the label whose threshold is highest while still strictly below maxAccReading,
     * skipping labels whose threshold is -1, or an empty string when none qualify. E.g. thresholds
     * 8, 16 and 32 with a reading of 20 give 16's label; a reading of 8 gives none.
     */
    private String getAlgoFall2022Scale(List<String> algofallScales, int maxAccReading) {
        String defaultScale = "";
        if(algofallScales != null) {
            //Select the scale with the highest threshold below the max accelerometer reading
            for (String etiq: algofallScales) {
                if(NeoProtectParameters.getInstance().getAlgoFall2022ScaleThreshold(etiq) != -1) {
                    if(NeoProtectParameters.getInstance().getAlgoFall2022ScaleThreshold(etiq) < maxAccReading) {
                        // The empty check takes the first qualifying label, and later ones replace
                        // it only with a strictly higher threshold.
                        if (defaultScale.isEmpty() || NeoProtectParameters.getInstance().getAlgoFall2022ScaleThreshold(etiq) > NeoProtectParameters.getInstance().getAlgoFall2022ScaleThreshold(defaultScale)) {
                            defaultScale = etiq;
                        }
                    }
                }
            }
        }

        return defaultScale;
    }

    /**
     * Replays the detector's current indoor, outdoor or undefined state to listeners; nothing is
     * sent when indoor/outdoor detection is off.
     */
    public void getIndoorOutdoorStatus() {
        if(indoorOutdoorDetector != null) {
            if (indoorOutdoorDetector.isIndoor()) {
                synchronized (listeners) {
                    for (final PtiListener pl : listeners) {
                        pl.onIndoorDetected();
                    }
                }
            } else if (indoorOutdoorDetector.isOutdoor()) {
                synchronized (listeners) {
                    for (final PtiListener pl : listeners) {
                        pl.onOutdoorDetected();
                    }
                }
            } else if (indoorOutdoorDetector.isUndefined()) {
                synchronized (listeners) {
                    for (final PtiListener pl : listeners) {
                        pl.onIndoorOutdoorUndefined();
                    }
                }
            }
        }
    }
}
