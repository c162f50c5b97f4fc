/*
 * Checks that airplane mode, a lost network and unreachable servers show on the main screen's
 * state card and in the service's notification. start() sets the ping interval and a 5 s network
 * loss timeout in the stub server's config before sign-in. The helpers then change the system
 * through Settings, shadows and broadcasts and give the app 200 ms to react. shown() and gone()
 * require the message to be in both places, or in neither.
 */
package com.miverel.neoprotect.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.miverel.neoprotect.R;
import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

/** J39: airplane mode, network loss and unreachable servers are shown on the main screen and in the notification. */
@RunWith(RobolectricTestRunner.class)
public class NetworkWatchTest {
    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);

    private void start(int pingInterval) {
        // Only the first configured server's ping interval is set; the tests pass 0 when they need
        // no pings.
        server.config().getAsJsonArray("servers").get(0).getAsJsonObject().addProperty("pingInterval", pingInterval);
        server.config().getAsJsonObject("networkMonitoring").addProperty("networkLossTimeout", 5);
        Host.install(true);
        Host.signIn(server, "0033612345678");
        Host.launch();
        Host.run(Duration.ofSeconds(1));
    }

    private static void airplaneMode(boolean on) {
        // Writes the global setting and sends the broadcast with its state extra, so the app sees
        // the same state whichever it reads.
        Settings.Global.putInt(Host.app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
        Host.run(Duration.ofMillis(200));
    }

    private static void wifi(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // When connected the info becomes the active network; when not, the active network is
        // cleared to null.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected ? info : null);
        // Sent sticky, so a receiver registered later still gets the last wifi state.
        Host.app().sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        Host.run(Duration.ofMillis(200));
    }

    /** The telephony registry tells the app's listener the new mobile data state. */
    private static void data(int state) {
        TelephonyManager telephony = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDataState(state);
        PhoneStateListener listener = shadowOf(telephony).getListener();
        listener.onDataConnectionStateChanged(state, TelephonyManager.NETWORK_TYPE_LTE);
        // Both overloads are called, so the app gets the change whichever one it overrides.
        listener.onDataConnectionStateChanged(state);
        Host.run(Duration.ofMillis(200));
    }

    /** Shown on the main screen (the state card's messages) and in the service's notification. */
    private static boolean shown(int error) {
        return onScreen(error) && notified(error);
    }

    private static boolean gone(int error) {
        // A message in only one of the two places makes both shown() and gone() false.
        return !onScreen(error) && !notified(error);
    }

    private static boolean notified(int error) {
        // If no notification with id 1001 is posted, n is null and this throws.
        Notification n = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // contentEquals compares the text whatever CharSequence type the line is, styled or not.
        return lines != null && Arrays.stream(lines).anyMatch(Host.app().getString(error)::contentEquals);
    }

    private static boolean onScreen(int error) {
        // Looks only inside the state card, not the whole screen.
        return Host.shows(Host.top().findViewById(R.id.ecv_pti_state), Host.app().getString(error));
    }

    @Test
    public void airplaneModeUnreachableServersAndLostNetworkAreShown() {
        // the stand-in keeps the sign-in and the config; the events go to a server whose name does not resolve
        JsonArray servers = server.config().getAsJsonArray("servers");
        // The copy receives the events instead of the first server; the reserved .invalid domain
        // never resolves, so its pings fail.
        JsonObject events = servers.get(0).getAsJsonObject().deepCopy();
        events.addProperty("address", "nowhere.invalid");
        events.addProperty("pingInterval", 1);
        servers.get(0).getAsJsonObject().addProperty("receiveEvent", false);
        // events stays the same object inside the config, so changing it later changes what a sync
        // serves.
        servers.add(events);
        start(1);
        airplaneMode(true);
        assertTrue(shown(R.string.airplane_mode_on));

        airplaneMode(false);
        wifi(true);
        assertTrue(gone(R.string.airplane_mode_on));
        // the event server is pinged every second: shown after five failures in a row
        assertTrue(Host.runUntil(() -> shown(R.string.unreachable_servers), Duration.ofSeconds(15)));

        // an update points the events at the stand-in (localhost), whose pings answer
        events.addProperty("address", "localhost");
        // The SYNCHRO push makes the app fetch the config that now points events at localhost.
        Host.push(Map.of("CorrelId", "1", "command", "SYNCHRO"));
        assertTrue(Host.runUntil(() -> gone(R.string.unreachable_servers), Duration.ofSeconds(15)));

        // With wifi gone and no data, the loss shows at once.
        wifi(false);
        assertTrue(shown(R.string.network_disconnected));
    }

    @Test
    public void airplaneModeOffWithWifiStillConnectedIsShown() {
        start(0);  // no pings
        wifi(true);
        airplaneMode(true);  // the wifi link stays up: no new connect event follows
        assertTrue(shown(R.string.airplane_mode_on));
        airplaneMode(false);
        assertTrue(gone(R.string.airplane_mode_on));
    }

    @Test
    public void aDataLossIsShownOnlyAfterTheTimeoutAndOnlyWithoutWifi() {
        start(0);  // no pings
        data(TelephonyManager.DATA_CONNECTED);
        data(TelephonyManager.DATA_DISCONNECTED);
        // 4 s is under the 5 s networkLossTimeout, so nothing shows yet.
        Host.advance(Duration.ofSeconds(4));
        assertTrue(gone(R.string.network_disconnected));
        data(TelephonyManager.DATA_CONNECTED);  // back within networkLossTimeout (5 s)
        Host.advance(Duration.ofSeconds(10));
        assertTrue(gone(R.string.network_disconnected));

        wifi(true);
        data(TelephonyManager.DATA_DISCONNECTED);
        // Past the timeout, but wifi still carries traffic, so the data loss stays hidden.
        Host.advance(Duration.ofSeconds(6));
        assertTrue(gone(R.string.network_disconnected));

        wifi(false);
        // Data has been down past the timeout, so losing wifi shows the loss at once, and data
        // coming back clears it.
        assertTrue(shown(R.string.network_disconnected));
        data(TelephonyManager.DATA_CONNECTED);
        assertTrue(gone(R.string.network_disconnected));
    }
}
