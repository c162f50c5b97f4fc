package com.miverel.stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.miverel.neoprotect.activity.MainActivity;
import com.miverel.neoprotect.app.Preferences;
import com.miverel.neoprotect.model.NeoProtectParameters;
import com.miverel.neoprotect.service.FirebaseCloudMessagingService;
import com.miverel.neoprotect.service.PtiService;
import com.miverel.neoprotect.util.JsonWebToken;
import com.miverel.pti.medallion.BluetoothLEService;
import com.miverel.stubserver.StubServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves to its caller, shared by the start command and the tests:
 * a device with the app's permissions granted, an accelerometer, Bluetooth, a located GPS provider,
 * text-to-speech and media info for the raw sounds; started services run (one instance per service,
 * as Android keeps it while it runs), PtiService's and BluetoothLEService's real binders handed to
 * bindService, started activities launched on a back stack with their results handed back, and the
 * main looper idled while the clock runs.
 */
public final class Host {
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static final Map<Activity, Activity> parents = new HashMap<>();
    private static final List<Intent> external = new ArrayList<>();
    private static final Set<Activity> createdOnly = new HashSet<>();
    private static ServiceController<PtiService> pti;
    private static int startId;
    private static TextToSpeech speech;

    private Host() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets up the device, with every permission the app asks for granted when grant is true. */
    public static void install(boolean grant) {
        // the last run's Bluetooth service ends with its device, and with it the thread that runs its queue
        ServiceController<? extends Service> previous = services.get(BluetoothLEService.class);
        if (previous != null) previous.destroy();
        services.clear();
        stack.clear();
        parents.clear();
        external.clear();
        createdOnly.clear();
        speech = null;
        Application app = app();
        if (grant) grantAll();
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // sounds longer than a run: Robolectric's player spins at the end of a looped one
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        pti = Robolectric.buildService(PtiService.class);
        bindTo(PtiService.class, pti.get());
        ServiceController<BluetoothLEService> ble = Robolectric.buildService(BluetoothLEService.class).create();
        services.put(BluetoothLEService.class, ble);
        bindTo(BluetoothLEService.class, ble.get());
    }

