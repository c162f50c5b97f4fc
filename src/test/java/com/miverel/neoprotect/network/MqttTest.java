/*
 * Robolectric tests of the MQTT channel against the broker inside the stub server. setUp signs in,
 * launches, and waits until the app has subscribed to its command topic. The tests publish
 * commands and check three things: the acknowledgement the app publishes on the ACK topic, the
 * event the command raises, and that a CorrelId already handled by MQTT is not acted on again when
 * it arrives by push. The last test checks that a broker connection whose first attempt failed is
 * not retried after the safety service is stopped.
 */
package com.miverel.neoprotect.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.miverel.neoprotect.app.Preferences;
import com.miverel.neoprotect.model.EventType;
import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubBroker;
import com.miverel.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/** J37: commands on the MQTT topic are acknowledged, then acted on like a push; pings are sent. */
@RunWith(RobolectricTestRunner.class)
public class MqttTest {
    private static final String LICENCE = "MA0000001";
    /**
     * The app publishes acknowledgements and pings here, and receives commands on the S2D topic
     * for the same licence.
     */
    private static final String ACK = "D2S/neoprotect/" + LICENCE + "/PROTECTAND/ACK";
    private static final int INDOOR = EventType.INDOOR.getValue(), OUTDOOR = EventType.OUTDOOR.getValue();
    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);

    @Before
    public void setUp() throws Exception {
        // semi-automatic indoor/outdoor detection: pushed states are taken
        server.config().getAsJsonObject("indoorOutdoor").addProperty("detectionMode", 2);
        Host.install(true);
        Host.signIn(server, "0033612345678");
        Host.launch();
        assertTrue(Host.runUntil(() -> server.broker().subscriptions().contains("S2D/neoprotect/" + LICENCE + "/PROTECTAND"),
                Duration.ofSeconds(20)));
    }

    @Test
    public void aCommandIsAcknowledgedThenActedOnAndPingsAreSent() {
        String pushId = server.publishCommand(LICENCE, "Indoor", 201);
        // Exactly one acknowledgement carrying the PushId returned by publishCommand must appear.
        assertTrue(Host.runUntil(() -> acks(pushId) == 1, Duration.ofSeconds(10)));
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(INDOOR), Duration.ofSeconds(10)));

        // Pings are publications with an empty payload, and at least one must already have gone
        // out.
        int pings = acks("");
        assertTrue(pings > 0);
        Host.advance(Duration.ofSeconds(31)); // pingInterval 30 s
        // A count higher than the earlier one shows a new ping was sent after the interval.
        assertTrue(Host.runUntil(() -> acks("") > pings, Duration.ofSeconds(5)));
    }

    @Test
    public void aCorrelIdReceivedByMqttIsNotActedOnAgainWhenPushed() {
        // CorrelId 301 is handled first from MQTT, and 302 by push shows that the push path acts
        // on new ids.
        server.publishCommand(LICENCE, "Indoor", 301);
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(INDOOR), Duration.ofSeconds(10)));
        Host.push(Map.of("CorrelId", "302", "command", "Outdoor"));
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(OUTDOOR), Duration.ofSeconds(10)));

        Host.push(Map.of("CorrelId", "301", "command", "Indoor")); // the same command through Firebase
        Host.run(Duration.ofSeconds(2));
        // INDOOR was received once, so the repeat of CorrelId 301 by push was ignored.
        assertEquals(1, Collections.frequency(server.eventTypes(), INDOOR));
    }

    @Test
    public void aServerWhoseFirstConnectFailedDoesNotReconnectOnceSafetyIsOff() throws Exception {
        int port;
        // Opens and closes a socket to get a free port, where nothing listens until the later
        // server starts.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // an update points MQTT at a port where nothing listens yet: the connect fails, a retry waits 30 s
        for (JsonElement entry : server.config().getAsJsonArray("servers")) {
            // Only entries whose channelType is mqtt are repointed; the others keep their ports.
            if (entry.getAsJsonObject().get("channelType").getAsString().equals("mqtt")) entry.getAsJsonObject().addProperty("port", port);
        }
        // The SYNCHRO push makes the app fetch the edited config. The wait ends once the stored
        // config holds the new port.
        Host.push(Map.of("CorrelId", "401", "command", "SYNCHRO"));
        assertTrue(Host.runUntil(() -> Preferences.getConfig(Host.app()).contains("\"port\":" + port), Duration.ofSeconds(10)));
        Host.run(Duration.ofSeconds(1));
        // The service is stopped while the failed connect's retry is still pending, which is the
        // case under test.
        Host.ptiService().stopPti();
        Host.step();

        StubServer later = new StubServer(Paths.get("stubs/server"), 0, port, 0);  // a broker on that port now
        later.start();
        try {
            // 31 seconds passes the 30-second retry delay. An empty subscription list on the new
            // broker means the retry did not happen after the stop.
            Host.advance(Duration.ofSeconds(31));
            Host.run(Duration.ofSeconds(3));
            assertTrue(later.broker().subscriptions().isEmpty());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the port taken.
            later.stop();
        }
    }

    /** Messages the app published on its ACK topic with this payload (a PushId, or "" for a ping). */
    private int acks(String payload) {
        // Counts every recorded message whose topic is ACK and whose payload matches. A payload of
        // "" counts pings.
        int n = 0;
        for (StubBroker.Message m : server.broker().published()) {
            if (m.topic().equals(ACK) && m.payload().equals(payload)) n++;
        }
        return n;
    }
}
