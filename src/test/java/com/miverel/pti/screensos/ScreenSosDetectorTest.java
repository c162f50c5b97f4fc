package com.miverel.pti.screensos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.miverel.neoprotect.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenSosDetectorTest {

    private int detected;

    /** Presses the power button n times, each followed by a wait of waitMs. */
    private static void press(int n, long waitMs) {
        for (int i = 0; i < n; i++) {
            App.getContext().sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMs));
        }
    }

    @Test
    public void counterPressesWithinTimeoutMakeOneSos() {
        ScreenSosDetector detector = new ScreenSosDetector(App.getContext());
        detector.stop();    // safe when never started
        detector.addListener(() -> detected++);
        assertTrue(detector.start(4, 2000));

        press(3, 400);      // too few
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        press(4, 800);      // too slow: 2400 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, detected);

        press(4, 400);
        assertEquals(1, detected);

        // a start with equal settings keeps the presses already counted
        press(2, 400);
        assertTrue(detector.start(4, 2000));
        press(2, 400);
        assertEquals(2, detected);
    }
}
