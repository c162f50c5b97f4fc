/*
 * Exercises the SOS triggers end to end: shaking, fast power-button presses, the dedicated key
 * activity and an external broadcast. Each trigger is enabled in the "sos" section of the stub
 * config before start() signs in and waits for START. The test then produces the input:
 * accelerometer samples through AccFeed, screen off/on broadcasts with simulated time between
 * them, an activity start, or a broadcast. Finally it checks the top activity and the source
 * string in the sMetaData of SOS events on the server. These strings are compared with the app's
 * string resources.
 */
package com.miverel.neoprotect.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.miverel.neoprotect.R;
import com.miverel.neoprotect.activity.AlarmActivity;
import com.miverel.neoprotect.activity.KeySosActivity;
import com.miverel.neoprotect.activity.PrealarmActivity;
import com.miverel.neoprotect.model.EventType;
import com.miverel.pti.common.AccFeed;
import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J23 shake SOS, J24 power-button SOS, J25 dedicated key and external SOS. */
@RunWith(RobolectricTestRunner.class)
public class SosTest {
    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);

    private JsonObject sos(String source) {
        // Returns the live JSON object, so addProperty on it changes what the server serves; each
        // test calls it before start().
        return server.config().getAsJsonObject("sos").getAsJsonObject(source);
    }

    /** Signs in with the config as set, launches the app and waits for safety on. */
    private void start() {
        Host.install(true);
        Host.signIn(server, "0033612345678");
        Host.launch();
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(EventType.START.getValue()), Duration.ofSeconds(20)));
    }

    /** The "sos" metadata of each SOS event the server received, in order. */
    private List<String> sosReceived() {
        List<String> sources = new ArrayList<>();
        for (JsonObject event : server.events()) {
            // Only SOS events are kept, so START and PREALARM_SOS add nothing, and arrival order
            // is preserved.
            if (event.get("nType").getAsInt() == EventType.SOS.getValue()) {
                sources.add(event.getAsJsonObject("sMetaData").get("sos").getAsString());
            }
        }
        return sources;
    }

    private boolean sosReceived(int resId) {
        // Rebuilds the list on each poll until it holds the resource text for the expected source,
        // or 20 s run out.
        return Host.runUntil(() -> sosReceived().contains(Host.app().getString(resId)), Duration.ofSeconds(20));
    }

    /** One power-button press (the screen goes off or on), then this much time. */
    private static void press(boolean off, int thenMs) {
        Host.app().sendBroadcast(new Intent(off ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
        // The time advanced after each broadcast sets the gap between presses that the detector
        // measures.
        Host.advance(Duration.ofMillis(thenMs));
    }

    @Test
    public void shakingThreeTimesRaisesTheSosPrealarmThenTheSos() {
        sos("shake").addProperty("enable", true);
        start();
        AccFeed feed = new AccFeed(Host.app());
        feed.send(60, 20, 0, AccFeed.G, 0);        // held still: the filter warms up
        for (int i = 0; i < 3; i++) {              // three jolts of 4 g, 200 ms apart (threshold 27 m/s²)
            // Each cycle is 3 samples at 4 g and then 7 at 1 g, at 20 ms each, for 200 ms. The
            // short jolt is followed by still readings so each one stands apart.
            feed.send(3, 20, 0, 4 * AccFeed.G, 0);
            feed.send(7, 20, 0, AccFeed.G, 0);
        }
        feed.send(30, 20, 0, AccFeed.G, 0);        // still again, past the filter's delay
        // One step lets the prealarm activity come up before the top activity is checked.
        Host.step();
        assertEquals(PrealarmActivity.class, Host.top().getClass());
        assertEquals(Host.app().getString(R.string.sos_detected), ((TextView) Host.top().findViewById(R.id.tv_title)).getText().toString());
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(EventType.PREALARM_SOS.getValue()), Duration.ofSeconds(20)));

        // The prealarm is left unanswered for 31 s, after which the SOS itself must reach the
        // server.
        Host.advance(Duration.ofSeconds(31));
        assertTrue(sosReceived(R.string.sos_by_shaking));
    }

    @Test
    public void fourPowerButtonPressesWithinTheTimeoutRaiseTheSos() {
        sos("screen").addProperty("enable", true);
        start();
        // i % 2 == 0 gives off, on, off, on: four presses 300 ms apart, 1.2 s including the last
        // wait.
        for (int i = 0; i < 4; i++) press(i % 2 == 0, 300);
        assertEquals(AlarmActivity.class, Host.top().getClass());   // sos.screen.prealarm is false
        assertTrue(sosReceived(R.string.sos_by_button_onoff));
    }

    @Test
    public void powerButtonPressesTooSlowOrDuringACallRaiseNoSos() {
        sos("screen").addProperty("enable", true);
        start();
        for (int i = 0; i < 4; i++) press(i % 2 == 0, 700);         // 2.1 s for four presses
        TelephonyManager telephony = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
        // Off-hook call state makes the next fast sequence happen during a call.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        for (int i = 0; i < 4; i++) press(i % 2 == 0, 300);         // during a call (enableDuringCall false)
        // Two more seconds give any late detection time to show before the test asserts no alarm
        // and no SOS.
        Host.run(Duration.ofSeconds(2));
        assertNotEquals(AlarmActivity.class, Host.top().getClass());
        assertTrue(sosReceived().isEmpty());

        // Back to idle, the same fast sequence must now raise the SOS, so the earlier silence came
        // from slow timing and the call.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        for (int i = 0; i < 4; i++) press(i % 2 == 0, 300);         // the call is over
        assertTrue(sosReceived(R.string.sos_by_button_onoff));
    }

    @Test
    public void theDedicatedKeyAndTheExternalSosBroadcastRaiseTheSos() {
        sos("key").addProperty("enable", true);
        // An alarm timeout of 1 lets the first alarm end within the 61 s advance, so the broadcast
        // below is checked on a new alarm.
        server.config().getAsJsonObject("alarm").addProperty("timeout", 1);
        start();
        ComponentName key = new ComponentName(Host.app(), KeySosActivity.class);
        // Enabling the key SOS in config must leave KeySosActivity enabled in the package manager.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, Host.app().getPackageManager().getComponentEnabledSetting(key));
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        Host.app().startActivity(new Intent(Intent.ACTION_MAIN).setComponent(key).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(sosReceived(R.string.sos_by_dedicated_key));
        assertEquals(AlarmActivity.class, Host.top().getClass());

        Host.advance(Duration.ofSeconds(61));                         // the alarm ends (alarm.timeout 1 min)
        assertNotEquals(AlarmActivity.class, Host.top().getClass());
        // The external broadcast must raise an SOS with its own source string, different from the
        // key's.
        Host.app().sendBroadcast(new Intent("com.miverel.esafeme.loneworker.SOS"));
        assertTrue(sosReceived(R.string.sos_by_esafeme_sos));
        assertEquals(AlarmActivity.class, Host.top().getClass());
    }
}
