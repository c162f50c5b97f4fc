/*
 * Checks the immobility prealarm and alarm. Immobility is enabled with a 20 s timeout in the
 * server config. AccFeed plays accelerometer samples into the app, and Host.step lets the app
 * process them. The test then checks which activity is on top and which event types reached the
 * stub server. A motion during the prealarm must dismiss it with no IMMOBILITY event, while
 * stillness left unanswered must end on the alarm screen with that event.
 */
package com.miverel.neoprotect.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.miverel.neoprotect.R;
import com.miverel.neoprotect.activity.AlarmActivity;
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

/** J22: immobility raises a prealarm that a motion acknowledges; unacknowledged, it becomes the IMMOBILITY alarm. */
@RunWith(RobolectricTestRunner.class)
public class ImmobilityTest {
    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);

    private boolean received(EventType type) {
        // Waits up to 20 s of host time and returns false rather than failing, so the caller
        // asserts.
        return Host.runUntil(() -> server.eventTypes().contains(type.getValue()), Duration.ofSeconds(20));
    }

    /** Still on a table for this long, 50 samples a second. */
    private static void still(AccFeed feed, int seconds) {
        // Sends seconds * 50 identical samples, for example 950 for 19 s, with only AccFeed.G on
        // the last axis, so nothing moves.
        feed.send(seconds * 50, 20, 0, 0, AccFeed.G);
        Host.step();
    }

    @Test
    public void stillnessRaisesAPrealarmThatAMotionAcknowledgesElseTheImmobilityAlarm() {
        JsonObject immobility = server.config().getAsJsonObject("immobility");
        immobility.addProperty("enable", true);
        immobility.addProperty("timeout", 20);
        Host.install(true);
        Host.signIn(server, "0033612345678");
        Host.launch();
        assertTrue(received(EventType.START));
        AccFeed feed = new AccFeed(Host.app());

        // 19 s is under the 20 s timeout; 3 more seconds, 22 in all, cross it.
        still(feed, 19);
        assertNotEquals(PrealarmActivity.class, Host.top().getClass());
        still(feed, 3);
        assertEquals(PrealarmActivity.class, Host.top().getClass());
        assertEquals(Host.app().getString(R.string.immobility_detected), ((TextView) Host.top().findViewById(R.id.tv_title)).getText().toString());
        assertTrue(received(EventType.PREALARM_IMMOBILITY));

        still(feed, 2);                            // the prealarm's motion detector warms up
        for (int i = 0; i < 3; i++) {              // then the worker moves: ±3 m/s² at 5 Hz
            // Each pass sends 5 samples at +3 then 5 at -3 on the second axis, 30 samples over the
            // 3 passes.
            feed.send(5, 20, 3, 0, AccFeed.G);
            feed.send(5, 20, -3, 0, AccFeed.G);
        }
        Host.step();
        assertNotEquals(PrealarmActivity.class, Host.top().getClass());
        // Lets the prealarm's wait pass, so a missing IMMOBILITY event shows the motion
        // acknowledged the prealarm instead of only hiding it.
        Host.advance(Duration.ofSeconds(31));
        assertFalse(server.eventTypes().contains(EventType.IMMOBILITY.getValue()));

        still(feed, 22);                           // detection resumed: still again, and nobody answers
        assertEquals(PrealarmActivity.class, Host.top().getClass());
        // This time the prealarm runs out, so the alarm screen opens and IMMOBILITY is sent.
        Host.advance(Duration.ofSeconds(31));
        assertEquals(AlarmActivity.class, Host.top().getClass());
        assertTrue(received(EventType.IMMOBILITY));
    }
}
