/*
 * Drives the app inside Robolectric against a stub server and checks how Firebase push messages
 * are handled. setUp sets indoor/outdoor detection to mode 2 in the served config before signing
 * in, so pushed Indoor and Outdoor commands become INDOOR and OUTDOOR events on the server. The
 * first test replays a CorrelId and counts events to show the repeat is dropped. The second calls
 * onNewToken from a plain thread while the stored parameters are deleted, restores them, and waits
 * for the token to reach the server's push-token map.
 */
package com.miverel.neoprotect.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miverel.neoprotect.app.Preferences;
import com.miverel.neoprotect.model.EventType;
import com.miverel.neoprotect.model.NeoProtectParameters;
import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/** J36: Firebase push commands are acted on, once per CorrelId. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Event codes kept as ints so they compare directly with the integers in server.eventTypes().
     */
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
        // Pushes are sent only after START reaches the server, so the service that handles them is
        // already running.
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(EventType.START.getValue()), Duration.ofSeconds(20)));

        Host.push(Map.of("CorrelId", "101", "command", "Indoor"));
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(INDOOR), Duration.ofSeconds(10)));
        Host.push(Map.of("CorrelId", "102", "command", "Outdoor"));
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(OUTDOOR), Duration.ofSeconds(10)));

        // CorrelId 101 was used by the first push; after two more seconds the INDOOR count must
        // still be 1, so a repeated id is ignored even though its command is valid.
        Host.push(Map.of("CorrelId", "101", "command", "Indoor")); // the same message again
        Host.run(Duration.ofSeconds(2));
        assertEquals(1, Collections.frequency(server.eventTypes(), INDOOR));
    }

    @Test
    public void aNewTokenOnFirebasesThreadIsSentOnceAPrimaryServerIsKnown() throws Exception {
        // The stored config is read before it is deleted so it can be saved back later, which
        // gives the pending retry a primary server again.
        String config = Preferences.getConfig(Host.app());
        NeoProtectParameters.getInstance().delete(Host.app());  // no primary server yet
        FirebaseCloudMessagingService firebase = Robolectric.buildService(FirebaseCloudMessagingService.class).create().get();
        Thread worker = new Thread(() -> firebase.onNewToken("token-2"));  // as Firebase calls it
        worker.start();
        // join makes onNewToken return before the parameters are restored, so the token is handed
        // over while no primary server is known.
        worker.join();

        NeoProtectParameters.getInstance().save(Host.app(), config);
        Host.advance(Duration.ofSeconds(6));  // the retry, failTimeInterval (5 s) later
        assertTrue(Host.runUntil(() -> "token-2".equals(server.pushTokens().get("0033612345678")), Duration.ofSeconds(10)));
    }
}
