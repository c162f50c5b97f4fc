/*
 * Feeds a motionless accelerometer and checks that ImmobilityDetector reports once the stillness
 * lasts its timeout, and that motion starts the count again.
 */
package com.miverel.pti.immobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miverel.neoprotect.app.App;
import com.miverel.pti.common.AccFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImmobilityDetectorTest {

    private int detected;

    /** Still for the given time, 50 samples a second. */
    private static void still(AccFeed feed, int ms) {
        // One sample every 20 ms, with gravity on y only, so ms / 20 samples cover ms.
        feed.send(ms / 20, 20, 0, AccFeed.G, 0);
    }

    @Test
    public void stillnessForTheTimeoutIsImmobilityAndMotionRestartsIt() {
        AccFeed feed = new AccFeed(App.getContext());
        ImmobilityDetector detector = new ImmobilityDetector(App.getContext());
        detector.addListener(() -> detected++);
        assertTrue(detector.start(2, 2));
        still(feed, 1200);          // warm-up, then 0.2 s
        still(feed, 1500);
        assertEquals(0, detected);
        // 0.2 s + 1.5 s + 0.5 s = 2.2 s past the warm-up, the first point over 2 s.
        still(feed, 500);
        assertEquals(1, detected);

        // a swing of ±3 m/s² at 5 Hz for 0.6 s restarts the timer
        for (int i = 0; i < 3; i++) {
            feed.send(5, 20, 3, AccFeed.G, 0);
            feed.send(5, 20, -3, AccFeed.G, 0);
        }
        // 1.5 s after the swing is short of 2 s, so the count restarted at the motion.
        still(feed, 1500);
        assertEquals(1, detected);
        // 3.5 s of stillness gives the second report.
        still(feed, 2000);
        assertEquals(2, detected);
    }
}
