/*
 * Robolectric tests of the SOS alarm path. Each test edits the stub server's JSON config, signs in
 * and launches through Host, then raises an SOS by sending alternating screen-off and screen-on
 * broadcasts. Host runs a virtual clock, so advance, step and runUntil decide how far timers and
 * queued work get before each assertion. The checks read the top activity, the event types the
 * server received, and Robolectric shadows of the media player, vibrator, camera torch and telecom
 * service. Every config edit is made before signIn.
 */
package com.miverel.neoprotect.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.miverel.neoprotect.R;
import com.miverel.neoprotect.activity.AlarmActivity;
import com.miverel.neoprotect.activity.PrealarmActivity;
import com.miverel.neoprotect.model.EventType;
import com.miverel.stubhost.Host;
import com.miverel.stubserver.StubServer;
import com.ncorti.slidetoact.SlideToActView;

import at.grabner.circleprogress.CircleProgressView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J26 prealarm and J27 alarm, raised from the service by a power-button SOS. */
@RunWith(RobolectricTestRunner.class)
public class AlarmFlowTest {
    /**
     * JUnit makes a new test instance for each test, and with it a new stub server loaded from
     * stubs/server, so config edits and received events do not carry over between tests.
     */
    @Rule
    public final StubServer server = new StubServer(Paths.get("stubs/server"), 0, 0, 0);

    @Before
    public void setUp() throws Exception {
        // Screen SOS is off in the stub config (see ConfigApplyTest), so every test here turns it
        // on before anything else.
        server.config().getAsJsonObject("sos").getAsJsonObject("screen").addProperty("enable", true);
    }

    private JsonObject config(String section) {
        return server.config().getAsJsonObject(section);
    }

    /**
     * Blocks until the server has the START event, so each test begins with protection running.
     */
    private void start() {
        Host.install(true);
        Host.signIn(server, "0033612345678");
        Host.launch();
        assertTrue(received(EventType.START));
    }

    private boolean received(EventType type) {
        // Polls through Host's loop for up to 20 s of its clock and is false if the type's number
        // never arrives.
        return Host.runUntil(() -> server.eventTypes().contains(type.getValue()), Duration.ofSeconds(20));
    }

    /** Four power-button presses within the 2 s of sos.screen.timeout. */
    private static void powerButtonSos() {
        // Sends OFF, ON, OFF, ON with 300 ms of clock after each, so the changes fall at 0, 300,
        // 600 and 900 ms.
        for (int i = 0; i < 4; i++) {
            Host.app().sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
            Host.advance(Duration.ofMillis(300));
        }
    }

    /** What a completed slide does: the view calls its listener. */
    private static void slide(int viewId) {
        // Calls the completion listener directly instead of dragging the slider; Host.step then
        // runs what the listener posted.
        SlideToActView view = Host.top().findViewById(viewId);
        view.getOnSlideCompleteListener().onSlideComplete(view);
        Host.step();
    }

    private static Vibrator vibrator() {
        return (Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE);
    }

    /** The eventsrc metadata of each ALARM_STOP the server received. */
    private List<String> alarmStops() {
        // Keeps the received events in arrival order and takes eventsrc only from those whose
        // nType is ALARM_STOP's number.
        List<String> stops = new ArrayList<>();
        for (JsonObject event : server.events()) {
            if (event.get("nType").getAsInt() == EventType.ALARM_STOP.getValue()) {
                stops.add(event.getAsJsonObject("sMetaData").get("eventsrc").getAsString());
            }
        }
        return stops;
    }

    private boolean alarmStopEndsWith(String how) {
        // The list is rebuilt on each poll, so a late stop is still seen; "slider" matches an
        // eventsrc ending in ",slider".
        return Host.runUntil(() -> !alarmStops().isEmpty() && alarmStops().get(alarmStops().size() - 1).endsWith("," + how), Duration.ofSeconds(20));
    }

    @Test
    public void thePrealarmCountsDownWithSoundVibrationAndFlashThenRaisesTheAlarm() {
        config("sos").getAsJsonObject("screen").addProperty("prealarm", true);
        config("prealarm").addProperty("sound", 1);
        config("prealarm").addProperty("flash", true);
        start();
        // The flash camera "0" is added after start() but before the SOS, so the prealarm has a
        // torch to switch.
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameras = (CameraManager) Host.app().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", camera);

        powerButtonSos();
        Activity prealarm = Host.top();
        assertEquals(PrealarmActivity.class, prealarm.getClass());
        assertTrue(received(EventType.PREALARM_SOS));
        // The player is read from the activity's private field by reflection.
        MediaPlayer sound = ReflectionHelpers.getField(prealarm, "mediaPlayer");
        assertTrue(shadowOf(sound).isReallyPlaying() && sound.isLooping());
        // The vibration pattern is 0 ms delay, 400 ms on and 200 ms off.
        assertArrayEquals(new long[]{0, 400, 200}, shadowOf(vibrator()).getPattern());
        assertTrue(shadowOf(vibrator()).isVibrating());
        assertTrue(Host.runUntil(() -> shadowOf(cameras).getTorchMode("0"), Duration.ofSeconds(3)));
        CircleProgressView countdown = prealarm.findViewById(R.id.circle_progress);
        float shown = countdown.getCurrentValue();                  // seconds left of prealarm.duration 30
        // Some clock has run since the prealarm opened, so the value shown lies in (25, 30].
        assertTrue(shown > 25 && shown <= 30);
        Host.advance(Duration.ofSeconds(10));
        assertEquals(shown - 10, countdown.getCurrentValue(), 0);

        // The value shown is at most 30, so 10 + 21 s takes the countdown past zero (for example,
        // 29.5 − 31 < 0) and the alarm opens.
        Host.advance(Duration.ofSeconds(21));
        assertEquals(AlarmActivity.class, Host.top().getClass());
        assertTrue(received(EventType.SOS));
        // The alarm screen ends all three prealarm signals.
        assertFalse(shadowOf(sound).isReallyPlaying());
        assertFalse(shadowOf(vibrator()).isVibrating());
        assertTrue(Host.runUntil(() -> !shadowOf(cameras).getTorchMode("0"), Duration.ofSeconds(3)));
    }

