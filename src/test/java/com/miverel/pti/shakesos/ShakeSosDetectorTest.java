/*
 * Feeds acceleration peaks to ShakeSosDetector and checks that a report needs nbPeaks peaks above
 * highLevel, with peaks spaced from minPeakDistance to maxPeakDistance ms. shake ends each series
 * with 1 s at rest, so no series joins the next.
 */
package com.miverel.pti.shakesos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miverel.neoprotect.app.App;
import com.miverel.pti.common.AccFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShakeSosDetectorTest {

    private AccFeed feed;
    private int detected;

    /** Peaks of 40 m/s² lasting 30 ms, spacingMs apart, then 1 s at rest. */
    private void shake(int nbPeaks, int spacingMs) {
        for (int i = 0; i < nbPeaks; i++) {
            // 40 m/s² is above the 27 highLevel, held for 30 ms.
            feed.send(3, 10, 0, 40, 0);
            // spacingMs / 10 − 3 rest samples, so peaks start spacingMs apart. At 200 that is 17
            // samples.
            feed.send(spacingMs / 10 - 3, 10, 0, AccFeed.G, 0);
        }
        feed.send(100, 10, 0, AccFeed.G, 0);
    }

    private static ShakeSosSettings settings() {
        ShakeSosSettings settings = new ShakeSosSettings();
        settings.setNbPeaks(3);
        settings.setHighLevel(27);
        settings.setMinPeakDistance(100);
        settings.setMaxPeakDistance(300);
        return settings;
    }

    @Test
    public void nbPeaksSpacedWithinBoundsMakeOneSos() {
        feed = new AccFeed(App.getContext());
        ShakeSosDetector detector = new ShakeSosDetector(App.getContext());
        detector.addListener(new ShakeSosListener() {
            @Override
            public void onShakeSosDetected() {
                detected++;
            }

            @Override
            public void onShakeSosLog(String logMsg) {
            }
        });
        assertTrue(detector.start(settings()));
        // 0.6 s at rest before the first peak.
        feed.send(60, 10, 0, AccFeed.G, 0);

        shake(2, 200);      // too few
        shake(6, 60);       // too close: one long peak
        // 400 ms is over the 300 maximum.
        shake(3, 400);      // too far apart
        assertEquals(0, detected);

        shake(3, 200);
        assertEquals(1, detected);

        // a start with equal settings keeps the series going
        feed.send(3, 10, 0, 40, 0);
        feed.send(17, 10, 0, AccFeed.G, 0);
        feed.send(3, 10, 0, 40, 0);
        feed.send(17, 10, 0, AccFeed.G, 0);
        assertTrue(detector.start(settings()));
        shake(1, 200);
        assertEquals(2, detected);
    }
}
