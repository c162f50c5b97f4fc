package com.miverel.neoprotect.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.miverel.neoprotect.R;
import com.miverel.neoprotect.activity.AlarmActivity;
import com.miverel.neoprotect.activity.PrealarmActivity;
import com.miverel.neoprotect.model.EventType;
import com.miverel.pti.algofall2022.AlgoFall2022Detector;
import com.miverel.pti.algofall2022.AlgoFall2022Listener;
import com.miverel.pti.algofall2022.AlgoFall2022Settings;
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

/** J20 fall by AlgoFall2022, J21 tilt fall: both take the FALL path (prealarm, then the FALL alarm). */
@RunWith(RobolectricTestRunner.class)
public class FallTest {
    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);

    private JsonObject fall(String detector) {
        return server.config().getAsJsonObject("fall").getAsJsonObject(detector);
    }

    /** Signs in with the config as set, launches the app and waits for safety on. */
    private AccFeed start() {
        Host.install(true);
        Host.signIn(server, "0033612345678");
        Host.launch();
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(EventType.START.getValue()), Duration.ofSeconds(20)));
        return new AccFeed(Host.app());
    }

    private boolean received(EventType type) {
        return Host.runUntil(() -> server.eventTypes().contains(type.getValue()), Duration.ofSeconds(20));
    }

    private static void assertFallPrealarm() {
        assertEquals(PrealarmActivity.class, Host.top().getClass());
        assertEquals(Host.app().getString(R.string.fall_detected), ((TextView) Host.top().findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void aFreeFallRaisesThePrealarmThenTheFallAlarm() {
        fall("algo").addProperty("enable", true);
        AccFeed feed = start();
        feed.send(250, 10, 0, AccFeed.G, 0);   // held upright through the 2.1 s warm-up
        feed.send(50, 10, 0, 0, 0);            // 0.5 s in free fall (over freeFallMaxDuration 220 ms)
        Host.step();
        assertFallPrealarm();
        assertTrue(received(EventType.PREALARM_FALL));

        Host.advance(Duration.ofSeconds(31));  // nobody cancels the 30 s prealarm
        assertEquals(AlarmActivity.class, Host.top().getClass());
        assertTrue(received(EventType.FALL));
        assertTrue(server.eventTypes().indexOf(EventType.PREALARM_FALL.getValue()) < server.eventTypes().indexOf(EventType.FALL.getValue()));
    }

    @Test
    public void aFallFollowedByStrongMotionIsNoFall() {
        fall("algo").addProperty("enable", true);
        fall("algo").addProperty("scale", 3);  // a fall is reported after 500 ms still
        AccFeed feed = start();
        feed.send(250, 10, 0, AccFeed.G, 0);   // upright
        feed.send(10, 10, 0, 0, 0);            // 0.1 s in free fall
        feed.send(40, 10, 0, 0, AccFeed.G);    // lands lying
        for (int i = 0; i < 10; i++) {         // then shaken for 3 s: x at -12 m/s² for 60 ms of every 300 ms
            feed.send(6, 10, -12, 0, AccFeed.G);
            feed.send(24, 10, 0, 0, AccFeed.G);
        }
        Host.step();
        assertNotEquals(PrealarmActivity.class, Host.top().getClass());
    }

    @Test
    public void aWarmUpLongerThanTheBufferKeepsThePscalarSpanAtItsInterval() {
        AccFeed feed = new AccFeed(Host.app());
        AlgoFall2022Settings settings = new AlgoFall2022Settings();
        settings.setSamplesBuffer(110);        // 545 ms at 5 ms a sample, under the 600 ms warm-up
        settings.setPscalarInterval(500);
        List<String> log = new ArrayList<>();
        AlgoFall2022Detector detector = new AlgoFall2022Detector(Host.app());
        detector.addListener(new AlgoFall2022Listener() {
            @Override
            public void onAlgoFall2022Detected() {
            }

            @Override
            public void onAlgoFall2022Log(String logMsg) {
                log.add(logMsg);
            }
        });
        assertTrue(detector.start(settings));
        feed.send(200, 5, 0, AccFeed.G, 0);
        assertEquals("500", log.get(log.size() - 1).split(";")[15]);   // span to the sample pscalar compares with
    }

    @Test
    public void aTiltHeldPastTheThresholdForTheDurationIsAFall() {
        fall("tilt").addProperty("enable", true);
        fall("tilt").addProperty("threshold", 60);
        fall("tilt").addProperty("duration", 5);
        AccFeed feed = start();
        feed.send(100, 20, 0, AccFeed.G, 0);                         // upright
        feed.send(300, 20, 0, 0.6f * AccFeed.G, 0.8f * AccFeed.G);   // tilted 53°, under the threshold, for 6 s
        feed.send(200, 20, 0, 0.3f * AccFeed.G, 0.95f * AccFeed.G);  // tilted 72° for 4 s
        Host.step();
        assertNotEquals(PrealarmActivity.class, Host.top().getClass());

        feed.send(100, 20, 0, 0.3f * AccFeed.G, 0.95f * AccFeed.G);  // 2 s more: past the 5 s
        Host.step();
        assertFallPrealarm();
        assertTrue(received(EventType.PREALARM_FALL));
    }
}