    @Test
    public void aSlideCancelsThePrealarmWithoutAlarmAndDetectionResumes() {
        config("sos").getAsJsonObject("screen").addProperty("prealarm", true);
        start();
        powerButtonSos();
        assertEquals(PrealarmActivity.class, Host.top().getClass());

        slide(R.id.slide_to_cancel);
        assertNotEquals(PrealarmActivity.class, Host.top().getClass());
        assertFalse(shadowOf(vibrator()).isVibrating());
        // This is past the 30 s prealarm, so an alarm would be on top by now if the slide had not
        // cancelled it.
        Host.advance(Duration.ofSeconds(31));
        assertNotEquals(AlarmActivity.class, Host.top().getClass());
        assertFalse(server.eventTypes().contains(EventType.SOS.getValue()));

        // A new prealarm shows that power-button detection runs again after the cancel.
        powerButtonSos();
        assertEquals(PrealarmActivity.class, Host.top().getClass());
    }

    /** Records what Robolectric's TelecomManager leaves out: the ringing call being answered. */
    @Implements(TelecomManager.class)
    public static class AnsweringTelecomShadow extends ShadowTelecomManager {
        /**
         * This is static because Robolectric creates the shadow. The test zeroes it after start(),
         * so only answers during the alarm are counted.
         */
        static int answered;

        @Implementation
        @Override
        protected void acceptRingingCall() {
            answered++;
        }
    }

    @Test
    @Config(shadows = AnsweringTelecomShadow.class)
    public void theAlarmIsSentShownAnswersACallAndTheSliderEndsIt() {
        config("alarm").addProperty("finishByUser", true);
        start();
        AnsweringTelecomShadow.answered = 0;
        powerButtonSos();
        assertEquals(AlarmActivity.class, Host.top().getClass());
        assertTrue(received(EventType.SOS));
        TextView status = Host.top().findViewById(R.id.tv_status);
        assertTrue(Host.runUntil(() -> status.getText().toString().equals(Host.app().getString(R.string.alarm_sent)), Duration.ofSeconds(5)));

        TelephonyManager telephony = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
        // Host.step lets the ringing state reach the app, which must answer exactly once.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0611223344");
        Host.step();
        assertEquals(1, AnsweringTelecomShadow.answered);

        slide(R.id.slide_to_act_finish);
        assertNotEquals(AlarmActivity.class, Host.top().getClass());
        assertTrue(alarmStopEndsWith("slider"));
        // The first stop's eventsrc carries the SOS type number as a comma-bounded field.
        assertTrue(alarmStops().get(0).contains("," + EventType.SOS.getValue() + ","));
    }

    @Test
    public void theAlarmEndsBySliderAsFalseAlarmOrByItsTimeout() {
        config("alarm").addProperty("finishByUser", true);
        // The slide comes right after the SOS, inside the 30 s window, so it counts as a false
        // alarm. A timeout of 1 lets the second, untouched alarm end on its own.
        config("alarm").addProperty("sliderFalseAlarmTimeout", 30);
        config("alarm").addProperty("timeout", 1);
        start();
        powerButtonSos();
        slide(R.id.slide_to_act_finish);                // within the false-alarm time
        assertTrue(alarmStopEndsWith("slider," + Host.app().getString(R.string.false_alarm)));

        powerButtonSos();
        assertEquals(AlarmActivity.class, Host.top().getClass());
        // 61 s is past the 1 min timeout.
        Host.advance(Duration.ofSeconds(61));           // alarm.timeout is 1 min
        assertNotEquals(AlarmActivity.class, Host.top().getClass());
        assertTrue(alarmStopEndsWith("timeout"));
    }

    @Test
    public void anAlarmTheServerDoesNotGetShowsTheFailure() {
        start();
        // With the server stopped after START, the alarm cannot be delivered and the status must
        // turn to fail_send.
        server.stop();
        powerButtonSos();
        TextView status = Host.top().findViewById(R.id.tv_status);
        assertTrue(Host.runUntil(() -> status.getText().toString().equals(Host.app().getString(R.string.fail_send)), Duration.ofSeconds(10)));
    }

    /** A slide while the screen had no service (flags 0 bind only a running one) crashed it. */
    @Test
    public void theSliderClosesTheAlarmScreenWithoutItsService() {
        config("alarm").addProperty("finishByUser", true);
        Host.install(true);
        Host.signIn(server, "0033612345678");
        // Binding PtiService fails from here on, and the alarm screen is started directly without
        // launch(), so it runs with no service.
        shadowOf(Host.app()).declareComponentUnbindable(new ComponentName(Host.app(), PtiService.class));
        Host.app().startActivity(new Intent(Host.app(), AlarmActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Host.step();
        assertEquals(AlarmActivity.class, Host.top().getClass());

        slide(R.id.slide_to_act_finish);
        // The slide finishes the screen, leaving no activity on top.
        assertNull(Host.top());
    }
}
