/*
 * Robolectric tests of applying a served config. The stub server's sos.screen section is changed,
 * the app receives it by a SYNCHRO push, the Update tile or the service start, and the tests wait
 * until Preferences holds the new text. Four power-button presses must then produce an SOS event,
 * which is how the tests see that the detectors were restarted with it. setUp only installs and
 * signs in, so each test decides when to launch.
 */
package com.miverel.neoprotect.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.miverel.neoprotect.R;
import com.miverel.neoprotect.app.Preferences;
import com.miverel.neoprotect.model.EventType;
import com.miverel.neoprotect.pti.ScreenOffBlocker;
import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

/** J35: a downloaded config is saved and the detectors are restarted with it. */
@RunWith(RobolectricTestRunner.class)
public class ConfigApplyTest {
    /**
     * This is the SOS event type number as the server lists it.
     */
    private static final int SOS = EventType.SOS.getValue();
    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);

    @Before
    public void setUp() throws Exception {
        Host.install(true);
        // No launch here; tests that edit the config before launch rely on that.
        Host.signIn(server, "0033612345678"); // screen SOS off
    }

    @Test
    public void aSynchroPushAppliesTheServedConfigToTheDetectors() {
        launchWithStartConfigFetched();
        pressPowerButton(4);
        // Screen SOS is still off, so 1 s after the presses there is no SOS.
        Host.run(Duration.ofSeconds(1));
        assertFalse(server.eventTypes().contains(SOS));

        screenSos().addProperty("enable", true);
        // The server is edited first, so the push makes the app fetch the new config.
        Host.push(Map.of("CorrelId", "1", "command", "SYNCHRO"));
        waitForScreenSosEnabled();
        pressPowerButton(4);
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(SOS), Duration.ofSeconds(10)));
    }

    @Test
    public void theUpdateTileAppliesTheServedConfig() {
        Activity main = launchWithStartConfigFetched();
        screenSos().addProperty("enable", true);
        // The tile's click fetches the config just edited on the server.
        clickTile(main, main.getString(R.string.update));
        waitForScreenSosEnabled();
        pressPowerButton(4);
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(SOS), Duration.ofSeconds(10)));
    }

    @Test
    public void theServiceStartAppliesTheServedConfig() {
        // The edit precedes launch, so the config fetched at the service start already has it.
        screenSos().addProperty("enable", true);
        Host.launch();
        waitForScreenSosEnabled();
        pressPowerButton(4);
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(SOS), Duration.ofSeconds(10)));
    }

    @Test
    public void aNullOrDecimalValueTakesItsDefault() {
        screenSos().addProperty("enable", true);
        // A null counter and a decimal timeout (2000.0) must fall back to defaults without
        // blocking the SOS.
        screenSos().add("counter", JsonNull.INSTANCE);
        screenSos().addProperty("timeout", 2000.0);
        Host.launch();
        waitForScreenSosEnabled();
        pressPowerButton(4);
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(SOS), Duration.ofSeconds(10)));
    }

    /** xmlSCALES.screenOff 0 then 1 starts and stops the blocker; a second stop is harmless. */
    @Test
    public void theScreenOffBlockerStopsTwice() {
        // The test passes as long as start, stop and a second stop throw nothing.
        ScreenOffBlocker blocker = new ScreenOffBlocker(Host.app());
        blocker.start();
        blocker.stop();
        blocker.stop();
    }

    /** Launches and waits until the config fetched at the service start (told apart by its updateDate) is saved. */
    private Activity launchWithStartConfigFetched() {
        // This unique updateDate tells the saved config fetched at the start apart from any
        // earlier one.
        server.config().addProperty("updateDate", "20260102000000");
        Activity main = Host.launch();
        assertTrue(Host.runUntil(() -> Preferences.getConfig(Host.app()).contains("20260102000000"), Duration.ofSeconds(20)));
        return main;
    }

    private static void waitForScreenSosEnabled() {
        // This matches the saved JSON text literally, so it holds only while enable is the first
        // key inside sos.screen.
        assertTrue(Host.runUntil(() -> Preferences.getConfig(Host.app()).contains("\"screen\":{\"enable\":true"),
                Duration.ofSeconds(20)));
    }

    private JsonObject screenSos() {
        return server.config().getAsJsonObject("sos").getAsJsonObject("screen");
    }

    /** Each press of the power button turns the screen off or on. */
    private static void pressPowerButton(int n) {
        // With n = 4 the broadcasts are OFF, ON, OFF, ON, 300 ms of clock apart.
        for (int i = 0; i < n; i++) {
            Host.app().sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
            Host.advance(Duration.ofMillis(300));
        }
    }

    private static void clickTile(Activity main, String title) {
        // Each tile is searched for the title text and its card is clicked. An AssertionError
        // means no tile shows the title.
        ViewGroup tiles = main.findViewById(R.id.rv_widgets);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            tiles.getChildAt(i).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                tiles.getChildAt(i).findViewById(R.id.card).performClick();
                Host.step();
                return;
            }
        }
        throw new AssertionError("no tile " + title);
    }
}
