/*
 * Robolectric tests of the fall-scale calibrator. The first test serves three algoFall2022 scales
 * built from scale "16", so the calibration screen appears after START. It then feeds
 * accelerometer readings and checks which scale is saved in Preferences, and dismisses the notice
 * until it stops coming back. The second test drives the Calibrator directly and checks that
 * restarting or stopping it leaves no SCREEN_ON receiver behind.
 */
package com.miverel.neoprotect.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.miverel.neoprotect.R;
import com.miverel.neoprotect.activity.CalibrationActivity;
import com.miverel.neoprotect.app.Preferences;
import com.miverel.neoprotect.model.EventType;
import com.miverel.neoprotect.model.NeoProtectParameters;
import com.miverel.pti.calibrator.Calibrator;
import com.miverel.pti.common.AccFeed;
import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.time.Duration;

/** J28: with several algoFall2022 scales, the calibrator picks one from the accelerometer's readings. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);

    @Test
    public void theCalibratorPicksTheHighestScaleUnderTheMaxReadingAndTheNoticeIsUnderstood() {
        // Copies of scale "16" with thresholds 8 and 32 are added beside it, giving scales 8, 16
        // and 32.
        JsonObject scales = server.config().getAsJsonObject("xmlSCALES").getAsJsonObject("algoFall2022");
        for (int threshold : new int[]{8, 32}) {
            JsonObject scale = scales.getAsJsonObject("16").deepCopy();
            scale.addProperty("threshold", threshold);
            scales.add(String.valueOf(threshold), scale);
        }
        Host.install(true);
        Host.signIn(server, "0033612345678");
        Host.launch();
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(EventType.START.getValue()), Duration.ofSeconds(20)));
        // With several scales served, the calibration screen is on top once START arrives.
        assertEquals(CalibrationActivity.class, Host.top().getClass());

        AccFeed feed = new AccFeed(Host.app());
        // The 1 g reading is over 8 but not 16, so "8" is chosen.
        feed.send(1100, 5, 0, 0, AccFeed.G);       // 1000 samples skipped, then 1 g: over 8
        assertEquals("8", Preferences.getAlgoFall2022Scale(Host.app()));
        // A 20 m/s² reading lifts the maximum over 16 but not 32, so "16" replaces "8".
        feed.send(3, 5, 0, 20, AccFeed.G);         // a 20 m/s² reading: over 16, under 32
        feed.send(100, 5, 0, 0, AccFeed.G);
        assertEquals("16", Preferences.getAlgoFall2022Scale(Host.app()));

        // Each click dismisses one notice, and the loop stops once the calibration screen is no
        // longer on top.
        while (Host.top() instanceof CalibrationActivity) {   // the notice comes with each config applied until understood
            Host.top().findViewById(R.id.btn_iunderstand).performClick();
            Host.step();
        }
        assertTrue(Preferences.getCalibrationUnderstood(Host.app()));
        server.config().addProperty("ptiName", "Protection 2");
        // Saving a changed config after the notice was understood must not show the calibration
        // screen again.
        NeoProtectParameters.getInstance().save(Host.app(), server.config().toString());   // a new config, once understood
        Host.step();
        assertNotEquals(CalibrationActivity.class, Host.top().getClass());
    }

    @Test
    public void aRestartOrStopWithinTheStartDelayLeavesNoScreenReceiver() {
        new AccFeed(Host.app());
        Calibrator calibrator = new Calibrator(Host.app());
        // Both starts return true, the second with different durations.
        assertTrue(calibrator.start(2, 5));
        assertTrue(calibrator.start(3, 5));   // new durations: stopped and started again
        calibrator.stop();
        // Idling 10 s on the main looper lets any delayed start run, and afterwards no receiver
        // for ACTION_SCREEN_ON may remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(Host.app()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).isEmpty());
    }
}
