package com.miverel.neoprotect.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.miverel.neoprotect.R;
import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** J32: with tracking.enable, a POSITION event every tracking.timeInterval seconds. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private static final int POSITION = 1;

    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);
    private long startTime;

    private JsonObject tracking() {
        return server.config().getAsJsonObject("tracking");
    }

    private void start(int interval) {
        tracking().addProperty("enable", true);
        tracking().addProperty("timeInterval", interval);
        Host.install(true);
        Host.signIn(server, "0033612345678");
        startTime = SystemClock.uptimeMillis();
        Host.launch();
    }

    /** Moves the clock on to this many seconds after the launch. */
    private void at(int seconds) {
        Host.advance(Duration.ofMillis(startTime + seconds * 1000L - SystemClock.uptimeMillis()));
    }

    /** The server's count of POSITION events once the sends in flight have landed. */
    private int positions() {
        Host.run(Duration.ofMillis(1500));
        return Collections.frequency(server.eventTypes(), POSITION);
    }

    /** The server asks for a config update by push; the app fetches the live config. */
    private void synchro(long correlId) {
        Map<String, String> data = new HashMap<>();
        data.put("command", "SYNCHRO");
        data.put("CorrelId", Long.toString(correlId));
        ShadowToast.reset();
        Host.push(data);
        assertTrue(Host.runUntil(() -> ShadowToast.showedToast(Host.app().getString(R.string.settings_update_done)), Duration.ofSeconds(10)));
    }

    @Test
    public void aPositionIsSentEveryInterval() {
        start(60);
        at(58);
        assertEquals(0, positions());
        at(61);
        assertEquals(1, positions());
        at(121);
        assertEquals(2, positions());
    }

    @Test
    public void aConfigUpdateKeepsTheRunningPeriodAndANewIntervalReplacesIt() {
        start(60);
        at(30);
        server.config().addProperty("ptiName", "Protection 2");
        synchro(1);  // same interval: the period goes on, neither restarted (90 s) nor doubled
        at(75);
        assertEquals(1, positions());
        at(105);
        assertEquals(1, positions());

        tracking().addProperty("timeInterval", 20);
        synchro(2);  // from about 106 s: 126 s, 146 s
        at(150);
        assertEquals(3, positions());
    }
}
