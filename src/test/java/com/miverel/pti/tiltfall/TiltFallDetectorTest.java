/*
 * Checks that TiltFallDetector reports a fall only when the device stays tilted past 45° for 2 s.
 */
package com.miverel.pti.tiltfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miverel.neoprotect.app.App;
import com.miverel.pti.common.AccFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TiltFallDetectorTest {

    private int detected;

    @Test
    public void tiltHeldForTheDurationIsOneFall() {
        AccFeed feed = new AccFeed(App.getContext());
        TiltFallDetector detector = new TiltFallDetector(App.getContext());
        detector.addListener(() -> detected++);
        assertTrue(detector.start(45, 2));
        feed.send(100, 20, 0, AccFeed.G, 0);        // upright

        // 75 samples × 20 ms = 1.5 s on its side, under 2 s.
        feed.send(75, 20, AccFeed.G, 0, 0);         // on its side for 1.5 s, released early
        feed.send(100, 20, 0, AccFeed.G, 0);
        // atan2(0.6, 0.8) ≈ 37° from upright, below 45°.
        feed.send(150, 20, 0, 0.8f * AccFeed.G, 0.6f * AccFeed.G); // tilted 37° for 3 s, under the threshold
        assertEquals(0, detected);

        // 250 × 20 ms = 5 s tilted gives one report, not one per 2 s.
        feed.send(250, 20, AccFeed.G, 0, 0);        // on its side for 5 s
        assertEquals(1, detected);
    }
}
