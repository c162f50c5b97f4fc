package com.miverel.pti.motion;

import static org.junit.Assert.assertEquals;

import com.miverel.neoprotect.app.App;
import com.miverel.pti.common.AccFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MotionDetectorTest {

    private int detected;

    /** Swings of ±amplitude m/s² on x at 5 Hz for 1 s. */
    private static void swing(AccFeed feed, float amplitude) {
        for (int i = 0; i < 5; i++) {
            feed.send(5, 20, amplitude, AccFeed.G, 0);
            feed.send(5, 20, -amplitude, AccFeed.G, 0);
        }
    }

    @Test
    public void motionAboveThresholdIsReportedAfterWarmUp() {
        AccFeed feed = new AccFeed(App.getContext());
        MotionDetector detector = new MotionDetector(App.getContext());
        // as in the prealarm, the first motion ends the detection
        detector.addListener(() -> {
            detected++;
            detector.stop();
        });
        detector.start(0.3f);
        feed.send(100, 20, 0, AccFeed.G, 0);    // the filters' start from 0 is no motion
        swing(feed, 0.1f);
        assertEquals(0, detected);

        swing(feed, 1f);
        swing(feed, 1f);
        assertEquals(1, detected);
    }
}
