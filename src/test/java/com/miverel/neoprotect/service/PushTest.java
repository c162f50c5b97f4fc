package com.miverel.neoprotect.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miverel.neoprotect.model.EventType;
import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/** J36: Firebase push commands are acted on, once per CorrelId. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final int INDOOR = EventType.INDOOR.getValue(), OUTDOOR = EventType.OUTDOOR.getValue();
    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);

    @Before
    public void setUp() throws Exception {
        // semi-automatic indoor/outdoor detection: pushed states are taken
        server.config().getAsJsonObject("indoorOutdoor").addProperty("detectionMode", 2);
        Host.install(true);
        Host.signIn(server, "0033612345678");
    }

    @Test
    public void indoorAndOutdoorPushesAreActedOnOncePerCorrelId() {
        Host.launch();
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(EventType.START.getValue()), Duration.ofSeconds(20)));

        Host.push(Map.of("CorrelId", "101", "command", "Indoor"));
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(INDOOR), Duration.ofSeconds(10)));
        Host.push(Map.of("CorrelId", "102", "command", "Outdoor"));
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(OUTDOOR), Duration.ofSeconds(10)));

        Host.push(Map.of("CorrelId", "101", "command", "Indoor")); // the same message again
        Host.run(Duration.ofSeconds(2));
        assertEquals(1, Collections.frequency(server.eventTypes(), INDOOR));
    }
}