    /** Hands the service's real binder to bindService calls for it. */
    private static void bindTo(Class<? extends Service> cls, Service service) {
        Intent intent = new Intent(app(), cls);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Grants what the permission screen asks for: runtime permissions, battery exemption, overlay. */
    public static void grantAll() {
        Application app = app();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The setting that points the app at the stand-in server on this machine (its servers[] alone). */
    public static void pointAt(StubServer server) {
        JsonObject config = new JsonObject();
        config.add("servers", server.config().get("servers"));
        NeoProtectParameters.getInstance().save(app(), config.toString());
    }

    /** Begins behind the login: a token from the stand-in for this number, and its config, stored. */
    public static void signIn(StubServer server, String number) {
        JsonObject tokens = server.tokensFor(number);
        String auth = tokens.get("auth").getAsString();
        Preferences.setAccessToken(app(), auth);
        Preferences.setRefreshToken(app(), tokens.get("renew").getAsString());
        try {
            Preferences.setLicense(app(), JsonWebToken.getLicense(auth));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        try {
            // written as the app writes a downloaded config, so that the first download of the same one changes nothing
            NeoProtectParameters.getInstance().save(app(), new JSONObject(server.config().toString()).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Firebase's part: a new push token, then each data message, handed to the app's messaging service. */
    public static void newPushToken(String token) {
        firebase().onNewToken(token);
        step();
    }

    public static void push(Map<String, String> data) {
        firebase().onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").setData(data).build());
        step();
    }

    private static FirebaseCloudMessagingService firebase() {
        ServiceController<? extends Service> c = services.get(FirebaseCloudMessagingService.class);
        if (c == null) {
            c = Robolectric.buildService(FirebaseCloudMessagingService.class).create();
            services.put(FirebaseCloudMessagingService.class, c);
        }
        return (FirebaseCloudMessagingService) c.get();
    }

    /** Launches MainActivity from its launcher intent, as the home screen does. */
    public static Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(intent);
        run(Duration.ofMillis(300));
        return top();
    }

    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Whether the view, or one inside it, shows this text. */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** Whether the top screen shows the text of this string resource. */
    public static boolean shows(int text) {
        return shows(top().getWindow().getDecorView(), app().getString(text));
    }

    /** Intents the app sent to other apps (settings screens, Bluetooth enabling), oldest first. */
    public static List<Intent> externalIntents() {
        return external;
    }

    /** The user comes back from another app's screen, which gives the top activity this result. */
    public static void returnFromExternal(int resultCode) {
        Intent request = external.remove(external.size() - 1);
        Activity top = top();
        shadowOf(top).receiveResult(request, resultCode, null);
        step();
    }

    /** The running service, or the activity on the stack, of this class; else null. */
    static Context running(Class<?> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        if (c != null) return c.get();
        for (int i = stack.size() - 1; i >= 0; i--) if (stack.get(i).get().getClass() == cls) return stack.get(i).get();
        return null;
    }

    /** PtiService while it runs, else null. */
    public static PtiService ptiService() {
        ServiceController<? extends Service> c = services.get(PtiService.class);
        return c == null ? null : (PtiService) c.get();
    }

    /** Hands a started intent to the service as Android would, creating the service first if needed. */
    public static void startService(Intent intent) {
        Class<?> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return;
        }
        ServiceController<? extends Service> c = services.get(cls);
        if (c == null) {
            c = cls == PtiService.class ? pti : Robolectric.buildService(cls.asSubclass(Service.class), intent);
            c.get().onCreate(); // called directly: the controller's create() would idle the looper in between
            services.put(cls, c);
            if (cls == PtiService.class) setRunning(true);
        }
        c.get().onStartCommand(intent, 0, ++startId);
    }

    /** Runs the services that were started since the last call. */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) startService(intent);
    }

    private static void setRunning(boolean running) {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), PtiService.class);
            info.started = true;
            list.add(info);
        }
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    private static void start(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) component = intent.resolveActivity(app().getPackageManager());
        if (component == null || !component.getPackageName().equals(app().getPackageName())) {
            external.add(intent);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            external.add(intent);
            return;
        }
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        if (previous != null) {
            parents.put(c.get(), previous.get());
            if (!previous.get().isFinishing()) previous.pause();
        }
        // An activity that finishes in onCreate is destroyed without being started, as on Android.
        if (!c.create().get().isFinishing()) c.start().postCreate(null).resume().visible();
        else createdOnly.add(c.get());
        if (previous != null && !previous.get().isFinishing()) previous.stop();
    }

    /** One round of the host's work: speech engine, started services and activities, finished activities, looper. */
    public static void step() {
        shadowOf(Looper.getMainLooper()).idle();
        // Android's text-to-speech engine reports itself ready once bound; Robolectric's never does.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && tts != speech) {
            speech = tts;
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        Application app = app();
        Intent intent;
        runStartedServices();
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) start(intent);
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            Activity activity = c.get();
            if (!activity.isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (!createdOnly.remove(activity)) c.pause().stop();
            c.destroy();
            Activity parent = parents.remove(activity);
            if (parent != null && !parent.isFinishing()) {
                shadowOf(parent).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            }
            if (wasTop && !stack.isEmpty() && !top().isFinishing()) {
                stack.get(stack.size() - 1).restart().resume();
            }
        }
        ServiceController<? extends Service> c = services.get(PtiService.class);
        if (c != null && shadowOf(c.get()).isStoppedBySelf()) {
            services.remove(PtiService.class);
            c.destroy();
            setRunning(false);
            pti = Robolectric.buildService(PtiService.class);
            bindTo(PtiService.class, pti.get());
        }
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            Service s = e.getValue().get();
            if (!(s instanceof IntentService) && s != ptiService() && e.getKey() != BluetoothLEService.class
                    && shadowOf(s).isStoppedBySelf()) {
                services.remove(e.getKey());
                e.getValue().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the device run for this long: the clock, the looper, services, activities and the network. */
    public static void run(Duration duration) {
        long end = System.currentTimeMillis() + duration.toMillis();
        do {
            step();
            pause();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
        step();
    }

    /** Runs until the condition holds, at most timeout; returns whether it held. */
    public static boolean runUntil(BooleanSupplier condition, Duration timeout) {
        long end = System.currentTimeMillis() + timeout.toMillis();
        while (true) {
            step();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            pause();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Moves the device clock on by this much at once (timers, timeouts), doing the host's work on the way. */
    public static void advance(Duration duration) {
        for (long left = duration.toMillis(); left > 0; left -= 1000) {
            step();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, left)));
        }
        step();
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
