/*
 * Checks the location side of the app. A position given to the location manager must reach later
 * events. Turning location off must send LOCATION_OFF and show an error that LOCATION_ON clears. A
 * location that the config turns off while Play services are updating must stay off. Event times
 * must keep ASCII digits. The helpers drive the system through Robolectric shadows and broadcasts
 * and read back the events the stub server received.
 */
package com.miverel.neoprotect.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.google.android.gms.common.ConnectionResult;
import com.google.gson.JsonObject;
import com.miverel.neoprotect.R;
import com.miverel.neoprotect.app.Preferences;
import com.miverel.stubhost.Host;
import com.miverel.stubhost.PlayServicesHost;
import com.miverel.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

/** J33: positions from the (Play services) location reach the events; location off is an event and an error. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Event type numbers as listed by server.eventTypes().
     */
    private static final int LOCATION_ON = 31, LOCATION_OFF = 32;

    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);

    /** The user turns location on or off in the quick settings: both providers, then the system broadcast. */
    private static void location(boolean on) {
        LocationManager manager = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        // Both providers change together, so the app sees the same state whichever provider it
        // reads.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        Host.app().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION)
                .putExtra(LocationManager.EXTRA_PROVIDER_NAME, LocationManager.GPS_PROVIDER)
                .putExtra(LocationManager.EXTRA_PROVIDER_ENABLED, on));
        Host.run(Duration.ofMillis(300));
    }

    private JsonObject received(int type) {
        // Waits up to 10 s, then returns the latest event of the type; if none came, lastIndexOf
        // gives -1 and get throws, failing the test.
        Host.runUntil(() -> server.eventTypes().contains(type), Duration.ofSeconds(10));
        return server.events().get(server.eventTypes().lastIndexOf(type));
    }

    @Test
    public void eventsCarryThePositionAndLocationOffIsSentAndShown() {
        // Turns on the location off warning in the config the app loads at sign-in.
        server.config().getAsJsonObject("location").addProperty("warningLocationOff", true);
        Host.install(true);
        Host.signIn(server, "0033612345678");
        Host.launch();
        Host.run(Duration.ofMillis(500));
        assertTrue(server.eventTypes().contains(LOCATION_ON));

        // A fix timed now; the LOCATION_OFF event must carry its coordinates to within 1e-4
        // degrees.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.764);
        fix.setLongitude(4.8357);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Host.step();

        location(false);
        JsonObject off = received(LOCATION_OFF);
        assertEquals(45.764, off.get("moLatitude").getAsDouble(), 1e-4);
        assertEquals(4.8357, off.get("moLongitude").getAsDouble(), 1e-4);
        assertTrue(Host.shows(R.string.location_disabled));

        // Clearing the events lets received(LOCATION_ON) match only an event sent after location
        // comes back, not the one from launch.
        server.events().clear();
        location(true);
        received(LOCATION_ON);
        assertFalse(Host.shows(R.string.location_disabled));
    }

    @Test
    public void locationTurnedOffDuringAPlayServicesUpdateStaysOff() {
        Host.install(true);
        Host.signIn(server, "0033612345678");
        Host.launch();
        Host.run(Duration.ofMillis(500));
        LocationManager manager = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        // The app listens on the GPS provider before the update starts.
        assertFalse(shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        // Play services now report an update in progress and their package is replaced, while a
        // SYNCHRO push brings a config with location disabled.
        PlayServicesHost.GoogleApiAvailabilityShadow.status = ConnectionResult.SERVICE_UPDATING;
        Host.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.google.android.gms")));
        server.config().getAsJsonObject("location").addProperty("enable", false);
        Host.push(Map.of("CorrelId", "1", "command", "SYNCHRO"));
        // Matches the raw stored config text, so the wait ends once the app has saved the synced
        // config.
        assertTrue(Host.runUntil(() -> Preferences.getConfig(Host.app()).contains("\"location\":{\"enable\":false"), Duration.ofSeconds(20)));
        Host.run(Duration.ofMillis(500));
        assertTrue(shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        PlayServicesHost.GoogleApiAvailabilityShadow.status = ConnectionResult.SUCCESS; // the update ends
        // Ten seconds after Play services report success again, no listener may come back: the end
        // of the update must not undo the config.
        Host.advance(Duration.ofSeconds(10));
        assertTrue(shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    /** The server reads the times in the fixed yyyyMMddHHmmss form, whatever the device's digits. */
    @Test
    @Config(qualifiers = "ar-rEG")
    public void eventTimesKeepAsciiDigitsInAnyLocale() {
        // The Egyptian Arabic locale formats numbers with Arabic-Indic digits, which the [0-9]{14}
        // checks below reject.
        Host.install(true);
        Host.signIn(server, "0033612345678");
        Host.launch();
        JsonObject on = received(LOCATION_ON);
        assertTrue(on.get("dhDateHeureEve").getAsString().matches("[0-9]{14}"));
        assertTrue(on.get("dhDateHeureGPS").getAsString().matches("[0-9]{14}"));
    }
}
