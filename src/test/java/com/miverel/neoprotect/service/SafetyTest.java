/*
 * Checks that signing in and launching turns safety on and that the exit menu turns it off. Fall
 * detection is enabled only in the config served at start. State is read through Robolectric
 * shadows: the foreground notification title, the last text spoken by text-to-speech, and the
 * listeners registered with the sensor manager. After the exit is confirmed in its dialog, the
 * server's event list is cut down to START, EXIT and STOP to check their order. The test then
 * checks that the service is gone and that no sensor listener remains.
 */
package com.miverel.neoprotect.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.SensorManager;
import android.speech.tts.TextToSpeech;

import com.miverel.neoprotect.R;
import com.miverel.neoprotect.model.EventType;
import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J19: safety on at launch, off from the exit menu. */
@RunWith(RobolectricTestRunner.class)
public class SafetyTest {
    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);

    /**
     * The listener count on this shadow gives the number of sensor detectors running.
     */
    private static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE));
    }

    /** Text spoken last by the speech service. */
    private String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Returns null before any TextToSpeech exists, so the polling in runUntil keeps waiting
        // instead of throwing.
        return tts == null ? null : shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void safetyStartsWithTheAppAndStopsFromTheExitMenu() {
        Host.install(true);
        Host.signIn(server, "0033612345678");
        // stored config: every detector off; the config the service downloads at start turns fall detection on
        server.config().getAsJsonObject("fall").getAsJsonObject("algo").addProperty("enable", true);
        Activity main = Host.launch();

        int start = EventType.START.getValue(), exit = EventType.EXIT.getValue(), stop = EventType.STOP.getValue();
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(start), Duration.ofSeconds(20)));
        String enabled = main.getString(R.string.safety_is_enabled);
        Notification notification = shadowOf(Host.ptiService()).getLastForegroundNotification();
        // The notification title must already show the enabled string once START has arrived.
        assertEquals(enabled, notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(Host.runUntil(() -> enabled.equals(spoken()), Duration.ofSeconds(5)));
        assertTrue(Host.runUntil(() -> sensors().getListeners().size() == 1, Duration.ofSeconds(20)));   // fall detection alone

        shadowOf(main).clickMenuItem(R.id.action_exit_application);
        // The exit menu item opens a confirmation dialog, and its positive button confirms the
        // exit.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> server.eventTypes().contains(stop), Duration.ofSeconds(20)));
        // START came first; EXIT and STOP go out in requests of their own, so either may arrive first
        List<Integer> onOff = new ArrayList<>(server.eventTypes());
        // retainAll keeps server order and duplicates. With a size of 3, START first, and both
        // EXIT and STOP present, each of the three must have arrived exactly once.
        onOff.retainAll(Arrays.asList(start, exit, stop));
        assertEquals(3, onOff.size());
        assertEquals(start, (int) onOff.get(0));
        assertTrue(onOff.containsAll(Arrays.asList(exit, stop)));
        // The service must be gone after the exit, and every sensor listener unregistered.
        assertNull(Host.ptiService());
        assertTrue(sensors().getListeners().isEmpty());
    }
}
