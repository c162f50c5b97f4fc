/*
 * Checks that Tracker reports a track once per period on the main looper's clock until stopped. A
 * restart with the same period does not reset that clock. Idling the looper by whole seconds is
 * all that moves time.
 */
package com.miverel.pti.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    private int tracks;
    private int ended;

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void positionIsAskedEveryPeriodUntilStopped() {
        Tracker tracker = new Tracker();
        tracker.addListener(new TrackerListener() {
            @Override
            public void onTrackDetected() {
                tracks++;
            }

            @Override
            public void onTrackEnded() {
                ended++;
            }
        });
        assertTrue(tracker.start(60));
        // At 59 s nothing is due. The first track comes at 60 s.
        idle(59);
        assertEquals(0, tracks);
        idle(1);
        assertEquals(1, tracks);

        // a start with the same period keeps the running period
        idle(30);
        // Restarting at 90 s leaves the next track at 120 s, not 150 s.
        assertTrue(tracker.start(60));
        idle(30);
        assertEquals(2, tracks);
        idle(60);
        assertEquals(3, tracks);

        // Stopping reports onTrackEnded once, and no track follows in 300 s.
        tracker.stop();
        idle(300);
        assertEquals(3, tracks);
        assertEquals(1, ended);

        // no period: running, but nothing asked
        assertTrue(tracker.start(0));
        idle(300);
        assertEquals(3, tracks);
    }
}
